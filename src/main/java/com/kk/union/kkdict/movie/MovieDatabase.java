/*
 * Manages read-only access to the movie dictionary file in the cache directory's dict folder,
 * through one shared instance. Public queries call open first, which opens the file once and
 * caches the handle and its stored schema version until close resets them. When the file is
 * missing or cannot be opened, queries fall back to empty results. needsInit compares the stored
 * version with VERSION to tell whether an existing file is out of date.
 */
package com.kk.union.kkdict.movie;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;

public class MovieDatabase {
    public static final int VERSION = 1;
    private static final String DB_FILE_NAME = "kkunion_movie.db";

    private static MovieDatabase sInstance;

    /**
     * The first call also creates the dict directory if it is absent; later calls return the same
     * instance without touching the disk.
     */
    public static MovieDatabase getInstance(){
        if(sInstance == null) {
            sInstance = new MovieDatabase();
            String dir = AppConfig.getCacheDir() + "dict/";
            File fDir = new File(dir);
            if (!fDir.exists())
                fDir.mkdirs();
        }

        return sInstance;
    }

    /**
     * Returns 0 both when the file is missing and when opening fails, and needsInit treats 0 as
     * older than VERSION.
     */
    public int getVersion(){
        if(!open())
            return 0;

        return mVersion;
    }

    public boolean exists() {
        String path = getDictDir() + DB_FILE_NAME;
        File f = new File(path);
        return f.exists();
    }


    public String getDictDir() {
        return AppConfig.getCacheDir() + "dict/";
    }

    public String getDbFileName(){
        return DB_FILE_NAME;
    }


    public void close(){
        if(mDB != null) {
            mDB.close();
            mDB = null;
        }

        mOpened = false;
    }

    public MovieDao.MovieRecord getMovie(int id, long flags){
        if(!open())
            return new MovieDao.MovieRecord();

        return MovieDao.queryById(mDB, id, flags);
    }

    public boolean hasMovie(int id) {
        if(!open())
            return false;

        return MovieDao.existsById(mDB, id);
    }

    /**
     * True only when the file exists and its stored version is below VERSION; a missing file gives
     * false. For example, a file whose version reads 0 gives true, and one reading 1 gives false.
     */
    public boolean needsInit() {
        boolean rev = false;
        if (!exists()) {
            Logger2.warn("MovieDatabase is not Exist");
        } else {
            int nCurVersion = MovieDatabase.getInstance().getVersion();
            if (nCurVersion < MovieDatabase.VERSION) {
                rev = true;
            }
        }
        return rev;
    }



    private boolean open() {
        if(mOpened)
            return true;

        String path = getDictDir() + DB_FILE_NAME;
        File file = new File(path);
        if(!file.exists()) {
            return false;
        }

        try {
            // On SDK level 15 and below the database is opened without the CorruptionReporter
            // handler.
            if (Build.VERSION.SDK_INT <= 15){
                mDB = SQLiteDatabase.openDatabase(path, null, OPEN_MODE);
            } else {
                mDB = SQLiteDatabase.openDatabase(path, null, OPEN_MODE, new CorruptionReporter());
            }
            mVersion = mDB.getVersion();
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(),e.getMessage(),"error_report_db1","error_report_db1_key_movie");

            // Closing here clears any half-set handle and leaves mOpened false, so the next query
            // retries the open.
            close();
            return false;
        }

        if(mDB == null)
            return false;

        mOpened = true;
        return true;
    }

    private boolean mOpened;
    private SQLiteDatabase mDB;
    private int mVersion;

    public static final int OPEN_MODE = SQLiteDatabase.OPEN_READONLY;
}
