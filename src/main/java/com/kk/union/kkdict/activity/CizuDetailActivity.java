/*
 * Shows one dictionary phrase entry: its pinyin with an optional voice button, synonym and antonym
 * word buttons, and an HTML explanation. A horizontal swipe moves to the neighbouring word of a
 * list passed in by the caller. onCreate reads the entry from intent extras; if the explanation is
 * missing it is fetched asynchronously, and onResult stores it and calls showCizuInfo to fill the
 * views. At start the previous and next list words are also queried in the background and cached,
 * so that slidePageTo can pick a local detail screen, an online screen or a single-character
 * screen for them. Each switch starts a new activity and finishes this one shortly after, and
 * leaving by back broadcasts the current list position.
 */
package com.kk.union.kkdict.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.download.DictResourceManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkdict.ciku.CizuQuery;
import com.kk.union.kkdict.cikufull.FullCikuDatabase;
import com.kk.union.kkdict.cikufull.FullCizuQuery;
import com.kk.union.kkdict.ciku.CikuDatabase;
import com.kk.union.kkdict.data.DictEntryLookupClient;
import com.kk.union.kkdict.data.DictWordListClient;
import com.kk.union.kkdict.data.DictWordQueryClient;
import com.kk.union.kkdict.data.ResourcePaths;
import com.kk.union.kkdict.data2.DictPrefs;
import com.kk.union.kkdict.utils.CizuDetailLauncher;
import com.kk.union.kkdict.utils.VoicePlayer;
import com.kk.union.kkdict.view.CizuDetailContentView;
import com.kk.union.kkdict.view.CizuHeaderView;
import com.kk.union.kkdict.view.HeaderView;
import com.kk.union.kkdict.voice.VoiceDatabase;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.kkdict.utils.Transcoder;
import com.kk.union.util.ToastFacade;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CommonAlertDialog;

import java.util.ArrayList;

/**
 * Receives asynchronous query results through onResult, where the integer passed with each request
 * comes back as the what argument and selects the branch.
 */
public class CizuDetailActivity extends BaseActivity implements DbWorker.ResultCallback,
        CizuDetailContentView.LoadFinishedListener, HeaderView.OnBackClickListener {
    /**
     * Keys of the extras read in onCreate; openCizuDetail writes the same keys, and the other
     * launchers here write the same literal strings.
     */
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_CIZU_TYPE = "cizu_type";
    public static final String EXTRA_TONGYICI = "tongyici";
    public static final String EXTRA_FANYICI = "fanyici";
    public static final String EXTRA_PINYIN = "pinyin";
    public static final String EXTRA_ZHUJIE = "zhujie";
    public static final String EXTRA_IS_ADD_NEWWORD = "is_add_newword";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_LIST = "list";
    private CizuHeaderView cizuHeader;
    private LinearLayout pinyinLayout, tongyiciLayout, fanyiciLayout;
    private TextView pinyinText;
    private LinearLayout tongyiciButtons, fanyiciButtons;
    private CizuDetailContentView contentView;
    /**
     * Entry being shown; ci, tongyici, fanyici, pinyin and zhujie come from extras, and zhujie may
     * be filled later by the lookup result.
     */
    private CizuQuery.Word2 cizuData;
    private HeaderView headerView;
    private Resources resources;
    /**
     * Transcoded pinyin syllables of the entry, in reading order; filled once by showCizuInfo and
     * passed both to the voice availability check and to the voice player.
     */
    private ArrayList<String> pinyinWords;
    /**
     * Values 1 to 3 pick the header title; any other value is only logged and leaves the title
     * unchanged.
     */
    private int cizuType;
    private int statusBarHeight;
    private CizuDetailLauncher wordPlayer;
    /**
     * Set when a synonym or antonym button starts opening a word and cleared by the launcher's
     * callback, so further taps are ignored until that launch reports back.
     */
    private boolean isLookupBusy;
    /**
     * Forwarded unchanged to every screen opened from here; defaults to true when the extra is
     * absent.
     */
    private boolean addNewWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dict_ac_cizu);
        resources = getResources();
        cizuData = new CizuQuery.Word2();
        cizuData.ci = getIntent().getStringExtra(EXTRA_TEXT);
        cizuType = getIntent().getIntExtra(EXTRA_CIZU_TYPE, 0);
        // The type may arrive as an int extra or as a string; a result of 0 means no usable int,
        // so the string form is parsed, and a non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        if (cizuType == 0) {
            String cizuTypeValue = getIntent().getStringExtra(EXTRA_CIZU_TYPE);
            if (!TextUtils.isEmpty(cizuTypeValue)) {
                cizuType = Integer.valueOf(cizuTypeValue);
            }
        }
        addNewWord = getIntent().getBooleanExtra(EXTRA_IS_ADD_NEWWORD, true);
        // List and position are read before the empty-text check below, so they are set even when
        // the screen closes at once.
        wordList = getIntent().getStringArrayListExtra(EXTRA_LIST);
        currentIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);
        if (cizuType <= 0 || cizuType > 3) {
            Logger2.log(" the params is no cizu type");
        }
        // Without the phrase text there is nothing to show or look up, so the screen closes before
        // any view is bound.
        if (TextUtils.isEmpty(cizuData.ci)) {
            finish();
            return;
        }
        cizuData.tongyici = getIntent().getStringExtra(EXTRA_TONGYICI);
        cizuData.fanyici = getIntent().getStringExtra(EXTRA_FANYICI);
        cizuData.pinyin = getIntent().getStringExtra(EXTRA_PINYIN);
        cizuData.zhujie = getIntent().getStringExtra(EXTRA_ZHUJIE);
        headerView = (HeaderView) findViewById(R.id.dict_cizu_detail_header_id);
        cizuHeader = (CizuHeaderView) findViewById(R.id.dict_header_view);
        pinyinLayout = (LinearLayout) findViewById(R.id.dict_linear_pinyin);
        tongyiciLayout = (LinearLayout) findViewById(R.id.dict_linear_tongyici);
        fanyiciLayout = (LinearLayout) findViewById(R.id.dict_linear_fanyici);
        pinyinText = (TextView) findViewById(R.id.dict_dict_text_pinyin);
        tongyiciButtons = (LinearLayout) findViewById(R.id.dict_linearLayout_tongyici_id);
        fanyiciButtons = (LinearLayout) findViewById(R.id.dict_linearLayout_fanyici_id);
        contentView = (CizuDetailContentView) findViewById(R.id.dict_detail_content);
        contentView.setOnWebViewLoadFinishedListener(this);
        pinyinWords = new ArrayList<String>();
        // A missing list is replaced by an empty one so that mListSize is 0 and swiping,
        // prefetching and the back broadcast all stay off.
        if (null == wordList) {
            wordList = new ArrayList<String>();
        }
        mListSize = wordList.size();
        // Twice the system slop, so a swipe must travel further than an ordinary scroll before the
        // word switches; with a slop of 16 px the threshold is 32 px.
        mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop() * 2;
        headerView.setOnBackClickListener(this);
        cizuHeader.setShowContent(cizuData.ci);
        statusBarHeight = DictPrefs.getMode(this);
        wordPlayer = new CizuDetailLauncher(this, new CizuDetailLauncher.OnLaunchListener() {
            @Override
            public void onLaunched() {
                isLookupBusy = false;
            }
        });
        // Runs before preloadNeighbors, so the explanation request is issued ahead of the two
        // neighbour queries.
        loadExplanation();
        if (cizuType == 1) {
            headerView.setTitleText(R.string.dict_ciyu_detail);
        } else if (cizuType == 2 || cizuType == 3) {
            headerView.setTitleText(R.string.dict_chengyu_detail);
        }
        preloadNeighbors();
        showVolumeDialog();
    }

    /**
     * Uses the explanation from the intent when present; otherwise queries it by text and lets the
     * 10030 branch of onResult store it and call showCizuInfo, so the views are filled once on
     * either path.
     */
    private void loadExplanation() {
        if (TextUtils.isEmpty(cizuData.zhujie)) {
            DictEntryLookupClient.getInstance().queryEntryByText(10030, cizuData.ci, 4L, this);
        } else {
            showCizuInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.reportEvent(this, "dict_cizu_detail_resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * True between the player's start and completion callbacks; shouldShowVolumeDialog reports it
     * to the base activity.
     */
    private boolean isVoicePlaying;

    @Override
    protected boolean shouldShowVolumeDialog() {
        return isVoicePlaying;
    }

    @Override
    public void onResult(int what, Object result) {
        // Each case matches the code passed with one request: 10027 and 10028 come from
        // preloadNeighbors, 10030 from loadExplanation and 10031 from the voice check in
        // showCizuInfo.
        switch (what) {
            case 10027:
                // Cached for slidePageTo; if the swipe happens before this arrives, the field is
                // still null and the online screen is opened instead.
                nextCizu = (CizuQuery.Word2) result;
                break;
            case 10028:
                prevCizu = (CizuQuery.Word2) result;
                break;
            case 10030:
                FullCizuQuery.FullWord fullWord = (FullCizuQuery.FullWord) result;
                // Only the explanation is taken from the lookup; pinyin, synonyms and antonyms
                // keep their intent values.
                cizuData.zhujie = fullWord.zhujie;
                showCizuInfo();
                break;
            case 10031:
                // The voice icon and its touch handler are attached only when the check reports
                // true; on false the pinyin stays plain and does not react to taps.
                if ((Boolean) result) {
                    Drawable drawable = getResources().getDrawable(R.drawable.union_voice);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    pinyinText.setCompoundDrawables(null, null, drawable, null);
                    pinyinText.setOnTouchListener(new VoiceTouchListener());
                }// 是否检查成功
                break;
            default:
                Logger2.log(what);
                break;
        }
    }

    /**
     * 下载发音包对话框
     */
    private void showVoiceUpgradeDialog() {
        // While a voice download is already running no second dialog opens; only a toast is shown.
        if (DictResourceManager.isTaskRunning("voice")) {
            ToastFacade.makeToastFromRes(this, R.string.dict_package_downloading_before_dialog, Toast.LENGTH_SHORT).show();
            return;
        }
        int hintId = 0;
        // Mobile data is checked before Wi-Fi, so when both report connected the mobile-data
        // wording is used; with neither, only a toast is shown and no dialog opens.
        if (NetworkUtils.isMobileConnected(this)) {
            hintId = R.string.dict_mobiledata_upgrade_voice_package;
        } else if (NetworkUtils.isWifiConnected(this)) {
            hintId = R.string.dict_wifi_upgrade_voice;
        } else {
            ToastFacade.makeToastFromRes(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        final CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitleRes(hintId);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkTextRes(R.string.yes);
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When space is short nothing is downloaded, but the dialog is still dismissed
                // below.
                if (DisplayUtils.hasEnoughSpaceToDownload(CizuDetailActivity.this, "voice")) {
                    // Builds the request field by field, unlike showVoiceDownloadDialog, which
                    // names the resource through setResource.
                    DownloadRequest request = new DownloadRequest();
                    request.resourceName = "voice";
                    request.resourceType = 102;
                    request.bookType = 6;
                    request.product = "YOUR_APP_KEY";
                    request.secret = "YOUR_APP_SECRET";
                    DictResourceManager.getInstance().startDownload(CizuDetailActivity.this, request, false);
                    ToastFacade.makeToastFromRes(CizuDetailActivity.this, R.string.dict_package_download_start, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same flow as showVoiceUpgradeDialog with download wording; VoiceTouchListener calls it when
     * no voice database exists.
     */
    private void showVoiceDownloadDialog() {
        if (DictResourceManager.isTaskRunning("voice")) {
            ToastFacade.makeToastFromRes(this, R.string.dict_package_downloading_before_dialog, Toast.LENGTH_SHORT).show();
            return;
        }
        int hintId = 0;
        if (NetworkUtils.isMobileConnected(this)) {
            hintId = R.string.dict_mobiledata_download_voice_package;
        } else if (NetworkUtils.isWifiConnected(this)) {
            hintId = R.string.dict_wifi_download_voice;
        } else {
            ToastFacade.makeToastFromRes(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        final CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitleRes(hintId);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkTextRes(R.string.yes);
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.hasEnoughSpaceToDownload(CizuDetailActivity.this, "voice")) {
                    DownloadRequest request = new DownloadRequest();
                    request.setResource("voice");
                    DictResourceManager.getInstance().startDownload(CizuDetailActivity.this, request, false);
                    ToastFacade.makeToastFromRes(CizuDetailActivity.this, R.string.dict_package_download_start, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public boolean isLoadHandled(CizuDetailContentView details) {
        // Treats loading as handled when there is no content to show or the view already has a
        // non-zero height.
        return details.isEmptyContent() || details.getHeight() != 0;
    }

    private void showCizuInfo() {
        if (TextUtils.isEmpty(cizuData.pinyin)) {
            pinyinLayout.setVisibility(View.GONE);
        } else {
            // Syllables are stored separated by '#'; for example "yi#xin" is shown as "[ yi xin
            // ]".
            String pinyinString = cizuData.pinyin.replace("#", " ");
            pinyinText.setText("[ " + pinyinString + " ]");
            // 支持中文逗号和英文逗号分隔
            String[] array = pinyinString.replace("，", " ").replace(",", " ").split(" ");
            for (String s : array) {
                pinyinWords.add(Transcoder.translate(s));
            }
            // When the voice database is available, the syllables are checked asynchronously and
            // the icon is added in onResult; otherwise the icon is added at once, and a tap then
            // leads VoiceTouchListener to offer a download or upgrade.
            if (VoiceDatabase.getInstance().isAvailable()) {
                DictWordListClient.getInstance().checkWordList(10031, pinyinWords, this);
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.union_voice);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                pinyinText.setCompoundDrawables(null, null, drawable, null);
                pinyinText.setOnTouchListener(new VoiceTouchListener());
            }
            pinyinLayout.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(cizuData.tongyici)) {
            tongyiciLayout.setVisibility(View.GONE);
        } else {
            // Synonyms and antonyms are '#'-separated lists, each item becoming one tappable
            // button.
            String[] tongyiciArray = cizuData.tongyici.split("#");
            addWordButtons(tongyiciArray, tongyiciButtons);
            tongyiciLayout.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(cizuData.fanyici)) {
            fanyiciLayout.setVisibility(View.GONE);
        } else {
            String[] fanyiciArray = cizuData.fanyici.split("#");
            addWordButtons(fanyiciArray, fanyiciButtons);
            fanyiciLayout.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(cizuData.zhujie)) {
            contentView.setVisibility(View.GONE);
        } else {
            // The path string returned for this explanation is placed directly before the
            // explanation HTML, and one quoted dictionary title is swapped for the longer title in
            // the replacement literal before the content goes to the web view.
            String dbPath = ResourcePaths.getPhraseDbPath(this, cizuData.zhujie);
            String content = dbPath + cizuData.zhujie;
            content = content.replace("'汉语词典'", "'外研社汉语词典'");
            contentView.setWebContent(content);
        }
    }


    /**
     * 添加同义词和反义词
     */
    private void addWordButtons(String[] array, LinearLayout layout) {
        // Lays the words out in rows that wrap by estimated width: each word is assumed to take
        // its code-point count times the text size plus both paddings, followed by a spacer one
        // margin wide.
        layout.removeAllViews();
        float textSize = resources.getDimension(R.dimen.text_size_14sp);
        int paddingRight = resources.getDimensionPixelSize(R.dimen.dimens_cizu_detail_cizu_button_padding);
        int paddingLeft = resources.getDimensionPixelSize(R.dimen.dimens_cizu_detail_cizu_button_padding);
        int margin = resources.getDimensionPixelSize(R.dimen.margin);
        ColorStateList csl = resources.getColorStateList(R.color.dict_text_color_onclick_selector);
        // Row budget is the screen width less two margins and four text sizes; for a 1080 px
        // screen, a 30 px margin and 42 px text this is 1080 - (60 + 168) = 852 px.
        float width = DisplayUtils.getScreenWidth(this) - (margin * 2 + 4.0F * textSize);
        float totalLenth = (float) 0;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.setMargins(0, margin / 2, 0, margin / 2);
        LinearLayout linearLayout = new LinearLayout(this);
        for (String text : array) {
            // The check below counts the new word but not its spacer; with 20 px paddings a
            // two-character word costs 124 px, or 154 with its spacer, so after four words the
            // total is 616, a fifth reaches 740 and fits, and a sixth reaches 894 and wraps,
            // giving five per row.
            float currentLenth = DisplayUtils.countCodePoints(text) * textSize + paddingLeft + paddingRight;
            totalLenth += currentLenth;
            if (totalLenth > width) {
                // On wrap the previous word's trailing spacer is removed before the row is
                // committed, and the new row's total starts with the word that overflowed.
                if (linearLayout.getChildCount() > 1) {
                    linearLayout.removeViewAt(linearLayout.getChildCount() - 1);
                }
                layout.addView(linearLayout);
                linearLayout = new LinearLayout(this);
                totalLenth = currentLenth;
            }
            // Every row shares the same MATCH_PARENT params with half a margin above and below.
            linearLayout.setLayoutParams(linearParams);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView text_view = new TextView(this);
            text_view.setText(text);
            text_view.setTextColor(csl);
            text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            text_view.setPadding(paddingLeft, UiUtil.dpToPx(this, 1), paddingRight,
                    UiUtil.dpToPx(this, 1));
            text_view.setOnClickListener(new WordClickListener(text));
            text_view.setLayoutParams(layoutParams);
            text_view.setBackgroundResource(R.drawable.dict_selector_ciyu_detail_btn_bg);
            linearLayout.addView(text_view);
            TextView text_blank = new TextView(this);
            text_blank.setLayoutParams(new LinearLayout.LayoutParams(margin, LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayout.addView(text_blank);
            totalLenth += margin;
        }
        // The last row is added after the loop, since rows are otherwise committed only when a
        // word overflows.
        layout.addView(linearLayout);
    }

    /**
     * Opens the tapped synonym or antonym through the launcher; empty items from doubled '#'
     * separators do nothing, and taps while isLookupBusy is set are dropped.
     */
    private class WordClickListener implements View.OnClickListener {
        private String word;

        public WordClickListener(String word) {
            this.word = word;
        }

        @Override
        public void onClick(View view) {
            if (!TextUtils.isEmpty(word)) {
                if (!isLookupBusy) {
                    isLookupBusy = true;
                    wordPlayer.openDetail(word, 1, true);
                }
            }
        }
    }

    @Override
    public void onBackClick() {
        // When a list was passed, the current index and its word are broadcast before closing;
        // currentIndex must then be a valid index into wordList, or get throws.
        if (mListSize > 0) {
            Intent intent = new Intent("com.kk.union.action.broadcast_detail_listitem_info");
            intent.putExtra("param_detail_listitem_index", currentIndex);
            intent.putExtra("param_detail_listitem_words", wordList.get(currentIndex));
            sendBroadcast(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same broadcast as onBackClick, for the system back key, followed by the default back
        // handling instead of a plain finish.
        if (mListSize > 0) {
            Intent intent = new Intent("com.kk.union.action.broadcast_detail_listitem_info");
            intent.putExtra("param_detail_listitem_index", currentIndex);
            intent.putExtra("param_detail_listitem_words", wordList.get(currentIndex));
            sendBroadcast(intent);
        }
        super.onBackPressed();
    }

    public void onCizuIndexChanged(int index) {
    }

    private class VoiceTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking the action keeps pointer-index bits on multi-touch events from hiding the
            // down and up actions.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundResource(R.color.dict_gray_f6f6f6);
                    // Returning true on down claims the gesture so the matching up is delivered
                    // here; the up case ends by returning false.
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundResource(android.R.color.transparent);
                    ErrorReporter.reportEvent(CizuDetailActivity.this, "dict_detail_voice_click");
                    // With no voice database a download is offered, with an outdated one an
                    // upgrade; only otherwise are the pinyin syllables played.
                    if (!VoiceDatabase.getInstance().databaseExists()) {
                        showVoiceDownloadDialog();
                    } else {
                        if (VoiceDatabase.getInstance().needsUpgrade()) {
                            showVoiceUpgradeDialog();
                        } else {
                            // A new player is made for each tap; its callbacks flag playback for
                            // shouldShowVolumeDialog and close the volume dialog when playback
                            // completes.
                            VoicePlayer player = new VoicePlayer();
                            player.setListener(new VoicePlayer.PlayListener() {
                                @Override
                                public void onStart() {
                                    isVoicePlaying = true;
                                }

                                @Override
                                public void onComplete() {
                                    isVoicePlaying = false;
                                    dismissVolumeDialog();
                                }
                            });
                            player.playVoices(pinyinWords);
                            setVolumeDialogEnabled(true);
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Neighbour entries filled by onResult from preloadNeighbors' queries; each stays null when
     * the list is empty, the neighbour is a single character or the local phrase database is not
     * ready.
     */
    private CizuQuery.Word2 nextCizu, prevCizu;
    /**
     * 当前项目的列表位置
     */
    private int currentIndex;
    /**
     * 总大小
     */
    private int mListSize;
    /**
     * 防重复切换
     */
    private boolean isSwitching;
    /**
     * 当前单词列表
     */
    private ArrayList<String> wordList;
    /**
     * 触摸滑动临界值
     */
    private int mTouchSlop;
    /**
     * 0 marks "no start point"; set after a switch and on any action other than down and move.
     */
    private float downX = 0.0f;
    private float downY = 0.0f;

    /**
     * 预取列表中前后两项的数据
     */
    private void preloadNeighbors() {
        // An index outside the list is only logged; prefetching still runs, guarded by the bounds
        // checks below.
        if (currentIndex < 0 || currentIndex >= mListSize) {
            if (mListSize > 0) {
                Logger2.log("mListPagerItemCurrentIndex:" + currentIndex);
            }
        }
        if (mListSize > 0) {
            if (currentIndex > 0) {
                String prevWord = wordList.get(currentIndex - 1);
                // 不预取单字
                int length = DisplayUtils.countCodePoints(prevWord);
                if (length > 1 && CikuDatabase.getInstance().isInstalled() && !CikuDatabase.getInstance().needsInit()) {
                    DictWordQueryClient.getInstance().queryWordByText(10028,
                            prevWord, 487L, this);
                }
            }
            if (currentIndex < mListSize - 1) {
                String nextWord = wordList.get(currentIndex + 1);
                int length = DisplayUtils.countCodePoints(nextWord);
                if (length > 1 && CikuDatabase.getInstance().isInstalled() && !CikuDatabase.getInstance().needsInit()) {
                    DictWordQueryClient.getInstance().queryWordByText(10027,
                            nextWord, 487L, this);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                float moveY = event.getY();
                // After a reset the first move has no recorded start, so its own position becomes
                // the start and its delta is 0.
                if (downX == 0) {
                    downX = event.getX();
                }
                if (downY == 0) {
                    downY = event.getY();
                }
                float deltaX = moveX - downX;
                float deltaY = moveY - downY;
                // 如果在X方向的移动大于Y方向，则考虑单词切换
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    // With a 32 px threshold, a down at x=200 and a move to x=150 with y changed
                    // by 10 gives deltaX -50, which is mostly horizontal and beyond the threshold,
                    // so the next word opens.
                    if (Math.abs(deltaX) > mTouchSlop) {
                        if (deltaX < -mTouchSlop && currentIndex < wordList.size() - 1 && !isSwitching) {
                            // leftScroll
                            slidePageTo(currentIndex + 1);
                            downX = 0;
                            downY = 0;
                            // isSwitching is never cleared here; once set, further swipes are
                            // ignored until this activity finishes.
                            isSwitching = true;
                            // Returning true keeps the switching move from reaching child views.
                            return true;
                        } else if (deltaX > mTouchSlop && currentIndex > 0 && !isSwitching) {
                            // rightScroll
                            slidePageTo(currentIndex - 1);
                            downX = 0;
                            downY = 0;
                            isSwitching = true;
                            return true;
                        }
                    }
                }
                break;
            default:
                downX = 0;
                downY = 0;
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    private void slidePageTo(int toIndex) {
        // The target screen is chosen by the word's code-point count.
        String word = wordList.get(toIndex);

        int length = DisplayUtils.countCodePoints(word);
        // Single characters go to DetailActivity under its own keys, with the character given by
        // its first code point and the add flag under a different key name.
        if (length == 1) {
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("list", wordList);
            intent.putExtra("index", toIndex);
            intent.putExtra("isadd_history", addNewWord);
            intent.putExtra("id", DisplayUtils.getFirstCodePoint(word));
            startActivity(intent);
            if (toIndex > currentIndex) {
                overridePendingTransition(R.anim.dict_push_left_in, R.anim.dict_push_left_out);
            } else if (toIndex < currentIndex) {
                overridePendingTransition(R.anim.dict_push_right_in, R.anim.dict_push_right_out);
            }
        } else if (length > 1) {
            if (toIndex > currentIndex) {
                // 查询数据，如果有，则跳转，无，则跳转到网络版
                if (null == nextCizu || nextCizu.id == 0) {
                    openOnlineWordDetail(toIndex);
                } else {
                    // A cached entry without explanation opens locally only when the full phrase
                    // database is installed and ready, and the new screen's loadExplanation then
                    // queries the explanation by text; otherwise the online screen gets the cached
                    // text and type.
                    if (TextUtils.isEmpty(nextCizu.zhujie)) {
                        if (FullCikuDatabase.getInstance().isInstalled() && !FullCikuDatabase.getInstance().needsInit()) {
                            openCizuDetail(toIndex, nextCizu);
                        } else {
                            openOnlineCizuDetail(toIndex, nextCizu);
                        }
                    } else {
                        openCizuDetail(toIndex, nextCizu);
                    }
                }
                // The left-push animation applies to whichever screen was just started.
                overridePendingTransition(R.anim.dict_push_left_in, R.anim.dict_push_left_out);
            } else if (toIndex < currentIndex) {
                if (null == prevCizu || prevCizu.id == 0) {
                    openOnlineWordDetail(toIndex);
                } else {
                    if (TextUtils.isEmpty(prevCizu.zhujie)) {
                        if (FullCikuDatabase.getInstance().isInstalled() && !FullCikuDatabase.getInstance().needsInit()) {
                            openCizuDetail(toIndex, prevCizu);
                        } else {
                            openOnlineCizuDetail(toIndex, prevCizu);
                        }
                    } else {
                        openCizuDetail(toIndex, prevCizu);
                    }
                }
                overridePendingTransition(R.anim.dict_push_right_in, R.anim.dict_push_right_out);
            }
        } else {
            // A zero-length word opens nothing, yet the delayed finish below still closes this
            // screen.
            Logger2.log(word + "  length:" + length);
        }
        // 延时关闭当前的Activity
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 250);
    }

    /**
     * Opens the online screen with the cached entry's text and type but none of its pinyin,
     * synonyms or explanation.
     */
    private void openOnlineCizuDetail(int toIndex, CizuQuery.Word2 word) {
        Intent intent = new Intent(this, CizuOnlineDetailActivity.class);
        intent.putExtra("list", wordList);
        intent.putExtra("index", toIndex);
        intent.putExtra("is_add_newword", addNewWord);
        intent.putExtra("text", word.ci);
        intent.putExtra("cizu_type", word.type);
        startActivity(intent);
    }


    /**
     * Used when no usable cached entry exists, so the text comes from the list itself.
     */
    private void openOnlineWordDetail(int toIndex) {
        Intent intent = new Intent(this, CizuOnlineDetailActivity.class);
        intent.putExtra("list", wordList);
        intent.putExtra("index", toIndex);
        intent.putExtra("is_add_newword", addNewWord);
        intent.putExtra("text", wordList.get(toIndex));
        intent.putExtra("cizu_type", 1);
        startActivity(intent);
    }

    /**
     * Passes every cached field, so the new screen skips the explanation lookup whenever zhujie is
     * present.
     */
    private void openCizuDetail(int toIndex, CizuQuery.Word2 word) {
        Intent intent = new Intent(this, CizuDetailActivity.class);
        intent.putExtra(CizuDetailActivity.EXTRA_LIST, wordList);
        intent.putExtra(CizuDetailActivity.EXTRA_INDEX, toIndex);
        intent.putExtra(CizuDetailActivity.EXTRA_IS_ADD_NEWWORD, addNewWord);
        intent.putExtra(CizuDetailActivity.EXTRA_TEXT, word.ci);
        intent.putExtra(CizuDetailActivity.EXTRA_TONGYICI, word.tongyici);
        intent.putExtra(CizuDetailActivity.EXTRA_FANYICI, word.fanyici);
        intent.putExtra(CizuDetailActivity.EXTRA_PINYIN, word.pinyin);
        intent.putExtra(CizuDetailActivity.EXTRA_ZHUJIE, word.zhujie);
        intent.putExtra(CizuDetailActivity.EXTRA_CIZU_TYPE, word.type);
        startActivity(intent);
    }
}
