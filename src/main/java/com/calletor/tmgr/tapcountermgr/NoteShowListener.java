/*
 * Once the note dialog is shown, asks the input method service to show the soft keyboard for the
 * note field, using the adapter's context reached through the item listener.
 */
package com.calletor.tmgr.tapcountermgr;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class NoteShowListener implements DialogInterface.OnShowListener {
    final EditText noteEdit;
    final PopupMenuItemListener itemListener;

    NoteShowListener(PopupMenuItemListener itemListener, EditText noteEdit) {
        this.itemListener = itemListener;
        this.noteEdit = noteEdit;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        InputMethodManager manager = (InputMethodManager) itemListener.openListener.adapter.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(noteEdit, InputMethodManager.SHOW_IMPLICIT);
    }
}
