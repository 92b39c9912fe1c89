/*
 * Reads one word row from the dictionary's word table and turns its JSON ext column into
 * part-of-speech groups, senses and examples. query builds the column list from bit flags, looks
 * the word up by exact text, and hands the first matching row to readRow. Any miss or failure
 * yields an empty WordResult whose id is 0.
 */
package com.kk.union.kkyingyuk.dictionary;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordQuery {
    /**
     * FLAG_NONE has every bit set, so passing it selects all three columns; the other flags are
     * single bits that may be combined.
     */
    public static final long FLAG_NONE = -1;
    public static final long FLAG_ID = 1;
    public static final long FLAG_WORD = 1 << 1;
    public static final long FLAG_EXT = 1 << 2;

    private static final String TABLE_NAME = "word";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_WORD = "word";
    private static final String COLUMN_EXT = "ext";

    static WordResult query(SQLiteDatabase db, String word, long flags) {
        String queryWord = word;
        // Single quotes are doubled for the SQL string literal, then surrounding spaces are
        // trimmed; for example " don't " becomes "don''t".
        if (queryWord.contains("'")) {
            queryWord = queryWord.replace("'", "''");
        }
        queryWord = queryWord.trim();
        Cursor wordCursor = null;
        // The id column is always read, whatever flags are passed.
        flags |= FLAG_ID;
        List<String> columns = buildColumns(flags);
        String selection = COLUMN_WORD + "='" + queryWord + "'";
        WordResult result = new WordResult();
        try {
            wordCursor = db.query(
                    TABLE_NAME,
                    columns.toArray(new String[0]),
                    selection,
                    null,
                    null,
                    null,
                    null);
            if (wordCursor != null && wordCursor.getCount() > 0) {
                wordCursor.moveToFirst();
                // Only the first matching row is read.
                result = readRow(columns, wordCursor);
            }
        } catch (Exception e) {
            // a failed query yields the empty result
        } finally {
            if (wordCursor != null) {
                wordCursor.close();
            }
        }

        if (result.id <= 0) {
        }
        return result;
    }

    /**
     * Fills only the fields whose columns were requested; a null word becomes the empty string.
     */
    private static WordResult readRow(List<String> columns, Cursor wordCursor) {
        WordResult wordResult = new WordResult();
        if (columns.contains(COLUMN_ID)) {
            int index = wordCursor.getColumnIndex(COLUMN_ID);
            wordResult.id = wordCursor.getInt(index);
        }

        if (columns.contains(COLUMN_WORD)) {
            int index = wordCursor.getColumnIndex(COLUMN_WORD);
            wordResult.word = wordCursor.getString(index);
            if (wordResult.word == null) {
                wordResult.word = "";
            }
        }

        // ext is a JSON array of groups. In each group, "p" holds the part of speech and "is"
        // holds the senses, each with "i" for the definition and an optional "s" array of example
        // strings.
        if (columns.contains(COLUMN_EXT)) {
            wordResult.entries = new ArrayList<>();

            int index = wordCursor.getColumnIndex(COLUMN_EXT);
            try {
                JSONArray jsonArray = new JSONArray(wordCursor.getString(index));
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    WordGroup wordGroup = new WordGroup();
                    JSONObject groupObj = jsonArray.getJSONObject(i);
                    wordGroup.partOfSpeech = groupObj.getString("p"); // 词性
                    wordGroup.senses = new ArrayList<>();

                    // A group without "is" is logged and left out of entries.
                    if (!groupObj.has("is")) {
                        Logger2.log("json error : no \"is\" 。 id="
                                + wordResult.id + "  word:" + wordResult.word);
                        continue;
                    }

                    JSONArray array = groupObj.getJSONArray("is");
                    int arrayLength = array.length();
                    for (int j = 0; j < arrayLength; j++) {
                        WordSense wordSense = new WordSense();
                        JSONObject senseObject = array.getJSONObject(j);
                        wordSense.definition = senseObject.getString("i"); // 释义
                        wordSense.examples = new ArrayList<>();


                        // A sense without "s" keeps an empty example list.
                        if (senseObject.has("s")) {
                            JSONArray senseArray = senseObject.getJSONArray("s");
                            int senseArrayLength = senseArray.length();
                            for (int k = 0; k < senseArrayLength; k++) {
                                wordSense.examples.add(senseArray.getString(k));
                            }
                        }
                        wordGroup.senses.add(wordSense);
                    }
                    wordResult.entries.add(wordGroup);
                }
            } catch (Exception e) {
                // error ext data
                wordResult.entries.clear();
            }
        }

        return wordResult;
    }

    /**
     * Columns are always listed in id, word, ext order.
     */
    private static List<String> buildColumns(long flags) {
        List<String> columnList = new LinkedList<>();
        if ((flags & FLAG_ID) != 0) {
            columnList.add(COLUMN_ID);
        }
        if ((flags & FLAG_WORD) != 0) {
            columnList.add(COLUMN_WORD);
        }
        if ((flags & FLAG_EXT) != 0) {
            columnList.add(COLUMN_EXT);
        }
        return columnList;
    }

}
