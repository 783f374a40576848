/*
 * Five state codes numbered 0 to 4, kept as static ints.
 */
package com.calletor.tmgr.tapcountermgr;

class TapCounterCodes {
	static int STATE_NONE = 0;
	static int STATE_FIRST = 1;
	static int STATE_SECOND = 2;
	static int STATE_THIRD = 3;
	static int STATE_FOURTH = 4;
}
