package com.kk.union.fragment;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.database.PictureDb;
import com.kk.union.download.DbDownloadManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.PictureListRequest;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.view.PictureCardView;

import java.util.ArrayList;

/**
 * Picture list for catalog 1 (yyk). It loads from the network when dataSource is 1 and from the
 * local database otherwise, and mirrors YuwenPictureFragment apart from the catalog value and the
 * debug timing logs.
 */
public class YykPictureFragment extends PictureListFragment {

    private static final String TAG = "CHECK: " + YykPictureFragment.class.getSimpleName();

    private PictureAdapter pictureAdapter;

    @Override
    public void bindPictureItem(RecyclerView.ViewHolder holder, PictureListRequest.PictureData.PictureInfo model, int position) {
        // A null holder is logged and nothing is bound.
        if (holder == null) {
            Logger2.logError();
        } else {
            // Debug timing logs use TAG, which has a "CHECK: " prefix.
            Log.d(TAG, "bindPictureCardView: at: " + DisplayUtils.formatTimestamp(System.currentTimeMillis()));
            PictureCardView cardView = null;
            if (holder instanceof PictureViewHolder) {
                cardView = ((PictureViewHolder) holder).card;
            } else {
                Logger2.logError();
                cardView = (PictureCardView) LayoutInflater.from(context).inflate(R.layout.view_list_picture_item, null);
            }
            cardView.setsEditing(selectMode);
            cardView.bind((Activity) context, model, "yyk_picture");
        }
    }

    /**
     * The adapter and layout manager are attached before super.onResume runs.
     */
    @Override
    public void onResume() {
        setupAdapter();
        super.onResume();
    }

    private void setupAdapter() {
        // The adapter is created once and kept across resumes. It is reattached on every resume
        // along with the current item click listener.
        if (pictureAdapter == null) pictureAdapter = new PictureAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pictureAdapter);
        pictureAdapter.setListener(itemClickListener);
    }

    @Override
    public void setSelectMode(boolean select) {
        super.setSelectMode(select);
        if (pictureAdapter != null) pictureAdapter.notifyDataChanged();
    }


    @Override
    public void loadPictures(int catalogId, int pageNumber, boolean append) {
        // refreshing blocks overlapping loads. Every completion path (network success, empty
        // response, error, database result) must reset it, or no later load would start.
        if (!refreshing) {
            this.refreshing = true;
            // Switching to another catalogId drops the current pictures first. Calls with the same
            // id keep them, so pages can be appended.
            if (subjectId != catalogId && pictures != null) {
                pictures.clear();
            }
            if (dataSource == 1) {
                loadPictureListFromNet(catalogId, pageNumber, append);
            } else {
                loadPictureListFromDb(append);
            }
        }
    }

    private void loadPictureListFromNet(int catalogId, int pageNumber, final boolean append) {
        // Catalog 1 requests yyk pictures; the grade id comes from getSpanSize(catalogId).
        int catalog = 1;
        int gradeId = getSpanSize(catalogId);
        PictureListRequest request = new PictureListRequest(new Response.Listener<PictureListRequest.PictureData>() {
            @Override
            public void onResponse(PictureListRequest.PictureData response) {
                Log.d(TAG, "loadDataByGradeAll: get data at: " + DisplayUtils.formatTimestamp(System.currentTimeMillis()));
                if (response == null || response.data == null || response.data.list == null) {
                    YykPictureFragment.this.refreshing = false;
                    showEmptyView(false);
                } else {
                    YykPictureFragment.this.refreshing = false;
                    ArrayList<PictureListRequest.PictureData.PictureInfo> pictures =
                            (ArrayList<PictureListRequest.PictureData.PictureInfo>) response.data.list;
                    // loading is set true for an empty page and false for a non-empty one.
                    if (pictures.size() == 0) YykPictureFragment.this.loading = true;
                    else if (pictures.size() > 0) YykPictureFragment.this.loading = false;
                    YykPictureFragment.this.showPictures(pictures, append);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                YykPictureFragment.this.refreshing = false;
                hideEmptyView();
                showFailedView();
            }
        }, gradeId, catalog, pageNumber);
        request.setPageInfo(YykPictureFragment.this.pageNumber);
        VolleyQueues.getDiskQueue(context).add(request);
    }

    private void loadPictureListFromDb(final boolean append) {
        // The database returns pictures of every catalog. This keeps catalog 1 only, keeps the
        // first entry per id, and keeps a picture only if any one of the four resource checks
        // passes.
        PictureDb.getInstance().loadPictureInfos(1004, context, new DbWorker.ResultCallback() {
            @Override
            public void onResult(int action, Object result) {
                YykPictureFragment.this.refreshing = false;
                if (action == 1004) {
                    ArrayList<PictureListRequest.PictureData.PictureInfo> pictureList =
                            (ArrayList<PictureListRequest.PictureData.PictureInfo>) result;
                    ArrayList<PictureListRequest.PictureData.PictureInfo> newList = new ArrayList<>();
                    for (PictureListRequest.PictureData.PictureInfo picture : pictureList) {
                        // catalog用1表示yyk，2表示语文
                        if (picture.catalog == 1) {
                            boolean contains = false;
                            if (newList.size() > 0) {
                                for (PictureListRequest.PictureData.PictureInfo item : newList) {
                                    if (item.id == picture.id) {
                                        contains = true;
                                        break;
                                    }
                                }
                            }
                            if (contains) {
                                continue;
                            }
                            if (DbDownloadManager.getInstance().isFileDownloaded(picture.resource, 2) ||
                                    DbDownloadManager.containsTask(picture.resource) ||
                                    DbDownloadManager.isTaskRunning(picture.resource) ||
                                    DbDownloadManager.isFileComplete(context, picture.resource)
                                    ) {
                                newList.add(picture);
                            }
                        }
                    }

                    // The database result replaces the current list rather than adding to it.
                    if (YykPictureFragment.this.pictures != null && YykPictureFragment.this.pictures.size() > 0) {
                        YykPictureFragment.this.pictures.clear();
                    }

                    if (newList.size() > 0) {
                        showPictures(newList, append);
                    } else {
                        // With nothing usable locally, the empty view is shown with true; the
                        // network path passes false.
                        showEmptyView(true);
                    }
                }
            }
        });
    }

    /**
     * A null list is only logged. Otherwise each picture is stamped with catalog 1, the value the
     * database path filters on.
     */
    private void showPictures(ArrayList<PictureListRequest.PictureData.PictureInfo> pictures, boolean append) {
        if (this.pictures == null) this.pictures = new ArrayList<>();
        if (pictures == null) {
            Logger2.logError();
        } else {
            hideLoading();
            hideFailedView();
            hideEmptyView();
            for (PictureListRequest.PictureData.PictureInfo picture : pictures) {
                picture.catalog = 1;
            }
            this.pictures.addAll(pictures);
            Log.d(TAG, "setPictureInfo: end analysing: " + DisplayUtils.formatTimestamp(System.currentTimeMillis()));
            // The empty view appears only when nothing is held and this was not an append. An
            // empty appended page just refreshes the adapter.
            if (this.pictures.size() <= 0 && !append) {
                showEmptyView(false);
            } else {
                pictureAdapter.notifyDataChanged();
            }
        }
    }
}
