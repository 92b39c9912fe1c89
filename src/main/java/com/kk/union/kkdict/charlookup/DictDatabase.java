/*
 * Lazily created singleton that opens the dictionary SQLite file read-only from the cache "dict/"
 * directory and hands that one shared handle to the static DAO classes. Each query method first
 * calls openDatabase, which opens the file once and then only checks the opened flag. When the
 * file is missing or fails to open, a query returns null, an empty list or an empty entry instead
 * of throwing. close() clears the handle and the flag, so the next query reopens the file.
 * queryCharacters joins a stroke-range character query with the full radical list so it can sort
 * by radical stroke count.
 */
package com.kk.union.kkdict.charlookup;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.kkdict.charlookup.CharDao.CharInfo;
import com.kk.union.kkdict.charlookup.CountQuery.CountRow;
import com.kk.union.kkdict.charlookup.PinyinDao.PinyinEntry;
import com.kk.union.kkdict.utils.Entity;
import com.kk.union.kkdict.utils.KeyLayout.Selection;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.FileChecksum;
import com.kk.union.util.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DictDatabase {
    public static final String DB_FILE_NAME = "kkunion_zidian.db";//词典文件名
	
    /**
     * Created on the first getInstance call; all callers share its database handle and version.
     */
    private static DictDatabase instance;
    /**
     * Null until openDatabase succeeds, and again after close.
     */
    private SQLiteDatabase database;
    /**
     * SQLite user version, read once right after the file is opened.
     */
    private int version;
    
    /**
     * Once true, openDatabase returns at once without checking the file again; only close sets it
     * back to false.
     */
    private boolean opened;

    private DictDatabase() {
    }

    /**
     * The dict directory is created only on the first call, when the instance is made; later calls
     * return the same object.
     */
    public static DictDatabase getInstance() {
        if (instance == null) {
            instance = new DictDatabase();
            String dictDir = AppConfig.getCacheDir() + "dict/";
            File file = new File(dictDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return instance;
    }

    /**
     * The trailing slash lets callers append DB_FILE_NAME directly to this path.
     */
    public String getDictDirectory() {
        return AppConfig.getCacheDir() + "dict/";
    }
    
    public String getDbFileName() {
    	return DB_FILE_NAME;
    }
    
    public boolean isDbExists() {
    	String dbName = getDictDirectory() + DB_FILE_NAME;
    	
        File file = new File(dbName);
        return file.exists();
    }

    /**
     * Resetting opened makes the next query reopen the file rather than use a closed handle.
     */
    public void close() {
        if (database != null) {
			database.close();
			database = null;
		}
        opened = false;
    }

    /**
     * Returns 0 when the file is missing or cannot be opened.
     */
    public int getDbVersion() {
    	if(!openDatabase()) return 0;
        return version;
    }
    
    /**
     * Returns FileChecksum.computeCrc32 of the database file, not its byte length, and does not
     * open the database.
     */
    public long getDbSize() {
    	String dbName = getDictDirectory() + DB_FILE_NAME;
    	return FileChecksum.computeCrc32(dbName);
    }

    /**
     * Null when the database cannot be opened, unlike most other queries here, which return empty
     * objects.
     */
    public List<String[]> queryRules() {
    	if(!openDatabase()) return null;
    	return RuleDao.queryRules(database);
    }
    
    public PinyinEntry queryPinyin(String pinyin) {
    	if(!openDatabase()) return new PinyinEntry();
    	return PinyinDao.queryPinyin(database, pinyin);
    }
    
    public CharInfo queryRadicalById(int id, long flags) {
    	if(!openDatabase()) return new CharInfo();
    	return CharDao.queryById(database, id, flags);
    }
    
    /**
     * Each result holds a CharInfo and, in index, the stroke count of that character's radical,
     * found by a linear scan of the radical list. The list is then sorted by that count in
     * ascending order. Example: characters whose radicals have 3, 1 and 3 strokes come out as 1,
     * 3, 3.
     */
    public List<Selection> queryCharacters(int min, int max, long flags) {
        List<RadicalDao.RadicalEntry> _allRadicals = queryAllRadicals();//所有部首列表
        List<Selection> results;
		if (!openDatabase() || _allRadicals == null) {
			results = new ArrayList<Selection>(0);
			return results;
		}

        List<CharInfo> list = new ArrayList<CharInfo>();
        // A min of exactly 32 selects CharDao.queryByMinStrokeCount; any other value selects
        // queryByStrokeCount.
        if (min == 32) {
            list = CharDao.queryByMinStrokeCount(database, min, max, flags);
        } else {
            list = CharDao.queryByStrokeCount(database, min, max, flags);
        }

        results = new ArrayList<Selection>(list.size());
        Iterator<CharInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            CharInfo info = iterator.next();
            Selection selection = new Selection();
            selection.entry = info;
            // 0 when the radical is not in the list, so such characters sort to the front.
            selection.index = findRadicalCount(_allRadicals, info.radical);//该字部首的笔画数
            
            results.add(selection);
        }

        // Sort result with radical stroke
        Collections.sort(results, new Comparator<Selection>() {
            // Uses explicit comparisons rather than subtraction, so the sign is correct for any
            // int values.
            public int compareIndex(Selection o1, Selection o2) {
                if (o1.index > o2.index) {
                    return 1;
                } else if (o1.index < o2.index) {
                    return -1;
                }
                return 0;
            }

            @Override
            public int compare(Selection object1, Selection object2) {
                return compareIndex(object1, object2);
            }
        });

        return results;
    }
    
    public CharInfo queryRadicalByStrokes(int strokeCount, long flags, int radicalCount) {
    	if(!openDatabase()) return new CharInfo();
    	return CharDao.queryByIdAndMinFreq(database, strokeCount, flags, radicalCount);
    }
    
    public CharInfo queryRadicalByName(String name, long flags) {
    	if(!openDatabase()) return new CharInfo();
    	return CharDao.queryByCharacter(database, name, flags);
    }
    
    public List<CharInfo> queryRadicalsByNames(List<String> names, long flags) {
    	if(!openDatabase()) return new ArrayList<CharInfo>(0);
    	return CharDao.queryByCharacters(database, names, flags);
    }
    
    public List<CharInfo> queryRadicalsByPrefix(String prefix, int minStrokes, long flags) {
    	if(!openDatabase()) return new ArrayList<CharInfo>(0);
    	return CharDao.queryByPinyinSyllable(database, prefix, minStrokes, flags);
    }
    
    public List<CharInfo> queryRadicalsByPrefixAndStrokes(String radical, int minStrokes, long flags) {
    	if(!openDatabase()) return new ArrayList<CharInfo>(0);
    	return CharDao.queryByRadical(database, radical, minStrokes, flags);
    }
    
    public RadicalDao.RadicalEntry queryRadicalEntryByChar(String chStr) {
    	if(!openDatabase()) return new RadicalDao.RadicalEntry();
    	return RadicalDao.queryByChar(database, chStr);
    }
    
    public CountRow queryRadicalEntry(int radicalsStrokes) {
    	if(!openDatabase()) return new CountRow();
    	return CountQuery.queryCount(database, radicalsStrokes);
    }
    
    public List<CharInfo> queryRadicalsByChar(String chStr, long flags) {
    	if(!openDatabase()) return new ArrayList<CharInfo>(0);
    	return CharDao.queryByTextCodePoints(database, chStr, flags);
    }
    
    /**
     * Returns the strokes of the first entry whose radical equals the argument, or 0 for a null
     * list or no match.
     */
    private int findRadicalCount(List<RadicalDao.RadicalEntry> list, String radical) {
        RadicalDao.RadicalEntry entry;
        if (list != null) {
            for (Iterator<RadicalDao.RadicalEntry> iterator = list.iterator(); iterator
                    .hasNext();) {
                entry = iterator.next();
                if (entry.radical.equals(radical)) {
                    return entry.strokes;
                }
            }
        }
        return 0;
    }
    
    /**
     * Passes caller-supplied SQL and arguments through to CharDao.rawQueryCursor; returns null
     * when the database cannot be opened.
     */
    public Cursor queryCursor(String sql, String[] selectionArgs) {
    	if(!openDatabase()) return null;
    	return CharDao.rawQueryCursor(database, sql, selectionArgs);
    }
    
    /**
     * Does nothing when the database cannot be opened.
     */
    public void deleteRecord(String sql) {
    	if(!openDatabase()) return;
    	CharDao.execSql(database, sql);
    }
    
    /**
     * Writes pinyin and stroke order into the given records in place and returns the same list;
     * when the database cannot be opened it returns a new empty list. Records are sent to CharDao
     * in slices of MAX_BATCH_SIZE, and each slice's results are matched by id against every
     * record.
     */
    public List<Entity.Record> fillCounts(List<Entity.Record> records, long flags) {
    	List<Entity.Record> fRecords = new ArrayList<Entity.Record>(0);
    	if(!openDatabase()) return fRecords;
    	
    	//分批查询（limit 999）
    	int total = records.size();
    	// Example: 1500 records give 2 pages, [0,999) and [999,1500). Exactly 999 records also
    	// give 2 pages, the second an empty subList(999,999), and 0 records give one empty page.
    	int pageCount = total/MAX_BATCH_SIZE + 1;
    	for (int i = 0; i < pageCount; i++) {
    		int fromIndex = i*MAX_BATCH_SIZE;
    		int toIndex = (i + 1)*MAX_BATCH_SIZE;
    		toIndex = toIndex<total?toIndex:total;
    		List<CharInfo> list = CharDao.queryByRefs(database, records.subList(fromIndex, toIndex), flags);
    		for (int j = 0; j < total; j++) {
    			for (CharInfo info : list) {
					// Records with no matching id keep their old values; break keeps the first
					// matching CharInfo.
					if (records.get(j).index == info.id) {//若查询结果集合中的id相同，则拼音，笔顺号相同
						records.get(j).pronunciation = info.pinyinList; // 拼音
						records.get(j).level = info.strokeOrder;//笔顺号
						break;
					}
				}
			}
        }
    	fRecords = records;
    	
    	return fRecords;
    }
    
    /**
     * The database is opened before the radical is checked; an empty or null radical logs a trace
     * and returns an empty list.
     */
    public List<MultiRadicalDao.MultiRadicalEntry> queryMultiRadicals(String radical, long flags) {
    	if(!openDatabase()) return new ArrayList<MultiRadicalDao.MultiRadicalEntry>(0);
    	if (TextUtils.isEmpty(radical)) {
			Logger2.trace();
			return new ArrayList<MultiRadicalDao.MultiRadicalEntry>(0);
		}
    	return MultiRadicalDao.queryMultiRadicals(database, radical, flags);
    }
    
    /**
     * Null when the database cannot be opened; queryCharacters relies on that null to return
     * early.
     */
    public List<RadicalDao.RadicalEntry> queryAllRadicals() {
    	if(!openDatabase()) return null;
    	return RadicalDao.queryAll(database);
    }
    
    //数据库一次性查询的最大数量
    private static final int MAX_BATCH_SIZE = 999;
    
    /**
     * A missing file returns false with no report. An exception while opening is reported, and
     * close() resets the state so a later call can try again. opened becomes true only after the
     * version has been read.
     */
    @SuppressLint("NewApi")
	private boolean openDatabase() {
    	if(opened) return true;
    	
    	String dbName = getDictDirectory() + DB_FILE_NAME;
    	File file = new File(dbName);
    	if(!file.exists()) return false;
    	
    	try {
    		// API 15 and lower take the three-argument overload; newer systems also pass a
    		// CorruptionReporter as the error handler.
    		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {//旧系统上不带错误处理器打开
    			database = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY);
			} else {
				database = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY, new CorruptionReporter());
			}
			version = database.getVersion();
		} catch (Exception e) {
			// Element 0 of a fresh Throwable's stack trace is this method's frame, so the report
			// carries this file name and line.
			StackTraceElement currentElement = new Throwable().getStackTrace()[0];
            ErrorReporter.report(currentElement.getFileName() + ":" + currentElement.getLineNumber(), e.toString(), "error_report_db1", "error_report_db1_key_dict");
			close();
			return false;
		}
		opened = true;
		
    	return true;
    }
}
