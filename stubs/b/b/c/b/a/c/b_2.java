/*
 * Stand-in for the outside cloud file list class (FileList of the Google Drive API v3 client) that
 * DriveServiceHelper.listFiles returns as b.b.c.b.a.c.b_2.
 */
package b.b.c.b.a.c;

import java.util.List;

public class b_2 {

	private final List<a_2> files;

	public b_2(List<a_2> files) {
		this.files = files;
	}

	/** getFiles */
	public List<a_2> a() {
		return files;
	}
}
