/*
 * Reads rows of the poem table into PoemLine objects. Each public query builds a WHERE clause,
 * either by id, by a list of ids, or by LIKE on one or more columns, and passes it to query. query
 * always adds FLAG_ID, orders rows by the sort column, and fills only the fields whose columns the
 * flags selected. A failed query is reported to ErrorReporter and returns the rows read before the
 * failure.
 */
package com.kk.union.kkpoem.catalog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;

import java.util.LinkedList;
import java.util.List;

/**
 * The poem table of poem.db. Columns are chosen with the FLAG_* bits, as in the other catalog
 * tables.
 */
public class PoemEntities {

	private static final String TABLE_NAME = "poem";

	/**
	 * Fields whose columns were not selected keep their defaults: null for strings, 0 for ints.
	 */
	public static class PoemLine {
		public int id;
		public String name;
		public String author;
		public int type;
		public String dynasty;
		public int sortOrder;
		public String content;
		public int favorite;
	}

	/**
	 * Each flag is one bit, and flags may be OR-ed together. Bits 4 and 6 to 11 name no column
	 * here, so setting them adds nothing.
	 */
	public static final long FLAG_ID = 1;
	public static final String COLUMN_ID = "_id";
	public static final long FLAG_NAME = 1 << 1;
	public static final String COLUMN_NAME = "mingcheng";
	public static final long FLAG_AUTHOR = 1 << 2;
	public static final String COLUMN_AUTHOR = "zuozhe";
	public static final long FLAG_TYPE = 1 << 3;
	public static final String COLUMN_TYPE = "type";
	public static final long FLAG_DYNASTY = 1 << 5;
	public static final String COLUMN_DYNASTY = "chaodai";
	public static final long FLAG_SORT = 1 << 12;
	public static final String COLUMN_SORT = "sort";
	public static final long FLAG_CONTENT = 1 << 13;
	public static final String COLUMN_CONTENT = "yuanwen";
	public static final long FLAG_FAVORITE = 1 << 14;
	public static final String COLUMN_FAVORITE = "favorite";

	/** field of searchPoems: the column the key is matched against */
	public static final int FIELD_NAME = 0;
	public static final int FIELD_AUTHOR = 1;
	public static final int FIELD_CONTENT = 2;

	/**
	 * When no row matches, the result is an empty PoemLine with id 0, never null.
	 */
	protected static PoemLine queryPoem(SQLiteDatabase database, int poemId, long flags) {
		List<PoemLine> lines = query(database, flags | FLAG_ID, COLUMN_ID + "=?",
				new String[] { String.valueOf(poemId) });
		return lines.isEmpty() ? new PoemLine() : lines.get(0);
	}

	protected static List<PoemLine> queryPoems(SQLiteDatabase database, String[] poemIds, long flags) {
		// A null or empty array returns an empty list without touching the database.
		if (poemIds == null || poemIds.length == 0) {
			return new LinkedList<>();
		}
		StringBuilder selection = new StringBuilder(COLUMN_ID + " IN (");
		// For three ids this builds "_id IN (?,?,?)", and the ids themselves are bound as the
		// arguments.
		for (int i = 0; i < poemIds.length; i++) {
			selection.append(i == 0 ? "?" : ",?");
		}
		selection.append(")");
		return query(database, flags | FLAG_ID, selection.toString(), poemIds);
	}

	protected static List<PoemLine> searchPoems(SQLiteDatabase database, String key, int field, long flags) {
		// Any field other than FIELD_AUTHOR or FIELD_CONTENT, out-of-range values included,
		// searches the title.
		String column = field == FIELD_AUTHOR ? COLUMN_AUTHOR : field == FIELD_CONTENT ? COLUMN_CONTENT : COLUMN_NAME;
		return queryLike(database, key, flags, column);
	}

	/** poems whose title contains key */
	protected static List<PoemLine> queryByKeyword(SQLiteDatabase database, String key, long flags) {
		return queryLike(database, key, flags, COLUMN_NAME);
	}

	protected static List<PoemLine> queryByAuthor(SQLiteDatabase database, String key, long flags) {
		return queryLike(database, key, flags, COLUMN_AUTHOR);
	}

	/** poems whose title, author or text contains key */
	protected static List<PoemLine> queryByTitle(SQLiteDatabase database, String key, long flags) {
		return queryLike(database, key, flags, COLUMN_NAME, COLUMN_AUTHOR, COLUMN_CONTENT);
	}

	/** as queryByTitle, the dynasty matching too */
	protected static List<PoemLine> queryByDynasty(SQLiteDatabase database, String key, long flags) {
		return queryLike(database, key, flags, COLUMN_NAME, COLUMN_AUTHOR, COLUMN_DYNASTY, COLUMN_CONTENT);
	}

	/**
	 * Each column gets its own argument, so for ("li", name, author) the selection is "mingcheng
	 * LIKE ? OR zuozhe LIKE ?" with args "%li%" twice. A % or _ inside key also acts as a
	 * wildcard.
	 */
	private static List<PoemLine> queryLike(SQLiteDatabase database, String key, long flags, String... columns) {
		StringBuilder selection = new StringBuilder();
		String[] args = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			selection.append(i == 0 ? "" : " OR ").append(columns[i]).append(" LIKE ?");
			args[i] = "%" + key + "%";
		}
		return query(database, flags | FLAG_ID, selection.toString(), args);
	}

	/**
	 * Rows are sorted by the sort column even when FLAG_SORT did not select it, since SQL can
	 * order by a column it does not return.
	 */
	private static List<PoemLine> query(SQLiteDatabase database, long flags, String selection, String[] args) {
		List<String> columns = buildColumns(flags);
		List<PoemLine> result = new LinkedList<>();
		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME, columns.toArray(new String[0]), selection, args, null,
					null, COLUMN_SORT + " ASC");
			// The count check matters because the do-while reads a row before its first test,
			// which would fail on an empty cursor.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					result.add(readLine(columns, cursor));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Frame 0 of a new Throwable is this method itself, so the report names this file and
			// line rather than where the exception arose.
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
	 * Columns are looked up by name, so the order buildColumns gives them does not matter here.
	 */
	private static PoemLine readLine(List<String> columns, Cursor cursor) {
		PoemLine line = new PoemLine();
		if (columns.contains(COLUMN_ID)) {
			line.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
		}
		if (columns.contains(COLUMN_NAME)) {
			line.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
		}
		if (columns.contains(COLUMN_AUTHOR)) {
			line.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
		}
		if (columns.contains(COLUMN_TYPE)) {
			line.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
		}
		if (columns.contains(COLUMN_DYNASTY)) {
			line.dynasty = cursor.getString(cursor.getColumnIndex(COLUMN_DYNASTY));
		}
		if (columns.contains(COLUMN_SORT)) {
			line.sortOrder = cursor.getInt(cursor.getColumnIndex(COLUMN_SORT));
		}
		if (columns.contains(COLUMN_CONTENT)) {
			line.content = cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT));
		}
		if (columns.contains(COLUMN_FAVORITE)) {
			line.favorite = cursor.getInt(cursor.getColumnIndex(COLUMN_FAVORITE));
		}
		return line;
	}

	/**
	 * The order is fixed; because every caller adds FLAG_ID, _id always comes first.
	 */
	private static List<String> buildColumns(long flags) {
		List<String> columns = new LinkedList<>();
		if ((flags & FLAG_ID) != 0) {
			columns.add(COLUMN_ID);
		}
		if ((flags & FLAG_NAME) != 0) {
			columns.add(COLUMN_NAME);
		}
		if ((flags & FLAG_AUTHOR) != 0) {
			columns.add(COLUMN_AUTHOR);
		}
		if ((flags & FLAG_TYPE) != 0) {
			columns.add(COLUMN_TYPE);
		}
		if ((flags & FLAG_DYNASTY) != 0) {
			columns.add(COLUMN_DYNASTY);
		}
		if ((flags & FLAG_SORT) != 0) {
			columns.add(COLUMN_SORT);
		}
		if ((flags & FLAG_CONTENT) != 0) {
			columns.add(COLUMN_CONTENT);
		}
		if ((flags & FLAG_FAVORITE) != 0) {
			columns.add(COLUMN_FAVORITE);
		}
		return columns;
	}
}
