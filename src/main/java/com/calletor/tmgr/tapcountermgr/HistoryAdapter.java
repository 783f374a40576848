/*
 * Adapter behind a list of counter history records. Each row shows the record's formatted date and
 * time, its +1 or -1 value in a digit font, and an optional note. Tapping the note or the row's
 * popup menu lets the user edit the note, change the time, or delete the record. Each change is
 * written to the record table opened through openTable, and deletions can also adjust the stored
 * counter totals through openTotals. setRecords must be called before rows are drawn, and
 * setFormat sets how dates and times are shown; after a time change or deletion the hosting
 * History0Activity recomputes its date range and list.
 */
package com.calletor.tmgr.tapcountermgr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

/**
 * Row views are built from the records list. Edits go through short-lived database helpers that
 * are opened just before each write and closed right after it.
 */
public class HistoryAdapter extends BaseAdapter {
	private Context context;
	/**
	 * This is the same object as context, cast to History0Activity in the constructor. It is used
	 * to reach the activity's entries, running totals, message view and refresh methods.
	 */
	private History0Activity activity;
	/**
	 * The list the rows are drawn from; positions in getView index into it. It stays null until
	 * setRecords is called, and getCount reports 0 until then.
	 */
	private ArrayList<HistoryRecord> records;
	/**
	 * The second list kept in step on delete. When it is the same object as records, a single
	 * removal covers both.
	 */
	private ArrayList<HistoryRecord> filteredRecords;
	/**
	 * Created on demand by openTotals and released by closeTotals unless keepTotalsOpen is set.
	 */
	private CounterDbHelper totalsHelper = null;
	/**
	 * When true, closeTotals leaves the helper open so the next openTotals reuses it instead of
	 * creating a new one.
	 */
	boolean keepTotalsOpen = false;
	private RecordDbHelper tableHelper = null;
	/**
	 * When true, closeTable keeps tableHelper, so later openTable calls reuse the same helper.
	 */
	boolean keepTableOpen = false;
	/**
	 * Suffix of the record table name; openTable builds the name "tc_tbl_" plus this value.
	 */
	String tableSuffix = "";
	/**
	 * Counter totals row; its totPlus and totMinus fields are changed and written back when a
	 * delete asks for totals to be updated.
	 */
	private TapCounterConfig totals = null;
	boolean use24Hour = true;
	// 0: month/day/year, 1: day/month/year, otherwise year/month/day
	int dateOrder = 2;
	boolean showWeekday = false;
	boolean showSeconds = false;
	/**
	 * Loaded once per adapter in the constructor and applied only when a row view is first
	 * inflated, since recycled rows keep the typeface they already have.
	 */
	Typeface digitFont;
	
	/**
	 * Casting context to History0Activity means the adapter can only be created from that
	 * activity; any other Context throws ClassCastException here.
	 */
	public HistoryAdapter(Context context, TapCounterConfig totals, 
			String tableSuffix, ArrayList<HistoryRecord> filteredRecords) {
		this.context = context;
		this.activity = (History0Activity)context;
		this.totals = totals;
		this.tableSuffix = tableSuffix;
		this.filteredRecords = filteredRecords;
		this.digitFont = Typeface.createFromAsset(this.context.getAssets(), "DS-DIGIB.TTF");
	}

	/**
	 * A helper is created only when none is held, so a suffix passed while a helper is still open
	 * has no effect.
	 */
	void openTable(String tableSuffix) {
		if(this.tableHelper == null) {
			this.tableHelper = new RecordDbHelper(this.context, "tc_tbl_" + tableSuffix);
		}
	}
	
	void setRecords(ArrayList<HistoryRecord> records) {
		this.records = records;
	}
	
	/**
	 * Takes effect on the next row binding; existing rows are not redrawn by this call.
	 */
	void setFormat(boolean use24Hour, int dateOrder, boolean showWeekday, boolean showSeconds) {
		this.use24Hour = use24Hour;
		this.dateOrder = dateOrder;
		this.showWeekday = showWeekday;
		this.showSeconds = showSeconds;
	}
	
	/**
	 * Drops the reference even when close is skipped for a null helper, so the next openTotals
	 * always creates a fresh one unless keepTotalsOpen is set.
	 */
	void closeTotals() {
		if(!this.keepTotalsOpen) {
			if(this.totalsHelper != null) {
				this.totalsHelper.close();
			}
			this.totalsHelper = null;
		}
	}

	void closeTable() {
		if(!this.keepTableOpen) {
			if(this.tableHelper != null) {
				this.tableHelper.close();
			}
			this.tableHelper = null;
		}
	}
	
	/**
	 * Counterpart of closeTotals; every totals write below is wrapped in openTotals and
	 * closeTotals.
	 */
	void openTotals() {
		if(this.totalsHelper == null) {
			this.totalsHelper = new CounterDbHelper(this.context);
		}
	}
	
	@Override
	public int getCount() {
		if(records == null) {
			return 0;
		}
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		if(records == null) {
			return null;
		}
		return records.get(position);
	}

	/**
	 * The row's position doubles as its id, so ids shift when records are removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Caches the row's child views and is stored as the row view's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		TextView dateView;
		TextView timeView;
		TextView valueView;
		Button menuButton;
		LinearLayout noteContainer;
		TextView noteView;
	}
	
	/**
	 * Binds one row: it formats the date and time, shows the value and the note, and attaches
	 * fresh listeners on every call. Because of this, the position captured by the listeners
	 * always matches the record currently bound to this view.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		CharSequence dateObj;
		CharSequence timeObj;
		String date;
		String time;
		// A null convertView means no recycled row is available; the row is inflated and its
		// holder filled and tagged, otherwise the tag set here is read back.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater)this.context.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.history0_item_row, null);
			holder = new ViewHolder();
			LinearLayout root = (LinearLayout)convertView.findViewById(R.id.row_root);
			holder.dateView = (TextView) convertView.findViewById(R.id.row_date);
			holder.timeView = (TextView) convertView.findViewById(R.id.row_time);
			holder.valueView = (TextView) convertView.findViewById(R.id.row_value);
			holder.menuButton = (Button) convertView.findViewById(R.id.row_popupMenu);
			holder.noteContainer = (LinearLayout) convertView.findViewById(R.id.row_noteInfoContainer);
			holder.noteView = (TextView) convertView.findViewById(R.id.row_noteInfo);

			holder.valueView.setTypeface(this.digitFont);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The pattern is chosen from dateOrder and showWeekday. For example, dateOrder 1 with
		// showWeekday true uses "dd/MM/yyyy(E)", while any dateOrder other than 0 or 1 falls
		// through to year first.
		long timeMillis = records.get(position).getTime();
		Date tobj = new Date(timeMillis);
		
		if(this.showWeekday) {
			if(this.dateOrder == 0) { 
				dateObj = DateFormat.format("MM/dd/yyyy(E)", tobj.getTime());
			} else if(this.dateOrder == 1) { 
				dateObj = DateFormat.format("dd/MM/yyyy(E)", tobj.getTime());
			} else {
				dateObj = DateFormat.format("yyyy/MM/dd(E)", tobj.getTime());
			}
		} else {
			if(this.dateOrder == 0) { 
				dateObj = DateFormat.format("MM/dd/yyyy", tobj.getTime());
			} else if(this.dateOrder == 1) { 
				dateObj = DateFormat.format("dd/MM/yyyy", tobj.getTime());
			} else {
				dateObj = DateFormat.format("yyyy/MM/dd", tobj.getTime());
			}
		}
		
		// The 24-hour patterns use "kk" with no marker. The 12-hour patterns use "hh" with the
		// AM/PM marker in parentheses, and showSeconds adds ":ss" in either case.
		if(this.use24Hour) {
			if(this.showSeconds) {
				timeObj = DateFormat.format("kk:mm:ss", tobj.getTime());
			} else {
				timeObj = DateFormat.format("kk:mm", tobj.getTime());
			}
		} else {
			if(this.showSeconds) {
				timeObj = DateFormat.format("hh:mm:ss(a)", tobj.getTime());
			} else {
				timeObj = DateFormat.format("hh:mm(a)", tobj.getTime());
			} 
		}
		date = dateObj.toString();
		time = timeObj.toString();
		holder.dateView.setText(date);
		holder.timeView.setText(time);
		
		final int value = records.get(position).getValue();
		// Only exactly 1 and -1 get text and a color. Any other value shows a toast and leaves the
		// value view's text and color as they were.
		if(value == 1) {
			holder.valueView.setText("+1");
			holder.valueView.setTextColor(this.context.getResources().getColor(R.color.plus_one_text));
		} else if(value == -1) {
			holder.valueView.setText("-1");
			holder.valueView.setTextColor(this.context.getResources().getColor(R.color.minus_one_text));
		} else {
	    	Toast.makeText(this.context.getApplicationContext(), 
	    			"getValue failed: value=" + value, Toast.LENGTH_LONG).show();
		}
		
		String noteText = records.get(position).getNote();
		// trim never returns null, so the middle clause only stores the trimmed note back into
		// noteText. A note of only spaces therefore counts as empty and hides the note area.
		boolean empty = noteText == null || (noteText = noteText.trim()) == null || noteText.length() <= 0;
		if(empty) {
			holder.noteContainer.setVisibility(View.GONE);
		} else {
			holder.noteView.setText(noteText);
			holder.noteContainer.setVisibility(View.VISIBLE);
		}
		// The note editor repeats the row's date and time formatting to build its title, then
		// loads the current note with the cursor placed after the last character.
		holder.noteContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long timeMillis = records.get(position).getTime();
				Date tobj = new Date(timeMillis);

				CharSequence dateObj, timeObj;
				if(showWeekday) {
					if(dateOrder == 0) { 
						dateObj = DateFormat.format("MM/dd/yyyy(E)", tobj.getTime());
					} else if(dateOrder == 1) { 
						dateObj = DateFormat.format("dd/MM/yyyy(E)", tobj.getTime());
					} else {
						dateObj = DateFormat.format("yyyy/MM/dd(E)", tobj.getTime());
					}
				} else {
					if(dateOrder == 0) { 
						dateObj = DateFormat.format("MM/dd/yyyy", tobj.getTime());
					} else if(dateOrder == 1) { 
						dateObj = DateFormat.format("dd/MM/yyyy", tobj.getTime());
					} else {
						dateObj = DateFormat.format("yyyy/MM/dd", tobj.getTime());
					}
				}
				
				if(use24Hour) {
					if(showSeconds) {
						timeObj = DateFormat.format("kk:mm:ss", tobj.getTime());
					} else {
						timeObj = DateFormat.format("kk:mm", tobj.getTime());
					}
				} else {
					if(showSeconds) {
						timeObj = DateFormat.format("hh:mm:ss(a)", tobj.getTime());
					} else {
						timeObj = DateFormat.format("hh:mm(a)", tobj.getTime());
					} 
				}

				String des_format = dateObj.toString() + " " + timeObj.toString();
				
				// A plain Dialog with its title bar removed. The note layout supplies the title
				// text, the edit field and the three buttons.
				final Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_note_edit);
				dialog.setCancelable(true);

				TextView tv_name = (TextView) dialog.findViewById(R.id.tv_name);
				final EditText et_noteInfo = (EditText) dialog.findViewById(R.id.et_noteInfo);
				Button btn_save = (Button) dialog.findViewById(R.id.btn_save);
				Button btn_clear = (Button) dialog.findViewById(R.id.btn_clear);
				Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);

				tv_name.setText(des_format);
				et_noteInfo.setText(records.get(position).getNote());

				if (et_noteInfo.getText() != null) {
					et_noteInfo.setSelection(et_noteInfo.getText().toString().length());
				}

				// Saving trims the note and stores blank text as null. It updates the record
				// object and this row's views at once, then writes only the "note" column.
				btn_save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String note = et_noteInfo.getText().toString();
						boolean empty = note == null 
								|| (note = note.trim()) == null 
								|| note.length() <= 0;
						
						// an empty note is stored as null
						if(empty) {
							note = null;
						}
						// The table helper is opened only for this single update and closed right
						// after, unless keepTableOpen is set.
						openTable(tableSuffix);
						HistoryRecord record = records.get(position);
						record.setNote(note);
						holder.noteView.setText(note);
						if(empty) {
							holder.noteContainer.setVisibility(View.GONE);
						} else {
							holder.noteContainer.setVisibility(View.VISIBLE);
						}
						
						String[] fields2Update = new String[] {
								"note"
						};
						tableHelper.updateFields(fields2Update, record);
						closeTable();

						dialog.dismiss();
						// Rebinding the list makes every visible row reflect the changed record,
						// not only the holder updated above.
						notifyDataSetChanged();
					}
				});
				// Clear only empties the edit field; nothing is saved until the user presses save.
				btn_clear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						et_noteInfo.setText("");
					}
				});
				btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// The keyboard request waits until the dialog is shown, when the edit field can
				// take input focus.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						InputMethodManager imm = 
								(InputMethodManager)context.getSystemService(
										Context.INPUT_METHOD_SERVICE);
						// pop up the soft keyboard
						imm.showSoftInput(et_noteInfo, InputMethodManager.SHOW_IMPLICIT);
					}
				});

				dialog.show();
			}
		});
		
		try {
			holder.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int id = view.getId();
					// The listener is only attached to the menu button found by this id, so the
					// check passes for clicks on that button.
					if(id == R.id.row_popupMenu) {
						PopupMenu popShow = new PopupMenu(context, view);
						Menu popMenu = popShow.getMenu();
						popShow.getMenuInflater().inflate(R.menu.history0_item_popup, popMenu);
						// make the popup menu show its item icons
						try {
							Field[] fields = popShow.getClass().getDeclaredFields();
							for (Field field : fields) {
								// The popup's internal helper is found through its "mPopup" field,
								// and setForceShowIcon(true) is invoked on it by name. If any step
								// throws, the catch below prints the trace and the menu opens
								// without forced icons.
								if ("mPopup".equals(field.getName())) {
									field.setAccessible(true);
									Object menuPopupHelper = field.get(popShow);
									Class<?> classPopupHelper = Class.forName(
											menuPopupHelper.getClass().getName());
									Method setForceIcons = classPopupHelper.getMethod(
											"setForceShowIcon", new Class[] { boolean.class });
									setForceIcons.invoke(menuPopupHelper, true);
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						int size = 0;
						SpannableString spanString = null;

						spanString = new SpannableString(
								context.getString(R.string.popupmenu_edit_note));
						// The span covers the whole edit-note title, from index 0 to its length,
						// so the full label takes the span's color.
						ForegroundColorSpan styleSpan = new ForegroundColorSpan(-103);
						size = spanString.length();
						spanString.setSpan(styleSpan, 0, size, 0);
						popMenu.findItem(R.id.edit_note).setTitle(spanString);
						
						popShow.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								int id = item.getItemId();
								// Changing the time opens ModifyTimeDialog with the record's
								// current time and a title built by DateTextFormatter. Nothing is
								// written until the dialog calls onTime.
								if(id == R.id.modify) {
									long timeMillis = records.get(position).getTime();
									String des_format = DateTextFormatter.formatDateTime(timeMillis, dateOrder, 
				        					showWeekday, use24Hour, showSeconds);
									
									final ModifyTimeDialog dialog = new ModifyTimeDialog(
											context, android.R.style.Theme_Dialog, des_format, 
											records.get(position).getTime(), 
											new TimeChangeListener() {
												@Override
												public void onTime(long time) {
													// Only the "time" column is written. The records are
													// reloaded newest first and the activity recomputes its
													// date range and list, because the new time can change
													// the record's place and range.
													openTable(tableSuffix);
													HistoryRecord record = records.get(position);
													record.setTime(time);
													String[] fields2Update = new String[] {
															"time"
													};
													tableHelper.updateFields(fields2Update, record);
													// The reloaded list replaces the activity's entries,
													// so the adapter's own records are refreshed only
													// through refreshList.
													activity.entries = tableHelper.loadRecords("time DESC");
													closeTable();

													activity.updateDateRange();
													activity.refreshList();

												}
									});

									dialog.show();
								} else if(id == R.id.delete) {
									String des_format = DateTextFormatter.formatDateTime(
											records.get(position).getTime(), dateOrder, 
				        					showWeekday, use24Hour, showSeconds);
									final DeleteConfirmDialog dialog = 
											new DeleteConfirmDialog(context,
													des_format,
													new BooleanCallback() {
														@Override
														public void onResult(boolean updateTotals) {
															// The row is deleted from the table whatever
															// updateTotals is; it only decides whether the stored
															// totals are adjusted.
															openTable(tableSuffix);
															HistoryRecord record = records.get(position);
															// The record is read before it is removed from any
															// list, so its id and value stay available for the
															// totals update below.
															tableHelper.deleteById("" + record.getId());
															closeTable();
															
															int recordValue = record.getValue();
												    		if(updateTotals) {
												            	// recordValue above zero is treated as a plus record, and
												            	// anything else as a minus record.
												            	openTotals();
																if(recordValue > 0) {
																	// A plus record lowers totPlus by one, and only that
																	// column is written back to the totals row.
																	int totPlus = totals.getTotPlus() - 1;
																	totals.setTotPlus(totPlus);
																	String[] fields2Update = new String[] {
																			"totPlus", 
																	};
																	totalsHelper.updateFields(fields2Update, totals);
																} else {
																	int totMinus = totals.getTotMinus() + 1;
																	totals.setTotMinus(totMinus);
																	String[] fields2Update = new String[] {
																			"totMinus", 
																	};
																	totalsHelper.updateFields(fields2Update, totals);
																}
												        		closeTotals();
															}
															
															// positiveTotal counts up and negativeTotal counts
															// down, so subtracting recordValue undoes either side.
															// For example, with +5 and -3, deleting a -1 record
															// makes negativeTotal -2 and the text "+5 -2 = 3".
															if(recordValue >= 1) {
																activity.positiveTotal -= recordValue;
															} else if(recordValue <= -1) {
																activity.negativeTotal -= recordValue;
															}

															// negativeTotal is kept at zero or below, so
															// negating it prints its size after the minus sign.
															// The sum adds both sides, for example 4 + (-2)
															// gives "= 2".
															String txt = "+" + activity.positiveTotal + " -" + (-activity.negativeTotal)
																	+ " = " + (activity.positiveTotal + activity.negativeTotal);
															activity.messageView.setText(txt);
															// When the two lists are one object, a single index
															// removal is enough. Otherwise the record is removed
															// from filteredRecords by object, since its index
															// there can differ, and from records by position.
															if(filteredRecords == records) {
																records.remove(position);
															} else {
																filteredRecords.remove(record);
																records.remove(position);
															}
															// After the lists change, the activity recomputes
															// its date range and rebuilds the list, which also
															// rebinds positions for every row.
															activity.updateDateRange();
															activity.refreshList();
														}
													});
									dialog.show();
								} else if(id == R.id.edit_note) {
									// Same note editor as the one opened by tapping the note area,
									// reached here from the popup menu. It formats the same title,
									// saves the same way, and writes only the "note" column.
									long timeMillis = records.get(position).getTime();
									Date tobj = new Date(timeMillis);

									CharSequence dateObj, timeObj;
									if(showWeekday) {
										if(dateOrder == 0) { 
											dateObj = DateFormat.format("MM/dd/yyyy(E)", tobj.getTime());
										} else if(dateOrder == 1) { 
											dateObj = DateFormat.format("dd/MM/yyyy(E)", tobj.getTime());
										} else {
											dateObj = DateFormat.format("yyyy/MM/dd(E)", tobj.getTime());
										}
									} else {
										if(dateOrder == 0) { 
											dateObj = DateFormat.format("MM/dd/yyyy", tobj.getTime());
										} else if(dateOrder == 1) { 
											dateObj = DateFormat.format("dd/MM/yyyy", tobj.getTime());
										} else {
											dateObj = DateFormat.format("yyyy/MM/dd", tobj.getTime());
										}
									}
									
									if(use24Hour) {
										if(showSeconds) {
											timeObj = DateFormat.format("kk:mm:ss", tobj.getTime());
										} else {
											timeObj = DateFormat.format("kk:mm", tobj.getTime());
										}
									} else {
										if(showSeconds) {
											timeObj = DateFormat.format("hh:mm:ss(a)", tobj.getTime());
										} else {
											timeObj = DateFormat.format("hh:mm(a)", tobj.getTime());
										} 
									}

									String des_format = dateObj.toString() + " " + timeObj.toString();
									
									final Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
									dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
									dialog.setContentView(R.layout.dialog_note_edit);
									dialog.setCancelable(true);

									TextView tv_name = (TextView) dialog.findViewById(R.id.tv_name);
									final EditText et_noteInfo = (EditText) dialog.findViewById(R.id.et_noteInfo);
									Button btn_save = (Button) dialog.findViewById(R.id.btn_save);
									Button btn_clear = (Button) dialog.findViewById(R.id.btn_clear);
									Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);

									tv_name.setText(des_format);
									et_noteInfo.setText(records.get(position).getNote());

									if (et_noteInfo.getText() != null) {
										et_noteInfo.setSelection(et_noteInfo.getText().toString().length());
									}

									btn_save.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String note = et_noteInfo.getText().toString();
											// Same blank-to-null rule as the note-area editor:
											// whitespace-only text is saved as null and hides the
											// row's note area.
											boolean empty = note == null 
													|| (note = note.trim()) == null 
													|| note.length() <= 0;
											
											// an empty note is stored as null
											if(empty) {
												note = null;
											}
												openTable(tableSuffix);
												HistoryRecord record = records.get(position);
												record.setNote(note);
												holder.noteView.setText(note);
												if(empty) {
													holder.noteContainer.setVisibility(View.GONE);
												} else {
													holder.noteContainer.setVisibility(View.VISIBLE);
												}
												
												String[] fields2Update = new String[] {
														"note"
												};
												tableHelper.updateFields(fields2Update, record);
												closeTable();

												dialog.dismiss();
											
											notifyDataSetChanged();
										}
									});
									btn_clear.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											et_noteInfo.setText("");
										}
									});
									btn_cancel.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});

									dialog.setOnShowListener(new DialogInterface.OnShowListener() {
										@Override
										public void onShow(DialogInterface dialog) {
											InputMethodManager imm = 
													(InputMethodManager)context.getSystemService(
															Context.INPUT_METHOD_SERVICE);
											// pop up the soft keyboard
											imm.showSoftInput(et_noteInfo, InputMethodManager.SHOW_IMPLICIT);
										}
									});

									dialog.show();
								}
								// Every menu item click is reported as handled, including ids that
								// match none of the three branches.
								return true;
							}
						});
						popShow.show();
					}
				}
			});
        } catch(Exception ex) {
        	ex.printStackTrace();
        }

		// The returned view is the recycled one when given, with its holder now showing this
		// position's record.
		return convertView;

	}
}
