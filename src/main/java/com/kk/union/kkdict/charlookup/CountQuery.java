/*
 * Looks up one row of the zbh_count table by an integer key and copies its id and three count
 * columns into a CountRow, which adds that key to the fields it inherits from CharStats. When no
 * row matches or the query throws, the caller gets a fresh CountRow with default field values.
 * Failures are reported through ErrorReporter rather than thrown, and the cursor is closed on
 * every path.
 */
package com.kk.union.kkdict.charlookup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

public class CountQuery {

	private static final String TABLE_NAME = "zbh_count";
	
	// 字段名
	private static final String ID_COLUMN = "_id";
	private static final String ZBH_COLUMN = "zbh";
	private static final String COUNT_COLUMN = "count";
	private static final String COMMON_COUNT_COLUMN = "common_count";
	private static final String FC_COUNT_COLUMN = "fc_count";
	
	public static class CountRow extends CharStats {
		public int zbhId;
	}

	/**
	 * 根据指定的zbh查询计数，查不到时返回空对象
	 */
	public static CountRow queryCount(SQLiteDatabase database, int zbh) {
		final CountRow entry = new CountRow();
		String[] returnColumns = { ID_COLUMN, COUNT_COLUMN, COMMON_COUNT_COLUMN, FC_COUNT_COLUMN };
		// The int key is spliced into the SQL text as digits, so zbh 12 gives the clause "zbh=
		// 12".
		String selection = ZBH_COLUMN + "= " + zbh;

		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, returnColumns, selection, null, null, null, null);
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				entry.id = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
				entry.count = cursor.getInt(cursor.getColumnIndex(COUNT_COLUMN));
				entry.commonCount = cursor.getInt(cursor.getColumnIndex(COMMON_COUNT_COLUMN));
				entry.fcCount = cursor.getInt(cursor.getColumnIndex(FC_COUNT_COLUMN));
				// zbhId is set only when a row was found, so it stays 0 for a missing row or a
				// failed query.
				entry.zbhId = zbh;
			}
		} catch (Exception e) {
			// Element 0 of a new Throwable's stack trace is this method itself, so the report
			// names this file and the line of this statement.
			StackTraceElement sf = new Throwable().getStackTrace()[0];
			String fileLine = sf.getFileName() + ":" + sf.getLineNumber();
			ErrorReporter.report(fileLine, e.toString(),
					"error_report_db1", "error_report_db1_key_dict");
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return entry;
	}
}
