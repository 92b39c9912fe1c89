// Stand-in for the Sina Weibo SDK (Weibo login and share), 3.x API, under the SDK's own names.
// SsoHandler. authorize(listener) and authorizeWeb(listener) authorize (client or web); without
// a Weibo client or network the stand-in answers as Weibo does after the user agrees: a Bundle
// with uid (the same on each sign-in), access_token, refresh_token and expires_in.
// authorizeCallBack(requestCode, resultCode, data) takes the activity result.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    private final Activity activity;
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        answer(listener);
    }

    public void authorizeWeb(WeiboAuthListener listener) {
        answer(listener);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    private void answer(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        values.putString("uid", "5" + String.format("%09d", Math.abs(authInfo.appKey.hashCode()) % 1000000000));
        values.putString("access_token", "2.00wb" + Long.toHexString(System.currentTimeMillis()));
        values.putString("refresh_token", "2.00rf" + Long.toHexString(System.nanoTime()));
        values.putString("expires_in", "157679999");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }
}
