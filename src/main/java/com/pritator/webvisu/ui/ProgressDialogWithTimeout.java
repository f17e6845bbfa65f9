package com.pritator.webvisu.ui;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Each show() call schedules a task on one shared static timer that cancels the dialog of this
 * call once, 3000 ms later.
 */
public class ProgressDialogWithTimeout extends ProgressDialog {
	    private static Timer mTimer = new Timer();


	    public ProgressDialogWithTimeout(Context context) {
	            super(context);
	    }


	    public ProgressDialogWithTimeout(Context context, int theme) {
	            super(context, theme);
	    }


	    public static ProgressDialog show(Context context, CharSequence title,
	                    CharSequence message) {

	            ProgressDialog dialog = ProgressDialog.show(context, title, message);

	            mTimer.schedule(new CancelTask(dialog), 3000);

	            return dialog;
	    }

	    /**
	     * Cancels its dialog when the timeout is over.
	     */
	    static class CancelTask extends TimerTask {
	            private final ProgressDialog dialog;

	            CancelTask(ProgressDialog dialog) {
	                    this.dialog = dialog;
	            }

	            @Override
	            public void run() {

	                    if (dialog != null) {
	                            dialog.cancel();
	                    }
	            }

	    }
	

}
