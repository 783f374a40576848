/*
 * Stores history records for one named table in a shared SQLite database, opening and closing a
 * connection inside each call. The constructor only builds the CREATE statement. The table is
 * created by onCreate when the database file is first made, or by createTable for any other table
 * name, since helpers with different names share one database file. Only time, value, note and
 * color are read or written; ids come from autoincrement and the extra columns keep their
 * defaults.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class RecordDbHelper extends SQLiteOpenHelper
{
	String tableName = null;
	String createTableSql = null;

/*	------------------------------------------------------------------
 *	column names
 */
	public static final String c_id			= "_id";			//	long
	public static final String c_time		= "time";			//	long
	public static final String c_value		= "value";			//	int
	public static final String c_note		= "note";			//	String
	public static final String c_color		= "color";			//	int

	public static final String c_extra_0_i	= "extra0i";		//	long
	public static final String c_extra_1_i	= "extra1i";		//	long
	
	public static final String c_extra_0_s	= "extra0s";		//	String
	public static final String c_extra_1_s	= "extra1s";		//	String
	
	public static final String c_extra_0_b	= "extra0b";		//	byte[]
	public static final String c_extra_1_b	= "extra1b";		//	byte[]
	

/*	------------------------------------------------------------------
 *	column indexes
 */
	public static final int i_id			= 0;
	/**
	 * Cursor indexes. They are valid for loadRecords only because its column array lists id, time,
	 * value, note and color in exactly this order; changing that array means changing these.
	 */
	public static final int i_time			= 1;
	public static final int i_value			= 2;
	public static final int i_note			= 3;
	public static final int i_color			= 4;

	public static final int i_extra_0_i		= 5;
	public static final int i_extra_1_i		= 6;
	
	public static final int i_extra_0_s		= 7;
	public static final int i_extra_1_s		= 8;
	
	public static final int i_extra_0_b		= 9;
	public static final int i_extra_1_b		= 10;
	
	
	
	public RecordDbHelper(Context context, String tableName)
	{
		// Every helper shares one database file at version 1. Raising the version runs onUpgrade,
		// which drops and rebuilds only the table of the helper that opens the file.
		super(context, "db-g-a", null, 1);
		this.tableName = tableName;

		createTableSql	=
			"create table " + this.tableName
				+ " ( " + c_id			+ " integer primary key autoincrement, "		//	index 0
				+ " " + c_time			+ " integer, "									//	index 1
				+ " " + c_value			+ " integer, "									//	index 2
				+ " " + c_note			+ " text default null, "						//	index 3
				+ " " + c_color			+ " integer default 0, "						//	index 4
				+ " " + c_extra_0_i		+ " integer default 0, "						//	index 5
				+ " " + c_extra_1_i		+ " integer default 0, "						//	index 6
				+ " " + c_extra_0_s		+ " text default null, "						//	index 7
				+ " " + c_extra_1_s		+ " text default null, "						//	index 8
				+ " " + c_extra_0_b		+ " blob default null, "						//	index 9
				+ " " + c_extra_1_b		+ " blob default null); ";						//	index 10
	}

	/**
	 * Returns the number of rows removed: 1 for an existing id, 0 if none matches. The id is bound
	 * as a parameter.
	 */
	public int deleteById(String id)
	{
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = c_id + "=?";

		int num = db.delete(tableName, whereClause, new String[] {id});
		db.close();
		return num;
	}

	
	/**
	 * Only names equal to time, value, note or color are copied into the values; any other name is
	 * ignored. For example, {"note"} changes just the note of the row with the record's id. If no
	 * name matches, the values are empty, and SQLiteDatabase.update rejects empty values with an
	 * exception. Returns the number of rows changed.
	 */
	public int updateFields(String [] columnNames, HistoryRecord record)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		
		for (int i=0; i<columnNames.length; i++)
		{
			if (columnNames[i].equals(c_time))
				values.put(c_time, record.getTime());
			if (columnNames[i].equals(c_value))
				values.put(c_value, record.getValue());
			if (columnNames[i].equals(c_note))
				values.put(c_note, record.getNote());
			if (columnNames[i].equals(c_color))
				values.put(c_color, record.getColor());
		}
		
		String whereClause =  c_id  + "='" + record.getId() + "'";
		int num = db.update(tableName, values, whereClause, null);
		db.close();
		return num;
	}
	
	public void insertRecord(HistoryRecord record)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(c_time, record.getTime());
		values.put(c_value, record.getValue());
		values.put(c_note, record.getNote());
		values.put(c_color, record.getColor());

		// The new row id returned by insert is discarded, so the record's id is not filled in;
		// loadRecords reads it back.
		db.insert(tableName, null, values);
		db.close();
	}

	/**
	 * orderBy goes straight into the query, for example "time DESC" for newest first, or null for
	 * no ordering. An empty table gives an empty list.
	 */
	public ArrayList<HistoryRecord> loadRecords(String orderBy)
	{
		SQLiteDatabase db = getReadableDatabase();
		String [] columns = {c_id, c_time, c_value, c_note, c_color};
		Cursor cursor = db.query(tableName, columns, null, null, null, null, orderBy); 

		ArrayList<HistoryRecord> records = new ArrayList<HistoryRecord>();
		
		while (cursor.moveToNext())
		{
			long id = cursor.getLong(i_id);
			long time = cursor.getLong(i_time);
			int value = cursor.getInt(i_value);
			String note = cursor.getString(i_note);
			int color = cursor.getInt(i_color);

			HistoryRecord record = new HistoryRecord();
			record.setId(id);
			record.setTime(time);
			record.setValue(value);
			record.setNote(note);
			record.setColor(color);
			records.add(record);
		}
		cursor.close();
		db.close();
		return records;
	}
	

/*	----------------------------------------------------------------
 *	create the table
 */
	public void createTable()
	{
		SQLiteDatabase db = getWritableDatabase();
		// Creating a table that already exists throws SQLException, which is caught, so repeat
		// calls leave the table as it is. This also covers the first helper, whose table onCreate
		// may just have made.
		try
		{
			db.execSQL(createTableSql);
		}
		catch (SQLException e)
		{
			//	the table already exists
		}
		db.close();
	}

	public void clearTable()
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(tableName, null, null);
	}

	/**
	 * Runs only when the database file is first created, so it makes just the table of the helper
	 * that opened it first.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(createTableSql);
	}

	
	/**
	 * Drops and rebuilds this helper's table, discarding all of its rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(db);
	}

}
