package com.kk.union.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import com.kk.union.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** The work service: daily activity, the desktop shortcut (kept on day two), the signature report, self restart. */
@RunWith(RobolectricTestRunner.class)
public class WorkServiceTest {

    private static int events(String prefix) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorReporter")) {
            if (item.msg.startsWith("event " + prefix)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void dailyWorkRunsOnceAndRestartGoesToTheForeground() throws Exception {
        TestDevice.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // A known launcher is the home app; the package is signed.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        home.activityInfo.name = "Launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082")};

        ServiceController<WorkService> first = Robolectric.buildService(WorkService.class).create();
        assertEquals(1, events("DailyActive"));
        assertEquals(1, events("create_shortcut"));
        boolean shortcut = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction());
        }
        assertTrue(shortcut);
        assertEquals(1, events("package_signature4 package_info=com.kk.union(Debug: "));
        assertTrue(app.getSharedPreferences("daily_things", Context.MODE_PRIVATE).getLong("time", 0) > 0);

        // The restart broadcast moves the service to the foreground before the process exits.
        app.sendBroadcast(new Intent("com.kk.union.action.broadcast_self_restart"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(first.get()).getLastForegroundNotificationId());
        // The exit is due 1 s later; this test's JVM must live on.
        Field exit = SelfRestartManager.class.getDeclaredField("exitHandler");
        exit.setAccessible(true);
        ((Handler) exit.get(null)).removeMessages(1);
        first.destroy();

        // Started again the same day: nothing is reported or created twice.
        Robolectric.buildService(WorkService.class).create().destroy();
        assertEquals(1, events("DailyActive"));
        assertEquals(1, events("create_shortcut"));
        assertEquals(1, events("package_signature4"));

        // The next day the daily work runs again and leaves the desktop shortcut in place.
        SharedPreferences daily = app.getSharedPreferences("daily_things", Context.MODE_PRIVATE);
        daily.edit().putLong("time", daily.getLong("time", 0) - 24 * 3600 * 1000L).commit();
        Robolectric.buildService(WorkService.class).create().destroy();
        assertEquals(2, events("package_signature4"));
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("com.android.launcher.action.UNINSTALL_SHORTCUT".equals(sent.getAction()));
        }
    }
}
