/*
 * Abstract base fragment that shows a grid of picture cards and keeps each card's download state
 * current, leaving loading and binding to subclasses through loadPictures and bindPictureItem.
 * onCreate fetches page 1, registers a local broadcast receiver and sizes the cards from the
 * screen width. onCreateView builds the RecyclerView, overlays and listeners. The shared pictures
 * list feeds PictureAdapter. Download and delete broadcasts are matched to cards by resource name
 * in updateItemState. Deletion runs through confirmDelete, deletePictureAt and deleteLocalFile,
 * then calls loadPictures again.
 */
package com.kk.union.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.database.PictureDb;
import com.kk.union.download.AudioDownloader;
import com.kk.union.download.DbDownloadManager;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.request.PictureListRequest;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.view.ClickerRecyclerView;
import com.kk.union.view.CommonAlertDialog;
import com.kk.union.view.PictureCardView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class PictureListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        ClickerRecyclerView.OnRecyclerClickListener{
    private final static String TAG = "CHECK: " + PictureListFragment.class.getSimpleName();

    public final static String YYK_PICTURE_TYPE = "yyk_picture";
    public final static String YW_PICTURE_TYPE = "yw_picture";

    protected Context context;
    protected SwipeRefreshLayout refreshLayout;
    protected ClickerRecyclerView recyclerView;
    protected GridLayoutManager layoutManager;
    private DownloadStateReceiver downloadReceiver;
    protected RelativeLayout emptyView;
    protected View loadingView;
    protected View failedView;
    protected TextView emptyText;

    protected int subjectId; //0:英语，1：小语
    /**
     * The value 2 makes setDataSource set loading, and makes the callback in deletePicture reload
     * the list.
     */
    protected int dataSource; //数据来源
    protected boolean canToggle; //子图是否可删除
    /**
     * While true, the scroll listener will not ask for the next page; nothing in this class sets
     * it back to false.
     */
    protected boolean loading;
    protected boolean refreshing;
    /**
     * Starts at 1 in onCreate and is raised by the scroll listener; every reload, including those
     * after a delete, passes the current value.
     */
    protected int pageNumber;
    private int itemSpacing;// 条目间距
    protected boolean selectMode; //删除模式
    /**
     * Static and shared by every instance; used both as the grid span count and as the divisor for
     * item width.
     */
    protected static int columnCount = 3;
    /**
     * Written by onScrolled from the layout manager and read by onScrollStateChanged to detect the
     * end of the list.
     */
    protected int lastVisiblePosition;

    /* 当前显示的数据 */
    protected ArrayList<PictureListRequest.PictureData.PictureInfo> pictures;
    /**
     * Maps a picture's resource name to the adapter position it was last bound at; created lazily
     * on first bind, and a later bind of the same resource overwrites the entry.
     */
    protected HashMap<String, Integer> positionByResource;

    /**
     * Zero until computeItemSize fills them; onBindViewHolder applies both to every card cover.
     */
    private int itemWidth;
    private int itemHeight;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // context must be set before registerDownloadReceiver, which hands it to
        // LocalBroadcastManager; the receiver registered here is removed again in onDestroy.
        context = getActivity();
        pageNumber = 1;
        loadPictures(subjectId, pageNumber, false);
        registerDownloadReceiver();
        computeItemSize();
        Log.d(TAG, "onCreate at: " + DisplayUtils.formatTimestamp(System.currentTimeMillis()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 32dp converted to pixels; TopSpacingDecoration reads this value on each layout pass.
        itemSpacing = (int) DisplayUtils.dpToPx(getActivity(), 32);

        View view = inflater.inflate(R.layout.fragment_picture_all_pager_page, null);
        recyclerView = (ClickerRecyclerView) view.findViewById(R.id.picture_fragment_pager_page);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new TopSpacingDecoration());
        // The scroll listener calls findLastVisibleItemPosition on this instance.
        layoutManager = new GridLayoutManager(getActivity(), columnCount, GridLayoutManager.VERTICAL, false);

        emptyView = (RelativeLayout) view.findViewById(R.id.picture_fragment_empty_view);
        emptyText = (TextView) view.findViewById(R.id.picture_fragment_empty_tv);
        loadingView = view.findViewById(R.id.picture_loading);
        failedView = view.findViewById(R.id.picture_catalog_failed);

        // A tap on the list background leaves select mode only when items may be toggled.
        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode && canToggle) {
                    setSelectMode(false);
                }
            }
        });
        recyclerView.setOnRecyclerClickListener(this);
        recyclerView.setOnScrollListener(scrollListener);

        // The loading overlay stays visible until hideLoading, showEmptyView or showFailedView
        // hides it.
        showLoading();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    @Override
    public void onEmptyAreaClick() {
        if (selectMode) {
            setSelectMode(false);
        }
    }

    /**
     * Only stops the refresh indicator; no reload is started here.
     */
    @Override
    public void onRefresh() {
        // 下拉刷新
        refreshLayout.setRefreshing(false);
    }

    protected void unregisterDownloadReceiver() {
        // Skips unregistering when the receiver was never created.
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        }
    }

    protected void registerDownloadReceiver() {
        // The actions listed here must match the strings that DownloadStateReceiver compares
        // against.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_download_waiting");
        filter.addAction("com.kk.union.action.broadcast_download_start");
        filter.addAction("com.kk.union.action.broadcast_download_step");
        filter.addAction("com.kk.union.action.broadcast_download_paused");
        filter.addAction("com.kk.union.action.broadcast_download_finished");
        filter.addAction("com.kk.union.action.broadcast_delete_start");
        filter.addAction("com.kk.union.action.broadcast_delete_finished");
        downloadReceiver = new DownloadStateReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, filter);
    }

    /**
     * Reloads only when the subject actually changes: 0→1 clears the list and reloads, 1→1 does
     * nothing. The reload keeps the current pageNumber and does not force a refresh.
     */
    public void changeSubject(int subject) {
        int previousSubject = this.subjectId;
        this.subjectId = subject;
        if (previousSubject != this.subjectId) {
            if (pictures != null && pictures.size() > 0) {
                pictures.clear();
            }

            if (pictures != null) {
                pictures.clear();
            }
            loadPictures(this.subjectId, pageNumber, false);
        }
    }

    protected void setCanToggle(boolean canDeletable) {
        this.canToggle = canDeletable;
    }

    /**
     * Only stores the flag; nothing here redraws the cards.
     */
    public void setSelectMode(boolean deleteEdit) {
        this.selectMode = deleteEdit;
    }

    /**
     * Listener that the adapter is given; in onItemClick, v is the PictureCardView the click was
     * registered on, so the cast holds for that path.
     */
    protected PictureItemListener itemClickListener = new PictureItemListener() {
        @Override
        public void onItemClick(View v, int position) {

            ((PictureCardView) v).onStatusClick(v);

            if (canToggle && selectMode) {
                setSelectMode(false);
            }
        }

        @Override
        public void onItemLongClick(View v, int position) {

            if (canToggle) {
                setSelectMode(true);
            }
        }

        @Override
        public void onDeleteClick(View v, int position) {

            confirmDelete(position);
        }
    };

    /**
     * Choosing source 2 also marks the fragment as loading, which blocks paging on scroll.
     */
    public void setDataSource(int value) {
        this.dataSource = value;
        if (dataSource == 2) {
            loading = true;
        }
    }

    public void setSubjectId(int value) {
        this.subjectId = value;
    }

    public void setPageNumber(int value) {
        this.pageNumber = value;
    }

    public static interface PictureItemListener {
        public void onItemClick(View v, int position);
        public void onDeleteClick(View v, int position);
        public void onItemLongClick(View v, int position);
    }

    /**
     * Holds the card view and its cover frame, which is resized on every bind.
     */
    public class PictureViewHolder extends RecyclerView.ViewHolder {
        public PictureCardView card;
        public FrameLayout coverLayout;

        public PictureViewHolder(View view) {
            super(view);
            card = (PictureCardView) view.findViewById(R.id.picture_list_item_child);
            coverLayout = (FrameLayout) view.findViewById(R.id.picture_card_cover);
        }
    }

    /**
     * Keeps no data of its own; count and items come from the outer pictures list.
     */
    protected class PictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private PictureItemListener listener;

        public void setListener(PictureItemListener l) {
            listener = l;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_list_picture_item, parent, false);
            PictureViewHolder holder = new PictureViewHolder(view);
            // Tagging the card with its holder lets code that receives only the card reach the
            // holder.
            holder.card.setTag(holder);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
            if (vh instanceof PictureViewHolder) {
                // A position beyond the current list is reported and the view is left unbound.
                if (pictures == null || position >= pictures.size()) {
                    Logger2.reportUnexpected();
                    return;
                }

                if (positionByResource == null) {
                    positionByResource = new HashMap<>();
                }

                PictureListRequest.PictureData.PictureInfo info = pictures.get(position);
                bindPictureItem(vh, info, position);

                // The cover is resized on every bind because recycled views may carry other sizes;
                // if there are no layout params yet, new FrameLayout params are made.
                ViewGroup.LayoutParams lp = ((PictureViewHolder) vh).coverLayout.getLayoutParams();
                if (lp != null) {
                    lp.width = itemWidth;
                    lp.height = itemHeight;
                } else {
                    lp = new FrameLayout.LayoutParams(itemWidth, itemHeight);
                }
                ((PictureViewHolder) vh).coverLayout.setLayoutParams(lp);

                // Records where this resource now sits in the grid.
                positionByResource.put(info.resource, position);

                ((PictureViewHolder) vh).card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks do nothing until setListener has been called. Every handler keeps
                        // the position that was bound here.
                        if (listener != null) {
                            listener.onItemClick(v, position);
                        }
                    }
                });

                ((PictureViewHolder) vh).card.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (listener != null) {
                            listener.onItemLongClick(v, position);
                        }
                        // Returning true consumes the long press, so no plain click fires after
                        // it.
                        return true;
                    }
                });

                // The delete button is looked up inside the card on every bind.
                ImageButton btn = (ImageButton) ((PictureViewHolder) vh).card.findViewById(R.id.study_book_delete_btn);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDeleteClick(v, position);
                        }
                    }
                });

            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Returns 0 both for a missing list and for an empty one.
            if (pictures == null || pictures.size() <= 0) {
                return 0;
            }

            return pictures.size();
        }
    }

    /**
     * Example: a 1080px screen, where 70dp converts to 210px, gives (1080-210)/3 = 290px wide and
     * 290*2.8/2 = 406px high.
     */
    private void computeItemSize() {

        // Runs only once the screen width is known and while either size is still unset, so later
        // calls keep the first result.
        if (AppConfig.screenWidth > 0 && (itemWidth <= 0 || itemHeight <= 0)) {
            // 计算每个item的尺寸
            final int margin = (int) DisplayUtils.dpToPx(getActivity(), 70);
            itemWidth = (AppConfig.screenWidth - margin) / columnCount;
            itemHeight = (int) (itemWidth * 2.8 /2);
        }
    }

    public abstract void bindPictureItem(RecyclerView.ViewHolder vh, PictureListRequest.PictureData.PictureInfo info, int position);
    public abstract void loadPictures(final int subjectId, int pageNo, boolean forceRefresh);

    /**
     * Turns each download or delete broadcast into a state code and progress value passed to
     * updateItemState for the card named by the resource extra.
     */
    private class DownloadStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String respath = intent.getStringExtra("param_download_resname");
            if (action.equals("com.kk.union.action.broadcast_download_waiting")) {
                updateItemState(respath, 7, 0);
            } else if (action.equals("com.kk.union.action.broadcast_download_start")) {
                updateItemState(respath, 2, 0);
            } else if (action.equals("com.kk.union.action.broadcast_download_step")) {
                // Progress defaults to 0 when the extra is missing.
                int progress = intent.getIntExtra("param_download_step", 0);
                updateItemState(respath, 2, progress);
            } else if (action.equals("com.kk.union.action.broadcast_download_paused")) {
                updateItemState(respath, 3, 0);
            } else if (action.equals("com.kk.union.action.broadcast_download_finished")) {
                // A finished broadcast without a result extra counts as failed, and gets the same
                // code as paused.
                boolean success = intent.getBooleanExtra("param_download_result", false);
                if (success) {
                    updateItemState(respath, 4, 0);
                } else {
                    updateItemState(respath, 3, 0);
                }
            } else if (action.equals("com.kk.union.action.broadcast_delete_finished")) {
                // The list is reloaded with forceRefresh set before the matching card is given its
                // new state.
                loadPictures(subjectId, pageNumber, true);
                updateItemState(respath, 1, 0);
            }
        }
    }

    /**
     * Hides the list and any failed or loading overlay; the message depends on whether a
     * collection is shown.
     */
    protected void showEmptyView(boolean isCollection) {
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        hideFailedView();
        hideLoading();
        if (isCollection) {
            emptyText.setText(R.string.picture_fragment_no_collected);
        } else {
            emptyText.setText(R.string.picture_fragment_no_data);
        }
    }

    /**
     * Does not hide the loading overlay.
     */
    protected void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    protected void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }
    protected void hideFailedView() {
        failedView.setVisibility(View.GONE);
    }
    /**
     * Leaves the list's own visibility as it is.
     */
    protected void showFailedView() {
        emptyView.setVisibility(View.GONE);
        failedView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }
    protected void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * 配置条目顶部间距
     */
    private class TopSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item, including those in the first row, gets the same top offset.
            outRect.top = itemSpacing;
        }
    }

    /**
     * Positions 0 to 3 return 3, positions 4 to 6 return 6, and every later position returns the
     * fixed last value.
     */
    protected int getSpanSize(int pos) {
        if (pos < 4) {
            return 3;
        } else if (pos < 7) {
            return 6;
        } else {
            return 404;
        }
    }

    /**
     * Loads the next page when scrolling stops at the last item.
     */
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Example: with 30 pictures, a last visible index of 29 gives 29+1 == 30, so the end
            // has been reached.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && pictures != null &&
                    lastVisiblePosition + 1 == pictures.size()) {
                // 当前是最后一个item
                Log.d(TAG, "mScrollListener: setRefreshing");
                // pageNumber is raised before loading, so the request asks for the following page.
                if (!refreshing && !loading) {
                    // 加载下一页
                    pageNumber += 1;
                    loadPictures(subjectId, pageNumber, false);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Records layoutManager.findLastVisibleItemPosition() on every scroll event;
            // onScrollStateChanged compares it with the list size.
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        }
    };

    /**
     * Only views now attached to the RecyclerView are scanned, so a card that is off screen is not
     * updated by this call; every attached card whose resource name equals path gets the state.
     */
    protected void updateItemState(String path, int state, int progress) {
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = recyclerView.getChildAt(i);
            PictureCardView card = (PictureCardView) v.findViewById(R.id.picture_list_item_child);
            if (card.getResourceName().equals(path)) {
                //refresh item's download status
                card.postStateMessage(state, progress);

                //ready to delete resource
                if (state == 7) {
                    // Code 7 is the one the waiting broadcast sends; for it, the matching card is
                    // also handed to deletePicture.
                    deletePicture(card);
                }
            }
        }
    }

    /**
     * Logs an event, then passes the card's own PictureInfo to PictureDb.addPictureInfo with task
     * id 30011; the callback reloads only for data source 2.
     */
    private void deletePicture(PictureCardView card) {
        ErrorReporter.reportEvent(context, "picture_mine_delete_click");

        PictureListRequest.PictureData.PictureInfo info = card.getPictureInfo();
        PictureDb.getInstance().addPictureInfo(30011, getContext(), info,
                new DbWorker.ResultCallback() {

                    @Override
                    public void onResult(int taskId, Object result) {

                        if (dataSource == 2) {
                            loadPictures(subjectId, pageNumber, false);
                        }
                    }
                });
    }

    //强制从数据库删除，并删除本地文件
    private void deletePictureAt(int position) {
        // If the position is out of range or the list is missing, an empty PictureInfo is used
        // instead.
        PictureListRequest.PictureData.PictureInfo pictureInfo = new PictureListRequest.PictureData.PictureInfo();
        if (pictures != null) {
            if (position < pictures.size()) {
                pictureInfo = pictures.get(position);
            }
        }

        // Removing the last picture also leaves select mode.
        if (pictures != null && pictures.size() == 1) {
            setSelectMode(false);
        }

        // Issues the download-manager call and the database request, then deletes the file at once
        // without waiting for the callback.
        DbDownloadManager.getInstance().downloadFile(context, pictureInfo.resource, 2);
        PictureDb.getInstance().hasPictureInfo(1003, context, pictureInfo.id,
                pictureInfo.catalog, new DbWorker.ResultCallback() {

                    @Override
                    public void onResult(int taskId, Object result) {

                        // Only the callback for task 1003 triggers a reload.
                        if (taskId == 1003) {
                            loadPictures(subjectId, pageNumber, false);
                        }
                    }
                });

        deleteLocalFile(pictureInfo.resource);
    }

    private void deleteLocalFile(String resPath) {
        // The path comes from AudioDownloader; the file is deleted only when both AudioDownloader
        // and File report that it exists.
        String filePath = AudioDownloader.getAudioPath(resPath);
        if (AudioDownloader.isAudioFileExists(resPath)) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void confirmDelete(final int position) {
        CommonAlertDialog dialog = new CommonAlertDialog(getActivity());
        dialog.setTitleRes(R.string.study_confirm_delete_picture);
        dialog.setCancelTextRes(R.string.cancel);
        dialog.setOkTextRes(R.string.ok);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is checked again at tap time, because the list may have shrunk
                // while the dialog was open.
                if (position < pictures.size()) {
                    deletePictureAt(position);
                }
            }
        });
        dialog.show();
    }
}
