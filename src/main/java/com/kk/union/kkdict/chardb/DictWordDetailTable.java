package com.kk.union.kkdict.chardb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.BlobDecoder;

/**
 * A character's notes in the zi_detail table of kkunion_zi.db: the note (zhujie) and the writing
 * note (wys), both encoded blobs.
 */
public class DictWordDetailTable {
    private static final String TABLE_NAME = "zi_detail";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ZHUJIE = "zhujie";
    private static final String COLUMN_WYS = "wys";

    public static class ZhujieWysInfo {
        public String zhujie;
        public String wys;
    }

    /**
     * id is the character's code point. No row, or a failed query, gives an info with null texts.
     */
    static ZhujieWysInfo queryDetail(SQLiteDatabase database, int id, long flags) {
        ZhujieWysInfo info = new ZhujieWysInfo();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, new String[]{COLUMN_ZHUJIE, COLUMN_WYS},
                    COLUMN_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                info.zhujie = decode(cursor.getBlob(cursor.getColumnIndex(COLUMN_ZHUJIE)));
                info.wys = decode(cursor.getBlob(cursor.getColumnIndex(COLUMN_WYS)));
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString(),
                    "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    private static String decode(byte[] data) {
        if (data == null || data.length < 16) {
            return null;
        }
        return BlobDecoder.decode(data, data.length / 16 * 16);
    }
}
