/*
 * Tests one counter row on the main list: the add, lock, colour and note controls and the row's
 * popup menu. Counters are made with New, the main screen reloads on pause and resume, and results
 * are read from the row views and straight from CounterDbHelper, ordered by listPos. Row views are
 * fetched by child index after the main looper is idled, so they reflect pending updates.
 */
package com.calletor.tmgr.tapcountermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;

/** The buttons and the menu of one counter row on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CounterRowTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/** Starts the app and makes n counters with New, coming back each time. */
	private void start(int n) {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		for (int i = 0; i < n; i++) {
			activity.findViewById(R.id.btn_new).performClick();
			// Resuming reloads the list from the database before the next New. The started
			// counter-screen intents are cleared at the end, so tests see only their own.
			controller.pause().resume();
		}
		shadowOf(activity).clearNextStartedActivities();
	}

	private View row(int i) {
		// getChildAt counts visible children, which matches list position here because the few
		// rows start at the top of an unscrolled list.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(R.id.clv0_ListView);
		return list.getChildAt(i);
	}

	private void click(int position, int id) {
		row(position).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int position, int itemId) {
		click(position, R.id.row_popupMenu);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TapCounterConfig stored(int listPos) {
		return new CounterDbHelper(activity).queryCounters("listPos ASC").get(listPos);
	}

	/**
	 * Reads the drawable resource a background was created from, to tell the lock and colour
	 * states apart.
	 */
	private static int resId(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void addOneCountsAndShowsReachedDialogAtIndicator() {
		start(1);
		TapCounterConfig counter = stored(0);
		// An indicator at count 2 is stored in the extra0s column; pause and resume reload it into
		// the row.
		CountIndicatorSettings settings = new CountIndicatorSettings();
		settings.enabled = true;
		settings.countValue = 2;
		counter.setIndicator(settings);
		new CounterDbHelper(activity).updateFields(new String[] {"extra0s"}, counter);
		controller.pause().resume();

		long before = System.currentTimeMillis();
		// The first tap stores a total of 1 and a last time no earlier than just before the tap.
		// It stays below the indicator, so no dialog appears.
		click(0, R.id.row_addOne);
		assertEquals("1", ((TextView) row(0).findViewById(R.id.row_totCount)).getText().toString());
		assertEquals(1, stored(0).getTotPlus());
		assertTrue(stored(0).lastTime >= before);
		assertNull(ShadowDialog.getLatestDialog());

		click(0, R.id.row_addOne);
		assertEquals("2", ((TextView) row(0).findViewById(R.id.row_totCount)).getText().toString());
		assertEquals(2, stored(0).getTotPlus());
		// Each tap adds a row with value 1 to the counter's own table in db-g-a. The second tap
		// reaches 2 and shows the reached dialog naming that count.
		SQLiteDatabase records = activity.openOrCreateDatabase("db-g-a", 0, null);
		Cursor cursor = records.rawQuery("select value from tc_tbl_" + counter.getId(), null);
		assertEquals(2, cursor.getCount());
		while (cursor.moveToNext()) {
			assertEquals(1, cursor.getInt(0));
		}
		cursor.close();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(R.id.tv_message)).getText().toString().contains("2"));
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void lockDisablesAddOneAndStaysAfterRestart() {
		start(1);
		// The lock is stored with the counter, so the disabled add button and the locked icon come
		// back after a full restart.
		click(0, R.id.row_addLock);
		assertTrue(stored(0).isAddLock());
		assertFalse(row(0).findViewById(R.id.row_addOne).isEnabled());
		assertEquals(R.drawable.selector_item_locker_locked, resId(row(0).findViewById(R.id.row_addLock)));

		controller.pause().stop().destroy();
		// start(0) builds a new activity without adding counters and reuses the stored one.
		start(0);
		assertFalse(row(0).findViewById(R.id.row_addOne).isEnabled());
		assertEquals(R.drawable.selector_item_locker_locked, resId(row(0).findViewById(R.id.row_addLock)));
		click(0, R.id.row_addLock);
		assertFalse(stored(0).isAddLock());
		assertTrue(row(0).findViewById(R.id.row_addOne).isEnabled());
		assertEquals(R.drawable.selector_item_locker_unlocked, resId(row(0).findViewById(R.id.row_addLock)));
	}

	@Test
	public void colourGridSelectsCurrentStyleAndStoresPick() {
		start(1);
		click(0, R.id.row_color_circle);
		// The colour dialog is read only after 250 ms of looper time has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView grid = dialog.findViewById(R.id.gv_color_style);
		assertEquals(16, grid.getAdapter().getCount());
		// The grid offers 16 styles and preselects the counter's current one.
		assertEquals(stored(0).getColorStyle(), grid.getSelectedItemPosition());

		// Picking position 4 closes the dialog at once, stores style 4 and switches the row and
		// title bar to the _4 drawables.
		grid.performItemClick(null, 4, 4);
		assertFalse(dialog.isShowing());
		assertEquals(4, stored(0).getColorStyle());
		assertEquals(R.drawable.clv0_slt_row_bg_4, resId(row(0).findViewById(R.id.row_root)));
		assertEquals(R.drawable.clv0_list_row_title_4, resId(row(0).findViewById(R.id.row_titlebar)));
	}

	@Test
	public void noteSavesTrimmedTextClearsAndCancels() {
		start(1);
		View container = row(0).findViewById(R.id.row_noteInfoContainer);
		assertEquals(View.GONE, container.getVisibility());
		menu(0, R.id.edit_note);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_noteInfo)).setText("  buy milk ");
		// Leading and trailing spaces are trimmed on save, and a non-empty note makes the note
		// area visible.
		dialog.findViewById(R.id.btn_save).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("buy milk", stored(0).getNoteInfo());
		container = row(0).findViewById(R.id.row_noteInfoContainer);
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals("buy milk", ((TextView) row(0).findViewById(R.id.row_noteInfo)).getText().toString());

		click(0, R.id.row_noteInfoContainer);
		dialog = ShadowDialog.getLatestDialog();
		EditText edit = dialog.findViewById(R.id.et_noteInfo);
		assertEquals("buy milk", edit.getText().toString());
		// Clear only empties the field; cancel then closes without saving, so the stored note is
		// unchanged.
		dialog.findViewById(R.id.btn_clear).performClick();
		assertEquals("", edit.getText().toString());
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("buy milk", stored(0).getNoteInfo());

		click(0, R.id.row_noteInfoContainer);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_noteInfo)).setText("   ");
		// A note of only spaces is stored as null, which hides the note area again.
		dialog.findViewById(R.id.btn_save).performClick();
		assertNull(stored(0).getNoteInfo());
		assertEquals(View.GONE, row(0).findViewById(R.id.row_noteInfoContainer).getVisibility());
	}

	private void assertOpened(Class<?> screen, long id) {
		// Each opened screen receives the counter id as a string extra named id.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals("" + id, intent.getStringExtra("id"));
	}

	@Test
	public void rowMenuOpensScreensAndMovesToTop() {
		start(3);
		long[] ids = {stored(0).getId(), stored(1).getId(), stored(2).getId()};
		// A tap on the row body and the single-mode item both open SingleMgrActivity; the two
		// history items open History0Activity and History1Activity.
		row(1).findViewById(R.id.row_root).performClick();
		assertOpened(SingleMgrActivity.class, ids[1]);
		menu(1, R.id.single_mode);
		assertOpened(SingleMgrActivity.class, ids[1]);
		menu(1, R.id.history_list);
		assertOpened(History0Activity.class, ids[1]);
		menu(1, R.id.history_analysis);
		assertOpened(History1Activity.class, ids[1]);

		// Move to top is hidden on the first row and shown on the others.
		click(0, R.id.row_popupMenu);
		assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.move_to_top).isVisible());
		click(2, R.id.row_popupMenu);
		assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.move_to_top).isVisible());
		menu(2, R.id.move_to_top);
		// Moving the third counter up gives the order ids 2, 0, 1, with listPos renumbered 0 to 2,
		// and the list adapter follows.
		long[] order = {ids[2], ids[0], ids[1]};
		for (int i = 0; i < 3; i++) {
			assertEquals(order[i], stored(i).getId());
			assertEquals(i, stored(i).getListPos());
		}
		assertEquals(ids[2], ((TapCounterConfig) ((ListView) activity.findViewById(R.id.clv0_ListView))
				.getAdapter().getItem(0)).getId());
	}

	@Test
	public void moveToTopInFavouriteReordersOnlyItsTags() {
		start(3);
		long[] ids = {stored(0).getId(), stored(1).getId(), stored(2).getId()};
		TagDatabase tags = new TagDatabase(activity);
		TapCounterRecord favourite = tags.queryItems("favIndex ASC").get(0);
		// The first favourite lists the counters as ids 2, 0, 1, so once it is chosen, row 2 shows
		// ids[1].
		favourite.setTagIds(ids[2] + "," + ids[0] + "," + ids[1]);
		tags.updateItem(new String[] {"clv0IdTags"}, favourite);
		activity.findViewById(R.id.btn_choice_favorite).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.favorite_1, 0);

		// Moving that row to the top rewrites only the tag string, to ids 1, 2, 0. The counters'
		// own listPos order is untouched, while the shown list now starts with ids[1].
		menu(2, R.id.move_to_top);
		ArrayList<TapCounterRecord> after = new TagDatabase(activity).queryItems("favIndex ASC");
		assertEquals(ids[1] + "," + ids[2] + "," + ids[0], after.get(0).getTagIds());
		assertEquals(ids[0], stored(0).getId());
		assertEquals(ids[1], stored(1).getId());
		assertEquals(ids[1], ((TapCounterConfig) ((ListView) activity.findViewById(R.id.clv0_ListView))
				.getAdapter().getItem(0)).getId());
	}
}
