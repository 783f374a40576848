/*
 * Plain holder for one record's id, time, value, note and color; History1Activity groups records
 * by time and sums their values.
 */
package com.calletor.tmgr.tapcountermgr;

/** One history record: a row of table tc_tbl_<counter id> in database db-g-a. */
public class HistoryRecord {

	private long id;
	/**
	 * Milliseconds since the epoch, since History1Activity passes it to setTimeInMillis.
	 */
	private long time;
	private int value;
	private String note;
	private int color;

	public long getId() { return id; }
	public void setId(long id) { this.id = id; }

	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }

	public int getValue() { return value; }
	public void setValue(int value) { this.value = value; }

	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }

	public int getColor() { return color; }
	public void setColor(int color) { this.color = color; }
}
