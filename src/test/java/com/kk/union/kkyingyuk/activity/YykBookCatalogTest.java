/*
 * Opens book 37's catalog, reading it online when no package is on disk and from the downloaded
 * package once one exists. Each test deletes that package before starting and again afterwards,
 * since its path lives under a root kept for the whole run. The tests check the catalog's name,
 * that a Part row starts PageActivity for the book's resource, and that a download-start broadcast
 * for a different book leaves the download button. They also check that the local catalog gives
 * the same name plus a press name.
 */
package com.kk.union.kkyingyuk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.download.DownloadManager2;
import com.kk.union.kkyuwen.activity.ArticleTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.BackendRule;

/** An English book's catalog, online and from the downloaded package. */
@RunWith(RobolectricTestRunner.class)
public class YykBookCatalogTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The same three extras open the catalog in every test here.
     */
    private static Intent book37() {
        return new Intent().putExtra("book_id", 37).putExtra("resource_name", "yingyubook_37")
                .putExtra("cover_url", "http://img-cdn.example/english/37/cover.png");
    }

    /**
     * Runs even after a failed test, so the next one reads the catalog online.
     */
    @After
    public void removePackage() {
        Yyk.removeBook37();
    }

    @Test
    public void onlineCatalogOpensAPage() throws Exception {
        TestDevice.prepare();
        TestDevice.wifi();
        // Removed before building too, in case an earlier class left the package on disk.
        Yyk.removeBook37();
        YykBookCatalogActivity catalog = Robolectric.buildActivity(YykBookCatalogActivity.class, book37())
                .setup().get();
        ListView list = (ListView) catalog.findViewById(R.id.book_catalog_content);
        Yyk.until(() -> list.getAdapter() != null);
        // The online book name matches the one the local catalog shows in the last test.
        assertEquals("英语三年级下册", ((TextView) catalog.findViewById(R.id.book_catalog_name)).getText().toString());
        // Not downloaded: no 已下载.
        assertNotEquals(View.VISIBLE, catalog.findViewById(R.id.book_pacakge_download).getVisibility());
        // The list takes the height below the book's two header rows; a Part row shows there.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is skipped; the first later row with a click listener is taken as a Part row. If
        // none exists, page stays null and the tap fails.
        View page = null;
        for (int i = 1; i < list.getChildCount() && page == null; i++) {
            if (list.getChildAt(i).hasOnClickListeners()) {
                page = list.getChildAt(i);
            }
        }
        ArticleTest.tap(page);
        // Runs the posted click so the started PageActivity intent is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(catalog).getNextStartedActivity();
        assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("yingyubook_37", next.getStringExtra("resource_name"));
    }

    @Test
    public void anotherBooksDownloadLeavesTheDownloadButton() throws Exception {
        TestDevice.prepare();
        TestDevice.wifi();
        Yyk.removeBook37();
        YykBookCatalogActivity catalog = Robolectric.buildActivity(YykBookCatalogActivity.class, book37())
                .setup().get();
        ListView list = (ListView) catalog.findViewById(R.id.book_catalog_content);
        Yyk.until(() -> list.getAdapter() != null);
        // Before any broadcast the download button is visible.
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.book_catalog_download).getVisibility());
        // As the downloader announces that book 601's download starts.
        LocalBroadcastManager.getInstance(catalog).sendBroadcast(
                new Intent("com.kk.union.action.broadcast_download_start").putExtra("param_download_resname", "yingyubook_601"));
        // Delivers the broadcast to the catalog's local receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast names book 601, so book 37's button stays visible.
        assertEquals(View.VISIBLE, catalog.findViewById(R.id.book_catalog_download).getVisibility());
    }

    @Test
    public void downloadedPackageGivesTheLocalCatalog() throws Exception {
        TestDevice.prepare();
        TestDevice.wifi();
        Yyk.removeBook37();
        YykBookCatalogActivity catalog = Robolectric.buildActivity(YykBookCatalogActivity.class, book37())
                .setup().get();
        ListView list = (ListView) catalog.findViewById(R.id.book_catalog_content);
        Yyk.until(() -> list.getAdapter() != null);
        // Starts the real download of book 37's package from the backend.
        catalog.findViewById(R.id.book_catalog_download).performClick();
        // The same path and index that Yyk.removeBook37 deletes.
        File db = new File(DownloadManager2.getInstance().getResourcePath("yingyubook_37", 6));
        // Waits for both the file and the downloaded indicator, so the next catalog finds the
        // package.
        Yyk.until(() -> db.exists() && catalog.findViewById(R.id.book_pacakge_download).getVisibility() == View.VISIBLE);

        // A second activity, built after the download, reads the local package.
        YykBookCatalogActivity local = Robolectric.buildActivity(YykBookCatalogActivity.class, book37())
                .setup().get();
        ListView localList = (ListView) local.findViewById(R.id.book_catalog_content);
        Yyk.until(() -> localList.getAdapter() != null && localList.getAdapter().getCount() > 1);
        // The name can arrive after the rows, so it is polled before the comparison.
        Yyk.until(() -> ((TextView) local.findViewById(R.id.book_catalog_name)).getText().length() > 0);
        assertEquals("英语三年级下册", ((TextView) local.findViewById(R.id.book_catalog_name)).getText().toString());
        // The package names its press as the online book list does.
        assertEquals("人教版", ((TextView) local.findViewById(R.id.book_catalog_press_name)).getText().toString());
    }
}
