/*
 * Schedules the grid's focus and preselection 200 ms after the colour dialog appears. The
 * constructor used decides which task runs: FocusSelectRunnable for the counter screen,
 * ColorGridFocusTask for a list row. Both tasks receive this listener.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.GridView;

/**
 * Preselects the current style once the 16-style dialog shows: for the counter screen
 * (buttonListener) or for one row of the list (chooser); the other field is null.
 */
class ColorDialogShowListener implements DialogInterface.OnShowListener
{
	final ColorButtonClickListener buttonListener;
	final ColorChooserClickListener chooser;
	final GridView gridView;
	
	ColorDialogShowListener(ColorButtonClickListener buttonListener, GridView gridView)
	{
		this.buttonListener = buttonListener;
		this.chooser = null;
		this.gridView = gridView;
	}
	
    ColorDialogShowListener(ColorChooserClickListener chooser, GridView gridView) {
        this.buttonListener = null;
        this.chooser = chooser;
        this.gridView = gridView;
    }
    
	@Override
	public void onShow(DialogInterface dialogInterface)
	{
		// A non-null buttonListener means the counter-screen constructor was used. The early
		// return keeps the row task from also being scheduled.
		if (buttonListener != null)
		{
		Handler h = new Handler();
		h.postDelayed(new FocusSelectRunnable(this), 200);
			return;
		}
        // Focus and selection wait 200 ms after the dialog shows. The Handler posts to the thread
        // that called onShow.
        new Handler().postDelayed(new ColorGridFocusTask(this), 200L);
	}
}
