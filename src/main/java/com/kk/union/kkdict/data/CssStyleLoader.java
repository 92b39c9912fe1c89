/*
 * Looks up one CSS text in the style table by row id and returns it, or an empty string when no
 * row matches or the query throws; the cursor is closed in every case.
 */
package com.kk.union.kkdict.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

public abstract class CssStyleLoader {

    private static final String TABLE_STYLE = "style";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_CSS = "css";

    public static String queryStyleCss(SQLiteDatabase database, int id) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_STYLE, new String[] { COLUMN_CSS },
                    COLUMN_ID + "=" + id, null, null, null, null);
            // A null cursor or zero rows keeps the empty default; when several rows match, only
            // the first is read.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(cursor.getColumnIndex(COLUMN_CSS));
            }
        } catch (Exception e) {
            // Frame 0 of a fresh Throwable is this method, so the report carries this file's name
            // and the line inside the catch block.
            StackTraceElement[] st = new Throwable().getStackTrace();
            ErrorReporter.report(st[0].getFileName() + ":" + st[0].getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

}
