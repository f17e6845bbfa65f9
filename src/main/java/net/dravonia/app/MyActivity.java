/*
 * Callbacks an activity provides so other code can check its state, report URL-jump results and
 * post work to the UI thread.
 */
package net.dravonia.app;

import android.app.Activity;

public interface MyActivity 
{
	public boolean isVerbose ();
	public boolean isGone ();
	public void onUrlJumpDone (int sta);
	public void onUserAbortUrlJump (); 
	public void onReloadUrl ();  	
	public void onHtmlFileDone ();
	public void runOnUiThread(Runnable my);
	public Activity getMyActivity();
}
