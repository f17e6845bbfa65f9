package com.pritator.webvisu.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Root layout of the detail screens: a touch that lands on the layout itself, not on a child,
 * hides the soft keyboard of the activity set by setMyActivity.
 */
public class MyRelativeLayout extends RelativeLayout {

    private static Activity mActivity = null;

    public MyRelativeLayout(Context context, AttributeSet attrs) {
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
