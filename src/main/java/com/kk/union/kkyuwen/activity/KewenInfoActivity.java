/*
 * Shows one lesson from a unit list as swipeable tabs: the main text, the characters to write, the
 * characters to read, and the word groups. From these tabs the user can start dictation practice
 * or open the explanation and translation screens. onCreate reads the list and index from the
 * intent, then loadKewen picks a source: a local book-database lookup through KewenDb, whose
 * answers return in onResult, or two Volley requests. On success either path ends in displayKewen,
 * which fills pageViews through addTabs, binds them to the pager and tab strip, and then calls
 * selectStartPage. Swiping past the first or last tab relaunches this activity on the neighbouring
 * lesson and finishes the current one.
 */
package com.kk.union.kkyuwen.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.opensource.view.ViewPagerIndicator;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.database.KewenDb;
import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.kkdict.activity.DetailActivity;
import com.kk.union.kkdict.utils.CizuDetailLauncher;
import com.kk.union.kkyingyuk.view.ControllViewPager;
import com.kk.union.kkyuwen.entity.Dictation;
import com.kk.union.kkyuwen.entity.DictationGroups;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.kkyuwen.entity.Word;
import com.kk.union.kkyuwen.storage.DictationSettings;
import com.kk.union.kkyuwen.support.VoicePlayer;
import com.kk.union.kkyuwen.view.KewenZhengwenView;
import com.kk.union.kkyuwen.view.TianZiView;
import com.kk.union.log.ErrorReporter;
import com.kk.union.media.PoemPlayController;
import com.kk.union.media.PoemPlayer;
import com.kk.union.net.netbean.YuwenExplainInfoResp;
import com.kk.union.net.netbean.YuwenKewenInfoResp;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.YuwenExplainInfoRequest;
import com.kk.union.net.request.YuwenKewenInfoRequest;
import com.kk.union.util.AccountManager;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.ScreenKeeper;
import com.kk.union.util.ShareManager;
import com.kk.union.util.TypefaceCache;
import com.kk.union.util.UiUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides handling clicks on its own buttons, the activity gets KewenDb answers through onResult,
 * record requests from the main-text view through onRecordRequested, and play-state changes from
 * PoemPlayController through onPlayStateChanged.
 */
public class KewenInfoActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback, KewenZhengwenView.RecordRequestListener, PoemPlayController.PlayStateListener {

    /**
     * Intent extra keys read in onCreate. The swipe listener writes the list, index and history
     * keys again when it relaunches this activity for a neighbouring lesson.
     */
    public static final String KEY_KEWEN_LIST = "kewen_list";
    public static final String KEY_KEWEN_LIST_INDEX = "kewen_list_index";
    public static final String KEY_ALREADY_ADD_HISTORY = "is_already_add_history";
    public static final String KEY_WRITE_READ = "write_read";
    public static final String KEY_UNIT_NAME = "unit_name";

    private static final String DIALOG_CONFIG_NAME = "ListenPreparedDialogConfig";
    private static final String KEY_NEVER_SHOW = "is_nenver_show";
    private static final boolean ENABLED = true;

    private Context context;

    private ControllViewPager viewPager;//显示每篇课文的viewpager
    private ViewPagerIndicator tabIndicator;
    /**
     * Pages in display order. KewenPagerAdapter serves views straight from this list, so its size
     * is the page count, and the swipe listener compares the current item against its last index.
     */
    private LinkedList<View> pageViews;//pager中一个view占一页
    private KewenPagerAdapter pagerAdapter;

    private final static String TAG = "KewenInfoActivity";
    private int gradeId;
    private int pressId;
    private ExpressionAdapter expressionAdapter;//表达应用适配器
    private LayoutInflater inflater;
    private Typeface wordTypeface;
    private Typeface pinyinTypeface;

    /**
     * Cleared by closeActivity and by swipe navigation. The thread in startReadTimer checks it
     * after its delay before stamping a read time on the current lesson.
     */
    private boolean shouldRecordRead;
    /**
     * Created lazily by addTabs, with one title per page in the same order as pageViews.
     * getPageTitle reads it by position.
     */
    private ArrayList<String> tabTitles;
    /**
     * Minimum horizontal finger travel, in pixels, that counts as a lesson swipe. It is a
     * twentieth of the screen width, so a 1080 px wide screen gives 54 px.
     */
    private float swipeThreshold;

    /**
     * Read from the "from" extra in onCreate.
     */
    private int fromSource;

    /**
     * Stays -1 until addTabs records the index of the first dictation page it appends.
     */
    private int initialPage;
    /**
     * The main-text page. It is null until addTabs creates it, which is why every use below checks
     * for null first.
     */
    private KewenZhengwenView zhengwenView;
    private TextView placeholderView;//占位view

    private ImageButton detailInfoButton;//详细信息,课文解析一类的按钮
    private ImageButton translationButton;

    private TextView writeDictationButton;//练习开始的按钮--写
    private TextView readDictationButton;//练习开始的按钮--读
    private TextView cizuDictationButton;//练习开始的按钮--词组
    /**
     * Position of the shown lesson in kewenList. The swipe listener decrements or increments this
     * field when it builds the intent for the neighbouring lesson.
     */
    private int kewenIndex;
    private ArrayList<Kewen> kewenList;//一个单元课文列表
    /**
     * Texts of completedDictations with empty texts dropped. It backs the word-group list, so it
     * can be shorter than completedDictations.
     */
    private ArrayList<String> cizuList;
    /**
     * Passed through unchanged to the neighbouring lesson when swiping.
     */
    private boolean alreadyInHistory;
    private ShareManager shareHelper;

    private ImageView titleBackButton;//返回按钮
    private View firstNoteGuideView;//第一次使用笔记引导页面
    private View firstDetailGuideView;//第一次使用详细解析引导页面
    private View loadingView;//正在加载布局
    private View loadingFailedView;//加载失败布局

    /**
     * When true, selectStartPage opens page 1 instead of page 0.
     */
    private boolean writeRead;

    private String unitName;//单元名称
    private SharedPreferences preferences;
    private ResultListener resourceListener;
    /**
     * Tag set on both Volley requests issued here. onDestroy passes it to cancelAll.
     */
    private final Object requestTag = new Object();

    private ScreenKeeper screenKeeper;

    /**
     * Created once by registerDownloadCallback and handed to VoicePlayer.prepareVoice whenever a
     * dictation button is clicked.
     */
    private VoicePlayer.PlayCallback downloadCallback;
    /**
     * Last download step reported by the download-step broadcast. It starts at 0 and is passed
     * back to prepareVoice.
     */
    private int downloadStep;
    /**
     * Opens the word detail when a word-group row is tapped.
     */
    private CizuDetailLauncher speechPlayer;

    /**
     * Reads the lesson list and position from the intent, wires up the views and starts loading.
     * If the list is null, the index is past its end, or the chosen entry is null, the activity
     * finishes early. In that case none of the listeners, receivers or callbacks further down are
     * registered, which onDestroy has to tolerate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.yuwen_kewen_info);

        // Created before the lesson check so that onDestroy can cancel its timer even when
        // onCreate finishes early. 30*60*1000 ms is 1,800,000 ms.
        screenKeeper = new ScreenKeeper(getWindow());
        screenKeeper.keepScreenOnFor(30*60*1000); // 30 分钟

        // Missing extras fall back to 0 or false. A neighbouring instance started by the swipe
        // listener gets only the list, index and history flag, so every other extra here reads as
        // its default.
        gradeId = getIntent().getIntExtra("param_grade_id", 0);
        pressId = getIntent().getIntExtra("param_press_id", 0);
        alreadyInHistory = getIntent().getBooleanExtra(KEY_ALREADY_ADD_HISTORY, false);
        kewenList = getIntent().getParcelableArrayListExtra(KEY_KEWEN_LIST);
        kewenIndex = getIntent().getIntExtra(KEY_KEWEN_LIST_INDEX, 0);
        fromSource = getIntent().getIntExtra("from", 0);
        writeRead = getIntent().getBooleanExtra(KEY_WRITE_READ, false);
        unitName = getIntent().getStringExtra(KEY_UNIT_NAME);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        firstNoteGuideView = findViewById(R.id.first_note_guide_view);
        firstNoteGuideView.setOnClickListener(this);

        firstDetailGuideView = findViewById(R.id.first_detail_guide_view);
        firstDetailGuideView.setOnClickListener(this);

        titleBackButton = (ImageView) findViewById(R.id.kewen_info_title_back_button);

        viewPager = (ControllViewPager) findViewById(R.id.kewen_info_viewpager_id);
        tabIndicator = (ViewPagerIndicator) findViewById(R.id.kewen_info_tab_Button_line_id);

        tabIndicator.setIndicatorColorResource(R.color.union_main_green);
        tabIndicator.setTextColorResources(R.color.text_gray_333333, R.color.union_main_green);
        tabIndicator.setTextSize(15);


        detailInfoButton = (ImageButton) findViewById(R.id.kewen_info_detail_info_btn);
        detailInfoButton.setOnClickListener(this);
        translationButton = (ImageButton) findViewById(R.id.kewen_info_translation_btn);
        translationButton.setOnClickListener(this);

        loadingView = findViewById(R.id.view_loading);
        loadingView.setVisibility(View.VISIBLE);
        loadingFailedView = findViewById(R.id.view_loading_failed);
        loadingFailedView.setVisibility(View.GONE);
        loadingFailedView.setOnClickListener(this);

        // -1 means no dictation page has been added yet.
        initialPage = -1;
        swipeThreshold = DisplayUtils.getScreenWidth(this) / 20;
        pageViews = new LinkedList<View>();
        wordTypeface = TypefaceCache.getTypeface(this, 1);
        pinyinTypeface = TypefaceCache.getTypeface(this, 2);

        titleBackButton.setOnClickListener(this);
        // Lets a swipe on the first or last page move to another lesson instead of another tab.
        viewPager.setOnTouchListener(new ViewPagerSwipeListener());

        // kewenIndex is checked only against the list size here, before the list entry is read.
        if (kewenList != null && kewenIndex < kewenList.size()) {
            Kewen kewen = kewenList.get(kewenIndex);
            if (kewen == null) {
                Logger2.dumpCurrent();
                this.finish();
                return;
            }
            // The lesson's type is passed as the book id. The cache check inside loadKewen uses
            // the type of the current list entry.
            loadKewen(kewen.type, kewen.serverId);
            // 用于翻译按钮的显示判断
            if (kewenList.get(kewenIndex).lastIndex == 5) translationButton.setVisibility(View.VISIBLE);

            shareHelper = new ShareManager(this);
            // The launch callback does nothing. Only openDetail is used, from the word-group list.
            speechPlayer = new CizuDetailLauncher(this, new CizuDetailLauncher.OnLaunchListener() {
                @Override
                public void onLaunched() {

                }
            });

            // Removed again in onDestroy.
            resourceListener = new ResultListener();
            DisplayUtils.getAccountManager(this).addListener(resourceListener);

            // The system receiver and the download callback must exist before the screen is used:
            // onDestroy unregisters the receiver, and the dictation buttons pass the callback to
            // prepareVoice.
            registerCloseReceiver();
            showVolumeDialog();

            registerDownloadCallback();
            // Routes play-state changes of the shared PoemPlayController to onPlayStateChanged
            // below.
            PoemPlayController.getInstance(this).setListener(this);
        } else { // 如果上一个页面传递进来的课文列表为空，这是不正常的，直接结束该页面
            this.finish();
        }
    }

    /**
     * While the main-text page exists, the volume dialog is wanted only while it is playing.
     * Before that page is built, the base class decides.
     */
    @Override
    protected boolean shouldShowVolumeDialog() {
        return zhengwenView != null ? zhengwenView.isPlaying() : super.shouldShowVolumeDialog();
    }

    /**
     * Play states 4 and 7 enable the volume dialog; every other state dismisses it. The item is
     * then forwarded to the main-text view so it can update its own controls.
     */
    @Override
    public void onPlayStateChanged(PoemPlayer.PlayItem playItem, int globeId, int index, int length) {
        switch (playItem.playState) {
            case 4:
            case 7:
                setVolumeDialogEnabled(true);
                break;
            default:
                dismissVolumeDialog();
                break;
        }
        if (zhengwenView != null) zhengwenView.onPlayStateChanged(playItem);
    }

    private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (zhengwenView != null) {
                String action = intent.getAction();
                if ((action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) || action.equals(Intent.ACTION_SCREEN_OFF))
                        && !DisplayUtils.isTopActivity(getApplicationContext(), KewenInfoActivity.this.getClass().getName())
                        && !zhengwenView.isPlaying()) {
                    // 暂不处理
                }
            }
        }
    };

    /**
     * Listens for the close-system-dialogs broadcast (sent, for example, when Home is pressed) and
     * for screen-off. The receiver is unregistered in onDestroy.
     */
    protected void registerCloseReceiver() {
        // 注册关闭系统对话框（按home键）和灭屏的广播处理
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(systemReceiver, intentFilter);
    }

    /**
     * When the main-text view asks to record, its playback is paused first through
     * pauseZhengwenPlayback.
     */
    @Override
    public void onRecordRequested() {
        pauseZhengwenPlayback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chooses the source from whether the book database for the current lesson's type exists. If
     * it does, both lesson and explanation come from the local database. Otherwise the lesson and
     * its explanation are requested separately over the network. The retry tap on the failure view
     * calls this again.
     */
    private void loadKewen(int bookId, int serverId) {
        if (isCachedInDatabase()) {
            loadFromDatabase(bookId, serverId);
        } else {
            fetchKewenFromNetwork(bookId, serverId);
            loadExplainInfo(serverId);
        }
    }

    /**
     * 从数据库查询课文及解析信息
     */
    private void loadFromDatabase(int bookId, int serverId) {
        // Both queries are asynchronous and use this activity as the callback. Results come back
        // in onResult keyed by 20001 for the lesson and 20002 for the explanation list. The long
        // arguments are passed through as given.
        KewenDb.getInstance().updateKewen(20001, kewenList.get(kewenIndex), 64639L, this);
        KewenDb.getInstance().getKewenList(20002, bookId, serverId, 135L, this);
    }

    /**
     * 通过课文ID 查询课文详情
     */
    private void fetchKewenFromNetwork(int bookId, int serverId) {
        // On success, the list entry is replaced by the lesson built from the response, so later
        // clicks and neighbour intents carry the fetched data. On error, the failure view is
        // shown; tapping it calls loadKewen again.
        YuwenKewenInfoRequest request = new YuwenKewenInfoRequest(serverId, new Response.Listener<YuwenKewenInfoResp>() {
            @Override
            public void onResponse(YuwenKewenInfoResp response) {
                kewenList.set(kewenIndex, response.data.toKewen());
                // Rebuilds the pages and selects the start page only after the entry has been
                // replaced, so displayKewen and the translation-button check see the fetched
                // lesson.
                displayKewen(kewenList.get(kewenIndex));
                selectStartPage();
                // 根据课文类型判断是否显示翻译按钮
                if(kewenList.get(kewenIndex).lastIndex == 5) translationButton.setVisibility(View.VISIBLE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingFailedView.setVisibility(View.VISIBLE);
            }
        });
        // Tagging lets onDestroy cancel the request if the screen closes before the response
        // arrives.
        request.setTag(requestTag);
        VolleyQueues.getExistingQueue().add(request);
    }

    /**
     * Asks the BookDatabase for the current lesson's type whether its database exists. The answer
     * decides the path taken in loadKewen.
     */
    private boolean isCachedInDatabase() {
        return BookDatabase.getInstance(kewenList.get(kewenIndex).type).isDatabaseExist();
    }

    /**
     * 获取解析信息，有解析时显示详细信息按钮
     */
    private void loadExplainInfo(int serverId) {
        // The detail button becomes visible as soon as the response holds at least one
        // explanation. An error leaves the button as it was.
        YuwenExplainInfoRequest request = new YuwenExplainInfoRequest(serverId, new Response.Listener<YuwenExplainInfoResp>() {
            @Override
            public void onResponse(YuwenExplainInfoResp yuwenExplainInfoResp) {
                List<Object> list = new ArrayList<Object>();
                for (YuwenExplainInfoResp.ExplainDetail detail : yuwenExplainInfoResp.getData()) {
                    list.add(detail.toExplainInfoList());
                }
                if (list.size() != 0) {
                    detailInfoButton.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        request.setTag(requestTag);
        VolleyQueues.getExistingQueue().add(request);
    }

    /**
     * 显示第一次使用的引导
     */
    private void showFirstGuide() {
        // The note guide is considered only when shouldSkipGuide returns false, and then only for
        // grade ids 7 to 14 combined with press ids 5 to 9.
        if (!shouldSkipGuide()) {
            // 仅对指定的年级和出版社显示引导
            if (gradeId > 0 && ((gradeId == 7) || (gradeId == 8) || (gradeId == 9)
                    || (gradeId == 10) || (gradeId == 11) || (gradeId == 12) || (gradeId == 13) || (gradeId == 14))
                    && ((pressId == 5) || (pressId == 7) || (pressId == 8) || (pressId == 6) || (pressId == 9))) {

                // 延时1秒显示引导页
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (firstNoteGuideView != null) {
                            firstNoteGuideView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * DbWorker answer for the two queries from loadFromDatabase. A lesson result is accepted only
     * if it is non-null and has a positive serverId; otherwise the failure view is shown so the
     * user can retry. An explanation result shows the detail button when the list is non-empty.
     * Other request codes are ignored.
     */
    @Override
    public void onResult(int requestCode, Object result) {
        switch (requestCode) {
            case 20001:
                Kewen k = ((Kewen) result);
                if (k != null && k.serverId > 0) {
                    // Replacing the list entry makes the database version the one that dictation,
                    // detail, translation and swipe intents use from here on.
                    kewenList.set(kewenIndex, k);
                    displayKewen(kewenList.get(kewenIndex));
                    selectStartPage();
                    // 根据课文类型判断是否显示翻译按钮
                    if(kewenList.get(kewenIndex).lastIndex == 5) translationButton.setVisibility(View.VISIBLE);
                } else {
                    loadingFailedView.setVisibility(View.VISIBLE);
                }
                break;
            case 20002:
                List<?> list = (List<?>) result;
                if (list != null && !list.isEmpty()) {
                    detailInfoButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * 展示一首课文信息
     */
    private void displayKewen(Kewen kewen) {
        // Hides the loading view, creates the pager adapter once, appends the lesson's pages,
        // attaches the tab strip to the pager and refreshes it. It then saves first-prompt flags
        // keyed by the lesson's type and serverId.
        loadingView.setVisibility(View.GONE);
        if (pagerAdapter == null) {
            pagerAdapter = new KewenPagerAdapter();
        }
        viewPager.setAdapter(pagerAdapter);
        if (kewen != null) addTabs(kewen);
        // The tab strip reads titles from the adapter, so it is attached after addTabs has filled
        // tabTitles and pageViews.
        tabIndicator.setViewPager(viewPager);
        pagerAdapter.notifyDataSetChanged();
        DictationSettings.savePromptFlags(context, new DictationSettings.FirstPromptFlags(kewen.type, kewen.serverId));
    }

    /**
     * 加一首课文所有的页面
     */
    private void addTabs(final Kewen kewen) {
        if (!TextUtils.isEmpty(kewen.jsonContent)) {
            TextView tabTitle = createTabTitle();
            tabTitle.setText(R.string.yuwen_kewen_info_tab_content);
            if (tabTitles == null) {
                tabTitles = new ArrayList<String>();
            }
            tabTitles.add(getResources().getString(R.string.yuwen_kewen_info_tab_content));
            // The text view shares the activity's ShareManager, created in onCreate before loading
            // starts.
            zhengwenView = new KewenZhengwenView(KewenInfoActivity.this, kewen);
            zhengwenView.setShareUtil(shareHelper);
            pageViews.add(zhengwenView);
        }
        if (kewen.dictations != null && kewen.dictations.size() > 0) {
            TextView tabTitle = createTabTitle();
            tabTitle.setText(R.string.yuwen_kewen_info_tab_write);
            if (tabTitles == null) {
                tabTitles = new ArrayList<String>();
            }
            tabTitles.add(getResources().getString(R.string.yuwen_kewen_info_tab_write));

            // The write and read pages inflate the same layout. onClick tells their start buttons
            // apart only by comparing against the fields set here.
            View view = inflater.inflate(R.layout.yuwen_kewen_info_hanzi_page, null);
            writeDictationButton = (TextView) view.findViewById(R.id.kewen_info_write_page_start_dictation);
            ListView writeListView = (ListView) view.findViewById(R.id.kewen_info_write_listview);
            pageViews.add(view);
            writeDictationButton.setOnClickListener(this);
            // Write characters are shown in rows of four. The flag passed here is true only for
            // this page.
            writeListView.setAdapter(new HanziAdapter(kewen.dictations, true));

            if (initialPage == -1) {
                initialPage =pageViews.size() - 1;
            }
        }

        if (kewen.reviewDictations != null && kewen.reviewDictations.size() > 0) {
            TextView tabTitle = createTabTitle();
            tabTitle.setText(R.string.yuwen_kewen_info_tab_read);
            if (tabTitles == null) {
                tabTitles = new ArrayList<String>();
            }
            tabTitles.add(getResources().getString(R.string.yuwen_kewen_info_tab_read));
            View view = inflater.inflate(R.layout.yuwen_kewen_info_hanzi_page, null);
            readDictationButton = (TextView) view.findViewById(R.id.kewen_info_write_page_start_dictation);
            ListView readListView = (ListView) view.findViewById(R.id.kewen_info_write_listview);
            pageViews.add(view);
            readDictationButton.setOnClickListener(this);
            readListView.setAdapter(new HanziAdapter(kewen.reviewDictations, false));

            if (initialPage == -1) {
                initialPage = pageViews.size() - 1;
            }
        }

        if (kewen.completedDictations != null && kewen.completedDictations.size() > 0) {
            TextView tabTitle = createTabTitle();
            tabTitle.setText(R.string.yuwen_kewen_info_tab_cizu);
            if (tabTitles == null) {
                tabTitles = new ArrayList<String>();
            }
            tabTitles.add(getResources().getString(R.string.yuwen_kewen_info_tab_cizu));
            View view = inflater.inflate(R.layout.yuwen_kewen_info_hanzi_page, null);
            cizuDictationButton = (TextView) view.findViewById(R.id.kewen_info_write_page_start_dictation);
            pageViews.add(view);
            cizuDictationButton.setOnClickListener(this);
            ListView cizuListView = (ListView) view.findViewById(R.id.kewen_info_write_listview);
            // Tapping a word-group row opens the detail of that row's text through speechPlayer.
            // Empty texts are ignored.
            cizuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String text = (String) parent.getItemAtPosition(position);
                    if (!TextUtils.isEmpty(text)) {
                        Word word = new Word(text);
                        if (position >= 0 && position < kewen.completedDictations.size())
                            word.spell = kewen.completedDictations.get(position).word.spell;
                        word.copyFromKewen(kewen);
                        speechPlayer.openDetail(text, 1, false);
                    }
                }
            });
            // Rebuilt for this lesson. Only non-empty texts are kept, and the list shown uses the
            // same order.
            cizuList = new ArrayList<String>();
            for (Dictation d : kewen.completedDictations) {
                if (!TextUtils.isEmpty(d.word.text)) cizuList.add(d.word.text);
            }
            cizuListView.setAdapter(new PinyinAdapter(this, cizuList));

            if (initialPage == -1) {
                initialPage = pageViews.size() - 1;
            }
        }

        // With more than one page the page-change listener is attached; with exactly one page the
        // tab strip is hidden.
        int size = tabTitles.size();
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                tabIndicator.setOnPageChangeListener(new PageChangeListener());
            }
        } else {
            tabIndicator.setVisibility(View.GONE);
        }

    }

    /**
     * 句子类型的课文拆开，每句一页
     */
    private void addSentenceTabs(Kewen kewen) {
        // Splits the "l" array into one kewen per element. Each element is wrapped as {"l":
        // [element]} with lastIndex 2. Each resulting page is titled with the name of its first
        // dictation group.
        ArrayList<Kewen> sentence = new ArrayList<Kewen>();
        try {
            JSONArray jsonArray = new JSONObject(kewen.jsonContent).getJSONArray("l");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject newKewenJsonObject = new JSONObject();
                JSONObject object = jsonArray.getJSONObject(i);
                newKewenJsonObject.put("l", new JSONArray().put(object));
                Kewen newKewen = new Kewen();
                newKewen.lastIndex = 2;
                newKewen.jsonContent = newKewenJsonObject.toString();
                sentence.add(newKewen);
            }
        } catch (Exception e) {
            StackTraceElement eee = new Throwable().getStackTrace()[0];
            ErrorReporter.record(eee.getFileName() + ":" + eee.getLineNumber(), e.toString());
        }

        for (Kewen k : sentence) {
            TextView tabTitle = createTabTitle();
            DictationGroups groups = DictationGroups.parse(k.jsonContent);
            tabTitle.setText(groups.groups.get(0).name);
            if (tabTitles == null) {
                tabTitles = new ArrayList<String>();
            }
            tabTitles.add(groups.groups.get(0).name);

            zhengwenView = new KewenZhengwenView(KewenInfoActivity.this, k);
            zhengwenView.setShareUtil(shareHelper);
            pageViews.add(zhengwenView);
        }

        int size = tabTitles.size();
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                tabIndicator.setOnPageChangeListener(new PageChangeListener());
            }
        } else {
            tabIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a centred title view whose text size comes from a dimension resource in pixels, so it
     * is set with COMPLEX_UNIT_PX rather than scaled again. A layout weight of 1 shares the width
     * equally among titles.
     */
    private TextView createTabTitle() {
        float textSizeTitle = getResources().getDimension(R.dimen.text_size_15sp);
        int textColor = getResources().getColor(R.color.yuwen_main_text_color);
        TextView titleView = new TextView(this);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTitle);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return titleView;
    }

    private void startReadTimer() {
        if (!alreadyInHistory) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DisplayUtils.sleep(3000);
                    if (shouldRecordRead && kewenList != null && kewenList.size() > 0) {
                        kewenList.get(kewenIndex).time = System.currentTimeMillis();
                    }
                }
            });
            shouldRecordRead = true;
            thread.start();
        }
    }

    /**
     * Runs only once the tab strip has children. With writeRead, page 1 is selected, which is
     * whatever second page addTabs produced. Otherwise the guide check runs and page 0 is
     * selected.
     */
    private void selectStartPage() {
        if (tabIndicator.getChildCount() > 0) {
            getResources().getColor(R.color.union_main_green);
            if (writeRead) {
                viewPager.setCurrentItem(1);
            } else {
                showFirstGuide();
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * When the user returns to this screen, any popups left open on the main-text view are
     * dismissed, and the resume is recorded as an event.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (zhengwenView != null) zhengwenView.dismissPopups();

        ErrorReporter.record(context, "yuwen_keweninfo_resume");
    }

    /**
     * Cancels the tagged requests, stops the screen-on timer, clears the voice callback and
     * releases the text view's media listener before unregistering. unregisterReceiver throws
     * IllegalArgumentException for a receiver that was never registered, which happens when
     * onCreate finished early. That exception is caught and recorded, and any calls after the
     * throwing one in the block are skipped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (zhengwenView != null) {
            zhengwenView.onDestroyView();
        }

        // Only this queue is checked for null before requests carrying requestTag are cancelled.
        RequestQueue queue = VolleyQueues.getDiskQueue(this);
        if (queue != null) {
            queue.cancelAll(requestTag);
        }

        screenKeeper.cancelTimer();
        VoicePlayer.clearCallback(downloadCallback);

        if (zhengwenView != null) zhengwenView.releaseMediaListener();
        try {
            unregisterReceiver(systemReceiver);
            unregisterDownloadReceiver();
            DisplayUtils.getAccountManager(this).removeListener(resourceListener);
        } catch (IllegalArgumentException e) {
            StackTraceElement eee = new Throwable().getStackTrace()[0];
            ErrorReporter.record(eee.getFileName() + ":" + eee.getLineNumber(), e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Back goes through closeActivity so the pending read stamp is dropped before finishing.
     */
    @Override
    public void onBackPressed() {
        closeActivity();
    }

    /**
     * Clears shouldRecordRead before finishing so a read-timer thread still sleeping will not
     * stamp the lesson.
     */
    public void closeActivity() {
        shouldRecordRead = false;
        this.finish();
    }

    /**
     * Dispatches by view identity. The guide views form a two-step chain. Each dictation button
     * starts DictationActivity only when VoicePlayer.prepareVoice returns true, passing its own
     * list, the grade id and a Distinguish flag that is true only for the write list. The
     * word-group button also sets new_words. A tap on the failure view hides it and reloads the
     * current lesson.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(titleBackButton)) {
            closeActivity();
        } else if (v.equals(firstNoteGuideView)) {
            // First guide tap: the note guide gives way to the detail guide, and a tap on the
            // detail guide hides both.
            firstNoteGuideView.setVisibility(View.GONE);
            //显示第二引导页面
            firstDetailGuideView.setVisibility(View.VISIBLE);
        } else if (v.equals(firstDetailGuideView)) {
            firstNoteGuideView.setVisibility(View.GONE);
            firstDetailGuideView.setVisibility(View.GONE);
        // 进入听写
        } else if (v.equals(writeDictationButton)) {
            if (VoicePlayer.prepareVoice(this, downloadCallback, downloadStep)) {
                Intent intent = new Intent(this, DictationActivity.class);
                intent.putExtra("words", kewenList.get(kewenIndex).dictations);
                intent.putExtra("gradeId", gradeId);
                intent.putExtra("Distinguish", true);
                startActivity(intent);
            }

        } else if (v.equals(readDictationButton)) {
            if (VoicePlayer.prepareVoice(this, downloadCallback, downloadStep)) {
                Intent intent = new Intent(this, DictationActivity.class);
                intent.putExtra("words", kewenList.get(kewenIndex).reviewDictations);
                intent.putExtra("gradeId", gradeId);
                intent.putExtra("Distinguish", false);
                startActivity(intent);
            }

        } else if (v.equals(cizuDictationButton)) {
            if (VoicePlayer.prepareVoice(this, downloadCallback, downloadStep)) {
                Intent intent = new Intent(this, DictationActivity.class);
                intent.putExtra("words", kewenList.get(kewenIndex).completedDictations);
                intent.putExtra("gradeId", gradeId);
                intent.putExtra("Distinguish", false);
                intent.putExtra("new_words", true);
                startActivity(intent);
            }
        } else if (v.equals(detailInfoButton)) {
            // Records the click, then opens the explanation screen with the lesson's type,
            // serverId and content as book id, lesson id and name.
            ErrorReporter.record(context, "yuwen_keweninfo_express_click");
            Intent infoIntent = new Intent(this, KewenExplainInfoActivity.class);
            infoIntent.putExtra("param_book_id", kewenList.get(kewenIndex).type);
            infoIntent.putExtra("param_kewen_id", kewenList.get(kewenIndex).serverId);
            infoIntent.putExtra("param_kewen_name", kewenList.get(kewenIndex).content);
            startActivity(infoIntent);
        } else if (v.equals(translationButton)) {
            ErrorReporter.record(context, "yuwen_keweninfo_trans_click");
            //翻译按钮
            Intent intent = new Intent(context, KewenPoemTranslationAllActivity.class);
            Bundle extras = new Bundle();
            extras.putParcelable("param_parcel_kewen", kewenList.get(kewenIndex));
            extras.putInt("param_poem_line", 0);
            intent.putExtras(extras);
            startActivity(intent);
        } else if (v.equals(placeholderView)) {
        } else if (v.equals(loadingFailedView)) {
            loadingFailedView.setVisibility(View.GONE);
            loadKewen(kewenList.get(kewenIndex).type, kewenList.get(kewenIndex).serverId);
        }

    }

    /**
     * Turns horizontal swipes on the edge pages into lesson changes. It returns true only when it
     * actually navigated; otherwise the pager still handles the touch and pages normally. With a
     * single-lesson list it never consumes anything. A positive delta means the finger moved left.
     * For example, startX 600 and endX 500 give a delta of 100, which beats a 54 px threshold and,
     * on the last page, goes to the next lesson.
     */
    public class ViewPagerSwipeListener implements View.OnTouchListener {
        private float startX = 0;
        private float endX = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (kewenList.size() <= 1) {
                return false;
            }
            boolean consumedEvent = false;
            ViewPager viewPager = (ViewPager) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // startX is reset to 0 after every up event, so a move with no recorded down
                    // takes its first position as the start.
                    if (startX == 0) {
                        startX = event.getX();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    endX = event.getX();
                    float deltaX = startX - endX;
                    startX = 0;
                    // With a single page, both directions navigate. On the last page only a left
                    // swipe goes forward, and on the first page only a right swipe goes back.
                    // Middle pages leave every swipe to the pager.
                    if (pageViews.size() == 1) {
                        if (deltaX > swipeThreshold) {
                            consumedEvent = goNext();
                        } else if (deltaX < -swipeThreshold) {
                            consumedEvent = goPrevious();
                        }
                    } else if (viewPager.getCurrentItem() == pageViews.size() - 1) {
                        if (deltaX > swipeThreshold) {
                            consumedEvent = goNext();
                        }
                    } else if (viewPager.getCurrentItem() == 0) {
                        if (deltaX < -swipeThreshold) {
                            consumedEvent = goPrevious();
                        }
                    }
                    break;
            }
            return consumedEvent;
        }
        /**
         * At the first lesson, a toast is shown and false is returned so the pager keeps the
         * touch. Otherwise the activity relaunches on the previous lesson and drops the pending
         * read stamp.
         */
        private boolean goPrevious() {
            if (kewenIndex <= 0) {
                UiUtil.showCenteredToast(KewenInfoActivity.this, R.string.yuwen_kewen_first_toast_text);
                return false;
            } else {
                startPreviousActivity();
                shouldRecordRead = false;
                return true;
            }
        }
        /**
         * Mirror of goPrevious for the last lesson, using the end-of-list toast.
         */
        private boolean goNext() {
            if (kewenIndex >= kewenList.size() - 1) {
                UiUtil.showCenteredToast(KewenInfoActivity.this, R.string.yuwen_kewen_end_toast_text);
                return false;
            } else {
                startNextActivity();
                shouldRecordRead = false;
                return true;
            }
        }

        /**
         * Pre-decrementing changes this instance's kewenIndex, which is harmless because the
         * instance finishes right after. The same list goes along, including entries already
         * replaced by fetched or database lessons.
         */
        private void startPreviousActivity() {
            Intent intent = new Intent(KewenInfoActivity.this, KewenInfoActivity.class);
            intent.putParcelableArrayListExtra(KEY_KEWEN_LIST, kewenList);
            intent.putExtra(KEY_KEWEN_LIST_INDEX, --kewenIndex);
            intent.putExtra(KEY_ALREADY_ADD_HISTORY, alreadyInHistory);
            startActivity(intent);
            // The right-push animation is used for moving back, and the left-push animation in
            // startNextActivity for moving forward.
            KewenInfoActivity.this.overridePendingTransition(R.anim.yuwen_push_right_in, R.anim.yuwen_push_right_out);
            KewenInfoActivity.this.finish();
        }

        private void startNextActivity() {
            Intent intent = new Intent(KewenInfoActivity.this, KewenInfoActivity.class);
            intent.putParcelableArrayListExtra(KEY_KEWEN_LIST, kewenList);
            intent.putExtra(KEY_KEWEN_LIST_INDEX, ++kewenIndex);
            intent.putExtra(KEY_ALREADY_ADD_HISTORY, alreadyInHistory);
            startActivity(intent);
            KewenInfoActivity.this.overridePendingTransition(R.anim.yuwen_push_left_in, R.anim.yuwen_push_left_out);
            KewenInfoActivity.this.finish();
        }
    }

    private class PageClickListener implements View.OnClickListener {
        private int position;
        public PageClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(position);
        }

    }

    /**
     * Attached to the tab strip when there is more than one page. Selecting page 0 runs the guide
     * check, and any other page pauses the main-text playback and recording. Selecting indices 0
     * to 3 each records its own click event; higher indices record nothing.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener, View.OnClickListener {
        private int selectedIndex = 0;
        public PageChangeListener() {
            super();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int index) {
            int unselectColor = getResources().getColor(R.color.text_gray_333333);
            int selectColor = getResources().getColor(R.color.union_main_green);
            selectedIndex = index;
            if (selectedIndex == 0) {
                showFirstGuide();
            }
            // Any switch away from index 0 pauses playback and recording.
            if (index != 0 && zhengwenView != null) {
                // 切换到其他页面的时候，暂停播放和录音
                zhengwenView.pausePlaying();
                zhengwenView.applyRecordAction(KewenZhengwenView.RECORD_PAUSE);
            }

            switch(index) {
                case 0:
                    ErrorReporter.record(context, "yuwen_keweninfo_kewen_tab_click");
                    break;
                case 1:
                    ErrorReporter.record(context, "yuwen_keweninfo_read_tab_click");
                    break;
                case 2:
                    ErrorReporter.record(context, "yuwen_keweninfo_write_tab_click");
                    break;
                case 3:
                    ErrorReporter.record(context, "yuwen_keweninfo_expression_tab_click");
                    break;
            }
        }
        @Override
        public void onClick(View v) {
            updateListenState(context, false);
        }
    }

    /**
     * Serves the pre-built views in pageViews instead of creating pages. destroyItem only detaches
     * a view from the pager, and pageViews keeps it, so instantiateItem can add the same view
     * again later. The object returned for a page is the view itself, which is why
     * isViewFromObject compares identity.
     */
    private class KewenPagerAdapter extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        /**
         * Returning null means the adapter saves no state of its own across configuration changes.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }
    }

    /**
     * Shows dictation words in rows of four, each cell holding the pinyin above the character.
     * Cells record their own index so a tap can be mapped back to the word.
     */
    private class HanziAdapter extends BaseAdapter implements View.OnClickListener {
        private static final int COLUMNS = 4;

        private ArrayList<Dictation> dictations;
        private List<Word[]> rows;
        private boolean distinguish;

        /**
         * Packs words into rows of COLUMNS. For example, 10 words give three rows, [0..3], [4..7]
         * and [8, 9, null, null], so the row count is the size divided by four, rounded up. A null
         * or empty list gives no rows.
         */
        public HanziAdapter(ArrayList<Dictation> words, boolean distinguish) {
            this.distinguish = distinguish;
            rows = new ArrayList<Word[]>();
            dictations = new ArrayList<Dictation>();
            if (words != null) {
                dictations = words;
                rows.clear();
                int i = 0;
                int size = words.size();
                while (i < size) {
                    Word[] row = new Word[COLUMNS];
                    for (int j = 0; j < COLUMNS; ++j) {
                        if (i < size) {
                            row[j] = words.get(i).word;
                            ++i;
                        }
                    }
                    rows.add(row);
                }
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses a holder kept in the view's tag, so the twelve lookups happen only when a row view
         * is first inflated. Slot 0 is assigned in every row, while slots 1 to 3 can be null in
         * the last row. Empty slots are made INVISIBLE rather than GONE so the remaining cells
         * keep their column positions.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.yuwen_hanzi_listview_item, null);
                HanziHolder holder = new HanziHolder();
                holder.line0 = (LinearLayout) view.findViewById(R.id.hanzi_listview_item_view_child_line_0);
                holder.line1 = (LinearLayout) view.findViewById(R.id.hanzi_listview_item_view_child_line_1);
                holder.line2 = (LinearLayout) view.findViewById(R.id.hanzi_listview_item_view_child_line_2);
                holder.line3 = (LinearLayout) view.findViewById(R.id.hanzi_listview_item_view_child_line_3);
                holder.pinyin0 = (TextView) view.findViewById(R.id.hanzi_listview_item_view_child_pinyin_0);
                holder.pinyin1 = (TextView) view.findViewById(R.id.hanzi_listview_item_view_child_pinyin_1);
                holder.pinyin2 = (TextView) view.findViewById(R.id.hanzi_listview_item_view_child_pinyin_2);
                holder.pinyin3 = (TextView) view.findViewById(R.id.hanzi_listview_item_view_child_pinyin_3);
                holder.word0 = (TianZiView) view.findViewById(R.id.hanzi_listview_item_view_child_word_0);
                holder.word1 = (TianZiView) view.findViewById(R.id.hanzi_listview_item_view_child_word_1);
                holder.word2 = (TianZiView) view.findViewById(R.id.hanzi_listview_item_view_child_word_2);
                holder.word3 = (TianZiView) view.findViewById(R.id.hanzi_listview_item_view_child_word_3);
                view.setTag(holder);
            }
            HanziHolder holder = (HanziHolder) view.getTag();
            holder.pinyin0.setTypeface(pinyinTypeface);
            holder.pinyin0.setText(rows.get(position)[0].spell);
            holder.word0.setHanziText(rows.get(position)[0].text);
            // Each cell's tag is its index in the flat word list, row times four plus column. Row
            // 2, column 1 gives 9, which onClick turns back into 9 / 4 = 2 and 9 % 4 = 1.
            holder.line0.setTag(position * COLUMNS + 0);
            holder.line0.setOnClickListener(this);
            // A new press listener is set each time the row is bound, so recycled views always
            // point at their own cell.
            holder.line0.setOnTouchListener(new PressTouchListener(holder.line0));
            if (rows.get(position)[1] != null) {
                holder.line1.setVisibility(View.VISIBLE);
                holder.line1.setTag(position * COLUMNS + 1);
                holder.line1.setOnClickListener(this);
                holder.line1.setOnTouchListener(new PressTouchListener(holder.line1));
                holder.pinyin1.setTypeface(pinyinTypeface);
                holder.pinyin1.setText(rows.get(position)[1].spell);
                holder.word1.setHanziText(rows.get(position)[1].text);
            } else {
                holder.line1.setVisibility(View.INVISIBLE);
            }
            if (rows.get(position)[2] != null) {
                holder.line2.setVisibility(View.VISIBLE);
                holder.line2.setTag(position * COLUMNS + 2);
                holder.line2.setOnClickListener(this);
                holder.line2.setOnTouchListener(new PressTouchListener(holder.line2));
                holder.pinyin2.setTypeface(pinyinTypeface);
                holder.pinyin2.setText(rows.get(position)[2].spell);
                holder.word2.setHanziText(rows.get(position)[2].text);
            } else {
                holder.line2.setVisibility(View.INVISIBLE);
            }
            if (rows.get(position)[3] != null) {
                holder.line3.setVisibility(View.VISIBLE);
                holder.line3.setTag(position * COLUMNS + 3);
                holder.line3.setOnClickListener(this);
                holder.line3.setOnTouchListener(new PressTouchListener(holder.line3));
                holder.pinyin3.setTypeface(pinyinTypeface);
                holder.pinyin3.setText(rows.get(position)[3].spell);
                holder.word3.setHanziText(rows.get(position)[3].text);
            } else {
                holder.line3.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        /**
         * Decodes the cell index stored in the tag back into row and column. The dictionary detail
         * screen then opens with the code point of the word's first character as its id.
         */
        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            int row = tag / COLUMNS;
            int column = tag % COLUMNS;
            Intent intent;
            intent = new Intent(context, DetailActivity.class);
            intent.putExtra("id", rows.get(row)[column].text.codePointAt(0));

            context.startActivity(intent);
        }

        private class HanziHolder {
            LinearLayout line0;
            LinearLayout line1;
            LinearLayout line2;
            LinearLayout line3;
            TextView pinyin0;
            TextView pinyin1;
            TextView pinyin2;
            TextView pinyin3;
            TianZiView word0;
            TianZiView word1;
            TianZiView word2;
            TianZiView word3;
        }

        /**
         * 按下和抬起时同步设置子view的按下状态
         */
        private class PressTouchListener implements View.OnTouchListener {
            private ViewGroup target;

            public PressTouchListener(ViewGroup target) {
                super();
                this.target = target;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int count = target.getChildCount();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        for (int i = 0; i < count; i++) {
                            target.getChildAt(i).setPressed(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        for (int i = 0; i < count; i++) {
                            target.getChildAt(i).setPressed(false);
                        }
                        break;
                }
                return false;
            }
        }
    }

    /**
     * Word-group list: one centred text per row, in the cached typeface 1. getCount treats a null
     * list as empty.
     */
    private class PinyinAdapter extends BaseAdapter implements View.OnClickListener {
        private List<String> words;
        private Typeface typeface;
        public PinyinAdapter(Context context, List<String> words) {
            this.words = words;
            this.typeface = TypefaceCache.getTypeface(context, 1);
        }

        @Override
        public int getCount() {
            return words == null ? 0 : words.size();
        }

        @Override
        public Object getItem(int paramInt) {
            return getWord(paramInt);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.yuwen_cizu_listview_item, viewGroup, false);
            }
            TextView cizuTextView = (TextView) view.findViewById(R.id.cizu_listview_item_cizu);
            cizuTextView.setTypeface(typeface);
            cizuTextView.setText(getWord(position));
            return view;
        }

        public String getWord(int position) {
            return words.get(position);
        }

        @Override
        public void onClick(View v) {
        }
    }

    private class ExpressionAdapter extends BaseAdapter implements View.OnClickListener {
        private ArrayList<Word> words;

        public ExpressionAdapter() {
            words = new ArrayList<Word>();
        }

        public void setWords(ArrayList<Word> words) {
            this.words = words;
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public Object getItem(int position) {
            return words.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(R.layout.yuwen_expression_listview_item, null);
                ExpressionHolder holder = new ExpressionHolder();
                holder.content = (LinearLayout) view.findViewById(R.id.expression_listview_item_content);
                holder.pinyin0 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_pinyin_0);
                holder.pinyin1 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_pinyin_1);
                holder.pinyin2 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_pinyin_2);
                holder.pinyin3 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_pinyin_3);
                holder.pinyin4 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_pinyin_4);
                holder.pinyin5 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_pinyin_5);
                holder.word0 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_word_0);
                holder.word1 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_word_1);
                holder.word2 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_word_2);
                holder.word3 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_word_3);
                holder.word4 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_word_4);
                holder.word5 = (TextView) view.findViewById(R.id.expression_listview_item_view_child_word_5);
                holder.word0.setTypeface(wordTypeface);
                holder.word1.setTypeface(wordTypeface);
                holder.word2.setTypeface(wordTypeface);
                holder.word3.setTypeface(wordTypeface);
                holder.word4.setTypeface(wordTypeface);
                holder.word5.setTypeface(wordTypeface);
                holder.pinyin0.setTypeface(pinyinTypeface);
                holder.pinyin1.setTypeface(pinyinTypeface);
                holder.pinyin2.setTypeface(pinyinTypeface);
                holder.pinyin3.setTypeface(pinyinTypeface);
                holder.pinyin4.setTypeface(pinyinTypeface);
                holder.pinyin5.setTypeface(pinyinTypeface);
                view.setTag(holder);
            }
            ExpressionHolder holder = (ExpressionHolder) view.getTag();
            holder.content.setTag(position);
            holder.content.setOnClickListener(this);
            holder.pinyin0.setText("");
            holder.word0.setText("");
            holder.pinyin1.setText("");
            holder.word1.setText("");
            holder.pinyin2.setText("");
            holder.word2.setText("");
            holder.pinyin3.setText("");
            holder.word3.setText("");
            holder.pinyin4.setText("");
            holder.word4.setText("");
            holder.pinyin5.setText("");
            holder.word5.setText("");
            String spell = words.get(position).spell;
            String text = words.get(position).text;
            String[] pinyins = spell.split("%");
            char[] hanzi = text.toCharArray();
            int length = pinyins.length;
            if (pinyins.length == hanzi.length) {
                if (length > 0) {
                    holder.pinyin0.setText(pinyins[0]);
                    holder.word0.setText(hanzi[0] + "");
                }
                if (length > 1) {
                    holder.pinyin1.setText(pinyins[1]);
                    holder.word1.setText(hanzi[1] + "");
                }
                if (length > 2) {
                    holder.pinyin2.setText(pinyins[2]);
                    holder.word2.setText(hanzi[2] + "");
                }
                if (length > 2) {
                    holder.pinyin2.setText(pinyins[2]);
                    holder.word2.setText(hanzi[2] + "");
                }
                if (length > 3) {
                    holder.pinyin3.setText(pinyins[3]);
                    holder.word3.setText(hanzi[3] + "");
                }
                if (length > 4) {
                    holder.pinyin4.setText(pinyins[4]);
                    holder.word4.setText(hanzi[4] + "");
                }
                if (length > 5) {
                    holder.pinyin5.setText(pinyins[5]);
                    holder.word5.setText(hanzi[5] + "");
                }
            } else {
                Logger2.logMessage(text + " pinyin is error!");
            }

            return view;
        }

        @Override
        public void onClick(View v) {
        }

        private class ExpressionHolder {
            LinearLayout content;
            TextView pinyin0;
            TextView pinyin1;
            TextView pinyin2;
            TextView pinyin3;
            TextView pinyin4;
            TextView pinyin5;
            TextView word0;
            TextView word1;
            TextView word2;
            TextView word3;
            TextView word4;
            TextView word5;
        }
    }

    private boolean shouldSkipGuide() {
        return true;
    }

    private boolean isContextValid(Context context) {
        return true;
    }

    /**
     * Pauses the main-text playback and recording when an account logs in; logout and account
     * change leave playback as it is.
     */
    class ResultListener implements AccountManager.AccountListener {
        @Override
        public void onLogin(String s) {
            pauseZhengwenPlayback();
        }

        @Override
        public void onLogout(String s) {

        }

        @Override
        public void onAccountChanged(String s) {

        }
    }

    /**
     * Shared by record requests, logins and the page-change listener's path. It does nothing
     * before the main-text page exists.
     */
    private void pauseZhengwenPlayback() {
        if (zhengwenView != null) {
            // 暂停播放和录音
            zhengwenView.pausePlaying();
            zhengwenView.applyRecordAction(KewenZhengwenView.RECORD_PAUSE);
        }
    }

    private void updateListenState(Context context, boolean kill) {
    }

    /**
     * Creates the voice callback only once per activity and resets the step to 0. When VoicePlayer
     * reports the callback finished, a ReadAloudReceiver is registered with the local broadcast
     * manager for the download start, step and finished actions.
     */
    private void registerDownloadCallback() {
        if(downloadCallback == null) {
            downloadStep = 0;
            downloadCallback = new VoicePlayer.PlayCallback() {
                @Override
                public void onFinished() {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("com.kk.union.action.broadcast_download_finished");
                    intentFilter.addAction("com.kk.union.action.broadcast_download_start");
                    intentFilter.addAction("com.kk.union.action.broadcast_download_step");
                    downloadReceiver = new ReadAloudReceiver();
                    LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, intentFilter);
                }

            };
        }
    }

    /**
     * Unregisters the receiver currently stored in downloadReceiver from the local broadcast
     * manager.
     */
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        }
    }

    ReadAloudReceiver downloadReceiver = new ReadAloudReceiver();

    // 语音包下载的广播接收者
    private class ReadAloudReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String resName = intent.getStringExtra("param_download_resname");
            if (!"voice".equals(resName)) {
                return;
            }

            if (action.equals("com.kk.union.action.broadcast_download_finished")) {
                boolean result = intent.getBooleanExtra("param_download_result", false);
                if (result) {
                    UiUtil.showCenteredToast(KewenInfoActivity.this.context, R.string.package_download_successed);
                }
            } else if (action.equals("com.kk.union.action.broadcast_download_step")) {
                downloadStep = intent.getIntExtra("param_download_step", 0);
            }
        }
    }

}
