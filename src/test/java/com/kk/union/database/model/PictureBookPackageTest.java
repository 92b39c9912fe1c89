package com.kk.union.database.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** The picture book package the backend replacement serves: one book of two pages and its audio. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PictureBookPackageTest {

    @Test
    public void readsThePagesInOrderAndExportsTheAudio() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("stubs/backend/files/cdn/kkunion/picture_1.db", null,
                SQLiteDatabase.OPEN_READONLY);
        List<PictureRecords.BookPage> pages = PictureRecords.query(db, -1);
        assertEquals(2, pages.size());
        assertEquals(1, pages.get(0).bookId);
        assertEquals(2, pages.get(1).sequence);

        File audio = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture_1.mp3");
        assertTrue(AudioExporter.exportAudio(db, audio.getPath()));
        assertTrue(audio.length() > 0);
        db.close();
    }

    @Test
    public void aBookWithoutAudioExportsNothing() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE picture_book (_id INTEGER PRIMARY KEY, audio BLOB)");
        assertFalse(AudioExporter.exportAudio(db, new File(RuntimeEnvironment.getApplication().getCacheDir(), "none.mp3").getPath()));
    }
}
