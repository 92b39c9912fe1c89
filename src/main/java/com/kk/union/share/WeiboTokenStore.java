package com.kk.union.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps a single token in a private preferences file. The file name and the entry key are both
 * OPENID_KEY, so each save replaces the one before it.
 */
public class WeiboTokenStore {

    private static final String OPENID_KEY = "wb_openid";

    public static void saveToken(Oauth2AccessToken token, Context context) {
        commitToken(token, context);
    }

    /**
     * Returns null when the preferences hold no entry under OPENID_KEY.
     */
    public static Oauth2AccessToken loadToken(Context context) {
        Oauth2AccessToken tmp = null;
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

    private static void commitToken(Oauth2AccessToken token, Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                OPENID_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPrivateEditor = sharedPrefs.edit();
        prefsPrivateEditor.putString(OPENID_KEY, serializeToken(token));
        prefsPrivateEditor.commit();
    }

    /**
     * Writes three comma-separated fields in the order getToken(), getUid(), getExpiresTime().
     * deserializeToken reads them back in the same order, so no field may contain a comma.
     */
    private static String serializeToken(Oauth2AccessToken token) {
        StringBuilder sb = new StringBuilder();
        sb.append(token.getToken());
        sb.append(",");
        sb.append(token.getUid());
        sb.append(",");
        sb.append(token.getExpiresTime());
        return sb.toString();
    }

    private static Oauth2AccessToken deserializeToken(String serialzedToken) {
        String[] splits = serialzedToken.split(",");
        Oauth2AccessToken token = new Oauth2AccessToken();
        // The fields go into setToken(), setUid() and setExpiresTime() in the order serializeToken
        // wrote them. The third field must parse as a long.
        token.setToken(splits[0]);
        token.setUid(splits[1]);
        token.setExpiresTime(Long.parseLong(splits[2]));
        return token;
    }
}
