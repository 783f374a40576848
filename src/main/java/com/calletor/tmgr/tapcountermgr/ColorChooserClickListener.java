/*
 * Opens a style picker for one counter row when the row's color circle is tapped: a title-less,
 * cancelable dialog holding a grid backed by ColorSeedAdapter. The chooser itself is handed to the
 * grid's item listener and to the dialog's show listener, so both can reach the row through its
 * adapter, position and holder fields.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.GridView;

class ColorChooserClickListener implements View.OnClickListener {
    
    final TapCounterAdapter adapter;
    final TapCounterAdapter.ViewHolder holder;
    final int position;
    
    ColorChooserClickListener(TapCounterAdapter adapter, int position, TapCounterAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }
    
    @Override
    public void onClick(View view) {
        final Dialog dialog = new Dialog(adapter.context, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_color_16styles);
        dialog.setCancelable(true);
        GridView gridView = (GridView)dialog.findViewById(R.id.gv_color_style);
        gridView.setAdapter(new ColorSeedAdapter(adapter.context));

        gridView.setOnItemClickListener(new ColorItemClickListener(this, dialog));
        dialog.setOnShowListener(new ColorDialogShowListener(this, gridView));
        dialog.show();
    }
}
