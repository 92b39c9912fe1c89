/*
 * Reads every multi_bushou row for one radical, ordered by buwaibihua ascending, and turns each
 * row's '#'-separated word strings into WordItem objects. Each item is tagged with its column: 2
 * for common, 1 for uncommon, 0 for rare. Flags choose which columns are read, and _id is always
 * added. Rows that yield no words are dropped, and database exceptions are reported and give an
 * empty list.
 */
package com.kk.union.kkdict.charlookup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.kk.union.kkdict.view.WordListAdapter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MultiRadicalDao {
    private static final String TABLE_MULTI_RADICAL = "multi_bushou";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_RADICAL = "bushou";
    private static final String COLUMN_STROKES = "buwaibihua";
    private static final String COLUMN_COMMON_WORD = "common_word";
    private static final String COLUMN_UNCOMMON_WORD = "uncommon_word";
    private static final String COLUMN_RARE_WORD = "rare_word";

    /**
     * Bits are combined with OR. FLAG_UNCOMMON also pulls in the common column, and FLAG_RARE
     * pulls in all three word columns.
     */
    public static final long FLAG_ID = 1L;        // 0x01
    public static final long FLAG_RADICAL = 2L;    // 0x02
    public static final long FLAG_STROKES = 4L;    // 0x04
    public static final long FLAG_COMMON = 8L;    // 0x08
    public static final long FLAG_UNCOMMON = 16L;  // 0x10
    public static final long FLAG_RARE = 32L;      // 0x20
    
    /**
     * FLAG_ID is forced on because readEntry always reads _id. The radical is passed as a bound
     * argument to bushou=?, so it needs no escaping.
     */
    public static List<MultiRadicalEntry> queryMultiRadicals(SQLiteDatabase database, String radical, long flags) {
        List<String> columns = buildColumns(FLAG_ID | flags);
    	
        Cursor cursor = null;
        List entries = new ArrayList(0);
        String selection = "bushou=?";
        try {
            cursor = database.query(TABLE_MULTI_RADICAL, columns.toArray(new String[0]), selection, new String[] { String.valueOf(radical) }, null, null, "buwaibihua ASC");
            if (cursor != null) {
                // No matching rows leave the initial empty list.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    entries = new ArrayList(cursor.getCount());

                    do {
                        MultiRadicalEntry entry = readEntry(columns, cursor);
                        // readEntry returns null for rows with no words, and those rows are not
                        // added.
                        if (entry != null)
                            entries.add(entry);
                    }
                    while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            StackTraceElement currentElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(currentElement.getFileName() + ":" + currentElement.getLineNumber(), e.toString(), "error_report_db1", "error_report_db1_key_dict");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entries;
    }

    /**
     * columns.contains decides which fields to read, so cursor.getColumnIndex is only called for
     * columns that were requested. Word columns are read in order common, uncommon, rare, so an
     * entry's word list is grouped by that order. Each column is read once even when buildColumns
     * listed it more than once.
     */
    private static MultiRadicalEntry readEntry(List<String> columns, Cursor cursor) {
    	int intValue;
    	String value;
        MultiRadicalEntry entry = new MultiRadicalEntry();
        intValue = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        entry.id = intValue;
        if (columns.contains(COLUMN_RADICAL)) {
        	value = cursor.getString(cursor.getColumnIndex(COLUMN_RADICAL));
            entry.radical = value;
        }
        if (columns.contains(COLUMN_STROKES)) {
        	intValue = cursor.getInt(cursor.getColumnIndex(COLUMN_STROKES));
            entry.strokes = intValue;
        }

        if (columns.contains(COLUMN_COMMON_WORD)) {
        	value = cursor.getString(cursor.getColumnIndex(COLUMN_COMMON_WORD));
        	if (!TextUtils.isEmpty(value)) {
        		// Category 2 marks common words, 1 uncommon and 0 rare in WordItem.order.
        		entry = appendWords(entry, value, 2);
			}
        }
        if (columns.contains(COLUMN_UNCOMMON_WORD)) {
        	value = cursor.getString(cursor.getColumnIndex(COLUMN_UNCOMMON_WORD));
        	if (!TextUtils.isEmpty(value)) {
        		entry = appendWords(entry, value, 1);
			}
        }
        if (columns.contains(COLUMN_RARE_WORD)) {
        	value = cursor.getString(cursor.getColumnIndex(COLUMN_RARE_WORD));
        	if (!TextUtils.isEmpty(value)) {
        		entry = appendWords(entry, value, 0);
			}
        }
        
        // Skip if no word inside
        return entry.words == null ? null : entry;
    }
    
    /**
     * Splits content on '#'. In each piece the first code point is the word and the rest is its
     * pinyin. Example: "好hao" gives word "好" and pinyin "hao". A code point above 0xFFFF takes two
     * Java chars, so its pinyin starts at index 2 instead of 1. The words list is created on the
     * first non-empty column and shared by later calls.
     */
    private static MultiRadicalEntry appendWords(MultiRadicalEntry entry, String content, int cate) {
    	if (!TextUtils.isEmpty(content)) {
    		String[] words = content.split("#");
    		String cText;
    		int length = words.length;
    		
    		if (entry.words == null) {
    			entry.words = new ArrayList<WordListAdapter.WordItem>();
        	}
    		for (int j = 0; j < length; j++) {
	    		cText = words[j];
	    		WordListAdapter.WordItem word = new WordListAdapter.WordItem();
				word.word = DisplayUtils.codePointToString(cText.codePointAt(0));
				if (cText.codePointAt(0) > 0xffff) {
					word.pinyin = cText.substring(2);
				} else {
					word.pinyin = cText.substring(1);
				}
				word.order = cate;
				entry.words.add(word);
			}
		}
    	return entry;
    }

    /**
     * May list a column more than once. Example: FLAG_COMMON | FLAG_RARE (0x28) gives
     * [common_word, common_word, uncommon_word, rare_word], in the order the flags are tested.
     */
    private static List<String> buildColumns(long flags) {
        List<String> outColumns = new LinkedList<String>();

        if ((flags & FLAG_ID) != 0) {
            outColumns.add(COLUMN_ID);
        }
        if ((flags & FLAG_RADICAL) != 0) {
            outColumns.add(COLUMN_RADICAL);
        }
        if ((flags & FLAG_STROKES) != 0) {
            outColumns.add(COLUMN_STROKES);
        }

        if ((flags & FLAG_COMMON) != 0) {
            outColumns.add(COLUMN_COMMON_WORD);
        }
        if ((flags & FLAG_UNCOMMON) != 0) {
            outColumns.add(COLUMN_COMMON_WORD);
            outColumns.add(COLUMN_UNCOMMON_WORD);
        }
        if ((flags & FLAG_RARE) != 0) {
            outColumns.add(COLUMN_COMMON_WORD);
            outColumns.add(COLUMN_UNCOMMON_WORD);
            outColumns.add(COLUMN_RARE_WORD);
        }
        
        return outColumns;
    }

    /**
     * words stays null when no word column had content, and readEntry then discards the entry.
     */
    public static class MultiRadicalEntry {
        public int id;
        public int strokes;
        public String radical;
        public List<WordListAdapter.WordItem> words;
    }
}
