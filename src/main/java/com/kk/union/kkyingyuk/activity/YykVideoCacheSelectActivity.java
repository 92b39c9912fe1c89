/*
 * Lets the user pick videos of one catalog to cache, and starts their downloads. The catalog comes
 * in the "catalog" intent extra; if it already carries videos they are listed at once, otherwise a
 * Volley request fetches the detail. AsyncListFilter then returns this catalog's cache records
 * under type 30019 to onResult, which sets each item's mDownloadStatus. Taps and select-all fill
 * two SparseIntArrays keyed by list position. Confirming builds record entries and hands them over
 * under type 30021; that result starts the downloads and closes the page, while a local broadcast
 * receiver keeps each row's status current.
 */
package com.kk.union.kkyingyuk.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.download.ResourceDownloader;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.async.AsyncListFilter;
import com.kk.union.kkyingyuk.async.CatalogRecordStore;
import com.kk.union.kkyingyuk.async.VideoRecordDao;
import com.kk.union.kkyingyuk.bean.BaseJsonResp;
import com.kk.union.kkyingyuk.bean.YykVideoCatalog;
import com.kk.union.kkyingyuk.bean.YykVideoItem;
import com.kk.union.kkyingyuk.net.BaseJsonRequest;
import com.kk.union.kkyingyuk.net.YykVideoCatalogDetailRequest;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CommonAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 影音库视频，选择缓存页面
 */
public class YykVideoCacheSelectActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback {
    /**
     * Log tag passed to every Logger2.debug call here.
     */
    private static final String TAG = "kkunion.ui";

    //region static definition
    private static final int STATE_CONTENT = 1;
    /**
     * These values are only keys for showState, which maps content, loading and error to
     * ViewFlipper children 0, 1 and 2.
     */
    private static final int STATE_LOADING = 2;
    private static final int STATE_ERROR = 3;
    //endregion

    //region field definition
    private boolean destroyed = false;
    /**
     * onCreate already starts a cache-state refresh or a detail load, so the first onResume skips
     * its own refresh and only clears this flag.
     */
    private boolean firstResume = true;

    /**
     * Backing list of the adapter; every position stored in the selection arrays is an index into
     * this list.
     */
    private ArrayList<YykVideoItem> videoItems = new ArrayList<>();
    /**
     * Cache records from the last type 30019 result, plus entries appended after a type 30021
     * result; isCached scans it by videoId.
     */
    private ArrayList<VideoRecordDao.VideoRecordEntry> cacheItems =
            new ArrayList<>();

    /**
     * Replaced by a new intent or by a successful detail response; its id keys both the detail
     * request and the cache-record query.
     */
    private YykVideoCatalog catalog = null;

    private ImageView backImage;
    private TextView finishText;
    private ViewFlipper viewFlipper;
    private ListView listView;
    private VideoListAdapter adapter;
    private TextView selectAllButton;
    private TextView selectCountButton;
    private TextView selectSizeButton;
    private View confirmButton;
    private TextView failedText;

    /**
     * Decides whether the next select-all tap selects or clears, and which label the button shows.
     */
    private boolean allSelected;
    private ProgressDialog progressDialog;

    /**
     * Holds position to position; drives the count text, the confirm button's enabled state, row
     * checkmarks and the entries built in startCacheTask.
     */
    private SparseIntArray selectedPositions = new SparseIntArray();
    /**
     * Gets the same keys as selectedPositions on a tap or select-all, but only this array is
     * summed for the size text, and updateItemStatus leaves it unchanged.
     */
    private SparseIntArray pendingPositions = new SparseIntArray();

    /**
     * Last detail request, kept so a reload or onDestroy can cancel it.
     */
    private BaseJsonRequest request;

    /**
     * Shown before caching on a mobile network; its OK button starts the cache task.
     */
    private CommonAlertDialog hintDialog;

    /**
     * Kept so unregisterReceiver5 can remove the same instance.
     */
    private DownloadStatusReceiver receiver;
    //endregion

    //region life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger2.debug(TAG, "YykVideoCacheSelect onCreate ... ");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.yyk_activity_video_cache_select);

        // The extra is read only when present, so a missing extra leaves catalog null and the
        // check below closes the page.
        if (getIntent() != null && getIntent().hasExtra("catalog")) {
            catalog = getIntent().getParcelableExtra("catalog");
        }

        // Returning right after finish keeps initViews and the receiver registration from running
        // for a page with no catalog.
        if (catalog == null || catalog.id < 0) {
            Logger2.trace();
            finish();
            return;
        }

        // Views and the adapter must exist before the branch below calls notifyDataSetChanged and
        // showState.
        initViews();
        initHintDialog();
        initItemClick();
        registerReceiver5();

        firstResume = true;
        // A catalog that already holds videos skips the network; otherwise loadCatalogDetail shows
        // the loading child and fetches them.
        if (catalog.videos != null && !catalog.videos.isEmpty()) {
            videoItems.addAll(catalog.videos);
            adapter.notifyDataSetChanged();
            showState(STATE_CONTENT);

            refreshCacheState();
        } else {
            loadCatalogDetail();
        }
    }

    /**
     * Runs when the activity is started again while it exists; an invalid catalog or one with the
     * current id is ignored, and any other one replaces all state.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger2.debug(TAG, "YykVideoCacheSelect onNewIntent ... ");
        super.onNewIntent(intent);

        YykVideoCatalog newCatalog = null;
        if (intent != null && intent.hasExtra("catalog")) {
            newCatalog = intent.getParcelableExtra("catalog");
        }
        if (newCatalog == null || newCatalog.id <=0) {
            Logger2.debug(TAG, "YykVideoCacheSelect onNewIntent new data is invalid, ignore it ... ");
            return;
        }

        if (newCatalog.id == catalog.id) {
            Logger2.debug(TAG, "YykVideoCacheSelect onNewIntent new data is same as old, ignore it ... ");
            return;
        }

        // clear old data
        catalog = newCatalog;
        // Both selection arrays are cleared with the list, since their positions would otherwise
        // point into the new catalog's videos.
        videoItems.clear();
        cacheItems.clear();
        selectedPositions.clear();
        pendingPositions.clear();
        adapter.notifyDataSetChanged();

        if (catalog.videos != null && !catalog.videos.isEmpty()) {
            videoItems.addAll(catalog.videos);
            adapter.notifyDataSetChanged();
            showState(STATE_CONTENT);

            refreshCacheState();
        } else {
            loadCatalogDetail();
        }
    }
    //endregion

    //region load data
    private void initViews() {
        backImage = (ImageView) findViewById(R.id.image_back);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.yyk_video_select);

        findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
        finishText = (TextView) findViewById(R.id.finish_text);
        finishText.setVisibility(View.VISIBLE);
        finishText.setText(R.string.yyk_video_manage);

        viewFlipper = (ViewFlipper) findViewById(R.id.video_cache_viewflipper);
        // Child 0 is the content view, the same one STATE_CONTENT selects.
        viewFlipper.setDisplayedChild(0);

        listView = (ListView) findViewById(R.id.video_cache_list);
        adapter = new VideoListAdapter();
        listView.setAdapter(adapter);

        selectAllButton = (TextView) findViewById(R.id.video_cache_select_all_btn);
        selectCountButton = (TextView) findViewById(R.id.video_cache_select_count_btn);
        selectSizeButton = (TextView) findViewById(R.id.video_cache_select_size_btn);
        confirmButton = findViewById(R.id.video_cache_select_confirm_btn);

        failedText = (TextView) findViewById(R.id.failed_txt);

        // click listener
        finishText.setOnClickListener(this);
        backImage.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        failedText.setOnClickListener(this);

        // progress dialog
        progressDialog = new ProgressDialog(this);
        // On Honeycomb and later the dialog uses the holo light theme; the instance built just
        // above is replaced either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            progressDialog = new ProgressDialog(this,
                    ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getResources().getString(R.string.yyk_video_adding));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the spinner stays until onResult dismisses it for type 30021.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // With nothing selected yet this shows a zero count and disables the confirm and count
        // buttons.
        refreshSelectionUi();
    }

    private void initHintDialog() {
        hintDialog = new CommonAlertDialog(this);
        hintDialog.setTitleRes(R.string.download_mobile_network_hint);
        hintDialog.setOkTextRes(R.string.ok);
        hintDialog.setCancelTextRes(R.string.cancel);

        // Only OK is given a listener; it starts the same task the confirm button starts off
        // mobile networks.
        hintDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCacheTask();
            }
        });
    }

    private void initItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                YykVideoItem videoItem = (YykVideoItem) parent.getItemAtPosition(position);
                if (videoItem == null) {
                    return;
                }
                // Only status 0 or 1 can be toggled, the same rule setPoemFlag and getView use for
                // selectable rows.
                if (videoItem.mDownloadStatus != 0
                        && videoItem.mDownloadStatus != 1) { // downloading, ignore
                    return;
                }

                // selected
                if (selectedPositions.indexOfKey(position) >= 0) {
                    selectedPositions.delete(position);
                    if (pendingPositions.indexOfKey(position) >= 0) {
                        pendingPositions.delete(position);
                    }
                } else {
                    selectedPositions.put(position, position);
                    pendingPositions.put(position, position);
                }
                refreshSelectionUi();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Any value other than the three state constants leaves the flipper unchanged.
     */
    private void showState(int state) {
        switch (state) {
            case STATE_CONTENT:
                viewFlipper.setDisplayedChild(0);
                break;
            case STATE_LOADING:
                viewFlipper.setDisplayedChild(1);
                break;
            case STATE_ERROR:
                viewFlipper.setDisplayedChild(2);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the list first so stale rows disappear while loading, and cancels any previous
     * request so two responses cannot both append to videoItems.
     */
    private void loadCatalogDetail () {
        videoItems.clear();
        showState(STATE_LOADING);

        if (request != null) {
            request.cancel();
        }
        request = new YykVideoCatalogDetailRequest(catalog.id, new Response.Listener<BaseJsonResp>() {
            @Override
            public void onResponse(BaseJsonResp baseJsonResp) {
                boolean success = false;
                // Success needs an ok result, a parsed detail and a non-empty video list; anything
                // less ends on the error child, whose failedText tap calls this method again.
                if (baseJsonResp.isRetOk()) {
                    YykVideoCatalog detail = YykVideoCatalogDetailRequest.getVideoCatalogDetail(baseJsonResp);
                    if (detail != null) {
                        catalog = detail;
                        // The content child is shown as soon as a detail parses; an empty video
                        // list then switches it to the error child below.
                        showState(STATE_CONTENT);

                        List<YykVideoItem> list = catalog.videos;
                        if (list != null && !list.isEmpty()) {
                            success = true;
                            videoItems.addAll(list);
                            adapter.notifyDataSetChanged();

                            // 检查下载状态
                            refreshCacheState();
                        }
                    }
                }
                if (!success) {
                    showState(STATE_ERROR);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showState(STATE_ERROR);
            }
        });
        // The request goes through the disk-backed Volley queue, and its listeners call back into
        // this activity.
        VolleyQueues.getDiskQueue(getApplicationContext()).add(request);
    }

    /**
     * Asks for the cache records of the current catalog id under type 30019; the list arrives in
     * onResult, which updates statuses and redraws.
     */
    private void refreshCacheState() {
        AsyncListFilter.getInstance().fetchFilteredOne(30019,
                getApplicationContext(), catalog.id,
                this);
    }

    /**
     * Items with an empty uri keep their status; an item with no cache record gets 1, and a cached
     * one takes whatever ResourceDownloader reports for its uri.
     */
    private void updateDownloadStatus (List<YykVideoItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (YykVideoItem item : list) {
            if (TextUtils.isEmpty(item.uri)) {
                continue;
            }
            if (!isCached(item.id)) {
                item.mDownloadStatus = 1;
                continue;
            }
            item.mDownloadStatus = ResourceDownloader.getDownloadState(item.uri);
        }
    }

    /**
     * Linear scan of cacheItems, so each call costs one pass and updateDownloadStatus costs items
     * times records.
     */
    private boolean isCached (int videoId) {
        boolean cached = false;
        for (VideoRecordDao.VideoRecordEntry entry : cacheItems) {
            if (entry.videoId == videoId) {
                cached = true;
                break;
            }
        }
        return cached;
    }

    /**
     * Only the first item whose uri matches is updated; the count, size and list are redrawn even
     * when no item matches.
     */
    private void updateItemStatus (String uri, int status) {
        int size = videoItems.size();
        int index = 0;
        YykVideoItem item;
        for (; index < size; index++) {
            item = videoItems.get(index);
            if (!TextUtils.isEmpty(item.uri) && item.uri.equals(uri)) {
                item.mDownloadStatus = status;
                // 状态为1或4时，去掉选中，并刷新数量等信息
                if ((status == 1 || status == 4)
                        && selectedPositions.indexOfKey(index) >= 0) {
                    selectedPositions.delete(index);
                }
                break;
            }
        }

        refreshSelectionUi();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();

        // Later resumes refresh statuses, since downloads may have changed while another page was
        // in front.
        if (!firstResume) {
            refreshCacheState();
        } else {
            firstResume = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch compares against a stored view, so only the five views given this listener
        // reach a branch.
        if (v.equals(backImage)) {
            finish();
        } else if (v.equals(finishText)) {
            Intent intent = new Intent(this, YykVideoCatalogDownloadManagerActivity.class);
            // CLEAR_TOP reuses an existing manager activity on the stack rather than stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else if (v.equals(selectAllButton)) {
            // setPoemFlag changes the arrays and redraws rows; refreshSelectionUi is then called
            // to update the count and size texts.
            if (allSelected) {
                allSelected = false;
                selectAllButton.setText(R.string.yyk_select_all);
                setPoemFlag(false);
                refreshSelectionUi();
            } else {
                allSelected = true;
                selectAllButton.setText(R.string.yyk_select_all_cancel);
                setPoemFlag(true);
                refreshSelectionUi();
            }
        } else if (v.equals(confirmButton)) {
            // With at least one selection, a mobile network shows the hint dialog first; any other
            // network starts caching at once, and zero selections only show a toast.
            if (selectedPositions.size() > 0) {
                if (NetworkUtils.isMobileNetwork(this)) {
                    hintDialog.show();
                } else {
                    startCacheTask();
                }
            } else {
                UiUtil.showToast(getApplicationContext(), R.string.yyk_select_count_zero);
            }
        } else if (v.equals(failedText)) {
            // The error child's text retries the detail load.
            loadCatalogDetail();
        }
    }

    //region callback
    @Override
    public void onResult(int type, Object result) {
        // Async callbacks can arrive after onDestroy has cleared the lists, so they are dropped
        // once destroyed is set.
        if (destroyed) {
            return;
        }
        if (result == null) {
            return;
        }
        // Type 30019 carries the full cache-record list, so it replaces cacheItems rather than
        // appending.
        if (type == 30019) {
            ArrayList<VideoRecordDao.VideoRecordEntry> cacheList = (ArrayList<VideoRecordDao.VideoRecordEntry>) result;
            cacheItems.clear();
            cacheItems.addAll(cacheList);

            updateDownloadStatus(videoItems);
            adapter.notifyDataSetChanged();
        } else if (type == 30021) {
            progressDialog.dismiss();

            // launch download task
            List<VideoRecordDao.VideoRecordEntry> addList = (List<VideoRecordDao.VideoRecordEntry>) result;
            for (VideoRecordDao.VideoRecordEntry entry : addList) {
                cacheItems.add(entry);
                YykVideoItem resourceItem = findItemById(entry.videoId);
                if (resourceItem != null) {
                    startDownload(resourceItem);
                }
            }

            // 更新UI
            updateDownloadStatus(videoItems);
            // The selection is cleared and the UI refreshed before finish closes the page.
            selectedPositions.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            refreshSelectionUi();

            // close
            finish();
        }
    }
    //endregion

    //region utils
    private void refreshSelectionUi() {
        // The count comes from selectedPositions while the size comes from pendingPositions.
        String name = String.format(getString(R.string.yyk_video_select_count_confirm), selectedPositions.size());
        selectCountButton.setText(name);

        // 选中的总大小
        long size = 0;
        int key;
        // Each value is a list position; out-of-range values are skipped, so with rows 0 and 2 of
        // sizes 100 and 300 the total is 400 bytes before formatting.
        for (int i = 0; i < pendingPositions.size(); i++) {
            key = pendingPositions.valueAt(i);
            if (key >= 0 && key < videoItems.size()) {
                size += videoItems.get(key).size;
            }
        }
        // Free cache space is shown next to the selected total, both formatted by
        // DisplayUtils.formatByteSize.
        long leftSize = DisplayUtils.getCacheAvailableSize((Context)this);
        String sizeText = String.format(getString(R.string.video_download_add_size_detail),
                DisplayUtils.formatByteSize(size),
                DisplayUtils.formatByteSize(leftSize));
        selectSizeButton.setText(sizeText);

        // Confirm and count buttons are enabled only while at least one position is selected.
        if (selectedPositions.size() <= 0) {
            confirmButton.setEnabled(false);
            selectCountButton.setEnabled(false);
        } else {
            confirmButton.setEnabled(true);
            selectCountButton.setEnabled(true);
        }
    }

    /**
     * With true it adds every row of status 0 or 1 to both arrays; with false it empties
     * selectedPositions and removes only those rows from pendingPositions. It redraws rows but
     * leaves the texts to the caller.
     */
    private void setPoemFlag(boolean all) {
        int size;
        YykVideoItem item;
        if (all) {
            size = videoItems.size();
            for (int i = 0; i < size; i++) {
                item = videoItems.get(i);
                if (item.mDownloadStatus == 0 || item.mDownloadStatus == 1) {
                    selectedPositions.put(i, i);
                    pendingPositions.put(i, i);
                }
            }
        } else {
            selectedPositions.clear();
            size = videoItems.size();
            for (int i = 0; i < size; i++) {
                item = videoItems.get(i);
                if ((item.mDownloadStatus == 0 || item.mDownloadStatus == 1)
                        && pendingPositions.indexOfKey(i) >= 0) {
                    pendingPositions.delete(i);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The spinner shown here is dismissed only in onResult for type 30021.
     */
    private void startCacheTask () {
        progressDialog.show();

        // One catalog record is built from the current catalog and passed along with the entries.
        CatalogRecordStore.CatalogRecord record = new CatalogRecordStore.CatalogRecord();
        record.catalogId = catalog.id;
        record.name = catalog.name;
        record.cover = catalog.cover;
        record.desc = catalog.description;
        record.recordTime = System.currentTimeMillis();

        List<VideoRecordDao.VideoRecordEntry> entryList = new ArrayList<>();
        int size = selectedPositions.size();
        int key;
        YykVideoItem videoItem;
        // keyAt walks keys in ascending order, so entries follow list order; keys outside the
        // current list are skipped.
        for (int i = 0; i < size; i++) {
            key = selectedPositions.keyAt(i);
            if (key >= 0 && key < videoItems.size()) {
                videoItem = videoItems.get(key);
                VideoRecordDao.VideoRecordEntry entry = new VideoRecordDao.VideoRecordEntry();
                entry.videoId = videoItem.id;
                entry.catalogId = record.catalogId;
                entry.name = videoItem.name;
                entry.cover = videoItem.cover;
                entry.title = videoItem.title;
                entry.source = videoItem.source;
                entry.url = videoItem.uri;
                entry.size = videoItem.size;
                entry.sequence = videoItem.sequence;
                entry.recordTime = System.currentTimeMillis();
                entryList.add(entry);
            }
        }

        // Hands entries and record to AsyncListFilter under type 30021 with this activity as
        // callback, so the result lands in onResult.
        AsyncListFilter.getInstance().fetchFilteredPages(30021,
                this,
                entryList,
                record,
                this);
    }

    /**
     * Returns the first item with the id, or null, in which case no download starts for that
     * entry.
     */
    private YykVideoItem findItemById (int videoId) {
        for (YykVideoItem videoItem : videoItems) {
            if (videoItem.id == videoId) {
                return videoItem;
            }
        }
        return null;
    }

    /**
     * Only states 0, 1 and 3 start a download; any other state leaves the uri alone.
     */
    private void startDownload (YykVideoItem videoItem) {
        ResourceDownloader downloader = new ResourceDownloader();
        int downloadState = ResourceDownloader.getDownloadState(videoItem.uri);
        if (downloadState == 0
                || downloadState == 1
                || downloadState == 3) {
            downloader.download(getApplicationContext(), videoItem.uri, true);
        }
    }
    //endregion

    //region destroy
    @Override
    protected void onDestroy() {
        // Set before anything else so a callback arriving during teardown returns early in
        // onResult.
        destroyed = true;
        super.onDestroy();

        // The receiver is removed before the lists are cleared, so no broadcast updates rows that
        // are being emptied.
        unregisterReceiver5();
        if (request != null) {
            request.cancel();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        videoItems.clear();
        cacheItems.clear();

        selectedPositions.clear();
        pendingPositions.clear();

        // The catalog's own list is cleared as well, beyond the copy held in videoItems.
        if (catalog != null && catalog.videos != null) {
            catalog.videos.clear();
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    //endregion

    //region download status receiver
    private void registerReceiver5() {
        // Six actions are registered with LocalBroadcastManager, so only broadcasts sent through
        // it in this process arrive.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kk.union.action.broadcast_download_media_waiting");
        intentFilter.addAction("com.kk.union.action.broadcast_download_media_start");
        intentFilter.addAction("com.kk.union.action.broadcast_download_media_paused");
        intentFilter.addAction("com.kk.union.action.broadcast_download_media_finished");
        intentFilter.addAction("com.kk.union.action.broadcast_delete_start");
        intentFilter.addAction("com.kk.union.action.broadcast_delete_finished");
        receiver = new DownloadStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    /**
     * Guarded because onCreate can finish before registerReceiver5 runs, leaving receiver null.
     */
    private void unregisterReceiver5() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    /**
     * Maps each action to a status for the uri in the intent: waiting 7, start 2, paused 3,
     * finished 4 or 3, and a successful delete 1.
     */
    private class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String uri;
            if (action.equals("com.kk.union.action.broadcast_download_media_waiting")) {
                uri = intent.getStringExtra("param_download_media_url");
                updateItemStatus(uri, 7);
            } else if (action.equals("com.kk.union.action.broadcast_download_media_start")) {
                uri = intent.getStringExtra("param_download_media_url");
                updateItemStatus(uri, 2);
            } else if (action.equals("com.kk.union.action.broadcast_download_media_paused")) {
                // 下载暂停
                uri = intent.getStringExtra("param_download_media_url");
                updateItemStatus(uri, 3);
            } else if (action.equals("com.kk.union.action.broadcast_download_media_finished")) {
                // 下载完成
                uri = intent.getStringExtra("param_download_media_url");
                // A finished download with result true becomes 4 and drops out of the selection; a
                // false or missing result becomes 3.
                if (intent.getBooleanExtra("param_download_result", false)) {
                    updateItemStatus(uri, 4);
                } else {
                    updateItemStatus(uri, 3);
                }
            } else if (action.equals("com.kk.union.action.broadcast_delete_start")) {

            } else if (action.equals("com.kk.union.action.broadcast_delete_finished")) {
                // Only a successful delete sets status 1, which makes the row selectable again.
                String deleteUri = intent.getStringExtra("param_delete_param");
                if (intent.getBooleanExtra("param_delete_result", false)) {
                    updateItemStatus(deleteUri, 1);
                }
            }
        }
    }

    /**
     * Reads videoItems and selectedPositions from the activity directly, so callers must notify it
     * after changing either.
     */
    private class VideoListAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getVideoItem(position);
        }

        @Override
        public int getCount() {
            return videoItems.size();
        }

        public YykVideoItem getVideoItem(int position) {
            return videoItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, matching the position keys the selection arrays use.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated once and their holder stored as a tag, so recycled rows skip the
            // findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.yyk_view_item_video_cache, parent, false
                );

                holder.selectedImage = (ImageView) convertView.findViewById(R.id.video_selected_img);

                holder.nameText = (TextView) convertView.findViewById(R.id.video_name_text);
                holder.statusText = (TextView) convertView.findViewById(R.id.video_download_status_text);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 绑定数据
            YykVideoItem item = getVideoItem(position);
            holder.nameText.setText(item.name);

            int downloadState = item.mDownloadStatus;
            // Statuses 0 and 1 show no status text; 7, 2, 4 and 3 each show their own string.
            if (downloadState == 0 || downloadState == 1) {
                holder.statusText.setVisibility(View.GONE);
            } else if (downloadState == 7) {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(R.string.download_waiting);
            } else if (downloadState == 2) {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(R.string.downloading);
            } else if (downloadState == 4) {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(R.string.download_finish);
            } else if (downloadState == 3) {
                holder.statusText.setVisibility(View.VISIBLE);
                holder.statusText.setText(R.string.download_pause);
            }

            // Rows in status 4, 2, 3 or 7 get a disabled marker and plain text color; other rows
            // show green text and a selected marker when their position is in selectedPositions.
            if (downloadState == 4 || downloadState == 2
                    || downloadState == 3 || downloadState == 7) {
                holder.selectedImage.setEnabled(false);
                holder.nameText.setTextColor(getResources().getColor(
                        R.color.text_gray_333333
                ));
            } else {
                holder.selectedImage.setEnabled(true);
                // check selected
                if (selectedPositions.indexOfKey(position) >= 0) {
                    holder.selectedImage.setSelected(true);
                    holder.nameText.setTextColor(getResources().getColor(
                            R.color.union_main_green
                    ));
                } else {
                    holder.selectedImage.setSelected(false);
                    holder.nameText.setTextColor(getResources().getColor(
                            R.color.text_gray_333333
                    ));
                }
            }

            return convertView;
        }

        /**
         * Holds the three child views looked up once per inflated row.
         */
        private class ViewHolder {
            ImageView selectedImage;
            TextView nameText;
            TextView statusText;
        }

    }
    //endregion

}
