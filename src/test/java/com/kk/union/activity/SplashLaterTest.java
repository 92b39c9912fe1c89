/*
 * Simulates a later launch, then builds SplashActivity under Robolectric. It resets the static
 * skip flag through reflection and marks the guide as seen in the "share" preferences. The first
 * test expects the content view to hold a single SplashView. It polls for up to 20 s of wall time
 * for MainActivity to be started, and the splash to finish. The second marks external storage as
 * unmounted. It then expects the open-failed prompt and the no-SD-card reason, no started activity
 * after 2 s of looper time, and a back press to finish the splash.
 */
package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.view.SplashView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** A later launch shows SplashView (no guide), puts the databases in place and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashLaterTest {

    /** A fresh process (the static skip flag unset) whose guide was seen on an earlier launch. */
    private static void laterLaunch() throws Exception {
        // A static field keeps its value across tests in one process, so it is reset through
        // reflection; setBoolean takes null as the target because the field is static.
        Field skip = SplashActivity.class.getDeclaredField("skipSplash");
        skip.setAccessible(true);
        skip.setBoolean(null, false);
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the activity sees "isFirst" false when it is created.
        app.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();
    }

    @Test
    public void laterLaunchShowsSplashThenMain() throws Exception {
        TestDevice.prepare();
        laterLaunch();

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 400 ms of looper time lets the splash place its view before the content is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewGroup content = (ViewGroup) splash.findViewById(R.id.content_view);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof SplashView);

        Intent next = null;
        // The wait is 20 s of wall time, twice the other polls, since the databases are put in
        // place before the main screen opens.
        long end = System.currentTimeMillis() + 20000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutStorageTheSplashTellsWhyAndBackLeaves() throws Exception {
        laterLaunch();
        // Unmounted external storage drives the splash to its failure prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        TextView prompt = (TextView) splash.findViewById(R.id.text_update_failed_prompt);
        TextView reason = (TextView) splash.findViewById(R.id.text_update_failed_reason);
        assertEquals(splash.getString(R.string.splash_open_failed), prompt.getText().toString());
        assertEquals(splash.getString(R.string.splash_sdcard_notfound), reason.getText().toString());
        // 2 s of looper time pass, and still no activity may have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        // With storage missing, a back press is the way out, and it finishes the splash.
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }
}
