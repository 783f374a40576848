/*
 * Tests of MainActivity's main list that act only through its views, popup menus and dialogs, then
 * read the outcome from CounterDbHelper (counters in listPos order), TagDatabase (favourite rows
 * in favIndex order, each with comma-separated counter ids and an alias) and the preferences file.
 * Each test begins with start(n), and restart() builds a new activity over the same stored data to
 * check what is kept. Dialogs and menus are taken as the latest ones shown, and idle() lets posted
 * work finish before anything is read.
 */
package com.calletor.tmgr.tapcountermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

/** Favourites, delete, change order, list style and settings on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Replaced, together with activity, by every start(), so views taken before a restart() belong
	 * to the destroyed activity.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/**
	 * Runs the tasks waiting on the main looper, so that what the activity posted, such as a
	 * request picked from a menu or a list refresh, has run before a helper reads the screen.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Starts the app and makes n counters with New, coming back to the list after each.
	private void start(int n) {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		for (int i = 0; i < n; i++) {
			activity.findViewById(R.id.btn_new).performClick();
			controller.pause().resume();
		}
		idle();
	}

	// Stops the paused screen and starts the app again.
	private void restart() {
		controller.stop().destroy();
		start(0);
	}

	/**
	 * Index i is the counter at list position i of the All view, so index 0 is the top row.
	 */
	private ArrayList<TapCounterConfig> counters() {
		return new CounterDbHelper(activity).queryCounters("listPos ASC");
	}

	private String id(int listPos) {
		return "" + counters().get(listPos).getId();
	}

	/**
	 * favourite counts from 1, as in the menu: favourite 1 is the first row in favIndex order.
	 */
	private String tags(int favourite) {
		return new TagDatabase(activity).queryItems("favIndex ASC").get(favourite - 1).getTagIds();
	}

	/**
	 * Writes a favourite's ids straight into the table, updating only its clv0IdTags column, so a
	 * test can set favourites up without going through the dialogs.
	 */
	private void setTags(int favourite, String ids) {
		TagDatabase db = new TagDatabase(activity);
		TapCounterRecord record = db.queryItems("favIndex ASC").get(favourite - 1);
		record.setTagIds(ids);
		db.updateItem(new String[] {"clv0IdTags"}, record);
	}

	private ListView list() {
		return activity.findViewById(R.id.clv0_ListView);
	}

	private View row(int position) {
		idle();
		return list().getChildAt(position);
	}

	// Opens the row's menu, picks an item and lets the posted request run.
	private AlertDialog rowMenu(int position, int itemId) {
		row(position).findViewById(R.id.row_popupMenu).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
		idle();
		// The latest alert dialog shown, which is the one the item opened only when the item opens
		// one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Menu favouriteMenu() {
		activity.findViewById(R.id.btn_choice_favorite).performClick();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	private void pickFavourite(int itemId) {
		favouriteMenu().performIdentifierAction(itemId, 0);
		idle();
	}

	/**
	 * Each click toggles one row of the dialog's multi-choice list, with i as both position and
	 * id; with no items the call only lets the list lay out, so its check marks can be read.
	 */
	private void tick(AlertDialog dialog, int... items) {
		idle();
		ListView listView = dialog.getListView();
		for (int i : items) {
			listView.performItemClick(listView.getChildAt(i), i, i);
		}
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * items are zero-based rows of the favourites dialog, row k being favourite k+1:
	 * addToFavourites(1, 0, 2) puts the counter on row 1 into favourites 1 and 3.
	 */
	private void addToFavourites(int position, int... items) {
		AlertDialog dialog = rowMenu(position, R.id.add_to_favorite);
		tick(dialog, items);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	// Drags a row of the change-order list by its handle onto another row.
	private Dialog dragInOrderDialog(int from, int to) {
		activity.findViewById(R.id.btn_change_order).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView listView = dialog.findViewById(R.id.lv_change_order);
		View row = listView.getChildAt(from);
		// x is 5 pixels inside the handle's left edge, taken as the row's left plus the handle's
		// left within the row; each y is 5 pixels below a row's top, so the point falls on that
		// row.
		float x = row.getLeft() + row.findViewById(R.id.handler).getLeft() + 5;
		touch(listView, MotionEvent.ACTION_DOWN, x, row.getTop() + 5);
		// MOVE and UP both land on row to, making it the drop position: with rows a, b, c,
		// dragging 0 onto 2 gives b, c, a.
		touch(listView, MotionEvent.ACTION_MOVE, x, listView.getChildAt(to).getTop() + 5);
		touch(listView, MotionEvent.ACTION_UP, x, listView.getChildAt(to).getTop() + 5);
		return dialog;
	}

	// Touches a seek bar at the given fraction of its track and lets go.
	private void seek(SeekBar bar, float fraction) {
		// The track is the width less both paddings, so fraction 0 is its left end and 1 its right
		// end; on 15 steps, 0.67 lands just past step 10.
		float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("JK.FANTASY_TapCounterMgr_V1.0.0.ini", 0);
	}

	/**
	 * Reopening the dialog must show the stored membership as check marks, and unticking one mark
	 * takes the counter out of that favourite only.
	 */
	@Test
	public void addToFavouriteTicksMembershipAndStoresChangedTags() {
		start(2);
		String newer = id(0), older = id(1);

		addToFavourites(1, 0, 2);
		assertEquals(older, tags(1));
		assertEquals("", tags(2));
		assertEquals(older, tags(3));
		// The newer counter goes ahead of the older one already in favourite 1.
		addToFavourites(0, 0);
		assertEquals(newer + "," + older, tags(1));

		AlertDialog dialog = rowMenu(1, R.id.add_to_favorite);
		tick(dialog);
		assertTrue(dialog.getListView().isItemChecked(0));
		assertFalse(dialog.getListView().isItemChecked(1));
		assertTrue(dialog.getListView().isItemChecked(2));
		tick(dialog, 2);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(newer + "," + older, tags(1));
		assertEquals("", tags(3));
	}

	/**
	 * Cancel must change nothing; OK removes middle from the counter table and from favourites 1
	 * and 2, and moves bottom up from listPos 2 to 1, so no gap is left.
	 */
	@Test
	public void deleteInAllRemovesCounterClosesGapAndDropsItsTags() {
		start(3);
		String top = id(0), middle = id(1), bottom = id(2);
		addToFavourites(1, 0, 1);
		addToFavourites(0, 0);

		press(rowMenu(1, R.id.delete), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, counters().size());
		assertEquals(top + "," + middle, tags(1));

		press(rowMenu(1, R.id.delete), AlertDialog.BUTTON_POSITIVE);
		ArrayList<TapCounterConfig> left = counters();
		assertEquals(2, left.size());
		assertEquals(top, "" + left.get(0).getId());
		assertEquals(bottom, "" + left.get(1).getId());
		assertEquals(1, left.get(1).getListPos());
		assertEquals(top, tags(1));
		assertEquals("", tags(2));
		assertEquals(2, list().getAdapter().getCount());
	}

	/**
	 * In a favourite, a plain delete only takes the counter out of it; ticking the dialog's first
	 * row as well deletes the counter, and its id in every favourite.
	 */
	@Test
	public void deleteInFavouriteRemovesOnlyTheTagUnlessAlsoDeleteAllIsTicked() {
		start(3);
		String top = id(0), middle = id(1);
		setTags(1, top + "," + middle);
		setTags(2, middle);
		pickFavourite(R.id.favorite_1);

		press(rowMenu(0, R.id.delete), AlertDialog.BUTTON_POSITIVE);
		assertEquals(middle, tags(1));
		assertEquals(3, counters().size());

		// Row 0 is now middle, the only counter left in favourite 1; deleting it empties
		// favourites 1 and 2 but leaves top first in All.
		AlertDialog dialog = rowMenu(0, R.id.delete);
		tick(dialog, 0);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("", tags(1));
		assertEquals("", tags(2));
		assertEquals(2, counters().size());
		assertEquals(top, id(0));
		assertEquals(0, list().getAdapter().getCount());
	}

	@Test
	public void favouriteMenuShowsTagOrderDropsGoneTagsAndRenamesAlias() {
		start(2);
		String newer = id(0), older = id(1);
		// 999 is dropped because no counter has that id: showing favourite 2 leaves it out and
		// rewrites the stored ids without it, keeping their stored order, older first, which is
		// not the All order.
		setTags(2, older + ",999," + newer);

		Menu menu = favouriteMenu();
		assertEquals("All counters", menu.findItem(R.id.favorite_all).getTitle().toString());
		assertEquals("2   [ Tap2 ]", menu.findItem(R.id.favorite_2).getTitle().toString());
		menu.performIdentifierAction(R.id.favorite_2, 0);
		idle();
		assertEquals(2, list().getAdapter().getCount());
		assertEquals(older, "" + ((TapCounterConfig) list().getAdapter().getItem(0)).getId());
		assertEquals(newer, "" + ((TapCounterConfig) list().getAdapter().getItem(1)).getId());
		assertEquals(older + "," + newer, tags(2));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_favorite_bar).getVisibility());
		assertEquals("2", ((TextView) activity.findViewById(R.id.tv_favorite_index)).getText().toString());
		EditTextWithBackKey alias = activity.findViewById(R.id.et_favorite_aliasName);
		assertEquals("Tap2", alias.getText().toString());

		activity.findViewById(R.id.btn_favorite_changeAliasName).performClick();
		// The field drops the characters :, ?, < and > as they are typed, hence MyFav1.
		alias.setText("My:Fav?<1>");
		assertEquals("MyFav1", alias.getText().toString());
		// The alias is saved three ways, each checked in the table: the Done action, an Enter key
		// press and a Back key release seen before the keyboard.
		alias.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("MyFav1", new TagDatabase(activity).queryItems("favIndex ASC").get(1).getAliasName());
		alias.setText("Enter");
		alias.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Enter", new TagDatabase(activity).queryItems("favIndex ASC").get(1).getAliasName());
		alias.setText("Back");
		alias.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("Back", new TagDatabase(activity).queryItems("favIndex ASC").get(1).getAliasName());
		assertEquals("2   [ Back ]", favouriteMenu().findItem(R.id.favorite_2).getTitle().toString());

		controller.pause();
		assertEquals(2, prefs().getInt("selectFavorite", 0));
		controller.resume();
		pickFavourite(R.id.favorite_all);
		assertEquals(2, list().getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_favorite_bar).getVisibility());
	}

	/**
	 * Dragging top onto the last row and pressing Change writes listPos 0, 1 and 2 for middle,
	 * bottom and top, and closes the dialog.
	 */
	@Test
	public void changeOrderDragWritesListPosInTheNewOrder() {
		start(3);
		String top = id(0), middle = id(1), bottom = id(2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_change_order).getVisibility());

		Dialog dialog = dragInOrderDialog(0, 2);
		dialog.findViewById(R.id.btn_change).performClick();
		idle();
		assertEquals(middle, id(0));
		assertEquals(bottom, id(1));
		assertEquals(top, id(2));
		assertEquals(2, counters().get(2).getListPos());
		assertEquals(top, "" + ((TapCounterConfig) list().getAdapter().getItem(2)).getId());
		assertFalse(dialog.isShowing());
	}

	/**
	 * The change-order button is INVISIBLE in the empty favourite 2. In favourite 1, Cancel after
	 * a drag keeps the stored order, while Change rewrites only that favourite's id order and
	 * leaves listPos alone.
	 */
	@Test
	public void changeOrderInFavouriteRewritesTagsOnlyAndCancelKeepsAll() {
		start(3);
		String top = id(0), bottom = id(2);
		setTags(1, top + "," + bottom);
		pickFavourite(R.id.favorite_2);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_change_order).getVisibility());
		pickFavourite(R.id.favorite_1);

		dragInOrderDialog(1, 0).findViewById(R.id.btn_cancel).performClick();
		assertEquals(top + "," + bottom, tags(1));

		dragInOrderDialog(1, 0).findViewById(R.id.btn_change).performClick();
		assertEquals(bottom + "," + top, tags(1));
		assertEquals(top, id(0));
		assertEquals(bottom, id(2));
	}

	@Test
	public void listStyleRebuildsRowsAndKeepsViewMode() {
		start(1);
		// Text sizes set in sp come back in pixels, the sp value times scaledDensity, so 24 and 36
		// are compared as pixels with a small tolerance.
		float sp = activity.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(24 * sp, ((TextView) row(0).findViewById(R.id.row_totCount)).getTextSize(), 0.01);

		activity.findViewById(R.id.btn_list_style).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		tick(dialog, 1);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals(36 * sp, ((TextView) row(0).findViewById(R.id.row_totCount)).getTextSize(), 0.01);
		controller.pause();
		assertEquals(1, prefs().getInt("viewMode", 0));

		restart();
		assertEquals(36 * sp, ((TextView) row(0).findViewById(R.id.row_totCount)).getTextSize(), 0.01);
		// OK with the shown choice left as it is keeps the big rows.
		activity.findViewById(R.id.btn_list_style).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(36 * sp, ((TextView) row(0).findViewById(R.id.row_totCount)).getTextSize(), 0.01);
	}

	/**
	 * Nine favourite rows exist once the app has started; onUpgrade from 1 to 2 leaves each table
	 * empty and adds none back. A counter's record table is named tc_tbl_ followed by its id.
	 */
	@Test
	public void upgradeHooksRecreateTheFavouriteAndRecordTables() {
		start(1);
		TagDatabase tags = new TagDatabase(activity);
		assertEquals(9, tags.queryItems("favIndex ASC").size());
		tags.onUpgrade(tags.getWritableDatabase(), 1, 2);
		assertEquals(0, tags.queryItems("favIndex ASC").size());
		RecordDbHelper records = new RecordDbHelper(activity, "tc_tbl_" + id(0));
		records.insertRecord(new HistoryRecord());
		records.onUpgrade(records.getWritableDatabase(), 1, 2);
		assertEquals(0, records.loadRecords("time DESC").size());
	}

	/**
	 * Dialog settings reach the preferences as booleans and percentages, and after a restart the
	 * percentages must turn back into the same bar steps.
	 */
	@Test
	public void settingsAreSavedAsPercentagesAndComeBack() {
		start(0);
		activity.findViewById(R.id.btn_settings).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		CheckBox systemVolume = dialog.findViewById(R.id.cb_use_system_volume);
		SeekBar sound = dialog.findViewById(R.id.sb_sound);
		SeekBar vibrator = dialog.findViewById(R.id.sb_vibrator);
		assertTrue(systemVolume.isChecked());
		assertFalse(sound.isEnabled());

		dialog.findViewById(R.id.btn_sound_question).performClick();
		assertEquals(activity.getString(R.string.dialog_sound_question_mark_message_by_use_system_music_volume),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		systemVolume.performClick();
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_sound_question).getVisibility());
		seek(sound, 0.67f);	// step 10 of 15
		seek(vibrator, 0.3f);
		// Each of these buttons turns its sound or vibration off, which also disables its bar.
		dialog.findViewById(R.id.btn_sound).performClick();
		dialog.findViewById(R.id.btn_vibrator).performClick();
		assertFalse(sound.isEnabled());
		assertFalse(vibrator.isEnabled());
		GridView grid = dialog.findViewById(R.id.gv_color_style);
		// Picks colour style 5; cancelling the dialog still keeps every setting, and a counter
		// made next takes style 5.
		grid.performItemClick(grid.getChildAt(5), 5, 5);
		dialog.cancel();

		activity.findViewById(R.id.btn_new).performClick();
		assertEquals(5, new CounterDbHelper(activity).findCounter(null).getColorStyle());
		controller.pause();
		SharedPreferences prefs = prefs();
		assertFalse(prefs.getBoolean("useSystemVolume", true));
		assertFalse(prefs.getBoolean("soundEnable", true));
		// 10 of 15 steps is 66.67 percent, stored cut down to 66; the vibrator's step 3 is stored
		// as 30.
		assertEquals(66, prefs.getInt("soundStrength", 0));
		assertFalse(prefs.getBoolean("vibratorEnable", true));
		assertEquals(30, prefs.getInt("vibratorStrength", 0));
		assertEquals(5, prefs.getInt("colorInfo", 0));

		restart();
		activity.findViewById(R.id.btn_settings).performClick();
		idle();
		dialog = ShadowDialog.getLatestDialog();
		assertFalse(((CheckBox) dialog.findViewById(R.id.cb_use_system_volume)).isChecked());
		// 66 percent of 15 steps is 9.9; showing step 10 means the stored percent is rounded back
		// to a step, not cut down.
		assertEquals(10, ((SeekBar) dialog.findViewById(R.id.sb_sound)).getProgress());	// the same step, not 9
		assertEquals(3, ((SeekBar) dialog.findViewById(R.id.sb_vibrator)).getProgress());
		assertFalse(dialog.findViewById(R.id.sb_vibrator).isEnabled());

		// Touching a bar without moving it keeps the shown step.
		dialog.findViewById(R.id.btn_sound).performClick();
		// The restart brings both bars back disabled; this click and the sound one just before it
		// come ahead of the touches, which a disabled bar ignores.
		dialog.findViewById(R.id.btn_vibrator).performClick();
		seek(dialog.findViewById(R.id.sb_sound), 0.67f);
		seek(dialog.findViewById(R.id.sb_vibrator), 0.3f);
		controller.pause();
		assertEquals(66, prefs().getInt("soundStrength", 0));
		assertEquals(30, prefs().getInt("vibratorStrength", 0));
	}
}
