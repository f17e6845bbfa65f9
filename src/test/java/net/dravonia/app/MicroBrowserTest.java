/*
 * Runs MicroBrowser under Robolectric against a local HTTP server that serves the folder
 * stubs/device/www, and checks page loading, touch gestures, zoom and the engine's update events.
 * open() starts the server on a free port, builds the activity with the page URL as startURL, and
 * waits until the engine reports HTTP 200. Gestures are built as MotionEvents and passed straight
 * to the view's onTouch, so no view dispatch is involved. Update events are set up by writing
 * fields of view.mMBP, then calling engine.raise or setting a flag, and then polling with waitFor.
 * stop() runs after each test and tears down the activity, the static log and the server.
 */
package net.dravonia.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.pritator.webvisu.ui.AppTestBase;
import com.pritator.webvisu.ui.SplashDialog;

import net.dravonia.device.DeviceStub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the visualisation screen on the engine stand-in, its gestures and update events. */
public class MicroBrowserTest extends AppTestBase {

    private DeviceStub device;
    private ActivityController<MicroBrowser> controller;
    private MicroBrowser mb;
    private NativeView view;
    private String url;
    /**
     * Down time shared by every event of one gesture; tap and pinch reset it, and tests that build
     * gestures by hand set it first.
     */
    private long t0;

    @After
    public void stop() {
        // The null checks matter because requestsFinishingTogetherAllComeBackFromTheQueue never
        // calls open(), so controller and device stay null in that test.
        if (controller != null)
            controller.pause().destroy();
        // The log is static, so it is closed after each test and does not carry over into the next
        // one.
        MicroBrowser.closeLog();
        if (device != null)
            device.stop();
    }

    /** MicroBrowser as the list starts it, for the WebVisu page of the device stand-in. */
    private void open() throws Exception {
        // Port 0 lets the system pick a free port, and false selects plain HTTP; the folder path
        // is resolved against the working directory.
        device = new DeviceStub(new File("stubs/device/www"), 0, false);
        url = "http://127.0.0.1:" + device.port() + "/plc/webvisu.htm";
        // setup() takes the activity through create, start and resume before the test continues.
        controller = Robolectric.buildActivity(MicroBrowser.class, new Intent(app, MicroBrowser.class)
                .putExtra("startURL", url).putExtra("MB_URL_DONE", true)).setup();
        mb = controller.get();
        view = mb.nView;
        // The engine's result becomes "HTTP 200, <n> bytes" only after a 200 response, so this
        // waits for the first page fetch to finish.
        waitFor(() -> mb.engine.getResult().startsWith("HTTP 200"));
    }

    private void touch(int action, float x, float y) {
        // Single-pointer event at (x, y) with meta state 0.
        view.onTouch(view, MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void tap(float x, float y) {
        t0 = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Places one finger, adds a second at distance from, moves both to distance to, and lifts
     * them; the zoom ratio is to/from, for example 100 to 300 gives 3x.
     */
    private void pinch(float from, float to) {
        t0 = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx - from / 2, cy);
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[1].id = 1;
        for (float d : new float[] {from, to}) {
            MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pc[0].x = cx - d / 2;
            pc[1].x = cx + d / 2;
            pc[0].y = pc[1].y = cy;
            // The first pass (d == from) adds pointer index 1 as ACTION_POINTER_DOWN, with the
            // index shifted into the action bits. If from equals to, both passes are pointer-down
            // and no move is sent.
            int action = d == from ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // The arguments after the coordinates are meta and button state 0, x and y precision
            // 1, then device, edge flags, source and flags all 0.
            view.onTouch(view, MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        view.onTouch(view, MotionEvent.obtain(t0, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
        touch(MotionEvent.ACTION_UP, cx, cy);
        // Runs work that the gesture posted to the main thread.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void thePageIsFetchedThroughTheQueueKeptAndLogged() throws Exception {
        open();
        assertEquals("WebVisu", view.title);
        assertTrue(MicroBrowser.usingStartURLArgument);
        assertTrue(new File(app.getCacheDir(), "webvisu.htm").exists());
        // Closes the log before reading it, so the file holds every line written.
        MicroBrowser.closeLog();
        String log = new String(Files.readAllBytes(new File(app.getCacheDir(), "engine.log.txt").toPath()));
        // The engine logs each line as url + ": " + result, so a 200 response yields url + ": HTTP
        // 200, …".
        assertTrue(log.contains(url + ": HTTP 200"));
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Renders one frame offscreen. There is no assertion; the check passes as long as draw
        // does not throw.
        view.draw(new Canvas(frame));
    }

    @Test
    public void tapAndDragReachTheEngine() throws Exception {
        // With auto scale off, the zoom stays at 1.0 (see withoutAutoScaleThePageKeepsItsSize).
        MicroBrowser.mIsAutoScale = false;
        open();
        tap(10, 10);
        // The engine appends each mouse kind followed by a space. A tap on the left half of the
        // page, where the hit test returns a plain object, gives one press and one release.
        assertEquals("press release ", mb.engine.getPresses());

        t0 = SystemClock.uptimeMillis();
        // x = 650 lies in the page's right half, where the hit test returns a draggable object
        // (bit 30 set), so the move is expected to be sent as a drag.
        touch(MotionEvent.ACTION_DOWN, 700 / 2f + 300, 100);
        touch(MotionEvent.ACTION_MOVE, 700 / 2f + 250, 150);
        touch(MotionEvent.ACTION_UP, 700 / 2f + 250, 150);
        assertEquals("press release press drag release ", mb.engine.getPresses());
    }

    @Test
    public void pinchSnapsPanAndFlingMoveTheZoomedPageAndDoubleTapRescales() throws Exception {
        open();
        // The scale expected after load, taken from a page size of 800x600. For a 480x800 view,
        // min(0.6, 1.333) gives 0.6.
        float fit = Math.min(view.getWidth() / 800f, view.getHeight() / 600f);
        assertEquals(fit, view.zoomScaleFactor.x, 0.001f);
        // The finger distance grows by a factor of 1.95/fit, which would take the scale from fit
        // to 1.95. The assertion then expects 2.0. For fit 0.6, the pinch goes from 100 to 325.
        pinch(100, 100 * 1.95f / fit);
        assertEquals(2.0f, view.zoomScaleFactor.x, 0.001f);

        int x0 = view.mMBP.scrollerX;
        t0 = SystemClock.uptimeMillis();
        // At the zoomed scale, a slow 50 px stroke of about 200 ms, with a 100 ms pause before its
        // last move, must pan the page and send no press to the engine.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        for (int i = 1; i <= 5; i++) {
            SystemClock.sleep(20);
            touch(MotionEvent.ACTION_MOVE, 100 - 10 * i, 200);
        }
        SystemClock.sleep(100);
        touch(MotionEvent.ACTION_MOVE, 50, 200);
        touch(MotionEvent.ACTION_UP, 50, 200);
        assertTrue(view.mMBP.scrollerX < x0);
        assertFalse(mb.engine.getPresses().contains("press"));

        x0 = view.mMBP.scrollerX;
        t0 = SystemClock.uptimeMillis();
        // A fast 160 px stroke of about 20 ms must leave isFling set right after the finger lifts,
        // then keep scrolling until the fling ends.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        for (int i = 1; i <= 4; i++) {
            SystemClock.sleep(5);
            touch(MotionEvent.ACTION_MOVE, 200 - 40 * i, 200);
        }
        touch(MotionEvent.ACTION_UP, 40, 200);
        assertTrue(view.isFling);
        waitFor(() -> !view.isFling);
        assertTrue(view.mMBP.scrollerX < x0);

        // Two quick taps at the bottom-left corner form a double tap, which must bring the scale
        // back to fit once a frame has been drawn.
        tap(5, view.getHeight() - 5);
        tap(5, view.getHeight() - 5);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(fit, view.zoomScaleFactor.x, 0.001f);
    }

    @Test
    public void withoutAutoScaleThePageKeepsItsSize() throws Exception {
        MicroBrowser.mIsAutoScale = false;
        open();
        assertEquals(1.0f, view.zoomScaleFactor.x, 0.001f);
        // With pan and zoom disabled, a 3x pinch must leave the scale at 1.0.
        MicroBrowser.mIsPanZoomEna = false;
        pinch(100, 300);
        assertEquals(1.0f, view.zoomScaleFactor.x, 0.001f);
    }

    @Test
    public void backClosesTheScreen() throws Exception {
        open();
        mb.onBackPressed();
        assertTrue(mb.isFinishing());
    }

    @Test
    public void messageToastsAndKeyboardEventsReachTheUser() throws Exception {
        open();
        // The text is set before raise, because the engine returns a raised event only once, on
        // its next update.
        view.mMBP.sMessageBox = "Pump stopped";
        mb.engine.raise(NativeView.UPD_SHOW_MESSAGEBOX);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Pump stopped", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        view.mMBP.sMessage = "Level high";
        mb.engine.raise(NativeView.UPD_NOTIFY_USER);
        waitFor(() -> "Level high".equals(ShadowToast.getTextOfLatestToast()));
        view.mMBP.validityDays = 3;
        mb.engine.raise(NativeView.UPD_SHOW_VALIDITY);
        // Expected text for validityDays = 3.
        waitFor(() -> "Trial version will expire in 3 days".equals(ShadowToast.getTextOfLatestToast()));

        view.mMBP.iEditType = 1;
        view.mMBP.sEditName = "Setpoint";
        view.mMBP.sEditValue = "10";
        // Clears the message box shown earlier, so the next dialog found is the keyboard.
        ShadowAlertDialog.reset();
        mb.engine.raise(NativeView.UPD_OPEN_SIP);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog keyboard = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Setpoint", shadowOf(keyboard).getTitle().toString());
        EditText field = (EditText) shadowOf(keyboard).getView();
        assertEquals("10", field.getText().toString());
        field.setText("42");
        // The positive button must write the field's text back into sEditValue and reset iEditType
        // to 0.
        keyboard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click handlers that were posted to the main thread.
        ShadowLooper.idleMainLooper();
        assertEquals("42", view.mMBP.sEditValue);
        assertEquals(0, view.mMBP.iEditType);
    }

    @Test
    public void resizeStartCacheCookieJumpAndKillEventsAreHandled() throws Exception {
        open();
        view.mMBP.pageWidth = 400;
        view.mMBP.pageHeight = 300;
        mb.engine.raise(NativeView.UPD_RESIZE_BITMAP);
        // The engine's hit test returns -1 for x at or beyond its bitmap width. Before the resize,
        // x = 500 lies inside the 800-wide page; a -1 therefore shows that the engine was
        // reinitialised with a bitmap 400 wide.
        waitFor(() -> mb.engine.getSelectableObjectAt(500, 10) == -1);

        view.mMBP.sHref = SplashDialog.class.getName();
        mb.engine.raise(NativeView.UPD_START_ACTIVITY);
        // peek leaves the intent queued; getNextStartedActivity below removes it, so the later
        // assertNull only sees activities started after this one.
        waitFor(() -> shadowOf(mb).peekNextStartedActivity() != null);
        assertEquals(SplashDialog.class.getName(), shadowOf(mb).getNextStartedActivity().getComponent().getClassName());

        File old = new File(app.getCacheDir(), "old.xml");
        Files.write(old.toPath(), new byte[] {1});
        // This flag has no event of its own and is picked up without a raise; success is the file
        // being deleted.
        view.mMBP.clearCache = true;
        waitFor(() -> !old.exists());

        view.mMBP.sHref = url;
        view.mMBP.sSetCookies = "visu=7";
        view.mMBP.newSetCookies = true;
        // newSetCookies goes back to false once the cookie has been stored for the URL in sHref.
        waitFor(() -> !view.mMBP.newSetCookies);
        assertTrue(CookieManager.getInstance().getCookie(url).contains("visu=7"));

        // The licence stand-in refuses, so a jump inside the page is dropped ("Invalid app!").
        view.mMBP.sHref = "http://127.0.0.1:" + device.port() + "/plc/plain.htm";
        view.mMBP.newHref = true;
        waitFor(() -> !view.mMBP.newHref);
        // The refused jump clears sHref and newHref and starts no loading.
        assertNull(view.mMBP.sHref);
        assertFalse(view.isLoading());
        assertNull(shadowOf(mb).getNextStartedActivity());

        mb.engine.raise(NativeView.UPD_KILLME);
        waitFor(mb::isFinishing);
        // The static killme flag must be set along with finishing.
        assertTrue(MicroBrowser.killme);
    }

    @Test
    public void requestsFinishingTogetherAllComeBackFromTheQueue() throws Exception {
        // Runs without open(), so the queue is exercised without an activity or server.
        HttpQueue queue = HttpQueue.getInstance();
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 100; i++)
                assertEquals(1, new HttpReq(null).putHttpRequest(null, (MBUpdParam) null, 0));
            int back = 0;
            long end = System.currentTimeMillis() + 2000;
            // Busy-polls for at most 2 s, counting each non-null entry, and stops once 100 have
            // come back. This runs for three rounds of 100 requests each.
            while (back < 100 && System.currentTimeMillis() < end)
                if (queue.entry() != null)
                    back++;
            assertEquals(100, back);
        }
    }
}
