/*
 * Writes the colour style picked in the grid into one counter, repaints it, saves only the
 * colorInfo field and closes the dialog.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * Applies a picked style, on the counter screen (buttonListener) or on one row of the list
 * (chooser); the other field is null. For a row, the grid position becomes the item's state, the
 * row is repainted directly, "colorInfo" is saved and the dialog closes.
 */
class ColorItemClickListener implements AdapterView.OnItemClickListener
{
	final ColorButtonClickListener buttonListener;
    final ColorChooserClickListener chooser;
	final Dialog dialog;
	
	ColorItemClickListener(ColorButtonClickListener buttonListener, Dialog dialog)
	{
		this.buttonListener = buttonListener;
		this.chooser = null;
		this.dialog = dialog;
	}
	
    ColorItemClickListener(ColorChooserClickListener chooser, Dialog dialog) {
        this.buttonListener = null;
        this.chooser = chooser;
        this.dialog = dialog;
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The grid position is used directly as the style index on both paths. For example,
		// picking the fifth cell stores 4.
		if (chooser != null)
		{
			onRowItemClick(position);
			return;
		}
		// On the counter-screen path the store is made available before updateFields and closed
		// after it, so this order must stay.
		buttonListener.activity.ensureCounterStore();
		buttonListener.activity.counter.setColorStyle(position);
		// Repaints root, title bar and title edit text right away, so the new style shows without
		// reloading the counter.
		buttonListener.activity.applyRowBackground(position, buttonListener.activity.rootLayout, buttonListener.activity.titleBarLayout, buttonListener.activity.titleEditText);
		String [] fields = new String[1];
		fields[0] = "colorInfo";
		// Only colorInfo is written; every other stored field of the counter is left as it was.
		buttonListener.activity.counterStore.updateFields(fields, buttonListener.activity.counter);
		buttonListener.activity.closeCounterStore();
		dialog.dismiss();
	}

    private void onRowItemClick(int position) {
        chooser.adapter.openCounterDb();
        // chooser.position is the list row, while position is the grid cell; swapping them would
        // recolour the wrong counter.
        TapCounterConfig counter = chooser.adapter.counters.get(chooser.position);
        counter.setColorStyle(position);
        
        chooser.adapter.setRowBackground(position, chooser.holder.rowRoot, chooser.holder.titleBar);
        String[] fields = {"colorInfo"};
        chooser.adapter.counterDbHelper.updateFields(fields, counter);
        chooser.adapter.closeCounterDb();
        // As on the counter-screen path, the dialog closes only after the write and the close.
        dialog.dismiss();
    }
}
