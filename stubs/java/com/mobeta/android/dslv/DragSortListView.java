// Small replacement for the DragSortListView library: a ListView that reports row drops made by
// its DragSortController.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {
    DropListener dropListener;
    boolean dragEnabled;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setFloatViewManager(FloatViewManager manager) {
        // The controller marks the dragged row itself; there is no floating view to manage.
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface FloatViewManager {
    }
}
