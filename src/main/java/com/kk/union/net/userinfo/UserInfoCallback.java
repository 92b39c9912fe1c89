package com.kk.union.net.userinfo;

public interface UserInfoCallback {
    void onLoaded();

    /**
     * message is an empty string, never null, when the response carries none.
     */
    void onResult(int status, String message);

    /**
     * request failed
     * @param error failure code, or -1 when none was given
     */
    void onFailed(int error);

    void onUnauthorized();
}
