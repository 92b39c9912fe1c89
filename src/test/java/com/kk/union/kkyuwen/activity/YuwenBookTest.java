package com.kk.union.kkyuwen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.database.DbWorker;
import com.kk.union.database.StudyBookDb;
import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.service.DownloadBookDatabaseService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendRule;

/** J05: choose a Yuwen book, then its catalog online and from the downloaded package. */
@RunWith(RobolectricTestRunner.class)
public class YuwenBookTest {

    @Rule
    public BackendRule backend = new BackendRule();

    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /** Texts of every row of a list, as scrolling through it shows them. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    /** Android hands the bound service's binder to the activity; Robolectric needs it named. */
    static void bindableDownloadService() {
        DownloadBookDatabaseService service = Robolectric.buildService(DownloadBookDatabaseService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadBookDatabaseService.class),
                service.onBind(new Intent()));
    }

    /** Opens the book list of press 1, grade 1 (as ChooseYuwenPressActivity does), taps the book and adds it. */
    private static ChooseYuwenBookActivity chooseAndAdd() throws Exception {
        return chooseAndAdd(false);
    }

    private static ChooseYuwenBookActivity chooseAndAdd(boolean fromAnEmptyShelf) throws Exception {
        if (fromAnEmptyShelf) {
            // the shelf's database outlives a test: book 101 (a Yuwen book, type 2) taken off
            // first, with the arguments in the order the shelf's delete passes them
            final Object[] done = new Object[1];
            StudyBookDb.getInstance().setBookFlag(0, RuntimeEnvironment.getApplication(), 101, 2,
                    new DbWorker.ResultCallback() {
                        @Override
                        public void onResult(int action, Object result) {
                            done[0] = result;
                        }
                    });
            BackendRule.await(done);
        }
        Intent intent = new Intent().putExtra("press_name", "人教版").putExtra("press_id", 1)
                .putExtra("grade_id", 1).putExtra("stage_id", 0).putExtra("from_id", 1);
        ChooseYuwenBookActivity choose = Robolectric.buildActivity(ChooseYuwenBookActivity.class, intent)
                .setup().get();
        run(1500);
        ListView list = (ListView) choose.findViewById(R.id.lv_choose_book);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("一年级下册", ((TextView) row.findViewById(R.id.tv_name1)).getText().toString());
        row.findViewById(R.id.rl_book1).performClick();
        choose.findViewById(R.id.btn_add_book).performClick();
        run(1000);
        return choose;
    }

    @Test
    public void chooseBookAddsItAndOpensTheCatalog() throws Exception {
        TestDevice.prepare();
        ChooseYuwenBookActivity choose = chooseAndAdd(true);
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(BookCatalogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("book_Id", 0));

        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, next).setup().get();
        run(1500);
        List<String> shown = rows((ListView) catalog.findViewById(R.id.book_catalog_list_content));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("第一单元", "静夜思", "春晓")));
    }

    @Test
    public void aBookOnTheShelfIsNotAddedTwice() throws Exception {
        TestDevice.prepare();
        assertNotNull(shadowOf(chooseAndAdd(true)).getNextStartedActivity());
        ChooseYuwenBookActivity again = chooseAndAdd();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("这本课本已经添加过了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownBookShowsTheRetryView() throws Exception {
        TestDevice.prepare();
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class,
                new Intent().putExtra("book_Id", 555)).setup().get();
        run(1500);
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.view_loading_failed).getVisibility());
    }

    @Test
    public void downloadTheBookPackageThenReadTheCatalogFromIt() throws Exception {
        TestDevice.prepare();
        bindableDownloadService();
        Intent intent = new Intent().putExtra("book_Id", 101).putExtra("from", 1);
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().get();
        run(1500);
        View download = catalog.findViewById(R.id.book_catalog_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals(View.INVISIBLE, catalog.findViewById(R.id.book_pacakge_download).getVisibility());
        download.performClick();
        // On mobile data the size is confirmed first.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        for (int i = 0; i < 100 && !BookDatabase.getInstance(101).isDatabaseExist(); i++) {
            run(100);
        }
        run(500);
        assertTrue(BookDatabase.getInstance(101).isDatabaseExist());
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.book_pacakge_download).getVisibility());

        BookCatalogActivity offline = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().get();
        run(1000);
        List<String> shown = rows((ListView) offline.findViewById(R.id.book_catalog_list_content));
        assertTrue(shown.toString(), shown.contains("静夜思"));
        // the package stays on shared storage: removed for the tests that read the book online
        BookDatabase.getInstance(101).closeDatabase();
        File book = new File(BookDatabase.getInstance(101).getDictDir(), BookDatabase.getInstance(101).getDbFileName());
        assertTrue(book.delete());
    }
}
