/*
 * Binds each counter in a list to a row view and drives the row's actions. getView fills a
 * recycled or new row through a ViewHolder, then attaches listeners that capture the row's
 * position. Tapping add-one raises the plus total and saves it, plays a sound or speech, vibrates,
 * appends a history record and checks the indicator target. Other listeners toggle the lock, edit
 * the note, open the detail screen, pick a color style or open the popup menu. The counter
 * database helper and the per-counter record table are opened lazily and closed after each write
 * unless their keep flags are set.
 */
package com.calletor.tmgr.tapcountermgr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TapCounterAdapter extends BaseAdapter {
	
	/**
	 * Read once per adapter; setRowBackground and the lock button use it to choose setBackground
	 * (JELLY_BEAN and later) or the older setBackgroundDrawable.
	 */
	final int sdkVersion = Build.VERSION.SDK_INT;
	
	/**
	 * The same object as context, cast in the constructor; the adapter reads viewMode, the sound
	 * and vibrator settings, usageStats and handler from it.
	 */
	MainActivity activity;
	Context context;
	/**
	 * Indexed by row position; the listener classes read it through adapter.counters, so a
	 * captured position must stay valid for this list.
	 */
	ArrayList<TapCounterConfig> counters;
	Typeface typeface;
	private SoundPool soundPool;
	/**
	 * Sound ids keyed "plus" for the add-one click and "alarm" for the target-reached alert.
	 */
	private HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
	/**
	 * Stream of the last alarm playback, kept so the reached dialog's OK button can stop it.
	 */
	private int alarmStreamId = 0;
	Vibrator vibrator;
	/**
	 * Top of the vibration strength scale; the activity's level is clamped to 0..maxLevel and
	 * divided by it.
	 */
	int maxLevel = 10;
	
	/**
	 * Null while closed; openCounterDb creates it on demand and closeCounterDb sets it back to
	 * null.
	 */
	CounterDbHelper counterDbHelper = null;
	/**
	 * When true, closeCounterDb leaves the helper open across calls.
	 */
	boolean keepCounterDbOpen = false;
	
    /**
     * Helper for one counter's history table, with the same lazy open and close rule as
     * counterDbHelper, governed by keepTableDbOpen.
     */
    private RecordDbHelper tableDbHelper = null;
    boolean keepTableDbOpen = false;

	public TapCounterAdapter(Context activityContext, ArrayList<TapCounterConfig> counterList) {
		
		context = activityContext;
		// The context must be a MainActivity; any other Context makes this cast throw
		// ClassCastException.
		activity = (MainActivity)context;
		counters = counterList;
		
		// The digital font is loaded from assets once and set on every row's total text.
		typeface = Typeface.createFromAsset(context.getAssets(), "DS-DIGIB.TTF");
        // At most three sounds play at once, on the music stream; the ids returned by load are
        // stored under names for the later play calls.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundIds.put("plus", Integer.valueOf(soundPool.load(context, R.raw.btn_plus_click, 1)));
        soundIds.put("alarm", Integer.valueOf(soundPool.load(context, R.raw.alarm, 1)));
        
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/** Frees the sound pool once a new adapter replaces this one or the activity ends. */
	void releaseSounds() {
		soundPool.release();
	}

	/**
	 * Shows a bottom-anchored alert when totalCount equals the row counter's indicator target;
	 * nothing happens when the indicator is null or disabled. Equality decides, not >=, so with a
	 * target of 20 only the tap that yields 20 fires it, and a total already past 20 does not.
	 */
	void showReachedDialog(int position, int totalCount) {
        final TapCounterConfig cItem = counters.get(position);
        final CountIndicatorSettings cInfo = cItem.getIndicator();
        if(cInfo == null) return;
        if(cInfo.enabled == false) return;
        
        if(cInfo.countValue == totalCount) {
            
            final String messageText = "(" + cItem.getName() + ")\n"
                                    + context.getString(R.string.IndiDLG_counterEqual) + " " + String.valueOf(cInfo.countValue) + ".";
            
            final Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
            dialog.setContentView(R.layout.dialog_indicate_reached);
            // Not cancelable, so the OK button is the only way to close it, and that button also
            // stops the alarm sound.
            dialog.setCancelable(false);
            
            dialog.setTitle(context.getString(R.string.IndiDLG_indicateCount));
            ((TextView)dialog.findViewById(R.id.tv_message)).setText(messageText);
            ((Button)dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    soundPool.stop(alarmStreamId);
                    dialog.dismiss();
                }
            });
            
            // Gravity is set on the window attributes before show, placing the dialog at the
            // bottom center.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            dialog.getWindow().setAttributes(params);
            
            dialog.show();
            
            // The alarm starts after show(); its stream id replaces alarmStreamId so OK stops this
            // playback. Loop 0 plays it once.
            if(cInfo.enableSound == true) {
                alarmStreamId = soundPool.play(soundIds.get("alarm").intValue(), 1.0F, 1.0F, 0, 0, 1.0F);
            }
            
            // Vibrates for 2000 ms, and only when the device reports a vibrator.
            if(cInfo.enableVibrator == true && vibrator.hasVibrator()) {
                vibrator.vibrate(2000L);
            }
        }
    }
	
	/**
	 * Sets the row and title bar backgrounds for a style index. Modes 0 to 15 pick the drawables
	 * with the same number, e.g. 7 gives clv0_slt_row_bg_7 and clv0_list_row_title_7, and any
	 * other value, such as 16 or -1, falls back to style 0. Both branches pick the same drawables;
	 * only the setter differs by SDK level, and NewApi is suppressed because setBackground runs
	 * only at JELLY_BEAN or later.
	 */
	@SuppressLint("NewApi")
	void setRowBackground(int mode, LinearLayout rowRoot, RelativeLayout titlebar) {
	    if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            switch(mode) {
                case 0:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_0));
                    break;
                case 1:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_1));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_1));
                    break;
                case 2:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_2));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_2));
                    break;
                case 3:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_3));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_3));
                    break;
                case 4:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_4));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_4));
                    break;
                case 5:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_5));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_5));
                    break;
                case 6:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_6));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_6));
                    break;
                case 7:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_7));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_7));
                    break;
                case 8:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_8));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_8));
                    break;
                case 9:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_9));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_9));
                    break;
                case 10:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_10));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_10));
                    break;
                case 11:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_11));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_11));
                    break;
                case 12:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_12));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_12));
                    break;
                case 13:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_13));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_13));
                    break;
                case 14:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_14));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_14));
                    break;
                case 15:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_15));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_15));
                    break;
                default:
                    rowRoot.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
                    titlebar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.clv0_list_row_title_0));
                    break;
            }
	    }
	    else {
	        switch(mode) {
	            case 0:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_0));
	                break;
	            case 1:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_1));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_1));
	                break;
	            case 2:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_2));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_2));
	                break;
	            case 3:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_3));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_3));
	                break;
	            case 4:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_4));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_4));
	                break;
	            case 5:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_5));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_5));
	                break;
	            case 6:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_6));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_6));
	                break;
	            case 7:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_7));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_7));
	                break;
	            case 8:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_8));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_8));
	                break;
	            case 9:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_9));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_9));
	                break;
	            case 10:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_10));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_10));
	                break;
	            case 11:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_11));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_11));
	                break;
	            case 12:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_12));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_12));
	                break;
	            case 13:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_13));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_13));
	                break;
	            case 14:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_14));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_14));
	                break;
	            case 15:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_15));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_15));
	                break;
	            default:
	                rowRoot.setBackground(context.getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
	                titlebar.setBackground(context.getResources().getDrawable(R.drawable.clv0_list_row_title_0));
	                break;
	        }
	    }
    }
	
	/**
	 * Creates the record table helper on demand, naming the table from the counter id, e.g. id 42
	 * gives "tc_tbl_42". A helper still held open through keepTableDbOpen is reused whatever id is
	 * passed, so callers that hold it open must stay on one counter.
	 */
	void openTable(String counterId) {
        if(tableDbHelper == null)
            tableDbHelper = new RecordDbHelper(context, "tc_tbl_" + counterId);
    }
	
	/**
	 * Appends one history row with the current time as both created and updated time. The table is
	 * then closed unless keepTableDbOpen is set. value, note and color go to the record's fields
	 * of the same names.
	 */
	void addRecord(String counterId, int value, String note, int color) {
        openTable(counterId);
        
        long timeStamp = System.currentTimeMillis();
        HistoryRecord item = new HistoryRecord();
        item.setId(timeStamp);
        item.setTime(timeStamp);
        item.setValue(value);
        item.setNote(note);
        item.setColor(color);

        // tableDbHelper is non-null here because openTable ran first in this call.
        tableDbHelper.insertRecord(item);
        closeTableDb();
    }
	
	/**
	 * Swaps the backing list only; the caller must call notifyDataSetChanged for the rows to
	 * redraw.
	 */
	public void setCounters(ArrayList<TapCounterConfig> counterList) {
        counters = counterList;
    }
	
	// Builds an on/off vibration pattern whose duty cycle follows the strength (0..1)
	public long[] buildVibratePattern(float strength, long duration) {
        // Worked values with duration 100: strength 1.0 gives n_unit 1, n_on 100, n_off 0, n_span 2
        // and the pattern [0, 100]. Strength 0.8 gives n_unit 0.6, n_on 60, n_off 1, n_span 3 and
        // [1, 60, 1]. Strength 0.5 gives n_on 1, n_off 1 and 100 entries of 1.
        float n_unit = Math.abs(strength * 2 - 1);
        long n_on = (long)(n_unit * (duration - 1L)) + 1L;
        // n_off is 1 ms unless n_unit is exactly 1, which happens only at strength 0 or 1; then
        // the short part of each cycle is 0.
        long n_off = n_unit != 1.0F ? 1L : 0L;
        // The length is twice the number of on-plus-off cycles that fit in duration, truncated;
        // e.g. 100 / 61 * 2 = 3.28 gives 3.
        int n_span = ((int)((1.0F * duration) / (n_on + n_off) * 2.0F));
        long[] n_pattern = new long[n_span];
        // In a vibrate pattern, even indexes are pauses and odd ones are vibration. At 0.5 and
        // above, pauses get n_off and pulses get n_on; below 0.5 they swap. So strength 0.2 gives
        // [60, 1, 60], long pauses with 1 ms pulses, and strength 0 gives [100, 0], no vibration
        // at all.
        for (int i = 0; i < n_span; i++)
            n_pattern[i] = (strength < 0.5F ? i % 2 != 0 : i % 2 != 1) ? n_off : n_on;
        return n_pattern;
    }
	
	/**
	 * Keeps the helper while keepCounterDbOpen is true; otherwise closes it and nulls the field so
	 * the next openCounterDb creates a new one. Does nothing when no helper is held.
	 */
	void closeCounterDb() {
        if(keepCounterDbOpen == false)
            if(counterDbHelper != null) {
                counterDbHelper.close();
                counterDbHelper = null;
            }
    }
	
	/**
	 * Same rule as closeCounterDb, applied to the history table helper and keepTableDbOpen.
	 */
	void closeTableDb() {
        if(keepTableDbOpen == false)
            if(tableDbHelper != null) {
                tableDbHelper.close();
                tableDbHelper = null;
            }
    }
	
	/**
	 * Creates the helper only when none is held, so repeated calls share one instance until it is
	 * closed.
	 */
	void openCounterDb() {
        if(counterDbHelper == null)
            counterDbHelper = new CounterDbHelper(context);
    }

	@Override
	public int getCount() {
		return counters.size();
	}

	@Override
	public Object getItem(int position) {
		return counters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an id names a slot in the list, not a counter, and shifts when
		// the list is reordered.
		return position;
	}

	/**
	 * Per-row cache of child views, stored as the row view's tag so a recycled row skips the
	 * findViewById lookups. Listeners capture the holder, so their updates reach the row view it
	 * belongs to.
	 */
	static class ViewHolder {
	    
	    LinearLayout rowRoot;                       //View root
        RelativeLayout titleBar;                    //By row state, change color
	    Button colorCircle;						    //By row state, change color
	    TextView nameText;							//Item name text
	    Button popupMenuButton;						//Item popup menu control
	    TextView totalCountText;					//Item total-count text
	    Button addOneButton;						//Item add-one button
	    Button addLockButton;						//Item lock button
	    
	    LinearLayout indicateContainer;             //Count indicate info container
        TextView indicateInfoText;                  //Count indicate info text
        
        LinearLayout noteContainer;                 //Note info container
        TextView noteInfoText;                      //Note info text
	}
	
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

		// A new row is inflated only when the list has none to recycle; viewMode 0 picks the small
		// layout, any other mode the full one.
		if (convertView == null) {
		    
			LayoutInflater mInflater = (LayoutInflater) context.getApplicationContext()
									   .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if(activity.viewMode == 0)
				convertView = mInflater.inflate(R.layout.clv0_item_row_small, null);
			else
				convertView = mInflater.inflate(R.layout.clv0_item_row, null);
			
			holder = new ViewHolder();
			
			holder.rowRoot = (LinearLayout)convertView.findViewById(R.id.row_root);
			holder.colorCircle = (Button)convertView.findViewById(R.id.row_color_circle);
			holder.titleBar = (RelativeLayout)convertView.findViewById(R.id.row_titlebar);
			holder.nameText = (TextView)convertView.findViewById(R.id.row_name);
			holder.popupMenuButton = (Button)convertView.findViewById(R.id.row_popupMenu);
			holder.totalCountText = (TextView)convertView.findViewById(R.id.row_totCount);
			holder.addOneButton = (Button)convertView.findViewById(R.id.row_addOne);
			holder.addLockButton = (Button)convertView.findViewById(R.id.row_addLock);
			
			holder.indicateContainer = (LinearLayout)convertView.findViewById(R.id.row_indicateContainer);
			holder.indicateInfoText = (TextView)convertView.findViewById(R.id.row_indicateInfo);
			
			LinearLayout debugContainer = (LinearLayout)convertView.findViewById(R.id.row_debugContainer);
			TextView debugInfo = (TextView)convertView.findViewById(R.id.row_debugInfo);
			
			holder.noteContainer = (LinearLayout)convertView.findViewById(R.id.row_noteInfoContainer);
			holder.noteInfoText = (TextView)convertView.findViewById(R.id.row_noteInfo);
			
			// The font is set once at inflation; recycled rows keep it.
			holder.totalCountText.setTypeface(typeface);
			
			convertView.setTag(holder);
		}
		else {
			// A recycled row brings its holder along in the tag.
			holder = (ViewHolder)convertView.getTag();
		}
		
		// In the compact mode only the indicator text is hidden; the container's visibility is
		// left as it was.
		if(activity.viewMode == 0) {
			holder.indicateInfoText.setVisibility(View.GONE);
		}
		else {
            // In the full mode the target line appears only for an enabled indicator, e.g. a
            // target of 20 shows the IndiDLG_indicateCount string followed by " (20)".
            CountIndicatorSettings countIndicateInfo = counters.get(position).getIndicator();
			if(countIndicateInfo != null) {
                if(countIndicateInfo.enabled == true) {
                    holder.indicateContainer.setVisibility(View.VISIBLE);
                    String indicateCount = "(" + countIndicateInfo.countValue + ")";
                    String prefixText = context.getString(R.string.IndiDLG_indicateCount);
                    indicateCount = prefixText + " " + indicateCount;
                    holder.indicateInfoText.setText(indicateCount);
                }
                else {
                    holder.indicateContainer.setVisibility(View.GONE);
                }
			}
			else {
                holder.indicateContainer.setVisibility(View.GONE);
            }
		}
		
		// getColorStyle holds the style index that setRowBackground expects.
		int colorStyle = counters.get(position).getColorStyle();
		setRowBackground(colorStyle, holder.rowRoot, holder.titleBar);
		
		holder.nameText.setText(counters.get(position).getName());
		
		// The displayed total is the sum of these three values. The add-one button raises only
		// getTotPlus.
		int n_count = counters.get(position).getBaseCount()
					+ counters.get(position).getTotPlus()
					+ counters.get(position).getTotMinus();
		holder.totalCountText.setText(String.valueOf(n_count));
		
		// A locked row shows the locked selector and disables add-one. Both branches set both
		// views, since a recycled view may carry the other state.
		boolean n_addLock = counters.get(position).isAddLock();
		
		if(n_addLock) {
		    if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
		        holder.addLockButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_locker_locked));
		    }
		    else {
		        holder.addLockButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_locker_locked));
		    }
			holder.addOneButton.setEnabled(false);
		}
		else {
		    if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                holder.addLockButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
            }
            else {
                holder.addLockButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
            }
			holder.addOneButton.setEnabled(true);	
		}
		
		// Null or whitespace-only notes count as blank and hide the note area; otherwise the
		// trimmed text is shown.
		String noteInfo = counters.get(position).getNoteInfo();
		boolean blank = true;
		if(noteInfo != null) {
		    noteInfo = noteInfo.trim();
		    if(noteInfo != null) {
		        if(noteInfo.length() > 0)
		            blank = false;
		    }
		}
		
		if(blank == true)
		    holder.noteContainer.setVisibility(View.GONE);
		else {
		    holder.noteInfoText.setText(noteInfo);
            holder.noteContainer.setVisibility(View.VISIBLE);
		}
		
		// Listeners are attached again on every bind because the row view may be recycled from
		// another position; each new one captures this call's position and holder.
		holder.colorCircle.setOnClickListener(new ColorChooserClickListener(this, position, holder));
		
		// Tapping the note area opens the note editor for this row's counter, prefilled with its
		// name and current note.
		holder.noteContainer.setOnClickListener(new View.OnClickListener() {
		    @Override
            public void onClick(View view) {
		        final Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(R.layout.dialog_note_edit);
		        dialog.setCancelable(true);
		        
		        TextView nameTextView = (TextView)dialog.findViewById(R.id.tv_name);
		        final EditText noteEdit = (EditText)dialog.findViewById(R.id.et_noteInfo);
		        Button button_save = (Button)dialog.findViewById(R.id.btn_save);
		        Button button_clear = (Button)dialog.findViewById(R.id.btn_clear);
		        Button button_cancel = (Button)dialog.findViewById(R.id.btn_cancel);
		        
		        String infoText = counters.get(position).getName();
		        nameTextView.setText(infoText);
		        
		        infoText = counters.get(position).getNoteInfo();
		        noteEdit.setText(infoText);
		        
		        // The cursor goes after the last character of the loaded note.
		        if(noteEdit.getText() != null) {
                    int cursorPosition = noteEdit.getText().toString().length();
                    noteEdit.setSelection(cursorPosition);
                }
		        
		        button_save.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		                // Saving follows the same steps as NoteSaveListener: blank text becomes
		                // null, the row's note views update and only noteInfo is written. Then the
		                // dialog closes and the list redraws.
		                String text = noteEdit.getText().toString();
		                boolean blank = true;
		                if(text != null) {
		                    text = text.trim();
		                    if(text != null) {
		                        if(text.length() > 0)
		                            blank = false;
		                    }
		                }
		                
		                if(blank)
		                    text = null;
		                
		                // The counter helper is opened just for this write and closed right after
		                // it, unless keepCounterDbOpen holds it.
		                openCounterDb();
		                TapCounterConfig counter = counters.get(position);
		                counter.setNoteInfo(text);
		                
		                holder.noteInfoText.setText(text);
		                if(blank == true)
		                    holder.noteContainer.setVisibility(View.GONE);
		                else
		                    holder.noteContainer.setVisibility(View.VISIBLE);
		                
		                String[] fields = {"noteInfo"};
		                counterDbHelper.updateFields(fields, counter);
		                closeCounterDb();
                        
		                dialog.dismiss();
		                
		                notifyDataSetChanged();
		            }
		        });
		        
		        // Clear only empties the field; nothing is stored until save.
		        button_clear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    	noteEdit.setText("");
                    }
                });
		        
		        button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
		        
		        // Once the dialog is on screen, requests the soft keyboard for the note field.
		        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.showSoftInput(noteEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                
                dialog.show();
		    }
		});
		
		holder.rowRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, SingleMgrActivity.class);
                
                Bundle bundle = new Bundle();
                // The id is passed as a String extra, e.g. id 42 becomes "42".
                String tag = counters.get(position).getId() + "";
                bundle.putString("id", tag);
                intent.putExtras(bundle);
                
                context.startActivity(intent);

                // Every open bumps both usage counters and flags checkInterstitialOnResume.
                activity.usageStats.sessionOpenCount++;
                activity.usageStats.totalOpenCount++;
                activity.checkInterstitialOnResume = true;
            }
        });
		
		// Returning false leaves the long press unconsumed.
		holder.rowRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
		
		// Add-one flow: persist the new plus total, give sound or speech and vibration feedback,
		// append a history record, then check the indicator target against the new total.
		holder.addOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCounterDb();
                TapCounterConfig tmpItem = counters.get(position);
                // Only the plus total changes, and the total is recomputed from all three parts
                // with getTotMinus added as stored; e.g. base 10, plus 5 and minus -3 give 12
                // before the tap and 13 after.
                tmpItem.setTotPlus(counters.get(position).getTotPlus() + 1);
                
                int total = counters.get(position).getBaseCount()
                            + counters.get(position).getTotPlus()
                            + counters.get(position).getTotMinus();
                
                holder.totalCountText.setText(String.valueOf(total));
                
                // lastTime is set before the write so both changed columns go out in one
                // updateFields call.
                tmpItem.setLastTime(System.currentTimeMillis());
                
                String[] fields = {"lastTime", "totPlus"};
                counterDbHelper.updateFields(fields, tmpItem);
                // The counter helper is closed before addRecord, which opens the separate history
                // table helper.
                closeCounterDb();
                
                // When sound is on, speech takes precedence: a ready text-to-speech engine reads
                // the new total, with QUEUE_FLUSH dropping anything still queued. The click sound
                // plays only when the engine is not ready.
                if(((MainActivity)context).soundEnabled == true) {
                    if(activity.isTtsReady()) {
                    	activity.textToSpeech.speak("" + total, TextToSpeech.QUEUE_FLUSH, null);
                    }
                    else {
                        soundPool.play(soundIds.get("plus").intValue(), 1.0F, 1.0F, 0, 0, 1.0F);
                    }
                }
                
                if(((MainActivity)context).vibratorEnabled == true) {
                    // The level is clamped to 0..maxLevel and scaled. For example, 15 becomes 10
                    // and strength 1.0, a steady 100 ms pulse, while 4 gives 0.4 and [20, 1, 20,
                    // 1, 20, 1, 20, 1, 20]. The pattern plays once, since repeat is -1.
                    int n_level = ((MainActivity)context).vibratorStrength;
                    if(n_level > maxLevel)
                        n_level = maxLevel;
                    else if(n_level < 0)
                        n_level = 0;
                    
                    float strength = (1.0F * n_level) / maxLevel;
                    vibrator.vibrate(buildVibratePattern(strength, 100L), -1);
                }
                
                // Each tap appends one history record with value 1, no note and color 0 to this
                // counter's table.
                addRecord(tmpItem.getId() + "", 1, null, 0);
                
                // The reached check runs last, with the total computed above.
                showReachedDialog(position, total);
            }
        });
		
		// The lock toggle flips the stored flag and updates the lock button and the add-one
		// enabled state to match. It then writes only the addLock column.
		holder.addLockButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
			@Override
            public void onClick(View view) {
                openCounterDb();
                TapCounterConfig tmpItem = counters.get(position);
                boolean lock = !(counters.get(position).isAddLock());
                tmpItem.setAddLock(lock);
                if(lock) {
                    if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                        holder.addLockButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_locker_locked));
                    }
                    else {
                        holder.addLockButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_locker_locked));
                    }
                    
                    holder.addOneButton.setEnabled(false);
                }
                else {
                    if(sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                        holder.addLockButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
                    }
                    else {
                        holder.addLockButton.setBackground(context.getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
                    }
                    
                    holder.addOneButton.setEnabled(true);
                }
                String[] fields = {"addLock"};
                counterDbHelper.updateFields(fields, tmpItem);
                closeCounterDb();
            }
        });
		
		// Popup menu clicks go through PopupMenuOpenListener; any exception while attaching it is
		// printed and the row is still returned.
		try {
            holder.popupMenuButton.setOnClickListener(new PopupMenuOpenListener(this, position, holder));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
	
		return convertView;
	}
}
