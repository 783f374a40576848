/*
 * Opens a row's popup menu when the row's menu button is tapped. It inflates the menu, tries to
 * make it show item icons, hides move-to-top on the first row and recolors three item titles. It
 * then hands the selection to a PopupMenuItemListener built over this object, whose adapter,
 * position and holder it exposes.
 */
package com.calletor.tmgr.tapcountermgr;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class PopupMenuOpenListener implements View.OnClickListener {
    final TapCounterAdapter adapter;
    final TapCounterAdapter.ViewHolder holder;
    final int position;
    
    PopupMenuOpenListener(TapCounterAdapter adapter, int position, TapCounterAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }
    
    @Override
    public void onClick(View view) {
        // Clicks from any other view are ignored.
        if (view.getId() == R.id.row_popupMenu) {
            final PopupMenu popup = new PopupMenu(adapter.context, view);
            MenuInflater menuInflater = popup.getMenuInflater();
            Menu menu = popup.getMenu();
            menuInflater.inflate(R.menu.clv0_item_popup, menu);
            // Force the popup menu to show item icons
            try {
                // Looks through PopupMenu's own declared fields for one named mPopup and calls
                // setForceShowIcon(true) on the object it holds; if the field or method is absent,
                // the exception is caught below and the menu shows without forced icons.
                Field[] fields = popup.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object menuPopupHelper = field.get(popup);
                        Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                        Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", new Class[]{boolean.class});
                        setForceIcons.invoke(menuPopupHelper, true);
                        break;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Row 0 is already first in the list, so its move-to-top item is hidden.
            if(position == 0) {
                menu.findItem(R.id.move_to_top).setVisible(false);
            }
            
            // Each title is wrapped in a SpannableString whose single ForegroundColorSpan covers
            // index 0 to its length, so the whole title shows in the given color.
            SpannableString spannableString = new SpannableString(adapter.context.getString(R.string.popupmenu_add_to_favorite));
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFFFF99FF);
            spannableString.setSpan(colorSpan, 0, spannableString.length(), 0);
            menu.findItem(R.id.add_to_favorite).setTitle(spannableString);
            spannableString = new SpannableString(adapter.context.getString(R.string.popupmenu_edit_note));
            colorSpan = new ForegroundColorSpan(0xFFFFFF99);
            spannableString.setSpan(colorSpan, 0, spannableString.length(), 0);
            menu.findItem(R.id.edit_note).setTitle(spannableString);
            spannableString = new SpannableString(adapter.context.getString(R.string.popupmenu_history_analysis));
            colorSpan = new ForegroundColorSpan(0xFFB2FF66);
            spannableString.setSpan(colorSpan, 0, spannableString.length(), 0);
            menu.findItem(R.id.history_analysis).setTitle(spannableString);
            
            popup.setOnMenuItemClickListener(new PopupMenuItemListener(this));
            popup.show();
        }
    }
}
