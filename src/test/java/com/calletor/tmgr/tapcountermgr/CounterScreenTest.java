/*
 * Drives the counter screen end to end under Robolectric and checks both the widgets and what the
 * databases hold afterwards. Before each test, New is clicked on the main screen, and the intent
 * it starts is used to build SingleMgrActivity for a fresh counter. The stored() and records()
 * helpers read the counter and its history back through CounterDbHelper and RecordDbHelper on
 * every call, so assertions see persisted values rather than fields the screen holds. open()
 * builds a new activity from the same intent, which lets a test check that a change survives a
 * reload. Clicks idle the main looper so that work they post has run before anything is asserted.
 */
package com.calletor.tmgr.tapcountermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;

/** The counter screen (SingleMgrActivity), opened the way New opens it. */
@RunWith(RobolectricTestRunner.class)
public class CounterScreenTest {

	/**
	 * Intent MainActivity started for the new counter, kept so open() can rebuild the screen from
	 * it.
	 */
	private Intent intent;
	/**
	 * Counter id from the intent's "id" extra, used both for CounterDbHelper lookups and to name
	 * the counter's record table.
	 */
	private String id;
	/**
	 * Current screen under test; a test replaces it whenever it reopens.
	 */
	private SingleMgrActivity screen;

	@Before
	public void createCounterThroughNew() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_new).performClick();
		// Captures the intent New tried to start without running it, so the test builds the
		// activity itself.
		intent = shadowOf(main).getNextStartedActivity();
		id = intent.getStringExtra("id");
		screen = open();
	}

	/**
	 * Each call runs a new activity through setup with the same intent, so it loads the counter
	 * from storage again.
	 */
	private SingleMgrActivity open() {
		return Robolectric.buildActivity(SingleMgrActivity.class, intent).setup().get();
	}

	private TapCounterConfig stored() {
		return new CounterDbHelper(screen).getCounter(id);
	}

	private ArrayList<HistoryRecord> records() {
		// The history table name is "tc_tbl_" plus the counter id, and ordering by _id ascending
		// returns records in the order they were inserted.
		return new RecordDbHelper(screen, "tc_tbl_" + id).loadRecords("_id ASC");
	}

	private void click(int viewId) {
		screen.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shown() {
		return ((TextView) screen.findViewById(R.id.tv_tot_count)).getText().toString();
	}

	private int background(int viewId) {
		// Returns the resource id the background drawable was inflated from, which tells which
		// colour-style or lock-state drawable is in place.
		return shadowOf(screen.findViewById(viewId).getBackground()).getCreatedFromResId();
	}

	private void key(SingleMgrActivity a, int action, int code) {
		// Asserts that the screen reports the key as handled, including in tests where the count
		// does not change.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(action, code)));
	}

	@Test
	@Config(qualifiers = "w360dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// real text measuring, for the title's room
	public void openShowsNameOnColourStyleAndTotal() {
		// Base 10, plus total 5 and minus total -3 are written, with the base going through the
		// extra0i column, and the screen is reopened so they are loaded; the shown total is 10 + 5
		// + (-3) = 12.
		TapCounterConfig c = stored();
		c.setBaseCount(10);
		c.setTotPlus(5);
		c.setTotMinus(-3);
		new CounterDbHelper(screen).updateFields(new String[] {"extra0i", "totPlus", "totMinus"}, c);
		screen = open();
		EditText title = screen.findViewById(R.id.et_title);
		assertEquals(c.getName(), title.getText().toString());
		// With real text measuring at 360dp width, the whole name's width must fit inside the
		// field's width less its total left and right padding.
		assertTrue("whole name shown", title.getPaint().measureText(c.getName())
				<= title.getWidth() - title.getTotalPaddingLeft() - title.getTotalPaddingRight());
		assertEquals("12", shown());
		// A new counter has colour style 9, and the root, title bar and title field all use the
		// matching _9 drawables.
		assertEquals(9, c.getColorStyle());
		assertEquals(R.drawable.clv0_slt_row_bg_9, background(R.id.ll_root));
		assertEquals(R.drawable.clv0_list_row_title_9, background(R.id.ll_titlebar));
		assertEquals(R.drawable.selector_item_edittext_bg_9, background(R.id.et_title));
	}

	@Test
	public void plusMinusButtonsAndVolumeKeysCountAndRecord() {
		long created = stored().lastTime;
		// Advances the clock one second so the lastTime written by a later count can be strictly
		// greater than the creation time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		click(R.id.btn_locker_minus);	// a new counter starts with minus locked
		click(R.id.btn_plus_one);
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("1", shown());	// counted on key up only
		key(screen, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		click(R.id.btn_minus_one);
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(screen, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Trace: plus button +1, volume up +1 on release, minus button -1, volume down -1, which
		// gives totPlus 2, totMinus -2 and a shown total of 0.
		assertEquals("0", shown());
		TapCounterConfig c = stored();
		assertEquals(2, c.getTotPlus());
		assertEquals(-2, c.getTotMinus());
		assertTrue(c.lastTime > created);
		ArrayList<HistoryRecord> r = records();
		// One record per count, in the order the counts were made.
		assertEquals(4, r.size());
		int[] values = {1, 1, -1, -1};
		for (int i = 0; i < 4; i++) {
			assertEquals(values[i], r.get(i).getValue());
		}
	}

	@Test
	public void lockedDirectionIgnoresButtonAndKey() {
		// Minus is already locked on a new counter, so locking plus leaves both directions locked
		// and both buttons disabled.
		click(R.id.btn_locker_plus);
		assertFalse(screen.findViewById(R.id.btn_plus_one).isEnabled());
		assertFalse(screen.findViewById(R.id.btn_minus_one).isEnabled());
		// Volume keys are still reported as handled while locked, yet add no count, record or
		// total.
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		key(screen, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
		key(screen, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(screen, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
		TapCounterConfig c = stored();
		assertEquals(0, c.getTotPlus());
		assertEquals(0, c.getTotMinus());
		assertEquals(0, records().size());
		assertEquals("0", shown());
	}

	@Test
	public void lockButtonsToggleStoredFlags() {
		// A new counter starts with plus unlocked and minus locked; each lock button flips its
		// stored flag, its drawable and whether its count button is enabled.
		TapCounterConfig c = stored();
		assertFalse(c.isPlusLock());
		assertTrue(c.isMinusLock());
		assertEquals(R.drawable.selector_item_locker_unlocked, background(R.id.btn_locker_plus));
		assertEquals(R.drawable.selector_item_locker_locked, background(R.id.btn_locker_minus));
		assertTrue(screen.findViewById(R.id.btn_plus_one).isEnabled());
		assertFalse(screen.findViewById(R.id.btn_minus_one).isEnabled());

		click(R.id.btn_locker_plus);
		click(R.id.btn_locker_minus);
		c = stored();
		assertTrue(c.isPlusLock());
		assertFalse(c.isMinusLock());
		assertEquals(R.drawable.selector_item_locker_locked, background(R.id.btn_locker_plus));
		assertEquals(R.drawable.selector_item_locker_unlocked, background(R.id.btn_locker_minus));
		assertFalse(screen.findViewById(R.id.btn_plus_one).isEnabled());
		assertTrue(screen.findViewById(R.id.btn_minus_one).isEnabled());

		// A third click on the same lock shows that the toggle also goes back from locked to
		// unlocked.
		click(R.id.btn_locker_plus);
		assertFalse(stored().isPlusLock());
		assertTrue(screen.findViewById(R.id.btn_plus_one).isEnabled());
	}

	/**
	 * Opens the reset dialog and types a value without confirming, leaving the choice of checkbox
	 * and button to the test.
	 */
	private Dialog resetDialog(String value) {
		click(R.id.btn_reset);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.et_reset_value)).setText(value);
		return d;
	}

	@Test
	public void resetSetsBaseAndClearsHistory() {
		click(R.id.btn_plus_one);
		click(R.id.btn_plus_one);
		Dialog d = resetDialog("7");
		// The clear-history box starts ticked; confirming with it ticked sets the base to the
		// typed value, zeroes both totals and deletes every record.
		assertTrue(((CheckBox) d.findViewById(R.id.cb_checkbox_msg)).isChecked());
		d.findViewById(R.id.btn_confirm).performClick();
		assertFalse(d.isShowing());
		TapCounterConfig c = stored();
		assertEquals(7, c.getBaseCount());
		assertEquals(0, c.getTotPlus());
		assertEquals(0, c.getTotMinus());
		assertEquals(0, records().size());
		assertEquals("7", shown());
	}

	@Test
	public void resetUntickedOffsetsAndOtherPaths() {
		// Unlocks minus, then counts +1 three times and -1 once, which gives totPlus 3, totMinus
		// -1 and a net of 2.
		click(R.id.btn_locker_minus);
		click(R.id.btn_plus_one);
		click(R.id.btn_plus_one);
		click(R.id.btn_plus_one);
		click(R.id.btn_minus_one);
		Dialog d = resetDialog("10");
		((CheckBox) d.findViewById(R.id.cb_checkbox_msg)).setChecked(false);
		d.findViewById(R.id.btn_confirm).performClick();
		TapCounterConfig c = stored();
		// With the box unticked, totals and records are kept and the base absorbs the net: 10 - 2
		// = 8, so the screen shows 8 + 3 - 1 = 10.
		assertEquals(8, c.getBaseCount());
		assertEquals(3, c.getTotPlus());
		assertEquals(-1, c.getTotMinus());
		assertEquals(4, records().size());
		assertEquals("10", shown());

		// Cancel changes nothing.
		d = resetDialog("5");
		d.findViewById(R.id.btn_cancel).performClick();
		assertFalse(d.isShowing());
		assertEquals(8, stored().getBaseCount());
		assertEquals("10", shown());

		// Only whole numbers 0..1000000 get in; what is not a number resets to 0.
		d = resetDialog("1000000");
		EditText field = d.findViewById(R.id.et_reset_value);
		assertEquals("1000000", field.getText().toString());
		// Each rejected value replaces the accepted text, and the field's filter leaves it empty
		// rather than keeping the earlier "1000000".
		for (String bad : new String[] {"1000001", "-1", "abc", "1.5"}) {
			field.setText(bad);
			assertEquals("", field.getText().toString());
		}
		// Confirming an empty field in a fresh dialog, whose box is ticked again, stores a base of
		// 0 and clears totals and history.
		d.findViewById(R.id.btn_confirm).performClick();
		c = stored();
		assertEquals(0, c.getBaseCount());
		assertEquals(0, c.getTotPlus());
		assertEquals(0, records().size());
		assertEquals("0", shown());
	}

	/**
	 * Clicks the indicator button on the given screen, idles, and returns the AlertDialog that was
	 * opened last.
	 */
	private AlertDialog indicatorDialog(SingleMgrActivity a) {
		a.findViewById(R.id.btn_indicate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void countIndicatorIsStoredReloadedAndFires() {
		String title = screen.getString(R.string.IndiDLG_indicateCount);
		Button label = screen.findViewById(R.id.btn_indicate);
		// While the indicator is off, the button shows the title followed by the disabled text in
		// parentheses; the dialog proposes 100.
		assertEquals(title + "\n(" + screen.getString(R.string.IndiDLG_disable) + ")", label.getText().toString());
		AlertDialog d = indicatorDialog(screen);
		assertEquals("100", ((EditText) d.findViewById(R.id.et_countValue)).getText().toString());
		((CheckBox) d.findViewById(R.id.cb_enable)).setChecked(true);
		((EditText) d.findViewById(R.id.et_countValue)).setText("2");
		((CheckBox) d.findViewById(R.id.cb_enableSound)).setChecked(true);
		// The positive button stores enabled, a count of 2, sound on and vibration off, and the
		// button label changes to show "(2)".
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		CountIndicatorSettings s = stored().getIndicator();
		assertTrue(s.enabled);
		assertEquals(2, s.countValue);
		assertTrue(s.enableSound);
		assertFalse(s.enableVibrator);
		assertEquals(title + "\n(2)", label.getText().toString());

		// Reopening shows that both the label and the dialog's fields are loaded from the stored
		// indicator.
		screen = open();
		label = screen.findViewById(R.id.btn_indicate);
		assertEquals(title + "\n(2)", label.getText().toString());
		d = indicatorDialog(screen);
		assertTrue(((CheckBox) d.findViewById(R.id.cb_enable)).isChecked());
		assertEquals("2", ((EditText) d.findViewById(R.id.et_countValue)).getText().toString());
		assertTrue(((CheckBox) d.findViewById(R.id.cb_enableSound)).isChecked());
		assertFalse(((CheckBox) d.findViewById(R.id.cb_enableVibrator)).isChecked());
		((CheckBox) d.findViewById(R.id.cb_enableVibrator)).setChecked(true);
		// Ticking vibration and then pressing the negative button stores nothing.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(stored().getIndicator().enableVibrator);

		click(R.id.btn_plus_one);
		// After the first +1 the total is 1, and the latest dialog is recorded so a new one can be
		// detected.
		Dialog before = ShadowDialog.getLatestDialog();
		click(R.id.btn_plus_one);
		Dialog reached = ShadowDialog.getLatestDialog();
		// The second +1 brings the total to 2, equal to the indicator value, so a new dialog shows
		// a message naming the counter and ending " 2.".
		assertTrue(reached != before && reached.isShowing());
		String msg = ((TextView) reached.findViewById(R.id.tv_message)).getText().toString();
		assertTrue(msg, msg.contains(stored().getName()) && msg.endsWith(" 2."));
		reached.findViewById(R.id.btn_ok).performClick();
		assertFalse(reached.isShowing());
		click(R.id.btn_plus_one);	// only an equal total shows it
		// At a total of 3 the latest dialog is still the dismissed one, so no further dialog was
		// opened.
		assertTrue(ShadowDialog.getLatestDialog() == reached);
	}

	@Test
	public void titleIsSavedByDoneEnterAndBack() {
		// Each of the three paths, IME done, Enter, and Back delivered before the IME, writes the
		// edited text to storage as the name.
		EditTextWithBackKey title = screen.findViewById(R.id.et_title);
		click(R.id.btn_edit_title);
		assertTrue(title.hasFocus());
		title.setText("First:/name");	// FileNameInputFilter keeps : and / out
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Firstname", stored().getName());

		click(R.id.btn_edit_title);
		title.setText("Second");
		title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Second", stored().getName());

		click(R.id.btn_edit_title);
		title.setText("Third");
		title.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		title.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Advances the main looper 10 ms so that work the Back handling posts in that window has
		// run before the name is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals("Third", stored().getName());
	}

	@Test
	public void colourCirclePicksStyle() {
		click(R.id.btn_color_circle);
		Dialog d = ShadowDialog.getLatestDialog();
		GridView grid = d.findViewById(R.id.gv_color_style);
		// Lets the dialog's grid settle for 300 ms before its adapter and selection are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(16, grid.getAdapter().getCount());
		// There are 16 styles, and the current style 9 is preselected; clicking position 3 closes
		// the dialog, stores 3 and swaps all three backgrounds.
		assertEquals(9, grid.getSelectedItemPosition());
		grid.performItemClick(grid.getChildAt(3), 3, 3);
		assertFalse(d.isShowing());
		assertEquals(3, stored().getColorStyle());
		assertEquals(R.drawable.clv0_slt_row_bg_3, background(R.id.ll_root));
		assertEquals(R.drawable.clv0_list_row_title_3, background(R.id.ll_titlebar));
		assertEquals(R.drawable.selector_item_edittext_bg_3, background(R.id.et_title));
	}

	/**
	 * setProgress alone does not call onStopTrackingTouch, so the listener is called directly, as
	 * if a finger lifted at that step.
	 */
	private void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void settingsPanelSoundAndVibrator() {
		TapCounterConfig c = stored();
		assertTrue(c.isSettingEnable() && c.isSoundEnable() && c.isVibratorEnable());
		assertTrue(screen.findViewById(R.id.btn_vibrator).isEnabled());

		click(R.id.btn_settings);
		assertFalse(stored().isSettingEnable());
		assertFalse(screen.findViewById(R.id.btn_vibrator).isEnabled());
		assertFalse(screen.findViewById(R.id.sb_vibrator).isEnabled());
		click(R.id.btn_settings);
		assertTrue(stored().isSettingEnable());
		assertTrue(screen.findViewById(R.id.btn_vibrator).isEnabled());

		SeekBar sound = screen.findViewById(R.id.sb_sound);
		SeekBar vibrator = screen.findViewById(R.id.sb_vibrator);
		int max = sound.getMax();
		release(sound, max * 2 / 3);
		release(vibrator, 7);
		c = stored();
		// Sound strength is stored as a percentage of the bar, progress * 100 / max with integer
		// division; vibrator step 7 is stored as 70.
		assertEquals(max * 2 / 3 * 100 / max, c.getSoundStrength());
		assertEquals(70, c.getVibratorStrength());

		click(R.id.btn_sound);
		click(R.id.btn_vibrator);
		click(R.id.btn_settings);
		c = stored();
		assertFalse(c.isSoundEnable());
		assertFalse(c.isVibratorEnable());
		assertFalse(c.isSettingEnable());
		assertEquals(R.drawable.selector_item_s_sound_disable, background(R.id.btn_sound));
		assertEquals(R.drawable.selector_item_s_vibrator_disable, background(R.id.btn_vibrator));

		// With useSystemVolume set in the shared preferences, a reopened screen keeps sound and
		// vibration off, hides the panel, and restores both bars to their released steps.
		screen.getSharedPreferences("JK.FANTASY_TapCounterMgr_V1.0.0.ini", 0).edit()
				.putBoolean("useSystemVolume", true).commit();
		screen = open();
		assertEquals(R.drawable.selector_item_s_sound_disable, background(R.id.btn_sound));
		assertEquals(R.drawable.selector_item_s_vibrator_disable, background(R.id.btn_vibrator));
		assertFalse(screen.findViewById(R.id.btn_vibrator).isEnabled());
		assertEquals(0f, screen.findViewById(R.id.ll_rectangle).getAlpha(), 0f);	// panel hidden
		assertEquals(max * 2 / 3, ((SeekBar) screen.findViewById(R.id.sb_sound)).getProgress());	// the released step
		assertEquals(7, ((SeekBar) screen.findViewById(R.id.sb_vibrator)).getProgress());

		View question = screen.findViewById(R.id.btn_sound_question);
		assertEquals(View.VISIBLE, question.getVisibility());
		// The visible question button explains the system music volume setting in an alert dialog.
		click(R.id.btn_sound_question);
		assertEquals(screen.getString(R.string.dialog_sound_question_mark_message_by_use_system_music_volume),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void menuOpensBothHistoryScreens() {
		// Items and the screens they should start are paired by index; both starts must carry the
		// same counter id.
		int[] items = {R.id.history_list, R.id.history_analysis};
		Class<?>[] screens = {History0Activity.class, History1Activity.class};
		for (int i = 0; i < 2; i++) {
			click(R.id.row_popupMenu);
			PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
			menu.getMenu().performIdentifierAction(items[i], 0);
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(id, started.getStringExtra("id"));
		}
		// Exactly two activities were started, one per menu item.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
