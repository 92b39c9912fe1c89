/*
 * Looks up one row of the cizu table, either by _id or by exact word text, and returns it as a
 * WordEntry with only the requested columns filled. buildColumns turns the flags into a column
 * list, the query runs, and readEntry reads the first matching row. For the py, pinyin, tongyici
 * and fanyici values, readEntry drops the first and last characters. Exceptions are reported and
 * never propagate, so both lookups always return a non-null WordEntry.
 */
package com.kk.union.db.dictionary;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

public class DictionaryQuery {
    public static final int SEARCH_BY_ID = 1;
    public static final int SEARCH_BY_WORD = 1 << 1;
    /**
     * SEARCH_ALL_TYPES evaluates to 3, the OR of the two search bits.
     */
    public static final int SEARCH_ALL_TYPES = SEARCH_BY_ID | SEARCH_BY_WORD;

    public static final long FLAG_ID = 1;
    public static final long FLAG_WORD = 1 << 1;
    public static final long FLAG_TYPE = 1 << 2;
    public static final long FLAG_FREQUENCY = 1 << 3;
    public static final long FLAG_PY = 1 << 4;
    public static final long FLAG_PINYIN = 1 << 5;
    public static final long FLAG_TONGYICI = 1 << 6;
    public static final long FLAG_FANYICI = 1 << 7;
    /**
     * -1 has all 64 bits set, so every column test in buildColumns passes.
     */
    public static final long FLAG_ALL = -1;

    private static final String TABLE_NAME = "cizu";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_WORD = "ci"; // 单词
    private static final String COLUMN_TYPE = "type"; // 类型
    private static final String COLUMN_FREQUENCY = "cipin"; // 词频
    private static final String COLUMN_PY = "py";
    private static final String COLUMN_PINYIN = "pinyin"; // 拼音
    private static final String COLUMN_TONGYICI = "tongyici"; // 同义词
    private static final String COLUMN_FANYICI = "fanyici"; // 反义词

    /**
     * Forces FLAG_ID so that a found row carries its id. When no row matches or the query throws,
     * the result is a default WordEntry whose id is 0, not the requested id.
     */
    static WordEntry queryById(SQLiteDatabase database, int id, long flags) {
        flags |= FLAG_ID;
        List<String> columns = buildColumns(flags);
        String selection = COLUMN_ID + "=" + id;

        WordEntry word = new WordEntry();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selection, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                word = readEntry(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement callStack = new Throwable().getStackTrace()[0];
            ErrorReporter.report(callStack.getFileName() + ":" + callStack.getLineNumber(),
                    e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return word;
    }

    /**
     * Forces FLAG_WORD and presets the word, so a miss still returns an entry carrying the
     * searched text. A hit replaces that entry entirely with the row read by readEntry.
     */
    static WordEntry queryByWord(SQLiteDatabase database, String word, long flags) {
        flags |= FLAG_WORD;
        List<String> columns = buildColumns(flags);
        String selection = COLUMN_WORD + "=?";

        WordEntry wordEntry = new WordEntry();
        wordEntry.word = word;
        Cursor cursor = null;
        try {
            // The word is bound through the ? placeholder rather than spliced into SQL.
            // String.valueOf turns a null word into the literal text "null".
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selection,
                    new String[]{String.valueOf(word)}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                wordEntry = readEntry(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement callStack = new Throwable().getStackTrace()[0];
            ErrorReporter.report(callStack.getFileName() + ":" + callStack.getLineNumber(),
                    e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return wordEntry;
    }

    private static WordEntry readEntry(List<String> columns, Cursor cursor) {
        WordEntry word = new WordEntry();
        if (columns.contains(COLUMN_ID)) {
            word.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        }
        if (columns.contains(COLUMN_WORD)) {
            word.word = cursor.getString(cursor.getColumnIndex(COLUMN_WORD));
            // A requested word column never stays null; SQL NULL becomes an empty string.
            if (word.word == null) {
                word.word = "";
            }
        }
        if (columns.contains(COLUMN_TYPE)) {
            word.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
        }
        if (columns.contains(COLUMN_FREQUENCY)) {
            word.frequency = cursor.getInt(cursor.getColumnIndex(COLUMN_FREQUENCY));
        }
        if (columns.contains(COLUMN_PY)) {
            word.py = cursor.getString(cursor.getColumnIndex(COLUMN_PY));
            // The first and last characters are dropped. A stored value of length 5 keeps its
            // middle 3 characters. Null values, and values of 2 characters or fewer, become "".
            if (TextUtils.isEmpty(word.py) || word.py.length() <= 2) {
                word.py = "";
            } else {
                word.py = word.py.substring(1, word.py.length() - 1);
            }
        }
        if (columns.contains(COLUMN_PINYIN)) {
            word.pinyin = cursor.getString(cursor.getColumnIndex(COLUMN_PINYIN));
            if (TextUtils.isEmpty(word.pinyin) || word.pinyin.length() <= 2) {
                word.pinyin = "";
            } else {
                word.pinyin = word.pinyin.substring(1, word.pinyin.length() - 1);
            }
        }
        if (columns.contains(COLUMN_TONGYICI)) {
            word.tongyici = cursor.getString(cursor.getColumnIndex(COLUMN_TONGYICI));
            if (TextUtils.isEmpty(word.tongyici) || word.tongyici.length() <= 2) {
                word.tongyici = "";
            } else {
                word.tongyici = word.tongyici.substring(1, word.tongyici.length() - 1);
            }
        }
        if (columns.contains(COLUMN_FANYICI)) {
            word.fanyici = cursor.getString(cursor.getColumnIndex(COLUMN_FANYICI));
            if (TextUtils.isEmpty(word.fanyici) || word.fanyici.length() <= 2) {
                word.fanyici = "";
            } else {
                word.fanyici = word.fanyici.substring(1, word.fanyici.length() - 1);
            }
        }
        return word;
    }

    /**
     * Columns are listed in the fixed order _id, ci, type, cipin, py, pinyin, tongyici, fanyici,
     * whichever bits are set.
     */
    private static List<String> buildColumns(long flags) {
        List<String> columns = new LinkedList<>();
        if ((flags & FLAG_ID) != 0) {
            columns.add(COLUMN_ID);
        }
        if ((flags & FLAG_WORD) != 0) {
            columns.add(COLUMN_WORD);
        }
        if ((flags & FLAG_TYPE) != 0) {
            columns.add(COLUMN_TYPE);
        }
        if ((flags & FLAG_FREQUENCY) != 0) {
            columns.add(COLUMN_FREQUENCY);
        }
        if ((flags & FLAG_PY) != 0) {
            columns.add(COLUMN_PY);
        }
        if ((flags & FLAG_PINYIN) != 0) {
            columns.add(COLUMN_PINYIN);
        }
        if ((flags & FLAG_TONGYICI) != 0) {
            columns.add(COLUMN_TONGYICI);
        }
        if ((flags & FLAG_FANYICI) != 0) {
            columns.add(COLUMN_FANYICI);
        }
        return columns;
    }

    /**
     * Fields that were not requested keep their defaults, 0 or null. Requested string fields are
     * never null after readEntry.
     */
    public static class WordEntry {
        public int id;
        public String word;
        public int type;
        public int frequency;
        public String py;
        public String pinyin;
        public String tongyici;
        public String fanyici;
    }
}
