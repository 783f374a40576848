/*
 * Filters each edit by copying only the allowed characters from the inserted range; text already
 * in dest is never checked.
 */
package com.calletor.tmgr.tapcountermgr;

import android.text.InputFilter;
import android.text.Spanned;

/** Keeps characters that cannot be in a file name (\ / : * ? " < > | and control characters) out of a name. */
public class FileNameInputFilter implements InputFilter
{
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if ("\\/:*?\"<>|".indexOf(c) < 0 && !Character.isISOControl(c)) {
				kept.append(c);
			}
		}
		// null keeps the source as it is.
		if (kept.length() == end - start) {
			return null;
		}
		// For example, pasting "a/b:c" inserts "abc".
		return kept.toString();
	}
}
