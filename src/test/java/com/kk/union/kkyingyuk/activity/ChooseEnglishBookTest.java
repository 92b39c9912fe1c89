/*
 * Adds an English book through the shelf's add card: press list, press at row 2, its first grade-5
 * book, add. It then follows the book across the shelf grid and the main strip. Both views keep
 * two items, with position 1 moving from the built-in book's name to the added book and back after
 * deletion. Stored books are counted through UnionProvider, which is cleared at the start since
 * the provider's data outlives a single test. Adding the same book again through the same press
 * intent only shows a toast and keeps one stored copy.
 */
package com.kk.union.kkyingyuk.activity;

import static com.kk.union.activity.StudyShelfTest.bookAt;
import static com.kk.union.activity.StudyShelfTest.nameAt;
import static com.kk.union.activity.StudyShelfTest.storedBooks;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.activity.ChooseEnglishPressActivity;
import com.kk.union.activity.MainActivity;
import com.kk.union.activity.StudyBookSubjectActivity;
import com.kk.union.net.login.UserManager;
import com.kk.union.provider.UnionProvider;
import com.kk.union.util.AppSettings;
import com.kk.union.view.ChooseGradeDialog;
import com.kk.union.kkyuwen.activity.ArticleTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendRule;

/**
 * The English shelf's add card picks a press, then a book. The book shows on the shelf
 * and the main strip, opens its catalog, opens rather than being added again, and deletes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseEnglishBookTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void addedBookShowsOnTheShelfOpensAndDeletes() throws Exception {
        TestDevice.prepare();
        TestDevice.wifi();
        Application app = RuntimeEnvironment.getApplication();
        // The provider's database and the account outlive a test in this run; grade 5 is stored.
        app.getContentResolver().delete(UnionProvider.STUDY_BOOK_URI, null, null);
        // Logged out so the stored books are the local ones the provider counts.
        UserManager.getInstance(app).logout();
        // Grade 5 makes the book list open on grade 5, whose first book is book 605.
        AppSettings.setLevel(app, 5);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.study_book_yyk_subject_recyclerview);
        // Before any book is added the strip already holds two items.
        Yyk.until(() -> strip.getAdapter().getItemCount() == 2);
        main.findViewById(R.id.study_book_yyk_all_btn).performClick();
        // The shelf is built from the intent the main screen's all button started.
        StudyBookSubjectActivity shelf = Robolectric.buildActivity(StudyBookSubjectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = (RecyclerView) shelf.findViewById(R.id.study_book_subject_recyclerview);
        // Position 0 is the add card, which must be laid out before its button is clicked.
        Yyk.until(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(0) != null);

        // The add card: the press list (row 0 is its header), 外研版, its grade-5 book, add.
        bookAt(grid, 0).findViewById(R.id.study_book_add_new_btn).performClick();
        // The press list is built from the intent the add card started.
        ChooseEnglishPressActivity press = Robolectric.buildActivity(ChooseEnglishPressActivity.class,
                shadowOf(shelf).getNextStartedActivity()).setup().get();
        ListView presses = (ListView) press.findViewById(R.id.lv_choose_press);
        // Row 0 is the header, so more than two rows are needed before row 2 can be taken.
        Yyk.until(() -> presses.getAdapter() != null && presses.getAdapter().getCount() > 2);
        Yyk.layout(presses);
        // Row 2 is the press whose name is asserted just below.
        presses.getChildAt(2).performClick();
        Intent books = shadowOf(press).getNextStartedActivity();
        assertEquals("外研版", books.getStringExtra("press_name"));
        // The helper returns the intent the add button started, which opens book 605's catalog.
        Intent catalog = addFirstBook(books);
        assertEquals(605, catalog.getIntExtra("book_id", 0));

        // Waits until the provider holds one book and grid position 1 shows its name.
        Yyk.until(() -> storedBooks(app) == 1 && grid.findViewHolderForAdapterPosition(1) != null
                && "英语五年级上册".equals(nameAt(grid, 1)));
        // The count stays 2: the added book takes position 1 instead of adding an item.
        assertEquals(2, grid.getAdapter().getItemCount());
        // Scrolling brings strip position 1 into view so its holder exists to be read.
        strip.scrollToPosition(1);
        Yyk.until(() -> strip.findViewHolderForAdapterPosition(1) != null && "英语五年级上册".equals(nameAt(strip, 1)));

        // Open it: its catalog, with the online units.
        bookAt(grid, 1).findViewById(R.id.study_book_layout).performClick();
        // A tap on the stored book starts its catalog with the same book id.
        Intent open = shadowOf(shelf).getNextStartedActivity();
        assertEquals(YykBookCatalogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(605, open.getIntExtra("book_id", 0));
        YykBookCatalogActivity opened = Robolectric.buildActivity(YykBookCatalogActivity.class, open).setup().get();
        ListView units = (ListView) opened.findViewById(R.id.book_catalog_content);
        // More than one row means the online units loaded, not just a header.
        Yyk.until(() -> units.getAdapter() != null && units.getAdapter().getCount() > 1);

        // Chosen again, the book opens without a second copy.
        addFirstBook(books);
        // The second add shows the book_exist toast and stores nothing new.
        assertEquals(app.getString(R.string.book_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(1, storedBooks(app));

        // Delete it: long press, the badge, OK.
        bookAt(grid, 1).findViewById(R.id.study_book_layout).performLongClick();
        // Gives the long press time to show the delete badges before one is clicked.
        Yyk.idle(100);
        bookAt(grid, 1).findViewById(R.id.study_book_delete_btn).performClick();
        // The confirmation dialog's OK performs the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // After deletion position 1 falls back to the built-in book's name on both the grid and
        // the strip.
        Yyk.until(() -> storedBooks(app) == 0 && grid.findViewHolderForAdapterPosition(1) != null
                && app.getString(R.string.yyk_inner_book_name).equals(nameAt(grid, 1)));
        Yyk.until(() -> strip.findViewHolderForAdapterPosition(1) != null
                && app.getString(R.string.yyk_inner_book_name).equals(nameAt(strip, 1)));
    }

    /** Picks the first book of the press's list and presses add; returns the catalog's intent. */
    private static Intent addFirstBook(Intent books) throws Exception {
        // A new book activity is built on each call, so the same intent can be reused for the
        // second add.
        ChooseEnglishBookActivity book = Robolectric.buildActivity(ChooseEnglishBookActivity.class, books)
                .setup().get();
        ListView list = (ListView) book.findViewById(R.id.lv_choose_book);
        Yyk.until(() -> list.getAdapter() != null);
        // A tap on the grade's name (the whole grade bar takes it) opens the grade list.
        ArticleTest.tap(book.findViewById(R.id.tv_change_grade));
        // The tap's click is posted; idling runs it before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        // The grade list must be shown before the rows are laid out and clicked.
        Yyk.until(((ChooseGradeDialog) book.findViewById(R.id.view_choose_grade_dialog))::isDialogShown);
        Yyk.layout(list);
        // rl_book1 is the first book in row 0.
        list.getChildAt(0).findViewById(R.id.rl_book1).performClick();
        book.findViewById(R.id.btn_add_book).performClick();
        // peek waits without consuming the intent; the get below consumes it.
        Yyk.until(() -> shadowOf(book).peekNextStartedActivity() != null);
        return shadowOf(book).getNextStartedActivity();
    }
}
