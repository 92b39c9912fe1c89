/*
 * Reads a picture-book package through PictureDatabase. The backend's picture_1.db is copied to
 * the directory and file name the instance reports, and the test then checks the pages, their
 * order and the audio export. The second test uses an id with no file and expects empty or false
 * results rather than exceptions. Each test sets AppConfig.appContext before getInstance.
 */
package com.kk.union.database.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.kk.union.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** The picture book package the backend replacement serves, put where the download puts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PictureBookPackageTest {

    @Test
    public void readsThePagesInOrderAndExportsTheAudio() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.appContext = context;
        PictureDatabase book = PictureDatabase.getInstance("picture_1");
        // The source path is relative to the working directory; REPLACE_EXISTING lets a rerun
        // overwrite a copy an earlier run left.
        Files.copy(new File("stubs/backend/files/cdn/kkunion/picture_1.db").toPath(),
                new File(book.getPictureDir(), book.getDbFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // With the file in place, the package counts as up to date.
        assertTrue(book.isUpToDate());

        List<PictureRecords.BookPage> pages = book.queryRecords(-1);
        assertEquals(2, pages.size());
        assertEquals(1, pages.get(0).bookId);
        // Pages come back in order: the second has sequence 2.
        assertEquals(2, pages.get(1).sequence);
        File audio = new File(context.getCacheDir(), "picture_1.mp3");
        // exportAudio writes the audio to the given path and reports true; a non-empty file shows
        // that bytes were written.
        assertTrue(book.exportAudio(audio.getPath()));
        assertTrue(audio.length() > 0);
    }

    @Test
    public void aPackageNotDownloadedGivesNothing() {
        AppConfig.appContext = RuntimeEnvironment.getApplication();
        PictureDatabase missing = PictureDatabase.getInstance("picture_404");
        assertFalse(missing.isUpToDate());
        // Without a package, the query gives an empty list and the export gives false.
        assertEquals(0, missing.queryRecords(-1).size());
        assertFalse(missing.exportAudio(new File(AppConfig.appContext.getCacheDir(), "none.mp3").getPath()));
    }
}
