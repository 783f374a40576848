/*
 * Stand-in for DragNDropListView of the com.terlici.dragndroplist library (not served to this
 * build): a small replacement written from its callers. A ListView whose rows are reordered by
 * dragging: a touch DOWN on a row's handle view starts a drag, MOVE follows the row under the
 * finger, UP moves the item in the adapter to that row's position and reports the drop.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropSimpleAdapter dragAdapter;
    private OnItemDragNDropListener listener;

    private boolean dragging = false;
    private int startPosition;
    private int endPosition;
    private View dragView;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragNDropAdapter(DragNDropSimpleAdapter adapter) {
        dragAdapter = adapter;
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging && !(ev.getAction() == MotionEvent.ACTION_DOWN && startDrag(ev))) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                trackRow(ev);
                break;
            case MotionEvent.ACTION_UP:
                trackRow(ev);
                dragging = false;
                dragAdapter.moveItem(startPosition, endPosition);
                if (listener != null) {
                    listener.onItemDrop(this, dragView, startPosition, endPosition,
                            dragAdapter.getItemId(endPosition));
                }
                dragView = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                dragView = null;
                break;
        }
        return true;
    }

    /** Starts a drag when the touch is on the handle view of a row. */
    private boolean startDrag(MotionEvent ev) {
        if (dragAdapter == null) {
            return false;
        }
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(dragAdapter.getDragHandler());
        if (handle == null) {
            return false;
        }
        // The handle's bounds in this list's coordinates.
        int left = 0;
        int top = 0;
        for (View v = handle; v != this; v = (View) v.getParent()) {
            left += v.getLeft();
            top += v.getTop();
        }
        if (x < left || x >= left + handle.getWidth() || y < top || y >= top + handle.getHeight()) {
            return false;
        }
        dragging = true;
        startPosition = position;
        endPosition = position;
        dragView = row;
        if (listener != null) {
            listener.onItemDrag(this, row, position, getItemIdAtPosition(position));
        }
        return true;
    }

    /** The row under the finger becomes the drop position; outside the rows the last one stays. */
    private void trackRow(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        if (position != INVALID_POSITION) {
            endPosition = position;
        }
    }
}
