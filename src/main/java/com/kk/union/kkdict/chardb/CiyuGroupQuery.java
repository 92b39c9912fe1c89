/*
 * Reads one character's word groups. Each non-empty words cell in its rows, taken in _id order,
 * becomes a CiyuGroupItem holding that cell split on "#". A failed query is reported, and the
 * groups read up to that point are returned.
 */
package com.kk.union.kkdict.chardb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The words made with a character, one group per reading, from the ciyu table of kkunion_zi.db.
 * Words are stored "#"-separated; a leading "@" marks an idiom.
 */
public class CiyuGroupQuery {
    private static final String TABLE_NAME = "ciyu";
    private static final String COLUMN_ZI = "zi";
    private static final String COLUMN_WORDS = "words";

    public static class CiyuGroupItem {
        public List<String> words;
    }

    static List<CiyuGroupItem> queryWords(SQLiteDatabase database, String zi, long flags) {
        List<CiyuGroupItem> groups = new ArrayList<CiyuGroupItem>();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, new String[]{COLUMN_WORDS}, COLUMN_ZI + "=?",
                    new String[]{String.valueOf(zi)}, null, null, "_id ASC");
            while (cursor != null && cursor.moveToNext()) {
                String words = cursor.getString(0);
                // Null or empty cells are skipped, so there can be fewer groups than rows.
                if (!TextUtils.isEmpty(words)) {
                    CiyuGroupItem item = new CiyuGroupItem();
                    // Wrapped in an ArrayList because Arrays.asList is fixed-size, so callers can
                    // add or remove words. For example, "a#b" gives [a, b].
                    item.words = new ArrayList<String>(Arrays.asList(words.split("#")));
                    groups.add(item);
                }
            }
        } catch (Exception e) {
            // Frame 0 of a new Throwable is this method at this line, which gives a file:line tag
            // for the report.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groups;
    }
}
