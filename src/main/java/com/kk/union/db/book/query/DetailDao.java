/*
 * Turns a flag mask into a column list, queries the detail table with the given selection ordered
 * by _id, and copies only the selected columns into DetailInfo objects. Errors are reported, not
 * thrown, and leave the rows read before them.
 */
package com.kk.union.db.book.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * The "detail" table of a book package: a lesson detail page. Columns are chosen with the FLAG_* bits; _id is always read.
 */
public class DetailDao {

    private static final String TABLE_NAME = "detail";

    /**
     * Bit i of the mask selects COLUMNS[i]; FLAG_ID changes nothing because index 0 is always
     * taken.
     */
    public static final long FLAG_ID = 1;
    public static final long FLAG_KEWENID = 1 << 1;
    public static final long FLAG_TITLE = 1 << 2;
    public static final long FLAG_CONTENT = 1 << 3;

    private static final String[] COLUMNS = { "_id", "kewen_id", "title", "content" };

    public static class DetailInfo {
        public int id;
        public int kewenId;
        public String title;
        public String content;
    }

    /** the detail of that id; an empty one (id 0) when there is none */
    static DetailInfo queryDetail(SQLiteDatabase db, int id, long flags) {
        List<DetailInfo> list = query(db, flags, "_id=?", new String[] { String.valueOf(id) });
        // Only the first row is used should more than one match.
        return list.isEmpty() ? new DetailInfo() : list.get(0);
    }

    private static List<DetailInfo> query(SQLiteDatabase db, long flags, String selection, String[] args) {
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            // For example FLAG_TITLE | FLAG_CONTENT is 12, bits 2 and 3, giving _id, title and
            // content.
            if (i == 0 || (flags & (1L << i)) != 0) {
                columns.add(COLUMNS[i]);
            }
        }
        List<DetailInfo> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, args, null, null, "_id ASC");
            // A null cursor simply ends with an empty list.
            while (cursor != null && cursor.moveToNext()) {
                DetailInfo item = new DetailInfo();
                item.id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Fields of unselected columns keep their defaults, 0 or null, so callers must
                // request every column they read.
                if (columns.contains("kewen_id")) {
                    item.kewenId = cursor.getInt(cursor.getColumnIndex("kewen_id"));
                }
                if (columns.contains("title")) {
                    item.title = cursor.getString(cursor.getColumnIndex("title"));
                }
                if (columns.contains("content")) {
                    item.content = cursor.getString(cursor.getColumnIndex("content"));
                }
                list.add(item);
            }
        } catch (Exception e) {
            // Frame 0 of a new Throwable is this method, so the report names this file and line.
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
