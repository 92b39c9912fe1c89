/*
 * Gives read-only access to one SQLite book file under the cache dict/ directory, with one cached
 * object per key from getInstance. Each load method first calls initDatabase, which opens the file
 * on first use and records its user version. That open handle is then shared by later queries
 * until closeDatabase. The loaders pass the handle to the DAO classes and return a new empty
 * object or list when the file is missing or fails to open. Several loaders also merge query rows
 * into Kewen objects and copy row or kewen data down into their dictation words.
 */
package com.kk.union.db.book.query;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.kk.union.R;
import com.kk.union.database.CorruptionReporter;
import com.kk.union.kkyuwen.entity.Dictation;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.kkyuwen.entity.Word;
import com.kk.union.util.AppConfig;
import com.kk.union.util.FileChecksum;
import com.kk.union.util.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BookDatabase {

    public static final String EMPTY_NAME = "";
    public static final String DEFAULT_ID = "9999";
    public static final String BOOK_PREFIX = "book";
    /**
     * Evaluates to book_9999.db, the same file name getDbFileName gives the object returned by
     * getInstance(9999) or getInstance("book_9999").
     */
    public static final String DB_FILE_NAME = BOOK_PREFIX + "_" + DEFAULT_ID + ".db";
    public static final String INFO_FILE_NAME = "yuwen_" + DEFAULT_ID + ".info";
    public static final int COVER_RES_ID = R.drawable.yuwen_sample_book_cover;

    public static final int MODE_A = 1;
    public static final int MODE_B = 2;

    public static final int DEFAULT_BOOK_ID = 9999;
    public static final String SAMPLE_BOOK_NAME = "语文样例书";
    /**
     * Equals the key getInstance builds for DEFAULT_BOOK_ID, so both address the same cached
     * object.
     */
    public static final String SAMPLE_BOOK_KEY = "book_9999";

    /**
     * Cache key such as book_12; it is also the database file name without the .db suffix.
     */
    private final String name;
    private SQLiteDatabase database;
    /**
     * True once initDatabase has opened the file; while true, initDatabase skips the file check
     * and reuses database.
     */
    private boolean opened;
    /**
     * User version read at open time, returned by getVersion and getDbVersion.
     */
    private int version;
    /**
     * One object per key, kept for the process lifetime; nothing here removes entries.
     */
    private static HashMap<String, BookDatabase> instances = new HashMap<>();
    /**
     * Holds whichever object the last getInstance call looked up or created; every call reassigns
     * it.
     */
    private static BookDatabase instance = null;
    private static final String LOG_TAG = "YuwenBookDatabase";

    private BookDatabase(String key) {
        name = key;
    }

    /**
     * Prefixes book_ unless the text of id already contains book, e.g. 12 becomes book_12 while
     * book_12 stays as it is; later requests for a key return the stored object.
     */
    public static BookDatabase getInstance(Object id) {
        String key = ("" + id).contains(BOOK_PREFIX) ? "" + id : BOOK_PREFIX + "_" + id;
        instance = instances.get(key);
        if (instance == null) {
            String dir = AppConfig.getCacheDir() + "dict/";
            File folder = new File(dir);
            // The folder is created only when a key is first seen; if it can't be created,
            // isDatabaseExist and initDatabase simply find no file.
            if(!folder.exists()){
                folder.mkdirs();
            }
            instance = new BookDatabase(key);
            instances.put(key, instance);
            return instance;
        }
        return instance;
    }

    // 无论书本标识如何都返回 MODE_B
    public static int getSampleType(String type) {
        if (!TextUtils.isEmpty(type)) {
            if (type.startsWith(BOOK_PREFIX)) {
                return MODE_B;
            } else {
                return MODE_B;
            }
        }
        return MODE_B;
    }

    /**
     * Every branch returns MODE_A; an empty or null type also logs an error first.
     */
    public static int getCoverType(String type) {
        if (TextUtils.isEmpty(type)) {
            Logger2.logError();
        } else {
            if (type.startsWith(BOOK_PREFIX)) {
                return MODE_A;
            } else {
                return MODE_A;
            }

        }
        return MODE_A;
    }

    public String getDictDir() {
        return AppConfig.getCacheDir() + "dict/";
    }

    public String getDbFileName(){
        return this.name + ".db";
    }

    /**
     * Checks only that the file is present, without opening it or reading its version.
     */
    public boolean isDatabaseExist() {
        String path = getDictDir() + getDbFileName();
        Log.d(LOG_TAG, "isDatabaseExist: DB : " + path);
        File file = new File(path);
        return file.exists();
    }

    /**
     * Closes the shared handle and clears opened, so the next load reopens the file through
     * initDatabase.
     */
    public void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
        opened = false;
    }

    /**
     * True for an existing file whose user version is below 1, e.g. the SQLite default 0; a file
     * that exists but fails to open also counts, because getVersion then returns 0, while a
     * missing file gives false.
     */
    public boolean isOutdated() {
        return isDatabaseExist() && getVersion() < 1;
    }

    /**
     * Opens the database if needed and returns the cached version, or 0 when the file is missing
     * or fails to open.
     */
    public int getVersion() {
        return initDatabase() ? version : 0;
    }

    /**
     * With closeFirst, clearing opened makes initDatabase open the file again and reread version
     * instead of reusing the value cached at the first open.
     */
    public int refreshVersion(boolean closeFirst) {
        if (closeFirst) {
            opened = false;
        }
        return getVersion();
    }

    /**
     * Returns what FileChecksum.computeCrc32 gives for the database file path; no size is read
     * here.
     */
    public long getFileLength() {
        String path = getDictDir() + getDbFileName();
        return FileChecksum.computeCrc32(path);
    }

    /**
     * Queries by kewen.serverId and fills the given object in place, so on success the result is
     * that same instance; if the database is unavailable it returns a new empty Kewen and leaves
     * the argument untouched.
     */
    public Kewen loadKewen(Kewen kewen, long flag) {
        Kewen inner = kewen;
        if (initDatabase()) {
            KewenDao.KewenRow row = KewenDao.queryKewen(database, kewen.serverId, flag);
            kewen.dictations = row.dictations;
            kewen.reviewDictations = row.reviewDictations;
            kewen.extraDictations = row.extraDictations;
            kewen.completedDictations = row.completedDictations;
            kewen.unit = row.unit;
            kewen.lastIndex = row.lastIndex;
            kewen.finished = row.finished;
            kewen.jsonContent = row.jsonContent;
            kewen.verseJson = row.verseJson;
            // Words in the dictation, review and extra lists take their shared fields from the
            // just-filled kewen, while completed dictations below copy from row instead.
            for (Dictation dic : kewen.dictations) {
                dic.word.copyFromKewen(kewen);
                for (Word word : dic.words) {
                    word.copyFromKewen(kewen);
                }
            }
            for (Dictation dic : kewen.reviewDictations) {
                dic.word.copyFromKewen(kewen);
                for (Word word : dic.words) {
                    word.copyFromKewen(kewen);
                }
            }
            for (Dictation dic : kewen.extraDictations) {
                dic.word.copyFromKewen(kewen);
                for (Word word : dic.words) {
                    word.copyFromKewen(kewen);
                }
            }
            for (Dictation dic : kewen.completedDictations) {
                dic.word.copyFromRow(row);
                for (Word word : dic.words) {
                    word.copyFromRow(row);
                }
            }
        } else {
            inner = new Kewen();
        }
        return inner;
    }

    /**
     * Returns the raw row, or an empty KewenRow when the database can't be opened.
     */
    public KewenDao.KewenRow loadKewenData(int kewenId, long flag) {
        if (initDatabase()) {
            return KewenDao.queryKewen(database, kewenId, flag);
        } else {
            return new KewenDao.KewenRow();
        }
    }

    /**
     * Matches each input Kewen to the first row with the same id, overwrites its fields and nested
     * words from that row, and adds that same instance to the result. Result order follows the
     * input, and inputs with no row are dropped: ids [3, 5] with a row only for 5 give a
     * one-element list holding the input for 5.
     */
    public ArrayList<Kewen> loadKewenList(ArrayList<Kewen> list, long flag) {
        ArrayList<Kewen> rsList;
        if (initDatabase()) {
            List<KewenDao.KewenRow> kewenList = KewenDao.queryKewenList(database, list, flag);
            rsList = new ArrayList<>();
            for (Kewen kewen : list) {
                for (KewenDao.KewenRow row : kewenList) {
                    if (kewen.serverId == row.id) {
                        kewen.dictations = row.dictations;
                        kewen.reviewDictations = row.reviewDictations;
                        kewen.extraDictations = row.extraDictations;
                        kewen.completedDictations = row.completedDictations;
                        kewen.unit = row.unit;
                        kewen.lastIndex = row.lastIndex;
                        kewen.finished = row.finished;
                        kewen.serverId = row.id;
                        kewen.title = row.title;
                        kewen.content = row.content;
                        kewen.audio = row.audio;
                        kewen.count = row.count;
                        kewen.type = row.type;

                        for (Dictation dic : kewen.dictations) {
                            dic.word.copyFromRow(row);
                            for (Word word : dic.words) {
                                word.copyFromRow(row);
                            }
                        }
                        for (Dictation dic : kewen.reviewDictations) {
                            dic.word.copyFromRow(row);
                            for (Word word : dic.words) {
                                word.copyFromRow(row);
                            }
                        }
                        for (Dictation dic : kewen.extraDictations) {
                            dic.word.copyFromRow(row);
                            for (Word word : dic.words) {
                                word.copyFromRow(row);
                            }
                        }
                        for (Dictation dic : kewen.completedDictations) {
                            dic.word.copyFromRow(row);
                            for (Word word : dic.words) {
                                word.copyFromRow(row);
                            }
                        }
                        rsList.add(kewen);
                        // Stops at the first matching row, so a later row with a duplicate id is
                        // ignored.
                        break;
                    }
                }
            }
        } else {
            rsList = new ArrayList<>();
        }
        return rsList;
    }


    /**
     * A book whose catalog is null or empty is replaced by a new empty Book, so callers see the
     * same result as when the file is missing.
     */
    public BookDao.Book loadBookInfo(int bookId, long flag) {
        if (initDatabase()) {
            BookDao.Book book = BookDao.getById(database, bookId, 0xffffffffffffffffL | flag);
            if (book.catalog == null || book.catalog.size() == 0) {
                return new BookDao.Book();
            } else {
                return book;
            }
        } else {
            return new BookDao.Book();
        }
    }

    /**
     * Loads the book and then the rows of all its kewens in one query, copying only the dictation,
     * review and completed lists onto matching catalog entries. Every entry gets type set to
     * bookId even without a matching row, and the returned book has bookId set.
     */
    public BookDao.Book loadBookWithKewens(int bookId, long flag) {
        BookDao.Book book;
        if (initDatabase()) {
            book = BookDao.getById(database, bookId, flag);
            List<KewenDao.KewenRow> list = KewenDao.queryKewenByBook(database, bookId, 33804L);
            // Only a null catalog is replaced here; an empty one is returned as it is, unlike
            // loadBookInfo.
            if (book.catalog == null) {
                book = new BookDao.Book();
            } else {
                for (int i =0;i<book.catalog.size();i++)  {
                    Kewen kewen = book.catalog.get(i);
                    kewen.type = bookId;
                    for (KewenDao.KewenRow row : list) {
                        if (row.id == kewen.serverId) {
                            kewen.dictations = row.dictations;
                            kewen.reviewDictations = row.reviewDictations;
                            kewen.completedDictations = row.completedDictations;
                            break;
                        }
                    }
                }
                book.bookId = bookId;
            }
        } else {
            book = new BookDao.Book();
        }
        return book;
    }


    /**
     * Unlike loadKewenList, this builds new Kewen objects from the rows instead of filling the
     * catalog entries, in catalog order, and skips entries without a row; flag is used for the
     * kewen query only, not the book lookup.
     */
    public List<Kewen> loadKewenListOfBook(int bookId, long flag) {
        List<Kewen> rsList = new ArrayList<>();
        if (initDatabase()) {
            BookDao.Book book = BookDao.getById(database, bookId, 31L);
            if (book.catalog == null) {
                rsList = new ArrayList<>(0);
            } else {
                List<KewenDao.KewenRow> kewenRowList = KewenDao.queryKewenList(database, book.catalog, flag);
                for (Kewen kewen : book.catalog) {
                    for (KewenDao.KewenRow row : kewenRowList) {
                        if (kewen.serverId == row.id) {
                            Kewen k2 = new Kewen(row);
                            rsList.add(k2);
                            break;
                        }
                    }
                }
            }
        } else {
            rsList = new ArrayList<>(0);
        }
        return rsList;
    }

    /**
     * This and the load methods below pass their arguments and flag straight to one DAO query and
     * return a new empty object or a zero-capacity list when initDatabase fails.
     */
    public BookDao.Book loadBookDetail(int bookId, long flag) {
        return initDatabase() ? BookDao.getById(database, bookId, flag) : new BookDao.Book();
    }

    public List<BookDao.Book> loadBookList(int gradeId, long flag) {
        return initDatabase() ? BookDao.queryByGrade(database, gradeId, flag) : new ArrayList<BookDao.Book>(0);
    }

    public List<BookDao.Book> loadBookListByType(int bookType, long flag) {
        return initDatabase() ? BookDao.queryByPress(database, bookType, flag) : new ArrayList<BookDao.Book>(0);
    }

    public List<BookDao.Book> loadAllBooks(long flag) {
        return initDatabase() ? BookDao.queryAll(database, flag) : new ArrayList<BookDao.Book>(0);
    }

    public List<BookDao.Book> loadPublishedBooks(long flag) {
        return initDatabase() ? BookDao.queryAllOrderedById(database, flag) : new ArrayList<BookDao.Book>(0);
    }

    public List<BookDao.Book> loadBooksByRange(int gradeFrom, int gradeTo, long flag) {
        return initDatabase() ? BookDao.queryByGradeAndTerm(database, gradeFrom, gradeTo, flag) : new ArrayList<BookDao.Book>(0);
    }

    public List<ExtraDao.ExtraItem> loadExtraList(int kind, long flag) {
        return initDatabase() ? ExtraDao.queryExtraList(database, kind, flag) : new ArrayList<ExtraDao.ExtraItem>(0);
    }

    public ExtraDao.ExtraItem loadExtra(int kind, long flag) {
        return initDatabase() ? ExtraDao.queryExtra(database, kind, flag) : new ExtraDao.ExtraItem();
    }

    public List<BookDao.Book> loadBooksByName(String bookName, int bookType, long flag) {
        return initDatabase() ? BookDao.queryByGradesAndPress(database, bookName, bookType, flag) : new ArrayList<BookDao.Book>(0);
    }


    public NoteDao.NoteInfo loadNote(int type, int id, long flag) {
        return initDatabase() ? NoteDao.queryNote(database, type, id, flag) : new NoteDao.NoteInfo();
    }


    public List<NoteDao.NoteInfo> loadNoteList(int type, long flag) {
        return initDatabase()? NoteDao.queryNoteList(database, type, flag) : new ArrayList<NoteDao.NoteInfo>(0);
    }

    public NoteDao.NoteInfo loadNoteDetail(int id, long flag) {
        return initDatabase() ? NoteDao.queryNoteById(database, id, flag) : new NoteDao.NoteInfo();
    }

    public List<ExplainInfoTable.ExplainItem> loadExplainList(int typeId, long flag) {
        return initDatabase() ? ExplainInfoTable.queryExplain(database, typeId, flag) : new ArrayList<ExplainInfoTable.ExplainItem>(0);
    }

    public List<ExplainInfoTable.ExplainItem> loadExplainListRange(int gradeFrom, int termFrom, long flag) {
        return initDatabase() ? ExplainInfoTable.queryExplainRange(database, gradeFrom, termFrom, flag) : new ArrayList<ExplainInfoTable.ExplainItem>(0);
    }

    public List<KewenDao.KewenRow> loadKewenRows(ArrayList<Kewen> list, long flag) {
        return initDatabase() ? KewenDao.queryKewenList(database, list, flag) : new ArrayList<KewenDao.KewenRow>(0);
    }

    public List<KewenDao.KewenRow> loadKewenRowsByName(String name, long flag) {
        return initDatabase() ? KewenDao.queryKewenByName(database, name, flag) : new ArrayList<KewenDao.KewenRow>(0);
    }

    public DetailDao.DetailInfo loadDetailInfo(int id, long flag) {
        return initDatabase() ? DetailDao.queryDetail(database, id, flag) : new DetailDao.DetailInfo();
    }

    /**
     * Opens the file read-only once and caches the handle and version; later calls return true
     * without touching the file until opened is cleared. Returns false when the file is missing or
     * opening throws, leaving opened false so the next call tries again.
     */
    private boolean initDatabase() {
        boolean databaseExist = true;
        Log.d(LOG_TAG, "initDatabase init with DB: " + this.name + ".db");
        if (!opened) {
            String path = getDictDir() + getDbFileName();
            File file = new File(path);
            if (file.exists()) {
                try {
                    // On API 15 and lower the overload without an error handler is used; newer
                    // levels pass CorruptionReporter as the handler.
                    if (Build.VERSION.SDK_INT <= 15) {
                        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
                    } else {
                        database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, new CorruptionReporter());
                    }
                    version = database.getVersion();
                } catch (Exception e) {
                    // The frame comes from a Throwable created here, so the logged file:line
                    // points at this catch block, not where e was thrown.
                    StackTraceElement ste = new Throwable().getStackTrace()[0];
                    String errorType = ste.getFileName() + ":" + ste.getLineNumber();
                    String errorMessage = e.toString();
                    Log.e(LOG_TAG, errorType + " " + errorMessage, e);
                    return false;
                }
                opened = true;
            } else {
                databaseExist = false;
            }
        }
        return databaseExist;

    }

    /**
     * Same result as getVersion: the version read at open, or 0 when the database can't be opened.
     */
    public int getDbVersion(){
        if (initDatabase()) {
            return version;
        } else {
            return 0;
        }
    }


}
