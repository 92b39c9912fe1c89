/*
 * Starts Sina Weibo OAuth authorization through the Weibo SDK's SsoHandler and passes the outcome
 * to the inherited listener. A valid token yields loginSuccess with the uid and access token. An
 * invalid token or an SDK exception yields loginError.
 */
package com.kk.union.net.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 使用sina登录接口(非微博UI)
 */
public class WeiboLogin extends AbstractThirdPartyLogin{
    private static final String TAG = "WeiboLogin";

    //微博 Web 授权类，提供登陆等功能
    public static SsoHandler mSsoHandler;

    public void doLogin(Context context) {
        AuthInfo mWeibo = new AuthInfo(context,
                "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html", "statuses_to_me_read");
        // context must be an Activity, since any other Context fails this cast. The handler is
        // stored in the static field so that code outside this class can reach the one that
        // started authorization.
        mSsoHandler = new SsoHandler((Activity) context, mWeibo);
        mSsoHandler.authorize(new AuthListener());
    }

    class AuthListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            Log.v(TAG, "onComplete: " + values.keySet());
            // 从 Bundle 中解析 Token
            Oauth2AccessToken mAccessToken = Oauth2AccessToken
                    .parseAccessToken(values);
            // A Bundle without a valid token, for example one carrying only an error code, counts
            // as a failed login.
            if (mAccessToken.isSessionValid()) {
                String uid = mAccessToken.getUid();
                String accessToken = mAccessToken.getToken();
                mAccessToken.getRefreshToken();

                if (onLoginStateListener != null) {
                    onLoginStateListener.loginSuccess(LOGIN_TYPE_SINA, uid, accessToken);
                }
            } else {
                values.getString("code");

                if (onLoginStateListener != null)
                    onLoginStateListener.loginError(LOGIN_TYPE_SINA);
            }
        }

        /**
         * Cancelling sends nothing to the listener.
         */
        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
            if (onLoginStateListener != null)
                onLoginStateListener.loginError(LOGIN_TYPE_SINA);
        }
    }

}
