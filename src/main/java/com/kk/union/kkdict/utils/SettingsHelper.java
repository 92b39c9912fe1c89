/*
 * Stores one mode setting as text through SettingDao under key 2. Reading falls back to MODE_1
 * when nothing is stored, and writing accepts only MODE_1 to MODE_3.
 */
package com.kk.union.kkdict.utils;

import android.content.Context;
import android.text.TextUtils;

import com.kk.union.provider.SettingDao;

public class SettingsHelper {
    public static final int MODE_1=1;
    public static final int MODE_2=2;
    public static final int MODE_3=3;
    private static int SETTING_KEY = 2;

    public static int getSetting(Context context) {
        String value = SettingDao.getValue(context, SETTING_KEY, MODE_1);
        if (!TextUtils.isEmpty(value)) {
            // Stored text that is not a number makes parseInt throw NumberFormatException out of
            // this method.
            return Integer.parseInt(value);
        }
        return MODE_1;
    }

    public static boolean setSetting(Context context,int type) {
        // Values outside 1 to 3 are rejected with false and storage is not touched. Otherwise the
        // method returns whatever SettingDao.setValue reports.
        if (type == MODE_1 || type == MODE_2 || type == MODE_3) {
            return SettingDao.setValue(context, SETTING_KEY, MODE_1, String.valueOf(type));
        }
        return false;
    }
}
