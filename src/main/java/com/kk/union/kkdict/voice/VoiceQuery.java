/*
 * Reads rows of the voice table by pinyin on behalf of VoiceDatabase. A flag mask picks which of
 * the three columns to fetch: columnsFor turns the mask into a column list, the query requests
 * only those columns, and readRow fills only the VoiceRow fields that were requested. Each query
 * closes its cursor and turns an exception into an ErrorReporter call plus a default result.
 */
package com.kk.union.kkdict.voice;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

public class VoiceQuery {

	public static final long FLAG_ID = 1;
	public static final long FLAG_PINYIN = 2;
	public static final long FLAG_DATA = 4;

	/**
	 * The mask sets the low 16 bits, which covers FLAG_ID, FLAG_PINYIN and FLAG_DATA.
	 */
	public static final long FLAG_ALL = 0xffff;

	private static final String TABLE_NAME = "voice";

	// 返回字段名
	private static final String ID_COLUMN = "_id";
	private static final String PINYIN_COLUMN = "pinyin";
	private static final String DATA_COLUMN = "data";

	public static class VoiceRow {
		public int id;
		public String pinyin;
		public byte[] data;
	}

	/**
	 * FLAG_ID is always added, so flags 4 requests _id and data. The first matching row is
	 * returned. When nothing matches or the query fails, the result is a VoiceRow with id 0 and
	 * null fields.
	 */
	static VoiceRow queryByPinyin(SQLiteDatabase database, String pinyin,
			long flags) {
		final List<String> columns = columnsFor(FLAG_ID | flags);
		final String selection = PINYIN_COLUMN + "=?";
		// The pinyin is bound as a selection argument; String.valueOf turns a null pinyin into the
		// text "null".
		final String[] selectionArgs = { String.valueOf(pinyin) };
		VoiceRow row = new VoiceRow();

		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME,
					columns.toArray(new String[0]), selection, selectionArgs, null,
					null, null);

			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				row = readRow(columns, cursor);
			}
		} catch (Exception e) {
			StackTraceElement sf = new Throwable().getStackTrace()[0];
			String fileLine = sf.getFileName() + ":" + sf.getLineNumber();
			ErrorReporter.report(fileLine, e.toString(),
					"error_report_db", "error_report_db_key_voice");
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return row;
	}

	/**
	 * Only the row count is used, so the selected id and pinyin are never read. False covers both
	 * no match and a thrown query.
	 */
	static boolean existsByPinyin(SQLiteDatabase database, String pinyin) {
		final List<String> columns = columnsFor(FLAG_ID | FLAG_PINYIN);
		final String selection = PINYIN_COLUMN + "=?";
		final String[] selectionArgs = { String.valueOf(pinyin) };

		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME,
					columns.toArray(new String[0]), selection, selectionArgs, null,
					null, null);
			if (null != cursor && cursor.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
			StackTraceElement sf = new Throwable().getStackTrace()[0];
			String fileLine = sf.getFileName() + ":" + sf.getLineNumber();
			ErrorReporter.report(fileLine, e.toString(),
					"error_report_db", "error_report_db_key_voice");
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * A field whose column was not requested keeps its default: 0 for id and null for pinyin and
	 * data.
	 */
	private static VoiceRow readRow(List<String> columns, Cursor cursor) {
		final VoiceRow row = new VoiceRow();
		if (columns.contains(ID_COLUMN)) {
			row.id = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
		}
		if (columns.contains(PINYIN_COLUMN)) {
			row.pinyin = cursor.getString(cursor.getColumnIndex(PINYIN_COLUMN));
		}
		if (columns.contains(DATA_COLUMN)) {
			row.data = cursor.getBlob(cursor.getColumnIndex(DATA_COLUMN));
		}

		return row;
	}

	/**
	 * Columns are added in the fixed order id, pinyin, data, and bits beyond the three flags are
	 * ignored; for example, flags 5 gives [_id, data].
	 */
	private static List<String> columnsFor(long flags) {
		final List<String> columns = new LinkedList<String>();

		if ((flags & FLAG_ID) != 0) {
			columns.add(ID_COLUMN);
		}

		if ((flags & FLAG_PINYIN) != 0) {
			columns.add(PINYIN_COLUMN);
		}

		if ((flags & FLAG_DATA) != 0) {
			columns.add(DATA_COLUMN);
		}

		return columns;
	}
}
