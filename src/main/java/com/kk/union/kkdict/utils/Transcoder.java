/*
 * Converts one tone-marked pinyin syllable into plain letters followed by a digit, writing ü as v.
 */
package com.kk.union.kkdict.utils;

public class Transcoder {
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;

    private static final char SUBSTITUTE_CHAR = 'v';//input
    private static final char SPECIAL_CHAR = 'ü';//real

    private static final String TABLE_KEY_1 = "˙";
    private static final String TABLE_KEY_3 = "ˇ";
    private static final String TABLE_KEY_2 = "ˋ";
    private static final String TABLE_KEY_4 = "ˊ";

    private static final char[][] PRIMARY_TABLE = {
            {'ā', 'á', 'ǎ', 'à', 'a'},
            {'ō', 'ó', 'ǒ', 'ò', 'o'},
            {'ē', 'é', 'ě', 'è', 'e'},
            {'ī', 'í', 'ǐ', 'ì', 'i'},
            {'ū', 'ú', 'ǔ', 'ù', 'u'},
    };

    private static final char[][] SECONDARY_TABLE = {
            {'ǖ', 'ǘ', 'ǚ', 'ǜ', 'ü'},
    };


    /**
     * First strips every "˙" and "ˋ". It then takes the first character outside a to z that
     * appears in PRIMARY_TABLE, replaces every copy of it with the row's plain vowel, appends its
     * column index and turns ü into v. For example, "hǎo" becomes "hao2" and "lüè" becomes "lve3".
     * If none matches, SECONDARY_TABLE is tried the same way, so "lǜ" becomes "lv3". If still
     * nothing matches, "4" is appended, so "ma" becomes "ma4".
     */
    public static String translate(String str) {
        String s1 = new String(str);

        for (int i = 0; i < s1.length(); i++) {
            s1 = s1.replace(TABLE_KEY_1, "").replace(TABLE_KEY_2, "");
        }
        char c;
        for (int j = 0; j < s1.length(); j++) {
            c = s1.charAt(j);
            if (!isLowerAlpha(c)) {
                for (int m = 0; m < PRIMARY_TABLE.length; m++) {
                    // Row 0's length, 5, is used for every row. This holds only while all rows
                    // keep five entries, with the plain vowel at index 4.
                    for (int n = 0; n < PRIMARY_TABLE[0].length; n++) {
                        if (PRIMARY_TABLE[m][n] == c) {
                            String r = s1.replace(c, PRIMARY_TABLE[m][4]);
                            r += n;
                            r = r.replace('ü', 'v');
                            return r;
                        }
                    }
                }
            }
        }
        for (int k = 0; k < s1.length(); k++) {
            c = s1.charAt(k);
            if (!isLowerAlpha(c)) {
                for (int p = 0; p < SECONDARY_TABLE.length; p++) {
                    for (int q = 0; q < SECONDARY_TABLE[0].length; q++) {
                        if (SECONDARY_TABLE[p][q] == c) {
                            char s = SECONDARY_TABLE[p][4];
                            if (s == SPECIAL_CHAR) {
                                s = SUBSTITUTE_CHAR;
                            }
                            String r = s1.replace(c, s);
                            r += q;
                            return r;
                        }
                    }
                }
            }
        }
        String res;
        if (s1.contains(TABLE_KEY_2)) {
            res = s1.replace(TABLE_KEY_2, "") + "3";
        } else {
            res = s1 + "4";
        }
        return res;
    }

    public static boolean isLowerAlpha(char c) {
        return c >= 'a' && c <= 'z';
    }

}
