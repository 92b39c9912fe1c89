package com.kk.union.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.kk.union.kkdict.font.TypefaceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The typefaces of the text views, made once each: 2 is the pinyin font of the assets
 * (font/pinyin.ttf, as the web pages use it), 3 the dictionary font of the font folder
 * (font/kkdict.ttf), where the bundled dictionary fonts (assets font/) are installed when
 * TypefaceManager finds them missing or older than its MIN_VERSION; any other value is a
 * Typeface style of the default font (1 = bold). A font file that is not there gives the default
 * font.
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
                TypefaceManager fonts = TypefaceManager.getInstance();
                if (!fonts.areFontFilesPresent() || fonts.needsUpdate()) {
                    installFonts(context, fonts.getFontDirectory());
                }
                File file = new File(fonts.getFontDirectory() + fonts.getMainFontFileName());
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

    /** Copies the bundled dictionary fonts, the version file last; a failure leaves the rest. */
    private static void installFonts(Context context, String dir) {
        for (String name : new String[]{TypefaceManager.getInstance().getMainFontFileName(),
                TypefaceManager.getInstance().getExtendAFontFileName(),
                TypefaceManager.getInstance().getExtendBFontFileName(), "version"}) {
            try (InputStream in = context.getAssets().open("font/" + name);
                 OutputStream out = new FileOutputStream(dir + name)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                Logger2.logError(e);
                return;
            }
        }
    }
}
