/*
 * Checks the Yuwen book catalog: an unknown book id leads to the retry view, and a book is read
 * online, its package downloaded through DownloadBookDatabaseService, and its catalog then read
 * from that package. It also holds the helpers the other activity tests import: run lets the main
 * looper and background work proceed, texts collects visible text, and rows reads every row of a
 * list.
 */
package com.kk.union.kkyuwen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.service.DownloadBookDatabaseService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendRule;

/** Choose a Yuwen book, then its catalog online and from the downloaded package. */
@RunWith(RobolectricTestRunner.class)
public class YuwenBookTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Runs by wall-clock time. Each pass advances the main looper's clock by 20 ms, then sleeps 10
     * ms so work on other threads, such as backend requests, can progress and post back. A pass
     * takes at least 10 ms of real time, so the looper moves at most twice the asked time:
     * run(300) makes at most 30 passes, or 600 ms.
     */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    static void texts(View view, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children, so text in hidden
        // or gone parts never enters the list.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; the rest are added in tree order, parent before children.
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
        // A list without an adapter ends the loop at once and yields an empty list. Each
        // position's view is built fresh with no recycled view, so rows beyond the screen are read
        // too, header rows included.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            texts(list.getAdapter().getView(i, null, list), out);
        }
        return out;
    }

    /** Android hands the bound service's binder to the activity; Robolectric needs it named. */
    static void bindableDownloadService() {
        // The service is created through Robolectric and its binder registered under the service's
        // component name, so a later bindService for it connects to this instance.
        DownloadBookDatabaseService service = Robolectric.buildService(DownloadBookDatabaseService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadBookDatabaseService.class),
                service.onBind(new Intent()));
    }

    @Test
    public void unknownBookShowsTheRetryView() throws Exception {
        TestDevice.prepare();
        // Book 555 is not in the backend, so loading the catalog fails.
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class,
                new Intent().putExtra("book_Id", 555)).setup().get();
        run(1500);
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.view_loading_failed).getVisibility());
        // a retry asks again and keeps the one header
        catalog.findViewById(R.id.view_loading_failed).performClick();
        run(1500);
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.view_loading_failed).getVisibility());
        assertEquals(1, ((ListView) catalog.findViewById(R.id.book_catalog_list_content)).getHeaderViewsCount());
    }

    @Test
    public void downloadTheBookPackageThenReadTheCatalogFromIt() throws Exception {
        TestDevice.prepare();
        bindableDownloadService();
        // 苏教版 一年级下册, as ChooseYuwenBookActivity opens it (from the press screen's from_id 1)
        Intent intent = new Intent().putExtra("book_Id", 201).putExtra("from", 1);
        BookCatalogActivity catalog = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().get();
        run(1500);
        assertEquals("苏教版", ((TextView) catalog.findViewById(R.id.book_book_name)).getText().toString());
        List<String> online = rows((ListView) catalog.findViewById(R.id.book_catalog_list_content));
        assertTrue(online.toString(), online.containsAll(Arrays.asList("第一单元", "静夜思", "春晓")));
        // nothing to switch to from the book list
        assertEquals(View.GONE, catalog.findViewById(R.id.book_catalog_switch).getVisibility());
        View download = catalog.findViewById(R.id.book_catalog_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        // The downloaded label stays INVISIBLE until a package exists.
        assertEquals(View.INVISIBLE, catalog.findViewById(R.id.book_pacakge_download).getVisibility());
        download.performClick();
        // On mobile data the size is confirmed first.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // Polls at most 100 times, 100 ms of run each, until the package file exists; the run(500)
        // after it lets the screen update.
        for (int i = 0; i < 100 && !BookDatabase.getInstance(201).isDatabaseExist(); i++) {
            run(100);
        }
        run(500);
        assertTrue(BookDatabase.getInstance(201).isDatabaseExist());
        TextView downloaded = (TextView) catalog.findViewById(R.id.book_pacakge_download);
        assertEquals(View.VISIBLE, downloaded.getVisibility());
        assertEquals("已下载", downloaded.getText().toString());

        // A new catalog built from the same intent now finds the package and reads the catalog
        // from it.
        BookCatalogActivity offline = Robolectric.buildActivity(BookCatalogActivity.class, intent).setup().get();
        run(1000);
        assertEquals("苏教版", ((TextView) offline.findViewById(R.id.book_book_name)).getText().toString());
        ListView lessons = (ListView) offline.findViewById(R.id.book_catalog_list_content);
        List<String> shown = rows(lessons);
        assertTrue(shown.toString(), shown.contains("静夜思"));
        // a lesson opens from the package
        lessons.getAdapter().getView(lessons.getHeaderViewsCount() + 1, null, lessons).performClick();
        Intent lesson = shadowOf(offline).getNextStartedActivity();
        assertEquals(KewenInfoActivity.class.getName(), lesson.getComponent().getClassName());
        // the package stays on shared storage: removed for the tests that read the book online
        BookDatabase.getInstance(201).closeDatabase();
        File book = new File(BookDatabase.getInstance(201).getDictDir(), BookDatabase.getInstance(201).getDbFileName());
        assertTrue(book.delete());
    }
}
