/*
 * Hosts the visualisation screen: the NativeView fills the window, and the jni_ methods pass its
 * calls to a NativeEngine owned by this activity. Settings, folders and start state live in public
 * statics, so loadData, saveData and the folder setters shape every later instance, and the
 * settings are written to the preferences on each pause. A URL jump goes through Target, and
 * onUrlJumpDone either hands the new URL to the engine or opens WebViewActivity. isGone is false
 * only between onResume and onPause and is reported through isGone().
 */
package net.dravonia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.pritator.webvisu.R;
import com.pritator.webvisu.ui.WebViewActivity;

import java.io.File;

/**
 * The visualisation screen: it hosts the NativeView, whose page the engine draws, keeps the
 * settings and folders the engine uses, and loads URL jumps through its own Target.
 */
public class MicroBrowser extends Activity implements AppInfo, MyActivity {

    private static final String TAG = "WebVisu2";

    // settings (menu options), kept in the preferences
    public static boolean mIsAutoScale = true;
    public static boolean mIsFullScreen = false;
    public static boolean mIsPanZoomEna = true;
    public static boolean mAntiAlias = false;
    public static int mSIP = 0;
    /** Time of the last saveData, in seconds. */
    public static long close_time_s = 0;
    public static boolean verbose = false;

    // folders handed to the engine
    public static String cacheDir = null;
    public static String appFilesDir = null;
    public static String storageDir = null;

    // start state
    public static String startURL = null;
    public static boolean usingStartURLArgument = false;
    public static boolean useAndroidUI = true;
    public static boolean killme = false;
    public static int mFileCounter = 0;

    NativeView nView;
    Target target;
    /**
     * Starts true, so the screen counts as gone until the first onResume.
     */
    private boolean isGone = true;
    final NativeEngine engine = new NativeEngine(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing start URL extra leaves startURL null and usingStartURLArgument false; both
        // statics are overwritten by every new instance.
        startURL = getIntent().getStringExtra(X_MB_START_URL);
        usingStartURLArgument = (startURL != null);
        // Window features must be requested before setContentView below, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The static flag is read only here, so a change to it shows on the next creation of this
        // screen.
        if (mIsFullScreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        nView = new NativeView(this, getString(R.string.app_name));
        setContentView(nView);
        target = new Target(this, getString(R.string.app_name));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isGone = false;
        nView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isGone = true;
        nView.onPause();
        // Settings are written on every pause, which also stamps close_time_s.
        saveData(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        nView.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        nView.configChanged();
    }

    @Override
    public void onBackPressed() {
        // The view gets the back key first; only when it reports that it did not handle it does
        // the activity take its default back action.
        if (!nView.onBackPressed())
            super.onBackPressed();
    }

    // settings

    public static void loadData(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // Each getter falls back to the current static value, so a key missing from the
        // preferences leaves that setting unchanged.
        mIsAutoScale = p.getBoolean("autoScale", mIsAutoScale);
        mIsFullScreen = p.getBoolean("fullScreen", mIsFullScreen);
        mIsPanZoomEna = p.getBoolean("panZoom", mIsPanZoomEna);
        mAntiAlias = p.getBoolean("antiAlias", mAntiAlias);
        mSIP = p.getInt("sip", mSIP);
        close_time_s = p.getLong("closeTime", close_time_s);
    }

    public static void saveData(Context context) {
        // Milliseconds are divided down to whole seconds, e.g. 12,999 ms gives 12 s.
        close_time_s = System.currentTimeMillis() / 1000;
        // apply writes in the background, so the values may not be on disk yet when this returns.
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("autoScale", mIsAutoScale)
                .putBoolean("fullScreen", mIsFullScreen)
                .putBoolean("panZoom", mIsPanZoomEna)
                .putBoolean("antiAlias", mAntiAlias)
                .putInt("sip", mSIP)
                .putLong("closeTime", close_time_s)
                .apply();
    }

    // folders

    public static void setCacheDir(String dir) {
        cacheDir = dir;
    }

    public static void setAppFilesDir(String dir) {
        appFilesDir = dir;
    }

    public static void setStorageDir() {
        storageDir = getMyExternalStorageDirectory().toString();
    }

    public static File getMyExternalStorageDirectory() {
        // A folder named MB_APP_NAME under the external storage root, made on first use.
        File dir = new File(Environment.getExternalStorageDirectory(), MB_APP_NAME);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Deletes the files of the cache dir that are older than age_s seconds; the engine's log
     * files stay for the export.
     */
    public static void clearCacheDir(Context context, int age_s) {
        File[] files = context.getCacheDir().listFiles();
        // The long multiplier keeps the product out of int overflow: age_s 3,000,000 gives
        // 3,000,000,000 ms, beyond int range. With age_s 60 the limit is one minute ago, and only
        // files last changed by then are deleted.
        long limit = System.currentTimeMillis() - age_s * 1000L;
        // listFiles returns null when the folder cannot be listed, and the loop is then skipped.
        if (files != null)
            for (File f : files)
                if (f.isFile() && !f.getName().endsWith(".log.txt") && f.lastModified() <= limit)
                    f.delete();
    }

    public static void closeLog() {
        NativeEngine.closeLog();
    }

    // the engine

    public int jni_init(Bitmap bitmap, int width, int height) { return engine.init(bitmap, width, height); }
    public void jni_reinit(Bitmap bitmap, int width, int height) { engine.reinit(bitmap, width, height); }
    public int jni_setMBParam(String key, MBUpdParam mbp) { return engine.setMBParam(key, mbp); }
    public void jni_setStartURL(String url) { engine.setStartURL(url); }
    public void jni_setNewURL(String url, MBUpdParam mbp) { engine.setNewURL(url, mbp); }
    public void jni_setHttpResult(HttpReq req) { engine.setHttpResult(req); }
    public int jni_update(Bitmap bitmap, long dt, MBUpdParam mbp) { return engine.update(bitmap, dt, mbp); }
    public void jni_render(Bitmap bitmap) { engine.render(bitmap); }
    public int jni_getSelectableObjectAt(MotionEvent e, int x, int y) { return engine.getSelectableObjectAt(x, y); }
    /**
     * The three touch phases reach the engine as the words press, drag and release, with the view
     * coordinates.
     */
    public void jni_mouseDown(MotionEvent e, int x, int y) { engine.mouse("press", x, y); }
    public void jni_mouseDrag(MotionEvent e, int x, int y) { engine.mouse("drag", x, y); }
    public void jni_mouseUp(MotionEvent e, int x, int y) { engine.mouse("release", x, y); }
    public int jni_onBackPressed(MBUpdParam mbp) { return engine.onBackPressed(mbp); }

    // requests of the page

    /**
     * Asks for the value of the page's input field mMBP.sEditName.
     */
    public void openMyKeyboard() {
        // The dialog does not block: the values are written into this shared parameter object
        // later, when a button is pressed, and iEditType goes back to 0 for either button.
        final MBUpdParam mbp = nView.mMBP;
        final EditText input = new EditText(this);
        input.setText(mbp.sEditValue);
        new AlertDialog.Builder(this)
                .setTitle(mbp.sEditName)
                .setView(input)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mbp.sEditValue = input.getText().toString();
                        mbp.iEditType = 0;
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mbp.iEditType = 0;
                    }
                })
                .create().show();
    }

    /**
     * Starts this app's activity of the given class name.
     */
    public void startActivityWithName(String name) {
        try {
            // The class name is resolved inside this app's package; a failure to start is only
            // logged.
            startActivity(new Intent().setClassName(this, name));
        } catch (Exception e) {
            Log.e(TAG, "Cannot start " + name + ": " + e);
        }
    }

    public void startUrlJump() {
        target.startUrlJump(nView.mMBP);
    }

    // MyActivity

    @Override
    public boolean isVerbose() {
        return verbose;
    }

    @Override
    public boolean isGone() {
        return isGone;
    }

    @Override
    public Activity getMyActivity() {
        return this;
    }

    @Override
    public void onUrlJumpDone(final int sta) {
        // The views are changed here, which Android allows only on the UI thread, so the work is
        // posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                MBUpdParam mbp = nView.mMBP;
                nView.setLoadingState(false);
                // An error message wins over any status; with no message and sta of 0 or less,
                // only the loading state is cleared.
                if (mbp.errMessage != null) {
                    nView.showOneButtonDialog(R.mipmap.alert, mbp.errMessage, nView.title);
                } else if (sta > 0) {
                    // The two page kinds the engine draws are loaded by the engine in place; any
                    // other page opens WebViewActivity with the URL and the value of
                    // target.userTrustSslCertificate() as its trust flag.
                    if (mbp.isWebVisu == Target.RES_IMASTER || mbp.isWebVisu == Target.RES_WEBVISU_V2) {
                        jni_setNewURL(mbp.sHref, mbp);
                    } else {
                        Intent intent = new Intent(MicroBrowser.this, WebViewActivity.class);
                        intent.putExtra(X_MB_START_URL, mbp.sHref);
                        intent.putExtra(X_MB_TRUST_CERT, target.userTrustSslCertificate());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public void onUserAbortUrlJump() {
        nView.setLoadingState(false);
    }

    @Override
    public void onReloadUrl() {
        // A reload repeats the URL jump with the current parameters of the view.
        startUrlJump();
    }

    @Override
    public void onHtmlFileDone() {
        // An age of 0 sets the limit to now, so every non-log file in the cache is removed.
        clearCacheDir(this, 0);
    }
}
