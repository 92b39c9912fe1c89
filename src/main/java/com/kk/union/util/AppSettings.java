/*
 * Reads and writes user preferences as strings through SettingDao, each under its own integer key
 * in store type 1. Switches are stored as 1 or 0, numbers as their decimal text, and names and
 * login type as plain text. Getters parse the stored text and fall back to a fixed default when it
 * is missing or not a number. Setters check their input and return false without writing when it
 * is invalid; otherwise they return SettingDao's result.
 */
package com.kk.union.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.kk.union.provider.SettingDao;

public class AppSettings {

    /**
     * Store type passed with every key read and written below.
     */
    private static int storeType = 1;

    /**
     * Each key identifies one setting in the store; changing a value would make existing data be
     * read as a different setting.
     */
    private static final int key_grade = 1;
    private static final int key_sound = 2;
    private static final int key_name = 3;
    private static final int key_auto_play = 4;
    private static final int key_notify = 5;
    private static final int key_login_type = 6;
    private static final int key_nickname = 7;
    private static final int key_vibrate = 8;
    private static final int key_push = 9;
    private static final int key_tip = 10;
    private static final int key_level = 11;

    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public static final int MODE_THIRD = 3;

    /**
     * 设置档次
     * @param level 01-12
     */
    public static boolean setLevel(Context context, int level) {
        // Accepts 1 through 12 inclusive; 0 or 13 are logged and refused.
        if (level < 1 || level > 12) {
            Log.i("==","超出了范围");
            return false;
        }
        String value = String.valueOf(level);
        return SettingDao.setValue(context, storeType, key_level, value);
    }

    /**
     * 获得档次值
     */
    public static int getLevel(Context context) {
        String value = SettingDao.getValue(context, storeType, key_level);
        // Stays -1 when the stored text is not a number, null included, since Integer.parseInt
        // throws NumberFormatException for both.
        int level = -1;
        try {
            level = Integer.parseInt(value);
        } catch (NumberFormatException e) {

        }
        return level;
    }

    /**
     * 获得年级值
     */
    public static int getGrade(Context context) {
        // Grade 2 is returned when the stored text doesn't parse.
        int grade = 2;
        String value = SettingDao.getValue(context, storeType, key_grade);
        try {
            grade = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger2.logError();
        }
        return grade;
    }

    /**
     * 保存年级的值
     */
    public static boolean setGrade(Context context, int grade) {

        // Only grades 1, 2 and 3 are stored; any other value returns false with nothing written.
        if (!(grade == 1 || grade == 2 || grade == 3)) {
            return false;
        }
        String value = String.valueOf(grade);
        return SettingDao.setValue(context, storeType, key_grade, value);
    }

    /**
     * 获取声音值
     */
    public static boolean isSoundEnabled(Context context) {
        // Sound defaults to on: unparsable text keeps status 1, and only a stored number of 0 or
        // below, e.g. 0 or -1, turns it off.
        boolean enabled = true;
        String value = SettingDao.getValue(context, storeType, key_sound);
        int status = 1;
        try {
            status = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger2.logError();
        }
        if (status <= 0) {
            enabled = false;
        }
        return enabled;
    }

    /**
     * 保存声音值
     */
    public static boolean setSoundEnabled(Context context, boolean enabled) {
        int status = enabled ? 1 : 0;
        String value = String.valueOf(status);
        return SettingDao.setValue(context, storeType, key_sound, value);
    }

    // -s 姓名
    public static String getName(Context context) {
        String name = SettingDao.getValue(context, storeType, key_name);
        // Null or empty stored text comes back as an empty string, so this getter never returns
        // null.
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        return name;
    }

    public static boolean setName(Context context, String name) {
        // An empty or null name is refused, so a stored name can't be cleared through this method.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        String value = String.valueOf(name);
        return SettingDao.setValue(context, storeType, key_name, value);
    }
    // -e 姓名

    //  -s 自动播放
    public static boolean isAutoPlayEnabled(Context context) {
        // Unlike the other switches, auto-play defaults to off and is on only when the stored
        // value parses to a number above 0.
        boolean enabled = false;
        String value = SettingDao.getValue(context, storeType, key_auto_play);
        int status = 0;
        try {
            status = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger2.logError();
        }
        if (status > 0) {
            enabled = true;
        }
        return enabled;
    }

    public static boolean setAutoPlayEnabled(Context context, boolean enabled) {
        int status = enabled ? 1 : 0;
        String value = String.valueOf(status);
        return SettingDao.setValue(context, storeType, key_auto_play, value);
    }
    //  -e 自动播放

    //  -s 通知
    public static boolean isNotifyEnabled(Context context) {
        // Defaults to on; only a stored number of 0 or below turns it off.
        boolean enabled = true;
        String value = SettingDao.getValue(context, storeType, key_notify);
        int status = 1;
        try {
            status = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger2.logError();
        }
        if (status <= 0) {
            enabled = false;
        }
        return enabled;
    }

    public static boolean setNotifyEnabled(Context context, boolean enabled) {
        int status = enabled ? 1 : 0;
        String value = String.valueOf(status);
        return SettingDao.setValue(context, storeType, key_notify, value);
    }
    //  -e 通知

    //  -s 登陆方式

    /**
     * 登录方式
     * kk: kk登陆
     * qq: qq登陆
     * sina：新浪登录
     * weixin：微信登录
     * 空串
     */
    public static String getLoginType(Context context) {
        // Returns the stored text as it is, with no default applied.
        return SettingDao.getValue(context, storeType, key_login_type);
    }

    public static boolean setLoginType(Context context, String loginType) {
        // A null type is logged and refused before the equals calls below, which would throw on
        // it.
        if (loginType == null) {
            Logger2.logError();
            return false;
        }
        // Only these five values, the empty string included, are stored; anything else is logged
        // as a warning and refused.
        if (!(loginType.equals("")
                || loginType.equals("kk")
                || loginType.equals("qq")
                || loginType.equals("sina")
                || loginType.equals("weixin"))) {
            Logger2.logWarning(loginType);
            return false;
        }
        return SettingDao.setValue(context, storeType, key_login_type, loginType);
    }
    //  -e 登陆方式

    // -s 昵称
    public static String getNickname(Context context) {
        String nickname = SettingDao.getValue(context, storeType, key_nickname);
        // Same fallback as getName: null or empty becomes an empty string.
        if (TextUtils.isEmpty(nickname)) {
            nickname = "";
        }
        return nickname;
    }

    public static boolean setNickname(Context context, String nickname) {
        if (TextUtils.isEmpty(nickname)) {
            return false;
        }
        String value = String.valueOf(nickname);
        return SettingDao.setValue(context, storeType, key_nickname, value);
    }
// -e 昵称

    //  -s 震动
    public static boolean isVibrateEnabled(Context context) {
        // Defaults to on; a stored number of 0 or below turns it off.
        boolean enabled = true;
        String value = SettingDao.getValue(context, storeType, key_vibrate);
        int status = 1;
        try {
            status = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger2.logError();
        }
        if (status <= 0) {
            enabled = false;
        }
        return enabled;
    }

    public static boolean setVibrateEnabled(Context context, boolean enabled) {
        int status = enabled ? 1 : 0;
        String value = String.valueOf(status);
        return SettingDao.setValue(context, storeType, key_vibrate, value);
    }
    //  -e 震动

    //  -s 推送
    public static boolean isPushEnabled(Context context) {
        // Defaults to on; a stored number of 0 or below turns it off.
        boolean enabled = true;
        String value = SettingDao.getValue(context, storeType, key_push);
        int status = 1;
        try {
            status = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger2.logError();
        }
        if (status <= 0) {
            enabled = false;
        }
        return enabled;
    }

    public static boolean setPushEnabled(Context context, boolean enabled) {
        int status = enabled ? 1 : 0;
        String value = String.valueOf(status);
        return SettingDao.setValue(context, storeType, key_push, value);
    }
    //  -e 推送

    //  -s 提示
    public static boolean isTipEnabled(Context context) {
        // Defaults to on; a stored number of 0 or below turns it off.
        boolean enabled = true;
        String value = SettingDao.getValue(context, storeType, key_tip);
        int status = 1;
        try {
            status = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger2.logError();
        }
        if (status <= 0) {
            enabled = false;
        }
        return enabled;
    }

    public static boolean setTipEnabled(Context context, boolean enabled) {
        int status = enabled ? 1 : 0;
        String value = String.valueOf(status);
        return SettingDao.setValue(context, storeType, key_tip, value);
    }
    //  -e 提示

}
