package com.kk.union.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.io.File;

/**
 * The typefaces of the text views, made once each: 2 is the pinyin font of the assets
 * (font/pinyin.ttf, as the web pages use it), 3 the dictionary font downloaded to the font folder
 * (font/kkdict.ttf); any other value is a Typeface style of the default font (1 = bold). A font
 * file that is not there gives the default font.
 */
public class TypefaceCache {

    private static final SparseArray<Typeface> cache = new SparseArray<Typeface>();

    public static synchronized Typeface getTypeface(Context context, int type) {
        Typeface typeface = cache.get(type);
        if (typeface == null) {
            typeface = load(context, type);
            cache.put(type, typeface);
        }
        return typeface;
    }

    private static Typeface load(Context context, int type) {
        try {
            if (type == 2) {
                return Typeface.createFromAsset(context.getAssets(), "font/pinyin.ttf");
            } else if (type == 3) {
                File file = new File(AppConfig.getCacheDir() + "font/kkdict.ttf");
                if (file.exists()) {
                    return Typeface.createFromFile(file);
                }
                return Typeface.DEFAULT;
            }
        } catch (RuntimeException e) {
            Logger2.logError(e);
            return Typeface.DEFAULT;
        }
        return Typeface.defaultFromStyle(type);
    }
}
