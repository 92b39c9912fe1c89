// Stand-in for UMeng analytics (com.umeng.analytics.MobclickAgent). Nothing is sent: page
// starts and ends are only counted in memory.
package com.umeng.analytics;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    private static final Map<String, Integer> OPEN_PAGES = new HashMap<String, Integer>();

    public static synchronized void onPageStart(String page) {
        Integer n = OPEN_PAGES.get(page);
        OPEN_PAGES.put(page, n == null ? 1 : n + 1);
    }

    public static synchronized void onPageEnd(String page) {
        Integer n = OPEN_PAGES.get(page);
        if (n != null) {
            if (n <= 1) {
                OPEN_PAGES.remove(page);
            } else {
                OPEN_PAGES.put(page, n - 1);
            }
        }
    }
}
