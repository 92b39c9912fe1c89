/*
 * Reads the mingju table. queryEntries lists every row by sort, with columns chosen by the FLAG_*
 * bits through buildColumns and readRow. queryText fetches one line of one poem by its position.
 * Both methods report a failed query and return what they have: an empty or partial list, or the
 * empty string.
 */
package com.kk.union.kkpoem.catalog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

/**
 * The famous-line list of poem.db (table mingju); text is the line. Columns are chosen with the FLAG_* bits, as in KebenTable.
 */
public class EntryTable {

	private static final String TABLE_NAME = "mingju";

	public static class PoemTranslation {
		public int rowId;
		public String text;
		public double sort;
	}

	public static final long FLAG_ID = 1;
	public static final String COLUMN_ID = "_id";
	public static final long FLAG_TEXT = 1 << 1;
	public static final String COLUMN_TEXT = "text";
	public static final long FLAG_SORT = 1 << 2;
	public static final String COLUMN_SORT = "sort";

	/**
	 * Used only as a filter by queryText and never selected, so it has no flag.
	 */
	private static final String COLUMN_POEM_ID = "poem_id";

	/**
	 * Covers bits 1, 2 and 4, so every selectable column is chosen.
	 */
	public static final long FLAG_ALL = 0xffff;

	/** all rows ordered by sort */
	protected static List<PoemTranslation> queryEntries(SQLiteDatabase database, long flags) {
		List<String> columns = buildColumns(flags);
		List<PoemTranslation> result = new LinkedList<>();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), null, null, null,
					null, COLUMN_SORT + " ASC");
			// getCount is checked first so that moveToFirst runs only on a non-empty cursor; zero
			// rows give an empty list.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					result.add(readRow(columns, cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The text of the which-th famous line (0 first, by sort) of poem queryValue, or "" when there
	 * is none.
	 */
	protected static String queryText(SQLiteDatabase database, long queryValue, int which) {
		String text = "";
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, new String[] { COLUMN_TEXT }, COLUMN_POEM_ID + "=?",
					new String[] { String.valueOf(queryValue) }, null, null, COLUMN_SORT + " ASC");
			// moveToPosition fails when which is negative or at or past the poem's line count,
			// leaving "". For a poem with three lines, which 2 gives the last line by sort and 3
			// gives "".
			if (cursor != null && cursor.moveToPosition(which)) {
				text = cursor.getString(0);
			}
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return text;
	}

	private static PoemTranslation readRow(List<String> columns, Cursor cursor) {
		PoemTranslation row = new PoemTranslation();
		// Columns that were not selected leave rowId 0, text null and sort 0.0.
		if (columns.contains(COLUMN_ID)) {
			row.rowId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
		}
		if (columns.contains(COLUMN_TEXT)) {
			row.text = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT));
		}
		if (columns.contains(COLUMN_SORT)) {
			row.sort = cursor.getDouble(cursor.getColumnIndex(COLUMN_SORT));
		}
		return row;
	}

	private static List<String> buildColumns(long flags) {
		List<String> columns = new LinkedList<>();
		// For example, flags 3 (FLAG_ID | FLAG_TEXT) give [_id, text]; the order stays the same
		// whatever the bits.
		if ((flags & FLAG_ID) != 0) {
			columns.add(COLUMN_ID);
		}
		if ((flags & FLAG_TEXT) != 0) {
			columns.add(COLUMN_TEXT);
		}
		if ((flags & FLAG_SORT) != 0) {
			columns.add(COLUMN_SORT);
		}
		return columns;
	}
}
