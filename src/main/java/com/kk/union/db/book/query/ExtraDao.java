/*
 * Reads extra-reading items of one kind. The flag mask becomes a column list, one query per call
 * filters on kind and orders by _id, and only the selected columns are copied into ExtraItem
 * objects. Failures are reported and end the read with the items gathered so far.
 */
package com.kk.union.db.book.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * The "extra" table of a book package: extra reading of a kind. Columns are chosen with the FLAG_* bits; _id is always read.
 */
public class ExtraDao {

    private static final String TABLE_NAME = "extra";

    /**
     * Bit i selects COLUMNS[i]; FLAG_ID is redundant because _id is always read.
     */
    public static final long FLAG_ID = 1;
    public static final long FLAG_KIND = 1 << 1;
    public static final long FLAG_TITLE = 1 << 2;
    public static final long FLAG_CONTENT = 1 << 3;

    private static final String[] COLUMNS = { "_id", "kind", "title", "content" };

    public static class ExtraItem {
        public int id;
        public int kind;
        public String title;
        public String content;
    }

    /**
     * All items of that kind in ascending _id; an empty list when none match or the query fails.
     */
    static List<ExtraItem> queryExtraList(SQLiteDatabase db, int kind, long flags) {
        return query(db, flags, "kind=?", new String[] { String.valueOf(kind) });
    }

    /** the first item of that kind; an empty item (id 0) when there is none */
    static ExtraItem queryExtra(SQLiteDatabase db, int kind, long flags) {
        List<ExtraItem> list = queryExtraList(db, kind, flags);
        // Because rows come in _id order, the first item is the one with the lowest _id.
        return list.isEmpty() ? new ExtraItem() : list.get(0);
    }

    private static List<ExtraItem> query(SQLiteDatabase db, long flags, String selection, String[] args) {
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            // For example FLAG_KIND | FLAG_CONTENT, which is 10, projects _id, kind and content.
            if (i == 0 || (flags & (1L << i)) != 0) {
                columns.add(COLUMNS[i]);
            }
        }
        List<ExtraItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, args, null, null, "_id ASC");
            while (cursor != null && cursor.moveToNext()) {
                ExtraItem item = new ExtraItem();
                item.id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Checked by name so that an unselected column leaves 0 or null instead of being
                // looked up in a cursor that lacks it.
                if (columns.contains("kind")) {
                    item.kind = cursor.getInt(cursor.getColumnIndex("kind"));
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
            // Frame 0 of the new Throwable is this method, so the report points at this file and
            // line.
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
