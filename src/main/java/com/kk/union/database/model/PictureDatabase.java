/*
 * Keeps one handle per name on a read-only SQLite file stored at the cache directory's picture/
 * folder as name plus ".db". The database opens lazily on the first query or version check. It
 * stays open, tracked by the opened flag and the database field, until close() is called. Queries
 * are delegated to PicturePageQuery, PictureRecords and AudioExporter with that shared handle.
 * When the file is missing or cannot be opened, these methods return an empty list, null or false
 * instead. Version checks compare the file's SQLite user version with getRequiredVersion.
 */
package com.kk.union.database.model;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.FileChecksum;
import com.kk.union.util.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureDatabase {
    public static final int MODE_READ_ONLY = 1;

    /**
     * Each name maps to one instance for the life of the process. Entries are never removed, so
     * close() only releases the SQLite handle and a later getInstance call returns the same
     * object.
     */
    private static Map<String, PictureDatabase> instances = new HashMap<>();

    private final String name;
    private boolean opened;
    private SQLiteDatabase database;
    private int version;

    private PictureDatabase(String name) {
        this.name = name;
    }

    public static PictureDatabase getInstance(String name) {
        PictureDatabase i = instances.get(name);
        if (i == null) {
            // The picture directory is created up front so a database file can be placed there
            // later; the result of mkdirs is not checked.
            String dirPath = AppConfig.getCacheDir() + "picture/";
            File dir=new File(dirPath);
            if(!dir.exists()){
            	dir.mkdirs();
            }
            i = new PictureDatabase(name);
            instances.put(name, i);
        }
        return i;
    }


    public String getPictureDir() {
        return AppConfig.getCacheDir() + "picture/";
    }

    public String getDbFileName() {
        return name + ".db";
    }

    /**
     * Only tests that the file exists; it does not open the file or check its contents.
     */
    public boolean exists2() {
        String dbFilePath = getPictureDir() + getDbFileName();
        File dbFile = new File(dbFilePath);
        return dbFile.exists();
    }


    public boolean isUpToDate() {
        // Opens the database as a side effect. If the open fails, the current version is 0, so
        // isUpToDate is false while needsUpdate is true, because the required version is 1.
        return exists2() && getCurrentVersion() >= getRequiredVersion(name);
    }


    public boolean needsUpdate() {
        return exists2() && getCurrentVersion() < getRequiredVersion(name);
    }

    /**
     * Resetting opened makes the next query or version check reopen the file.
     */
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        opened = false;
    }

    /**
     * Returns 0 when the file is missing or cannot be opened, which is below the required version
     * of 1. Otherwise returns the version cached by open().
     */
    public int getCurrentVersion() {
        if (!open()) {
            return 0;
        } else {
            return version;
        }
    }

    /**
     * Every path returns 1, so the required version is 1 for any name. For an empty or null name,
     * a trace is logged first.
     */
    public int getRequiredVersion(String name) {
        if (TextUtils.isEmpty(name)) {
            Logger2.trace();
            return 1;
        }

        if (name.startsWith("picture")) {
        }

        if (name.equals("")) {
        }

        return 1;
    }


    /**
     * Returns whatever FileChecksum.computeCrc32 gives for the database file, not the file's
     * length in bytes.
     */
    public long getFileSize() {
        String dbFilePath = getPictureDir() + getDbFileName();
        return FileChecksum.computeCrc32(dbFilePath);
    }


    /**
     * Null-safe prefix test; a null name yields false.
     */
    public static boolean isPictureKey(String name) {
        return name != null && name.startsWith("picture");
    }

    @SuppressLint("NewApi")
    private boolean open() {
        if (opened) {
            return true;
        }

        String dbFilePath = getPictureDir() + getDbFileName();
        File dbFile = new File(dbFilePath);
        if (!dbFile.exists()) {
            return false;
        }

        try {
            if (Build.VERSION.SDK_INT <= 15) {
                database = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READONLY);
            } else {
                database = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READONLY,
                        new CorruptionReporter());
            }
            // The user version is read once per open and cached, so getCurrentVersion does not
            // query SQLite again.
            version = database.getVersion();
        } catch (Exception e) {
            StackTraceElement callStack = new Throwable().getStackTrace()[0];
            ErrorReporter.reportEvent(callStack.getFileName() + ":" + callStack.getLineNumber(),
                    e.toString(), "error_report_db", "error_db_key_book");
            // Clears the handle and the flag so that a later call retries the open rather than
            // using a half-initialised state.
            close();
            return false;
        }
        opened = true;
        return true;
    }


    /**
     * Each query method returns an empty result (empty list, null or false) when the file is
     * absent or unopenable, so callers cannot tell a missing database from an empty one.
     */
    public List<PicturePageQuery.PagePicture> queryPages(long flags) {
        if (!open()) {
            return new ArrayList<PicturePageQuery.PagePicture>(0);
        }
        return PicturePageQuery.queryPages(database, flags);
    }

    public PicturePageQuery.PagePicture queryPage(int id, long flags) {
        if (!open()) {
            return null;
        }
        return PicturePageQuery.queryPage(database, id, flags);
    }


    public List<PictureRecords.BookPage> queryRecords(long flags) {
        if (!open()) {
            return new ArrayList<PictureRecords.BookPage>(0);
        }
        return PictureRecords.query(database, flags);
    }

    public boolean exportAudio(String path) {
        if (!open()) {
            return false;
        }
        return AudioExporter.exportAudio(database, path);
    }
}
