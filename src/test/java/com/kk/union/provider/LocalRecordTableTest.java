/*
 * Inserts one LocalRecordInfo for text 12 through LocalRecordTable, then reads records back by
 * kewenId. The record must be found under 12 with its name intact, and none may be found under 13.
 */
package com.kk.union.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.kk.union.kkyuwen.entity.LocalRecordInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** A reading recorded for a text is kept by UnionProvider's local_record table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalRecordTableTest {

    @Test
    public void recordsAreStoredPerText() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocalRecordInfo record = new LocalRecordInfo();
        record.kewenId = 12;
        record.rename = "静夜思 朗读";
        // A real file in the cache directory gives localFile an existing path; the result of
        // createNewFile is not checked.
        File file = new File(context.getCacheDir(), "12.mp3");
        file.createNewFile();
        record.localFile = file.getPath();
        record.recordDuration = 15000;
        record.recordTime = "2024-03-01 08:00:00";
        // insertRecord reports success as a boolean.
        assertTrue(LocalRecordTable.insertRecord(context, record));

        List<LocalRecordInfo> records = LocalRecordTable.getRecordsByKewenId(context, 12);
        assertEquals(1, records.size());
        assertEquals("静夜思 朗读", records.get(0).rename);
        // A text with no records gives an empty list; calling size() on it shows the list is not
        // null.
        assertEquals(0, LocalRecordTable.getRecordsByKewenId(context, 13).size());
    }
}
