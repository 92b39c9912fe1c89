/*
 * Drives the video caching flow under Robolectric, with replies from the backend replacement that
 * BackendRule provides. The cache-select screen is opened for catalog 31, its first two video rows
 * are selected and confirmed, and the test waits until both rows show the download-finished text.
 * The finish button's started intent then builds the catalog download manager, whose first row
 * must open the per-catalog video manager for catalog 31. That manager must list at least one row
 * beyond its headers. Each screen is built from the intent the one before started, so the steps
 * only work in this order.
 */
package com.kk.union.kkyingyuk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.TestDevice;
import com.kk.union.kkyingyuk.bean.YykVideoCatalog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendRule;

/** Caching a catalog's two videos, then the catalog and video download managers list them. */
@RunWith(RobolectricTestRunner.class)
public class YykVideoDownloadTest {

    /**
     * Each request this test sets off is answered by the backend replacement that the rule
     * provides.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void selectedVideosAreCachedAndListed() throws Exception {
        TestDevice.prepare();
        TestDevice.wifi();
        // As the player's download button starts it.
        YykVideoCatalog catalog = new YykVideoCatalog();
        // Only the id is set, and it must match the 31 checked later on the catalog manager's
        // intent.
        catalog.id = 31;
        YykVideoCacheSelectActivity select = Robolectric.buildActivity(YykVideoCacheSelectActivity.class,
                new Intent().putExtra("catalog", catalog)).setup().get();
        ListView videos = (ListView) select.findViewById(R.id.video_cache_list);
        // A non-empty adapter is not enough to click rows: layout is forced next so that
        // getChildAt returns real row views.
        Yyk.until(() -> videos.getAdapter() != null && videos.getAdapter().getCount() > 0);
        Yyk.layout(videos);
        assertEquals(select.getString(R.string.yyk_select_all),
                ((TextView) select.findViewById(R.id.video_cache_select_all_btn)).getText().toString());
        // ListView counts header views first in both child and adapter positions, so the first
        // video row sits at the header count, and both loops start there.
        int first = videos.getHeaderViewsCount();
        // Hello and Goodbye, each from its own address.
        for (int i = first; i < first + 2; i++) {
            // Each row is clicked with its view, position and adapter id, the same arguments a tap
            // on the row passes.
            videos.performItemClick(videos.getChildAt(i), i, videos.getAdapter().getItemId(i));
        }
        select.findViewById(R.id.video_cache_select_confirm_btn).performClick();
        // Polls until every selected row's status text equals the download-finished string; layout
        // is redone on each poll so the check reads the rows as they are bound now.
        Yyk.until(() -> {
            Yyk.layout(videos);
            for (int i = first; i < first + 2; i++) {
                TextView status = (TextView) videos.getChildAt(i).findViewById(R.id.video_download_status_text);
                if (!status.getText().toString().equals(select.getString(R.string.download_finish))) {
                    return false;
                }
            }
            return true;
        });

        select.findViewById(R.id.finish_text).performClick();
        // getNextStartedActivity pops the intent that the finish button started; Robolectric does
        // not launch it, so the manager is built from it here.
        Intent manage = shadowOf(select).getNextStartedActivity();
        YykVideoCatalogDownloadManagerActivity catalogs = Robolectric.buildActivity(
                YykVideoCatalogDownloadManagerActivity.class, manage).setup().get();
        ListView catalogList = (ListView) catalogs.findViewById(R.id.video_catalog_download_list);
        Yyk.until(() -> catalogList.getAdapter() != null && catalogList.getAdapter().getCount() > 0);
        Yyk.layout(catalogList);
        // The first catalog row is clicked; the intent it starts must carry 31 under
        // param_catalog_id, and the fallback of 0 makes a missing extra fail the assertion.
        catalogList.performItemClick(catalogList.getChildAt(0), 0, 0);
        Intent open = shadowOf(catalogs).getNextStartedActivity();
        assertEquals(31, open.getIntExtra("param_catalog_id", 0));

        YykVideoDownloadManagerActivity manager = Robolectric.buildActivity(YykVideoDownloadManagerActivity.class, open)
                .setup().get();
        ListView list = (ListView) manager.findViewById(R.id.video_download_list);
        // Passes once the manager lists more items than headers, that is, at least one cached
        // video.
        Yyk.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
    }
}
