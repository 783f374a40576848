/*
 * Tests the history list (History0Activity) and the hourly analysis (History1Activity) against
 * records written straight into the counter's table. setUp pins the default time zone, creates a
 * counter through New on the main screen, and looks up its id; tearDown restores the zone, because
 * the default zone is JVM-wide and at() and the screens both read it. Tests insert records with
 * record(), open the list from the main row's popup menu, then drive the period spinner, the date
 * picker, the hour spinner, the note-only filter and the row dialogs. Each step checks the row
 * count and the "+P -M = N" summary through shows(), plus what RecordDbHelper, CounterDbHelper and
 * the shared preferences now hold.
 */
package com.calletor.tmgr.tapcountermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** The history list (History0Activity) and the history analysis (History1Activity). */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * Zone in force before the test, put back in tearDown.
	 */
	private TimeZone savedZone;
	private MainActivity main;
	private String id;

	@Before
	public void setUp() {
		// A fixed zone without daylight saving, so the periods hold the same records anywhere.
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		main.findViewById(R.id.btn_new).performClick();
		shadowOf(main).getNextStartedActivity();
		// Runs main through pause and resume before its list row is used by fromMainRowMenu.
		controller.pause().resume();
		// The id of the counter New just created, kept as a string because both the helpers and
		// the table name take it that way.
		id = "" + new CounterDbHelper(main).findCounter(null).getId();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
	}

	/**
	 * Takes a 1-based month and converts it to Calendar's 0-based month, reading the time in the
	 * current default zone.
	 */
	private static long at(int y, int mo, int d, int h, int mi, int s) {
		return new GregorianCalendar(y, mo - 1, d, h, mi, s).getTimeInMillis();
	}

	/**
	 * Writes a record directly, without going through any screen; a null note stands for a record
	 * without a note.
	 */
	private void record(long time, int value, String note) {
		HistoryRecord r = new HistoryRecord();
		r.setTime(time);
		r.setValue(value);
		r.setNote(note);
		new RecordDbHelper(main, "tc_tbl_" + id).insertRecord(r);
	}

	private ArrayList<HistoryRecord> stored() {
		// Newest first, so index 0 is the latest record, matching the order of the list rows.
		return new RecordDbHelper(main, "tc_tbl_" + id).loadRecords("time DESC");
	}

	private TapCounterConfig counter() {
		return new CounterDbHelper(main).getCounter(id);
	}

	private SharedPreferences prefs() {
		return main.getSharedPreferences("JK.FANTASY_TapCounterMgr_V1.0.0.ini", 0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an item of the counter row's menu on the main list and returns the screen it starts. */
	private Intent fromMainRowMenu(int item) {
		// Idles so the main list has laid out its rows before getChildAt(0) is read.
		idle();
		((ListView) main.findViewById(R.id.clv0_ListView)).getChildAt(0)
				.findViewById(R.id.row_popupMenu).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Idles after setup so that list loading posted during creation has run.
	 */
	private ActivityController<History0Activity> listController(Intent intent) {
		ActivityController<History0Activity> c = Robolectric.buildActivity(History0Activity.class, intent).setup();
		idle();
		return c;
	}

	private History0Activity openList() {
		return listController(fromMainRowMenu(R.id.history_list)).get();
	}

	private static void select(History0Activity a, int spinnerId, int position) {
		((Spinner) a.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	private static void pickDate(History0Activity a, int y, int mo, int d) {
		a.findViewById(R.id.calendar_textview).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are 0-based, so the 1-based month is reduced by one.
		picker.getDatePicker().updateDate(y, mo - 1, d);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Idles before each read because rows are rebuilt after changes; getChildAt counts visible
	 * rows, top first.
	 */
	private static View row(History0Activity a, int i) {
		idle();
		return ((ListView) a.findViewById(R.id.clv1_ListView)).getChildAt(i);
	}

	private static String text(View v, int viewId) {
		return ((TextView) v.findViewById(viewId)).getText().toString();
	}

	private static void shows(History0Activity a, int rows, String totals) {
		idle();
		assertEquals(rows, ((ListView) a.findViewById(R.id.clv1_ListView)).getAdapter().getCount());
		// The message line ends with the period totals, for example "+2 -1 = 1" for two +1 records
		// and one -1 record.
		assertTrue(text(a.getWindow().getDecorView(), R.id.tv_message).endsWith(": " + totals));
	}

	/**
	 * Opens a row's popup menu, runs the item, and returns the dialog that item opened.
	 */
	private static Dialog rowMenu(History0Activity a, int i, int item) {
		row(a, i).findViewById(R.id.row_popupMenu).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog d, int viewId) {
		d.findViewById(viewId).performClick();
		idle();
	}

	@Test
	public void listShowsRecordsNewestFirstWithFormatColourNoteAndTotals() {
		record(at(2024, 3, 13, 10, 15, 5), 1, " walk ");
		record(at(2024, 3, 12, 9, 5, 0), 1, null);
		record(at(2024, 3, 13, 15, 0, 0), -1, null);
		History0Activity a = openList();
		assertEquals(counter().getName(), text(a.getWindow().getDecorView(), R.id.tv_title));
		// Period position 4 shows every record, with no period title bar.
		select(a, R.id.sp_datetime_type, 4);

		shows(a, 3, "+2 -1 = 1");
		assertEquals(Color.BLACK, ((ColorDrawable) a.findViewById(R.id.tv_message).getBackground()).getColor());
		// Rows run newest first, dated yyyy/MM/dd with the weekday in parentheses, timed in 24
		// hours with seconds, and valued with a sign.
		String[][] expected = {
				{"2024/03/13(Wed)", "15:00:00", "-1"},
				{"2024/03/13(Wed)", "10:15:05", "+1"},
				{"2024/03/12(Tue)", "09:05:00", "+1"}};
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], text(row(a, i), R.id.row_date));
			assertEquals(expected[i][1], text(row(a, i), R.id.row_time));
			assertEquals(expected[i][2], text(row(a, i), R.id.row_value));
		}
		int plus = a.getResources().getColor(R.color.plus_one_text);
		int minus = a.getResources().getColor(R.color.minus_one_text);
		assertEquals(minus, ((TextView) row(a, 0).findViewById(R.id.row_value)).getCurrentTextColor());
		assertEquals(plus, ((TextView) row(a, 1).findViewById(R.id.row_value)).getCurrentTextColor());
		// A null note hides the note container; " walk " is shown trimmed as "walk".
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.row_noteInfoContainer).getVisibility());
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.row_noteInfoContainer).getVisibility());
		assertEquals("walk", text(row(a, 1), R.id.row_noteInfo));
	}

	@Test
	public void periodsDatePickerHourAndNoteOnlyRefilterAndPeriodIsKept() {
		record(at(2024, 3, 13, 10, 15, 0), 1, "n");
		record(at(2024, 3, 13, 10, 59, 59), -1, null);
		record(at(2024, 3, 13, 11, 0, 0), 1, null);
		record(at(2024, 3, 10, 0, 0, 0), 1, null);      // Sunday: first day of the week
		record(at(2024, 3, 14, 0, 0, 0), -1, null);
		record(at(2024, 3, 16, 23, 59, 59), -1, null);  // Saturday: last moment of the week
		record(at(2024, 3, 17, 0, 0, 0), 1, null);      // next week
		record(at(2024, 2, 29, 12, 0, 0), -1, null);
		record(at(2023, 12, 31, 23, 59, 59), 1, null);
		ActivityController<History0Activity> c = listController(fromMainRowMenu(R.id.history_list));
		History0Activity a = c.get();

		pickDate(a, 2024, 3, 13);    // Day is the first period
		// Day of 13 March: 10:15:00, 10:59:59 and 11:00:00, which gives +2 -1.
		shows(a, 3, "+2 -1 = 1");
		select(a, R.id.calendar_hour, 10);
		// Hour 10 covers 10:00:00 to 10:59:59, so only the first two records remain; note-only
		// then keeps the "n" record.
		shows(a, 2, "+1 -1 = 0");
		a.findViewById(R.id.cb_note_only).performClick();
		shows(a, 1, "+1 -0 = 1");
		a.findViewById(R.id.cb_note_only).performClick();
		shows(a, 2, "+1 -1 = 0");
		// Hour position 24 follows hours 0 to 23 and shows the whole day again.
		select(a, R.id.calendar_hour, 24);
		shows(a, 3, "+2 -1 = 1");

		select(a, R.id.sp_datetime_type, 1);
		assertEquals(View.GONE, a.findViewById(R.id.calendar_hour).getVisibility());
		// Week Sunday 10 to Saturday 16 March: the 10th (+1), three on the 13th (+2 -1), the 14th
		// (-1) and the 16th at 23:59:59 (-1), which gives +3 -3.
		shows(a, 6, "+3 -3 = 0");
		a.findViewById(R.id.calendar_next).performClick();
		// The next week holds only the 17th at midnight; switching to month then takes in all
		// seven March records, +4 -3.
		shows(a, 1, "+1 -0 = 1");
		select(a, R.id.sp_datetime_type, 2);
		shows(a, 7, "+4 -3 = 1");
		a.findViewById(R.id.calendar_previous).performClick();
		// The previous month is February, which holds only 29 February (-1).
		shows(a, 1, "+0 -1 = -1");
		select(a, R.id.sp_datetime_type, 3);
		// Year 2024 holds eight records, +4 -4; the previous year holds only 31 December 2023
		// (+1), and position 4 shows all nine, +5 -4.
		shows(a, 8, "+4 -4 = 0");
		a.findViewById(R.id.calendar_previous).performClick();
		shows(a, 1, "+1 -0 = 1");
		select(a, R.id.sp_datetime_type, 4);
		assertEquals(View.GONE, a.findViewById(R.id.calendar_titlebar).getVisibility());
		shows(a, 9, "+5 -4 = 1");

		// Destroying the list stores the period type under datetime_type, and a newly opened list
		// starts on it.
		c.pause().stop().destroy();
		assertEquals(4, prefs().getInt("datetime_type", -1));
		History0Activity again = openList();
		assertEquals(4, ((Spinner) again.findViewById(R.id.sp_datetime_type)).getSelectedItemPosition());
		shows(again, 9, "+5 -4 = 1");
	}

	@Test
	public void periodsEndAtLocalMidnightWhenTheClocksGoForward() {
		// Overrides setUp's zone; tearDown still restores the saved one. Starting the day at local
		// midnight and adding a fixed 24 hours would end it at 01:00 on the 11th and take in the
		// 00:30 record.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));    // 10 March 2024 has 23 hours
		record(at(2024, 3, 10, 23, 30, 0), 1, null);
		record(at(2024, 3, 11, 0, 30, 0), -1, null);
		record(at(2024, 3, 17, 0, 30, 0), 1, null);
		record(at(2024, 4, 1, 0, 30, 0), -1, null);
		History0Activity a = openList();
		pickDate(a, 2024, 3, 10);
		// Day of the 10th: only 23:30. Week 10 to 16: also 00:30 on the 11th. Month: also the
		// 17th, but not 00:30 on 1 April.
		shows(a, 1, "+1 -0 = 1");
		select(a, R.id.sp_datetime_type, 1);
		shows(a, 2, "+1 -1 = 0");
		select(a, R.id.sp_datetime_type, 2);
		shows(a, 3, "+2 -1 = 1");
	}

	@Test
	public void formatDialogConfirmSavesAndRedrawsCancelChangesNothing() {
		record(at(2024, 3, 13, 15, 4, 5), 1, null);
		History0Activity a = openList();
		pickDate(a, 2024, 3, 13);
		assertEquals("2024/03/13(Wed)", text(row(a, 0), R.id.row_date));
		assertEquals("15:04:05", text(row(a, 0), R.id.row_time));
		// Defaults are 24-hour time with seconds, year/month/day order, and the weekday shown.
		assertEquals("2024/03/13 [Wed]", text(a.getWindow().getDecorView(), R.id.calendar_textview));

		a.findViewById(R.id.btn_settings).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		click(d, R.id.cb_24hour);
		click(d, R.id.datefmt_day_mon_year);
		click(d, R.id.cb_show_week);
		click(d, R.id.cb_show_seconds);
		click(d, R.id.btn_confirm);
		assertFalse(d.isShowing());
		assertFalse(prefs().getBoolean("show_24hour", true));
		assertEquals(1, prefs().getInt("datefmt_index", -1));
		assertFalse(prefs().getBoolean("show_week", true));
		assertFalse(prefs().getBoolean("show_seconds", true));
		// After confirming, rows show day/month/year without the weekday and 12-hour time without
		// seconds; the date field keeps "[Wed]", so show_week affects the rows only.
		assertEquals("13/03/2024", text(row(a, 0), R.id.row_date));
		assertEquals("03:04(PM)", text(row(a, 0), R.id.row_time));
		assertEquals("13/03/2024 [Wed]", text(a.getWindow().getDecorView(), R.id.calendar_textview));

		a.findViewById(R.id.btn_settings).performClick();
		d = ShadowDialog.getLatestDialog();
		// The reopened dialog reflects the saved choices; the changes made before cancel are
		// discarded, both in the preferences and on screen.
		assertFalse(((CheckBox) d.findViewById(R.id.cb_24hour)).isChecked());
		click(d, R.id.cb_24hour);
		click(d, R.id.datefmt_mon_day_year);
		click(d, R.id.btn_cancel);
		assertFalse(d.isShowing());
		assertFalse(prefs().getBoolean("show_24hour", true));
		assertEquals(1, prefs().getInt("datefmt_index", -1));
		assertEquals("13/03/2024", text(row(a, 0), R.id.row_date));
		assertEquals("03:04(PM)", text(row(a, 0), R.id.row_time));
	}

	@Test
	public void rowNoteSavesTrimmedBlankAsNullClearAndCancelStoreNothing() {
		record(at(2024, 3, 13, 15, 0, 0), 1, "old");
		record(at(2024, 3, 13, 10, 0, 0), -1, "x");
		History0Activity a = openList();
		select(a, R.id.sp_datetime_type, 4);

		// Tapping the note opens the note dialog, titled with the record's date and time and
		// filled with its note.
		row(a, 0).findViewById(R.id.row_noteInfoContainer).performClick();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("2024/03/13(Wed) 15:00:00", text(d.getWindow().getDecorView(), R.id.tv_name));
		EditText edit = d.findViewById(R.id.et_noteInfo);
		assertEquals("old", edit.getText().toString());
		edit.setText("  new note  ");
		click(d, R.id.btn_save);
		// The saved note is trimmed before it is stored and shown.
		assertEquals("new note", stored().get(0).getNote());
		assertEquals("new note", text(row(a, 0), R.id.row_noteInfo));

		d = rowMenu(a, 1, R.id.edit_note);
		((EditText) d.findViewById(R.id.et_noteInfo)).setText("   ");
		click(d, R.id.btn_save);
		// A note of only spaces is stored as null, so the row hides its note container.
		assertNull(stored().get(1).getNote());
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.row_noteInfoContainer).getVisibility());

		d = rowMenu(a, 0, R.id.edit_note);
		edit = d.findViewById(R.id.et_noteInfo);
		// Clear only empties the field; storage changes on save, and cancel leaves the note as it
		// was.
		click(d, R.id.btn_clear);
		assertEquals("", edit.getText().toString());
		assertEquals("new note", stored().get(0).getNote());
		click(d, R.id.btn_cancel);
		assertFalse(d.isShowing());
		assertEquals("new note", stored().get(0).getNote());
	}

	@Test
	public void rowModifyStoresNewTimeAndRebuildsList() {
		record(at(2024, 3, 13, 15, 4, 5), 1, null);
		record(at(2024, 3, 13, 10, 0, 0), -1, null);
		History0Activity a = openList();
		pickDate(a, 2024, 3, 13);
		shows(a, 2, "+1 -1 = 0");

		Dialog d = rowMenu(a, 0, R.id.modify);
		// The dialog names the record's time, and its pickers start from it; the month is 2
		// because DatePicker months are 0-based.
		assertTrue(text(d.getWindow().getDecorView(), R.id.tv_msg).endsWith("2024/03/13(Wed) 15:04:05"));
		DatePicker date = d.findViewById(R.id.date_picker_end);
		assertEquals(2024, date.getYear());
		assertEquals(2, date.getMonth());
		assertEquals(13, date.getDayOfMonth());
		assertEquals(15, ((NumberPicker) d.findViewById(R.id.np_hours_end)).getValue());
		assertEquals(4, ((NumberPicker) d.findViewById(R.id.np_minutes_end)).getValue());
		assertEquals(5, ((NumberPicker) d.findViewById(R.id.np_seconds_end)).getValue());
		date.updateDate(2024, 2, 14);
		click(d, R.id.btn_confirm);
		assertFalse(d.isShowing());
		// Only the date changed, so the stored time keeps 15:04:05. The record leaves the 13 March
		// day, and one row remains.
		assertEquals(at(2024, 3, 14, 15, 4, 5), stored().get(0).getTime());
		shows(a, 1, "+0 -1 = -1");
		assertEquals("10:00:00", text(row(a, 0), R.id.row_time));

		d = rowMenu(a, 0, R.id.modify);
		((DatePicker) d.findViewById(R.id.date_picker_end)).updateDate(2024, 2, 1);
		click(d, R.id.btn_cancel);
		// Cancel keeps the 10:00 record, now second in time order, where it was.
		assertEquals(at(2024, 3, 13, 10, 0, 0), stored().get(1).getTime());
		shows(a, 1, "+0 -1 = -1");

		select(a, R.id.sp_datetime_type, 4);
		d = rowMenu(a, 1, R.id.modify);
		((DatePicker) d.findViewById(R.id.date_picker_end)).updateDate(2024, 2, 15);
		click(d, R.id.btn_confirm);
		// After moving the 13 March record to the 15th under period position 4, the rebuilt list
		// is again newest first.
		assertEquals("2024/03/15(Fri)", text(row(a, 0), R.id.row_date));	// newest first again
		assertEquals("2024/03/14(Thu)", text(row(a, 1), R.id.row_date));
	}

	@Test
	public void rowDeleteRemovesRecordAndTickedAdjustsCounterTotals() {
		// Counter totals are preset to 5 and -3, so any change made by deleting can be seen.
		TapCounterConfig c = counter();
		c.setTotPlus(5);
		c.setTotMinus(-3);
		new CounterDbHelper(main).updateFields(new String[] {"totPlus", "totMinus"}, c);
		record(at(2024, 3, 13, 15, 0, 0), 1, null);
		record(at(2024, 3, 13, 12, 0, 0), -1, null);
		record(at(2024, 3, 13, 10, 0, 0), 1, null);
		History0Activity a = openList();
		select(a, R.id.sp_datetime_type, 4);

		Dialog d = rowMenu(a, 0, R.id.delete);
		assertTrue(text(d.getWindow().getDecorView(), R.id.tv_message).contains("2024/03/13(Wed) 15:00:00"));
		// Ticking update-total and then cancelling deletes nothing and leaves the totals alone.
		click(d, R.id.cb_update_total);
		click(d, R.id.btn_cancel);
		assertEquals(3, stored().size());
		assertEquals(5, counter().getTotPlus());
		shows(a, 3, "+2 -1 = 1");

		d = rowMenu(a, 0, R.id.delete);
		click(d, R.id.cb_update_total);
		click(d, R.id.btn_confirm);
		assertEquals(2, stored().size());
		assertEquals(at(2024, 3, 13, 12, 0, 0), stored().get(0).getTime());
		// Deleting the 15:00 +1 record with the box ticked lowers totPlus from 5 to 4; totMinus
		// stays -3.
		assertEquals(4, counter().getTotPlus());
		assertEquals(-3, counter().getTotMinus());
		shows(a, 2, "+1 -1 = 0");

		d = rowMenu(a, 0, R.id.delete);
		click(d, R.id.cb_update_total);
		click(d, R.id.btn_confirm);
		// Deleting the -1 record with the box ticked moves totMinus from -3 to -2.
		assertEquals(-2, counter().getTotMinus());

		d = rowMenu(a, 0, R.id.delete);
		// With the box left unticked, the record is removed but the counter totals stay at 4 and
		// -2.
		click(d, R.id.btn_confirm);
		assertEquals(0, stored().size());
		assertEquals(4, counter().getTotPlus());
		assertEquals(-2, counter().getTotMinus());
		shows(a, 0, "+0 -0 = 0");
	}

	@Test
	public void analysisListsHoursNewestFirstAndOpensThatDayAndHour() {
		record(at(2024, 3, 13, 15, 10, 0), 1, null);
		record(at(2024, 3, 13, 15, 40, 0), -1, null);
		record(at(2024, 3, 13, 15, 59, 59), 1, null);
		record(at(2024, 3, 13, 9, 0, 0), 1, null);
		record(at(2024, 3, 12, 15, 20, 0), -1, null);
		History1Activity h = Robolectric.buildActivity(History1Activity.class,
				fromMainRowMenu(R.id.history_analysis)).setup().get();
		idle();
		ListView hours = h.findViewById(R.id.lv_history_hours);
		// Records are grouped by day and hour: three at 15:xx on the 13th (+2 -1), one at 09:00 on
		// the 13th, and one at 15:00 on the 12th, with the newest hour first.
		assertEquals(3, hours.getAdapter().getCount());
		String[][] expected = {
				{"2024/03/13", "15:00", "+2 -1 = 1"},
				{"2024/03/13", "09:00", "+1 -0 = 1"},
				{"2024/03/12", "15:00", "+0 -1 = -1"}};
		for (int i = 0; i < 3; i++) {
			String line = hours.getAdapter().getItem(i).toString();
			for (String part : expected[i]) {
				assertTrue(line, line.contains(part));
			}
		}

		// Clicking a group opens the list for that day's local midnight and that hour index.
		hours.performItemClick(hours.getChildAt(0), 0, 0);
		Intent intent = shadowOf(h).getNextStartedActivity();
		assertEquals(History0Activity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getStringExtra("id"));
		assertTrue(intent.getBooleanExtra("Has_DayAndHours", false));
		assertEquals(at(2024, 3, 13, 0, 0, 0), intent.getLongExtra("Day_Millis", 0));
		assertEquals(15, intent.getIntExtra("Hour_Index", -1));

		History0Activity a = listController(intent).get();
		// The list opened this way starts on the day period at hour 15 and shows the same three
		// records.
		assertEquals(0, ((Spinner) a.findViewById(R.id.sp_datetime_type)).getSelectedItemPosition());
		assertEquals(15, ((Spinner) a.findViewById(R.id.calendar_hour)).getSelectedItemPosition());
		shows(a, 3, "+2 -1 = 1");
	}
}
