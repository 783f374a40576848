/*
 * Single-method callback type; implementers receive the picked value as a long.
 */
package com.calletor.tmgr.tapcountermgr;

/** Reports a time chosen in a dialog, in milliseconds. */
interface TimeChangeListener {
	void onTime(long time);
}
