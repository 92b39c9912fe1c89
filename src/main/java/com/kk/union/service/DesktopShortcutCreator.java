/*
 * Adds one home-screen shortcut to the splash screen, but only when the device's default home app
 * is in a fixed list of launcher packages. createShortcutOnce resolves the default home package
 * and checks it against the list. It then broadcasts the install-shortcut intent and sets the
 * "has_created" flag in "desktop_short_cut", so later calls skip the work.
 */
package com.kk.union.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.kk.union.R;
import com.kk.union.activity.SplashActivity;
import com.kk.union.log.ErrorReporter;

/**
 * 默认桌面是已知的Launcher时，在桌面上为应用建立一次快捷方式。
 *
 * */
public class DesktopShortcutCreator {

    private static final String PREFS_NAME = "desktop_short_cut";

    private static final String KEY_CREATED = "has_created";

    private static final String[] LAUNCHER_PACKAGES = {
        "com.gau.go.launcherex",
        "com.nd.android.pandahome2",
        "com.baidu.launcher",
        "com.nearme.launcher",
        "com.dianxinos.dxhome",
        "com.android.launcher",
        "com.oppo.launcher",
        "com.sec.android.app.launcher",
        "com.htc.launcher"
    };

    /**
     * When no default launcher resolves, or the launcher is not listed, nothing is created or
     * recorded, so a later call can still create the shortcut once a listed launcher is the
     * default. The flag is written after the broadcast whether or not the launcher acted on it,
     * and commit writes it synchronously.
     */
    public static void createShortcutOnce(Context context) {
        String launcher = getDefaultLauncherPackage(context);
        if (!TextUtils.isEmpty(launcher) && isKnownLauncher(launcher)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE
            );
            boolean hasCreated = prefs.getBoolean(KEY_CREATED, false);
            if (hasCreated == false) {
                addShortcut(context);
                ErrorReporter.reportEvent(context, "create_shortcut");
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean(KEY_CREATED, true);
                ed.commit();
            }
        }
    }

    private static boolean isKnownLauncher(String packageName) {
        boolean result = false;

        for (int index=0; index < LAUNCHER_PACKAGES.length; index++) {
            String name = LAUNCHER_PACKAGES[index];
            if (name.equals(packageName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Resolves the activity for the MAIN/HOME intent. A result from the package named "android" is
     * the system's own chooser rather than a launcher, so it is treated as no default. Any
     * exception from the package manager also yields null.
     */
    private static String getDefaultLauncherPackage(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        try {
            PackageManager pm = context.getPackageManager();
            ResolveInfo info = pm.resolveActivity(homeIntent, 0);
            if (info != null && info.activityInfo != null
                    && !info.activityInfo.packageName.equals("android")) {
                return info.activityInfo.packageName;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds a launcher intent for the splash activity and puts it, the app name and the icon into
     * the install-shortcut broadcast. The "duplicate" extra set to false asks the launcher not to
     * add a second copy.
     */
    private static void addShortcut(Context context) {
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
                .fromContext(context.getApplicationContext(), R.drawable.ic_launcher);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(context, SplashActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

        /* 发送给桌面的广播，由Launcher执行创建快捷方式。 */
        context.sendBroadcast(addIntent);
    }

}
