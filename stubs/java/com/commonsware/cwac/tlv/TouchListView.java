// Stand-in for CWAC TouchListView (not available here), written from its caller: a ListView
// whose rows can be reordered by dragging. Pressing a row's grab handle (R.id.icon) and
// releasing over another row calls DropListener.drop(from, to); other touches behave as in a
// plain ListView, so taps still reach the item-click listener.
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.meex.duplicatecontacts.deletemultiplecontacts.R;

public class TouchListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;
    private View dragView;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX(), y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                if (isOnGrabber(row, x, y)) {
                    dragFrom = position;
                    dragView = row;
                    dragView.setAlpha(0.5f);
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
                int edge = getHeight() / 8;
                if (ev.getY() < edge) {
                    smoothScrollBy(-edge, 50);
                } else if (ev.getY() > getHeight() - edge) {
                    smoothScrollBy(edge, 50);
                }
                break;
            case MotionEvent.ACTION_UP:
                int to = dropPosition((int) ev.getY());
                int from = dragFrom;
                endDrag();
                if (to != INVALID_POSITION && to != from) {
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    private boolean isOnGrabber(View row, int x, int y) {
        View grabber = row instanceof ViewGroup ? row.findViewById(R.id.icon) : null;
        if (grabber == null || grabber.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        grabber.getDrawingRect(rect);
        ((ViewGroup) row).offsetDescendantRectToMyCoords(grabber, rect);
        return rect.contains(x - row.getLeft(), y - row.getTop());
    }

    /**
     * The row under y; above the first row or below the last one, the nearest end of the list.
     */
    private int dropPosition(int y) {
        int count = getChildCount();
        if (count == 0) {
            return INVALID_POSITION;
        }
        int i = 0;
        while (i < count - 1 && y >= getChildAt(i).getBottom()) {
            i++;
        }
        return Math.min(getFirstVisiblePosition() + i, getCount() - 1 - getFooterViewsCount());
    }

    private void endDrag() {
        if (dragView != null) {
            dragView.setAlpha(1f);
        }
        dragView = null;
        dragFrom = INVALID_POSITION;
    }
}
