/*
 * Opens the 16-style colour picker for the counter screen when its button is clicked: a titleless,
 * cancelable dialog whose grid is filled by ColorSeedAdapter. ColorItemClickListener applies a
 * pick, and ColorDialogShowListener preselects the current style once the dialog is visible.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.GridView;

class ColorButtonClickListener implements View.OnClickListener
{
	final SingleMgrActivity activity;
	
	ColorButtonClickListener(SingleMgrActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view)
	{
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.dialog_color_16styles);
		dialog.setCancelable(true);
		GridView gridView = ((GridView)dialog.findViewById(R.id.gv_color_style));
		gridView.setAdapter(new ColorSeedAdapter(activity));
		gridView.setOnItemClickListener(new ColorItemClickListener(this, dialog));
		// Registered before show(), so the listener is in place when the dialog first appears.
		dialog.setOnShowListener(new ColorDialogShowListener(this, gridView));
		dialog.show();
	}
}
