/*
 * Startup screen that paints the root background, loads the MicroBrowser and WebVisu settings, and
 * then either moves straight on to the station list or waits for the user to accept the license
 * agreement. Accepting writes the settings map and clears the splash flag before moving on.
 * Declining only closes this activity.
 */
package com.pritator.webvisu.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import net.dravonia.app.MicroBrowser;

public class SplashDialog extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        View someView = findViewById(R.id.imgLogo);
        View rootView = someView.getRootView();
        rootView.setBackgroundColor(this.getResources().getColor(R.color.DefaultBG)); 

        // Static flag that the list activity reads; it is set here, before that activity is
        // started.
        WebVisuListActivity.isNewStart = true;

        // Load the MicroBrowser settings data
        MicroBrowser.loadData(this);

        MicroBrowser.useAndroidUI = true;
        // Clears the flag that WebVisuBaseActivity.onResume checks, so activities started after
        // this splash are not finished when they resume.
        MicroBrowser.killme = false;

        // Load the Webvisu settings data
        WebVisuContent.loadData(this);

        // When the splash was accepted earlier, the agreement buttons are skipped and the list
        // opens at once.
        if(!WebVisuContent.mShowSplashScreen) {
        	doNextActivity();
        }
    }
	
    private void doNextActivity() {
        Intent i = new Intent(this, WebVisuListActivity.class);
        startActivity(i);
        finish();
    }

    public void onLicenseAgreementPressed(View v) {
    	String urlStr = getString(R.string.agreement_link);
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
    	startActivity(intent);
    }
    
    /**
     * writeMap runs before mShowSplashScreen is cleared in memory, and doNextActivity then
     * finishes this activity so back does not return to the agreement.
     */
    public void onAgreePressed(View v) {
    	
		XmlWebVisuWriter xmlWriter = new XmlWebVisuWriter(WebVisuContent.xmlFileName,
				getApplicationContext());
		xmlWriter.writeMap();
    	
    	WebVisuContent.mShowSplashScreen = false;
    	
    	doNextActivity();
    }
    
    public void onNotAgreePressed(View v) {
    	finish();
    }
}
