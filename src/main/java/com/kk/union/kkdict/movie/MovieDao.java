/*
 * Reads rows from the movie table of an already opened SQLite database, either as a record holding
 * the selected columns or as an existence check by id. Callers pass a bit mask of FLAG_ values,
 * and columnsFor turns it into the projection list. readRecord later uses that same list to decide
 * which fields to fill, so both steps must agree on the column names. Failures are reported and
 * swallowed, and each cursor is closed in a finally block.
 */
package com.kk.union.kkdict.movie;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

public class MovieDao {
    private static final String TABLE_NAME = "movie";
    private static final String ID_COLUMN = "_id";
    private static final String DATA_COLUMN = "data";

    /**
     * Holds one row; fields that were not requested keep their defaults, 0 and null.
     */
    public static class MovieRecord {
        public int rowId;
        public byte[] data;
    }

    public static final long FLAG_ID = 0x1;
    public static final long FLAG_DATA = 0x2;
    /**
     * Sets every low bit, so it selects both the id and the data column.
     */
    public static final long FLAG_ALL = 0xFFFF;

    /**
     * FLAG_ID is always added, so rowId is read even when only FLAG_DATA is asked for. With no
     * matching row or on an error, the result is a fresh record with rowId 0 and data null.
     */
    static MovieRecord queryById(SQLiteDatabase db, int nId, long flags) {
        List<String> cols = columnsFor(flags | FLAG_ID);
        String where = ID_COLUMN + "=\"" + nId + "\"";

        MovieRecord record = new MovieRecord();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, cols.toArray(new String[0]), where, null, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    record = readRecord(cols, cursor);
                }
            }
        } catch (Exception ex) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), ex.getMessage(), "error_report_db1", "error_report_db1_key_movie");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return record;
    }

    /**
     * Projects only the id column and returns true when the query yields at least one row; the
     * finally block still closes the cursor after that early return.
     */
    static boolean existsById(SQLiteDatabase db, int nId) {
        List<String> cols = columnsFor(FLAG_ID);
        String where = ID_COLUMN + "=\"" + nId + "\"";

        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, cols.toArray(new String[0]), where, null, null, null, null);

            if (cursor != null) {
                if (cursor.getCount() > 0)
                    return true;
            }
        } catch (Exception ex) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), ex.getMessage(), "error_report_db1", "error_report_db1_key_movie");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }


    private static MovieRecord readRecord(List<String> cols, Cursor cursor) {
        MovieRecord record = new MovieRecord();

        if (cols.contains(ID_COLUMN)) {
            record.rowId = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
        }

        if (cols.contains(DATA_COLUMN)) {
            record.data = cursor.getBlob(cursor.getColumnIndex(DATA_COLUMN));
        }

        return record;
    }

    private static List<String> columnsFor(long flags) {
        List<String> result = new LinkedList<String>();

        if ((flags & FLAG_ID) != 0)
            result.add(ID_COLUMN);

        if ((flags & FLAG_DATA) != 0)
            result.add(DATA_COLUMN);

        return result;
    }

}
