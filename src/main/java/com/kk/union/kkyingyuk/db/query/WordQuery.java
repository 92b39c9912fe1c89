/*
 * Reads rows of the word table into WordEntry objects, choosing columns with a bit mask of FLAG
 * constants. Each query method forces FLAG_ID into the mask, gets the column list from
 * buildColumns, builds a WHERE clause by splicing quoted text into the SQL, and passes every row
 * to readEntry, which reads only the columns in that list. Query errors are caught, sent to
 * ErrorReporter, and turn into an empty entry or list instead of an exception, and any cursor is
 * closed in finally. The methods work on a database the caller has already opened and never open
 * or close it.
 */
package com.kk.union.kkyingyuk.db.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WordQuery {
    /**
     * Bits are combined with | to pick columns; ALL_COLUMNS is -1, with every bit set, so it
     * selects all six columns buildColumns knows.
     */
    public static final long FLAG_ID = 0x01;
    public static final long FLAG_WORD = 0x02;
    public static final long FLAG_POS = 0x04;
    public static final long FLAG_EXPLAIN = 0x08;
    public static final long FLAG_EXAMPLE = 0x10;
    public static final long FLAG_DETAIL = 0x40;
    public static final long ALL_COLUMNS = -1;

    private static final String TABLE_NAME = "word";
    private static final String ID_COLUMN = "_id";
    private static final String WORD_COLUMN = "word";
    private static final String POS_COLUMN = "p";
    private static final String EXPLAIN_COLUMN = "e";
    private static final String EXAMPLE_COLUMN = "a";
    private static final String EXT_COLUMN = "ext";
    private static final String DETAIL_COLUMN = "detail";

    /**
     * readEntry fills the inherited id, word, pinyin and detail fields plus these two; fields
     * whose column was not requested keep their default values.
     */
    public static class WordEntry extends WordBase {
        public String explanation;
        public String example;
    }

    /**
     * Each single quote is doubled so the value stays inside the quoted literal, e.g. it's becomes
     * it''s, and then surrounding spaces are trimmed. word must not be null, because contains runs
     * before the try. Only the first matching row is read; with no match or an error the empty
     * entry made before the query is returned, never null.
     */
    static WordEntry queryByWord(SQLiteDatabase database, String word, long flags) {
        if (word.contains("'")) {
            word = word.replace("'", "''");
        }
        word = word.trim();
        // Forcing FLAG_ID means every row read by readEntry carries its id, whatever mask the
        // caller passed.
        flags |= FLAG_ID;
        final List<String> columns = buildColumns(flags);
        final String selector = WORD_COLUMN + "=" + "'" + word + "'";

        Cursor cursor = null;
        WordEntry entry = new WordEntry();
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selector, null,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                entry = readEntry(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            String clazz = stack.getFileName() + ":" + stack.getLineNumber();
            ErrorReporter.report(clazz, e.toString(), "error_report_db",
                    "error_db_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        if (entry.id > 0) {
        } else {
        }
        return entry;
    }

    /**
     * Reads every row with no selection; the list is sized to the row count and stays empty when
     * the table is empty or the query fails.
     */
    static List<WordEntry> queryAll(SQLiteDatabase database, long flags) {
        flags |= FLAG_ID;
        final List<String> columns = buildColumns(flags);

        Cursor cursor = null;
        List<WordEntry> entries = new ArrayList<WordEntry>(0);
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), null, null,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                entries = new ArrayList<WordEntry>(cursor.getCount());
                do {
                    entries.add(readEntry(columns, cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            String clazz = stack.getFileName() + ":" + stack.getLineNumber();
            ErrorReporter.report(clazz, e.toString(), "error_report_db",
                    "error_db_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return entries;
    }

    /**
     * Matches on the p column. A null pos skips escaping and is spliced in as the text null, so it
     * matches only rows whose p holds that four-letter string.
     */
    static List<WordEntry> queryByPos(SQLiteDatabase database, String pos, long flags) {
        if (pos != null && pos.contains("'")) {
            pos = pos.replace("'", "''");
        }
        flags |= FLAG_ID;
        final List<String> columns = buildColumns(flags);
        final String selector = POS_COLUMN + "=" + "'" + pos + "'";

        Cursor cursor = null;
        List<WordEntry> entries = new ArrayList<WordEntry>(0);
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selector, null,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                entries = new ArrayList<WordEntry>(cursor.getCount());
                do {
                    entries.add(readEntry(columns, cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            String clazz = stack.getFileName() + ":" + stack.getLineNumber();
            ErrorReporter.report(clazz, e.toString(), "error_report_db",
                    "error_db_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return entries;
    }

    /**
     * A null or empty list returns an empty list without touching the database. Results come in
     * database order with one entry per matching row, not per input word, so repeated words add no
     * entries and unknown words are simply absent.
     */
    static List<WordEntry> queryByWords(SQLiteDatabase database, List<String> words, long flags) {
        List<WordEntry> entries = new ArrayList<WordEntry>(0);
        if (null == words || words.size() == 0)
            return entries;
        flags |= FLAG_ID;
        final List<String> columns = buildColumns(flags);
        StringBuffer sb = new StringBuffer();

        int wordCount = words.size();
        for (int index = 0; index < wordCount; index++) {
            String word = words.get(index);
            if (word != null && word.contains("'")) {
                word = word.replace("'", "''");
            }

            sb.append(WORD_COLUMN);
            sb.append("='");
            sb.append(word);
            sb.append("' OR ");
        }
        // For ["a","b"] the buffer holds word='a' OR word='b' OR with a trailing space, and
        // dropping the last four characters removes the final " OR ".
        String selector = sb.substring(0, sb.length() - 4);// the last ' OR '

        flags |= FLAG_ID;

        Cursor cursor = null;

        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selector, null,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    entries.add(readEntry(columns, cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            String clazz = stack.getFileName() + ":" + stack.getLineNumber();
            // The database path is appended to the message so reports show which file the failing
            // query ran against.
            ErrorReporter.report(clazz, e.toString() + " database:" + database.getPath(), "error_report_db",
                    "error_db_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        return entries;
    }

    /**
     * Checking the requested list first means getColumnIndex is only asked for columns the cursor
     * was built with. Null text becomes an empty string so callers need no null checks, and the p
     * column is stored in the pinyin field.
     */
    private static WordEntry readEntry(List<String> columns, Cursor cursor) {
        final WordEntry entry = new WordEntry();
        if (columns.contains(ID_COLUMN)) {
            entry.id = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
        }
        if (columns.contains(WORD_COLUMN)) {
            entry.word = cursor.getString(cursor.getColumnIndex(WORD_COLUMN));
            if (entry.word == null) {
                entry.word = "";
            }
        }
        if (columns.contains(POS_COLUMN)) {
            entry.pinyin = cursor.getString(cursor.getColumnIndex(POS_COLUMN));
            if (entry.pinyin == null) {
                entry.pinyin = "";
            }
        }
        if (columns.contains(EXPLAIN_COLUMN)) {
            entry.explanation = cursor.getString(cursor.getColumnIndex(EXPLAIN_COLUMN));
            if (entry.explanation == null) {
                entry.explanation = "";
            }
        }
        if (columns.contains(EXAMPLE_COLUMN)) {
            entry.example = cursor.getString(cursor.getColumnIndex(EXAMPLE_COLUMN));
            if (entry.example == null) {
                entry.example = "";
            }
        }
        if (columns.contains(DETAIL_COLUMN)) {
            entry.detail = cursor.getString(cursor.getColumnIndex(DETAIL_COLUMN));
            if (entry.detail == null) {
                entry.detail = "";
            }
        }
        return entry;
    }

    /**
     * Column order is fixed as _id, word, p, e, a, detail whatever order the bits were set in.
     * Callers always add FLAG_ID, so at least _id is queried.
     */
    private static List<String> buildColumns(long flags) {
        final List<String> columns = new LinkedList<String>();
        if ((flags & FLAG_ID) != 0) {
            columns.add(ID_COLUMN);
        }
        if ((flags & FLAG_WORD) != 0) {
            columns.add(WORD_COLUMN);
        }
        if ((flags & FLAG_POS) != 0) {
            columns.add(POS_COLUMN);
        }
        if ((flags & FLAG_EXPLAIN) != 0) {
            columns.add(EXPLAIN_COLUMN);
        }
        if ((flags & FLAG_EXAMPLE) != 0) {
            columns.add(EXAMPLE_COLUMN);
        }
        if ((flags & FLAG_DETAIL) != 0) {
            columns.add(DETAIL_COLUMN);
        }
        return columns;
    }
}
