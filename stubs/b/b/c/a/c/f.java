/*
 * Stand-in for the outside upload content class (FileContent of the Google API client: a local
 * file with its mime type) that DriveServiceHelper builds as b.b.c.a.c.f.
 */
package b.b.c.a.c;

import java.io.File;

public class f {

	private final File file;

	public f(String type, File file) {
		this.file = file;
	}

	/** The local file whose bytes are uploaded. */
	public File d() {
		return file;
	}
}
