/*
 * Opens the ciku package from TestDbs and looks up the word 大人 with every field requested,
 * checking its pinyin, synonym, antonym and explanation.
 */
package com.kk.union.kkdict.ciku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.kk.union.kkdict.TestDbs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CizuQueryTest {

    @Test
    public void looksUpAWord() throws Exception {
        SQLiteDatabase db = TestDbs.open(TestDbs.PACKAGES + "kkunion_ciku.db");
        CizuQuery.Word2 word = CizuQuery.queryByCi(db, "大人", CizuQuery.FLAG_ALL);
        assertEquals("dà rén", word.pinyin);
        assertEquals("成人", word.tongyici);
        assertEquals("小孩", word.fanyici);
        // The explanation doubles as the failure message; it keeps its {b} markup, so the prefix
        // is matched on the raw text.
        assertTrue(word.zhujie, word.zhujie.startsWith("{b}大人{/b}：①成年人"));
        db.close();
    }
}
