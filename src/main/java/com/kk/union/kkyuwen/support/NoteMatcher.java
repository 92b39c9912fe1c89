/*
 * Turns one note link of the form [text](digits) into its plain text and, when a SparseArray is
 * given, records where that text now sits together with the note number.
 */
package com.kk.union.kkyuwen.support;

import android.text.TextUtils;
import android.util.SparseArray;

import com.kk.union.kkyuwen.entity.WordRule;
import com.kk.union.util.Logger2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteMatcher {
    private static final String TAG = "KewenNoteMatcher";

    private static final String BRACKET_PATTERN = "\\[([^\\]]+?)\\]";
    private static final String PAREN_PATTERN = "\\((\\d+?)\\)";
    private static final String BRACKET_PAREN_PATTERN = "\\["
            + "([^\\]]+?)\\]" // any chars except ']', lazy, capture group
            + "\\(" + "(\\d+?)\\)"; // digits, lazy, capture group

    /**
     * Returns the source unchanged unless it is non-empty and contains all of '[', ']', '(' and
     * ')', and rewrites at most the first match per call. Example: "学而[时习](3)之" becomes "学而时习之",
     * and the entry stored under key 3 has text "时习", start 2 and end 4, positions in the returned
     * string.
     */
    public static String stripNoteLinks(String source, SparseArray<WordRule> list) {
        String result = source;
        if (!TextUtils.isEmpty(source) && source.indexOf('[') >= 0 && source.indexOf(']') >= 0 && source.indexOf('(') >= 0 && source.indexOf(')') >= 0) {
            int id = -1;
            boolean isLoop;
            Pattern compile = Pattern.compile(BRACKET_PAREN_PATTERN, 0);
            Matcher matcher = compile.matcher(result);
            if (matcher.find()) {// found something
                try {
                    matcher.group();
                } catch (IllegalStateException illegalStateException) {
                    Logger2.logUnexpected();
                }

                String textGroup;
                int numOogGroups = matcher.groupCount();
                if (numOogGroups == 2) {
                    textGroup = matcher.group(1); // chinese text
                    String idStr = matcher.group(2); // note id
                    isLoop = true;

                    try {
                        // The pattern admits digits only, so parsing fails only when the number
                        // exceeds int range, such as (99999999999); the source is then returned
                        // untouched.
                        id = Integer.parseInt(idStr);
                    } catch (NumberFormatException nfe) {
                        isLoop = false;
                        nfe.printStackTrace();
                    }

                } else {
                    textGroup = null;
                    isLoop = false;
                    Logger2.logUnexpected();
                }
                if (isLoop) {
                    StringBuilder sb = new StringBuilder(result);
                    sb.replace(matcher.start(), matcher.end(), textGroup);
                    result = sb.toString();

                    if (list != null) {
                        WordRule item = new WordRule();
                        item.text = textGroup;
                        item.id = 2;
                        item.start = matcher.start();
                        item.end = matcher.start() + item.text.length();
                        item.extra = id;
                        // SparseArray.put replaces any entry already stored under the same note
                        // number.
                        list.put(id, item);
                    }
                }
            }
        }
        return result;
    }
}
