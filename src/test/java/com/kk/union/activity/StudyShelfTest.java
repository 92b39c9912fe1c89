/*
 * Exercises the Yuwen shelf end to end: the subject strip in MainActivity, the all-books screen,
 * the press and book choosers that add a book, and the open and delete actions, plus the sample
 * book in the English strip. Each step builds the next activity from the intent that the previous
 * one recorded as started, then pumps the main looper with idle so that background loads land.
 * storedBooks reads UnionProvider directly, so the tests check the stored rows as well as what the
 * adapters show. emptyShelf clears the shared provider table before each test.
 */
package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.net.login.UserManager;
import com.kk.union.TestDevice;
import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.kkyingyuk.activity.PageActivity;
import com.kk.union.kkyuwen.activity.BookCatalogActivity;
import com.kk.union.kkyuwen.activity.ChooseYuwenBookActivity;
import com.kk.union.provider.UnionProvider;
import com.kk.union.service.DownloadBookDatabaseService;
import com.kk.union.util.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendRule;

/** The Yuwen shelf: the main strip and the all-books screen; add a book, open it, delete it. */
@RunWith(RobolectricTestRunner.class)
public class StudyShelfTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void emptyShelf() {
        // UnionProvider keeps one database for the whole test JVM; start from an empty shelf.
        org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .delete(UnionProvider.STUDY_BOOK_URI, null, null);
    }

    /**
     * Each round moves the main looper 50 ms ahead and sleeps 10 ms of real time, so posted delays
     * and worker threads both progress; idle(20) gives one second of looper time.
     */
    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Only a bound row has a view holder, so a position that is not on screen fails the assertion
     * instead of yielding null.
     */
    public static View bookAt(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    public static String nameAt(RecyclerView list, int position) {
        return ((TextView) bookAt(list, position).findViewById(R.id.study_book_name)).getText().toString();
    }

    /**
     * Counts every shelf row in the provider; try-with-resources closes the cursor.
     */
    public static int storedBooks(Context context) {
        try (Cursor c = context.getContentResolver().query(UnionProvider.STUDY_BOOK_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void addOpenAndDeleteABook() throws Exception {
        TestDevice.prepare();
        TestDevice.wifi();
        // Starts logged out, whatever an earlier test in this JVM left behind.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).logout();
        // The add flow below depends on this saved level when it picks the first book the chooser
        // lists.
        AppSettings.setLevel(RuntimeEnvironment.getApplication(), 8);
        // MainActivity starts it; Robolectric leaves a started service to the test.
        ServiceController<DownloadBookDatabaseService> service =
                Robolectric.buildService(DownloadBookDatabaseService.class).create();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(20);
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.study_book_yuwen_subject_recyclerview);
        main.findViewById(R.id.study_book_yuwen_all_btn).performClick();
        // The all button only records a start intent; building the shelf from it carries that
        // intent's extras over.
        Intent all = shadowOf(main).getNextStartedActivity();
        StudyBookSubjectActivity shelf = Robolectric.buildActivity(StudyBookSubjectActivity.class, all).setup().get();
        idle(20);
        RecyclerView grid = (RecyclerView) shelf.findViewById(R.id.study_book_subject_recyclerview);
        // Nothing stored yet: the add entry and the sample book.
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 0 holds the add entry, so the first book is at 1.
        assertEquals("语文样例书", nameAt(grid, 1));

        // Add: the strip's add card (grade 8 saved), the press list's 人教版, its grade-8 book, add.
        bookAt(strip, 0).findViewById(R.id.study_book_add_new_btn).performClick();
        ChooseYuwenPressActivity press = Robolectric.buildActivity(ChooseYuwenPressActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView presses = (ListView) press.findViewById(R.id.lv_choose_press);
        // The press list gets its adapter asynchronously, so the test polls up to 200 single
        // rounds for it instead of waiting a fixed time.
        for (int i = 0; i < 200 && presses.getAdapter() == null; i++) {
            idle(1);
        }
        // Position 0 is the list header.
        presses.getAdapter().getView(1, null, presses).performClick();
        ChooseYuwenBookActivity chooser = Robolectric.buildActivity(ChooseYuwenBookActivity.class,
                shadowOf(press).getNextStartedActivity()).setup().get();
        ListView books = (ListView) chooser.findViewById(R.id.lv_choose_book);
        for (int i = 0; i < 200 && books.getAdapter() == null; i++) {
            idle(1);
        }
        // rl_book1 is the first book cell inside row 0 of the chooser list.
        books.getAdapter().getView(0, null, books).findViewById(R.id.rl_book1).performClick();
        chooser.findViewById(R.id.btn_add_book).performClick();
        Intent catalog = null;
        // The catalog start is taken as the sign that the add has finished. The id it carries,
        // 108, is the book picked above.
        for (int i = 0; i < 200 && catalog == null; i++) {
            idle(1);
            catalog = shadowOf(chooser).getNextStartedActivity();
        }
        assertEquals(108, catalog.getIntExtra("book_Id", -1));
        idle(20);
        // The shelf screen's context reaches the same provider; after the first add it holds
        // exactly one row.
        assertEquals(1, storedBooks(shelf));
        // The download service fetches the added book's package.
        for (int i = 0; i < 200 && !BookDatabase.getInstance(108).isDatabaseExist(); i++) {
            idle(1);
        }
        assertTrue(BookDatabase.getInstance(108).isDatabaseExist());
        // Added once only: a second add finds it on the shelf.
        chooser.findViewById(R.id.btn_add_book).performClick();
        idle(20);
        assertEquals("这本课本已经添加过了", ShadowToast.getTextOfLatestToast());
        assertEquals(1, storedBooks(shelf));
        // The grid still has two entries, the add entry and the new book. The new book now takes
        // position 1, where the sample book was.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("八年级下册", nameAt(grid, 1));
        assertEquals(2, strip.getAdapter().getItemCount());
        // A few more rounds let the strip bind its new row before it is read.
        idle(5);
        assertEquals("八年级下册", nameAt(strip, 1));

        // Open it.
        bookAt(grid, 1).findViewById(R.id.study_book_layout).performClick();
        // The click records the catalog screen, with the id under the book_Id extra.
        Intent open = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookCatalogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(108, open.getIntExtra("book_Id", -1));

        // Delete it: long press, the badge, OK.
        bookAt(grid, 1).findViewById(R.id.study_book_layout).performLongClick();
        // These rounds let the long press show the delete badge before it is clicked.
        idle(5);
        bookAt(grid, 1).findViewById(R.id.study_book_delete_btn).performClick();
        // OK in the confirmation dialog carries the button_ok id.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        idle(30);
        assertEquals(0, storedBooks(shelf));
        // With the shelf empty again, the sample book returns to position 1.
        assertEquals("语文样例书", nameAt(grid, 1));
        // Deleting it removes its package too.
        assertFalse(BookDatabase.getInstance(108).isDatabaseExist());
        // Destroying the controller ends the service so it does not run into the next test.
        service.destroy();
    }

    @Test
    public void englishStripOpensItsSampleBook() throws Exception {
        TestDevice.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(20);
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.study_book_yyk_subject_recyclerview);
        assertEquals(2, strip.getAdapter().getItemCount());
        // The book shows beside the add card, without scrolling.
        assertEquals(main.getString(R.string.yyk_inner_book_name), nameAt(strip, 1));
        // A right edge within the strip's width means the row fits in the visible area.
        assertTrue(bookAt(strip, 1).getRight() <= strip.getWidth());
        bookAt(strip, 1).findViewById(R.id.study_book_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(8888, open.getIntExtra("book_id", -1));
    }
}
