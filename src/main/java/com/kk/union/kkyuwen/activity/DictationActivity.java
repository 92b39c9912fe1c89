/*
 * Runs a spoken Chinese dictation session for a list of words. The session loads a filtered word
 * list, turns it into a flat list of steps with one pinyin syllable per step, then plays each
 * step's voice clip followed by a pause. Words are filtered either through the local character
 * database (the result comes back in onResult) or through Volley requests (fetchWordsOnline); both
 * paths end in buildSteps, resetToReady and startPlayback. The main thread sends play messages to
 * PlayThread's looper, and PlayThread posts completion messages back to MainHandler, which
 * advances currentIndex to the next step. mainState lives on the main thread, PlayThread keeps its
 * own volatile state and timestamp, and the pause, back and settings handlers save
 * lastClickMainstate so that a later continue or cancel can restore the right state.
 */
package com.kk.union.kkyuwen.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.activity.DetailActivity;
import com.kk.union.kkdict.data.DictationListClient;
import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.chardb.CiziDetailTable;
import com.kk.union.kkdict.voice.VoiceDatabase;
import com.kk.union.kkdict.voice.VoiceQuery;
import com.kk.union.kkyuwen.entity.Dictation;
import com.kk.union.kkyuwen.entity.Word;
import com.kk.union.kkyuwen.storage.DictationSettings;
import com.kk.union.kkyuwen.view.DictationResultDialog;
import com.kk.union.kkyuwen.view.DictationSettingDialog;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.netbean.YuwenDictationResp;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.YuwenDictationRequest;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.kkdict.utils.Transcoder;
import com.kk.union.util.ScreenKeeper;
import com.kk.union.util.TypefaceCache;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CommonAlertDialog;
import com.kk.union.view.LinearProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class DictationActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback {

    private static final String TAG = "DictationActivity";
    private static final boolean DEBUG = true;
    /**
     * Subfolder under the app cache directory. Each syllable's clip bytes are written there as a
     * file before MediaPlayer plays it.
     */
    private static final String VOICE_PATH = "/voice/";

    /**
     * Bundle keys for a MSG_PLAY_VOICE message: the syllable to play, the pause in ms after the
     * clip, and the send time that PlayThread compares with its timestamp.
     */
    private static final String EXTRA_VOICE_NAME = "voice_name";
    private static final String EXTRA_INTERVAL = "Interval";
    private static final String EXTRA_TIME = "time";

    /**
     * Message codes used by both handlers. PLAY_PREFIX and PLAY_SUFFIX go from the main thread to
     * PlayThread, and PREFIX_DONE and END go back. PLAY_VOICE goes both ways: as a play request,
     * and as the notice that a clip and its pause have finished.
     */
    private static final int MSG_PLAY_VOICE = 1;
    private static final int MSG_PLAY_PREFIX = 2;
    private static final int MSG_PREFIX_DONE = 3;
    private static final int MSG_PLAY_SUFFIX = 4;
    private static final int MSG_END = 5;

    /**
     * Scales boardSize in computeSpacing and computeCharSize, so both work on a width 1.2 times
     * the board; a 600 px board becomes 720.
     */
    private static final float WORD_LENGTH_COFF = 1.2f;

    /**
     * Factors of 1.0 applied to dimension maxima and computed sizes; at 1.0 they leave every value
     * unchanged.
     */
    private static final float WORD_HANZI = 1.0f;
    private static final float WORD_PINYIN = 1.0f;

    /**
     * Pause in ms used in three places: the minimum last-repetition pause, the pause after the
     * plain character in compound mode, and, divided by 5, the 400 ms gap between syllables of one
     * word.
     */
    private static final int WORDS_DURATION = 2000;

    /**
     * Evaluates to 400 (one minute divided into 150 parts, truncated to int).
     */
    private static final int SENTENCE_DURATION = (int) ((1 * 60 * 1000) / 150.0);

    /**
     * 主界面的状态
     */
    private static final int MAIN_STATE_DEFAULT = 0;
    /**
     * Usual flow: resetToReady sets STOP, startPlayback sets PLAY_PREFIX, MSG_PREFIX_DONE moves to
     * PLAY, a pause sets PAUSE, and showEnd sets END. A pause during the greeting becomes
     * PAUSE_PREFIX_COMPLETE once the greeting finishes.
     */
    private static final int MAIN_STATE_STOP = 1;
    private static final int MAIN_STATE_PLAY_PREFIX = 2;
    private static final int MAIN_STATE_PLAY_PREFIX_COMPLETE = 3;
    private static final int MAIN_STATE_PLAY = 4;
    private static final int MAIN_STATE_PAUSE = 5;
    private static final int MAIN_STATE_END = 6;
    private static final int MAIN_STATE_PLAY_SUFFIX = 7;
    private static final int MAIN_STATE_END_SUFFIX = 8;
    private static final int MAIN_STATE_PAUSE_PREFIX_COMPLETE = 9;

    /**
     * Intent keys for starting this screen: the Dictation list (required and non-empty, or the
     * screen closes), the new-words flag, whether compound words are limited by grade (defaults to
     * true), and the grade id (defaults to 0).
     */
    public static final String EXTRA_WORDS = "words";
    public static final String EXTRA_NEW_WORDS = "new_words";
    public static final String EXTRA_DISTINGUISH = "Distinguish";
    public static final String EXTRA_GRADE_ID = "gradeId";

    /**
     * Input list from the intent. Its order is the reference for intersectDictations, and its size
     * is the completion count when fetching online.
     */
    private ArrayList<Dictation> words;
    /**
     * Filtered list that steps are built from and that the result dialog shows; each load path
     * replaces it as a whole.
     */
    private ArrayList<Dictation> newWords;
    private MediaPlayer mediaPlayer;
    private LinearLayout wordLine;
    private LinearLayout centerLine;
    private LinearLayout expressionLine;
    private LinearProgressBar playProgressBar;
    private TextView lengthText, showResultText, settingText;
    private ImageView backButton, startButton, pauseButton, continueButton, previousButton, nextButton, pinyinCutLine;
    private RelativeLayout firstPromptLine;
    private View loadingView, endPromptView;
    private Typeface pinyinTypeface, hanziTypeface;
    /**
     * Incremented once for each (dictation, expression) pair that has sound, so it equals the
     * highest stateNo in steps; it is also the progress bar's maximum.
     */
    private int totalSteps;//总步骤数量
    /**
     * Set while an exit dialog is pending so that a second back press or back-button click does
     * not open another one; the dialog's buttons and cancel reset it.
     */
    private boolean exit;
    private boolean restart;//onStop时暂停了播放，onRestart时继续播放
    /**
     * Flat slot list filled in rows of 4, with null entries as padding. Each (dictation,
     * expression, repetition) always takes two rows, so a block of getSlotsPerDictation() slots is
     * one stateNo group.
     */
    private List<DictationStep> steps;
    private TextView kewenNameText;
    /**
     * UI playback state, one of the MAIN_STATE_ values. It is read and written only on the main
     * thread, because MainHandler is created there.
     */
    private int mainState;
    /**
     * When still set at showResult, the words are reloaded with the new config instead of the
     * player just being reset.
     */
    private boolean isSettingChange;//听写设置信息改变
    private Handler mainHandler;
    private PlayThread playThread;
    private ScreenKeeper screenKeeper;
    /**
     * While this dialog is showing, the load callbacks return before rebuilding steps, so playback
     * does not restart behind the answers.
     */
    private DictationResultDialog resultDialog;
    /**
     * Tag object set on every online word request, so onDestroy can cancel them all by tag.
     */
    private final Object TAG_VOLLEY = new Object();
    private DictationSettings.DictationConfig config;
    /**
     * Format string taking two ints, the current group and the total, for lengthText.
     */
    private String progressText;
    /**
     * Side of the square center board: 5/6 of the screen width, so 600 px on a 720 px screen. Most
     * layout sizes derive from it.
     */
    private int boardSize;
    /**
     * mainState as it was when pause, back or settings was pressed. The continue, exit-cancel and
     * setting-cancel paths branch on it to decide what to resume.
     */
    private int lastClickMainstate;
    /**
     * Set when previous or next is used while paused. It tells the continue paths to start fresh
     * at the new currentIndex instead of resuming the interrupted clip.
     */
    private boolean isSeek;
    /**
     * Event trace built from timestamped lifecycle, click and state lines. onStop reports it only
     * when it contains the error marker.
     */
    private String debugLog="";
    /**
     * When true, buildSteps turns spaces in spell into the "%" syllable separator, and the
     * settings dialog hides some of its containers.
     */
    private boolean newWordsMode;
    private boolean distinguish;
    private int gradeId;
    /**
     * Set in onDestroy so that a database result arriving after destruction is ignored in
     * onResult.
     */
    private boolean destroyed;
    /**
     * Index into steps of the slot being shown or played. findStep moves it forward to the next
     * non-null slot as a side effect.
     */
    private int currentIndex;
    /**
     * Copy of config.repeatNumber taken by the last buildSteps. getSlotsPerDictation must match
     * the current step layout, so this value changes only when steps are rebuilt, not when
     * settings change.
     */
    private int stepRepeatNumber;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each lifecycle callback appends "time  name" to debugLog, so a reported trace shows the
        // order of events.
        debugLog += "\n" + System.currentTimeMillis() + "  onCreate" ;
        setContentView(R.layout.yuwen_dictation);
        screenKeeper = new ScreenKeeper(getWindow());
        // 1800000 ms is 30 minutes of keeping the screen on.
        screenKeeper.keepScreenOnFor(1800000L);

        words = getIntent().getParcelableArrayListExtra(EXTRA_WORDS);
        newWordsMode = getIntent().getBooleanExtra(EXTRA_NEW_WORDS, false);
        distinguish = getIntent().getBooleanExtra(EXTRA_DISTINGUISH, true);
        gradeId = getIntent().getIntExtra(EXTRA_GRADE_ID, 0);
        // A missing or empty list closes the screen before any view is looked up, and the early
        // return keeps the rest of onCreate from touching words.
        if (words == null || words.size() <= 0) {
            finish();
            return;
        }

        loadingView = findViewById(R.id.view_loading);
        backButton = (ImageView) findViewById(R.id.dictation_title_back_button);
        startButton = (ImageView) findViewById(R.id.dictation_start_dictation);
        pauseButton = (ImageView) findViewById(R.id.dictation_pause_dictation);
        continueButton = (ImageView) findViewById(R.id.dictation_continue_dictation);
        kewenNameText = (TextView) findViewById(R.id.dictation_kewen_name);
        centerLine = (LinearLayout) findViewById(R.id.dictation_center_line);
        wordLine = (LinearLayout) findViewById(R.id.dictation_word_line);
        pinyinCutLine = (ImageView) findViewById(R.id.dictation_pinyin_cut_line);
        expressionLine = (LinearLayout) findViewById(R.id.dictation_expression_line);
        playProgressBar = (LinearProgressBar) findViewById(R.id.dictation_play_progress_bar);
        lengthText = (TextView) findViewById(R.id.dictation_length_text);
        settingText = (TextView) findViewById(R.id.dictation_setting);
        endPromptView = findViewById(R.id.dictation_end_prompt);
        showResultText = (TextView) findViewById(R.id.dictation_show_result);
        previousButton = (ImageView) findViewById(R.id.dictation_previous);
        nextButton = (ImageView) findViewById(R.id.dictation_next);
        firstPromptLine = (RelativeLayout) findViewById(R.id.dictation_first_prompt_line);
        steps = new ArrayList<DictationStep>();
        progressText = getResources().getString(R.string.yuwen_dictation_progress_text);

        hanziTypeface = TypefaceCache.getTypeface(this, 1);
        pinyinTypeface = TypefaceCache.getTypeface(this, 2);
        config = DictationSettings.loadDictationConfig(this);
        stepRepeatNumber = config.repeatNumber;
        // The header shows the first dictation's pronunciation field in the hanzi typeface.
        kewenNameText.setText(words.get(0).word.pronunciation);
        kewenNameText.setTypeface(hanziTypeface);
        backButton.setOnClickListener(this);
        settingText.setOnClickListener(this);
        startButton.setOnClickListener(this);
        pauseButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        showResultText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        boardSize = 5 * DisplayUtils.getScreenWidth(this) / 6;//计算总看板尺寸
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) centerLine.getLayoutParams();
        layoutParams.width = boardSize;
        layoutParams.height = boardSize;
        centerLine.setLayoutParams(layoutParams);

        // getPlayThread creates and starts the looper thread only when none exists, so the second
        // call below returns this same instance.
        playThread = getPlayThread();
        mainHandler = new MainHandler();
        // This player is driven from PlayThread, which reuses and resets it for every clip;
        // onDestroy releases it.
        mediaPlayer = new MediaPlayer();
        playThread = getPlayThread();
        showVolumeDialog();
        // Loading is asynchronous; playback starts from whichever load callback completes the word
        // list, not here.
        startDictation(words, config.expressionCount);//开始听写
    }

    @Override
    protected boolean shouldShowVolumeDialog() {
        // The volume prompt is offered only while the session is stopped.
        return mainState == MAIN_STATE_STOP;
    }

    /**
     * 查找下标有数据的步骤，找到后记录下标位置
     */
    private DictationStep findStep(int index) {
        // Scans forward from index (negative values clamp to 0) to the first non-null slot and
        // stores its position in currentIndex. For example, with steps [null, null, A, …],
        // findStep(0) sets currentIndex to 2 and returns A. If nothing is found, it returns null
        // and leaves currentIndex unchanged.
        int count = steps.size();
        index = index < 0 ? 0 : index;
        for (int i = index; i < count; i++) {
            if (steps.get(i) != null) {
                currentIndex = i;
                return steps.get(currentIndex);
            }
        }
        return null;
    }

    /**
     * Lazily creates and starts PlayThread. Its handler is assigned inside run() on the new
     * thread, so it becomes non-null only once that thread has reached Looper.prepare.
     */
    public PlayThread getPlayThread() {
        if (playThread == null) {
            playThread = new PlayThread();
            playThread.start();
        }
        return playThread;
    }

    @Override
    protected void onResume() {
        super.onResume();
        debugLog += "\n" + System.currentTimeMillis() + "  onResume" ;
        if (null != resultDialog) {
            resultDialog.checkState();
        }

        ErrorReporter.reportEvent(this, "yuwen_keweninfo_dictation_resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        debugLog += "\n" + System.currentTimeMillis() + "  onPause" ;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        debugLog += "\n" + System.currentTimeMillis() + "  onRestart" ;
        // restart is set in onStop only when active playback was paused there, so returning to the
        // screen resumes exactly that case through continuePlay.
        if (restart) {
            restart = false;//恢复重播标记
            continuePlay();//重播
        }
    }

    @Override
    protected void onStop() {
        debugLog += "\n" + System.currentTimeMillis() + "  onStop " + "\n\n";
        // Only traces containing the error marker, which the unexpected-state branches and
        // stateName's default write, are logged and reported.
        if (debugLog.contains("错误")) {
            Logger2.logMessage(debugLog);
            // The top frame of a fresh Throwable gives this file's name and line number, which
            // serve as the report key.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), debugLog);
        }
        // Only MAIN_STATE_PLAY is paused on stop; in every other state playback is left as it is.
        if (MAIN_STATE_PLAY == mainState) {
            restart = true;
            pausePlayback();//暂停播放
        }
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        RequestQueue requestQueue = VolleyQueues.getDiskQueue(this);
        if (requestQueue != null) {
            // Cancels pending word fetches tagged with TAG_VOLLEY on the disk queue so that their
            // callbacks do not run into a destroyed screen.
            requestQueue.cancelAll(TAG_VOLLEY);
        }
        // Set before the rest of teardown so that a late onResult sees it and returns.
        destroyed = true;
        super.onDestroy();
        debugLog += "\n" + System.currentTimeMillis() + "  onDestroy" ;
        if (playThread != null && playThread.handler != null) {
            // Quitting the looper ends PlayThread.run; messages still queued there are dropped.
            playThread.handler.getLooper().quit();//释放播放线程
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        screenKeeper.cancelTimer();
    }

    private void startDictation(ArrayList<Dictation> words, int expressionCount) {
        // Uses the local filter when the character database file is present, otherwise the
        // network. Both paths end by building steps and starting playback.
        if (isCharDictReady()) {
            filterFromDb(words, expressionCount);//本地过滤
        } else {
            fetchWordsOnline(words, expressionCount);//网络过滤
        }
    }

    private boolean isCharDictReady() {
        return CharDictDatabase.getInstance().dbFileExists();
    }

    private void filterFromDb(ArrayList<Dictation> words, int expressionCount) {
        // Action code 10029 is the one onResult handles, and this activity is passed as the
        // ResultCallback that receives the filtered list.
        DictationListClient.getInstance().filterDictationList(10029, words,
                config.expressionCount, gradeId, distinguish, 26L, this);

    }

    /**
     * Multi-character words are used as they are. Single characters fetch compound words online
     * and arrive in any order. Playback starts once newWords holds as many entries as the input
     * list. Only the request paths (response or error) reorder them to match the input.
     */
    private void fetchWordsOnline(ArrayList<Dictation> words, final int expressionCount) {
        // Empty input starts nothing, so the loading view stays on screen.
        if (words == null || words.size() == 0) {
            Logger2.logEmpty();
            return;
        }
        // Each dictation is appended exactly once, either right away or in its request's success
        // or error callback, so the size comparisons below detect when every word is done.
        newWords = new ArrayList<Dictation>();
        for (final Dictation dictation : words) {
            String w = dictation.word.text;
            // Multi-character words are played as they are and need no compound lookup.
            if (w.length() > 1) {
                newWords.add(dictation);
                // Compares against the field this.words; every call shown passes that same list
                // in.
                if (newWords.size() == this.words.size()) {//判断是否全部查询完成
                    if (resultDialog != null && resultDialog.isShowing()) {
                        return;
                    }
                    buildSteps();
                    resetToReady();
                    startPlayback();//开始播放
                    return;
                }
            } else {
                // One request per single character, keyed by its text and spell. The response
                // supplies candidate compound words with grade levels.
                YuwenDictationRequest request = new YuwenDictationRequest(dictation.word.text, dictation.word.spell,
                        new Response.Listener<YuwenDictationResp>() {
                            @Override
                            public void onResponse(YuwenDictationResp response) {
                                List<String> wordList = new ArrayList<>();
                                CiziDetailTable.SentenceListItem sentenceListItem = response.data.toCizuInfo();
                                if (sentenceListItem.words != null) {
                                    List<Integer> find = new ArrayList<>();
                                    List<CiziDetailTable.WordRow> list = new ArrayList<CiziDetailTable.WordRow>();
                                    for (CiziDetailTable.WordRow wordRow : sentenceListItem.words) {
                                        // With grading on, only rows whose grade is from 1 to
                                        // gradeId pass; otherwise any grade above 0 passes. For
                                        // example, with gradeId 3, rows of grades 1, 2 and 3 are
                                        // kept and rows of grades 0 and 4 are dropped.
                                        if (distinguish) {//是否区分年级
                                            if (wordRow.grade <= gradeId && wordRow.grade > 0 && wordList.contains(wordRow.text) == false) {
                                                list.add(wordRow);
                                            }
                                        } else {
                                            if (wordRow.grade > 0 && wordList.contains(wordRow.text) == false) {
                                                list.add(wordRow);
                                            }
                                        }
                                    }
                                    int size = list.size();
                                    // Takes at most expressionCount compounds. For example, 5
                                    // candidates with expressionCount 2 give 2 words, while 0
                                    // candidates leave dictation.words untouched.
                                    int findSize = Math.min(size, expressionCount);
                                    if (findSize > 0) {
                                        dictation.words = new Word[findSize];
                                        // Draws random indices until findSize distinct ones are
                                        // collected. The loop ends because findSize never exceeds
                                        // size.
                                        while (find.size() < findSize) {//随机取出findSize个组词
                                            int index = (int) (Math.random() * size);
                                            if (!find.contains(index)) {
                                                find.add(index);
                                            }
                                        }

                                        for (int i = 0; i < findSize; i++) {
                                            CiziDetailTable.WordRow wordRow = list.get(find.get(i));
                                            wordList.add(wordRow.text);
                                            dictation.words[i] = new Word(wordRow);
                                            dictation.words[i].copyFrom(dictation.word);
                                        }
                                    }
                                }
                                // The dictation counts toward completion whether or not compounds
                                // were found.
                                newWords.add(dictation);
                                if (newWords.size() == DictationActivity.this.words.size()) {//判断是否全部查询完成
                                    if (resultDialog != null && resultDialog.isShowing()) {
                                        return;
                                    }
                                    // Responses arrive in network order, so the list is rebuilt in
                                    // the input order before steps are built.
                                    newWords = intersectDictations(DictationActivity.this.words, newWords);
                                    buildSteps();
                                    resetToReady();
                                    startPlayback();//开始播放
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request still counts toward completion, and the character then
                        // plays without compounds.
                        newWords.add(dictation);
                        if (newWords.size() == DictationActivity.this.words.size()) {//判断是否全部查询完成
                            if (resultDialog != null && resultDialog.isShowing()) {
                                return;
                            }
                            newWords = intersectDictations(DictationActivity.this.words, newWords);
                            buildSteps();
                            resetToReady();
                            startPlayback();//开始播放
                        }

                    }
                });
                request.setTag(TAG_VOLLEY);
                VolleyQueues.getExistingQueue().add(request);
            }
        }
    }

    @Override
    public void onResult(int action, Object result) {
        // A result that arrives after onDestroy is dropped without touching views.
        if (destroyed) return;
        switch (action) {
            case 10029:
                newWords = (ArrayList<Dictation>) result;
                // An empty filter result leaves nothing to dictate, so the screen closes.
                if (newWords == null || newWords.size() == 0) {
                    finish();//数据为空
                    break;
                }
                // While the answer dialog is open, newWords is updated but steps are not rebuilt
                // and playback does not start.
                if (resultDialog != null && resultDialog.isShowing()) {
                    return;
                }
                buildSteps();
                resetToReady();
                startPlayback();//开始播放
                break;
            default:
                Logger2.logCode(action);
                break;
        }
    }

    /**
     * Rebuilds steps and totalSteps from newWords and config. Every (dictation, k, b) for k below
     * expressionCount and b below repeatNumber adds exactly two rows of 4 slots. Example with
     * repeat 2 and one compound "gao%shan" for "shan", type 1: b=0 adds [shan/2000][gao/400,
     * shan/6000]; b=1 adds [shan/2000][gao/400, shan/lastPause]; k=1 adds only empty rows; the
     * whole group is stateNo 1.
     */
    private void buildSteps() {
        steps.clear();
        totalSteps = 0;
        // Keeps getSlotsPerDictation aligned with the layout being built, since group navigation
        // divides slot indices by it.
        stepRepeatNumber = config.repeatNumber;
        for (Dictation dictation : newWords) {
            if (newWordsMode) {
                // This rewrites spell on the shared Dictation objects, so later builds find no
                // spaces left to replace.
                dictation.word.spell = dictation.word.spell.replace(" ", "%");
            }

            Word hanzi = dictation.word;
            if (hanzi != null) {//创建多表达循环步骤
                for (int k = 0; k < config.expressionCount; k++) {
                    for (int b = 0; b < config.repeatNumber; b++) {//创建听写次数步骤
                        // No compound at position k: the word itself is dictated once for k=0, and
                        // positions k>0 add padding only so the group size stays fixed.
                        if (dictation.words == null || dictation.words.length <= k) {//没有组词的处理
                            if (k == 0) {
                                if (b == 0) {
                                    // totalSteps grows once per group, on its first repetition;
                                    // every row of the group then carries that number as stateNo.
                                    totalSteps++;
                                }
                                // The last repetition gets the longer computed pause so there is
                                // time to write; earlier repetitions use wordPauseMs.
                                if (b == config.repeatNumber - 1) {
                                    String[] pinyins = dictation.word.spell.split("%");
                                    addStepRow(totalSteps, pinyins, computeLastPause(dictation.word, config.repeatNumber), hanzi, null);
                                } else {
                                    String[] pinyins = dictation.word.spell.split("%");
                                    int a = wordPauseMs(dictation.word);
                                    addStepRow(totalSteps, pinyins, a, hanzi, null);
                                }
                            addEmptySteps();
                            } else {
                                addEmptySteps();
                                addEmptySteps();
                            }
                        } else {
                            //组词模式先听表达
                            Word zuci = dictation.words[k];
                            if (k < dictation.words.length) {
                                if (b == 0) {
                                    totalSteps++;
                                }
                                // Type 1 plays the character's own syllables before the compound
                                // on every repetition; other types leave that first row empty.
                                if (config.type == 1) {
                                    String[] pinyins = hanzi.spell.split("%");
                                    addStepRow(totalSteps, pinyins, WORDS_DURATION, hanzi, zuci);//先听第一遍汉字
                                } else {
                                    addEmptySteps();
                                }

                                if (b == config.repeatNumber - 1) {//字的最后一遍
                                    String[] pinyins = zuci.spell.split("%");
                                    addStepRow(totalSteps, pinyins, computeLastPause(zuci, config.repeatNumber), hanzi, zuci);
                                } else {
                                    String[] pinyins = zuci.spell.split("%");
                                    addStepRow(totalSteps, pinyins, wordPauseMs(dictation.word), hanzi, zuci);
                                }
                            } else {
                                addEmptySteps();
                                addEmptySteps();
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * 添加zi或zuci的一个步骤，每个步骤占4个位置，不足的补null
     */
    private void addStepRow(int stateNo, String[] pinyins, int duration, Word zi, Word zuci) {
        // Each syllable becomes one step. Non-final syllables wait WORDS_DURATION/5 = 400 ms, the
        // final one waits duration, and unused positions are null. For example, ["gao", "shan"]
        // gives [gao/400, shan/duration, null, null]. Syllables beyond the fourth are not added.
        for (int i = 0; i < 4; i++) {
            if (i < pinyins.length) {
                if (i == pinyins.length - 1) {
                    steps.add(new DictationStep(stateNo, pinyins[i], duration, zi, zuci));
                } else {
                    steps.add(new DictationStep(stateNo, pinyins[i], WORDS_DURATION / 5, zi, zuci));
                }
            } else {
                steps.add(null);
            }
        }
    }

    /**
     * 计算最后一遍之后的间隔，最少WORDS_DURATION
     */
    private int computeLastPause(Word zuci, int repeatNumber) {
        // Pause after the last repetition: interval × status minus 6000 for each earlier
        // repetition (the value wordPauseMs returns), with a floor of WORDS_DURATION. For example,
        // 5000 × 2 − 1 × 6000 = 4000, while 3000 × 1 − 6000 = −3000, which becomes 2000.
        int a = config.interval * zuci.status - (repeatNumber - 1) * 6000;
        if (a < WORDS_DURATION) {
            a = WORDS_DURATION;
        }
        return a;
    }

    /**
     * Adds one padding row of 4 nulls so every group keeps its fixed slot count.
     */
    private void addEmptySteps() {
        for (int i = 0; i < 4; i++) {
            steps.add(null);
        }
    }

    /**
     * Fixed 6000 ms pause after each non-final repetition, whatever the word.
     */
    public int wordPauseMs(Word word) {
        return 6000;
    }

    /**
     * Full answer view used while paused: it shows pinyin with the characters, sizes everything to
     * the board, and makes both lines open the detail page. Steps that fail isValid or whose
     * stateNo exceeds totalSteps are not drawn.
     */
    private void renderWithClicks(DictationStep step) {
        if (step == null || !step.isValid() || step.stateNo > totalSteps) {
            return;
        }

        if (step.zuci == null) {//不是组词模式
            expressionLine.setVisibility(View.GONE);
            expressionLine.setOnClickListener(null);
            expressionLine.setEnabled(false);
        } else {//是组词模式
            expressionLine.setVisibility(View.VISIBLE);
            expressionLine.setOnClickListener(new WordClickListener(step.zuci));
            expressionLine.setEnabled(true);
        }

        // Each column pairs one syllable with one character, so a count mismatch aborts drawing
        // and leaves the previous content in place.
        int length = step.zi.text.length();
        String[] pinyins = step.zi.spell.split("%");

        if (length != pinyins.length) {//防止异常
            Logger2.logMessage(step.zi.text + " pinyin length is not hanzi length");
            return;
        }
        wordLine.setOnClickListener(new WordClickListener(step.zi));
        wordLine.setEnabled(true);

        // When there is a compound, it is drawn on expressionLine first, then the word itself
        // below.
        if (step.zuci != null) {
            int zuciLength = step.zuci.text.length();
            String[] zuciPinyins = step.zuci.spell.split("%");
            if (zuciLength != zuciPinyins.length) {//防止异常
                Logger2.logMessage(step.zuci.text + " pinyin length is not hanzi length");
                return;
            }
            // 计算字的尺寸
            float max = getResources().getDimension(R.dimen.dictation_word_hanzi_max_length) * WORD_HANZI;
            // computeCharSize scales by text length; on a 600 px board, a 2-character word gives
            // 720 / (2 × 3.5 + 1) × 2.5 = 225 px before the dimension cap.
            int charSize = (int) (computeCharSize(expressionLine, step.zi.text, max) * WORD_HANZI);
            float maxHanziTextSize = getResources().getDimension(R.dimen.dictation_word_zuci_text_max_size) * WORD_PINYIN;
            float hanziTextSize = clampMax(charSize, maxHanziTextSize);
            int hanziWidth = charSize;
            int hanziHeight = charSize;
            LinearLayout.LayoutParams charLayoutParams = new LinearLayout.LayoutParams(hanziWidth, hanziHeight);
            charLayoutParams.setMargins(0, 0, 0, 0);

            // 计算拼音文字的尺寸
            float maxWidth = boardSize * WORD_PINYIN * 0.9f;
            float maxPinyinTextSize = getResources().getDimension(R.dimen.dictation_word_pinyin_text_max_size) * WORD_PINYIN;
            float pinyinTextSize = computeTextSize(zuciPinyins, maxWidth, maxPinyinTextSize);

            // 计算每个字之间的间距
            int linePadding = computeLinePadding(expressionLine, zuciPinyins, hanziWidth, maxWidth, pinyinTextSize);
            int r = gapFor(false, zuciLength, linePadding);
            int pinyinMarginTop = (int) getResources().getDimension(R.dimen.dictation_zuci_pinyin_margin_top);
            expressionLine.setPadding(linePadding, pinyinMarginTop, linePadding, 0);
            // A fixed width lets the padding computed above spread the columns evenly across the
            // line.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (maxWidth + 0), LinearLayout.LayoutParams.WRAP_CONTENT);
            //设置拼音行的预设长度，不足的补齐
            expressionLine.setLayoutParams(params);

            // Reuses the existing column children of expressionLine by position; a position
            // without a column is skipped.
            for (int i = 0; i < zuciLength; i++) {
                expressionLine.setVisibility(View.VISIBLE);
                LinearLayout column = (LinearLayout) expressionLine.getChildAt(i);
                if (column != null) {
                    column.setVisibility(View.VISIBLE);
                    //拼音
                    TextView pinyinView = (TextView) column.getChildAt(0);
                    pinyinView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pinyinTextSize);
                    pinyinView.setText(zuciPinyins[i]);
                    pinyinView.setVisibility(View.VISIBLE);
                    pinyinView.setSingleLine();

                    //汉字
                    TextView hanziView = (TextView) column.getChildAt(1);
                    hanziView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hanziTextSize);
                    hanziView.setTypeface(hanziTypeface);
                    hanziView.setText(step.zuci.text.subSequence(i, i + 1));
                    hanziView.setVisibility(View.VISIBLE);
                }

            }
            // Clears and hides columns left over from a longer previous word.
            hideExtraChildren(expressionLine, zuciLength);

        }

        // 计算字的尺寸
        float max = getResources().getDimension(R.dimen.dictation_word_hanzi_max_length) * WORD_HANZI;
        int charSize = (int) (computeCharSize(wordLine, step.zi.text, max) * WORD_HANZI);
        //计算文字大小
        float maxHanziTextSize = getResources().getDimension(R.dimen.dictation_word_hanzi_text_max_size) * WORD_PINYIN;
        float hanziTextSize = clampMax(charSize, maxHanziTextSize);
        int hanziWidth = charSize;
        int hanziHeight = charSize;
        LinearLayout.LayoutParams charLayoutParams = new LinearLayout.LayoutParams(hanziWidth, hanziHeight);
        // The bottom margin is one twelfth of the hanzi text cap, for example 8 px for a 96 px
        // cap.
        int margin = (int) (maxHanziTextSize / 3.0f / 4.0f);
        charLayoutParams.setMargins(0, 0, 0, margin);

        // 计算拼音文字的尺寸
        float maxWidth = boardSize * WORD_PINYIN * 0.9f;
        float maxPinyinTextSize = getResources().getDimension(R.dimen.dictation_word_pinyin_text_max_size) * WORD_PINYIN;
        float pinyinTextSize = computeTextSize(pinyins, maxWidth, maxPinyinTextSize);

        // 计算每个字之间的间距
        int linePadding = computeLinePadding(wordLine, pinyins, hanziWidth, maxWidth, pinyinTextSize);
        int r = gapFor(true, length, linePadding);
        // The top margin differs depending on whether a compound line is shown above the word.
        int pinyinMarginTop = step.zuci != null ? (int) getResources().getDimension(R.dimen.dictation_word_pinyin_margin_top) :
                (int) getResources().getDimension(R.dimen.dictation_expression_pinyin_margin_top);
        wordLine.setPadding(linePadding, pinyinMarginTop, linePadding, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (maxWidth + 0), LinearLayout.LayoutParams.WRAP_CONTENT);
        //设置拼音行的预设长度，不足的补齐
        wordLine.setLayoutParams(params);

        for (int i = 0; i < length; i++) {
            wordLine.setVisibility(View.VISIBLE);
            LinearLayout column = (LinearLayout) wordLine.getChildAt(i);
            column.setVisibility(View.VISIBLE);
            //拼音
            TextView pinyinView = (TextView) column.getChildAt(0);
            pinyinView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pinyinTextSize);
            pinyinView.setText(pinyins[i]);
            pinyinView.setVisibility(View.VISIBLE);
            pinyinView.setSingleLine();

            //汉字
            TextView hanziView = (TextView) column.getChildAt(1);
            hanziView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hanziTextSize);
            hanziView.setTypeface(hanziTypeface);
            hanziView.setText(step.zi.text.subSequence(i, i + 1));
            hanziView.setVisibility(View.VISIBLE);

        }
        hideExtraWordViews(length);
    }

    /**
     * Question view used while playing or stopped: it shows only pinyin, with the hanzi columns
     * hidden, and both lines are disabled with no click listener, so the answer stays hidden until
     * a pause.
     */
    private void renderWithoutClicks(DictationStep step) {
        if (step == null || !step.isValid() || step.stateNo > totalSteps) {
            return;
        }

        if (step.zuci == null) {//不是组词模式
            expressionLine.setVisibility(View.GONE);
            expressionLine.setOnClickListener(null);
        } else {//是组词模式
            expressionLine.setVisibility(View.VISIBLE);
            expressionLine.setOnClickListener(null);
        }

        int length = step.zi.text.length();
        String[] pinyins = step.zi.spell.split("%");
        if (length != pinyins.length) {//防止异常
            Logger2.logMessage(step.zi.text + " pinyin length is not hanzi length");
            return;
        }

        expressionLine.setEnabled(false);
        wordLine.setEnabled(false);
        if (step.zuci != null) {
            int zuciLength = step.zuci.text.length();
            String[] zuciPinyins = step.zuci.spell.split("%");
            if (zuciLength != zuciPinyins.length) {//防止异常
                Logger2.logMessage(step.zuci.text + " pinyin length is not hanzi length");
                return;
            }
            //计算拼音文字的尺寸
            float maxWidth = boardSize * WORD_PINYIN * 0.9f;
            float maxPinyinTextSize = getResources().getDimension(R.dimen.dictation_word_pinyin_text_max_size) * WORD_PINYIN;
            float pinyinTextSize = computeTextSize(zuciPinyins, maxWidth, maxPinyinTextSize);

            // Uses the 4-argument overload, which ignores hanzi width and has no minimum padding,
            // since no characters are shown.
            int linePadding = computeLinePadding(expressionLine, zuciPinyins, maxWidth, pinyinTextSize);
            // The bottom padding grows with the syllable count through marginFor.
            int p = marginFor(zuciLength, linePadding);
            expressionLine.setPadding(linePadding, linePadding, linePadding, p);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (maxWidth + 0), LinearLayout.LayoutParams.WRAP_CONTENT);
            //设置拼音行的预设长度，不足的补齐
            expressionLine.setLayoutParams(params);

            for (int i = 0; i < zuciLength; i++) {
                expressionLine.setVisibility(View.VISIBLE);
                LinearLayout column = (LinearLayout) expressionLine.getChildAt(i);
                column.setVisibility(View.VISIBLE);

                //拼音
                TextView pinyinView = (TextView) column.getChildAt(0);
                pinyinView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pinyinTextSize);
                pinyinView.setText(zuciPinyins[i]);
                pinyinView.setVisibility(View.VISIBLE);
                pinyinView.setSingleLine();

                //汉字
                TextView hanziView = (TextView) column.getChildAt(1);
                hanziView.setVisibility(View.GONE);
            }
            hideExtraChildren(expressionLine, zuciLength);
        }

        //计算拼音文字的尺寸
        float maxWidth = boardSize * WORD_PINYIN * 0.9f;
        float maxPinyinTextSize = getResources().getDimension(R.dimen.dictation_word_pinyin_text_max_size) * WORD_PINYIN;
        float pinyinTextSize = computeTextSize(pinyins, maxWidth, maxPinyinTextSize);

        int linePadding = computeLinePadding(wordLine, pinyins, maxWidth, pinyinTextSize);
        int p = marginFor(length, linePadding);
        int pinyinMarginTop = step.zuci != null ? (int) getResources().getDimension(R.dimen.dictation_word_pinyin_margin_top) :
                (int) getResources().getDimension(R.dimen.dictation_expression_pinyin_margin_top);
        wordLine.setPadding(linePadding, pinyinMarginTop, linePadding, p);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (maxWidth + 0), LinearLayout.LayoutParams.WRAP_CONTENT);
        //设置拼音行的预设长度，不足的补齐
        wordLine.setLayoutParams(params);

        for (int i = 0; i < length; i++) {
            wordLine.setVisibility(View.VISIBLE);
            LinearLayout column = (LinearLayout) wordLine.getChildAt(i);
            // Drawing stops at the first position without a column, leaving later syllables
            // unshown.
            if (column == null) {
                return;
            }
            column.setVisibility(View.VISIBLE);
            //拼音
            TextView pinyinView = (TextView) column.getChildAt(0);
            pinyinView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pinyinTextSize);
            pinyinView.setText(pinyins[i]);
            pinyinView.setVisibility(View.VISIBLE);
            pinyinView.setSingleLine();

            //汉字
            TextView hanziView = (TextView) column.getChildAt(1);
            hanziView.setVisibility(View.GONE);
        }

        hideExtraWordViews(length);
    }

    /**
     * Same clearing as hideExtraChildren, but always applied to wordLine.
     */
    private void hideExtraWordViews(int count) {
        if (wordLine.getChildCount() > count) {
            for (int i = count; i < wordLine.getChildCount(); i++) {
                LinearLayout column = (LinearLayout) wordLine.getChildAt(i);
                column.setVisibility(View.GONE);
                ((TextView) column.getChildAt(0)).setText("");
                ((TextView) column.getChildAt(1)).setText("");
            }
        }
    }

    private void hideExtraChildren(LinearLayout parent, int count) {
        if (parent.getChildCount() > count) {
            for (int i = count; i < parent.getChildCount(); i++) {
                LinearLayout column = (LinearLayout) parent.getChildAt(i);
                column.setVisibility(View.GONE);
                ((TextView) column.getChildAt(0)).setText("");
                ((TextView) column.getChildAt(1)).setText("");
            }
        }
    }

    /**
     * Bottom padding for the pinyin-only view. With linePadding 30: 1 syllable gives 20, 2 give 24
     * (the 2/5 case), 3 give 45 (the 2/4 case) and 4 give 80.
     */
    private int marginFor(int count, int linePadding) {
        int margin = linePadding * count * 2 / 3;
        if (count == 2) {
            margin = linePadding * count * 2 / 5;
        } else if (count == 3) {
            margin = linePadding * count * 2 / 4;
        }
        return margin;
    }

    /**
     * Returns 0 for the main word line; for a compound it uses a count-based factor. With
     * linePadding 30: 2 syllables give 24, 3 give 60 and 4 give 120.
     */
    private int gapFor(boolean wordMode, int count, int linePadding) {
        return wordMode ? 0 : (count == 2 ? linePadding * count * 2 / 5 :
                (count == 3 ? linePadding * count * 2 / 3 :
                        linePadding * count));
    }

    /**
     * 计算两字之间的边距
     */
    private int computeLinePadding(LinearLayout line, String[] pinyins, int hanziWidth, float maxWidth, float pinyinTextSize) {
        // Takes the wider of the pinyin spacing and the hanzi width as the column width, shares
        // the leftover line width among count+1 gaps and halves it, with a floor of 5 px per 720
        // px of screen width. For example, (540 − 2 × 150) / 3 = 80, which halves to 40.
        int space = computeSpacing(line, pinyins, pinyinTextSize);
        space = space > hanziWidth ? space : hanziWidth;
        int avg = (int) ((maxWidth - (space * pinyins.length)) / (pinyins.length + 1));
        int padding = (int) (((avg) / 2.0f));
        if (padding < (5 * DisplayUtils.getScreenWidth(this) / 720)) {
            padding = 5 * DisplayUtils.getScreenWidth(this) / 720;
        }
        return padding;
    }

    /**
     * 计算两注音间的边距
     */
    private int computeLinePadding(LinearLayout line, String[] pinyins, float maxWidth, float pinyinTextSize) {
        // Same split as the overload above without the hanzi width and without the floor, so wide
        // syllables can give a result of 0 or below.
        int space = computeSpacing(line, pinyins, pinyinTextSize);
        int avg = (int) ((maxWidth - (space * pinyins.length)) / (pinyins.length + 1));
        int padding = (int) (((avg) / 2.0f));
        return padding;
    }

    /**
     * 计算看板中两个注音的距离
     */
    private int computeSpacing(LinearLayout line, String[] pinyins, float pinyinTextSize) {
        // Estimates the gap between syllables from the board width × 1.2 minus the space the
        // syllables take. For example, 720 − 4 × 40 × 2 / 2 = 560, and 560 / 3 / 2 gives 93 px for
        // two 4-letter syllables at 40 px.
        int len = maxLength(pinyins);
        //通过拼音组成的新长度与看板长度来计算看板上注音和空白（间距）的总长度
        int space = (int) (boardSize * WORD_LENGTH_COFF - len * pinyinTextSize * pinyins.length / 2.0f);
        int padding = (int) ((float) space / (pinyins.length + 1) / 2.0f);//间距
        return padding;
    }

    /**
     * Returns charSize (× 1.0) capped at max.
     */
    private float clampMax(int charSize, float max) {
        float current = charSize * WORD_PINYIN;
        if (current > max) {
            current = max;
        }
        return current;
    }

    /**
     * 汉字大小,根据字的个数计算
     */
    private int computeCharSize(LinearLayout line, String word, float max) {
        // Divides the scaled board among characters, each 2.5 units wide plus 1 unit of gap, plus
        // one extra unit. For example, 1 character gives 720 / 4.5 × 2.5 = 400, capped at max.
        float borderWidth = 2.5f;
        float current = boardSize * WORD_LENGTH_COFF / ((word.length() * (borderWidth + 1.0f)) + 1.0f) * borderWidth;
        if (current > max) {
            current = max;
        }
        return (int) current;
    }

    /**
     * 注音文字大小，根据所有注音最长的长度计算
     */
    private float computeTextSize(String[] pinyins, float maxWidth, float maxSize) {
        // Fits the longest syllable into its share of the line with a 1.5 factor. For example, 540
        // / 2 / 4 × 1.5 = 101.25, capped at maxSize. If every syllable is empty, the float
        // division gives infinity, which is then capped.
        int len = maxLength(pinyins);
        float current = maxWidth / (pinyins.length) / len * 1.5f;
        if (current > maxSize) {
            current = maxSize;
        }
        return current;
    }

    /**
     * Length of the longest string, or 0 for an empty array.
     */
    private int maxLength(String[] pinyins) {
        int len = 0;
        for (String pinyin : pinyins) {
            if (pinyin.length() > len) {
                len = pinyin.length();
            }
        }
        return len;
    }

    @Override
    public void onBackPressed() {
        // The exit flag keeps repeated back presses from stacking dialogs.
        if (!exit) {
            exit = true;
            showExitDialog();
        }
    }

    private void showExitDialog() {
        // In the default or stopped state nothing is playing, so the screen closes without asking.
        if (mainState == MAIN_STATE_DEFAULT) {
            finish();
        } else if (mainState == MAIN_STATE_STOP) {
            finish();
        } else {
            final CommonAlertDialog dialog = new CommonAlertDialog(this);
            dialog.setTitleRes(R.string.yuwen_dictation_exit_dialog_prompt_text);
            dialog.setCancelTextRes(R.string.no);
            dialog.setOkTextRes(R.string.yes);
            dialog.setCancelClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    debugLog += "\n" + System.currentTimeMillis() + "  exit-Cancel" ;
                    onExitDialogCancel();
                    exit = false;

                    dialog.dismiss();
                }
            });
            dialog.setOkClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Yes stops the play thread before finishing, so a running clip loop returns
                    // at its next state check.
                    stopAndReset();
                    exit = false;
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
            // Dismissing by back or touching outside resumes the same way as pressing No.
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    debugLog += "\n" + System.currentTimeMillis() + "  exit-DialogOnCancel" ;
                    onExitDialogCancel();
                    exit = false;
                }
            });
            // Pauses after the dialog is shown and records the pre-pause state that
            // onExitDialogCancel resumes from.
            recordBackPress();//先暂停听写
        }
    }


    /**
     * True only while onClick runs; it blocks a click dispatched from inside a click handler
     * already running.
     */
    private boolean locak;

    @Override
    public void onClick(View v) {
        if (locak) return;
        locak = true;
        if (v.equals(backButton)) {
            if (!exit) {
                exit = true;
                showExitDialog();
            }
        } else if (v.equals(startButton)) {
            startPlayback();
            ErrorReporter.reportEvent(this, "yuwen_keweninfo_dictation_play_click");
        } else if (v.equals(settingText)) {
            onSettingClick();
            ErrorReporter.reportEvent(this, "yuwen_keweninfo_dictation_setting_click");
        } else if (v.equals(pauseButton)) {
            onPauseClick();
        } else if (v.equals(continueButton)) {
            onContinueClick();
        } else if (v.equals(showResultText)) {
            showResult();
        } else if (v.equals(previousButton)) {
            showPreviousStep();
            ErrorReporter.reportEvent(this, "yuwen_keweninfo_dictation_last_click");
        } else if (v.equals(nextButton)) {
            showNextStep();
            ErrorReporter.reportEvent(this, "yuwen_keweninfo_dictation_next_click");
        }
        locak = false;
    }

    /**
     * Moves to the next stateNo group. For example, with 16 slots per group and currentIndex 20,
     * group 1 leads to index 2, which checks slots 32 to 47; if that group is empty it tries group
     * 3, then group 4. The index is then clamped to the group count, and findStep moves to the
     * first real slot.
     */
    private void showNextStep() {
        if (mainState == MAIN_STATE_PAUSE || mainState == MAIN_STATE_PAUSE_PREFIX_COMPLETE) {
            isSeek = true;
        }
        // Ends the clip loop in progress so that its completion message cannot also advance the
        // position.
        getPlayThread().stopPlay();
        int index = currentIndex / getSlotsPerDictation() + 1;
        if (!hasStepsFrom(getSlotsPerDictation() * index)) {//下一个单词没有数据
            index++;
            if (!hasStepsFrom(getSlotsPerDictation() * index)) {//再下一个单词没有数据
                index++;
            }
        }
        // When the clamp hits the group count, currentIndex equals steps.size(), findStep returns
        // null, and playing ends with the closing prompt.
        index = index >= steps.size() / getSlotsPerDictation() ? steps.size() / getSlotsPerDictation() : index;
        currentIndex = index * getSlotsPerDictation();//记录下所在的位置
        DictationStep step = findStep(currentIndex);
        if (step != null) {
            debugLog += "\n" + System.currentTimeMillis() + "  点击了下一个的按钮    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            refreshCurrentStep();
            if (mainState == MAIN_STATE_PLAY) {//播放
                // The new timestamp lets the freshly sent clip pass PlayThread's time check, while
                // any clip message queued earlier carries an older time and is dropped.
                getPlayThread().resetTimestamp();
                playStep(step);
            } else if (mainState == MAIN_STATE_PLAY_PREFIX_COMPLETE) {
                getPlayThread().resetTimestamp();
                mainState = MAIN_STATE_PLAY;
                playStep(step);
            } else if (mainState != MAIN_STATE_PAUSE && mainState != MAIN_STATE_PLAY_PREFIX && mainState != MAIN_STATE_PAUSE_PREFIX_COMPLETE) {
                debugLog += "\n" + System.currentTimeMillis() + "  点击了下一个的按钮—错误-2  mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            }
        } else {
            if (mainState == MAIN_STATE_PLAY) {//播放
                playEndPrompt();
            } else if (mainState == MAIN_STATE_PLAY_PREFIX_COMPLETE) {
                playEndPrompt();
            } else if (mainState != MAIN_STATE_PAUSE && mainState != MAIN_STATE_PLAY_PREFIX && mainState != MAIN_STATE_PAUSE_PREFIX_COMPLETE) {
                debugLog += "\n" + System.currentTimeMillis() + "  点击了下一个的按钮—错误-3  mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            }
        }
    }

    /**
     * 检查某组是否存在有步骤
     */
    public boolean hasStepsFrom(int index) {
        // A group index must leave room for a full group. For example, with 32 slots and 16 per
        // group, 0 and 16 are valid and 17 returns false.
        if (index < 0 || index > steps.size() - getSlotsPerDictation()) {
            return false;
        }
        for (int k = index; k < index + getSlotsPerDictation(); k++) {
            DictationStep step = steps.get(k);
            if (step != null) {
                return true;
            }
        }
        return false;
    }

    private void showPreviousStep() {
        if (mainState == MAIN_STATE_PAUSE || mainState == MAIN_STATE_PAUSE_PREFIX_COMPLETE) {
            isSeek = true;
        }
        getPlayThread().stopPlay();//停止当前播放
        // Mirrors showNextStep backwards: it skips up to two empty groups and clamps at group 0.
        int index = currentIndex / getSlotsPerDictation() - 1;
        if (!hasStepsFrom(getSlotsPerDictation() * index)) {//上一个单词没有数据
            index--;
            if (!hasStepsFrom(getSlotsPerDictation() * index)) {//再上一个单词没有数据
                index--;
            }
        }
        index = index < 0 ? 0 : index;
        currentIndex = index * getSlotsPerDictation();
        DictationStep step = findStep(currentIndex);
        if (step != null) {
            debugLog += "\n" + System.currentTimeMillis() + "  点击了上一个    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            refreshCurrentStep();
            if (mainState == MAIN_STATE_PLAY) {//播放
                getPlayThread().resetTimestamp();
                playStep(step);
            } else if (mainState == MAIN_STATE_PLAY_PREFIX_COMPLETE) {
                getPlayThread().resetTimestamp();
                mainState = MAIN_STATE_PLAY;
                playStep(step);
            } else if (mainState != MAIN_STATE_PAUSE && mainState != MAIN_STATE_PLAY_PREFIX && mainState != MAIN_STATE_PAUSE_PREFIX_COMPLETE) {
                debugLog += "\n" + System.currentTimeMillis() + "  点击了上一个-错误-2    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            }
        } else {
            debugLog += "\n" + System.currentTimeMillis() + "  点击了上一个-错误-3    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        }
    }

    /**
     * Shows the answers from newWords, then either reloads the words, if settings changed during
     * the session, or resets to the stopped start state. Closing the dialog through
     * RestartListener replays from the beginning.
     */
    private void showResult() {
        resultDialog = new DictationResultDialog(this);
        resultDialog.setBackListener(new RestartListener());
        resultDialog.showResult(newWords);
        endPromptView.setVisibility(View.GONE);//隐藏显示答案按钮
        settingText.setClickable(true);//恢复设置按钮可点击
        if (isSettingChange) {//重新获取一组数据
            isSettingChange = false;
            startDictation(words, config.expressionCount);
        } else {
            resetToReady();//把播放重置为开始
        }
    }

    /**
     * Branches on the state saved at the last pause, back or settings click and on the current
     * state, so that each interrupted phase resumes in the right way.
     */
    private void onContinueClick() {
        debugLog += "\n" + System.currentTimeMillis() + "  点击了继续按钮    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        if (lastClickMainstate == MAIN_STATE_PLAY_PREFIX) {//最后一次点击前记录的点击前状态
            // The greeting finished while paused, so the word steps start from currentIndex.
            if (mainState == MAIN_STATE_PAUSE_PREFIX_COMPLETE) {
                mainState = MAIN_STATE_PLAY;
                getPlayThread().resetTimestamp();
                playFrom(currentIndex);
            } else if (mainState == MAIN_STATE_PAUSE) {
                // The greeting wait loop never checks state, so the greeting is still playing;
                // restoring PLAY_PREFIX lets MSG_PREFIX_DONE start the steps.
                mainState = MAIN_STATE_PLAY_PREFIX;
                refreshCurrentStep();
            } else {
                debugLog += "\n" + System.currentTimeMillis() + "  点击了继续按钮- 错误-1    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            }
        } else if (lastClickMainstate == MAIN_STATE_PLAY) {
            if (mainState == MAIN_STATE_PAUSE) {
                // After a seek, playback starts at the chosen group; otherwise continuePlay posts
                // a completion that makes MainHandler advance to the following step.
                if (isSeek) {
                    isSeek = false;
                    mainState = MAIN_STATE_PLAY;
                    getPlayThread().resetTimestamp();
                    playFrom(currentIndex);
                } else {
                    continuePlay();
                    refreshCurrentStep();
                }
            } else {
                debugLog += "\n" + System.currentTimeMillis() + "  点击了继续按钮- 错误-2    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            }
        } else if (lastClickMainstate == MAIN_STATE_PAUSE) {
            if (mainState == MAIN_STATE_PAUSE) {//点击继续
                if (isSeek) {
                    isSeek = false;
                    mainState = MAIN_STATE_PLAY;
                    getPlayThread().resetTimestamp();
                    playFrom(currentIndex);
                } else {
                    continuePlay();
                    refreshCurrentStep();
                }
            } else if (mainState == MAIN_STATE_PAUSE_PREFIX_COMPLETE) {//问候语播放完毕后暂停

                // With or without a seek, playback starts at currentIndex, since no word clip was
                // interrupted.
                if (isSeek) {//进行了上一个下一个的操作
                    isSeek = false;
                    mainState = MAIN_STATE_PLAY;
                    getPlayThread().resetTimestamp();
                    playFrom(currentIndex);
                } else {//没有进行上一个下一个的操作
                    mainState = MAIN_STATE_PLAY;
                    getPlayThread().resetTimestamp();
                    playFrom(currentIndex);
                }
            } else {
                debugLog += "\n" + System.currentTimeMillis() + "  点击了继续按钮- 错误-4    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            }
        } else if (lastClickMainstate == MAIN_STATE_PAUSE_PREFIX_COMPLETE) {//暂停问候语结束的点击继续按钮
            if (isSeek) {//问候语结束暂停点击了上一个下一个
                isSeek = false;
                mainState = MAIN_STATE_PLAY;
                getPlayThread().resetTimestamp();
                playFrom(currentIndex);
            } else {//问候语暂停结束点击了继续按钮
                mainState = MAIN_STATE_PLAY;
                getPlayThread().resetTimestamp();
                playFrom(currentIndex);
            }
        } else {
            debugLog += "\n" + System.currentTimeMillis() + "  点击了继续按钮- 错误-5    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        }
    }

    private void onPauseClick() {
        // The state is saved before pausing so that continue can tell a paused greeting from a
        // paused word.
        lastClickMainstate = mainState;
        debugLog += "\n" + System.currentTimeMillis() + "  点击了暂停按钮    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        if (mainState == MAIN_STATE_PLAY) {//播放中
            pausePlayback();
            refreshCurrentStep();
        } else if (mainState == MAIN_STATE_PLAY_PREFIX) {
            pausePlayback();
            refreshCurrentStep();
        } else if (mainState == MAIN_STATE_PAUSE || mainState == MAIN_STATE_END) {//暂停中,或结束
        } else {
            debugLog += "\n" + System.currentTimeMillis() + "  点击了暂停按钮 -错误   mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        }
    }

    /**
     * Same pause and state capture as the pause button, but the screen is not redrawn, since the
     * exit dialog covers it.
     */
    private void recordBackPress() {
        lastClickMainstate = mainState;
        debugLog += "\n" + System.currentTimeMillis() + "  点击返回键和返回按按钮    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        if (mainState == MAIN_STATE_PLAY) {//播放中
            pausePlayback();
        } else if (mainState == MAIN_STATE_PLAY_PREFIX) {//正在播放问候语
            pausePlayback();
        } else if (mainState == MAIN_STATE_PAUSE || mainState == MAIN_STATE_PAUSE_PREFIX_COMPLETE || mainState == MAIN_STATE_END) {//暂停中或结束
        } else {
            debugLog += "\n" + System.currentTimeMillis() + "  点击了返回键和返回按按钮 -错误   mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        }
    }

    /**
     * Mirrors onContinueClick for the exit dialog. Sessions that were already paused or ended when
     * back was pressed stay as they are.
     */
    private void onExitDialogCancel() {
        debugLog += "\n" + System.currentTimeMillis() + "  退出对话框取消    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        if (lastClickMainstate == MAIN_STATE_PLAY_PREFIX) {
            if (mainState == MAIN_STATE_PAUSE_PREFIX_COMPLETE) {
                mainState = MAIN_STATE_PLAY;
                getPlayThread().resetTimestamp();
                playFrom(currentIndex);
            } else if (mainState == MAIN_STATE_PAUSE) {
                mainState = MAIN_STATE_PLAY_PREFIX;
                refreshCurrentStep();
            } else {
                debugLog += "\n" + System.currentTimeMillis() + "  退出对话框取消- 错误-1    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            }
        } else if (lastClickMainstate == MAIN_STATE_PLAY) {
            if (mainState == MAIN_STATE_PAUSE) {
                if (isSeek) {
                    isSeek = false;
                    mainState = MAIN_STATE_PLAY;
                    getPlayThread().resetTimestamp();
                    playFrom(currentIndex);
                } else {
                    continuePlay();
                    refreshCurrentStep();
                }
            } else {
                debugLog += "\n" + System.currentTimeMillis() + "  退出对话框取消- 错误-2    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            }
        } else if (lastClickMainstate == MAIN_STATE_PAUSE || lastClickMainstate == MAIN_STATE_PAUSE_PREFIX_COMPLETE || lastClickMainstate == MAIN_STATE_END) {

        } else {
            debugLog += "\n" + System.currentTimeMillis() + "  退出对话框取消- 错误-5    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        }
    }

    /**
     * Pauses active playback, saves the prior state for cancelSetting, then opens the settings
     * dialog on the current config.
     */
    private void onSettingClick() {
        lastClickMainstate = mainState;
        debugLog += "\n" + System.currentTimeMillis() + "  点击了设置的按钮   mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        if (mainState == MAIN_STATE_PLAY) {//播放中
            pausePlayback();
        } else if (mainState == MAIN_STATE_PLAY_PREFIX) {
            pausePlayback();
        } else if (mainState == MAIN_STATE_PAUSE || mainState == MAIN_STATE_PAUSE_PREFIX_COMPLETE || mainState == MAIN_STATE_STOP) {//暂停中,或停止

        } else {
            debugLog += "\n" + System.currentTimeMillis() + "  点击了设置的按钮-错误    mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        }
        DictationSettingDialog dialog = new DictationSettingDialog(this);
        dialog.setCallback(new SettingListener());
        dialog.show(config);
        dialog.hideContainers(newWordsMode);
    }

    /**
     * Readable state names for debugLog. An unknown value yields text containing the same error
     * marker that onStop searches for, so such traces get reported.
     */
    private String stateName(int s) {
        switch (s) {
            case MAIN_STATE_DEFAULT:
                return "MAIN_STATE_DEFAULT ";
            case MAIN_STATE_STOP:
                return "MAIN_STATE_STOP ";
            case MAIN_STATE_PLAY_PREFIX:
                return "MAIN_STATE_PLAY_PREFIX ";
            case MAIN_STATE_PLAY_PREFIX_COMPLETE:
                return "MAIN_STATE_PLAY_PREFIX_COMPLETE ";
            case MAIN_STATE_PLAY:
                return "MAIN_STATE_PLAY ";
            case MAIN_STATE_PAUSE:
                return "MAIN_STATE_PAUSE ";
            case MAIN_STATE_PAUSE_PREFIX_COMPLETE:
                return "MAIN_STATE_PAUSE_PREFIX_COMPLETE ";
            case MAIN_STATE_END:
                return "MAIN_STATE_END ";
            case MAIN_STATE_PLAY_SUFFIX:
                return "MAIN_STATE_PLAY_SUFFIX ";
            case MAIN_STATE_END_SUFFIX:
                return "MAIN_STATE_END_SUFFIX ";
            default:
                return "错误:"+s;
        }

    }

    /**
     * Slots per stateNo group: repetitions × 2 rows × 4 slots, for example 16 for 2 repetitions.
     */
    public int getSlotsPerDictation() {
        return stepRepeatNumber * 8;
    }

    /**
     * Starts with the greeting clip. The word steps begin only when MSG_PREFIX_DONE arrives and
     * mainState is still PLAY_PREFIX.
     */
    private void startPlayback() {
        mainState = MAIN_STATE_PLAY_PREFIX;
        getPlayThread().resetTimestamp();
        sendStart();
        refreshCurrentStep();
        setVolumeDialogEnabled(true);
    }

    private void pausePlayback() {
        mainState = MAIN_STATE_PAUSE;
        // Clearing the timestamp drops queued clip messages, and PAUSED ends a running wait loop
        // in playVoice without posting a completion.
        getPlayThread().pause();//继播时要校验时间戳
    }

    /**
     * 重置为开始状态，刷新当前单词的界面显示
     */
    private void resetToReady() {
        // Called after every step build or replay: it returns to slot 0 and sets the progress
        // maximum to the new totalSteps; STOP makes updateButtons show the start button.
        currentIndex = 0;
        playProgressBar.setProgress(0.0f);
        playProgressBar.setMaxLength(totalSteps);
        loadingView.setVisibility(View.GONE);
        mainState = MAIN_STATE_STOP;
        refreshCurrentStep();
        settingText.setClickable(true);
    }

    private void refreshCurrentStep() {
        if (currentIndex < 0 || currentIndex >= steps.size()) {
            return;
        }
        // findStep may move currentIndex forward past padding slots before the progress and views
        // are updated.
        DictationStep step = findStep(currentIndex);
        if (step == null) {
            return;
        }
        updateProgress(step.stateNo);
        // The paused states show the answer with clickable lines; all other states show pinyin
        // only.
        if (mainState == MAIN_STATE_PAUSE || mainState == MAIN_STATE_PAUSE_PREFIX_COMPLETE) {
            renderWithClicks(step);
        } else {
            renderWithoutClicks(step);
        }
        updateButtons(step);
    }

    private void showEnd() {
        // Fills the progress bar and shows "total of total" for the progress text.
        playProgressBar.setProgress(totalSteps);
        String progressAllText = String.format(progressText, totalSteps, totalSteps);
        lengthText.setText(progressAllText);

        endPromptView.setVisibility(View.VISIBLE);
        settingText.setClickable(false);//显示答案按钮后禁用设置
        mainState = MAIN_STATE_END;
        updateButtons(null);
    }

    private void updateProgress(int index) {
        // The bar counts completed groups, so group 1 shows 0. The text shows the current group
        // capped at totalSteps.
        playProgressBar.setProgress(index - 1);
        if (index >= totalSteps) {
            String progressText = String.format(this.progressText, totalSteps, totalSteps);
            lengthText.setText(progressText);
        } else {
            String progressText = String.format(this.progressText, index, totalSteps);
            lengthText.setText(progressText);
        }
    }

    /**
     * Shows start, pause or continue according to mainState and disables previous in the first
     * group and next in the last. The END case never reads step, which is why showEnd can pass
     * null.
     */
    private void updateButtons(DictationStep step) {
        switch (mainState) {
            case MAIN_STATE_PLAY_PREFIX:
            case MAIN_STATE_PLAY_PREFIX_COMPLETE:
                startButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                if (step.stateNo == 1) {
                    previousButton.setBackgroundResource(R.drawable.yuwen_list_previous_button_selector_disable);
                    previousButton.setClickable(false);
                } else {
                    previousButton.setBackgroundResource(R.drawable.yuwen_list_previous_button_selector);
                    previousButton.setClickable(true);
                }
                if (step.stateNo == totalSteps) {
                    nextButton.setBackgroundResource(R.drawable.yuwen_list_next_button_selector_disable);
                    nextButton.setClickable(false);
                } else {
                    nextButton.setBackgroundResource(R.drawable.yuwen_list_next_button_selector);
                    nextButton.setClickable(true);
                }
                break;
            case MAIN_STATE_PLAY:
                startButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                if (step.stateNo == 1) {
                    previousButton.setBackgroundResource(R.drawable.yuwen_list_previous_button_selector_disable);
                    previousButton.setClickable(false);
                } else {
                    previousButton.setBackgroundResource(R.drawable.yuwen_list_previous_button_selector);
                    previousButton.setClickable(true);
                }
                if (step.stateNo == totalSteps) {
                    nextButton.setBackgroundResource(R.drawable.yuwen_list_next_button_selector_disable);
                    nextButton.setClickable(false);
                } else {
                    nextButton.setBackgroundResource(R.drawable.yuwen_list_next_button_selector);
                    nextButton.setClickable(true);
                }
                break;
            case MAIN_STATE_PAUSE:
            case MAIN_STATE_PAUSE_PREFIX_COMPLETE:
                startButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);

                if (step.stateNo == 1) {
                    previousButton.setBackgroundResource(R.drawable.yuwen_list_previous_button_selector_disable);
                    previousButton.setClickable(false);
                } else {
                    previousButton.setBackgroundResource(R.drawable.yuwen_list_previous_button_selector);
                    previousButton.setClickable(true);
                }
                if (step.stateNo == totalSteps) {
                    nextButton.setBackgroundResource(R.drawable.yuwen_list_next_button_selector_disable);
                    nextButton.setClickable(false);
                } else {
                    nextButton.setBackgroundResource(R.drawable.yuwen_list_next_button_selector);
                    nextButton.setClickable(true);
                }
                break;
            case MAIN_STATE_STOP:
                startButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                break;
            case MAIN_STATE_END:
                startButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                break;
            case MAIN_STATE_END_SUFFIX:
                startButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.GONE);
                break;
        }
    }

    private void continuePlay() {
        debugLog += "\n" + System.currentTimeMillis() + "  continuePlay()   mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
        // From PAUSE, the play thread decides how to finish the interrupted clip; from
        // PAUSE_PREFIX_COMPLETE, the word steps start from currentIndex.
        if (mainState == MAIN_STATE_PAUSE) {
            mainState = MAIN_STATE_PLAY;
            getPlayThread().continuePlay();
        } else if (mainState == MAIN_STATE_STOP) {
            debugLog+="\n"+System.currentTimeMillis()+ "  continuePlay-错误—1 mMainState:"+mainState;
        } else if (mainState == MAIN_STATE_PAUSE_PREFIX_COMPLETE) {
            mainState = MAIN_STATE_PLAY;
            getPlayThread().resetTimestamp();
            playFrom(currentIndex);
        } else {
            debugLog+="\n"+System.currentTimeMillis()+ "   continuePlay-错误—2 mMainState:"+mainState;
        }
    }

    /**
     * 停止听写
     */
    private void stopAndReset() {
        // Stops the play thread's current clip and marks the session stopped.
        getPlayThread().stopPlay();
        mainState = MAIN_STATE_STOP;
    }

    private void playFrom(int currentIndex) {
        // findStep may move currentIndex past padding before the clip is sent and the view
        // redrawn; when no step is left, the closing prompt plays instead.
        DictationStep step = findStep(currentIndex);
        if (step != null) {
            playStep(step);
            refreshCurrentStep();
        } else {
            playEndPrompt();//没有下一个的时候，播放结束语音
        }
    }

    private void playStep(DictationStep step) {
        Message msg = new Message();
        msg.what = MSG_PLAY_VOICE;
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_VOICE_NAME, step.voiceName);
        bundle.putInt(EXTRA_INTERVAL, step.sleep);
        // The send time is checked against PlayThread's timestamp, so a pause or stop after
        // sending makes the clip get skipped.
        bundle.putLong(EXTRA_TIME, System.currentTimeMillis());
        bundle.putInt("index", currentIndex);
        msg.setData(bundle);
        getPlayThread().handler.sendMessage(msg);
    }

    private void playEndPrompt() {
        Message msg = new Message();
        msg.what = MSG_PLAY_SUFFIX;
        getPlayThread().handler.sendMessage(msg);
    }

    private void sendStart() {
        Message msg = new Message();
        msg.what = MSG_PLAY_PREFIX;
        // Sending is skipped while the play thread's handler is not yet assigned.
        if (getPlayThread().handler != null) {
            getPlayThread().handler.sendMessage(msg);
        }
    }

    /**
     * One playable syllable: stateNo is the 1-based group shown in progress, voiceName is the
     * pinyin clip key, sleep is the pause in ms after the clip, zi is the dictated word, and zuci
     * is its compound, or null.
     */
    public class DictationStep {
        public int stateNo;
        public String voiceName;
        public int sleep;
        public Word zi, zuci;

        public DictationStep(int stateNo, String voiceName, int sleep, Word zi, Word zuci) {
            this.stateNo = stateNo;
            this.voiceName = voiceName;
            this.sleep = sleep;
            this.zi = zi;
            this.zuci = zuci;
        }

        /**
         * A step must have a clip name and a word with text and spell before it can be drawn.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(voiceName) && zi != null && !TextUtils.isEmpty(zi.text) &&
                    !TextUtils.isEmpty(zi.spell) && stateNo >= 0;
        }

        @Override
        public String toString() {
            return "  mStep" + stateNo + " mVoiceName:" + voiceName + " mSleep:" + sleep + " zi:" + zi.text + " ziPinyin:" + zi.spell + " zuci:" + zuci.text
                    + " zuciPinyin:" + zuci.spell;
        }
    }

    /**
     * Looper thread that plays one clip at a time and busy-waits through the clip and its pause.
     * The main thread changes state and timestamp through the methods below, and the wait loops
     * poll them to stop early.
     */
    private class PlayThread extends Thread {

        private static final int STATE_IDLE = 0;
        private static final int STATE_PLAYING = 1;
        private static final int STATE_PAUSED = 2;

        private static final int STATE_PLAY_END = 4;
        private static final int STATE_STOPPING = 5;
        /**
         * Volatile because the main thread writes it through pause, stopPlay and continuePlay
         * while this thread polls it in its wait loops.
         */
        private volatile int state;
        public Handler handler;
        /**
         * Clip messages sent before this time, or any clip message while it is 0, are dropped
         * without playing.
         */
        private volatile long timestamp;//听写开始的时间戳

        /**
         * If the thread is idle, it posts a completion at once so MainHandler advances to the next
         * step. If a clip loop is still running in PAUSED, it is switched to STOPPING so that loop
         * exits quietly, and the posted completion does the advancing instead.
         */
        public void continuePlay() {
            timestamp = System.currentTimeMillis();//作为暂停ms为单位事件的截止时间戳
            if (state == STATE_IDLE) {
                postToMain(MSG_PLAY_VOICE, -1, "");
            } else if (state == STATE_PAUSED) {
                state = STATE_STOPPING;
                postToMain(MSG_PLAY_VOICE, -2, "");
            } else {
                debugLog += "\n" + System.currentTimeMillis() + "   子线程continuePlay()里-错误 mState:"+state;
            }
        }

        public void stopPlay() {
            // Zeroing the timestamp drops queued clips; STOPPING makes a running playVoice return
            // at its next check, and an idle thread stays idle.
            timestamp = 0;//释放时间戳
            if (state != STATE_IDLE) {
                state = STATE_STOPPING;
            }
        }

        public void resetTimestamp() {
            timestamp = System.currentTimeMillis();
        }

        public void pause() {
            timestamp = 0;//释放时间戳
            state = STATE_PAUSED;
        }

        public void run() {
            Looper.prepare();
            // Created on this thread after Looper.prepare, so its handleMessage runs here until
            // onDestroy quits the looper.
            handler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                    if (msg.what == MSG_PLAY_VOICE) {//播放听写内容
                        Bundle bundle = msg.getData();
                        String voiceName = bundle.getString(EXTRA_VOICE_NAME);
                        int sleep = bundle.getInt(EXTRA_INTERVAL);
                        long time = bundle.getLong(EXTRA_TIME);
                        int index = bundle.getInt("index");
                        if (time < timestamp) {//此时发生了暂停操作
                            return;
                        }
                        if (timestamp <= 0) {//此时发生了暂停操作
                            return;
                        }
                        state = STATE_PLAYING;
                        playVoice(voiceName, sleep, index);
                    } else if (msg.what == MSG_PLAY_PREFIX) {
                        // While the greeting plays, the state is neither PAUSED nor STOPPING, and
                        // playPrefix sets it back to IDLE once the greeting ends.
                        state = STATE_PLAY_END;
                        playPrefix();
                    } else if (msg.what == MSG_PLAY_SUFFIX) {
                        playSuffix();
                    }
                }
            };
            Looper.loop();
        }

        /**
         * Converts the syllable to a file name, loads its clip bytes from VoiceDatabase, writes
         * them to a cache file, waits for any playing clip to end, and plays the file. It then
         * polls for clip length plus sleep. Only an uninterrupted wait posts MSG_PLAY_VOICE, which
         * makes the main thread advance.
         */
        private void playVoice(String voiceName, int sleep, int index) {
            String pyStr = Transcoder.translate(voiceName);
            String cacheFile = AppConfig.appContext.getCacheDir().getAbsolutePath() + VOICE_PATH;
            File file = new File(cacheFile);
            if (!file.exists()) {
                file.mkdirs();
            }
            String path = cacheFile + pyStr;
            File pyFile = new File(path);
            if (pyFile.exists()) {
                // An existing file is deleted first so that the bytes written below are the only
                // content.
                pyFile.delete();
            }
            VoiceQuery.VoiceRow row = VoiceDatabase.getInstance().queryByPinyin(pyStr, 4L);
            if (row.data != null) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(pyFile);
                    fos.write(row.data);
                    fos.flush();
                    fos.close();
                } catch (Exception ex) {
                    StackTraceElement element = new Throwable().getStackTrace()[0];
                    ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), ex.toString());
                }

                FileInputStream fis = null;
                try {
                    // Waits until any clip still playing has ended before the player is reset.
                    while (mediaPlayer.isPlaying()) {
                        DisplayUtils.sleep(0);
                    }
                    // A stop requested during that wait ends here, before anything new is played.
                    if (state == STATE_STOPPING) {
                        state = STATE_IDLE;
                        return;
                    }
                    mediaPlayer.reset();
                    fis = new FileInputStream(pyFile);
                    mediaPlayer.setDataSource(fis.getFD());
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    fis.close();

                    // Total wait in ms, for example a 700 ms clip plus a 6000 ms pause waits 6.7
                    // s.
                    int count = mediaPlayer.getDuration() + sleep;
                    long begin = SystemClock.uptimeMillis();
                    while (SystemClock.uptimeMillis() - begin <= count) {
                        // A pause returns without posting, so the main thread does not advance,
                        // and PAUSED becomes IDLE.
                        if (state == STATE_PAUSED) {
                            state = STATE_IDLE;
                            return;
                        }
                        if (state == STATE_STOPPING) {
                            state = STATE_IDLE;
                            return;
                        }
                        DisplayUtils.sleep(0);
                    }
                    postToMain(MSG_PLAY_VOICE, index, voiceName);
                    state = STATE_IDLE;
                } catch (Exception ex) {
                    StackTraceElement element = new Throwable().getStackTrace()[0];
                    ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), ex.toString());
                }
            } else {
                Logger2.logMessage(pyStr + " is not exist pinyin file. ");
            }
            // Registers the cache file for deletion when the VM exits.
            pyFile.deleteOnExit();
        }

        private void postToMain(int what, int index, String voiceName) {
            Message msg = new Message();
            msg.what = what;
            // Only the message code and the index, in obj, are sent to the main thread.
            msg.obj = index;
            mainHandler.sendMessage(msg);
        }

        /**
         * Plays the bundled greeting and waits for it to end with no state checks, so pause and
         * stop do not cut it short; MSG_PREFIX_DONE follows.
         */
        private void playPrefix() {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(DictationActivity.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.yuwen_dictation_begin_hello));
                mediaPlayer.prepare();
                mediaPlayer.start();
                while (mediaPlayer.isPlaying()) {//循环等待播放结束
                    DisplayUtils.sleep(0);
                }
                Message msg = new Message();
                msg.what = MSG_PREFIX_DONE;
                mainHandler.sendMessage(msg);
                state = STATE_IDLE;
            } catch (Exception ex) {
                StackTraceElement element = new Throwable().getStackTrace()[0];
                ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), ex.toString());
            }
        }

        /**
         * Starts the bundled closing prompt and sends MSG_END right away without waiting, so the
         * end screen appears while the prompt is still playing.
         */
        private void playSuffix() {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(DictationActivity.this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.yuwen_dictation_end_prompt));
                mediaPlayer.prepare();
                mediaPlayer.start();
                Message msg = new Message();
                msg.what = MSG_END;
                mainHandler.sendMessage(msg);
                state = STATE_IDLE;
            } catch (Exception ex) {
                StackTraceElement element = new Throwable().getStackTrace()[0];
                ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(), ex.toString());
            }
        }
    }

    /**
     * Created in onCreate on the main thread, so every completion from PlayThread is handled on
     * the UI thread.
     */
    private class MainHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The volume prompt is allowed only after a word clip finishes, not for the greeting
            // or end messages.
            setVolumeDialogEnabled(msg.what == MSG_PLAY_VOICE);
            if (msg.what == MSG_PLAY_VOICE) {
                // A clip completion advances one slot only while playing; findStep inside playFrom
                // then skips padding to the next syllable.
                if (mainState != MAIN_STATE_PAUSE) {
                    if (mainState == MAIN_STATE_PLAY) {//播放下一个
                        currentIndex++;
                        playFrom(currentIndex);
                    } else {
                        debugLog += "\n" + System.currentTimeMillis() + "   MainHandler收到子线程的消息-错误—1 mMainState:"+mainState;
                    }
                }
            } else if (msg.what == MSG_PREFIX_DONE) {//问候语播放完毕
                // The greeting ended normally, so the word steps start from currentIndex.
                if (mainState == MAIN_STATE_PLAY_PREFIX) {//问候语播完正常开始播放
                    mainState = MAIN_STATE_PLAY;
                    getPlayThread().resetTimestamp();
                    playFrom(currentIndex);
                } else if (mainState == MAIN_STATE_PAUSE) {//问候语中暂停
                    mainState = MAIN_STATE_PAUSE_PREFIX_COMPLETE;//问候语播放完毕后暂停
                } else if (mainState != MAIN_STATE_STOP){
                    debugLog += "\n" + System.currentTimeMillis() + "   MainHandler收到子线程的消息-错误—2 mMainState:"+mainState;
                }
            } else if (msg.what == MSG_END) {
                showEnd();
            }
        }
    }
    /**
     * Closing the answer dialog replays the same steps from the beginning, starting with the
     * greeting.
     */
    private class RestartListener implements DictationResultDialog.BackListener {

        @Override
        public void onBack() {
            resetToReady();
            startPlayback();
        }
    }

    /**
     * On an accepted change, config is replaced at once. When stopped, the words are reloaded
     * right away. Otherwise the user is asked: yes stops and reloads; no or dismiss resumes the
     * old steps, and isSettingChange stays set so showResult reloads with the new config later.
     */
    private class SettingListener implements DictationSettingDialog.DictationSettingCallback {

        @Override
        public void onResult(DictationSettings.DictationConfig config, boolean result) {
            if (result) {
                isSettingChange = true;//修改了设置
                DictationActivity.this.config = config;
                if (mainState == MAIN_STATE_STOP) {
                    startDictation(words, DictationActivity.this.config.expressionCount);//重新开始听写
                    UiUtil.showCenteredToast(DictationActivity.this, R.string.yuwen_dictation_setting_success_isno_plsying);
                    isSettingChange = false;
                } else {
                    final CommonAlertDialog dialog = new CommonAlertDialog(DictationActivity.this);
                    dialog.setTitleRes(R.string.yuwen_dictation_start_new_dictation_dialog_text);
                    dialog.setCancelTextRes(R.string.no);
                    dialog.setOkTextRes(R.string.yes);
                    dialog.setCancelClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            cancelSetting();
                            UiUtil.showCenteredToast(DictationActivity.this, R.string.yuwen_dictation_setting_success);
                            dialog.dismiss();
                        }
                    });
                    dialog.setOkClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Stops the running clip before the reload so that its completion
                            // cannot advance the old step list.
                            getPlayThread().stopPlay();
                            startDictation(words, DictationActivity.this.config.expressionCount);//重新开始听写
                            isSettingChange = false;
                            dialog.dismiss();
                        }
                    });
                    dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelSetting();
                        }
                    });
                    dialog.show();
                }
            } else {
                cancelSetting();
            }
        }

        /**
         * Resumes according to the state saved when settings was opened. Sessions that were
         * already paused or stopped are left as they are.
         */
        private void cancelSetting() {
            debugLog += "\n" + System.currentTimeMillis() + "  设置取消       mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            if (lastClickMainstate == MAIN_STATE_PLAY) {//播放中设置就暂停了
                if (mainState == MAIN_STATE_PAUSE) {
                    continuePlay();
                } else {
                    debugLog += "\n" + System.currentTimeMillis() + "  设置取消-错误- mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
                }
            } else if (lastClickMainstate == MAIN_STATE_PLAY_PREFIX) {
                // The greeting finished while the settings dialog was open, so the word steps
                // start now; if it is still playing, PAUSE is kept.
                if (mainState == MAIN_STATE_PAUSE_PREFIX_COMPLETE) {
                    mainState = MAIN_STATE_PLAY;
                    getPlayThread().resetTimestamp();
                    playFrom(currentIndex);
                } else if (mainState != MAIN_STATE_PAUSE) {
                    debugLog += "\n" + System.currentTimeMillis() + "  设置取消-4-错误   mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
                }
            } else if (lastClickMainstate == MAIN_STATE_PAUSE || lastClickMainstate == MAIN_STATE_PAUSE_PREFIX_COMPLETE || lastClickMainstate == MAIN_STATE_STOP) {

            } else {
                debugLog += "\n" + System.currentTimeMillis() + "  设置取消-3-错误   mClickedBeforeState:"+stateName(lastClickMainstate) +" mMainState:"+stateName(mainState);
            }
        }
    }

    /**
     * Opens DetailActivity for a word shown in the paused view, passing the code point of its
     * first character as "id".
     */
    private class WordClickListener implements View.OnClickListener {

        private Dictation dictation;

        public WordClickListener(Word word) {
            dictation = new Dictation(word);
        }

        @Override
        public void onClick(View v) {
            debugLog += "\n" + System.currentTimeMillis() + "   暂停时，点击了播放的内容，进入详情页";
            Intent intent = new Intent(DictationActivity.this, DetailActivity.class);
            ArrayList<Dictation> list = new ArrayList<Dictation>();
            list.add(dictation);
            intent.putExtra("id", dictation.word.text.codePointAt(0));
            startActivity(intent);
        }
    }

    /**
     * 按总单词的顺序取出结果单词中对应的项
     */
    private ArrayList<Dictation> intersectDictations(ArrayList<Dictation> l1, ArrayList<Dictation> l2) {
        if (l1 == null || l1.isEmpty()) { //总单词
            Logger2.logEmpty();
            return null;
        }
        if (l2 == null || l2.isEmpty()) {//结果单词
            Logger2.logEmpty();
            return null;
        }
        ArrayList<Dictation> results = new ArrayList<Dictation>();
        for (Dictation d1 : l1) {
            for (Dictation d2 : l2) {
                if (d2.word.text.equals(d1.word.text)) {
                    results.add(d2);
                    break;
                }
            }
        }
        return results;
    }
}
