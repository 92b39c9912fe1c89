// Stand-in for the Tencent QQ SDK (com.tencent.tauth.Tencent: QQ login and share to QQ/Qzone).
// No network and no QQ client: login answers as the SDK does after the user agrees (a JSON
// object with openid, access_token and expires_in), shares report success.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds one fake session: login fills openId, token and expiry, logout clears them,
 * and every answer is posted to the main looper.
 */
public class Tencent {
    private final String appId;
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        openId = "qq_openid_" + Integer.toHexString(appId.hashCode() & 0xffff) + "0001";
        accessToken = "qq_token_" + Long.toHexString(System.currentTimeMillis());
        long expiresIn = 7776000L;
        expiresAt = System.currentTimeMillis() + expiresIn * 1000;
        final JSONObject result = new JSONObject();
        try {
            result.put("ret", 0);
            result.put("openid", openId);
            result.put("access_token", accessToken);
            result.put("expires_in", String.valueOf(expiresIn));
            result.put("pay_token", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(result);
            }
        });
        return 0;
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
        expiresAt = 0;
    }

    /**
     * The params Bundle is ignored here, unlike the real SDK, which shares this Bundle's content.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        reportShared(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        reportShared(listener);
    }

    /**
     * Always false, because answers arrive through the posted callbacks.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private static void reportShared(final IUiListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(response);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
