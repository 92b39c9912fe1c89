package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.view.SplashView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

/** A later launch shows SplashView (no guide), puts the databases in place and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashLaterTest {

    @Test
    public void laterLaunchShowsSplashThenMain() throws Exception {
        TestDevice.prepare();
        // A fresh process: the static skip flag is unset; the guide was seen on an earlier launch.
        Field skip = SplashActivity.class.getDeclaredField("skipSplash");
        skip.setAccessible(true);
        skip.setBoolean(null, false);
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("share", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false).commit();

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewGroup content = (ViewGroup) splash.findViewById(R.id.content_view);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof SplashView);

        Intent next = null;
        long end = System.currentTimeMillis() + 20000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
