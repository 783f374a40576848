/*
 * Rebuilds the text as it would be after the edit, then either accepts the edit (null) or drops it
 * (empty string).
 */
package com.calletor.tmgr.tapcountermgr;

import android.text.InputFilter;
import android.text.Spanned;

/** Lets an edit in only when the text it leaves is a whole number in [min, max] (or empty). */
public class RangeInputFilter implements InputFilter
{
	long min;
	long max;

	public RangeInputFilter(String min, String max)
	{
		// Bounds arrive as strings and are parsed once; a non-number throws here.
		this.min = Long.parseLong(min);
		this.max = Long.parseLong(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// For example, with a range of 0 to 100, "12" plus a typed "3" gives "123", which is
		// dropped.
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		// An emptied field is let through, so a number can be retyped from scratch.
		if (result.length() == 0) {
			return null;
		}
		if (result.matches("-?[0-9]+")) {
			try {
				long value = Long.parseLong(result);
				if (value >= min && value <= max) {
					return null;
				}
			} catch (NumberFormatException e) {
				// too long for a long: out of range
			}
		}
		// "" drops the edit.
		return "";
	}
}
