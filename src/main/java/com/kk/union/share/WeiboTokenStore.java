package com.kk.union.share;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps a single token in a private preferences file. The file name and the entry key are both
 * OPENID_KEY, so each save replaces the one before it.
 */
public class WeiboTokenStore {

    private static final String OPENID_KEY = "wb_openid";

    public static void saveToken(com.sina.weibo.sdk.a.b token, Context context) {
        commitToken(token, context);
    }

    /**
     * Returns null when the preferences hold no entry under OPENID_KEY.
     */
    public static com.sina.weibo.sdk.a.b loadToken(Context context) {
        com.sina.weibo.sdk.a.b tmp = null;
        SharedPreferences sharedPref = context.getSharedPreferences(
                OPENID_KEY, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            String serializedToken = sharedPref.getString(OPENID_KEY, null);
            if (serializedToken != null) {
                tmp = deserializeToken(serializedToken);
            }
        }
        return tmp;
    }

    private static void commitToken(com.sina.weibo.sdk.a.b token, Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                OPENID_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = sharedPrefs.edit();
        prefsPrivateEditor.putString(OPENID_KEY, serializeToken(token));
        prefsPrivateEditor.commit();
    }

    /**
     * Writes three comma-separated fields in the order d(), c(), f(). deserializeToken reads them
     * back in the same order, so no field may contain a comma.
     */
    private static String serializeToken(com.sina.weibo.sdk.a.b token) {
        StringBuilder sb = new StringBuilder();
        sb.append(token.d());
        sb.append(",");
        sb.append(token.c());
        sb.append(",");
        sb.append(token.f());
        return sb.toString();
    }

    private static com.sina.weibo.sdk.a.b deserializeToken(String serialzedToken) {
        String[] splits = serialzedToken.split(",");
        com.sina.weibo.sdk.a.b token = new com.sina.weibo.sdk.a.b();
        // The fields go into c(), b() and a() in the order serializeToken wrote them. The third
        // field must parse as a long.
        token.c(splits[0]);
        token.b(splits[1]);
        token.a(Long.parseLong(splits[2]));
        return token;
    }
}
