/*
 * Shows a textbook's pages in a swipeable pager, one AnchorImageView per page, and plays the audio
 * of sentences whose anchors are tapped, or plays them one after another in the LIANDU, GENDU and
 * A-B repeat modes. Page lists come from the local book database when the resource is downloaded
 * and from a Volley request otherwise. Sentences for each page are fetched as the adapter builds
 * that page, and are cached by page number. Player progress callbacks then drive highlighting,
 * page turns, repeats and A-B looping, reading and writing the same shared fields as the click and
 * pager callbacks: currentPage, currentSentences, anchorsByGroup, groupIndex, sentenceIndex,
 * currentPid and playMode. stopPlaybackAndReset puts all of that state back to the tap-to-play
 * mode.
 */
package com.kk.union.kkyingyuk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.download.listener.DownloadListener;
import com.kk.download.task.DownloadTask;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.download.AudioDownloader;
import com.kk.union.download.DownloadManager2;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkyingyuk.async.SettingsStore;
import com.kk.union.kkyingyuk.bean.Anchor;
import com.kk.union.kkyingyuk.bean.PageInfo;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.kkyingyuk.bean.Unit;
import com.kk.union.kkyingyuk.bean.request.PageInfoRequestBean;
import com.kk.union.kkyingyuk.bean.request.SentenceRequestBean;
import com.kk.union.kkyingyuk.dao.BookDataManager;
import com.kk.union.kkyingyuk.dao.BookDatabase;
import com.kk.union.kkyingyuk.image.AnchorLoader;
import com.kk.union.kkyingyuk.image.UrlUtils;
import com.kk.union.kkyingyuk.net.PageInfosRequest;
import com.kk.union.kkyingyuk.net.SentenceRequest;
import com.kk.union.kkyingyuk.player.Player;
import com.kk.union.kkyingyuk.player.PlayerFactory;
import com.kk.union.kkyingyuk.view.AnchorHighlightView;
import com.kk.union.kkyingyuk.view.AnchorImageView;
import com.kk.union.kkyingyuk.view.CircleTipView;
import com.kk.union.kkyingyuk.view.ControllViewPager;
import com.kk.union.kkyingyuk.view.DownloadAlertDialog;
import com.kk.union.kkyingyuk.view.PageABReaptTipsView;
import com.kk.union.kkyingyuk.view.ReadSettingView;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.AccountManager;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ScreenKeeper;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CommonAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Serves as its own click, database-result, player and anchor-click listener. Database results
 * reach onResult tagged with the token that each query was given.
 */
public class PageActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback,
        Player.PlayerListener, AnchorImageView.OnAnchorClickListener {

    public static final String EXTRA_DETAIL_INFO = "detail_info";
    public static final String EXTRA_RESOURCE_NAME = "resource_name";
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_UNIT_ID = "unit_id";
    public static final String EXTRA_HAS_BOOK_WORD = "has_book_word";
    private static final boolean ENABLED_BY_DEFAULT = true;
    public static final String EXTRA_START_PAGE = "start_page";

    private static final int MAX_IDLE_MS = 60000;

    // 语音提示框
    private View loadingAudioView;
    // 获取资源时的提示
    private View loadingView;
    // 获取页面失败
    private View loadingFailedView;
    private View noDataView;

    // 中文解释
    private LinearLayout translatePanel;
    /**
     * The page view that the pager last made primary in setPrimaryItem. Highlighting, sentence
     * lookup and anchor grouping all act on this view.
     */
    private AnchorImageView currentAnchorView;
    // 翻译按钮
    private ImageView translateIcon;
    // 连读按钮icon
    private ImageView lianduIcon;
    // 连读文字
    private TextView lianduLabel;
    // 跟读按钮icon
    private ImageView genduIcon;
    // 跟读按钮文字
    private TextView genduLabel;
    // 重复icon
    private ImageView singleRepeatIcon;
    // 高亮的重复按钮文字
    private TextView singleRepeatLabel;
    // AB循环icon
    private ImageView abRepeatIcon;
    // AB循环文字
    private TextView abRepeatLabel;
    // 弹出的气泡
    private PageABReaptTipsView abRepeatTipsView;
    /**
     * Used for the first-time hint bubbles. While it is showing, the pager's touch listener
     * consumes every touch, so the page cannot be swiped away from under it.
     */
    private CircleTipView tipsPopup;
    // 连读、跟读的按钮
    private View playOptionPanel;

    /**
     * The PageInfo at currentPageIndex. It is reassigned by page selection, by setPrimaryItem and
     * by locateSentencePage.
     */
    private PageInfo currentPage;
    // 书的id
    private int bookId;
    // 是否允许翻译
    private boolean translateEnabled;
    // 连读、跟读开启的提示是否已显示
    private boolean audioHintShown;
    private String resourceName;
    /**
     * For a local book, onResult replaces this list with the database result. For an online book,
     * the response pages are appended to it. The adapter's count reads it live.
     */
    private List<PageInfo> pageInfoList;
    // 解释的语音播放完成后间隔readInterval
    private int readInterval;
    // 一句话重复的次数
    private int repeatCount = 1;
    private float playSpeed = 1.0F;
    /**
     * Stops the start and end edge toasts from repeating. It is cleared when a drag begins and set
     * once the pager settles or goes idle.
     */
    private boolean scrollEdgeToastShown;
    // 当前播放的句子
    private SentenceInfo currentSentence;
    /**
     * Position of currentSentence inside its pid's sentence list. It is passed to
     * player.playSegment and indexes playedCounts.
     */
    private int sentenceIndex;
    /**
     * Key into anchorsByGroup. findSentence sets it from currentSentences.indexOfKey(pid), so a
     * pid that is not loaded yields a negative value.
     */
    private int groupIndex;
    /**
     * Unit whose name was last requested for the title. It starts as the opening sentence's
     * parentId.
     */
    private int lastUnitId;
    /**
     * Audio URI last loaded by playCurrentSentence. If a sentence's audioUri differs, the player
     * is released and reloaded. If it matches, only a segment of the loaded audio is played.
     */
    private String currentAudioUri;
    /**
     * Pid of the sentence group now playing. It keys currentSentences in collectSentenceIds and in
     * handleRepeatEnd.
     */
    private int currentPid;
    private List<Unit> unitList;
    // 在ViewPager设置setCurrentItem时，为避免在onPageSelected中也显示当前句子所在页
    private boolean ignoreScroll;
    /**
     * Page index last reached by scrollToSentencePage. The value -1, restored by
     * stopPlaybackAndReset, makes the next call scroll again even if the page is unchanged.
     */
    private int lastPageIndex = -1;
    /**
     * Sequence of the anchor last highlighted during continuous play, so onSentenceProgress does
     * not highlight it again on every progress tick. -1 means none.
     */
    private int lastAnchorSequence;
    private long lastTouchTime;
    /**
     * Set in loadPageInfos. It decides between database and network paths, and whether sentence
     * ids come from anchor.sentenceId or from anchor.sentence.id.
     */
    private boolean isLocalBook;
    private boolean searchTipShown;
    /**
     * Set in onDestroy. playAudio checks it, so a download that finishes late does not build a new
     * player.
     */
    private boolean destroyed;
    private boolean singleRepeatEnabled;
    private boolean hasBookWord;
    private Player player;
    /**
     * The activity's own record of the mode. getPlayMode() asks the player instead, and the code
     * consults both.
     */
    private Player.PlayMode playMode = Player.PlayMode.SIGGLE_DIANDU;
    /**
     * Per-sentence repeat counters for tryRepeatSentence, indexed by sentenceIndex. playAudio
     * reallocates them to the size of the current pid's sentence list.
     */
    private int[] playedCounts;
    // 缓存课文<pageNo, 句子>
    private Map<String, SparseArray<List<SentenceInfo>>> sentenceCache;
    /**
     * Holds at most one Volley request per pageNo, so a page rebuilt while its request is still
     * running does not start another. onDestroy cancels the stored requests.
     */
    private Map<String, SentenceRequest> sentenceRequests;
    private PageInfosRequest pageInfosRequest;
    // 缓存单元名<unitID, name>
    private Map<Integer, String> unitNameCache;
    private ScreenKeeper screenLock;
    /**
     * Created in initPlayer but attached to the pager only once page content is ready: after image
     * preloading for online books, at once for local ones.
     */
    private PagePagerAdapter pageAdapter;
    /**
     * The pager container captured in setPrimaryItem. Its children are the live page views, which
     * get their highlights cleared or their anchors toggled together.
     */
    private ViewGroup pageContainer;
    private View maskLayer;
    // 课本内容
    private SparseArray<List<SentenceInfo>> currentSentences;
    /**
     * Group number to anchors, rebuilt in setPrimaryItem from consecutive runs of the same pid on
     * the primary page.
     */
    private SparseArray<List<Anchor>> anchorsByGroup;
    private int currentPageIndex;
    // 句子跟读的按钮
    private View btnGendu;
    // 句子连读按钮
    private View btnLiandu;
    // 单句重复按钮
    private View btnSingleRepeat;
    private ImageView btnPlay;
    private ImageView btnPause;
    // AB循环按钮
    private View btnAbRepeat;
    // 课文设置
    private View btnSetting;
    // 当前的诗句
    private SentenceInfo detailInfo;
    /**
     * Counts finished image loads in loadPageImages. The adapter is attached when this reaches the
     * number of images requested.
     */
    private int loadedImageCount = 0;
    // 查生词按钮
    private View btnSearchWord;
    // 更换单元按钮
    private View btnChangeUnit;
    /**
     * Registered with the account manager in initListeners and removed in onDestroy.
     */
    private AccountPauseListener playerListener;
    private ScreenOffReceiver screenReceiver;
    // A-B循环的开始、结束句子
    private SentenceInfo abStartSentence;
    private SentenceInfo abEndSentence;
    /**
     * The anchor chosen as point A. setPrimaryItem highlights it again when A's page becomes
     * primary.
     */
    private Anchor abAnchor;
    /**
     * Page index where A was chosen. It is -1 after a reset.
     */
    private int abStartPage;
    private ReadSettingView readSettingView;
    private TextView titleView;
    private int colorMain;
    private int colorGray;
    private TextView chineseTextView;
    private View backView;
    private ControllViewPager pageViewPager;

    /**
     * Message codes for mainHandler. Every pending one is dropped on each click, on each reset and
     * in onDestroy.
     */
    private static final int MSG_PLAY_AB_START = 0x1;
    private static final int MSG_PLAY_CURRENT = 0x2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        detailInfo = (SentenceInfo) intent.getSerializableExtra(EXTRA_DETAIL_INFO);
        resourceName = intent.getStringExtra(EXTRA_RESOURCE_NAME);
        bookId = intent.getIntExtra(EXTRA_BOOK_ID, -1);
        hasBookWord = intent.getBooleanExtra(EXTRA_HAS_BOOK_WORD, false);
        // All three extras are required. Without them the activity finishes before any layout is
        // inflated or any view field is set.
        if (detailInfo == null || bookId == -1 ||
                TextUtils.isEmpty(resourceName)) {
            Logger2.log("params error");
            finish();
            return;
        }
        // The order matters: findViews must run before initPlayer, because applyReadSettings, the
        // adapter constructor and loadPageInfos all touch views. initListeners also needs every
        // view in place.
        setContentView(R.layout.yyk_activity_page);
        initData();
        findViews();
        initPlayer();
        initListeners();
        initTranslateState();
    }

    private void initData() {
        sentenceRequests = new HashMap<String, SentenceRequest>();
        unitNameCache = new HashMap<Integer, String>();
        screenLock =new ScreenKeeper(getWindow());
        // Passes 30 * 60 * 1000 = 1,800,000. onDestroy cancels this timer.
        screenLock.keepScreenOnFor(30 * 60 * 1000);
        pageInfoList = new ArrayList<PageInfo>();
        sentenceCache = new HashMap<String, SparseArray<List<SentenceInfo>>>();
        anchorsByGroup = new SparseArray<List<Anchor>>();
        colorMain = UiUtil.getColor2(getApplicationContext(), R.color.union_main_green);
        colorGray = UiUtil.getColor2(getApplicationContext(), R.color.text_gray_4d4d4d);
        playerListener = new AccountPauseListener();
    }

    private void initListeners() {
        // Login events from the account manager pause playback through AccountPauseListener. The
        // listener is removed in onDestroy.
        DisplayUtils.getAccountManager(this).addListener(playerListener);
        showVolumeDialog();
        loadingFailedView.setOnClickListener(this);
        translateIcon.setOnClickListener(this);
        btnAbRepeat.setOnClickListener(this);
        btnSingleRepeat.setOnClickListener(this);
        btnGendu.setOnClickListener(this);
        btnLiandu.setOnClickListener(this);
        backView.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        pageViewPager.setOnClickListener(this);
        btnSetting.setOnClickListener(this);
        maskLayer.setOnClickListener(this);
        // 防止在有气泡显示的情况下ViewPager滑动
        pageViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so the pager cannot scroll while a tip bubble
                // is open. Otherwise the pager handles the touch as usual.
                return tipsPopup != null && tipsPopup.isShowing();
            }
        });
        // 查生词
        btnSearchWord.setOnClickListener(this);
        // 选择单元
        btnChangeUnit.setOnClickListener(this);

        pageViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Clearing the last highlighted sequence lets the first sentence played on the new
                // page be highlighted.
                lastAnchorSequence = -1;
                // Local books take the title from unitNameCache, or fetch it from the database
                // when it is missing. Online books look up currentPage's unit in unitList.
                if (isLocalBook) {
                    if (unitNameCache.get(pageInfoList.get(position).unitId) != null) {
                        titleView.setText(unitNameCache.get(pageInfoList.get(position).unitId));
                    } else {
                        refreshUnitTitle(position);
                    }
                } else {
                    if (currentPage != null) {
                        showUnitTitle(currentPage.unitId);
                    }
                }
                if (playMode != Player.PlayMode.AB_REPEAT) {
                    resetAnchorHighlights();
                }
                // scrollToSentencePage sets ignoreScroll before a programmatic jump, so playback,
                // which has already set currentPageIndex, is not reset by the selection it caused
                // itself.
                if (!ignoreScroll) {
                    groupIndex = 0;
                    currentPageIndex = position;
                    currentPage = pageInfoList.get(position);
                    // currentSentences can stay null here if the page's sentences have not arrived
                    // yet. loadSentences and setPrimaryItem fill it in when they do.
                    if (sentenceCache.size() > 0) {
                        currentSentences = sentenceCache.get(currentPage.pageNo);
                    }
                    if (playMode != Player.PlayMode.AB_REPEAT) {
                        // Turning the page stops every mode except A-B repeat, which keeps looping
                        // across pages.
                        stopPlaybackAndReset("122");
                    }
                    if (isLocalBook) {
                        refreshUnitTitle(position);
                    } else {
                        if (currentPage != null) {
                            showUnitTitle(currentPage.unitId);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
                // Each scroll frame clears the flag, so it only covers the selection that directly
                // follows a programmatic jump.
                ignoreScroll = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                handleScrollState(state);
            }
        });
        readSettingView.setOnPageSettingClickListener(new ReadSettingView.PageSettingListener() {

            @Override
            public void onSave(int readInterval, int repeatCount, float playSpeed, boolean isShowAnchor, boolean isShowTranslation) {
                // Saving copies the values into the fields, pushes them to the panel and the
                // player, and persists them, so initPlayer restores them on the next launch.
                PageActivity.this.readInterval = readInterval;
                PageActivity.this.repeatCount = repeatCount;
                PageActivity.this.playSpeed = playSpeed;
                applyReadSettings(readInterval, repeatCount, playSpeed);
                SettingsStore.setLayoutParams(getApplicationContext(), readInterval, repeatCount, PageActivity.this.playSpeed);
                // setFlagA is also the flag that findViews and instantiateItem read to decide
                // whether anchors are drawn.
                SettingsStore.setFlagA(getApplicationContext(), isShowTranslation);
                UiUtil.showCenteredToast(getApplicationContext(), R.string.yyk_page_set_read_interval_success);
                readSettingView.hidePanel();
            }

            @Override
            public void onCancel() {
                // Pushes the last saved field values back into the panel, so unsaved edits are
                // dropped.
                applyReadSettings(readInterval, repeatCount, playSpeed);
                readSettingView.hidePanel();
            }

            @Override
            public void onAnchorToggled(boolean isSelected) {

                // Applies only once a page view exists. Before that, the flag is not saved either.
                if (currentAnchorView != null) {
                    SettingsStore.setFlagA(getApplicationContext(), isSelected);
                    updateAnchorVisibility(isSelected);
                }
            }
        });

        readSettingView.setOnAnimationListener(new ReadSettingView.AnimationCallback() {

            @Override
            public void onShow() {
                // The mask covers the page while the settings panel is open. Tapping it hides the
                // panel through onClick.
                maskLayer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onHide() {
                maskLayer.setVisibility(View.GONE);
            }
        });
        registerScreenReceiver();
    }

    /**
     * Requests the unit name only when currentPage's unit differs from lastUnitId and no cached
     * name exists. The result reaches the title through fetchUnitName's callback.
     */
    private void refreshUnitTitle(int position) {
        if (isLocalBook) {
            if (currentPage != null && lastUnitId != currentPage.unitId) {
                lastUnitId = currentPage.unitId;
                if (unitNameCache.get(pageInfoList.get(position).unitId) == null) {
                    fetchUnitName(lastUnitId);
                }
            }
        }
    }

    /**
     * Listens for the close-system-dialogs and screen-off broadcasts. onDestroy unregisters the
     * receiver.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenOffReceiver();
        registerReceiver(screenReceiver, filter);
    }

    private void findViews() {
        loadingAudioView = findViewById(R.id.view_loading_audio);
        loadingAudioView.setVisibility(View.GONE);
        noDataView = findViewById(R.id.view_no_data);
        playOptionPanel = findViewById(R.id.ll_play_option_panel);
        loadingFailedView = findViewById(R.id.view_loading_failed);
        maskLayer = findViewById(R.id.tv_mask_layer);
        readSettingView = (ReadSettingView)findViewById(R.id.view_page_setting);
        // Sets up the reading panel with its anchor, repeat-count and speed sections, hides its
        // pronunciation section, and preselects the saved anchor flag.
        readSettingView.setIsShowAnchorPanel(true);
        readSettingView.setIsShowReaptCount(true);
        readSettingView.setIsShowSpeedPanel(true);
        readSettingView.setIsShowPronunciation(false);
        readSettingView.setIsShowAnchor(SettingsStore.isFlagA(getApplicationContext()));
        btnSetting = findViewById(R.id.btn_setting);
        abRepeatTipsView = (PageABReaptTipsView)findViewById(R.id.view_ab_repeat_tips);
        tipsPopup = new CircleTipView(this);
        btnAbRepeat = findViewById(R.id.btn_ab_repeat);
        abRepeatIcon = (ImageView)findViewById(R.id.iv_ab_repeat);
        abRepeatLabel = (TextView)findViewById(R.id.tv_ab_repeat);        
        btnSingleRepeat = findViewById(R.id.btn_single_repeat);
        singleRepeatIcon = (ImageView)findViewById(R.id.iv_single_repeat);
        singleRepeatLabel = (TextView)findViewById(R.id.tv_single_repeat);
        genduIcon = (ImageView)findViewById(R.id.iv_gendu);
        genduLabel = (TextView)findViewById(R.id.tv_gendu);
        lianduIcon = (ImageView)findViewById(R.id.iv_liandu);
        lianduLabel = (TextView)findViewById(R.id.tv_liandu);
        loadingView = findViewById(R.id.view_loading);
        chineseTextView = (TextView)findViewById(R.id.tv_chinese);
        translateIcon = (ImageView)findViewById(R.id.iv_translate);
        btnSearchWord = findViewById(R.id.btn_search_word);
        translatePanel = (LinearLayout)findViewById(R.id.rl_translate_panel);
        btnLiandu = findViewById(R.id.btn_liandu);
        btnPlay = (ImageView)findViewById(R.id.btn_play);
        btnPause = (ImageView)findViewById(R.id.btn_pause);
        btnGendu = findViewById(R.id.btn_gendu);
        backView = findViewById(R.id.page_button_back);
        titleView = (TextView)findViewById(R.id.page_title);
        pageViewPager = (ControllViewPager)findViewById(R.id.page_viewpager);
        btnChangeUnit = findViewById(R.id.btn_change_unit);
        // Keeps two pages alive on each side of the current one, so pageContainer can hold up to
        // five page views. That is why highlight resets loop over all children.
        pageViewPager.setOffscreenPageLimit(2);
        // The loading view stays up until page content is shown. onAnchorClick and onBackPressed
        // ignore input while it is visible.
        loadingView.setVisibility(View.VISIBLE);
    }

    private void initTranslateState() {
        // Flag B holds the translation preference. The "pressed" drawable marks the off state.
        translateEnabled = SettingsStore.isFlagB(getApplicationContext());
        if (translateEnabled) {
            translateIcon.setImageResource(R.drawable.yyk_ic_translate);
        } else {
            translateIcon.setImageResource(R.drawable.yyk_ic_translate_pressed);
        }
    }

    /**
     * Example: a drag that ends on the last page goes DRAGGING (flag cleared), then IDLE with the
     * item at count-1 and the flag false, so the end toast shows and the flag is set. A
     * programmatic jump passes through SETTLING first, which sets the flag, so no toast appears. A
     * one-page book shows both toasts.
     */
    public void handleScrollState(int state) {
        switch (state) {
        // 松开手指
        case ViewPager.SCROLL_STATE_IDLE:
            if (pageViewPager.getCurrentItem() == pageViewPager.getAdapter()
                    .getCount() - 1 && !scrollEdgeToastShown) {
                showToastRes(R.string.yyk_page_end_toast_text);
            }
            if (pageViewPager.getCurrentItem() == 0 && !scrollEdgeToastShown) {
                showToastRes(R.string.yyk_page_start_toast_text);
            }
            scrollEdgeToastShown = true;
            break;
        // 正手动滑动
        case ViewPager.SCROLL_STATE_DRAGGING:
            scrollEdgeToastShown = false;
            break;
        // 从手动到自动
        case ViewPager.SCROLL_STATE_SETTLING:
            scrollEdgeToastShown = true;
            break;
        }
    }

    @Override
    protected void onResume() {
        // Reports a resume event each time the activity comes back to the foreground.
        ErrorReporter.reportEvent(this, "yyk_page_resume");
        super.onResume();
    }

    private void initPlayer() {
        // Restores the saved settings: intParamA becomes readInterval, intParamB becomes
        // repeatCount and scaleA becomes playSpeed. playAudio later rebuilds the player with these
        // same values.
        SettingsStore.Config config = SettingsStore.getConfig(this);
        readInterval = config.intParamA;
        repeatCount = config.intParamB;
        playSpeed = config.scaleA;
        player = PlayerFactory.createPlayer(true, readInterval, playSpeed);
        applyReadSettings(readInterval, repeatCount, playSpeed);
        // Seeds lastUnitId so that loadPageInfos fetches the opening sentence's unit name for the
        // title.
        lastUnitId = detailInfo.parentId;
        pageAdapter = new PagePagerAdapter();
        loadPageInfos();
    }

    /**
     * Also the retry action of the failed view. It resets all four status views to loading before
     * either path starts.
     */
    private void loadPageInfos() {

        noDataView.setVisibility(View.GONE);
        playOptionPanel.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        loadingFailedView.setVisibility(View.GONE);
        // A downloaded resource of this type is read from the local database through two async
        // queries, with results sent to onResult under their tokens. Otherwise a Volley request
        // loads pages and units online.
        if (DownloadManager2.getInstance().isFileDownloaded(resourceName, 6)) {
            fetchUnitName(lastUnitId);
            isLocalBook = true;
            BookDataManager.getInstance().getWordIds(0x7531, resourceName, bookId,this);
            BookDataManager.getInstance().getPages(0x7533,resourceName, bookId, this);

        } else { // 未解压，在线
            isLocalBook = false;
            pageInfosRequest = new PageInfosRequest(bookId, new Response.Listener<PageInfoRequestBean>() {

                @Override
                public void onResponse(PageInfoRequestBean response) {
                    // A response missing data or pages counts as an empty book and shows the
                    // no-data view.
                    if (response == null || response.data == null || response.data.pages == null) {
                        showNoData();
                        return;
                    }
                    pageInfoList.addAll(response.data.pages);
                    // Online books keep the unit list so showUnitTitle can resolve titles without
                    // the database.
                    unitList = response.data.units;
                    showPages();
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure shows the failed view, which is clickable and calls
                    // loadPageInfos again.
                    loadingView.setVisibility(View.GONE);
                    loadingFailedView.setVisibility(View.VISIBLE);
                }
            });
            VolleyQueues.getExistingQueue().add(pageInfosRequest);
        }
    }

    private void showNoData() {
        loadingView.setVisibility(View.GONE);
        loadingFailedView.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
    }

    /**
     * Gets the unit record through getSentence with its own callback, so the answer does not go
     * through this activity's onResult. The name is cached under unitId and shown as the title.
     */
    private void fetchUnitName(final int unitId) {
        BookDataManager.getInstance().getSentence(0x7532, resourceName, unitId,
                new DbWorker.ResultCallback() {

                    @Override
                    public void onResult(int id, Object result) {
                        SentenceInfo unitInfo = (SentenceInfo) result;
                        if (unitInfo != null) {
                            unitNameCache.put(unitId, unitInfo.simpleName);
                            titleView.setText(unitInfo.simpleName);
                        }
                    }
                });
    }

    private void applyReadSettings(int readInterval, int repeatCount, float playSpeed) {
        // Keeps the panel in step with the values in use. The player, if it exists, gets the
        // interval through setLooping.
        readSettingView.setSettingsWithDefaultFlag(readInterval, repeatCount, playSpeed);
        if (player != null) {
            player.setLooping(readInterval, true);
        }
        
    }

    /**
     * Results of the database queries in loadPageInfos, told apart by the token each query
     * passed in.
     */
    @Override
    public void onResult(int id, Object result) {
        switch(id) {
        case 0x7531:
            // A non-empty id list shows the change-unit button. A null or empty one hides it.
            List<Integer> unitIds = (List<Integer>)result;
            if (unitIds != null && unitIds.size() > 0) {
                btnChangeUnit.setVisibility(View.VISIBLE);
            } else {
                btnChangeUnit.setVisibility(View.GONE);
            }
            break;

        case 0x7532:
            SentenceInfo unitInfo = (SentenceInfo)result;
            if (unitInfo != null) {
                // Caches the name under the current page's unit only while currentPageIndex is a
                // valid position in the list. The title is updated either way.
                if (currentPageIndex != -1
                        && pageInfoList.size() != 0
                        && currentPageIndex < pageInfoList.size()
                        && pageInfoList != null) {
                    int k = pageInfoList.get(currentPageIndex).unitId;
                    unitNameCache.put(k, unitInfo.simpleName);
                }
                titleView.setText(unitInfo.simpleName);
            }
            break;

        case 0x7533:
            // Replaces the page list with the database result before the adapter is attached. Null
            // or empty means no data.
            pageInfoList = (List<PageInfo>)result;
            if (pageInfoList == null || pageInfoList.size() == 0) {
                showNoData();
            } else {
                showPages();
            }
            break;
        default:
            Logger2.log(id);
        }
    }

    private void showPages() {
        showPageContent();
    }

    private void showPageContent() {
        // The background thread only checks isFinishing. Every view change is posted back to the
        // UI thread through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noDataView.setVisibility(View.GONE);
                            translateIcon.setVisibility(View.VISIBLE);
                            btnSearchWord.setVisibility(View.VISIBLE);
                            playOptionPanel.setVisibility(View.VISIBLE);
                            btnSetting.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);
                            loadingFailedView.setVisibility(View.GONE);
                            // Online pages preload images before the adapter is attached. Local
                            // pages attach it at once and jump to the opening sentence's page.
                            if (!isLocalBook) {
                                // 加载bitmap来设定气泡的位置
                                loadPageImages();
                            } else {
                                pageViewPager.setAdapter(pageAdapter);
                                locateSentencePage();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void resolveAudio(final String resourceName, String clsName) {
        long lastTime = SettingsStore.getTimestampValue(this);
        if (lastTime > 0) {
            // Whole days since the stored time, as milliseconds divided by 86,400,000. For
            // example, 30 hours ago gives 1. Only a value of 0 returns early here.
            int a = (int) ((System.currentTimeMillis() - lastTime) / (24 * 3600 * 1000));
            if (a < 7) {
                if (a == 0) {
                    showPageContent();
                    return;
                }
            }
        }

        // A second stored time within the same whole day also just shows the content, without
        // checking the download state.
        long lastTime1 = SettingsStore.getTimestamp(this);
        if (lastTime1 > 0) {
            int b = (int) ((System.currentTimeMillis() - lastTime1) / (24 * 3600 * 1000));
            // 24小时内不再检查更新
            if (b <= 0) {
                showPageContent();
                return;
            }
        }

        // Any download task that is running, queued or writing this resource just shows content. A
        // downloaded resource that isResourceReady gets the update dialog. Every other case gets
        // the resume dialog.
        if (DownloadManager2.isTaskRunning(resourceName)) {
            showPageContent();
        } else if (DownloadManager2.containsTask(resourceName)) {
            showPageContent();
        } else if (DownloadManager2.isDownloadingFile(resourceName) ){
            showPageContent();
        } else if (DownloadManager2.getInstance().isFileDownloaded(resourceName, 6)) {
            if (DownloadManager2.getInstance().isResourceReady(resourceName, 6)) {
                showUpdateDialog(resourceName);
            } else {
                showPageContent();
            }
        } else if (DownloadManager2.isFileComplete(getApplicationContext(),resourceName)) {
            // 检查可下载
            showResumeDialog(resourceName);
        } else {
            showResumeDialog(resourceName);
        }
    }

    private void showResumeDialog(final String resourceName) {
        if (isFinishing()) {
            return;
        }
        // Each choice, and cancelling, shows the content. The outline button also records
        // setTimestamp and starts the download. The online button records setTimestampAlt instead.
        final DownloadAlertDialog dialog = new DownloadAlertDialog(this);
        dialog.setOutLineClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore.setTimestamp(PageActivity.this, System.currentTimeMillis());
                startDownload(resourceName);
                showPageContent();
                dialog.dismiss();
            }
        });
        dialog.setOnLineClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore.setTimestampAlt(PageActivity.this, System.currentTimeMillis());
                showPageContent();
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SettingsStore.setTimestamp(PageActivity.this, System.currentTimeMillis());
                showPageContent();
            }
        });
        dialog.show();
    }

    private void showUpdateDialog(final String resourceName) {
        // Same three outcomes as the resume dialog, with update wording. The online button here
        // records both timestamps.
        final DownloadAlertDialog dialog = new DownloadAlertDialog(this);
        dialog.setOutLineTextResId(R.string.yyk_use_out_line_update);
        dialog.setTitleResId(R.string.yyk_dialog_alert_download_content_update);
        dialog.setPromptResId(R.string.yyk_dialog_alert_download_content_prompt_update);
        dialog.setOutLineClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(resourceName);
                SettingsStore.setTimestamp(PageActivity.this, System.currentTimeMillis());
                showPageContent();
                dialog.dismiss();
            }
        });
        dialog.setOnLineClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsStore.setTimestamp(PageActivity.this, System.currentTimeMillis());
                SettingsStore.setTimestampAlt(PageActivity.this, System.currentTimeMillis());
                showPageContent();
                dialog.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SettingsStore.setTimestamp(PageActivity.this, System.currentTimeMillis());
                showPageContent();
            }
        });
        dialog.show();
    }

    private void startDownload(String resourceName) {
        // Skipped when a task for this resource already exists or the device lacks space, so
        // repeated taps do not queue duplicate downloads.
        if (!DownloadManager2.containsTask(resourceName)
                && DisplayUtils.hasEnoughSpaceToDownload(this, resourceName)) {
            DownloadRequest request = new DownloadRequest();
            request.resourceName = resourceName;
            request.resourceType = 101;
            request.bookType = 6;
            request.product = "YOUR_APP_ID";
            request.secret = "YOUR_APP_KEY";
            DownloadManager2.getInstance().startDownload(this, request, true);
        }
    }

    // 选定课文所在页数
    private void locateSentencePage() {
        // hasBookWord only ever shows the change-unit button here. It never hides it.
        if (hasBookWord) {
            btnChangeUnit.setVisibility(View.VISIBLE);
        }
        if (pageInfoList.size() == 0) {
            return;
        }
        // Picks the first page whose pageNo matches the opening sentence's. With no match, the
        // pager stays where it is and currentPage is not set here.
        for (int i = 0, len = pageInfoList.size(); i < len; i++) {
            if (pageInfoList.get(i).pageNo.equals(detailInfo.pageNo)) {
                currentPageIndex = i;
                pageViewPager.setCurrentItem(currentPageIndex);
                currentPage = pageInfoList.get(currentPageIndex);
                // Uses cached sentences when any have arrived. Otherwise setPrimaryItem or
                // loadSentences supplies them later.
                if (sentenceCache.size() > 0) {
                    currentSentences = sentenceCache.get(currentPage.pageNo);
                }
                break;
            }
        }
    }

    /**
     * Before the pager is attached, preloads the images of up to three pages from the opening
     * sentence's unit. The anchor bubbles are placed from the loaded images. The adapter is
     * attached only after len images report onLoaded or onError.
     */
    private void loadPageImages() {
        loadedImageCount = 0;
        List<PageInfo> tempPageList = new ArrayList<PageInfo>();
        for (PageInfo info : pageInfoList) {
            if (info.unitId == detailInfo.parentId && !tempPageList.contains(info)) {
                tempPageList.add(info);
            }
        }
        // Caps the preload at three pages. Five matching pages give len 3, and two give len 2. The
        // adapter waits for exactly that many callbacks.
        final int len = tempPageList.size() > 3 ? 3 : tempPageList.size();
        int groupIndex = 0;
        for (int i = 0; i < len; i++) {
            final long startTime = System.currentTimeMillis();
            // The group number is passed to AnchorLoader together with the start time of each
            // load.
            final int index = groupIndex;
            ImageManager.getInstance().loadImage(UrlUtils.resolveImageUrl(tempPageList.get(i).imgUri),
                    new AnchorLoader(this, index, startTime),
                    new AnchorLoader.AnchorLoaderListener() {

                        @Override
                        public void onError(String description) {
                            // A failed image counts as finished, so one bad URL does not hold back
                            // attaching the adapter.
                            onLoaded();
                        }

                        @Override
                        public void onLoaded() {
                            loadedImageCount += 1;
                            if (loadedImageCount == len) {
                                pageViewPager.setAdapter(pageAdapter);
                                locateSentencePage();
                            }
                        }
                    });
            groupIndex++;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private boolean isPlayerReady() {
        // Every caller that asks whether the player is ready goes through prepareSource with this
        // tag.
        return player.prepareSource("pa51");
    }

    private void showUnitTitle(int unitId) {
        // Linear search of the online unit list. The first unit with a matching id sets the title,
        // and no match leaves it unchanged.
        for (Unit unit : unitList) {
            if (unit.id == unitId) {
                titleView.setText(unit.shortName);
                break;
            }
        }
    }

    private class PagePagerAdapter extends PagerAdapter {

        /**
         * Views removed by destroyItem are queued here and reused first-in, first-out before any
         * new view is built.
         */
        private final LinkedList<AnchorImageView> recycledViews;

        public PagePagerAdapter() {
            // Runs in initPlayer, just before loadPageInfos shows the loading view again.
            loadingView.setVisibility(View.GONE);
            recycledViews = new LinkedList<AnchorImageView>();
        }

        @Override
        public int getCount() {
            return pageInfoList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // recycle runs before the view is removed and pooled, so a reused view starts without
            // the old page's content.
            AnchorImageView view = (AnchorImageView) object;
            view.recycle();
            container.removeView(view);
            recycledViews.add(view);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AnchorImageView view;
            // New views get their size from the pager's current width and height. Pooled views
            // keep the size they were given when built.
            if (recycledViews.size() == 0) {
                view = new AnchorImageView(PageActivity.this);
                view.setOnAnchorClickListener(PageActivity.this);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                view.setViewSize(pageViewPager.getWidth(),
                        pageViewPager.getHeight());
            } else {
                view = recycledViews.removeFirst();
            }
            // The anchor setting is read again on each bind, because a pooled view keeps whatever
            // it had before.
            view.setIshowAnchor(SettingsStore.isFlagA(PageActivity.this.getApplicationContext()));
            final PageInfo pageInfo = pageInfoList.get(position);
            view.bindPage(resourceName, isLocalBook, pageInfo);
            // Sentences are fetched only for pages whose pageNo is not in the cache yet. Rebuilt
            // pages reuse cached sentences.
            if (sentenceCache.get(pageInfo.pageNo) == null) {
                loadSentences(view, pageInfo, position);
            }
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            return view;
        }

        private void loadSentences(final AnchorImageView view,
                final PageInfo pageInfo, final int position) {
            // Pages without anchors have no sentences to fetch.
            if (pageInfo.anchors != null && pageInfo.anchors.length > 0) {
                List<Integer> ids = collectAnchorIds(pageInfo.anchors);
                if (isLocalBook) {
                    BookDataManager.getInstance().getSentencesByIds(0x7534, resourceName, ids,
                            new DbWorker.ResultCallback() {

                                @Override
                                public void onResult(int id, Object result) {
                                    // Stores the page's pid-to-sentences map. If this page is the
                                    // current one, currentSentences is refreshed so playback can
                                    // find the new sentences.
                                    sentenceCache.put(pageInfo.pageNo,
                                            (SparseArray<List<SentenceInfo>>) result);
                                    if (position == currentPageIndex) {
                                        currentSentences = sentenceCache.get(currentPage.pageNo);
                                    }
                                }
                            });
                } else {
                    SentenceRequest request = sentenceRequests.get(pageInfo.pageNo);
                    // A new request is made unless one for this page is still running. Swiping a
                    // page out and back while it loads does not send a second request.
                    if (request == null || (request != null && !request.isRequesting())) {
                        request = new SentenceRequest(bookId, ids, new Response.Listener<SentenceRequestBean>() {

                            @Override
                            public void onResponse(SentenceRequestBean response) {

                                // The response blocks are converted into the same pid-keyed
                                // SparseArray shape that the database path produces.
                                sentenceCache.put(pageInfo.pageNo, SentenceRequest.converBean(response.data.blocks));
                                if (position == currentPageIndex) {
                                    currentSentences = sentenceCache.get(currentPage.pageNo);
                                    showUnitTitle(pageInfo.unitId);
                                }
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Only the page whose request failed shows the error. Other pages
                                // are unaffected.
                                view.showError();
                            }
                        });
                        VolleyQueues.getExistingQueue().add(request);
                        // The map keeps the first request created for each page. onDestroy cancels
                        // what the map holds.
                        if (!sentenceRequests.containsKey(pageInfo.pageNo)) {
                            sentenceRequests.put(pageInfo.pageNo, request);
                        }
                    }
                }
            }
        }

        @Override
        public void setPrimaryItem(final ViewGroup container,
                final int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // ViewPager calls this on every layout pass, so the body runs only when the primary
            // view actually changes.
            if (currentAnchorView != (AnchorImageView) object) {
                currentAnchorView = (AnchorImageView) object;
                // In A-B mode, returning to A's page highlights A again when isPlayerReady is
                // false.
                if (playMode == Player.PlayMode.AB_REPEAT) {
                    if (abStartPage == position) {
                        if (!isPlayerReady()) {
                            currentAnchorView.setCurrentClickAnchor(abAnchor);
                        }
                    }
                }
                // The position is stored on the view. advanceGroup reads it to work out the next
                // page.
                currentAnchorView.setTag(Integer.valueOf(position));
                pageContainer = container;
                // anchorsByGroup is rebuilt for the new primary page, so group numbers always
                // refer to the visible page.
                anchorsByGroup.clear();
                if (pageInfoList != null && pageInfoList.size() > 0) {
                    currentPage = pageInfoList.get(position);
                    currentSentences = sentenceCache.get(currentPage.pageNo);
                }
                Anchor[] anchors = currentAnchorView.getAnchors();
                if (anchors != null && anchors.length > 0) {
                    // 按pid分组
                    int group = 0;
                    int lastPid = 0;
                    List<Anchor> list = null;
                    // Example: anchor pids [5,5,7,7,7,5] give group 0=[5,5], 1=[7,7,7] and 2=[5],
                    // because a pid seen again later starts a new group. Leading anchors with pid
                    // 0 match the starting lastPid while list is still null, so they join no
                    // group.
                    for (Anchor a : anchors) {
                        if (a.pid != lastPid) {
                            list = new ArrayList<Anchor>();
                            anchorsByGroup.put(group, list);
                            list.add(a);
                            group++;
                        } else if (list != null) {
                            list.add(a);
                        }
                        lastPid = a.pid;
                    }
                }
            }
        }

    }

    /**
     * Distinct pids in first-seen order. Anchors with pids [5,5,7,5] give [5,7], the ids sent to
     * the sentence query.
     */
    private List<Integer> collectAnchorIds(Anchor[] anchors) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Anchor a : anchors) {
            if (!ids.contains(a.pid)) {
                ids.add(a.pid);
            }
        }
        return ids;
    }

    private void startPlayMode(Player.PlayMode mode, String tag) {
        if (anchorsByGroup == null) {
            return;
        }
        playMode = mode;
        // Non-A-B modes start from the first anchor of group groupIndex. A-B mode keeps the
        // currentSentence its caller already set.
        if (playMode != Player.PlayMode.AB_REPEAT) {
            List<Anchor> group = anchorsByGroup.get(groupIndex);
            if (group == null || group.size() == 0) {
                return;
            }
            Anchor first = group.get(0);
            currentPid = first.pid;
            int id = first.sentenceId;
            if (!isLocalBook) {
                id = first.sentence.id;
            }
            currentSentence = findSentence(first.pid, id);
        } else {
            if (currentSentence != null) {
                currentPid = currentSentence.parentId;
            }
        }
        if (currentSentence != null) {
            // A sentence in a different audio file releases the player and loads the file. The
            // same file replays a segment when prepareSource is true, and is reloaded otherwise.
            if (!currentSentence.audioUri.equals(currentAudioUri)) {
                // 重置播放进度
                player.release("pa52");
                playCurrentSentence(tag);
            } else {
                if (!player.prepareSource("pa53")) {
                    playCurrentSentence(tag);
                } else {
                    playSentence(currentSentence, tag + "_pa54");
                }
            }
        }
    }

    private void playSentence(SentenceInfo s, String from) {
        if (player == null) {
            return;
        }
        setVolumeDialogEnabled(true);
        // Plays from the sentence's audioSt offset. sentenceIndex tells the player which sentence
        // in the prepared id list this is.
        player.playSegment(sentenceIndex, s.audioSt, from);
    }

    // 开启连读，可能是自动开始或跟随用户点击
    private void startLianDu(String from) {
        if (currentSentences == null || currentSentences.size() == 0) {
            return;
        }
        // The "on" toast shows once between resets, because stopPlaybackAndReset clears
        // audioHintShown.
        if (!audioHintShown) {
            audioHintShown = true;
            UiUtil.showCenteredToast(getApplicationContext(),
                    R.string.yyk_liandu_open);
        }
        // Marks LIANDU as active and GENDU as inactive before playback starts.
        lianduIcon.setImageResource(R.drawable.yyk_ic_lianxu);
        lianduLabel.setTextColor(colorMain);

        genduIcon.setImageResource(R.drawable.ic_speker_pressed);
        genduLabel.setTextColor(colorGray);
        startPlayMode(Player.PlayMode.LIANDU, from);
    }

    @Override
    protected boolean shouldShowVolumeDialog() {
        // The base class asks this whenever it decides on the volume dialog. The answer comes from
        // prepareSource with an empty tag.
        return player.prepareSource("");
    }
    
    // 用户显示打开跟读
    private void startGenDu(String from) {
        if (currentSentences == null || currentSentences.size() == 0) {
            return;
        }
        // Unlike startLianDu, this always resets first, so GENDU starts from a clean state.
        stopPlaybackAndReset("124");

        lianduIcon.setImageResource(R.drawable.yyk_ic_lianxu_pressed);
        lianduLabel.setTextColor(colorGray);

        genduIcon.setImageResource(R.drawable.ic_speker);
        genduLabel.setTextColor(colorMain);
        startPlayMode(Player.PlayMode.GENDU, from);
        if (!audioHintShown) {
            audioHintShown = true;
            UiUtil.showCenteredToast(getApplicationContext(),
                    R.string.yyk_gendu_open);
        }
    }

    private boolean hasAnchors() {
        if (currentAnchorView != null) {
            Anchor[] anchors = currentAnchorView.getAnchors();
            if (anchors != null && anchors.length != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears single repeat. Only A-B and SIGGLE_DIANDU play is stopped here, so a running LIANDU
     * or GENDU is left for the toggle to turn off.
     */
    private void prepareForPlay() {
        clearSingleRepeat();
        if (playMode == Player.PlayMode.AB_REPEAT
                || playMode == Player.PlayMode.SIGGLE_DIANDU) {
            stopPlaybackAndReset("125");
        }
    }

    private void toggleLianDu(String from) {
        if (!hasAnchors()) {
            UiUtil.showCenteredToast(getApplicationContext(),
                    R.string.yyk_no_audio_play);
            return;
        }
        prepareForPlay();
        if (currentAnchorView != null && currentAnchorView.getAnchorSize() > 0) {
            // Either prepareSource result leads to the same toggle. If the player is already in
            // LIANDU it stops with a "closed" toast, otherwise it starts. When prepareSource is
            // true, it resets first and tags the start with "_100".
            if (!player.prepareSource("pa55")) {
                if (getPlayMode() == Player.PlayMode.LIANDU) {
                    stopPlaybackAndReset("128");
                    UiUtil.showCenteredToast(getApplicationContext(),
                            R.string.yyk_liandu_close);
                } else {
                    startLianDu(from);
                }
            } else {
                if (getPlayMode() != Player.PlayMode.LIANDU) {
                    stopPlaybackAndReset("126");
                    startLianDu(from + "_" + 100);
                } else {
                    stopPlaybackAndReset("127");
                    UiUtil.showCenteredToast(getApplicationContext(),
                            R.string.yyk_liandu_close);
                }
            }
        }
        ErrorReporter.reportEvent(PageActivity.this,
                "yyk_page_liandu_click");
    }

    private void toggleGenDu(String from) {
        if (!hasAnchors()) {
            UiUtil.showCenteredToast(getApplicationContext(), R.string.yyk_no_audio_play);
            return;
        }
        prepareForPlay();
        if (currentAnchorView != null
                && currentAnchorView.getAnchorSize() > 0) {
            // Switching GENDU on or off also turns off single repeat and greys out its button.
            singleRepeatEnabled = false;
            setPoemFlag(!singleRepeatEnabled);

            if (!player.prepareSource("pa56")) {
                if (getPlayMode() == Player.PlayMode.GENDU) {
                    stopPlaybackAndReset("132");
                    UiUtil.showCenteredToast(getApplicationContext(), R.string.yyk_gendu_close);
                } else {
                    startGenDu(from);
                }
            } else {
                if (getPlayMode() != Player.PlayMode.GENDU) {
                    stopPlaybackAndReset("129");
                    startGenDu(from);
                } else {
                    stopPlaybackAndReset("131");
                    UiUtil.showCenteredToast(getApplicationContext(),
                            R.string.yyk_gendu_close);
                }
            }
        }
    }

    private void toggleTranslate() {
        // Persisted in flag B. Switching on shows the current sentence's translation at once.
        if (translateEnabled) {
            translatePanel.setVisibility(View.GONE);
            translateIcon.setImageResource(R.drawable.yyk_ic_translate_pressed);
            translateEnabled = false;
            UiUtil.showCenteredToast(getApplicationContext(), R.string.yyk_translate_closed);
        } else {
            translateEnabled = true;
            translateIcon.setImageResource(R.drawable.yyk_ic_translate);
            UiUtil.showCenteredToast(getApplicationContext(),
                    R.string.yyk_translate_opened);
            if (currentSentence != null) {
                showTranslation(currentSentence.simpleName);
            }
        }
        SettingsStore.setFlagB(getApplicationContext(), translateEnabled);
        ErrorReporter.reportEvent(PageActivity.this, "yyk_page_fanyi_click");
    }

    // 如果是第一次就只提示
    private void handleSearchClick(View v) {
        // While flag C is set, the tap only shows the tip. Dismissing the tip clears the flag, so
        // the next tap pauses playback and opens search.
        if (SettingsStore.isFlagC(getApplicationContext())) {
            tipsPopup.show(v, new String[] { UiUtil.getStringRes(getApplicationContext(),
                    R.string.yyk_search_word_tips) }, false, 1, new CircleTipView.OverlayDismissListener() {

                @Override
                public void onDismiss() {
                    searchTipShown = true;
                    SettingsStore.setFlagC(getApplicationContext(), false);
                }
            });
        } else {
            pausePlayback();
            startActivity(new Intent(this, YykSearchActivity.class));
            ErrorReporter.reportEvent(PageActivity.this, "yyk_page_search_click");
        }
    }

    private void handleChangeUnitClick(View v) {
        // Same first-tip gate with flag E. After that, the tap pauses playback and opens the word
        // list for currentPage's unit and book.
        if (SettingsStore.isFlagE(getApplicationContext())) {
            tipsPopup.show(v, new String[] { UiUtil.getStringRes(getApplicationContext(),
                    R.string.yyk_change_unit_tips) }, false, 3, new CircleTipView.OverlayDismissListener() {

                @Override
                public void onDismiss() {
                    SettingsStore.setFlagE(getApplicationContext(), false);
                }
            });
        } else {
            if (currentPage != null) {
                pausePlayback();
                Intent intent = new Intent(this, YykBookWordActivity.class);
                // These key strings must match the ones the word-list activity reads, spelling
                // included.
                intent.putExtra("unit_id", currentPage.unitId);
                intent.putExtra("book_id", currentPage.bookId);
                intent.putExtra("resounce_name", resourceName);
                startActivity(intent);
                ErrorReporter.reportEvent(PageActivity.this, "yyk_page_bookword_click");
            }
        }
    }

    private void toggleSingleRepeat() {
        // Switching off stops playback only in SIGGLE_DIANDU with prepareSource false. Switching
        // on stops GENDU first, and other modes keep playing.
        if (singleRepeatEnabled) {
            clearSingleRepeat();
            if (!player.prepareSource("closeSingleRepeat")) {
                if (playMode == Player.PlayMode.SIGGLE_DIANDU) {
                    stopPlaybackAndReset("133");
                }
            }
            UiUtil.showCenteredToast(getApplicationContext(),
                    R.string.yyk_text_close_single_repeat);
        } else {
            if (getPlayMode() == Player.PlayMode.GENDU) {
                stopPlaybackAndReset("134");
            }
            enableSingleRepeat();
            UiUtil.showCenteredToast(getApplicationContext(),
                    R.string.yyk_text_open_single_repeat);
        }
        ErrorReporter.reportEvent(PageActivity.this, "yyk_page_single_click");
    }

    @Override
    public void onClick(View v) {

        // Drops any replay queued by delayedPlay or handleRepeatEnd, so a delayed message cannot
        // restart audio after the user's action.
        mainHandler.removeCallbacksAndMessages(null);
        if (v.equals(backView)) {
            finish();
        } else if (v.equals(btnLiandu)) {
            toggleLianDu("101");
        } else if (v.equals(btnGendu)) {
            toggleGenDu("102");
        } else if (v.equals(translateIcon)) {
            toggleTranslate();
        } else if (v.equals(btnPlay)) {
            // Hides play and asks the player to continue with the loaded audio. It shows the pause
            // button here as well as when the position is already past 0.
            playFrom(55);
            btnPause.setVisibility(View.VISIBLE);
            ErrorReporter.reportEvent(PageActivity.this, "yyk_page_play_click");
        } else if (v.equals(btnPause)) {
            pausePlayback();
            ErrorReporter.reportEvent(PageActivity.this, "yyk_page_pause_click");
        } else if (v.equals(btnSearchWord)) {
            handleSearchClick(v);
        } else if (v.equals(btnChangeUnit)) {
            handleChangeUnitClick(v);
        } else if (v.equals(btnSingleRepeat)) {
            toggleSingleRepeat();
        } else if (v.equals(btnAbRepeat)) {
            startAbRepeat();
        } else if (v.equals(btnSetting)) {
            toggleSettingPanel();
        } else if (v.equals(maskLayer)) {
            readSettingView.hidePanel();
        } else if (v.equals(loadingFailedView)) {
            loadPageInfos();
        }
    }

    private void toggleSettingPanel() {
        if (readSettingView.isPanelShown()) {
            readSettingView.hidePanel();
        } else {
            readSettingView.showPanel();
            ErrorReporter.reportEvent(PageActivity.this, "yyk_page_setting_click");
        }
    }

    // 已处于AB重复时关闭AB重复
    private boolean cancelAbRepeatIfActive() {
        // Returns true when it switched A-B off, so a second tap on the A-B button only turns the
        // mode off.
        boolean cancelled = false;
        if (playMode == Player.PlayMode.AB_REPEAT) {
            stopPlaybackAndReset("135");
            cancelled = true;
            UiUtil.showCenteredToast(getApplicationContext(), R.string.yyk_ab_repeat_closed);
        }
        return cancelled;
    }

    private void startAbRepeat() {
        // 已开启AB重复
        boolean cancelled = cancelAbRepeatIfActive();
        if (cancelled) {
            return;
        }
        if (currentSentences == null || currentSentences.size() == 0) {
            return;
        }
        if (playMode != Player.PlayMode.AB_REPEAT) {
            stopPlaybackAndReset("136");
        }
        // Only the mode is set here. The endpoints come later, from anchor taps through
        // onAnchorClick and setAbPoint.
        playMode = Player.PlayMode.AB_REPEAT;

        lianduIcon.setImageResource(R.drawable.yyk_ic_lianxu_pressed);
        lianduLabel.setTextColor(colorGray);

        genduIcon.setImageResource(R.drawable.ic_speker_pressed);
        genduLabel.setTextColor(colorGray);

        abRepeatIcon.setImageResource(R.drawable.yyk_a_b_repeat);
        abRepeatLabel.setTextColor(colorMain);
        String tip = UiUtil.getStringRes(getApplicationContext(), R.string.yyk_choose_repeat_start);
        // 弹出AB气泡,用户手动选择开始和结束句子
        abRepeatTipsView.showTips(tip, new PageABReaptTipsView.ClickCallback() {

            @Override
            public void onCancel() {
                cancelAbRepeatIfActive();
            }
        });
        ErrorReporter.reportEvent(PageActivity.this, "yyk_page_ab_repeat_click");
    }

    private void enableSingleRepeat() {
        singleRepeatEnabled = true;
        setPoemFlag(!singleRepeatEnabled);
    }

    private void setPoemFlag(boolean selected) {
        // true draws the inactive look: gray text and the pressed icon. Callers pass
        // !singleRepeatEnabled, so "enabled" shows in the main colour.
        if (selected) {
            singleRepeatLabel.setTextColor(colorGray);
            singleRepeatIcon.setImageResource(R.drawable.yyk_icon_single_repeat_pressed);
        } else {
            singleRepeatLabel.setTextColor(colorMain);
            singleRepeatIcon.setImageResource(R.drawable.yyk_icon_single_repeat);
        }
    }

    public void pausePlayback() {
        // The play button returns only when prepareSource is true or the mode is not
        // SIGGLE_DIANDU. Pause is always hidden. The pause reason is recorded before pausing.
        if (player.prepareSource("pa57") ||
                playMode != Player.PlayMode.SIGGLE_DIANDU) {
            btnPlay.setVisibility(View.VISIBLE);
        }
        btnPause.setVisibility(View.GONE);
        player.setState(Player.PauseReason.NORMAL);
        player.pause("pa58");
        
        lastTouchTime = System.currentTimeMillis();
    }

    public void resumePlayback() {
        // Does nothing before any audio has been loaded. Otherwise it recomputes sentenceIndex
        // from currentSentence and plays from that sentence's start.
        if (TextUtils.isEmpty(currentAudioUri) || currentSentence == null) {
            return;
        }
        btnPlay.setVisibility(View.GONE);
        if (player.getCurrentPosition() > 0) {
            btnPause.setVisibility(View.VISIBLE);
        }
        if (player.getPlayMode() != Player.PlayMode.SIGGLE_DIANDU) {
            player.setState(Player.PauseReason.USER_PAUSE);
        }
        sentenceIndex = indexOfSentence(currentSentence);
        playSentence(currentSentence, "pa60");
    }

    public void playFrom(int index) {
        // Same guards and button handling as resumePlayback, but it continues through
        // setSourcePath rather than restarting at the sentence start.
        if (TextUtils.isEmpty(currentAudioUri) || currentSentence == null) {
            return;
        }
        btnPlay.setVisibility(View.GONE);
        if (player.getCurrentPosition() > 0) {
            btnPause.setVisibility(View.VISIBLE);
        }
        if (player.getPlayMode() != Player.PlayMode.SIGGLE_DIANDU) {
            player.setState(Player.PauseReason.USER_PAUSE);
        }
        
        player.setSourcePath("pa61");
    }

    private void updateAnchorVisibility(boolean showAnchor) {
        // Applies the setting to every live page, not only the visible one. When anchors are shown
        // again and prepareSource is true, it highlights the current sentence's anchor in the
        // current group.
        if (pageContainer != null) {
            int childCount = pageContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                AnchorImageView child = (AnchorImageView) pageContainer.getChildAt(i);
                child.setIshowAnchor(showAnchor);
            }
            if (showAnchor) {
                if (player.prepareSource("pa62")) {
                    List<Anchor> group = anchorsByGroup.get(groupIndex);
                    if (group != null) {
                        for (Anchor anchor : group) {
                            if (anchor.sequence == currentSentence.sequence) {
                                currentAnchorView.setCurrentClickAnchor(anchor);
                                lastAnchorSequence = anchor.sequence;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void playCurrentSentence(String tag) {
        // The text is set even while translation is off. Only the panel's visibility decides
        // whether it is shown.
        chineseTextView.setText(currentSentence.simpleName);
        playSentenceAudio(currentSentence, tag);
        currentAudioUri = currentSentence.audioUri;
    }

    private void playSentenceAudio(final SentenceInfo sentence, String tag) {
        // Audio is resolved in this order: existing local file, then the downloaded database
        // (network dialog if the resource is ready, database URI lookup otherwise), then the
        // network when no database exists.
        if (AudioDownloader.isAudioFileExists(sentence.audioUri)) {
            playAudio(sentence.audioUri);
            return;
        }
        BookDatabase database = BookDatabase.getInstance(resourceName);
        if (database.dbFileExists()) {
            if (DownloadManager2.getInstance().isResourceReady(resourceName, 6)) {
                playWithNetworkDialog(resourceName, sentence.audioUri);
            } else {
                fetchAudioUri(resourceName, sentence.parentId);
            }
        } else { // 未下载，从网络获取
            playWithNetworkCheck(sentence.audioUri);
        }
    }

    private void playWithNetworkDialog(final String resourceName,
            final String audioUri) {
        // With no network, shows a toast and plays nothing.
        if (!NetworkUtils.isNetworkConnected(this)) {
            UiUtil.showCenteredToast(this, R.string.yyk_net_is_not_word);
            return;
        }
        // On mobile data, plays at once when auto-play is allowed, and asks otherwise. On other
        // networks with no book download running, it offers a full update, and both choices still
        // play this sentence.
        if (NetworkUtils.isMobileConnected(this)) {
            if (AppSettings.isAutoPlayEnabled(this)) {
                downloadAndPlay(audioUri);
            } else {
                showNetworkDialog(PageActivity.this,
                        R.string.net_mobile_data_type_hint, R.string.yes,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                downloadAndPlay(audioUri);
                            }
                        }, null);
            }
        } else {

            if (!DownloadManager2.isTaskRunning(resourceName) && !DownloadManager2.containsTask(resourceName)) {
                showConfirmDialog(R.string.yyk_force_update_book_voice_dialog_text_wifi,
                        R.string.yyk_update, R.string.cancel,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                downloadAndPlay(audioUri);
                                startDownload(resourceName);
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                downloadAndPlay(audioUri);
                            }
                        });
            } else {
                downloadAndPlay(audioUri);
            }
        }
    }

    private void fetchAudioUri(final String resourceName, int pid) {
        // Looks up the audio URI for the pid in the database. An empty result plays nothing.
        BookDataManager.getInstance().getPageText(
                1, resourceName, pid,
                new DbWorker.ResultCallback() {
                    @Override
                    public void onResult(int tokenId, Object result) {
                        String audioUri = (String) result;
                        if (!TextUtils.isEmpty(audioUri)) {
                            playAudio(audioUri);
                        }
                    }
                });
    }

    private void playWithNetworkCheck(final String audioUri) {
        // Like playWithNetworkDialog, but never offers the book download, since no database
        // exists.
        if (NetworkUtils.isNetworkConnected(this)) {
            if (NetworkUtils.isMobileConnected(this)) {
                if (AppSettings.isAutoPlayEnabled(this)) {
                    downloadAndPlay(audioUri);
                } else {
                    showNetworkDialog(PageActivity.this,
                            R.string.net_mobile_data_type_hint, R.string.yes,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    downloadAndPlay(audioUri);
                                }
                            }, null);
                }
            } else {
                downloadAndPlay(audioUri);
            }
        } else {
            UiUtil.showCenteredToast(this, R.string.yyk_net_is_not_word);
        }
    }

    private void showConfirmDialog(int contentResId, int okResId,
            int cancelResId, final View.OnClickListener listener, final View.OnClickListener cancelListener) {
        final CommonAlertDialog dialog = new CommonAlertDialog(PageActivity.this);
        dialog.setTitleRes(contentResId);
        dialog.setCancelTextRes(cancelResId);
        dialog.setOkTextRes(okResId);
        dialog.setCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cancel listener is optional. The OK listener is called without a null check,
                // so callers must pass one.
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showNetworkDialog(final Activity activity, int hintResId,
            int btnTextResId, final View.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        final CommonAlertDialog dialog = new CommonAlertDialog(activity);
        dialog.setTitleRes(hintResId);
        dialog.setOkTextRes(btnTextResId);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Agreeing once turns auto-play on, so later plays on mobile data skip this
                // dialog.
                AppSettings.setAutoPlayEnabled(activity, true);
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialog);
                }

            }
        });
        dialog.show();
    }

    private void downloadAndPlay(final String audioSrc) {
        if (!AudioDownloader.isAudioFileExists(audioSrc)) {
            // While downloading, the audio loader shows and swiping is locked. onComplete undoes
            // both whether or not the download succeeded.
            loadingAudioView.setVisibility(View.VISIBLE);
            pageViewPager.setScrollable(false);
            new AudioDownloader().startAudioDownload(this, audioSrc,
                    false, new DownloadListener() {

                        @Override
                        public void onStart(DownloadTask task) {
                        }

                        @Override
                        public void onPause(DownloadTask task) {
                        }

                        @Override
                        public void onProgress(DownloadTask task, int progress) {
                        }

                        @Override
                        public void onResume(DownloadTask task) {
                        }

                        @Override
                        public void onCancel(DownloadTask task) {
                        }

                        @Override
                        public void onError(DownloadTask task) {
                        }

                        @Override
                        public void onComplete(DownloadTask task, boolean succeed) {
                            pageViewPager.setScrollable(true);
                            loadingAudioView.setVisibility(View.GONE);
                            if (succeed) {
                                playAudio(audioSrc);
                            } else {
                                // A failed download resets the whole playback state and shows a
                                // toast. It does not retry.
                                stopPlaybackAndReset("");
                                UiUtil.showCenteredToast(getApplicationContext(), R.string.yyk_audio_download_failed);
                            }
                        }
                    });
        } else {
            playAudio(audioSrc);
        }
    }

    private void playAudio(String audioUri) {
        if (destroyed) {
            return;
        }
        if (currentSentence == null) {
            return;
        }
        if (currentSentence == null) {
            return;
        }
        // Remote URIs are mapped to the local path where AudioDownloader stores them.
        if (audioUri.startsWith("http:") || audioUri.startsWith("https:")) {
            audioUri = AudioDownloader.getAudioPath(audioUri);
        }
        // A-B play locks swiping so the loop's page stays in view. Every other mode unlocks it.
        if (playMode == Player.PlayMode.AB_REPEAT) {
            pageViewPager.setScrollable(false);
        } else {
            pageViewPager.setScrollable(true);
        }
        // A new player is built for each audio file with the current interval and speed. The old
        // one is stopped first.
        if (player != null) {
            player.stop();
            player = null;
        }
        player = PlayerFactory.createPlayer(true, readInterval, playSpeed);
        // The player gets the audioSt of each sentence in the current pid. playedCounts is sized
        // to match, so a 4-sentence paragraph gives four counters at 0.
        List<Integer> ids = collectSentenceIds();
        playedCounts = null;
        playedCounts = new int[ids.size()];
        player.setLooping(readInterval, true);
        player.prepare(audioUri, this, ids, playMode);
        playSentence(currentSentence, "pa63");
        btnPause.setVisibility(View.VISIBLE);
    }

    /**
     * Returns an empty list when the page's sentences or the pid are not loaded yet.
     */
    private List<Integer> collectSentenceIds() {
        List<Integer> ids = new ArrayList<Integer>();
        if (currentSentences != null) {
            List<SentenceInfo> sentences = currentSentences.get(currentPid);
            if (sentences != null) {
                for (SentenceInfo s : sentences) {
                    ids.add(s.audioSt);
                }
            }
        }
        return ids;
    }

    private void showAnchorTips(Anchor anchor, float x, float y) {
        AnchorHighlightView tipsView = new AnchorHighlightView(this);
        // Shows the first-tap tip over the anchor, using the view's scale factors. Dismissing it
        // clears flag F, so later taps play.
        tipsView.show(currentAnchorView, anchor,
                new String[] { UiUtil.getStringRes(getApplicationContext(),
                        R.string.yyk_click_anchor_tips) },
                currentAnchorView.scaleX(), currentAnchorView.scaleY(),
                new AnchorHighlightView.HighlightDismissListener() {

                    @Override
                    public void onDismiss() {
                        SettingsStore.setFlagF(getApplicationContext(), false);
                    }

                });

    }

    private void onAnchorOutsideRange(Anchor anchor, int id) {
        // The reset also clears the A-B endpoints, so a tap outside the range ends the loop and
        // plays the tapped anchor in tap-to-play mode.
        stopPlaybackAndReset("137");
        playAnchor(anchor, id);
    }

    @Override
    public void onAnchorClick(Anchor anchor, int anchorIndex,
            final int sentenceId, float x, float y) {

        // Taps are ignored while pages are loading.
        if (loadingView.getVisibility() != View.GONE) {
            return;
        }
        // 第一次只提示
        if (SettingsStore.isFlagF(getApplicationContext())) {
            showAnchorTips(anchor, x, y);
        } else {
            int id = sentenceId;
            if (!isLocalBook) {
                id = anchor.sentence.id;
            }
            if (playMode == Player.PlayMode.AB_REPEAT) {
                // Until both endpoints exist, each tap sets A and then B instead of playing.
                if (abStartSentence == null || abEndSentence == null) {
                    setAbPoint(anchor, id);
                    return;
                }

                SentenceInfo sentence = findSentence(
                        anchor.pid, id);
                if (sentence == null) {
                    return;
                }
                // The range test orders paragraphs by numeric parentId. Example with A = pid 3 seq
                // 2 and B = pid 5 seq 1: pid 4 is inside, pid 3 seq 1 is outside, and pid 5 seq 3
                // is outside.
                if (isSameParentInAb()) { // 在同pid，同段落中
                    if (sentence.sequence < abStartSentence.sequence
                            || sentence.sequence > abEndSentence.sequence) {
                        onAnchorOutsideRange(anchor, id);
                    } else {
                        playAnchor(anchor, id);
                    }
                } else if (sentence.parentId == abStartSentence.parentId) { // 在起始句子，所在段落中
                    if (sentence.sequence < abStartSentence.sequence) {
                        onAnchorOutsideRange(anchor, id);
                    } else {
                        playAnchor(anchor, id);
                    }
                } else if (sentence.parentId > abStartSentence.parentId
                        && sentence.parentId < abEndSentence.parentId) {
                    playAnchor(anchor, id);
                } else if (sentence.parentId == abEndSentence.parentId) { // 在结尾段落
                    if (sentence.sequence > abEndSentence.sequence) {
                        onAnchorOutsideRange(anchor, id);
                    } else {
                        playAnchor(anchor, id);
                    }
                } else {
                    onAnchorOutsideRange(anchor, id);
                }
            } else {
                playAnchor(anchor, id);
            }
        }
    }

    private void setAbPoint(Anchor anchor, final int id) {
        if (abStartSentence == null) { // 确定开始句A
            // 记录A所在
            abStartPage = currentPageIndex;
            abAnchor = anchor;
            currentPid = anchor.pid;
            abStartSentence = findSentence(anchor.pid, id);
            // 设置A所在的Anchor高亮显示
            currentAnchorView.setCurrentClickAnchor(anchor);
            abRepeatTipsView.setTips(UiUtil.getStringRes(getApplicationContext(),
                    R.string.yyk_choose_repeat_end));
        } else { // B所在
            // If B's sentence cannot be found, abEndSentence stays null and the next tap tries B
            // again.
            abEndSentence = findSentence(anchor.pid, id);
            if (abStartSentence == null || abEndSentence == null) {
                return;
            }
            // Endpoints are put into reading order. A at pid 5 with B at pid 3 is swapped, and so
            // are same-pid sequences 4 then 2.
            if (abStartSentence.parentId > abEndSentence.parentId) { // A在B的后一段
                swapAbEndpoints();
            } else if (abStartSentence.parentId == abEndSentence.parentId
                    && abStartSentence.sequence > abEndSentence.sequence) {
                swapAbEndpoints();
            }
            currentSentence = abStartSentence;
            // 隐藏气泡
            abRepeatTipsView.hideTips();
            // A-B循环
            startAbRepeatPlayback();
        }
    }

    // 互换A-B句子
    private void swapAbEndpoints() {
        SentenceInfo tempSentence = abStartSentence;
        abStartSentence = abEndSentence;
        abEndSentence = tempSentence;
    }

    private void playAnchor(Anchor anchor, int id) {
        currentPid = anchor.pid;
        currentSentence = findSentence(anchor.pid, id);
        // A new tap restarts the repeat counts for every sentence.
        clearPlayedCounts();
        boolean ready = player.prepareSource("pa64");
        // Plays the tapped sentence when prepareSource is true or the play button is hidden.
        // Otherwise playback was paused, and resumePlayback plays the sentence just stored in
        // currentSentence.
        if (ready || btnPlay.getVisibility() != View.VISIBLE) {
            if (currentSentence != null) {

                showTranslation(currentSentence.simpleName);
                if (!currentSentence.audioUri.equals(currentAudioUri)) {
                    player.release("pa65");
                    playCurrentSentence("103");
                } else {
                    if (!player.prepareSource("pa66")) {
                        if (getPlayMode() == Player.PlayMode.GENDU) {
                            playSentence(
                                    currentSentence, "pa67");
                        } else {
                            playCurrentSentence("104");
                        }
                    } else {
                        playSentence(currentSentence,
                                "pa68");
                    }
                }
                // Only tap-to-play and single repeat highlight at once. Continuous modes leave
                // highlighting to onSentenceProgress.
                if (getPlayMode() == Player.PlayMode.SIGGLE_DIANDU) {
                    currentAnchorView.setCurrentClickAnchor(anchor);
                } else if (singleRepeatEnabled) {//单句重复
                    currentAnchorView.setCurrentClickAnchor(anchor);
                }
            }
            ErrorReporter.reportEvent(PageActivity.this,
                    "yyk_page_anchor_click");
        } else {
            resumePlayback();
            currentAnchorView.setCurrentClickAnchor(anchor);
        }
    }

    // 选定A-B-完毕，播放AB之间的句子
    private void startAbRepeatPlayback() {
        // 从A开始,跳转到页,设置sentenceIndex
        scrollToSentencePage(abStartSentence);
        sentenceIndex = indexOfSentence(abStartSentence);
        startPlayMode(Player.PlayMode.AB_REPEAT, "102");
        UiUtil.showCenteredToast(getApplicationContext(), R.string.yyk_ab_mode_scroll_tips);
    }

    private int indexOfSentence(SentenceInfo sentence) {
        int index = 0;
        // Missing input finishes the activity and returns 0.
        if (sentence == null || currentSentences == null) {
            finish();
            return index;
        }
        List<SentenceInfo> sentences = currentSentences.get(sentence.parentId);
        if (sentences != null) {
            for (int i = 0, len = sentences.size(); i < len; i++) {
                // Compares by identity, so the sentence must be the same object as the one in
                // currentSentences. With no match, the current sentenceIndex is returned
                // unchanged.
                if (sentences.get(i) == sentence) {
                    return i;
                }
            }
        }
        index = sentenceIndex;
        return index;
    }

    private void scrollToSentencePage(SentenceInfo sentence) {

        int pageIndex = findPageIndex(sentence.pageNo);
        if (lastPageIndex != pageIndex) {
            // Set before setCurrentItem so onPageSelected does not reset state. Jumping to the
            // page already reached does nothing.
            ignoreScroll = true;
            pageViewPager.setCurrentItem(pageIndex);
            currentPageIndex = pageIndex;
        }
        lastPageIndex = pageIndex;
    }

    // 显示中文释义
    private void showTranslation(String s) {
        // An empty string hides the panel. resetAnchorHighlights relies on this.
        if (!translateEnabled) {
            return;
        }
        if (!TextUtils.isEmpty(s)) {
            translatePanel.setVisibility(View.VISIBLE);
            chineseTextView.setText(s);
        } else {
            translatePanel.setVisibility(View.GONE);
        }
    }

    private SentenceInfo findSentence(int pid, int id) {
        if (currentAnchorView == null || currentSentences == null) {
            return null;
        }
        List<SentenceInfo> list = currentSentences.get(pid);
        // Side effects: groupIndex becomes the pid's position among the sorted keys, and
        // sentenceIndex the match's position. Example: keys {3,7,9} and pid 7 give groupIndex 1.
        groupIndex = currentSentences.indexOfKey(pid);
        if (list != null) {
            Iterator<SentenceInfo> iterator = list.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                SentenceInfo s = iterator.next();
                if (s.id == id) {
                    sentenceIndex = index;
                    return s;
                }
                index++;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        try {
            // Back is ignored while loading. An open settings panel closes first. Any exception
            // just finishes the activity.
            if (loadingView.getVisibility() != View.VISIBLE) {

                if (readSettingView.isPanelShown()) {
                    readSettingView.hidePanel();
                } else {
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            finish();
        }
    }

    public Player.PlayMode getPlayMode() {
        // Reads the player's mode, which can differ from the playMode field.
        return player.getPlayMode();
    }

    private int findNextAnchorPage(int currentIndex) {
        int result = -1;
        int size = pageInfoList.size();
        // First page at or after currentIndex that has anchors, or -1 if there is none. Example:
        // if pages 4 and 5 have no anchors and page 6 does, 4 gives 6.
        if (currentIndex != size) {
            for (int i = currentIndex; i < size; i++) {
                PageInfo info = pageInfoList.get(i);
                if (info.anchors != null && info.anchors.length > 0) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Called when progress reaches the end of the audio. In continuous modes, it moves to the next
     * anchor group on the page, or else to the next page with anchors. Example: with 3 groups,
     * group 1 goes to 2, while group 2 turns the page.
     */
    private void advanceGroup(int total, int position, int loop) {
        Player.PlayMode playMode = getPlayMode();
        if (playMode == Player.PlayMode.LIANDU || playMode == Player.PlayMode.GENDU
                || playMode == Player.PlayMode.AB_REPEAT) {
            if (currentPageIndex > pageInfoList.size() - 1) {
                return;
            }
            if (currentPageIndex < pageInfoList.size() - 1) {
                // currentPageIndex becomes the page after the current view, which is where
                // findNextAnchorPage starts searching.
                currentPageIndex = ((Integer) currentAnchorView.getTag()) + 1;
            }
            int size = anchorsByGroup.size();
            if (size > 1 && groupIndex < size - 1) {
                groupIndex++;
            } else {
                // The last page ends playback instead of wrapping around.
                if ((Integer) currentAnchorView.getTag() == pageInfoList.size() - 1) {
                    stopPlaybackAndReset("138");
                    return;
                }
                groupIndex = 0;
                currentPageIndex = findNextAnchorPage(currentPageIndex);
                if (currentPageIndex == -1) {
                    stopPlaybackAndReset("139");
                    return;
                }
                pageViewPager.setCurrentItem(currentPageIndex);
                if (playMode == Player.PlayMode.AB_REPEAT) {
                    playAnchorGroup(playMode);
                    return;
                }
            }
            if (playMode == Player.PlayMode.LIANDU) {
                startLianDu("105");
            } else if (playMode == Player.PlayMode.GENDU) {
                startGenDu("106");
            } else {
                playAnchorGroup(playMode);
            }
        } else {
            groupIndex = 0;
            stopPlaybackAndReset("141");
        }
    }

    /**
     * Starts the given mode at the first anchor of group groupIndex, from the first sentence of
     * its pid.
     */
    private void playAnchorGroup(Player.PlayMode playMode) {
        List<Anchor> group = anchorsByGroup.get(groupIndex);
        if (group == null || group.size() == 0) {
            return;
        }
        Anchor first = group.get(0);
        currentPid = first.pid;
        currentSentence = findSentence(first.pid, first.sentenceId);
        sentenceIndex = 0;
        startPlayMode(playMode, "107");
    }

    private void highlightGroupPosition(int pid) {
        int groupSize = anchorsByGroup.size();
        // Picks the first group whose first anchor has this pid. With no match, groupIndex is left
        // as it was.
        for (int i = 0; i < groupSize; i++) {
            if (anchorsByGroup.get(i).get(0).pid == pid) {
                groupIndex = i;
                break;
            }
        }
    }

    private void finishPage() {
        stopPlaybackAndReset("142");
        finish();
    }

    private boolean isSameParentInAb() {
        // A missing endpoint finishes the activity as a side effect, then returns false.
        if (abStartSentence != null && abEndSentence != null) {
            return abStartSentence.parentId == abEndSentence.parentId;
        } else {
            finishPage();
            return false;
        }
    }

    private boolean checkSentenceEnd(List<SentenceInfo> group, int percent) {
        if (group.size() > 0) {
            int endPercent = group.get(group.size() - 1).audioEn;
            // Once progress reaches the group's last audioEn, highlights are cleared. It returns
            // true, meaning stop updating, except in A-B mode. Example: last audioEn 8200 and
            // percent 8250 give true.
            if (percent >= endPercent) {
                resetAnchorHighlights();
                if (playMode != Player.PlayMode.AB_REPEAT) {
                    return true;
                }
            }
        }
        return false;
    }

    private void clearPlayedCounts() {
        if (playedCounts != null && playedCounts.length > 0) {
            for (int i = 0, len = playedCounts.length; i < len; i++) {
                playedCounts[i] = 0;
            }
        }
    }

    private boolean handleRepeatEnd(int percent) {
        if (currentSentence == null
                || playMode != Player.PlayMode.AB_REPEAT) {
            return false;
        }
        if (abEndSentence == null || abStartSentence == null) {
            finishPage();
            return true;
        }
        if (isSameParentInAb()) { // 在同PID中
            // For A and B in the same paragraph, passing B's end queues a restart at A. The wait
            // is readInterval only when B is that paragraph's last sentence, and 0 otherwise.
            if (percent >= abEndSentence.audioEn) {
                int delay = 0;
                List<SentenceInfo> sentences = currentSentences.get(currentPid);
                if (sentences.get(sentences.size() - 1) == abEndSentence) {
                    delay = readInterval;
                }
                clearPlayedCounts();
                Message msg = mainHandler.obtainMessage();
                msg.what = MSG_PLAY_AB_START;
                mainHandler.sendMessageDelayed(msg, delay);
                return true;
            }
        } else if (currentSentence.parentId == abEndSentence.parentId &&
                percent > abEndSentence.audioEn) {
            // 超过B句，跳回A句,跳转到页,设置sentenceIndex
            scrollToSentencePage(abStartSentence);
            currentSentence = abStartSentence;
            sentenceIndex = indexOfSentence(currentSentence);
            startPlayMode(playMode, "108");
            clearPlayedCounts();
            return true;
        }
        return false;
    }

    private void delayedPlay(int what) {
        // Pauses only when there is an interval to wait. The pause button stays shown, and the
        // replay follows after readInterval milliseconds through MSG_PLAY_CURRENT.
        if (readInterval > 0) {
            pausePlayback();
        }
        btnPlay.setVisibility(View.GONE);
        btnPause.setVisibility(View.VISIBLE);
        final Message msg = mainHandler.obtainMessage();
        msg.what = MSG_PLAY_CURRENT;
        mainHandler.sendMessageDelayed(msg,readInterval);
    }

    // 按计数重复播放某一句
    private boolean tryRepeatSentence(int total, int percent, int loop) {
        if (currentSentence != null &&
                playedCounts != null && sentenceIndex < playedCounts.length
                && percent >= currentSentence.audioEn) {
            // With repeatCount 3, the counter goes 0→1 and 1→2 with a replay each time, then 2 is
            // not below 2, so play moves on: three plays in all. With repeatCount 1 nothing
            // repeats.
            if (playedCounts[sentenceIndex] < repeatCount - 1) {
                playedCounts[sentenceIndex] += 1;
                delayedPlay(801);
                return true;
            }
        }
        return false;
    }

    /**
     * Clears highlights on the current view and the other pager children, then hides the
     * translation panel.
     */
    private void resetAnchorHighlights() {
        if (currentAnchorView != null) {
            currentAnchorView.clearAnchorHighlights();
        }
        if (pageContainer != null) {
            int childCount = pageContainer.getChildCount();
            if (pageContainer != null && childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    resetPageAnchors(i);
                }
            }
            // The translation is hidden only once a pager container exists.
            showTranslation("");
        }
    }

    // 连读、跟读、AB重复时按播放进度切换当前句子并高亮对应的Anchor
    private void onSentenceProgress(int total, int percent, int index) {
        // A pending repeat wins. Otherwise the sentence at the player's index becomes current, its
        // page is shown, and its anchor and translation are highlighted unless the group or the
        // A-B range has ended.
        if (tryRepeatSentence(total, percent, index)) {
            return;
        }
        if (index != -1 && currentSentences != null && currentAnchorView != null) {
            List<SentenceInfo> sentences = currentSentences.get(currentPid);
            if (sentences != null && sentences.size() != 0 && index < sentences.size()
                    && !checkSentenceEnd(sentences, percent)) {
                currentSentence = sentences.get(index);
                if (currentSentence != null && !handleRepeatEnd(percent)) {
                    scrollToSentencePage(currentSentence);
                    sentenceIndex = index;
                    highlightGroupPosition(currentSentence.parentId);
                    List<Anchor> group = anchorsByGroup.get(groupIndex);
                    // The sequence check avoids highlighting the same anchor again on every
                    // progress tick.
                    if (lastAnchorSequence != currentSentence.sequence && group != null) {
                        for (Anchor anchor : group) {
                            if (anchor.sequence == currentSentence.sequence) {
                                currentAnchorView.setCurrentClickAnchor(anchor);
                                lastAnchorSequence = anchor.sequence;
                                break;
                            }
                        }
                    }
                    showTranslation(currentSentence.simpleName);
                }
            }
        } else if (currentSentences != null && currentAnchorView != null && currentSentence != null) {
            // Without a valid index, highlights are cleared once the group's last sentence has
            // finished.
            List<Anchor> group = anchorsByGroup.get(groupIndex);
            if (group != null && group.size() > 0) {
                Anchor lastAnchor = group.get(group.size() - 1);
                if (lastAnchor != null && lastAnchor.sequence == currentSentence.sequence
                        && percent >= currentSentence.audioEn) {
                    resetAnchorHighlights();
                }
            }
        }
    }

    private void resetPageAnchors(int index) {
        int childCount = pageContainer.getChildCount();
        // Out-of-range indexes are ignored, so callers can pass any child position.
        if (index < 0 || childCount == 0 || index >= childCount) {
            return;
        }
        AnchorImageView child = (AnchorImageView) pageContainer.getChildAt(index);
        if (child != null) {
            child.clearAnchorHighlights();
        }
    }

    private void clearSingleRepeat() {
        singleRepeatEnabled = false;
        setPoemFlag(!singleRepeatEnabled);
    }

    @Override
    public void onProgress(final int total, final int percent, final int loop) {
        try {
            // Dispatch order: end of audio advances the group, single repeat replays at the
            // sentence end, continuous modes go to onSentenceProgress, and tap-to-play stops at
            // the sentence end.
            if (percent == total && anchorsByGroup != null
                    && anchorsByGroup.size() > 0) {
                advanceGroup(total, percent, loop);//进入下一循环
            } else if (singleRepeatEnabled) {//句子循环
                if (percent >= currentSentence.audioEn) {
                    delayedPlay(800);
                }
            } else {
                if (player.getPlayMode() != Player.PlayMode.SIGGLE_DIANDU) {
                    onSentenceProgress(total, percent, loop);
                } else {
                    if (percent >= currentSentence.audioEn) {
                        groupIndex = 0;
                        stopPlaybackAndReset("121"+ "_" + percent + "_" +
                                currentSentence.audioEn);
                    }
                }
            }
        } catch (NullPointerException e) {
            // The reported file and line are those of the Throwable created here, inside
            // onProgress, not of the place the exception arose. The activity then finishes.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.reportError(
                    element.getFileName() + ":" + element.getLineNumber(),
                    e.toString(), "error_report_other", "error_report_activity");
            finish();
        }
    }

    private int findPageIndex(String pageNo) {
        int i = 0;
        // Index of the first page with this pageNo, or -1.
        for (PageInfo info : pageInfoList) {
            if (info.pageNo.equals(pageNo)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private void stopPlaybackAndReset(String from) {

        // Central reset: it drops queued messages, clears the A-B and hint state, returns to
        // SIGGLE_DIANDU, releases the player under the caller's tag, restores button looks, and
        // clears single repeat and highlights. Most mode changes call it before starting.
        dismissVolumeDialog();
        mainHandler.removeCallbacksAndMessages(null);
        abAnchor = null;
        btnPlay.setVisibility(View.GONE);
        btnPause.setVisibility(View.GONE);
        btnPlay.setVisibility(View.GONE);
        ignoreScroll = false;
        searchTipShown = false;
        lastAnchorSequence = -1;
        sentenceIndex = 0;
        playMode = Player.PlayMode.SIGGLE_DIANDU;
        pageViewPager.setScrollable(true);
        abStartPage = -1;
        audioHintShown = false;
        player.release(from + "_pa71");
        abRepeatTipsView.hideTips();
        abStartSentence = null;
        abEndSentence = null;
        lianduIcon.setImageResource(R.drawable.yyk_ic_lianxu_pressed);
        lianduLabel.setTextColor(colorGray);

        genduIcon.setImageResource(R.drawable.ic_speker_pressed);
        genduLabel.setTextColor(colorGray);

        abRepeatIcon.setImageResource(R.drawable.yyk_a_b_repeat_pressed);
        abRepeatLabel.setTextColor(colorGray); 
        pageViewPager.setScrollable(true);
        clearSingleRepeat();
        resetAnchorHighlights();
        lastPageIndex = -1;
    }

    @Override
    public void onStateChanged(Player.PauseReason state) {

    }

    @Override
    public void onModeChanged(Player.PlayMode mode) {
    }

    @Override
    protected void onDestroy() {
        // The steps run in order inside one try, so an exception in one step skips the steps after
        // it. destroyed is set right after the player stops, so later download callbacks do not
        // play.
        try {
            player.stop();
            destroyed = true;
            DisplayUtils.getAccountManager(this).removeListener(playerListener);
            screenLock.cancelTimer();
            unregisterReceiver(screenReceiver);
            for (Map.Entry<String, SentenceRequest> entry : sentenceRequests.entrySet()) {
                entry.getValue().cancel();
            }
            if (pageInfosRequest != null) {
                pageInfosRequest.cancel();
            }
            if (currentAnchorView != null) {
                currentAnchorView.release();
            }
            mainHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {

        }
        super.onDestroy();
    }
    
    private class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) || action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (DisplayUtils.isTopActivity(getApplicationContext(), PageActivity.this.getClass().getName())
                        || isPlayerReady()) {
                    return;
                }
            }
        }
    }
    
    /**
     * Pauses playback on login. Logout and account changes are ignored.
     */
    class AccountPauseListener implements AccountManager.AccountListener {

        @Override
        public void onLogin(String resourceName) {
            pausePlayback();
        }

        @Override
        public void onLogout(String currentTheme) {}

        @Override
        public void onAccountChanged(String currentTheme) {}

    }

    /**
     * Created with the activity on the main thread, so its messages run there. MSG_PLAY_AB_START
     * restarts the loop at A, and MSG_PLAY_CURRENT applies the mode again and replays the current
     * sentence.
     */
    Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PLAY_AB_START:
                // 跳转到页,设置sentenceIndex
                scrollToSentencePage(abStartSentence);
                currentSentence = abStartSentence;
                sentenceIndex = indexOfSentence(abStartSentence);
                playSentence(abStartSentence, "pa69");
                break;

            case MSG_PLAY_CURRENT:
                player.setMode(playMode);
                sentenceIndex = indexOfSentence(currentSentence);
                playSentence(currentSentence, "pa70");
                break;
            }
        }

    };
}
