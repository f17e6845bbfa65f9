/*
 * Drives the connect flow of WebVisuDetailActivity against a DeviceStub serving the files under
 * stubs/device/www, one test per outcome. A test stores one station with the URL, builds the
 * details screen for position 0, presses Connect, then waits for either the next started activity
 * or the latest alert dialog. Success is checked as a start of MicroBrowser carrying the final
 * URL, or of WebViewActivity for a plain page; failures and prompts are checked by their dialog
 * text and by the loading indicator. Each test's device is stopped after it.
 */
package com.pritator.webvisu.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.pritator.webvisu.R;

import net.dravonia.app.MicroBrowser;
import net.dravonia.device.DeviceStub;

import host.HostnameTlsProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: connect to a station on the device stand-in, every branch. */
public class ConnectTest extends AppTestBase {

    private DeviceStub device;
    private WebVisuDetailActivity details;

    private DeviceStub device(boolean https) throws Exception {
        // The port is read back through device.port(), from which url builds every address.
        device = new DeviceStub(new File("stubs/device/www"), 0, https);
        return device;
    }

    @After
    public void stopDevice() {
        if (device != null)
            device.stop();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + device.port() + path;
    }

    /** A station with this URL, its details, and Connect. */
    private void connect(String url) throws Exception {
        stations(file(station("Device", url, false)));
        details = Robolectric.buildActivity(WebVisuDetailActivity.class,
                new Intent(app, WebVisuDetailActivity.class).putExtra("Pos", 0)).setup().get();
        // The press starts work that posts its results later, so they are awaited with waitFor
        // rather than read at once.
        details.onConnectPressed(null);
    }

    private Intent started() throws Exception {
        return started(details);
    }

    private static Intent started(Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so the array keeps it;
        // each call sees only activities started since the one before.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private AlertDialog dialog() throws Exception {
        // A dialog left from an earlier step would satisfy this at once, so steps that expect a
        // new dialog first call ShadowAlertDialog.reset.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String alert() throws Exception {
        return shadowOf(dialog()).getMessage().toString();
    }

    private boolean loading() {
        // The progress bar is the loading state of the details screen.
        return details.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE;
    }

    private File cached(String name) {
        return new File(app.getCacheDir(), name);
    }

    private void assertMicroBrowser(Intent i, String url) {
        assertEquals(MicroBrowser.class.getName(), i.getComponent().getClassName());
        assertEquals(url, i.getStringExtra("startURL"));
        // MicroBrowser is expected to get the URL under startURL and MB_URL_DONE set to true.
        assertTrue(i.getBooleanExtra("MB_URL_DONE", false));
    }

    @Test
    public void webVisuPageBringsItsFilesIntoTheCacheAndOpensMicroBrowser() throws Exception {
        device(false);
        connect(url("/plc/webvisu.htm"));
        // Loading shows right after Connect, before the background work ends, and is off again
        // once MicroBrowser has started.
        assertTrue(loading());
        assertMicroBrowser(started(), url("/plc/webvisu.htm"));
        assertTrue(cached("visu_ini.xml").exists());
        assertTrue(cached("plc_visu.xml").exists());
        assertTrue(cached("msgbox.xml").exists());
        assertFalse(loading());
        // The device sets a cookie named session; only the part before = is compared.
        assertEquals("session", CookieManager.getInstance().getCookie(url("")).split("=")[0]);
    }

    @Test
    public void autostartConnectsToTheFirstStationAtStart() throws Exception {
        device(false);
        stations(file(station("Device", url("/plc/webvisu.htm"), true)));
        // isNewStart makes the list start the first autostart station; the details screen is built
        // from the intent the list started.
        WebVisuListActivity.isNewStart = true;
        WebVisuListActivity list = Robolectric.buildActivity(WebVisuListActivity.class).setup().get();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        details = Robolectric.buildActivity(WebVisuDetailActivity.class, detailIntent).setup().get();
        assertMicroBrowser(started(), url("/plc/webvisu.htm"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void autostartConnectsInTwoPanesToo() throws Exception {
        device(false);
        stations(file(station("Device", url("/plc/webvisu.htm"), true)));
        WebVisuListActivity.isNewStart = true;
        WebVisuListActivity list = Robolectric.buildActivity(WebVisuListActivity.class).setup().get();
        assertTrue(WebVisuListActivity.mTwoPane);
        assertMicroBrowser(started(list), url("/plc/webvisu.htm"));
    }

    @Test
    public void imasterPageBringsItsTeqFiles() throws Exception {
        device(false);
        connect(url("/plc/imaster.htm"));
        assertMicroBrowser(started(), url("/plc/imaster.htm"));
        assertTrue(cached("main.teq").exists());
        assertTrue(cached("initco.teq").exists());
    }

    @Test
    public void anotherPageOfTheDeviceOpensTheWebView() throws Exception {
        device(false);
        connect(url("/plc/plain.htm"));
        Intent i = started();
        assertEquals(WebViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(url("/plc/plain.htm"), i.getStringExtra("startURL"));
    }

    @Test
    public void metaRefreshAndRedirectEndOnTheWebVisuPage() throws Exception {
        device(false);
        connect(url("/plc/refresh.htm"));
        // Both the meta refresh and the server redirect end at the WebVisu page; the redirect from
        // /plc ends at /plc/, which must still bring plc_visu.xml.
        assertMicroBrowser(started(), url("/plc/webvisu.htm"));
        connect(url("/plc"));
        assertMicroBrowser(started(), url("/plc/"));
        assertTrue(cached("plc_visu.xml").exists());
    }

    @Test
    public void errorsAreShownInTheAlert() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed right away, so nothing
        // listens there and the connect must fail with No Connection.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        connect("http://127.0.0.1:" + port + "/plc/webvisu.htm");
        assertTrue(alert().contains("No Connection!"));

        ShadowAlertDialog.reset();
        device(false);
        connect(url("/plc/missing.htm"));
        assertTrue(alert().contains("No WebVisu page found!"));

        ShadowAlertDialog.reset();
        // A server header the app does not accept gives exactly the invalid_device text.
        device.serverHeader = "Other/1.0";
        connect(url("/plc/webvisu.htm"));
        assertEquals(app.getString(R.string.invalid_device), alert());

        ShadowAlertDialog.reset();
        // An ftp address gives an alert that starts with the invalid_url text, and no activity is
        // started.
        connect("ftp://127.0.0.1/plc/webvisu.htm");
        assertTrue(alert().startsWith(app.getString(R.string.invalid_url)));
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    private EditText field(AlertDialog dialog, int index) {
        // Children of the dialog's view by index: 0 is the realm text, 1 the user field and 2 the
        // password field, as the tests below use them.
        return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(index);
    }

    @Test
    public void basicAuthAsksWithTheRealmAndRetriesWithTheCredentials() throws Exception {
        device(false);
        device.realm = "PLC area";
        device.user = "admin";
        device.password = "wago";
        connect(url("/plc/webvisu.htm"));
        AlertDialog login = dialog();
        assertEquals("PLC area", ((TextView) ((ViewGroup) shadowOf(login).getView()).getChildAt(0)).getText().toString());
        // Cancel ends the attempt: after the looper runs, loading is off.
        login.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(loading());

        details.onConnectPressed(null);
        // The fields are then filled on the first login dialog object, so this relies on that same
        // dialog being shown again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        field(login, 1).setText("admin");
        field(login, 2).setText("wago");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertMicroBrowser(started(), url("/plc/webvisu.htm"));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void untrustedCertificateWarnsAndYesTrustsIt() throws Exception {
        HostnameTlsProvider.install();
        device(true);
        connect("https://127.0.0.1:" + device.port() + "/plc/webvisu.htm");
        AlertDialog warning = dialog();
        assertEquals(app.getString(R.string.confirm_bypass_ssl), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(loading());
        assertNull(shadowOf(details).getNextStartedActivity());

        details.onConnectPressed(null);
        waitFor(warning::isShowing);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent i = started();
        assertMicroBrowser(i, "https://127.0.0.1:" + device.port() + "/plc/webvisu.htm");
        // Yes carries the trust to MicroBrowser through the MB_TRUST_CERT extra.
        assertTrue(i.getBooleanExtra("MB_TRUST_CERT", false));

        // the trust holds for the confirmed host only
        ShadowAlertDialog.reset();
        connect("https://localhost:" + device.port() + "/plc/webvisu.htm");
        assertEquals(app.getString(R.string.confirm_bypass_ssl), shadowOf(dialog()).getMessage().toString());
        assertNull(shadowOf(details).getNextStartedActivity());

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("startURL", "https://127.0.0.1/plc/plain.htm").putExtra("MB_TRUST_CERT", true)).setup().get();
        final String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answer[0] = "proceed"; }
            public void cancel() { answer[0] = "cancel"; }
        };
        WebViewClient client = shadowOf(web.mWebView).getWebViewClient();
        client.onReceivedSslError(web.mWebView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://localhost/a.htm"));
        assertEquals("cancel", answer[0]);
        client.onReceivedSslError(web.mWebView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://127.0.0.1/b.htm"));
        assertEquals("proceed", answer[0]);
    }

    @Test
    public void vpiLoginLogsInThroughTheServletAndReloads() throws Exception {
        device(false);
        device.vpiUser = "op";
        device.vpiPassword = "secret";
        // A page under /remote asks for a login; with the user and password the device expects,
        // the same URL ends in MicroBrowser.
        connect(url("/remote/plc/webvisu.htm"));
        AlertDialog login = dialog();
        assertNotNull(login);
        field(login, 1).setText("op");
        field(login, 2).setText("secret");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertMicroBrowser(started(), url("/remote/plc/webvisu.htm"));
    }
}
