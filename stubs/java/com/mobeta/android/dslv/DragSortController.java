// Small replacement for the DragSortListView library's controller: a touch going down on a row's
// drag handle starts a drag, and lifting the finger over another row drops it there.
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements DragSortListView.FloatViewManager, View.OnTouchListener {
    private final DragSortListView listView;
    private int dragHandleId;
    private boolean sortEnabled = true;
    private int backgroundColor;
    private int dragFrom = AdapterView.INVALID_POSITION;
    private View draggedRow;
    private Drawable draggedRowBackground;

    public DragSortController(DragSortListView listView) {
        this.listView = listView;
    }

    public void setDragHandleId(int dragHandleId) {
        this.dragHandleId = dragHandleId;
    }

    public void setRemoveEnabled(boolean removeEnabled) {
        // Rows are never removed by dragging here.
    }

    public void setSortEnabled(boolean sortEnabled) {
        this.sortEnabled = sortEnabled;
    }

    public void setDragInitMode(int mode) {
        // Only a drag starting on touch down (mode 0) is supported.
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listView.dragEnabled && sortEnabled) {
                    startDrag((int) event.getX(), y);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragFrom != AdapterView.INVALID_POSITION) {
                    int from = dragFrom;
                    int to = rowAt(y);
                    endDrag();
                    if (to != from && listView.dropListener != null) {
                        listView.dropListener.drop(from, to);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // While dragging the touch is consumed, so the list does not scroll.
        return dragFrom != AdapterView.INVALID_POSITION;
    }

    private void startDrag(int x, int y) {
        int position = listView.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        View handle = row.findViewById(dragHandleId);
        if (handle == null) {
            return;
        }
        Rect handleRect = new Rect();
        handle.getDrawingRect(handleRect);
        listView.offsetDescendantRectToMyCoords(handle, handleRect);
        if (handleRect.contains(x, y)) {
            dragFrom = position;
            draggedRow = row;
            draggedRowBackground = row.getBackground();
            row.setBackgroundColor(backgroundColor);
        }
    }

    private void endDrag() {
        if (draggedRow != null) {
            draggedRow.setBackground(draggedRowBackground);
            draggedRow = null;
        }
        dragFrom = AdapterView.INVALID_POSITION;
    }

    /** The row under height y, clamped to the first and last visible rows. */
    private int rowAt(int y) {
        int count = listView.getChildCount();
        for (int i = 0; i < count - 1; i++) {
            if (y < listView.getChildAt(i).getBottom()) {
                return listView.getFirstVisiblePosition() + i;
            }
        }
        return listView.getFirstVisiblePosition() + count - 1;
    }
}
