package com.calletor.tmgr.tapcountermgr;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

class ColorItemClickListener implements AdapterView.OnItemClickListener
{
	final ColorButtonClickListener buttonListener;
	final Dialog dialog;
	
	ColorItemClickListener(ColorButtonClickListener buttonListener, Dialog dialog)
	{
		this.buttonListener = buttonListener;
		this.dialog = dialog;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		buttonListener.activity.ensureCounterStore();
		buttonListener.activity.counter.setColorStyle(position);
		buttonListener.activity.applyRowBackground(position, buttonListener.activity.rootLayout, buttonListener.activity.titleBarLayout, buttonListener.activity.titleEditText);
		String [] strs = new String[1];
		strs[0] = "colorInfo";
		buttonListener.activity.counterStore.updateFields(strs, buttonListener.activity.counter);
		buttonListener.activity.closeCounterStore();
		dialog.dismiss();
	}
}
