package com.kk.union.net.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.a.a.a_2;
import com.sina.weibo.sdk.a.b;
import com.sina.weibo.sdk.a.c;

/**
 使用sina登录接口(非微博UI)
 */
public class WeiboLogin extends AbstractThirdPartyLogin{
    private static final String TAG = "WeiboLogin";

    //微博 Web 授权类，提供登陆等功能
    public static a_2 mSsoHandler;

    public void doLogin(Context context) {
        com.sina.weibo.sdk.a.a_2 mWeibo = new com.sina.weibo.sdk.a.a_2(context,
                "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "statuses_to_me_read");
        // context must be an Activity, or the cast throws ClassCastException.
        mSsoHandler = new a_2((Activity) context, mWeibo);
        mSsoHandler.a(new AuthListener());
    }

    class AuthListener implements c {
        @Override
        public void onComplete(Bundle values) {
            Log.v(TAG, "onComplete: " + values.keySet());
            // 从 Bundle 中解析 Token
            b mAccessToken = b
                    .a(values);
            // When this check on the parsed token fails, the listener gets loginError instead of
            // success.
            if (mAccessToken.a()) {
                String uid = mAccessToken.c();
                String accessToken = mAccessToken.d();
                mAccessToken.e();

                if (onLoginStateListener != null) {
                    onLoginStateListener.loginSuccess(LOGIN_TYPE_SINA, uid, accessToken);
                }
            } else {
                values.getString("code");

                if (onLoginStateListener != null)
                    onLoginStateListener.loginError(LOGIN_TYPE_SINA);
            }
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(com.sina.weibo.sdk.f.c e) {
            // SDK exceptions are reported as loginError with the sina type.
            if (onLoginStateListener != null)
                onLoginStateListener.loginError(LOGIN_TYPE_SINA);
        }
    }

}
