/*
 * Reads the bushou radical table in two ways. queryAll returns every row ordered by stroke count,
 * then by the sort column. queryByChar fetches the single row whose _id equals the first code
 * point of the given text. Both return empty results on a miss and report exceptions rather than
 * throw them; DictDatabase uses queryAll for its radical stroke lookups.
 */
package com.kk.union.kkdict.charlookup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class RadicalDao {
    private static final String TABLE_RADICAL = "bushou";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_RADICAL = "bushou";
    private static final String COLUMN_STROKES = "bihua";
    private static final String COLUMN_COUNT = "count";
    private static final String COLUMN_COMMON_COUNT = "common_count";
    private static final String COLUMN_FC_COUNT = "fc_count";
    private static final String COLUMN_SORT = "sort";

    /**
     * The null projection fetches every column. The result is ordered by bihua and then sort, and
     * DictDatabase.findRadicalCount scans it in this order. No rows or an exception give an empty
     * list.
     */
    public static List<RadicalEntry> queryAll(SQLiteDatabase db) {
        Cursor query = null;
        List<RadicalEntry> entries = new ArrayList<RadicalEntry>(0);
        try {
            query = db.query(TABLE_RADICAL, null, null, null, null, null, COLUMN_STROKES + " ASC, " + COLUMN_SORT + " ASC");
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                entries = new ArrayList<RadicalEntry>(query.getCount());
                do {
                    RadicalEntry entry = new RadicalEntry();
                    entry.id = query.getInt(query.getColumnIndex(COLUMN_ID));
                    entry.strokes = query.getInt(query.getColumnIndex(COLUMN_STROKES));
                    entry.radical = query.getString(query.getColumnIndex(COLUMN_RADICAL));
                    entry.count = query.getInt(query.getColumnIndex(COLUMN_COUNT));
                    entry.commonCount = query.getInt(query
                            .getColumnIndex(COLUMN_COMMON_COUNT));
                    entry.fcCount = query.getInt(query.getColumnIndex(COLUMN_FC_COUNT));
                    entries.add(entry);
                } while (query.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement currentElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(currentElement.getFileName() + ":" + currentElement.getLineNumber(), e.toString(), "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return entries;
    }

    /**
     * Example: a name whose first code point is N selects the row with _id = N. Only the first row
     * is read. radical is set from the argument rather than the stored column, and strokes is not
     * filled, so it stays 0.
     */
    public static RadicalEntry queryByChar(SQLiteDatabase db, String name) {
        Cursor query = null;
        RadicalEntry entry = new RadicalEntry();
        // Rows are keyed by the numeric value of DisplayUtils.getFirstCodePoint(name), so the selection
        // compares a number and needs no quoting.
        String selection = COLUMN_ID + '=' + DisplayUtils.getFirstCodePoint(name);
        try {
            query = db.query(TABLE_RADICAL, null, selection, null, null, null, null);
            if (query != null && query.getCount() > 0) {
                query.moveToFirst();
                entry.id = query.getInt(query.getColumnIndex(COLUMN_ID));
                entry.count = query.getInt(query.getColumnIndex(COLUMN_COUNT));
                entry.commonCount = query.getInt(query.getColumnIndex(COLUMN_COMMON_COUNT));
                entry.fcCount = query.getInt(query.getColumnIndex(COLUMN_FC_COUNT));
                entry.radical = name;
            }
        } catch (Exception e) {
            StackTraceElement currentElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(currentElement.getFileName() + ":" + currentElement.getLineNumber(), e.toString(), "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return entry;
    }

    /**
     * strokes is filled only by queryAll, from the bihua column.
     */
    public static class RadicalEntry extends CharStats {
        public int strokes;
        public String radical;
    }
}
