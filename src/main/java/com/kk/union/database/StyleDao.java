/*
 * Returns the CSS text stored for one row of the style table in the given database. It returns an
 * empty string when no row matches or the query throws.
 */
package com.kk.union.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

public abstract class StyleDao {

    private static final String TABLE_NAME = "style";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_CSS = "css";

    public static String queryCss(SQLiteDatabase db, int id) {
        Cursor cursor = null;
        String style = "";
        String[] columns = new String[]{COLUMN_CSS};
        // id is an int, so putting it straight into the selection gives a plain numeric filter
        // such as _id=7.
        String selection = COLUMN_ID + "=" + id;
        try {
            cursor = db.query(TABLE_NAME, columns, selection, null, null, null, null);
            if (cursor != null) {
                // Only the first matching row is read. The finally block closes the cursor whether
                // or not the query threw.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    style = cursor.getString(cursor.getColumnIndex(COLUMN_CSS));
                }
            }
        } catch (Exception e) {
            // Element 0 of a new Throwable's stack is this method's frame, so the log tag names
            // this catch site.
            Throwable ex = new Throwable();
            StackTraceElement[] stackElements = ex.getStackTrace();
            if (stackElements != null) {
                StackTraceElement ele = stackElements[0];
                ErrorReporter.logError(ele.getFileName() + ":" + ele.getLineNumber(), e.toString());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return style;
    }
}
