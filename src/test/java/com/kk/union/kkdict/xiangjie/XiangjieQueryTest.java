/*
 * Opens the xiangjie package from TestDbs and looks up 好 with every field, checking its id and
 * that its explanation holds the hǎo reading.
 */
package com.kk.union.kkdict.xiangjie;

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
public class XiangjieQueryTest {

    @Test
    public void looksUpACharacter() throws Exception {
        SQLiteDatabase db = TestDbs.open(TestDbs.PACKAGES + "kkunion_xiangjie.db");
        XiangjieQuery.XiangjieRow row = XiangjieQuery.queryByZi(db, "好", XiangjieQuery.FLAG_ALL);
        // The id is compared with the character's char value as a number.
        assertEquals('好', row.id);
        assertTrue(row.zhujie, row.zhujie.contains("hǎo：优点多的"));
        db.close();
    }
}
