/*
 * Focuses the color grid and selects the cell whose position equals the row counter's stored color
 * style, e.g. style 5 selects position 5.
 */
package com.calletor.tmgr.tapcountermgr;

class ColorGridFocusTask implements Runnable {
    final ColorDialogShowListener listener;
    
    ColorGridFocusTask(ColorDialogShowListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void run() {
        listener.gridView.requestFocusFromTouch();
        listener.gridView.requestFocus();
        listener.gridView.setSelection(listener.chooser.adapter.counters.get(listener.chooser.position).getColorStyle());
    }
}
