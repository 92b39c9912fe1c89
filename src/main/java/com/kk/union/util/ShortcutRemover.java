package com.kk.union.util;

import android.content.Context;
import android.content.Intent;

import com.kk.union.R;

/**
 * Asks the launcher to remove the desktop shortcut that DesktopShortcutCreator added.
 */
public class ShortcutRemover {

    public static void removeShortcuts(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(context, "com.kk.union.activity.SplashActivity");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent removeIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(removeIntent);
    }
}
