/*
 * Starts a request built from a URL, a parameter map and one string.
 */
package com.kk.union.net.userinfo;

import java.util.Map;

public interface UserInfoRequester {
    void requestData(String url, Map<String, String> paramsMap, String from);
}
