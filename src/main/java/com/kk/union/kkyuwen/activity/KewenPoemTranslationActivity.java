/*
 * Shows a classical poem verse by verse, with a panel that holds the translation of the selected
 * verse. onCreate takes a Kewen from the intent and loads its full record, either from the local
 * book database (answered through onResult) or over the network; both paths end in bindKewen.
 * bindKewen parses the verse JSON into poems, builds one clickable text view per verse and opens
 * the starting line. currentLine is the shared cursor moved by verse clicks, the prev/next buttons
 * and swipes, and each move restyles the verses, sets the translation text and scrolls to that
 * verse. Verse heights exist only after layout, so a weak-referenced handler measures and scrolls
 * after 200 ms delays, and a three-step guide overlay repeats until its last step stores a flag in
 * shared preferences.
 */
package com.kk.union.kkyuwen.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.KewenDb;
import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.database.DbWorker.ResultCallback;
import com.kk.union.kkyuwen.entity.Dictation;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.kkyuwen.entity.PoemInfo;
import com.kk.union.kkyuwen.entity.WordRule;
import com.kk.union.kkyuwen.support.NoteMatcher;
import com.kk.union.kkyuwen.view.ClickerPoemTextView;
import com.kk.union.kkyuwen.view.ClickerTextView;
import com.kk.union.kkyuwen.view.SlideScrollView;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.netbean.YuwenKewenInfoResp;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.YuwenKewenInfoRequest;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.ScreenKeeper;
import com.kk.union.util.TypefaceCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 古诗逐句翻译界面
 */
public class KewenPoemTranslationActivity extends BaseActivity implements View.OnClickListener,
        ResultCallback {
    /**
     * Intent key for the Parcelable Kewen; onCreate finishes at once when it is missing, and
     * openAllTranslations passes the record on under the same key string.
     */
    public static final String EXTRA_KEWEN = "param_parcel_kewen";

    private static final String LOG_TAG = "KewenPoemTranslation";

    /**
     * Message codes for TranslationHandler: MSG_MEASURE reruns measureContent until every verse
     * view has a height, and MSG_SCROLL_TO_VERSE carries the verse index in arg1 for
     * scrollToVerse.
     */
    private static final int MSG_MEASURE = 100;
    private static final int MSG_SCROLL_TO_VERSE = 101;

    /**
     * Preferences file and boolean key that record whether the guide sequence was finished;
     * isGuideSeen reads the key and setPoemFlag writes it.
     */
    private static final String GUIDE_PREFS = "guide";// 导航点击教学配置
    private static final String GUIDE_CONFIG_KEY = "transGuideConfig";// 导航点击教学配置

    //顶部信息 标题文字
    private TextView titleText;

    //返回按钮
    private ImageView backButton;

    //正文列表
    private ClickerTextView authorText; //作者
    private TextView numberText;
    private ClickerTextView nameText;
    private SlideScrollView zhengwenScrollView;
    private LinearLayout zhengwenLayout;

    /**
     * While this panel is visible, bottomSpacer sits at the end of zhengwenLayout, and each path
     * that hides the panel (a tap on the poem, the back key) also removes the spacer.
     */
    private View translateLayout;// 全文游戏大层
    /**
     * Transparent 280 dp view built in addVerseViews and attached only while the translation panel
     * is open.
     */
    private View bottomSpacer;// 占位空间
    private TextView allButton;// 查看所有译文按钮
    private TextView translateContent;// 译文内容
    private TextView prevButton;// 上一句
    private TextView nextButton;// 下一句
    private SlideScrollView translateScrollView;// 译文内容滑动

    /**
     * The three guide overlays run in order: the verse-tap guide on bind, the slide guide on a
     * verse click, then the all-translations guide after the slide guide is tapped.
     */
    private View first_trans_slide_guide_view; // 左右滑屏导航蒙层
    private View first_trans_click_verse_guide_view; // 点击祥诗页导航蒙层
    private View first_trans_all_guide_view; // 查看祥诗翻译页导航蒙层

    //正文总高度
    private int contentHeight;

    //课文
    private Kewen kewen;

    //课文诗句列表
    private ArrayList<PoemInfo> poems = new ArrayList<>();

    //听写词列表
    private List<String> dictationWords = new ArrayList<>();

    //标题栏字体
    private Typeface typeface;

    private Context context;

    //当前行
    private int currentLine;

    /**
     * Keeps the display awake; the timer started in onCreate is cancelled in onDestroy.
     */
    private ScreenKeeper screenKeeper;

    private final float defaultTextSize = 16f;
    /**
     * Identity object set as the tag of the network request, so onDestroy can cancel requests by
     * this tag.
     */
    private final Object requestTag = new Object();

    /**
     * Top margin of the first verse and gap between later verses, in pixels; set in addVerseViews
     * and reused by measureContent and scrollToVerse so computed offsets match the layout margins.
     */
    private int nameMarginTop;
    private int poemGapPx;

    /**
     * Created before initViews and loadKewen, because bindKewen and addVerseViews post delayed
     * messages to it.
     */
    private TranslationHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState2) {
        super.onCreate(savedInstanceState2);
        context = this;
        setContentView(R.layout.yuwen_activity_kewen_poem_translate);

        // Without a Kewen there is nothing to load, so the activity closes before views are bound
        // or data is requested.
        kewen = getIntent().getParcelableExtra(EXTRA_KEWEN);
        if (kewen == null) {
            Logger2.trace();
            finish();
            return;
        }
        // Starting verse index; bindKewen opens it only when it is below the number of parsed
        // verses, so an out-of-range value leaves the panel closed.
        currentLine = getIntent().getIntExtra("param_poem_line", 0);
        screenKeeper = new ScreenKeeper(getWindow());
        // 1,800,000 ms keeps the screen on for 30 minutes.
        screenKeeper.keepScreenOnFor(1800000L);

        handler = new TranslationHandler(this);
        initViews();
        // Loading is asynchronous; the headers set in initViews from the intent data stay until
        // bindKewen replaces them.
        KewenPoemTranslationActivity.this.loadKewen(kewen);
    }

    private void initViews() {
        //顶部信息 返回按钮
        backButton = (ImageView) findViewById(R.id.image_back_btn);
        backButton.setOnClickListener(this);
        //顶部信息 标题栏
        titleText = (TextView) findViewById(R.id.title_text);
        //正文滑动容器
        zhengwenScrollView = (SlideScrollView) findViewById(R.id.translate_zhengwen_scrollview);
        // Tapping the poem area closes an open translation panel and detaches the bottom spacer;
        // swipes on the poem itself do nothing.
        zhengwenScrollView.setOnGestureListener(new SlideScrollView.SwipeListener() {
            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onTap() {
                if (translateLayout.isShown()) {
                    translateLayout.setVisibility(View.GONE);
                    removeSpacer();
                }
            }
        });
        //正文内容列表
        zhengwenLayout = (LinearLayout) findViewById(R.id.translate_zhengwen_line);
        nameText = (ClickerTextView) findViewById(R.id.translate_kewen_name);
        numberText = (TextView) findViewById(R.id.translate_kewen_number);
        authorText = (ClickerTextView) findViewById(R.id.translate_kewen_author_name);

        //标题栏字体
        typeface = TypefaceCache.getTypeface(this, 1);
        nameText.setTypeface(typeface);
        numberText.setTypeface(typeface);
        authorText.setTypeface(typeface);

        //标题栏文字设置，名称与序号
        if (!TextUtils.isEmpty(kewen.title)) {
            // Interim header from the intent data; bindKewen later shows only the digits extracted
            // from the title.
            numberText.setText(kewen.title);
        }
        if (!TextUtils.isEmpty(kewen.content)) {
            titleText.setText(kewen.content);
            nameText.setText(kewen.content);
        }

        //所有诗句翻译区域
        translateLayout = findViewById(R.id.poem_translate_layout);
        translateLayout.setVisibility(View.GONE);
        translateScrollView = (SlideScrollView) findViewById(R.id.poem_translate_content_slidescrollview);
        // Swiping right on the translation steps back one verse and swiping left steps forward,
        // the same as the prev and next buttons.
        translateScrollView.setOnGestureListener(new SlideScrollView.SwipeListener() {
            @Override
            public void onSwipeRight() {
                previousVerse();
            }

            @Override
            public void onSwipeLeft() {
                nextVerse();
            }

            @Override
            public void onTap() {
            }
        });
        //查看所有译文按钮
        allButton = (TextView) findViewById(R.id.poem_translate_all_btn);
        //译文内容
        translateContent = (TextView) findViewById(R.id.poem_translate_content);
        //上一句按钮
        prevButton = (TextView) findViewById(R.id.poem_translate_prev_btn);
        //下一句按钮
        nextButton = (TextView) findViewById(R.id.poem_translate_next_btn);

        allButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        //导航蒙层
        first_trans_slide_guide_view = findViewById(R.id.first_trans_slide_guide_view);
        first_trans_slide_guide_view.setOnClickListener(this);
        first_trans_click_verse_guide_view = findViewById(R.id.first_trans_click_verse_guide_view);
        first_trans_click_verse_guide_view.setOnClickListener(this);
        first_trans_all_guide_view = findViewById(R.id.first_trans_all_guide_view);
        first_trans_all_guide_view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched against the stored fields; a click on any other view is ignored.
        if (v.equals(backButton)) {//顶部信息 返回按钮
            finish();
        } else if (v.equals(allButton)) {// 查看所有译文按钮
            //跳转到查看所有译文界面
            openAllTranslations();
        } else if (v.equals(prevButton)) {// 上一句
            previousVerse();
        } else if (v.equals(nextButton)) {// 下一句
            nextVerse();
        } else if (v.equals(first_trans_click_verse_guide_view)) {// 点击祥诗页导航蒙层
            first_trans_click_verse_guide_view.setVisibility(View.GONE);
        } else if (v.equals(first_trans_slide_guide_view)) {// 左右滑屏导航蒙层
            // Tapping the slide guide hands over to the all-translations guide; only tapping that
            // last one stores the seen flag, so an interrupted sequence starts again on the next
            // visit.
            first_trans_slide_guide_view.setVisibility(View.GONE);
            first_trans_all_guide_view.setVisibility(View.VISIBLE);
        } else if (v.equals(first_trans_all_guide_view)) {// 查看祥诗翻译页导航蒙层
            first_trans_all_guide_view.setVisibility(View.GONE);
            setPoemFlag(true);
        }
    }

    /**
     * Receives the database load started in loadKewenFromDb, which uses token 20001. A null result
     * or a serverId of 0 or less leaves the current data untouched; otherwise the record replaces
     * kewen, but the views are built only when lastIndex equals 5, and any other value just logs a
     * trace.
     */
    @Override
    public void onResult(int token, Object result) {
        switch (token) {
            case 20001: {
                Kewen k;
                if (result != null && (k = (Kewen) result).serverId > 0) {
                    kewen = k;
                    if (kewen.lastIndex == 5) {
                        bindKewen();
                    } else {
                        Logger2.trace();
                    }
                }
                break;
            }
            default:
                // do nothing
                break;
        }
    }

    //显示课文
    private void bindKewen() {
        //标题栏文字设置，名称与序号
        titleText.setText(kewen.content);
        // Fills the header, dictation words and verse views from the loaded record; dictation
        // words are collected before addVerseViews because each verse view receives them.
        nameText.setText(kewen.content);
        // An empty title hides the number; otherwise only the first digit run is shown, so a title
        // with no digits leaves the number text empty.
        if (TextUtils.isEmpty(kewen.title)) {
            numberText.setVisibility(View.GONE);
        } else {
            numberText.setText(extractFirstNumber(kewen.title));
        }

        //听写词
        collectDictationWords();


        // parseVerses must run before addVerseViews, which builds one view per entry in poems.
        parseVerses(kewen);

        addVerseViews();

        // 打开时选中传入的句子并显示它的译文
        if (currentLine < poems.size()) {
            // The listener is then called directly to open the panel for the starting verse as if
            // it were tapped; selectVerse runs first because the listener only restyles the other
            // verses.
            selectVerse(currentLine);
            poemClickListener.onPoemClick(poems.get(currentLine).textView, poems.get(currentLine));
        }

        // The verse-tap guide appears on every bind until the guide flag is stored.
        if (!isGuideSeen()) {
            first_trans_click_verse_guide_view.setVisibility(View.VISIBLE);
        }
    }

    //读取课文正文
    private void parseVerses(Kewen kewen) {
        // verseJson is an array of objects with keys v (verse text) and t (translation); getString
        // throws JSONException when either key is missing. Empty verses are skipped. Only element
        // 0 may be an author line, marked by a leading '&': "&X" shows X as the author, a bare "&"
        // hides the author view, and an element 0 without '&' hides the author view and is kept as
        // a verse.
        try {
            JSONArray array = new JSONArray(kewen.verseJson);
            JSONObject object;
            String verse;
            int size = array.length();
            for (int i = 0; i < size; i++) {
                object = array.getJSONObject(i);
                verse = object.getString("v");
                final String translate = object.getString("t");
                if (TextUtils.isEmpty(verse)) {
                    continue;
                }
                if (i != 0) {
                    final PoemInfo poem = new PoemInfo();
                    poem.name = verse;
                    poem.text = translate;
                    String temp = verse;
                    // stripNoteLinks is applied again and again until the text stops changing or
                    // becomes empty, so every note marker is removed and its span is collected
                    // into poem.spans.
                    do {
                        verse = NoteMatcher.stripNoteLinks(verse, poem.spans);
                        if (TextUtils.isEmpty(verse) || verse.equals(temp)) {
                            break;
                        }
                        temp = verse;
                    } while (true);
                    poem.name = verse;
                    poems.add(poem);
                } else {
                    // The empty check above guarantees the verse has a first character here.
                    char firstChar = verse.charAt(0);
                    if (firstChar != '&') {
                        authorText.setVisibility(View.GONE);
                        // 循环去除脚注标识
                        final PoemInfo poem = new PoemInfo();
                        poem.name = verse;
                        poem.text = translate;
                        String temp = verse;
                        do {
                            verse = NoteMatcher.stripNoteLinks(verse, poem.spans);
                            if (TextUtils.isEmpty(verse) || verse.equals(temp)) {
                                break;
                            }
                            temp = verse;
                        } while (true);
                        poem.name = verse;
                        poems.add(poem);
                    } else {
                        // 以'&'开头的第一项是作者
                        if (verse.length() >= 2) {
                            authorText.setText(verse.substring(1));
                        } else {
                            authorText.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // 记录每句的序号
            final int poemSize = poems.size();
            // end holds each verse's index in poems; clicks and navigation read it back as the
            // current line.
            for (int i = 0; i < poemSize; i++) {
                poems.get(i).end = i;
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            // Frame 0 of a new Throwable is this method itself, so the report is keyed by this
            // file name and line number.
            final StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
    }

    //获取课文标题的序号
    private String extractFirstNumber(final String title) {
        // Returns the first run of digits, for example "12" from "Lesson 12 part 3", or an empty
        // string when the title has none.
        final Pattern number = Pattern.compile("\\d+");
        final Matcher m = number.matcher(title);
        if (m.find()) {
            return m.group(0);
        }
        return "";
    }

    //添加课文内容
    private void addVerseViews() {
        final int textColor = getResources().getColor(R.color.text_gray_333333);
        final int textSize = (int) getResources().getDimension(R.dimen.kewen_text_content_text_size);
        final float spacingAdd = getResources().getDimension(R.dimen.kewen_text_zhengwen_hangjianju);

        nameMarginTop = (int) getResources().getDimension(R.dimen.kewen_text_name_margin_top);
        // 16 dp gap between verses; measureContent and scrollToVerse add the same value between
        // verses so offsets match the layout.
        poemGapPx = (int) DisplayUtils.dpToPx(this, 16.0F);

        final int poemSize = poems.size();
        ArrayList<WordRule> rules;
        int size;
        for (int i = 0; i < poemSize; i++) {
            PoemInfo info = poems.get(i);
            final ClickerPoemTextView textView = new ClickerPoemTextView(this);
            textView.setTextColor(textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setLineSpacing(spacingAdd, 1.2f);
            textView.setTypeface(typeface);
            final LinearLayout.LayoutParams zhengwenParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first verse sits nameMarginTop below the header views, and each later verse sits
            // poemGapPx below the previous one.
            if (i == 0) {
                zhengwenParams.setMargins(0, nameMarginTop, 0, 0);
            } else {
                zhengwenParams.setMargins(0, poemGapPx, 0, 0);
            }
            zhengwenParams.gravity = Gravity.LEFT;
            textView.setLayoutParams(zhengwenParams);
            textView.setTextBgColorAble(true);
            textView.setTextLineClickAble(true);
            textView.setPoemInfo(info);
            textView.setOnPoemClickListener(poemClickListener);
            rules = null;
            // 设置划线、高亮等
            size = info.spans.size();
            // Only note spans with non-empty text and a positive extra value become word rules;
            // rules stays null when the verse has no spans.
            if (size > 0) {
                rules = new ArrayList<WordRule>();
                WordRule rule;
                for (int j = 0; j < size; j++) {
                    rule = info.spans.valueAt(j);
                    if (!TextUtils.isEmpty(rule.text) && rule.extra > 0) {
                        rules.add(rule);
                    }
                }
            }
            textView.setContent(info.name, dictationWords, rules);
            // Storing the view on its PoemInfo lets selectVerse, deselectOtherVerses and
            // measureContent reach it by index.
            info.textView = textView;
            // 开始添加到控件
            zhengwenLayout.addView(textView);
        }

        // add a dummy layout in bottom
        bottomSpacer = new View(this);
        // The spacer is built here but attached only by addSpacer when a verse is opened.
        bottomSpacer.setBackgroundColor(Color.TRANSPARENT);
        final LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) DisplayUtils.dpToPx(this, 280.0F));
        bottomSpacer.setLayoutParams(bottomParams);

        // Heights are unknown until layout, so measuring waits 200 ms and measureContent
        // reschedules itself until every height is positive.
        handler.sendEmptyMessageDelayed(MSG_MEASURE, 200L);
    }

    //听写词
    private void collectDictationWords() {
        // Completed dictation words are added first, dropping exact duplicates; pending words are
        // added only when they are neither already listed nor a substring of a listed word.
        // Example: with "春风" collected, a pending "春" is skipped, while a pending "春风吹" is still
        // added.
        if (kewen != null) {
            if (kewen.completedDictations != null) {
                for (Dictation dictation : kewen.completedDictations) {
                    if (!dictationWords.contains(dictation.word.text)) {
                        dictationWords.add(dictation.word.text);
                    }
                }
            }
            if (kewen.dictations != null) {
                for (Dictation dictation : kewen.dictations) {
                    if (!dictationWords.contains(dictation.word.text)) {
                        boolean found = false;
                        for (String word : dictationWords) {
                            if (word.contains(dictation.word.text)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            dictationWords.add(dictation.word.text);
                        }
                    }
                }
            }
        }
    }

    //选中某一句
    private void selectVerse(int position) {
        // Applies the click highlight to the verse at position only; an index outside 0..size-1
        // changes nothing. The other verses are restyled separately by deselectOtherVerses.
        final int size = poems.size();
        for (int i = 0; i < size; i++) {
            if (i == position) {
                poems.get(i).textView.applyClickHighlight();
                break;
            }
        }
    }

    //设置其余句单独高亮
    private void deselectOtherVerses(int position) {
        final int size = poems.size();
        for (int i = 0; i < size; i++) {
            if (i != position) {
                poems.get(i).textView.applyBgHighlight();
            }
        }
    }

    //测量内容，尚未完成布局时稍后重试
    private void measureContent() {
        // Stores each verse view's measured height in info.start (a height, not an offset) and
        // sums heights plus margins into contentHeight. A view still at height 0 resets the total
        // and schedules another try in 200 ms. Example: three verses of 40 px, nameMarginTop 20
        // and a 48 px gap give 40+20 + 40+48 + 40+48 + 20 = 256. With no verses the total stays 0.
        PoemInfo info;
        int size = poems.size();
        boolean measured = false;
        int textHeight;
        for (int i = 0; i < size; i++) {
            info = poems.get(i);
            textHeight = info.textView.getMeasuredHeight();
            if (textHeight <= 0) {
                contentHeight = 0;
                handler.sendEmptyMessageDelayed(MSG_MEASURE, 200L);
                measured = false;
                break;
            }
            info.start = textHeight;
            contentHeight += textHeight;
            if (i == 0) {
                contentHeight += nameMarginTop;
            } else {
                contentHeight += poemGapPx;
            }
            measured = true;
        }

        if (measured) {
            contentHeight += nameMarginTop;
        }
    }

    //添加占位控件
    private void addSpacer() {
        // Checks the children first so repeated verse clicks attach the spacer only once.
        boolean contain = false;
        int count = zhengwenLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (zhengwenLayout.getChildAt(i).equals(bottomSpacer)) {
                contain = true;
                break;
            }
        }

        if (!contain) {
            zhengwenLayout.addView(bottomSpacer);
        }
    }

    //移除占位控件
    private void removeSpacer() {
        // Does nothing when the spacer is not attached.
        int count = zhengwenLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (zhengwenLayout.getChildAt(i).equals(bottomSpacer)) {
                zhengwenLayout.removeView(bottomSpacer);
                break;
            }
        }
    }

    /**
     * Shared by every verse view and also called directly by bindKewen. It moves currentLine to
     * the verse's index, restyles the other verses, attaches the spacer, opens the panel with this
     * verse's translation and buttons, then scrolls 200 ms later so that layout can include the
     * added spacer first.
     */
    public ClickerPoemTextView.PoemClickListener poemClickListener = new ClickerPoemTextView.PoemClickListener() {
        @Override
        public void onPoemClick(ClickerPoemTextView soundTextView, final PoemInfo info) {
            currentLine = info.end;

            // 第一次点击句子显示左右滑动屏蒙层
            if (!isGuideSeen()) {
                // The slide guide appears on each verse click until the guide flag is stored.
                first_trans_slide_guide_view.setVisibility(View.VISIBLE);
            }

            deselectOtherVerses(info.end);

            addSpacer();
            translateLayout.setVisibility(View.VISIBLE);
            showVerseText(info.end);
            updateNavButtons(info.end);
            final Message toMessage =
                    handler.obtainMessage(MSG_SCROLL_TO_VERSE, info.end, 0);
            handler.sendMessageDelayed(toMessage, 200L);
        }
    };


    //翻到某一句
    private void scrollToVerse(int current) {
        // A verse's offset is the sum of the stored heights of earlier verses, plus nameMarginTop
        // for the first verse and poemGapPx for each later one; index 2 scrolls to start0 +
        // nameMarginTop + start1 + poemGapPx. Index 0 or below scrolls to the top, and an index at
        // or past the end is ignored.
        if (current <= 0) {
            zhengwenScrollView.scrollTo(0, 0);
            return;
        }

        final int size = poems.size();
        if (current >= size) {
            return;
        }
        int height = 0;
        for (int i = 0; i < current; i++) {
            height += poems.get(i).start;
            // Refills the gap when this runs while poemGapPx is still zero.
            if (poemGapPx <= 0) {
                poemGapPx = (int) DisplayUtils.dpToPx(this, 16.0F);
            }
            if (i == 0) {
                height += nameMarginTop;
            } else {
                height += poemGapPx;
            }
        }
        zhengwenScrollView.smoothScrollTo(0, height);
    }

    //上一句
    private void previousVerse() {
        // Clamps at 0, so stepping back from the first verse shows the same translation again
        // rather than wrapping.
        currentLine--;
        if (currentLine < 0) {
            currentLine = 0;
        }
        final String sentence =
                poems.get(currentLine).text;
        translateContent.setText(sentence);
        selectVerse(currentLine);
        deselectOtherVerses(currentLine);
        scrollToVerse(currentLine);
        updateNavButtons(currentLine);
    }

    //下一句
    private void nextVerse() {
        // Clamps at the last index, so stepping past the end keeps the final verse selected.
        currentLine++;
        if (currentLine > poems.size() - 1) {
            currentLine = poems.size() - 1;
        }
        final String sentence = poems.get(currentLine).text;
        translateContent.setText(sentence);
        selectVerse(currentLine);
        deselectOtherVerses(currentLine);
        scrollToVerse(currentLine);
        updateNavButtons(currentLine);
    }

    //上一句和下一句的显示
    private void updateNavButtons(int current) {
        // Checked in order: index 0 hides the prev button even when it is also the last index.
        if (current == 0) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        } else if (current == poems.size() - 1) {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    //查看翻译
    private void showVerseText(int position) {
        final String currentText = poems.get(position).text;
        translateContent.setText(currentText);
    }

    //跳转到查看所有译文界面
    private void openAllTranslations() {
        // Passes the record and the current verse under the same keys this activity reads in
        // onCreate.
        Intent intent = new Intent(KewenPoemTranslationActivity.this,
                KewenPoemTranslationAllActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("param_parcel_kewen", kewen);
        bundle.putInt("param_poem_line", currentLine);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tagged with requestTag in the disk queue; a null queue is skipped.
        RequestQueue requestQueue = VolleyQueues.getDiskQueue(this);
        if (requestQueue != null) {
            requestQueue.cancelAll(requestTag);
        }

        if (screenKeeper != null) {
            screenKeeper.cancelTimer();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the slide guide first, then the translation panel together with its spacer,
        // and only then leaves the activity.
        if (first_trans_slide_guide_view.isShown()) {
            first_trans_slide_guide_view.setVisibility(View.GONE);
        } else if (translateLayout.isShown()) {
            translateLayout.setVisibility(View.GONE);
            removeSpacer();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Holds the activity through a WeakReference so pending delayed messages do not keep a
     * destroyed activity alive; messages that arrive after it is collected are dropped.
     */
    private static class TranslationHandler extends Handler {

        private WeakReference<KewenPoemTranslationActivity> activityRef;

        public TranslationHandler(KewenPoemTranslationActivity a) {
            activityRef = new WeakReference<KewenPoemTranslationActivity>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            KewenPoemTranslationActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_MEASURE:
                    activity.measureContent();
                    break;
                case MSG_SCROLL_TO_VERSE:
                    activity.scrollToVerse(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    }

    //导航点击教学配置 是否已显示过
    private boolean isGuideSeen() {
        // Defaults to false, so the guides keep appearing until setPoemFlag(true) runs after the
        // last guide step.
        return getSharedPreferences(GUIDE_PREFS, MODE_PRIVATE).getBoolean(GUIDE_CONFIG_KEY, false);
    }

    //导航点击教学配置 是否显示过的保存
    private void setPoemFlag(boolean flag) {
        SharedPreferences pref = getSharedPreferences(GUIDE_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(GUIDE_CONFIG_KEY, flag);
        editor.apply();
    }

    /**
     * True when the local book database for this record's type exists, which chooses between
     * database and network loading.
     */
    private boolean isKewenCached() {
        return BookDatabase.getInstance(Integer.valueOf(kewen.type)).isDatabaseExist();
    }

    //读取课文
    private void loadKewen(Kewen kewen) {
        if (isKewenCached()) {
            loadKewenFromDb(kewen);
        } else {
            loadKewenFromNetwork(kewen.serverId);
        }
    }

    //读取数据库课文
    private void loadKewenFromDb(Kewen kewen) {
        // Loads into the field this.kewen and reports back through onResult with token 20001,
        // which must match the case there.
        KewenDb.getInstance().updateKewen(20001, this.kewen,
                64639L, this);
    }

    //读取网络课文
    private void loadKewenFromNetwork(int serverId) {
        // The network path binds the converted response directly, without the serverId and
        // lastIndex checks that onResult applies; on error only a toast asking the user to check
        // the network is shown, and the intent's headers stay.
        YuwenKewenInfoRequest request = new YuwenKewenInfoRequest(serverId,
                new Response.Listener<YuwenKewenInfoResp>() {
                    @Override
                    public void onResponse(YuwenKewenInfoResp response) {
                        kewen = response.data.toKewen();
                        bindKewen();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, "加载失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                    }
                });
        // The tag lets onDestroy cancel this request by requestTag.
        request.setTag(requestTag);
        VolleyQueues.getExistingQueue().add(request);
    }
}
