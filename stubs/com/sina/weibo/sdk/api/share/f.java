// Stand-in for the Sina Weibo SDK (Weibo login and share), under the shrunk names the app's
// files use.
// f: IWeiboHandler; f.b is its Response handler (a(response)).
package com.sina.weibo.sdk.api.share;

public class f {
    public interface b {
        void a(c response);
    }
}
