/*
 * Checks StudyBookDb through its DbWorker callbacks: an added book comes back with its fields, and
 * tasks that throw do not stop later work. Every callback appends its result to results in arrival
 * order. await polls until the expected count is reached, so each step waits for the one before it
 * before posting the next. The assertions read results by index and rely on that order.
 */
package com.kk.union.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.kk.union.db.book.StudyBookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A book added to the study shelf is stored through UnionProvider and read back by the shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StudyBookDbTest {

    private final List<Object> results = new ArrayList<>();

    /**
     * The type argument is ignored; only the result object is kept.
     */
    private final DbWorker.ResultCallback callback = new DbWorker.ResultCallback() {
        @Override
        public void onResult(int type, Object result) {
            results.add(result);
        }
    };

    /**
     * Up to 200 rounds of a 10 ms sleep and a main-looper idle, about two seconds, so that results
     * posted to the main thread get delivered. It returns quietly if the count is not reached, and
     * the assertions then fail on index or size.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void addedBookComesBackFromTheShelf() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StudyBookInfo book = new StudyBookInfo();
        book.bookId = 35;
        book.bookName = "语文 一年级上册";
        book.bookType = 2;
        book.resourceName = "book_35";
        book.studyTime = 1700000000000L;

        // The first argument is the type handed back to onResult, which this callback ignores.
        StudyBookDb.getInstance().addBook(30011, context, book, callback);
        await(1);
        StudyBookDb.getInstance().getAllBooks(1001, context, callback);
        await(2);

        // addBook reports success as Boolean.TRUE, and getAllBooks returns a List of
        // StudyBookInfo.
        assertEquals(Boolean.TRUE, results.get(0));
        List<?> books = (List<?>) results.get(1);
        assertEquals(1, books.size());
        StudyBookInfo stored = (StudyBookInfo) books.get(0);
        // equals plus the two explicit field checks confirm that the stored copy matches what was
        // added.
        assertTrue(stored.equals(book));
        assertEquals("book_35", stored.resourceName);
        assertEquals(1700000000000L, stored.studyTime);
    }

    @Test
    public void aTaskThatThrowsLeavesThePoolServingLaterTasks() throws Exception {
        // An empty anonymous subclass, so post runs DbWorker's own code.
        DbWorker worker = new DbWorker() {
        };
        DbWorker.TaskExecutor failing = new DbWorker.TaskExecutor() {
            @Override
            public void execute(DbWorker.Task task) {
                throw new IllegalStateException("bad row");
            }
        };
        // one per pool thread (at most 4)
        for (int i = 0; i < 4; i++) {
            // Each failing task throws inside a pool thread. With as many tasks as threads, a pool
            // that lost its threads to those exceptions would leave the next task unserved.
            worker.post(1, failing, null, callback);
        }
        StudyBookDb.getInstance().getAllBooks(1001, RuntimeEnvironment.getApplication(), callback);
        await(1);
        // Exactly one result: the failing tasks deliver nothing to the callback.
        assertEquals(1, results.size());
    }
}
