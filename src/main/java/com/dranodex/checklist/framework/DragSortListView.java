package com.dranodex.checklist.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another position or swiped away; the touches are read by
 * a ListDragController, which also paints the row while it is dragged.
 */
public class DragSortListView extends ListView {

    /** A row was dragged from one position to another. */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** A row was swiped away. */
    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private ListDragController floatViewManager;
    private boolean dragEnabled;
    private int dragFrom = INVALID_POSITION;
    private View floatView;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    public void setFloatViewManager(ListDragController floatViewManager) {
        this.floatViewManager = floatViewManager;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    /** Lifts the row at position; false when dragging is off. */
    boolean startDrag(int position) {
        if (!dragEnabled || floatViewManager == null) {
            return false;
        }
        dragFrom = position;
        floatView = floatViewManager.onCreateFloatView(position);
        return true;
    }

    boolean isDragging() {
        return dragFrom != INVALID_POSITION;
    }

    /** Puts the lifted row down at position and tells the drop listener. */
    void stopDrag(int to) {
        floatViewManager.onDestroyFloatView(floatView);
        int from = dragFrom;
        dragFrom = INVALID_POSITION;
        floatView = null;
        dropListener.drop(from, to);
    }

    void removeItem(int which) {
        removeListener.remove(which);
    }
}
