/*
 * Runs Drive REST calls against the app's appDataFolder space off the calling thread: each method
 * wraps one blocking request in Tasks.call on a single-thread executor and returns a Task. Because
 * the executor has one thread, calls run one at a time in the order they were submitted, so a
 * delete queued after an upload starts only once the upload has finished. Local files are located
 * through DatabaseBackupHelper.getSyncFile.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class DriveServiceHelper {

	private final Executor executor = Executors.newSingleThreadExecutor();
	private final Drive driveService;

	public DriveServiceHelper(Drive driveService) {
		this.driveService = driveService;
	}

	public Task<String> uploadFile(final Context context, final String fileId) {
		return Tasks.call(executor, () -> {

			// The fileId argument names both the local sync file to read and the new Drive file;
			// the id returned at the end is a different, server-assigned value.
			File syncFile = DatabaseBackupHelper.getSyncFile(context, fileId);

			com.google.api.services.drive.model.File metadata = new com.google.api.services.drive.model.File()
				.setName(fileId)
				.setParents(Collections.singletonList("appDataFolder"))
				.setMimeType("application/zip");

			FileContent mediaContent = new FileContent("application/zip", syncFile);

			// setFields("id") asks Drive to return only the id, which is all this method passes
			// on.
			com.google.api.services.drive.model.File fileMeta = driveService.files().create(metadata, mediaContent).setFields("id").execute();

			if (fileMeta == null) {
				throw new IOException("Null result when requesting file creation.");
			}

			return fileMeta.getId();

		});
	}

	public Task<String> deleteFile(final String fileId) {
		return Tasks.call(executor, () -> {
			driveService.files().delete(fileId).execute();
			// Returns the id it was given, not anything read back from Drive.
			return fileId;
		});
	}

	public Task<FileList> listFiles() {
		// The fields mask limits each listed file to createdTime, id and name; other metadata is
		// absent from the result.
		return Tasks.call(executor, () ->
			driveService.files().list()
				.setSpaces("appDataFolder")
				.setFields("files(createdTime,id,name)")
				.execute());
	}

	public Task<String> downloadFile(final String fileId, final Context context, String cache_file_name) {
		return Tasks.call(executor, () -> {
			// This first request fetches metadata only to learn the stored name; the content comes
			// from a second request below.
			com.google.api.services.drive.model.File metadata = driveService.files().get(fileId).execute();
			String name = metadata.getName();

			// cache_file_name picks the local target, so the download can land under a different
			// name than the Drive file.
			OutputStream outputStream = new FileOutputStream(DatabaseBackupHelper.getSyncFile(context, cache_file_name));

			try {
				InputStream inputStream = driveService.files().get(fileId).executeMediaAsInputStream();

				byte[] buffer = new byte[1024];
				int bytesRead;
				// Copies in 1024-byte chunks until read reports no more bytes.
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}

				inputStream.close();

				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				// Any copy failure is rethrown as a new IOException, which makes the returned Task
				// fail.
				throw new IOException("google drive service helper: readFile error.");
			}

			return name;
		});
	}

}
