/*
 * Single-method callback that hands one boolean back to whoever opened the dialog.
 */
package com.calletor.tmgr.tapcountermgr;

/** Reports a yes/no choice made in a dialog. */
interface BooleanCallback {
	void onResult(boolean bool);
}
