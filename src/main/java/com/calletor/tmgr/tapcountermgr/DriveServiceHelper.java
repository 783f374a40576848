package com.calletor.tmgr.tapcountermgr;

import android.content.Context;

import b.b.b.a.f.f;
import b.b.b.a.f.i;
import b.b.c.b.a.a_2;
import b.b.c.b.a.c.b_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class DriveServiceHelper {

	/**
	 * A single thread runs tasks one at a time, in the order submitted. So, for example, a
	 * download queued after an upload starts only once the upload has finished.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();
	private final a_2 driveService;

	public DriveServiceHelper(a_2 driveService) {
		this.driveService = driveService;
	}

	public f<String> uploadFile(final Context context, final String fileId) {
		return i.a(executor, () -> {

			// The local file name is fileId, and fileId is also passed into the metadata.
			File syncFile = DatabaseBackupHelper.getSyncFile(context, fileId);

			String filePath = syncFile.getPath();

			b.b.c.b.a.c.a_2 metadata = new b.b.c.b.a.c.a_2()
				.b(fileId)
				.a(Collections.singletonList("appDataFolder"))
				.a("application/zip");
			java.io.File localFile = new java.io.File(filePath);

			b.b.c.a.c.f mediaContent = new b.b.c.a.c.f("application/zip", localFile);

			b.b.c.b.a.c.a_2 fileMeta = driveService.i().a(metadata, mediaContent).a_6("id").d();

			// Turns a null result into a failed task instead of returning null to the caller.
			if (fileMeta == null) {
				throw new IOException("Null result when requesting file creation.");
			}

			return fileMeta.e();

		});
	}

	public f<String> deleteFile(final String fileId) {
		return i.a(executor, () -> {
			driveService.i().a(fileId).d();
			return fileId;
		});
	}

	public f<b_2> listFiles() {
		return i.a(executor, () ->
			driveService.i().a()
				.b("appDataFolder")
				.a_6("files(createdTime,id,name)")
				.d());
	}

	/**
	 * Writes into the local sync file named cache_file_name. Returns the value read into name
	 * before the copy starts.
	 */
	public f<String> downloadFile(final String fileId, final Context context, String cache_file_name) {
		return i.a(executor, () -> {
			b.b.c.b.a.c.a_2 metadata = driveService.i().b(fileId).d();
			String name = metadata.g();
			metadata.f();

			OutputStream outputStream = new FileOutputStream(DatabaseBackupHelper.getSyncFile(context, cache_file_name));

			try {
				InputStream inputStream = driveService.i().b(fileId).f();

				byte[] buffer = new byte[1024];
				int bytesRead;
				// Copies in chunks of 1024 bytes. The loop ends when read returns 0 or -1.
				while ((bytesRead = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, bytesRead);
				}

				inputStream.close();

				outputStream.flush();
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new IOException("google drive service helper: readFile error.");
			}

			return name;
		});
	}

}
