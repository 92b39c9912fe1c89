/*
 * Owns a lazily created singleton that opens the offline English dictionary database read-only
 * from the dict folder under the cache directory, and answers word lookups through WordQuery. The
 * connection is opened on first need and kept until close. Version checks go through the same
 * open, so a file that exists but cannot be opened reports version 0 and counts as needing an
 * update.
 */
package com.kk.union.kkyingyuk.dictionary;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.FileChecksum;
import com.kk.union.util.Logger2;

import java.io.File;

public class DictionaryManager {

    public static final int DATABASE_VERSION = 1;
    public static final int SCHEMA_VERSION = 1;
    public static final String DATABASE_FILE_NAME = "yingyu_dictionary.db";
    public static final String DATABASE_NAME = "yingyu_dictionary";

    private static DictionaryManager instance;

    private SQLiteDatabase database;
    private int version;
    private boolean opened;

    private DictionaryManager() {

    }

    /**
     * The first call also creates the dict directory under the cache directory, so later file
     * checks have a folder to look in.
     */
    public static DictionaryManager getInstance() {
        if (instance == null) {
            instance = new DictionaryManager();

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
        return DATABASE_FILE_NAME;
    }

    public boolean isDbFileExists() {
        String dbPath = getDictDir() + DATABASE_FILE_NAME;
        File file = new File(dbPath);
        return file.exists();
    }

    /**
     * 词典数据库是否需要更新
     * @return true - 需要更新；false - 不需要更新
     */
    public boolean needsUpdate() {
        // Example: a file that exists but fails to open gives version 0, so this returns true and
        // isReady returns false; a missing file gives false for both.
        if (isDbFileExists()
                && DictionaryManager.getInstance().getDbVersion() < DATABASE_VERSION) {
            return true;
        }
        return false;
    }

    public boolean isReady() {
        if (isDbFileExists() && DictionaryManager.getInstance().getDbVersion() >= DATABASE_VERSION) {
            return true;
        }
        return false;
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        // Clearing opened makes the next call reopen the file.
        opened = false;
    }

    public int getDbVersion() {
        if (!openDatabase()) {
            return 0;
        }
        return version;
    }

    public long getDbSize() {
        String srcFileName = getDictDir() + DATABASE_FILE_NAME;
        // Returns what FileChecksum.computeCrc32 gives for the database file.
        return FileChecksum.computeCrc32(srcFileName);
    }

    @SuppressLint("NewApi")
    private boolean openDatabase() {
        // A failed open leaves opened false, so every later call tries again.
        if (!opened) {
            String path = getDictDir() + DATABASE_FILE_NAME;
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            try {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    database = SQLiteDatabase.openDatabase(path,
                            null,
                            SQLiteDatabase.OPEN_READONLY);
                } else {
                    database = SQLiteDatabase.openDatabase(path,
                            null,
                            SQLiteDatabase.OPEN_READONLY,
                            new CorruptionReporter());
                }
                version = database.getVersion();
                // An unset user version of 0 is treated as 1, so such a file still meets
                // DATABASE_VERSION and is not reported as needing an update.
                if (version == 0) {
                    version = 1;
                }
            } catch (Exception e) {
                return false;
            }
            opened = true;
        }
        return true;
    }

    public WordResult queryWord(String word, long flags) {
        WordResult result;
        // When the database cannot be opened or needs an update, an empty WordResult is returned,
        // with id 0 and a null word and entries.
        if (!openDatabase()) {
            result = new WordResult();
        } else {
            if (needsUpdate()) {
                Logger2.log("yingyu_dictionary.db database is need update");
                result = new WordResult();
            } else {
                result = WordQuery.query(database, word, flags);
            }
        }
        return result;
    }
}
