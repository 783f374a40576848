/*
 * Starts MainActivity on an empty install and checks the seeded data, along with what New writes
 * to the databases and starts. Counters are read back through CounterDbHelper and straight from
 * the records database, so the test sees stored state and not only the list.
 */
package com.calletor.tmgr.tapcountermgr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** The launcher start on a fresh install, and New. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * The 320 dp width is the narrow case that every top-bar button must fit on one line.
	 */
	@Test
	@Config(qualifiers = "w320dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)	// real text measuring, for the top bar's line breaks
	public void freshStartSeedsFavouritesAndNewCreatesCounters() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		int[] topBar = {R.id.btn_app_icon, R.id.btn_settings, R.id.btn_choice_favorite, R.id.btn_change_order,
				R.id.btn_list_style, R.id.btn_new};
		for (int id : topBar) {
			Button label = activity.findViewById(id);
			assertEquals(label.getText() + " on one line", 1, label.getLineCount());
		}
		String prefix = activity.getString(R.string.ItemNamePrifix);

		// A fresh database already holds nine favourites, Tap1 to Tap9 in favIndex order, while
		// the counter list is empty.
		ArrayList<TapCounterRecord> favourites = new TagDatabase(activity).queryItems("favIndex ASC");
		assertEquals(9, favourites.size());
		for (int i = 0; i < 9; i++) {
			assertEquals("Tap" + (i + 1), favourites.get(i).getAliasName());
		}
		ListView list = activity.findViewById(R.id.clv0_ListView);
		assertEquals(0, list.getAdapter().getCount());

		activity.findViewById(R.id.btn_new).performClick();
		// findCounter(null) is called while exactly one counter exists; that counter has colour
		// style 9 and the name suffix 0.
		TapCounterConfig first = new CounterDbHelper(activity).findCounter(null);
		assertEquals(prefix + " - 0", first.getName());
		assertEquals(9, first.getColorStyle());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SingleMgrActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("" + first.getId(), started.getStringExtra("id"));
		// New also creates the counter's own record table, tc_tbl_ plus its id, with no rows yet.
		SQLiteDatabase records = activity.openOrCreateDatabase("db-g-a", 0, null);
		Cursor cursor = records.rawQuery("select count(*) from tc_tbl_" + first.getId(), null);
		cursor.moveToFirst();
		assertEquals(0, cursor.getInt(0));
		cursor.close();

		// Pause and resume around the second New make the list reload. The newer counter takes
		// listPos 0 and the first moves to 1, and the adapter shows the same order.
		controller.pause().resume();
		activity.findViewById(R.id.btn_new).performClick();
		controller.pause().resume();
		ArrayList<TapCounterConfig> counters = new CounterDbHelper(activity).queryCounters("listPos ASC");
		assertEquals(prefix + " - 1", counters.get(0).getName());
		assertEquals(0, counters.get(0).getListPos());
		assertEquals(prefix + " - 0", counters.get(1).getName());
		assertEquals(1, counters.get(1).getListPos());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(counters.get(0).getId(), ((TapCounterConfig) list.getAdapter().getItem(0)).getId());
	}
}
