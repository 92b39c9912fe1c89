/*
 * Builds a fixed list of 32 keys when the class loads. Each key pairs a label with code = position
 * + 1, so "1" gets 1, "31" gets 31 and the last label "更多" gets 32. Range and Selection are plain
 * holders for a start/end pair and for a chosen character entry with its index.
 */
package com.kk.union.kkdict.utils;

import com.kk.union.kkdict.charlookup.CharDao.CharInfo;

import java.util.LinkedList;
import java.util.List;

public class KeyLayout {

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_NUMBER = "number";
    public static final int MAX_KEYS = 32;
    private static final String[] KEY_LABELS = {
            "1", "2", "3", "4", "5", "6", "7", "8",
            "9", "10", "11", "12", "13", "14", "15", "16",
            "17", "18", "19", "20", "21", "22", "23", "24",
            "25", "26", "27", "28", "29", "30", "31", "更多",
    };
    /**
     * KEYS is filled once by the static block below, in label order. The loop runs to the length
     * of KEY_LABELS, not to MAX_KEYS, so adding a label adds a key.
     */
    public static final List<KeyItem> KEYS = new LinkedList<KeyItem>();

    static {
        for (int i = 0; i < KEY_LABELS.length; i++) {
            KEYS.add(new KeyItem(KEY_LABELS[i], i + 1));
        }
    }

    public static class KeyItem {
        public String label;
        public int code;

        public KeyItem(String label, int code) {
            this.label = label;
            this.code = code;
        }
    }

    public static class Range {
        public int start;
        public int end;
    }

    public static class Selection {
        public int index;
        public CharInfo entry;
    }
}
