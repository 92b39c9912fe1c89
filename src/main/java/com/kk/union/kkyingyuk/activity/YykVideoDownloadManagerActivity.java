/*
 * Shows the downloaded videos of one catalog as a list and lets the user play them, start or stop
 * their downloads, and select and delete rows in an edit mode. onCreate reads the catalog id,
 * registers a local broadcast receiver and asks AsyncListFilter for the catalog's records with
 * event 30019. onResult turns those records into ListItemVideoInfo rows in videoList, which the
 * inner adapter renders. Download broadcasts change one row's status code or byte count in
 * videoList and redraw that row only if it is on screen. Deleting sends the selected video ids
 * with event 30020, and the same onResult removes the confirmed rows, broadcasts each removal and
 * recomputes the size bar.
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
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.download.ResourceDownloader;
import com.kk.union.activity.BaseActivity;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.util.UiUtil;
import com.kk.union.util.Logger2;
import com.kk.union.util.DisplayUtils;
import com.kk.union.kkyingyuk.bean.ListItemVideoInfo;
import com.kk.union.kkyingyuk.bean.YykVideoCatalog;
import com.kk.union.kkyingyuk.bean.YykVideoItem;
import com.kk.union.kkyingyuk.async.AsyncListFilter;
import com.kk.union.kkyingyuk.async.VideoRecordDao;
import com.kk.union.view.CommonAlertDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 视频下载管理
 */
public class YykVideoDownloadManagerActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback {

    /**
     * Catalog whose videos are listed; read from the "param_catalog_id" extra, and a negative
     * value (the default is -1) makes onCreate finish at once.
     */
    private int catalogId;
    private ListView listView;
    private VideoAdapter adapter;
    private View emptyView;

    /**
     * Kept so unregisterDownloadReceiver can detach the same instance; it stays null if onCreate
     * returned early.
     */
    private DownloadReceiver receiver;
    private ResourceDownloader downloadManager;

    /**
     * Set first in onDestroy so that onResult ignores list or delete results that arrive after the
     * screen is gone.
     */
    private boolean destroyed = false;

    /**
     * Format string with two placeholders, filled with the downloaded and the total size in
     * megabytes for each downloading row.
     */
    private String downloadedText;
    /**
     * Source of truth for the adapter, the receiver lookups and the size bar; rows are looked up
     * by index, url or videoId.
     */
    private ArrayList<ListItemVideoInfo> videoList = new ArrayList<>();

    // menu view
    private View menuView;
    private TextView selectAllButton;
    private TextView selectDeleteButton;

    // size bar
    private View sizeBar;
    private ProgressBar sizeProgress;
    private TextView sizeInfo;

    private View addMoreButton;

    // dialog
    private ProgressDialog deleteDialog;

    //edit mode
    private TextView finishText;
    /**
     * True while rows show check marks and the select-all and delete menu replaces the size bar;
     * item clicks then toggle selection instead of playing.
     */
    private boolean editMode;
    // selected state
    private SparseIntArray selectedPositions = new SparseIntArray();

    /**
     * Ids sent for deletion in the current request, compared with the ids the callback confirms to
     * detect partial failure.
     */
    private ArrayList<Integer> deletingIds = new ArrayList<Integer>();
    /**
     * Starts true so the first onResume after onCreate does not load the list a second time; later
     * resumes, for example after returning from the cache selection screen, reload it.
     */
    private boolean skipResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yyk_activity_video_download);

        // The whole screen depends on this id, so a missing or negative value logs an error and
        // finishes; the return skips all view setup, which is why onDestroy checks receiver,
        // deleteDialog and adapter for null.
        catalogId = getIntent().getIntExtra("param_catalog_id", -1);
        if (catalogId < 0){
            Logger2.error();
            finish();
            return;
        }

        downloadManager = new ResourceDownloader();

        // Registered before the list is loaded, so download progress broadcasts sent while the
        // load runs still reach videoList.
        registerDownloadReceiver();

        ((ImageButton) findViewById(R.id.image_back)).setOnClickListener(this);

        ((TextView) findViewById(R.id.title_text)).setText(R.string.yyk_video_manage);

        //edit button
        findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
        finishText = (TextView) findViewById(R.id.finish_text);
        finishText.setText(R.string.yyk_video_edit);
        finishText.setVisibility(View.VISIBLE);
        finishText.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.video_download_list);
        // The header row holds the add-more button; because it is a header, every adapter position
        // is the ListView position minus getHeaderViewsCount.
        View headerView = getLayoutInflater().inflate(R.layout.yyk_headview_more_video, null);
        listView.addHeaderView(headerView);
        addMoreButton = headerView.findViewById(R.id.add_more_video_btn);
        addMoreButton.setOnClickListener(this);
        adapter = new VideoAdapter();
        listView.setAdapter(adapter);

        //empty view
        emptyView = findViewById(R.id.video_list_empty_view);
        TextView failedText = (TextView) emptyView.findViewById(R.id.failed_txt);
        failedText.setText(R.string.yyk_download_video_empty);
        // The empty view is shown by the ListView whenever the adapter reports zero rows, for
        // example after the last video is deleted.
        listView.setEmptyView(emptyView);

        //dialog
        deleteDialog =  new ProgressDialog(this);
        // Holo light themed dialogs need API level 11 or higher; older devices get the default
        // theme.
        if (Build.VERSION.SDK_INT >= 11) {
            deleteDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        } else {
            deleteDialog = new ProgressDialog(this);
        }
        deleteDialog.setMessage(getResources().getString(R.string.yyk_video_deleting));
        deleteDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        deleteDialog.setIndeterminate(true);
        // The spinner cannot be dismissed by the user; only the 30020 result in onResult or
        // onDestroy closes it.
        deleteDialog.setCancelable(false);
        deleteDialog.setCanceledOnTouchOutside(false);

        // set listener
        initItemClickListener();

        menuView = findViewById(R.id.video_menu_view);

        selectAllButton = (TextView) findViewById(R.id.select_all_btn);
        selectDeleteButton = (TextView) findViewById(R.id.select_delete_btn);

        sizeBar = findViewById(R.id.size_bar);
        sizeProgress = (ProgressBar) findViewById(R.id.size_progress);
        sizeInfo = (TextView) findViewById(R.id.size_info);

        selectAllButton.setOnClickListener(this);
        selectDeleteButton.setOnClickListener(this);

        downloadedText = getString(R.string.yyk_video_downloaded);

        // Set again here so that a recreated activity also skips its first resume, because
        // loadVideoList is called just below.
        skipResume = true;

        loadVideoList();
    }

    /**
     * Item clicks either toggle the row's selection in edit mode or open the player otherwise.
     */
    private void initItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Clicking the header gives a null item, so the guard leaves header clicks to the
                // add-more button's own listener.
                ListItemVideoInfo videoInfo = (ListItemVideoInfo) adapterView.getItemAtPosition(index);
                if (videoInfo != null) {
                    // Converts the ListView position to an adapter position, the key used by
                    // selectedPositions and getView; with one header, ListView position 3 becomes
                    // row 2.
                    index = index - listView.getHeaderViewsCount();
                    if (editMode) {
                        // already selected, delete item
                        if (selectedPositions.indexOfKey(index) >= 0) {
                            selectedPositions.delete(index);
                        } else {
                            selectedPositions.put(index, index);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        playVideo(videoInfo);
                    }
                }
            }
        });
    }

    /**
     * Results come back through onResult with event 30019 and this activity as the callback.
     */
    private void loadVideoList() {
        AsyncListFilter.getInstance().fetchFilteredOne(
                30019,
                getApplicationContext(), catalogId, this);
    }

    /**
     * Handles both asynchronous results: 30019 carries the catalog's VideoRecordEntry list and
     * 30020 carries the ids whose deletion succeeded. A null argument is ignored for both.
     */
    @Override
    public void onResult(int event, Object arg) {
        if (destroyed) {
            return;
        }
        if (arg == null) {
            return;
        }
        if (event == 30019) {
            videoList.clear();
            // Selection holds positions in the old list, so it is dropped whenever the list is
            // rebuilt.
            selectedPositions.clear();
            @SuppressWarnings("unchecked")
            List<VideoRecordDao.VideoRecordEntry> videoEntryList = (ArrayList<VideoRecordDao.VideoRecordEntry>) arg;
            // On an empty result the adapter is refreshed so the empty view appears, and the size
            // bar keeps its previous values.
            if (videoEntryList == null || videoEntryList.isEmpty()) {
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            for (VideoRecordDao.VideoRecordEntry item : videoEntryList) {
                ListItemVideoInfo info = new ListItemVideoInfo(item);
                // Each row's status comes from the downloader's own record for its url, so rows
                // reflect downloads made outside this screen.
                info.downloadStatus = ResourceDownloader.getDownloadState(info.url);
                videoList.add(info);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateSizeBar();
        } else if (event == 30020) {
            // Closes the spinner opened by deleteSelectedVideos before the rows are removed.
            deleteDialog.dismiss();
            @SuppressWarnings("unchecked")
            List<Integer> successIds = (List<Integer>) arg;
            ListItemVideoInfo videoInfo;
            // Ids are matched by videoId rather than position, because positions could no longer
            // match the request once the list changes.
            for (Integer id : successIds) {
                videoInfo = findVideoById(id);
                if (videoInfo != null) {
                    if (ResourceDownloader.isMediaFileExists(videoInfo.url)){
                        ResourceDownloader.downloadFile(getApplicationContext(), videoInfo.url);
                    }
                    videoList.remove(videoInfo);

                    // Tells other screens which media url was removed, using the same extra key as
                    // the download broadcasts.
                    Intent intent = new Intent("com.kk.union.action_broadcast_yyk_delete_download_video");
                    intent.putExtra("param_download_media_url", videoInfo.url);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
            }

            // With nothing left to edit, edit mode is left the same way the finish text does it,
            // so the size bar returns.
            if (videoList.isEmpty()){
                editMode = false;
                finishText.setText(R.string.yyk_video_edit);
                menuView.setVisibility(View.GONE);
                sizeBar.setVisibility(View.VISIBLE);
            }

            // Fewer confirmed ids than requested ids means some deletions failed; for example 3
            // requested and 2 returned shows the toast once.
            if (successIds.size() < deletingIds.size()){
                UiUtil.showCenteredToast(getApplicationContext(), R.string.study_delete_book_failed);
            }
            // Positions shifted after the removals, so the selection is cleared along with the
            // request's ids.
            selectedPositions.clear();
            deletingIds.clear();
            if (adapter != null){
                adapter.notifyDataSetChanged();
            }
            updateSizeBar();
        }
    }

    /**
     * Finds the first row with this url, stores the status code and redraws that row; an unknown
     * url changes nothing.
     */
    private void updateDownloadStatus(String url, int status) {
        ListItemVideoInfo videoInfo;
        int size = videoList.size();
        for (int i = 0; i < size; i++) {
            videoInfo = videoList.get(i);
            if (videoInfo.url.equals(url)){
                videoInfo.downloadStatus = status;
                refreshItemView(videoInfo, i);
                break;
            }
        }
    }

    /**
     * Same lookup as updateDownloadStatus, but stores the byte count reported by a start or step
     * broadcast.
     */
    private void updateDownloadedSize(String url, int size) {
        ListItemVideoInfo videoInfo;
        int length = videoList.size();
        for (int i = 0; i < length; i++) {
            videoInfo = videoList.get(i);
            if (videoInfo.url.equals(url)){
                videoInfo.downloadedSize = size;
                refreshItemView(videoInfo, i);
                break;
            }
        }
    }

    /**
     * Sums the byte sizes of all listed videos and shows them against the storage size returned by
     * DisplayUtils.getCacheAvailableSize.
     */
    private void updateSizeBar() {
        long maxSize;
        long size = 0;
        if (videoList != null){
           for (ListItemVideoInfo info: videoList){
               size += info.size;
           }
        }
        // The bar maximum is the storage size and its progress is the sum of the videos' sizes,
        // both in kilobytes so that they fit in an int.
        maxSize = DisplayUtils.getCacheAvailableSize(this);
        // Dividing by 1024 before the int cast keeps large values in range: 8,589,934,592 bytes
        // becomes a maximum of 8,388,608.
        sizeProgress.setMax((int) (maxSize / 1024));
        sizeProgress.setProgress((int) (size / 1024));
        sizeInfo.setText(String.format(getString(R.string.video_download_size_detail),
                DisplayUtils.formatByteSize(size), DisplayUtils.formatByteSize(maxSize)));
    }

    /**
     * Linear search by videoId that skips null entries and returns the first match, or null when
     * no row has that id.
     */
    private ListItemVideoInfo findVideoById(int id) {
        ListItemVideoInfo videoInfo = null;
        for (ListItemVideoInfo item : videoList) {
            if (item == null) continue;
            if (item.videoId == id) {
                videoInfo = item;
                break;
            }
        }
        return videoInfo;
    }

    /**
     * regiester broadcast receiver for download manage
     */
    private void registerDownloadReceiver() {
        // Five download actions and two delete actions; the receiver maps each to a status code
        // stored in the matching row.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_download_media_waiting");
        filter.addAction("com.kk.union.action.broadcast_download_media_start");
        filter.addAction("com.kk.union.action.broadcast_download_media_step");
        filter.addAction("com.kk.union.action.broadcast_download_media_paused");
        filter.addAction("com.kk.union.action.broadcast_download_media_finished");

        filter.addAction("com.kk.union.action.broadcast_delete_start");
        filter.addAction("com.kk.union.action.broadcast_delete_finished");
        receiver = new DownloadReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterDownloadReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    /**
     * Reloads the list on every resume except the first after onCreate, so changes made on other
     * screens, such as added downloads, are picked up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!skipResume) {
            loadVideoList();
        } else {
            skipResume = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Set before any teardown so that an asynchronous result arriving during or after
        // destruction returns at once in onResult.
        destroyed = true;
        super.onDestroy();
        // Local broadcasts would otherwise keep calling into this destroyed activity's list and
        // views.
        unregisterDownloadReceiver();
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        videoList.clear();
        selectedPositions.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode Back behaves like pressing the finish text, which leaves edit mode and
        // clears the selection instead of closing the screen.
        if (editMode){
            finishText.performClick();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.select_all_btn:
                setPoemFlag(true);
                break;
            case R.id.select_delete_btn:
                // Delete needs at least one selected row; otherwise a toast is shown and no dialog
                // opens.
                if (selectedPositions.size() > 0) {
                    showDeleteConfirm();
                } else {
                    UiUtil.showCenteredToast(getApplicationContext(), R.string.yyk_select_count_zero);
                }
                break;
            case R.id.finish_text:
                // Toggles edit mode; leaving it clears the selection through setPoemFlag(false),
                // while entering keeps whatever is selected.
                if (editMode) {
                    editMode = false;
                    finishText.setText(R.string.yyk_video_edit);
                    menuView.setVisibility(View.GONE);
                    sizeBar.setVisibility(View.VISIBLE);
                    setPoemFlag(false);
                } else {
                    editMode = true;
                    finishText.setText(R.string.cancel);
                    menuView.setVisibility(View.VISIBLE);
                    sizeBar.setVisibility(View.GONE);
                }
                // Every row must redraw because check mark visibility depends on editMode.
                adapter.notifyDataSetChanged();
                break;

            case R.id.add_more_video_btn:
                openCacheSelect();
                break;
        }
    }

    /**
     * @param selectAll true,select all;false,unselected all
     */
    private void setPoemFlag(boolean selectAll) {
        // Selecting all stores every adapter position from 0 to size minus 1; with 4 videos the
        // keys are 0, 1, 2 and 3.
        if (selectAll) {
            int size = videoList.size();
            for (int i = 0; i < size; i++) {
                selectedPositions.put(i, i);
            }
        } else {
            selectedPositions.clear();
        }
        adapter.notifyDataSetChanged();
    }

    private void showDeleteConfirm() {
        CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitleRes(R.string.yyl_select_delete_confirm);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkTextRes(R.string.yes);
        // Deletion starts only when the user confirms; cancelling leaves the selection unchanged.
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelectedVideos();
            }
        });
        dialog.show();
    }

    /**
     * Shows the spinner, handles each selected row's download through deleteDownloadAt, collects
     * the rows' video ids and sends them with event 30020. The result arrives in onResult, which
     * removes the rows.
     */
    private void deleteSelectedVideos() {
        deleteDialog.show();
        deletingIds.clear();
        int index;
        int key;
        ListItemVideoInfo videoInfo;
        // Walks the selection from its last entry down to its first; keys outside videoList are
        // skipped, so they are neither handled nor sent.
        for (index = selectedPositions.size() - 1; index >= 0; index--) {
             if (index >= 0) {
                key = selectedPositions.keyAt(index);
                 if (key < 0 || key >= videoList.size()) {
                     continue;
                 }
                 videoInfo = videoList.get(key);
                 deleteDownloadAt(key);
                 deletingIds.add(videoInfo.videoId);
            }
        }

        // Sent even when every key was skipped, in which case the request carries an empty id
        // list.
        AsyncListFilter.getInstance().fetchFilteredIds(
                30020, this.getApplicationContext(),
                deletingIds, catalogId, this);
    }

    /**
     * Starts the download of the row at this adapter position; an out-of-range position only logs
     * an error.
     */
    private void startDownloadAt(int i){
        if (i >= 0 && i < videoList.size()) {
            ListItemVideoInfo videoInfo = videoList.get(i);
            downloadManager.download(getApplicationContext(), videoInfo.url, true);
        } else {
            Logger2.error();
        }
    }

    /**
     * Passes the row's url to ResourceDownloader.downloadMedia; used by the pause button and by
     * deleteSelectedVideos. An out-of-range position only logs an error.
     */
    private void deleteDownloadAt(int i) {
        if (i >= 0 && i < videoList.size()) {
            ListItemVideoInfo videoInfo = videoList.get(i);
            ResourceDownloader.downloadMedia(videoInfo.url);
        } else {
            Logger2.error();
        }
    }

    /**
     * Redraws one row in place instead of rebinding the whole list on every progress broadcast;
     * rows off screen are skipped and pick up the stored values when next bound.
     */
    private void refreshItemView(ListItemVideoInfo videoInfo, int id){
        if (videoInfo == null){
            return;
        }
        // Shifting by the header count makes firstPosition an adapter position, so id minus
        // firstPosition is the child index; with one header and the list at the top, firstPosition
        // is -1 and row 2 is child 3.
        int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
        int lastPosition = listView.getLastVisiblePosition();
        int itemIndex = id - firstPosition;

        if (id >= firstPosition && id <= lastPosition) {
            View itemView = listView.getChildAt(itemIndex);
            // Only views carrying a ViewHolder tag are updated, which leaves the header view
            // alone.
            if (itemView != null && itemView.getTag() != null) {
                if (itemView.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) itemView.getTag();
                    updateViewHolder(holder, videoInfo.downloadStatus, videoInfo.downloadedSize, videoInfo.size);
                }
            }
        }
    }

    /**
     * Sets the row's buttons, status text, size text and percent from the status code. The
     * receiver uses 1 after a delete, 7 waiting, 2 started or in progress, 3 paused and 4
     * finished. Other codes leave the views as they were.
     */
    private void updateViewHolder(ViewHolder holder, int status, int downloadedSize, int size){
        switch (status){
            case 1:
                holder.startButton.setVisibility(View.VISIBLE);
                holder.pauseButton.setVisibility(View.GONE);
                holder.finishLayout.setVisibility(View.GONE);
                holder.downloadingLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(R.string.download_unknown);
                holder.downloadedSizeText.setText(String.format(downloadedText,
                        formatSize(downloadedSize), formatSize(size)));
                // Percent of bytes done, for example 3,145,728 of 12,582,912 gives 25. With a size
                // of 0 the float division gives NaN or infinity, which the int cast turns into 0
                // or Integer.MAX_VALUE.
                holder.progressBar.setProgress((int) (downloadedSize * 100.0f / size));
                break;

            case 2:
                holder.startButton.setVisibility(View.GONE);
                holder.pauseButton.setVisibility(View.VISIBLE);
                holder.finishLayout.setVisibility(View.GONE);
                holder.downloadingLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(R.string.downloading);
                holder.downloadedSizeText.setText(String.format(downloadedText,
                        formatSize(downloadedSize), formatSize(size)));
                holder.progressBar.setProgress((int) (downloadedSize * 100.0f / size));
                break;

            case 3:
                holder.startButton.setVisibility(View.VISIBLE);
                holder.pauseButton.setVisibility(View.GONE);
                holder.finishLayout.setVisibility(View.GONE);
                holder.downloadingLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(R.string.download_pause);
                holder.downloadedSizeText.setText(String.format(downloadedText,
                        formatSize(downloadedSize), formatSize(size)));
                holder.progressBar.setProgress((int) (downloadedSize * 100.0f / size));
                break;

            // A finished row hides the progress area and both buttons and shows the finish layout
            // instead.
            case 4:
                holder.startButton.setVisibility(View.GONE);
                holder.pauseButton.setVisibility(View.GONE);
                holder.finishLayout.setVisibility(View.VISIBLE);
                holder.downloadingLayout.setVisibility(View.GONE);
                holder.statusText.setText("");
                break;

            // A waiting row shows progress but no start or pause button.
            case 7:
                holder.startButton.setVisibility(View.GONE);
                holder.pauseButton.setVisibility(View.GONE);
                holder.finishLayout.setVisibility(View.GONE);
                holder.downloadingLayout.setVisibility(View.VISIBLE);
                holder.statusText.setText(R.string.download_waiting);
                holder.downloadedSizeText.setText(String.format(downloadedText,
                        formatSize(downloadedSize), formatSize(size)));
                holder.progressBar.setProgress((int) (downloadedSize * 100.0f / size));
                break;
        }
    }

    /**
     * Copies the row into a YykVideoItem for the player, adding the local file path only for
     * status 4.
     */
    private void playVideo(ListItemVideoInfo videoInfo) {
        YykVideoItem videoItem = new YykVideoItem();
        videoItem.id = videoInfo.videoId;
        videoItem.catalogId = videoInfo.catalogId;
        videoItem.name = videoInfo.name;
        videoItem.cover = videoInfo.cover;
        videoItem.title = videoInfo.title;
        videoItem.source = videoInfo.source;
        videoItem.uri = videoInfo.url;
        videoItem.size = videoInfo.size;
        videoItem.sequence = videoInfo.orderSequence;
        videoItem.mDownloadStatus = videoInfo.downloadStatus;
        if (4 == videoItem.mDownloadStatus){
            videoItem.mLocalPath = ResourceDownloader.getMediaPath(videoItem.uri);
        }
        Intent intent = new Intent(this, YykVideoPlayActivity.class);
        // CLEAR_TOP reuses an existing player activity in the task, so playing again does not
        // stack new player screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("video", videoItem);
        startActivity(intent);
    }

    /**
     * Opens the screen for choosing more videos of this catalog; only the catalog id is filled in.
     */
    private void openCacheSelect(){
        YykVideoCatalog catalog = new YykVideoCatalog();
        catalog.id = catalogId;
        Intent intent = new Intent(this, YykVideoCacheSelectActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("catalog", catalog);
        startActivity(intent);
    }

    /**
     * Converts bytes to megabytes with at most one decimal place; 5,767,168 bytes gives "5.5" and
     * 1,048,576 gives "1".
     */
    private String formatSize(long size){
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(size * 1.0f / 1024 / 1024);
    }

    /**
     * Binds videoList rows, reading editMode and selectedPositions from the activity, so any
     * change to them needs notifyDataSetChanged.
     */
    private class VideoAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getCount() {
            return videoList == null ? 0 : videoList.size();
        }

        public ListItemVideoInfo getItemAt(int position) {
            return videoList.get(position);
        }

        /**
         * Positions double as ids, so ids are not stable across list changes.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are recycled through a ViewHolder stored as the tag, which refreshItemView
            // also reads.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.yyk_view_item_video_download, parent, false);
                holder.checkView = (ImageView) convertView.findViewById(R.id.img_selected);
                holder.coverView = (NetworkImageView) convertView.findViewById(R.id.video_cover);
                holder.nameText = (TextView) convertView.findViewById(R.id.video_name_text);
                holder.startButton = (ImageView) convertView.findViewById(R.id.video_download_start_btn);
                holder.pauseButton = (ImageView) convertView.findViewById(R.id.video_download_pause_btn);
                holder.finishLayout = convertView.findViewById(R.id.video_download_finish_layout);
                holder.sizeText = (TextView) convertView.findViewById(R.id.video_size_text);
                holder.downloadingLayout = convertView.findViewById(R.id.video_downloading_layout);
                holder.statusText = (TextView) convertView.findViewById(R.id.video_download_status_text);
                holder.downloadedSizeText = (TextView) convertView.findViewById(R.id.video_downloaded_size_text);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.video_download_progressbar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ListItemVideoInfo videoInfo = getItemAt(position);
            holder.nameText.setText(videoInfo.name);
            ImageManager.getInstance().displayNetworkImage(videoInfo.cover, holder.coverView, R.drawable.video_loading_default);
            if (editMode) {
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                holder.checkView.setVisibility(View.GONE);
            }
            // The selected state is set on every bind because a recycled view may carry another
            // row's state.
            if (selectedPositions.indexOfKey(position) >= 0) {
                holder.checkView.setSelected(true);
            } else {
                holder.checkView.setSelected(false);
            }

            holder.sizeText.setText(formatSize(videoInfo.size) + "M");
            updateViewHolder(holder, videoInfo.downloadStatus, videoInfo.downloadedSize, videoInfo.size);
            // Listeners are replaced on every bind so that a recycled view acts on its current
            // position, not the one it was first built for.
            holder.startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startDownloadAt(position);
                }
            });
            holder.pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pause button goes through deleteDownloadAt for this row's url.
                    deleteDownloadAt(position);
                }
            });
            return convertView;
        }
    }

    /**
     * Cached child views of one row, filled once in getView and reused by updateViewHolder.
     */
    private class ViewHolder {
        ImageView checkView; //check the video needed to delete
        NetworkImageView coverView;
        TextView nameText;
        ImageView startButton;
        ImageView pauseButton;
        View finishLayout;
        TextView sizeText;
        View downloadingLayout;
        TextView statusText;
        TextView downloadedSizeText;
        ProgressBar progressBar;
    }

    /**
     * Maps each registered action to a status code for the row matching the broadcast's
     * "param_download_media_url" extra. Start resets the byte count to 0 and step stores
     * "param_downloaded_size", defaulting to 0.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String url;
            if (action.equals("com.kk.union.action.broadcast_download_media_waiting")) {
                url = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(url, 7);
            } else if (action.equals("com.kk.union.action.broadcast_download_media_start")) {
                url = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(url, 2);
                updateDownloadedSize(url, 0);
            } else if (action.equals("com.kk.union.action.broadcast_download_media_step")) {
                url = intent.getStringExtra("param_download_media_url");
                int size = intent.getIntExtra("param_downloaded_size", 0);
                updateDownloadStatus(url, 2);
                updateDownloadedSize(url, size);
            } else if (action.equals("com.kk.union.action.broadcast_download_media_paused")) {
                url = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(url, 3);
            } else if (action.equals("com.kk.union.action.broadcast_download_media_finished")) {
                url = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(url, 4);
            } else if (action.equals("com.kk.union.action.broadcast_delete_start")) {
                // nothing to do when a deletion starts
            } else if (action.equals("com.kk.union.action.broadcast_delete_finished")) {
                // After a delete finishes the row goes to status 1, showing the start button and
                // the unknown status text.
                url = intent.getStringExtra("param_download_media_url");
                updateDownloadStatus(url, 1);
            }
        }
    }
}
