/*
 * Reads one row of the shuowen table by integer id from an opened SQLite database, filling only
 * the columns chosen by a FLAG_ bit mask. The mask becomes a projection list in columnsFor, and
 * readRecord reuses that list to decide which fields to read. The text column is read as a string,
 * and the annotation blob is decoded through BlobDecoder. Errors are reported and swallowed,
 * leaving an empty record.
 */
package com.kk.union.kkdict.shuowen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.BlobDecoder;

import java.util.LinkedList;
import java.util.List;

public class ShuowenDao {
    private static final String TABLE_NAME = "shuowen";
    private static final String ID_COLUMN = "_id";
    private static final String TEXT_COLUMN = "zi";
    private static final String ANNOTATION_COLUMN = "zhujie";

    public static class ShuowenRecord {
        public int rowId;
        public String text;
        public String annotation;
    }

    public static final long FLAG_ID = 0x1;
    public static final long FLAG_TEXT = 0x2;
    public static final long FLAG_ANNOTATION = 0x4;
    public static final long FLAG_ALL = 0xFFFF;

    /**
     * FLAG_ID is always merged in, so rowId is read for any mask. No matching row or an exception
     * leaves a new record with rowId 0 and null text and annotation.
     */
    static ShuowenRecord queryById(SQLiteDatabase db, int nId, long flags) {
        List<String> cols = columnsFor(FLAG_ID | flags);
        String where = ID_COLUMN + "=" + nId;

        ShuowenRecord record = new ShuowenRecord();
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
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), ex.toString(), "error_report_db1", "error_report_db1_key_shuowen");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return record;
    }



    private static ShuowenRecord readRecord(List<String> cols, Cursor cursor) {
        ShuowenRecord record = new ShuowenRecord();

        if (cols.contains(ID_COLUMN)) {
            record.rowId = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
        }

        if (cols.contains(TEXT_COLUMN)) {
            record.text = cursor.getString(cursor.getColumnIndex(TEXT_COLUMN));
            // A NULL text value becomes an empty string, so callers that requested the column need
            // no null check.
            if (record.text == null) {
                record.text = "";
            }
        }

        if (cols.contains(ANNOTATION_COLUMN)) {
            byte[] blob = cursor.getBlob(cursor.getColumnIndex(ANNOTATION_COLUMN));
            if (blob != null){
                // For example, a 37-byte blob is cut to 32 bytes; a 10-byte blob gives 0 and is
                // not decoded, so the annotation ends up empty.
                int length = blob.length / 16 * 16; // 截取为16的整数倍长度再解码
                if (length >= 16) {
                    record.annotation = BlobDecoder.decode(blob, length);
                }
            }
            // Covers a NULL blob, a blob shorter than 16 bytes, and a decoder result of null.
            if (record.annotation == null) {
                record.annotation = "";

            }
        }

        return record;
    }

    private static List<String> columnsFor(long flags) {
        List<String> result = new LinkedList<String>();

        if ((flags & FLAG_ID) != 0)
            result.add(ID_COLUMN);

        if ((flags & FLAG_TEXT) != 0)
            result.add(TEXT_COLUMN);

        if ((flags & FLAG_ANNOTATION) != 0)
            result.add(ANNOTATION_COLUMN);

        return result;
    }

}
