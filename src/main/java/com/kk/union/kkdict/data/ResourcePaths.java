/*
 * Caches six resource path strings, each fetched from its own database singleton by an integer
 * mode read from DictPrefs. Every getter reloads its path only when the cache is empty or was
 * loaded for another mode, then appends getFileSuffix. The cached paths and modes are static
 * fields shared by all callers, with no locking.
 */
package com.kk.union.kkdict.data;

import android.content.Context;
import android.text.TextUtils;

import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.ciku.CikuDatabase;
import com.kk.union.kkdict.a.guhanyu.GuhanyuDatabase;
import com.kk.union.kkdict.a.kangxi.KangxiDatabase;
import com.kk.union.kkdict.shuowen.ShuowenDatabase;
import com.kk.union.kkdict.xiangjie.XiangjieDatabase;
import com.kk.union.kkdict.data2.DictPrefs;

public class ResourcePaths {

    /**
     * Each Version field stores the mode its path was fetched for and is compared against the
     * current mode, not against a file version.
     */
    private static int wordDbVersion;
    private static String wordDbPath;
    private static int soundDbVersion;
    private static String soundDbPath;
    private static int sentenceDbVersion;
    private static String sentenceDbPath;
    private static int phraseDbVersion;
    private static String phraseDbPath;
    private static int styleDbVersion;
    private static String styleDbPath;
    private static int grammarDbVersion;
    private static String grammarDbPath;

    public static String getWordDbPath(Context context, String defSet) {
        int mode = DictPrefs.getMode(context);
        // Example: with mode 2, the first call loads getCharAt(2) and records 2; later calls
        // return the cached path until the preference changes.
        if (TextUtils.isEmpty(wordDbPath) || wordDbVersion != mode) {
            wordDbVersion = mode;
            wordDbPath = CharDictDatabase.getInstance().getCharAt(mode);
        }
        return wordDbPath + getFileSuffix(context, defSet);
    }

    public static String getDefaultWordDbPath(Context context, String defSet) {
        // Shares wordDbPath and wordDbVersion with getWordDbPath but always uses mode 4, so
        // alternating the two calls while the preference is 2 reloads the word path on every call.
        if (TextUtils.isEmpty(wordDbPath) || wordDbVersion != 4) {
            wordDbVersion = 4;
            wordDbPath = CharDictDatabase.getInstance().getCharAt(4);
        }
        return wordDbPath + getFileSuffix(context, defSet);
    }

    public static String getSoundDbPath(Context context, String defSet) {
        int mode = DictPrefs.getMode(context);
        // The same empty-or-mode-changed check repeats for each resource below, each with its own
        // path and mode pair.
        if (TextUtils.isEmpty(soundDbPath) || soundDbVersion != mode) {
            soundDbVersion = mode;
            soundDbPath = XiangjieDatabase.getInstance().getTextById(mode);
        }
        return soundDbPath + getFileSuffix(context, defSet);
    }

    public static String getSentenceDbPath(Context context, String defSet) {
        int mode = DictPrefs.getMode(context);
        if (TextUtils.isEmpty(sentenceDbPath) || sentenceDbVersion != mode) {
            sentenceDbVersion = mode;
            sentenceDbPath = GuhanyuDatabase.getInstance().getText(mode);
        }
        return sentenceDbPath + getFileSuffix(context, defSet);
    }

    public static String getPhraseDbPath(Context context, String defSet) {
        int mode = DictPrefs.getMode(context);
        if (TextUtils.isEmpty(phraseDbPath) || phraseDbVersion != mode) {
            phraseDbVersion = mode;
            phraseDbPath = CikuDatabase.getInstance().getZhujie(mode);
        }
        return phraseDbPath + getFileSuffix(context, defSet);
    }

    public static String getGrammarDbPath(Context context, String defSet) {
        int mode = DictPrefs.getMode(context);
        if (TextUtils.isEmpty(grammarDbPath) || grammarDbVersion != mode) {
            grammarDbVersion = mode;
            grammarDbPath = ShuowenDatabase.getInstance().getText(mode);
        }
        return grammarDbPath + getFileSuffix(context, defSet);
    }

    public static String getStyleDbPath(Context context, String defSet) {
        int mode = DictPrefs.getMode(context);
        if (TextUtils.isEmpty(styleDbPath) || styleDbVersion != mode) {
            styleDbVersion = mode;
            styleDbPath = KangxiDatabase.getInstance().getText(mode);
        }
        return styleDbPath + getFileSuffix(context, defSet);
    }

    public static String getFileSuffix(Context context, String defSet) {
        // Ignores both arguments and always returns an empty suffix, so every getter returns its
        // cached path unchanged.
        String suffix = "";
        return suffix;
    }

}
