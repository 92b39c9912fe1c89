/*
 * Reads rows of the word_zh table into ZhWordEntry objects, choosing columns with a FLAG bit mask,
 * and turns the JSON ext column into a list of PosMeaning groups. queryByWord and queryByPos force
 * FLAG_ID, build a quoted WHERE clause, run it on a database the caller has opened, and pass each
 * row to readEntry, with buildColumns mapping bits to column names. Query errors are sent to
 * ErrorReporter with the database path and yield an empty entry or list, and the cursor is closed
 * in finally.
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

public class ZhWordQuery {
    /**
     * ALL_COLUMNS is -1, all bits set, so it selects all four columns.
     */
    public static final long FLAG_ID = 0x01;
    public static final long FLAG_WORD = 0x02;
    public static final long FLAG_POS = 0x04;
    public static final long FLAG_EXT = 0x08;
    public static final long ALL_COLUMNS = -1;

    private static final String TABLE_NAME = "word_zh";
    private static final String ID_COLUMN = "_id";
    private static final String WORD_COLUMN = "word";
    private static final String POS_COLUMN = "p";
    private static final String EXT_COLUMN = "ext";

    /**
     * meanings stays null unless FLAG_EXT was requested; when it was, it holds one PosMeaning for
     * each ext element that has an "is" array.
     */
    public static class ZhWordEntry extends WordBase {
        public List<PosMeaning> meanings;
    }

    /**
     * pos comes from the "p" key of one ext JSON object and meanings from its "is" array, in array
     * order.
     */
    public static class PosMeaning {
        public String pos;
        public List<String> meanings;
    }

    /**
     * word must not be null, since contains runs before the try. Single quotes are doubled but the
     * word is not trimmed, so surrounding spaces must match the stored value exactly. Only the
     * first matching row is read; otherwise the empty entry made before the query is returned.
     */
    static ZhWordEntry queryByWord(SQLiteDatabase database, String word, long flags) {
        if (word.contains("'")) {
            word = word.replace("'", "''");
        }
        flags |= FLAG_ID;
        final List<String> columns = buildColumns(flags);
        final String selector = WORD_COLUMN + "=" + "'" + word + "'";

        Cursor cursor = null;
        ZhWordEntry entry = new ZhWordEntry();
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
            ErrorReporter.report(clazz, e.toString() + " database:" + database.getPath(), "error_report_db",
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
     * The list is sized to the row count. A null pos is spliced in as the text null, matching only
     * rows whose p holds that string.
     */
    static List<ZhWordEntry> queryByPos(SQLiteDatabase database, String pos, long flags) {
        if (pos != null && pos.contains("'")) {
            pos = pos.replace("'", "''");
        }
        flags |= FLAG_ID;
        final List<String> columns = buildColumns(flags);
        final String selector = POS_COLUMN + "=" + "'" + pos + "'";

        Cursor cursor = null;
        List<ZhWordEntry> entries = new ArrayList<ZhWordEntry>(0);
        try {
            cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selector, null,
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                entries = new ArrayList<ZhWordEntry>(cursor.getCount());
                do {
                    entries.add(readEntry(columns, cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            String clazz = stack.getFileName() + ":" + stack.getLineNumber();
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
     * id and word are read before ext, so the messages built while parsing ext can include them
     * when those columns were requested.
     */
    private static ZhWordEntry readEntry(List<String> columns, Cursor cursor) {
        final ZhWordEntry entry = new ZhWordEntry();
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
        if (columns.contains(EXT_COLUMN)) {
        	
            // ext is parsed as a JSON array of objects shaped like {"p": X, "is": [m1, m2]}. An
            // object without "is" is logged, reported and left out while the loop goes on with the
            // next object. Any exception, such as malformed JSON or a missing "p" key, jumps to
            // the catch below.
            entry.meanings = new ArrayList<PosMeaning>();
            final int extColumnIndex = cursor.getColumnIndex(EXT_COLUMN);
            try {
                final JSONArray extAry = new JSONArray(cursor.getString(extColumnIndex));
                final int posCount = extAry.length();
                for (int i = 0; i < posCount; i++) {
                    final PosMeaning meaning = new PosMeaning();
                    final JSONObject jsonObject = extAry.getJSONObject(i);
                    meaning.pos = jsonObject.getString(POS_COLUMN);
                    meaning.meanings = new ArrayList<String>();
                    if(!jsonObject.has("is")){
                    	Logger2.log( "json error : no \"is\" 。 id=" + entry.id + "  word:" + entry.word);
                        ErrorReporter.report(AppConfig.TAG, "debug_errer", "errer_key_1", "json error : no \"is\" 。 id=" + entry.id + "  word:" + entry.word);
                    }else{
                    final JSONArray meaningAry = jsonObject.getJSONArray("is");
                    final int meaningCount = meaningAry.length();
                    for (int m = 0; m < meaningCount; m++) {
                        final String text = meaningAry.getString(m);
                        meaning.meanings.add(text);
                    }
                    entry.meanings.add(meaning);
                    
					}
                }
            } catch (Exception e) {
                StackTraceElement stack = new Throwable().getStackTrace()[0];
                String clazz = stack.getFileName() + ":" + stack.getLineNumber();
                String errMsg = e.toString();
                Logger2.log( errMsg + " word:" + entry.word);
                ErrorReporter.report(clazz, errMsg, "error_report_db",
                        "error_db_key_dict");
                // Clearing drops groups added before the failure, so the caller gets either all
                // parsed groups or none, while id, word and pinyin are still returned.
                entry.meanings.clear();
            }
        }
        return entry;
    }

    /**
     * Column order is fixed as _id, word, p, ext; callers always add FLAG_ID, so at least _id is
     * queried.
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
        if ((flags & FLAG_EXT) != 0) {
            columns.add(EXT_COLUMN);
        }
        return columns;
    }
}
