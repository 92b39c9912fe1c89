/*
 * Reads rows of the word table into WordEntry objects and selects only the columns whose bits are
 * set in a flags mask. Each query ORs in ID_FLAG and turns the mask into a column list with
 * columnsFor. It then builds a WHERE clause with single quotes doubled and passes each cursor row
 * to readEntry. readEntry fills the selected fields and parses the ext JSON into senses and
 * examples. Errors are reported through ErrorReporter and never thrown, so a lookup yields a blank
 * entry and a list query yields an empty or partly filled list. Cursors are closed in finally
 * blocks.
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
 * Queries against the word table of the dictionary database.
 */
public class WordDao {
    /**
     * Bit values for columnsFor, combined with OR; for example WORD_FLAG | EXPLAIN_FLAG = 10
     * selects word and e, and each query adds _id.
     */
    public static final long ID_FLAG = 1;
    public static final long WORD_FLAG = 2;
    public static final long PINYIN_FLAG = 4;
    public static final long EXPLAIN_FLAG = 8;
    public static final long ALIAS_FLAG = 16;
    public static final long EXT_FLAG = 32;
    public static final long DETAIL_FLAG = 64;
    /**
     * All 64 bits are set, so every test in columnsFor passes and all seven columns are selected.
     */
    public static final long ALL_FLAGS = (0xFFFFFFFFFFFFFFFFL);

    /**
     * One example from the ext JSON: text comes from key i and words from the optional string
     * array s.
     */
    public static class Example {
        public String text;
        public List<String> words;
    }

    /**
     * A part-of-speech group from ext: pos comes from key p and examples from the array under is.
     */
    public static class Sense {
        public String pos;
        public List<Example> examples;
    }

    /**
     * Fields whose flag was not requested stay null; requested text columns are never null after
     * readEntry.
     */
    public static class WordEntry extends WordBase {
        public String explain;
        public String alias;
        public List<Sense> senses;
    }

    private static final String TABLE_NAME = "word";
    private static final String ID_COLUMN = "_id";
    private static final String WORD_COLUMN = "word";
    private static final String PINYIN_COLUMN = "p";
    private static final String EXPLAIN_COLUMN = "e";
    private static final String ALIAS_COLUMN = "a";
    private static final String EXT_COLUMN = "ext";
    private static final String DETAIL_COLUMN = "detail";

    /**
     * Reads the first row whose word equals the argument after quote doubling and trimming; word
     * must be non-null. Example: " it's " becomes "it''s" and the clause is word='it''s'. With no
     * match or on error, the blank entry made below is returned with id 0.
     */
    static WordEntry findWord(SQLiteDatabase database, String word, long flags) {

        if (word.contains("\'")) {
            word = word.replace("\'", "\'\'");
        }
        word = word.trim();

        // Forcing ID_FLAG means readEntry always fills id, so a miss shows as id 0.
        flags |= ID_FLAG;
        List<String> columns = columnsFor(flags);
        String where = WORD_COLUMN + "=\'" + word + "\'";
        WordEntry entry = new WordEntry();
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), where, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first row is read, even when several rows share the word.
                cursor.moveToFirst();
                entry = readEntry(columns, cursor);
            }
        } catch (Exception e) {
            // The first frame of a new Throwable gives this file and line as the report tag.
            StackTraceElement se = new Throwable().getStackTrace()[0];
            String errFlag = se.getFileName() + ":" + se.getLineNumber();
            String error = e.toString();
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
     * Reads every row of the table into a list presized to the cursor count, in cursor order.
     */
    static List<WordEntry> findAll(SQLiteDatabase database, long flags) {
        flags |= ID_FLAG;
        List<String> columns = columnsFor(flags);
        List<WordEntry> result = new ArrayList<>(0);
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new ArrayList<>(cursor.getCount());
                do {
                    WordEntry entry = readEntry(columns, cursor);
                    result.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement se = new Throwable().getStackTrace()[0];
            String errFlag = se.getFileName() + ":" + se.getLineNumber();
            String error = e.toString();
            ErrorReporter.reportError(errFlag, error, "error_report_db", "error_db_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * String.valueOf turns a null pinyin into the text null, which the query then matches as a
     * literal.
     */
    static List<WordEntry> findByPinyin(SQLiteDatabase database, String pinyin, long flags) {
        flags |= ID_FLAG;
        List<String> columns = columnsFor(flags);
        // Quotes are doubled so the value stays inside the SQL literal.
        String where = PINYIN_COLUMN + "=\'" + String.valueOf(pinyin).replace("\'", "\'\'") + "\'";
        List<WordEntry> result = new ArrayList<>(0);
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), where, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new ArrayList<>(cursor.getCount());
                do {
                    WordEntry entry = readEntry(columns, cursor);
                    result.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement se = new Throwable().getStackTrace()[0];
            String errFlag = se.getFileName() + ":" + se.getLineNumber();
            String error = e.toString();
            ErrorReporter.reportError(errFlag, error, "error_report_db", "error_db_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Fetches rows for several words in one query by joining one equality test per word with OR.
     * Null or empty input returns an empty list without querying. Example: [cat, it's] gives
     * word='cat' OR word='it''s'. Rows come back in cursor order, not input order, and a word
     * listed twice still matches its rows once. Words are not trimmed here.
     */
    static List<WordEntry> findByWords(SQLiteDatabase database, List<String> words, long flags) {
        List<WordEntry> result = new ArrayList<>(0);
        if (null == words || 0 == words.size()) {
            return result;
        }
        List<String> columns = columnsFor(ID_FLAG | flags);
        StringBuffer sBuffer = new StringBuffer();
        for (int i = 0, max = words.size(); i < max; i++) {
            String word = String.valueOf(words.get(i)).replace("\'", "\'\'");
            sBuffer.append(WORD_COLUMN).append("=\'").append(word).append("\'").append(" OR ");
        }
        // Drop the trailing " OR ".
        String where = sBuffer.substring(0, sBuffer.length() - 4);
        Cursor cursor = null;
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), where, null, null, null, null);
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    WordEntry entry = readEntry(columns, cursor);
                    result.add(entry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement se = new Throwable().getStackTrace()[0];
            String errFlag = se.getFileName() + ":" + se.getLineNumber();
            // The database path is added to the message to show which file failed.
            String error = e.toString() + " database:" + database.getPath();
            ErrorReporter.reportError(errFlag, error, "error_report_db", "error_db_key_dict");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds one entry from the cursor's current row and reads only the listed columns. A
     * requested text column that is NULL becomes an empty string.
     */
    private static WordEntry readEntry(List<String> columns, Cursor cursor) {
        WordEntry entry = new WordEntry();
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
        if (columns.contains(EXPLAIN_COLUMN)) {
            int column = cursor.getColumnIndex(EXPLAIN_COLUMN);
            entry.explain = cursor.getString(column);
            if (entry.explain == null) {
                entry.explain = "";
            }
        }
        if (columns.contains(ALIAS_COLUMN)) {
            int column = cursor.getColumnIndex(ALIAS_COLUMN);
            entry.alias = cursor.getString(column);
            if (entry.alias == null) {
                entry.alias = "";
            }
        }
        if (columns.contains(DETAIL_COLUMN)) {
            int column = cursor.getColumnIndex(DETAIL_COLUMN);
            entry.detail = cursor.getString(column);
            if (entry.detail == null) {
                entry.detail = "";
            }
        }
        // ext holds a JSON array of objects, each with p for the part of speech and is for an
        // array of examples with text i and an optional string array s. Example:
        // [{"p":"n.","is":[{"i":"a cat","s":["cat"]}]}] gives one sense holding one example whose
        // words are [cat].
        if (columns.contains(EXT_COLUMN)) {
            entry.senses = new ArrayList<>();
            int column = cursor.getColumnIndex(EXT_COLUMN);
            try {
                JSONArray senses = new JSONArray(cursor.getString(column));
                int sensesLen = senses.length();
                for (int i = 0; i < sensesLen; i++) {
                    Sense sense = new Sense();
                    JSONObject poss = senses.getJSONObject(i);
                    sense.pos = poss.getString("p");
                    sense.examples = new ArrayList<>();
                    // A sense without is gets logged, reported as an event and left out of senses,
                    // while later senses still parse.
                    if (!poss.has("is")) {
                        Logger2.log("json error : no \"is\" 。 id=" + entry.id + "  word:" + entry.word);
                        ErrorReporter.reportEvent(AppConfig.appContext, "debug_errer", "errer_key_1", "json error : no \"is\" 。 id=" + entry.id + "  word:" + entry.word);
                    } else {
                        JSONArray is = poss.getJSONArray("is");
                        int isLen = is.length();
                        for (int j = 0; j < isLen; j++) {
                            Example example = new Example();
                            JSONObject ex = is.getJSONObject(j);
                            example.text = ex.getString("i");
                            example.words = new ArrayList<>();
                            if (ex.has("s")) {
                                JSONArray ss = ex.getJSONArray("s");
                                int ssLen = ss.length();
                                for (int k = 0; k < ssLen; k++) {
                                    String s = ss.getString(k);
                                    example.words.add(s);
                                }
                            }
                            sense.examples.add(example);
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
                // Any parse failure discards every sense parsed so far, so senses holds all valid
                // senses or none; the other fields stay filled.
                entry.senses.clear();
            }
        }
        return entry;
    }

    /**
     * Maps flag bits to column names in the fixed order _id, word, p, e, a, ext, detail. Other
     * bits are ignored, and a zero mask yields an empty list.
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
        if ((flags & EXPLAIN_FLAG) != 0x00L) {
            columns.add(EXPLAIN_COLUMN);
        }
        if ((flags & ALIAS_FLAG) != 0x00L) {
            columns.add(ALIAS_COLUMN);
        }
        if ((flags & EXT_FLAG) != 0x00L) {
            columns.add(EXT_COLUMN);
        }
        if ((flags & DETAIL_FLAG) != 0x00L) {
            columns.add(DETAIL_COLUMN);
        }
        return columns;
    }
}
