/*
 * Runs the app's launcher activity under Robolectric and prints its class and the texts it shows.
 * When the press system property is set, the first shown view whose text equals it is clicked, the
 * main looper is run, and the activity started next is shown the same way; if none was started and
 * the first activity is finishing, that is printed instead.
 */
package com.pritator.webvisu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does (README): the MAIN/LAUNCHER activity of the manifest,
 * under Robolectric as the host. -Dpress=<button text> presses that button on the first screen.
 * It prints each screen reached: the activity and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // The first activity in this package that answers MAIN with the LAUNCHER category; with
        // none, get(0) throws and the run fails.
        ActivityInfo launcher = context.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        intent.setClassName(launcher.packageName, launcher.name);
        Activity activity = show(intent);
        String press = System.getProperty("press");
        if (press != null) {
            press(activity.getWindow().getDecorView(), press);
            // Work posted by the click runs here, before the started activity is looked up.
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                show(next);
            else if (activity.isFinishing())
                System.out.println("[" + launcher.name + " closed]");
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through creation to a resumed, visible state, so its views can
        // be read.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        StringBuilder out = new StringBuilder("== " + cls.getName() + " ==\n");
        texts(activity.getWindow().getDecorView(), out);
        System.out.print(out);
        return activity;
    }

    private static void texts(View v, StringBuilder out) {
        // A hidden view and its whole subtree are skipped.
        if (!v.isShown())
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("  ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static boolean press(View v, String text) {
        // Depth first; the first view with the exact text is clicked, and a true performClick
        // result stops the search.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (press(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }
}
