/*
 * Drives DbInOutActivity through the main menu and checks each store operation against a Drive
 * client whose transport keeps files under a local drive_store folder. Helpers build fresh Drive
 * clients over that folder, so the screen's uploads can be listed and read back on their own.
 * Store results arrive asynchronously, so waitFor polls while idling the main looper. The
 * reload-flag preference and the backup and sync folders are checked to see that no operation
 * leaves anything behind.
 */
package com.calletor.tmgr.tapcountermgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import drivestore.LocalDriveTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The database out/in screen on the cloud-store stand-in, and the start-up roll-back. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/**
	 * Set by startMainWithCounter; io is replaced each time openDbInOut opens a new screen.
	 */
	ActivityController<MainActivity> mainCtl;
	MainActivity main;
	DbInOutActivity io;

	@Test
	public void openListsAppDataBackupsAndTapSelects() throws Exception {
		startMainWithCounter();
		Drive drive = drive();
		File local = new File(main.getCacheDir(), "content.zip");
		Files.write(local.toPath(), new byte[] {1, 2});
		Map<String, Long> made = new HashMap<>();
		// Two archives go to the app-data space and one to the root, which the screen must not
		// list. Each upload's created time is kept to check the row text.
		for (String name : new String[] {"first.zip", "second.zip", "other.zip"}) {
			com.google.api.services.drive.model.File meta = new com.google.api.services.drive.model.File().setName(name)
				.setMimeType("application/zip")
				.setParents(Collections.singletonList(name.equals("other.zip") ? "root" : "appDataFolder"));
			made.put(name, drive.files().create(meta, new FileContent("application/zip", local)).execute().getCreatedTime().getValue());
		}
		made.remove("other.zip");

		openDbInOut(2);
		ListView list = io.findViewById(R.id.lv_backups);
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// remove() both checks a name and consumes it, so a listed root file or a repeated row
			// fails when the null result is unboxed.
			long created = made.remove(text(row, R.id.tv_filename));
			// kk gives hours 01 to 24 in Android's DateFormat.
			assertEquals(DateFormat.format("yyyy/MM/dd", created).toString(), text(row, R.id.tv_create_date));
			assertEquals(DateFormat.format("kk:mm", created).toString(), text(row, R.id.tv_create_time));
		}
		assertTrue(made.isEmpty());

		select(1);
		assertEquals(1, io.listAdapter.selectedPosition);
		assertEquals(0xff888888, rowColor(list, 1));
		assertEquals(0xff555555, rowColor(list, 0));
	}

	@Test
	public void backUpUploadsZipOfTheDatabasesAndListsIt() throws Exception {
		startMainWithCounter();
		openDbInOut(0);
		// After a backup with one counter, the archive holds the three database files and the sync
		// folder is empty again.
		backUp(1);
		assertEquals(io.getString(R.string.dbio_backup_done), ShadowToast.getTextOfLatestToast());
		String id = io.backups.get(0).getFileId();
		assertTrue(io.backups.get(0).getFileName().matches("TapCounter_.*\\.zip"));
		assertEquals(Collections.singletonList(id), storedIds());

		HashSet<String> entries = new HashSet<>();
		try (ZipInputStream zip = new ZipInputStream(drive().files().get(id).executeMediaAsInputStream())) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				entries.add(e.getName());
			}
		}
		assertEquals(new HashSet<>(Arrays.asList("tc_db_g_a", "db-g-a", "db_g_tag")), entries);
		assertEquals(0, DatabaseFileStore.getSyncDir(io).list().length);
	}

	@Test
	public void restoreReplacesDatabasesAndMainShowsRestoredCounters() throws Exception {
		startMainWithCounter();
		openDbInOut(0);
		backUp(1);
		// Resume lets main pick up changes; a second counter now makes the live data differ from
		// the backup.
		mainCtl.pause().resume();
		newCounter();
		assertEquals(2, counterNames().size());

		openDbInOut(1);
		select(0);
		io.findViewById(R.id.btn_restore).performClick();
		// Right after the click, before the looper is idled, the reload flag is already set and
		// the backup folder holds a copy of tc_db_g_a.
		assertTrue(reloadFlag());
		assertTrue(new File(DatabaseFileStore.getBackupDir(io), "tc_db_g_a").exists());
		waitFor(() -> io.getString(R.string.dbio_restore_done).equals(ShadowToast.getTextOfLatestToast()));

		// When the restore is done, the databases match the backup's single counter, the flag is
		// cleared and the backup folder is empty.
		assertEquals(Collections.singletonList("Counter - 0"), counterNames());
		assertFalse(reloadFlag());
		assertEquals(0, DatabaseFileStore.getBackupDir(io).list().length);
		mainCtl.pause().resume();
		ListView list = main.findViewById(R.id.clv0_ListView);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Counter - 0", ((TapCounterConfig) list.getAdapter().getItem(0)).getName());
	}

	@Test
	public void deleteRemovesTheSelectedBackup() throws Exception {
		startMainWithCounter();
		openDbInOut(0);
		backUp(1);
		backUp(2);
		// The first listed backup is kept and the second is selected for deletion; both the screen
		// list and the store end with only the kept one.
		String kept = io.backups.get(0).getFileId();
		select(1);
		io.findViewById(R.id.btn_delete).performClick();
		waitFor(() -> io.backups.size() == 1);
		assertEquals(io.getString(R.string.dbio_delete_done), ShadowToast.getTextOfLatestToast());
		assertEquals(kept, io.backups.get(0).getFileId());
		assertEquals(Collections.singletonList(kept), storedIds());
	}

	@Test
	public void nothingSelectedOrStoreFailureChangesNothing() throws Exception {
		startMainWithCounter();
		openDbInOut(0);
		backUp(1);
		String selectFirst = io.getString(R.string.dbio_select_first);
		// With nothing selected, restore and delete only show the select-first toast.
		io.findViewById(R.id.btn_restore).performClick();
		assertEquals(selectFirst, ShadowToast.getTextOfLatestToast());
		assertFalse(reloadFlag());
		ShadowToast.reset();
		io.findViewById(R.id.btn_delete).performClick();
		assertEquals(selectFirst, ShadowToast.getTextOfLatestToast());
		assertEquals(1, storedIds().size());

		select(0);
		// A cut-off archive fails to unpack: the restore fails and the live databases stay.
		File zip = new File(store(), io.backups.get(0).getFileId());
		// The store keeps each file under its id inside drive_store, so halving that file damages
		// the archive the restore downloads.
		Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), (int) zip.length() / 2));
		newCounter();
		List<String> live = counterNames();
		assertEquals(2, live.size());
		io.findViewById(R.id.btn_restore).performClick();
		waitFor(() -> io.getString(R.string.dbio_restore_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(live, counterNames());
		assertFalse(reloadFlag());
		assertEquals(0, DatabaseFileStore.getSyncDir(io).list().length);
		ShadowToast.reset();
		// Replacing the store folder with a plain file makes every store call fail, for back up,
		// restore and delete alike.
		for (File f : store().listFiles()) {
			f.delete();
		}
		store().delete();
		assertTrue(store().createNewFile());
		int[] buttons = {R.id.btn_back_up, R.id.btn_restore, R.id.btn_delete};
		int[] messages = {R.string.dbio_backup_failed, R.string.dbio_restore_failed, R.string.dbio_delete_failed};
		for (int i = 0; i < 3; i++) {
			// message is a fresh local on each pass, so the lambda sees the expected failure text
			// for this pass's button.
			String message = io.getString(messages[i]);
			io.findViewById(buttons[i]).performClick();
			waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(live, counterNames());
			assertFalse(reloadFlag());
			assertEquals(0, DatabaseFileStore.getBackupDir(io).list().length);
			assertEquals(0, DatabaseFileStore.getSyncDir(io).list().length);
			assertEquals(1, io.backups.size());
		}
	}

	@Test
	public void startWithReloadFlagRollsBackFromBackupFolder() {
		startMainWithCounter();
		// A copy is placed in the backup folder and the reload flag set by hand, the same state
		// the restore test sees while a restore runs. A new counter then changes the live data.
		DatabaseBackupHelper.backupDatabases(main, DatabaseFileStore.StorageLocation.BACKUP);
		main.getSharedPreferences("JK.Fantasy_ReloadDbBackup.ini", 0).edit()
			.putBoolean("m_is_need_reload_database_backup", true).commit();
		newCounter();
		assertEquals(2, counterNames().size());

		// Starting a new MainActivity with the flag set puts back the backed-up databases, empties
		// the backup folder and clears the flag.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(Collections.singletonList("Counter - 0"), counterNames());
		assertEquals(1, ((ListView) main.findViewById(R.id.clv0_ListView)).getAdapter().getCount());
		assertEquals(0, DatabaseFileStore.getBackupDir(main).list().length);
		assertFalse(reloadFlag());
	}

	/**
	 * Every test starts from one counter named with the suffix 0.
	 */
	void startMainWithCounter() {
		mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
		main = mainCtl.get();
		newCounter();
	}

	/** New starts the counter screen; that intent is taken off the queue. */
	void newCounter() {
		main.findViewById(R.id.btn_new).performClick();
		shadowOf(main).getNextStartedActivity();
	}

	/** The main menu's "database out/in", as a user opens it. */
	void openDbInOut(int rows) throws Exception {
		// The screen is built from the intent main started, and the wait lets its first listing
		// load.
		main.findViewById(R.id.btn_app_icon).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_database_out_in, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DbInOutActivity.class.getName(), intent.getComponent().getClassName());
		io = Robolectric.buildActivity(DbInOutActivity.class, intent).setup().get();
		waitFor(() -> io.backups.size() == rows);
	}

	void backUp(int rows) throws Exception {
		io.findViewById(R.id.btn_back_up).performClick();
		// Waits until the screen's list reaches the given size, which shows that the upload
		// finished and the list reloaded.
		waitFor(() -> io.backups.size() == rows);
	}

	void select(int position) {
		ListView list = io.findViewById(R.id.lv_backups);
		// Clicks through the ListView, so its item-click listener runs as it would for a tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	static int rowColor(ListView list, int position) {
		// Rows are rebuilt through getView and their ColorDrawable background is read, so the
		// colour reflects the adapter's current selection.
		return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	File store() {
		return new File(main.getFilesDir(), "drive_store");
	}

	Drive drive() {
		// Each call builds a new client with no request initializer; all state lives in the
		// drive_store files, so every client sees the same store.
		return new Drive.Builder(new LocalDriveTransport(store()), GsonFactory.getDefaultInstance(), null).build();
	}

	List<String> storedIds() throws Exception {
		List<String> ids = new ArrayList<>();
		// Only the app-data space is listed, the space the screen uploads into.
		for (com.google.api.services.drive.model.File file : drive().files().list().setSpaces("appDataFolder").execute().getFiles()) {
			ids.add(file.getId());
		}
		return ids;
	}

	List<String> counterNames() {
		// Each call opens and closes its own helper and reads what is on disk at that moment.
		CounterDbHelper db = new CounterDbHelper(main);
		List<String> names = new ArrayList<>();
		for (TapCounterConfig c : db.queryCounters("listPos ASC")) {
			names.add(c.getName());
		}
		db.close();
		return names;
	}

	boolean reloadFlag() {
		return main.getSharedPreferences("JK.Fantasy_ReloadDbBackup.ini", 0)
			.getBoolean("m_is_need_reload_database_backup", false);
	}

	/** Store work runs on the helper's executor; its outcome is posted to the main looper. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs at most 500 rounds of 10 ms, about five seconds. Each round idles the main looper
		// so posted results land, and the final assert fails on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
