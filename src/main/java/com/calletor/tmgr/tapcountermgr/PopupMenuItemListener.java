/*
 * Handles the choice made in a row's popup menu. The three screen items start an activity with the
 * row counter's id as a string extra, count the open in the activity's usageStats and set
 * checkInterstitialOnResume. Move-to-top, favorite and delete are posted to the activity's handler
 * as messages carrying the row position. Edit-note opens the note dialog, whose listeners get this
 * object so they reach the row through openListener. The position used throughout is the one
 * captured when the row was bound.
 */
package com.calletor.tmgr.tapcountermgr;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

class PopupMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Row context: its adapter, position and holder are read here and by the note dialog
     * listeners.
     */
    final PopupMenuOpenListener openListener;
    
    PopupMenuItemListener(PopupMenuOpenListener openListener) {
        this.openListener = openListener;
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.single_mode: {
                // Matches a row tap: it opens the detail screen with the item's id as "id"
                // and counts the open.
                Intent intent = new Intent();
                intent.setClass(openListener.adapter.context, SingleMgrActivity.class);
                
                Bundle bundle = new Bundle();
                // getId() + "" turns the id into a String for the extra, e.g. 42 becomes "42".
                String id = openListener.adapter.counters.get(openListener.position).getId() + "";
                bundle.putString("id", id);
                intent.putExtras(bundle);
                
                openListener.adapter.context.startActivity(intent);
                openListener.adapter.activity.usageStats.sessionOpenCount++;
                openListener.adapter.activity.usageStats.totalOpenCount++;
                openListener.adapter.activity.checkInterstitialOnResume = true;
                break;
            }
            // Same id extra and open counting as the detail screen, aimed at History0Activity; the
            // analysis item below does the same for History1Activity.
            case R.id.history_list: {
                Intent intent = new Intent();
                intent.setClass(openListener.adapter.context, History0Activity.class);
                Bundle bundle = new Bundle();
                String id = (openListener.adapter.counters.get(openListener.position)).getId() + "";
                bundle.putString("id", id);
                intent.putExtras(bundle);
                
                openListener.adapter.context.startActivity(intent);
                openListener.adapter.activity.usageStats.sessionOpenCount++;
                openListener.adapter.activity.usageStats.totalOpenCount++;
                openListener.adapter.activity.checkInterstitialOnResume = true;
                break;
            }
            case R.id.history_analysis: {
                Intent intent = new Intent();
                intent.setClass(openListener.adapter.context, History1Activity.class);
                Bundle bundle = new Bundle();
                String id = (openListener.adapter.counters.get(openListener.position)).getId() + "";
                bundle.putString("id", id);
                intent.putExtras(bundle);
                
                openListener.adapter.context.startActivity(intent);
                openListener.adapter.activity.usageStats.sessionOpenCount++;
                openListener.adapter.activity.usageStats.totalOpenCount++;
                openListener.adapter.activity.checkInterstitialOnResume = true;
                break;
            }
            case R.id.move_to_top: {
                // obtainMessage takes a pooled Message already bound to this handler; what selects
                // the action and arg1 carries the row position for it.
                Message message = openListener.adapter.activity.handler.obtainMessage();
                message.what = 768;
                message.arg1 = openListener.position;
                // A zero delay still goes through the handler's queue, so the action runs after
                // this callback has returned.
                openListener.adapter.activity.handler.sendMessageDelayed(message, 0L);
                break;
            }
            case R.id.add_to_favorite: {
                Message message = openListener.adapter.activity.handler.obtainMessage();
                message.what = 769;
                message.arg1 = openListener.position;
                openListener.adapter.activity.handler.sendMessageDelayed(message, 0L);
                break;
            }
            case R.id.edit_note: {
                // Same note dialog as a tap on the row's note area in TapCounterAdapter, wired
                // here through separate listener classes.
                final Dialog dialog = new Dialog(openListener.adapter.context, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_note_edit);
                dialog.setCancelable(true);
                TextView textView = (TextView)dialog.findViewById(R.id.tv_name);
                final EditText editText = (EditText)dialog.findViewById(R.id.et_noteInfo);
                Button saveButton = (Button)dialog.findViewById(R.id.btn_save);
                Button clearButton = (Button)dialog.findViewById(R.id.btn_clear);
                Button cancelButton = (Button)dialog.findViewById(R.id.btn_cancel);
                String text = openListener.adapter.counters.get(openListener.position).getName();
                textView.setText(text);
                text = openListener.adapter.counters.get(openListener.position).getNoteInfo();
                editText.setText(text);
                // Places the cursor after the last character; a null note leaves the field empty,
                // giving length 0.
                if(editText.getText() != null) {
                    int textLength = editText.getText().toString().length();
                    editText.setSelection(textLength);
                }
                // Each listener gets this item listener, so saving reaches the row through
                // openListener's adapter, position and holder.
                saveButton.setOnClickListener(new NoteSaveListener(this, editText, dialog));
                clearButton.setOnClickListener(new NoteClearListener(this, editText));
                cancelButton.setOnClickListener(new NoteCancelListener(this, dialog));
                dialog.setOnShowListener(new NoteShowListener(this, editText));
                dialog.show();
                break;
            }
            case R.id.delete: {
                Message message = openListener.adapter.activity.handler.obtainMessage();
                message.what = 770;
                message.arg1 = openListener.position;
                openListener.adapter.activity.handler.sendMessageDelayed(message, 0L);
                break;
            }
            default:
                break;
        }
        // Returning true marks the click as handled for every id, including ones no case matches.
        return true;
    }
}
