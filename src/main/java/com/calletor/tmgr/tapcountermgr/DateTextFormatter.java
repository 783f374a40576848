/*
 * Turns a millisecond timestamp into one "date time" string. Its flags choose the date order, an
 * optional weekday, the 12- or 24-hour clock and whether seconds appear.
 */
package com.calletor.tmgr.tapcountermgr;

import android.text.format.DateFormat;

import java.util.Date;

public class DateTextFormatter {

	static String formatDateTime(long timeMillis, int dateFormat, boolean isWeek, boolean is24Hour, boolean isSecondMode) {
		Date date = new Date(timeMillis);
		CharSequence datePart = "";
		CharSequence timePart = "";

		if (isWeek) {
			// dateFormat 0 gives month first, 1 gives day first, and any other value gives year
			// first.
			if (dateFormat == 0) {
				datePart = DateFormat.format("MM/dd/yyyy(E)", date.getTime());
			} else if (dateFormat == 1) {
				datePart = DateFormat.format("dd/MM/yyyy(E)", date.getTime());
			} else {
				datePart = DateFormat.format("yyyy/MM/dd(E)", date.getTime());
			}
		} else {
			if (dateFormat == 0) {
				datePart = DateFormat.format("MM/dd/yyyy", date.getTime());
			} else if (dateFormat == 1) {
				datePart = DateFormat.format("dd/MM/yyyy", date.getTime());
			} else {
				datePart = DateFormat.format("yyyy/MM/dd", date.getTime());
			}
		}

		// Example: dateFormat 2, isWeek true, is24Hour false and isSecondMode false join the
		// patterns "yyyy/MM/dd(E)" and "hh:mm(a)" with one space between them.
		if (is24Hour) {
			if (isSecondMode) {
				timePart = DateFormat.format("kk:mm:ss", date.getTime());
			} else {
				timePart = DateFormat.format("kk:mm", date.getTime());
			}
		} else {
			if (isSecondMode) {
				timePart = DateFormat.format("hh:mm:ss(a)", date.getTime());
			} else {
				timePart = DateFormat.format("hh:mm(a)", date.getTime());
			}
		}

		return datePart.toString() + " " + timePart.toString();
	}
}
