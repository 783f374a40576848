/*
 * Closes the note dialog when its cancel button is tapped; edits made in the field are not stored.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Dialog;
import android.view.View;

class NoteCancelListener implements View.OnClickListener {
    final Dialog dialog;

    NoteCancelListener(PopupMenuItemListener itemListener, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
