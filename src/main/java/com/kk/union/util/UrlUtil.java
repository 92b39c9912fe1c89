package com.kk.union.util;

import android.net.Uri;

import java.util.Random;

/**
 * Query parameters of request URLs. Values are URL-encoded here.
 */
public class UrlUtil {

    private static final Random random = new Random();

    /**
     * Sets name to value: an existing parameter of that name is replaced, else it is appended.
     */
    public static String setUrlParam(String url, String name, String value) {
        int query = url.indexOf('?');
        if (query >= 0) {
            String[] pairs = url.substring(query + 1).split("&");
            StringBuilder rest = new StringBuilder();
            for (String pair : pairs) {
                if (pair.isEmpty() || pair.equals(name) || pair.startsWith(name + "=")) {
                    continue;
                }
                rest.append(pair).append('&');
            }
            url = url.substring(0, query + 1) + rest;
        }
        return addParam(url, name, value);
    }

    /**
     * Appends name=value, after "?" or "&" as the URL needs.
     */
    public static String addParam(String url, String name, String value) {
        StringBuilder builder = new StringBuilder(url);
        if (url.indexOf('?') < 0) {
            builder.append('?');
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            builder.append('&');
        }
        builder.append(Uri.encode(name)).append('=').append(Uri.encode(value == null ? "" : value));
        return builder.toString();
    }

    /**
     * Appends a random parameter so that no cache answers the request.
     */
    public static String appendRandomParam(String url) {
        return addParam(url, "r", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
    }
}
