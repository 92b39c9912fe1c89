/*
 * Fetches one row of the cizu table in the full database as a FullWord, limited to the id, ci and
 * zhujie columns chosen by a flag mask. Both lookups build the column list with columnsFor, read
 * at most the first matching row through readRecord, and close the cursor on every path. No match,
 * or a query exception that is sent to ErrorReporter, returns a FullWord with default values.
 */
package com.kk.union.kkdict.cikufull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.BlobDecoder;

import java.util.LinkedList;
import java.util.List;

public class FullCizuQuery {

    public static final long FLAG_ID = 0x0000000000000001;
    public static final long FLAG_CI = 0x0000000000000002;
    /**
     * These bit values differ from CizuQuery's flags, where 0x4 selects type, so masks built for
     * that class do not carry over.
     */
    public static final long FLAG_ZHUJIE = 0x0000000000000004;
    /**
     * All bits are set, selecting all three columns.
     */
    public static final long FLAG_ALL = 0xFFFFFFFFFFFFFFFFL;

    private static final String TABLE_NAME = "cizu";
    private static final String COL_ID = "_id";
    private static final String COL_CI = "ci";
    private static final String COL_ZHUJIE = "zhujie"; // blob

    static FullWord queryById(SQLiteDatabase database, int id, long fields) {
        // The id column is always fetched; for example a mask of FLAG_ZHUJIE becomes 0x5, giving
        // _id and zhujie.
        fields |= FLAG_ID;
        List<String> columns = columnsFor(fields);
        String selection = COL_ID + "=" + id;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        FullWord word = new FullWord();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selection, selectionArgs, groupBy, having, orderBy);
            // With no matching row, the FullWord created above is returned with id 0 and null
            // strings.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                word = readRecord(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(),
                    "" + e.toString(), "error_report_db1", "error_report_db1_key_ciku_full");
        } finally {
            if (cursor != null) cursor.close();
        }

        return word;
    }

    static FullWord queryByCi(SQLiteDatabase database, String ci, long fields) {
        fields |= FLAG_CI;
        List<String> columns = columnsFor(fields);
        String selection = COL_CI + "=?";
        // A null ci becomes the text "null" through String.valueOf.
        String[] selectionArgs = {String.valueOf(ci)};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        FullWord word = new FullWord();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selection, selectionArgs, groupBy, having, orderBy);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                word = readRecord(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(),
                    "" + e.toString(), "error_report_db1", "error_report_db1_key_ciku_full");
        } finally {
            if (cursor != null) cursor.close();
        }

        return word;
    }

    public static class FullWord {
        public int id;
        public String ci;
        public String zhujie;
    }

    /**
     * Each field is set only if its column was requested; a null ci becomes an empty string.
     */
    private static FullWord readRecord(List<String> columns, Cursor cursor) {
        FullWord word = new FullWord();
        if (columns.contains(COL_ID)) {
            word.id = cursor.getInt(cursor.getColumnIndex(COL_ID));
        }
        if (columns.contains(COL_CI)) {
            word.ci = cursor.getString(cursor.getColumnIndex(COL_CI));
            if (word.ci == null) word.ci = "";
        }
        if (columns.contains(COL_ZHUJIE)) {
            byte[] bytes = cursor.getBlob(cursor.getColumnIndex(COL_ZHUJIE));
            if (bytes != null) {
                // Only whole 16-byte blocks are decoded; a 40-byte blob passes 32, and a blob
                // under 16 bytes stays undecoded and ends as an empty string.
                int rebuildCount = bytes.length / 16 * 16;
                if (rebuildCount >= 16) {
                    word.zhujie = BlobDecoder.decode(bytes, rebuildCount);
                }
            }
            if (word.zhujie == null) word.zhujie = "";
        }
        return word;
    }

    /**
     * Any other set bits, as in FLAG_ALL, are ignored.
     */
    private static List<String> columnsFor(long flags) {
        List<String> columns = new LinkedList<>();
        if ((flags & FLAG_ID) != 0) columns.add(COL_ID);
        if ((flags & FLAG_CI) != 0) columns.add(COL_CI);
        if ((flags & FLAG_ZHUJIE) != 0) columns.add(COL_ZHUJIE);
        return columns;
    }
}
