/*
 * Drives the station list activity's options menu under Robolectric and checks what each entry
 * does. It covers the version dialog and two outgoing view intents, and the option toggles held as
 * static fields on MicroBrowser and stored on pause. It also covers exporting and importing
 * station and font files through the external storage directory, cookie removal depending on how
 * long ago the browser closed, and the timed progress dialog. openMenu must run before select or
 * yes, because select looks items up in the menu it fills and yes clicks the newest alert dialog.
 * The main looper is drained after each click so that posted work has finished before assertions
 * read its effects.
 */
package com.pritator.webvisu.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.PopupMenu;

import com.pritator.webvisu.R;
import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import net.dravonia.app.MicroBrowser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 to 16: options menu and settings, export and import, cookie cleanup, progress dialog. */
public class MenuTest extends AppTestBase {

    /**
     * Kept so a test can pause the activity it opened; pausing is what makes the settings persist.
     */
    private ActivityController<WebVisuListActivity> controller;
    private WebVisuListActivity list;
    /**
     * Menu filled by the activity's own onCreateOptionsMenu; select resolves item ids against it,
     * so it is null until openMenu runs.
     */
    private Menu menu;

    /**
     * Builds and starts a fresh list activity each call. A PopupMenu anchored on the add button
     * supplies a real Menu object, which the activity then fills and prepares as the framework
     * would, so check marks reflect the current static settings.
     */
    private void openMenu() {
        controller = Robolectric.buildActivity(WebVisuListActivity.class).setup();
        list = controller.get();
        menu = new PopupMenu(list, list.findViewById(R.id.MainAddButton)).getMenu();
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands the item straight to onOptionsItemSelected, then drains the main looper so dialogs,
     * toasts or started intents from that handler can be read.
     */
    private void select(int id) {
        list.onOptionsItemSelected(menu.findItem(id));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Confirms the most recent alert dialog with its positive button; it assumes the preceding
     * action showed one, otherwise there is no dialog to click.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The dialog message must equal the string the activity reports, and that string must contain
     * the same version the detail screen shows.
     */
    @Test
    public void versionInfoAndTheTwoLinks() {
        openMenu();
        select(R.id.versionInfo);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getAppVersionInfo(), shadowOf(info).getMessage().toString());
        assertTrue(list.getAppVersionInfo().contains("3.0.146"));
        // App info opens the URL from resources with ACTION_VIEW; checkVersion only has its
        // package id suffix checked.
        select(R.id.showAppInfo);
        Intent link = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.app_info_url), link.getDataString());
        select(R.id.checkVersion);
        assertTrue(shadowOf(list).getNextStartedActivity().getDataString().endsWith("?id=com.pritator.webvisu"));
    }

    @Test
    public void optionsToggleAreKeptAndTakeEffect() {
        // These statics live on MicroBrowser and outlast a test, so they are forced to known off
        // values. autoScale and panZoom are only recorded, and the asserts expect each select to
        // flip them whatever they started as.
        MicroBrowser.mSIP = 0;
        MicroBrowser.mIsFullScreen = false;
        MicroBrowser.mAntiAlias = false;
        openMenu();
        boolean autoScale = MicroBrowser.mIsAutoScale, panZoom = MicroBrowser.mIsPanZoomEna;
        // Each of the five items is selected exactly once, so each toggle is expected to flip
        // once; sip goes from 0 to 1.
        for (int id : new int[] {R.id.fullscreen, R.id.autoScale, R.id.panZoom, R.id.antiAlias, R.id.sip})
            select(id);
        assertTrue(MicroBrowser.mIsFullScreen);
        assertEquals(!autoScale, MicroBrowser.mIsAutoScale);
        assertEquals(!panZoom, MicroBrowser.mIsPanZoomEna);
        assertTrue(MicroBrowser.mAntiAlias);
        assertEquals(1, MicroBrowser.mSIP);

        // Unchecking by hand and then preparing again shows that onPrepareOptionsMenu rebuilds
        // check marks from the static fields, not from the item's previous state.
        menu.findItem(R.id.sip).setChecked(false);
        list.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.sip).isChecked());
        assertTrue(menu.findItem(R.id.fullscreen).isChecked());

        // The fields are reset after the pause, so only values stored during the pause can bring
        // the toggled settings back through loadData. A new menu must then show them checked.
        controller.pause();
        MicroBrowser.mIsFullScreen = false;
        MicroBrowser.mSIP = 0;
        MicroBrowser.mAntiAlias = false;
        MicroBrowser.mIsAutoScale = autoScale;
        MicroBrowser.loadData(app);
        assertTrue(MicroBrowser.mIsFullScreen);
        assertEquals(1, MicroBrowser.mSIP);
        assertTrue(MicroBrowser.mAntiAlias);
        assertEquals(!autoScale, MicroBrowser.mIsAutoScale);
        openMenu();
        assertTrue(menu.findItem(R.id.antiAlias).isChecked());

        // A browser activity started while mIsFullScreen is true must set FLAG_FULLSCREEN on its
        // window; it is paused and destroyed afterwards.
        ActivityController<MicroBrowser> mb = Robolectric.buildActivity(MicroBrowser.class).setup();
        assertTrue((mb.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        mb.pause().destroy();
    }

    /**
     * Writes text as UTF-8 to dir/name, replacing any existing file, and returns a File for that
     * path. The stream is closed before the return, so the content is on disk when the caller
     * reads it.
     */
    private File file(File dir, String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(text.getBytes("UTF-8"));
        }
        return new File(dir, name);
    }

    /**
     * With write permission not yet granted, confirming export only requests it and copies
     * nothing. Once the grant is delivered, both files in the files directory are copied, the
     * station file and a .fnt font, and the toast counts 2.
     */
    @Test
    public void exportCopiesStationsAndFontsAndAsksForThePermissionFirst() throws Exception {
        file(app.getFilesDir(), "MB_STATION.xml", file(station("Boiler", "http://127.0.0.1:8080/", false)));
        file(app.getFilesDir(), "arial.fnt", "font");
        openMenu();
        select(R.id.exportApp);
        yes();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
        File dir = MicroBrowser.getMyExternalStorageDirectory();
        assertFalse(new File(dir, "MB_STATION.xml").exists());

        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code is read back from the recorded request so that the result reaches the
        // activity's own export handling.
        list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(new File(dir, "MB_STATION.xml").exists());
        assertTrue(new File(dir, "arial.fnt").exists());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("2 files exported into"));
    }

    /**
     * Two stations are placed in external storage. Import copies one file, as the toast count of 1
     * shows, then starts the splash and finishes the list.
     */
    @Test
    public void importRestartsThroughTheSplashWithTheImportedList() throws Exception {
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        file(MicroBrowser.getMyExternalStorageDirectory(), "MB_STATION.xml",
                file(station("Boiler", "http://127.0.0.1:8080/", false) + station("Pump", "http://127.0.0.1:8081/", false)));
        openMenu();
        select(R.id.importApp);
        yes();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("1 files imported from"));
        Intent splash = shadowOf(list).getNextStartedActivity();
        assertEquals(SplashDialog.class.getName(), splash.getComponent().getClassName());
        assertTrue(list.isFinishing());

        // Running the splash with the intent it received, then the list with the splash's next
        // intent, walks the full restart. The new adapter must hold both imported stations in file
        // order.
        SplashDialog s = Robolectric.buildActivity(SplashDialog.class, splash).setup().get();
        Intent next = shadowOf(s).getNextStartedActivity();
        WebVisuListActivity restarted = Robolectric.buildActivity(WebVisuListActivity.class, next).setup().get();
        assertEquals(2, WebVisuListFragment.adapter.getCount());
        assertEquals("Pump", WebVisuContent.getItemViaPosition(1).mId);
        assertFalse(restarted.isFinishing());
    }

    /**
     * close_time_s is in seconds before now. 30 s leaves the cookie in place and 120 s clears it
     * when the list starts, so the limit lies somewhere between those two values.
     */
    @Test
    public void cookiesStayAfterAShortCloseAndGoAfterALongOne() {
        String site = "http://127.0.0.1:8080";
        CookieManager.getInstance().setCookie(site, "session=1");
        MicroBrowser.close_time_s = System.currentTimeMillis() / 1000 - 30;
        Robolectric.buildActivity(WebVisuListActivity.class).setup();
        assertEquals("session=1", CookieManager.getInstance().getCookie(site));
        MicroBrowser.close_time_s = System.currentTimeMillis() / 1000 - 120;
        Robolectric.buildActivity(WebVisuListActivity.class).setup();
        assertEquals(null, CookieManager.getInstance().getCookie(site));
    }

    /**
     * Two dialogs shown together must both still be showing after half a second, so their timeout
     * is longer than that. The test then waits, with no further call on either dialog, until both
     * have closed.
     */
    @Test
    public void progressDialogIsCancelledByItsTimer() throws Exception {
        openMenu();
        ProgressDialog dialog = ProgressDialogWithTimeout.show(list, "WebVisu", "Loading...");
        ProgressDialog later = ProgressDialogWithTimeout.show(list, "WebVisu", "Loading...");
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        assertTrue(later.isShowing());
        waitFor(() -> !dialog.isShowing() && !later.isShowing());
    }
}
