/*
 * Stores and reads one integer user identity in a private SharedPreferences file; getIdentity
 * returns -1 when nothing has been saved.
 */
package com.kk.union.user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存身份信息相关的配置
 */
public class IdentityPrefs {

    private static final String PREFS_NAME = "identity_config";

    private static final String KEY_USER_IDENTITY = "user_identity";

    public static int getIdentity(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(KEY_USER_IDENTITY, -1);
    }

    public static void saveIdentity(Context context, int identity){
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_USER_IDENTITY, identity);
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // getIdentity call right after already sees the new value.
        editor.apply();
    }


}
