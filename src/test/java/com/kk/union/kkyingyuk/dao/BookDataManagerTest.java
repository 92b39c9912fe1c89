/*
 * Tests the bundled sample book. Before each test the asset is copied to the directory and file
 * name that BookDatabase reads, and the book is then read both directly and through
 * BookDataManager's asynchronous calls. Those calls hand their data to one shared callback that
 * stores it in a one-slot array; awaitResult polls that slot while idling the main looper, then
 * clears it so the next call starts empty. The remaining tests cover page anchors and bitmaps,
 * per-word voice URLs, a paragraph's audio written twice keeping one file of the same size, and
 * empty or null results for missing books and ids.
 */
package com.kk.union.kkyingyuk.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;

import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.bean.Anchor;
import com.kk.union.kkyingyuk.bean.BookWordInfo;
import com.kk.union.kkyingyuk.bean.EnglishBookInfo;
import com.kk.union.kkyingyuk.bean.PageInfo;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.util.AppConfig;
import com.kk.union.util.BlobDecoder;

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
import java.util.List;

/** The sample book read as PageActivity and YykBookWordActivity read it, copied where SplashActivity puts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BookDataManagerTest {
    /**
     * One-slot holder that the anonymous callback can write to; awaitResult takes null to mean not
     * delivered yet, so a callback that delivered null would look like a timeout.
     */
    private final Object[] result = new Object[1];
    private final DbWorker.ResultCallback callback = new DbWorker.ResultCallback() {
        @Override
        public void onResult(int id, Object data) {
            result[0] = data;
        }
    };

    @Before
    public void copyBook() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The context and BlobDecoder are set up here because the test runs on a plain Application
        // rather than the app's own.
        AppConfig.appContext = context;
        BlobDecoder.init(context);
        BookDatabase book = BookDatabase.getInstance(BookDatabase.BOOK_NAME);
        // The instance is closed first so that the next read opens the freshly copied file.
        book.close();
        File target = new File(book.getDictDir(), book.getDbFileName());
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(BookDatabase.DB_FILE_NAME);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and the loop stops on any count that is not above
            // zero.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Runs the main looper until the worker thread's result arrives. */
    private Object awaitResult() throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds, idling the main looper
        // each time so that callbacks posted there run; if nothing arrives, null is returned.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Object data = result[0];
        result[0] = null;
        return data;
    }

    @Test
    public void readsTheBookAndItsPagesWithAnchors() {
        BookDatabase book = BookDatabase.getInstance(BookDatabase.BOOK_NAME);
        assertTrue(book.isUsable());
        // BOOK_ID is a string constant, parsed here to the int id that the queries take.
        EnglishBookInfo info = book.getEnglishBook(Integer.parseInt(BookDatabase.BOOK_ID), BookDao.FIELD_ALL);
        assertEquals(BookDatabase.BOOK_NAME, info.resource);
        assertEquals("http://img-cdn.example/english/36/cover.png", info.cover);

        List<PageInfo> pages = book.getPages(info.id);
        assertEquals(2, pages.size());
        PageInfo first = pages.get(0);
        assertEquals("1", first.pageNo);
        assertEquals("http://img.cdn.example/english/36/page1.png", first.imgUri);
        // anchors[1] is the first page's second anchor; its ids, sequence and coordinates must
        // match the sample asset.
        Anchor second = first.anchors[1];
        assertEquals(10, second.pid);
        assertEquals(102, second.sentenceId);
        assertEquals(2, second.sequence);
        assertEquals(40, second.y1);
        assertEquals(55, second.x2);
        // The page's bitmap must decode with the sample image's width of 60.
        assertEquals(60, book.getPageBitmap(first.pageId).getWidth());
    }

    @Test
    public void readsAPagesSentencesAndTheUnitsWords() throws Exception {
        List<PageInfo> pages =
                BookDatabase.getInstance(BookDatabase.BOOK_NAME).getPages(Integer.parseInt(BookDatabase.BOOK_ID));
        Anchor anchor = pages.get(0).anchors[0];
        // The first argument is the request id passed back to onResult; the result is a
        // SparseArray keyed by paragraph id, so the sentences are read back with the anchor's pid.
        BookDataManager.getInstance().getSentencesByIds(1, BookDatabase.BOOK_NAME, Arrays.asList(anchor.pid), callback);
        List<SentenceInfo> sentences = ((SparseArray<List<SentenceInfo>>) awaitResult()).get(anchor.pid);
        assertEquals(2, sentences.size());
        assertEquals("Hello! I'm Sarah.", sentences.get(0).name);
        assertEquals(500, sentences.get(1).audioSt);
        assertEquals(1000, sentences.get(1).audioEn);
        assertEquals("http://audio-cdn.example/english/36/p1.mp3", sentences.get(1).audioUri);

        // The flags are OR-ed bit masks that choose which word columns get filled; word, detail
        // and evo are all checked below.
        BookDataManager.getInstance().getBookWords(2, BookDatabase.BOOK_NAME, pages.get(0).unitId,
                BookWordDao.FLAG_WORD | BookWordDao.FLAG_DETAIL | BookWordDao.FLAG_EVO, callback);
        List<BookWordInfo> words = (List<BookWordInfo>) awaitResult();
        assertEquals(3, words.size());
        assertEquals("apple", words.get(0).word);
        assertEquals("n. 苹果", words.get(0).detail);
        assertEquals("/ˈæpl/", words.get(0).evo);
    }

    @Test
    public void eachWordGetsTheAudioUrlOfItsOwnVoiceFile() {
        // As YykBookWordActivity asks for a word's sound: the voice files are named by the word.
        BookDatabase book = BookDatabase.getInstance(BookDatabase.BOOK_NAME);
        assertEquals("http://cdn.example/voice/97e5df3aaf522d86be5baf2527dd9384", book.getWordDetail(1, true));
        assertEquals("http://cdn.example/voice/b738b5921a40343f1d29dbc09c3c45cf", book.getWordDetail(3, true));
    }

    @Test
    public void aParagraphsAudioWrittenOutAgainKeepsOneCopy() {
        // As PageActivity asks for it when a sentence of a downloaded book plays.
        BookDatabase book = BookDatabase.getInstance(BookDatabase.BOOK_NAME);
        // getWordText for paragraph 10 returns a file path; calling it again must give the same
        // path and leave the file length unchanged, so the audio is not written out a second time
        // on top of the first.
        String path = book.getWordText(10);
        long once = new File(path).length();
        assertTrue(once > 0);
        assertEquals(path, book.getWordText(10));
        assertEquals(once, new File(path).length());
    }

    @Test
    public void aBookNotDownloadedGivesNothing() {
        // A book name with no copied file is not usable, and its queries give an empty page list
        // or null.
        BookDatabase missing = BookDatabase.getInstance("yingyubook_404");
        assertFalse(missing.isUsable());
        assertEquals(0, missing.getPages(36).size());
        assertNull(missing.getBookWords(1, BookWordDao.FLAG_WORD));
        BookDatabase book = BookDatabase.getInstance(BookDatabase.BOOK_NAME);
        // Unknown ids in the usable sample book also give null.
        assertNull(book.getSentence(999, CatalogDao.FLAG_NAME));
        assertNull(book.getPageBitmap(99));
        assertNull(book.getEnglishBook(99, BookDao.FIELD_ALL));
    }
}
