package com.calletor.tmgr.tapcountermgr;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.GridView;

class ColorDialogShowListener implements DialogInterface.OnShowListener {
    final GridView gridView;
    final ColorChooserClickListener chooser;
    
    ColorDialogShowListener(ColorChooserClickListener chooser, GridView gridView) {
        this.chooser = chooser;
        this.gridView = gridView;
    }
    
    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Focus and selection wait 200 ms after the dialog shows. The Handler posts to the thread
        // that called onShow.
        new Handler().postDelayed(new ColorGridFocusTask(this), 200L);
    }
}
