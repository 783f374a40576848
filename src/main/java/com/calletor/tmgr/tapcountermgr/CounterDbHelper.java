/*
 * Stores counters in SQLite and maps each row to a TapCounterConfig and back. Reads go through
 * query, which selects every name in columns and fills the fields by cursor position. Writes go
 * through toValues, which copies the named fields into ContentValues. Every public method opens
 * its own database handle and closes it before returning, so callers never hold a connection. The
 * indicator settings travel as JSON text in extra0s.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The counter store: table tc_tbl_0 in database tc_db_g_a, one row a TapCounterConfig. */
public class CounterDbHelper extends SQLiteOpenHelper
{
	static final String tableName = "tc_tbl_0";

	/**
	 * Order matters because query reads the cursor by index: position 0 must stay _id and position
	 * 18 vibratorStrength. A column added here needs a matching index in query and a case in
	 * toValues.
	 */
	static final String [] columns = {
		"_id", "name", "extra0i", "totPlus", "totMinus", "listPos", "addLock", "noteInfo",
		"colorInfo", "lastTime", "createTime", "extra0s", "plusLock", "minusLock", "settingEnable",
		"soundEnable", "soundStrength", "vibratorEnable", "vibratorStrength"
	};

	public CounterDbHelper(Context context)
	{
		// Version 1 of the schema; raising it makes onUpgrade run on existing installs.
		super(context, "tc_db_g_a", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Defaults apply only to columns a write leaves out. insertCounter passes every column but
		// _id, so the Java field values are what get stored.
		db.execSQL("create table " + tableName + " ( _id integer primary key autoincrement, "
			+ "name text, extra0i integer default 0, totPlus integer default 0, "
			+ "totMinus integer default 0, listPos integer default 0, addLock integer default 0, "
			+ "noteInfo text default null, colorInfo integer default 0, lastTime integer default 0, "
			+ "createTime integer default 0, extra0s text default null, plusLock integer default 0, "
			+ "minusLock integer default 0, settingEnable integer default 0, "
			+ "soundEnable integer default 0, soundStrength integer default 50, "
			+ "vibratorEnable integer default 0, vibratorStrength integer default 50); ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Upgrading discards the table and every counter in it, then rebuilds the empty schema.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(db);
	}

	public ArrayList<TapCounterConfig> queryCounters(String orderBy)
	{
		// orderBy goes to SQLite as the ORDER BY clause; null leaves the row order unspecified.
		return query(null, null, orderBy, null);
	}

	public TapCounterConfig getCounter(String id)
	{
		return findCounter(id);
	}

	/** The counter with this id, or with id null the one inserted last; null when there is none. */
	public TapCounterConfig findCounter(String id)
	{
		// _id DESC with limit 1 picks the highest id, which the autoincrement key makes the newest
		// row; for example, ids 3, 7 and 5 give 7.
		ArrayList<TapCounterConfig> found = id == null
			? query(null, null, "_id DESC", "1")
			: query("_id=?", new String[] {id}, null, null);
		return found.isEmpty() ? null : found.get(0);
	}

	public void insertCounter(TapCounterConfig counter)
	{
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = toValues(columns, counter);
		// _id is dropped so the autoincrement key assigns it. The new id is not returned;
		// findCounter(null) reads the row back.
		values.remove("_id");
		db.insert(tableName, null, values);
		db.close();
	}

	public int deleteCounter(String id)
	{
		SQLiteDatabase db = getWritableDatabase();
		int num = db.delete(tableName, "_id=?", new String[] {id});
		db.close();
		return num;
	}

	/** Writes only the named columns of the counter. */
	public int updateFields(String [] columnNames, TapCounterConfig counter)
	{
		SQLiteDatabase db = getWritableDatabase();
		// Matches on counter.id, so the counter must have come from a query; returns 0 when no row
		// has that id.
		int num = db.update(tableName, toValues(columnNames, counter), "_id=?",
			new String[] {String.valueOf(counter.id)});
		db.close();
		return num;
	}

	/**
	 * Names not in the switch are skipped without error, so a misspelled column writes nothing.
	 */
	private ContentValues toValues(String [] columnNames, TapCounterConfig c)
	{
		ContentValues values = new ContentValues();
		for (String column : columnNames)
		{
			switch (column)
			{
				case "_id": values.put(column, c.id); break;
				case "name": values.put(column, c.name); break;
				case "extra0i": values.put(column, c.baseCount); break;
				case "totPlus": values.put(column, c.totPlus); break;
				case "totMinus": values.put(column, c.totMinus); break;
				case "listPos": values.put(column, c.listPos); break;
				case "addLock": values.put(column, c.addLock); break;
				case "noteInfo": values.put(column, c.noteInfo); break;
				case "colorInfo": values.put(column, c.colorStyle); break;
				case "lastTime": values.put(column, c.lastTime); break;
				case "createTime": values.put(column, c.createTime); break;
				case "extra0s":
					// Wrapped in braces to form an object. readIndicator then takes its
					// grpIndicateCount member, so the text from toJsonString has to supply that
					// member.
					values.put(column, c.indicator == null ? null : "{" + c.indicator.toJsonString() + "}");
					break;
				case "plusLock": values.put(column, c.plusLock); break;
				case "minusLock": values.put(column, c.minusLock); break;
				case "settingEnable": values.put(column, c.settingEnable); break;
				case "soundEnable": values.put(column, c.soundEnable); break;
				case "soundStrength": values.put(column, c.soundStrength); break;
				case "vibratorEnable": values.put(column, c.vibratorEnable); break;
				case "vibratorStrength": values.put(column, c.vibratorStrength); break;
			}
		}
		return values;
	}

	private ArrayList<TapCounterConfig> query(String selection, String [] args, String orderBy, String limit)
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(tableName, columns, selection, args, null, null, orderBy, limit);
		ArrayList<TapCounterConfig> counters = new ArrayList<TapCounterConfig>();
		while (cursor.moveToNext())
		{
			TapCounterConfig c = new TapCounterConfig();
			// Indexes follow the columns array, which the query selects in that order.
			c.id = cursor.getLong(0);
			c.name = cursor.getString(1);
			c.baseCount = cursor.getInt(2);
			c.totPlus = cursor.getInt(3);
			c.totMinus = cursor.getInt(4);
			c.listPos = cursor.getInt(5);
			// Booleans are read back as non-zero integers, matching the 1 and 0 that ContentValues
			// stores for them.
			c.addLock = cursor.getInt(6) != 0;
			c.noteInfo = cursor.getString(7);
			c.colorStyle = cursor.getInt(8);
			c.lastTime = cursor.getLong(9);
			c.createTime = cursor.getLong(10);
			c.indicator = readIndicator(cursor.getString(11));
			c.plusLock = cursor.getInt(12) != 0;
			c.minusLock = cursor.getInt(13) != 0;
			c.settingEnable = cursor.getInt(14) != 0;
			c.soundEnable = cursor.getInt(15) != 0;
			c.soundStrength = cursor.getInt(16);
			c.vibratorEnable = cursor.getInt(17) != 0;
			c.vibratorStrength = cursor.getInt(18);
			counters.add(c);
		}
		cursor.close();
		// The cursor is closed before its database, and both before returning, so the list holds
		// plain copies.
		db.close();
		return counters;
	}

	/** The indicator stored in extra0s, or null when none is stored or it can't be read. */
	private static CountIndicatorSettings readIndicator(String json)
	{
		// A null extra0s means the counter has no indicator.
		if (json == null)
			return null;
		CountIndicatorSettings settings = new CountIndicatorSettings();
		try
		{
			// A parse error and a false from loadFromJson both end in null, so a bad stored value
			// reads as no indicator instead of failing the whole query.
			if (settings.loadFromJson(new JSONObject(json).getJSONObject("grpIndicateCount")))
				return settings;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
