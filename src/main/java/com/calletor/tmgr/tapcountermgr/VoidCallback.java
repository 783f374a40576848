/*
 * Single-method callback type that carries no data, only the signal itself.
 */
package com.calletor.tmgr.tapcountermgr;

/** Reports that an edit is finished. */
interface VoidCallback {
	void onDone();
}
