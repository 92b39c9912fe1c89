/*
 * Defines twelve stroke-count sections, titled "1画" up to "12画及以上", each with its own item array.
 * When the class loads it copies them into a list of Section objects. Rows of SECTION_ITEMS line
 * up with SECTION_TITLES by position, and item counts differ per section: 8 in the first, 30 in
 * the second, 45 in the third and 16 in the last.
 */
package com.kk.union.kkdict.utils;

import java.util.ArrayList;
import java.util.List;

public class PinyinTable {

    public static final String[] SECTION_TITLES = {
            "1画", "2画", "3画", "4画",
            "5画", "6画", "7画", "8画",
            "9画", "10画", "11画", "12画及以上"};
    /**
     * The outer array must have at least as many rows as SECTION_TITLES. Otherwise the static loop
     * throws ArrayIndexOutOfBoundsException during class initialisation. Both currently have 12.
     */
    public static final String[][] SECTION_ITEMS = {
            {
                    "", "", "", "",
                    "", "", "", ""},
            {
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", ""},
            {
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", ""},
            {
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", ""},
            {
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", ""},
            {"", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", ""},
            {
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    ""},
            {"", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    ""},
            {"", "", "", "", "",
                    "", "", "", "", "",
                    "", "", ""},
            {"", "", "", "", "", ""},
            {"", "", "", "", "", "", ""},
            {"", "", "", "", "",
                    "", "", "", "", "",
                    "", "", "", "", "",
                    ""}};

    public static final int SECTION_COUNT = 12;
    public static final int COLUMN_COUNT = 4;

    /**
     * SECTION_COUNT serves only as the initial capacity. The number of sections comes from
     * SECTION_TITLES.length.
     */
    public static final List<Section> SECTIONS = new ArrayList<Section>(SECTION_COUNT);
    static {
        for (int i = 0; i < SECTION_TITLES.length; i++) {
            Section section = new Section();
            section.title = SECTION_TITLES[i];
            // Indexes are 1-based. For example, "5画", at array position 4, gets index 5.
            section.index = i + 1;
            // Items are copied in array order, so the list order matches the table exactly.
            for (String item : SECTION_ITEMS[i]) {
                section.items.add(item);
            }
            SECTIONS.add(section);
        }
    }

    public static class Section {
        public int index;
        public String title;
        public List<String> items = new ArrayList<String>();
    }
}
