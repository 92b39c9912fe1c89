/*
 * Replaces the [i] and [a] placeholders with image and audio host prefixes; an empty image path
 * yields an empty string.
 */
package com.kk.union.kkyingyuk.image;

import android.text.TextUtils;

/**
 * for trans [i] & [a]
 */

public class UrlUtils {
    public static String resolveImageUrl(String url) {
        return TextUtils.isEmpty(url) ? "" : url.replace("[i]", "http://img-cdn.example");
    }


    public static String resolveAudioUrl(String url) {
        return url.replace("[a]", "http://audio-cdn.example");
    }
}
