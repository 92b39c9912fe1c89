/*
 * Runs a dictionary search screen in which each edit of the input field starts a background
 * SearchTask that builds list rows for letters (pinyin), a single character, or a longer phrase. A
 * task's rows replace the shown results only if the field still holds the exact text the task
 * started with. An empty field instead shows stored search history, which HistoryLoadTask fills
 * with per-row details off the main thread. Tapping a row or submitting the query opens a detail
 * screen chosen by row and entry type, and the shared busy flag blocks further taps and edits
 * until that launch finishes. showState switches which panes are visible, and a local broadcast
 * receiver reruns the phrase search when a download finishes.
 */
package com.kk.union.kkdict.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.download.DictResourceManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkdict.data.DictQueryManager;
import com.kk.union.kkdict.charlookup.CharDao;
import com.kk.union.kkdict.charlookup.DictDatabase;
import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.ciku.CikuDatabase;
import com.kk.union.kkdict.data2.DictPrefs;
import com.kk.union.kkdict.data2.SearchHistory;
import com.kk.union.kkdict.utils.CizuDetailLauncher;
import com.kk.union.kkdict.utils.PinyinUtils;
import com.kk.union.kkdict.view.FooterViewOfListView;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.CjkUtils;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ToastFacade;
import com.kk.union.view.CommonAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * The activity is its own listener for clicks, item clicks, editor actions, text changes and query
 * callbacks. onClick tells the source views apart by identity, and onItemClick serves both lists
 * by checking whether any input is present.
 */
public class SearchActivity extends BaseActivity implements TextWatcher, OnClickListener, OnItemClickListener, OnItemLongClickListener, OnEditorActionListener, DbWorker.ResultCallback {
    public static final String EXTRA_FROM_WIDGET = "from_widget";
    public static final String ACTION_WIDGET_HRW = "com.kk.union.kkdict.widget_hrw";
    public static final int INPUT_MODE_KEYBOARD = 0;//键盘输入
    public static final int INPUT_MODE_HANDWRITE = 1;//手写输入
    public static final int INPUT_MODE_VOICE = 2;//语音输入
    /**
     * ResultItem.itemType values: 1 is a history or suggestion row, 2 is the related-phrase prompt
     * row and 3 is the character-list row. HISTORY_TYPE_ZI is the entry.type for single characters
     * and is compared with a different field than ITEM_TYPE_CIZU_PROMPT, even though both equal 2.
     */
    public static final int ITEM_TYPE_CIZU_PROMPT = 2;
    public static final int ITEM_TYPE_ENTRY = 1;
    public static final int HISTORY_TYPE_ZI = 2;
    public static final int ITEM_TYPE_HANZI_LIST = 3;


    /**
     * Code-point limit on submitted and phrase-searched text: 20 or more code points get the
     * too-long toast or state instead of a lookup. buildSuggestions also uses it to stop scanning
     * after 19 candidate rows.
     */
    private static final int MAX_INPUT_LENGTH = 19;

    /**
     * Caps phrase rows in modes 3 and 4 at 20, and cuts the related-character source string in
     * mode 2 to 20 chars.
     */
    private static final int MAX_SUGGESTION_COUNT = 20;
    public static final String EXTRA_DEFAULT_INPUT = "default_input";
    public static final String EXTRA_INPUT_MODE = "input_mode";

    /**
     * Layout configurations applied by showState, most of them through applyStateIfCurrent so that
     * stale async results cannot switch the screen.
     */
    private static final int STATE_NO_HISTORY = 1;
    private static final int STATE_HISTORY = 2;
    private static final int STATE_BLANK_WITH_HISTORY = 3;
    private static final int STATE_BLANK_NO_HISTORY = 4;
    private static final int STATE_PINYIN_EMPTY = 5;
    private static final int STATE_HANZI_EMPTY = 6;
    private static final int STATE_CIKU_MISSING = 7;
    private static final int STATE_CIKU_NOT_READY = 8;
    private static final int STATE_CIZU_EMPTY = 9;
    private static final int STATE_INPUT_TOO_LONG = 10;
    private static final int STATE_RESULTS = 11;
    private ImageView backButton;
    private ImageView clearButton;
    private TextView searchButton;
    private EditText searchInput;
    private View historyPrompt;
    private ListView historyList;
    private View clearAllButton;
    private ListView resultList;
    private View searchContent;
    private TextView pinyinEntry;
    private TextView bushouEntry;
    private TextView bihuashuEntry;
    private View lookupLine;
    /**
     * True while a row tap or submission is being handled. onItemClick and submitSearch do nothing
     * while it is set, and afterTextChanged skips edits. Most branches clear it at once; phrase
     * opens leave it set until the CizuDetailLauncher callback runs, and the async
     * single-character lookup leaves it set until onResult.
     */
    private boolean busy;
    /**
     * Both lists are read by background tasks, which copy them inside a
     * ConcurrentModificationException guard. Task results replace these references on the main
     * thread rather than mutating the old lists.
     */
    private List<ResultItem> historyItems;
    private List<ResultItem> resultItems;
    private ResultAdapter historyAdapter;
    private ResultAdapter resultAdapter;
    /**
     * previousInput holds the trimmed text before the latest edit, and currentInput holds the raw
     * text after it. Comparing the two lets afterTextChanged skip edits that only change
     * surrounding whitespace.
     */
    private String previousInput;
    private String currentInput;
    private InputMethodManager inputMethod;
    private boolean fromWidget;
    private CizuDetailLauncher inputHelper;
    private SearchReceiver downloadReceiver;
    /**
     * Holds candidate strings for the first character of the input. Phrase search keeps reusing it
     * while the trimmed input still starts with that prefix.
     */
    private PrefixCache prefixCache;
    private int inputMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fromWidget selects the transparent row layouts in ResultAdapter and makes onPause finish
        // the activity.
        fromWidget = getIntent().getBooleanExtra(EXTRA_FROM_WIDGET, false);
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_NoTitleBar);
        setContentView(R.layout.dict_ac_search);
        currentInput = "";
        previousInput = "";
        // The input mode may arrive as an int or as a string extra. The string form is parsed only
        // when the int lookup yielded the keyboard default: for example, a string extra "1" makes
        // getIntExtra return 0, and parsing then sets handwriting mode.
        inputMode = getIntent().getIntExtra(EXTRA_INPUT_MODE, INPUT_MODE_KEYBOARD);
        if (inputMode == INPUT_MODE_KEYBOARD) {
            String strVal = getIntent().getStringExtra(EXTRA_INPUT_MODE);
            if (!TextUtils.isEmpty(strVal)) {
                inputMode = Integer.valueOf(strVal);
            }
        }
        String action = getIntent().getAction();
        // The widget handwriting action forces handwriting mode whatever the extras said.
        if (!TextUtils.isEmpty(action) && action.equals(ACTION_WIDGET_HRW)) {
            inputMode = INPUT_MODE_HANDWRITE;
        }
        // retrieve widgets
        backButton = (ImageView) findViewById(R.id.button_back);
        searchInput = (EditText) findViewById(R.id.edit_search_input);
        clearButton = (ImageView) findViewById(R.id.button_clear_input);
        searchButton = (TextView) findViewById(R.id.button_do_search);
        historyPrompt = findViewById(R.id.dict_text_history_prompt);
        historyList = (ListView) findViewById(R.id.dict_list_history);
        resultList = (ListView) findViewById(R.id.dict_list_result);
        searchContent = findViewById(R.id.dict_search_content_id);
        pinyinEntry = (TextView) findViewById(R.id.dict_search_pinyin_cha);
        bushouEntry = (TextView) findViewById(R.id.dict_search_bushou_cha);
        bihuashuEntry = (TextView) findViewById(R.id.dict_search_bihuashu_cha);
        lookupLine = findViewById(R.id.dict_search_lookup_line);
        clearAllButton = findViewById(R.id.dict_text_history_clear_all);
        clearAllButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(this);
        searchInput.setOnClickListener(new SearchFieldClickListener());
        searchInput.setOnTouchListener(new SearchFieldTouchListener());
        clearButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        pinyinEntry.setOnClickListener(this);
        bushouEntry.setOnClickListener(this);
        bihuashuEntry.setOnClickListener(this);
        // history list
        historyItems = new ArrayList<ResultItem>();
        historyAdapter = new ResultAdapter();
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(this);
        historyList.setOnItemLongClickListener(this);
        // result list
        resultItems = new ArrayList<ResultItem>();
        resultAdapter = new ResultAdapter();
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);
        inputMethod = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Touching either list, the history prompt or the content area hides the keyboard. These
        // listeners return false, so taps and scrolls still reach the views.
        historyList.setOnTouchListener(new HideKeyboardTouchListener());
        resultList.setOnTouchListener(new HideKeyboardTouchListener());
        historyPrompt.setOnTouchListener(new HideKeyboardTouchListener());
        searchContent.setOnTouchListener(new HideKeyboardTouchListener());
        registerDownloadReceiver();
        // An empty prefix makes the first phrase search always load candidates, because
        // TextUtils.isEmpty(prefix) is true.
        prefixCache = new PrefixCache("", new ArrayList<String>(0));
        String defaultInput = getIntent().getStringExtra(EXTRA_DEFAULT_INPUT);
        if (!TextUtils.isEmpty(defaultInput)) {
            // setText fires afterTextChanged, so a default input starts its search at once, as if
            // it had been typed.
            searchInput.setText(defaultInput);
        }
        // The launcher callback is the only place that clears busy after a phrase detail is opened
        // (entry types 3 and 4, and the two-row branch in submitSearch).
        inputHelper = new CizuDetailLauncher(this, new CizuDetailLauncher.OnLaunchListener() {
            @Override
            public void onLaunched() {
                busy = false;
            }
        });
    }

    private void showSearchKeyboard() {
        // Declares the window's soft input as always visible and also forces the keyboard open;
        // onStart calls this before super.onStart.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        inputMethod.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.recordEvent(this, "dict_search_resume");
        searchInput.requestFocus();
        // History is rebuilt on every resume only while the field is empty, so entries recorded by
        // a detail screen show up on return. A non-empty field keeps its current results.
        if (TextUtils.isEmpty(searchInput.getText())) {
            loadHistory();
            refreshHistory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When launched from a widget, leaving the screen finishes it, so the next widget tap
        // starts it fresh.
        if (fromWidget)
            finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(pinyinEntry)) {
            startActivity(new Intent(this, PinyinActivity.class));
            ErrorReporter.recordEvent(this, "dict_search_pinyin_click");
        } else if (v.equals(bushouEntry)) {
            startActivity(new Intent(this, BushouActivity.class));
            ErrorReporter.recordEvent(this, "dict_search_bushou_click");
        } else if (v.equals(bihuashuEntry)) {
            startActivity(new Intent(this, BihuashuActivity.class));
            ErrorReporter.recordEvent(this, "dict_search_bihuashu_click");
        } else if (v.equals(backButton)) {
            // The keyboard is hidden before finishing so it does not linger over the previous
            // screen.
            inputMethod.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            finish();
        } else if (v.equals(clearButton)) {
            clearInput();
        } else if (v.equals(searchButton)) {
            doSearch();
            ErrorReporter.recordEvent(this, "dict_search_search_click");
        } else if (v.equals(clearAllButton)) {
            showClearHistoryDialog();
            ErrorReporter.recordEvent(this, "dict_search_history_clear_click");
        }
    }

    private void showClearHistoryDialog() {
        final CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitleRes(R.string.dict_delete_search_history_all_click);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkTextRes(R.string.yes);
        dialog.setCancelClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears stored history, reloads the now-empty list into the adapter and shows the
                // no-history layout directly, without the async detail pass.
                SearchHistory.clearHistory(SearchActivity.this);
                loadHistory();
                historyAdapter.setItems(historyItems);
                historyAdapter.notifyDataSetChanged();
                showState(STATE_NO_HISTORY);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void doSearch() {
        // Only the trimmed text is checked and submitted, so "  ni " is searched as "ni" and
        // all-blank input only shows the hint toast.
        if (TextUtils.isEmpty(currentInput.trim())) {
            ToastFacade.makeToastFromRes(this, R.string.dict_search_hint_text, Toast.LENGTH_SHORT).show();
        } else {
            submitSearch(currentInput.trim());
        }
    }

    private void clearInput() {
        // Setting empty text fires afterTextChanged, which reloads and shows history.
        searchInput.setText("");
        clearButton.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!busy) {
            ResultItem item = null;
            // The list is chosen by whether any input is present rather than by the parent view,
            // since both lists share this listener. The bounds checks cover a list that was
            // replaced after the row was drawn.
            if (currentInput.length() > 0) {
                if (resultItems.size() <= position) {
                    return;
                }
                item = resultItems.get(position);
            } else {
                if (historyItems.size() <= position) {
                    return;
                }
                item = historyItems.get(position);
            }

            busy = true;
            // A character-list row with one character opens DetailActivity with its code point.
            // With several characters it opens HanziListActivity with the list's toString form:
            // for example, ["中","国"] is sent as "[中, 国]".
            if (item.itemType == ITEM_TYPE_HANZI_LIST) {
                if (item.payload == null) {
                    busy = false;
                    return;
                }
                List<String> hanziList = (List<String>) item.payload;
                if (hanziList == null || hanziList.size() == 0) {
                    busy = false;
                    return;//如果没有汉字，那么就不要进行任何的操作
                } else if (hanziList.size() == 1) {
                    //如果只有一个汉字
                    Intent intent = new Intent(this, DetailActivity.class);

                    intent.putExtra("id", DisplayUtils.getFirstCodePoint(hanziList.get(0)));
                    startActivity(intent);
                    if (DictPrefs.isAutoPlayOn(this)) {
                    }
                } else if (hanziList.size() > 1) {
                    //打开汉字列表Activity
                    Intent intent = new Intent(this, HanziListActivity.class);
                    intent.putExtra("words", item.payload.toString());
                    startActivity(intent);
                }
                busy = false;
            } else if (item.itemType == ITEM_TYPE_CIZU_PROMPT) {
                if (item.payload == null) {
                    busy = false;
                    return;
                }
                openCizuResult(item.payload.toString());
                busy = false;
            } else if (item.itemType == ITEM_TYPE_ENTRY) {
                if (item.entry == null || TextUtils.isEmpty(item.entry.text)) {
                    busy = false;
                    return;
                }

                // Pinyin rows replace v with ü in the entry itself, so the row keeps the ü form on
                // later redraws, and then open the pinyin result screen.
                if (item.entry.type == 1) {//拼音
                    if (item.entry.text.contains("v")) {
                        item.entry.text = item.entry.text.replace("v", "\u00fc");
                    }
                    inputMethod.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

                    Intent launcher = new Intent(this, PinyinSearchResultActivity.class);
                    launcher.putExtra("search", item.entry.text);
                    startActivity(launcher);
                    if (DictPrefs.isAutoPlayOn(this)) {
                        recordSearch(item.entry.text, 1);
                    }
                    busy = false;
                } else if (item.entry.type == HISTORY_TYPE_ZI) {//汉字
                    openItemAt(position, item);
                    busy = false;

                } else if (item.entry.type == 3) {//成语
                    // hasRelevance is true only for taps on search results, not on history rows.
                    // For these two types busy stays set until the launcher callback fires, and
                    // the history write always goes through recordSearch's preference check.
                    boolean hasRelevance = currentInput.length() > 0;
                    inputHelper.openDetail(item.entry.text, 2, hasRelevance);
                    recordSearch(item.entry.text, 3);
                } else if (item.entry.type == 4) {//词语
                    boolean hasRelevance = currentInput.length() > 0;
                    inputHelper.openDetail(item.entry.text, 1, hasRelevance);
                    recordSearch(item.entry.text, 4);
                } else if (item.entry.type == 6) {//相关词组
                    openCizuResult(item.entry.text);
                    busy = false;
                }
                if (currentInput.length() > 0) {
                    ErrorReporter.recordEvent(this, "dict_search_content_item_click");
                } else {
                    ErrorReporter.recordEvent(this, "dict_search_history_item_click");
                }

            }
            // Reached by every branch except the early returns; hides the keyboard after any
            // handled tap.
            inputMethod.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    /**
     * For search results, row 0 is the typed character as mode 2 places it, so it is looked up
     * again and opened only if a nonzero id comes back. Other rows and history rows open only when
     * their payload holds a HanziInfo; mode 2 results always get one from attachCizuDetails.
     */
    private void openItemAt(int position, ResultItem item) {
        if (currentInput.length() > 0) {//这里是处理搜索类型
            if (position == 0) {
                int id = DisplayUtils.getFirstCodePoint(item.entry.text);
                // Looks up the first code point of the row text; the long constant is passed
                // through to the database query as is.
                CharDao.CharInfo info = DictDatabase.getInstance().queryRadicalById(
                        id, 51L);
                if (info != null && info.id != 0) {
                    Intent intent = new Intent(this, DetailActivity.class);
                    intent.putExtra("id", info.id);
                    startActivity(intent);
                    if (DictPrefs.isAutoPlayOn(this)) {
                        recordSearch(DisplayUtils.codePointToString(info.id), HISTORY_TYPE_ZI);
                    }
                }
            } else {//如果不是第一个
                HanziInfo info = (HanziInfo)item.payload;
                if (info != null) {
                    Intent intent = new Intent(this, DetailActivity.class);
                    intent.putExtra("id", DisplayUtils.getFirstCodePoint(item.entry.text));
                    startActivity(intent);
                    if (DictPrefs.isAutoPlayOn(this)) {
                        recordSearch(item.entry.text, HISTORY_TYPE_ZI);
                    }
                }
            }
        } else {//这里是处理历史记录事件
            int id = DisplayUtils.getFirstCodePoint(item.entry.text);
            HanziInfo info = (HanziInfo)item.payload;
            if (info != null) {
                Intent intent = new Intent(this, DetailActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
                if (DictPrefs.isAutoPlayOn(this)) {
                    recordSearch(item.entry.text, HISTORY_TYPE_ZI);
                }
            }
        }
    }

    /**
     * Only the keyboard's search action is handled. Blank input shows the hint and is consumed,
     * and otherwise submitSearch's result is returned, which is always true.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (TextUtils.isEmpty(currentInput.trim())) {
                ToastFacade.makeToastFromRes(this, R.string.dict_search_hint_text, Toast.LENGTH_SHORT).show();
                handled = true;
            } else {
                ErrorReporter.recordEvent(this, "dict_search_editor_click");
                handled = submitSearch(currentInput.trim());
            }
        }
        return handled;
    }

    /********************************************************
     *  输入框监听
     ********************************************************/
    @Override
    public void beforeTextChanged(CharSequence input, int start, int after, int count) {
        // Stores the text before the change, trimmed. For example, "ni" becoming "ni " leaves
        // previousInput "ni" and a trimmed current value of "ni", so afterTextChanged returns
        // without starting a new task.
        previousInput = input.toString().trim();
    }

    @Override
    public void onTextChanged(CharSequence input, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable input) {
        // While busy, edits are ignored and currentInput is not updated, so a tap in progress
        // keeps reading the text it started with.
        if (!busy) {
            currentInput = input.toString();
            if (currentInput.length() > 0) {
                // Whitespace-only text clears the results and shows the blank layout, with or
                // without the history pane depending on whether history rows are loaded.
                if (TextUtils.isEmpty(currentInput.trim())) {
                    resultItems.clear();
                    resultAdapter.setItems(resultItems);
                    resultAdapter.notifyDataSetChanged();
                    if (historyItems.size() > 0) {
                        applyStateIfCurrent(STATE_BLANK_WITH_HISTORY, currentInput);
                    } else {
                        applyStateIfCurrent(STATE_BLANK_NO_HISTORY, currentInput);
                    }
                } else {
                    if (previousInput.equals(currentInput.trim()))
                        return;
                    // Letters build pinyin suggestion rows synchronously into resultItems. The
                    // mode 1 task then copies them and adds per-syllable counts; it gets the raw
                    // text so deliverResults can compare it with the field.
                    if (DisplayUtils.isAlphabetic(currentInput.trim())) {
                        resultItems = buildSuggestions(currentInput.trim().toLowerCase());
                        startSuggestionTask(1, currentInput);


                    } else if (DisplayUtils.countCodePoints(currentInput.trim())
                            == 1) {//只有一个字的情况
                        startSuggestionTask(2, currentInput);
                    } else {
                        startSuggestionTask(4, currentInput);
                    }
                }
            } else {
                // An empty field shows history: loadHistory fills the rows at once, and
                // refreshHistory adds details in the background and then shows them.
                resultItems.clear();
                loadHistory();
                refreshHistory();
            }
        }
    }

    /********************************************************
     * 查询回调
     ********************************************************/
    @Override
    public void onResult(int type, Object result) {
        // Receives the single-character lookup started by submitSearch, which passes 10017 as its
        // request code; other codes are only logged.
        switch (type) {
            case 10017:
                CharDao.CharInfo info = (CharDao.CharInfo) result;

                // A positive id means the character exists. Its fields are sent to the result
                // screen, and a missing character only gets a toast. busy is cleared in both
                // cases, ending the wait started in submitSearch.
                if (info.id > 0) {
                    if (DictPrefs.isAutoPlayOn(this)) {
                        recordSearch(info.character, HISTORY_TYPE_ZI);
                    }
                    Intent intent = new Intent(this, HanziSearchResultActivity.class);
                    intent.putExtra("id", info.id);
                    intent.putExtra("zi", info.character);
                    intent.putExtra("pinyin", info.pinyinList);
                    intent.putExtra("bushou", info.radical);
                    intent.putExtra("zongbihua", info.totalStrokes);
                    intent.putExtra("zipin", info.strokeOrder);
                    intent.putExtra("chaizibishun", info.splitStrokeSequence);
                    startActivity(intent);
                    inputMethod.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                } else {
                    ToastFacade.makeToastFromRes(this, R.string.dict_search_without_result,
                            Toast.LENGTH_SHORT).show();
                }
                busy = false;
                break;

            default:
                Logger2.logUnknownValue(type);
                break;
        }
    }

    /**
     * Applies a state only while the field's exact text, untrimmed, equals the query a result was
     * built for. This keeps a slow task from changing the layout after the user has typed on.
     */
    private void applyStateIfCurrent(int state, String query) {
        if (searchInput.getText().toString().equals(query)) {
            showState(state);
        }
    }

    /**
     * Each state sets the visibility of the clear button, history pane and result list, and
     * detaches the adapter from any list it hides; only STATE_RESULTS and the two history states
     * reattach one. lookupLine is shown in history states and hidden in result and error states.
     * STATE_BLANK_NO_HISTORY, STATE_PINYIN_EMPTY, STATE_HANZI_EMPTY and STATE_CIKU_MISSING leave
     * it unchanged.
     */
    private void showState(int state) {
        switch (state) {
            case STATE_NO_HISTORY:
                clearButton.setVisibility(View.GONE);
                historyPrompt.setVisibility(View.GONE);
                clearAllButton.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                historyList.setAdapter(null);
                resultList.setVisibility(View.GONE);
                lookupLine.setVisibility(View.VISIBLE);
                resultList.setAdapter(null);
                break;
            case STATE_HISTORY:
                clearButton.setVisibility(View.GONE);
                historyPrompt.setVisibility(View.VISIBLE);
                clearAllButton.setVisibility(View.VISIBLE);
                lookupLine.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.VISIBLE);
                historyList.setAdapter(historyAdapter);
                resultList.setVisibility(View.GONE);
                resultList.setAdapter(null);
                break;
            case STATE_BLANK_WITH_HISTORY:
                clearButton.setVisibility(View.VISIBLE);
                historyPrompt.setVisibility(View.VISIBLE);
                clearAllButton.setVisibility(View.VISIBLE);
                lookupLine.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.VISIBLE);
                historyList.setAdapter(historyAdapter);
                resultList.setVisibility(View.GONE);
                resultList.setAdapter(null);
                break;
            case STATE_BLANK_NO_HISTORY:
                clearButton.setVisibility(View.VISIBLE);
                historyPrompt.setVisibility(View.GONE);
                clearAllButton.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                historyList.setAdapter(null);
                resultList.setVisibility(View.GONE);
                break;
            case STATE_PINYIN_EMPTY:
                clearButton.setVisibility(View.VISIBLE);
                historyPrompt.setVisibility(View.GONE);
                clearAllButton.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                historyList.setAdapter(null);
                resultList.setVisibility(View.GONE);
                resultList.setAdapter(null);
                break;
            case STATE_HANZI_EMPTY:
                clearButton.setVisibility(View.VISIBLE);
                historyPrompt.setVisibility(View.GONE);
                clearAllButton.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                historyList.setAdapter(null);
                resultList.setVisibility(View.GONE);
                resultList.setAdapter(null);
                break;
            case STATE_CIKU_MISSING:
                clearButton.setVisibility(View.VISIBLE);
                historyPrompt.setVisibility(View.GONE);
                clearAllButton.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                historyList.setAdapter(null);
                resultList.setVisibility(View.GONE);
                resultList.setAdapter(null);
                break;
            case STATE_CIKU_NOT_READY:
                clearButton.setVisibility(View.VISIBLE);
                historyPrompt.setVisibility(View.GONE);
                lookupLine.setVisibility(View.GONE);
                clearAllButton.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                historyList.setAdapter(null);
                resultList.setVisibility(View.GONE);
                resultList.setAdapter(null);
                break;
            case STATE_CIZU_EMPTY:
                clearButton.setVisibility(View.VISIBLE);
                historyPrompt.setVisibility(View.GONE);
                lookupLine.setVisibility(View.GONE);
                clearAllButton.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                historyList.setAdapter(null);
                resultList.setVisibility(View.GONE);
                resultList.setAdapter(null);
                break;
            case STATE_INPUT_TOO_LONG:
                clearButton.setVisibility(View.VISIBLE);
                historyPrompt.setVisibility(View.GONE);
                lookupLine.setVisibility(View.GONE);
                clearAllButton.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                historyList.setAdapter(null);
                resultList.setVisibility(View.GONE);
                resultList.setAdapter(null);
                break;

            case STATE_RESULTS:
                clearButton.setVisibility(View.VISIBLE);
                historyPrompt.setVisibility(View.GONE);
                lookupLine.setVisibility(View.GONE);
                clearAllButton.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                historyList.setAdapter(null);
                resultList.setVisibility(View.VISIBLE);
                resultList.setAdapter(resultAdapter);
                break;

            default:
                Logger2.logUnknownValue(state);
                break;
        }
    }

    /**
     * Rebuilds historyItems from storage in place, with no payloads; HistoryLoadTask fills those
     * in later. Because the list is cleared and refilled rather than replaced, a task copying it
     * can hit ConcurrentModificationException.
     */
    private void loadHistory() {
        historyItems.clear();
        for (SearchHistory.HistoryItem entry : SearchHistory.getHistoryList(this)) {
            ResultItem result = new ResultItem(ITEM_TYPE_ENTRY);
            result.entry = entry;
            result.payload = null;
            historyItems.add(result);
        }

    }


    /**
     * Returns an empty list unless the input is valid pinyin, and mode 1 then shows
     * STATE_PINYIN_EMPTY. Otherwise the input itself (with v turned into ü) comes first, then
     * syllable suggestions, then initial suggestions, all as type 1 rows.
     */
    private List<ResultItem> buildSuggestions(String input) {
        List<String> suggestions = null;
        List<ResultItem> result = new ArrayList<ResultItem>();
        // retrieve syllable and initial suggestions
        if (PinyinUtils.isValidPinyin(input)) {
            ResultItem item = new ResultItem(ITEM_TYPE_ENTRY);
            item.entry = new SearchHistory.HistoryItem();
            //进行拼音的v->ü转换
            if (input.contains("v")) {
                input = input.replace("v", "\u00FC");
            }
            item.entry.text = input;
            item.entry.type = 1;
            result.add(item);
            suggestions = PinyinUtils.getSyllableSuggestions(input);
            for (String syllable : suggestions) {
                item = new ResultItem(ITEM_TYPE_ENTRY);
                item.entry = new SearchHistory.HistoryItem();
                item.entry.text = syllable;
                item.entry.type = 1;
                result.add(item);
            }
            suggestions = PinyinUtils.getInitialSuggestions(input);
            for (String initial : suggestions) {
                item = new ResultItem(ITEM_TYPE_ENTRY);
                item.entry = new SearchHistory.HistoryItem();
                item.entry.text = initial;
                item.entry.type = 1;
                result.add(item);
            }
            // remove duplicate syllables
            List<ResultItem> nodup = new ArrayList<ResultItem>();
            int count = result.size();
            // Keeps the first row for each distinct text and stops after scanning 19 rows. For
            // example, "ni", "ni", "nin" becomes "ni", "nin".
            for (int i = 0; i < count && i != MAX_INPUT_LENGTH; i++) {
                ResultItem entry = result.get(i);
                if (!containsEntry(nodup, entry.entry.text)) {
                    nodup.add(entry);
                }
            }
            result = nodup;
        }
        return result;
    }


    /**
     * Letters go straight to the pinyin result screen, or to a toast if they are not valid pinyin.
     * Non-letter text branches on its code-point count: one character, more than 19, or a phrase.
     * busy is set for the whole call and cleared on every synchronous path.
     */
    private boolean submitSearch(String input) {
        if (!busy) {
            busy = true;
            if (DisplayUtils.isAlphabetic(input)) {
                String strPinyin = input.toLowerCase();
                if (PinyinUtils.isValidPinyin(strPinyin)) {
                    //进行拼音的v->ü转换
                    if (strPinyin.contains("v")) {
                        strPinyin = strPinyin.replace("v", "\u00FC");
                    }
                    if (DictPrefs.isAutoPlayOn(this)) {
                        recordSearch(strPinyin, 1);
                    }
                    inputMethod.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    Intent launcher = new Intent(this, PinyinSearchResultActivity.class);
                    launcher.putExtra("search", strPinyin);
                    startActivity(launcher);
                    busy = false;
                } else {
                    ToastFacade
                            .makeToastFromRes(this, R.string.dict_search_pinyin_not_exist, Toast.LENGTH_SHORT)
                            .show();
                    busy = false;
                }
            } else {
                int count = DisplayUtils.countCodePoints(input);
                if (count == 1) {
                    // Two rows for a single character means mode 2 found no related characters:
                    // the character plus the prompt row. If its payload is present, the detail
                    // screen opens directly; otherwise the async lookup below runs and onResult
                    // clears busy.
                    if (resultItems.size() == 2) {
                        //如果只有两个item，并且第一个是相关汉字
                        ResultItem item = resultItems.get(0);
                        if (item != null && item.entry != null && !TextUtils.isEmpty(item.entry.text)
                                && (item.entry.type == HISTORY_TYPE_ZI)) {
                            HanziInfo information = (HanziInfo) item.payload;
                            if (information != null) {
                                openWordDetail(item.entry.text, information);
                                busy = false;
                                return true;
                            }
                        }
                    }
                    int id = DisplayUtils.getFirstCodePoint(input);
                    DictQueryManager.getInstance().queryItemByLevel(
                            10017,
                            id, 4787L, this);
                } else if (count > MAX_INPUT_LENGTH) {
                    ToastFacade
                            .makeToastFromRes(this, R.string.dict_search_input_max_prompt_text,
                                    Toast.LENGTH_SHORT)
                            .show();
                    busy = false;
                } else {
                    inputMethod.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    // Two rows for a phrase is mode 4 with exactly one phrase plus the
                    // character-list row at index 1, so that phrase opens directly. Entry type 3
                    // maps to launcher type 2, and anything else to 1, matching onItemClick. Zero
                    // rows gives a toast, and more rows open the phrase list.
                    if (resultItems.size() == 2) {
                        ResultItem item = resultItems.get(0);
                        int type = (item.entry.type == 3) ? 2
                                : 1;
                        inputHelper.openDetail(item.entry.text, type, true);
                        recordSearch(item.entry.text, item.entry.type);
                    } else if (resultItems.size() == 0) {
                        ToastFacade.makeToastFromRes(this, R.string.dict_search_without_result, Toast.LENGTH_SHORT).show();
                        busy = false;
                    } else {
                        openCizuResult(currentInput.trim());
                        busy = false;
                    }
                }
            }
        }

        // Always reports the action as handled, even when busy made the call do nothing.
        return true;

    }

    /**
     * Opens the online phrase detail screen with the keyword, its type and a flag extra set to
     * true.
     */
    private void openCizuOnline(String keyword, int type) {
        Intent intent = new Intent(this, CizuOnlineDetailActivity.class);
        intent.putExtra("text", keyword);
        intent.putExtra("cizu_type", type);
        intent.putExtra("is_add_newword", true);
        startActivity(intent);
    }


    /**
     * Opens the character detail screen by the title's first code point. recordSearch applies its
     * own preference check.
     */
    private void openWordDetail(String title, HanziInfo info) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("id", DisplayUtils.getFirstCodePoint(title));
        startActivity(intent);
        recordSearch(title, HISTORY_TYPE_ZI);
        if (DictPrefs.isAutoPlayOn(this)) {

        }
    }


    /**
     * Order of checks: an already running download only gets a toast, mobile data asks for
     * confirmation first, Wi-Fi starts at once if there is enough space, and no network gives a
     * toast.
     */
    private void startPackageDownload() {
        String resName = "kkunion_ciku";
        if (DictResourceManager.isTaskRunning(resName)) {
            ToastFacade.makeToastFromRes(this, R.string.dict_package_downloading_search_page, Toast.LENGTH_SHORT)
                    .show();
        } else if (NetworkUtils.isMobileDataConnected(this)) {//手机流量
            showDownloadConfirm(R.string.dict_mobiledata_download_ciku_package);
        } else if (NetworkUtils.isWifiConnected(this)) {
            if (!DictResourceManager.isTaskRunning(resName) && DisplayUtils.hasEnoughSpaceToDownload(this, resName)) {
                DownloadRequest request = new DownloadRequest();
                request.setResource(resName);
                DictResourceManager.getInstance().startDownload(this, request, false);
                ToastFacade.makeToastFromRes(this, R.string.dict_package_download_start, Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastFacade.makeToastFromRes(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The confirm button checks free space again and starts the same download as the Wi-Fi branch.
     * The dialog closes whether or not the download started.
     */
    private void showDownloadConfirm(int resId) {
        final CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitleRes(resId);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkTextRes(R.string.yes);
        dialog.setCancelClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String resName = "kkunion_ciku";
                if (DisplayUtils.hasEnoughSpaceToDownload(SearchActivity.this, resName)) {
                    DownloadRequest request = new DownloadRequest();
                    request.setResource(resName);
                    DictResourceManager.getInstance().startDownload(SearchActivity.this, request, false);
                    ToastFacade.makeToastFromRes(SearchActivity.this, R.string.dict_package_download_start, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Linear scan comparing entry texts. Each call touches every kept row, which stays small
     * because buildSuggestions stops after 19 rows.
     */
    private boolean containsEntry(List<ResultItem> list, String syllable) {
        for (ResultItem entry : list) {
            if (entry.entry.text.equals(syllable)) {
                return true;
            }
        }
        return false;
    }


    /**
     * On API levels above 10, execute() runs tasks one at a time, so the thread pool executor is
     * chosen to let history loading run alongside other tasks. Older levels use plain execute().
     */
    @SuppressLint("NewApi")
    private void refreshHistory() {
        HistoryLoadTask task = new HistoryLoadTask();
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @SuppressLint("NewApi")
    private void startSuggestionTask(int type, String text) {
        // Same executor choice as refreshHistory. A new task starts on every relevant edit, and
        // older tasks are not cancelled; deliverResults drops their output once the text has moved
        // on.
        SearchTask task = new SearchTask(type, text);
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {

        // Only the history list has this listener. The bounds check covers a list that was
        // replaced after the row was drawn. Deleting removes the entry from storage by its text
        // and the row from memory, and shows the no-history layout when the last row goes.
        if (position >= 0 && position < historyItems.size()) {
            final ResultItem item = historyItems.get(position);
            final CommonAlertDialog dialog = new CommonAlertDialog(this);
            dialog.setTitleRes(R.string.dict_delete_search_history_item_longclick);
            dialog.setCancelTextRes(R.string.no);
            dialog.setOkTextRes(R.string.yes);
            dialog.setCancelClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOkClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SearchHistory.removeHistory(SearchActivity.this, item.entry.text);
                    historyItems.remove(item);
                    historyAdapter.setItems(historyItems);
                    historyAdapter.notifyDataSetChanged();
                    if (historyItems.size() <= 0) {
                        showState(STATE_NO_HISTORY);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Called from background threads to check that the field still holds the query, reading the
     * EditText off the main thread. An IndexOutOfBoundsException is reported with this method's
     * location and yields false, so the caller discards its work.
     */
    private boolean isInputUnchanged(String query) {
        boolean result = false;
        Editable editable = searchInput.getText();
        try {
            if (editable.toString().equals(query)) {
                result = true;
            }
        } catch (IndexOutOfBoundsException e) {
            StackTraceElement[] traceElements = new Throwable().getStackTrace();
            StackTraceElement e0 = traceElements[0];
            ErrorReporter.reportError(e0.getFileName() + ":" + e0.getLineNumber(),
                    "Children thread query value is :" + query, "error_report_activity", "error_report_activity_key");

        }
        return result;
    }

    /***************************************************
     * 广播(下载完成)
     **************************************************/
    private class SearchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reacts only to a successful finish of the phrase package while the current input is
            // a non-letter string longer than one code point. It then runs the phrase search,
            // shows the not-ready state if the database still needs initialising, or shows the
            // missing state if it is not installed.
            if (action.equals("com.kk.union.action.broadcast_download_finished")) {
                String resName = intent.getStringExtra("param_download_resname");
                boolean res = intent.getBooleanExtra("param_download_result", false);
                if (resName.equals("kkunion_ciku") && res && DisplayUtils.countCodePoints(currentInput.trim()) > 1 && !DisplayUtils.isAlphabetic(currentInput.trim())) {
                    if (CikuDatabase.getInstance().isInstalled()) {
                        if (CikuDatabase.getInstance().needsInit()) {
                            resultItems.clear();
                            resultAdapter.setItems(resultItems);
                            resultAdapter.notifyDataSetChanged();
                            applyStateIfCurrent(STATE_CIKU_NOT_READY, currentInput);
                        } else {
                            startSuggestionTask(3, currentInput);
                        }
                    } else {
                        resultItems.clear();
                        resultAdapter.setItems(resultItems);
                        resultAdapter.notifyDataSetChanged();
                        applyStateIfCurrent(STATE_CIKU_MISSING, currentInput);
                    }
                }
            }
        }
    }


    /**
     * Raw AsyncTask whose mode picks the search: 1 for pinyin, 2 for a single character, 3 and 4
     * for phrases. query is the untrimmed field text when the task started, and deliverResults
     * compares it with the field.
     */
    private class SearchTask extends AsyncTask {
        private int mode;
        private String query;

        public SearchTask(int mode, String query) {
            this.mode = mode;
            this.query = query;
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return buildResults(arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResults((List<ResultItem>) result);
        }

        protected List<ResultItem> buildResults(Object[] args) {
            List<ResultItem> result = new ArrayList<ResultItem>(resultItems.size());
            switch (mode) {
                case 1:
                    try {
                        // Copies the shared rows so payloads are attached to new objects; the
                        // entries themselves are shared. If the main thread changes the list
                        // during the copy, the result is cleared and the empty state is shown.
                        for (ResultItem item : resultItems) {
                            ResultItem dup = new ResultItem(ITEM_TYPE_ENTRY);
                            dup.entry = item.entry;
                            dup.payload = item.payload;
                            result.add(dup);
                        }
                    } catch (ConcurrentModificationException e) {
                        //这时候直接清空这个List集合。
                        result.clear();
                        break;
                    }
                    if (isInputUnchanged(query)) {
                        // retrieve pingyin for result entries
                        result = attachHanziDetails(result);
                    } else {
                        result.clear();
                    }
                    break;

                case 2:
                    // More than one code point means the input changed after the task started, so
                    // an empty result is returned.
                    if (DisplayUtils.countCodePoints(query.trim()) > 1) {
                        break;
                    }
                    // Reads currentInput rather than query, so the character used is whatever the
                    // main thread last stored.
                    String text = currentInput.trim();
                    int id = DisplayUtils.getFirstCodePoint(text);
                    CharDao.CharInfo info = DictDatabase.getInstance().queryRadicalById(id, 4097L);
                    if (info.id > 0) {
                        String tmpInputText;
                        try {
                            // The split stroke sequence is read as A#B#C and gives three candidate
                            // strings: A, B+A and C+B+A. For example, "x#y#z" gives "x", "yx" and
                            // "zyx", and resolveState chooses state 1, 2 or 0 respectively. A
                            // sequence without '#' makes substring throw, and the catch falls back
                            // to the typed character alone.
                            int positionOne = info.splitStrokeSequence.indexOf("#");
                            int positionTwo = info.splitStrokeSequence.lastIndexOf("#");
                            tmpInputText = info.splitStrokeSequence.substring(0, positionOne);
                            String secondTmp = info.splitStrokeSequence.substring(positionOne + 1, positionTwo) + tmpInputText;
                            String thirdTmp = info.splitStrokeSequence.substring(positionTwo + 1) + secondTmp;
                            int state = FooterViewOfListView.resolveState(info.splitStrokeSequence, SearchActivity.this);
                            switch (state) {
                                case 1:
                                    break;
                                case 2:
                                    tmpInputText = secondTmp;
                                    break;
                                case 0:
                                    tmpInputText = thirdTmp;
                                    break;
                                default:
                                    Logger2.logUnreachable();
                                    break;
                            }
                            // The chosen string is cut to its first 20 chars, and the typed
                            // character is put in front if it is not already in it, so it is
                            // always queried.
                            if (DisplayUtils.countCodePoints(tmpInputText) > MAX_SUGGESTION_COUNT) {
                                tmpInputText = tmpInputText.substring(0, MAX_SUGGESTION_COUNT);
                            }
                            if (tmpInputText.indexOf(text) < 0) {
                                tmpInputText = text + tmpInputText;
                            }
                        } catch (Exception e) {
                            tmpInputText = text;
                        }
                        List<CharDao.CharInfo> infoList = DictDatabase.getInstance()
                                .queryRadicalsByChar(tmpInputText, 18L);
                        if (infoList.size() > 0) {
                            //组装数据，第一个是当前的字，紧接着一个提示，再是其他内容
                            ResultItem item = null;
                            // Row order: the typed character first, then the other characters
                            // returned, skipping the typed one. After the input check, the prompt
                            // row is inserted at index 1; for example, [好, 女, 子] becomes [好,
                            // prompt, 女, 子].
                            item = new ResultItem(ITEM_TYPE_ENTRY);
                            item.entry = new SearchHistory.HistoryItem();
                            item.entry.text = text;//当前的字
                            item.entry.type = HISTORY_TYPE_ZI;
                            result.add(item);
                            try {
                                for (CharDao.CharInfo charInfo : infoList) {
                                    if (!charInfo.character.equals(text)) {
                                        item = new ResultItem(ITEM_TYPE_ENTRY);
                                        item.entry = new SearchHistory.HistoryItem();
                                        item.entry.text = charInfo.character;
                                        item.entry.type = HISTORY_TYPE_ZI;
                                        result.add(item);
                                    }
                                }
                            } catch (ConcurrentModificationException e) {
                                result.clear();
                                break;
                            }

                            if (isInputUnchanged(query)) {
                                // Payloads are attached before the prompt row is inserted, so only
                                // character rows are looked up. Each gets a HanziInfo even when no
                                // match is found.
                                result = attachCizuDetails(result);
                                ResultItem itemTemp = new ResultItem(ITEM_TYPE_CIZU_PROMPT);
                                itemTemp.payload = text;
                                result.add(1, itemTemp);//提示放在第二个位置。
                            } else {
                                result.clear();
                            }
                        }
                    }
                    break;

                case 3:
                case 4:
                    //超过了19个字，那么不会搜索
                    int count = DisplayUtils.countCodePoints(query.trim());
                    if (count > 1) {
                        if (count > MAX_INPUT_LENGTH) {
                            // Too-long input returns no rows, so deliverResults shows
                            // STATE_INPUT_TOO_LONG.
                            return result;
                        }
                        if (isInputUnchanged(query)) {
                            // The cache is reloaded only when its prefix is empty or no longer
                            // starts the input. For example, going from "中国" to "中国人" keeps the
                            // "中" candidates. The prefix is the first char, not the first code
                            // point.
                            if (TextUtils.isEmpty(prefixCache.prefix) || !currentInput.trim().startsWith(prefixCache.prefix)) {
                                if (currentInput.trim().length() > 0) {
                                    String character = currentInput.trim().substring(0, 1);
                                    List<String> characterList = CharDictDatabase.getInstance()
                                            .getCharsByPrefix(character);
                                    prefixCache = new PrefixCache(character, characterList);
                                }
                            }
                            int additions = 0;
                            for (String character : prefixCache.candidates) {
                                // Each candidate containing the whole trimmed input becomes a row:
                                // a leading "@" marks type 3, which is stripped, and anything else
                                // is type 4. Collection stops at 20 matches, in candidate order.
                                if (character.contains(currentInput.trim())) {
                                    ResultItem item = new ResultItem(ITEM_TYPE_ENTRY);
                                    item.entry = new SearchHistory.HistoryItem();
                                    if (character.startsWith("@")) {
                                        item.entry.text = character.substring(1);
                                        item.entry.type = 3;

                                    } else {
                                        item.entry.text = character;
                                        item.entry.type = 4;
                                    }
                                    ++additions;
                                    result.add(item);
                                    if (additions >= MAX_SUGGESTION_COUNT) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            result.clear();
                        }
                        // sort results ascending by title length
                        Collections.sort(result, new Comparator() {
                            public int compare(Object obj1, Object obj2) {
                                return compareEntries((ResultItem) obj1, (ResultItem) obj2);
                            }

                            public int compareEntries(ResultItem left,
                                                      ResultItem right) {
                                int leftLen = DisplayUtils.countCodePoints(left.entry.text);
                                int rightLen = DisplayUtils.countCodePoints(right.entry.text);
                                if (leftLen > rightLen) {
                                    return 1;
                                } else if (leftLen < rightLen) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        // For input containing CJK text, the query itself is added as a type 4 row
                        // at index 0 when nothing matched, so inserting at index 1 always has a
                        // row before it. This runs even if the stale-input check above cleared the
                        // rows.
                        if (CjkUtils.containsCjk(query.trim())) {
                            //添加汉字列表项
                            ResultItem item = null;
                            if (result.size() == 0) {//如果没有成语词组
                                item = new ResultItem(ITEM_TYPE_ENTRY);
                                item.entry = new SearchHistory.HistoryItem();
                                item.entry.type = 4;
                                item.entry.text = query.trim();
                                result.add(0, item);
                            }
                            item = new ResultItem(ITEM_TYPE_HANZI_LIST);
                            List<String> hanzis = new ArrayList<String>();
                            int length = query.trim().length();
                            for (int i = 0; i < length; i++) {
                                // Low surrogates are skipped so that a supplementary character is
                                // read once, through codePointAt at its high surrogate. Duplicates
                                // keep their first position: "中国中" gives ["中","国"].
                                if (Character.isLowSurrogate(query.trim().charAt(i))) {
                                    continue;
                                }
                                int cpt = query.trim().codePointAt(i);
                                if (CjkUtils.containsCjk(cpt)) {
                                    String hanzi = DisplayUtils.codePointToString(cpt);
                                    if (!hanzis.contains(hanzi + "")) {
                                        hanzis.add(hanzi + "");
                                    }
                                }
                            }
                            item.payload = hanzis;
                            result.add(1, item);
                        }
                    }
                    break;

                default:
                    // Any other mode attaches details to the empty list started above.
                    result = attachDetails(result);
                    break;
            }
            return result;
        }

        protected void deliverResults(List<ResultItem> result) {
            // Drops the result unless the field still equals the task's query. A non-empty result
            // replaces resultItems and is shown. An empty one picks the state by mode, and modes 3
            // and 4 tell too-long input apart from no matches.
            super.onPostExecute(result);
            if (searchInput.getText().toString().equals(query)) {
                resultItems = result;
                if (resultItems.size() > 0) {
                    //如果搜索结果中有不为空的，那么就将搜索到的条目显示出来
                    applyStateIfCurrent(STATE_RESULTS, query);
                    resultAdapter.setItems(resultItems);
                    resultAdapter.notifyDataSetChanged();
                } else {
                    switch (mode) {
                        case 1:
                            applyStateIfCurrent(STATE_PINYIN_EMPTY, query);
                            break;
                        case 2:
                            applyStateIfCurrent(STATE_HANZI_EMPTY, query);
                            break;
                        case 3:
                        case 4:
                            if (DisplayUtils.countCodePoints(query) > MAX_INPUT_LENGTH) {
                                applyStateIfCurrent(STATE_INPUT_TOO_LONG, query);
                            } else {
                                applyStateIfCurrent(STATE_CIZU_EMPTY, query);
                            }
                            break;

                        default:
                            Logger2.logUnknownValue(mode);
                            break;
                    }
                }
            }
        }

        /**
         * Type 1 rows get the character count for the pinyin, but only when isPinyin accepts the
         * text. Type 2 rows get a HanziInfo; other types are logged.
         */
        private List<ResultItem> attachDetails(List<ResultItem> output) {
            for (ResultItem entry : output) {
                switch (entry.entry.type) {
                    case 1:
                        if (PinyinUtils.isPinyin(entry.entry.text)) {
                            entry.payload = DictDatabase.getInstance().queryPinyin(entry.entry.text).count;
                        }
                        break;
                    case 2:
                        entry.payload = fetchHanziInfo(entry.entry.text);
                        break;

                    default:
                        Logger2.logUnknownValue(entry.entry.type);
                        break;
                }
            }
            return output;
        }

        /**
         * Every row gets a count from a pinyin query. Mode 1 only passes type 1 rows here, whose
         * texts come from buildSuggestions.
         */
        private List<ResultItem> attachHanziDetails(List<ResultItem> output) {
            for (ResultItem item : output) {
                item.payload = DictDatabase.getInstance().queryPinyin(item.entry.text).count;
            }
            return output;
        }

        /**
         * Looks up all row texts in one batch query and then matches them by character. The
         * constant is passed through to the query as is.
         */
        private List<ResultItem> attachCizuDetails(List<ResultItem> output) {
            List<String> candidates = new ArrayList<String>(output.size());
            for (ResultItem entry : output) {
                candidates.add(entry.entry.text);
            }
            List<CharDao.CharInfo> infoList = DictDatabase.getInstance()
                    .queryRadicalsByNames(candidates, 688L);
            for (ResultItem entry : output) {
                entry.payload = findHanziInfo(entry.entry.text, infoList);
            }
            return output;
        }

        /**
         * Copies pinyin, radical, stroke count and stroke order from a single-character query into
         * a new HanziInfo.
         */
        private HanziInfo fetchHanziInfo(String name) {
            HanziInfo result = new HanziInfo();
            CharDao.CharInfo info = DictDatabase.getInstance().queryRadicalByName(
                    name, 688L);
            result.pinyin = DisplayUtils.formatSplitNames(info.pinyinList);
            result.bushou = info.radical;
            result.strokeCount = info.totalStrokes;
            result.frequency = info.strokeOrder;
            return result;
        }

        /**
         * Returns an empty HanziInfo rather than null when nothing in the list matches, so rows
         * without a match show blank fields instead of skipping the detail text.
         */
        private HanziInfo findHanziInfo(String name, List<CharDao.CharInfo> infoList) {
            HanziInfo result = new HanziInfo();
            for (CharDao.CharInfo info : infoList) {
                if (info.character.equals(name)) {
                    result.pinyin = DisplayUtils.formatSplitNames(info.pinyinList);
                    result.bushou = info.radical;
                    result.strokeCount = info.totalStrokes;
                    result.frequency = info.strokeOrder;
                    break;
                }
            }
            return result;
        }
    }

    /**
     * Copies historyItems, adds details and replaces the list on the main thread. Character rows
     * get a HanziInfo from one batch query, and every other row gets a pinyin count.
     */
    private class HistoryLoadTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] arg0) {
            return loadEntries(arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyHistory((List<ResultItem>) result);
        }

        protected List<ResultItem> loadEntries(Object[] params) {
            List<ResultItem> result = new ArrayList<ResultItem>(historyItems.size());
            try {
                // A copy interrupted by loadHistory refilling the list returns empty rows, which
                // applyHistory shows as the no-history state if the field is empty.
                for (ResultItem item : historyItems) {
                    ResultItem dup = new ResultItem(ITEM_TYPE_ENTRY);
                    dup.entry = item.entry;
                    result.add(dup);
                }
            } catch (ConcurrentModificationException e) {
                //这时候直接清空这个List集合。
                result.clear();
                return result;
            }
            List<String> candidates = new ArrayList<String>();
            for (ResultItem histItem : result) {
                if (histItem.entry.type == HISTORY_TYPE_ZI) {
                    candidates.add(histItem.entry.text);
                }
            }
            List<CharDao.CharInfo> infoList = DictDatabase.getInstance().queryRadicalsByNames(candidates, 688L);
            for (ResultItem item : result) {
                if (item.entry.type == HISTORY_TYPE_ZI) {
                    // Only character rows that match a returned record get a payload. Rows left
                    // without one are skipped by openItemAt, and ResultAdapter hides their detail
                    // line.
                    for (CharDao.CharInfo info : infoList) {
                        if (item.entry.text.equals(info.character)) {
                            HanziInfo hanziInfo = new HanziInfo();
                            hanziInfo.pinyin = DisplayUtils.formatSplitNames(info.pinyinList);
                            hanziInfo.bushou = info.radical;
                            hanziInfo.strokeCount = info.totalStrokes;
                            hanziInfo.frequency = info.strokeOrder;
                            item.payload = hanziInfo;
                        }
                    }

                } else {
                    item.payload = DictDatabase.getInstance().queryPinyin(item.entry.text).count;

                }
            }
            return result;
        }

        protected void applyHistory(List<ResultItem> items) {
            super.onPostExecute(items);

            // The list is replaced even if the user has typed meanwhile, but the layout changes
            // only while the field is empty.
            historyItems = items;
            if (historyItems.size() > 0) {
                applyStateIfCurrent(STATE_HISTORY, "");
                historyAdapter.setItems(historyItems);
                historyAdapter.notifyDataSetChanged();
            } else {
                applyStateIfCurrent(STATE_NO_HISTORY, "");
            }
        }

    }

    /**
     * setItems copies the given rows into the adapter's own list, so callers must call setItems
     * and then notifyDataSetChanged for a changed list to show.
     */
    private class ResultAdapter extends BaseAdapter {
        private TextView titleView;
        private TextView contentView;
        private TextView detailView;
        private TextView cizuView;

        private List<ResultItem> items;

        public ResultAdapter() {
            items = new ArrayList<ResultItem>();
        }

        public void setItems(List<ResultItem> data) {
            items.clear();
            for (ResultItem entry : data) {
                items.add(entry);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {

            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ResultItem item = items.get(position);
            Resources res = getResources();
            if (item.itemType == ITEM_TYPE_HANZI_LIST) {
                // Prompt rows and entry rows use different layouts. A recycled view is reused only
                // if its root id matches the needed layout, and otherwise a new one is inflated.
                if (view == null || view.getId() != R.id.dict_search_list_item_prompt_line) {
                    if (fromWidget) {
                        view = getLayoutInflater().inflate(R.layout.dict_view_item_search_list_prompt_view_transparent, null);
                    } else {
                        view = getLayoutInflater().inflate(R.layout.dict_view_item_search_list_prompt_view, null);
                    }
                }

                TextView promptName = (TextView) view.findViewById(R.id.dict_search_list_item_prompt_name_text_id);
                TextView promptContent = (TextView) view.findViewById(R.id.dict_search_list_item_prompt_text_id);
                View cutLine = view.findViewById(R.id.dict_item_cut_line);
                android.widget.RelativeLayout.LayoutParams cutLineLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                cutLineLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The divider of the last row spans the full width; the others are indented by the
                // list margin.
                if (position == getCount() - 1) {
                    cutLineLParams.setMargins(0, 0, 0, 0);
                } else {
                    cutLineLParams.setMargins(getResources()
                            .getDimensionPixelSize(R.dimen.dict_list_margin), 0, 0, 0);
                }
                cutLine.setLayoutParams(cutLineLParams);

                promptName.setText(R.string.dict_search_hanzi_prompt_name);
                List<String> hanziList = (List<String>) item.payload;
                if (hanziList == null || hanziList.size() == 0) {
                    Logger2.logUnreachable();
                }
                // Characters are joined with the Chinese enumeration comma: ["中","国"] is shown as
                // "中、国".
                String hanzis = "";
                int size = hanziList.size();
                for (int i = 0; i < size; i++) {
                    if (i < size - 1) {
                        hanzis += hanziList.get(i) + "、";//用中文的顿号隔开
                    } else {
                        hanzis += hanziList.get(i);
                    }
                }
                promptContent.setText(hanzis);
            } else if (item.itemType == ITEM_TYPE_CIZU_PROMPT) {//只有一个字的时候才会触发这个
                if (view == null || view.getId() != R.id.dict_search_list_item_prompt_line) {
                    if (fromWidget) {
                        view = getLayoutInflater().inflate(R.layout.dict_view_item_search_list_prompt_view_transparent, null);
                    } else {
                        view = getLayoutInflater().inflate(R.layout.dict_view_item_search_list_prompt_view, null);
                    }
                }
                TextView promptName = (TextView) view.findViewById(R.id.dict_search_list_item_prompt_name_text_id);
                TextView promptContent = (TextView) view.findViewById(R.id.dict_search_list_item_prompt_text_id);
                View cutLine = view.findViewById(R.id.dict_item_cut_line);
                android.widget.RelativeLayout.LayoutParams cutLineLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                cutLineLParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                if (position == getCount() - 1) {
                    cutLineLParams.setMargins(0, 0, 0, 0);
                } else {
                    cutLineLParams.setMargins(getResources()
                            .getDimensionPixelSize(R.dimen.dict_list_margin), 0, 0, 0);
                }
                cutLine.setLayoutParams(cutLineLParams);
                promptName.setText(R.string.dict_search_cizu_prompt_name);
                // The payload of a prompt row is the typed character, placed into the phrase
                // prompt text.
                promptContent.setText(String.format(res.getString(R.string.dict_search_cizu_prompt_content), item.payload));
            } else if (item.itemType == ITEM_TYPE_ENTRY) {
                if (view == null || view.getId() != R.id.dict_history_item_line) {
                    if (fromWidget) {
                        view = getLayoutInflater().inflate(R.layout.dict_view_item_history_transparent, null);
                    } else {
                        view = getLayoutInflater().inflate(R.layout.dict_view_item_history, null);
                    }
                }

                titleView = (TextView) view.findViewById(R.id.dict_text_search);
                contentView = (TextView) view.findViewById(R.id.dict_text_content);
                detailView = (TextView) view.findViewById(R.id.dict_text_detail);
                cizuView = (TextView) view.findViewById(R.id.dict_text_cizu);
                View cutLine = view.findViewById(R.id.dict_item_cut_line);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                if (position == getCount() - 1) {
                    layoutParams.setMargins(0, 0, 0, 0);
                } else {
                    layoutParams.setMargins(getResources()
                            .getDimensionPixelSize(R.dimen.dict_list_margin), 0, 0, 0);
                }
                cutLine.setLayoutParams(layoutParams);

                titleView.setText(item.entry.text);
                // Type 1 shows a character count only with a payload and valid pinyin. Type 2
                // formats pinyin, radical and stroke count, with a placeholder for empty values.
                // Types 3 to 6 show the text in the phrase view with a label for their kind.
                switch (item.entry.type) {
                    case 1:
                        // 拼音
                        titleView.setText(item.entry.text);
                        titleView.setVisibility(View.VISIBLE);
                        cizuView.setVisibility(View.GONE);
                        cizuView.setText("");
                        if (item.payload != null && PinyinUtils.isPinyin(item.entry.text)) {
                            contentView.setText(R.string.dict_search_pinyin_item);
                            String content = String.format(res.getString(R.string.dict_search_hanzi_count),
                                    ((Integer) item.payload));
                            detailView.setText(content);
                            contentView.setVisibility(View.VISIBLE);
                            detailView.setVisibility(View.VISIBLE);
                        } else {
                            contentView.setVisibility(View.GONE);
                            contentView.setText("");
                            detailView.setVisibility(View.GONE);
                            detailView.setText("");
                        }
                        break;
                    case 2:
                        // 汉字
                        titleView.setText(item.entry.text);
                        titleView.setVisibility(View.VISIBLE);
                        cizuView.setVisibility(View.GONE);
                        cizuView.setText("");
                        if (item.payload == null) {
                            contentView.setVisibility(View.GONE);
                            contentView.setText("");
                        } else {
                            String content = res.getString(R.string.dict_search_hanzi_item);
                            HanziInfo info = (HanziInfo) item.payload;
                            String pinyin = info.pinyin;
                            if (TextUtils.isEmpty(pinyin)) {
                                pinyin = getResources().getString(R.string.dict_without_content);
                            }
                            String bushou = info.bushou;
                            if (TextUtils.isEmpty(bushou)) {
                                bushou = getResources().getString(R.string.dict_without_content);
                            }
                            content = String.format(content, pinyin, bushou, info.strokeCount);
                            contentView.setText(content);
                            contentView.setVisibility(View.VISIBLE);
                        }
                        detailView.setVisibility(View.GONE);
                        detailView.setText("");
                        break;

                    case 3:
                        cizuView.setVisibility(View.VISIBLE);
                        cizuView.setText(item.entry.text);
                        titleView.setText("");
                        titleView.setVisibility(View.GONE);
                        contentView.setText("");
                        contentView.setVisibility(View.GONE);
                        detailView.setText(R.string.dict_detail_chengyu);
                        detailView.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        cizuView.setVisibility(View.VISIBLE);
                        cizuView.setText(item.entry.text);
                        titleView.setText("");
                        titleView.setVisibility(View.GONE);
                        contentView.setText("");
                        contentView.setVisibility(View.GONE);
                        detailView.setText(R.string.dict_detail_ciyu);
                        detailView.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        cizuView.setVisibility(View.VISIBLE);
                        cizuView.setText(item.entry.text);
                        titleView.setText("");
                        titleView.setVisibility(View.GONE);
                        contentView.setText("");
                        contentView.setVisibility(View.GONE);
                        detailView.setText(R.string.dict_detail_ciyu_online);
                        detailView.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        cizuView.setVisibility(View.VISIBLE);
                        cizuView.setText(item.entry.text);
                        titleView.setText("");
                        titleView.setVisibility(View.GONE);
                        contentView.setText("");
                        contentView.setVisibility(View.GONE);
                        detailView.setText(R.string.dict_relevance_cizu);
                        detailView.setVisibility(View.VISIBLE);

                        break;
                    default:
                        Logger2.logUnknownValue(item.entry.type);
                        break;
                }

            }
            return view;
        }
    }


    /**
     * Character details shown in type 2 rows; frequency is filled from the record's stroke order
     * field.
     */
    private class HanziInfo {
        public String pinyin;
        public String bushou;
        public int strokeCount;
        //汉字的使用频率
        public int frequency;
    }

    /**
     * One list row. entry is set for itemType 1, and payload depends on the row: a count, a
     * HanziInfo, the typed character for the prompt row, or a list of characters.
     */
    private class ResultItem {
        public int itemType;//1：表示浏览历史和输入候选项，2：相关词组提示，3：汉字列表
        public SearchHistory.HistoryItem entry;//itemType为1的时候这个字段才会有值。
        public Object payload;//payload是一个通用字段，依赖于entry中的type字段的值，也可能是为null .

        public ResultItem(int type) {
            this.itemType = type;
        }

    }

    /**
     * Candidate strings loaded for one prefix character, replaced whole whenever the prefix
     * changes.
     */
    private class PrefixCache {
        public String prefix;
        public List<String> candidates;

        public PrefixCache(String prefix, List<String> candidates) {
            this.prefix = prefix;
            this.candidates = candidates;
        }

    }

    private class HideKeyboardTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            inputMethod.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Returns false so the touched view still handles the event.
            return false;
        }
    }

    /**
     * Registers through LocalBroadcastManager, so only broadcasts sent inside this app arrive.
     * onDestroy unregisters it.
     */
    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_download_finished");
        downloadReceiver = new SearchReceiver();
        LocalBroadcastManager lbMgr = LocalBroadcastManager.getInstance(this);
        lbMgr.registerReceiver(downloadReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onStart() {
        // Asks for the keyboard before super.onStart, on every start.
        showSearchKeyboard();
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver so a finished download cannot reach a destroyed activity.
        if (downloadReceiver != null) {
            LocalBroadcastManager lbMgr = LocalBroadcastManager.getInstance(this);
            lbMgr.unregisterReceiver(downloadReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes without hiding the keyboard, unlike the back button.
        finish();
    }

    /**
     * 跳转到词组的结果
     */
    private void openCizuResult(String input) {
        // Opens the phrase list for the input. Every path that opens the phrase list goes through
        // here, so the click event is counted once per open.
        Intent intent = new Intent(this, CizuResultActivity.class);
        intent.putExtra("input", input);
        intent.putExtra("type", 3);
        startActivity(intent);
        ErrorReporter.recordEvent(this, "dict_search_ciyu_list_click");
    }

    private class SearchFieldClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // In handwriting mode a click makes the field focusable again and enables selection,
            // instead of forcing the soft keyboard.
            if (inputMode == INPUT_MODE_HANDWRITE) {
                searchInput.setFocusable(true);
                DisplayUtils.enableTextSelection(searchInput);
            } else {
                inputMethod.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
            }
        }

    }

    private class SearchFieldTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // In handwriting mode the field is made non-focusable on touch down and focusable
            // again on up or cancel. Returning false lets the EditText handle the touch as usual.
            if (inputMode == INPUT_MODE_HANDWRITE) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    searchInput.setFocusable(false);
                    DisplayUtils.enableTextSelection(searchInput);

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    searchInput.setFocusable(true);
                    DisplayUtils.enableTextSelection(searchInput);
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    searchInput.setFocusable(true);
                    DisplayUtils.enableTextSelection(searchInput);
                }

            }
            return false;
        }

    }

    /**
     * Every history write in this class passes through here and happens only when
     * DictPrefs.isAutoPlayOn returns true, so callers that also check it change nothing.
     */
    private void recordSearch(String keyword, int type) {
        if (DictPrefs.isAutoPlayOn(this)) {
            SearchHistory.addHistory(this, keyword, type);
        }
    }
}
