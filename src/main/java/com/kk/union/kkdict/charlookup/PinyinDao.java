/*
 * Looks up one syllable in py_count and copies its _id and three count columns into a PinyinEntry.
 * When there is no match or the query throws, the entry keeps zero counts and a null pinyin, and
 * exceptions are reported rather than thrown.
 */
package com.kk.union.kkdict.charlookup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

public class PinyinDao {
    private static final String TABLE_PINYIN_COUNT = "py_count";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_PY = "py";
    private static final String COLUMN_COUNT = "count";
	private static final String COLUMN_COMMON_COUNT = "common_count";
	private static final String COLUMN_FC_COUNT = "fc_count";

    /**
     * Reads only the first matching row. pinyin is set only on a match, so a null pinyin means the
     * syllable was not found.
     */
    public static PinyinEntry queryPinyin(SQLiteDatabase db, String py) {
        Cursor query = null;
        PinyinEntry entry = new PinyinEntry();
        int intValue;
        String[] findingColumns = null;
        findingColumns = new String[] { COLUMN_ID, COLUMN_COUNT, COLUMN_COMMON_COUNT, COLUMN_FC_COUNT };
        String selection =  COLUMN_PY + "=?";
        try {
            // The syllable is a bound argument; String.valueOf turns a null syllable into the text
            // "null".
            query = db.query(TABLE_PINYIN_COUNT, findingColumns, selection, new String[] { String.valueOf(py) }, null, null, null);
            if (query != null) {
                if (query.getCount() > 0) {
                    query.moveToFirst();
                    intValue = query.getInt(query.getColumnIndex(COLUMN_ID));
                    entry.id = intValue;
                    intValue = query.getInt(query.getColumnIndex(COLUMN_COUNT));
                    entry.count = intValue;
                    intValue = query.getInt(query.getColumnIndex(COLUMN_COMMON_COUNT));
                    entry.commonCount = intValue;
                    intValue = query.getInt(query.getColumnIndex(COLUMN_FC_COUNT));
                    entry.fcCount = intValue;
                    entry.pinyin = py;
                    
                }
            }
        } catch (Exception e) {
        	// Element 0 of a fresh Throwable's stack trace gives this method's file and line for
        	// the report.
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
     * Adds the syllable string to the shared id and counts.
     */
    public static class PinyinEntry extends CharStats {
        public String pinyin;// 全拼（汉语拼音）
    }
}
