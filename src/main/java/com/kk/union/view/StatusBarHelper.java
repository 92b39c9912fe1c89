/*
 * Static helpers that adjust the status bar for the running system: one entry point makes the bar
 * translucent or transparent, the other switches its icons to a dark color. Both test
 * AppConfig.isMiui first, then DisplayUtils.isMeizuAboveKitKat, then the SDK level, and take only
 * the first matching branch. Vendor branches use reflected window extra flags or
 * FlymeStatusBarUtils. Stock branches use window flags and system UI visibility.
 */
package com.kk.union.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.statusbar.compat.flyme.FlymeStatusBarUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 作用就是更改状态栏的工具类
 */
public class StatusBarHelper {
    private static final String TAG = "SystemBarTintManager";

    /**
     * api19 以上 设置状态栏透明
     */
    public static void setStatusBarDarkIcons(boolean enabled, Activity activity) {
        // Only the MIUI and Flyme branches honour enabled=false by clearing translucency; on stock
        // Android false does nothing. API 21 and up takes the transparent-color path, API 19 to 20
        // the translucent flag, and lower levels are left alone.
        if (AppConfig.isMiui) {
            setTranslucentFlag(enabled, activity);
        } else if (DisplayUtils.isMeizuAboveKitKat()) {
            FlymeStatusBarUtils.setTranslucentStatus(activity.getWindow(), enabled);
        } else if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLollipopTranslucent(activity);
        } else if (enabled && Build.VERSION.SDK_INT >= 19) {
            setKitKatTranslucent(activity);
        }
    }

    /**
     * 设置透明状态栏
     *
     * @param on 是否透明状态栏
     */
    @TargetApi(19)
    private static void setTranslucentFlag(boolean on, Activity activity) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            // The inverted mask clears only the translucent-status bit and keeps every other
            // window flag.
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @TargetApi(19)
    private static void setKitKatTranslucent(Activity activity) {
        Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    @TargetApi(21)
    private static void setLollipopTranslucent(Activity activity) {

        Window window = activity.getWindow();
        // 取消设置透明状态栏
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 让内容布局延伸到状态栏下方
        window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // 需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 设置状态栏颜色为透明
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void setStatusBarDarkIconsCompat(boolean dark, Activity activity) {
        // Devices matching neither vendor check and running below API 23 are left unchanged.
        if (AppConfig.isMiui) { // miui
            setMiuiDarkIcons(dark, activity);
        } else if (DisplayUtils.isMeizuAboveKitKat()) { //魅族
            setFlymeDarkIcons(dark, activity);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0 android 自带
            setMarshmallowDarkIcons(dark, activity);
        }
    }

    /**
     * @param dark 是否把状态栏文字及图标颜色设置为深色
     */
    private static void setMiuiDarkIcons(boolean dark, Activity activity) {
        if (AppConfig.isMiui) {
            Window window = activity.getWindow();
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                // Reads the dark-mode bit from a static field and passes it to setExtraFlags as
                // the mask, with the bit itself as value when dark or 0 when light, so just that
                // bit is set or cleared. A missing class, field or method is caught, printed and
                // ignored.
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                extraFlagField.invoke(activity.getWindow(), dark ? darkModeFlag : 0, darkModeFlag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置状态栏图标为深色
     *
     * @param dark 是否把状态栏图标颜色设置为深色
     */
    private static void setFlymeDarkIcons(boolean dark, Activity activity) {
        FlymeStatusBarUtils.setDarkIcons(activity.getWindow(), dark);
    }

    /**
     * @param dark 是否把状态栏文字及图标颜色设置为深色
     */
    @TargetApi(23)
    private static void setMarshmallowDarkIcons(boolean dark, Activity activity) {
        // false does nothing; true replaces the whole visibility flag set, so flags such as
        // LAYOUT_STABLE set elsewhere are not kept.
        if (dark) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }


}
