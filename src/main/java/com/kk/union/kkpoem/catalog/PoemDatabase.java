/*
 * Gives read-only access to poem.db in the cache's dict folder through one shared instance. Each
 * public query calls openDatabase first. The first successful call opens the file, stores its user
 * version and sets opened, so later calls reuse the same handle until closeDatabase clears both.
 * While the file is missing or will not open, queries return an empty list, an empty string or a
 * blank entity and never touch the database. The table classes' static methods do the actual reads
 * using the shared handle.
 */
package com.kk.union.kkpoem.catalog;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.database.StyleDao;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class PoemDatabase {

	/**
	 * Created by the first getInstance call and returned unchanged after that.
	 */
	private static PoemDatabase instance;

	private PoemDatabase() {
	}

	public static PoemDatabase getInstance() {
		if (instance == null) {
			instance = new PoemDatabase();
			// The dict folder is created on first use so the file can later be placed there. The
			// result of mkdirs is not checked.
			String dictPath = AppConfig.getCacheDir() + "dict/";
			File f = new File(dictPath);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
		return instance;
	}

	/**
	 * get current dictionary path
	 */
	public String getDictPath() {
		return AppConfig.getCacheDir() + "dict/";
	}

	public String getDatabaseName() {
		return DB_FILE_NAME;
	}

	/**
	 * check if the dictionary file exists
	 */
	public boolean isDatabaseFilePresent() {
		String path = getDictPath() + DB_FILE_NAME;
		File file = new File(path);
		return file.exists();
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
		opened = false;
	}

	/**
	 * Opens the database as a side effect and returns 0 when the file is missing or cannot be
	 * opened.
	 */
	public int getDatabaseVersion() {
		int version = 0;
		boolean result = openDatabase();
		if (result) {
			version = this.version;
		}
		return version;
	}

	/**
	 * @return if the dictionary file requires upgrade
	 */
	public boolean isUpdateRequired() {
		boolean result = false;
		// A missing file yields false, not an upgrade. A file that exists but fails to open
		// reports version 0, which is below REQUIRED_VERSION, so it yields true. So does a file at
		// version 54.
		if (!isDatabaseFilePresent()) {
			Logger2.log("PoemDatabase is not Exist");
		} else if (getInstance().getDatabaseVersion() < REQUIRED_VERSION) {
			result = true;
		}
		return result;
	}

	public String getPoemText(int itemId) {
		if (!openDatabase()) {
			return "";
		}
		return StyleDao.queryCss(database, itemId);
	}

	public PoemEntities.PoemLine getPoemItem(int itemId, long field) {
		// Do search
		if (!openDatabase()) {
			return new PoemEntities.PoemLine();
		}
		return PoemEntities.queryPoem(database, itemId, field);
	}

	public List<PoemEntities.PoemLine> getPoemItems(String[] itemIds, long field) {
		// Do search
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		// Copying into a new list means the caller gets a non-null list even when queryPoems
		// returns null.
		List<PoemEntities.PoemLine> result = new LinkedList<>();
		List<PoemEntities.PoemLine> lines = PoemEntities.queryPoems(database, itemIds, field);
		if (lines != null) {
			result.addAll(lines);
		}
		return result;
	}

	// search result
	public List<PoemEntities.PoemLine> searchPoems(String key, int field, long flag) {
		// Do search
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return PoemEntities.searchPoems(database, key, field, flag);
	}

	public List<PoemEntities.PoemLine> getPoemsByKeyword(String key, long flag) {
		// Do search
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return PoemEntities.queryByKeyword(database, key, flag);
	}

	public List<PoemEntities.PoemLine> getPoemsByAuthor(String key, long flag) {
		// Do search
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return PoemEntities.queryByAuthor(database, key, flag);
	}

	public List<PoemEntities.PoemLine> getPoemsByTitle(String key, long flag) {
		// Do search
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return PoemEntities.queryByTitle(database, key, flag);
	}

	public List<PoemEntities.PoemLine> getPoemsByDynasty(String key, long flag) {
		// Do search
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return PoemEntities.queryByDynasty(database, key, flag);
	}

	public List<PoemAuthorRecord.PoemAuthorEntry> getSectionList(long field) {
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return PoemAuthorRecord.queryEntries(database, field);
	}

	public List<EntryTable.PoemTranslation> getEntryList(long flags) {
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return EntryTable.queryEntries(database, flags);
	}

	public String getEntryText(long queryValue, int which) {
		// Do search
		if (!openDatabase()) {
			return "";
		}
		return EntryTable.queryText(database, queryValue, which);
	}

	public SummaryQuery.SummaryRow getNoteItem(int poemId, long queryFlags) {
		if (!openDatabase()) {
			return new SummaryQuery.SummaryRow();
		}
		return SummaryQuery.querySummary(database, poemId, queryFlags);
	}

	public List<CategoryTable.PoemNote> getCategoryList(long field) {
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return CategoryTable.queryCategories(database, field);
	}

	//----- Keben table (1) _id & (2) text & (4) sort & (8) parent -----
	public List<KebenTable.KebenRow> getKebenList(long field) {
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return KebenTable.queryKeben(database, field);
	}

	//----- Jieduan table (1) _id & (2) text & (4) sort -----
	public List<StageTable.StageRow> getStageList(long field) {
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return StageTable.queryStage(database, field);
	}

	public List<TopicQuery.TopicRow> getLevelList(long field) {
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return TopicQuery.queryTopics(database, field);
	}

	public List<RecordTable.PoemIndex> getRecordList(long field) {
		if (!openDatabase()) {
			return new LinkedList<>();
		}
		return RecordTable.queryRecords(database, field);
	}

	/** open database if necessary, return true for existing */
	private boolean openDatabase() {
		// Starts as true, so a handle that is already open returns true without checking the file
		// again.
		boolean result = true;
		if (!opened) {
			String path = getDictPath() + DB_FILE_NAME;
			File file = new File(path);
			if (file.exists()) {
				try {
					// API level 15 and below use the overload with no error handler. Newer levels
					// pass a CorruptionReporter as the DatabaseErrorHandler.
					if (Build.VERSION.SDK_INT <= 15) {
						database = SQLiteDatabase.openDatabase(path, null, OPEN_READONLY);
					}
					else {
						database = SQLiteDatabase.openDatabase(path, null, OPEN_READONLY, new CorruptionReporter());
					}
					version = database.getVersion();
				} catch (Exception e) {
					StackTraceElement ste = new Throwable().getStackTrace()[0];
					ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString());
					// Closing clears any half-set handle and leaves opened false, so the next call
					// tries to open the file again.
					closeDatabase();
					return false;
				}
				opened = true;
			} else {
				// opened stays false here, so each later call checks again whether the file
				// exists.
				result = false;
			}
		}
		return result;
	}

	/**
	 * Equals SQLiteDatabase.OPEN_READONLY, the platform flag for opening a database read-only.
	 */
	public static final int OPEN_READONLY = 0x00000001; // open the database read-only
	private static final String DB_FILE_NAME = "poem.db";
	private boolean opened;
	private SQLiteDatabase database;
	/**
	 * The minimum user version isUpdateRequired accepts. Lower versions, including 0 from a failed
	 * open, count as needing an upgrade.
	 */
	public static final int REQUIRED_VERSION = 55;

	/**
	 * Only meaningful while opened is true, because it is set right after a successful open.
	 */
	private int version;
}
