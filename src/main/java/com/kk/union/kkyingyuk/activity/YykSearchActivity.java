/*
 * Runs a dictionary search screen for English and Chinese words, where typed text drives prefix
 * suggestions, and choosing a suggestion, a history row or the search action fetches one word's
 * detail view. Each edit reaches afterTextChanged, which starts a LoadWordsTask; the task fills
 * the shared wordIndex for the first character and filters it into suggestions, and SuggestTask
 * later widens that list when more rows are requested. Detail lookups go to AsyncWordChinese and
 * come back through onResult, keyed by the message code passed with the request. Screen layouts
 * are switched by setting pageState and calling showPage, and onBackPressed and the title click
 * rebuild pageState from the input text, suggestions and history. History is loaded in onCreate,
 * and download broadcasts are forwarded to the English detail view until onDestroy.
 */
package com.kk.union.kkyingyuk.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.async.AsyncBase;
import com.kk.union.kkyingyuk.async.AsyncDictDatabase;
import com.kk.union.kkyingyuk.async.AsyncWordChinese;
import com.kk.union.kkyingyuk.async.SearchHistory;
import com.kk.union.kkyingyuk.db.query.DictDatabase;
import com.kk.union.kkyingyuk.db.query.WordBase;
import com.kk.union.kkyingyuk.db.query.WordQuery;
import com.kk.union.kkyingyuk.db.query.ZhWordQuery;
import com.kk.union.kkyingyuk.player.Player;
import com.kk.union.kkyingyuk.view.WordChineseDetailView;
import com.kk.union.kkyingyuk.view.WordDetailView;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CommonAlertDialog;
import com.kk.union.view.MultiListView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for clicks, editor actions, text changes, detail lookups, player events
 * and Chinese detail item clicks, so each handler below has to work out which view or message code
 * fired before acting.
 */
public class YykSearchActivity extends BaseActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, DbWorker.ResultCallback, Player.PlayerListener, WordChineseDetailView.OnItemClickListener {
    private InputMethodManager inputMethodManager;
    private View backButton;
    private TextView searchButton;
    /**
     * Editable query box, visible in every list state and hidden on the two detail pages, where
     * wordTitle takes its place.
     */
    private EditText searchInput;
    /**
     * Shows the looked-up word on detail pages; tapping it clears it and goes back to the list
     * state that matches the input.
     */
    private TextView wordTitle;
    private View clearButton;
    private MultiListView resultList;
    private ListView historyList;
    private WordDetailView englishDetail;
    private WordChineseDetailView chineseDetail;
    private TextView emptyPrompt;
    /**
     * Option icon in the history list header; tapping it opens the clear-history confirmation.
     */
    private ImageView clearHistoryIcon;
    private HistoryAdapter historyAdapter;

    private ResultAdapter resultAdapter;

    // variable for quicker suggestions
    private String lastInput;
    /**
     * First character whose dictionary entries currently fill wordIndex. LoadWordsTask reloads
     * only when new input no longer starts with it, and whether it is a Latin letter decides
     * between English and Chinese matching. lastInput holds the latest trimmed text, and task
     * results for any other text are dropped.
     */
    private String lastPrefix;

    /**
     * Rows of resultList, read by ResultAdapter on every getView; tasks replace the whole list
     * rather than editing it.
     */
    private List<SearchItem> suggestions;
    /**
     * Replaced by the loadHistory callback; whether it is empty decides between history states and
     * empty states throughout the class.
     */
    private List<SearchHistory.SearchEntry> historyItems;
    /**
     * Candidate entries for the current first character, written by LoadWordsTask in the
     * background and scanned by both LoadWordsTask and SuggestTask.
     */
    private List<WordBase> wordIndex;
    /**
     * When true, afterTextChanged ignores edits entirely.
     */
    private boolean suppressTextWatch;
    private int pendingIndex;

    /**
     * Screen states handled by showPage: NONE and HISTORY have empty input, the INPUT states have
     * text with nothing, history, Chinese suggestions or English suggestions below it, and the
     * DETAIL states show one word's entry.
     */
    private enum PageState {
        PAGE_NONE,
        PAGE_HISTORY,
        PAGE_INPUT_NONE,
        PAGE_INPUT_HISTORY,
        PAGE_INPUT_CHINESE,
        PAGE_INPUT_ENGLISH,
        PAGE_DETAIL_CHINESE,
        PAGE_DETAIL_ENGLISH,
    }
    private PageState pageState = PageState.PAGE_NONE;
    /**
     * Batch size for suggestions: the first load asks for 15 rows, and each load-more asks for the
     * current count plus 15.
     */
    private static final int SUGGESTION_LIMIT = 15;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private DownloadReceiver downloadReceiver;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yyk_activity_search);

        // Empty strings at start; the first LoadWordsTask loads anyway because wordIndex is empty.
        lastInput = "";
        lastPrefix = "";
        backButton = findViewById(R.id.button_back);
        searchButton = (TextView) findViewById(R.id.button_do_search);
        searchInput = (EditText) findViewById(R.id.edit_search_input);
        // With IME_ACTION_DONE, the keyboard's action key reaches onEditorAction, which runs the
        // lookup for the typed text.
        searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchInput.setHint(R.string.yyk_search_hint_text);
        wordTitle = (TextView) findViewById(R.id.tv_search_input);
        clearButton = findViewById(R.id.button_clear_input);
        resultList = (MultiListView) findViewById(R.id.search_list_result);
        historyList = (ListView) findViewById(R.id.search_list_history);
        englishDetail = (WordDetailView) findViewById(R.id.search_word_detail);
        chineseDetail = (WordChineseDetailView) findViewById(R.id.search_word_chinese_detail);
        emptyPrompt = (TextView) findViewById(R.id.search_result_prompt);

        // The result list header shows a prompt title; the history header below is built from the
        // same layout but also shows the clear-history icon.
        View view = getLayoutInflater().inflate(R.layout.yyk_view_header_search_list, null);
        view.setBackgroundResource(R.color.yyk_word_chinese_item_block_cut_line_color);
        TextView textView = (TextView) view.findViewById(R.id.header_name);
        textView.setText(R.string.yyk_search_item_prompt_text);
        resultList.addHeaderView(view);

        view = getLayoutInflater().inflate(R.layout.yyk_view_header_search_list, null);
        view.setBackgroundResource(R.color.yyk_word_chinese_item_block_cut_line_color);
        clearHistoryIcon = (ImageView) view.findViewById(R.id.header_option);
        clearHistoryIcon.setVisibility(View.VISIBLE);
        textView = (TextView) view.findViewById(R.id.header_name);
        textView.setText(R.string.yyk_search_item_history_text);
        historyList.addHeaderView(view);

        resultList.setFooterAble(true);
        resultList.setHeaderAble(false);
        // onRefresh does nothing; only onLoadMore does work, closing the loading footer and asking
        // for a larger batch.
        resultList.setOnRefreshListener(new MultiListView.OnRefreshListener(){

            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                resultList.onLoadComplete();
                // Runs after onLoadComplete, so the footer is reset even though the larger batch
                // arrives later from a background task.
                refreshSuggestionCount();

            }
        });

        clearHistoryIcon.setOnClickListener(this);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        wordTitle.setOnClickListener(this);
        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(this);
        clearButton.setOnClickListener(this);
        chineseDetail.setOnItemClickListener(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The lists start empty before the adapters are set, so the adapters can count them before
        // any task or callback returns.
        suggestions = new ArrayList<SearchItem>();
        historyItems = new ArrayList<SearchHistory.SearchEntry>();
        wordIndex = new ArrayList<WordBase>();
        resultAdapter = new ResultAdapter();
        resultList.setAdapter(resultAdapter);
        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
        pageState = PageState.PAGE_NONE;
        // PAGE_NONE is shown at once; the loadHistory callback switches to PAGE_HISTORY when saved
        // entries exist.
        showPage(pageState);

        loadHistory();

        // Stays registered until onDestroy, so download events reach the English detail view while
        // the screen exists.
        registerDownloadReceiver();

        showVolumeDialog();
    }

    @Override
    public void onProgress(int progress, int total, int request) {
        // The volume hint is dismissed only when progress reaches total. Any other value enables it.
        if (progress == total) {
            dismissVolumeDialog();
        } else {
            setVolumeDialogEnabled(true);
        }
    }

    @Override
    public void onStateChanged(Player.PauseReason reason) {
    }

    @Override
    public void onModeChanged(Player.PlayMode mode) {}

    @Override
    protected boolean shouldShowVolumeDialog() {
        return englishDetail.isPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no broadcast reaches a destroyed detail view.
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (pageState == PageState.PAGE_DETAIL_CHINESE) {
            if (TextUtils.isEmpty(searchInput.getText().toString())) {
                if (historyItems.size() == 0) {
                    pageState = PageState.PAGE_NONE;
                } else {
                    pageState = PageState.PAGE_HISTORY;
                }
            } else {
                if (suggestions.size() == 0) {
                    if (historyItems.size() == 0) {
                        pageState = PageState.PAGE_INPUT_NONE;
                    } else {
                        pageState = PageState.PAGE_INPUT_HISTORY;
                    }
                } else {
                    pageState = PageState.PAGE_INPUT_CHINESE;
                }

            }
            showPage(pageState);
        } else if (pageState == PageState.PAGE_DETAIL_ENGLISH) {
            if (TextUtils.isEmpty(searchInput.getText().toString())) {
                if (historyItems.size() == 0) {
                    pageState = PageState.PAGE_NONE;
                } else {
                    pageState = PageState.PAGE_HISTORY;
                }
            } else {
                if (suggestions.size() == 0) {
                    if (historyItems.size() == 0) {
                        pageState = PageState.PAGE_INPUT_NONE;
                    } else {
                        pageState = PageState.PAGE_INPUT_HISTORY;
                    }
                } else {
                    pageState = PageState.PAGE_INPUT_ENGLISH;
                }

            }
            showPage(pageState);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.onEvent(YykSearchActivity.this, "yyk_search_activity_resume");
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View view) {
        // Dispatches on which of the five registered views was tapped.
        if (view.equals(backButton)) {
            hideKeyboard();
            finish();
        } else if (view.equals(clearButton)) {
            wordTitle.setText("");
            // Clearing the text fires afterTextChanged, which empties the suggestions; history is
            // then reloaded and its callback picks the page.
            searchInput.setText("");
            loadHistory();
        } else if (view.equals(wordTitle)) {
            // Leaves the detail page. With suggestions present, only a detail state maps to its
            // input state; any other state is logged and kept as it is.
            wordTitle.setText("");
            if (TextUtils.isEmpty(searchInput.getText().toString())) {
                if (historyItems.size() == 0) {
                    pageState = PageState.PAGE_NONE;
                } else {
                    pageState = PageState.PAGE_HISTORY;
                }
            } else {

                if (suggestions.size() > 0) {
                    if (pageState == PageState.PAGE_DETAIL_CHINESE) {
                        pageState = PageState.PAGE_INPUT_CHINESE;
                    } else if (pageState == PageState.PAGE_DETAIL_ENGLISH) {
                        pageState = PageState.PAGE_INPUT_ENGLISH;
                    } else {
                        Logger2.log(pageState.toString());
                    }
                } else {
                    if (historyItems.size() == 0) {
                        pageState = PageState.PAGE_INPUT_NONE;
                    } else {
                        pageState = PageState.PAGE_INPUT_HISTORY;
                    }
                }


            }
            showPage(pageState);
            showKeyboardDelayed();
        } else if (view.equals(clearHistoryIcon)) {
            showClearHistoryDialog();
            ErrorReporter.onEvent(YykSearchActivity.this, "yyk_search_clear_history_click");
        } else if (view.equals(searchButton)) {
        	// Ignored while either detail view is showing, because the input box is hidden then.
        	if(englishDetail.getVisibility()==View.VISIBLE||chineseDetail.getVisibility()==View.VISIBLE){
        		return;
        	}
            hideKeyboard();
            String input = searchInput.getText().toString();
            if (TextUtils.isEmpty(input)) {
                UiUtil.showToast(getApplicationContext(), R.string.yyk_search_no_word_tips);
            } else {
                searchWord(input);
                ErrorReporter.onEvent(YykSearchActivity.this, "yyk_search_activity_click");
            }
        }
    }

    private void showClearHistoryDialog() {
        // Asks for confirmation. On OK, stored history is cleared, the in-memory list is emptied
        // and the adapter notified, and the screen returns to PAGE_NONE; cancel only dismisses.
        final CommonAlertDialog dialog = new CommonAlertDialog(YykSearchActivity.this);
        dialog.setTitleRes(R.string.yyk_delete_search_history_all_click);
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
                SearchHistory.clearSearchHistory(YykSearchActivity.this);
                historyItems.clear();
                historyAdapter.notifyDataSetChanged();
                pageState = PageState.PAGE_NONE;
                showPage(pageState);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * setTextIsSelectable exists only from API 11, so older versions are left unchanged.
     */
    public static void enableTextSelection(EditText editText) {
        if (Build.VERSION.SDK_INT > 10) {
            editText.setTextIsSelectable(true);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId,
                                  KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
            String textContent = searchInput.getText().toString();
            searchWord(textContent);
            handled = true;
        }
        return handled;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Used for input that does not start with a Latin letter. Empty input, such as all-whitespace
     * text after trimming, resets to PAGE_NONE; anything else starts a LoadWordsTask.
     */
    private void updateSuggestions(String word) {
        if (word.length()== 0) {
            suggestions.clear();
            resultAdapter.notifyDataSetChanged();
            resultList.setSelection(0);
            pageState = PageState.PAGE_NONE;
            showPage(pageState);
        } else {
                startLoadWordsTask(word);
        }

    }

    /**
     * Used for Latin-initial input. Nothing happens unless DisplayUtils.isAsciiWord accepts the
     * word, in which case the current suggestions and page stay as they are.
     */
    private void searchIfValid(String word) {
        if (DisplayUtils.isAsciiWord(word)) {
            if (word.length()== 0) {
                suggestions.clear();
                resultAdapter.notifyDataSetChanged();
                resultList.setSelection(0);
                pageState = PageState.PAGE_NONE;
                showPage(pageState);
            } else {
                startLoadWordsTask(word);
            }
        }

    }
    @Override
    public void afterTextChanged(Editable s) {

        // While suppressTextWatch is set, edits change neither the clear button, the suggestions
        // nor the page.
        if (!suppressTextWatch) {
            String word = s.toString();
            if (word.length()> 0) {
                clearButton.setVisibility(View.VISIBLE);
                // Leading whitespace and control characters are dropped before matching, so " ap"
                // searches "ap"; lastInput records the trimmed text that task results are checked
                // against.
                word = trimLeading(word);
                lastInput = word;

                // A Latin first letter takes the English path, and any other first character,
                // including CJK text or an empty trimmed string, takes the general path.
                if (isLatinInitial(word)) {
                    searchIfValid(word);
                } else {
                    updateSuggestions(word);
                }

            } else {
                // Emptied text clears the suggestions and shows history when any exists, otherwise
                // the empty page.
                suggestions.clear();
                resultAdapter.notifyDataSetChanged();
                resultList.setSelection(0);
                if (historyItems.size() == 0) {
                    pageState = PageState.PAGE_NONE;
                    showPage(pageState);
                } else {
                    pageState = PageState.PAGE_HISTORY;
                    showPage(pageState);
                }

            }

        }
    }

    /**
     * True only when the first character is an ASCII letter A–Z or a–z; null, empty, accented,
     * digit or CJK starts give false.
     */
    public static boolean isLatinInitial(String str) {
        return (!TextUtils.isEmpty(str)) && (((str.charAt(0) >= 'A')
                && (str.charAt(0) <= 'Z')) || ((str.charAt(0) >= 'a')
                && (str.charAt(0) <= 'z')));
    }

    /**
     * Strips leading characters with codes up to space (0x20), like String.trim but only at the
     * start. "  ab" gives "ab", "ab" is returned as the same object, "   " gives "" and null gives
     * null.
     */
    public String trimLeading(String str) {
        if (str == null) {
            return null;
        }

        int startIndex = 0;
        int endIndex = str.length() - 1;

        while (startIndex <= endIndex) {
            if (str.charAt(startIndex) > ' ') {
                break;
            }

            startIndex++;
        }

        if (startIndex == 0) {
            return str;
        }

        if (startIndex > endIndex) {
            return "";
        }

        return str.substring(startIndex);
    }


    private void refreshSuggestionCount() {
        // Asks for more suggestions by passing the current count as a string; SuggestTask then
        // requests count plus SUGGESTION_LIMIT, so 15 rows shown asks for 30.
        if (wordIndex != null && lastInput != null) {
            String word = lastInput;
            String index = ""+suggestions.size();
            startSuggestTask(word, index);
        }
    }

    @SuppressLint("NewApi")
    private void startLoadWordsTask(String word) {
        LoadWordsTask loadWordsTask = new LoadWordsTask();
        if (Build.VERSION.SDK_INT > 10) {
            loadWordsTask.executeOnExecutor(
                    AsyncTask.SERIAL_EXECUTOR, word);
        } else {
            loadWordsTask.execute(word);
        }
    }


    @SuppressLint("NewApi")
    private void startSuggestTask(String word, String x) {
        SuggestTask suggestTask = new SuggestTask();
        if (Build.VERSION.SDK_INT > 10) {
            suggestTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, word, x);
        } else {
            suggestTask.execute(word, x);
        }
    }

    // When too few matches, retries with the case of letters toggled, starting from the end
    private List<SearchItem> findWithCaseVariants(List<WordBase> words, int limit, String word) {
        // Exact-case prefix matches come first. Every variant has the same length as the word and
        // differs from it in case, so no dictionary word can start with two of them, and the
        // variant passes add no duplicates.
        List<SearchItem> items = collectEnglishMatches(words, limit, word);
        // Returns early when the first pass already reached limit or the list, word or limit is
        // unusable.
        if (words == null || TextUtils.isEmpty(word) || limit <= 0 || items.size() >= limit) {
            return items;
        }
        int length = word.length();
        try {
            // For "ab" with too few matches, index 1 tries "aB"; index 0 tries "Ab" and then, in
            // the inner loop, "AB". Each pass asks only for limit minus the items found so far, so
            // the total never exceeds limit.
            for (int index = length - 1; index >= 0; --index) {
                // A fresh copy for each outer index, so flips from an earlier outer step do not
                // carry over; only the inner loop's flips accumulate.
                char[] chars = word.toCharArray();
                // Only ASCII letters are flipped; for any other character this position is
                // skipped.
                if (chars[index] < 'A' || (chars[index] > 'Z' && chars[index] < 'a') || chars[index] > 'z') {
                    continue;
                }
                chars[index] = Character.isUpperCase(chars[index])
                        ? Character.toLowerCase(chars[index])
                        : Character.toUpperCase(chars[index]);
                String newWord = charsToString(chars);
                items.addAll(collectEnglishMatches(words, limit - items.size(), newWord));
                // The inner loop then also flips every later position, one at a time from the end,
                // on top of the outer flip. For "ab" at index 0 this adds "AB". Non-letters at
                // later positions are skipped, since flipping them would search the same word.
                for (int nextIndex = length - 1; nextIndex > index; --nextIndex) {
                    if (chars[nextIndex] < 'A' || (chars[nextIndex] > 'Z' && chars[nextIndex] < 'a') || chars[nextIndex] > 'z') {
                        continue;
                    }
                    chars[nextIndex] = Character.isUpperCase(chars[nextIndex])
                            ? Character.toLowerCase(chars[nextIndex])
                            : Character.toUpperCase(chars[nextIndex]);
                    newWord = charsToString(chars);
                    if (limit < items.size()) {
                        Logger2.log(limit + " " + items.size());
                    }
                    items.addAll(collectEnglishMatches(words, limit - items.size(), newWord));
                }
            }
        } catch (Exception throwable) {
            // Any exception ends the variant search but keeps the matches found so far; it is
            // reported with a tag made from the file name and line of a new stack trace.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String tag = stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber();
            String message = throwable.toString();
            ErrorReporter.reportError(tag, message, "error_report_activity", "error_report_activity_key");
            Logger2.log(message);
        }
        return items;
    }


    /**
     * Scans words in list order and keeps up to limit entries whose word starts with word,
     * comparing case exactly, as rows with a meaning. A null list or a limit of zero or less gives
     * an empty list; an empty word matches every entry, so the first limit entries come back.
     */
    private List<SearchItem> collectEnglishMatches(List<WordBase> words, int limit, String word) {
        List<SearchItem> items = new ArrayList<SearchItem>();
        if (words == null || limit <= 0) {
            if (words == null) {
                Logger2.trace();
            }
            if (limit < 0) {
                Logger2.trace();
            }
            return items;
        }
        int count = 0;
        int size = words.size();
        try {
            for (int i = 0; i < size; i++) {
                if (words.get(i).word.startsWith(word)) {
                    items.add(new SearchItem(SearchItem.TYPE_WITH_MEANING,
                            words.get(i).word, words.get(i).detail));
                    count++;
                    // Stops as soon as limit matches are found, so earlier list entries win over
                    // later ones.
                    if (count >= limit) {
                        break;
                    }
                }
            }
        } catch (Exception throwable) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String tag = stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber();
            String message = throwable.toString();
            ErrorReporter.reportError(tag, message, "error_report_activity", "error_report_activity_key");
            Logger2.log(message);
        }
        return items;
    }

    /**
     * Same prefix scan, but rows carry only the word with an empty meaning, so tapping one opens
     * Chinese detail; an empty word returns nothing here.
     */
    private List<SearchItem> collectChineseMatches(List<WordBase> words, int limit, String word) {
        List<SearchItem> items = new ArrayList<SearchItem>();
        if (words == null || TextUtils.isEmpty(word) || limit <= 0) {
            return items;
        }
        int count = 0;
        int size = words.size();
        try {
            for (int i = 0; i < size; i++) {
                if (words.get(i).word.startsWith(word)) {
                    items.add(new SearchItem(SearchItem.TYPE_WORD_ONLY, words.get(i).word));
                    count++;
                }
                if (count >= limit) {
                    break;
                }
            }
        } catch (Exception throwable) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String tag = stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber();
            String message = throwable.toString();
            ErrorReporter.reportError(tag, message, "error_report_activity", "error_report_activity_key");
            Logger2.log(message);
        }
        return items;
    }

    /**
     * Builds by concatenation the same text that new String(chars) would give.
     */
    private String charsToString(char[] chars) {
        String word = "";
        for (char ch : chars) {
            word += ch;
        }
        return word;
    }

    /**
     * Background suggestion load for one input string: refreshes wordIndex when the first
     * character changes, filters it, and on the UI thread shows the result only if the input has
     * not changed meanwhile.
     */
    private class LoadWordsTask extends AsyncTask {
        private String word;

        @Override
        protected Object doInBackground(Object[] params) {
            // Copies the Object[] params into a String[]; a non-String param would make
            // Arrays.copyOf throw ArrayStoreException.
            return loadAndFilter(Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object o) {
            applyResult((List<SearchItem>) o);
        }

        protected List<SearchItem> loadAndFilter(String... param) {
            List<SearchItem> result = null;
            // Null, missing or empty input returns null, which applyResult only logs.
            if (param != null && param.length != 0 && param[0].length() > 0) {
                word = param[0];
                List<String> extra = new LinkedList<String>();
                // Reloads when the index is empty or the first character changed: after "a" loaded
                // entries, "apple" reuses them, while "b" clears the index and reloads.
                if (wordIndex == null || wordIndex.size() == 0
                        || !word.startsWith(lastPrefix)) {
                    if (wordIndex != null) {
                        wordIndex.clear();
                    }
                    // Only the first character is used for the database lookup; finer filtering
                    // happens in memory below.
                    String prefix = word.substring(0, 1);
                    if (isLatinInitial(prefix)) {
                        // A Latin first letter is looked up in both upper and lower case and the
                        // two lists are appended, so wordIndex holds entries for either case;
                        // lastPrefix changes only when a lookup returns a list.
                        List<WordQuery.WordEntry> entries = DictDatabase.getInstance()
                                .findByPinyin(
                                        prefix.toUpperCase(Locale.getDefault()),
                                        66L);
                        if (entries != null) {
                            if (wordIndex == null) {
                                wordIndex = new ArrayList<WordBase>();
                            }
                            wordIndex.addAll(entries);
                            lastPrefix = prefix;
                        }

                        entries = DictDatabase.getInstance().findByPinyin(
                                prefix.toLowerCase(Locale.getDefault()),
                                66L);
                        if (entries != null) {
                            if (wordIndex == null) {
                                wordIndex = new ArrayList<WordBase>();
                            }
                            wordIndex.addAll(entries);
                            lastPrefix = prefix;
                        }

                    } else {
                        // Any other first character is looked up as a Chinese entry list.
                        List<ZhWordQuery.ZhWordEntry> entries = DictDatabase
                                .getInstance()
                                .findEntriesByPinyin(prefix, 2L);
                        if (entries != null) {
                            if (wordIndex == null) {
                                wordIndex = new ArrayList<WordBase>();
                            }
                            wordIndex.addAll(entries);
                            lastPrefix = prefix;
                        }
                    }
                }

                // lastPrefix, not this word, picks the matcher: Latin-indexed entries get
                // case-variant English matching, others get word-only Chinese matching.
                if (isLatinInitial(lastPrefix)) {
                    result = findWithCaseVariants(wordIndex,
                            SUGGESTION_LIMIT, word);
                } else {
                    result = collectChineseMatches(wordIndex,
                            SUGGESTION_LIMIT, word);
                }

            }

            return result;
        }

        protected void applyResult(List<SearchItem> result) {
            // Runs on the UI thread through onPostExecute. Results for text other than lastInput
            // are dropped as stale, and an empty result leaves the previous suggestions and page
            // in place.
            super.onPostExecute(result);
            if (result != null && word != null
                    && word.equals(lastInput)) {
                if (result.size() != 0) {
                    suggestions = result;
                    resultAdapter.notifyDataSetChanged();
                    //OK, ready to show
                    if (isLatinInitial(lastPrefix)) {
                        pageState = PageState.PAGE_INPUT_ENGLISH;
                    } else {
                        pageState = PageState.PAGE_INPUT_CHINESE;
                    }
                    showPage(pageState);
                }

            } else {
                if (result == null) {
                    Logger2.trace();
                }
                if (word == null) {
                    Logger2.trace();
                }
            }

        }
    }

    /**
     * Load-more query: filters the existing wordIndex again for the same word with a larger limit,
     * without reloading it from the database.
     */
    private class SuggestTask extends AsyncTask {
        private String word;
        private Integer limit;
        @Override
        protected Object doInBackground(Object[] params) {
            return queryInBackground(Arrays.copyOf(params, params.length, String[].class));
        }

        @Override
        protected void onPostExecute(Object o) {
            applyResult((List<SearchItem>) o);
        }

        protected List<SearchItem> queryInBackground(String... param) {
            List<SearchItem> result = null;
            if (param != null && param.length != 0 && param[0].length() > 0) {
                word = param[0];
                List<String> extra = new LinkedList<String>();
                // param[1] is the current suggestion count as text; Integer.valueOf throws on
                // anything that is not a number.
                String x = param[1];
                limit = Integer.valueOf(x);
                if (isLatinInitial(word.substring(0, 1))) {

                    // Asks for the shown count plus one batch, so each load-more can add at most
                    // SUGGESTION_LIMIT rows.
                    result = findWithCaseVariants(wordIndex, limit + SUGGESTION_LIMIT, word);

                } else {
                    result = collectChineseMatches(wordIndex, limit + SUGGESTION_LIMIT, word);
                }
            }
            return result;
        }

        protected void applyResult(List<SearchItem> result) {
            // Replaces suggestions only when more rows came back than were shown: 15 shown and 22
            // found replaces the list, 15 found leaves it. Results for stale words are dropped as
            // in LoadWordsTask, and the page state is not changed.
            super.onPostExecute(result);

            if (result != null && word != null
                    && word.equals(lastInput)) {

                if (result.size() > limit) {
                    suggestions = result;
                    resultAdapter.notifyDataSetChanged();
                }

            } else {
                if (result == null) {
                    Logger2.trace();
                }
                if (word == null) {
                    Logger2.trace();
                }
            }

        }
    }

    /**
     * One suggestion row. Type 1 rows carry a meaning and open English detail; type 2 rows carry
     * only the word and open Chinese detail. HistoryAdapter compares stored history types against
     * the same constants.
     */
    private class SearchItem {
        public static final int TYPE_WITH_MEANING = 1;
        public static final int TYPE_WORD_ONLY = 2;
        public int type;
        public String word;
        public String meaning;

        public SearchItem(int type, String word, String meaning) {
            this.type = type;
            this.word = word;
            this.meaning = meaning;
        }

        /**
         * Word-only rows get an empty meaning rather than null, so adapters can set it directly.
         */
        public SearchItem(int type, String word) {
            this.type = type;
            this.word = word;
            this.meaning = "";
        }

    }

    private void queryChineseDetail(String word) {
        // Requests a Chinese entry with message code 30005; the reply arrives in onResult, which
        // matches that code. Empty words send no request.
        if (!TextUtils.isEmpty(word)) {
            AsyncWordChinese.getInstance().fetchWordSentence(30005, word, 10L, this);
        }
    }

    private void queryEnglishDetail(String word) {
        // Requests an English entry with message code 30006, handled by the matching case in
        // onResult. Empty words send no request.
        if (!TextUtils.isEmpty(word)) {
            AsyncWordChinese.getInstance().fetchWordMeaning(30006, word, 90L, this);
        }
    }

    private void loadHistory() {
        // The callback replaces historyItems with the loaded list, shows history or the empty
        // page, and then raises the keyboard.
        AsyncDictDatabase.getInstance().refreshDict(1, getApplicationContext(), new AsyncBase.Callback() {
            @Override
            public void onResult(int messageWhat, Object result) {
                historyItems = (List<SearchHistory.SearchEntry>) result;
                if (historyItems != null && historyItems.size() > 0) {
                    historyAdapter.notifyDataSetChanged();
                    pageState = PageState.PAGE_HISTORY;
                    showPage(pageState);
                } else {
                    pageState = PageState.PAGE_NONE;
                    showPage(pageState);
                }
                showKeyboardDelayed();
            }
        });
    }
    private void searchWord(String textContent) {
        // Latin-initial text goes to English detail and anything else to Chinese detail; empty
        // text does nothing.
        if (!TextUtils.isEmpty(textContent)) {
            if (isLatinInitial(textContent)) {
                queryEnglishDetail(textContent);
            } else {
                queryChineseDetail(textContent);
            }
        }
    }

    @Override
    public void onResult(int messageWhat, Object result) {
        // Handles detail replies by message code. A null entry changes nothing; otherwise the
        // keyboard is hidden, the title set and the matching detail page shown.
        switch (messageWhat) {
            case 30006:
                WordQuery.WordEntry wordEntry = (WordQuery.WordEntry) result;
                if (wordEntry != null) {
                    hideKeyboard();
                    wordTitle.setText(wordEntry.word);
                    pageState = PageState.PAGE_DETAIL_ENGLISH;
                    showPage(pageState);
                    // A negative id makes the detail view show no entry instead of this one.
                    if (wordEntry.id >= 0) {
                        englishDetail.showWord(wordEntry, true);
                    } else {
                        englishDetail.setViewsVaule(null);
                    }
                    ErrorReporter.onEvent(YykSearchActivity.this, "yyk_search_word_detail");
                }
                break;
            case 30005:
                ZhWordQuery.ZhWordEntry wordChineseEntry = (ZhWordQuery.ZhWordEntry) result;
                if (wordChineseEntry != null) {
                    hideKeyboard();
                    wordTitle.setText(wordChineseEntry.word);
                    pageState = PageState.PAGE_DETAIL_CHINESE;
                    showPage(pageState);
                    if (wordChineseEntry.id >= 0) {
                        chineseDetail.setViewsVaule(wordChineseEntry);
                    } else {
                        chineseDetail.setViewsVaule(null);
                    }
                    ErrorReporter.onEvent(YykSearchActivity.this, "yyk_search_word_detail");
                }

                break;
        }
    }
    private void showPage(PageState page) {
        // Sets the visibility of the eight views for each state. Only PAGE_NONE also raises the
        // keyboard; the clear button shows in every state with input, and the detail states swap
        // the input box for the title.
        switch (page) {
            case PAGE_NONE:
                clearButton.setVisibility(View.GONE);
                searchInput.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                wordTitle.setVisibility(View.GONE);
                emptyPrompt.setVisibility(View.VISIBLE);
                englishDetail.setVisibility(View.GONE);
                chineseDetail.setVisibility(View.GONE);
                searchInput.setClickable(true);
                showKeyboardDelayed();
                break;
            case PAGE_HISTORY:
                clearButton.setVisibility(View.GONE);
                searchInput.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
                historyList.setVisibility(View.VISIBLE);
                wordTitle.setVisibility(View.GONE);
                emptyPrompt.setVisibility(View.GONE);
                englishDetail.setVisibility(View.GONE);
                chineseDetail.setVisibility(View.GONE);
                break;
            case PAGE_INPUT_NONE:
                clearButton.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.GONE);
                resultList.setVisibility(View.GONE);
                wordTitle.setVisibility(View.GONE);
                emptyPrompt.setVisibility(View.VISIBLE);
                englishDetail.setVisibility(View.GONE);
                chineseDetail.setVisibility(View.GONE);
                break;
            case PAGE_INPUT_HISTORY:
                clearButton.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
                historyList.setVisibility(View.VISIBLE);
                wordTitle.setVisibility(View.GONE);
                emptyPrompt.setVisibility(View.GONE);
                englishDetail.setVisibility(View.GONE);
                chineseDetail.setVisibility(View.GONE);
                break;
            case PAGE_INPUT_CHINESE:
                clearButton.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
                wordTitle.setVisibility(View.GONE);
                emptyPrompt.setVisibility(View.GONE);
                englishDetail.setVisibility(View.GONE);
                chineseDetail.setVisibility(View.GONE);
                break;
            case PAGE_INPUT_ENGLISH:
                clearButton.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
                wordTitle.setVisibility(View.GONE);
                emptyPrompt.setVisibility(View.GONE);
                englishDetail.setVisibility(View.GONE);
                chineseDetail.setVisibility(View.GONE);
                break;
            case PAGE_DETAIL_CHINESE:
                clearButton.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.GONE);
                resultList.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                wordTitle.setVisibility(View.VISIBLE);
                emptyPrompt.setVisibility(View.GONE);
                englishDetail.setVisibility(View.GONE);
                chineseDetail.setVisibility(View.VISIBLE);
                break;
            case PAGE_DETAIL_ENGLISH:
                clearButton.setVisibility(View.VISIBLE);
                searchInput.setVisibility(View.GONE);
                resultList.setVisibility(View.GONE);
                historyList.setVisibility(View.GONE);
                wordTitle.setVisibility(View.VISIBLE);
                emptyPrompt.setVisibility(View.GONE);
                englishDetail.setVisibility(View.VISIBLE);
                chineseDetail.setVisibility(View.GONE);
                break;
            default:
                Logger2.log(page.toString());
                break;
        }
    }
    private void hideKeyboard() {
        // A NullPointerException from hiding the keyboard is swallowed, so the caller's page
        // change still goes ahead.
        try {
            inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        } catch (NullPointerException e) {
        }
    }

    private void showKeyboardDelayed() {
        // Posts the show request 250 ms later on a Handler bound to the calling thread's looper;
        // SHOW_FORCED asks the keyboard to stay up until hidden explicitly.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
            }

        }, 250L);
    }

    /**
     * Binds suggestions to result rows; each row holds its SearchItem as its tag so a tap can
     * start the right detail lookup.
     */
    private class ResultAdapter extends BaseAdapter implements View.OnClickListener {
        private TextView wordView;
        private TextView meaningView;

        public ResultAdapter() {
        }

        @Override
        public int getCount() {
            return suggestions.size();
        }

        @Override
        public Object getItem(int position) {
            return suggestions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            SearchItem item = suggestions.get(position);
            // A recycled view is reused only if it is a search item row; otherwise a new row is
            // inflated and given this adapter as its click listener.
            if (view == null || view.getId() != R.id.search_item_line) {
                view = getLayoutInflater().inflate(R.layout.yyk_view_item_search_list, null);
                view.setOnClickListener(this);
            }
            wordView = (TextView) view.findViewById(R.id.text_search);
            meaningView = (TextView) view.findViewById(R.id.text_shiyi);
            view.setTag(item);
            if (item.type == SearchItem.TYPE_WITH_MEANING) {
                wordView.setText(item.word);
                meaningView.setText(item.meaning);
            } else if (item.type == SearchItem.TYPE_WORD_ONLY) {
                wordView.setText(item.word);
                meaningView.setText("");
            } else {
                Logger2.trace();
            }
            View leftCutLine = view.findViewById(R.id.iv_cut_line_margin_left);
            View fullCutLine = view.findViewById(R.id.iv_cut_line_full);
            // Every row but the last gets the indented divider; the last row gets the full-width
            // one.
            if (position != getCount() - 1) {
                leftCutLine.setVisibility(View.VISIBLE);
                fullCutLine.setVisibility(View.GONE);
            } else {
                leftCutLine.setVisibility(View.GONE);
                fullCutLine.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public void onClick(View view) {
            SearchItem item = (SearchItem) view.getTag();
            // Rows with a meaning open English detail and word-only rows open Chinese detail.
            if (item.type == SearchItem.TYPE_WITH_MEANING) {
                queryEnglishDetail(item.word);
            } else if (item.type == SearchItem.TYPE_WORD_ONLY) {
                queryChineseDetail(item.word);
            }
            ErrorReporter.onEvent(YykSearchActivity.this.getApplicationContext(), "yyk_search_item_click");
        }

    }

    /**
     * Binds saved history entries to the same row layout as suggestions; a tap repeats the lookup
     * that the entry's stored type implies.
     */
    private class HistoryAdapter extends BaseAdapter implements View.OnClickListener {
        private TextView wordView;
        private TextView meaningView;

        public HistoryAdapter() {
        }

        @Override
        public int getCount() {
            return historyItems.size();
        }

        @Override
        public Object getItem(int position) {
            return historyItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            SearchHistory.SearchEntry historyEntry = historyItems.get(position);
            if (view == null || view.getId() != R.id.search_item_line) {
                view = getLayoutInflater().inflate(R.layout.yyk_view_item_search_list, null);
                view.setOnClickListener(this);
            }
            wordView = (TextView) view.findViewById(R.id.text_search);
            meaningView = (TextView) view.findViewById(R.id.text_shiyi);
            View leftCutLine = view.findViewById(R.id.iv_cut_line_margin_left);
            View fullCutLine = view.findViewById(R.id.iv_cut_line_full);
            if (position != historyItems.size() - 1) {
                leftCutLine.setVisibility(View.VISIBLE);
                fullCutLine.setVisibility(View.GONE);
            } else {
                leftCutLine.setVisibility(View.GONE);
                fullCutLine.setVisibility(View.VISIBLE);
            }
            view.setTag(historyEntry);
            // Stored history types are matched against the SearchItem constants, so only types 1
            // and 2 show text.
            if (historyEntry.type == SearchItem.TYPE_WITH_MEANING) {
                wordView.setText(historyEntry.text);
                meaningView.setText(historyEntry.detail);
            } else if (historyEntry.type == SearchItem.TYPE_WORD_ONLY) {
                wordView.setText(historyEntry.text);
                meaningView.setText("");
            } else {
                Logger2.trace();
            }
            return view;
        }

        @Override
        public void onClick(View view) {
            SearchHistory.SearchEntry item = (SearchHistory.SearchEntry) view.getTag();
            if (item.type == SearchItem.TYPE_WITH_MEANING) {
                queryEnglishDetail(item.text);
            } else if (item.type == SearchItem.TYPE_WORD_ONLY) {
                queryChineseDetail(item.text);
            }
            ErrorReporter.onEvent(YykSearchActivity.this.getApplicationContext(), "yyk_search_history_item_click");
        }
    }

    @Override
    public void onItemClick(String word, String meaning) {
        Intent intent = new Intent(this, BookWordDetailActivity.class);
        intent.putExtra("word", word);
        startActivity(intent);
        SearchHistory.addSearchHistory(this, word, meaning, SearchItem.TYPE_WITH_MEANING);
    }

    /**
     * Forwards each download broadcast's resource name, action and step to the English detail
     * view.
     */
    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String res_name = intent.getStringExtra("param_download_resname");
            String action = intent.getAction();
            // Broadcasts without a step extra report step 0.
            int step = intent.getIntExtra("param_download_step", 0);
            englishDetail.onDownloadEvent(res_name, action, step);
        }
    }

    private void registerDownloadReceiver() {
        // Listens only on LocalBroadcastManager for the five download actions: waiting, start,
        // step, paused and finished.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kk.union.action.broadcast_download_waiting");
        intentFilter.addAction("com.kk.union.action.broadcast_download_start");
        intentFilter.addAction("com.kk.union.action.broadcast_download_step");
        intentFilter.addAction("com.kk.union.action.broadcast_download_paused");
        intentFilter.addAction("com.kk.union.action.broadcast_download_finished");
        downloadReceiver = new DownloadReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, intentFilter);
    }

    private void unregisterDownloadReceiver() {
        // Skips unregistering when registration never ran.
        if (null != downloadReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        }
    }

}
