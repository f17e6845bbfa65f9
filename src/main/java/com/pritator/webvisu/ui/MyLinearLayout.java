package com.pritator.webvisu.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Root layout of the station list: a touch that lands on the layout itself, not on a child,
 * hides the soft keyboard of the activity set by setMyActivity.
 */
public class MyLinearLayout extends LinearLayout {

    private static Activity mActivity = null;

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setMyActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mActivity != null)
            WebVisuBaseActivity.hideKeyboard(mActivity);
        return super.onTouchEvent(event);
    }
}
