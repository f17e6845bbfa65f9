package com.pritator.webvisu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * The station list view. A row held and dragged up or down is dropped at the row under the
 * finger; in remove mode 0 a row dragged sideways out of the list is handed to the remove
 * listener.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    /**
     * 0 while the list is in delete mode, 3 otherwise (nothing is removed by a drag).
     */
    private static int mRemoveMode = 3;

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private final int mTouchSlop;
    private int mDragPos = INVALID_POSITION;
    private float mDownX, mDownY;
    private boolean mDragging = false;
    private boolean mScrolling = false;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static void setRemoveMode(int mode) {
        mRemoveMode = mode;
    }

    public void setDropListener(DropListener l) {
        mDropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        mRemoveListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragPos = pointToPosition((int) mDownX, (int) mDownY);
                mDragging = false;
                mScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragPos != INVALID_POSITION && !mDragging && !mScrolling
                        && (Math.abs(ev.getY() - mDownY) > mTouchSlop || Math.abs(ev.getX() - mDownX) > mTouchSlop)) {
                    // A row is dragged after a long press; a move before that scrolls the list.
                    mScrolling = ev.getEventTime() - ev.getDownTime() < ViewConfiguration.getLongPressTimeout();
                    mDragging = !mScrolling;
                    if (mDragging) {
                        // The drag takes over the gesture: the row is not clicked as well.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (mDragging)
                    return true;
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mDragging = false;
                    onDragEnd(ev.getX(), ev.getY());
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void onDragEnd(float x, float y) {
        if (mRemoveMode == 0 && (x < 0 || x > getWidth())) {
            if (mRemoveListener != null)
                mRemoveListener.remove(mDragPos);
            return;
        }
        int to = pointToPosition(getWidth() / 2, (int) y);
        if (to == INVALID_POSITION)
            to = (y < 0) ? 0 : getCount() - 1;
        if (to != mDragPos && mDropListener != null)
            mDropListener.drop(mDragPos, to);
    }
}
