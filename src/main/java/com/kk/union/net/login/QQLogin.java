/*
 * Starts QQ login through the Tencent SDK and reports the result to the inherited listener. All
 * QQLogin objects share one static Tencent client. It is created on construction and recreated in
 * doLogin if doLogout cleared it. LoginUiListener turns the SDK callback into loginSuccess with
 * the openid and access token, into loginError, or into loginCancel.
 */
package com.kk.union.net.login;

import android.app.Activity;
import android.content.Context;

import com.kk.union.util.Logger2;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQLogin extends AbstractThirdPartyLogin {
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    private static final String QQ_SCOPE = "get_simple_userinfo";
    private Context mContext;

    public QQLogin(Context context) {
        mContext = context;
        if (mTencent == null) {
            mTencent = Tencent.createInstance(QQ_APP_ID, mContext.getApplicationContext());
        }
    }

    /**
     * Static, so a QQLogin built only to log out, as UserManager does, acts on the same client
     * that logged in.
     */
    private static Tencent mTencent;

    public void doLogin(Activity act) {
        // doLogout nulls the shared client, so it must be rebuilt before a second login.
        if (mTencent == null) {
            mTencent = Tencent.createInstance(QQ_APP_ID, mContext.getApplicationContext());
        }
        if (!mTencent.isSessionValid()) {
            mTencent.login(act, QQ_SCOPE, new LoginUiListener());
        } else {
            // When the session is still valid, no login runs and the listener receives no
            // callback.
            Logger2.log("#### qq login session should NOT valid");
        }
    }

    private class LoginUiListener implements IUiListener {

        @Override
        public void onComplete(Object object) {
            // A null result produces no callback at all.
            JSONObject jo = (JSONObject) object;
            if (jo != null) {
                // If any of the three keys is missing, the listener gets a login error.
                try {
                    String token = jo.getString("access_token");
                    // Read only so that a response without expires_in throws and counts as an
                    // error.
                    jo.getString("expires_in");
                    String openid = jo.getString("openid");

                    if (onLoginStateListener != null) {
                        onLoginStateListener.loginSuccess(LOGIN_TYPE_QQ, openid, token);
                    }
                } catch (Exception e) {
                    if (onLoginStateListener != null) {
                        onLoginStateListener.loginError(LOGIN_TYPE_QQ);
                    }
                }

            }
        }

        @Override
        public void onError(UiError uiError) {
            if (onLoginStateListener != null) {
                onLoginStateListener.loginError(LOGIN_TYPE_QQ);
            }
        }

        @Override
        public void onCancel() {
            if (onLoginStateListener != null) {
                onLoginStateListener.loginCancel(LOGIN_TYPE_QQ);
            }
        }

    }

    public void doLogout() {
        if (mTencent != null) {
            mTencent.logout(mContext);
            // Clearing the static forces the next constructor or doLogin call to create a fresh
            // client.
            mTencent = null;
        }
    }

}
