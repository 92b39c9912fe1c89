/*
 * Opens kkunion_voice.db read-only on first use, from the dict folder under the app cache
 * directory, and forwards pinyin lookups to VoiceQuery. One singleton holds the connection. Each
 * query or version read first calls open(), which reuses the connection once opened is set, so
 * only close() forces a reopen. A missing file or failed open makes queries return an empty row or
 * false instead of throwing. needsUpgrade compares the SQLite user version stored in the file
 * against VERSION.
 */
package com.kk.union.kkdict.voice;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;
import java.util.ArrayList;

public class VoiceDatabase {

	public static final int VERSION = 1;
	public static final int OPEN_MODE = SQLiteDatabase.OPEN_READONLY;
	private static final String DB_FILE_NAME = "kkunion_voice.db";

	private static VoiceDatabase instance;

	private SQLiteDatabase database;
	private boolean opened;
	private int dbVersion;

	public static VoiceDatabase getInstance() {
		if (instance == null) {
			instance = new VoiceDatabase();
			// The dict folder is created only on the first getInstance call, because later calls
			// find instance already set.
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

	public boolean isAvailable() {
		return databaseExists() && !needsUpgrade();
	}

	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
		// opened is cleared even when no connection was held, so the next query runs open() again.
		opened = false;
	}

	public int getVersion() {
		if (!open()) {
			// 0 stands for an unreadable database and is below VERSION 1, so needsUpgrade reports
			// true for a file that exists but fails to open.
			return 0;
		}

		return dbVersion;
	}

	public VoiceQuery.VoiceRow queryByPinyin(String pinyin, long flags) {
		if (!open()) {
			return new VoiceQuery.VoiceRow();
		}

		return VoiceQuery.queryByPinyin(this.database, pinyin, flags);
	}

	public boolean containsPinyin(String pinyin) {
		if (!open()) {
			return false;
		}

		return VoiceQuery.existsByPinyin(this.database, pinyin);
	}

	public boolean containsAllPinyin(ArrayList<String> pinyinList) {
		if (!open()) {
			return false;
		}
		// Iterates a shallow clone of the list and stops with false at the first pinyin that has
		// no row; an empty list yields true.
		ArrayList<String> _pinyinList = (ArrayList<String>) pinyinList.clone();

		for (String pinyin : _pinyinList) {
			if (!VoiceQuery.existsByPinyin(this.database, pinyin)) {
				return false;
			}
		}

		return true;
	}

	private boolean open() {
		if (!opened) {
			String path = getDictDir() + DB_FILE_NAME;
			File file = new File(path);
			if (!file.exists()) {
				return false;
			}

			try {
				// API 15 and below use the three-argument openDatabase; newer releases use the
				// overload that also takes a CorruptionReporter as the error handler.
				if (Build.VERSION.SDK_INT <= 15) {
					database = SQLiteDatabase.openDatabase(path, null, VoiceDatabase.OPEN_MODE);
				} else {
					SQLiteDatabase.CursorFactory factory = null;
					database = SQLiteDatabase.openDatabase(path, factory,
							VoiceDatabase.OPEN_MODE, new CorruptionReporter());
				}
				dbVersion = database.getVersion();
			} catch (Exception e) {
				StackTraceElement sf = new Throwable().getStackTrace()[0];
				String fileLine = sf.getFileName() + ":" + sf.getLineNumber();
				ErrorReporter.report(fileLine, e.toString(),
						"error_report_db", "error_report_db_key_voice");
				// close() drops any half-opened connection and clears opened, so the next call
				// retries the open.
				close();
				return false;
			}

			if (database == null) {
				return false;
			}

			opened = true;
		}

		return true;
	}
	
	/**
	 * Returns false when the file is absent, and isAvailable then fails on databaseExists instead;
	 * otherwise any version below VERSION, including the 0 from a failed open, means an upgrade is
	 * needed.
	 */
	public boolean needsUpgrade() { 
		if (!databaseExists()) {
			Logger2.log("VoiceDatabase is not Exist");
			return false;
		}

		VoiceDatabase db = VoiceDatabase.getInstance();

		return db.getVersion() < VoiceDatabase.VERSION;
	}
}
