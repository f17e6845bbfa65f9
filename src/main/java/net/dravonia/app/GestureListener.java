/*
 * Forwards Android gesture callbacks to a NativeView: scrolls go to onViewScroll, flings start an
 * animated move, and a show-press reaches onViewPressed only while the view's triggerMouseDown
 * flag is set. The other callbacks only log, and only when the static verbose flag is on.
 */
package net.dravonia.app;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    private static final String DEBUG_TAG = "MB-Gesture";
    public static boolean verbose=false;
    NativeView nView;

    public GestureListener(NativeView view){
        nView=view;
    }


    /**
     * Returns true to claim the down event.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if(verbose)
            Log.d(DEBUG_TAG,"onDown()");
        return true;
    }

    //	GestureDetector.OnGestureListener
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // Each axis moves 0.4 × velocity / 2 = 0.2 × velocity, so 1000 px/s becomes 200. isFling
        // is set before the animation call, so the view sees it as a fling.
        float speed=0.4f;
        float totalDx = speed * velocityX / 2.0f;
        float totalDy = speed * velocityY / 2.0f;
        nView.isFling=true;
        nView.onAnimateMoveFromFling(totalDx, totalDy, 400);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if(verbose)
            Log.d(DEBUG_TAG,"onLongPress()");
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        if(verbose)
            Log.d(DEBUG_TAG,"onScroll()");
        nView.onViewScroll(e2,distanceX,distanceY);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if(verbose)
            Log.d(DEBUG_TAG,"onShowPress("+e.getX()+", "+e.getY()+")");
        // Without triggerMouseDown, a press is only logged.
        if(nView.triggerMouseDown)
        	nView.onViewPressed(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if(verbose)
            Log.d(DEBUG_TAG,"onSingleTapUp()");
        // Single taps are not consumed here.
        return false;
    }

    //	GestureDetector.OnDoubleTapListener
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if(verbose)
            Log.d(DEBUG_TAG,"onSingleTapConfirmed()");
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if(verbose)
            Log.d(DEBUG_TAG,"onDoubleTap()");
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        if(verbose)
            Log.d(DEBUG_TAG,"onDoubleTapEvent()");
        return false;
    }
}
