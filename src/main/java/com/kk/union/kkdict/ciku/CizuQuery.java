/*
 * Reads one row of the cizu table into a Word2, fetching only the columns selected by a bit mask
 * of FLAG_ constants. queryById and queryByCi build the column list with columnsFor, run the
 * query, and hand the cursor to readRecord. readRecord fills only the requested fields and
 * normalises their text and blob values. A missing row, or any query exception, yields a Word2
 * with default field values, and an exception is also sent to ErrorReporter. The cursor is closed
 * on every path.
 */
package com.kk.union.kkdict.ciku;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.BlobDecoder;

import java.util.LinkedList;
import java.util.List;

public class CizuQuery {

    public static final long FLAG_ID = 0x0000000000000001;
    public static final long FLAG_CI = 0x0000000000000002;
    public static final long FLAG_TYPE = 0x0000000000000004;
    public static final long FLAG_CIPIN = 0x0000000000000008;
    public static final long FLAG_PY = 0x0000000000000010;
    public static final long FLAG_PINYIN = 0x0000000000000020;
    public static final long FLAG_TONGYICI = 0x0000000000000040;
    public static final long FLAG_FANYICI = 0x0000000000000080;
    public static final long FLAG_ZHUJIE = 0x0000000000000100;
    /**
     * Every bit is set, so columnsFor includes all nine columns.
     */
    public static final long FLAG_ALL = 0xFFFFFFFFFFFFFFFFL;

    private static final String TABLE_NAME = "cizu";
    private static final String COL_ID = "_id";
    private static final String COL_CI = "ci";
    private static final String COL_TYPE = "type"; // int
    private static final String COL_CIPIN = "cipin"; // int
    private static final String COL_PY = "py"; // text
    private static final String COL_PINYIN = "pinyin"; // text
    private static final String COL_TONGYICI = "tongyici"; // text
    private static final String COL_FANYICI = "fanyici"; // text
    private static final String COL_ZHUJIE = "zhujie"; // blob

    public static final int QUERY_MODE_1 = 1;
    public static final int QUERY_MODE_2 = 2;
    public static final int QUERY_MODE_3 = 3;

    static Word2 queryById(SQLiteDatabase database, int id, long flags) {
        // The id column is always fetched, whatever the caller's mask; for example FLAG_ZHUJIE
        // becomes 0x101, giving the columns _id and zhujie.
        flags |= FLAG_ID;
        List<String> columns = columnsFor(flags);
        String selection = COL_ID + "=" + id;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Word2 word = new Word2();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selection, selectionArgs, groupBy, having, orderBy);
            // Only the first matching row is read; with no match, the default Word2 created above
            // is returned with null strings and zero numbers.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                word = readRecord(columns, cursor);
            }
        } catch (Exception e) {
            // Index 0 is this method's own frame, so the report carries this file name and line.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(),
                    "" + e.toString(), "error_report_db1", "error_report_db1_key_ciku");
        } finally {
            if (cursor != null) cursor.close();
        }

        return word;
    }

    static Word2 queryByCi(SQLiteDatabase database, String ci, long flags) {
        // The ci column is always added, so the result carries the looked-up word.
        flags |= FLAG_CI;
        List<String> columns = columnsFor(flags);
        String selection = COL_CI + "=?";
        // The word is bound as a selection argument; String.valueOf turns a null ci into the text
        // "null".
        String[] selectionArgs = {String.valueOf(ci)};
        String groupBy = null;
        String having = null;
        String orderBy = null;

        Word2 word = new Word2();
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
                    "" + e.toString(), "error_report_db1", "error_report_db1_key_ciku");
        } finally {
            if (cursor != null) cursor.close();
        }

        return word;
    }

    /**
     * Holds one row; fields whose columns were not requested keep Java defaults, 0 or null.
     */
    public static class Word2 {
        public int id;
        public String ci;
        public int type;
        public int cipin;
        public String py;
        public String pinyin;
        public String tongyici;
        public String fanyici;
        public String zhujie;
    }

    /**
     * Columns are located by name, so the order in the list does not matter; each field is set
     * only if its column was requested.
     */
    private static Word2 readRecord(List<String> columns, Cursor cursor) {
        Word2 word = new Word2();
        if (columns.contains(COL_ID)) {
            word.id = cursor.getInt(cursor.getColumnIndex(COL_ID));
        }
        if (columns.contains(COL_CI)) {
            word.ci = cursor.getString(cursor.getColumnIndex(COL_CI));
            if (word.ci == null) word.ci = "";
        }
        if (columns.contains(COL_TYPE)) {
            word.type = cursor.getInt(cursor.getColumnIndex(COL_TYPE));
        }
        if (columns.contains(COL_CIPIN)) {
            word.cipin = cursor.getInt(cursor.getColumnIndex(COL_CIPIN));
        }
        if (columns.contains(COL_PY)) {
            word.py = cursor.getString(cursor.getColumnIndex(COL_PY));
            // Values of two characters or fewer become empty, and longer ones lose their first and
            // last character, so a five-character value keeps its middle three. The same rule
            // applies to pinyin, tongyici and fanyici below.
            if (TextUtils.isEmpty(word.py) || word.py.length() <= 2) {
                word.py = "";
            } else {
                word.py = word.py.substring(1, word.py.length() - 1);
            }
        }
        if (columns.contains(COL_PINYIN)) {
            word.pinyin = cursor.getString(cursor.getColumnIndex(COL_PINYIN));
            if (TextUtils.isEmpty(word.pinyin) || word.pinyin.length() <= 2) {
                word.pinyin = "";
            } else {
                word.pinyin = word.pinyin.substring(1, word.pinyin.length() - 1);
            }
        }
        if (columns.contains(COL_TONGYICI)) {
            word.tongyici = cursor.getString(cursor.getColumnIndex(COL_TONGYICI));
            if (TextUtils.isEmpty(word.tongyici) || word.tongyici.length() <= 2) {
                word.tongyici = "";
            } else {
                word.tongyici = word.tongyici.substring(1, word.tongyici.length() - 1);
            }
        }
        if (columns.contains(COL_FANYICI)) {
            word.fanyici = cursor.getString(cursor.getColumnIndex(COL_FANYICI));
            if (TextUtils.isEmpty(word.fanyici) || word.fanyici.length() <= 2) {
                word.fanyici = "";
            } else {
                word.fanyici = word.fanyici.substring(1, word.fanyici.length() - 1);
            }
        }
        if (columns.contains(COL_ZHUJIE)) {
            byte[] bytes = cursor.getBlob(cursor.getColumnIndex(COL_ZHUJIE));
            if (bytes != null) {
                // The length is rounded down to a multiple of 16 before decoding; for example 37
                // bytes gives 32 and the last 5 bytes are ignored, while a blob under 16 bytes is
                // not decoded.
                int rebuildCount = bytes.length / 16 * 16;
                if (rebuildCount >= 16) {
                    word.zhujie = BlobDecoder.decode(bytes, rebuildCount);
                }
            }
            // A null blob, one shorter than 16 bytes, or a null decode result leaves an empty
            // string.
            if (word.zhujie == null) word.zhujie = "";
        }
        return word;
    }

    /**
     * Each flag is tested in turn, so the list always follows this fixed column order, and set
     * bits with no matching flag are ignored.
     */
    private static List<String> columnsFor(long flags) {
        List<String> columns = new LinkedList<>();
        if ((flags & FLAG_ID) != 0) columns.add(COL_ID);
        if ((flags & FLAG_CI) != 0) columns.add(COL_CI);
        if ((flags & FLAG_TYPE) != 0) columns.add(COL_TYPE);
        if ((flags & FLAG_CIPIN) != 0) columns.add(COL_CIPIN);
        if ((flags & FLAG_PY) != 0) columns.add(COL_PY);
        if ((flags & FLAG_PINYIN) != 0) columns.add(COL_PINYIN);
        if ((flags & FLAG_TONGYICI) != 0) columns.add(COL_TONGYICI);
        if ((flags & FLAG_FANYICI) != 0) columns.add(COL_FANYICI);
        if ((flags & FLAG_ZHUJIE) != 0) columns.add(COL_ZHUJIE);
        return columns;
    }
}
