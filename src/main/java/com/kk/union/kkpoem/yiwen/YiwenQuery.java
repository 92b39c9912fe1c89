/*
 * Reads one row of the yiwen table by poem id and decodes its content blob into a string. A bit
 * mask chooses the columns, and query always adds FLAG_ID. A missing row or any exception gives
 * back an empty record with id 0 and null content; exceptions are also reported.
 */
package com.kk.union.kkpoem.yiwen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.BlobDecoder;

import java.util.LinkedList;
import java.util.List;

public class YiwenQuery {
    /**
     * Column-selection bits; FLAG_ALL sets bits 0 to 15 and so covers both.
     */
    public static final long FLAG_ID = 1<<0;
    public static final long FLAG_CONTENT = 1<<1;

    public static final long FLAG_ALL = 0xFFFFL;

    /**"_id"*/
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_CONTENT = "yiwen";

    private static final String TABLE_NAME = "yiwen";


    protected static YiwenRecord query(SQLiteDatabase database, int poemId, long columnFlags) {
        List<String> columns = buildColumns(columnFlags | FLAG_ID);
        // The id is an int, so it is concatenated straight into the selection rather than bound as
        // an argument.
        String select = COLUMN_ID + "=" + poemId;
        YiwenRecord rs = new YiwenRecord();

        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]),
                    select, null, null, null, null);

            // Only the first matching row is read; with no match, rs stays the empty record.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                rs = readRecord(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rs;
    }


    private static YiwenRecord readRecord(List<String> columns, Cursor cursor) {
        YiwenRecord record = new YiwenRecord();

        // Because query always adds FLAG_ID, this branch always runs.
        if (columns.contains(COLUMN_ID)) {
            int idPos = cursor.getColumnIndex(COLUMN_ID);
            record.id = cursor.getInt(idPos);
        }

        if (columns.contains(COLUMN_CONTENT)) {
            int contentPos = cursor.getColumnIndex(COLUMN_CONTENT);
            byte[] data = cursor.getBlob(contentPos);
            if (data != null) {
                // only whole 16-byte blocks are decoded
                int len = data.length/16*16;
                // For example, a 40-byte blob gives len 32, so its last 8 bytes are dropped; a
                // blob under 16 bytes decodes nothing.
                if(len>=16){
                    record.content = BlobDecoder.decode(data, len);
                }
            }
            // Whenever the content column is requested, content is non-null after this, and empty
            // for a null, short or undecoded blob.
            if (record.content == null) {
            	record.content = "";
            }
        }
        return record;
    }

    /**
     * Builds the projection in bit order, id first and then content; any other set bits are
     * ignored.
     */
    private static List<String> buildColumns( long columnFlags) {
        List<String> list = new LinkedList<String>();

        if ((columnFlags & FLAG_ID) != 0)  {
            list.add(COLUMN_ID);
        }
        if ((columnFlags & FLAG_CONTENT) != 0)  {
            list.add(COLUMN_CONTENT);
        }

        return list;
    }

    /**
     * Plain holder; content stays null when the content column was not requested or nothing
     * matched.
     */
    public static class YiwenRecord {
        public int id;
        public String content;
    }
}
