/*
 * Maps each page row of a package database to a BookPage in one cursor pass; on any failure the
 * error is reported and the pages read so far are returned, possibly none.
 */
package com.kk.union.database.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * The page list of a picture-book package: every row of picture_page without its picture, in
 * reading order. The caller's flags are not used: every column is read.
 */
public class PictureRecords {

    private static final String TABLE_NAME = "picture_page";

    static List<BookPage> query(SQLiteDatabase database, long flags) {
        List<BookPage> pages = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, new String[]{"_id", "book_id", "sequence"},
                    null, null, null, null, "sequence ASC");
            while (cursor.moveToNext()) {
                BookPage page = new BookPage();
                // Read by position, so indices 0 to 2 must stay in the order of the projection
                // above.
                page.id = cursor.getInt(0);
                page.bookId = cursor.getInt(1);
                page.sequence = cursor.getInt(2);
                pages.add(page);
            }
        } catch (Exception e) {
            // The report carries the database path and its own event names; the method still
            // returns rather than throwing.
            StackTraceElement callStack = new Throwable().getStackTrace()[0];
            ErrorReporter.reportEvent(callStack.getFileName() + ":" + callStack.getLineNumber(),
                    e.toString() + " database:" + database.getPath(), "error_report_db", "error_db_key_book");
        } finally {
            // cursor stays null when query itself throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return pages;
    }

    public static class BookPage {
        public int id;
        public int bookId;
        public int sequence;
    }
}
