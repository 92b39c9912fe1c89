/*
 * Keeps one shared read-only handle to the dictionary SQLite file in the cache directory's dict
 * folder, and opens it lazily on the first query or version request. Each query method first calls
 * ensureOpen. If the file is missing or fails to open, the method returns an empty entry or an
 * empty list. Otherwise it passes the open handle to WordQuery or ZhWordQuery. The handle, the
 * opened flag and the cached version are shared by all callers, and close resets them so the next
 * call reopens the file.
 */
package com.kk.union.kkyingyuk.db.query;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.FileChecksum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Opens the dictionary database read-only and dispatches the word queries. */
public class DictDatabase {

	private static DictDatabase instance;
	private SQLiteDatabase database;
	private boolean opened;
	private int version;

	/**
	 * Only the first call creates the instance and the dict directory; later calls return the same
	 * object without checking the directory again.
	 */
	public static DictDatabase getInstance() {
		if (null == instance) {
			instance = new DictDatabase();
			String file = AppConfig.getCacheDir() + "dict/";
			File _file = new File(file);
			if (!_file.exists()) {
				_file.mkdirs();
			}
		}
		return instance;
	}

	private DictDatabase() {
	}

	public String getDictDir() {
		return AppConfig.getCacheDir() + "dict/";
	}

	public String getDbFileName() {
		return DB_NAME;
	}

	public boolean isDbExists() {
		String path = getDictDir() + DB_NAME;
		File dbFile = new File(path);
		return (dbFile.exists());
	}

	public void close() {
		if (null != database) {
			database.close();
			database = null;
		}
		opened = false;
	}

	/** Returns the database version, or 0 if it cannot be opened. */
	public int getVersion() {
		return !ensureOpen() ? 0 : version;
	}

	/**
	 * Returns whatever FileChecksum.computeCrc32 computes for the database file path.
	 */
	public long getDbSize() {
		String path = getDictDir() + DB_NAME;
		long v = FileChecksum.computeCrc32(path);
		return v;
	}

	/** Opens the database on first use; false if the file is missing or cannot be opened. */
	@SuppressLint("NewApi")
	private boolean ensureOpen() {
		// A missing file returns false without setting opened, so a later call retries once the
		// file is in place.
		if (!opened) {
			String path = getDictDir() + DB_NAME;
			File dbFile = new File(path);
			if (!dbFile.exists()) {
				return false;
			}
			try {
				// Up to API level 15 the file is opened without an error handler; on newer levels
				// a CorruptionReporter is passed as the DatabaseErrorHandler.
				if (Build.VERSION.SDK_INT <= 15) {
					database = SQLiteDatabase.openDatabase(path, null,
							SQLiteDatabase.OPEN_READONLY);
				} else {
					database = SQLiteDatabase.openDatabase(path, null,
							SQLiteDatabase.OPEN_READONLY,
							new CorruptionReporter());
				}
				// The version is read once here and cached; getVersion keeps returning it until a
				// close and reopen.
				version = database.getVersion();
			} catch (Exception e) {
				StackTraceElement se = new Throwable().getStackTrace()[0];
				String errFlag = se.getFileName() + ":" + se.getLineNumber();
				String error = e.toString();
				ErrorReporter.reportError(errFlag, error, "error_report_db",
						"error_db_key_dict");
				// close clears the half-opened handle and the opened flag so the next call tries
				// to open again.
				close();
				return false;
			}
			opened = true;
		}
		return true;
	}

	/**
	 * When the open fails, the caller gets a blank entry rather than null.
	 */
	public WordQuery.WordEntry findWord(String word, long flags) {
		return !ensureOpen() ? new WordQuery.WordEntry() : WordQuery.queryByWord(
				database, word, flags);
	}

	public ZhWordQuery.ZhWordEntry findEntry(String word, long flags) {
		return !ensureOpen() ? new ZhWordQuery.ZhWordEntry() : ZhWordQuery
				.queryByWord(database, word, flags);
	}

	public List<WordQuery.WordEntry> findAll(long flags) {
		return !ensureOpen() ? new ArrayList<WordQuery.WordEntry>(0) : WordQuery
				.queryAll(database, flags);
	}

	public List<WordQuery.WordEntry> findByWords(List<String> words, long flags) {
		return !ensureOpen() ? new ArrayList<WordQuery.WordEntry>(0) : WordQuery
				.queryByWords(database, words, flags);
	}

	public List<WordQuery.WordEntry> findByPinyin(String pinyin, long flags) {
		return !ensureOpen() ? new ArrayList<WordQuery.WordEntry>(0) : WordQuery
				.queryByPos(database, pinyin, flags);
	}

	public List<ZhWordQuery.ZhWordEntry> findEntriesByPinyin(String pinyin, long flags) {
		return !ensureOpen() ? new ArrayList<ZhWordQuery.ZhWordEntry>(0) : ZhWordQuery
				.queryByPos(database, pinyin, flags);
	}

	public static final String DB_NAME = "yyk_dictionary_basics.db";
	public static final String INFO_NAME = "yyk_dictionary.info";
}
