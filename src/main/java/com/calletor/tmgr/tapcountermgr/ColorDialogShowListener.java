package com.calletor.tmgr.tapcountermgr;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.GridView;

class ColorDialogShowListener implements DialogInterface.OnShowListener
{
	final ColorButtonClickListener buttonListener;
	final GridView gridView;
	
	ColorDialogShowListener(ColorButtonClickListener buttonListener, GridView gridView)
	{
		this.buttonListener = buttonListener;
		this.gridView = gridView;
	}
	
	@Override
	public void onShow(DialogInterface dialogInterface)
	{
		Handler h = new Handler();
		h.postDelayed(new FocusSelectRunnable(this), 200);
		
	}
}
