/*
 * Gives shared, lazily opened read-only access to the Shuowen dictionary file in the cache
 * directory's dict folder. Each query opens the file on first use and keeps the handle and stored
 * version until close. When the file is missing or fails to open, queries fall back to empty
 * results. Records come from ShuowenDao with their annotation passed through Replacer, while text
 * lookups by index go through ShuowenTextFacade.
 */
package com.kk.union.kkdict.shuowen;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.kkdict.utils.Replacer;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;

import java.io.File;

public class ShuowenDatabase {
    public static final int VERSION = 1;
    private static final String DB_FILE_NAME = "kkunion_shuowen.db";

    private static ShuowenDatabase sInstance;

    /**
     * Creates the dict directory on the first call only; each later call returns the same
     * instance.
     */
    public static ShuowenDatabase getInstance(){
        if(sInstance == null) {
            sInstance = new ShuowenDatabase();
            String dir = AppConfig.getCacheDir() + "dict/";
            File fDir = new File(dir);
            if (!fDir.exists())
                fDir.mkdirs();
        }

        return sInstance;
    }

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

    /**
     * Returns an empty string without querying when the database cannot be opened.
     */
    public String getText(int textIndex) {
        if(!open())
            return "";

        return ShuowenTextFacade.lookup(mDB, textIndex);
    }

    public ShuowenDao.ShuowenRecord getRecord(int id, long flags) {
        if(!open())
            return new ShuowenDao.ShuowenRecord();

        // Replacer is applied to the annotation after the DAO has decoded the blob, so the
        // replacements act on the decoded text.
        ShuowenDao.ShuowenRecord rev = ShuowenDao.queryById(mDB, id, flags);

        rev.annotation = Replacer.applyReplacements(rev.annotation);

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
            // On SDK level 15 and below the file is opened without the CorruptionReporter handler.
            if (Build.VERSION.SDK_INT <= 15){
                mDB = SQLiteDatabase.openDatabase(path, null, OPEN_MODE);
            } else {
                mDB = SQLiteDatabase.openDatabase(path, null, OPEN_MODE, new CorruptionReporter());
            }
            mVersion = mDB.getVersion();
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString(), "error_report_db1", "error_report_db1_key_shuowen");

            // Closing here clears any half-set handle and keeps mOpened false, so the next call
            // retries the open.
            close();
            return false;
        }

        if(mDB == null)
            return false;

        mOpened = true;
        return true;
    }

    /**
     * True only for an existing file whose version is below VERSION. A failed open reads as
     * version 0 and so gives true, while a missing file or a version of 1 gives false.
     */
    public boolean needsInit() {
        boolean rev = false;
        if (!exists()) {
            Logger2.warn("ShuowenDatabase is not Exist");
        } else {
            int nCurVersion = ShuowenDatabase.getInstance().getVersion();
            if (nCurVersion < ShuowenDatabase.VERSION) {
                rev = true;
            }
        }
        return rev;
    }



    private boolean mOpened;
    private SQLiteDatabase mDB;
    private int mVersion;

    public static final int OPEN_MODE = SQLiteDatabase.OPEN_READONLY;
}
