/*
 * Reads one row of the guhanyu table, by _id or by the zi column, into an Entry holding row id,
 * character and decoded annotation. Callers choose columns with FLAG_ bits. buildColumns turns the
 * bits into a column list, the query runs on the given handle, and readEntry fills only the listed
 * fields. Errors are reported and yield a blank Entry.
 */
package com.kk.union.kkdict.a.guhanyu;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.BlobDecoder;

import java.util.LinkedList;
import java.util.List;

public class GuhanyuQuery {
	
	public static final long FLAG_ID = 0x0001;
	public static final long FLAG_CHARACTER = 0x0002;
	public static final long FLAG_ANNOTATION = 0x0004;
	
	/**
	 * Covers all three column bits; buildColumns ignores the higher bits.
	 */
	public static final long FLAG_ALL = 0xffff;
	
	private static final String TABLE_NAME = "guhanyu";
	
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_CHARACTER = "zi";
	private static final String COLUMN_ANNOTATION = "zhujie";
	
	static Entry queryById(SQLiteDatabase db, int id, long flags) {
		// The key column is always added; for example FLAG_ANNOTATION (4) becomes 5, selecting _id
		// and zhujie.
		List<String> columns = buildColumns(flags | FLAG_ID);
		String selection = COLUMN_ID + "=" + id;
		
		Cursor cursor = null;
		
		// Returned unchanged, with rowId 0 and null strings, when no row matches or the query
		// throws.
		Entry entry = new Entry();
		
		try {
			cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, 
					null, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Only the first row is read if several match.
				cursor.moveToFirst();
				entry = readEntry(columns, cursor);
			}
		} catch (Exception e) {
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			ErrorReporter.report(stackTrace.getFileName() + ":"
					+ stackTrace.getLineNumber(), e.toString(),
					"error_report_db1", "error_report_db1_key_guhanyu");
		} finally {
			if (cursor!= null) {
				cursor.close();
			}
		}
		
		return entry;
	}
	
	static Entry queryByCharacter(SQLiteDatabase db, String character, long flags) {
		// The character is bound as a query argument rather than joined into the SQL text.
		List<String> columns = buildColumns(flags | FLAG_CHARACTER);
		String selection = COLUMN_CHARACTER + "=?";
		
		Cursor cursor = null;
		
		Entry entry = new Entry();
		
		try {
			cursor = db.query(TABLE_NAME, columns.toArray(new String[0]), selection, 
					new String[] { character }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				entry = readEntry(columns, cursor);
			}
		} catch (Exception e) {
			StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
			ErrorReporter.report(stackTrace.getFileName() + ":"
					+ stackTrace.getLineNumber(), e.toString(),
					"error_report_db1", "error_report_db1_key_guhanyu");
		} finally {
			if (cursor!= null) {
				cursor.close();
			}
		}
		
		return entry;
	}
	
	private static Entry readEntry(List<String> columns, Cursor cursor) {
		Entry entry = new Entry();
		
		// Fields are filled according to what was requested, not according to what the cursor
		// holds.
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
	 * Fields that were not requested keep their defaults: rowId 0 and null strings.
	 */
	public static class Entry {
		public int rowId;
		public String character;
		public String annotation;
	}
}
