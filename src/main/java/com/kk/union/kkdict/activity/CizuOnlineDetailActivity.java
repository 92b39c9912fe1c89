/*
 * Shows the online detail of a word or idiom of two or more characters: its pinyin with a voice
 * button, synonym and antonym buttons, and an HTML explanation. onCreate reads the word and any
 * prefilled content from the launching Intent. When no style string came with it,
 * loadDetailFromServer fetches the detail over Wi-Fi, and the Volley callbacks switch among the
 * loading, retry, no-network, content and no-result views; the no-result view also fetches
 * suggestions. When a word list and index are passed in, a horizontal swipe opens the neighbouring
 * entry, using neighbours prefetched through onResult, and this screen finishes after the
 * transition. The network type and a public IP address, found by a background task, are handed to
 * the content view.
 */
package com.kk.union.kkdict.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.activity.DownloadActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.download.DictResourceManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkdict.data.DictWordListClient;
import com.kk.union.kkdict.data.DictWordQueryClient;
import com.kk.union.kkdict.data.ResourcePaths;
import com.kk.union.kkdict.ciku.CikuDatabase;
import com.kk.union.kkdict.ciku.CizuQuery;
import com.kk.union.kkdict.cikufull.FullCikuDatabase;
import com.kk.union.kkdict.voice.VoiceDatabase;
import com.kk.union.kkdict.data2.DictPrefs;
import com.kk.union.kkdict.utils.CizuDetailLauncher;
import com.kk.union.kkdict.utils.Transcoder;
import com.kk.union.kkdict.utils.VoicePlayer;
import com.kk.union.kkdict.view.CizuContentView;
import com.kk.union.kkdict.view.CizuDetailContentView;
import com.kk.union.kkdict.view.CizuHeaderView;
import com.kk.union.kkdict.view.HeaderView;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.DictCiYuDetailRequest;
import com.kk.union.net.request.DictCiYuDetailSuggestedRequest;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.HttpGetUtil;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ToastFacade;
import com.kk.union.util.UiUtil;
import com.kk.union.util.UrlUtil;
import com.kk.union.util.ValueHolder;
import com.kk.union.view.CommonAlertDialog;
import com.sdk.core.network.NetworkAvailability;
import com.sdk.core.network.NetworkState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the DbWorker callback for both the neighbour queries and the voice word-list check,
 * telling them apart by the what code, and as the load listener for both content views.
 */
public class CizuOnlineDetailActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback,
        CizuDetailContentView.LoadFinishedListener, HeaderView.OnBackClickListener{
    /**
     * EXTRA_TEXT must hold at least two code points or onCreate closes the screen at once.
     * EXTRA_CIZU_TYPE is read as an int, or else as a numeric string.
     */
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_CIZU_TYPE = "cizu_type";
    public static final String EXTRA_IS_ADD_NEWWORD = "is_add_newword";

    /**
     * Prefilled content extras. When EXTRA_CSS is non-empty, loadContent shows these values
     * directly and makes no network request.
     */
    public static final String EXTRA_TONGYICI = "tongyici";
    public static final String EXTRA_FANYICI = "fanyici";
    public static final String EXTRA_PINYIN = "pinyin";
    public static final String EXTRA_ZHUJIE = "zhujie";
    public static final String EXTRA_CSS = "css";

    /**
     * The list the user swipes through and this word's position in it; both are passed on to
     * whichever screen a swipe opens.
     */
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_LIST = "list";

    /**
     * blockView holds the loading, retry and no-network states and contentFrame holds the result;
     * every branch in this class that makes one visible hides the other.
     */
    private View blockView;
    private View nullContentLayout;
    private LinearLayout suggestLayout;
    private Resources resources;
    private CizuHeaderView headerView;
    private LinearLayout pinyinLayout;
    private LinearLayout tongyiciLayout;
    private LinearLayout fanyiciLayout;
    private TextView pinyinText;
    private LinearLayout tongyiciContainer;
    private LinearLayout fanyiciContainer;
    private HeaderView header;
    private CizuDetailContentView contentView;
    private CizuDetailContentView nullContentView;
    private CizuContentView suggestView;
    /**
     * Font mode used for the last load, compared in onFontSizeChanged to detect a change made
     * elsewhere.
     */
    private int fontSize;
    private View loadingView;
    private View researchView;
    private View contentFrame;
    private View noNetworkLine;
    private TextView networkDisabledText;
    /**
     * Starts out built from the Intent extras and is replaced by the server response when its
     * status is 200.
     */
    private DictCiYuDetailRequest.CiYuDetail detail;
    private String word;
    /**
     * Shared tag set on every request this screen sends, so onDestroy can cancel them all with one
     * call.
     */
    private Object requestTag = new Object();
    /**
     * 1 selects the word title and 2 or 3 the idiom title in updateTitle; other values are logged
     * in onCreate and leave the title unchanged.
     */
    private int cizuType;
    private ArrayList<String> wordList;
    private int listIndex;
    private int listSize;
    private boolean addNewWord;
    /**
     * Neighbour entries filled asynchronously by onResult. They stay null when the query was never
     * started or has not yet answered, and openNeighborItem then falls back to openWordItem.
     */
    private CizuQuery.Word2 nextItem;
    private CizuQuery.Word2 prevItem;
    /**
     * Set after the first swipe navigates. Nothing here sets it back to false, so each instance
     * handles at most one swipe before it finishes.
     */
    private boolean swipeLocked;
    /**
     * A value of 0 means no start point has been recorded; dispatchTouchEvent resets both
     * coordinates to 0 after a swipe and on any action other than down or move.
     */
    private float touchDownX =  0f;
    private float touchDownY = 0f;
    /**
     * Twice the platform touch slop, so a swipe has to travel further than a normal scroll
     * threshold.
     */
    private int touchSlop;

    /**
     * Transcoded pinyin syllables of the word; used both for the voice availability check and as
     * the playback list.
     */
    private ArrayList<String> pinyinWords;

    /**
     * Static, so the values are shared by all instances. onCreate overwrites networkType on each
     * launch, and ipAddress changes whenever a detection task finishes.
     */
    private static String networkType;
    private static String ipAddress;

    /**
     * True between the player's start and completion callbacks.
     */
    private boolean voicePlaying;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dict_ac_cizu_online_detail);
        // Runs before contentView is looked up so networkType is already set when it is passed to
        // the view further down.
        detectNetworkType();
        resources = getResources();
        word = getIntent().getStringExtra(EXTRA_TEXT);
        if (TextUtils.isEmpty(word)) {
            finish();
            return;
        }
        // Single characters go to DetailActivity instead (see openNeighborItem), so a
        // one-code-point word is logged and the screen closes.
        if(DisplayUtils.countCodePoints(word) <= 1) {
            Logger2.logError(word);
            finish();
            return;
        }
        // Accepts the type as an int extra and falls back to a string extra. A string that is not
        // numeric makes Integer.valueOf throw NumberFormatException.
        cizuType = getIntent().getIntExtra(EXTRA_CIZU_TYPE,0);
        if(cizuType == 0) {
            String cizuTypeStr = getIntent().getStringExtra(EXTRA_CIZU_TYPE);
            if(!TextUtils.isEmpty(cizuTypeStr)) {
                cizuType = Integer.valueOf(cizuTypeStr);
            }
        }
        addNewWord = getIntent().getBooleanExtra(EXTRA_IS_ADD_NEWWORD, true);
        wordList = getIntent().getStringArrayListExtra(EXTRA_LIST);
        listIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);
        if(cizuType <=0 || cizuType > 3) {
            Logger2.logError(" the params is no cizu type:"+cizuType);
        }


        // Missing extras leave the matching fields null, and bindDetailContent then hides the
        // sections that have no data.
        detail = new DictCiYuDetailRequest.CiYuDetail();
        detail.getData().tongyici = getIntent().getStringExtra(EXTRA_TONGYICI);
        detail.getData().fanyici = getIntent().getStringExtra(EXTRA_FANYICI);
        detail.getData().pinyin = getIntent().getStringExtra(EXTRA_PINYIN);
        detail.getData().desc = getIntent().getStringExtra(EXTRA_ZHUJIE);
        detail.style = getIntent().getStringExtra(EXTRA_CSS);

        pinyinWords = new ArrayList<String>();


        header = (HeaderView) findViewById(R.id.dict_cizu_online_detail_header_id);
        headerView = (CizuHeaderView) findViewById(R.id.dict_cizu_online_detail_header_view);
        pinyinLayout = (LinearLayout) findViewById(R.id.dict_cizu_online_detail_linear_pinyin);
        tongyiciLayout = (LinearLayout) findViewById(R.id.dict_cizu_online_detail_linear_tongyici);
        fanyiciLayout = (LinearLayout) findViewById(R.id.dict_cizu_online_detail_linear_fanyici);
        pinyinText = (TextView)findViewById(R.id.dict_cizu_online_detail_text_pinyin);
        tongyiciContainer = (LinearLayout) findViewById(R.id.dict_linearLayout_tongyici_id);
        fanyiciContainer = (LinearLayout) findViewById(R.id.dict_linearLayout_fanyici_id);

        loadingView = findViewById(R.id.dict_cizu_online_detail_loading_text_id);
        researchView = findViewById(R.id.dict_cizu_online_detail_research_text_id);
        noNetworkLine = findViewById(R.id.dict_ciyu_online_detail_no_network_line_id);
        networkDisabledText = (TextView) findViewById(R.id.dict_cizu_online_detail_network_desabled_1);
        // LinkMovementMethod is needed for the ClickableSpan from buildNetworkDisabledMessage to
        // receive taps.
        networkDisabledText.setMovementMethod(LinkMovementMethod.getInstance());

        contentView = (CizuDetailContentView) findViewById(R.id.dict_cizu_online_detail_detail_content);

        contentFrame = findViewById(R.id.dict_cizu_online_detail_framelayout_id);
        blockView = findViewById(R.id.dict_ciyu_detail_online_block);

        nullContentLayout = findViewById(R.id.dict_cizu_online_detail_content_null);
        nullContentView = (CizuDetailContentView) findViewById(R.id.dict_cizu_online_detail_content_null_text_content);
        // The no-result page is loaded from assets once here; showNoResult only makes it visible.
        // On a read error it gets an empty string.
        String html = readHtmlFromAssets();
        nullContentView.setWebContent(html);

        suggestLayout = (LinearLayout) findViewById(R.id.dict_ciyu_online_detail_suggest_container);
        suggestView = (CizuContentView) findViewById(R.id.dict_ciyu_online_detail_suggest);

        // A missing list becomes empty, so listSize is 0, which turns off the back broadcasts, the
        // neighbour prefetch and the swipe navigation.
        if(wordList == null) {
            wordList = new ArrayList<>();
        }
        listSize = wordList.size();

        contentView.setOnWebViewLoadFinishedListener(this);
        nullContentView.setOnWebViewLoadFinishedListener(this);

        header.setOnBackClickListener(this);
        researchView.setOnClickListener(this);
        noNetworkLine.setOnClickListener(this);
        suggestView.setOnButtonClickListener(new TagClickListener());

        headerView.setShowContent(word);

        fontSize = DictPrefs.getMode(this);
        // The launcher's callback clears busy, which unblocks the synonym, antonym and suggestion
        // buttons after a detail screen has been opened.
        playHelper = new CizuDetailLauncher(this, new CizuDetailLauncher.OnLaunchListener() {
            @Override
            public void onLaunched() {
                busy = false;
            }
        } );

        if (contentView != null) {
            contentView.setsNetworkType(networkType);
        }

        // loadContent sets up the views and may start the request; prefetchNeighbors runs
        // afterwards so swipe targets are being looked up while the content loads.
        loadContent();
        updateTitle();
        prefetchNeighbors();

        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop() * 2;

        showVolumeDialog();

    }

    /**
     * Click gate shared by TagClickListener and WordClickListener. It is set on the first tap and
     * cleared only by playHelper's onLaunched callback.
     */
    private boolean busy;
    private CizuDetailLauncher playHelper;

    private void updateTitle() {
        if(cizuType == 1) {
            header.setTitleText(R.string.dict_lookup_with_ciyu_detail_online);
            if (addNewWord && DictPrefs.isAutoPlayOn(this)) {
            }
        } else if(cizuType == 2 || cizuType == 3) {
            header.setTitleText(R.string.dict_lookup_with_chengyu_detail_online);
            if (addNewWord && DictPrefs.isAutoPlayOn(this)) {
            }
        }
    }

    /**
     * With no style string, the content has to come from the server, and the request is sent only
     * on Wi-Fi. Otherwise the no-network line is shown with a link to the download screen. A
     * non-empty style means the Intent brought the full content, which is bound directly.
     */
    private void loadContent() {

        if(TextUtils.isEmpty(detail.style)) {
            int mode = DictPrefs.getMode(this);
            if (NetworkUtils.isWifi(this)) {
                loadDetailFromServer(mode);
                researchView.setVisibility(View.GONE);
                contentFrame.setVisibility(View.GONE);
                noNetworkLine.setVisibility(View.GONE);
                blockView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                researchView.setVisibility(View.GONE);
                contentFrame.setVisibility(View.GONE);
                blockView.setVisibility(View.VISIBLE);
                noNetworkLine.setVisibility(View.VISIBLE);
                networkDisabledText.setText(buildNetworkDisabledMessage());
                loadingView.setVisibility(View.GONE);
            }
        } else {
            blockView.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
            bindDetailContent();
        }
    }

    /**
     * Cancelling by requestTag keeps Volley from delivering responses to views that are being
     * destroyed. The queue may not exist yet, hence the null check.
     */
    @Override
    protected void onDestroy() {
        RequestQueue queue = VolleyQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
        super.onDestroy();
    }

    /**
     * fontSize was read from the same preference in onCreate, so the first resume changes nothing;
     * a mode changed on another screen triggers a reload here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.reportEvent(this, "dict_ciyu_online_detail_resume");
        onFontSizeChanged(DictPrefs.getMode(this));
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public boolean isLoadHandled(CizuDetailContentView v) {
        // A view counts as loaded when it has nothing to show, or once it has been laid out with a
        // nonzero height.
        return v.isEmptyContent() || v.getHeight() != 0;
    }

    /**
     * Fills the pinyin, synonym, antonym and explanation sections from detail, hiding each section
     * whose field is empty. It can run again after a reload, so it rebuilds rather than appends.
     */
    private void bindDetailContent() {

        if (detail != null) {
            if (TextUtils.isEmpty(detail.getData().pinyin)) {
                pinyinLayout.setVisibility(View.GONE);
            } else {
                // Syllables are stored joined by '#'; for example "yī#lù" is shown as "[ yī lù ]".
                String pinyin = detail.getData().pinyin.replace("#"," ");
                pinyinText.setText("[ "+pinyin+" ]");
                pinyinLayout.setVisibility(View.VISIBLE);

                // rebinding after a reload must not repeat the syllables
                pinyinWords.clear();
                // Both full-width and ASCII commas count as separators, so each syllable becomes
                // one transcoded entry for voice lookup.
                String[] strs =pinyin.replace("，"," ").replace(",", " ").split(" ");
                for (String str : strs) {
                    pinyinWords.add(Transcoder.translate(str));
                }
                // When the voice database is available, the icon appears only if the async check
                // (what code 10031) returns true. Otherwise the icon is shown at once, and a tap
                // leads to the download or upgrade dialog.
                if(VoiceDatabase.getInstance().isAvailable()) {
                    DictWordListClient.getInstance().checkWordList(10031, pinyinWords, this);
                } else {
                    // setCompoundDrawables draws nothing unless the drawable has bounds, so they
                    // are set to its intrinsic minimum size.
                    Drawable drawable = getResources().getDrawable(R.drawable.union_voice);
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    pinyinText.setCompoundDrawables(null, null, drawable, null);
                    pinyinText.setOnTouchListener(new VoiceTouchListener());
                }
                pinyinLayout.setVisibility(View.VISIBLE);
            }


            if (TextUtils.isEmpty(detail.getData().tongyici)) {
                tongyiciLayout.setVisibility(View.GONE);
            } else {

                String tongciStr = detail.getData().tongyici;
                // Synonyms arrive as one '#'-separated string and become one button each.
                renderWordButtons(tongciStr.split("#"), tongyiciContainer);
                tongyiciLayout.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(detail.getData().fanyici)) {
                fanyiciLayout.setVisibility(View.GONE);
            } else {
                renderWordButtons(detail.getData().fanyici.split("#"), fanyiciContainer);
                fanyiciLayout.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(detail.getData().desc)) {
                contentView.setVisibility(View.GONE);
            } else {
                // The HTML is built as style + explanation + a suffix that ResourcePaths derives
                // from the explanation, in that order.
                String content = detail.style + detail.getData().desc;
                content = content + ResourcePaths.getFileSuffix(this, detail.getData().desc);
                contentView.setWebContent(content);
                contentView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Lays the words out as clickable buttons in horizontal rows, starting a new row whenever the
     * estimated width would pass the capacity. The width of each word is estimated as code points
     * × text size + two paddings, plus one margin for the spacer after it.
     */
    private void renderWordButtons(String[] split, LinearLayout container) {
        container.removeAllViews();
        LinearLayout.LayoutParams params;
        float textSize = resources.getDimension(R.dimen.text_size_14sp)  ;
        int horizontalPadding = resources.getDimensionPixelSize(R.dimen.dimens_cizu_detail_cizu_button_padding);
        int verticalPadding = resources.getDimensionPixelSize(R.dimen.dimens_cizu_detail_cizu_button_padding);
        int margin = resources.getDimensionPixelSize(R.dimen.margin);
        TextView textView;
        ColorStateList colorStateList = resources.getColorStateList(R.color.dict_text_color_onclick_selector);

        // Worked example: a 1080 px screen, 32 px margin and 42 px text give 1080 − 64 − 168 = 848
        // px. Two-character words with 20 px padding cost 124 + 32 = 156 px each, so five fill 780
        // px, the sixth would reach 904, and it wraps to a new row whose width restarts at 124.
        float lineCapacity = DisplayUtils.getScreenWidth(this) - 2 * margin - 2 * 2 * textSize;
        float textWidth = 0;
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llParams.setMargins(0, margin / 2, 0, margin/2);

        LinearLayout linearLayout = new LinearLayout(this);
        for(String word:split) {
            textWidth += DisplayUtils.countCodePoints(word) * textSize +
                    horizontalPadding + horizontalPadding;
            // When a row overflows, it is closed without its trailing spacer, and the word that
            // overflowed starts the next row.
            if (textWidth > lineCapacity) {
                if (linearLayout.getChildCount() > 1) {
                    linearLayout.removeViewAt(linearLayout.getChildCount() - 1); // remove last margin
                }
                container.addView(linearLayout);
                linearLayout = new LinearLayout(this);
                textWidth = DisplayUtils.countCodePoints(word) * textSize +
                        horizontalPadding + horizontalPadding;
            }
            // Every row, including the one created after a wrap, gets the same vertical margins
            // and horizontal orientation here.
            linearLayout.setLayoutParams(llParams);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            textView = new TextView(this);
            textView.setText(word);
            textView.setTextColor(colorStateList);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setPadding(horizontalPadding, UiUtil.dpToPx(this, 1),
                    verticalPadding, UiUtil.dpToPx(this, 1));
            textView.setOnClickListener(new WordClickListener(word));
            textView.setLayoutParams(params);
            textView.setBackgroundResource(R.drawable.dict_selector_ciyu_detail_btn_bg);
            linearLayout.addView(textView);

            // add margin
            TextView marginView = new TextView(this);
            marginView.setLayoutParams(new LinearLayout.LayoutParams(margin, LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayout.addView(marginView);
            textWidth += margin;
        }
        // The last row is added after the loop, with its trailing spacer left in place.
        container.addView(linearLayout);
    }

    /**
     * When opened from a list, tells receivers of this broadcast action which index and word the
     * user ended on. onBackPressed sends the same broadcast.
     */
    @Override
    public void onBackClick() {
       if(listSize > 0) {
           Intent intent = new Intent("com.kk.union.action.broadcast_detail_listitem_info");
           intent.putExtra("param_detail_listitem_index", listIndex);
           intent.putExtra("param_detail_listitem_words", wordList.get(listIndex));
           sendBroadcast(intent);
       }
        finish();
    }

    @Override
    public void onBackPressed() {
        if(listSize > 0) {
            Intent intent = new Intent("com.kk.union.action.broadcast_detail_listitem_info");
            intent.putExtra("param_detail_listitem_index", listIndex);
            intent.putExtra("param_detail_listitem_words", wordList.get(listIndex));
            sendBroadcast(intent);
        }
        super.onBackPressed();
    }

    /**
     * Reloads only when the mode really changed and an explanation is already shown. The check
     * uses NetworkState or NetworkAvailability, not the Wi-Fi check used elsewhere.
     */
    public void onFontSizeChanged(int mode) {
        if (fontSize != mode && detail != null && !TextUtils.isEmpty(detail.getData().desc)) {
            if (NetworkState.isConnected(this) || NetworkAvailability.isAvailable(this)) {
                contentView.resetWebContent();
                loadDetailFromServer(mode);
                researchView.setVisibility(View.GONE);
                contentFrame.setVisibility(View.GONE);
                blockView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                ToastFacade.makeToastFromRes(this, R.string.dict_ciyu_online_fontsize_changed_network_disabled, Toast.LENGTH_SHORT).show();
            }
            // Stored even when offline, so the missed reload is not retried on the next resume.
            fontSize = mode;
        }
    }

    private void setTextContent() {
        if(cizuType == 1) {

        } else if (cizuType == 2) {

        } else if (cizuType == 3) {

        }
        contentView.setText(word);
        if (!TextUtils.isEmpty(detail.getData().desc)) {

        }

    }

    /**
     * A null or empty list leaves the suggestion view as it was. Otherwise all suggestions go into
     * a single CiInfo.
     */
    private void setSuggestions(List<String> suggestions) {
        if (suggestions != null && suggestions.size() != 0) {
            CizuContentView.CiInfo ciInfo = new CizuContentView.CiInfo();
            ciInfo.words = suggestions;
            ArrayList<CizuContentView.CiInfo> ciInfoList = new ArrayList<>();
            ciInfoList.add(ciInfo);
            suggestView.setCiInfo(ciInfoList);
        }
    }

    /**
     * The retry view and the no-network line both reload on Wi-Fi. Off Wi-Fi, only the retry view
     * switches to the no-network message, and tapping the no-network line does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(researchView)) {
            if (NetworkUtils.isWifi(this)) {
                loadDetailFromServer(DictPrefs.getMode(this));
                researchView.setVisibility(View.GONE);
                contentFrame.setVisibility(View.GONE);
                noNetworkLine.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                blockView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.GONE);
                researchView.setVisibility(View.GONE);
                contentFrame.setVisibility(View.GONE);
                blockView.setVisibility(View.VISIBLE);
                noNetworkLine.setVisibility(View.VISIBLE);
                networkDisabledText.setText(buildNetworkDisabledMessage());
            }
        } else if (v.equals(noNetworkLine)) {
            if (NetworkUtils.isWifi(this)) {
                loadDetailFromServer(DictPrefs.getMode(this));
                researchView.setVisibility(View.GONE);
                contentFrame.setVisibility(View.GONE);
                noNetworkLine.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
                blockView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The suggestion button's tag carries the word to open. busy blocks further taps until
     * playHelper reports the launch.
     */
    private class TagClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            if (!TextUtils.isEmpty(tag) && !busy) {
                busy = true;
                playHelper.openDetail(tag, 1, true);
            }
        }
    }

    /**
     * Each synonym or antonym button holds its own word; taps are gated by busy in the same way as
     * the suggestion buttons.
     */
    private class WordClickListener implements View.OnClickListener {
        private String word;

        public WordClickListener(String word) {
            this.word = word;
        }

        @Override
        public void onClick(View view) {
            if (!TextUtils.isEmpty(word) && !busy) {
                busy = true;
                playHelper.openDetail(word, 1, true);
            }
        }
    }

    /**
     * A download already running just shows a toast. The title depends on the connection, with
     * mobile data checked before Wi-Fi; with neither, a toast is shown and no dialog appears.
     */
    private void showVoiceDownloadDialog() {
        if (DictResourceManager.isTaskRunning("voice")) {
            ToastFacade.makeToastFromRes(this, R.string.dict_package_downloading_before_dialog, Toast.LENGTH_SHORT).show();
        } else {
            int titleResId;
            if (NetworkUtils.isMobile(this)) {
                titleResId = R.string.dict_mobiledata_download_voice_package;
            } else if (NetworkUtils.isWifi(this)) {
                titleResId = R.string.dict_wifi_download_voice;
            } else {
                ToastFacade.makeToastFromRes(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
                return;
            }

            final CommonAlertDialog dialog = new CommonAlertDialog(this);
            dialog.setTitleRes(titleResId);
            dialog.setCancelTextRes(R.string.no);
            dialog.setOkTextRes(R.string.yes);
            dialog.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The download starts only when enough storage is free; the dialog closes
                    // either way.
                    if (DisplayUtils.hasEnoughSpaceToDownload(CizuOnlineDetailActivity.this, "voice")) {
                        DownloadRequest request = new DownloadRequest();
                        request.setResource("voice");
                        DictResourceManager.getInstance().startDownload(CizuOnlineDetailActivity.this, request, false);
                        ToastFacade.makeToastFromRes(CizuOnlineDetailActivity.this, R.string.dict_package_download_start, Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Same flow as showVoiceDownloadDialog; only the two title strings differ.
     */
    private void showVoiceUpgradeDialog() {
        if(DictResourceManager.isTaskRunning("voice")) {
            ToastFacade.makeToastFromRes(this,R.string.dict_package_downloading_before_dialog,
                    Toast.LENGTH_SHORT).show();
        }else{
            int titleResId;
            if(NetworkUtils.isMobile(this)){
                titleResId = R.string.dict_mobiledata_upgrade_voice_package;
            }else if(NetworkUtils.isWifi(this)){
                titleResId = R.string.dict_wifi_upgrade_voice;
            }else{
                ToastFacade.makeToastFromRes(this,R.string.network_not_connect,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            final CommonAlertDialog dialog = new CommonAlertDialog(this);
            dialog.setTitleRes(titleResId);
            dialog.setCancelTextRes(R.string.no);
            dialog.setOkTextRes(R.string.yes);
            dialog.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DisplayUtils.hasEnoughSpaceToDownload(CizuOnlineDetailActivity.this, "voice")) {
                        DownloadRequest request = new DownloadRequest();
                        request.setResource("voice");
                        DictResourceManager.getInstance().startDownload(CizuOnlineDetailActivity.this, request, false);
                        ToastFacade.makeToastFromRes(CizuOnlineDetailActivity.this, R.string.dict_package_download_start, Toast.LENGTH_SHORT).show();
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }


    /**
     * Routes async results by what code: 10010 and 10026 answer the previous and next neighbour
     * queries from prefetchNeighbors, and 10031 answers the voice word-list check from
     * bindDetailContent. Any other code is logged.
     */
    @Override
    public void onResult(int what, Object result) {
        switch (what) {
            case 10010:
                prevItem = (CizuQuery.Word2) result;
                break;
            case 10026:
                nextItem = (CizuQuery.Word2) result;
                break;
            case 10031:
                // A true result means the voice data covers these syllables, so the voice icon and
                // its touch handler are attached.
                if ((Boolean) result) {
                    Drawable drawable = getResources().getDrawable(R.drawable.union_voice);
                    // 这一步必须要做,否则不会显示.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    pinyinText.setCompoundDrawables(null, null, drawable, null);
                    pinyinText.setOnTouchListener(new VoiceTouchListener());

                }
                break;
            default:
                Logger2.logErrorCode(what);
                break;
        }
    }
    /**
     * Looks at every touch before the child views do, so a horizontal swipe anywhere on the screen
     * can switch entries.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float mx = ev.getX();
                float my = ev.getY();
                float dx, dy;
                // Fills in a start point when the down event was not recorded or the coordinates
                // were cleared after a swipe; a real coordinate of 0 is treated the same way.
                if (touchDownX == 0) {
                    touchDownX = ev.getX();
                }
                if (touchDownY == 0) {
                    touchDownY = ev.getY();
                }
                dx = mx - touchDownX;
                dy = my - touchDownY;

                // The movement must be more horizontal than vertical and longer than touchSlop.
                // For example, with touchSlop 32, dx −40 and dy 10 open the next entry, while dx
                // −40 and dy 50 do nothing.
                if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > touchSlop) {
                    if (dx < -touchSlop && listIndex < wordList.size() - 1) {
                        if (!swipeLocked) {
                            openNeighborItem(listIndex + 1);
                            touchDownX = 0;
                            touchDownY = 0;
                            swipeLocked = true;
                            // Returning true consumes the move, so child views never see the
                            // gesture that triggered navigation.
                            return true;
                        }
                    } else if (dx > touchSlop) {
                        if (!swipeLocked && listIndex > 0) {
                            openNeighborItem(listIndex - 1);
                            touchDownX = 0;
                            touchDownY = 0;
                            swipeLocked = true;
                            return true;
                        }
                    }
                }
                break;
            default:
                touchDownX = 0;
                touchDownY = 0;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Opens the list entry at newIndex with a slide animation in the direction of travel, then
     * finishes this screen. Words with one code point go to DetailActivity, longer ones to one of
     * three launchers depending on the prefetched neighbour, and an empty word is only logged.
     */
    private void openNeighborItem(int newIndex) {
        String word = wordList.get(newIndex);
        int count = DisplayUtils.countCodePoints(word);
        if (count == 1) {
            //跳到汉字详情页
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("list", wordList);
            intent.putExtra("index", newIndex);
            intent.putExtra("isadd_history", addNewWord);
            // DetailActivity receives the word's first code point as its id.
            intent.putExtra("id", DisplayUtils.getFirstCodePoint(word));
            startActivity(intent);

            if (newIndex > listIndex) {
                overridePendingTransition(R.anim.dict_push_left_in, R.anim.dict_push_left_out);
            } else if (newIndex < listIndex) {
                overridePendingTransition(R.anim.dict_push_right_in, R.anim.dict_push_right_out);
            }
        } else if (count > 1) {
            if (newIndex > listIndex) {

                // A prefetched neighbour with a nonzero id and an explanation opens
                // CizuDetailActivity directly. One without an explanation opens there only when
                // the full database is installed and initialized, and otherwise reopens this
                // screen. Without a prefetched neighbour, the plain word is reopened here.
                if (nextItem != null && nextItem.id != 0) {
                    if(TextUtils.isEmpty(nextItem.zhujie)) {
                        if(FullCikuDatabase.getInstance().isInstalled()
                                && !FullCikuDatabase.getInstance().needsInit()) {
                            openCizuDetailItem(newIndex, nextItem);
                        } else {
                            openCachedItem(newIndex, nextItem);
                        }

                    } else {
                        openCizuDetailItem(newIndex, nextItem);
                    }
                } else {
                   openWordItem(newIndex);
                }
                overridePendingTransition(R.anim.dict_push_left_in, R.anim.dict_push_left_out);

            } else if (newIndex < listIndex) {
                if (prevItem != null && prevItem.id != 0) {
                    if(TextUtils.isEmpty(prevItem.zhujie)) {
                        if(FullCikuDatabase.getInstance().isInstalled()
                                && !FullCikuDatabase.getInstance().needsInit()) {
                            openCizuDetailItem(newIndex, prevItem);
                        } else {
                            openCachedItem(newIndex, prevItem);
                        }
                    } else {
                        openCizuDetailItem(newIndex, prevItem);
                    }

                } else {
                    openWordItem(newIndex);
                }
                overridePendingTransition(R.anim.dict_push_right_in, R.anim.dict_push_right_out);
            }
        } else {
            Logger2.logError(word+"  length:"+count);
        }

        // finish after animation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 250);
    }

    /**
     * Looks up the neighbours on each side in the local database ahead of any swipe, with results
     * delivered to onResult. Single-character neighbours and a missing or uninitialized database
     * are skipped, leaving prevItem and nextItem null.
     */
    private void prefetchNeighbors() {
        // An out-of-range index is only logged here; the bounds checks below still prevent
        // out-of-range reads.
        if ((listIndex < 0 || listIndex >= listSize)
                && listSize > 0) {
            Logger2.logError("mListPagerItemCurrentIndex:" + listIndex);
        }
        if (listSize > 0) {
            if (listIndex > 0) { // prev item
                String prevWord = wordList.get(listIndex - 1);
                if (DisplayUtils.countCodePoints(prevWord) > 1) {
                    if(CikuDatabase.getInstance().isInstalled()
                            && !CikuDatabase.getInstance().needsInit()) {
                        DictWordQueryClient.getInstance().queryWordByText(
                                10010, prevWord, 487L, this);
                    }
                }
            }
            if (listIndex < listSize - 1) { // next item
                String nextWord = wordList.get(listIndex + 1);
                if (DisplayUtils.countCodePoints(nextWord) > 1) {
                    if(CikuDatabase.getInstance().isInstalled()
                            && !CikuDatabase.getInstance().needsInit()) {
                        DictWordQueryClient.getInstance().queryWordByText(
                                10026, nextWord, 487L, this);
                    }
                }
            }
        }
    }
    /**
     * Reopens this screen with the stored word and type but no prefilled content, so the new
     * instance loads from the server.
     */
    private void openCachedItem(int newIndex, CizuQuery.Word2 prevItem) {
        Intent intent = new Intent(CizuOnlineDetailActivity.this, CizuOnlineDetailActivity.class);
        intent.putExtra(EXTRA_LIST, wordList);
        intent.putExtra(EXTRA_INDEX, newIndex);
        intent.putExtra(EXTRA_IS_ADD_NEWWORD, addNewWord);
        intent.putExtra(EXTRA_TEXT, prevItem.ci);
        intent.putExtra(EXTRA_CIZU_TYPE, prevItem.type);
        startActivity(intent);
    }
    /**
     * Used when no neighbour record is known, so the type is assumed to be 1.
     */
    private void openWordItem(int newIndex) {
        Intent intent = new Intent(CizuOnlineDetailActivity.this, CizuOnlineDetailActivity.class);
        intent.putExtra(EXTRA_LIST, wordList);
        intent.putExtra(EXTRA_INDEX, newIndex);
        intent.putExtra(EXTRA_IS_ADD_NEWWORD, addNewWord);
        intent.putExtra(EXTRA_TEXT, wordList.get(newIndex));
        intent.putExtra(EXTRA_CIZU_TYPE, 1);
        startActivity(intent);
    }
    /**
     * Passes every prefilled field except the style string to CizuDetailActivity.
     */
    private void openCizuDetailItem(int newIndex, CizuQuery.Word2 nextItem) {

        Intent intent = new Intent(CizuOnlineDetailActivity.this, CizuDetailActivity.class);
        intent.putExtra(EXTRA_LIST, wordList);
        intent.putExtra(EXTRA_INDEX, newIndex);
        intent.putExtra(EXTRA_IS_ADD_NEWWORD, addNewWord);

        intent.putExtra(EXTRA_TEXT, nextItem.ci);
        intent.putExtra(EXTRA_TONGYICI, nextItem.tongyici);
        intent.putExtra(EXTRA_FANYICI, nextItem.fanyici);
        intent.putExtra(EXTRA_PINYIN, nextItem.pinyin);
        intent.putExtra(EXTRA_ZHUJIE, nextItem.zhujie);
        intent.putExtra(EXTRA_CIZU_TYPE, nextItem.type);
        startActivity(intent);
    }

    /**
     * Records the connection kind as a parenthesised label for the content view and starts IP
     * detection for each connected kind listed. The default case leaves the label as "(Unknown)"
     * and starts no detection.
     */
    @SuppressLint("NewApi")
    private void detectNetworkType() {

        int type = NetworkUtils.getNetworkType(this);
        switch (type){

            case ConnectivityManager.TYPE_MOBILE:
                networkType = "("+ getMobileNetworkName()+")";
                startIpDetection();
                break;
            case ConnectivityManager.TYPE_BLUETOOTH:
                networkType = "("+"BlueTooth"+")";
                startIpDetection();
                break;

            case ConnectivityManager.TYPE_ETHERNET:
                networkType = "("+"Ethernet"+")";
                startIpDetection();
                break;

            case ConnectivityManager.TYPE_WIFI:
                networkType="("+"Wi-Fi"+")";
                startIpDetection();
                break;
            default:
                networkType = "("+ "Unknown"+")";
                break;
        }


    }
    /**
     * Subtypes not listed return an empty name, so networkType becomes "()".
     */
    private String getMobileNetworkName() {
        int type = NetworkUtils.getMobileNetworkType(this);
        String name ="";
        switch (type) {

            case TelephonyManager.NETWORK_TYPE_CDMA:
                 name = "CDMA(2G)";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                 name = "EVDO_0(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                 name = "EVDO_A(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                 name = "EVDO_B(3G)";
                break;

            case TelephonyManager.NETWORK_TYPE_GPRS:
                 name = "GPRS(2G)";
                break;

            case TelephonyManager.NETWORK_TYPE_1xRTT:
                 name = "1xRTT(2G)";
                break;

            case TelephonyManager.NETWORK_TYPE_EDGE:
                name = "EDGE(2G)";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                name = "UMTS(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                name = "HSDPA(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                name = "HSUPA(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                name = "HSPA(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                name = "HSPAP(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                name = "EHRPD(3G)";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                name = "LTE(4G)";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                name = "IDEN";
                break;
        }

        return name;
    }
    @SuppressLint("NewApi")
    private void startIpDetection(){
        IpFetchTask task = new IpFetchTask();
        // Above API 10, execute() would run the task on AsyncTask's serial executor, so the thread
        // pool is chosen to keep it from waiting behind other tasks.
        if(Build.VERSION.SDK_INT> 10){
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            task.execute();
        }
    }

    /**
     * Asks several IP lookup endpoints in turn, in the background. The first 200 response
     * containing an IPv4 address wins, and the address is returned with the name of its source
     * appended.
     */
    private class IpFetchTask extends AsyncTask{
        @Override
        protected Object doInBackground(Object[] params) {
            ValueHolder<String> holder = new ValueHolder<>(null);
            String ipAddr = null;
            // Matches a dotted IPv4 address in which each of the four octets is limited to 0–255.
            // find() takes the first match anywhere in the body.
            String pat = "((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))";
            Pattern pattern = Pattern.compile(pat);

            //17mon
            int ret = HttpGetUtil.fetchString("http://api.17mon.cn/api.php?a=ipdb", holder);
            if(ret == 200) {
                if(!TextUtils.isEmpty(holder.value)) {
                    Matcher matcher = pattern.matcher(holder.value);
                    if(matcher.find()) {
                        ipAddr = "";
                        ipAddr += matcher.group();
                        ipAddr += " (17MON) ";
                        return ipAddr;
                    }
                }
            }
            //chinaz
            ret = HttpGetUtil.fetchString("http://ip.chinaz.com/getip.aspx", holder);
            if(ret == 200) {
                if(!TextUtils.isEmpty(holder.value)) {
                    Matcher matcher = pattern.matcher(holder.value);
                    if(matcher.find()) {
                        ipAddr = "";
                        ipAddr += matcher.group();
                        ipAddr += " (CHINAZ) ";
                        return ipAddr;
                    }
                }
            }
            //ip138
            ret = HttpGetUtil.fetchString("http://1212.ip138.com/ic.asp", holder);
            if(ret == 200) {
                if(!TextUtils.isEmpty(holder.value)) {
                    Matcher matcher = pattern.matcher(holder.value);
                    if(matcher.find()) {
                        ipAddr = "";
                        ipAddr += matcher.group();
                        ipAddr += " (IP138) ";
                        return ipAddr;
                    }
                }

            }
            ret = HttpGetUtil.fetchString("http://ipcheck.example/ip", holder);
            if(ret == 200) {
                if(!TextUtils.isEmpty(holder.value)) {
                    Matcher matcher = pattern.matcher(holder.value);
                    if(matcher.find()) {
                        ipAddr = "";
                        ipAddr += matcher.group();
                        ipAddr += " (SELF) ";
                        return ipAddr;
                    }
                }
            }
            // An empty string when no source produced an address, which onPostExecute stores as
            // the IP.
            return "";
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // trim removes the trailing space after the source label. The value is stored in the
            // shared static field and then pushed to the content view.
            ipAddress = ((String)o).trim();
           if(contentView!=null){
               contentView.setsIpAddress(ipAddress);
           }
        }
    }
    /**
     * Reads the whole "ciyu_html" asset into a String. Any exception is reported with the source
     * location of this frame and yields an empty string.
     */
    private String readHtmlFromAssets() {
        byte[] buffer = null;
        try {
            InputStream inputStream = getAssets().open("ciyu_html");
            // The buffer is sized from available(), and a single read() fills it.
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            ErrorReporter.reportError(stackTraceElement.getFileName() + ':' + stackTraceElement.getLineNumber(), e.toString());
            return "";
        }
        // Decodes with the platform default charset.
        return new String(buffer);
    }
    /**
     * The resource text must contain both curly quotes. If one is missing, indexOf returns −1 and
     * setSpan rejects the range.
     */
    private SpannableString buildNetworkDisabledMessage() {
        String message = resources.getString(R.string.dict_network_disabled_1);
        // The clickable span runs from the opening curly quote through the closing one,
        // closeQuote + 1 being exclusive. Tapping it opens the download screen.
        final int openQuote = message.indexOf("“");
        final int closeQuote = message.indexOf("”");
        final SpannableString ss = new SpannableString(message);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(CizuOnlineDetailActivity.this,
                        DownloadActivity.class);
                startActivity(intent);
            }
        };
        ss.setSpan(clickableSpan,openQuote,closeQuote+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }
    /**
     * BaseActivity asks this to decide whether its volume dialog applies; the answer is true only
     * while a voice is playing.
     */
    @Override
    protected boolean shouldShowVolumeDialog() {
        return voicePlaying ;
    }

    /**
     * Touch handler for the pinyin line: highlights it on press, then on release chooses between
     * the voice download dialog, the upgrade dialog and playback.
     */
    private class VoiceTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundResource(R.color.dict_gray_f6f6f6);
                    // Returning true on down is required for the later up event to reach this
                    // listener.
                    return true;
                case MotionEvent.ACTION_UP:
                    v.setBackgroundResource(android.R.color.transparent);
                    ErrorReporter.reportEvent(CizuOnlineDetailActivity.this, "dict_detail_voice_click");

                    // A missing voice database leads to the download dialog and an outdated one to
                    // the upgrade dialog; only a present, current database plays the syllables.
                    if(!VoiceDatabase.getInstance().databaseExists()){
                        showVoiceDownloadDialog();
                    }else if(VoiceDatabase.getInstance().needsUpgrade()){
                        showVoiceUpgradeDialog();
                    }else{
                        VoicePlayer player = new VoicePlayer();
                        player.setListener(new VoicePlayer.PlayListener() {
                            @Override
                            public void onStart() {
                                // voicePlaying is set true by this listener and cleared on
                                // completion. shouldShowVolumeDialog reports it.
                                voicePlaying = true;
                            }
                            @Override
                            public void onComplete() {
                                voicePlaying = false;
                                dismissVolumeDialog();
                            }
                        });
                        player.playVoices(pinyinWords);
                        // The volume dialog is enabled right after playback starts, and dismissed
                        // again in onComplete.
                        setVolumeDialogEnabled(true);

                    }
                    break;
            }
            // Events other than down and up change nothing, so a cancelled press keeps the gray
            // background.
            return false;
        }
    }
    /**
     * Requests the detail of word for the given font mode. The token is the MD5 hex of word + mode
     * + a fixed salt, sent with both values as URL parameters; the response decides which of the
     * content, no-result or retry views is shown.
     */
    private void loadDetailFromServer(int fontSize){
        String plainText = word+fontSize+"TOKEN_SALT_PLACEHOLDER";
        String token = DisplayUtils.md5Hex(plainText.getBytes());
        String url = "https://dict.example/cizu/detailType.do?";
        url = UrlUtil.setUrlParam(url, "w", word);
        url = UrlUtil.setUrlParam(url, "fontSize", String.valueOf(fontSize));
        url = UrlUtil.setUrlParam(url, "token", token);
        DictCiYuDetailRequest request;
        request = new DictCiYuDetailRequest(url,
                new Response.Listener<DictCiYuDetailRequest.CiYuDetail>() {
                    @Override
                    public void onResponse(DictCiYuDetailRequest.CiYuDetail ciYuDetail) {
                        loadingView.setVisibility(View.GONE);
                        // Status 200 with an explanation shows the content; 200 without one, or
                        // −200, shows the no-result page with suggestions; any other status shows
                        // the retry view.
                        if(ciYuDetail.getStatus() == 200) {
                            detail = ciYuDetail;
                            if(TextUtils.isEmpty(detail.data.desc)) {
                                showNoResult();
                            } else {
                                blockView.setVisibility(View.GONE);
                                researchView.setVisibility(View.GONE);
                                suggestLayout.setVisibility(View.GONE);
                                contentFrame.setVisibility(View.VISIBLE);
                                bindDetailContent();

                                // Runs after bindDetailContent, so the word text is set once the
                                // views have been filled.
                                setTextContent();
                            }

                        } else if (ciYuDetail.getStatus() == -200) {
                            showNoResult();

                        } else {
                            contentFrame.setVisibility(View.GONE);
                            researchView.setVisibility(View.VISIBLE);
                            blockView.setVisibility(View.VISIBLE);
                        }


                    }
                }, new Response.ErrorListener() {
            // Network or parse failures show the retry view, which onClick reloads from.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loadingView.setVisibility(View.GONE);
                contentFrame.setVisibility(View.GONE);
                researchView.setVisibility(View.VISIBLE);
                blockView.setVisibility(View.VISIBLE);
            }
        });
        // Tagged so onDestroy can cancel it.
        request.setTag(requestTag);
        request.execute();
    }

    /**
     * Shows the asset page loaded in onCreate in place of the explanation, and asks the server for
     * similar words.
     */
    private void showNoResult() {
        nullContentLayout.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        researchView.setVisibility(View.GONE);
        blockView.setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
        loadSuggestions();
    }

    /**
     * The sign is the MD5 hex of word + a fixed salt. A 200 status shows the suggestion area, and
     * any other status or an error hides it.
     */
    private void loadSuggestions() {
        String plainText = word+"SIGN_SALT_PLACEHOLDER";
        String token = DisplayUtils.md5Hex(plainText.getBytes());
        String url = "https://dict.example/api/wordsuggest/search.do";
        url = UrlUtil.setUrlParam(url,"word",word);
        url = UrlUtil.setUrlParam(url,"sign",token);
        DictCiYuDetailSuggestedRequest request;
        request = new DictCiYuDetailSuggestedRequest(url,
                new Response.Listener<DictCiYuDetailSuggestedRequest.CiYuSuggested>() {
                    @Override
                    public void onResponse(DictCiYuDetailSuggestedRequest.CiYuSuggested ciYuSuggested) {
                        if(ciYuSuggested.getStatus()==200){
                            suggestLayout.setVisibility(View.VISIBLE);
                            setSuggestions(ciYuSuggested.getData());
                        }else{
                            suggestLayout.setVisibility(View.GONE);
                        }
                }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        suggestLayout.setVisibility(View.GONE);
                    }
                });
        request.setTag(requestTag);
        request.execute();
    }
}
