/*
 * Empties the note field when the clear button is tapped; nothing is stored until save, so cancel
 * keeps the old note.
 */
package com.calletor.tmgr.tapcountermgr;

import android.view.View;
import android.widget.EditText;

class NoteClearListener implements View.OnClickListener {
    final EditText noteEdit;

    NoteClearListener(PopupMenuItemListener itemListener, EditText noteEdit) {
        this.noteEdit = noteEdit;
    }

    @Override
    public void onClick(View view) {
        noteEdit.setText("");
    }
}
