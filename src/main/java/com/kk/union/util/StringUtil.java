package com.kk.union.util;

/**
 * Text helpers of the poem search.
 */
public class StringUtil {

    /**
     * The index of a pinyin initial letter: a or A is 1 ... z or Z is 26; 0 for anything else.
     */
    public static int getInitialIndex(String key) {
        if (key == null || key.isEmpty()) {
            return 0;
        }
        char c = Character.toLowerCase(key.charAt(0));
        return c >= 'a' && c <= 'z' ? c - 'a' + 1 : 0;
    }
}
