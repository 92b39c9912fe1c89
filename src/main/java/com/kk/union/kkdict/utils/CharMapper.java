/*
 * Builds a new string by passing each character of the input through a fixed switch on the digits
 * '1' to '5' and joining the results.
 */
package com.kk.union.kkdict.utils;

import com.kk.union.util.Logger2;

public class CharMapper {
    public static String mapString(String input) {
        String string = "";
        int len = input.length();
        char c = ' ';
        for (int i = 0; i < len; i++) {
            c = input.charAt(i);
            string += mapChar(c);
        }
        return string;
    }

    /**
     * Any character other than '1' to '5' is logged and gets a null result. Java string
     * concatenation in mapString then appends the four letters "null" in its place.
     */
    private static String mapChar(char c) {
        String string = null;
        switch (c) {
            case '1':
                string = "";
                break;
            case '2':
                string = "";
                break;
            case '3':
                string = "";
                break;
            case '4':
                string = "";
                break;
            case '5':
                string = "";
                break;
            default:
                Logger2.log(c);
                break;
        }
        return string;
    }
}
