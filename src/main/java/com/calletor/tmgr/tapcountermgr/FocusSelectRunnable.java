/*
 * Runs after the counter-screen colour dialog shows, focusing its grid and selecting the cell for
 * the counter's stored style.
 */
package com.calletor.tmgr.tapcountermgr;

class FocusSelectRunnable implements Runnable
{
	final ColorDialogShowListener dialogListener;
	
	FocusSelectRunnable(ColorDialogShowListener dialogListener)
	{
		this.dialogListener = dialogListener;
	}
	@Override
	public void run()
	{
		// requestFocusFromTouch leaves touch mode, which lets the selected cell be shown as
		// selected.
		dialogListener.gridView.requestFocusFromTouch();
		dialogListener.gridView.requestFocus();
		// Only scheduled when buttonListener is set; on the row path this field is null.
		dialogListener.gridView.setSelection(dialogListener.buttonListener.activity.counter.getColorStyle());
	}
}
