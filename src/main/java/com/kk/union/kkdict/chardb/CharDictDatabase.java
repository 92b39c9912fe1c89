/*
 * Gives single-instance, lazily opened, read-only access to the character dictionary SQLite file
 * in the app cache's dict folder. Each query method first calls openDatabase, which opens the file
 * once and caches its version, and on failure reports the error and closes. When the file is
 * missing or cannot be opened, the methods return an empty or zero result instead of touching the
 * database. Lookups are delegated to the table helper classes. The dictation helper also picks
 * random example words for single-character entries without giving the same word row to two
 * entries.
 */
package com.kk.union.kkdict.chardb;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.kk.union.database.CorruptionReporter;
import com.kk.union.kkdict.data.CssStyleLoader;
import com.kk.union.kkdict.utils.Replacer;
import com.kk.union.kkyuwen.entity.Dictation;
import com.kk.union.kkyuwen.entity.Word;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CharDictDatabase {
    public static final int MODE_READ_ONLY = SQLiteDatabase.OPEN_READONLY;
    public static final int FLAG_READ_ONLY = SQLiteDatabase.OPEN_READONLY;

    private static final int MAX_ITEMS = 999;
    private static final String DB_FILE_NAME = "kkunion_zi.db";

    private static CharDictDatabase instance;
    private SQLiteDatabase database;
    /**
     * True only between a successful openDatabase and the next close; it stops the file from being
     * reopened on every query.
     */
    private boolean opened;
    /**
     * The file's user version, read once when the database is opened.
     */
    private int version;

    private CharDictDatabase() {
    }

    public static CharDictDatabase getInstance() {
        // The dict folder is created on first access, so it exists before any file lookup.
        if (instance == null) {
            instance = new CharDictDatabase();

            String dir = AppConfig.getCacheDir() + "dict/";
            File file = new File(dir);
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
        return DB_FILE_NAME;
    }

    public boolean dbFileExists() {
        String fileName = getDictDir() + DB_FILE_NAME;
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Returns false when the file is missing, which is only logged. Returns true when the file
     * exists but its version is below 1, which includes a file that cannot be opened, since
     * getVersion then returns 0.
     */
    public boolean isDatabaseEmpty() {
        boolean empty = false;
        if (!dbFileExists()) {
            Logger2.log("kkunion_zi Database is not Exist");
        } else if (getInstance().getVersion() < 1) {
            empty = true;
        }
        return empty;
    }

    public void close() {
        // Both fields are reset so that the next query reopens the file.
        if (database != null) {
            database.close();
            database = null;
        }
        opened = false;
    }

    /**
     * Opens the database if needed and returns 0 when that fails.
     */
    public int getVersion() {
        if (!openDatabase())
            return 0;
        return version;
    }

    public String getCharAt(int pos) {
        if (!openDatabase())
            return "";
        return CssStyleLoader.queryStyleCss(database, pos);
    }

    public DictWordDetailTable.ZhujieWysInfo getCharDetail(int id, long DBSource) {
        DictWordDetailTable.ZhujieWysInfo item;
        // With no database a blank ZhujieWysInfo is returned; otherwise the wys and zhujie texts
        // go through Replacer before being handed back.
        if (!openDatabase()) {
            item = new DictWordDetailTable.ZhujieWysInfo();
        } else {
            item = DictWordDetailTable.queryDetail(database, id,
                    DBSource);
            item.wys = Replacer.applyReplacements(item.wys);
            item.zhujie = Replacer.applyReplacements(item.zhujie);
        }
        return item;
    }

    public List<CiyuGroupQuery.CiyuGroupItem> searchWords(String key, long DBSource) {
        if (!openDatabase())
            return new ArrayList<CiyuGroupQuery.CiyuGroupItem>(0);
        return CiyuGroupQuery.queryWords(database, key, DBSource);
    }

    /**
     * Keeps only the first character of the text, treating a surrogate pair as one character, then
     * flattens the words of every group found with source 6. For example, "ab" is cut to "a".
     */
    public List<String> getCharsByPrefix(String text) {
        List<String> result = new ArrayList<String>();
        if (openDatabase()) {
            if (!TextUtils.isEmpty(text)) {
                // Text of more than one character (per DisplayUtils.getCharCount) is cut to one
                // char unit unless it starts with a high surrogate, in which case to two.
                if (DisplayUtils.countCodePoints(text) > 1) {
                    if (!Character.isHighSurrogate(text.charAt(0))) {
                        text = text.substring(0, 1);
                    } else {
                        text = text.substring(0, 2);
                    }
                }
                List<CiyuGroupQuery.CiyuGroupItem> items = CiyuGroupQuery.queryWords(database, text, 6L);
                for (CiyuGroupQuery.CiyuGroupItem item : items) {
                    result.addAll(item.words);
                }
            }
        }
        return result;
    }

    public List<String> searchCharsContaining(String text) {
        List<String> list;
        if (!openDatabase())
            list = new ArrayList<String>(0);
        else if (TextUtils.isEmpty(text)) {
            list = new ArrayList<String>(0);
        } else {
            list = new ArrayList<String>();
            // Only the first char unit is queried. The words found are then filtered to those
            // containing the whole text, so "ab" queries "a" and keeps the words containing "ab".
            String pre = text.substring(0, 1);
            long DBSource = 6L;
            List<CiyuGroupQuery.CiyuGroupItem> items = CiyuGroupQuery.queryWords(database, pre, DBSource);
            for (CiyuGroupQuery.CiyuGroupItem item : items) {
                for (String word : item.words) {
                    if (word.contains(text)) {
                        list.add(word);
                    }
                }
            }
        }
        return list;
    }

    /**
     * 给默写补充单词
     *
     * @param dictations     默写实体列表
     * @param defaultCount   每个默写实体给分配多少个单词
     * @param maxRepeatCount 次数小于等于maxRepeatCount的单词
     * @return 补充了单词的默写列表
     */
    public ArrayList<Dictation> pickDictationWords(ArrayList<Dictation> dictations,
                                                   int defaultCount, int maxRepeatCount, boolean RepeatLess, long DBSource) {
        if (!openDatabase())
            return new ArrayList<Dictation>(0);
        if (dictations == null || dictations.size() <= 0)
            return new ArrayList<Dictation>(0);

        return assignWords(dictations, defaultCount, maxRepeatCount, DBSource, RepeatLess);
    }

    /**
     * Works on the given Dictation objects in place and returns them in the same order, passing
     * multi-character words through untouched. For a single character, candidates are word rows
     * whose id is unused and whose count is positive, and with RepeatLess also at most
     * maxRepeatCount. From these, min(candidates, defaultCount) distinct random indices are drawn,
     * retrying duplicates; with 5 candidates and defaultCount 3, three of the indices 0 to 4 are
     * taken.
     */
    private ArrayList<Dictation> assignWords(ArrayList<Dictation> dictations, int defaultCount, int maxRepeatCount,
                                             long DBSource, boolean RepeatLess) {
        CiziDetailTable.SentenceListItem item;
        List<CiziDetailTable.WordRow> sortingList;
        ArrayList<Dictation> result;
        // Shared across all dictations of one call, so a word row picked for one entry is skipped
        // for the later ones.
        List<Integer> assignedIdList = new ArrayList<Integer>();
        result = new ArrayList<Dictation>();
        for (Dictation dictation : dictations) {
            String word = dictation.word.text;
            if (word.length() > 1) {    //单词不支持拆字
                result.add(dictation);
                continue;
            }
            item = CiziDetailTable.querySentences(database, dictation
                    .word.text, dictation.word.spell, DBSource);
            // When no word rows come back, the dictation is kept with its words unchanged.
            if (item.words != null) {
                sortingList = new ArrayList<CiziDetailTable.WordRow>();
                for (CiziDetailTable.WordRow tmp : item.words) {
                    if (RepeatLess) {
                        if (tmp.count <= maxRepeatCount && tmp.count > 0 && !assignedIdList.contains(tmp.id)) { //次数小于等于maxRepeatCount
                            sortingList.add(tmp);
                        }
                    } else {
                        if (tmp.count > 0 && !assignedIdList.contains(tmp.id)) { //次数大于0
                            sortingList.add(tmp);
                        }
                    }
                }
                int sortingCount = sortingList.size();
                int assignCount = Math.min(sortingCount, defaultCount);
                if (assignCount > 0) {
                    List<Integer> randomList = new ArrayList<Integer>();
                    dictation.words = new Word[assignCount];
                    // The loop ends because assignCount never exceeds sortingCount, so enough
                    // distinct indices always exist.
                    while (randomList.size() < assignCount) {
                        int k = (int) (Math.random() * sortingCount);
                        if (!randomList.contains(k)) {
                            randomList.add(k);
                        }
                    }
                    for (int i = 0; i < assignCount; i++) {
                        CiziDetailTable.WordRow tmp = sortingList.get(randomList.get(i));
                        assignedIdList.add(tmp.id);

                        dictation.words[i] = new Word(tmp);
                        // Each new Word is built from the row and then takes fields from the
                        // dictation's own word through copyFrom.
                        dictation.words[i].copyFrom(dictation.word);
                    }
                }
            }
            result.add(dictation);
        }
        return result;
    }

    public List<CiziDetailTable.SentenceListItem> searchCharDetails(String key, long DBSource) {
        List<CiziDetailTable.SentenceListItem> list = new ArrayList<CiziDetailTable.SentenceListItem>();
        if (openDatabase() && !TextUtils.isEmpty(key)) {
            // Only the first char unit of the key is queried.
            if (key.length() > 1)
                key = key.substring(0, 1);
            List<CiziDetailTable.SentenceListItem> items = CiziDetailTable
                    .querySentences(database, key, DBSource);
            for (CiziDetailTable.SentenceListItem item : items) {
                list.add(item);
            }
        }
        return list;
    }

    @SuppressLint("NewApi")
    private boolean openDatabase() {
        // The file is checked on each call until an open succeeds; after that, calls return true
        // without checking the file again.
        if (!opened) {
            boolean exits;
            String fileName = getDictDir() + DB_FILE_NAME;
            File file = new File(fileName);

            exits = file.exists();
            if (!exits) {
                return false;
            }

            try {
                // Up to API level 15 the three-argument open is used; newer levels pass
                // CorruptionReporter as the DatabaseErrorHandler.
                if (Build.VERSION.SDK_INT <= 15) {
                    database = SQLiteDatabase.openDatabase(
                            fileName, null, MODE_READ_ONLY);
                } else {
                    database = SQLiteDatabase.openDatabase(
                            fileName, null, FLAG_READ_ONLY, new CorruptionReporter()
                    );
                }
                // The version read here is what getVersion and isDatabaseEmpty report.
                version = database.getVersion();
            } catch (Exception exp) {
                // Reports the failure with this method's source location; close then resets the
                // state, so the next call tries to open the file again.
                StackTraceElement element = new Throwable().getStackTrace()[0];
                ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), exp.toString(),
                        "error_report_db1", "error_report_db1_key_dict");
                close();
                return false;
            }
            opened = true;
            return true;
        }
        return true;
    }
}
