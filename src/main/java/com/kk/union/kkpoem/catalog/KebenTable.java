/*
 * Reads every row of the keben table into KebenRow objects, sorted by ascending sort value. The
 * caller passes a bitmask of FLAG_ constants: buildKebenColumns turns the set bits into the column
 * list for the query, and readKebenRow fills only the fields whose column is in that list.
 * Unselected fields keep Java defaults (0 or null). A query error is reported and the method
 * returns the rows read before the failure, which may be none.
 */
package com.kk.union.kkpoem.catalog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

public class KebenTable {

	private static final String TABLE_NAME = "keben";

	public static class KebenRow {
		public int rowId;
		public String text;
		public double sort;
		public String parent;
	}

	public static final long FLAG_ID = 1;
	public static final String COLUMN_ID = "_id";
	public static final long FLAG_TEXT = 1 << 1;
	public static final String COLUMN_TEXT = "text";
	public static final long FLAG_SORT = 1 << 2;
	public static final String COLUMN_SORT = "sort";
	public static final long FLAG_PARENT = 1 << 3;
	public static final String COLUMN_PARENT = "parent";

	/**
	 * Sets bits 0 to 15, so it covers all four column flags; the extra bits match no column and
	 * add nothing.
	 */
	public static final long FLAG_ALL = 0xffff;

	/*
	 * Get all rows of the table ordered by sort. Returned columns are the ones
	 * selected by flags
	 */
	protected static List<KebenRow> queryKeben(SQLiteDatabase database, long flags) {

		List<String> columns = buildKebenColumns(flags);
		List<KebenRow> result = new LinkedList<>();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), null, null, null,
					null, COLUMN_SORT + " ASC");
			// The count check keeps the do-while from reading a row from an empty cursor.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					result.add(readKebenRow(columns, cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// The first frame of a new Throwable is this method, so the report names the source
			// file and line of this catch block.
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	private static KebenRow readKebenRow(List<String> columns, Cursor cursor) {
		KebenRow row = new KebenRow();
		if (columns.contains(COLUMN_ID)) {
			row.rowId = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
		}
		if (columns.contains(COLUMN_TEXT)) {
			row.text = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT));
		}
		if (columns.contains(COLUMN_SORT)) {
			row.sort = cursor.getDouble(cursor.getColumnIndex(COLUMN_SORT));
		}
		if (columns.contains(COLUMN_PARENT)) {
			row.parent = cursor.getString(cursor.getColumnIndex(COLUMN_PARENT));
		}
		return row;
	}

	/**
	 * Columns are added in a fixed order; for example flags 10 (FLAG_TEXT | FLAG_PARENT) gives
	 * [text, parent].
	 */
	private static List<String> buildKebenColumns(long flags) {
		List<String> columns = new LinkedList<>();
		if ((flags & FLAG_ID) != 0) {
			columns.add(COLUMN_ID);
		}
		if ((flags & FLAG_TEXT) != 0) {
			columns.add(COLUMN_TEXT);
		}
		if ((flags & FLAG_SORT) != 0) {
			columns.add(COLUMN_SORT);
		}
		if ((flags & FLAG_PARENT) != 0) {
			columns.add(COLUMN_PARENT);
		}
		return columns;
	}
}
