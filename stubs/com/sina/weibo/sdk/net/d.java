// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// d: RequestListener of an OpenAPI call: a(response) or a(exception).
package com.sina.weibo.sdk.net;

public interface d {
    void a(String response);

    void a(com.sina.weibo.sdk.f.c e);
}
