/*
 * Describes a span of text by start, end, id, an extra int and its text. matches tells whether an
 * offset falls inside the span and the text contains a given string.
 */
package com.kk.union.kkyuwen.entity;

public class WordRule {
    public static final int MODE_PREFIX = 1;
    public static final int MODE_SUFFIX = 2;

    public int id;
    public int start;
    public int end;
    public int extra;
    public String text;

    /**
     * Both bounds are inclusive, and the span must start at 0 or later and be non-empty. With
     * start 2 and end 5, offsets 2 through 5 pass and 6 fails. Start 3 with end 3 always fails.
     */
    public boolean matches(int offset, String s) {
        if (this.start < 0 || this.end <= this.start || offset < this.start
                || offset > this.end) {
            return false;
        }
        return text.contains(s);
    }
}
