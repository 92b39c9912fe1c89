package com.kk.union.net.queue;

import com.android.volley.toolbox.HurlStack;

import java.util.Arrays;
import java.util.List;

/**
 * Points the app's hosts (http[s]://NAME.example/…) at the server named by the setting
 * kkunion.backend (a system property, e.g. http://127.0.0.1:8765): the URL becomes
 * BACKEND/NAME/…, and the outside hosts of OUTSIDE (WeChat's sign-in, the public address
 * services of util/MessageManager) to BACKEND/HOST/…. Without the setting, URLs are left as they are.
 */
public class HostRewriter implements HurlStack.UrlRewriter {

    public static final String SETTING = "kkunion.backend";
    private static final String SUFFIX = ".example";
    private static final List<String> OUTSIDE = Arrays.asList("api.weixin.qq.com",
            "api.17mon.cn", "ip.chinaz.com", "1212.ip138.com", "resupgrade.duowan.com");

    @Override
    public String rewriteUrl(String originalUrl) {
        return rewrite(originalUrl);
    }

    public static String rewrite(String url) {
        String backend = System.getProperty(SETTING);
        if (backend == null || backend.isEmpty() || url == null) {
            return url;
        }
        int start = url.indexOf("://");
        if (start < 0) {
            return url;
        }
        start += 3;
        int end = url.indexOf('/', start);
        if (end < 0) {
            end = url.length();
        }
        String host = url.substring(start, end);
        if (!host.endsWith(SUFFIX)) {
            return OUTSIDE.contains(host) ? backend + "/" + url.substring(start) : url;
        }
        return backend + "/" + host.substring(0, host.length() - SUFFIX.length()) + url.substring(end);
    }
}
