/*
 * Opens kkunion_xiangjie.db read-only on first use, from the dict folder under the app cache
 * directory. It sends entry lookups by id or by character to XiangjieQuery and text lookups by id
 * to XiangjieLookup. The zhujie text of each entry passes through Replacer.applyReplacements after
 * the query. When the file is missing or will not open, callers get "", an empty row, or version 0
 * instead of an exception.
 */
package com.kk.union.kkdict.xiangjie;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.kkdict.utils.Replacer;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;

public class XiangjieDatabase {

	public static final int VERSION = 1;
	public static final int OPEN_MODE = SQLiteDatabase.OPEN_READONLY;
	private static final String DB_FILE_NAME = "kkunion_xiangjie.db";

	private static XiangjieDatabase instance;

	private SQLiteDatabase database;
	private boolean opened;
	private int dbVersion;

	/**
	 * The dict folder is created only on the first call, because later calls find instance already
	 * set.
	 */
	public static XiangjieDatabase getInstance() {
		if (instance == null) {
			instance = new XiangjieDatabase();
			String DIR_DICT = AppConfig.getCacheDir() + "dict/";
			File file = new File(DIR_DICT);
			if (!file.exists())
				file.mkdirs();
		}

		return instance;
	}

	public String getDictDir() {
		return AppConfig.getCacheDir() + "dict/";
	}

	public String getDbFileName() {
		return DB_FILE_NAME;
	}

	public boolean databaseExists() {
		File file = new File(getDictDir() + DB_FILE_NAME);
		if (file.exists()) {
			return true;
		}

		return false;
	}

	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		// opened is cleared unconditionally, so the next lookup goes through openDatabase again.
		opened = false;
	}

	public int getVersion() {
		if (!openDatabase()) {
			// 0 means the database could not be read; since 0 is below VERSION, needsUpgrade
			// reports true for an existing file that fails to open.
			return 0;
		}

		return dbVersion;
	}

	public String getTextById(int id) {
		if (!openDatabase()) {
			return "";
		}

		return XiangjieLookup.lookupText(database, id);
	}

	public XiangjieQuery.XiangjieRow getEntryById(int id, long flags) {
		XiangjieQuery.XiangjieRow row;
		if (!openDatabase()) {
			row = new XiangjieQuery.XiangjieRow();

		} else {
			row = XiangjieQuery.queryById(database, id, flags);
			// If the flags omit FLAG_ZHUJIE or no row matched, zhujie is still null when it
			// reaches Replacer; readRow sets "" only when that column was requested.
			row.zhujie = Replacer.applyReplacements(row.zhujie);
		}

		return row;
	}

	public XiangjieQuery.XiangjieRow getEntryByZi(String zi, long flags) {
		XiangjieQuery.XiangjieRow row;
		if (!openDatabase()) {
			row = new XiangjieQuery.XiangjieRow();

		} else {
			// queryByZi adds FLAG_ZI but not FLAG_ID, so id stays 0 unless the caller's flags
			// include FLAG_ID.
			row = XiangjieQuery.queryByZi(database, zi, flags);
			row.zhujie = Replacer.applyReplacements(row.zhujie);
		}

		return row;
	}

	/**
	 * The lint suppression covers the four-argument openDatabase overload, which runs only behind
	 * the SDK_INT check below.
	 */
	@SuppressLint("NewApi")
	private boolean openDatabase() {
		if (!opened) {
			String path = getDictDir() + DB_FILE_NAME;

			File file = new File(path);
			if (!file.exists()) {
				return false;
			}

			try {
				if (Build.VERSION.SDK_INT <= 15) {
					database = SQLiteDatabase.openDatabase(path, null,
							XiangjieDatabase.OPEN_MODE);
				} else {
					SQLiteDatabase.CursorFactory factory = null;
					database = SQLiteDatabase.openDatabase(path, factory,
							XiangjieDatabase.OPEN_MODE, new CorruptionReporter());
				}

				dbVersion = database.getVersion();
			} catch (Exception e) {
				StackTraceElement sf = new Throwable().getStackTrace()[0];
				String fileLine = sf.getFileName() + ":" + sf.getLineNumber();
				ErrorReporter.report(fileLine, e.toString(),
						"error_report_db", "error_report_db_key_xiangjie");

				close();
				return false;
			}

			// opened is set only after a successful open, so a failed attempt is retried on the
			// next call.
			opened = true;
		}

		return true;
	}

	/**
	 * Returns false when the file is absent; otherwise a stored version below VERSION, including
	 * the 0 from a failed open, means an upgrade is needed.
	 */
	public boolean needsUpgrade() {
		if (!databaseExists()) {
			Logger2.log("XiangjieDatabase is not Exist");
			return false;
		}

		XiangjieDatabase db = XiangjieDatabase.getInstance();

		return db.getVersion() < XiangjieDatabase.VERSION;
	}
}
