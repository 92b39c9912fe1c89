/*
 * Reads rows of the word_zh table into ZhEntry objects, following the same pattern as the
 * word-table queries. A flags mask picks the columns, ID_FLAG is always added, single quotes are
 * doubled before the WHERE clause is built, and readEntry turns each row into an entry. Here each
 * ext sense holds plain strings rather than example objects. Errors are reported with the database
 * path and swallowed, which leaves a blank entry or an empty or partly filled list.
 */
package com.kk.union.kkyingyuk.db.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queries against the Chinese word table of the dictionary database.
 */
public class ZhDictDao {
    /**
     * These bit values belong to this class: 8 here selects ext, whereas in the word-table flags 8
     * selects e.
     */
    public static final long ID_FLAG = 1;
    public static final long WORD_FLAG = 2;
    public static final long PINYIN_FLAG = 4;
    public static final long EXT_FLAG = 8;
    /**
     * All bits are set, so columnsFor selects _id, word, p and ext.
     */
    public static final long ALL_FLAGS = (0xFFFFFFFFFFFFFFFFL);

    /**
     * A part-of-speech group: pos comes from key p and items from the string array under is.
     */
    public static class Gloss {
        public String pos;
        public List<String> items;
    }

    public static class ZhEntry extends WordBase {
        public List<Gloss> senses;
    }

    private static final String TABLE_NAME = "word_zh";
    private static final String ID_COLUMN = "_id";
    private static final String WORD_COLUMN = "word";
    private static final String PINYIN_COLUMN = "p";
    private static final String EXT_COLUMN = "ext";

    /**
     * Returns the first row whose word equals the argument with quotes doubled; word must be
     * non-null. Unlike the word-table lookup, this does not trim, so surrounding spaces must match
     * exactly. With no match or on error, the blank entry is returned with id 0.
     */
    static ZhEntry findWord(SQLiteDatabase database, String word, long flags) {
        if (word.contains("\'")) {
            word = word.replace("\'", "\'\'");
        }
        flags |= ID_FLAG;
        List<String> columns = columnsFor(flags);
        String where = WORD_COLUMN + "=\'" + word + "\'";
        ZhEntry entry = new ZhEntry();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), where, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row is used.
                cursor.moveToFirst();
                entry = readEntry(columns, cursor);
            }
        } catch (Exception e) {
            StackTraceElement se = new Throwable().getStackTrace()[0];
            String errFlag = se.getFileName() + ":" + se.getLineNumber();
            String error = e.toString() + " database:" + database.getPath();
            ErrorReporter.reportError(errFlag, error, "error_report_db", "error_db_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (entry.id <= 0) {
        }
        return entry;
    }

    /**
     * A null pinyin becomes the text null through String.valueOf and is matched as that literal.
     */
    static List<ZhEntry> findByPinyin(SQLiteDatabase database, String pinyin, long flags) {
        flags |= ID_FLAG;
        List<String> columns = columnsFor(flags);
        // Quotes are doubled so the value stays inside the SQL literal.
        String where = PINYIN_COLUMN + "=\'" + String.valueOf(pinyin).replace("\'", "\'\'") + "\'";
        List<ZhEntry> result = new ArrayList<>(0);
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), where, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new ArrayList<>(cursor.getCount());
                do {
                    ZhEntry entry = readEntry(columns, cursor);
                    result.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement se = new Throwable().getStackTrace()[0];
            String errFlag = se.getFileName() + ":" + se.getLineNumber();
            String error = e.toString() + " database:" + database.getPath();
            ErrorReporter.reportError(errFlag, error, "error_report_db", "error_db_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Fills only the listed columns from the current row and turns NULL text into empty strings.
     */
    private static ZhEntry readEntry(List<String> columns, Cursor cursor) {
        ZhEntry entry = new ZhEntry();
        if (columns.contains(ID_COLUMN)) {
            int column = cursor.getColumnIndex(ID_COLUMN);
            entry.id = cursor.getInt(column);
        }
        if (columns.contains(WORD_COLUMN)) {
            int column = cursor.getColumnIndex(WORD_COLUMN);
            entry.word = cursor.getString(column);
            if (entry.word == null) {
                entry.word = "";
            }
        }
        if (columns.contains(PINYIN_COLUMN)) {
            int column = cursor.getColumnIndex(PINYIN_COLUMN);
            entry.pinyin = cursor.getString(column);
            if (entry.pinyin == null) {
                entry.pinyin = "";
            }
        }
        // ext is a JSON array of objects with p and an is array of strings; for example
        // [{"p":"v.","is":["x","y"]}] yields one Gloss with items [x, y].
        if (columns.contains(EXT_COLUMN)) {
            entry.senses = new ArrayList<>();
            int column = cursor.getColumnIndex(EXT_COLUMN);
            try {
                JSONArray senses = new JSONArray(cursor.getString(column));
                int sensesLen = senses.length();
                for (int i = 0; i < sensesLen; i++) {
                    ZhDictDao.Gloss sense = new ZhDictDao.Gloss();
                    JSONObject poss = senses.getJSONObject(i);
                    sense.pos = poss.getString("p");
                    sense.items = new ArrayList<>();
                    // A group without is gets logged, reported and skipped, while the other groups
                    // are kept.
                    if (!poss.has("is")) {
                        Logger2.log("json error : no \"is\" 。 id=" + entry.id + "  word:" + entry.word);
                        ErrorReporter.reportEvent(AppConfig.appContext, "debug_errer", "errer_key_1", "json error : no \"is\" 。 id=" + entry.id + "  word:" + entry.word);
                    } else {
                        JSONArray is = poss.getJSONArray("is");
                        int isLen = is.length();
                        for (int j = 0; j < isLen; j++) {
                            String ii = is.getString(j);
                            sense.items.add(ii);
                        }
                        entry.senses.add(sense);
                    }
                }
            } catch (Exception e) {
                StackTraceElement se = new Throwable().getStackTrace()[0];
                String errFlag = se.getFileName() + ":" + se.getLineNumber();
                String error = e.toString();
                Logger2.log(error + " word:" + entry.word);
                ErrorReporter.reportError(errFlag, error, "error_report_db", "error_db_key_dict");
                // A parse error empties senses entirely, so no partly parsed groups are kept.
                entry.senses.clear();
            }
        }
        return entry;
    }

    /**
     * Uses the fixed column order _id, word, p, ext and ignores other bits; a zero mask gives an
     * empty list.
     */
    private static List<String> columnsFor(long flags) {
        List<String> columns = new LinkedList<>();
        if ((flags & ID_FLAG) != 0x00L) {
            columns.add(ID_COLUMN);
        }
        if ((flags & WORD_FLAG) != 0x00L) {
            columns.add(WORD_COLUMN);
        }
        if ((flags & PINYIN_FLAG) != 0x00L) {
            columns.add(PINYIN_COLUMN);
        }
        if ((flags & EXT_FLAG) != 0x00L) {
            columns.add(EXT_COLUMN);
        }
        return columns;
    }
}
