/*
 * Parses a compact JSON document keyed by one-letter names into a three-level tree of groups,
 * entries and strings. The top object holds an array of groups under GROUPS_KEY. Each group has a
 * name under TITLE_KEY and an array of entries under ENTRIES_KEY. Each entry has a title, a tag
 * list and an item list. A parse failure is reported through ErrorReporter rather than thrown, and
 * parse returns whatever it had built before the failure.
 */
package com.kk.union.kkyuwen.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.kk.union.log.ErrorReporter;

public class DictationGroups {
    private static final String GROUPS_KEY = "l";
    private static final String TITLE_KEY = "y";
    private static final String ENTRIES_KEY = "p";
    private static final String ITEM_TITLE_KEY = "n";
    private static final String TAGS_KEY = "e";
    private static final String ITEMS_KEY = "d";
    /**
     * Filled only by parse. The caller gets a new instance each time, never null.
     */
    public List<DictationGroup> groups = new ArrayList<DictationGroup>();

    public static class DictationGroup implements Serializable {
        public String name;
        public List<DictationItem> entries = new ArrayList<DictationItem>();
    }

    public static class DictationItem implements Serializable {
        public String title;
        public List<String> tags = new ArrayList<String>();
        public List<String> items = new ArrayList<String>();
    }

    public static DictationGroups parse(String string) {
        DictationGroups result = new DictationGroups();

        try {
            JSONObject json = new JSONObject(string);
            // getJSONArray and getString throw when a key is missing or holds the wrong type.
            // Every such error ends the whole parse in the catch below.
            JSONArray groupsArray = json.getJSONArray(GROUPS_KEY);
            int numGroups = groupsArray.length();
            for (int i = 0; i < numGroups; i++) {
                DictationGroup group = new DictationGroup();
                JSONObject groupJson = groupsArray.getJSONObject(i);
                group.name = groupJson.getString(TITLE_KEY);
                JSONArray entriesArray = groupJson.getJSONArray(ENTRIES_KEY);
                int numEntries = entriesArray.length();
                for (int j = 0; j < numEntries; j++) {
                    JSONObject entryJson = entriesArray.getJSONObject(j);
                    DictationItem dictationItem = new DictationItem();
                    dictationItem.title = entryJson.getString(ITEM_TITLE_KEY);
                    JSONArray tagJson = entryJson.getJSONArray(TAGS_KEY);
                    int tagsNum = tagJson.length();
                    for (int k = 0; k < tagsNum; k++) {
                        String tag = tagJson.getString(k);
                        dictationItem.tags.add(tag);
                    }
                    JSONArray itemsJson = entryJson.getJSONArray(ITEMS_KEY);
                    int itemNum = itemsJson.length();
                    for (int t = 0; t < itemNum; t++) {
                        // JSON null entries are kept as empty strings
                        if (itemsJson.get(t) == JSONObject.NULL) {
                            dictationItem.items.add("");
                        } else {
                            dictationItem.items.add(itemsJson.getString(t));
                        }
                    }
                    group.entries.add(dictationItem);
                }
                // A group is added only after all its entries have parsed. If group 2 fails
                // midway, groups 0 and 1 are kept and group 2 is dropped entirely.
                result.groups.add(group);
            }
        } catch (Exception e) {
            // Element 0 of a fresh Throwable's stack is this method. The report location is
            // therefore this catch's file and line, not the place inside org.json where the error
            // happened.
            StackTraceElement[] elems = new Throwable().getStackTrace();
            ErrorReporter.report(elems[0].getFileName() + ":"+ elems[0].getLineNumber(), e.toString());
        }
        // Malformed input yields an instance with an empty or partial groups list rather than
        // null.
        return result;
    }
}
