package com.calletor.tmgr.tapcountermgr;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * Applies a picked style. The grid position becomes the item's state, the row is repainted
 * directly, "colorInfo" is saved and the dialog closes.
 */
class ColorItemClickListener implements AdapterView.OnItemClickListener {
    final ColorChooserClickListener chooser;
    final Dialog dialog;
    
    ColorItemClickListener(ColorChooserClickListener chooser, Dialog dialog) {
        this.chooser = chooser;
        this.dialog = dialog;
    }
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
        chooser.adapter.openCounterDb();
        DailyTotals tmpItem = chooser.adapter.counters.get(chooser.position);
        tmpItem.setState(position);
        
        chooser.adapter.setRowBackground(position, chooser.holder.rowRoot, chooser.holder.titleBar);
        String[] fields = {"colorInfo"};
        chooser.adapter.counterDbHelper.updateFields(fields, tmpItem);
        chooser.adapter.closeCounterDb();
        dialog.dismiss();
    }
}
