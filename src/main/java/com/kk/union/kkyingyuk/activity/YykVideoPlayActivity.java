/*
 * Plays one video of a catalog in a video view. It shows the catalog's other videos, suggestions,
 * and share and download actions in a portrait detail panel, and hides that panel in landscape.
 * Intent extras or a swap request set the target ids. A delayed handler message then starts
 * loadPlaybackData, which issues video or catalog requests whose callbacks re-enter it until both
 * are known. prepareAndPlay then consults watch history through checkHistory, and startPlayback
 * sets the source, after which onPrepared seeks and starts the player. Many boolean flags carry
 * this state between the callbacks, and progress is tracked by a background thread that posts to a
 * main-looper handler.
 */
package com.kk.union.kkyingyuk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.download.ResourceDownloader;
import com.kk.union.activity.BaseActivity;
import com.kk.union.util.AccountManager;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ShareManager;
import com.kk.union.util.UiUtil;
import com.kk.union.util.UrlUtil;
import com.kk.union.kkyingyuk.bean.BaseJsonResp;
import com.kk.union.kkyingyuk.bean.YykVideoCatalog;
import com.kk.union.kkyingyuk.bean.YykVideoItem;
import com.kk.union.kkyingyuk.bean.YykVideoSuggest;
import com.kk.union.kkyingyuk.async.AsyncVideoCatalog;
import com.kk.union.kkyingyuk.async.VideoHistoryDao;
import com.kk.union.kkyingyuk.async.VideoHistoryDao.VideoHistoryEntry;
import com.kk.union.kkyingyuk.net.BaseJsonRequest;
import com.kk.union.kkyingyuk.net.YykReportVideoPlayRequest;
import com.kk.union.kkyingyuk.net.YykVideoCatalogDetailRequest;
import com.kk.union.kkyingyuk.net.YykVideoSuggestRequest;
import com.kk.union.kkyingyuk.net.YykVideoVideoDetailRequest;
import com.kk.union.kkyingyuk.view.KKVideoView;
import com.kk.union.kkyingyuk.view.VideoListAdapter;
import com.kk.union.kkyingyuk.view.VideoListDialog;
import com.kk.union.kkyingyuk.view.VideoSuggestAdapter;
import com.kk.union.net.BasicRequest;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.view.CommonAlertDialog;
import com.kk.union.view.ShareDialog;

import java.util.ArrayList;

/**
 * The activity is its own listener for player, click, layout, animation, seek bar and account
 * events, so onClick and onAnimationEnd branch by comparing the source object against the stored
 * views and animations.
 */
public class YykVideoPlayActivity extends BaseActivity
    implements MediaPlayer.OnCompletionListener,
                MediaPlayer.OnErrorListener,
                MediaPlayer.OnPreparedListener,
                View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
                Animation.AnimationListener,
                SeekBar.OnSeekBarChangeListener,
                AccountManager.AccountListener {
    private static final String TAG = "kkunion.ui";

    /**
     * Milliseconds the option panels stay up before the hide message fires.
     */
    private static final int AUTO_HIDE_DELAY = 3500;
    /**
     * Added only to the first auto-hide, so the panels first stay 3500 + 2000 = 5500 ms and later
     * 3500 ms.
     */
    private static final int FIRST_SHOW_EXTRA_DELAY = 2000;
    /**
     * What value of the single hide message; it is removed before each re-send so at most one is
     * pending.
     */
    private static final int MSG_HIDE_OPTION_PANEL = 100;
    private static final boolean DEBUG = false;
    private YykVideoCatalog catalog;
    /**
     * The same list instance is handed to the video adapter, the suggestion-free list dialog and
     * the next-video logic, so it is only ever cleared and refilled in place, followed by
     * notifyDataSetChanged and refreshTotal.
     */
    private ArrayList<YykVideoItem> videos;
    private YykVideoItem currentVideo;
    /**
     * Ids from the intent or a swap; 0 means none, and loadPlaybackData only acts on values above
     * 0.
     */
    private int paramCatalogId = 0;
    private int paramVideoId = 0;
    /**
     * Falls back to the user's grade in initData; suggestions are only requested while it is above
     * 0.
     */
    private int gradeId = 0;

    /**
     * Kept so each can be cancelled before a replacement is sent and again in onDestroy.
     */
    private BaseJsonRequest catalogRequest;
    private BaseJsonRequest videoRequest;
    private BasicRequest suggestRequest;
    private BasicRequest reportRequest;

    private DownloadReceiver downloadReceiver;
    private VideoListAdapter videoAdapter;
    private VideoListDialog videoDialog;
    private VideoSuggestAdapter suggestAdapter;
    /**
     * Video that startPlayback writes to history before switching away; null means nothing to
     * save.
     */
    private YykVideoItem previousVideo;
    private ArrayList<YykVideoSuggest> suggests;

    /*
    panel hide animate
     */
    private Animation titleInAnim;
    private Animation titleOutAnim;
    private Animation bottomInAnim;
    private Animation bottomOutAnim;
    /**
     * main handler
     */
    private Handler mainHandler;
    /**
     * Runs on the main looper; receives progressUpdater posts from PlayProgressThread and the
     * self-reposting bufferingChecker, and pauseVideo clears it to stop both.
     */
    private Handler progressHandler;

    /*
    panel
     */
    private View videoContainer;
    private View topBar;
    private TextView tvTopTitle;
    private View btnTopShare;  // shared

    private View bottomBar;
    private View btnPlayPause; // button play/pause
    private TextView tvCurrentTime;
    private SeekBar seekBar;
    private TextView tvTotalTime;
    private View btnFullscreen;
    private ImageView btnLock;
    private ImageView btnCenterPlay;
    private KKVideoView videoView;
    private View loadingView;

    /*
    detail panel
     */
    private View detailLoading;
    private View btnGotoAll;
    private View btnShare;
    private View btnDownload;
    private View suggestLabel;
    private View suggestDivider;
    private ViewStub detailStub;
    private ScrollView detailContainer;
    private TextView tvVideoTitle;
    private TextView tvCatalog;
    private TextView tvDetail;
    private ImageView btnDetailExpand;
    private RecyclerView listVideo;
    private RecyclerView listSuggest;

    private boolean startFullscreen = false;
    private boolean fromHistory = false;
    /**
     * True when the intent named a specific video, which makes checkHistory skip the catalog-wide
     * history lookup.
     */
    private boolean hasVideoTarget = false;
    /**
     * Guards checkHistory so its history prompt is considered once per activity instance, even
     * across swaps.
     */
    private boolean historyChecked = false;
    /**
     * When false the next switch does not record the current video as previous and the flag is set
     * back to true; it is cleared after a video completes so the full-watch record is not
     * overwritten.
     */
    private boolean keepPrevious = true;
    /**
     * Stops loadPlaybackData from requesting the catalog again after a failure, letting playback
     * continue without the list.
     */
    private boolean catalogFailed = false;
    /**
     * Set while the mobile network prompt stands; playVideo then treats a play tap as consent and
     * calls startPlayback.
     */
    private boolean waitingMobileConfirm = false;
    /**
     * Limits the mobile network prompt to one showing per activity instance.
     */
    private boolean mobileHintShown = false;
    private boolean firstPanelShow = true;
    /**
     * False until the detail stub is inflated; the detail views, adapters and dialog are null
     * until then.
     */
    private boolean detailInflated = false;

    private YykVideoItem historyVideo;
    /**
     * Set once prepareAndPlay has run for the current target, so re-entries of loadPlaybackData do
     * not start it again.
     */
    private boolean videoInfoReady = false;
    private boolean catalogReady = false;
    /**
     * True only between onPrepared and the next source change or onStop; most player calls are
     * gated on it.
     */
    private boolean videoPrepared = false;
    /**
     * Read in onPrepared: true starts playback, false leaves the video paused once and then resets
     * to true.
     */
    private boolean shouldPlay = false;
    private boolean screenOff = false;
    private boolean descExpanded = false;
    private boolean isVideoPlaying = false;
    private boolean locked = false;
    /**
     * Previous sample of bufferingChecker, used to detect a position that has not moved.
     */
    private int lastPosition = 0;
    /**
     * Last non-zero play position in ms; it is the seek target in onPrepared and the position
     * written to history.
     */
    private int savedPosition = 0;
    private int seekPosition = 0; // position the user dragged the seek bar to

    /**
     * Measured height of the detail container, applied to the list dialog when it is created
     * later.
     */
    private int dialogHeight = 0;
    private boolean panelHidden = false;
    private ShareManager shareHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout must be set before initData and initViews; initData creates the videos and
        // suggests lists that initDetailViews passes to the adapters.
        Logger2.log(TAG, "YykVideoPlayActivity onCreate ... ");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.yyk_activity_video_play);
        initData();
        initViews();
    }

    /**
     * Decides whether a new intent changes the catalog, only the video, or nothing, comparing
     * incoming ids against the loaded catalog and current video.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger2.log(TAG, "YykVideoPlayActivity onNewIntent ... ");
        super.onNewIntent(intent);
        YykVideoCatalog catalog = null;
        YykVideoItem video = null;
        int catalogId = 0;
        int videoId = 0;
        if (intent != null) {
            if (intent.hasExtra("catalog")) {
                catalog = intent.getParcelableExtra("catalog");
            }
            if (intent.hasExtra("video")) {
                video = intent.getParcelableExtra("video");
            }
            catalogId = intent.getIntExtra("param_catalog_id", 0);
            videoId = intent.getIntExtra("param_video_id", 0);
        }

        // Default true, so when no catalog is loaded yet any new intent reloads everything.
        boolean changeCatalog = true;
        boolean changeVideo = false;
        if (this.catalog != null) {
            // The catalog id falls back to the video extra's catalogId and then the catalog extra.
            // If both are missing it stays 0, which differs from a loaded catalog id, so for
            // example an intent with only param_video_id 13 goes down the catalog-change path with
            // catalog null and is resolved by loadVideoById.
            if (catalogId == 0 && video != null) {
                catalogId = video.catalogId;
            }
            if (catalogId == 0 && catalog != null) {
                catalogId = catalog.id;
            }
            changeCatalog = catalogId != this.catalog.id;
            changeVideo = true;
            if (this.currentVideo != null) {
                if (videoId == 0 && video != null) {
                    videoId = video.id;
                }
                // Same catalog: only a differing video id causes a swap; with no current video any
                // intent counts as a video change.
                changeVideo = videoId != this.currentVideo.id;
            }
        }

        /**
         * swap new catalog or new video catalog owner
         */
        if (changeCatalog) {
            Logger2.log(TAG, "YykVideoPlayActivity onNewIntent swapCatalog ... ");
            this.paramCatalogId = catalogId;
            this.paramVideoId = videoId;
            this.catalog = catalog;
            this.currentVideo = video;
            // Cleared in place because the adapters and dialog hold these same lists.
            this.videos.clear();
            this.suggests.clear();

            // Resetting the ready flags makes loadPlaybackData run the full load and
            // prepareAndPlay sequence again for the new target.
            this.videoInfoReady = false;
            this.catalogReady = false;
            this.videoPrepared = false;

            if (videoAdapter != null) {
                videoAdapter.notifyDataSetChanged();
            }
            if (videoDialog != null) {
                videoDialog.refreshTotal();
            }
            if (detailContainer != null) {
                detailContainer.setVisibility(View.GONE);
            }
            detailLoading.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            catalogFailed = false;
            loadPlaybackData();
        } else if (changeVideo) {
            Logger2.log(TAG, "YykVideoPlayActivity onNewIntent swapVideo ... ");
            // swapVideoById resets the catalog as well and reloads by video id.
            swapVideoById(videoId);
        } else {
            Logger2.log(TAG, "YykVideoPlayActivity onNewIntent sameVideo ... ");
        }
    }

    /**
     * Reads the intent extras, registers for download broadcasts and account changes, and prepares
     * the panel animations; both registrations are undone in onDestroy.
     */
    private void initData() {
        if (getIntent() != null) {
            if (getIntent().hasExtra("catalog")) {
                catalog = getIntent().getParcelableExtra("catalog");
            }
            if (getIntent().hasExtra("video")) {
                currentVideo = getIntent().getParcelableExtra("video");
            }
            paramCatalogId = getIntent().getIntExtra("param_catalog_id", 0);
            paramVideoId = getIntent().getIntExtra("param_video_id", 0);
            gradeId = getIntent().getIntExtra("param_grade_id", 0);
            startFullscreen = getIntent().getBooleanExtra("default_fullscreen", false);
            fromHistory = getIntent().getBooleanExtra("from_history", false);
        }
        if (startFullscreen) {
            detailInflated = false;
        }
        if (gradeId <= 0) {
            gradeId = DisplayUtils.getUserGrade();
        }
        // Either a parcelled video or an id counts as an explicit target.
        if (currentVideo != null || paramVideoId > 0) {
            hasVideoTarget = true;
        }
        // The first prepared video starts playing without a tap.
        shouldPlay = true;
        videos = new ArrayList<>();
        suggests = new ArrayList<>();

        titleInAnim = AnimationUtils.loadAnimation(this, R.anim.vedio_title_panel_in);
        titleOutAnim = AnimationUtils.loadAnimation(this, R.anim.vedio_title_panel_out);
        bottomInAnim = AnimationUtils.loadAnimation(this, R.anim.yyk_vedio_bottom_panel_in);
        bottomOutAnim = AnimationUtils.loadAnimation(this, R.anim.yyk_vedio_bottom_panel_out);
        // All four animations report to this activity; onAnimationEnd only acts on the two out
        // animations.
        titleInAnim.setAnimationListener(this);
        titleOutAnim.setAnimationListener(this);
        bottomInAnim.setAnimationListener(this);
        bottomOutAnim.setAnimationListener(this);
        // Download and delete progress arrive through the local broadcast manager and are reduced
        // to a status by DownloadReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_download_media_waiting");
        filter.addAction("com.kk.union.action.broadcast_download_media_start");
        filter.addAction("com.kk.union.action.broadcast_download_media_step");
        filter.addAction("com.kk.union.action.broadcast_download_media_paused");
        filter.addAction("com.kk.union.action.broadcast_download_media_finished");
        filter.addAction("com.kk.union.action.broadcast_delete_start");
        filter.addAction("com.kk.union.action.broadcast_delete_finished");
        downloadReceiver = new DownloadReceiver();
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
        } catch (Exception e) {
            Logger2.log(TAG, "YykVideoPlay error:", e);
        }

        DisplayUtils.getAccountManager(this).addListener(this);
    }

    /**
     * Finds the player views and wires their listeners, then sets up either the landscape layout
     * or the inflated portrait detail panel; both paths end up creating the handlers.
     */
    private void initViews() {
        videoContainer = findViewById(R.id.video_container);
        topBar = findViewById(R.id.video_top_bar);
        tvTopTitle = (TextView)findViewById(R.id.top_tv_title);
        btnTopShare = findViewById(R.id.top_btn_shared);
        bottomBar = findViewById(R.id.video_bottom_bar);
        btnPlayPause = findViewById(R.id.bottom_btn_op);
        tvCurrentTime = (TextView)findViewById(R.id.bottom_tv_current_time);
        seekBar = (SeekBar) findViewById(R.id.bottom_sb_progress);
        tvTotalTime = (TextView)findViewById(R.id.bottom_tv_total_time);
        btnFullscreen = findViewById(R.id.bottom_btn_fullscreen);
        btnLock = (ImageView)findViewById(R.id.btn_bar_lock);
        btnCenterPlay = (ImageView)findViewById(R.id.btn_center_play);
        videoView = (KKVideoView)findViewById(R.id.video_view);
        loadingView = findViewById(R.id.video_loading);
        detailStub = (ViewStub)findViewById(R.id.detail_stub);
        detailLoading = findViewById(R.id.detail_loading);

        showVolumeDialog();
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);

        tvTopTitle.setOnClickListener(this);
        btnTopShare.setOnClickListener(this);
        btnPlayPause.setOnClickListener(this);
        btnFullscreen.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        videoContainer.setOnClickListener(this);
        btnLock.setOnClickListener(this);
        btnCenterPlay.setOnClickListener(this);

        // Starting in landscape leaves the detail stub uninflated; showFullscreenLayout then
        // creates the handlers because detailInflated is still false.
        if (isLandscape()) {
            showFullscreenLayout();
        } else {
            detailStub.inflate();
            initDetailViews();
            // Creating the handlers also queues the first loadPlaybackData call.
            initHandlers();
        }

        try {
            // The listener measures the detail container once for sizing the list dialog and
            // removes itself afterwards.
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
        } catch (Exception e) {
            Logger2.log(TAG, "YykVideoPlayActivity: addOnGlobalLayoutListener error: ", e);
        }
    }

    /**
     * Binds the inflated detail panel, attaching adapters to the shared videos and suggests lists.
     */
    private void initDetailViews(){
        detailInflated = true;
        detailContainer = (ScrollView)findViewById(R.id.detail_container);
        tvVideoTitle = (TextView)findViewById(R.id.tv_video_title);
        tvCatalog = (TextView)findViewById(R.id.tv_video_catalog);
        btnDownload = findViewById(R.id.btn_download);
        btnShare = findViewById(R.id.btn_shared);
        tvDetail = (TextView)findViewById(R.id.tv_detail);
        btnDetailExpand = (ImageView)findViewById(R.id.btn_detail_expand);
        btnGotoAll = findViewById(R.id.btn_goto_all);
        suggestLabel = findViewById(R.id.suggest_label);
        suggestDivider = findViewById(R.id.suggest_divider);
        listVideo = (RecyclerView)findViewById(R.id.list_video);
        listSuggest = (RecyclerView)findViewById(R.id.list_suggest);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        videoAdapter = new VideoListAdapter(
                this, layoutManager, videos, new VideoListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, YykVideoItem item) {
                // Taps in the catalog list and in the dialog go through swapVideoInCatalog, which
                // keeps the catalog and only changes the source.
                swapVideoInCatalog(item);
            }
        });
        listVideo.setLayoutManager(layoutManager);
        listVideo.setAdapter(videoAdapter);
        listVideo.setItemAnimator(null);
        // Nested scrolling is off so the lists move with the enclosing ScrollView.
        listVideo.setNestedScrollingEnabled(false);

        suggestAdapter = new VideoSuggestAdapter(this, suggests, new VideoSuggestAdapter.OnSuggestClickListener() {
            @Override
            public void onItemClick(int position, YykVideoSuggest suggest) {
                // A suggestion is addressed by id and may lie outside the loaded catalog, so it
                // goes through swapVideoById, which reloads video and catalog.
                swapVideoById(suggest.resid);
            }
        });
        suggestAdapter.setHasStableIds(true);
        listSuggest.setLayoutManager(new LinearLayoutManager(this));
        listSuggest.setAdapter(suggestAdapter);
        listSuggest.setItemAnimator(null);
        listSuggest.setNestedScrollingEnabled(false);

        videoDialog = new VideoListDialog(this);
        videoDialog.setVideos(videos, new VideoListDialog.OnVideoSelectListener() {
            @Override
            public void onVideoSelected(int position, YykVideoItem item) {
                swapVideoInCatalog(item);
            }
        });
        // Applies a height already measured by onGlobalLayout if inflation happened after that
        // measurement.
        if (dialogHeight > 0) {
            videoDialog.setWindowHeight(dialogHeight);
        }

        btnDownload.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnDetailExpand.setOnClickListener(this);
        btnGotoAll.setOnClickListener(this);
    }

    /**
     * Creates the main handler that drives panel auto-hide and the start of loading, and the
     * progress handler used while playing.
     */
    private void initHandlers() {
        mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean bHandled = true;
                switch (msg.what) {
                    case MSG_HIDE_OPTION_PANEL:
                        hideOptionPanel();
                        break;

                    // Deferred start of data loading, sent once below 200 ms after the handler is
                    // created.
                    case 9000:
                        loadPlaybackData();
                        break;

                    default:
                        bHandled = false;
                        break;
                }
                return bHandled;
            }
        });
        mainHandler.sendEmptyMessageDelayed(9000, 200);
        // Must follow the handler creation, because scheduleAutoHide does nothing while
        // mainHandler is null.
        scheduleAutoHide();
        progressHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onResume() {
        Logger2.log(TAG, "YykVideoPlayActivity onResume ... ");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger2.log(TAG, "YykVideoPlayActivity onPause ... ");
        super.onPause();
    }

    /**
     * Pauses and records the position so a return can resume, then marks the player unprepared so
     * onRestart reloads it.
     */
    @Override
    protected void onStop() {
        Logger2.log(TAG, "YykVideoPlayActivity onStop ... ");
        super.onStop();

        pauseVideo();
        // Nothing is saved before the first prepare or right after a completion, when keepPrevious
        // is false.
        if (this.currentVideo != null && videoPrepared && keepPrevious) {
            Logger2.log(TAG, "YykVideoPlay to back, save play pos ... ");
            saveWatchHistory(this.currentVideo, savedPosition);
        }
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Remembers whether the stop came from the screen turning off; onRestart only re-sets the
        // source in that case.
        if (!pm.isScreenOn()) {
            screenOff = true;
        } else {
            screenOff = false;
        }
        Logger2.log(TAG, "YykVideoPlay to back, screen off: "  + screenOff);
        videoPrepared = false;
    }

    /**
     * Restores playback after a stop unless the mobile prompt is still waiting. The UI is reset to
     * zero but savedPosition is kept, so onPrepared seeks back to it.
     */
    @Override
    protected void onRestart() {
        Logger2.log(TAG, "YykVideoPlay onRestart ... ");
        super.onRestart();
        if (!waitingMobileConfirm && !videoPrepared && this.currentVideo != null) {
            Logger2.log(TAG, "YykVideoPlay restore, video: " + this.currentVideo.id + " seek play pos: " + this.savedPosition);
            loadingView.setVisibility(View.VISIBLE);
            lastPosition = 0;
            btnPlayPause.setBackgroundResource(R.drawable.yyk_ic_video_play);
            tvCurrentTime.setText("00.00");
            seekBar.setProgress(0);
            if (screenOff) {
                Logger2.log(TAG, "YykVideoPlay restore by screen off we will reset the data source ... ");
                // Downloaded videos play from their local path; otherwise the remote URI is passed
                // through HostRewriter first.
                if (TextUtils.isEmpty(this.currentVideo.mLocalPath)) {
                    videoView.setVideoURI(Uri.parse(HostRewriter.rewrite(this.currentVideo.uri)));
                } else {
                    videoView.setVideoPath(this.currentVideo.mLocalPath);
                }
            }
        }
    }

    /**
     * Cancels every outstanding request, stops the animations, drains both handlers and
     * unregisters every listener added at start.
     */
    @Override
    protected void onDestroy() {
        Logger2.log(TAG, "YykVideoPlayActivity onDestroy ... ");
        super.onDestroy();

        DisplayUtils.cancelRequest(catalogRequest);
        DisplayUtils.cancelRequest(videoRequest);
        DisplayUtils.cancelRequest(suggestRequest);
        DisplayUtils.cancelRequest(reportRequest);

        final Animation ta = titleInAnim;
        final Animation to = titleOutAnim;
        final Animation ba = bottomInAnim;
        final Animation bo = bottomOutAnim;
        ta.cancel();
        to.cancel();
        ba.cancel();
        bo.cancel();
        // Detaching the listener keeps onAnimationEnd from touching views after destruction.
        ta.setAnimationListener(null);
        to.setAnimationListener(null);
        ba.setAnimationListener(null);
        bo.setAnimationListener(null);

        if (progressHandler != null) {
            // Also ends the bufferingChecker loop, which reposts itself on this handler.
            progressHandler.removeCallbacksAndMessages(null);
        }

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        // The catalog's own list is cleared too, along with the shared list, followed by adapter
        // and dialog refreshes.
        if (catalog != null && catalog.videos != null) {
            catalog.videos.clear();
        }
        videos.clear();
        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        }
        if (videoDialog != null) {
            videoDialog.refreshTotal();
        }

        suggests.clear();
        if (suggestAdapter != null) {
            suggestAdapter.notifyDataSetChanged();
        }

        unregisterLayoutListener();

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Logger2.log(TAG, "YykVideoPlay error:", e);
        }

        DisplayUtils.getAccountManager(this).removeListener(this);
    }

    /**
     * The removal method was renamed at API 16, so the older name is used below it; failures are
     * only logged.
     */
    private void unregisterLayoutListener() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        } catch (Exception e) {
            Logger2.log(TAG, "YykVideoPlayActivity: removeOnGlobalLayoutListener error: ", e);
        }
    }

    /**
     * Switches between the portrait and landscape arrangements in place, keeping the player and
     * its state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isLandscape()) {
            Logger2.log(TAG, "YykVideoPlayActivity: switch to full screen ... ");
            showFullscreenLayout();
        } else {
            Logger2.log(TAG, "YykVideoPlayActivity: switch to normal screen ... ");
            showNormalLayout();
        }
    }

    /**
     * Portrait layout: detail panel shown, transparent untitled top bar, no lock button, fixed
     * video height.
     */
    private void showNormalLayout() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // If the activity started in landscape the detail panel is inflated now and filled from
        // data that loaded meanwhile.
        if (!detailInflated) {
            detailStub.inflate();
            initDetailViews();
            bindCatalogUi();
            loadSuggestions();
        }
        if (detailContainer != null && catalog != null) {
            detailContainer.setVisibility(View.VISIBLE);
        }
        topBar.setBackgroundColor(Color.TRANSPARENT);
        tvTopTitle.setText(null);
        // The top share button is hidden here since the detail panel has its own.
        btnTopShare.setVisibility(View.GONE);
        btnFullscreen.setBackgroundResource(R.drawable.yyk_ic_normal_selector);
        // animate
        topBar.clearAnimation();
        bottomBar.clearAnimation();
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        panelHidden = false;

        // lock button
        btnLock.setVisibility(View.GONE);
        // Restarts the hide timer because the bars were just forced visible.
        scheduleAutoHide();
        btnCenterPlay.setImageResource(R.drawable.yyk_ic_video_play_center_s);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        if (lp != null) {
            // Restores the portrait video height from a dimension resource; landscape uses
            // MATCH_PARENT.
            lp.height = getResources().getDimensionPixelSize(R.dimen.yyk_video_play_video_h);
            videoContainer.setLayoutParams(lp);
        }
    }

    /**
     * Landscape layout: full-screen window flag, detail panel hidden, titled top bar with share,
     * lock button shown.
     */
    private void showFullscreenLayout() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // When the portrait path never ran, the handlers are created here so loading and auto-hide
        // still start.
        if (!detailInflated) {
            initHandlers();
        }
        if (detailContainer != null) {
            detailContainer.setVisibility(View.GONE);
        }
        topBar.setBackgroundColor(getResources().getColor(R.color.yyk_video_op_bar_bk));
        if (currentVideo != null) {
            tvTopTitle.setText(currentVideo.name);
        }
        btnTopShare.setVisibility(View.VISIBLE);
        btnFullscreen.setBackgroundResource(R.drawable.yyk_ic_fullscreen_selector);
        // animate
        topBar.clearAnimation();
        bottomBar.clearAnimation();
        // While locked the bars stay hidden and only the lock button appears.
        if (!locked) {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            panelHidden = false;
        } else {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
        // lock button
        btnLock.setVisibility(View.VISIBLE);
        scheduleAutoHide();

        btnCenterPlay.setImageResource(R.drawable.yyk_ic_video_play_center);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoContainer.getLayoutParams();
        if (lp != null) {
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            videoContainer.setLayoutParams(lp);
        }

        if (videoDialog != null) {
            // The list dialog belongs to the portrait panel, so it is closed on entering
            // landscape.
            videoDialog.dismiss();
        }
    }

    /**
     * Requests the opposite orientation; the resulting change comes back through
     * onConfigurationChanged.
     */
    private void toggleOrientation() {
        if (isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private boolean isLandscape() {
        return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
    }

    @Override
    protected boolean shouldShowVolumeDialog() {
        return videoView.isPlaying();
    }

    @Override
    public void onAccountChanged(String userId) {
        // Pauses on account change; shouldPlay false also keeps the next prepared video paused
        // once.
        shouldPlay = false;
        pauseVideo();
    }

    @Override
    public void onLogin(String userId) {
    }

    @Override
    public void onLogout(String userId) {
    }

    @Override
    public void onClick(View v) {
        // The top title acts as the back control.
        if (v.equals(tvTopTitle)) {
            onBackPressed();
        } else if (v.equals(btnPlayPause)) {
            // Branches on the activity's own isVideoPlaying flag rather than querying the player.
            if (isVideoPlaying) {
                shouldPlay = false;
                pauseVideo();
            } else {
                shouldPlay = true;
                playVideo();
            }
        } else if (v.equals(btnFullscreen)) {
            toggleOrientation();
        } else if (v.equals(btnDetailExpand)) {
            toggleDetailExpand();
        } else if (v.equals(btnDownload)) {
            Intent intent = new Intent(this, YykVideoCacheSelectActivity.class);
            Bundle bundle = new Bundle();
            // Without a loaded catalog a placeholder holding only the requested id is handed to
            // the cache selection screen.
            if (catalog == null || catalog.id <= 0) {
                catalog = new YykVideoCatalog();
                catalog.id = paramCatalogId;
            }
            bundle.putParcelable("catalog", catalog);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (v.equals(btnGotoAll)) {
            videoDialog.show();
        } else if (v.equals(videoContainer)) {
            // Tapping the video area toggles the option panels.
            if (panelHidden) {
                showOptionPanel();
            } else {
                hideOptionPanel();
            }
        } else if (v.equals(btnLock)) {
            toggleLock();
        } else if (v.equals(btnShare) || v.equals(btnTopShare)) {
            shareVideo();
        } else if (v.equals(btnCenterPlay)) {
            // The center button plays without touching shouldPlay.
            playVideo();
        }
    }

    @Override
    public void onBackPressed() {
        // In landscape, back rotates to portrait instead of leaving the activity.
        if (isLandscape()) {
            toggleOrientation();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Waits for a layout in which the detail container is visible with a positive height, hands
     * that height to the list dialog, and then stops listening.
     */
    @Override
    public void onGlobalLayout() {
        if (detailContainer != null && detailContainer.getVisibility() == View.VISIBLE) {
            int h = detailContainer.getMeasuredHeight();
            if (h > 0) {
                Logger2.log(TAG, "dlgH: " + h);
                this.dialogHeight = h;
                if (videoDialog != null) {
                    videoDialog.setWindowHeight(this.dialogHeight);
                }
                unregisterLayoutListener();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger2.log(TAG, "play video error: what: " + what + ", extra: " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Reached after every source change; it sets the seek range, resolves the resume position and
     * either plays or stays paused.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger2.log(TAG, "video onPrepared ... ");
        videoPrepared = true;
        mp.setScreenOnWhilePlaying(true);
        tvTotalTime.setText(DisplayUtils.formatMinuteSecond(videoView.getDuration()));
        // The bar's range is the duration in ms, so progress values are play positions in ms.
        seekBar.setMax(videoView.getDuration());

        // a position at the end of the video means it was already watched through
        boolean watchDone = currentVideo != null ? VideoHistoryDao.isClose(savedPosition, currentVideo.size) : false;
        // A resume point judged close to the end against the video's size is dropped, and the
        // video starts from 0.
        if (watchDone) {
            Logger2.log(TAG, "the last watch is done ... " +
                    "due some reason we can't find next video, so reset it ... ");
            savedPosition = 0;
        }

        if (savedPosition > 0) {
            videoView.seekTo(savedPosition);
            Logger2.log(TAG, "seek video to: " + savedPosition);
        }
        // shouldPlay false holds this one prepare paused and re-arms autoplay for later prepares.
        if (shouldPlay) {
            playVideo();
        } else {
            shouldPlay = true;
            if (savedPosition >= 0) {
                seekBar.setProgress(savedPosition);
            }
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Marks the finished video as fully watched and advances to the next catalog entry if there is
     * one, otherwise shows the center play button.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger2.log(TAG, "video onCompletion ... ");
        isVideoPlaying = false;
        dismissVolumeDialog();
        resetPlaybackUi();

        if (currentVideo != null) {
            Logger2.log(TAG, "YykVideoPlayActivity play done, save play pos ... ");
            // Clearing these keeps startPlayback from overwriting the full-watch record with a
            // position when the next video starts.
            keepPrevious = false;
            previousVideo = null;
            // The size value is stored as the position, the same measure isClose compares against.
            saveWatchHistory(currentVideo, currentVideo.size);
        }

        // play the next video of the catalog if there is one
        if (hasNextVideo(currentVideo)) {
            // index + 1 is in range because hasNextVideo just confirmed the video is not last.
            int index = indexOfVideo(currentVideo.id);
            final YykVideoItem nextVideo = videos.get(index + 1);
            UiUtil.showToast(this, String.format(getString(R.string.video_auto_play), nextVideo.name));
            playNextVideo();
        } else {
            btnCenterPlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger2.log(TAG, "YykVideoPlayActivity: onStartTrackingTouch: ");
    }

    /**
     * Seeks only when the finger lifts, to the last user-dragged value; savedPosition follows so
     * history and a later re-prepare use it.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger2.log(TAG, "YykVideoPlayActivity: onStopTrackingTouch: position: " +seekPosition );
        if (videoPrepared) {
            Logger2.log(TAG, "YykVideoPlayActivity: seek to: " + seekPosition + "/" + videoView.getDuration());
            savedPosition = seekPosition;
            videoView.seekTo(seekPosition);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (videoPrepared) {
            // Only user drags are captured; progressUpdater's setProgress calls arrive with
            // fromUser false.
            if (fromUser) {
                seekPosition = progress;
            }
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Out animations hide their bar once they end; in animations make the bar visible before they
     * start.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation.equals(bottomOutAnim)) {
            bottomBar.setVisibility(View.GONE);
        } else if (animation.equals(titleOutAnim)) {
            topBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /** show top/bottom option panel */
    private void showOptionPanel() {
        // No-op if the panels already show; otherwise shows the bars and restarts the auto-hide
        // timer.
        if (panelHidden) {
            Logger2.log(TAG, "YykVideoPlay: popOptionPanel ... ");
            panelHidden = false;

            // Locked in landscape: only the lock button returns, so the user can unlock while the
            // bars stay hidden.
            boolean bMobile = isLandscape() && locked;

            // lock button
            if (isLandscape()) {
                btnLock.setVisibility(View.VISIBLE);
            }

            if (!bMobile) {
                // In portrait the top bar is left alone and only the bottom bar slides.
                if (isLandscape()) {
                    topBar.clearAnimation();
                    topBar.startAnimation( titleInAnim );
                    topBar.setVisibility(View.VISIBLE);
                }
                bottomBar.clearAnimation();
                bottomBar.startAnimation( bottomInAnim );
                bottomBar.setVisibility(View.VISIBLE);
            }

            scheduleAutoHide();
        }
    }

    /**
     * Hides the bars with the out animations, or only the lock button while locked in landscape,
     * and drops any pending hide message.
     */
    private void hideOptionPanel() {
        if (!panelHidden) {
            Logger2.log(TAG, "YykVideoPlay: hideOptionPanel ... ");
            panelHidden = true;

            boolean bMobile = isLandscape() && locked;

            // lock button
            btnLock.setVisibility(View.GONE);

            if (!bMobile) {
                if (isLandscape()) {
                    topBar.clearAnimation();
                    topBar.startAnimation( titleOutAnim );
                    btnLock.setVisibility(View.GONE);
                }
                bottomBar.clearAnimation();
                bottomBar.startAnimation( bottomOutAnim );
            }

            if (mainHandler != null) {
                mainHandler.removeMessages(MSG_HIDE_OPTION_PANEL);
            }
        }
    }

    /**
     * Replaces any pending hide with a new one: 5500 ms on the first call, 3500 ms afterwards;
     * does nothing before the handlers exist.
     */
    private void scheduleAutoHide() {
        if (mainHandler != null) {
            Logger2.log(TAG, "YykVideoPlay: setup auto hide ... ");
            mainHandler.removeMessages(MSG_HIDE_OPTION_PANEL);
            int duration = AUTO_HIDE_DELAY;
            if (firstPanelShow) {
                firstPanelShow = false;
                duration = AUTO_HIDE_DELAY + FIRST_SHOW_EXTRA_DELAY;
            }
            mainHandler.sendEmptyMessageDelayed(MSG_HIDE_OPTION_PANEL, duration);
        }
    }

    /**
     * Locking hides the bars at once and unlocking shows them; either way the hide message is
     * re-sent after 3500 ms, and when it fires hideOptionPanel also hides the lock button.
     */
    private void toggleLock() {
        if (locked) {
            btnLock.setImageResource(R.drawable.yyk_ic_bar_unlock);
            if (isLandscape()) {
                topBar.clearAnimation();
                topBar.setVisibility(View.VISIBLE);
            }
            bottomBar.clearAnimation();
            bottomBar.setVisibility(View.VISIBLE);
            if (mainHandler != null) {
                Logger2.log(TAG, "YykVideoPlay: setup auto hide ... ");
                mainHandler.removeMessages(MSG_HIDE_OPTION_PANEL);
                mainHandler.sendEmptyMessageDelayed(MSG_HIDE_OPTION_PANEL, AUTO_HIDE_DELAY);
            }
        } else {
            btnLock.setImageResource(R.drawable.yyk_ic_bar_locked);
            if (isLandscape()) {
                topBar.clearAnimation();
                topBar.setVisibility(View.GONE);
            }
            bottomBar.clearAnimation();
            bottomBar.setVisibility(View.GONE);
            if (mainHandler != null) {
                Logger2.log(TAG, "YykVideoPlay: setup auto hide ... ");
                mainHandler.removeMessages(MSG_HIDE_OPTION_PANEL);
                mainHandler.sendEmptyMessageDelayed(MSG_HIDE_OPTION_PANEL, AUTO_HIDE_DELAY);
            }
        }
        // The flag flips after the branches, which test the state before the toggle.
        locked = !locked;
    }

    /**
     * Play the video
     */
    private void playVideo() {
        btnCenterPlay.setVisibility(View.GONE);
        // A tap while the mobile prompt is pending counts as consent; startPlayback then passes
        // because mobileHintShown is already set.
        if (waitingMobileConfirm) {
            if (currentVideo != null) {
                Logger2.log(TAG, "YykVideoPlay: pending play video for mobile network: " + currentVideo.uri + ", start by user ... ");
            }
            waitingMobileConfirm = false;
            startPlayback(currentVideo);
        } else {
            if (videoPrepared) {
                Logger2.log(TAG, "YykVideoPlayActivity: playVideo ... ");
                isVideoPlaying = true;
                btnPlayPause.setBackgroundResource(R.drawable.yyk_ic_video_pause);
                // Posted through mainHandler, but the checker reposts itself on progressHandler,
                // so pauseVideo's cleanup of progressHandler stops it.
                mainHandler.postDelayed(bufferingChecker, 0);
                if (!videoView.isPlaying()) {
                    videoView.start();
                    setVolumeDialogEnabled(true);
                }
                try {
                    // The thread posts a progress update every 100 ms until isVideoPlaying turns
                    // false.
                    new PlayProgressThread().start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops playback and progress tracking; it also runs during unprepared loading if the flag
     * says playing.
     */
    private void pauseVideo() {
        if (videoPrepared || isVideoPlaying) {
            Logger2.log(TAG, "YykVideoPlayActivity: pauseVideo ... ");
            // Clearing the flag ends the PlayProgressThread loop.
            isVideoPlaying = false;
            btnPlayPause.setBackgroundResource(R.drawable.yyk_ic_video_play);
            if (videoView.isPlaying()) {
                videoView.pause();

                // The center play button is only offered in landscape.
                if (isLandscape()) {
                    btnCenterPlay.setVisibility(View.VISIBLE);
                }
            }
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Switches to another video of the loaded catalog: the list and catalog stay, and only the
     * source changes.
     */
    private void swapVideoInCatalog(YykVideoItem item) {
        if (currentVideo == null || !currentVideo.isSame(item)) {
            Logger2.log(TAG, "YykVideoPlay: swapVideoInCatalog: " + item.id + ", " + item.name);
            pauseVideo();
            shouldPlay = true;

            // keep the current as the previous.
            if (keepPrevious) {
                // previousVideo is written to history by startPlayback if the old video was
                // prepared.
                previousVideo = currentVideo;
            } else {
                keepPrevious = true;
            }
            currentVideo = item;
            prepareLocalSource(currentVideo);
            startPlayback(currentVideo);
            // Suggestions are only requested while the list is empty, so this usually does nothing
            // after the first load.
            loadSuggestions();
        }
    }

    /**
     * Switches to a video known only by id, which may belong to another catalog, so video, catalog
     * and list are all dropped and reloaded through loadVideoById.
     */
    private void swapVideoById(int videoId) {
        if (currentVideo == null || currentVideo.id != videoId) {
            Logger2.log(TAG, "YykVideoPlay: swapVideo: " + videoId);
            pauseVideo();
            videoView.setVideoURI(null);
            shouldPlay = true;
            if (keepPrevious && currentVideo != null && videoPrepared) {
                // Saved now rather than in startPlayback, because buildWatchRecord needs the
                // catalog that is about to be cleared.
                saveWatchHistory(currentVideo, savedPosition);
            }

            this.videoInfoReady = false;
            this.catalogReady = false;
            this.videoPrepared = false;

            // keep the current as the previous.
            if (keepPrevious) {
                previousVideo = currentVideo;
            } else {
                keepPrevious = true;
            }

            paramVideoId = videoId;
            // With no catalog id the catalog is later taken from the loaded video's catalogId.
            paramCatalogId = 0;
            currentVideo = null;
            catalog = null;
            videos.clear();
            if (videoAdapter != null) {
                videoAdapter.notifyDataSetChanged();
            }
            if (videoDialog != null) {
                videoDialog.refreshTotal();
            }
            if (detailContainer != null) {
                detailContainer.setVisibility(View.GONE);
            }
            detailLoading.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
            catalogFailed = false;
            loadPlaybackData();
        }
    }

    /**
     * Zeroes every stored position as well as the controls; callers that resume set savedPosition
     * again afterwards.
     */
    private void resetPlaybackUi() {
        lastPosition = 0;
        savedPosition = 0;
        seekPosition = 0;
        btnPlayPause.setBackgroundResource(R.drawable.yyk_ic_video_play);
        tvCurrentTime.setText("00.00");
        seekBar.setProgress(0);
    }

    private void toggleDetailExpand() {
        if (descExpanded) {
            // Two lines when collapsed; 99 lines serves as an effectively unlimited height when
            // expanded.
            tvDetail.setMaxLines(2);
            btnDetailExpand.setImageResource(R.drawable.union_arrow_down);
        } else {
            tvDetail.setMaxLines(99);
            btnDetailExpand.setImageResource(R.drawable.union_arrow_up);
        }
        descExpanded = !descExpanded;
    }

    /**
     * Sets a new source for the video and updates the selection in the list and dialog; it stops
     * early for null or while the mobile prompt is shown.
     */
    private void startPlayback(final YykVideoItem video) {
        if (video != null && !checkMobileNetwork()) {
            // The previous video's history is written before resetPlaybackUi zeroes savedPosition,
            // so this order must hold.
            if (previousVideo != null && videoPrepared) {
                saveWatchHistory(previousVideo, savedPosition);
            }
            videoPrepared = false;
            loadingView.setVisibility(View.VISIBLE);
            tvTotalTime.setText("00.00");
            seekBar.setMax(0);
            resetPlaybackUi();
            // A history position is consumed once and zeroed, so a later restart of the same item
            // begins at 0.
            if (video.mLastWatch > 0) {
                Logger2.log(TAG, "YykVideoPlay: get a history position: " + video.mLastWatch);
                savedPosition = video.mLastWatch;
                video.mLastWatch = 0;
            }
            if (TextUtils.isEmpty(video.mLocalPath)) {
                Logger2.log(TAG, "YykVideoPlayActivity: set video resource: " + video.uri);
                videoView.setVideoURI(Uri.parse(HostRewriter.rewrite(video.uri)));
                if (NetworkUtils.isMobileNetwork(this)) {
                    UiUtil.showShortToast(this, R.string.video_mobile_network_toast_hint);
                }
            } else {
                Logger2.log(TAG, "YykVideoPlayActivity: set video resource: " + video.mLocalPath);
                videoView.setVideoPath(video.mLocalPath);
            }

            // Reported to the server on every start, including restarts of the same video.
            reportVideoPlay(video);
            
            // Null checks are needed because detail views exist only after inflation.
            if (tvVideoTitle != null) {
                tvVideoTitle.setText(video.name);
            }
            if (videoAdapter != null) {
                videoAdapter.selectItem(video);
            }
            if (videoDialog != null) {
                videoDialog.selectItem(video);
            }
        }
    }

    /**
     * Looks the download state up only while it is -1, so an item is queried once; status 4, the
     * value the receiver gives finished downloads, also fills the local path.
     */
    private void prepareLocalSource(YykVideoItem item) {
        if (item != null && -1 == item.mDownloadStatus) {
            item.mDownloadStatus = ResourceDownloader.getDownloadState(item.uri);
            if (4 == item.mDownloadStatus) {
                item.mLocalPath = ResourceDownloader.getMediaPath(item.uri);
            }
        }
    }

    /**
     * Reacts to two statuses only: finished downloads switch the playing video to its local file,
     * and finished deletions switch it back to its remote URI.
     */
    private void onDownloadStatusChanged(final String mediaId, int downloadStatus) {
        if (4 == downloadStatus) {
            // Items outside the loaded list are not found and the event is dropped.
            YykVideoItem item = findVideoByUri(mediaId);
            if (item != null) {
                int orign = item.mDownloadStatus;
                item.mDownloadStatus = downloadStatus;
                item.mLocalPath = ResourceDownloader.getMediaPath(mediaId);

                // change to local source.
                if (item.isSame(currentVideo)
                        && !TextUtils.isEmpty(item.mLocalPath)
                        && orign != item.mDownloadStatus) {
                    Logger2.log(TAG, "yykVideoPlay: video:" + item.name + " now playing is download complete " +
                            "swap to local source: " + item.mLocalPath);
                    videoPrepared = false;
                    loadingView.setVisibility(View.VISIBLE);
                    videoView.setVideoPath(item.mLocalPath);
                }
            }
        } else if (1 == downloadStatus) {
            YykVideoItem item = findVideoByUri(mediaId);
            if (item != null) {
                int orign = item.mDownloadStatus;
                item.mDownloadStatus = downloadStatus;
                item.mLocalPath = null;

                // change to online source.
                if (item.isSame(currentVideo)
                        && orign != item.mDownloadStatus) {
                    Logger2.log(TAG, "yykVideoPlay: video:" + item.name + " now playing is delete download " +
                            "swap to online source: " + item.uri);
                    videoPrepared = false;
                    loadingView.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(Uri.parse(HostRewriter.rewrite(item.uri)));
                }
            }
        }
    }

    /**
     * Decides the starting video and position from watch history. It returns true when a dialog
     * was shown, and the dialog buttons then start playback instead of prepareAndPlay.
     */
    private boolean checkHistory() {
        boolean consumed = false;
        if (!historyChecked && this.currentVideo != null) {
            historyChecked = true;
            int catalogId = currentVideo.catalogId;
            if (catalogId <= 0 && catalog != null) {
                catalogId = catalog.id;
            }
            // Only a plain catalog opening looks up the catalog's last watched video; explicit
            // targets use their own mLastWatch.
            if (!fromHistory && !hasVideoTarget) {
                // The catalog id comes from the video and falls back to the loaded catalog.
                VideoHistoryEntry entry = VideoHistoryDao.findByCatalogId(this, catalogId);
                if (entry != null) {
                    Logger2.log(TAG, "YykVideoPlay: get catalog history video: " + entry.name + ", position: " + entry.lastWatch);
                    // The entry is matched by URL against the loaded list; a record for a video no
                    // longer listed is ignored.
                    historyVideo = findVideoByUri(entry.url);
                    if (historyVideo != null) {
                        historyVideo.mLastWatch = entry.lastWatch;

                        final CommonAlertDialog dialog = new CommonAlertDialog(this);
                        dialog.setOkTextRes(R.string.ok);
                        dialog.setCancelTextRes(R.string.cancel);
                        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                ignoreHistory();
                            }
                        });
                        dialog.setCancelClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ignoreHistory();
                                dialog.dismiss();
                            }
                        });
                        consumed = true;
                        // Watched to the end with a next video available: the dialog offers to
                        // continue with the next one.
                        if (isWatchedDone(historyVideo)) {
                            dialog.setTitle(String.format(getString(R.string.video_history_done_hint), historyVideo.name));
                            dialog.setOkClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (historyVideo != null) {
                                        Logger2.log(TAG, "YykVideoPlay: catalog video: " + historyVideo.name + " is watch done, play next video ... ");
                                        currentVideo = historyVideo;
                                        previousVideo = null;
                                        keepPrevious = false;
                                        playNextVideo();
                                    }
                                }
                            });
                            dialog.show();
                        } else if (VideoHistoryDao.isOverThreshold(historyVideo.mLastWatch) || !currentVideo.isSame(historyVideo)) { // not just begin play
                            dialog.setTitle(String.format(getString(R.string.video_history_continue_hint), historyVideo.name));
                            dialog.setOkClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (historyVideo != null) {
                                        // A position close to the end is reset to 0 before
                                        // starting.
                                        if (VideoHistoryDao.isClose(historyVideo.mLastWatch, historyVideo.size)) {
                                            Logger2.log(TAG, "YykVideoPlay: get history watch done: " + currentVideo.name + ", we reset to begin ... ");
                                            historyVideo.mLastWatch = 0;
                                        } else {
                                            Logger2.log(TAG, "YykVideoPlay: catalog video: " + historyVideo.name + " we jump to it: " + historyVideo.mLastWatch);
                                        }
                                        currentVideo = historyVideo;
                                        previousVideo = null;
                                        prepareLocalSource(currentVideo);
                                        startPlayback(currentVideo);
                                    }
                                }
                            });
                            dialog.show();
                        } else {
                            Logger2.log(TAG, "YykVideoPlay: catalog history video: " + historyVideo.name + " is just watch begin, not popup hint and jump to it ... ");
                            // Not consumed, so prepareAndPlay starts the reassigned current video.
                            consumed = false;
                            previousVideo = null;
                            currentVideo = historyVideo;
                            currentVideo.mLastWatch = 0;
                        }
                    }
                }
            } else {
                // Explicit video or opened from history: the video's own saved position decides.
                Logger2.log(TAG, "YykVideoPlay: get video history position: " + currentVideo.mLastWatch);
                if (isWatchedDone(currentVideo)) {
                    final CommonAlertDialog dialog = new CommonAlertDialog(this);
                    consumed = true;
                    dialog.setTitle(String.format(getString(R.string.video_history_done_hint), currentVideo.name));
                    dialog.setOkTextRes(R.string.ok);
                    dialog.setCancelTextRes(R.string.cancel);
                    dialog.setOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger2.log(TAG, "YykVideoPlay: history video: " + currentVideo.name + " is watch done, play next video ... ");
                            previousVideo = null;
                            keepPrevious = false;
                            playNextVideo();
                        }
                    });
                    dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            ignoreHistory();
                        }
                    });
                    dialog.setCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ignoreHistory();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // Close to the end with no next video: restart from 0 instead of prompting.
                    if (VideoHistoryDao.isClose(currentVideo.mLastWatch, currentVideo.size)) {
                        Logger2.log(TAG, "YykVideoPlay: from history watch done: " + currentVideo.name + ", we reset to begin ... ");
                        currentVideo.mLastWatch = 0;
                    } else {
                        Logger2.log(TAG, "YykVideoPlay: seek progress to history position: " + currentVideo.mLastWatch);
                    }
                }
            }
        }
        return consumed;
    }

    /**
     * Cancelling any history prompt starts the current video from the beginning.
     */
    private void ignoreHistory() {
        if (currentVideo != null) {
            Logger2.log(TAG, "YykVideoPlay: ignore history by user: ... continue play current video: " + currentVideo.name);
            currentVideo.mLastWatch = 0;
        } else {
            Logger2.log("cancelFromHistoryHint: Can't here !!");
        }

        prepareLocalSource(currentVideo);
        startPlayback(currentVideo);
    }

    /**
     * Requires a next video as well, so the last video of a catalog never counts as done here and
     * is restarted instead.
     */
    private boolean isWatchedDone(YykVideoItem video) {
        return video != null
                && hasNextVideo(video)
                && VideoHistoryDao.isClose(video.mLastWatch, video.size);
    }

    /**
     * Example with five videos: index 3 gives true, index 4 gives false, and -1 for a video not in
     * the list gives false.
     */
    private boolean hasNextVideo(YykVideoItem video) {
        boolean hasNext = false;
        if (video != null) {
            int index = indexOfVideo(video.id);
            if (index >= 0 && index < videos.size() - 1) {
                hasNext = true;
            }
        }
        return hasNext;
    }

    /**
     * Precondition: the current video has a next one, as checked by every caller, otherwise index
     * + 1 is out of range.
     */
    private void playNextVideo() {
        int index = indexOfVideo(currentVideo.id);
        if (keepPrevious) {
            previousVideo = currentVideo;
        } else {
            previousVideo = null;
            keepPrevious = true;
        }
        currentVideo = videos.get(index + 1);
        if (currentVideo != null) {
            Logger2.log(TAG, "YykVideoPlay: play next video: " + currentVideo.id);
        }
        prepareLocalSource(currentVideo);
        startPlayback(currentVideo);
    }

    /**
     * Holds back the first remote playback on a mobile network behind a confirmation dialog. A
     * true result makes startPlayback return early, and the OK button calls startPlayback again.
     */
    private boolean checkMobileNetwork() {
        boolean needWait = false;
        if (!mobileHintShown && currentVideo != null) {
            if (TextUtils.isEmpty(currentVideo.mLocalPath)) {
                if (NetworkUtils.isMobileNetwork(this)) {
                    final CommonAlertDialog dialog = new CommonAlertDialog(this);
                    dialog.setTitle(String.format(getString(R.string.video_mobile_network_hint)));
                    dialog.setOkTextRes(R.string.ok);
                    dialog.setCancelTextRes(R.string.cancel);
                    dialog.setOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger2.log(TAG, "YykVideoPlay: play online video: " + currentVideo.uri + " user still play ... ");
                            waitingMobileConfirm = false;
                            startPlayback(currentVideo);
                        }
                    });
                    // Cancelling leaves waitingMobileConfirm set, so a later play tap starts the
                    // video through playVideo.
                    dialog.setCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logger2.log(TAG, "YykVideoPlay: play online video: " + currentVideo.uri + " pause it ... ");
                            showOptionPanel();
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Logger2.log(TAG, "YykVideoPlay: play online video: " + currentVideo.uri + " pause it ... ");
                            showOptionPanel();
                        }
                    });
                    Logger2.log(TAG, "YykVideoPlay: play online video: " + currentVideo.uri + " hint it ... ");
                    needWait = true;
                    showMobilePending();
                    dialog.show();
                    // Set after showing, so this prompt never appears twice.
                    mobileHintShown = true;
                }
            }
        }
        return needWait;
    }

    /**
     * Puts the UI in a waiting state for the prompt: nothing is loading, so the spinner is hidden
     * while the item is still shown as selected.
     */
    private void showMobilePending() {
        waitingMobileConfirm = true;
        videoPrepared = false;
        loadingView.setVisibility(View.GONE);
        tvTotalTime.setText("00.00");
        seekBar.setMax(0);
        resetPlaybackUi();

        if (currentVideo != null) {
            if (tvVideoTitle != null) {
                tvVideoTitle.setText(currentVideo.name);
            }
            if (videoAdapter != null) {
                videoAdapter.selectItem(currentVideo);
            }
            if (videoDialog != null) {
                videoDialog.selectItem(currentVideo);
            }
        }
    }

    /**
     * Linear search of the loaded list returning the first URL match, or null.
     */
    private YykVideoItem findVideoByUri(String uri) {
        YykVideoItem result = null;
        for (YykVideoItem item : videos) {
            if (TextUtils.equals(item.uri, uri)) {
                result = item;
                break;
            }
        }
        return result;
    }

    /**
     * Linear search by id; -1 when absent.
     */
    private int indexOfVideo(int videoId) {
        int index = -1;
        for (int i = 0; i < videos.size(); i++) {
            if (videoId == videos.get(i).id) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Drives loading: each branch that issues a request returns, and the request's success
     * callback re-enters here. For example, with only param_catalog_id 7 the catalog is loaded,
     * the next pass picks its first video, and the pass after that binds the catalog and reaches
     * prepareAndPlay.
     */
    private void loadPlaybackData() {
        if (currentVideo == null) {
            if (paramVideoId > 0) {
                Logger2.log(TAG, "YykVideoPlayActivity: video null -->(video id) get video info ... ");
                loadVideoById(paramVideoId);
                return;
            } else if (catalog != null) {
                Logger2.log(TAG, "YykVideoPlayActivity: video null -->(catalog) get choose video from catalog ... ");
                playFirstCatalogVideo();
                return;
            } else if (paramCatalogId > 0) {
                Logger2.log(TAG, "YykVideoPlayActivity: video null -->(catalog id) get catalog info ... ");
                loadCatalog(paramCatalogId);
                return;
            }
        } else if (!videoInfoReady) {
            Logger2.log(TAG, "YykVideoPlayActivity: video info prepared --> pending play for check history ... ");
        }
        // catalogFailed lets a failed catalog load fall through to playback without the list.
        if (catalog == null && !catalogFailed) {
            if (paramCatalogId > 0) {
                Logger2.log(TAG, "YykVideoPlayActivity: catalog null -->(catalog id) get catalog info ... ");
                loadCatalog(paramCatalogId);
                return;
            } else if (currentVideo != null && currentVideo.catalogId > 0) {
                Logger2.log(TAG, "YykVideoPlayActivity: catalog null -->(video) get catalog info ... ");
                loadCatalog(currentVideo.catalogId);
                return;
            } else if (paramVideoId > 0 && (currentVideo == null || currentVideo.id != paramVideoId)) {
                Logger2.log(TAG, "YykVideoPlayActivity: catalog null -->(video id) get catalog info ... ");
                loadVideoById(paramVideoId);
                return;
            }
        } else if (!catalogReady) {
            if (detailInflated) {
                Logger2.log(TAG, "YykVideoPlayActivity: catalog info prepared --> config catalog ui ... ");
                bindCatalogUi();
            } else {
                videos.clear();
                if (catalog != null && catalog.videos != null) {
                    videos.addAll(catalog.videos);
                }
                Logger2.log(TAG, "YykVideoPlayActivity: catalog info prepared --> detail ui not inflate delay it ... ");
            }
            catalogReady = true;
        }
        prepareAndPlay();
    }

    /**
     * Fills the detail panel from the catalog, refreshes the shared list and selects the current
     * video; it does nothing until the panel is inflated.
     */
    private void bindCatalogUi() {
        if (detailInflated) {
            if (currentVideo != null) {
                tvVideoTitle.setText(currentVideo.name);
            }
            if (catalog != null) {
                detailContainer.setVisibility(isLandscape() ? View.GONE : View.VISIBLE);
                detailContainer.scrollTo(0, 0);
                tvCatalog.setText(String.format(getString(R.string.video_catalog_name), catalog.name));
                tvDetail.setText(catalog.description);
                // The description is first laid out without a limit so detailLineChecker sees its
                // full line count after the post.
                tvDetail.setMaxLines(99);
                tvDetail.post(detailLineChecker);
                videos.clear();
                if (catalog.videos != null) {
                    videos.addAll(catalog.videos);
                }
                videoAdapter.notifyDataSetChanged();
                videoDialog.refreshTotal();

                videoAdapter.selectItem(currentVideo);
                videoDialog.selectItem(currentVideo);
            } else {
                detailContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the catalog's first video as current and re-enters loading; an empty catalog leaves
     * nothing further to do.
     */
    private void playFirstCatalogVideo() {
        if (catalog.getVideoListSize() > 0) {
            currentVideo = catalog.videos.get(0);
            loadPlaybackData();
        }
    }

    /** shows the expand button only when the description is longer than two lines */
    final Runnable detailLineChecker = new Runnable() {
        @Override
        public void run() {
            int lines = tvDetail.getLineCount();
            // A count of 0, before layout, falls to the else branch and shows the button.
            if (tvDetail.getLineCount() <= 2 && lines > 0) {
                btnDetailExpand.setVisibility(View.INVISIBLE);
            } else {
                if (descExpanded) {
                    tvDetail.setMaxLines(99);
                } else {
                    tvDetail.setMaxLines(2);
                }
                btnDetailExpand.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Ends a load pass: hides the detail spinner once a catalog exists and, once per target, runs
     * the history check and starts playback.
     */
    private void prepareAndPlay() {
        if (catalog != null) {
            detailLoading.setVisibility(View.GONE);
        }
        if (!videoInfoReady) {
            Logger2.log(TAG, "YykVideoPlayActivity: video info and catalog info prepared --> " +
                    "check history and ready to play ... ");
            boolean consumed = checkHistory();
            if (!consumed) {
                prepareLocalSource(currentVideo);
                startPlayback(currentVideo);
            } else {
                videoPrepared = false;
                loadingView.setVisibility(View.VISIBLE);
                tvTotalTime.setText("00.00");
                seekBar.setMax(0);
                resetPlaybackUi();
            }
            if (detailInflated) {
                loadSuggestions();
            }
            videoInfoReady = true;
        }
    }

    /**
     * Opens the share dialog for the current video; it needs a network and a catalog id from the
     * video or the loaded catalog.
     */
    private void shareVideo() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            UiUtil.showShortToast(this, R.string.network_not_connect);
            return;
        } else if (currentVideo == null) {
            UiUtil.showShortToast(this, R.string.video_share_failed);
            return;
        }
        int catalogId = currentVideo.catalogId;
        if (catalogId <= 0 && catalog != null) {
            catalogId = catalog.id;
        }
        if (catalogId <= 0) {
            UiUtil.showShortToast(this, R.string.video_share_failed);
            return;
        }

        // Values are captured now, so switching videos while the dialog is open does not change
        // what is shared.
        final int videoId = currentVideo.id;
        final int finCatalogId = catalogId;
        final String cover = currentVideo.cover;
        final String videoName = currentVideo.name;

        ShareDialog dialog = new ShareDialog(this);
        dialog.setListener(new ShareDialog.ShareListener() {
            @Override
            public void onShare(ShareManager.ShareType type) {
                if (shareHelper == null) {
                    shareHelper = new ShareManager(YykVideoPlayActivity.this);
                }
                String appName = getString(R.string.app_name);
                String title = String.format(getString(R.string.video_share_title), appName, videoName);
                String content = getString(R.string.video_share_content);
                String url = buildShareUrl(videoId, finCatalogId);

                if (type == ShareManager.ShareType.WEIXIN_CIRCLE) {
                    shareHelper.shareText(type, title, content, cover, url);
                } else if (type == ShareManager.ShareType.WEIXIN) {
                    shareHelper.shareText(type, title, content, cover, url);
                } else if (type == ShareManager.ShareType.SINA) {
                    // For this type the link is also appended to the text body.
                    content = content + url;
                    shareHelper.shareText(type, title, content, cover, url);
                } else if (type == ShareManager.ShareType.QZONE) {
                    shareHelper.shareText(type, title, content, cover, url);
                } else if (type == ShareManager.ShareType.QQ) {
                    shareHelper.shareText(type, title, content, cover, url);
                }
            }
        });
        dialog.show();
    }

    /**
     * Adds the category flag, video id and catalog id as query parameters to the fixed share page
     * address.
     */
    private String buildShareUrl(int videoId, int catalogId) {
        String url = "http://share.example/video.html";
        url = UrlUtil.setUrlParam(url, "getCategoryInfo", "1");
        url = UrlUtil.setUrlParam(url, "videoId", String.valueOf(videoId));
        url = UrlUtil.setUrlParam(url, "categoryId", String.valueOf(catalogId));
        return url;
    }

    /**
     * Replaces any pending video request, shows an empty loading state and fetches the video; a
     * result with a positive id re-enters loadPlaybackData.
     */
    private void loadVideoById(int videoId) {
        DisplayUtils.cancelRequest(videoRequest);
        loadingView.setVisibility(View.VISIBLE);
        tvTotalTime.setText("00.00");
        seekBar.setMax(0);
        resetPlaybackUi();
        videoRequest = new YykVideoVideoDetailRequest(
                videoId,
                new Response.Listener<BaseJsonResp>() {
                    @Override
                    public void onResponse(BaseJsonResp result) {
                        if (result.isRetOk()) {
                            currentVideo = result.getData(YykVideoItem.class);
                            if (currentVideo != null && currentVideo.id > 0) {
                                loadPlaybackData();
                            } else {
                                currentVideo = null;
                                onVideoInfoFailed();
                            }
                        } else {
                            Logger2.log(TAG, "getVideoInfo error: " + result.message);
                            onVideoInfoFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.log(TAG, "getVideoInfo error: ", error);
                onVideoInfoFailed();
            }
        });
        VolleyQueues.getDiskQueue(getApplicationContext()).add(videoRequest);
    }

    /**
     * Hides the player spinner; the detail spinner is also hidden when no catalog will arrive to
     * replace it.
     */
    private void onVideoInfoFailed() {
        UiUtil.showShortToast(this, R.string.load_video_error);
        loadingView.setVisibility(View.GONE);
        if (catalog == null) {
            detailLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any pending catalog request and shows the detail spinner until the response;
     * success re-enters loadPlaybackData.
     */
    private void loadCatalog(int catalogId) {
        DisplayUtils.cancelRequest(catalogRequest);
        if (detailContainer != null) {
            detailContainer.setVisibility(View.GONE);
        }
        detailLoading.setVisibility(View.VISIBLE);
        catalogRequest = new YykVideoCatalogDetailRequest(
                catalogId,
                new Response.Listener<BaseJsonResp>() {
                    @Override
                    public void onResponse(BaseJsonResp result) {
                        if (result.isRetOk()) {
                            catalog = YykVideoCatalogDetailRequest.getVideoCatalogDetail(result);
                            if (catalog != null && catalog.id > 0) {
                                loadPlaybackData();
                            } else {
                                onCatalogFailed();
                            }
                        } else {
                            Logger2.log(TAG, "getCatalogInfo error: " + result.message);
                            onCatalogFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.log(TAG, "getCatalogInfo error: ", error);
                onCatalogFailed();
            }
        });
        VolleyQueues.getDiskQueue(getApplicationContext()).add(catalogRequest);
    }

    private void onCatalogFailed() {
        UiUtil.showShortToast(this, R.string.network_not_connect);
        detailLoading.setVisibility(View.GONE);
        // Without this flag the re-entry below would request the catalog again.
        catalogFailed = true;
        loadPlaybackData();
    }

    /**
     * Requests suggestions once while the list is empty and both a grade and a current video are
     * known.
     */
    private void loadSuggestions() {
        if (suggests.isEmpty() && gradeId > 0 && currentVideo != null) {
            Logger2.log(TAG, "YykVideoPlayActivity: postGetSuggestList ... ");

            suggestRequest = new YykVideoSuggestRequest(gradeId, currentVideo.id, new Response.Listener<BaseJsonResp>() {
                @Override
                public void onResponse(BaseJsonResp result) {
                    if (result.isRetOk()) {
                        ArrayList<YykVideoSuggest> newVideos = result.getDataList(YykVideoSuggest.class);
                        suggests.clear();
                        suggests.addAll(newVideos);
                        // The response list is emptied only after its items were copied into the
                        // shared list.
                        newVideos.clear();
                    } else {
                        Logger2.log(TAG, "getCatalogInfo error: " + result.message);
                    }
                    // Runs on success and on error so the section is shown or hidden to match the
                    // list.
                    refreshSuggestVisibility();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger2.log(TAG, "getCatalogInfo error: ", error);
                    refreshSuggestVisibility();
                }
            });

            VolleyQueues.getDiskQueue(getApplicationContext()).add(suggestRequest);
        }
    }

    private void refreshSuggestVisibility() {
        if (detailInflated) {
            if (!suggests.isEmpty()) {
                suggestLabel.setVisibility(View.VISIBLE);
                suggestDivider.setVisibility(View.VISIBLE);
                listSuggest.setVisibility(View.VISIBLE);
                suggestAdapter.notifyDataSetChanged();
                adjustSuggestHeight();
            } else {
                suggestLabel.setVisibility(View.GONE);
                suggestDivider.setVisibility(View.GONE);
                listSuggest.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fire-and-forget report with no listeners; the field keeps only the latest request for
     * cancellation.
     */
    private void reportVideoPlay(YykVideoItem video) {
        if (video != null) {
            Logger2.log(TAG, "YykVideoPlay: report video play to server: " + video.id);
            reportRequest = new YykReportVideoPlayRequest(video.id, null, null);
            VolleyQueues.getDiskQueue(getApplicationContext()).add(reportRequest);
        }
    }

    /**
     * Sizes the suggestion list to show every row inside the scroll view: item height times count,
     * so 4 items take four row heights.
     */
    private void adjustSuggestHeight() {
        int height = getResources().getDimensionPixelSize(R.dimen.yyk_video_play_suggest_list_item_h);
        height = height * suggests.size();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) listSuggest.getLayoutParams();
        if (lp != null) {
            lp.height = height;
            listSuggest.setLayoutParams(lp);
        }
    }

    /**
     * Builds the watch history record of a video in the current catalog.
     */
    private VideoHistoryEntry buildWatchRecord(YykVideoItem video, int position) {
        VideoHistoryEntry entry = null;
        // Returns null without a loaded catalog, so no history is saved while the catalog is
        // unknown.
        if (catalog != null && video != null) {
            entry = new VideoHistoryEntry();
            entry.videoId = video.id;
            entry.catalogId = catalog.id;
            entry.catalogName = catalog.name;
            entry.catalogCover = catalog.cover;
            entry.catalogDesc = catalog.description;
            entry.name = video.name;
            entry.title = video.title;
            entry.cover = video.cover;
            entry.url = video.uri;
            entry.source = video.source;
            entry.size = video.size;
            entry.sequence = video.sequence;
            entry.lastWatch = position;
            entry.recordTime = System.currentTimeMillis();
        }
        return entry;
    }

    /**
     * Saves nothing when the screen was opened from the history list; otherwise hands the record
     * to AsyncVideoCatalog.
     */
    private void saveWatchHistory(final YykVideoItem video, final int position) {
        if (fromHistory) {
            Logger2.log(TAG, "YykVideoPlay: save history: from history ignore it ...  ");
        } else {
            final VideoHistoryEntry entry = buildWatchRecord(video, position);
            if (entry != null) {
                Logger2.log(TAG, "YykVideoPlay: save history: " + video.name + ", id: " + video.id + ", position: " + position);
                AsyncVideoCatalog.getInstance().fetchVideoCheck(30052,
                        YykVideoPlayActivity.this, entry, null);
            }
        }
    }

    /**
     * Turns each download broadcast into a media URL and a status number for
     * onDownloadStatusChanged. Start and step keep the default 2, and delete start carries no URL.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String mediaId = null;
            int downloadStatus = 2;
            if (action.equals("com.kk.union.action.broadcast_download_media_waiting")) {
                mediaId = intent.getStringExtra("param_download_media_url");
                downloadStatus = 7;
            } else if (action.equals("com.kk.union.action.broadcast_download_media_start")) {
                mediaId = intent.getStringExtra("param_download_media_url");
            } else if (action.equals("com.kk.union.action.broadcast_download_media_step")) {
                mediaId = intent.getStringExtra("param_download_media_url");
            } else if (action.equals("com.kk.union.action.broadcast_download_media_paused")) {
                mediaId = intent.getStringExtra("param_download_media_url");
                downloadStatus = 3;
            } else if (action.equals("com.kk.union.action.broadcast_download_media_finished")) {
                mediaId = intent.getStringExtra("param_download_media_url");
                downloadStatus = 4;
            } else if (action.equals("com.kk.union.action.broadcast_delete_start")) {
                downloadStatus = 0;
            } else if (action.equals("com.kk.union.action.broadcast_delete_finished")) {
                mediaId = intent.getStringExtra("param_download_media_url");
                downloadStatus = 1;
            } else {
                downloadStatus = 0;
            }
            onDownloadStatusChanged(mediaId, downloadStatus);
        }
    }

    /** shows the loading view while the playing position does not move */
    final Runnable bufferingChecker = new Runnable() {
        @Override
        public void run() {
            int position = videoView.getCurrentPosition();
            boolean loading = lastPosition == position && videoView.isPlaying();
            if (loading) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
            }
            lastPosition = position;
            progressHandler.postDelayed(bufferingChecker, 500);
        }
    };

    /**
     * Runs on the main looper for each post from PlayProgressThread, updating the time text and
     * seek bar.
     */
    final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                int position = videoView.getCurrentPosition();
                tvCurrentTime.setText(DisplayUtils.formatMinuteSecond(position));
                seekBar.setProgress(position);
                // A 0 reading is ignored so a read right after a source change does not wipe the
                // resume point.
                if (position != 0) {
                    savedPosition = position;
                }
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts a progress update every 100 ms while isVideoPlaying holds; pauseVideo and onCompletion
     * end the loop by clearing the flag.
     */
    class PlayProgressThread extends Thread {
        @Override
        public void run() {
            while (isVideoPlaying) {
                progressHandler.post(progressUpdater);
                SystemClock.sleep(100);
            }
        }
    }
}
