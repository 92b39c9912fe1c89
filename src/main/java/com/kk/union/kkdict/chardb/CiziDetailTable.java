package com.kk.union.kkdict.chardb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dictation words of a character, from the cizi table of kkunion_zi.db: one row per word, with
 * the reading of the character it uses, how often it comes up (count) and its grade.
 */
public class CiziDetailTable {
    private static final String TABLE_NAME = "cizi";
    private static final String[] COLUMNS = {"_id", "zi", "zi_pinyin", "ci", "ci_pinyin", "count", "grade"};

    public static class WordRow {
        public int id;
        public String text;
        public String pinyin;
        public int count;
        public int grade;
    }

    /**
     * A character with one reading and its words; words stays null when there are none.
     */
    public static class SentenceListItem {
        public String character;
        public String pinyin;
        public WordRow[] words;
    }

    /**
     * The words of one reading of the character.
     */
    static SentenceListItem querySentences(SQLiteDatabase database, String zi, String pinyin, long flags) {
        List<SentenceListItem> items = query(database, "zi=? AND zi_pinyin=?",
                new String[]{String.valueOf(zi), String.valueOf(pinyin)});
        if (items.isEmpty()) {
            SentenceListItem item = new SentenceListItem();
            item.character = zi;
            item.pinyin = pinyin;
            return item;
        }
        return items.get(0);
    }

    /**
     * The words of every reading of the character, one item per reading.
     */
    static List<SentenceListItem> querySentences(SQLiteDatabase database, String zi, long flags) {
        return query(database, "zi=?", new String[]{String.valueOf(zi)});
    }

    private static List<SentenceListItem> query(SQLiteDatabase database, String selection, String[] args) {
        Map<String, List<WordRow>> byReading = new LinkedHashMap<String, List<WordRow>>();
        String character = null;
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, COLUMNS, selection, args, null, null, "_id ASC");
            while (cursor != null && cursor.moveToNext()) {
                character = cursor.getString(1);
                WordRow row = new WordRow();
                row.id = cursor.getInt(0);
                row.text = cursor.getString(3);
                row.pinyin = cursor.getString(4);
                row.count = cursor.getInt(5);
                row.grade = cursor.getInt(6);
                String reading = cursor.getString(2);
                if (!byReading.containsKey(reading)) {
                    byReading.put(reading, new ArrayList<WordRow>());
                }
                byReading.get(reading).add(row);
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        List<SentenceListItem> items = new ArrayList<SentenceListItem>(byReading.size());
        for (Map.Entry<String, List<WordRow>> entry : byReading.entrySet()) {
            SentenceListItem item = new SentenceListItem();
            item.character = character;
            item.pinyin = entry.getKey();
            item.words = entry.getValue().toArray(new WordRow[0]);
            items.add(item);
        }
        return items;
    }
}
