/*
 * Stores, lists and deletes poem searches through the content resolver at POEM_SEARCH_HISTORY_URI.
 * addSearchHistory first calls trimSearchHistory and then inserts a row stamped with the current
 * time. getSearchHistory returns rows newest first. Deletes match on poem_id, so all rows for one
 * poem are removed together. CREATE_TABLE_SQL gives the schema these column names belong to.
 */
package com.kk.union.kkpoem.catalog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.kk.union.log.ErrorReporter;
import com.kk.union.provider.UnionProvider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchHistory {

	public static class SearchRecord {
		public int poemId;
		public String searchString;
		public String searchType;
	}

	public static boolean addSearchHistory(Context context, int poemId, String searchString, String searchType) {
		boolean result = false;
		// A poemId of zero or less, or a null or empty search string, returns false without
		// touching the resolver.
		if (poemId > 0 && !TextUtils.isEmpty(searchString)) {
			try {
				ContentResolver cr = context.getContentResolver();
				// Trimming first removes any earlier rows for this poem, so the search about to be
				// added becomes that poem's only and newest entry.
				trimSearchHistory(cr, poemId);

				ContentValues values = new ContentValues();
				values.put(COLUMN_POEM_ID, poemId);
				values.put(COLUMN_SEARCH_STRING, searchString);
				values.put(COLUMN_SEARCH_TYPE, searchType);
				values.put(COLUMN_SEARCH_TIME, System.currentTimeMillis());
				Uri uri = cr.insert(UnionProvider.POEM_SEARCH_HISTORY_URI, values);
				if (uri != null) {
					result = true;
				}
			} catch (Exception e) {
				StackTraceElement ste = new Throwable().getStackTrace()[0];
				ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
			}
		}
		return result;
	}

	public static List<SearchRecord> getSearchHistory(Context context) {
		// The list starts empty so the caller gets an empty list when there are no rows or the
		// query fails. It is replaced by one sized to the row count.
		ArrayList<SearchRecord> list = new ArrayList<>(0);

		String[] projection = new String[] { COLUMN_POEM_ID, COLUMN_SEARCH_STRING, COLUMN_SEARCH_TYPE };

		Cursor c = null;
		try {
			// newest entries first
			c = context.getContentResolver().query(UnionProvider.POEM_SEARCH_HISTORY_URI,
					projection, null, null,
					COLUMN_SEARCH_TIME + " DESC");
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				list = new ArrayList<>(c.getCount());
				int poem_id_index = c.getColumnIndex(COLUMN_POEM_ID);
				int search_string_index = c.getColumnIndex(COLUMN_SEARCH_STRING);
				int search_type_index = c.getColumnIndex(COLUMN_SEARCH_TYPE);

				do {
					int poemId = c.getInt(poem_id_index);
					String searchString = c.getString(search_string_index);
					String searchType = c.getString(search_type_index);
					SearchRecord history = new SearchRecord();
					history.poemId = poemId;
					history.searchString = searchString;
					history.searchType = searchType;
					list.add(history);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return list;
	}

	public static boolean deleteSearchHistory(Context context, int poemId) {
		ContentResolver cr = context.getContentResolver();
		// poemId is an int, so the where clause is always a plain number comparison.
		String where = COLUMN_POEM_ID + "=" + poemId;
		int result = cr.delete(UnionProvider.POEM_SEARCH_HISTORY_URI, where, null);
		return result > 0;
	}

	public static boolean clearSearchHistory(Context context) {
		// A null where clause deletes every row. The result is false when the table was already
		// empty.
		int result = context.getContentResolver().delete(UnionProvider.POEM_SEARCH_HISTORY_URI, null, null);
		return result > 0;
	}

	/** removes the given poem and every entry beyond the newest MAX_HISTORY_SIZE */
	private static void trimSearchHistory(ContentResolver resolver, int poemId) {
		Cursor c = null;
		try {
			String[] projection = new String[] { COLUMN_POEM_ID, COLUMN_SEARCH_STRING, COLUMN_SEARCH_TYPE };
			c = resolver.query(UnionProvider.POEM_SEARCH_HISTORY_URI, projection, null, null, COLUMN_SEARCH_TIME + " DESC");
			// An empty table has nothing to trim, not even rows for poemId.
			if (c == null || c.getCount() == 0) {
				return;
			}

			List<Integer> dellist = new LinkedList<>();
			// The poem being added is always deleted, even when its rows fall within the newest
			// MAX_HISTORY_SIZE.
			dellist.add(poemId);

			c.moveToFirst();
			int poem_id_index = c.getColumnIndex(COLUMN_POEM_ID);
			int counter = 0;
			do {
				counter++;
				int poi = c.getInt(poem_id_index);
				// Counting from the newest row, positions past 20 are marked. With 25 rows,
				// positions 21 to 25 add their poem ids. Because deletes match on poem_id, such an
				// id also loses any of its rows among the newest 20. A repeated id just runs a
				// delete that removes nothing.
				if (counter > MAX_HISTORY_SIZE) {
					// remove this one
					dellist.add(poi);
				}
			} while (c.moveToNext());

			for (int id : dellist) {
				String where = SearchHistory.COLUMN_POEM_ID + "=" + id;
				resolver.delete(UnionProvider.POEM_SEARCH_HISTORY_URI, where, null);
			}

		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	// desc
	// 0 _id, INTEGER, Primary key autoincrement
	// 1 poem_id, INTEGER
	// 2 search_string,TEXT
	// 3 Search type, TEXT
	// 4 search_time,INTEGER
	public static final String TABLE_NAME = "poem_search_history";
	public static final String COLUMN_POEM_ID = "poem_id";
	public static final String COLUMN_SEARCH_STRING = "search_string";
	public static final String COLUMN_SEARCH_TYPE = "search_type";
	public static final String COLUMN_SEARCH_TIME = "search_time";
	private static final String COLUMN_ID = "_id";

	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS \"" + TABLE_NAME
			+ "\"( " +
			COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_POEM_ID + " INTEGER, " +
			COLUMN_SEARCH_STRING + " TEXT, " +
			COLUMN_SEARCH_TYPE + " TEXT, " +
			COLUMN_SEARCH_TIME + " INTEGER)";

	/**
	 * Trimming keeps at most 20 rows before the insert adds one, so the table can hold 21 rows
	 * right after addSearchHistory.
	 */
	private static final int MAX_HISTORY_SIZE = 20;
}
