/*
 * Plain holder for one Drive file's name, id and creation time, the same three fields
 * DriveServiceHelper.listFiles requests.
 */
package com.calletor.tmgr.tapcountermgr;

public class DriveFile {

	String fileName;
	String fileId;

	/**
	 * Milliseconds since the epoch; FileListAdapter treats 0 as unknown and hides the date.
	 */
	long createdTime;

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileId() {
		return this.fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return this.fileName;
	}

}
