/*
 * Gives each test the same starting state: before every test it reads the stored stations and
 * settings again and resets the statics the screens share. The helpers write a station file in the
 * format the app reads, read the saved file back, find a view by its text and poll the main looper
 * until a condition holds.
 */
package com.pritator.webvisu.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritator.webvisu.ui.VisualData.WebVisuContent;

import net.dravonia.app.MicroBrowser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Shared start state and helpers of the app's tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Context app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its state in statics; a new install starts from these values.
        WebVisuContent.loadData(app);
        WebVisuContent.mShowSplashScreen = true;
        WebVisuListActivity.mIsDeleting = false;
        WebVisuListActivity.isNewStart = false;
        WebVisuListActivity.mTwoPane = false;
        // Mode 3 is the non-deleting mode, matching mIsDeleting false above.
        TouchInterceptor.setRemoveMode(3);
        MicroBrowser.killme = false;
        MicroBrowser.loadData(app);
    }

    /** Writes MB_STATION.xml and reads it as a start does. */
    protected void stations(String xml) throws Exception {
        // MODE_PRIVATE replaces any earlier file, so each call starts from just these stations.
        try (FileOutputStream out = app.openFileOutput(WebVisuContent.xmlFileName, Context.MODE_PRIVATE)) {
            out.write(xml.getBytes("UTF-8"));
        }
        WebVisuContent.loadData(app);
    }

    protected static String station(String name, String href, boolean auto) {
        return "<station>" + (auto ? "<autostart>1</autostart>" : "") + "<name>" + name + "</name><href>" + href
                + "</href><modified_time>2026-01-01 10:00:00 +0000</modified_time></station>";
    }

    protected static String file(String stations) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stations><agreement>3</agreement>" + stations + "</stations>";
    }

    protected String savedFile() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), WebVisuContent.xmlFileName).toPath()), "UTF-8");
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 15 seconds; each round runs the looper's due tasks and sleeps 10 ms
        // so background threads can post.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    protected static View withText(View v, String text) {
        // Depth first, returning the first exact match or null.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}
