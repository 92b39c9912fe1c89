/*
 * Shared base for the QQ, Weibo and WeChat login classes. It holds the type tags reported back to
 * callers and the one listener that subclasses notify of success, error or cancellation.
 */
package com.kk.union.net.login;

public class AbstractThirdPartyLogin {
    public static final String LOGIN_TYPE_QQ = "qq";
    public static final String LOGIN_TYPE_SINA = "sina";
    public static final String LOGIN_TYPE_WEIXIN = "weixin";
    public static final String LOGIN_TYPE_KKDICT = "kk";

    public interface onThirdPartyLoginStateListener {
        void loginSuccess(String type, String userID, String accessToken);
        void loginError(String s);
        void loginCancel(String s);
    }

    protected onThirdPartyLoginStateListener onLoginStateListener;

    public void setOnLoginStateListener(onThirdPartyLoginStateListener onLoginStateListener) {
        this.onLoginStateListener = onLoginStateListener;
    }

}
