/*
 * Looks notes up by type, by id or by both through one shared query, which projects the
 * flag-selected columns, orders by _id and copies them into NoteInfo objects. Single-note lookups
 * fall back to an empty note with id 0. Any failure is reported and returns what was read before
 * it.
 */
package com.kk.union.db.book.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * The "note" table of a book package: notes of a type (e.g. the knowledge cards of a lesson). Columns are chosen with the FLAG_* bits; _id is always read.
 */
public class NoteDao {

    private static final String TABLE_NAME = "note";

    /**
     * Bit i selects COLUMNS[i]; FLAG_ID does nothing extra, as _id is always read.
     */
    public static final long FLAG_ID = 1;
    public static final long FLAG_TYPE = 1 << 1;
    public static final long FLAG_TITLE = 1 << 2;
    public static final long FLAG_CONTENT = 1 << 3;

    private static final String[] COLUMNS = { "_id", "type", "title", "content" };

    public static class NoteInfo {
        public int id;
        public int type;
        public String title;
        public String content;
    }

    /** the note of that type and id; an empty note (id 0) when there is none */
    static NoteInfo queryNote(SQLiteDatabase db, int type, int id, long flags) {
        // Both conditions must hold: a note whose id exists under another type gives the empty
        // note.
        List<NoteInfo> list = query(db, flags, "type=? AND _id=?", new String[] { String.valueOf(type), String.valueOf(id) });
        return list.isEmpty() ? new NoteInfo() : list.get(0);
    }

    static List<NoteInfo> queryNoteList(SQLiteDatabase db, int type, long flags) {
        // Every note of that type in ascending _id; empty when none match or the query fails.
        return query(db, flags, "type=?", new String[] { String.valueOf(type) });
    }

    /**
     * Unlike queryNote the type is not checked, so the result can be of any type; without
     * FLAG_TYPE its type field stays 0.
     */
    static NoteInfo queryNoteById(SQLiteDatabase db, int id, long flags) {
        List<NoteInfo> list = query(db, flags, "_id=?", new String[] { String.valueOf(id) });
        return list.isEmpty() ? new NoteInfo() : list.get(0);
    }

    private static List<NoteInfo> query(SQLiteDatabase db, long flags, String selection, String[] args) {
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            // For example FLAG_TYPE | FLAG_TITLE is 6, selecting _id, type and title.
            if (i == 0 || (flags & (1L << i)) != 0) {
                columns.add(COLUMNS[i]);
            }
        }
        List<NoteInfo> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, args, null, null, "_id ASC");
            while (cursor != null && cursor.moveToNext()) {
                NoteInfo item = new NoteInfo();
                item.id = cursor.getInt(cursor.getColumnIndex("_id"));
                // Unselected columns keep 0 or null in the note.
                if (columns.contains("type")) {
                    item.type = cursor.getInt(cursor.getColumnIndex("type"));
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
            // The report names this file and the line of the new Throwable.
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
