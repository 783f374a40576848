/*
 * Plain holder pairing a title with a checked flag.
 */
package com.calletor.tmgr.tapcountermgr;

public class CounterItem
{
	String title;
	boolean checked;
}
