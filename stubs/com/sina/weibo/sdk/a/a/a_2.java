// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// a_2: SsoHandler. a(listener) and c(listener) authorize (client or web); without
// a Weibo client or network the stand-in answers as Weibo does after the user agrees: a Bundle
// with uid (the same on each sign-in), access_token, refresh_token and expires_in.
// a(requestCode, resultCode, data) takes the activity result.
package com.sina.weibo.sdk.a.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.a.c;

public class a_2 {
    private final Activity activity;
    private final com.sina.weibo.sdk.a.a_2 authInfo;

    public a_2(Activity activity, com.sina.weibo.sdk.a.a_2 authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void a(c listener) {
        answer(listener);
    }

    public void c(c listener) {
        answer(listener);
    }

    public void a(int requestCode, int resultCode, Intent data) {
    }

    private void answer(final c listener) {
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
