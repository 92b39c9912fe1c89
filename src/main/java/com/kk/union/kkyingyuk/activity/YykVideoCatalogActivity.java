/*
 * Shows a grade-specific list of video catalogs fetched over the network, plus a bar that links to
 * the most recent watch-history entry. onCreate reads the stored grade and wires up the views,
 * then a main-looper Handler posts message 9000 after 200 ms; handling it calls reload, which both
 * requests catalogs and queries the last watched entry. Each catalog response replaces the shared
 * catalogs list that CatalogAdapter reads, and setPoemFlag then chooses among the list, empty and
 * failed views. A ContentObserver on the video history URI re-runs the last watched query on
 * history changes, and a global layout listener feeds the list width into the adapter to size
 * cover images.
 */
package com.kk.union.kkyingyuk.activity;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.log.ErrorReporter;
import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.async.AsyncVideoCatalog;
import com.kk.union.kkyingyuk.async.VideoHistoryDao;
import com.kk.union.kkyingyuk.bean.BaseJsonResp;
import com.kk.union.kkyingyuk.bean.YykVideoCatalog;
import com.kk.union.kkyingyuk.net.BaseJsonRequest;
import com.kk.union.kkyingyuk.net.YykVideoCatalogListRequest;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.provider.UnionProvider;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.Logger2;
import com.kk.union.view.ChooseGradeDialog;
import com.kk.union.view.MultiListView;

import java.util.ArrayList;

/**
 * Acts as its own click, layout, database-result, grade-selection and pull-to-refresh listener, so
 * each callback below is dispatched back into this one instance.
 */
public class YykVideoCatalogActivity extends BaseActivity implements
        View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        DbWorker.ResultCallback,
        ChooseGradeDialog.GradeSelectionListener,
        MultiListView.OnRefreshListener {
    private static final String LOG_TAG = "kkunion.ui";

    private View backButton;

    private TextView gradeButton;

    private View recordBar;
    private TextView lastWatchText;
    private View allRecordButton;

    private View loadingView;
    private View loadingFailedView;
    private View loadingEmptyView;

    private MultiListView listView;
    private CatalogAdapter adapter;
    private ChooseGradeDialog chooseGradeDialog;

    // 本地成员
    private ArrayList<YykVideoCatalog> catalogs;
    /**
     * Grade whose catalogs are shown; it is sent with every catalog request and passed to the play
     * screen. It is 0 only until loadGrade runs in onCreate.
     */
    private int gradeId = 0;
    /**
     * Entry most recently delivered to onResult; while it is null the record bar is hidden and
     * taps on lastWatchText do nothing.
     */
    private VideoHistoryDao.VideoHistoryEntry lastWatched = null;

    private Handler handler;
    private CatalogObserver observer;
    /**
     * Request currently in flight, kept so a newer request or onDestroy can hand it to
     * cancelRequest first.
     */
    private BaseJsonRequest request;

    /**
     * Set first thing in onDestroy so onResult ignores database results that arrive while the
     * views are being torn down.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yyk_activity_video_catalog);
        // The grade must be known before initViews, which uses it to preselect the dialog entry
        // and label the grade button.
        loadGrade();
        initViews();
    }

    private void loadGrade(){
        gradeId = DisplayUtils.getUserGrade();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        gradeButton = (TextView)findViewById(R.id.btn_choose_grade);
        recordBar = findViewById(R.id.record_bar);
        lastWatchText = (TextView)findViewById(R.id.tv_last_watch);
        allRecordButton = findViewById(R.id.btn_all_record);

        loadingView = findViewById(R.id.view_loading);
        loadingFailedView = findViewById(R.id.view_loading_failed);
        loadingEmptyView = findViewById(R.id.view_loading_empty);

        listView = (MultiListView)findViewById(R.id.list_view);
        adapter = new CatalogAdapter();
        listView.setHeaderAble(true);
        listView.setFooterAble(false);
        listView.setOnRefreshListener(this);
        listView.setAdapter(adapter);

        chooseGradeDialog = (ChooseGradeDialog)findViewById(R.id.choose_grade_dlg);
        chooseGradeDialog.setOnGradeSelectedListener(this);
        chooseGradeDialog.setSelectedView(gradeId);

        gradeButton.setText(GradeUtils.getGradeName(this,gradeId));

        backButton.setOnClickListener(this);
        gradeButton.setOnClickListener(this);
        allRecordButton.setOnClickListener(this);
        lastWatchText.setOnClickListener(this);

        loadingFailedView.setOnClickListener(this);

        initHandler();

        // The observer is built on the main-looper handler, so its onChange runs on the UI thread
        // and can reach the views through onResult.
        observer = new CatalogObserver(handler);
        try {
            // The true flag also matches descendant URIs of the history URI; a failure here is
            // only logged, and the record bar then won't follow history changes.
            getContentResolver().registerContentObserver(
                    UnionProvider.YYK_VIDEO_HISTORY_URI, true, observer);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "YykVideoCatalogActivity error: ", e);
        }

        try {
            // Global layout fires after each layout pass, which is when listView has a measured
            // width for cover sizing.
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "YykVideoCatalogActivity: addOnGlobalLayoutListener error: ", e);
        }
    }

    private void initHandler(){
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                boolean ret = false;
                // Only message 9000 is consumed; any other code returns false so the Handler falls
                // back to its own handleMessage.
                switch(msg.what){
                    case 9000:
                        ret = true;
                        reload();
                        break;
                }
                return ret;
            }
        });
        // Defers the first reload by 200 ms so it runs after onCreate returns; onDestroy removes
        // the message if the activity ends before then.
        handler.sendEmptyMessageDelayed(9000, 200);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
        DisplayUtils.cancelRequest(request);
        // Drops a still-queued first reload in case the activity is destroyed within the 200 ms
        // delay.
        handler.removeMessages(9000);
        if (null != catalogs) {
            catalogs.clear();
        }
        adapter.notifyDataSetChanged();
        try {
            getContentResolver().unregisterContentObserver(observer);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "YykVideoHistory error: ", e);
        }
        try {
            // API 16 introduced removeOnGlobalLayoutListener; below that level the older
            // removeGlobalOnLayoutListener name must be used.
            if (Build.VERSION.SDK_INT >= 16) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "YykVideoCatalogActivity: removeOnGlobalLayoutListener error: ", e);
        }

    }

    @Override
    public void onBackPressed() {
        // Back first closes an open grade dialog instead of leaving the screen.
        if (chooseGradeDialog.isDialogShown()) {
            chooseGradeDialog.toggle();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(gradeButton)) {
            chooseGradeDialog.toggle();
            ErrorReporter.reportEvent(this, "choose_grade_dialog_click");
        } else if (v.equals(allRecordButton)) {
            startActivity(new Intent(this, YykVideoHistoryActivity.class));
        } else if (v.equals(lastWatchText)) {
            // Opens the play screen with the saved entry converted to a video item and
            // from_history set; with no last watched entry the tap is ignored.
            if (null != lastWatched) {
                Intent intent = new Intent(this, YykVideoPlayActivity.class);
                intent.putExtra("video", lastWatched.toYykVideoItem());
                intent.putExtra("from_history", true);
                intent.putExtra("param_grade_id", gradeId);
                startActivity(intent);
            }
        } else if (v.equals(loadingFailedView)) {
            // Tapping the failed view retries both the catalog request and the last watched query.
            reload();
        }
    }

    @Override
    public void onGradeSelected(int grade) {
        // Picking the grade already shown does nothing, and the dialog is left open.
        if (gradeId != grade) {
            chooseGradeDialog.toggle();
            gradeId = grade;
            gradeButton.setText(GradeUtils.getGradeName(this,gradeId));
            // gradeId is updated before the refresh starts, so any catalog request made from it
            // uses the new grade.
            listView.startRefreshProgrammatically();

            // Receivers of this local broadcast learn the new grade, and AppSettings stores it so
            // the choice persists.
            Intent intent = new Intent("com.kk.union.action_broadcast_change_study_grade");
            intent.putExtra("param_grade_id", grade);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            AppSettings.setLevel(this, gradeId);
        }
    }

    @Override
    public void onShowing() {
        // The arrow points up while the dialog is showing and down once it is hidden, following
        // the dialog's state.
        gradeButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(R.drawable.union_arrow_up_white), null);
    }

    @Override
    public void onHidden() {
        gradeButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getResources().getDrawable(R.drawable.union_arrow_down_white), null);
    }

    @Override
    public void onRefresh() {
        requestCatalogs();
    }

    @Override
    public void onLoadMore() {  }

    @Override
    public void onGlobalLayout() {
        // Example: a 720 px wide list, a ratio of 1.8 and 10 px background padding on each side
        // give a cover height of (720 - 20) / 1.8 = 388 px after truncation.
        int width = listView.getMeasuredWidth();
        TypedValue outValue = new TypedValue();
        // The ratio resource is read as a raw float through TypedValue rather than as a scaled
        // dimension.
        getResources().getValue(R.dimen.yyk_video_catalog_cover_ratio, outValue, true);
        float ratio = outValue.getFloat();
        Drawable bkDrawable = getResources().getDrawable(R.drawable.yyk_video_catalog_item_bk);
        Rect outRect = new Rect();
        // The item background's padding is subtracted so the height matches the width actually
        // left for the cover image.
        bkDrawable.getPadding(outRect);
        adapter.updateCoverHeight(width, ratio, outRect.left, outRect.right);
    }

    @Override
    public void onResult(int dbAction, Object data) {
        if (destroyed) {
            return;
        }
        // Null data is ignored except for action 30051, where null means there is no last watched
        // entry and the bar is hidden.
        if (null != data || 30051 == dbAction) {
            switch (dbAction) {
                case 30051://最后观看记录
                    lastWatched = (VideoHistoryDao.VideoHistoryEntry) data;
                    if (null == lastWatched) {
                        recordBar.setVisibility(View.GONE);
                    } else {
                        recordBar.setVisibility(View.VISIBLE);
                        lastWatchText.setText(lastWatched.name);
                    }
                    break;
            }
        }
    }


    //---------------------------------------- 数据更新 ----------------------------------------

    /**
     * 加载目录列表和最后观看记录
     */
    private void reload() {
        requestCatalogs();
        registerLastWatchListener();
    }

    private void requestCatalogs() {
        // The previous request is passed to cancelRequest before the field is overwritten, since
        // afterwards it could no longer be reached.
        DisplayUtils.cancelRequest(request);
        // The full-screen loading view is shown only when nothing is listed yet; existing catalogs
        // stay visible while the request runs.
        if (!hasCatalogs()) {
            loadingView.setVisibility(View.VISIBLE);
        }
        request = new YykVideoCatalogListRequest(gradeId, new Response.Listener<BaseJsonResp>() {
            @Override
            public void onResponse(BaseJsonResp response) {
                loadingView.setVisibility(View.GONE);
                if (response.isRetOk()) {
                    if (null != catalogs) {
                        catalogs.clear();
                    }
                    // The old list is cleared and replaced rather than merged; if the new result
                    // is null or empty, hasCatalogs is false and setPoemFlag(true) shows the empty
                    // view.
                    catalogs = response.getDataList(YykVideoCatalog.class);
                    adapter.notifyDataSetChanged();
                    setPoemFlag(true);
                } else {
                    // A non-OK response keeps the previous catalogs; only when there were none
                    // does the failed view appear.
                    setPoemFlag(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loadingView.setVisibility(View.GONE);
                setPoemFlag(false);
            }
        });
        VolleyQueues.getDiskQueue(getApplicationContext()).add(request);
    }

    /**
     * Case table: with catalogs the list shows whatever succeed is; without catalogs, succeed
     * shows the empty view and failure shows the failed view. The loading view and both list
     * indicators are ended in every case.
     */
    private void setPoemFlag(boolean succeed) {
        if (hasCatalogs()) {
            loadingFailedView.setVisibility(View.GONE);
            loadingEmptyView.setVisibility(View.GONE);

            listView.setVisibility(View.VISIBLE);
        } else {
            if (succeed) {
                loadingFailedView.setVisibility(View.GONE);
                loadingEmptyView.setVisibility(View.VISIBLE);
            } else {
                loadingFailedView.setVisibility(View.VISIBLE);
                loadingEmptyView.setVisibility(View.GONE);
            }
            listView.setVisibility(View.GONE);
        }
        loadingView.setVisibility(View.GONE);
        listView.onRefreshComplete();
        listView.onLoadComplete();
    }

    private boolean hasCatalogs() {
        return null != catalogs && !catalogs.isEmpty();
    }

    /**
     * 查询最后观看记录
     */
    private void registerLastWatchListener() {
        // Results are handled in onResult, which treats action 30051 as the last watched entry.
        AsyncVideoCatalog.getInstance().fetchCatalog(
                30051, this, this);
    }

    /**
     * Reads the activity's catalogs field directly, so each change to that list must be followed
     * by notifyDataSetChanged.
     */
    private class CatalogAdapter extends BaseAdapter
            implements View.OnClickListener {

        private LayoutInflater inflater;
        /**
         * Cover height in pixels derived from the list width; it is 0 until the first layout, and
         * adjustItemHeight leaves covers alone while it is 0.
         */
        private int coverHeight;
        private String totalVideoText;

        public CatalogAdapter() {
            inflater = LayoutInflater.from(YykVideoCatalogActivity.this);
            totalVideoText = getResources().getString(R.string.total_video);
        }

        public void updateCoverHeight(int width, float ratio, int leftPadding, int rightPadding){
            // The cast truncates toward zero; the list is redrawn only when the height actually
            // changes, since global layout fires repeatedly.
            int height = (int)((width - leftPadding - rightPadding) / ratio);
            if (coverHeight != height) {
                this.coverHeight = height;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return null != catalogs ? catalogs.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getCatalog(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they shift whenever the catalogs list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (null == view) {
                view = inflater.inflate(R.layout.yyk_list_item_video_catalog, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            YykVideoCatalog catalog = getCatalog(position);
            if (null != catalog) {
                // The position is stored on the view because recycled rows are rebound to other
                // positions; onClick reads it back.
                holder.itemContent.setTag(R.id.TAG_POSITION, position);
                holder.itemContent.setOnClickListener(this);
                ImageManager.getInstance().displayNetworkImage(catalog.cover,
                        holder.coverView, R.drawable.video_loading_default);
                holder.titleView.setText(catalog.name);
                String text = String.format(totalVideoText, catalog.videoCount);
                holder.infoView.setText(text);

                // Applied on every bind, since a recycled row may have been sized before
                // coverHeight changed.
                adjustItemHeight(holder.coverView);
            }
            return view;
        }

        public YykVideoCatalog getCatalog(int position) {
            // Returns null for any out-of-range position, including the -1 that onClick keeps when
            // no tag is found.
            return null != catalogs && position >= 0 && position < catalogs.size() ? catalogs.get(position) : null;
        }

        @Override
        public void onClick(View view) {
            int position = -1;
            try{
                // A missing or non-Integer tag leaves position at -1, which getCatalog turns into
                // null so nothing opens.
                position = ((Integer)view.getTag(R.id.TAG_POSITION)).intValue();
            } catch (Exception e){  }
            YykVideoCatalog catalog = getCatalog(position);
            if (null != catalog) {
                Intent intent = new Intent(YykVideoCatalogActivity.this,YykVideoPlayActivity.class);
                intent.putExtra("param_catalog_id", catalog.id);
                intent.putExtra("param_grade_id", gradeId);
                startActivity(intent);
            }
        }

        /**
         * Caches the row's child views so recycled rows skip the findViewById lookups.
         */
        public class ViewHolder {
            View itemContent;
            NetworkImageView coverView;
            TextView titleView;
            TextView infoView;
            public ViewHolder(View view){
                itemContent = view.findViewById(R.id.item_content);
                coverView = (NetworkImageView)view.findViewById(R.id.iv_cover);
                titleView = (TextView)view.findViewById(R.id.tv_title);
                infoView = (TextView)view.findViewById(R.id.tv_list_info);
            }
        }

        private void adjustItemHeight(View view) {
            if (coverHeight > 0) {
                // The cast requires the cover's layout params to be LinearLayout params; only the
                // height is changed, the width stays as laid out.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (null != lp && lp.height != coverHeight) {
                    lp.height = coverHeight;
                    view.setLayoutParams(lp);
                }
            }
        }
    }

    private class CatalogObserver extends ContentObserver {
        public CatalogObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            registerLastWatchListener();
        }
    }
}
