/*
 * Same flag-driven pattern as the other book-package tables. Both public lookups build a selection
 * on kewen_id and share one query, which projects the chosen columns, orders by _id and fills
 * ExplainItem objects. A failure is reported and the items read so far are returned.
 */
package com.kk.union.db.book.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * The "explain" table of a book package: the explanation cards (knowledge points) of a lesson, each with a title and its text. Columns are chosen with the FLAG_* bits; _id is always read.
 */
public class ExplainInfoTable {

    private static final String TABLE_NAME = "explain";

    /**
     * Bit i selects COLUMNS[i]; FLAG_ID has no effect since _id is always read.
     */
    public static final long FLAG_ID = 1;
    public static final long FLAG_KEWENID = 1 << 1;
    public static final long FLAG_TITLE = 1 << 2;
    public static final long FLAG_CONTENT = 1 << 3;

    private static final String[] COLUMNS = { "_id", "kewen_id", "title", "content" };

    public static class ExplainItem {
        public int id;
        public int kewenId;
        public String title;
        public String content;
    }

    /** the explanations of lesson kewenId */
    static List<ExplainItem> queryExplain(SQLiteDatabase db, int kewenId, long flags) {
        // All matching cards in _id order; no match or a failure gives an empty list.
        return query(db, flags, "kewen_id=?", new String[] { String.valueOf(kewenId) });
    }

    /** the explanations of the lessons from kewenFrom to kewenTo */
    static List<ExplainItem> queryExplainRange(SQLiteDatabase db, int kewenFrom, int kewenTo, long flags) {
        // BETWEEN includes both ends: 3 to 5 returns the cards of lessons 3, 4 and 5, while a from
        // larger than to returns none.
        return query(db, flags, "kewen_id BETWEEN ? AND ?", new String[] { String.valueOf(kewenFrom), String.valueOf(kewenTo) });
    }

    private static List<ExplainItem> query(SQLiteDatabase db, long flags, String selection, String[] args) {
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            // For example FLAG_KEWENID | FLAG_TITLE, which is 6, picks _id, kewen_id and title.
            if (i == 0 || (flags & (1L << i)) != 0) {
                columns.add(COLUMNS[i]);
            }
        }
        List<ExplainItem> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, args, null, null, "_id ASC");
            while (cursor != null && cursor.moveToNext()) {
                ExplainItem item = new ExplainItem();
                item.id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Unselected columns leave 0 or null in the item.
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
            // The report names this file and the line of the new Throwable, frame 0 being this
            // method.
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
