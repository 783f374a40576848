/*
 * Saves the note dialog's text to the row's counter. It updates the row's note views and writes
 * only the noteInfo column, then closes the dialog and redraws the list.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class NoteSaveListener implements View.OnClickListener {
    final EditText noteEdit;
    final PopupMenuItemListener itemListener;
    final Dialog dialog;

    NoteSaveListener(PopupMenuItemListener itemListener, EditText noteEdit, Dialog dialog) {
        this.itemListener = itemListener;
        this.noteEdit = noteEdit;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        String text = noteEdit.getText().toString();
        boolean blank = true;
        if (text != null) {
            text = text.trim();
            if (text != null && text.length() > 0) {
                blank = false;
            }
        }
        // Blank or whitespace-only text is stored as null, so "   " clears the note rather than
        // saving spaces.
        if (blank) {
            text = null;
        }
        // The helper is opened just before the write and closed after it; with keepCounterDbOpen
        // set, closeCounterDb leaves it open.
        itemListener.openListener.adapter.openCounterDb();
        TapCounterConfig counter = itemListener.openListener.adapter.counters.get(itemListener.openListener.position);
        counter.setNoteInfo(text);
        itemListener.openListener.holder.noteInfoText.setText(text);
        if (blank) {
            itemListener.openListener.holder.noteContainer.setVisibility(View.GONE);
        }
        else {
            itemListener.openListener.holder.noteContainer.setVisibility(View.VISIBLE);
        }
        String[] fields = {"noteInfo"};
        itemListener.openListener.adapter.counterDbHelper.updateFields(fields, counter);
        itemListener.openListener.adapter.closeCounterDb();
        dialog.dismiss();
        // Redrawing runs getView again, which recomputes the note area's visibility from the
        // stored value.
        itemListener.openListener.adapter.notifyDataSetChanged();
    }
}
