/*
 * Keeps counter records in the single table tc_clv2 of the SQLite database db_g_tag. Each row
 * stores a favIndex, an alias name and the record's tags as one comma-joined string in clv0IdTags.
 * insertItem and updateItem write from a TapCounterRecord, and queryItems rebuilds records,
 * splitting the tag string back into items with parseTags. Every method opens the database, does
 * its work and closes it again.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class TagDatabase extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public TagDatabase(Context context) {
		super(context, "db_g_tag", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// This class never writes or reads the extra* columns; inserts leave them at their
		// defaults.
		String sql = "create table tc_clv2 (" +
				" _id integer primary key autoincrement, " +
				" favIndex integer, " +
				" aliasName text, " +
				" clv0IdTags text, " +
				" extra0i integer default 0, " +
				" extra1i integer default 0, " +
				" extra0s text default null, " +
				" extra1s text default null, " +
				" extra0b blob default null, " +
				" extra1b blob default null); " ;
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, so all stored records are
		// lost.
		String sql = "DROP TABLE IF EXISTS tc_clv2";
		db.execSQL(sql);
		onCreate(db);
	}

	public void insertItem(TapCounterRecord record) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("favIndex", record.getFavIndex());
		cv.put("aliasName", record.getAliasName());
		cv.put("clv0IdTags", record.getTagIds());
		db.insert("tc_clv2", null, cv);
		db.close();
	}

	/**
	 * orderBy is passed straight to SQLite as the ORDER BY clause; null leaves the row order to
	 * SQLite.
	 */
	public ArrayList<TapCounterRecord> queryItems(String orderBy) {
		SQLiteDatabase db = getReadableDatabase();
		String[] columns = new String[] {"_id", "favIndex", "aliasName", "clv0IdTags"};
		Cursor cursor = db.query("tc_clv2", columns, null, null, null, null, orderBy);
		ArrayList<TapCounterRecord> tcRecords = new ArrayList<TapCounterRecord>();
		// Column indexes 0 to 3 follow the order of the columns array above.
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			int favIndex = cursor.getInt(1);
			String aliasName = cursor.getString(2);
			String tagTitles = cursor.getString(3);
			TapCounterRecord item = new TapCounterRecord();

			item.setRecordId(id);
			item.setFavIndex(favIndex);
			item.setAliasName(aliasName);
			item.setTagIds(tagTitles);
			// tagIds keeps the raw string while parseTags fills the tags list from it, so both
			// forms of the tags match after loading.
			item.parseTags(tagTitles);

			tcRecords.add(item);
		}
		cursor.close();
		db.close();
		return tcRecords;
	}

	public int updateItem(String[] columns, TapCounterRecord record) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Only the names favIndex, aliasName and clv0IdTags are copied; any other name is ignored.
		// If none of them match, the values are empty and SQLiteDatabase.update throws.
		for( int i = 0; i < columns.length; i++ ) {
			if( columns[i].equals("favIndex") ) {
				cv.put(columns[i], record.getFavIndex());
			}
			else if( columns[i].equals("aliasName") ) {
				cv.put(columns[i], record.getAliasName());
			}
			else if( columns[i].equals("clv0IdTags") ) {
				cv.put(columns[i], record.getTagIds());
			}
		}
		// Matches the row by its _id and returns how many rows changed, which is 0 if no row has
		// that id.
		int affectedRows = db.update("tc_clv2", cv, "_id='" + record.getRecordId() + "'", null);
		db.close();
		return affectedRows;
	}

}
