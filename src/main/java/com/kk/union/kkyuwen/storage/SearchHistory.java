/*
 * Stores recent search strings through the ContentResolver at UnionProvider.SEARCH_HISTORY_URI, in
 * a table whose schema is CREATE_TABLE_SQL. add first deletes older rows with the same text and
 * any rows past the newest MAX_ENTRIES, then inserts the text with the current time. As a result,
 * getAll, which sorts by time descending, lists the latest search first and each text once.
 * getAll, count, add and removeDuplicates catch every exception, send it to ErrorReporter tagged
 * with the source file and line, and return their default result; remove and clear let exceptions
 * through.
 */
package com.kk.union.kkyuwen.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;
import com.kk.union.provider.UnionProvider;

import java.util.ArrayList;

public class SearchHistory {

    private static final String COLUMN_ID = "_id";
    public static final String TABLE_NAME = "search_history";
    public static final String COLUMN_STRING = "search_string";
    public static final String COLUMN_TIME = "search_time";

    public static final String COLUMN_EXTRA_A = "search_a";
    public static final String COLUMN_EXTRA_B = "search_b";
    public static final String COLUMN_EXTRA_C = "search_c";
    public static final String COLUMN_EXTRA_D = "search_d";

    /**
     * The extra A to D columns are created, but this class never reads or writes them.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + "\"" + SearchHistory.TABLE_NAME + "\""
            + "( "
            + COLUMN_ID              + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_STRING          + " TEXT, "
            + COLUMN_TIME            + " INTEGER, "
            + COLUMN_EXTRA_A         + " TEXT, "
            + COLUMN_EXTRA_B         + " TEXT, "
            + COLUMN_EXTRA_C         + " TEXT, "
            + COLUMN_EXTRA_D         + " TEXT"
            + ")";


    /**
     * Rows past this many newest ones are deleted before each insert. With 25 stored rows and a
     * new text not among them, 5 rows are deleted and the insert brings the total to 21.
     */
    private static final int MAX_ENTRIES = 20;

    public static ArrayList<SearchRecord> getAll(Context context) {
        // This empty list is returned for a null or empty cursor and after any exception.
        ArrayList<SearchRecord> records = new ArrayList<SearchRecord>(0);
        Cursor cursor = null;

        String[] columns = {COLUMN_STRING, COLUMN_TIME};

        try {
            cursor = context.getContentResolver().query(UnionProvider.SEARCH_HISTORY_URI,
                    columns, null,
                    null, COLUMN_TIME + " DESC");

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Sized to the row count, since every row becomes one record.
                records = new ArrayList<SearchRecord>(cursor.getCount());

                // Column positions are looked up once. Only text and time were requested, so rank
                // stays 0.
                int textIndex = cursor.getColumnIndex(COLUMN_STRING);
                int timeIndex = cursor.getColumnIndex(COLUMN_TIME);

                do {
                    String text = cursor.getString(textIndex);
                    long time = cursor.getLong(timeIndex);
                    SearchRecord record = new SearchRecord();
                    record.text = text;
                    record.time = time;
                    records.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Element 0 of a fresh Throwable's trace is this method at this statement, so the
            // report tag reads as the file name, a colon and the line number.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String className = stackTraceElement.getFileName() + ":"
                    + stackTraceElement.getLineNumber();
            ErrorReporter.report(className, e.toString(),
                    "database_corruption3",
                    "error_report_provider_key");
        } finally {
            if (cursor != null) {
                // Closed in finally so the cursor is released after success, failure and early
                // exit alike.
                cursor.close();
            }
        }

        return records;
    }

    /**
     * Counts rows by fetching all columns and reading getCount; returns 0 when the query returns
     * null or fails.
     */
    public static int count(Context context) {
        int count = 0;
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(UnionProvider.SEARCH_HISTORY_URI, null, null,
                    null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String className = stackTraceElement.getFileName() + ":"
                    + stackTraceElement.getLineNumber();
            ErrorReporter.report(className, e.toString(),
                    "database_corruption3",
                    "error_report_provider_key");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    public static boolean add(Context context, String text) {
        boolean success = false;
        // Null or empty text returns false without touching the table.
        if (!TextUtils.isEmpty(text)) {
            try {
                ContentResolver resolver = context.getContentResolver();

                // Remove duplicated entries and entries beyond the limit.
                removeDuplicates(resolver, text);

                ContentValues values = new ContentValues();
                values.put(COLUMN_STRING, text);
                // Milliseconds since the epoch; every read orders by this column.
                values.put(COLUMN_TIME, System.currentTimeMillis());

                Uri newUri = resolver.insert(UnionProvider.SEARCH_HISTORY_URI, values);
                // Success means the provider returned a URI for the new row.
                if (newUri != null) {
                    success = true;
                }
            } catch (Exception e) {
                StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
                String className = stackTraceElement.getFileName() + ":"
                        + stackTraceElement.getLineNumber();
                ErrorReporter.report(className, e.toString(),
                        "database_corruption3",
                        "error_report_provider_key");

            }
        }
        return success;
    }

    public static void remove(Context context, String text) {
        ContentResolver resolver = context.getContentResolver();
        // Single quotes are doubled to form an SQL string literal, so it's becomes 'it''s'. Every
        // row with exactly that text is deleted.
        String oneEntry = COLUMN_STRING + "="
                + "'" + (text.contains("'")?text.replace("'", "''"):text) + "'";
        resolver.delete(UnionProvider.SEARCH_HISTORY_URI, oneEntry, null);
    }

    public static void clear(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // A null selection deletes every row.
        resolver.delete(UnionProvider.SEARCH_HISTORY_URI, null, null);
    }

    private static void removeDuplicates(ContentResolver resolver, String text) {
        Cursor cursor = null;
        String[] columns = {COLUMN_STRING};
        try {
            cursor = resolver.query(UnionProvider.SEARCH_HISTORY_URI,
                    columns, null,
                    null, COLUMN_TIME + " DESC");

            // Returning inside try still runs finally, which closes a non-null cursor.
            if (cursor == null) {
                return;
            }

            // Find out how many rows we have in the database
            int cnt = cursor.getCount();
            if (cnt == 0) {
                return;
            }

            ArrayList<String> removal = new ArrayList<String>();
            cursor.moveToFirst();
            int textIndex = cursor.getColumnIndex(COLUMN_STRING);
            // One-based count of the rows seen, newest first; the 21st row onward is past
            // MAX_ENTRIES.
            int index = 0;

            do {
                ++index;
                String text2 = cursor.getString(textIndex);

                // Entries are ordered from newest to oldest; an entry is
                // removed if it lies beyond MAX_ENTRIES or has the same
                // text as the new one.
                if (index > MAX_ENTRIES) {
                    removal.add(text2);
                } else if (text2.equals(text)) {
                    removal.add(text2);
                }
            } while (cursor.moveToNext());

            // Delete all the collected entries
            for (String text3 : removal) {
                // Texts are collected first and deleted after the scan. Each delete matches by
                // text, so it removes every row holding that text.
                if (text3.contains("'")) {
                    text3 = text3.replace("'", "''");
                }
                String where = COLUMN_STRING + "=" + "'" + text3 + "'";
                resolver.delete(UnionProvider.SEARCH_HISTORY_URI, where, null);
            }
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String className = stackTraceElement.getFileName() + ":"
                    + stackTraceElement.getLineNumber();
            ErrorReporter.report(className, e.toString(),
                    "database_corruption3",
                    "error_report_provider_key");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * getAll fills text and time; rank is never set in this class.
     */
    public static class SearchRecord {
        public String text;
        public long time;
        public int rank;
    }

}
