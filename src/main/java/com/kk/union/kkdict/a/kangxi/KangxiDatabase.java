/*
 * Opens kkunion_kangxi.db from the app cache's dict/ folder read-only on first use and keeps one
 * handle in a shared instance until close. Lookups go through openDatabase, then KangxiQuery for
 * rows or KangxiText for text. They fall back to 0, an empty string or a blank Entry when the file
 * is missing or fails to open.
 */
package com.kk.union.kkdict.a.kangxi;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.kkdict.utils.Replacer;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;

public class KangxiDatabase {
	
	public static final int VERSION = 1;
	public static final int SCHEMA_VERSION = 1;
	
	private static final String DB_FILE_NAME = "kkunion_kangxi.db";

	private SQLiteDatabase database;
	private int version;
	private boolean opened;
	
	private static KangxiDatabase instance;
	/**
	 * The first call builds the instance and creates dict/ with its parents; later calls return
	 * the same object.
	 */
	public static KangxiDatabase getInstance() {
		if (instance == null) {		
			instance = new KangxiDatabase();
			String dictDir = AppConfig.getCacheDir() + "dict/";
			File file = new File(dictDir); 
			if (!file.exists()) {
				file.mkdirs();
			}
		}

		return instance;
	}
	
	public String getDictDir() {
		return AppConfig.getCacheDir() + "dict/"; 
	}
	
	public String getDbFileName() {
		return DB_FILE_NAME;
	}
	
	public boolean isDbExists() {
		String dbFile = getDictDir() + DB_FILE_NAME;
		File file = new File(dbFile);
		
		return file.exists();
	}

	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		opened = false;
	}

	public int getVersion() {
		if (!openDatabase()) {
			return 0;
		}

		return version;
	}
	
	public String getText(int id) {
		if (!openDatabase()) {
			return "";
		}

		return KangxiText.queryText(database, id);
	}

	public KangxiQuery.Entry getEntryById(int id, long flags) {
		if (!openDatabase()) {
			return new KangxiQuery.Entry();
		}

		KangxiQuery.Entry entry = KangxiQuery.queryById(database, id, flags);
		// Replacements run on the decoded annotation before it is returned.
		entry.annotation = Replacer.applyReplacements(entry.annotation);
		return entry;
	}
	
	private boolean openDatabase() {
		if (opened) {
			return true;
		}

		String dbFile = getDictDir() + DB_FILE_NAME;
		if (new File(dbFile).exists()) {
			try {
				// SDK 15 and below get no error handler; later releases pass a CorruptionReporter.
				if (Build.VERSION.SDK_INT <= 15) {
					database = SQLiteDatabase.openDatabase(dbFile, null,
							SQLiteDatabase.OPEN_READONLY);
				} else {
					database = SQLiteDatabase.openDatabase(dbFile, null,
							SQLiteDatabase.OPEN_READONLY,
							new CorruptionReporter());
				}
				// The file's user_version, which isUninitialized later compares with
				// SCHEMA_VERSION.
				version = database.getVersion();
			} catch (Exception e) {
				StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
				ErrorReporter.report(stackTrace.getFileName() + ":"
						+ stackTrace.getLineNumber(), e.toString(),
						"error_report_db1", "error_report_db1_key_kangxi");
				// Drops any partial handle and leaves opened false, so a later call retries.
				close();
				return false;
			}

		} else {
			return false;
		}

		if (database == null) {
			return false;
		} else {
			opened = true;
			return true;
		}
	}
	
	/**
	 * A missing file gives false; an existing file whose version reads below 1, including 0 from a
	 * failed open, gives true.
	 */
	public boolean isUninitialized() {
		if (!isDbExists()) {
			Logger2.log("KangxiDatabase is not Exist");
			return false;
		} else if(KangxiDatabase.getInstance().getVersion() < KangxiDatabase.SCHEMA_VERSION) {
			return true;
		}
		return false;
	}
}
