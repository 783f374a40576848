/*
 * Backs the app's databases up to a Drive file store and restores or deletes those backups. The
 * Drive client runs on LocalDriveTransport over the drive_store folder in the app files.
 * DriveServiceHelper wraps each call in a task whose success or failure listener shows the
 * outcome. The backups list feeds the adapter, whose selectedPosition marks the entry that restore
 * and delete act on. Zip and database files are staged in the SYNC location, and restore keeps
 * copies of the live databases in BACKUP, plus a reload flag, until it ends.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import drivestore.LocalDriveTransport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Database out/in: lists the backups held in the file store, backs the three databases up as a new
 * zip, restores the selected backup and deletes it. Store calls run in the background; their
 * results arrive on the main thread.
 */
public class DbInOutActivity extends Activity {

	DriveServiceHelper driveHelper;
	/**
	 * Filled only by loadBackupList; its positions match the adapter rows and selectedPosition.
	 */
	ArrayList<DriveFile> backups = new ArrayList<>();
	FileListAdapter listAdapter;
	ListView backupList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_db_in_out);

		// Sign-in is not rebuilt: the Drive client talks to a stand-in of the server on a folder of the app.
		Drive drive = new Drive.Builder(new LocalDriveTransport(new File(getFilesDir(), "drive_store")),
			GsonFactory.getDefaultInstance(), null).setApplicationName(getString(R.string.app_name)).build();
		driveHelper = new DriveServiceHelper(drive);

		listAdapter = new FileListAdapter(this, backups);
		backupList = (ListView) findViewById(R.id.lv_backups);
		backupList.setAdapter(listAdapter);
		backupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The selection is held in the adapter so it can mark the row when it redraws;
				// restore and delete read it from there.
				listAdapter.selectedPosition = position;
				listAdapter.notifyDataSetChanged();
			}
		});

		findViewById(R.id.btn_back_up).setOnClickListener(v -> backUp());
		findViewById(R.id.btn_restore).setOnClickListener(v -> restore());
		findViewById(R.id.btn_delete).setOnClickListener(v -> deleteBackup());

		// Runs once here; later refreshes follow a finished backup or delete.
		loadBackupList();
	}

	/**
	 * Refills the list from the store and clears the selection.
	 */
	void loadBackupList() {
		driveHelper.listFiles().addOnSuccessListener(fileList -> {
			backups.clear();
			for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
				DriveFile item = new DriveFile();
				item.setFileId(file.getId());
				item.setFileName(file.getName());
				// Created time in milliseconds, taken from the Drive DateTime value.
				item.setCreatedTime(file.getCreatedTime().getValue());
				backups.add(item);
			}
			// Reset because, after the refill, the old index may point at a different file or past
			// the end.
			listAdapter.selectedPosition = -1;
			listAdapter.notifyDataSetChanged();
		}).addOnFailureListener(e -> showMessage(R.string.dbio_list_failed));
	}

	/**
	 * Zips the databases in the sync folder under a new name and uploads the zip. The local files
	 * are removed whatever the outcome.
	 */
	void backUp() {
		// The millisecond part keeps two backups taken in the same second from sharing a name.
		final String zipName = "TapCounter_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".zip";
		// Export writes the zip into SYNC. On failure the partial files are removed before
		// returning, so nothing is uploaded.
		if (!DatabaseBackupHelper.exportDatabasesToZip(this, zipName)) {
			removeSyncFiles(zipName);
			showMessage(R.string.dbio_backup_failed);
			return;
		}
		driveHelper.uploadFile(this, zipName).addOnSuccessListener(fileId -> {
			removeSyncFiles(zipName);
			showMessage(R.string.dbio_backup_done);
			// Reloads so the new backup appears; the selection is cleared with it.
			loadBackupList();
		}).addOnFailureListener(e -> {
			removeSyncFiles(zipName);
			showMessage(R.string.dbio_backup_failed);
		});
	}

	/**
	 * The live databases are copied to the BACKUP folder and the reload flag is set before anything
	 * is replaced, so MainActivity rolls back if the app dies midway. On failure the copies are put
	 * back; either way the copies are deleted and the flag cleared.
	 */
	void restore() {
		// -1 means nothing is picked, as after every list reload.
		if (listAdapter.selectedPosition < 0) {
			showMessage(R.string.dbio_select_first);
			return;
		}
		DriveFile backup = backups.get(listAdapter.selectedPosition);
		// If the safety copy can't be made, nothing is downloaded and the live databases stay
		// untouched.
		if (!DatabaseBackupHelper.backupDatabases(this, DatabaseFileStore.StorageLocation.BACKUP)) {
			DatabaseBackupHelper.deleteBackups(this, DatabaseFileStore.StorageLocation.BACKUP);
			showMessage(R.string.dbio_restore_failed);
			return;
		}
		// Set before the download so that a restart during the replace finds it and rolls back
		// from BACKUP.
		saveReloadFlag(true);
		final String zipName = backup.getFileName();
		driveHelper.downloadFile(backup.getFileId(), this, zipName).addOnSuccessListener(name -> {
			// On success the safety copies and the flag are no longer needed.
			if (DatabaseBackupHelper.restoreFromZip(this, zipName)) {
				DatabaseBackupHelper.deleteBackups(this, DatabaseFileStore.StorageLocation.BACKUP);
				saveReloadFlag(false);
				showMessage(R.string.dbio_restore_done);
			} else {
				putBackDatabases();
				showMessage(R.string.dbio_restore_failed);
			}
			// Runs on both branches, after the databases are settled.
			removeSyncFiles(zipName);
		}).addOnFailureListener(e -> {
			putBackDatabases();
			removeSyncFiles(zipName);
			showMessage(R.string.dbio_restore_failed);
		});
	}

	/**
	 * Copies BACKUP over the live databases, then deletes the copies and clears the flag. This
	 * order keeps the flag set until the rollback is done.
	 */
	void putBackDatabases() {
		DatabaseBackupHelper.restoreDatabases(this, DatabaseFileStore.StorageLocation.BACKUP);
		DatabaseBackupHelper.deleteBackups(this, DatabaseFileStore.StorageLocation.BACKUP);
		saveReloadFlag(false);
	}

	void deleteBackup() {
		if (listAdapter.selectedPosition < 0) {
			showMessage(R.string.dbio_select_first);
			return;
		}
		DriveFile backup = backups.get(listAdapter.selectedPosition);
		// Removes the entry by its file id. The list reloads only on success, so a failed delete
		// leaves the selection in place.
		driveHelper.deleteFile(backup.getFileId()).addOnSuccessListener(fileId -> {
			showMessage(R.string.dbio_delete_done);
			loadBackupList();
		}).addOnFailureListener(e -> showMessage(R.string.dbio_delete_failed));
	}

	/**
	 * Removes the zip and the database copies that zipping or unzipping left in the sync folder, so
	 * a later restore cannot pick up stale copies.
	 */
	void removeSyncFiles(String zipName) {
		DatabaseBackupHelper.deleteBackupFile(this, DatabaseFileStore.StorageLocation.SYNC, zipName);
		DatabaseBackupHelper.deleteBackups(this, DatabaseFileStore.StorageLocation.SYNC);
	}

	/**
	 * The flag MainActivity.onCreate reads to roll an unfinished restore back.
	 */
	void saveReloadFlag(boolean needsReload) {
		// The file and key names must match those MainActivity.onCreate reads.
		SharedPreferences preferences = getSharedPreferences("JK.Fantasy_ReloadDbBackup.ini", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("m_is_need_reload_database_backup", needsReload);
		// commit writes synchronously, so the flag is on disk before restore goes on to replace
		// files.
		editor.commit();
	}

	void showMessage(int resId) {
		Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
	}
}
