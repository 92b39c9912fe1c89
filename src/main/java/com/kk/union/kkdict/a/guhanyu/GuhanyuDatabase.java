/*
 * Opens guhanyu.db from the app cache's dict/ folder read-only on first use and keeps the handle
 * in one shared instance until close. Every lookup calls openDatabase first, then hands the handle
 * to GuhanyuQuery or GuhanyuText. A missing or unopenable file yields 0, an empty string or a
 * blank Entry.
 */
package com.kk.union.kkdict.a.guhanyu;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.kkdict.utils.Replacer;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;

import android.annotation.SuppressLint;

public class GuhanyuDatabase {
	
	public static final int VERSION = 1;
	public static final int SCHEMA_VERSION = 1;
	
	private static final String DB_FILE_NAME = "guhanyu.db";

	private SQLiteDatabase database;
	private int version;
	/**
	 * Set only after a successful open; close clears it so the next lookup reopens the file.
	 */
	private boolean opened;

	private static GuhanyuDatabase instance;

	public static GuhanyuDatabase getInstance() {
		if (instance == null) {		
			instance = new GuhanyuDatabase();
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

	/**
	 * Returns the file's user_version, read once per open, or 0 when the file cannot be opened.
	 */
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

		return GuhanyuText.queryText(database, id);
	}
	
	public GuhanyuQuery.Entry getEntryById(int id, long flags) {
		if (!openDatabase()) {
			return new GuhanyuQuery.Entry();
		}

		GuhanyuQuery.Entry entry = GuhanyuQuery.queryById(database, id, flags);
		// Replacements are applied to the annotation here only; getEntryByCharacter returns it as
		// decoded.
		entry.annotation = Replacer.applyReplacements(entry.annotation);
		return entry;
	}
	
	public GuhanyuQuery.Entry getEntryByCharacter(String character, long flags) {
		if (!openDatabase()) {
			return new GuhanyuQuery.Entry();
		}

		return GuhanyuQuery.queryByCharacter(database, character, flags);
	}
	
	@SuppressLint("NewApi")
	private boolean openDatabase() {
		if (opened) {
			return true;
		}

		String dbFile = getDictDir() + DB_FILE_NAME;
		if (new File(dbFile).exists()) {
			try {
				// SDK 15 and below open without an error handler; later releases pass a
				// CorruptionReporter.
				if (Build.VERSION.SDK_INT <= 15) {
					database = SQLiteDatabase.openDatabase(dbFile, null,
							SQLiteDatabase.OPEN_READONLY);
				} else {
					database = SQLiteDatabase.openDatabase(dbFile, null,
							SQLiteDatabase.OPEN_READONLY,
							new CorruptionReporter());
				}
				version = database.getVersion();
			} catch (Exception e) {
				StackTraceElement stackTrace = new Throwable().getStackTrace()[0];
				ErrorReporter.report(stackTrace.getFileName() + ":"
						+ stackTrace.getLineNumber(), e.toString(),
						"error_report_db1", "error_report_db1_key_guhanyu");
				// Releases any half-opened handle and leaves opened false, so the next lookup
				// tries again.
				close();
				return false;
			}

		} else {
			return false;
		}

		opened = true;
		return true;
	}
	
	public boolean isUninitialized() {
		if (!isDbExists()) {
			Logger2.log("GuhanyuDatabase is not Exist");
			return false;
		} else if(GuhanyuDatabase.getInstance().getVersion() < GuhanyuDatabase.SCHEMA_VERSION) {
			return true;
		}
		return false;
	}
}
