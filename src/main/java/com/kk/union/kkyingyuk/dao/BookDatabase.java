/*
 * Gives read-only access to one book's SQLite file in the cache dict folder and forwards each
 * lookup, with the open handle, to a static method on PressDao, BookDao, PageDao, CatalogDao or
 * BookWordDao. getInstance caches one object per book name, so callers for a book share one
 * handle, opened lazily by ensureOpen and kept until close. Every accessor calls ensureOpen first
 * and falls back when the file is missing or fails to open: null for single objects and for the
 * word and word-id lists, an empty list for pages and sentences, and an empty string for
 * getWordDetail. Open failures are sent to ErrorReporter.
 */
package com.kk.union.kkyingyuk.dao;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;

import com.kk.union.R;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.FileChecksum;
import com.kk.union.util.Logger2;
import com.kk.union.database.CorruptionReporter;
import com.kk.union.kkyingyuk.bean.BookWordInfo;
import com.kk.union.kkyingyuk.bean.EnglishBookInfo;
import com.kk.union.kkyingyuk.bean.PageInfo;
import com.kk.union.kkyingyuk.bean.SentenceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookDatabase {
    /**
     * BOOK_NAME is the base for DB_FILE_NAME and INFO_FILE_NAME, giving yyk_inner_book.db and
     * yyk_inner_book.info.
     */
    public static final String BOOK_NAME                = "yyk_inner_book";
    public static final int    BOOK_TITLE_RES           = R.string.yyk_inner_book_name;
    public static final int    COVER_RES                = R.drawable.yyk_sample_book_cover;
    public static final String BOOK_ID                  = "36";
    public static final String DB_FILE_NAME             = BOOK_NAME + ".db";
    public static final String INFO_FILE_NAME           = BOOK_NAME + ".info";

    public static final int DEFAULT_CODE                = 8888;
    public static final int MIN_VERSION                 = 1;
    public static final int DATA_VERSION                = 200005988;
    public static final int CURRENT_VERSION             = 1;
    private final String bookName;
    private int version;
    private boolean opened;
    private SQLiteDatabase database;
    private static HashMap<String, BookDatabase> instances = new HashMap<String, BookDatabase>();

    private BookDatabase(String bookName) {
        this.bookName = bookName;
    }

    public static BookDatabase getInstance(String bookName) {
        BookDatabase database = instances.get(bookName);
        if (null == database) {
            final File directory = new File(AppConfig.getCacheDir() + "dict/");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            database = new BookDatabase(bookName);
            instances.put(bookName, database);
        }
        return database;
    }



    /**
     * Built from DB_FILE_NAME, so it always points at the yyk_inner_book file whatever name an
     * instance was created with.
     */
    public static String getDefaultDbPath() {
        return AppConfig.getCacheDir() + "dict/" + DB_FILE_NAME;
    }

    public String getDictDir() {
        return AppConfig.getCacheDir() + "dict/";
    }

    public String getDbFileName() {
        return bookName + ".db";
    }

    public boolean dbFileExists() {
        String path = getDictDir() + getDbFileName();
        final File file = new File(path);
        return file.exists();
    }

    public boolean isUsable() {
        // A file that exists but fails to open gives version 0, so it is reported as not usable
        // and as needing an upgrade.
        return dbFileExists() && getDbVersion() >= MIN_VERSION;
    }

    public boolean needsUpgrade() {
        return dbFileExists() && getDbVersion() < MIN_VERSION;
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        opened = false;
    }

    public int getDbVersion() {
        return ensureOpen() ? version : 0;
    }

    public long getDbSize() {
        // Returns the CRC-32 that FileChecksum.computeCrc32 computes for the full file path.
        return FileChecksum.computeCrc32(getDictDir() + getDbFileName());
    }

    @SuppressLint("NewApi")
    private boolean ensureOpen() {
        if (opened) { return true; }

        final String path = getDictDir() + getDbFileName();
        final File file = new File(path);
        if (!file.exists()) { return false; }

        try {
        	if(Build.VERSION.SDK_INT <= 15 ){
        		database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        	}else{
        		database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, new CorruptionReporter());
        	}
            version = database.getVersion();
        } catch (Exception e) {
            if (database != null) {
                database.close();
                database = null;
            }
            // The new Throwable's top frame is ensureOpen itself, so the report carries this
            // source file's name and the line where the Throwable is created, not the frame that
            // threw.
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            String clazz = stack.getFileName() + ":" + stack.getLineNumber();
            ErrorReporter.report(clazz, e.toString(), "error_report_db", "error_db_key_book");
            return false;
        }
        
        opened = true;
        return true;
    }
    
    public PressDao.PressInfo2 getWordInfo(int id) {
        return !ensureOpen() ? null : PressDao.queryPressById(database, id);
    }

    public EnglishBookInfo getEnglishBook(int id, long flags) {
        return !ensureOpen() ? null : BookDao.getBookById(database, id, flags);
    }

    public List<PageInfo> getPages(int bookId) {
        // Pages for a book are read with the fixed flag mask 94, handed to PageDao unchanged.
        return ensureOpen()
                ? PageDao.queryPagesByBook(database, bookId, 94L)
                : new ArrayList<PageInfo>(0);
    }

    /**
     * Reads a single page with flag mask 32 and returns its bitmapImage; both a closed database
     * and an unknown page id log a trace and yield null.
     */
    public Bitmap getPageBitmap(int id) {
        Bitmap bitmap = null;
        if (!ensureOpen()) {
            Logger2.trace();
        } else {
            PageInfo info = PageDao.queryPageById(database, id, 32L);
            if (info != null) {
                bitmap = info.bitmapImage;
            } else {
                Logger2.trace();
            }
        }
        return bitmap;
    }

    public List<SentenceInfo> getSentences(int book, long flags) {
        return ensureOpen()
                ? CatalogDao.queryByBook(database, book, flags)
                : new ArrayList<SentenceInfo>(0);
    }

    public List<SentenceInfo> getSentencesByIds(List<Integer> ids, long flags) {
        return ensureOpen()
                ? CatalogDao.queryByIds(database, ids, flags)
                : new ArrayList<SentenceInfo>(0);
    }

    public List<SentenceInfo> getSentencesFor(int parentId, long flags) {
        return ensureOpen()
                ? CatalogDao.queryByParent(database, parentId, flags)
                : new ArrayList<SentenceInfo>(0);
    }

    public SentenceInfo getSentence(int id, long flags) {
        return !ensureOpen() ? null : CatalogDao.queryById(database, id, flags);
    }
    public String getWordText(int id ) {
        // Returns null when the database cannot be opened, otherwise whatever
        // CatalogDao.cacheAudio gives for the id.
        return   !ensureOpen() ? null : CatalogDao.cacheAudio(database, id);
    }
    
    public List<BookWordInfo> getBookWords(int id, long flags) {
        return !ensureOpen() ? null : BookWordDao.queryBookWords(database, id, flags);
    }

    public List<Integer> getWordIds(int unitId){
    	return !ensureOpen() ? null : BookWordDao.queryUnitIds(database, unitId);
    }
    public String getWordDetail(int id,boolean isGetWord) {
        // isGetWord is passed through to BookWordDao.getEvoAudioPath; unlike most accessors here
        // this returns an empty string rather than null when the database cannot be opened.
        return  !ensureOpen() ? "" : BookWordDao.getEvoAudioPath(database, id,isGetWord);
    }
}
