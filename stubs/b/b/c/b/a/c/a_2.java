/*
 * Stand-in for the outside cloud file metadata class (File of the Google Drive API v3 client) that
 * DriveServiceHelper uses as b.b.c.b.a.c.a_2: id, name, parent folders, mime type, created time.
 */
package b.b.c.b.a.c;

import java.util.List;

public class a_2 {

	private String id;
	private String name;
	private List<String> parents;
	private String mimeType;
	private long createdTime;

	/** setName */
	public a_2 b(String name) {
		this.name = name;
		return this;
	}

	/** setParents */
	public a_2 a(List<String> parents) {
		this.parents = parents;
		return this;
	}

	/** setMimeType */
	public a_2 a(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	/** setId (the store sets it) */
	public a_2 c(String id) {
		this.id = id;
		return this;
	}

	/** setCreatedTime, in milliseconds since the epoch (the store sets it) */
	public a_2 a(long createdTime) {
		this.createdTime = createdTime;
		return this;
	}

	/** getId */
	public String e() {
		return id;
	}

	/** getName */
	public String g() {
		return name;
	}

	/** getMimeType */
	public String f() {
		return mimeType;
	}

	/** getParents */
	public List<String> h() {
		return parents;
	}

	/** getCreatedTime, in milliseconds since the epoch */
	public long c() {
		return createdTime;
	}
}
