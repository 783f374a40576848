/*
 * Plain holder of one counter's fields, with the column each maps to in its trailing comment.
 * CounterDbHelper fills it when reading rows and copies it out when writing them.
 */
package com.calletor.tmgr.tapcountermgr;

/**
 * One counter: a row of table tc_tbl_0 in database tc_db_g_a (see CounterDbHelper for the columns).
 * The total shown is base count + plus total + minus total; the minus total is 0 or below.
 */
public class TapCounterConfig {

	/**
	 * 0 on a new object. It is set only from a stored row, since there is no setter and
	 * insertCounter leaves it out.
	 */
	long id;					//	_id
	String name;				//	name
	/**
	 * The starting value the shown total builds on.
	 */
	int baseCount;				//	extra0i
	int totPlus;				//	totPlus
	/**
	 * Kept at 0 or below, so the total adds it; for example, base 10, plus 7 and minus -3 show 14.
	 */
	int totMinus;				//	totMinus
	int listPos;				//	listPos
	/**
	 * Booleans are stored as 1 and 0 and read back as non-zero.
	 */
	boolean addLock;			//	addLock
	String noteInfo;			//	noteInfo
	int colorStyle;				//	colorInfo
	long lastTime;				//	lastTime
	long createTime;			//	createTime
	/**
	 * null when the counter has no indicator or its stored JSON can't be read.
	 */
	CountIndicatorSettings indicator;	//	extra0s
	boolean plusLock;			//	plusLock
	boolean minusLock;			//	minusLock
	boolean settingEnable;		//	settingEnable
	boolean soundEnable;		//	soundEnable
	/**
	 * Written as it stands on insert, so the schema default of 50 never reaches rows from
	 * insertCounter; the same holds for vibratorStrength.
	 */
	int soundStrength;			//	soundStrength
	boolean vibratorEnable;		//	vibratorEnable
	int vibratorStrength;		//	vibratorStrength

	public long getId() { return id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public int getBaseCount() { return baseCount; }
	public void setBaseCount(int baseCount) { this.baseCount = baseCount; }

	public int getTotPlus() { return totPlus; }
	public void setTotPlus(int totPlus) { this.totPlus = totPlus; }

	public int getTotMinus() { return totMinus; }
	public void setTotMinus(int totMinus) { this.totMinus = totMinus; }

	/** The list position (listPos). */
	public int getListPos() { return listPos; }
	public void setListPos(int listPos) { this.listPos = listPos; }

	/** The row add-one lock (addLock). */
	public boolean isAddLock() { return addLock; }
	public void setAddLock(boolean addLock) { this.addLock = addLock; }

	/** The note (noteInfo). */
	public String getNoteInfo() { return noteInfo; }
	public void setNoteInfo(String noteInfo) { this.noteInfo = noteInfo; }

	public int getColorStyle() { return colorStyle; }
	public void setColorStyle(int colorStyle) { this.colorStyle = colorStyle; }

	public void setLastTime(long lastTime) { this.lastTime = lastTime; }

	public CountIndicatorSettings getIndicator() { return indicator; }
	public void setIndicator(CountIndicatorSettings indicator) { this.indicator = indicator; }

	public boolean isPlusLock() { return plusLock; }
	public void setPlusLock(boolean plusLock) { this.plusLock = plusLock; }

	public boolean isMinusLock() { return minusLock; }
	public void setMinusLock(boolean minusLock) { this.minusLock = minusLock; }

	public boolean isSettingEnable() { return settingEnable; }
	public void setSettingEnable(boolean settingEnable) { this.settingEnable = settingEnable; }

	public boolean isSoundEnable() { return soundEnable; }
	public void setSoundEnable(boolean soundEnable) { this.soundEnable = soundEnable; }

	public int getSoundStrength() { return soundStrength; }
	public void setSoundStrength(int soundStrength) { this.soundStrength = soundStrength; }

	public boolean isVibratorEnable() { return vibratorEnable; }
	public void setVibratorEnable(boolean vibratorEnable) { this.vibratorEnable = vibratorEnable; }

	public int getVibratorStrength() { return vibratorStrength; }
	public void setVibratorStrength(int vibratorStrength) { this.vibratorStrength = vibratorStrength; }
}
