/*
 * Tests lookups in the bundled dictionary asset, copied before each test to the directory and file
 * name that DictDatabase reads. English words are looked up with four WordQuery column flags, and
 * an initial yields suggestions. A Chinese entry yields parts of speech and English meanings,
 * which feed back into an English lookup. Unknown words yield entries with id 0 instead of null.
 */
package com.kk.union.kkyingyuk.db.query;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.kk.union.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/** The bundled dictionary, copied where SplashActivity puts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DictDatabaseTest {
    /**
     * The four flags are OR-ed so that each lookup fills word, explanation, example and detail.
     */
    private static final long FLAGS = WordQuery.FLAG_WORD | WordQuery.FLAG_EXPLAIN | WordQuery.FLAG_EXAMPLE
            | WordQuery.FLAG_DETAIL;
    private DictDatabase db;

    @Before
    public void copyDictionary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.appContext = context;
        db = DictDatabase.getInstance();
        copyAsset(context, DictDatabase.DB_NAME, new File(db.getDictDir(), db.getDbFileName()));
    }

    /**
     * Creates the target's parent directories, then streams the asset in 8 KB chunks;
     * FileOutputStream truncates the target, so an earlier copy is replaced.
     */
    static void copyAsset(Context context, String name, File target) throws Exception {
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    @Test
    public void looksUpAnEnglishWordAndSuggestsByInitial() {
        // The padded input must still find apple, so findWord ignores the surrounding spaces.
        WordQuery.WordEntry apple = db.findWord(" apple ", FLAGS);
        assertEquals("apple", apple.word);
        assertEquals("/ˈæpl/", apple.explanation);
        assertEquals("/ˈæpəl/", apple.example);
        assertEquals("n. 苹果", apple.detail);
        // The initial b must give book as the first suggestion.
        assertEquals("book", db.findByPinyin("b", FLAGS).get(0).word);
    }

    @Test
    public void looksUpChineseAndItsEnglishWords() {
        ZhWordQuery.ZhWordEntry entry = db.findEntry("猫", ZhWordQuery.ALL_COLUMNS);
        assertEquals("n.", entry.meanings.get(0).pos);
        assertEquals(Arrays.asList("cat"), entry.meanings.get(0).meanings);
        // The Chinese entry's English meanings are passed back into findByWords, which must return
        // cat with its Chinese detail.
        assertEquals("n. 猫", db.findByWords(entry.meanings.get(0).meanings, FLAGS).get(0).detail);
    }

    @Test
    public void unknownWordsGiveEmptyEntries() {
        // A missing word gives an entry with id 0, not null, so callers tell misses apart by the
        // id.
        assertEquals(0, db.findWord("zebra", FLAGS).id);
        assertEquals(0, db.findEntry("狗", ZhWordQuery.ALL_COLUMNS).id);
    }
}
