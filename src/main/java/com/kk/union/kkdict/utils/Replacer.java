/*
 * Rewrites a definition with pattern/replacement pairs loaded from the dictionary database. Each
 * pair is applied in list order with replaceAll. r[0] is therefore a regular expression, and in
 * r[1] the characters $ and \ have special meaning. The rule list is loaded once and cached in a
 * static field.
 */
package com.kk.union.kkdict.utils;

import android.text.TextUtils;

import com.kk.union.kkdict.charlookup.DictDatabase;

import java.util.List;

public class Replacer {
    private static List<String[]> replacements;
    public static String applyReplacements( String definition) {
        String finalString = "";
        // A null or empty definition returns "". When no rules are available, the result is also
        // "" rather than the unchanged input.
        if (TextUtils.isEmpty(definition))
            return finalString;
        List<String[]> replacements = getReplacements();
        if (replacements == null)
            return finalString;
        for (String[] r : replacements) {
            // Each rule works on the output of the rules before it, so changing their order can
            // change the result.
            definition = definition.replaceAll(r[0], r[1]);
        }
        return definition;
    }

    private static List<String[]> getReplacements() {
        // The result is cached only when the query returns a list. A null result is queried again
        // on the next call. The method is not synchronized.
        if (replacements == null) {
            DictDatabase dd = DictDatabase.getInstance();
            replacements = dd.queryRules();
        }
        return replacements;
    }
}
