package com.dranodex.checklist.framework;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a DragSortListView: a press on a row's drag handle drags the row until release;
 * with removal enabled, a sideways fling of a row removes it. Other touches go on to the list, so
 * taps and long presses still work.
 */
public class ListDragController implements View.OnTouchListener {

    private final DragSortListView listView;
    private final GestureDetector flingDetector;
    private int dragHandleId;
    private int backgroundColor;
    private boolean removeEnabled;
    private int downPosition = DragSortListView.INVALID_POSITION;
    private Drawable savedBackground;

    public ListDragController(DragSortListView listView) {
        this.listView = listView;
        flingDetector = new GestureDetector(listView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (removeEnabled && downPosition != DragSortListView.INVALID_POSITION
                                && Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
                            ListDragController.this.listView.removeItem(downPosition);
                            return true;
                        }
                        return false;
                    }
                });
    }

    public void setDragHandleId(int dragHandleId) {
        this.dragHandleId = dragHandleId;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setRemoveEnabled(boolean removeEnabled) {
        this.removeEnabled = removeEnabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (listView.isDragging()) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                listView.stopDrag(positionAt((int) event.getY()));
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
            if (onDragHandle((int) event.getX(), (int) event.getY()) && listView.startDrag(downPosition)) {
                return true;
            }
        }
        if (flingDetector.onTouchEvent(event)) {
            // The row is gone: the list must not take the fling for a tap or a long press
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            listView.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return false;
    }

    /** Paints the row at position while it is dragged. */
    View onCreateFloatView(int position) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        savedBackground = row.getBackground();
        row.setBackgroundColor(backgroundColor);
        return row;
    }

    void onDestroyFloatView(View row) {
        row.setBackground(savedBackground);
    }

    private boolean onDragHandle(int x, int y) {
        if (downPosition == DragSortListView.INVALID_POSITION) {
            return false;
        }
        View row = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
        View handle = row.findViewById(dragHandleId);
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        listView.offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains(x, y);
    }

    /** The position of the row at height y, the nearest row when y is outside them. */
    private int positionAt(int y) {
        int i = listView.getChildCount() - 1;
        while (i > 0 && listView.getChildAt(i).getTop() > y) {
            i--;
        }
        return listView.getFirstVisiblePosition() + i;
    }
}
