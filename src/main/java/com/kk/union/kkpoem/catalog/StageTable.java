/*
 * Reads every row of the jieduan table into StageRow objects, sorted by ascending sort value. A
 * bitmask of FLAG_ID, FLAG_TEXT and FLAG_SORT picks the query columns through buildStageColumns.
 * readStageRow then sets only the matching fields and leaves the rest at 0 or null. An error is
 * reported and the rows read so far are returned, possibly none.
 */
package com.kk.union.kkpoem.catalog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

public class StageTable {

	private static final String TABLE_NAME = "jieduan";

	public static class StageRow {
		public int rowId;
		public String text;
		public double sort;
	}

	public static final long FLAG_ID = 1;
	public static final String COLUMN_ID = "_id";
	public static final long FLAG_TEXT = 2;
	public static final String COLUMN_TEXT = "text";
	public static final long FLAG_SORT = 4;
	public static final String COLUMN_SORT = "sort";

	/**
	 * Covers bits 0 to 15, so it selects all three columns. The other bits match nothing.
	 */
	public static final long FLAG_ALL = 0xffff;

	/*
	 * Get all rows of the table ordered by sort. Returned columns are the ones
	 * selected by flags
	 */
	protected static List<StageRow> queryStage(SQLiteDatabase database, long flags) {

		List<String> columns = buildStageColumns(flags);
		List<StageRow> result = new LinkedList<>();
		Cursor cursor = null;
		try {
			// The literal "sort" is the same name as COLUMN_SORT. SQLite allows ORDER BY on a
			// column that is not selected, so rows stay in order even without FLAG_SORT.
			cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), null, null, null,
					null, "sort" + " ASC");
			// Checking the count keeps the do-while from reading an empty cursor.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					result.add(readStageRow(columns, cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// The first stack frame is this method, so the report points to this catch block.
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	private static StageRow readStageRow(List<String> columns, Cursor cursor) {
		StageRow stage = new StageRow();
		if (columns.contains(COLUMN_ID)) {
			stage.rowId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
		}
		if (columns.contains(COLUMN_TEXT)) {
			stage.text = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT));
		}
		if (columns.contains(COLUMN_SORT)) {
			stage.sort = cursor.getDouble(cursor.getColumnIndex(COLUMN_SORT));
		}
		return stage;
	}

	/**
	 * For example, field 6 (FLAG_TEXT | FLAG_SORT) gives [text, sort]. The _id column is then
	 * absent, so rowId stays 0.
	 */
	private static List<String> buildStageColumns(long field) {
		List<String> columns = new LinkedList<>();
		if ((field & FLAG_ID) != 0) {
			columns.add(COLUMN_ID);
		}
		if ((field & FLAG_TEXT) != 0) {
			columns.add(COLUMN_TEXT);
		}
		if ((field & FLAG_SORT) != 0) {
			columns.add(COLUMN_SORT);
		}
		return columns;
	}
}
