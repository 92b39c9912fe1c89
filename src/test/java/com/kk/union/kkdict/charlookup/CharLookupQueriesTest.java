/*
 * Checks the character lookup queries PinyinDao, CountQuery and RuleDao against the zidian test
 * database from TestDbs, opened fresh before each test and closed after it.
 */
package com.kk.union.kkdict.charlookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkdict.TestDbs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CharLookupQueriesTest {
    private SQLiteDatabase db;

    @Before
    public void openZidian() throws Exception {
        db = TestDbs.open(TestDbs.ZIDIAN);
    }

    @After
    public void close() {
        db.close();
    }

    @Test
    public void countsCharactersOfAPinyin() {
        // queryPinyin gives the syllable and how many characters read it; for an unknown syllable
        // it still returns an entry, only with a null pinyin.
        PinyinDao.PinyinEntry entry = PinyinDao.queryPinyin(db, "zhong");
        assertEquals("zhong", entry.pinyin);
        assertEquals(1, entry.count);
        assertNull(PinyinDao.queryPinyin(db, "zhongg").pinyin);
    }

    @Test
    public void countsCharactersOfAStrokeCount() {
        // 大, 口 and 上之乡于千小山 of the sample texts have three strokes
        assertEquals(9, CountQuery.queryCount(db, 3).count);
    }

    @Test
    public void decodesTheReplacementRules() {
        List<String[]> rules = RuleDao.queryRules(db);
        assertEquals(2, rules.size());
        // Each rule is a string array; index 1 of the first rule holds the markup <b>.
        assertEquals("<b>", rules.get(0)[1]);
    }

    @Test
    public void closedDatabaseGivesAnEmptyEntry() {
        // Closed before the query, which then yields an entry with null pinyin and count 0 rather
        // than throwing.
        db.close();
        PinyinDao.PinyinEntry entry = PinyinDao.queryPinyin(db, "zhong");
        assertNull(entry.pinyin);
        assertEquals(0, entry.count);
    }
}
