/*
 * Shows the history records of one counter, filtered to a chosen period (a day with an optional
 * hour, a week, a month, a year, or all records), optionally limited to records that carry a note,
 * with positive, negative and net totals under the list. onCreate reads the counter id and an
 * optional fixed day and hour from the intent extras, loads display preferences and fixes the
 * starting date in currentCalendar. onResume reads the counter settings and its records from the
 * two database helpers, wires up the spinners and buttons, and builds the list adapter. Every
 * control follows the same order: change currentCalendar, dateTimeType or selectedHour, then
 * updateDateRange to recompute rangeStart, rangeEnd and the date label, then refreshList to
 * refilter entries and redraw the totals. Display settings go to shared preferences, and the
 * period type is saved only when the screen was not opened for a fixed day.
 */
package com.calletor.tmgr.tapcountermgr;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Implements OnDateSetListener so DatePickerFragment can pass this activity itself as the picker's
 * callback, which lands in onDateSet.
 */
public class History0Activity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * View references are bound in initViews and used by the setup methods and by updateDateRange.
     */
    LinearLayout titleBar;
    TextView titleView;
    LinearLayout calendarBar;
    TextView calendarText;
    ListView listView;
    Button settingsButton;
    Button previousButton;
    Button nextButton;
    Spinner dateTimeTypeSpinner;
    Spinner hourSpinner;
    CheckBox noteOnlyCheckBox;
    TextView messageView;
    /**
     * The date that period navigation and the date picker move; DatePickerFragment reads it to
     * preset the picker.
     */
    public GregorianCalendar currentCalendar;
    /**
     * Inclusive lower bound used by filterEntries; the day and week branches of updateDateRange
     * replace this field with a new clone rather than editing it in place.
     */
    public GregorianCalendar rangeStart;
    /**
     * Inclusive upper bound, always set to 1 ms before the start of the following period.
     */
    public GregorianCalendar rangeEnd;

    /**
     * Read once and used by applyRowBackground to choose between the old and new background
     * setters.
     */
    final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Created lazily by ensureDbHelper and closed in onResume right after the counter is read,
     * unless dbKept is set.
     */
    private CounterDbHelper dbHelper = null;
    boolean dbKept = false;
    /**
     * Created lazily by openTable for this counter's own table and closed after loading, unless
     * tableKept is set.
     */
    private RecordDbHelper tableHelper = null;
    boolean tableKept = false;

    /**
     * Comes from the "id" extra and also names the record table as "tc_tbl_" plus this id.
     */
    String counterId = "";
    /**
     * Loaded on every onResume; its color style and name drive the title bar, so updateTitleBar
     * must not run before it is set.
     */
    private TapCounterConfig counter = null;

    /**
     * True when the intent carries a specific day and hour; the screen then starts in Day mode on
     * that hour and does not save the period type.
     */
    boolean hasDayAndHours = false;
    long dayMillis = 0;
    /**
     * 24 means the whole day, matching the last entry of the hour spinner.
     */
    int hourIndex = 24;

    /**
     * Every record of the counter, newest first, reloaded on each onResume.
     */
    ArrayList<HistoryRecord> entries = null;
    /**
     * One list reused on every filter pass and handed to the adapter; it is cleared at the start
     * of each pass.
     */
    ArrayList<HistoryRecord> filteredEntries = new ArrayList<HistoryRecord>();
    HistoryAdapter adapter = null;
    /**
     * Sum of values above zero in the current filter.
     */
    int positiveTotal = 0;
    /**
     * Sum of values at or below zero, so it is never positive; zero values land here but change
     * nothing.
     */
    int negativeTotal = 0;

    /**
     * Display settings edited in the settings dialog and stored by savePreferences.
     */
    boolean show24Hour = true;
    int dateFormatIndex = 2;
    boolean showWeek = true;
    boolean showSeconds = true;
    /**
     * Also the position in the period spinner, whose entries are listed in this same order.
     */
    int dateTimeType = 0;    // 日,周,月,年,ALL. 0~4
    /**
     * Not stored in preferences, so every new instance starts with the check box cleared.
     */
    boolean noteOnlyChecked = false;
    /**
     * Also the position in the hour spinner.
     */
    int selectedHour = 24;   // 0~23 for each hour, 24 for 0~23.

    SharedPreferences prefs;

    /**
     * Binds the views and attaches the settings button listener; the period, hour, arrow and note
     * controls get their listeners later from setupTypeControls and setupCalendarControls in
     * onResume.
     */
    private void initViews() {
        LinearLayout rootView = (LinearLayout) findViewById(R.id.ll_root);

        settingsButton = (Button) findViewById(R.id.btn_settings);

        titleBar = (LinearLayout) findViewById(R.id.ll_titlebar);
        titleView = (TextView) findViewById(R.id.tv_title);

        dateTimeTypeSpinner = (Spinner) findViewById(R.id.sp_datetime_type);

        calendarBar = (LinearLayout) findViewById(R.id.calendar_titlebar);
        previousButton = (Button) findViewById(R.id.calendar_previous);
        calendarText = (TextView) findViewById(R.id.calendar_textview);
        nextButton = (Button) findViewById(R.id.calendar_next);

        hourSpinner = (Spinner) findViewById(R.id.calendar_hour);
        noteOnlyCheckBox = (CheckBox) findViewById(R.id.cb_note_only);

        messageView = (TextView) findViewById(R.id.tv_message);

        listView = (ListView) findViewById(R.id.clv1_ListView);

        // Builds a fresh dialog on each click, fills its controls from the current fields, and
        // writes the fields back only on confirm.
        settingsButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // on Settings button click
                Dialog dialog = new Dialog(History0Activity.this, android.R.style.Theme_Dialog);
                // requestWindowFeature must be called before setContentView, or the platform
                // rejects it.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.dialog_datetime_format);
                dialog.setCancelable(true);

                CheckBox cb24Hour = (CheckBox) dialog.findViewById(R.id.cb_24hour);
                RadioButton rbMonDayYear = (RadioButton) dialog.findViewById(R.id.datefmt_mon_day_year);
                RadioButton rbDayMonYear = (RadioButton) dialog.findViewById(R.id.datefmt_day_mon_year);
                RadioButton rbYearMonDay = (RadioButton) dialog.findViewById(R.id.datefmt_year_mon_day);
                CheckBox cbshowWeek = (CheckBox) dialog.findViewById(R.id.cb_show_week);
                CheckBox cbshowSeconds = (CheckBox) dialog.findViewById(R.id.cb_show_seconds);

                Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
                Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

                if (show24Hour) {
                    cb24Hour.setChecked(true);
                } else {
                    cb24Hour.setChecked(false);
                }

                // dateFormatIndex 0 and 1 tick the first two radio buttons; any other value,
                // including the default 2, ticks the third.
                if (dateFormatIndex == 0) {
                    rbMonDayYear.setChecked(true);
                    rbDayMonYear.setChecked(false);
                    rbYearMonDay.setChecked(false);
                } else if (dateFormatIndex == 1) {
                    rbMonDayYear.setChecked(false);
                    rbDayMonYear.setChecked(true);
                    rbYearMonDay.setChecked(false);
                } else {
                    rbMonDayYear.setChecked(false);
                    rbDayMonYear.setChecked(false);
                    rbYearMonDay.setChecked(true);
                }

                if (showWeek) {
                    cbshowWeek.setChecked(true);
                } else {
                    cbshowWeek.setChecked(false);
                }

                if (showSeconds) {
                    cbshowSeconds.setChecked(true);
                } else {
                    cbshowSeconds.setChecked(false);
                }

                // Reads the dialog back into the fields, saves them, then recomputes the range
                // because the date label uses dateFormatIndex, and refilters so the adapter gets
                // the new format.
                btnConfirm.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View unusedDialogView) {
                        show24Hour = cb24Hour.isChecked();

                        // If no radio button is checked the index falls back to 2, the same as the
                        // default.
                        if (rbMonDayYear.isChecked()) {
                            dateFormatIndex = 0;
                        } else if (rbDayMonYear.isChecked()) {
                            dateFormatIndex = 1;
                        } else {
                            dateFormatIndex = 2;
                        }

                        showWeek = cbshowWeek.isChecked();
                        showSeconds = cbshowSeconds.isChecked();

                        savePreferences();
                        updateDateRange();
                        refreshList();
                        dialog.dismiss();
                    }
                });

                // Cancel only closes the dialog; the fields stay unchanged because they are
                // written only in the confirm handler.
                btnCancel.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View unusedDialogView) {
                        dialog.dismiss();
                    }
                });

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface unusedDialogInterface) {
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Needs counter to be loaded, so it runs in onResume after getCounter.
     */
    @SuppressLint("NewApi")
    void updateTitleBar() {
        applyRowBackground(counter.getColorStyle(), titleBar, titleView);
        titleView.setText(counter.getName());
    }

    /**
     * Maps color numbers 0 to 15 to a pair of drawables, one for the row and one for the title
     * text; any other number, negative or above 15, uses pair 0. Below Jelly Bean it uses
     * setBackgroundDrawable, because setBackground only exists from that API level.
     */
    @SuppressLint("NewApi")
    void applyRowBackground(int colorNo, LinearLayout row, TextView titleText) {
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            switch (colorNo) {
                case 0:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_0)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_0)));
                    break;
                case 1:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_1)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_1)));
                    break;
                case 2:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_2)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_2)));
                    break;
                case 3:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_3)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_3)));
                    break;
                case 4:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_4)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_4)));
                    break;
                case 5:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_5)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_5)));
                    break;
                case 6:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_6)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_6)));
                    break;
                case 7:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_7)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_7)));
                    break;
                case 8:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_8)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_8)));
                    break;
                case 9:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_9)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_9)));
                    break;
                case 10:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_10)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_10)));
                    break;
                case 11:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_11)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_11)));
                    break;
                case 12:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_12)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_12)));
                    break;
                case 13:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_13)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_13)));
                    break;
                case 14:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_14)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_14)));
                    break;
                case 15:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_15)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_15)));
                    break;
                // Out-of-range color numbers share the style of color 0.
                default:
                    row.setBackgroundDrawable(getResources().getDrawable((R.drawable.clv0_list_row_title_0)));
                    titleText.setBackgroundDrawable(getResources().getDrawable((R.drawable.selector_item_edittext_bg_0)));
                    break;
            }
        } else {
            // Same mapping as above, using setBackground.
            switch (colorNo) {
                case 0:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_0)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_0)));
                    break;
                case 1:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_1)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_1)));
                    break;
                case 2:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_2)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_2)));
                    break;
                case 3:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_3)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_3)));
                    break;
                case 4:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_4)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_4)));
                    break;
                case 5:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_5)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_5)));
                    break;
                case 6:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_6)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_6)));
                    break;
                case 7:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_7)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_7)));
                    break;
                case 8:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_8)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_8)));
                    break;
                case 9:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_9)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_9)));
                    break;
                case 10:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_10)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_10)));
                    break;
                case 11:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_11)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_11)));
                    break;
                case 12:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_12)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_12)));
                    break;
                case 13:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_13)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_13)));
                    break;
                case 14:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_14)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_14)));
                    break;
                case 15:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_15)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_15)));
                    break;
                default:
                    row.setBackground(getResources().getDrawable((R.drawable.clv0_list_row_title_0)));
                    titleText.setBackground(getResources().getDrawable((R.drawable.selector_item_edittext_bg_0)));
                    break;
            }
        }
    }

    // 使用range进行过滤
    void filterEntries(int dateTimeType, GregorianCalendar rangeStart, GregorianCalendar rangeEnd, boolean noteOnlyChecked) {
        long startTimestamp;
        long endTimestamp;
        int i;

        // The reset keeps each refresh from adding onto the previous totals or rows.
        filteredEntries.clear();
        positiveTotal = 0;
        negativeTotal = 0;

        if (dateTimeType == 4) {    //ALL
            if (noteOnlyChecked) {
                for (i = 0; i < entries.size(); ++i) {
                    HistoryRecord entry = entries.get(i);
                    // Only a null note is skipped, so a record with an empty but non-null note
                    // still counts as having a note.
                    if (entry.getNote() != null) {
                        filteredEntries.add(entry);

                        int value = entry.getValue();
                        // Example: values 3, -2 and 0 give positiveTotal 3 and negativeTotal -2;
                        // the 0 falls into the else branch.
                        if (value > 0) {
                            positiveTotal += value;
                        } else {
                            negativeTotal += value;
                        }
                    }
                }

                // The format is set again on every pass so that changes from the settings dialog
                // reach the rows.
                adapter.setFormat(show24Hour, dateFormatIndex, showWeek, showSeconds);
                adapter.setRecords(filteredEntries);
                adapter.notifyDataSetChanged();
            } else {
                for (i = 0; i < entries.size(); ++i) {
                    HistoryRecord entry = entries.get(i);
                    filteredEntries.add(entry);

                    int value = entry.getValue();
                    if (value > 0) {
                        positiveTotal += value;
                    } else {
                        negativeTotal += value;
                    }
                }

                adapter.setFormat(show24Hour, dateFormatIndex, showWeek, showSeconds);
                adapter.setRecords(filteredEntries);
                adapter.notifyDataSetChanged();
            }
        } else {    // Calculate Start and End DateTime for not ALL.
            // Both bounds are inclusive. Example: with hour 10 selected the range is 10:00:00.000
            // to 10:59:59.999, so a record at exactly 11:00:00.000 is left out.
            startTimestamp = rangeStart.getTimeInMillis();
            endTimestamp = rangeEnd.getTimeInMillis();

            if (noteOnlyChecked) {
                for (i = 0; i < entries.size(); ++i) {
                    HistoryRecord entry = entries.get(i);
                    long time = entry.getTime();

                    if ((time >= startTimestamp) && (time <= endTimestamp)) {
                        if (entry.getNote() != null) {
                            filteredEntries.add(entry);

                            int value = entry.getValue();
                            if (value > 0) {
                                positiveTotal += value;
                            } else {
                                negativeTotal += value;
                            }
                        }
                    }
                }

                adapter.setFormat(show24Hour, dateFormatIndex, showWeek, showSeconds);
                adapter.setRecords(filteredEntries);
                adapter.notifyDataSetChanged();
            } else {
                for (i = 0; i < entries.size(); ++i) {
                    HistoryRecord entry = entries.get(i);
                    long time = entry.getTime();

                    if ((time >= startTimestamp) && (time <= endTimestamp)) {
                        filteredEntries.add(entry);

                        int value = entry.getValue();
                        if (value > 0) {
                            positiveTotal += value;
                        } else {
                            negativeTotal += value;
                        }
                    }
                }

                adapter.setFormat(show24Hour, dateFormatIndex, showWeek, showSeconds);
                adapter.setRecords(filteredEntries);
                adapter.notifyDataSetChanged();
            }
        }

        showTotals(messageView, positiveTotal, negativeTotal);
    }

    /**
     * The minus part shows the negated negativeTotal after a "-" sign, and net is the plain sum.
     * Example: positiveTotal 7 and negativeTotal -3 give "+7 -3 = 4".
     */
    void showTotals(TextView messageView, int positiveTotal, int negativeTotal) {
        // "<CountsInRange> +n -n = n"
        String positiveTotalStr = String.valueOf(positiveTotal);
        String negativeTotalStr = String.valueOf(-negativeTotal);
        int netTotal = positiveTotal + negativeTotal;
        String netTotalStr = String.valueOf(netTotal);

        messageView.setText("+" + positiveTotalStr + " -" + negativeTotalStr + " = " + netTotalStr);

        // setText with the label replaces any earlier text, and the three colored parts are then
        // appended in order, so this call has to come first.
        Spannable firstTextSpan = new SpannableString(getString(R.string.CountsInRange) + " ");
        firstTextSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, firstTextSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageView.setText(firstTextSpan);

        Spannable plusSpan = new SpannableString("+" + positiveTotalStr);
        // The plus part takes its color from a resource; the minus and net parts use fixed color
        // literals.
        plusSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.plus_one_text)), 0, plusSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageView.append(plusSpan);

        Spannable minusSpan = new SpannableString(" -" + negativeTotalStr);
        minusSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#99004C")), 0, minusSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageView.append(minusSpan);

        Spannable netSpan = new SpannableString(" = " + netTotalStr);
        netSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#CCCC00")), 0, netSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageView.append(netSpan);
    }

    /**
     * Reuses an existing helper, so the table name is fixed by the first call. Example: id "5"
     * opens table "tc_tbl_5".
     */
    void openTable(String counterId) {
        if (tableHelper == null) {
            String tableName = "tc_tbl_" + counterId;
            tableHelper = new RecordDbHelper(this, tableName);
        }
    }

    // Close dbHelper unless it is kept.
    void closeDbIfNotKept() {
        // Clearing the field lets ensureDbHelper create a new helper on the next onResume.
        if (!dbKept) {
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in the settings dialog, this has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        setContentView(R.layout.activity_history_0);

        // Requires the launching intent to carry extras; getExtras() returns null otherwise and
        // the next line would throw.
        Bundle bundle = getIntent().getExtras();
        counterId = bundle.getString("id");
        hasDayAndHours = bundle.getBoolean("Has_DayAndHours");
        if (hasDayAndHours) {
            // Day_Millis and Hour_Index are read only when the flag is set; otherwise dayMillis
            // stays 0 and hourIndex stays 24.
            dayMillis = bundle.getLong("Day_Millis");
            hourIndex = bundle.getInt("Hour_Index");
        }

        // Must come after hasDayAndHours is read, because loadPreferences forces Day mode when it
        // is true.
        loadPreferences();
        initViews();

        if (hasDayAndHours) {
            // The hour spinner later selects this position, and updateDateRange narrows the day to
            // that hour.
            selectedHour = hourIndex;

            currentCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
            // dayMillis is kept as given, not cut to midnight; updateDateRange clears the minutes,
            // seconds and milliseconds when it builds the range.
            currentCalendar.setTimeInMillis(dayMillis);
            // Calendar.set defers its recalculation, and getTimeInMillis forces the fields to be
            // recomputed now.
            currentCalendar.getTimeInMillis();
        } else {
            // Without a fixed day the screen starts on today at midnight.
            currentCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
            currentCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
            currentCalendar.set(GregorianCalendar.MINUTE, 0);
            currentCalendar.set(GregorianCalendar.SECOND, 0);
            currentCalendar.set(GregorianCalendar.MILLISECOND, 0);
            currentCalendar.getTimeInMillis();
        }

        // Clones, so that updateDateRange can change the range calendars without moving
        // currentCalendar.
        rangeStart = (GregorianCalendar) currentCalendar.clone();
        rangeEnd = (GregorianCalendar) currentCalendar.clone();
    }

    /**
     * The picker gives a zero-based month, which is what Calendar.MONTH expects, so it is used
     * unchanged; the time of day in currentCalendar is kept.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // 设置currentCalendar
        currentCalendar.set(GregorianCalendar.YEAR, year);
        currentCalendar.set(GregorianCalendar.MONTH, month);
        currentCalendar.set(GregorianCalendar.DAY_OF_MONTH, day);
        // Forces the recalculation before updateDateRange reads the fields.
        currentCalendar.getTimeInMillis();

        // 设置rangeStart & rangeEnd
        updateDateRange();
        refreshList();
    }

    /**
     * Closes dbHelper only when it was kept, since a helper that was not kept was already closed
     * in onResume, and then stores the settings, including a period type changed with the spinner.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        closeDbIfKept();
        savePreferences();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Rereads the counter and all its records on each resume, so changes made on other screens
     * show up on return. The order matters: the counter before updateTitleBar, the records before
     * the adapter, and the adapter before refreshList.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ensureDbHelper();
        counter = dbHelper.getCounter(counterId);

        closeDbIfNotKept();

        openTable(counterId);

        // "time DESC" gives the newest record first, and filterEntries keeps this order.
        entries = tableHelper.loadRecords("time DESC");

        closeTableIfNotKept();

        updateTitleBar();

        setupTypeControls();
        setupCalendarControls();

        // A new adapter on each resume, built over the full list; refreshList then replaces its
        // records with the filtered list.
        adapter = new HistoryAdapter(this, counter, counterId, entries);
        adapter.setFormat(show24Hour, dateFormatIndex, showWeek, showSeconds);
        listView.setAdapter(adapter);

        updateDateRange();
        refreshList();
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
     * Counterpart to closeDbIfNotKept, used in onDestroy to release a helper that was kept open.
     */
    void closeDbIfKept() {
        if (dbKept) {
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
        }
    }

    /**
     * Clearing the field lets openTable create a new helper on the next resume.
     */
    void closeTableIfNotKept() {
        // Close tableHelper unless it is kept.
        if (!tableKept) {
            if (tableHelper != null) {
                tableHelper.close();
                tableHelper = null;
            }
        }
    }

    /**
     * Reads rangeStart and rangeEnd as they stand, so callers run updateDateRange first whenever
     * the date or period has changed.
     */
    void refreshList() {
        filterEntries(dateTimeType, rangeStart, rangeEnd, noteOnlyChecked);
    }

    /**
     * Uses the same file name and keys as savePreferences. The defaults are 24-hour time on,
     * format 2, weekday on, seconds on and period 0.
     */
    void loadPreferences() {
        prefs = this.getSharedPreferences("JK.FANTASY_TapCounterMgr_V1.0.0.ini", MODE_PRIVATE);

        show24Hour = prefs.getBoolean("show_24hour", true);
        dateFormatIndex = prefs.getInt("datefmt_index", 2);
        showWeek = prefs.getBoolean("show_week", true);
        showSeconds = prefs.getBoolean("show_seconds", true);
        // A screen opened for a fixed day always starts in Day mode and ignores the stored period.
        if (hasDayAndHours) {
            dateTimeType = 0;
        } else {
            dateTimeType = prefs.getInt("datetime_type", 0);
        }
    }

    /**
     * Creates the helper only when none is open, which is the case after closeDbIfNotKept cleared
     * it.
     */
    void ensureDbHelper() {
        if (dbHelper == null) {
            dbHelper = new CounterDbHelper(this);
        }
    }

    /**
     * Sets rangeStart and rangeEnd to the inclusive bounds of the period that holds
     * currentCalendar, then writes the date label. For type 4 nothing changes, since filterEntries
     * ignores the bounds for ALL.
     */
    public void updateDateRange() {
        long startTimestamp, endTimestamp;

        if (dateTimeType == 4) {
        } else if (dateTimeType == 3) {    //Year
            // Starts at 1 January 00:00:00.000 of currentCalendar's year; rangeStart is edited in
            // place here.
            int year = currentCalendar.get(GregorianCalendar.YEAR);

            rangeStart.set(GregorianCalendar.YEAR, year);
            rangeStart.set(GregorianCalendar.MONTH, 0);
            rangeStart.set(GregorianCalendar.DAY_OF_MONTH, 1);
            rangeStart.set(GregorianCalendar.HOUR_OF_DAY, 0);
            rangeStart.set(GregorianCalendar.MINUTE, 0);
            rangeStart.set(GregorianCalendar.SECOND, 0);
            rangeStart.set(GregorianCalendar.MILLISECOND, 0);
            startTimestamp = rangeStart.getTimeInMillis();

            int daysInYear = currentCalendar.getActualMaximum(GregorianCalendar.DAY_OF_YEAR);   //365 or 366

            // Counts fixed 24-hour days rather than calendar days. Example: a leap year gives 366
            // × 86,400,000 = 31,622,400,000 ms, so the end is start + 31,622,399,999.
            endTimestamp = startTimestamp + DateUtils.DAY_IN_MILLIS * daysInYear - 1;
            rangeEnd.setTimeInMillis(endTimestamp);

        } else if (dateTimeType == 2) {    //Month
            // Starts at the first of currentCalendar's month at midnight.
            int year = currentCalendar.get(GregorianCalendar.YEAR);
            int month = currentCalendar.get(GregorianCalendar.MONTH);

            rangeStart.set(GregorianCalendar.YEAR, year);
            rangeStart.set(GregorianCalendar.MONTH, month);
            rangeStart.set(GregorianCalendar.DAY_OF_MONTH, 1);
            rangeStart.set(GregorianCalendar.HOUR_OF_DAY, 0);
            rangeStart.set(GregorianCalendar.MINUTE, 0);
            rangeStart.set(GregorianCalendar.SECOND, 0);
            rangeStart.set(GregorianCalendar.MILLISECOND, 0);
            startTimestamp = rangeStart.getTimeInMillis();

            // Example: for a 30-day month, adding 30 calendar days to the 1st at midnight reaches
            // the 1st of the next month, and subtracting 1 ms gives 23:59:59.999 on the 30th.
            int daysInMonth = currentCalendar.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);   //28,29,30,31

            // The month ends 1 ms before the first midnight after daysInMonth calendar days, so
            // rangeEnd is an inclusive bound even when a daylight-saving change adds or drops an hour.
            rangeEnd.setTimeInMillis(startTimestamp);
            rangeEnd.add(GregorianCalendar.DAY_OF_MONTH, daysInMonth);
            endTimestamp = rangeEnd.getTimeInMillis() - 1;
            rangeEnd.setTimeInMillis(endTimestamp);

        } else if (dateTimeType == 1) {    //Week
            // Replaces rangeStart with a fresh clone, so a hour setting left from Day mode or an
            // older first-day-of-week does not carry over.
            rangeStart = (GregorianCalendar) currentCalendar.clone();

            // With Sunday as the first day, setting DAY_OF_WEEK to Sunday moves back to the Sunday
            // that opens the week holding currentCalendar. A Wednesday maps to the Sunday three
            // days earlier, and a Sunday stays on the same date.
            rangeStart.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
            rangeStart.set(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.SUNDAY);
            rangeStart.set(GregorianCalendar.HOUR_OF_DAY, 0);
            rangeStart.set(GregorianCalendar.MINUTE, 0);
            rangeStart.set(GregorianCalendar.SECOND, 0);
            rangeStart.set(GregorianCalendar.MILLISECOND, 0);
            startTimestamp = rangeStart.getTimeInMillis();

            int daysInWeek = currentCalendar.getActualMaximum(GregorianCalendar.DAY_OF_WEEK);   //7

            // The week ends 1 ms before the midnight seven calendar days on.
            rangeEnd.setTimeInMillis(startTimestamp);
            // Seven calendar days on and 1 ms back gives Saturday 23:59:59.999.
            rangeEnd.add(GregorianCalendar.DAY_OF_MONTH, daysInWeek);
            endTimestamp = rangeEnd.getTimeInMillis() - 1;
            rangeEnd.setTimeInMillis(endTimestamp);
        } else if (dateTimeType == 0) {    //Day
            // A fresh clone of currentCalendar, so the hour set below never moves currentCalendar
            // itself.
            rangeStart = (GregorianCalendar) currentCalendar.clone();

            // selectedHour 0 to 23 picks one hour; 24, from the last spinner entry, means the
            // whole day starting at midnight.
            if ((selectedHour >= 0) && (selectedHour <= 23)) {
                rangeStart.set(GregorianCalendar.HOUR_OF_DAY, selectedHour);
            } else {
                rangeStart.set(GregorianCalendar.HOUR_OF_DAY, 0);
            }
            rangeStart.set(GregorianCalendar.MINUTE, 0);
            rangeStart.set(GregorianCalendar.SECOND, 0);
            rangeStart.set(GregorianCalendar.MILLISECOND, 0);
            startTimestamp = rangeStart.getTimeInMillis();

            if ((selectedHour >= 0) && (selectedHour <= 23)) {
                // Example: selectedHour 14 gives 14:00:00.000 to 14:59:59.999.
                endTimestamp = startTimestamp + DateUtils.HOUR_IN_MILLIS - 1;
            } else {
                // Whole day: 1 ms before the next midnight, 23 or 25 hours on when the clocks change.
                rangeEnd.setTimeInMillis(startTimestamp);
                rangeEnd.add(GregorianCalendar.DAY_OF_MONTH, 1);
                endTimestamp = rangeEnd.getTimeInMillis() - 1;
            }

            rangeEnd.setTimeInMillis(endTimestamp);
        }

        // Nothing is written for ALL, since the calendar bar is hidden in that mode.
        if (dateTimeType == 4) {
        } else if (dateTimeType == 3) {    //Year
            calendarText.setTextSize(16);
            calendarText.setText(DateFormat.format("yyyy", rangeStart));
        } else if (dateTimeType == 2) {    //Month
            String dateStr = "";
            // Formats 0 and 1 share month/year order here; only format 2 and above put the year
            // first.
            if (dateFormatIndex == 0 || dateFormatIndex == 1) {    //MM/yyyy
                dateStr += DateFormat.format("MM/yyyy", rangeStart);
            } else {    //yyyy/MM
                dateStr += DateFormat.format("yyyy/MM", rangeStart);
            }
            calendarText.setTextSize(16);
            calendarText.setText(dateStr);
        } else if (dateTimeType == 1) {    //Week
            String dateStr = "";
            if (dateFormatIndex == 0) {
                // The week label shows both ends with the abbreviated weekday in brackets, so it
                // uses a smaller text size than the other labels.
                dateStr += DateFormat.format("MM/dd/yyyy[E]", rangeStart);
                dateStr += " ~ ";
                dateStr += DateFormat.format("MM/dd/yyyy[E]", rangeEnd);
            } else if (dateFormatIndex == 1) {
                dateStr += DateFormat.format("dd/MM/yyyy[E]", rangeStart);
                dateStr += " ~ ";
                dateStr += DateFormat.format("dd/MM/yyyy[E]", rangeEnd);
            } else {
                dateStr += DateFormat.format("yyyy/MM/dd[E]", rangeStart);     // (default)
                dateStr += " ~ ";
                dateStr += DateFormat.format("yyyy/MM/dd[E]", rangeEnd);
            }

            calendarText.setTextSize(12);
            calendarText.setText(dateStr);

        } else if (dateTimeType == 0) {    //Day
            // The day label shows only the date, not the selected hour.
            String dateStr = "";
            if (dateFormatIndex == 0) {
                dateStr += DateFormat.format("MM/dd/yyyy [E]", rangeStart);
            } else if (dateFormatIndex == 1) {
                dateStr += DateFormat.format("dd/MM/yyyy [E]", rangeStart);
            } else {
                dateStr += DateFormat.format("yyyy/MM/dd [E]", rangeStart);     // (default)
            }
            calendarText.setTextSize(16);
            calendarText.setText(dateStr);
        }

        return;
    }

    /**
     * Both branches write the same display keys. datetime_type is written only without a fixed
     * day, so a visit opened for one day does not overwrite the saved period. commit writes
     * synchronously.
     */
    void savePreferences() {
        SharedPreferences.Editor editor;
        if (hasDayAndHours) {
            prefs = this.getSharedPreferences("JK.FANTASY_TapCounterMgr_V1.0.0.ini", MODE_PRIVATE);
            editor = prefs.edit();

            editor.putBoolean("show_24hour", show24Hour);
            editor.putInt("datefmt_index", dateFormatIndex);
            editor.putBoolean("show_week", showWeek);
            editor.putBoolean("show_seconds", showSeconds);
            editor.commit();

        } else {
            prefs = this.getSharedPreferences("JK.FANTASY_TapCounterMgr_V1.0.0.ini", MODE_PRIVATE);
            editor = prefs.edit();

            editor.putBoolean("show_24hour", show24Hour);
            editor.putInt("datefmt_index", dateFormatIndex);
            editor.putBoolean("show_week", showWeek);
            editor.putBoolean("show_seconds", showSeconds);
            editor.putInt("datetime_type", dateTimeType);
            editor.commit();
        }
    }

    /**
     * Uses the platform DialogFragment, matching getFragmentManager in setupCalendarControls. It
     * casts its host to History0Activity, so it only works inside this activity.
     */
    public static class DatePickerFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity is passed both as context and as the date listener, so the chosen date
            // arrives in onDateSet.
            History0Activity activity = (History0Activity) getActivity();

            // Use currentCalendar's date as the default date in the picker
            int year = activity.currentCalendar.get(GregorianCalendar.YEAR);
            int month = activity.currentCalendar.get(GregorianCalendar.MONTH);
            int day = activity.currentCalendar.get(GregorianCalendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(activity, android.R.style.Theme_Holo_Dialog, activity, year, month, day);
        }
    }

    /**
     * Moves only currentCalendar by one period; callers must then run updateDateRange and
     * refreshList. The time of day is kept.
     */
    protected void nextPeriod() {
        if (dateTimeType == 4) {
            return;
        } else if (dateTimeType == 3) {  // Year
            GregorianCalendar tmpYear = (GregorianCalendar) currentCalendar.clone();

            // Setting the day to 1 before changing the year keeps a day like the 29th of February
            // from rolling into March while the target month's length is looked up.
            tmpYear.set(GregorianCalendar.DAY_OF_MONTH, 1);
            tmpYear.set(GregorianCalendar.YEAR, currentCalendar.get(GregorianCalendar.YEAR) + 1);
            long timestamp = tmpYear.getTimeInMillis();

            int currentDay = currentCalendar.get(GregorianCalendar.DAY_OF_MONTH);
            int maxDayOfTargetMonth = tmpYear.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
            // Clamps the day to the target month. Example: 29 February moves to 28 February of a
            // non-leap year.
            if (currentDay > maxDayOfTargetMonth) {
                currentDay = maxDayOfTargetMonth;
            }

            currentCalendar.set(tmpYear.get(GregorianCalendar.YEAR),
                    tmpYear.get(GregorianCalendar.MONTH),
                    currentDay);
        } else if (dateTimeType == 2) {  // Month
            GregorianCalendar tmpMonth = (GregorianCalendar) currentCalendar.clone();

            // Going through the 1st avoids overflow. Example: 31 January gives tmpMonth 1
            // February, whose maximum is 28 or 29, so the date becomes 28 or 29 February.
            tmpMonth.set(GregorianCalendar.DAY_OF_MONTH, 1);
            // December (month 11) wraps to January of the next year.
            if (tmpMonth.get(GregorianCalendar.MONTH) == tmpMonth.getActualMaximum(GregorianCalendar.MONTH)) {    // 11
                tmpMonth.set(tmpMonth.get(GregorianCalendar.YEAR) + 1,
                        tmpMonth.getActualMinimum(GregorianCalendar.MONTH),     // 0
                        1);
            } else {
                tmpMonth.set(GregorianCalendar.MONTH, tmpMonth.get(GregorianCalendar.MONTH) + 1);
            }
            long timestamp = tmpMonth.getTimeInMillis();

            int currentDay = currentCalendar.get(GregorianCalendar.DAY_OF_MONTH);
            int maxDayOfTargetMonth = tmpMonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
            if (currentDay > maxDayOfTargetMonth) {
                currentDay = maxDayOfTargetMonth;
            }

            currentCalendar.set(tmpMonth.get(GregorianCalendar.YEAR),
                    tmpMonth.get(GregorianCalendar.MONTH),
                    currentDay);
            timestamp = currentCalendar.getTimeInMillis();
        } else if (dateTimeType == 1) {  // Week
            // Week and day steps use add, which rolls over month and year ends on its own.
            currentCalendar.add(GregorianCalendar.DAY_OF_MONTH, 7);
        } else if (dateTimeType == 0) {    // Day
            currentCalendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
        }
        long timestamp = currentCalendar.getTimeInMillis();
    }

    /**
     * Mirror of nextPeriod, going back one period and clamping the day the same way.
     */
    protected void previousPeriod() {
        if (dateTimeType == 4) {
            return;
        } else if (dateTimeType == 3) {  // Year
            GregorianCalendar tmpYear = (GregorianCalendar) currentCalendar.clone();

            tmpYear.set(GregorianCalendar.DAY_OF_MONTH, 1);
            tmpYear.set(GregorianCalendar.YEAR, currentCalendar.get(GregorianCalendar.YEAR) - 1);
            long timestamp = tmpYear.getTimeInMillis();

            int currentDay = currentCalendar.get(GregorianCalendar.DAY_OF_MONTH);
            int maxDayOfTargetMonth = tmpYear.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
            if (currentDay > maxDayOfTargetMonth) {
                currentDay = maxDayOfTargetMonth;
            }

            currentCalendar.set(tmpYear.get(GregorianCalendar.YEAR),
                    tmpYear.get(GregorianCalendar.MONTH),
                    currentDay);
            timestamp = currentCalendar.getTimeInMillis();
        } else if (dateTimeType == 2) {  // Month
            GregorianCalendar tmpMonth = (GregorianCalendar) currentCalendar.clone();

            tmpMonth.set(GregorianCalendar.DAY_OF_MONTH, 1);
            // January (month 0) wraps to December of the previous year.
            if (tmpMonth.get(GregorianCalendar.MONTH) == tmpMonth.getActualMinimum(GregorianCalendar.MONTH)) { // 0
                tmpMonth.set(tmpMonth.get(GregorianCalendar.YEAR) - 1,
                        tmpMonth.getActualMaximum(GregorianCalendar.MONTH),     // 11
                        1);
            } else {
                tmpMonth.set(GregorianCalendar.MONTH, tmpMonth.get(GregorianCalendar.MONTH) - 1);
            }
            long timestamp = tmpMonth.getTimeInMillis();

            // Example: 31 March goes back to 28 or 29 February.
            int currentDay = currentCalendar.get(GregorianCalendar.DAY_OF_MONTH);
            int maxDayOfTargetMonth = tmpMonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
            if (currentDay > maxDayOfTargetMonth) {
                currentDay = maxDayOfTargetMonth;
            }

            currentCalendar.set(tmpMonth.get(GregorianCalendar.YEAR),
                    tmpMonth.get(GregorianCalendar.MONTH),
                    currentDay);
            timestamp = currentCalendar.getTimeInMillis();
        } else if (dateTimeType == 1) {  // Week
            // One week or one day back, with month and year rolled by add.
            currentCalendar.add(GregorianCalendar.DAY_OF_MONTH, -7);
        } else if (dateTimeType == 0) {    // Day
            currentCalendar.add(GregorianCalendar.DAY_OF_MONTH, -1);
        }
        long timestamp = currentCalendar.getTimeInMillis();
    }

    /**
     * Wires the arrows, the date label and the hour spinner. The label set here is only a
     * placeholder: onResume calls updateDateRange right after this, which rewrites it for every
     * type except ALL.
     */
    void setupCalendarControls() {
        // calendarText
        calendarText.setText(DateFormat.format("MM / yyyy", currentCalendar));

        // Each arrow moves the period, recomputes the range and then refilters, in that order.
        previousButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View view) {
                previousPeriod();
                updateDateRange();
                refreshList();
            }
        });

        nextButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View view) {
                nextPeriod();
                updateDateRange();
                refreshList();
            }
        });

        // Tapping the date label opens the date picker, whose result goes to onDateSet.
        calendarText.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(final View view) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        // Hour Spinner
        String[] hourParams = new String[]{
                "0 (12AM)",
                "1 (1AM)",
                "2 (2AM)",
                "3 (3AM)",
                "4 (4AM)",
                "5 (5AM)",
                "6 (6AM)",
                "7 (7AM)",
                "8 (8AM)",
                "9 (9AM)",
                "10 (10AM)",
                "11 (11AM)",
                "12 (12PM)",
                "13 (1PM)",
                "14 (2PM)",
                "15 (3PM)",
                "16 (4PM)",
                "17 (5PM)",
                "18 (6PM)",
                "19 (7PM)",
                "20 (8PM)",
                "21 (9PM)",
                "22 (10PM)",
                "23 (11PM)",
                "0~23"
        };
        // The 25 entries line up with selectedHour: position n is hour n, and position 24 is the
        // whole day.
        ArrayAdapter<String> hourAdapter;
        hourAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, hourParams);
        hourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The posted task runs after this method has returned and the adapter below has been
        // attached. The selection it makes fires onItemSelected, which rebuilds the range and the
        // list.
        hourSpinner.post(new Runnable() {
            public void run() {
                hourSpinner.setSelection(selectedHour);
            }
        });

        hourSpinner.setAdapter(hourAdapter);
        hourSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 24 makes updateDateRange take the whole-day branch.
                selectedHour = position;    //0~23 for hours; 24 for All.
                updateDateRange();
                refreshList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Sets the calendar bar for the stored type, fills the period spinner, and attaches the period
     * and note listeners. The hour spinner's visibility is set only inside the period listener.
     */
    void setupTypeControls() {
        // calendarBar
        if (dateTimeType == 4) {    // ALL
            calendarBar.setVisibility(View.GONE);
        } else {
            calendarBar.setVisibility(View.VISIBLE);
        }

        // noteOnlyCheckBox
        noteOnlyCheckBox.setChecked(noteOnlyChecked);

        // Period Spinner
        String[] periodNames;
        ArrayAdapter<String> periodAdapter;
        // The order of these names must match dateTimeType 0 to 4, since the spinner position is
        // used as the type.
        periodNames = new String[]{
                getString(R.string.Day),
                getString(R.string.Week),
                getString(R.string.Month),
                getString(R.string.Year),
                getString(R.string.ALL)
        };
        periodAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, periodNames);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // As with the hour spinner, the posted selection runs once the adapter is set and then
        // fires the listener.
        dateTimeTypeSpinner.post(new Runnable() {
            public void run() {
                dateTimeTypeSpinner.setSelection(dateTimeType);
            }
        });

        dateTimeTypeSpinner.setAdapter(periodAdapter);
        dateTimeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The new type is kept only in memory until savePreferences runs, which happens on
                // settings confirm and in onDestroy.
                dateTimeType = position;

                // The hour spinner is shown only in Day mode, the one mode where selectedHour is
                // used.
                if (dateTimeType == 4) {
                    calendarBar.setVisibility(View.GONE);
                } else if (dateTimeType == 0) {
                    calendarBar.setVisibility(View.VISIBLE);
                    hourSpinner.setVisibility(View.VISIBLE);
                } else {
                    calendarBar.setVisibility(View.VISIBLE);
                    hourSpinner.setVisibility(View.GONE);
                }

                updateDateRange();
                refreshList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Toggling the note filter keeps the same period, so only refreshList is needed, not
        // updateDateRange.
        noteOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                noteOnlyChecked = isChecked;
                refreshList();
            }
        });
    }
}
