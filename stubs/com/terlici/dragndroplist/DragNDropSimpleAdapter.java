/*
 * Stand-in for DragNDropSimpleAdapter of the com.terlici.dragndroplist library (not served to this
 * build): a small replacement written from its callers. A SimpleAdapter that knows the id of the
 * drag handle in each row and can move one item of its list to another position.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class DragNDropSimpleAdapter extends SimpleAdapter {

    private final List<? extends Map<String, ?>> data;
    private final int handler;

    public DragNDropSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to, int handler) {
        super(context, data, resource, from, to);
        this.data = data;
        this.handler = handler;
    }

    /** Id of the view in each row that starts a drag when touched. */
    public int getDragHandler() {
        return handler;
    }

    /** Takes the item at startPosition out and puts it back at endPosition, then redraws. */
    public void moveItem(int startPosition, int endPosition) {
        move(data, startPosition, endPosition);
        notifyDataSetChanged();
    }

    private static <T> void move(List<T> list, int from, int to) {
        list.add(to, list.remove(from));
    }
}
