/*
 * getDefaultStyle returns an empty string whatever Context it gets. FONT_STYLE_CSS is a style
 * block that loads a pinyin font from the app assets and applies it to the body.
 */
package com.kk.union.database;

import android.content.Context;

public class WebViewStyle {

    private static String cachedStyleText;

    private static int cachedWidth;
    private static int cachedHeight;
    private static String cachedFontName;

    public static String getDefaultStyle(Context context) {
        return "";
    }

    private static final String FONT_STYLE_CSS =
                    "<style type=\"text/css\">"
                    + "@font-face { font-family: 'pinyin'; src: url('file:///android_asset/font/pinyin.ttf'); }"
                    + " "
                    + "body { font-family: 'pinyin'; }"
                    + "</style>";
}
