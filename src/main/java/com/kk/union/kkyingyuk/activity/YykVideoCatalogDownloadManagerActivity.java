/*
 * Shows downloaded video catalogs as a list where each row counts its videos that are downloading,
 * waiting and finished, and lets the user select rows in an edit mode and delete them. Loading
 * happens in two stages: a request keyed 30018 fills catalogs, then one request keyed 30019 per
 * catalog fills videosByCatalog, and both results come back through onResult, which redraws the
 * list and the storage bar. Local broadcasts from the downloader update the status of each video
 * in place. Deletion runs in DeleteTask, which copies the selection before it starts, deletes
 * records off the main thread and removes each catalog row as that deletion is published.
 * selectedPositions holds list positions rather than catalog ids, so it only has meaning against
 * the current order of catalogs.
 */
package com.kk.union.kkyingyuk.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.download.ResourceDownloader;
import com.kk.union.activity.BaseActivity;
import com.kk.union.kkyingyuk.async.AsyncListFilter;
import com.kk.union.kkyingyuk.async.AsyncPageList;
import com.kk.union.kkyingyuk.async.CatalogRecordStore;
import com.kk.union.kkyingyuk.async.VideoRecordDao;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.UiUtil;
import com.kk.union.kkyingyuk.bean.ListItemVideoInfo;
import com.kk.union.view.CommonAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class YykVideoCatalogDownloadManagerActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback {
    private ListView catalogList;
    private View emptyView;
    private View menuView;
    private TextView selectAllButton;
    private TextView deleteButton;
    private CatalogAdapter adapter;
    private TextView editButton;
    private boolean editMode;
    private View sizeBar;
    private TextView sizeInfo;
    private ProgressBar sizeProgress;
    /**
     * Starts empty so that getCount, updateSizeInfo and the status loops can run before the first
     * result arrives. Each 30018 result replaces the whole list.
     */
    private ArrayList<CatalogRecordStore.CatalogRecord> catalogs = new ArrayList<>(0);
    /**
     * Keyed by catalogId. An entry is added only when a 30019 result held at least one record, so
     * a catalog with no videos has no entry and counts as zero in every total.
     */
    private SparseArray<List<ListItemVideoInfo>> videosByCatalog = new SparseArray<>();
    /**
     * Works as a set of list positions: each key maps to itself and only the keys are read.
     * Positions index into catalogs as it is currently ordered, and DeleteTask skips any that fall
     * outside its range.
     */
    private SparseIntArray selectedPositions = new SparseIntArray();
    private ProgressDialog progressDialog;
    private ActionReceiver receiver;
    /**
     * Lets onResume skip a reload on the resume that directly follows onCreate, which has already
     * called loadCatalogs. Later resumes, such as returning from the video list, reload to pick up
     * changes.
     */
    private boolean firstResume = true;
    /**
     * Set first thing in onDestroy. onResult and the DeleteTask UI callbacks check it, so late
     * results do not touch views or lists after teardown.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yyk_activity_video_catalog_download_manager);
        findViewById(R.id.image_back).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.yyk_video_manage);
        findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
        editButton = (TextView) findViewById(R.id.finish_text);
        editButton.setText(R.string.yyk_video_edit);
        editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(this);
        catalogList = (ListView) findViewById(R.id.video_catalog_download_list);
        adapter = new CatalogAdapter();
        catalogList.setAdapter(adapter);
        catalogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Null items are ignored. In edit mode a tap toggles the position in
                // selectedPositions and redraws so the check image follows; outside edit mode the
                // tap opens the video list for that catalog.
                CatalogRecordStore.CatalogRecord info = (CatalogRecordStore.CatalogRecord) adapterView.getItemAtPosition(pos);
                if (info != null) {
                    if (editMode) {
                        if (selectedPositions.indexOfKey(pos) >= 0) {
                            selectedPositions.delete(pos);
                        } else {
                            selectedPositions.put(pos, pos);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        openVideoList(info.catalogId);
                    }
                }
            }
        });
        menuView = findViewById(R.id.catalog_video_menu_view);
        selectAllButton = (TextView) findViewById(R.id.select_all_btn);
        deleteButton = (TextView) findViewById(R.id.select_delete_btn);
        sizeBar = findViewById(R.id.size_bar);
        sizeProgress = (ProgressBar) findViewById(R.id.size_progress);
        sizeInfo = (TextView) findViewById(R.id.size_info);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        emptyView = findViewById(R.id.video_manage_empty_view);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.failed_txt);
        emptyText.setText(R.string.yyk_download_video_empty);
        // The ListView shows emptyView by itself whenever getCount is zero, so no other code
        // toggles it.
        catalogList.setEmptyView(emptyView);
        progressDialog = new ProgressDialog(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getResources().getString(R.string.yyk_video_deleting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        // Back can cancel the spinner but outside touches cannot. Cancelling only hides the
        // dialog: DeleteTask keeps running, and onPostExecute dismisses the dialog again.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The receiver is registered before the first load, so broadcasts sent during loading
        // still reach updateDownloadStatus. They change nothing until videosByCatalog has entries.
        registerReceivers();
        firstResume = true;
        loadCatalogs();
        // At this point no videos are loaded, so the bar shows zero downloaded against the
        // available space until 30019 results arrive.
        updateSizeInfo();
    }

    private void loadCatalogs() {
        // The reply reaches onResult under request code 30018, where it is cast to an ArrayList of
        // CatalogRecord.
        AsyncPageList.getInstance().fetchPages(30018, getApplicationContext(), this);
    }

    private void loadCatalogVideos(int catalogId) {
        // Called once per catalog. Each reply reaches onResult under code 30019 carrying that
        // catalog's records, and replies are handled in whatever order they arrive.
        AsyncListFilter.getInstance().fetchFilteredOne(30019, getApplicationContext(), catalogId, this);
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back acts like the cancel button, which leaves edit mode and clears the
        // selection, instead of closing the activity.
        if (editMode) {
            editButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!firstResume) {
            loadCatalogs();
        } else {
            firstResume = false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.select_all_btn:
                // Selects every current row position, from 0 to catalogs.size()-1.
                setPoemFlag(true);
                break;
            case R.id.select_delete_btn:
                // Pressing delete with nothing selected only shows a toast.
                if (selectedPositions.size() > 0) {
                    showDeleteConfirm();
                } else {
                    UiUtil.showCenteredToast(getApplicationContext(), R.string.yyk_select_count_zero);
                }
                break;
            case R.id.finish_text:
                // Leaving edit mode restores the storage bar and clears the selection through
                // setPoemFlag(false). Entering edit mode swaps the storage bar for the select and
                // delete menu.
                if (editMode) {
                    editMode = false;
                    editButton.setText(R.string.yyk_video_edit);
                    menuView.setVisibility(View.GONE);
                    sizeBar.setVisibility(View.VISIBLE);
                    setPoemFlag(false);
                } else {
                    editMode = true;
                    editButton.setText(R.string.cancel);
                    menuView.setVisibility(View.VISIBLE);
                    sizeBar.setVisibility(View.GONE);
                }
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(int bCode, Object dbResult) {
        // Results after onDestroy are dropped, as are null results, so a null result leaves the
        // previous lists as they were.
        if (destroyed) {
            return;
        }
        if (dbResult == null) {
            return;
        }
        switch (bCode) {
            case 30018:
                // Replacing catalogs does not clear videosByCatalog or selectedPositions. Entries
                // for catalogs that are no longer listed stay in the map, but lookups always go
                // through catalogs, so they are never read. A reload of N catalogs issues N 30019
                // requests.
                catalogs = (ArrayList<CatalogRecordStore.CatalogRecord>) dbResult;
                if (catalogs != null && !catalogs.isEmpty()) {
                    for (CatalogRecordStore.CatalogRecord catalog : catalogs) {
                        loadCatalogVideos(catalog.catalogId);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 30019:
                // The catalog key comes from the first record, which is why an empty result is not
                // stored; that catalog keeps whatever list it had before. Each status is computed
                // from the downloader at load time.
                List<VideoRecordDao.VideoRecordEntry> videoRecords = (ArrayList<VideoRecordDao.VideoRecordEntry>) dbResult;
                if (videoRecords != null && !videoRecords.isEmpty()) {
                    ArrayList<ListItemVideoInfo> videos = new ArrayList<>(videoRecords.size());
                    for (VideoRecordDao.VideoRecordEntry record : videoRecords) {
                        ListItemVideoInfo info = new ListItemVideoInfo(record);
                        info.downloadStatus = getDownloadStatus(record.url);
                        videos.add(info);
                    }
                    videosByCatalog.put(videoRecords.get(0).catalogId, videos);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // The bar is recomputed after each catalog's reply, so the total grows as
                    // replies come in.
                    updateSizeInfo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Searches every listed catalog for a video with a matching url and overwrites its status. The
     * inner break stops at the first match within one catalog, but the outer loop keeps going, so
     * a url found in two catalogs is updated in both. The list redraws once, and only if something
     * changed; sizes are not recomputed here.
     */
    private void updateDownloadStatus(String url, int downloadStatus) {
        boolean notify = false;
        for (CatalogRecordStore.CatalogRecord catalog : catalogs) {
            List<ListItemVideoInfo> videos = videosByCatalog.get(catalog.catalogId);
            if (videos != null && !videos.isEmpty()) {
                for (ListItemVideoInfo video : videos) {
                    if (video.url.equals(url)) {
                        video.downloadStatus = downloadStatus;
                        notify = true;
                        break;
                    }
                }
            }
        }
        if (notify && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * When true, positions 0 to size-1 are marked, so 3 catalogs put keys 0, 1 and 2. When false,
     * the selection is emptied. In both cases the rows redraw so their check images update.
     */
    private void setPoemFlag(boolean selectAll) {
        if (selectAll) {
            int size = catalogs.size();
            for (int i = 0; i < size; i++) {
                selectedPositions.put(i, i);
            }
        } else {
            selectedPositions.clear();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the OK button starts deletion; cancelling closes the dialog and keeps the selection.
     */
    private void showDeleteConfirm() {
        CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitleRes(R.string.yyl_select_delete_confirm);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkTextRes(R.string.yes);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelected();
            }
        });
        dialog.show();
    }

    private void deleteSelected() {
        // The selection is checked again when OK is pressed, and no task starts if it is empty.
        if (selectedPositions.size() > 0) {
            new DeleteTask().execute();
        }
    }

    private void updateSizeInfo() {
        // Adds up the size of every loaded video in the listed catalogs, whatever its download
        // status, and shows that total against the available cache space.
        long totalDownloaded = 0;
        for (CatalogRecordStore.CatalogRecord catalog : catalogs) {
            if (catalog != null) {
                List<ListItemVideoInfo> videos = videosByCatalog.get(catalog.catalogId);
                if (videos != null) {
                    for (ListItemVideoInfo info : videos) {
                        totalDownloaded += info.size;
                    }
                }
            }
        }
        long avail = DisplayUtils.getCacheAvailableSize(this);
        // Both values are divided by 1024 before the int cast, so byte counts above the int range
        // still fit the bar. For example, 1,572,864 downloaded bytes against 1,073,741,824
        // available give progress 1536 of a maximum of 1,048,576.
        sizeProgress.setMax((int) (avail / 1024));
        sizeProgress.setProgress((int) (totalDownloaded / 1024));
        // The format string takes the formatted downloaded total first and the available space
        // second.
        sizeInfo.setText(String.format(getString(R.string.video_download_size_detail), DisplayUtils.formatByteSize(totalDownloaded), DisplayUtils.formatByteSize(avail)));
    }

    private void bindCatalogCounts(CatalogViewHolder holder, int position) {
        // For a position outside catalogs the method returns without writing anything, so the
        // holder keeps the texts it already had.
        if (position < 0 || position >= catalogs.size()) {
            return;
        }
        CatalogRecordStore.CatalogRecord catalog = catalogs.get(position);
        List<ListItemVideoInfo> videos = videosByCatalog.get(catalog.catalogId);
        int downloadingCount = 0;
        int waitingCount = 0;
        int finishedCount = 0;
        // Statuses 2 and 3 count as downloading, 7 as waiting and 4 as finished; other values are
        // not counted. For example, statuses 2, 3, 7, 4, 4 give downloading 2, waiting 1 and
        // finished 2.
        if (videos != null && !videos.isEmpty()) {
            for (ListItemVideoInfo video : videos) {
                if (video.downloadStatus == 2
                        || video.downloadStatus == 3) {//正在下载的
                    downloadingCount++;
                }
                if (video.downloadStatus == 7) {//等待下载的
                    waitingCount++;
                } else if (video.downloadStatus == 4) {//完成下载的
                    finishedCount++;
                }
            }
        }
        String downloding = String.format(getString(R.string.yyk_video_download_text_1), downloadingCount);
        holder.downloadingCountText.setText(downloding);
        // The waiting line is hidden when its count is zero, while the downloading and finished
        // lines are always shown.
        if (waitingCount > 0) {
            String waitingText = String.format(getString(R.string.yyk_video_download_text_2), waitingCount);
            holder.waitingCountText.setVisibility(View.VISIBLE);
            holder.waitingCountText.setText(waitingText);
        } else {
            holder.waitingCountText.setVisibility(View.GONE);
        }
        String downloaded = String.format(getString(R.string.yyk_video_download_text_3), finishedCount);
        holder.downloadedCountText.setText(downloaded);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Dismissing here stops a spinner shown by an unfinished DeleteTask from outliving the
        // activity window.
        progressDialog.dismiss();
        super.onDestroy();
        if (receiver != null) {
            // Unregistering stops broadcasts from calling updateDownloadStatus after teardown.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        // A DeleteTask that is still running keeps its own copied lists, so its background
        // deletions continue. Its UI callbacks return early because destroyed is already set.
        catalogs.clear();
        videosByCatalog.clear();
        selectedPositions.clear();
        adapter.notifyDataSetChanged();
    }

    //下载状态: 1 未下载, 2 正在下载, 3 暂停, 4 下载完成, 7 等待下载
    private int getDownloadStatus(String url) {
        // The checks run in this order and the first hit wins. A url the downloader reports
        // through isDownloading yields 7 even if a file for it exists. A url passing
        // isFileDownloaded yields 5, which bindCatalogCounts does not count in any total.
        if (ResourceDownloader.isDownloading(url)) {//任务队列中正在等待下载
            return 7;
        }
        if (ResourceDownloader.isTaskRunning(url)) {//正在下载
            return 2;
        }
        if (ResourceDownloader.isFileDownloaded(url)) {
            return 5;
        }
        if (ResourceDownloader.isMediaFileExists(url)) {//文件存在
            return 4;
        }
        if (ResourceDownloader.isDownloadComplete(getApplicationContext(), url)) {//暂停下载
            return 3;
        }
        return 1;
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        // Only in-process broadcasts sent through LocalBroadcastManager with exactly these action
        // strings are received.
        filter.addAction("com.kk.union.action.broadcast_download_media_waiting");
        filter.addAction("com.kk.union.action.broadcast_download_media_start");
        filter.addAction("com.kk.union.action.broadcast_download_media_paused");
        filter.addAction("com.kk.union.action.broadcast_download_media_finished");
        filter.addAction("com.kk.union.action.broadcast_delete_finished");
        filter.addAction("com.kk.union.action_broadcast_yyk_delete_download_video");
        receiver = new ActionReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action maps to a status: waiting to 7, start to 2, paused to 3, finished to 4,
            // and both delete actions to 1. Every action reads the url from the same extra, and
            // only statuses change here; the storage bar is not refreshed.
            String action = intent.getAction();
            if (action.equals("com.kk.union.action.broadcast_download_media_waiting")) {
                String downloadUrl = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(downloadUrl, 7);
            } else if (action.equals("com.kk.union.action.broadcast_download_media_start")) {
                String downloadUrl = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(downloadUrl, 2);
            } else if (action.equals("com.kk.union.action.broadcast_download_media_paused")) {
                String downloadUrl = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(downloadUrl, 3);
            } else if (action.equals("com.kk.union.action.broadcast_download_media_finished")) {
                String downloadUrl = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(downloadUrl, 4);
            } else if (action.equals("com.kk.union.action.broadcast_delete_finished")) {
                String downloadUrl = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(downloadUrl, 1);
            } else if (action.equals("com.kk.union.action_broadcast_yyk_delete_download_video")) {
                String downloadUrl = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(downloadUrl, 1);
            }
        }
    }

    private void openVideoList(int catalogId) {
        // The target activity receives the catalog id under param_catalog_id. Coming back from it
        // triggers the reload in onResume.
        Intent intent = new Intent(this, YykVideoDownloadManagerActivity.class);
        intent.putExtra("param_catalog_id", catalogId);
        startActivity(intent);
    }

    private class DeleteTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Parallel lists: toDeleteVideos.get(i) holds the videos of toDelete.get(i), and it can be
         * null when that catalog had no loaded videos.
         */
        private final List<CatalogRecordStore.CatalogRecord> toDelete = new ArrayList<>();
        private final List<List<ListItemVideoInfo>> toDeleteVideos = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the UI thread before the background work, so doInBackground never reads
            // catalogs or selectedPositions directly. SparseIntArray keys come back in ascending
            // order, so toDelete follows list order, and positions past the end of catalogs are
            // skipped.
            for (int i = 0; i < selectedPositions.size(); i++) {
                int pos = selectedPositions.keyAt(i);
                if (pos >= 0 && pos < catalogs.size()) {
                    CatalogRecordStore.CatalogRecord catalog = catalogs.get(pos);
                    toDelete.add(catalog);
                    toDeleteVideos.add(videosByCatalog.get(catalog.catalogId));
                }
            }
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Walks the catalogs captured in onPreExecute, so rows that onProgressUpdate removes
            // while this loop is still running do not affect what is read here.
            for (int i = toDelete.size() - 1; i >= 0; i--) {
                if (i >= 0) {
                    final int pos = i;
                    if (pos >= 0 && pos < toDelete.size()) {
                        final CatalogRecordStore.CatalogRecord catalog = toDelete.get(pos);
                        List<ListItemVideoInfo> videos = toDeleteVideos.get(pos);
                        if (videos != null && !videos.isEmpty()) {
                            for (final ListItemVideoInfo video : videos) {
                                // Videos whose id is zero or below are skipped. Each video record
                                // that is removed schedules downloader work on the UI thread.
                                if (video.videoId > 0) {
                                    final Context context = getApplicationContext();
                                    // The video record is deleted here on the background thread,
                                    // while the downloader calls below are posted to the UI
                                    // thread.
                                    boolean deleted = VideoRecordDao.deleteByVideoId(context, video.videoId);
                                    if (deleted) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A url the downloader still tracks (running,
                                                // complete per isDownloadComplete, or queued) is
                                                // passed to downloadMedia. Otherwise, if its media
                                                // file exists, it is passed to downloadFile. A url
                                                // in neither state gets no call.
                                                if (ResourceDownloader.isTaskRunning(video.url) || ResourceDownloader.isDownloadComplete(context, video.url) || ResourceDownloader.isDownloading(video.url)) {
                                                    ResourceDownloader.downloadMedia(video.url);
                                                } else {
                                                    if (ResourceDownloader.isMediaFileExists(video.url)) {
                                                        final Context appCtx = getApplicationContext();
                                                        ResourceDownloader.downloadFile(appCtx, video.url);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        // The catalog record is deleted whatever happened to its videos. Only a
                        // successful deletion is published; a failed one stays in the list after
                        // the task and goes to Logger2.reportError.
                        boolean deleted = CatalogRecordStore.deleteCatalogRecord(getApplicationContext(), catalog.catalogId);
                        if (deleted) {
                            publishProgress(catalog.catalogId);
                        } else {
                            Logger2.reportError();
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (destroyed) {
                return;
            }
            // Removes the first row with a matching catalogId, together with its video list.
            // Returning right after the remove keeps the loop from reading past the shortened
            // list. Rows shift up, so selectedPositions no longer lines up with them until
            // onPostExecute clears it.
            int catalogId = values[0];
            int count = catalogs.size();
            for (int i = 0; i < count; i++) {
                CatalogRecordStore.CatalogRecord catalog = catalogs.get(i);
                if (catalog != null && catalog.catalogId == catalogId) {
                    catalogs.remove(i);
                    videosByCatalog.remove(catalogId);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (destroyed) {
                return;
            }
            progressDialog.dismiss();
            // Once every catalog is gone, edit mode ends automatically; otherwise the user stays
            // in edit mode with an empty selection.
            if (catalogs.isEmpty()) {
                editMode = false;
                editButton.setText(R.string.yyk_video_edit);
                menuView.setVisibility(View.GONE);
                sizeBar.setVisibility(View.VISIBLE);
            }
            selectedPositions.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The sizes are recomputed once here rather than after each removed catalog.
            updateSizeInfo();
        }
    }

    private class CatalogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count reads catalogs directly, so each change to catalogs has to be followed
            // by notifyDataSetChanged on the UI thread.
            return catalogs.size();
        }

        public CatalogRecordStore.CatalogRecord getCatalog(int pos) {
            return catalogs.get(pos);
        }

        @Override
        public Object getItem(int i) {
            return getCatalog(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when rows are removed.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A recycled row reuses the holder kept in its tag. Every field is rebound on each
            // call because a recycled row still shows the previous row's state. The check image is
            // visible only in edit mode, and its selected state mirrors whether the position is a
            // key in selectedPositions.
            CatalogViewHolder holder = null;
            if (convertView == null) {
                holder = new CatalogViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.yyk_view_item_video_catalog, viewGroup, false);
                holder.selectedImage = (ImageView) convertView.findViewById(R.id.img_selected);
                holder.coverImage = (NetworkImageView) convertView.findViewById(R.id.catalog_cover);
                holder.nameText = (TextView) convertView.findViewById(R.id.catalog_name);
                holder.downloadingCountText = (TextView) convertView.findViewById(R.id.catalog_downloading_count);
                holder.waitingCountText = (TextView) convertView.findViewById(R.id.catalog_download_waiting_count);
                holder.downloadedCountText = (TextView) convertView.findViewById(R.id.catalog_downloaded_count);
                convertView.setTag(holder);
            } else {
                holder = (CatalogViewHolder) convertView.getTag();
            }
            CatalogRecordStore.CatalogRecord catalog = getCatalog(i);
            holder.nameText.setText(catalog.name);
            bindCatalogCounts(holder, i);
            ImageManager.getInstance().displayNetworkImage(catalog.cover, holder.coverImage, R.drawable.video_loading_default);
            if (editMode) {
                holder.selectedImage.setVisibility(View.VISIBLE);
            } else {
                holder.selectedImage.setVisibility(View.GONE);
            }
            if (selectedPositions.indexOfKey(i) >= 0) {
                holder.selectedImage.setSelected(true);
            } else {
                holder.selectedImage.setSelected(false);
            }
            return convertView;
        }
    }

    /**
     * Holds the child views of one row and is kept in the row's tag, so findViewById runs only
     * when a row is first inflated.
     */
    private class CatalogViewHolder {
        ImageView selectedImage;
        NetworkImageView coverImage;
        TextView nameText;
        TextView downloadingCountText;
        TextView waitingCountText;
        TextView downloadedCountText;
    }
}
