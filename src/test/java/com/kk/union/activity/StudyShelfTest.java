package com.kk.union.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkyingyuk.activity.PageActivity;
import com.kk.union.kkyuwen.activity.BookCatalogActivity;
import com.kk.union.kkyuwen.activity.ChooseYuwenBookActivity;
import com.kk.union.provider.UnionProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

    private static void idle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static View bookAt(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String nameAt(RecyclerView list, int position) {
        return ((TextView) bookAt(list, position).findViewById(R.id.study_book_name)).getText().toString();
    }

    private static int storedBooks(Activity activity) {
        try (Cursor c = activity.getContentResolver().query(UnionProvider.STUDY_BOOK_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void addOpenAndDeleteABook() throws Exception {
        TestDevice.prepare();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(20);
        RecyclerView strip = (RecyclerView) main.findViewById(R.id.study_book_yuwen_subject_recyclerview);
        main.findViewById(R.id.study_book_yuwen_all_btn).performClick();
        Intent all = shadowOf(main).getNextStartedActivity();
        StudyBookSubjectActivity shelf = Robolectric.buildActivity(StudyBookSubjectActivity.class, all).setup().get();
        idle(20);
        RecyclerView grid = (RecyclerView) shelf.findViewById(R.id.study_book_subject_recyclerview);
        // Nothing stored yet: the add entry and the sample book.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("语文样例书", nameAt(grid, 1));

        // Add: the press screen's intent to the book list, pick the first book, press add.
        Intent choose = new Intent();
        choose.putExtra("press_name", "人教版");
        choose.putExtra("press_id", 1);
        choose.putExtra("grade_id", 1);
        choose.putExtra("stage_id", 0);
        ChooseYuwenBookActivity chooser = Robolectric.buildActivity(ChooseYuwenBookActivity.class, choose).setup().get();
        ListView books = (ListView) chooser.findViewById(R.id.lv_choose_book);
        for (int i = 0; i < 200 && books.getAdapter() == null; i++) {
            idle(1);
        }
        books.getAdapter().getView(0, null, books).findViewById(R.id.rl_book1).performClick();
        chooser.findViewById(R.id.btn_add_book).performClick();
        Intent catalog = null;
        for (int i = 0; i < 200 && catalog == null; i++) {
            idle(1);
            catalog = shadowOf(chooser).getNextStartedActivity();
        }
        assertEquals(101, catalog.getIntExtra("book_Id", -1));
        idle(20);
        assertEquals(1, storedBooks(shelf));
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("一年级下册", nameAt(grid, 1));
        assertEquals(2, strip.getAdapter().getItemCount());
        idle(5);
        assertEquals("一年级下册", nameAt(strip, 1));

        // Open it.
        bookAt(grid, 1).findViewById(R.id.study_book_layout).performClick();
        Intent open = shadowOf(shelf).getNextStartedActivity();
        assertEquals(BookCatalogActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("book_Id", -1));

        // Delete it: long press, the badge, OK.
        bookAt(grid, 1).findViewById(R.id.study_book_layout).performLongClick();
        idle(5);
        bookAt(grid, 1).findViewById(R.id.study_book_delete_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        idle(30);
        assertEquals(0, storedBooks(shelf));
        assertEquals("语文样例书", nameAt(grid, 1));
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
        assertTrue(bookAt(strip, 1).getRight() <= strip.getWidth());
        bookAt(strip, 1).findViewById(R.id.study_book_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(8888, open.getIntExtra("book_id", -1));
    }
}
