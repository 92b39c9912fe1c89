/*
 * Reads one row of the kangxi table by _id into an Entry, fetching the id plus only the columns
 * whose FLAG_ bits are set. readEntry copies the requested fields, turning null text into empty
 * strings and decoding the annotation blob. Query errors are reported and leave a blank Entry.
 */
package com.kk.union.kkdict.a.kangxi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.BlobDecoder;

import java.util.LinkedList;
import java.util.List;

public class KangxiQuery {
	public static final long FLAG_ID = 0x0001;
	public static final long FLAG_CHARACTER = 0x0002;
	public static final long FLAG_ANNOTATION = 0x0004;

	public static final long FLAG_ALL = 0xffff;

	private static final String TABLE_NAME = "kangxi";

	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_CHARACTER = "zi";
	private static final String COLUMN_ANNOTATION = "zhujie";

	static Entry queryById(SQLiteDatabase db, int id, long flags) {
		List<String> columns = buildColumns(flags | FLAG_ID);
		// The int id is written straight into the selection; for example, id 42 gives "_id=42".
		String selection = COLUMN_ID + "=" + id;

		Cursor cursor = null;

		Entry entry = new Entry();

		try {
			cursor = db.query(TABLE_NAME, columns.toArray(new String[0]),
					selection, null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Built only on a hit; otherwise the blank Entry, with rowId 0 and null strings,
				// is returned.
				entry = readEntry(columns, cursor);
			}
		} catch (Exception e) {
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			ErrorReporter.report(stackTrace.getFileName() + ":"
					+ stackTrace.getLineNumber(), e.toString(),
					"error_report_db1", "error_report_db1_key_kangxi");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return entry;
	}
	
	private static Entry readEntry(List<String> columns, Cursor cursor) {
		Entry entry = new Entry();
		
		if (columns.contains(COLUMN_ID)) {
			int index = cursor.getColumnIndex(COLUMN_ID);
			entry.rowId = cursor.getInt(index);
		}
		if (columns.contains(COLUMN_CHARACTER)) {
			int index = cursor.getColumnIndex(COLUMN_CHARACTER);
			entry.character = cursor.getString(index);
			if (entry.character == null) {
				entry.character = "";
			}
		}
		if (columns.contains(COLUMN_ANNOTATION)) {
			int index = cursor.getColumnIndex(COLUMN_ANNOTATION);
			byte[] data = cursor.getBlob(index);
			if (data != null) {
				// only whole 16-byte blocks are decoded
				int data_size = data.length / 16 * 16;
				if (data_size >= 16) {
					entry.annotation = BlobDecoder.decode(data, data_size);
				}
			}

			if (entry.annotation == null) {
				entry.annotation = "";
			}
		}
		
		return entry;
	}
	
	private static List<String> buildColumns(long flags) {
		// Columns come out in a fixed order: _id, zi, zhujie.
		List<String> columns = new LinkedList<String>();
		
		if ((flags & FLAG_ID) != 0) {
			columns.add(COLUMN_ID);
		}
		if ((flags & FLAG_CHARACTER) != 0) {
			columns.add(COLUMN_CHARACTER);
		}
		if ((flags & FLAG_ANNOTATION) != 0) {
			columns.add(COLUMN_ANNOTATION);
		}
		
		return columns;
	}

	/**
	 * rowId stays 0 and the strings stay null for columns that were not read.
	 */
	public static class Entry {
		public int rowId;
		public String character;
		public String annotation;
	}	
}
