/*
 * Reads rows of the xiangjie table by numeric id or by character on behalf of XiangjieDatabase.
 * The caller's flag mask becomes a column list through columnsFor. The query requests those
 * columns, and readRow copies them into an XiangjieRow, decoding the zhujie blob with BlobDecoder.
 * Each query closes its cursor, reports exceptions through ErrorReporter and returns a default row
 * when nothing matches.
 */
package com.kk.union.kkdict.xiangjie;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.BlobDecoder;

import java.util.LinkedList;
import java.util.List;

public class XiangjieQuery {

	public static final long FLAG_ID = 1;
	public static final long FLAG_ZI = 2;
	public static final long FLAG_ZHUJIE = 4;
	/**
	 * The low 16 bits are set, so this covers all three column flags.
	 */
	public static final long FLAG_ALL = 0xffff;

	private static final String TABLE_NAME = "xiangjie";

	private static final String ID_COLUMN = "_id";
	private static final String ZI_COLUMN = "zi";
	private static final String ZHUJIE_COLUMN = "zhujie";

	public static class XiangjieRow {
		public int id;
		public String zi;
		public String zhujie;
	}

	/**
	 * FLAG_ID is always added. The id is spliced into the SQL as digits, so id 42 gives "_id=42".
	 */
	static XiangjieRow queryById(SQLiteDatabase database, int xiangjieId,
								 long flags) {
		final List<String> columns = columnsFor(FLAG_ID | flags);
		final String selection = ID_COLUMN + "=" + xiangjieId;
		XiangjieRow xiangjieRow = new XiangjieRow();

		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME,
					columns.toArray(new String[0]), selection, null, null,
					null, null);
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				xiangjieRow = readRow(columns, cursor);
			}
		} catch (Exception e) {
			StackTraceElement sf = new Throwable().getStackTrace()[0];
			String fileLine = sf.getFileName() + ":" + sf.getLineNumber();
			ErrorReporter.report(fileLine, e.toString(),
					"error_report_db", "error_report_db_key_xiangjie");
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return xiangjieRow;
	}

	static XiangjieRow queryByZi(SQLiteDatabase database, String zi, long flags) {
		// FLAG_ZI is always added, so flags 4 gives [zi, zhujie]; the character is bound as a
		// selection argument instead of being spliced into the SQL.
		final List<String> columns = columnsFor(FLAG_ZI | flags);
		final String selection = ZI_COLUMN + "=?";
		final String[] selectionArgs = { String.valueOf(zi) };
		XiangjieRow xiangjieRow = new XiangjieRow();

		Cursor cursor = null;
		try {
			cursor = database.query(TABLE_NAME,
					columns.toArray(new String[0]), selection, selectionArgs, null,
					null, null);
			if (null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				xiangjieRow = readRow(columns, cursor);
			}
		} catch (Exception e) {
			StackTraceElement sf = new Throwable().getStackTrace()[0];
			String fileLine = sf.getFileName() + ":" + sf.getLineNumber();
			ErrorReporter.report(fileLine, e.toString(),
					"error_report_db", "error_report_db_key_xiangjie");
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return xiangjieRow;
	}

	private static XiangjieRow readRow(List<String> columns, Cursor cursor) {
		final XiangjieRow row = new XiangjieRow();
		if (columns.contains(ID_COLUMN)) {
			row.id = cursor.getInt(cursor.getColumnIndex(ID_COLUMN));
		}
		if (columns.contains(ZI_COLUMN)) {
			row.zi = cursor.getString(cursor.getColumnIndex(ZI_COLUMN));
			// A NULL zi becomes "", so zi is never null whenever its column was requested.
			if (null == row.zi) {
				row.zi = "";
			}
		}
		if (columns.contains(ZHUJIE_COLUMN)) {
			byte[] data = cursor.getBlob(cursor
					.getColumnIndex(ZHUJIE_COLUMN));
			if (null != data) {
				// Only whole 16-byte blocks go to the decoder. A 40-byte blob gives length 32, so
				// its last 8 bytes are not passed on, and a blob under 16 bytes is not decoded at
				// all.
				int length = (data.length / 16) * 16; // round down to whole 16-byte blocks
				if (length >= 16) {
					row.zhujie = BlobDecoder.decode(data, length);
				}
			}
			// This also covers a NULL blob, a blob that is too short, and a null result from the
			// decoder, so a requested zhujie is never null here.
			if (null == row.zhujie) {
				row.zhujie = "";
			}
		}

		return row;
	}

	/**
	 * Columns are added in the fixed order id, zi, zhujie, and bits beyond the three flags are
	 * ignored; FLAG_ALL yields all three.
	 */
	private static List<String> columnsFor(long flags) {
		final List<String> columns = new LinkedList<String>();

		if ((flags & FLAG_ID) != 0) {
			columns.add(ID_COLUMN);
		}

		if ((flags & FLAG_ZI) != 0) {
			columns.add(ZI_COLUMN);
		}

		if ((flags & FLAG_ZHUJIE) != 0) {
			columns.add(ZHUJIE_COLUMN);
		}

		return columns;
	}
}
