package com.kk.union.kkyingyuk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.activity.ChooseEnglishPressActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendRule;

/** J20: the study shelf's English entry picks a press, then a book, which opens its catalog. */
@RunWith(RobolectricTestRunner.class)
public class ChooseEnglishBookTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void pressThenBookOpensTheCatalog() throws Exception {
        TestDevice.prepare();
        Intent start = new Intent().putExtra("subject_id", 2).putExtra("grade_id", 3).putExtra("stage_id", 0);
        ChooseEnglishPressActivity press = Robolectric.buildActivity(ChooseEnglishPressActivity.class, start)
                .setup().get();
        ListView presses = (ListView) press.findViewById(R.id.lv_choose_press);
        Yyk.until(() -> presses.getAdapter() != null && presses.getAdapter().getCount() > 1);
        Yyk.layout(presses);
        // Row 0 is the header.
        presses.getChildAt(1).performClick();
        Intent next = shadowOf(press).getNextStartedActivity();
        assertEquals("人教版", next.getStringExtra("press_name"));

        ChooseEnglishBookActivity book = Robolectric.buildActivity(ChooseEnglishBookActivity.class, next)
                .setup().get();
        ListView books = (ListView) book.findViewById(R.id.lv_choose_book);
        Yyk.until(() -> books.getAdapter() != null);
        Yyk.layout(books);
        assertEquals("英语三年级下册", ((TextView) books.getChildAt(0).findViewById(R.id.tv_name1)).getText().toString());
        books.getChildAt(0).findViewById(R.id.rl_book1).performClick();
        book.findViewById(R.id.btn_add_book).performClick();
        Yyk.until(() -> shadowOf(book).peekNextStartedActivity() != null);
        Intent catalog = shadowOf(book).getNextStartedActivity();
        assertNotNull(catalog);
        assertEquals(YykBookCatalogActivity.class.getName(), catalog.getComponent().getClassName());
        assertEquals(37, catalog.getIntExtra("book_id", 0));
    }

    @Test
    public void aBookOnTheShelfOpensWithoutBeingAddedAgain() throws Exception {
        TestDevice.prepare();
        Intent start = new Intent().putExtra("press_name", "人教版").putExtra("subject_id", 2)
                .putExtra("grade_id", 3).putExtra("stage_id", 0);
        // Added the first time (unless an earlier test added it), found on the shelf the second.
        for (int i = 0; i < 2; i++) {
            ChooseEnglishBookActivity book = Robolectric.buildActivity(ChooseEnglishBookActivity.class, start)
                    .setup().get();
            ListView books = (ListView) book.findViewById(R.id.lv_choose_book);
            Yyk.until(() -> books.getAdapter() != null);
            Yyk.layout(books);
            books.getChildAt(0).findViewById(R.id.rl_book1).performClick();
            book.findViewById(R.id.btn_add_book).performClick();
            Yyk.until(() -> shadowOf(book).peekNextStartedActivity() != null);
            assertEquals(YykBookCatalogActivity.class.getName(),
                    shadowOf(book).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.book_exist),
                ShadowToast.getTextOfLatestToast());
    }
}
