// Stand-in for the drag-sort list library: a ListView whose rows are reordered by dragging their handle.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A touch that starts inside a row's visible handle (the view with id {@code drag_handle} in the
 * app's resources) drags that row; lifting the finger reports {@code drop(from, to)}, where to is
 * the row under the finger. Nothing moves in the list itself: the drop listener reorders the data.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private final int handleId;
    private DropListener dropListener;
    private RemoveListener removeListener;
    private boolean dragEnabled = true;

    private int dragFrom = INVALID_POSITION;
    private View dragRow;
    private float downY;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleId = context.getResources().getIdentifier("drag_handle", "id", context.getPackageName());
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled) {
            endDrag();
        }
    }

    /** Asks the remove listener to remove the row at this position. */
    public void removeItem(int which) {
        if (removeListener != null) {
            removeListener.remove(which);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragRow != null) {
                    dragRow.setTranslationY(event.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_UP:
                int from = dragFrom;
                int to = rowAt(event.getY());
                endDrag();
                if (dropListener != null && to != INVALID_POSITION && to != from) {
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private boolean startDrag(MotionEvent event) {
        if (!dragEnabled || handleId == 0 || getAdapter() == null) {
            return false;
        }
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(handleId);
        if (handle == null || !handle.isShown()) {
            return false;
        }
        Rect box = new Rect();
        handle.getDrawingRect(box);
        offsetDescendantRectToMyCoords(handle, box);
        if (!box.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        dragFrom = position;
        dragRow = row;
        downY = event.getY();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    /** The row under y; above the first row gives the first, below the last gives the last. */
    private int rowAt(float y) {
        int count = getCount();
        if (count == 0 || getChildCount() == 0) {
            return INVALID_POSITION;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y < child.getBottom() || i == getChildCount() - 1) {
                return Math.min(getFirstVisiblePosition() + i, count - 1);
            }
        }
        return count - 1;
    }

    private void endDrag() {
        if (dragRow != null) {
            dragRow.setTranslationY(0);
        }
        dragRow = null;
        dragFrom = INVALID_POSITION;
    }
}
