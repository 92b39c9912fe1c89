/*
 * Reads the author table of the author package, either in full or by exact name, always ordered by
 * _id. Both entry points go through query, which ORs in FLAG_ID, builds the projection with
 * buildColumns and fills one Poem per row, reading name and introduction only when their columns
 * were requested. A failure is reported and ends the read, and the rows gathered so far are
 * returned.
 */
package com.kk.union.kkpoem.query.detail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

/**
 * The zuozhe (author) table of poem_zuozhe.db. Columns are chosen with the FLAG_* bits.
 */
public class PoemTable {
    /**
     * Bits 1, 2 and 64 select _id, name and jieshao; query adds FLAG_ID whatever the caller
     * passes.
     */
    public static final long FLAG_ID = 1;
    public static final long FLAG_NAME = 1 << 1;
    public static final long FLAG_INTRODUCTION = 1 << 6;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_INTRODUCTION = "jieshao";

    private static final String TABLE_NAME = "zuozhe";

    public static class Poem {
        public int id;
        public String name;
        public String introduction;
    }

    static List<Poem> queryAll(SQLiteDatabase database, long flags) {
        return query(database, flags, null, null);
    }

    static Poem queryByName(SQLiteDatabase database, String name, long flags) {
        // The name must match exactly (= ?); when several rows share it the lowest _id wins
        // because of the ordering, and with no match an empty Poem (id 0, null strings) comes
        // back.
        List<Poem> list = query(database, flags, COLUMN_NAME + "=?", new String[] { name });
        return list.isEmpty() ? new Poem() : list.get(0);
    }

    private static List<Poem> query(SQLiteDatabase database, long flags, String selection, String[] args) {
        List<String> columns = buildColumns(flags | FLAG_ID);
        List<Poem> result = new LinkedList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selection, args, null, null,
                    COLUMN_ID + " ASC");
            // A new cursor starts before the first row, so moveToNext alone walks every row and
            // the loop body never runs for an empty result.
            while (cursor != null && cursor.moveToNext()) {
                Poem poem = new Poem();
                // _id is read without a column check, which relies on FLAG_ID having been ORed in
                // above.
                poem.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
                if (columns.contains(COLUMN_NAME)) {
                    poem.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                }
                if (columns.contains(COLUMN_INTRODUCTION)) {
                    poem.introduction = cursor.getString(cursor.getColumnIndex(COLUMN_INTRODUCTION));
                }
                result.add(poem);
            }
        } catch (Exception e) {
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static List<String> buildColumns(long flags) {
        List<String> columns = new LinkedList<>();
        if ((flags & FLAG_ID) != 0) {
            columns.add(COLUMN_ID);
        }
        if ((flags & FLAG_NAME) != 0) {
            columns.add(COLUMN_NAME);
        }
        if ((flags & FLAG_INTRODUCTION) != 0) {
            columns.add(COLUMN_INTRODUCTION);
        }
        return columns;
    }
}
