/*
 * Classifies Unicode code points, and strings by their code points, against fixed inclusive
 * numeric ranges plus the single character '〇'. containsCjk(int) is the union of the common range
 * and extensions A through E, and both string scans build on it. The string scans read text so
 * that a surrogate pair is tested once, as one supplementary code point.
 */
package com.kk.union.util;

/**
 * 汉字Unicode字符判断
 */
public class CjkUtils {

    public static boolean containsCjk(int codePoint) {
        return isCommonCjk(codePoint) || isCjkExtensionA(codePoint) || isCjkExtensionB(codePoint) || isCjkExtensionC(codePoint) || isCjkExtensionD(codePoint) || isCjkExtensionE(codePoint);
    }

    public static boolean containsCjk(String text) {
        boolean result = false;
        // A null text throws here, and an empty text skips the loop and returns false.
        int textLength = text.length();

        for(int i = 0; i < textLength; ++i) {
            // A low surrogate is skipped because codePointAt on the high surrogate before it
            // already returned the whole pair; without the skip, the lone low half would be tested
            // a second time.
            if (!Character.isLowSurrogate(text.charAt(i)) && containsCjk(text.codePointAt(i))) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean containsNonCjk(String text) {
        boolean result = false;
        int textLength = text.length();

        for(int i = 0; i < textLength; ++i) {
            // The first code point outside every range returns true, so "A" (code point 65) gives
            // true and an all-CJK string gives false.
            if (!Character.isLowSurrogate(text.charAt(i)) && !containsCjk(text.codePointAt(i))) {
                result = true;
                break;
            }
        }

        return result;
    }

    public static boolean isCommonCjk(int codePoint) {
        return codePoint <= 40917 && codePoint >= 19968 || codePoint == '〇';
    }

    public static boolean isCjkExtensionA(int codePoint) {
        return codePoint <= 19893 && codePoint >= 13312;
    }

    public static boolean isCjkExtensionB(int codePoint) {
        return codePoint <= 173782 && codePoint >= 131072;
    }

    public static boolean isCjkExtensionBLow(int codePoint) {
        // The low and high methods split the extension B range at 160970/160971, so together they
        // cover exactly isCjkExtensionB; containsCjk(int) uses only the whole range.
        return codePoint <= 160970 && codePoint >= 131072;
    }

    public static boolean isCjkExtensionBHigh(int codePoint) {
        return codePoint <= 173782 && codePoint >= 160971;
    }

    public static boolean isCjkExtensionC(int codePoint) {
        return codePoint <= 177972 && codePoint >= 173824;
    }

    public static boolean isCjkExtensionD(int codePoint) {
        return codePoint <= 178205 && codePoint >= 177984;
    }

    public static boolean isCjkExtensionE(int codePoint) {
        return codePoint <= 183969 && codePoint >= 178208;
    }
}
