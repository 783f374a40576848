/*
 * Shows one tap counter on its own screen. The counter is reloaded by the id from the launching
 * intent on every resume, and the user counts up or down with on-screen buttons or the hardware
 * volume keys. Each tap updates the stored counter and adds a history record. The displayed total
 * is baseCount + totPlus + totMinus in every place it is computed, and decrements build up as a
 * negative totMinus. Database helpers are opened on demand by the ensure methods and closed again
 * after each write. Locks, sound, vibration, indicator target, title and color are read from the
 * loaded counter in onResume and written back one column at a time when they change, while the
 * music volume set here is restored in onPause.
 */
package com.calletor.tmgr.tapcountermgr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 單一計數器管理畫面
 */
public class SingleMgrActivity extends AppCompatActivity {
	/**
	 * View references are bound once in initViews, which onCreate calls after setContentView; each
	 * of these fields is null before that point.
	 */
	LinearLayout rootLayout;
	LinearLayout titleBarLayout;
	Button editTitleButton;
	Button colorCircleButton;
	EditTextWithBackKey titleEditText;
	Button popupMenuButton;
    Button resetButton;
    Button testButton;
    Button indicateButton;
    TextView totalCountText;
    Button plusButton;
    Button lockerPlusButton;
    Button minusButton;
    Button lockerMinusButton;
    RelativeLayout triangleLayout;
    LinearLayout rectangleLayout;
    Button settingsButton;
    Button soundButton;
    SeekBar soundSeekBar;
    Button soundQuestionButton;
    Button vibratorButton;
    SeekBar vibratorSeekBar;

    /**
     * Shown by GenerateTestDataTask's constructor and dismissed in its onPostExecute.
     */
    ProgressDialog progressDialog;
    /**
     * Created in onCreate on the music stream with room for 5 simultaneous streams, and released
     * in onDestroy; the click and alarm samples are loaded into it once.
     */
    private SoundPool soundPool;
    /**
     * Stream id returned when the indicator alarm starts, kept so the reached dialog's OK button
     * can stop that stream; it stays 0 until an alarm has played.
     */
    private int alarmStreamId = 0;
    /**
     * Maps the keys plus, minus and alarm to the sample ids returned by SoundPool.load in
     * onCreate; the play calls use only these three keys.
     */
    private HashMap<String,Integer> soundIds = new HashMap<String,Integer>();
    private TextToSpeech tts;
    /**
     * Both speech statuses start at ERROR and change only in the OnInitListener callback, so
     * isTtsReady reports false until the engine has finished initialising.
     */
    private int ttsInitStatus = TextToSpeech.ERROR;
    private int ttsLanguageStatus = TextToSpeech.ERROR;
    Vibrator vibrator;
    
    /**
     * Read once; selects setBackgroundDrawable below Jelly Bean and setBackground from Jelly Bean
     * on, wherever a drawable is applied.
     */
    final int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Replaced in onCreate by the device's maximum music-stream volume, which sets the sound
     * slider's max and the percent-to-step conversions; 32 only holds until then.
     */
    int maxStreamVolume = 32;
    /**
     * Number of steps on the vibration slider. A stored strength percent maps to a step as
     * percent*10/100, so 75% gives step 7.
     */
    int maxVibratorStrength = 10;
    /**
     * Latest slider positions. They change on every progress tick, but the counter stores them
     * only when the finger lifts.
     */
    int soundProgress = 32;	// 音量大小
    int vibratorProgress = 10;	// 震動強弱
    
    /**
     * Counter database helper, opened on demand by ensureCounterStore. With keepCounterStore
     * false, closeCounterStore closes it after each write, so no helper stays open between user
     * actions; when the flag is true it stays open until onDestroy.
     */
    CounterDbHelper counterStore = null;
    boolean keepCounterStore = false;
    
    /**
     * History helper for this counter's table, opened by ensureHistoryTable and closed under
     * keepHistoryTable by the same rule that governs counterStore.
     */
    private RecordDbHelper historyTable = null;
    boolean keepHistoryTable = false;
    
    /**
     * Id read from the launching intent's extras under the key id; it reloads the counter on each
     * resume and is passed on to both history screens.
     */
    String counterId = "";
    /**
     * In-memory copy of the counter, reloaded in every onResume and null until the first one. Tap,
     * toggle and reset handlers change this object first and then write chosen columns from it.
     */
    TapCounterConfig counter = null;
    
	/**
	 * Carries the delayed title-save message posted by the title field's back-key callback.
	 */
	public final CountHandler handler = new CountHandler(this);
	
	/**
	 * Last value accepted by the reset dialog's field; when a parse fails the field shows this
	 * value again. Set to 0 each time the dialog opens.
	 */
	int resetValue = 0;
	/**
	 * Last valid target typed in the indicator dialog. Each time the dialog opens it is reset to
	 * the stored target, or to 100 when the counter has no indicator.
	 */
	int indicateValue;
	/**
	 * When true the app leaves the music volume alone: the sound slider is dimmed and disabled,
	 * and setStreamVolumeTo is never called from here.
	 */
	boolean useSystemVolume;
	/**
	 * Works with savedStreamVolume. The first override records the user's current music volume,
	 * and restoreStreamVolume writes it back and clears this flag, so repeated overrides keep the
	 * original value.
	 */
	boolean volumeOverridden = false;
    int savedStreamVolume = 0;
	  
    /**
     * 用WeakReference解決Handler所造成的memory leak問題
     */
    public static class CountHandler extends Handler{
		/**
		 * Holds the activity only weakly, so a queued message does not keep a finished activity
		 * alive; a message that arrives after the activity is collected is dropped.
		 */
		private WeakReference<SingleMgrActivity> activityRef;

		private CountHandler(SingleMgrActivity activity) {
			this.activityRef = new WeakReference<SingleMgrActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg){
			SingleMgrActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            else{
	            // Code 512 is the message posted by the title field's back-key callback in
	            // setupTitleEditor, and it is the only code acted on here.
	            if(msg.what == 512){
		            activity.saveTitle();
	        	}
            }

			super.handleMessage(msg);
		}
	};
	
    /**
     * Binds every view field from activity_single_mgr and wires the reset and test buttons, whose
     * setup does not read the counter. The remaining listeners are set in onResume because they
     * read the loaded counter.
     */
    private void initViews() {
        rootLayout = (LinearLayout)this.findViewById(R.id.ll_root);
        titleBarLayout = (LinearLayout)this.findViewById(R.id.ll_titlebar);
        editTitleButton = (Button)this.findViewById(R.id.btn_edit_title);
        colorCircleButton = (Button)this.findViewById(R.id.btn_color_circle);
        titleEditText = (EditTextWithBackKey)this.findViewById(R.id.et_title);
        popupMenuButton = (Button)this.findViewById(R.id.row_popupMenu);
        resetButton = (Button)this.findViewById(R.id.btn_reset);
        testButton = (Button)this.findViewById(R.id.btn_test);
        // The test-data button starts out gone, so GenerateTestDataTask can only be started if the
        // button is made visible again.
        testButton.setVisibility(View.GONE);

        indicateButton = (Button)this.findViewById(R.id.btn_indicate);
        totalCountText = (TextView)this.findViewById(R.id.tv_tot_count);
        // Loads a font shipped in the app's assets and applies it only to the total display.
        Typeface typeFace = Typeface.createFromAsset(this.getAssets(), "DS-DIGIB.TTF");
        totalCountText.setTypeface(typeFace);
        plusButton = (Button)this.findViewById(R.id.btn_plus_one);
        lockerPlusButton = (Button)this.findViewById(R.id.btn_locker_plus);
        minusButton = (Button)this.findViewById(R.id.btn_minus_one);
        lockerMinusButton = (Button)this.findViewById(R.id.btn_locker_minus);
        triangleLayout = (RelativeLayout)this.findViewById(R.id.rl_triangle);
        rectangleLayout = (LinearLayout)this.findViewById(R.id.ll_rectangle);
        settingsButton = (Button)this.findViewById(R.id.btn_settings);
        soundButton = (Button)this.findViewById(R.id.btn_sound);
        soundSeekBar = (SeekBar)this.findViewById(R.id.sb_sound);
        soundQuestionButton = (Button)this.findViewById(R.id.btn_sound_question);
        vibratorButton = (Button)this.findViewById(R.id.btn_vibrator);
        vibratorSeekBar = (SeekBar)this.findViewById(R.id.sb_vibrator);

        setupResetButton();
        setupTestButton();
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /**
     * Speech is used only when initialisation succeeded and the default-locale language is neither
     * missing data nor unsupported; any other language result counts as ready.
     */
    boolean isTtsReady() {
        if (ttsInitStatus != TextToSpeech.SUCCESS) return false;
        if (ttsLanguageStatus == TextToSpeech.LANG_MISSING_DATA
                || ttsLanguageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
            return false;
        }
        return true;
    }

    /**
     * Creates the counter helper only when none is open. Every writer calls this first and
     * closeCounterStore after its update, so a helper closed by an earlier action is reopened
     * here.
     */
    void ensureCounterStore() {
        if (counterStore == null) {
            counterStore = new CounterDbHelper(this);
        }
    }
    
	/**
	 * Handles one decrement. totMinus drops by 1, the total is recomputed and shown, lastTime and
	 * totMinus are written, feedback plays, a -1 record is added and the indicator is checked.
	 * Example: base 5, totPlus 3 and totMinus -2 become totMinus -3, so the display reads 5.
	 */
	void minusCount(){
		ensureCounterStore();

        int now_tot_minus = counter.getTotMinus();
        now_tot_minus = now_tot_minus-1;
        counter.setTotMinus(now_tot_minus);
        int now_tot_count = counter.getBaseCount()+counter.getTotPlus()+counter.getTotMinus();
        totalCountText.setText(""+now_tot_count);

        long now_milliseconds = System.currentTimeMillis();

        // Only lastTime and totMinus are written, so other unsaved changes to the in-memory
        // counter are not stored by this call.
        counter.setLastTime(now_milliseconds);
        String []columns = new String[]{
                "lastTime",
                "totMinus"
        };
        counterStore.updateFields(columns, counter);
        closeCounterStore();
        
        // With sound on, a ready speech engine reads out the new total and flushes any unfinished
        // earlier speech; otherwise the minus click plays at full pool volume.
        if(counter.isSoundEnable()){
            if (isTtsReady()) {
                tts.speak(""+now_tot_count, TextToSpeech.QUEUE_FLUSH, null);
            }
            else {
                soundPool.play(soundIds.get("minus"), 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
        
        if(counter.isVibratorEnable()){
        	// The stored strength is a percent, turned into a 0–10 step and then into a 0–1
        	// magnitude for the pattern. Example: 75 gives 750/100 = 7, magnitude 0.7.
        	// Out-of-range values are clamped to 0 or 10, and the repeat index -1 plays the
        	// pattern once.
        	int strength = counter.getVibratorStrength()*maxVibratorStrength/100;
        	if(strength > maxVibratorStrength) strength = maxVibratorStrength;
        	else if(strength < 0) strength = 0;
        	vibrator.vibrate(buildVibrationPattern(((float)strength/(float)maxVibratorStrength), 100), -1);
        }
        
        // The history record is written after the counter row, with value -1, no note and color 0.
        // The indicator check runs last, so it compares against the final total.
        saveCountEvent(""+counter.getId(), -1, null, 0);
        checkIndicateReached(now_tot_count);
	}
	
	/**
	 * Mirror of minusCount for an increment: totPlus rises by 1, lastTime and totPlus are written,
	 * the plus click or speech plays, and a +1 record is added. Example: base 0, totPlus 9 and
	 * totMinus -4 show 6 after the tap.
	 */
	void plusCount(){
		ensureCounterStore();
        int now_tot_plus = counter.getTotPlus();
        now_tot_plus = now_tot_plus+1;
        counter.setTotPlus(now_tot_plus);
        int now_tot_count = counter.getBaseCount()+counter.getTotPlus()+counter.getTotMinus();
        totalCountText.setText(""+now_tot_count);

        long now_milliseconds = System.currentTimeMillis();

        counter.setLastTime(now_milliseconds);
        String []columns = new String[]{
                "lastTime",
                "totPlus"
        };
        counterStore.updateFields(columns, counter);
        closeCounterStore();

        if(counter.isSoundEnable()){
            if (isTtsReady()) {
                tts.speak(""+now_tot_count, TextToSpeech.QUEUE_FLUSH, null);
            }
            else {
                soundPool.play(soundIds.get("plus"), 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
        
        if(counter.isVibratorEnable()){
        	int strength = counter.getVibratorStrength()*maxVibratorStrength/100;
        	if(strength > maxVibratorStrength) strength = maxVibratorStrength;
        	else if(strength < 0) strength = 0;
        	vibrator.vibrate(buildVibrationPattern(((float)strength/(float)maxVibratorStrength), 100), -1);
        }
        
        // The +1 value is what marks this record as an increment in the history table.
        saveCountEvent(""+counter.getId(), +1, null, 0);
        checkIndicateReached(now_tot_count);
	}
	/**
	 * 觸發比對
	 * @param now_tot_count
	 */
	void checkIndicateReached(int now_tot_count){
		// Fires only on exact equality, each time a tap lands on the target from either side.
		// Example: with target 10 and total 9, a plus opens the dialog; a minus to 9 and a plus
		// back to 10 opens it again. A reset does not call this method.
		CountIndicatorSettings settings = counter.getIndicator();
		if(settings!=null && settings.enabled){
			if(settings.countValue==now_tot_count){
				// The message is the counter name in parentheses, then a localized line ending
				// with the target value.
				String reachMessage = "";
				reachMessage += "("+counter.getName()+")";
				reachMessage += "\n"+getString(R.string.IndiDLG_counterEqual)+" "+String.valueOf(settings.countValue)+".";
				
				final Dialog dialog = new Dialog(this, android.R.style.Theme_Dialog);
				dialog.setContentView(R.layout.dialog_indicate_reached);
				
				// Not cancelable, so only the OK button closes it, and that button also stops the
				// alarm stream.
				dialog.setCancelable(false);

				dialog.setTitle(getString(R.string.IndiDLG_indicateCount));
				
				TextView dialog_msg = (TextView)dialog.findViewById(R.id.tv_message);
				dialog_msg.setText(reachMessage);
		    	Button btnOk = (Button)dialog.findViewById(R.id.btn_ok);
		        btnOk.setOnClickListener(new View.OnClickListener(){
		    			@Override
		    			public void onClick(View v) {
		    				// alert 終止後，終止stream
		    				soundPool.stop(alarmStreamId);
		    				dialog.dismiss();
		    			}
		    		}
		    	);		        

			    /** Setting the parameters for the dialog position */
			    WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
			    // Places the dialog at the bottom of the screen, centred horizontally.
			    wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			    dialog.getWindow().setAttributes(wmlp);

				dialog.show();
				
				// Sound and vibration start after show, and the alarm's stream id is kept for the
				// OK handler. The 2000 ms vibration runs only when hasVibrator reports a vibrator,
				// whereas the tap feedback calls vibrate without that check.
				if(settings.enableSound){
					alarmStreamId = soundPool.play(soundIds.get("alarm"), 1.0f, 1.0f, 0, 0, 1.0f);
				}
				if(settings.enableVibrator){
					if(vibrator.hasVibrator()){
			    		vibrator.vibrate(2000);
					}
				}
			}
		}
	}
	
	/**
	 * Recomputes the display from the three counter parts without touching storage; it runs on
	 * resume and after a reset.
	 */
	void refreshTotalCount(){
        int now_tot_count = counter.getBaseCount()+counter.getTotPlus()+counter.getTotMinus();
        totalCountText.setText(""+now_tot_count);
	}

    /**
     * Closes after each write unless keepCounterStore is set; closeCounterStoreOnDestroy handles
     * the case where the flag is set.
     */
    void closeCounterStore() {
        if (keepCounterStore == false && counterStore != null) {
            counterStore.close();
            counterStore = null;
        }
    }

    /**
     * Prepares everything that does not need the counter: window, views, sounds, vibrator and
     * speech. The counter itself is loaded in onResume, which follows onCreate in the activity
     * lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request window features before set content view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        setContentView(R.layout.activity_single_mgr);

        // The launching intent must carry extras, because getExtras() returns null without them
        // and this line then throws.
        counterId = this.getIntent().getExtras().getString("id");
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AudioManager audiomanager = getAudioManager();
        // The device maximum replaces the default 32 before any slider or percent conversion reads
        // it.
        maxStreamVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        initViews();

        // Each load returns a sample id, stored under its key for the later play calls.
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIds.put("plus", soundPool.load(this, R.raw.btn_plus_click, 1));
        soundIds.put("minus", soundPool.load(this, R.raw.btn_minus_click, 1));
        soundIds.put("alarm", soundPool.load(this, R.raw.alarm, 1));
        
        vibrator = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The listener runs once the engine is ready. The language is set only after a successful
        // init, and that result together with the init status decides whether taps are spoken.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ttsInitStatus = status;
                if (status == TextToSpeech.SUCCESS) {
                    ttsLanguageStatus = tts.setLanguage(Locale.getDefault());
                }
            }
        });
    }
    /**
     * Closes a kept counter helper, stops and shuts down the speech engine, and releases the sound
     * pool.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeCounterStoreOnDestroy();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        soundPool.release();
    }
    @SuppressLint("NewApi")
	@Override
    protected void onPause() {

        // Puts the user's music volume back before the screen goes to the background; onResume
        // reapplies the counter's volume through setupSoundAndVibratorControls.
        restoreStreamVolume();

    	super.onPause();
    }

    @SuppressLint("NewApi")
	@Override
    protected void onRestart() {
    	super.onRestart();
    }
    @SuppressLint("NewApi")
	@Override
	protected void onResume() {

    	super.onResume();  
        // Order matters here. Preferences must be read before the sound controls check
        // useSystemVolume, and the counter must be loaded before any setup method reads it.
        // Listeners set here replace the ones from the previous resume rather than adding to them.
        loadPreferences();
        ensureCounterStore();
        counter = counterStore.getCounter(counterId);
        closeCounterStore();

        setupTitleEditor();
        setupIndicateButton();

        refreshTotalCount();
        setupLockerButtons();
        setupSoundAndVibratorControls();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Acts only when keepCounterStore is true; when it is false, closeCounterStore has already
     * closed the helper after each write.
     */
    void closeCounterStoreOnDestroy() {
        if (keepCounterStore == true && counterStore != null) {
            counterStore.close();
            counterStore = null;
        }
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (action == KeyEvent.ACTION_UP && plusButton.isEnabled()) {
                plusCount();
            }
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (action == KeyEvent.ACTION_UP && minusButton.isEnabled()) {
                minusCount();
            }
            return true;
        default:
            return super.dispatchKeyEvent(event);
        }

    }


    /**
     * Does nothing unless a volume was overridden since the last restore; the flag is cleared only
     * when the audio manager is available.
     */
    void restoreStreamVolume() {
        if (volumeOverridden == false) return;
        AudioManager mgr = getAudioManager();
        if (mgr != null) {
            mgr.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, 0 /* no flags */);
            volumeOverridden = false;
        }
    }

    /**
     * Refreshes the button label and installs a listener that builds a new settings dialog on each
     * click. Settings are saved only by OK, and the label is then rebuilt from what was saved.
     */
    void setupIndicateButton() {
        updateIndicateLabel();
        
        indicateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				View indicate_dialog = getLayoutInflater().inflate(R.layout.dialog_indicate_setting, null);
		        final AlertDialog.Builder builder = new AlertDialog.Builder(SingleMgrActivity.this, android.R.style.Theme_Dialog);
		        
		        builder.setTitle(getString(R.string.IndiDLG_indicateCount));
		        builder.setCancelable(false);
		        builder.setView(indicate_dialog);

		        final LinearLayout root = (LinearLayout)indicate_dialog.findViewById(R.id.ll_indicate_dlg_root);	
				
	    		final CheckBox cb_enable = (CheckBox)indicate_dialog.findViewById(R.id.cb_enable);
	    		final LinearLayout ll_countValue = (LinearLayout)indicate_dialog.findViewById(R.id.ll_countValue);
	    		final EditTextWithBackKey et_countValue = (EditTextWithBackKey)indicate_dialog.findViewById(R.id.et_countValue);
	    		final CheckBox cb_enableSound = (CheckBox)indicate_dialog.findViewById(R.id.cb_enableSound);
	    		final CheckBox cb_enableVibrator = (CheckBox)indicate_dialog.findViewById(R.id.cb_enableVibrator);
	    		
	    		// These defaults apply when the counter has no indicator yet: disabled, target
	    		// 100, no sound and no vibration.
	    		indicateValue = 100;
	    		boolean init_cb_enable = false;
	    		boolean init_cb_enableSound = false;
	    		boolean init_cb_enableVibrator = false;
	    		//Get CounterObject
	    		CountIndicatorSettings settings = counter.getIndicator();
	    		if(settings != null){
	    			init_cb_enable = settings.enabled;
	    			indicateValue = settings.countValue;
	    			init_cb_enableSound = settings.enableSound;
	    			init_cb_enableVibrator = settings.enableVibrator;
	    		}
	    		cb_enable.setChecked(init_cb_enable);
	    		et_countValue.setText(String.valueOf(indicateValue));
	    		// The target row shows only while the indicator is enabled, both when the dialog
	    		// opens and whenever the enable box is toggled.
	    		if(init_cb_enable){
	    			ll_countValue.setVisibility(View.VISIBLE);
	    		}
	    		else{
	    			ll_countValue.setVisibility(View.GONE);
	    		}
	    		cb_enableSound.setChecked(init_cb_enableSound);
	    		cb_enableVibrator.setChecked(init_cb_enableVibrator);

		        cb_enable.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked){
							ll_countValue.setVisibility(View.VISIBLE);
						}
						else{
							ll_countValue.setVisibility(View.GONE);
						}
					}
		        });

		        // Putting focus on the root keeps the number field unfocused when the dialog
		        // opens, so the soft keyboard stays down.
		        root.setFocusableInTouchMode(true);
		        root.requestFocus();

				// On the back key the typed text is accepted if it parses; otherwise the field
				// shows the last good value again. For example, an emptied field for a new
				// indicator shows 100 again. Focus then returns to the root.
				et_countValue.setOnEditTextWithBackKeyEventListener(new VoidCallback(){
					@Override
					public void onDone() {
						int inValue;
						try{
							inValue = Integer.valueOf(et_countValue.getText().toString());
							indicateValue = inValue;
						}
						catch (NumberFormatException e) {
							et_countValue.setText(String.valueOf(indicateValue));
						}
						root.setFocusableInTouchMode(true);
						root.requestFocus();
					}
		        });

	        	// The Done or Search action, or a hardware Enter key-down, accepts the value by
	        	// the same rule and also hides the keyboard; returning true consumes the event.
	        	// Other actions fall through to default handling.
	        	et_countValue.setOnEditorActionListener(new TextView.OnEditorActionListener(){  
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						int inValue;
						if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
							try{
								inValue = Integer.valueOf(et_countValue.getText().toString());
								indicateValue = inValue;
							}
							catch (NumberFormatException e) {
								et_countValue.setText(String.valueOf(indicateValue));
							}
							root.setFocusableInTouchMode(true);
							root.requestFocus();
							InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imeMgr.hideSoftInputFromWindow(et_countValue.getWindowToken(), 0);
							return true;
						}
						else if(event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
							try{
								inValue = Integer.valueOf(et_countValue.getText().toString());
								indicateValue = inValue;
							}
							catch (NumberFormatException e) {
								et_countValue.setText(String.valueOf(indicateValue));
							}
							root.setFocusableInTouchMode(true);
							root.requestFocus();
							InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imeMgr.hideSoftInputFromWindow(et_countValue.getWindowToken(), 0);
							return true;
						}
						return false;
					}
		        });
				// Limits typed input to the range 0 to 1000000, with the bounds given as strings.
				et_countValue.setFilters(new InputFilter[]{new RangeInputFilter("0", "1000000")});
				/*********************************************************************************************************/
		        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK parses the field text again instead of using indicateValue, so text
						// that does not parse, such as an empty field, saves a target of 0.
						int inValue;
						try{
							inValue = Integer.valueOf(et_countValue.getText().toString());
						}
						catch (NumberFormatException nfe){
							inValue = 0;
						}
						//Get CounterObject
						CountIndicatorSettings settings = counter.getIndicator();
						// A counter without indicator settings gets a new object attached before
						// the fields are filled, so later getIndicator calls return it.
						if(settings==null){
							settings = new CountIndicatorSettings();
							counter.setIndicator(settings);
						}
						settings.enabled = cb_enable.isChecked();
						settings.countValue = inValue;
						settings.enableSound = cb_enableSound.isChecked();
						settings.enableVibrator = cb_enableVibrator.isChecked();
						//Save CounterObject
				        ensureCounterStore();
				        // All four indicator values are stored by writing the single extra0s
				        // column from the counter.
				        String []columns = new String[]{
				        		"extra0s"
				        };
				        counterStore.updateFields(columns, counter);
				        closeCounterStore();
				        
					    updateIndicateLabel();
					    
					    // Hides any keyboard still open from the number field before the dialog
					    // closes.
					    InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imeMgr.hideSoftInputFromWindow(et_countValue.getWindowToken(), 0);
						return;
					}
		        });
		        
		        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					    InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imeMgr.hideSoftInputFromWindow(et_countValue.getWindowToken(), 0);
						return;
					}
				});
		        
		        // A transparent window background leaves only the dialog layout's own drawing
		        // visible.
		        AlertDialog alertDialog = builder.create();
		        // 將background設定為透明
		        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		        alertDialog.show();
			}
        });
    }

    /**
     * Read SharedPreferences
     */
    void loadPreferences() {
    	// Reads only the useSystemVolume flag, false when absent. It is called on every resume, so
    	// a value changed while this screen was away applies on return.
    	SharedPreferences prefs = getSharedPreferences(
	    		"JK.FANTASY_TapCounterMgr_V1.0.0.ini", MODE_PRIVATE);
		useSystemVolume = prefs.getBoolean("useSystemVolume", false);
    }

    /**
     * Applies the two lock states to their icons and to whether the count buttons are enabled,
     * then wires the count and lock buttons. A disabled count button also blocks its volume key in
     * dispatchKeyEvent.
     */
    @SuppressLint("NewApi")
	void setupLockerButtons() {
    	
        if (counter.isPlusLock()) {
            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
				lockerPlusButton.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.selector_item_locker_locked));
            }
            else{
				lockerPlusButton.setBackground(
						getResources().getDrawable(R.drawable.selector_item_locker_locked));
            }
            plusButton.setEnabled(false);
        } else {
            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
				lockerPlusButton.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
            }
            else{
                lockerPlusButton.setBackground(
						getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
            	}
            plusButton.setEnabled(true);
        }

        if (counter.isMinusLock()) {
            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
            	lockerMinusButton.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.selector_item_locker_locked));
            }
            else{
            	lockerMinusButton.setBackground(
						getResources().getDrawable(R.drawable.selector_item_locker_locked));
            }
            minusButton.setEnabled(false);
        } else {
            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
            	lockerMinusButton.setBackgroundDrawable(
						getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
            }
            else{
            	lockerMinusButton.setBackground(
						getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
            }
            minusButton.setEnabled(true);
        }

        // Taps go straight to plusCount; a locked button is disabled, so it receives no clicks.
        plusButton.setOnClickListener(new View.OnClickListener(){
        			@Override
        			public void onClick(View view){
        				plusCount();
        			}
        });
        // Each press flips the in-memory lock, redraws the icon and the button's enabled state,
        // and writes only the plusLock column.
        lockerPlusButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
		        ensureCounterStore();

		        boolean isLocked = !counter.isPlusLock();
		        counter.setPlusLock(isLocked);

		        // redraw lock button
		        if (isLocked == true) {
		            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
						lockerPlusButton.setBackgroundDrawable(
								getResources().getDrawable(R.drawable.selector_item_locker_locked));
		            }
		            else{
						lockerPlusButton.setBackground(
								getResources().getDrawable(R.drawable.selector_item_locker_locked));
					}
		            plusButton.setEnabled(false);
		        }
		        else {
		            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
						lockerPlusButton.setBackgroundDrawable(
								getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
		            }
		            else{
						lockerPlusButton.setBackground(
								getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
		            }
		            plusButton.setEnabled(true);
		        }

                String []columns = new String[]{
                        "plusLock"
                };
                counterStore.updateFields(columns, counter);
		        closeCounterStore();
        		}
        });
        
        minusButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				minusCount();
			}
        });
        // The same toggle for the minus side, stored through the minusLock column.
        lockerMinusButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
		        ensureCounterStore();

		        boolean isLocked = !counter.isMinusLock();
		        counter.setMinusLock(isLocked);

		        // redraw lock button
		        if (isLocked == true) {
		            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
		            	lockerMinusButton.setBackgroundDrawable(
								getResources().getDrawable(R.drawable.selector_item_locker_locked));
		            }
		            else{
		            	lockerMinusButton.setBackground(
								getResources().getDrawable(R.drawable.selector_item_locker_locked));
		            }
		            minusButton.setEnabled(false);
		        }
		        else {
		            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
		            	lockerMinusButton.setBackgroundDrawable(
								getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
		            }
		            else{
		            	lockerMinusButton.setBackground(
								getResources().getDrawable(R.drawable.selector_item_locker_unlocked));
		            }
		            minusButton.setEnabled(true);
		        }

                String []columns = new String[]{
                        "minusLock"
                };
                counterStore.updateFields(columns, counter);
		        closeCounterStore();
        		}
        });
        
    }

    /**
     * Builds the reset dialog anew on each click. Confirm either starts the counter over at the
     * entered value and erases its history (checkbox ticked, the default), or keeps the plus and
     * minus totals and shifts only the base so the display shows the entered value.
     */
    void setupResetButton() {
        resetButton.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(SingleMgrActivity.this, android.R.style.Theme_Dialog);
				dialog.setTitle(getString(R.string.RDLG_reset));
				dialog.setContentView(R.layout.dialog_reset_counter);

				dialog.setCancelable(true);
				final LinearLayout root = (LinearLayout)dialog.findViewById(R.id.ll_reset_dlg_root);
				final TextView tv_reset_to = (TextView)dialog.findViewById(R.id.tv_reset_to);
		    	final EditTextWithBackKey et_reset_value = (EditTextWithBackKey)dialog.findViewById(R.id.et_reset_value);
		        final CheckBox checkbox_msg = (CheckBox)dialog.findViewById(R.id.cb_checkbox_msg);

		    	Button btnConfirm = (Button)dialog.findViewById(R.id.btn_confirm);
		    	Button btnCancel = (Button)dialog.findViewById(R.id.btn_cancel);

		        // Keeps the keyboard hidden when the dialog opens and stops the window from
		        // resizing around it.
		        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
		        		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		        tv_reset_to.setText(getString(R.string.RDLG_reset_to));
		        checkbox_msg.setText(getString(R.string.RDLG_checkbox_msg));
		        checkbox_msg.setChecked(true);
		        
	        	/* ****************************************************
		         * 設定ok、cancel的動作
		         * ****************************************************/
		        resetValue = 0;
		        //為了讓dialog跳出時，不會讓edittext被點選而跳出小鍵盤，autoFocus拿到root上
		        root.setFocusableInTouchMode(true);
		        root.requestFocus();
				// On the back key the typed value is accepted if it parses; otherwise the last
				// good value is restored, which is 0 right after opening.
				et_reset_value.setOnEditTextWithBackKeyEventListener(new VoidCallback() {
					@Override
					public void onDone() {
						int inValue;
						try{
							inValue = Integer.valueOf(et_reset_value.getText().toString());
							resetValue = inValue;
						}
						catch (NumberFormatException e) {
							et_reset_value.setText(String.valueOf(resetValue));
						}
						root.setFocusableInTouchMode(true);
						root.requestFocus();
					}
				});
	        	// The same accept-or-restore rule applies to Done, Search and a hardware Enter
	        	// key-down, followed by hiding the keyboard.
	        	et_reset_value.setOnEditorActionListener(new TextView.OnEditorActionListener(){  
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						int inValue;
						if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
							try{
								inValue = Integer.valueOf(et_reset_value.getText().toString());
								resetValue = inValue;
							}
							catch (NumberFormatException e) {
								et_reset_value.setText(String.valueOf(resetValue));
							}
							root.setFocusableInTouchMode(true);
							root.requestFocus();
							InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imeMgr.hideSoftInputFromWindow(et_reset_value.getWindowToken(), 0);
							return true;
						}
						else if(event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
							try{
								inValue = Integer.valueOf(et_reset_value.getText().toString());
								resetValue = inValue;
							}
							catch (NumberFormatException e) {
								et_reset_value.setText(String.valueOf(resetValue));
							}
							root.setFocusableInTouchMode(true);
							root.requestFocus();
							InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imeMgr.hideSoftInputFromWindow(et_reset_value.getWindowToken(), 0);
							return true;
						}
						return false;
					}
	        	});
				// Same 0 to 1000000 bound as the indicator target.
				et_reset_value.setFilters(new InputFilter[]{new RangeInputFilter("0", "1000000")});
				
		        btnConfirm.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Confirm parses the field again, and unparsable or empty text resets to
						// 0.
						int newValue;
						try{
							newValue = Integer.valueOf(et_reset_value.getText().toString());
						}
						catch (NumberFormatException e) {
							newValue = 0;
						}
				        ensureCounterStore();

				        // Both branches write these same three columns.
				        String []columns = new String[]{
				                "totPlus",
				                "totMinus",
				                "extra0i"
				        };
						// Full reset: entering 50 sets totPlus 0, totMinus 0 and base 50, so the
						// display reads 50, and then this counter's history table is emptied. The
						// counter row is written and closed before the history table is opened.
						if(checkbox_msg.isChecked()==true){
		        			// 將計數歸零

					        counter.setTotPlus(0);
					        counter.setTotMinus(0);
					        counter.setBaseCount(newValue);

					        counterStore.updateFields(columns, counter);
					        closeCounterStore();

					        /*************************************
						     * 清除歷史紀錄
						     *************************************/
					        ensureHistoryTable(""+counter.getId());
					        
					        historyTable.clearTable();
					        closeHistoryTable();
					        /**************************************/
		        		}
		        		else{
		        			// 只做偏移量調整
					        
					        int deltaCount = newValue-(counter.getTotPlus()+counter.getTotMinus());

					        counter.setBaseCount(deltaCount);
					        
					        counterStore.updateFields(columns, counter);
					        closeCounterStore();
		        		}
		        		
			            // The display is recomputed from the changed parts; the indicator is not
			            // checked against the new total.
			            refreshTotalCount();
					    
					    InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imeMgr.hideSoftInputFromWindow(et_reset_value.getWindowToken(), 0);
						dialog.dismiss();
					}
				});
		        btnCancel.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						
					    InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imeMgr.hideSoftInputFromWindow(et_reset_value.getWindowToken(), 0);
						dialog.dismiss();
					}
				});
		        
		        dialog.setOnShowListener(new DialogInterface.OnShowListener(){
					@Override
					public void onShow(DialogInterface dialog) {
						et_reset_value.clearFocus();//重要!! 要加這行
						et_reset_value.setSelection(0);//起始點為0
						et_reset_value.setSelection(et_reset_value.getText().length()); // 游標移到內容最後
						tv_reset_to.requestFocus();// 暫時focus到其它元件
					}
				});
				
				dialog.show();
			}
        });
    }

    /**
     * Brings the settings panel, sound and vibration controls in line with the loaded counter,
     * applies the counter's volume to the music stream, and wires the panel's buttons and sliders.
     * Each handler flips or stores one counter value and writes just that column.
     */
    @SuppressLint("NewApi")
	void setupSoundAndVibratorControls() {

        // With settingEnable on, the vibration controls are enabled and both panel layouts are
        // fully opaque. With it off they are disabled and fully transparent, which hides them
        // while they keep their place in the layout.
        if (counter.isSettingEnable()) {
            // When the system volume is in use, the slider is dimmed to 0.1 alpha and a help
            // button is shown; otherwise the help button is gone.
            if(useSystemVolume){
            	soundSeekBar.setEnabled(false);
            	soundSeekBar.setAlpha(0.1f);
            	soundQuestionButton.setVisibility(View.VISIBLE);
            }
            else{
            	soundSeekBar.setEnabled(true);
            	soundSeekBar.setAlpha(1.0f);
            	soundQuestionButton.setVisibility(View.GONE);
            }
            vibratorButton.setEnabled(true);
            vibratorSeekBar.setEnabled(true);
            triangleLayout.setAlpha(1.0f);
            rectangleLayout.setAlpha(1.0f);
        } else {
            if(useSystemVolume){
            	soundSeekBar.setEnabled(false);
            	soundSeekBar.setAlpha(0.1f);
            	soundQuestionButton.setVisibility(View.VISIBLE);
            }
            else{
            	soundSeekBar.setEnabled(false);
            	soundSeekBar.setAlpha(1.0f);
            	soundQuestionButton.setVisibility(View.GONE);
            }
            vibratorButton.setEnabled(false);
            vibratorSeekBar.setEnabled(false);
            triangleLayout.setAlpha(0.0f);
            rectangleLayout.setAlpha(0.0f);
        }

        // This block runs after the panel block and sets the slider's enabled state again, so the
        // final slider state follows soundEnable and useSystemVolume.
        if (counter.isSoundEnable()) {
            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
        		soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_sound_enable));
            }
            else{
        		soundButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_sound_enable));
            }
            
            if(useSystemVolume){
                soundSeekBar.setEnabled(false);
                soundSeekBar.setAlpha(0.1f);
            }
            else{
		        soundSeekBar.setEnabled(true);
		        soundSeekBar.setAlpha(1.0f);
            }
        } else {
            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
            	soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_sound_disable));
            }
            else{
            	soundButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_sound_disable));
            }
            if(useSystemVolume){
                soundSeekBar.setEnabled(false);
                soundSeekBar.setAlpha(0.1f);
            }
            else{
				soundSeekBar.setEnabled(false);
				soundSeekBar.setAlpha(1.0f);
            }
        }
        // Sound strength is stored as a percent and scaled to device volume steps, rounded to the
        // nearest step (a half step down). Examples with max 15: 50% gives 7; 66% (step 10
        // released) gives 10, so a released step reopens as the same step.
        int newProgress = (counter.getSoundStrength()*maxStreamVolume+49)/100;
        
        soundSeekBar.setMax(maxStreamVolume);
        // Clamping corrects only the in-memory percent to 100 or 0; no column is written in this
        // method.
        if(newProgress>maxStreamVolume){
        	newProgress = maxStreamVolume;
        	counter.setSoundStrength(100);
        }
        else if(newProgress<0){
        	newProgress = 0;
        	counter.setSoundStrength(0);
        }
        soundSeekBar.setProgress(newProgress);
        // Applies the counter's volume on every resume, and the first override saves the user's
        // volume for restoreStreamVolume. Flags 0 means no tone and no volume panel.
        if(useSystemVolume == false){
        	this.setStreamVolumeTo(AudioManager.STREAM_MUSIC, newProgress, 0);
        }
        
        // The vibration slider's enabled state is set again here and ends up following
        // vibratorEnable alone.
        if (counter.isVibratorEnable()) {
            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
            	vibratorButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_vibrator_enable));
            }
            else{
            	vibratorButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_vibrator_enable));
            }
            vibratorSeekBar.setEnabled(true);
        }
        else{
            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
            	vibratorButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_vibrator_disable));
            }
            else{
            	vibratorButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_vibrator_disable));
            }
            vibratorSeekBar.setEnabled(false);
        }
        
        // Percent to step with truncation, so 45 gives step 4 of 10; out-of-range percents are
        // clamped the same way as the sound value.
        int newVibratorProgress = counter.getVibratorStrength()*maxVibratorStrength/100;
        vibratorSeekBar.setMax(maxVibratorStrength);
        if(newVibratorProgress>maxVibratorStrength){
        	newVibratorProgress = maxVibratorStrength;
        	counter.setVibratorStrength(100);
        }
        else if(newVibratorProgress<0){
        	newVibratorProgress = 0;
        	counter.setVibratorStrength(0);
        }
        vibratorSeekBar.setProgress(newVibratorProgress);
        
        // Toggling on makes the panel layouts visible and fades them in over 1000 ms. Toggling off
        // fades them out over 1000 ms, and fillAfter keeps them invisible afterwards while they
        // stay in the layout.
        settingsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

		        ensureCounterStore();

		        boolean isSettingEnable = !counter.isSettingEnable();
		        counter.setSettingEnable(isSettingEnable);

		        if (isSettingEnable == true) {
					if(useSystemVolume){
			            soundSeekBar.setEnabled(false);
			            soundSeekBar.setAlpha(0.1f);
			            soundQuestionButton.setVisibility(View.VISIBLE);
					}
					else{
				        soundSeekBar.setEnabled(true);
				        soundSeekBar.setAlpha(1.0f);
			            soundQuestionButton.setVisibility(View.GONE);
					}
					
					vibratorButton.setEnabled(true);
					vibratorSeekBar.setEnabled(true);
					
					
					triangleLayout.setAlpha(1.0f);
					rectangleLayout.setAlpha(1.0f);
                    
					triangleLayout.setVisibility(View.VISIBLE);
                    rectangleLayout.setVisibility(View.VISIBLE);
                    
                    /*********************************************************/
                    AlphaAnimation alphaAni_0_1 = new AlphaAnimation(0.0f, 1.0f);
                    //設定動畫時間
                    alphaAni_0_1.setDuration(1000);
                    //設定動畫開始延遲
                    alphaAni_0_1.setStartOffset(0);
                    //設定動畫開始後是否要保留動畫結束時點的狀態
                    alphaAni_0_1.setFillAfter(true);
                    
                    //為元件指定動畫
                    triangleLayout.startAnimation(alphaAni_0_1);
                    rectangleLayout.startAnimation(alphaAni_0_1);
                    /*********************************************************/
		        	
		        }
		        else {
		            if(useSystemVolume){
		                soundSeekBar.setEnabled(false);
		                soundSeekBar.setAlpha(0.1f);
		                soundQuestionButton.setVisibility(View.VISIBLE);
		            }
		            else{
				        soundSeekBar.setEnabled(false);
				        soundSeekBar.setAlpha(1.0f);
		                soundQuestionButton.setVisibility(View.GONE);
		            }
		            
					vibratorButton.setEnabled(false);
					vibratorSeekBar.setEnabled(false);
					
                    /*********************************************************/
                    AlphaAnimation alphaAni_1_0 = new AlphaAnimation(1.0f, 0.0f); 
                    //設定動畫時間
                    alphaAni_1_0.setDuration(1000); 
                    //設定動畫開始延遲
                    alphaAni_1_0.setStartOffset(0); 
                    //設定動畫開始後是否要保留動畫結束時點的狀態
                    alphaAni_1_0.setFillAfter(true); 
                    
                    //為元件指定動畫
                    triangleLayout.startAnimation(alphaAni_1_0);
                    rectangleLayout.startAnimation(alphaAni_1_0);
                    /*********************************************************/
		        }

		        // As in the initial setup, the slider state is reapplied from soundEnable after
		        // the panel change.
		        if(counter.isSoundEnable()){
					if(useSystemVolume){
						soundSeekBar.setEnabled(false);
						soundSeekBar.setAlpha(0.1f);
					}
					else{
						soundSeekBar.setEnabled(true);
						soundSeekBar.setAlpha(1.0f);
					}
		        } else {
		            if(useSystemVolume){
		        		soundSeekBar.setEnabled(false);
		        		soundSeekBar.setAlpha(0.1f);
		            }
		            else{
		        		soundSeekBar.setEnabled(false);
		        		soundSeekBar.setAlpha(1.0f);
		            }
		        }

                String []columns = new String[]{
                        "settingEnable"
                };
                counterStore.updateFields(columns, counter);
		        closeCounterStore();
			}
        });

        // Turning sound on with app-managed volume applies the slider's step at once with
        // FLAG_PLAY_SOUND, so a tone plays at the new level. Turning it off only swaps the icon
        // and disables the slider.
        soundButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        ensureCounterStore();

		        boolean isSoundEnable = !counter.isSoundEnable();
		        counter.setSoundEnable(isSoundEnable);

		        if (isSoundEnable == true) {
					if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
		        		soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_sound_enable));
					}
					else{
		        		soundButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_sound_enable));
					}
					
		            if(useSystemVolume){
				        soundSeekBar.setEnabled(false);
				        soundSeekBar.setAlpha(0.1f);
		            }
		            else{
				        soundSeekBar.setEnabled(true);
				        soundSeekBar.setAlpha(1.0f);
		            }
		            
		            if(useSystemVolume == false){
	        	        setStreamVolumeTo(
	        	        				  AudioManager.STREAM_MUSIC, 
	        	        				  soundSeekBar.getProgress(), 
	        	                          AudioManager.FLAG_PLAY_SOUND
	        	                          );
		            }
		        }
		        else {
		            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
		        		soundButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_sound_disable));
		            }
		            else{
		        		soundButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_sound_disable));
		            }
		            if(useSystemVolume){
				        soundSeekBar.setEnabled(false);
				        soundSeekBar.setAlpha(0.1f);
		            }
		            else{
				        soundSeekBar.setEnabled(false);
				        soundSeekBar.setAlpha(1.0f);
		            }
		        }

                String []columns = new String[]{
                        "soundEnable"
                };
                counterStore.updateFields(columns, counter);
		        closeCounterStore();
			}
        });
        
        // Ticks only update soundProgress; the value is stored and applied when tracking stops.
        soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				soundProgress = progress;
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				// do nothing
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
		        ensureCounterStore();
		        
				// The value is persisted only when the finger lifts, not on every tick. Converting
				// back to a percent truncates: progress 7 of max 15 gives 46, which the screen
				// rounds back to step 7 when it opens.
				counter.setSoundStrength(soundProgress*100/maxStreamVolume);

                String []columns = new String[]{
                        "soundStrength"
                };
                counterStore.updateFields(columns, counter);
		        closeCounterStore();
		        
		        // Releasing the slider also applies the level to the music stream with a tone,
		        // unless the system volume is in use.
		        if(useSystemVolume == false){
			        setStreamVolumeTo(
			        				  AudioManager.STREAM_MUSIC, 
			        				  soundProgress, 
			                          AudioManager.FLAG_PLAY_SOUND
			                          );
		        }
			}
        });
        
        // Shows a localized message about the sound setting through the shared Dialogs helper.
        soundQuestionButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Dialogs.showMessage(SingleMgrActivity.this, getString(R.string.dialog_sound_question_mark_message_by_use_system_music_volume));
			}
        });
        
        // Turning vibration on plays one sample pattern at the slider's current step; step 3, for
        // example, gives magnitude 0.3.
        vibratorButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

		        ensureCounterStore();

		        boolean isVibratorEnable = !counter.isVibratorEnable();
		        counter.setVibratorEnable(isVibratorEnable);

		        if (isVibratorEnable == true) {
					if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
		        		vibratorButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_vibrator_enable));
					}
					else{
		        		vibratorButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_vibrator_enable));
					}
					vibratorSeekBar.setEnabled(true);
	        		
	        		//Tester
	        		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
	        		vibrator.vibrate(buildVibrationPattern(((float)vibratorSeekBar.getProgress()/(float)maxVibratorStrength), 100), -1);
		        }
		        else{
		            if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
		        		vibratorButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_s_vibrator_disable));
		            }
		            else{
		        		vibratorButton.setBackground(getResources().getDrawable(R.drawable.selector_item_s_vibrator_disable));
		            }
		            vibratorSeekBar.setEnabled(false);
		        }

                String []columns = new String[]{
                        "vibratorEnable"
                };
                counterStore.updateFields(columns, counter);
		        closeCounterStore();
			}
        });
        
        vibratorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				vibratorProgress = progress;
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				// do nothing
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
		        ensureCounterStore();
		        
				// Step to percent: step 7 gives 70, which maps back to step 7 on the next resume,
				// and the round trip is exact for every step from 0 to 10.
				counter.setVibratorStrength(vibratorProgress*100/maxVibratorStrength);

                String []columns = new String[]{
                        "vibratorStrength"
                };
                counterStore.updateFields(columns, counter);
		        closeCounterStore();
		        
        		// The released position is played once as a sample so the chosen strength can be
        		// felt.
        		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        		vibrator.vibrate(buildVibrationPattern(((float)vibratorProgress/(float)maxVibratorStrength), 100), -1);
			}
        });
    }

    /**
     * Runs test-data generation through a new background task on each click.
     */
    void setupTestButton() {
        testButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new GenerateTestDataTask().execute(new Void[0]);
			}
        });
    }

    /**
     * 依震動強度(0~1)產生震動pattern，以長短時間交錯模擬強弱
     */
	public long[] buildVibrationPattern(float magnitude, long durationUnit){
		
		// Strength is imitated with short pulses. The distance of magnitude from 0.5, doubled,
		// sets the long segment, the short segment is 1 ms, and the pattern fills about
		// durationUnit ms. Vibrator.vibrate reads index 0 as a delay and then alternates on and
		// off.
		float vibratorDual = Math.abs((magnitude*2.0f)-1.0f);
		long offTime;
		long onTime;
		
		// At magnitude 0 or 1 the short segment becomes 0. Example with unit 100: 1.0 gives on
		// 100, off 0, length 2 and pattern [0,100], which vibrates for 100 ms; 0.0 gives [100,0],
		// which waits and never vibrates.
		if (vibratorDual == 1.0f){
			// 震動強度為0或是1的時候會出現這種現象
			offTime = 0;
			onTime = (long)(vibratorDual*(durationUnit-1))+1;
		}
		else{
			offTime = 1;
			onTime = (long)(vibratorDual*(durationUnit-1))+1;
		}
		// 需要產生幾個震動波，以durationUnit長為1單位去除
		long pattern[] = new long[(int)((((float)durationUnit)/((float)offTime+(float)onTime))*2.0f)];
		
		// 依強度大小決定奇偶位置放長或短的時間
		for(int i=0; i<pattern.length; ++i){
			// Below 0.5 the long segment sits at even indices, which are delays, so the motor
			// mostly rests: 0.3 gives [40,1,40,1]. From 0.5 up it sits at odd indices, which are
			// pulses: 0.8 gives on 60, length 3 and [1,60,1]. At exactly 0.5 both segments are 1
			// ms and the length is 100.
			if(magnitude<0.5f){
				pattern[i] = (i%2!=0)?offTime:onTime;
			}
			else{
				pattern[i] = (i%2==0)?offTime:onTime;
			}
		}

		return pattern;
	}

    /**
     * Copies the field text into the counter name and writes only the name column. The Done/Enter
     * handler calls it directly, and the back-key path reaches it through the handler.
     */
    public void saveTitle() {

        ensureCounterStore();
        String newTitle = titleEditText.getText().toString();
        counter.setName(newTitle);
        titleEditText.setSelection(0); // 將捲軸拉回最左邊
        String []columns = new String[]{
                "name"
        };
        counterStore.updateFields(columns, counter);
        closeCounterStore();

        // 把焦點移回root
        rootLayout.setFocusableInTouchMode(true);
        rootLayout.requestFocus();
    }

    /**
     * Records the current music volume only on the first override since the last restore, so
     * repeated calls keep the user's original value. The saved value is always read from
     * STREAM_MUSIC, and every caller here passes that stream.
     */
    void setStreamVolumeTo(int stream, int val, int flags) {
    	AudioManager mgr = getAudioManager();

        if (volumeOverridden == false && mgr != null) {
            savedStreamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        if (mgr != null) {
            mgr.setStreamVolume(stream, val, flags);
            volumeOverridden = true;
        }
    }

    /**
     * Applies the counter's color style and name, then wires the color, edit, menu and title-field
     * handlers. Moving focus to the root keeps the title field from taking focus when the screen
     * shows.
     */
    @SuppressLint("NewApi")
	void setupTitleEditor() {
    	
    	applyRowBackground(counter.getColorStyle(), rootLayout, titleBarLayout, titleEditText);
    	
    	titleEditText.setText(counter.getName());
    	
    	// The color button's listener receives this activity.
    	colorCircleButton.setOnClickListener(new ColorButtonClickListener(this));
    	
    	editTitleButton.setOnClickListener(new View.OnClickListener(){
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// Focuses the title field with the caret at the end and asks for the soft
				// keyboard.
				titleEditText.setFocusableInTouchMode(true);
				titleEditText.requestFocus();
				titleEditText.setSelection(
						titleEditText.getText().toString().length()); // 將捲軸拉到最後一個字
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    imm.showSoftInput(titleEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});

    	popupMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(SingleMgrActivity.this, v);
				Menu menu = popupMenu.getMenu();
				MenuInflater menuInflater = popupMenu.getMenuInflater();
		        menuInflater.inflate(R.menu.single_mgr_option_menu, menu);
				// 透過反射強制顯示menu icon
				try {
					// Searches PopupMenu's declared fields for one named mPopup and calls its
					// setForceShowIcon(true). If the field or method is absent, the exception is
					// printed and the menu shows without forced icons.
					Field[] fields = popupMenu.getClass().getDeclaredFields();
					for(Field field :  fields){
					    if("mPopup".equals(field.getName())){
					        field.setAccessible(true);
					        Object menuPopupHelper = field.get(popupMenu);
					        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
					        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
					        setForceIcons.invoke(menuPopupHelper, true);
					        break;
					    }
					}
				} catch (Exception e) {
						e.printStackTrace();
				} 
				
				//讓history analysis項目以不同顏色顯示
				
			    SpannableString s = new SpannableString(getString(R.string.popupmenu_history_analysis));
			    // Colors the whole title of the history-analysis entry with a fixed opaque ARGB
			    // color.
			    s.setSpan(new ForegroundColorSpan(0xffb2ff66), 0, s.length(), 0);
			    menu.findItem(R.id.history_analysis).setTitle(s);  
				//****************************************************************
                
				popupMenu.setOnMenuItemClickListener(new PopupMenu .OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent;
						// Both history screens receive the same counter id under the key id; any
						// other item is ignored but still reported as handled.
						switch (item.getItemId()) {
						case R.id.history_analysis:
							intent = new Intent();
							intent.setClass(SingleMgrActivity.this, History1Activity.class);
							Bundle bundle1 = new Bundle();
							bundle1.putString("id", counterId);
							intent.putExtras(bundle1);
							startActivity(intent);
							break;
						case R.id.history_list:
							intent = new Intent();
							intent.setClass(SingleMgrActivity.this, History0Activity.class);
							Bundle bundle0 = new Bundle();
							bundle0.putString("id", counterId);
							intent.putExtras(bundle0);
							startActivity(intent);
							break;
						default:
							break;
						}
						return true;
					}
				});
				popupMenu.show();
			}
		});
    	
		rootLayout.setFocusableInTouchMode(true);
		rootLayout.requestFocus();

    	titleEditText.setOnEditTextWithBackKeyEventListener(new VoidCallback(){
			@Override
			public void onDone() {
				// The 1 ms delay runs saveTitle on a later pass of the message loop, after the
				// back-key callback has returned; CountHandler drops the message if the activity
				// is gone.
				Message msg = handler.obtainMessage();
				msg.what = 512;
				handler.sendMessageDelayed(msg, 1);
			}
    	});
		
    	titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){  
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done, Search or a hardware Enter key-down saves at once and hides the keyboard,
				// and saveTitle itself moves focus back to the root.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					saveTitle();
					InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imeMgr.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
					return true;
				}
				else if(event!=null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
					saveTitle();
					InputMethodManager imeMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imeMgr.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);					
					return true;
				}
				return false;
			}
    	});
    	
    	// Restricts what can be typed into the title through FileNameInputFilter.
    	titleEditText.setFilters(new InputFilter[]{new FileNameInputFilter()});
    }

    /**
     * Builds a two-line label: the localized title, then the target in parentheses when enabled,
     * or a localized disabled text when settings are absent or disabled.
     */
    void updateIndicateLabel() {
    	CountIndicatorSettings settings = counter.getIndicator();
    	if(settings != null){
    		if(settings.enabled){
    			String label = getString(R.string.IndiDLG_indicateCount) + "\n(" + settings.countValue + ")";
    			indicateButton.setText(label);
    		}
    		else{
    			String label = getString(R.string.IndiDLG_indicateCount) + "\n("
    					+ getString(R.string.IndiDLG_disable) + ")";
    			indicateButton.setText(label);
    		}
    	}
    	else{
    		String label = getString(R.string.IndiDLG_indicateCount) + "\n("
    				+ getString(R.string.IndiDLG_disable) + ")";
    		indicateButton.setText(label);
    	}
    }

    /** 設定 Title 的背景色 */
    @SuppressLint("NewApi")
	void applyRowBackground(int colorIndex, LinearLayout rowLayout, LinearLayout titleBarLayout, EditTextWithBackKey titleEditText){
        
    	// The color index picks a matching set of three drawables (row background, title bar,
    	// title field) for indices 0 to 15, and any other index uses set 0. The two branches
    	// differ only in the background setter used below Jelly Bean.
    	if(sdkVersion<Build.VERSION_CODES.JELLY_BEAN){
	        switch(colorIndex){
	        case 0:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
	        	break;
	        case 1:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_1));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_1));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_1));
	        	break;
	        case 2:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_2));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_2));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_2));
	        	break;
	        case 3:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_3));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_3));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_3));
	        	break;
	        case 4:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_4));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_4));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_4));
	        	break;
	        case 5:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_5));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_5));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_5));
	        	break;
	        case 6:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_6));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_6));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_6));
	        	break;
	        case 7:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_7));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_7));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_7));
	        	break;
	        case 8:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_8));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_8));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_8));
	        	break;
	        case 9:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_9));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_9));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_9));
	        	break;
	        case 10:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_10));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_10));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_10));
	        	break;
	        case 11:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_11));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_11));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_11));
	        	break;
	        case 12:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_12));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_12));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_12));
	        	break;
	        case 13:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_13));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_13));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_13));
	        	break;
	        case 14:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_14));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_14));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_14));
	        	break;
	        case 15:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_15));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_15));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_15));
	        	break;
	        default:
	        	rowLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
	        	titleBarLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
	        	titleEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
	        	break;
	        }
    	}
    	else{
	        switch(colorIndex){
	        case 0:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
	        	break;
	        case 1:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_1));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_1));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_1));
	        	break;
	        case 2:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_2));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_2));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_2));
	        	break;
	        case 3:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_3));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_3));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_3));
	        	break;
	        case 4:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_4));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_4));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_4));
	        	break;
	        case 5:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_5));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_5));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_5));
	        	break;
	        case 6:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_6));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_6));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_6));
	        	break;
	        case 7:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_7));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_7));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_7));
	        	break;
	        case 8:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_8));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_8));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_8));
	        	break;
	        case 9:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_9));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_9));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_9));
	        	break;
	        case 10:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_10));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_10));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_10));
	        	break;
	        case 11:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_11));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_11));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_11));
	        	break;
	        case 12:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_12));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_12));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_12));
	        	break;
	        case 13:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_13));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_13));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_13));
	        	break;
	        case 14:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_14));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_14));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_14));
	        	break;
	        case 15:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_15));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_15));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_15));
	        	break;
	        default:
	        	rowLayout.setBackground(getResources().getDrawable(R.drawable.clv0_slt_row_bg_0));
	        	titleBarLayout.setBackground(getResources().getDrawable(R.drawable.clv0_list_row_title_0));
	        	titleEditText.setBackground(getResources().getDrawable(R.drawable.selector_item_edittext_bg_0));
	        	break;
	        }
    	}
    }
    /**
     * Opens the helper for the table named tc_tbl_ plus the id. A helper that is already open is
     * reused as is, whatever id is passed.
     */
    void ensureHistoryTable(String id) {
        if (historyTable == null) {

            historyTable = new RecordDbHelper(this, "tc_tbl_"+id);
        }
    }
    /**
     * Same close rule as closeCounterStore, governed by keepHistoryTable.
     */
    void closeHistoryTable() {
        if (keepHistoryTable == false && historyTable != null) {
            historyTable.close();
            historyTable = null;
        }
    }
    /**
     * 新增一筆計數紀錄到歷史表
     */
    void saveCountEvent(String id, int countValue, String desc, int color) {
        ensureHistoryTable(id);
        // The same millisecond value is used as both the record id and its time. Tap callers pass
        // +1 or -1, a null description and color 0.
        long historyId = System.currentTimeMillis();
        HistoryRecord record = new HistoryRecord();
        record.setId(historyId);
        record.setTime(historyId);
        record.setValue(countValue);
        record.setNote(desc);
        record.setColor(color);
        historyTable.insertRecord(record);
        closeHistoryTable();
    }

    /**
     * Records an event at a given time instead of now. totPlus or totMinus moves by one according
     * to the sign of countValue (0 changes neither), lastTime becomes eventTime, three columns are
     * written, and a record carrying that time is inserted. It touches no views, and the
     * background test task calls it.
     */
    void saveCountEventAt(String id, long eventTime, int countValue, String desc, int color) {
        // rewrite "lastTime", "totPlus", "totMinus" IN Counter Store to real last time.
        ensureCounterStore();
        if (countValue > 0) {
            int now_tot_plus = counter.getTotPlus();
            now_tot_plus = now_tot_plus+1;
            counter.setTotPlus(now_tot_plus);
        }
        else if (countValue < 0) {
            int now_tot_minus = counter.getTotMinus();
            now_tot_minus = now_tot_minus-1;

            counter.setTotMinus(now_tot_minus);
        }
        counter.setLastTime(eventTime);
        String []columns = new String[]{
                "lastTime",
                "totPlus",
                "totMinus"
        };
        counterStore.updateFields(columns, counter);
        closeCounterStore();
        // save record
        ensureHistoryTable(id);
        HistoryRecord record = new HistoryRecord();
        record.setTime(eventTime);
        record.setValue(countValue);
        record.setNote(desc);
        record.setColor(color);
        historyTable.insertRecord(record);
        closeHistoryTable();
    }



    
    /**
     * 2010年每天計數1次
     */
    void generateTestDataFor2010(){
    	Date begin_date;
    	Date end_date;
    	Calendar begin = null;
    	Calendar end = null;
		// Dates are parsed in the default time zone, so each event lands at local midnight. The
		// end bound is one millisecond before the next year, which makes the loop cover every day
		// of 2010 once: 365 events of +1.
		try{
			Date now = new Date();
			
			DateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
			
			begin_date = fmt.parse("2010/01/01");
			begin = Calendar.getInstance();
			begin.setTime(begin_date);
			
			end_date = fmt.parse("2011/01/01");
			end = Calendar.getInstance();
			end.setTime(end_date);
			end.setTimeInMillis(end.getTimeInMillis()-1);
			
			Date tgt_date = fmt.parse("2010/01/01");
			Calendar tgt = Calendar.getInstance();
			tgt.setTime(tgt_date);

	    	while(tgt.getTimeInMillis()<=end.getTimeInMillis()){
	    		long tgt_milliseconds = tgt.getTimeInMillis();
	    		int	deltaCount = 1;
						
                saveCountEventAt(""+counter.getId(), 
			                     tgt_milliseconds, 
			     		         deltaCount, 
			     		         null,
			     		         0);
                // Calendar.add by one day keeps local midnight across daylight-saving changes,
                // unlike adding a fixed 86400000 ms.
                tgt.add(Calendar.DATE, 1);
	    	}
		}
		catch(ParseException e){
			return;
		}
    	
    }
    /**
     * 2011年每天的計數次數等於該天的DAY_OF_WEEK
     */
    void generateTestDataFor2011(){
    	Date begin_date;
    	Date end_date;
    	Calendar begin = null;
    	Calendar end = null;
		try{
			Date now = new Date();
			
			DateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
			
			begin_date = fmt.parse("2011/01/01");
			begin = Calendar.getInstance();
			begin.setTime(begin_date);
			
			end_date = fmt.parse("2012/01/01");
			end = Calendar.getInstance();
			end.setTime(end_date);
			end.setTimeInMillis(end.getTimeInMillis()-1);
			
			Date tgt_date = fmt.parse("2011/01/01");
			Calendar tgt = Calendar.getInstance();
			tgt.setTime(tgt_date);

	    	while(tgt.getTimeInMillis()<=end.getTimeInMillis()){
	    		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so each day gets that many +1
	    		// events, all stamped dayOfWeek seconds after midnight; a Saturday gives 7 events
	    		// at 00:00:07.
	    		int dayOfWeek = tgt.get(Calendar.DAY_OF_WEEK);
	    		for(int j=0; j<dayOfWeek; ++j){
	    			long tgt_milliseconds = tgt.getTimeInMillis()+dayOfWeek*1000;
	    			int	deltaCount = 1;

		            saveCountEventAt(""+counter.getId(), 
				                     tgt_milliseconds, 
				     		         deltaCount, 
				     		         null,
				     		         0);
	    		}
                tgt.add(Calendar.DATE, 1);
	    	}
		}
		catch(ParseException e){
			return;
		}
    }

    /**
     * 2012年每天的計數次數等於該天是當月第幾天
     */
    void generateTestDataFor2012(){
    	Date begin_date;
    	Date end_date;
    	Calendar begin = null;
    	Calendar end = null;
		try{
			Date now = new Date();
			
			DateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
			
			begin_date = fmt.parse("2012/01/01");
			begin = Calendar.getInstance();
			begin.setTime(begin_date);
			
			end_date = fmt.parse("2013/01/01");
			end = Calendar.getInstance();
			end.setTime(end_date);
			end.setTimeInMillis(end.getTimeInMillis()-1);
			
			Date tgt_date = fmt.parse("2012/01/01");
			Calendar tgt = Calendar.getInstance();
			tgt.setTime(tgt_date);

	    	while(tgt.getTimeInMillis()<=end.getTimeInMillis()){
	    		// Day of month d gets d events at d seconds past midnight; 2012 is a leap year, so
	    		// the loop covers 366 days.
	    		int dayOfMonth = tgt.get(Calendar.DAY_OF_MONTH);
	    		for(int j=0; j<dayOfMonth; ++j){
	    			long tgt_milliseconds = tgt.getTimeInMillis()+dayOfMonth*1000;
	    			int	deltaCount = 1;

		            saveCountEventAt(""+counter.getId(), 
				                     tgt_milliseconds, 
				     		         deltaCount, 
				     		         null,
				     		         0);
	    		}
                tgt.add(Calendar.DATE, 1);
	    	}
		}
		catch(ParseException e){
			return;
		}
    }

    /**
     * 2013年每天的計數次數等於月份(1~12)
     */
    void generateTestDataFor2013(){
    	Date begin_date;
    	Date end_date;
    	Calendar begin = null;
    	Calendar end = null;
		try{
			Date now = new Date();
			
			DateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
			
			begin_date = fmt.parse("2013/01/01");
			begin = Calendar.getInstance();
			begin.setTime(begin_date);
			
			end_date = fmt.parse("2014/01/01");
			end = Calendar.getInstance();
			end.setTime(end_date);
			end.setTimeInMillis(end.getTimeInMillis()-1);
			
			Date tgt_date = fmt.parse("2013/01/01");
			Calendar tgt = Calendar.getInstance();
			tgt.setTime(tgt_date);

	    	while(tgt.getTimeInMillis()<=end.getTimeInMillis()){
	    		// Calendar.MONTH is zero-based, hence the +1: every March day gets 3 events at
	    		// 00:00:03 and every December day gets 12.
	    		int month = tgt.get(Calendar.MONTH)+1;
	    		for(int j=0; j<month; ++j){
	    			long tgt_milliseconds = tgt.getTimeInMillis()+month*1000;
	    			int	deltaCount = 1;

		            saveCountEventAt(""+counter.getId(), 
				                     tgt_milliseconds, 
				     		         deltaCount, 
				     		         null,
				     		         0);
	    		}
                tgt.add(Calendar.DATE, 1);
	    	}
		}
		catch(ParseException e){
			return;
		}
    }
    /**
     * 2015年1月小時的計數值分布：第N個小時被計數了N次
     */
    void generateTestDataFor2015Hours(){
    	Date begin_date;
    	Date end_date;
    	Calendar begin = null;
    	Calendar end = null;
		try{
			Date now = new Date();
			
			DateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
			
			begin_date = fmt.parse("2015/01/01");
			begin = Calendar.getInstance();
			begin.setTime(begin_date);
			
			end_date = fmt.parse("2015/02/01");
			end = Calendar.getInstance();
			end.setTime(end_date);
			end.setTimeInMillis(end.getTimeInMillis()-1);
			
			Date tgt_date = fmt.parse("2015/01/01");
			Calendar tgt = Calendar.getInstance();
			tgt.setTime(tgt_date);

	    	// Steps one hour at a time through January 2015. Hour h of each day gets h events at h
	    	// seconds past the hour, so midnight gets none; 13:00 on any day, for example, adds 13
	    	// events at 13:00:13.
	    	while(tgt.getTimeInMillis()<=end.getTimeInMillis()){
	    		int hours = tgt.get(Calendar.HOUR_OF_DAY);
	    		for(int j=0; j<hours; ++j){
	    			long tgt_milliseconds = tgt.getTimeInMillis()+hours*1000;
	    			int	deltaCount = 1;

		            saveCountEventAt(""+counter.getId(), 
				                     tgt_milliseconds, 
				     		         deltaCount, 
				     		         null,
				     		         0);
	    		}
                tgt.add(Calendar.HOUR, 1);
	    	}
		}
		catch(ParseException e){
			return;
		}
    }
    /**
     * 2015年2月內，偶數小時加計、奇數小時減計，次數等於該小時數
     */
    void generateTestDataFor2015Feb(){
    	Date begin_date;
    	Date end_date;
    	Calendar begin = null;
    	Calendar end = null;
		try{
			Date now = new Date();
			
			DateFormat fmt = new SimpleDateFormat("yyyy/MM/dd");
			
			begin_date = fmt.parse("2015/02/01");
			begin = Calendar.getInstance();
			begin.setTime(begin_date);
			
			end_date = fmt.parse("2015/03/01");
			end = Calendar.getInstance();
			end.setTime(end_date);
			end.setTimeInMillis(end.getTimeInMillis()-1);
			
			Date tgt_date = fmt.parse("2015/02/01");
			Calendar tgt = Calendar.getInstance();
			tgt.setTime(tgt_date);

	    	while(tgt.getTimeInMillis()<=end.getTimeInMillis()){
	    		int hours = tgt.get(Calendar.HOUR_OF_DAY);
	    		for(int j=0; j<hours; ++j){
	    			// The same hourly walk over February 2015, except that even hours add and odd
	    			// hours subtract: 14:00 adds 14 events and 15:00 subtracts 15, each stamped
	    			// hours seconds past the hour.
	    			if (hours % 2 == 0) {
			            saveCountEventAt(""+counter.getId(), 
					                     tgt.getTimeInMillis()+hours*1000, 
					     		         +1, // add
					     		         null,
					     		         0);
	    			}
	    			else {
			            saveCountEventAt(""+counter.getId(), 
					                     tgt.getTimeInMillis()+hours*1000, 
					     		         -1, // minus
					     		         null,
					     		         0);
	    				}
	    		}
                tgt.add(Calendar.HOUR, 1);
	    	}
		}
		catch(ParseException e){
			return;
		}
    }

    /**
     * Runs the six generators in order on the calling thread; each event opens and closes both the
     * counter and history helpers.
     */
    void generateAllTestData(){
    	generateTestDataFor2010();
    	generateTestDataFor2011();
    	generateTestDataFor2012();
    	generateTestDataFor2013();
    	generateTestDataFor2015Hours();
    	generateTestDataFor2015Feb();
    }
	
	/**
	 * The constructor runs on the creating thread, here the click handler on the main thread, and
	 * shows an indeterminate progress dialog. doInBackground generates the data on a worker
	 * thread, and onPostExecute closes the dialog back on the main thread. The on-screen total is
	 * not refreshed here; it changes the next time refreshTotalCount runs, such as on resume.
	 */
	private class GenerateTestDataTask extends AsyncTask<Void, Void, Boolean> {
		public GenerateTestDataTask(){
			// Do initialization for the task
	        progressDialog = ProgressDialog.show(SingleMgrActivity.this, "", "Start generate test patterns...", true);						
		}

		protected Boolean doInBackground(Void... v) {
			generateAllTestData();
			return true;
		}
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
		}
	}
}
