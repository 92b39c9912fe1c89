/*
 * Reads and writes dictionary settings through SettingDao, which stores each value as a string
 * under PREF_KEY_MODE plus a sub-key: OPTION_A_1 for the mode and LEVEL_5 for auto-play. Getters
 * fall back to a default when the stored string is empty or cannot be parsed. Setters return
 * whatever SettingDao.setValue reports.
 */
package com.kk.union.kkdict.data2;

import android.content.Context;
import android.text.TextUtils;

import com.kk.union.provider.SettingDao;

/**
 * 词典模块的外部配置
 */
public class DictPrefs {

    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;

    private static final int LEVEL_1 = 1;
    private static final int LEVEL_2 = 2;
    private static final int LEVEL_3 = 3;
    private static final int LEVEL_4 = 4;
    private static final int LEVEL_5 = 5;
    private static final int LEVEL_6 = 6;
    private static final int LEVEL_7 = 7;
    private static final int LEVEL_8 = 8;
    private static final int LEVEL_9 = 9;
    private static final int LEVEL_10 = 10;

    private static int PREF_KEY_MODE = 2;
    public static final int OPTION_A_1 = 1;
    public static final int OPTION_B_2 = 2;
    public static final int OPTION_C_3 = 3;

    /**
     * 获取模式
     */
    public static int getMode(Context context) {
        // An empty or non-numeric stored value gives OPTION_A_1; a numeric one is returned as
        // stored, without checking that it lies between 1 and 3.
        int result;
        String modeString = SettingDao.getValue(context, PREF_KEY_MODE, OPTION_A_1);
        if (TextUtils.isEmpty(modeString)) {
            result = OPTION_A_1;
        } else {
            try {
                result = Integer.parseInt(modeString);
            } catch (NumberFormatException e) {
                result = OPTION_A_1;
            }
        }
        return result;
    }

    /**
     * 设置模式
     * @param mode 模式
     */
    public static boolean setMode(Context context, int mode) {
        // Only modes 1, 2 and 3 are written; any other value returns false without calling
        // SettingDao.
        switch (mode) {
            case OPTION_1:
            case OPTION_2:
            case OPTION_3:
                break;
            default:
                return false;
        }
        return SettingDao.setValue(context, PREF_KEY_MODE, OPTION_A_1, String.valueOf(mode));
    }

    public static int getDefaultMode(Context context) {
        // Always OPTION_B_2; the context is not read.
        return OPTION_B_2;
    }

    public static boolean isAutoPlayOn(Context context) {
        String isAutoPlayOn = SettingDao.getValue(context, PREF_KEY_MODE, LEVEL_5);
        // Auto-play counts as on until a value is saved; a saved string counts as true only when
        // it equals "true", ignoring case.
        if (TextUtils.isEmpty(isAutoPlayOn)) {
            return true;
        } else {
            return Boolean.parseBoolean(isAutoPlayOn);
        }
    }

    public static boolean setAutoPlayOn(Context context, boolean isAutoPlayOn) {
        // Stores the flag as "true" or "false", the form isAutoPlayOn parses back.
        return SettingDao.setValue(context, PREF_KEY_MODE, LEVEL_5, String.valueOf(isAutoPlayOn));
    }
}
