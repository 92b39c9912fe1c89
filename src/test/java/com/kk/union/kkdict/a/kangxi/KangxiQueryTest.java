/*
 * Checks KangxiQuery against a copy of the served Kangxi package, opened read-only through
 * TestDbs. A lookup by code point returns the character with its note as readable text, and a
 * character without a row comes back with rowId 0 instead of null.
 */
package com.kk.union.kkdict.a.kangxi;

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
public class KangxiQueryTest {

    @Test
    public void readsTheDecodedKangxiNoteOfACharacter() throws Exception {
        SQLiteDatabase db = TestDbs.open(TestDbs.PACKAGES + "kkunion_kangxi.db");
        KangxiQuery.Entry entry = KangxiQuery.queryById(db, '一', KangxiQuery.FLAG_ALL);
        assertEquals("一", entry.character);
        // The assertion message is the note itself, so a failure prints what was actually read.
        assertTrue(entry.annotation, entry.annotation.contains("《說文》惟初太始"));
        // 口 has no Kangxi row
        assertEquals(0, KangxiQuery.queryById(db, '口', KangxiQuery.FLAG_ALL).rowId);
        // TestDbs.open returns a fresh handle on each call, so the test closes its own.
        db.close();
    }
}
