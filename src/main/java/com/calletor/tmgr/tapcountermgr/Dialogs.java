/*
 * Static helper that shows a one-off AlertDialog with the message and an OK button; the null
 * listener means OK only dismisses it.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.AlertDialog;
import android.content.Context;

public class Dialogs {

	/** Shows a plain message with an OK button that closes it. */
	static void showMessage(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
