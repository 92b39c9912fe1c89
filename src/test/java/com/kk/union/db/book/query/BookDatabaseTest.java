/*
 * Reads the bundled sample Yuwen package through BookDatabase. The tests cover the catalog, a
 * lesson with its dictation words and text, its explanations and notes, the grouped dictations of
 * each lesson, and a book that has no package. setUp closes any handle the instance for 9999 holds
 * before overwriting its file with the asset, so each test reads a fresh copy.
 */
package com.kk.union.db.book.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.kk.union.kkyuwen.entity.DictationGroups;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/** The sample Yuwen book package (book_9999.db), read as KewenDb reads it for the lesson screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookDatabaseTest {

    private BookDatabase database;

    @Before
    public void setUp() throws Exception {
        AppConfig.appContext = RuntimeEnvironment.getApplication();
        database = BookDatabase.getInstance(9999);
        // The instance may still hold the file open from an earlier test; closing it first means
        // the copy does not replace a file that is being read.
        database.closeDatabase();
        File copy = new File(database.getDictDir(), database.getDbFileName());
        // The asset path is relative to the working directory.
        Files.copy(new File("src/main/assets/book_9999.db").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void catalogLessonWordsAndExplanations() {
        BookDao.Book book = database.loadBookInfo(9999, -1L);
        assertTrue(book.isValid());
        assertEquals(2, book.catalog.size());
        Kewen lesson = book.catalog.get(0);
        assertEquals("静夜思", lesson.content);
        // In this package the catalog entry's audio field holds the unit name.
        assertEquals("第一单元", lesson.audio);

        // loadKewen reads the lesson's type, which is set to the book id here first.
        lesson.type = 9999;
        Kewen loaded = database.loadKewen(lesson, 64639L);
        assertEquals(4, loaded.dictations.size());
        assertEquals("床", loaded.dictations.get(0).word.text);
        assertEquals("床前", loaded.dictations.get(0).words[0].text);
        // A word's spell joins its syllables with %.
        assertEquals("chuáng%qián", loaded.dictations.get(0).words[0].spell);
        // jsonContent parses into groups of entries; the second entry of the first group is
        // checked.
        DictationGroups text = DictationGroups.parse(loaded.jsonContent);
        assertEquals("举头望明月，低头思故乡。", text.groups.get(0).entries.get(1).title);

        List<ExplainInfoTable.ExplainItem> explains = database.loadExplainList(lesson.serverId, -1L);
        assertEquals("诗意", explains.get(0).title);
        assertEquals(1, database.loadNoteList(lesson.serverId, -1L).size());
    }

    @Test
    public void dictationGroupsOfTheBook() {
        // loadBookWithKewens fills each lesson's dictations, together with separate review and
        // completed lists.
        BookDao.Book book = database.loadBookWithKewens(9999, -1L);
        Kewen second = book.catalog.get(1);
        assertEquals(3, second.dictations.size());
        assertEquals("鸟", second.reviewDictations.get(0).word.text);
        assertEquals("啼鸟", second.completedDictations.get(0).word.text);
    }

    @Test
    public void bookNotDownloaded() {
        // No file was copied for 1234, so the package is reported missing and the queries give an
        // invalid book and an empty list instead of throwing.
        BookDatabase missing = BookDatabase.getInstance(1234);
        assertFalse(missing.isDatabaseExist());
        assertFalse(missing.loadBookInfo(1234, -1L).isValid());
        assertTrue(missing.loadExplainList(101, -1L).isEmpty());
    }
}
