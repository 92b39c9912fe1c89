/*
 * Runs an article search screen with a text box, a condition bar and dialog, a saved
 * search-history list, and a paged result list filled through the Volley queue. Every search path
 * ends in queryArticle: the search button, the keyboard search action, a history tap, a condition
 * change and load-more. queryArticle records the text in history, saves the conditions and sends a
 * request whose reply is merged into the shared articles list. The fields page, articles and
 * searchParams are shared state. Editing the text or changing a condition resets page to 1 and
 * empties articles, so the next reply starts a fresh list, while load-more advances page so the
 * reply is appended. The screen switches between history, the empty or failed message, the loading
 * indicator and the results only by changing view visibility.
 */
package com.kk.union.kkyuwen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.log.ErrorReporter;
import com.kk.union.kkyuwen.storage.SearchHistory;
import com.kk.union.kkyuwen.support.ArticleSearchPref;
import com.kk.union.kkyuwen.view.ArticleConditionDialog;
import com.kk.union.kkyuwen.view.ArticleConditionView;
import com.kk.union.kkyuwen.view.HighLightTextView;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.ArticleRecommendRequest;
import com.kk.union.net.request.ArticleRecommendRequest.ArticleRecommendResp;
import com.kk.union.net.request.ArticleRecommendRequest.ArticleRecommendResp.ArticleRecommend;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CommonAlertDialog;
import com.kk.union.view.MultiListView;

import java.util.ArrayList;

/**
 * 文章搜索页面
 */

public class ArticleSearchActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ArticleConditionDialog.OnConditionListener,
        ArticleConditionView.ConditionClickListener {

    private static final String TAG = "ArticleSearchActivity";

    /**
     * Page numbers start at 1. Later resets write the literal 1 directly, so changing this
     * constant alone does not change where a new search starts.
     */
    private static final int FIRST_PAGE = 1;

    private Context context;
    private EditText searchInput;
    private ImageView backButton;
    private TextView searchButton;
    private ArticleConditionView conditionView;
    private ArticleConditionDialog conditionDialog;
    private MultiListView resultList;
    private ListView historyList;
    private ImageView clearHistoryButton;
    private ImageView clearInputButton;
    private TextView failedText;
    private FrameLayout historyEmpty;
    private View loadingView;
    private View loadFailedView;
    private LinearLayout historyContainer;
    private SearchTextWatcher textWatcher;

    /**
     * Read by HistoryAdapter. It is replaced only when refreshHistory finds records, so after
     * clearing it keeps its old contents while the history container is hidden.
     */
    private ArrayList<SearchHistory.SearchRecord> historyItems;
    private HistoryAdapter historyAdapter;

    /**
     * The page number passed to the next request. It is reset to 1 by text edits, condition
     * changes and history taps, and incremented by load-more.
     */
    private int page;
    /**
     * Null until the first reply. When empty, the reply's own list is adopted by reference; later
     * non-empty replies are appended to it.
     */
    private ArrayList<ArticleRecommend> articles;
    private ArticleResultAdapter resultAdapter;

    private ArticleSearchPref conditionManager;
    private ArticleSearchPref.SearchCondition searchParams;

    /**
     * Attached to every request from this screen so onDestroy can cancel all of them with one
     * call.
     */
    private Object requestTag = new Object();

    /**
     * The order matters: views must exist before initQueryState binds the condition bar. The
     * history adapter must be created before refreshHistory, which calls notifyDataSetChanged on
     * it when records exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = ArticleSearchActivity.this;
        setContentView(R.layout.activity_article_search);
        initViews();
        initQueryState();
        setupHistoryAdapter();
        setupResultAdapter();
        refreshHistory();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        searchInput = (EditText) findViewById(R.id.edit_search_input);
        backButton = (ImageView) findViewById(R.id.button_back);
        searchButton = (TextView) findViewById(R.id.button_do_search);
        conditionView = (ArticleConditionView) findViewById(R.id.article_search_condition);
        resultList = (MultiListView) findViewById(R.id.article_search_list);
        historyList = (ListView) findViewById(R.id.article_search_history);
        clearHistoryButton = (ImageView) findViewById(R.id.article_text_history_clear_all);
        failedText = (TextView) findViewById(R.id.failed_txt);
        historyEmpty = (FrameLayout) findViewById(R.id.article_history_empty);
        historyContainer = (LinearLayout) findViewById(R.id.article_history_container);
        clearInputButton = (ImageView) findViewById(R.id.button_clear_input);
        conditionDialog = (ArticleConditionDialog) findViewById(R.id.article_search_condition_dialog);
        loadingView = findViewById(R.id.article_search_loading);
        loadFailedView = findViewById(R.id.article_load_failed);

        resultList.setDivider(null);
        historyList.setDivider(null);

        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        clearHistoryButton.setOnClickListener(this);
        resultList.setOnItemClickListener(this);
        // The header enables pull-to-refresh and the footer enables load-more; refreshListener
        // handles both, and its onLoadMore drives paging.
        resultList.setOnRefreshListener(refreshListener);
        resultList.setHeaderAble(true);
        resultList.setFooterAble(true);
        clearInputButton.setOnClickListener(this);

        // Starts hidden; SearchTextWatcher shows it once the box has text.
        clearInputButton.setVisibility(View.GONE);

        conditionView.setClickListener(this);
        conditionDialog.setOnConditionListener(this);
        historyList.setOnItemClickListener(itemClickListener);

        textWatcher = new SearchTextWatcher();
        searchInput.addTextChangedListener(textWatcher);
        searchInput.setOnEditorActionListener(editorActionListener);

        hideLoadingState();

        loadFailedView.setVisibility(View.GONE);
    }

    /**
     * 初始化搜索的一些条件
     */
    private void initQueryState() {
        // Fetches the condition store once; later calls reuse the same reference.
        if (conditionManager == null) {
            conditionManager = ArticleSearchPref.getInstance(context);
        }
        // Loads the last saved conditions, but the type is then forced to 1 on every launch,
        // whatever was saved.
        searchParams = conditionManager.getSearchCondition();
        //默认类型设为1
        searchParams.setType(1);
        conditionView.bindSearchParam(1, searchParams);
        page = ArticleSearchActivity.FIRST_PAGE;
    }

    /**
     * 刷新历史
     */
    private void refreshHistory() {
        // failedText is shared with the no-result message, so it is reset here to make the empty
        // panel show the history-empty text again.
        failedText.setText(R.string.yuwen_article_history_empty);
        ArrayList<SearchHistory.SearchRecord> records = SearchHistory.getAll(context);
        if (records == null || records.size() == 0) {
            historyContainer.setVisibility(View.GONE);
            historyEmpty.setVisibility(View.VISIBLE);
        } else {
            historyContainer.setVisibility(View.VISIBLE);
            historyEmpty.setVisibility(View.GONE);
            historyItems = records;
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置历史纪录adapter
     */
    private void setupHistoryAdapter() {
        if (historyAdapter == null) {
            historyAdapter = new HistoryAdapter();
        }
        historyList.setAdapter(historyAdapter);
    }

    /**
     * 设置结果adapter
     */
    private void setupResultAdapter() {
        if (resultAdapter == null) {
            resultAdapter = new ArticleResultAdapter();
        }
        resultList.setAdapter(resultAdapter);
    }

    /**
     * 查询文章
     */
    private void queryArticle(int page) {
        // The text is not checked here; each caller decides whether empty input may be searched.
        String text = searchInput.getText().toString();
        Log.d(TAG, "doQueryArticle: " + "text : " + text);
        saveSearchHistory(text);
        hideSoftKeyboard();
        // Conditions are persisted before the request is sent, so they survive even if the request
        // fails.
        conditionManager.saveCondition(searchParams);
        ArticleRecommendRequest articleRecommendRequest = new ArticleRecommendRequest(searchParams, text, page, new Response.Listener<ArticleRecommendResp>() {
            @Override
            public void onResponse(ArticleRecommendResp recommendResp) {
                loadFailedView.setVisibility(View.GONE);
                // Merge rule, for example: page 1 returns 20 items and that list becomes articles;
                // page 2 returns 20 and the total is 40; page 3 returns none and it stays 40. A
                // null reply on an empty list leaves articles null.
                if (articles == null || articles.size() == 0) {
                    articles = recommendResp.data;
                } else {
                    if (recommendResp.data != null && recommendResp.data.size() > 0) {
                        articles.addAll(recommendResp.data);
                    }
                }
                // Any articles at all show the results and hide both history panels. Otherwise the
                // empty panel is reused with the no-result text, and the condition bar stays on
                // top so the user can change filters.
                if (articles != null && articles.size() > 0) {
                    resultAdapter.notifyDataSetChanged();
                    resultList.setVisibility(View.VISIBLE);
                    conditionView.setVisibility(View.VISIBLE);
                    historyEmpty.setVisibility(View.GONE);
                    historyContainer.setVisibility(View.GONE);
                } else {
                    failedText.setText(R.string.result_empty);
                    historyContainer.setVisibility(View.GONE);
                    historyEmpty.setVisibility(View.VISIBLE);
                    conditionView.setVisibility(View.VISIBLE);
                    conditionView.bringToFront();
                }
                ErrorReporter.reportEvent(context, "article_search_result_resume");
                //按类型分别统计
                if (searchParams.getType() == 1) {
                    ErrorReporter.reportEvent(context, "article_search_demo_resume");
                } else {
                    ErrorReporter.reportEvent(context, "article_search_res_resume");
                }
                // Both completion calls run whichever gesture started the request, so neither the
                // header nor the footer spinner is left running.
                resultList.onRefreshComplete();
                resultList.onLoadComplete();
                hideLoadingState();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the existing articles are kept and the failed panel is shown; page is
                // not rolled back.
                resultList.onRefreshComplete();
                resultList.onLoadComplete();
                hideLoadingState();
                loadFailedView.setVisibility(View.VISIBLE);
            }
        });
        articleRecommendRequest.setTag(requestTag);
        // Caching is off, so every page is fetched fresh from the network.
        articleRecommendRequest.setShouldCache(false);
        VolleyQueues.getExistingQueue().add(articleRecommendRequest);

    }

    /**
     * 存储搜索纪录
     */
    private void saveSearchHistory(String search) {
        SearchHistory.add(context, search);
    }

    /**
     * 清除搜索历史纪录
     */
    private void clearHistory() {
        SearchHistory.clear(context);
        refreshHistory();
    }

    /**
     * 搜索输入框文字改变监听
     */
    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any change to the text triggers this reset, including setText from a history tap or
            // the clear button. Old results are then neither shown against the new text nor
            // appended to.
            String text = editable.toString();
            page = 1;
            if (articles != null && articles.size() > 0) {
                articles.clear();
                resultAdapter.notifyDataSetChanged();
            }
            // The clear button is visible only while the box holds at least one character.
            if (text != null && text.length() > 0) {
                clearInputButton.setVisibility(View.VISIBLE);
            } else {
                clearInputButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces the keyboard open on every resume, including a return from the article page.
        showSoftKeyboard();
        ErrorReporter.reportEvent(context, "article_search_resume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops Volley from delivering pending replies to the views of a
        // destroyed activity.
        RequestQueue queue = VolleyQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(searchButton)) {
            String text = searchInput.getText().toString();
            // Empty input only shows a hint toast. Otherwise the current page is used, which is 1
            // unless load-more has advanced it since the last reset.
            if (!TextUtils.isEmpty(text)) {
                showLoadingState();
                queryArticle(page);
            } else {
                UiUtil.showCenteredToast(context, R.string.yuwen_search_hint_text);
            }
        } else if (v.equals(clearHistoryButton)) {
            // History is cleared only when the dialog's OK button is pressed.
            CommonAlertDialog clearHistoryDialog = new CommonAlertDialog(ArticleSearchActivity.this);
            clearHistoryDialog.setTitleRes(R.string.poem_clear_history_confirm);
            clearHistoryDialog.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearHistory();
                }
            });
            clearHistoryDialog.show();
        } else if (v.equals(clearInputButton)) {
            // Setting empty text fires SearchTextWatcher, which resets page, clears the results
            // and hides this button.
            searchInput.setText("");
        }
    }

    @Override
    public void onConditionClick(int tabIndex) {
        conditionDialog.setSelectedTab(tabIndex);
        conditionDialog.toggle();
    }

    @Override
    public void onConditionChanged(int index, String value) {
        // Index 1 is grade, 2 is type, 3 is category and 4 is arrange. Any other index changes
        // nothing, but the search below still runs.
        switch (index) {
            case 1:
                searchParams.setGrade(ArticleSearchPref.gradeOf(context, value));
                break;
            case 2:
                // For example, going from type 1 to type 2 resets the category to the "all"
                // string, while choosing the same type again keeps the current category.
                int oldType = searchParams.getType();
                int type = ArticleSearchPref.gradeOf(context, value);
                if (oldType != type) {//来源变化了，分类从头查起
                    searchParams.setCategory(context.getResources().getString(R.string.yuwen_article_category_all));
                }
                searchParams.setType(type);
                break;
            case 3:
                searchParams.setCategory(value);
                break;
            case 4:
                // Integer.valueOf throws NumberFormatException unless value is a decimal integer.
                int arrange = Integer.valueOf(value);
                searchParams.setArrange(arrange);
                break;
        }
        // Every change resets to page 1, rebinds the bar, closes the dialog, empties the results
        // and scrolls to the top before sending a fresh query.
        page = 1;
        conditionView.bindSearchParam(index, searchParams);
        conditionDialog.toggle();
        if (articles != null && articles.size() > 0) {
            articles.clear();
            resultAdapter.notifyDataSetChanged();
        }
        resultList.setSelection(0);
        showLoadingState();
        queryArticle(page);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        //要减去刷新的头部
        if (articles != null && i >= 1 && (i - 1) < articles.size()) {
            ArticleRecommend a = articles.get(i - 1);
            Intent intent = new Intent(context, ArticleInfoActivity.class);
            // Passes the article id, title and type under these keys; the receiving activity must
            // read the same keys.
            intent.putExtra("article_id", a.id);
            intent.putExtra("title", a.title);
            intent.putExtra("type", a.type);
            context.startActivity(intent);
        }
    }

    /**
     * Caches the row's subviews in the row tag so a reused row skips findViewById.
     */
    private class ArticleViewHolder {
        HighLightTextView title;
        TextView grade;
        TextView catalog;
        TextView wordCount;
        HighLightTextView summary;
    }

    private class ArticleResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return articles != null && articles.size() > 0 ? articles.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // There is no bounds check here; ListView only asks for positions below getCount.
            return articles != null && articles.size() > 0 ? articles.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A fresh holder is allocated on each call, but for a reused row it is replaced by the
            // one stored in the row's tag.
            ArticleViewHolder holder = new ArticleViewHolder();
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.article_search_list_item, null);
                holder.title = (HighLightTextView) view.findViewById(R.id.article_list_item_title);
                holder.grade = (TextView) view.findViewById(R.id.article_list_item_grade);
                holder.catalog = (TextView) view.findViewById(R.id.article_list_item_catalog);
                holder.wordCount = (TextView) view.findViewById(R.id.article_list_item_word_count);
                holder.summary = (HighLightTextView) view.findViewById(R.id.article_list_item_summary);
                view.setTag(holder);
            } else {
                holder = (ArticleViewHolder) view.getTag();
            }
            ArticleRecommend article = (ArticleRecommend) getItem(i);
            // Title and summary highlight whatever is currently typed in the search box.
            String target = searchInput.getText().toString();
            holder.title.highlight(article.title, target);
            holder.grade.setText(article.gradeName);
            holder.catalog.setText(article.category);
            // The format string receives the word count as text, so it must contain a string
            // placeholder.
            String wordCountStr = String.format(getResources().getString(R.string.yuwen_article_item_word_count),
                    String.valueOf(article.wordCount));
            holder.wordCount.setText(wordCountStr);
            holder.summary.highlight(article.summary, target);
            return view;
        }
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the keyboard's search action is handled. It queries with the current page and
            // returns true to consume the action; any other action returns false so the editor's
            // default handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                queryArticle(page);
                return true;
            }
            return false;
        }
    };

    /**
     * Hides the keyboard on touch and returns false, so the touched view still gets the event.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            hideSoftKeyboard();
            return false;
        }
    };


    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The history text comes from the row tag set in HistoryAdapter.getView. The setText
            // call then fires SearchTextWatcher, which clears the old results.
            String historyText = (String) view.getTag();
            searchInput.setText(historyText);
            page = 1;
            showLoadingState();
            queryArticle(page);
            hideSoftKeyboard();
        }
    };


    private class HistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyItems != null && historyItems.size() > 0 ? historyItems.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns null for an index past the end; a negative index is not guarded.
            return historyItems != null && i < historyItems.size() ? historyItems.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // No holder is used, so the text view is looked up again each time a row is reused.
            TextView historyText;
            if (view == null) {
                view = LayoutInflater.from(context)
                        .inflate(R.layout.article_history_item, null);
                historyText = (TextView) view.findViewById(R.id.article_history_item_tv);
            } else {
                historyText = (TextView) view
                        .findViewById(R.id.article_history_item_tv);
            }
            SearchHistory.SearchRecord item = (SearchHistory.SearchRecord) getItem(i);
            historyText.setText(item.text);
            // The text is stored on the row so itemClickListener can read it without going through
            // the adapter.
            view.setTag(item.text);
            return view;
        }
    }

    private MultiListView.OnRefreshListener refreshListener = new MultiListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            resultList.onRefreshComplete();
        }

        @Override
        public void onLoadMore() {
            // Advances to the next page; because articles is non-empty, the reply is appended. If
            // the request fails, page stays advanced.
            page++;
            queryArticle(page);
        }
    };

    private void hideSoftKeyboard() {
        // The window mode sets the keyboard state for later focus changes, and the
        // InputMethodManager call hides it immediately.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    private void showSoftKeyboard() {
        // ALWAYS_VISIBLE together with SHOW_FORCED opens the keyboard even without a touch on the
        // input box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
    }

    /**
     * The results become INVISIBLE rather than GONE, so they keep their layout space. The
     * condition bar is raised above the loading view so filters stay reachable during a search.
     */
    private void showLoadingState() {
        conditionView.setVisibility(View.VISIBLE);
        conditionView.bringToFront();
        loadingView.setVisibility(View.VISIBLE);
        historyEmpty.setVisibility(View.GONE);
        historyContainer.setVisibility(View.GONE);
        resultList.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the spinner is hidden; each caller sets the other panels itself.
     */
    private void hideLoadingState() {
        loadingView.setVisibility(View.GONE);
    }
}
