/*
 * Keeps two running totals in a private preferences file and two per-session counts in memory
 * only. setActivity() must come first, because start() and stop() both dereference activity.
 * start() then precedes any counting, and stop() writes the totals back.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/*	Counts kept for MainActivity: counter screens launched and counters opened, in this session
 *	and in total. start() loads the totals, stop() saves them.
 */
public class UsageStats
{
	Activity activity;
	int launchCount = 0;		//	counter screens launched, all sessions
	int sessionCount = 0;		//	counter screens launched, this session
	int sessionOpenCount = 0;	//	counters opened, this session
	int totalOpenCount = 0;		//	counters opened, all sessions

	void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Totals are read back from the same file that stop() writes, and default to 0 on a first run.
	 * The session counts reset, so each start begins a new session.
	 */
	void start()
	{
		SharedPreferences prefs = activity.getSharedPreferences("JK.Fantasy_UsageStats.ini", Context.MODE_PRIVATE);
		launchCount = prefs.getInt("launch_count", 0);
		totalOpenCount = prefs.getInt("total_open_count", 0);
		sessionCount = 0;
		sessionOpenCount = 0;
	}

	/**
	 * Only the totals are saved, synchronously through commit. The session counts are dropped, so
	 * the next start() sees 0 for them.
	 */
	void stop()
	{
		SharedPreferences prefs = activity.getSharedPreferences("JK.Fantasy_UsageStats.ini", Context.MODE_PRIVATE);
		prefs.edit().putInt("launch_count", launchCount)
				.putInt("total_open_count", totalOpenCount)
				.commit();
	}
}
