/*
 * Stand-in for the outside cloud file store client (the Drive service of the Google Drive API v3
 * client) that DriveServiceHelper calls as b.b.c.b.a.a_2. The files live in a folder on this
 * machine: each file is kept as <id> (its content) and <id>.meta (its name, parents, mime type and
 * created time). Ids are made here when a file is created.
 */
package b.b.c.b.a;

import android.text.TextUtils;

import b.b.c.b.a.c.b_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

public class a_2 {

	private final File dir;

	/** dir: the folder that holds the store. */
	public a_2(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	/** files() */
	public e i() {
		return new e();
	}

	/** The file requests (Drive.Files). */
	public class e {

		/** create(metadata, content) */
		public h<b.b.c.b.a.c.a_2> a(final b.b.c.b.a.c.a_2 metadata, final b.b.c.a.c.f content) {
			return new h<>(() -> {
				String id = UUID.randomUUID().toString();
				try (InputStream in = new FileInputStream(content.d());
						OutputStream out = new FileOutputStream(new File(dir, id))) {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				}
				metadata.c(id).a(System.currentTimeMillis());
				Properties p = new Properties();
				p.setProperty("name", metadata.g());
				p.setProperty("parents", metadata.h() == null ? "" : TextUtils.join("/", metadata.h()));
				p.setProperty("mimeType", metadata.f());
				p.setProperty("createdTime", String.valueOf(metadata.c()));
				try (OutputStream out = new FileOutputStream(new File(dir, id + ".meta"))) {
					p.store(out, null);
				}
				return metadata;
			}, null);
		}

		/** delete(fileId) */
		public h<Void> a(final String fileId) {
			return new h<>(() -> {
				File meta = new File(dir, fileId + ".meta");
				if (!meta.delete()) {
					throw new IOException("File not found: " + fileId);
				}
				new File(dir, fileId).delete();
				return null;
			}, null);
		}

		/** list(): the files whose parents hold the name given to b(spaces) */
		public h<b_2> a() {
			final h<b_2> request = new h<>(null, null);
			request.work = () -> {
				File[] all = dir.listFiles();
				if (all == null) {
					throw new IOException("Store folder not readable: " + dir);
				}
				ArrayList<b.b.c.b.a.c.a_2> files = new ArrayList<>();
				for (File meta : all) {
					String name = meta.getName();
					if (name.endsWith(".meta")) {
						b.b.c.b.a.c.a_2 file = read(name.substring(0, name.length() - 5));
						if (request.spaces == null || file.h().contains(request.spaces)) {
							files.add(file);
						}
					}
				}
				Collections.sort(files, (x, y) -> Long.compare(x.c(), y.c()));
				return new b_2(files);
			};
			return request;
		}

		/** get(fileId): d() gives the metadata, f() the content */
		public h<b.b.c.b.a.c.a_2> b(final String fileId) {
			return new h<>(() -> read(fileId), fileId);
		}
	}

	/** One request. Fields are not narrowed: every member is filled. */
	public class h<T> {

		W<T> work;
		String spaces;
		final String contentId;

		h(W<T> work, String contentId) {
			this.work = work;
			this.contentId = contentId;
		}

		/** setFields */
		public h<T> a_6(String fields) {
			return this;
		}

		/** setSpaces */
		public h<T> b(String spaces) {
			this.spaces = spaces;
			return this;
		}

		/** execute */
		public T d() throws IOException {
			return work.run();
		}

		/** executeMediaAsInputStream (get requests) */
		public InputStream f() throws IOException {
			return new FileInputStream(new File(dir, contentId));
		}
	}

	interface W<T> {
		T run() throws IOException;
	}

	private b.b.c.b.a.c.a_2 read(String id) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, id + ".meta"))) {
			p.load(in);
		}
		String parents = p.getProperty("parents");
		return new b.b.c.b.a.c.a_2()
			.c(id)
			.b(p.getProperty("name"))
			.a(parents.isEmpty() ? new ArrayList<String>() : Arrays.asList(parents.split("/")))
			.a(p.getProperty("mimeType"))
			.a(Long.parseLong(p.getProperty("createdTime")));
	}
}
