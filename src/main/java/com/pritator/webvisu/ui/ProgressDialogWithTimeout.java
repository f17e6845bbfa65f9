package com.pritator.webvisu.ui;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Each show() call schedules another task on one shared static timer. Every task repeats every
 * 3000 ms, starting at once, and cancels whichever dialog was shown last.
 */
public class ProgressDialogWithTimeout extends ProgressDialog {
    private static ProgressDialog dialog;
	    private static Timer mTimer = new Timer();


	    public ProgressDialogWithTimeout(Context context) {
	            super(context);
	    }


	    public ProgressDialogWithTimeout(Context context, int theme) {
	            super(context, theme);
	    }


	    public static ProgressDialog show(Context context, CharSequence title,
	                    CharSequence message) {

	            mTimer.schedule(new MyTask(), 0, 3000);

	            // Kept in a static field so MyTask can reach it. A later show() call replaces the
	            // reference, so older dialogs are no longer cancelled.
	            dialog = ProgressDialog.show(context, title, message);

	            return dialog;
	    }

	    /**
	     * Periodically cancels the currently shown dialog.
	     */
	    static class MyTask extends TimerTask {
	            @Override
	            public void run() {

	                    if (dialog != null) {
	                            dialog.cancel();
	                    }
	            }

	    }
	

}
