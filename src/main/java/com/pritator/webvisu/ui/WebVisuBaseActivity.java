/*
 * Base for the WebVisu activities: an options menu that toggles MicroBrowser's static display
 * settings, export and import of settings, font and log files between app storage and external
 * storage, and the start of a URL jump. startBrowser turns a list item into an http or https URL,
 * stores it in mMBP and hands it to target. The target reports back through onUrlJumpDone, which
 * moves to the UI thread and opens MicroBrowser or WebViewActivity, depending on the page type
 * found. isGone is set in onPause and cleared in onResume, and while it is set dialogs and new
 * jumps are suppressed.
 */
package com.pritator.webvisu.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.dravonia.app.AppInfo;
import net.dravonia.app.MBUpdParam;
import net.dravonia.app.MicroBrowser;
import net.dravonia.app.MyActivity;
import net.dravonia.app.Target;

public class WebVisuBaseActivity extends AppCompatActivity implements
	AppInfo, MyActivity {

	private final static String TAG = "WebVisu2";

	/**
	 * Set when an import copied the WebVisu XML file; importFilesFromSDCardDone then resets the
	 * content and restarts through the splash screen.
	 */
	private boolean bReloadStations = false;

	private Menu mOptionsMenu = null;

	/**
	 * Parameters of the current URL jump. They are created in startBrowser and read again by
	 * onReloadUrl and onUrlJumpDone_UIsafe, so those rely on an earlier startBrowser call.
	 */
	MBUpdParam mMBP;

	// Target interface to startUrlJump() method.
	Target target;
	
	// Loading active or gone.
    boolean isGone;
    
	/**
	 * Tells whether the loading indicator is on. onUrlJumpDone_UIsafe reads it to decide whether
	 * an error gets a dialog or only a log entry.
	 */
	private boolean loadingState;
		
    /**
     * Static, so these views are shared by every instance of this class; setLoading skips them
     * while they are null.
     */
    static ProgressBar loading = null;
    static TextView loadingTV = null;

    /**
     * Request codes that onRequestPermissionsResult matches to resume the import or export after
     * the user answers the permission prompt.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 111;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 112;
    
	/**
	 * Saves the MicroBrowser settings and hides the loading indicator. Once isGone is set, jump
	 * callbacks and alert dialogs do nothing until onResume.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		MicroBrowser.saveData(WebVisuBaseActivity.this);

		isGone = true;
		setLoading(false);
	}

	/**
	 * loadingState is reset without touching the indicator views, which onPause already hid. A
	 * pending MicroBrowser.killme request finishes this activity as soon as it returns to the
	 * front.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		
		isGone = false;
		loadingState = false;
		
		if(MicroBrowser.killme)
			finish();

	}
	

	/** Auf Menü Button Events reagieren */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		mOptionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	/** Auf Menü Button Events reagieren */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While no menu has been inflated, no item is handled.
		if (mOptionsMenu == null)
			return false;

		switch (item.getItemId()) {

		case R.id.versionInfo:
			showOneButtonDialog(R.mipmap.info, getAppVersionInfo(),
					getResources().getString(R.string.menu_info));
			break;
		// menu_close is consumed without any further action.
		case R.id.menu_close:
			return true;
		case R.id.showAppInfo:
			showAppInfo();
			break;
		case R.id.checkVersion:
			openPlayStore();
			break;
		case R.id.fullscreen:
			item.setChecked(!item.isChecked());
			updateFullscreenStatus(item.isChecked());
			break;
		// After the toggle, openOptionsMenu opens the menu again.
		case R.id.autoScale:
			item.setChecked(!item.isChecked());
			updateAutoScaleStatus(item.isChecked());
			openOptionsMenu();

			break;
		case R.id.panZoom:
			item.setChecked(!item.isChecked());
			updatePanZoomStatus(item.isChecked());
			break;
		// Unlike the other toggles this one returns false, so after the setting is stored Android
		// goes on offering the event to other handlers.
		case R.id.antiAlias:
			item.setChecked(!item.isChecked());
			MicroBrowser.mAntiAlias = item.isChecked();
			return false;
		// The SIP setting is stored as an int, 1 when checked and 0 otherwise, and
		// onPrepareOptionsMenu reads it back as nonzero.
		case R.id.sip: {
			item.setChecked(!item.isChecked());
			MicroBrowser.mSIP = (item.isChecked() ? 1 : 0);
			break;
		}
		case R.id.exportApp: {
			onExport();
			break;
		}
		case R.id.importApp: {
			onImport();
			break;
		}
		default:
			return false;
		}

		return true;

	}

	/**
	 * The checkmarks are refreshed from MicroBrowser's static settings each time the menu is
	 * prepared, so changes made in other activities show up.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		menu.findItem(R.id.autoScale).setChecked(MicroBrowser.mIsAutoScale);
		menu.findItem(R.id.fullscreen).setChecked(MicroBrowser.mIsFullScreen);
		menu.findItem(R.id.panZoom).setChecked(MicroBrowser.mIsPanZoomEna);
		menu.findItem(R.id.sip).setChecked(MicroBrowser.mSIP != 0);
		menu.findItem(R.id.antiAlias).setChecked(MicroBrowser.mAntiAlias);

		return true;
	}

	/**
	 * The export runs only after confirmation. If write permission is still missing,
	 * exportFilesOnSDCard returns -1 and the toast is skipped; the permission callback then runs
	 * the export again.
	 */
	protected void onExport() {
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_export)
		.setMessage(R.string.confirm_export)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						int nFiles = exportFilesOnSDCard(WebVisuBaseActivity.this.getApplicationContext());
						exportFilesOnSDCardDone(nFiles);
					}
				}).setNegativeButton(R.string.no, null)
		.show();
		
	}

	/**
	 * Same flow as onExport, but for import with read permission; a successful import of the
	 * WebVisu XML can finish this activity.
	 */
	protected void onImport() {
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.title_import)
		.setMessage(R.string.confirm_import)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						int nFiles = importFilesFromSDCard(WebVisuBaseActivity.this.getApplicationContext());
						importFilesFromSDCardDone(nFiles);
					}

				}).setNegativeButton(R.string.no, null).show();
		
	}

	/**
	 * Copies in 1 KB chunks until read returns 0 or -1. It returns true only when the copy and
	 * both closes succeed; any exception is logged and gives false, and the destination file may
	 * then be left partly written.
	 */
	protected boolean copyFile(File srcFile, File dstFolder, String fileName) {
		boolean done = false;
		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			in = new FileInputStream(srcFile);
			File dstFile = new File(dstFolder, fileName);
			out = new FileOutputStream(dstFile);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			done = true;
		} catch (Exception e) {
			Log.e(TAG, " Failed to copy File, " + e.getMessage());
		} finally {
			// closed also when the copy fails
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
		return done;
	}


	/**
	 * Copies the regular files found directly in srcDir, with no recursion, whose names end with
	 * sFileExt, and returns how many copies succeeded. A null argument or a path that is not a
	 * directory gives 0. Because the test is a suffix match, a full file name such as the WebVisu
	 * XML name also works as sFileExt.
	 */
	public int copyFolder(File srcDir, File dstDir, String sFileExt) {
		
	int nFiles = 0;
	
	if(srcDir != null && dstDir != null && sFileExt != null && srcDir.isDirectory() && dstDir.isDirectory()) {
		
	try {

		// listFiles can return null on an I/O error; the catch below then logs the error and the
		// count so far is returned.
		File[] files = srcDir.listFiles();
		for (File file : files) {
			if (!file.isDirectory() && file.isFile()) {

				if (file.getName().endsWith(sFileExt)) {
					if (isVerbose())
						Log.v(TAG, " " + file.getName());
					if (copyFile(file, dstDir, file.getName()))
						nFiles += 1;
				}
			}
		}

	} catch (Exception e) {
		Log.e(TAG, "Failed to export files!");
	}
	}
	return nFiles;
	}

	

	public String getAppName() {
		return getString(R.string.app_name);
	}
	
	/**
	 * Builds the text for the info dialog: the app name, the localized Version label, a fixed
	 * build string and trailing blank lines.
	 */
	public String getAppVersionInfo() {

		return getAppName() + "\n" + getText(R.string.Version)
				+ ": 3.0.146 - 20\n\n";
	}

	/** Anzeigen der Projekt Info URL */
	public void showAppInfo() {
		try {
			// An empty URL resource turns the info link off. A failed start, such as when no app
			// can handle the intent, is only printed.
			String sURL = getText(R.string.app_info_url).toString();
			if (!sURL.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** Setzt Full Screen */
	private void updateFullscreenStatus(boolean bUseFullscreen) {
		MicroBrowser.mIsFullScreen = bUseFullscreen;
	}

	/** Setzt Auto Scale */
	private void updateAutoScaleStatus(boolean enabled) {
		MicroBrowser.mIsAutoScale = enabled;
	}

	/** Setzt Pan and Zoom */
	private void updatePanZoomStatus(boolean enabled) {
		MicroBrowser.mIsPanZoomEna = enabled;
	}

	protected void openPlayStore() {
		// shows the play store page of this app

		try {
			Intent intent;

			// The store page is built from the package name, so it matches the installed
			// application id.
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id="
							+ this.getPackageName()));

			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns true only when the permission is already granted. Otherwise it starts the
	 * asynchronous request and returns false; the answer arrives in onRequestPermissionsResult,
	 * which repeats the import or export.
	 */
	public boolean checkPermission(boolean forWrite) {
		boolean granted = false;
	    if (forWrite) {
	    	if (ContextCompat.checkSelfPermission(this,
	    	        Manifest.permission.WRITE_EXTERNAL_STORAGE)
	    	        != PackageManager.PERMISSION_GRANTED) {
	    	    	
	    	        // No explanation needed, we can request the permission.
	    	        ActivityCompat.requestPermissions(this,
	    	                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	    	        		MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

	    	        // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE is an
	    	        // app-defined int constant. The callback method gets the
	    	        // result of the request.
	    	} else {
	    		granted = true;
	    	}
	    } else {
	    	if (ContextCompat.checkSelfPermission(this,
	    	        Manifest.permission.READ_EXTERNAL_STORAGE)
	    	        != PackageManager.PERMISSION_GRANTED) {
	    	        // No explanation needed, we can request the permission.
	    	        ActivityCompat.requestPermissions(this,
	    	                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
	    	        		MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

	    	        // MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE is an
	    	        // app-defined int constant. The callback method gets the
	    	        // result of the request.
	    	} else {
	    		granted = true;
	    	}
	    }
	    return granted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
		// Only the first grant result is checked, because each request asks for one permission; an
		// empty array means the request was cancelled, and then nothing happens.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    switch (requestCode) {
	        case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

	    			// Here the activity itself is the context, while the dialog path passes the
	    			// application context; both paths only use it for the files and cache
	    			// directories.
	    			int nFiles = importFilesFromSDCard(this);
	    			importFilesFromSDCardDone(nFiles);
	    			
	            }
	            break;
	        }

	        case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                
	            	int nFiles = exportFilesOnSDCard(this);
	    			exportFilesOnSDCardDone(nFiles);
	    			
	            }
	            break;
	        }
	    }
	}
	
	/**
	 * Returns -1 while write permission is pending; otherwise it returns the number of files
	 * copied into MicroBrowser's external directory. These are the WebVisu XML file and the .fnt
	 * files from internal files, plus the .log.txt files from the cache dir. Example: the XML, two
	 * fonts and one log file give 4.
	 */
	public int exportFilesOnSDCard(Context context) {
		
		int nFiles = 0;
		
		if(!checkPermission(true))
			return -1;

		
		// The log is closed before its .log.txt files are copied from the cache dir below.
		MicroBrowser.closeLog();
		
		File srcDir = context.getFilesDir();
		File dstDir = MicroBrowser.getMyExternalStorageDirectory();

		if (isVerbose()) {
			Log.v(TAG, "Export source dir: " + srcDir);
			Log.v(TAG, "     to dest. dir: " + dstDir);
		}

		nFiles += copyFolder(srcDir, dstDir, WebVisuContent.xmlFileName);
		nFiles += copyFolder(srcDir, dstDir, ".fnt");
		
		// The log files are located inside the cache dir.
		srcDir = context.getCacheDir();
		nFiles += copyFolder(srcDir, dstDir, ".log.txt");
		
		if (isVerbose())
			Log.v(TAG, " " + nFiles + " Files exported.");


		return nFiles;
	}
	
	/**
	 * A negative count means the permission request is still pending, so no toast is shown.
	 * Otherwise the first %d in the resource text becomes the count, for example 4, followed by
	 * the target directory.
	 */
	public void exportFilesOnSDCardDone(int nFiles) {
		if(nFiles >= 0) {
			String s = getText(R.string.export_n_files_into)
					.toString()
					.replaceFirst("%d",
							String.valueOf(nFiles))
					+ "\n "
					+ MicroBrowser
							.getMyExternalStorageDirectory();
			Toast.makeText(getApplicationContext(), s,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns 1 or 0 so that callers can add it to a running count; a missing source file gives 0
	 * through copyFile's catch.
	 */
	int importSingleFile(File srcDir, File dstDir, String fileName) {
		int nFiles = 0;
		File xmlFile = new File(srcDir, fileName);
		if (copyFile(xmlFile, dstDir, fileName))
			nFiles += 1;
		return nFiles;
	}
	
	/**
	 * Returns -1 while read permission is pending; otherwise it copies uBrowser.xml, the WebVisu
	 * XML file and the .fnt files from external storage into internal files and returns the count.
	 * Log files are not imported. Only a successful copy of the WebVisu XML sets bReloadStations.
	 */
	public int importFilesFromSDCard(Context context) {
		
		int nFiles = 0;
		
		if(!checkPermission(false))
			return -1;

		File srcDir = MicroBrowser.getMyExternalStorageDirectory();
		File dstDir = context.getFilesDir();

		if (isVerbose()) {
			Log.v(TAG, "Import source dir: " + srcDir);
			Log.v(TAG, "     to dest. dir: " + dstDir);
		}

		nFiles += importSingleFile(srcDir, dstDir, "uBrowser.xml");

		if (importSingleFile(srcDir, dstDir, WebVisuContent.xmlFileName) == 1) {
			nFiles += 1;
			bReloadStations = true;
		}

		nFiles += copyFolder(srcDir, dstDir, ".fnt");
		
		if (isVerbose())
			Log.v(TAG, " " + nFiles + " Files imported.");
		
		return nFiles;
	}
	
	public void importFilesFromSDCardDone(int nFiles) {
		if(nFiles >= 0) {
			String s = getText(R.string.import_n_files_from)
					.toString()
					.replaceFirst("%d",
							String.valueOf(nFiles))
					+ "\n "
					+ MicroBrowser
							.getMyExternalStorageDirectory();
			Toast.makeText(getApplicationContext(), s,
					Toast.LENGTH_SHORT).show();

			// After a new WebVisu XML file arrives, the content is reset and the splash is
			// started, and its onCreate reloads WebVisuContent from the file. This activity then
			// finishes so the old list is not shown again.
			if (bReloadStations) {
				bReloadStations = false;
				
				WebVisuContent.init();
				
				// show splash in order to force reload of read data
				Intent i = new Intent(getApplicationContext(),
						SplashDialog.class);
				startActivity(i);

				finish();
			}
		}
	}
	
	/**
	 * Versteckt die Tastatur
	 * 
	 * @param activity
	 */
	public static void hideKeyboard(Activity activity) {

		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Find the currently focused view, so we can grab the correct window
		// token from it.
		View view = activity.getCurrentFocus();
		// If no view currently has focus, create a new one, just so we can grab
		// a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Zeigt eine Meldungsbox mit einem Nachrichten Text und OK Button an.
	 * 
	 * @param aInfo
	 *            Nachrichten Text
	 */
	public void showOneButtonDialog(int aIcon, String aInfo, String aTitle) {
		// The OK button only dismisses the dialog, which reports no result.
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (builder != null) {
			builder.setTitle(aTitle);
			builder.setMessage(aInfo);
			builder.setIcon(aIcon);
			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			dialog.show();
		}
	}

	
	/**
     * Show message box with text and OK button
     * @param message to be displayed
     */
    public void showAlertMessageBox(String message) {
    	
    	// Nothing is shown while the activity is paused, that is between onPause and onResume.
    	if(!isGone)
    		new AlertDialog.Builder(this)
    	        .setTitle(getAppName())
    	        .setMessage(message)
    	        .setIcon(R.mipmap.alert)
    	        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) { 
    	            dialog.dismiss();
    	            }
    	         })
    	         .create().show();
   
    }

    
    /**
     * Keeps loadingState in step with the two static indicator views; a view that is null is
     * skipped.
     */
    void setLoading(boolean enabled) {
    	
    	if (isVerbose())
    		Log.v(TAG, String.format("Set Loading: %s", enabled));
    	
    	loadingState = enabled;
    	
        if (loading != null)
            loading.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (loadingTV != null)
            loadingTV.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }
    
    boolean isLoading() {
    	return loadingState;
    }
    
	public void startBrowser(int position) {

		try {
			WebVisuContent.WVItem st = WebVisuContent.getItemViaPosition(position);
			if (st == null || st.mContent == null)
				return;

			String sURL = st.mContent;
			Uri uri = Uri.parse(sURL);
			if (uri.getScheme() == null) {
				sURL = "http://" + sURL;
				uri = Uri.parse(sURL);
			}
			if (isVerbose()) {
				Log.d(TAG, "Scheme: " + uri.getScheme());
				Log.d(TAG, "Host: " + uri.getHost());
				Log.d(TAG, "Port: " + uri.getPort());
				Log.d(TAG, "Path: " + uri.getPath());
			}

			if (URLUtil.isHttpUrl(sURL) || URLUtil.isHttpsUrl(sURL)) {

				// Each start gets a new MBUpdParam, so error and page-type fields from an earlier
				// jump are not carried over.
				mMBP = new MBUpdParam();
				mMBP.sHref = sURL;
				startUrlJump();
			} else { // shows if url is not valid
				Log.e(TAG, "Invalid URL");
							
				showAlertMessageBox(getString(R.string.invalid_url) + "\n" + sURL);

			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	
	@Override
	public boolean isGone() {
		return isGone;
	}

	@Override
	public boolean isVerbose() {
		return MicroBrowser.verbose;
	}

	@Override
	public Activity getMyActivity() {
		return this;
	}
	
 	/**
 	 * The loading indicator is shown before mMBP is handed to target, whose completion arrives in
 	 * onUrlJumpDone. While the activity is gone, no jump starts.
 	 */
 	private void startUrlJump() {
 		if(!isGone) {
 			if (isVerbose())
 				Log.v(TAG, "Start URL " + mMBP.sHref);
 			setLoading(true);
 			target.startUrlJump(mMBP);
 		}
	}

	/**
	 * A reload repeats the jump with the last mMBP as it stands, including fields set by the
	 * earlier jump.
	 */
	@Override
	public void onReloadUrl() {
		startUrlJump();
	}

	@Override
	public void onUserAbortUrlJump() {
		if (isVerbose())
			Log.v(TAG, "URL jump aborted!");
		setLoading(false);
	}

	@Override
	public void onHtmlFileDone() {
		if (isVerbose())
			Log.v(TAG, "HTML file done.");
		
		// Clear files from the cached HTML dir.
		MicroBrowser.clearCacheDir(this, 0);
	}

	/**
	 * The result is posted with runOnUiThread because the completed jump must update views and
	 * start activities on the UI thread. isGone is checked here and again on the UI thread, since
	 * the activity may pause in between.
	 */
	@Override
	public void onUrlJumpDone(int result) {
		
		if(!isGone) {
			if (isVerbose())
			Log.v(TAG, "URL Jump done.");
	
		runOnUiThread(new Runnable() {
		public void run() {
		onUrlJumpDone_UIsafe(result);
	        }
			});
		}
	}

	/**
	 * The loading state is read before it is cleared, so an error dialog appears only if loading
	 * was still on; after onUserAbortUrlJump the error is only logged. With no error, only a
	 * result above 0 opens a page, and a result of 0 or less just hides the indicator.
	 */
	private void onUrlJumpDone_UIsafe(int result) {

		if(!isGone) {
			boolean enabled = isLoading();
			setLoading(false);
	
			if (mMBP.errMessage != null) {
				if (enabled)
					showAlertMessageBox(mMBP.errMessage);
				Log.e(TAG, "Error: " + mMBP.errMessage + ", enabled: "
						+ enabled);
			} else {
				if (result > 0) {
					String sURL = mMBP.sHref;
					// An IMASTER or WebVisu page opens MicroBrowser. Any other page opens the plain WebView
					// activity.
					if (mMBP.isWebVisu == Target.RES_IMASTER || mMBP.isWebVisu == Target.RES_WEBVISU_V2) {
						if (isVerbose())
							Log.v(TAG, "Start MicroBrowser with URL: " + sURL);
						// Both targets get the start URL and the target's certificate trust
						// decision; only MicroBrowser also gets X_MB_URL_DONE.
						Intent intent = new Intent(this, MicroBrowser.class);
						intent.putExtra(X_MB_START_URL, sURL);
						intent.putExtra(X_MB_URL_DONE, true);
						intent.putExtra(X_MB_TRUST_CERT, target.userTrustSslCertificate());
						startActivity(intent);
					} else {
						if (isVerbose())
							Log.v(TAG, "Start WebView with URL: " + sURL);
						Intent intent = new Intent(this, WebViewActivity.class);
						intent.putExtra(X_MB_START_URL, sURL);
						intent.putExtra(X_MB_TRUST_CERT, target.userTrustSslCertificate());
						startActivity(intent);
					}
				}
			}
		}
	}
}
