/*
 * Runs a poem search screen in which a text field drives a ViewFlipper that shows either stored
 * search history or a four-tab pager of result fragments. Typing keeps the trimmed keyword field
 * current through textWatcher. The search button and the keyboard search action both require at
 * least two characters, hide the keyboard, and then push the keyword into every tab's fragment and
 * refresh each one. History is read from SearchHistory in a background AsyncTask and handed to the
 * list adapter on the UI thread. Every result fragment gets fragmentLock as its request tag, so
 * onDestroy can cancel all of their pending Volley requests in one call.
 */
package com.kk.union.kkpoem.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.kk.opensource.view.ViewPagerIndicator;
import com.kk.union.R;
import com.kk.union.activity.BaseFragmentActivity;
import com.kk.union.kkpoem.catalog.PoemDatabase;
import com.kk.union.kkpoem.catalog.SearchHistory;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.AppSettings;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CommonAlertDialog;

import java.util.LinkedList;
import java.util.List;

public class PoemSearchActivity extends BaseFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * These are logical states for switchState, not ViewFlipper child indices; switchState maps
     * result to child 2, empty result to child 1 and history to child 0.
     */
    private static final int STATE_SEARCH_RESULT = 1;
    private static final int STATE_EMPTY_RESULT = 2;
    private static final int STATE_HISTORY = 3;
    private ViewFlipper viewFlipper;
    private ViewPagerIndicator resultIndicator;
    private String initialInput;
    private EditText searchInput;
    private TextView searchButton;
    private ImageView clearButton;
    private ListView historyList;
    private HistoryAdapter historyAdapter;
    private TextView historyEmptyView;
    private ViewPager resultPager;
    private ResultPagerAdapter resultAdapter;
    /**
     * Holds the trimmed copy of the input text, kept current by textWatcher. It starts as an empty
     * string, so the first equals check in afterTextChanged never meets null.
     */
    private String keyword = "";
    /**
     * Backs the history rows that onItemClick looks up by position. LoadHistoryTask may replace
     * this reference with a new list instead of filling the existing one.
     */
    private List<PoemItem> historyItems = new LinkedList<PoemItem>();

    private static final String HIGHLIGHT_TEMPLATE = "<font color=\"#DD3344\">%s</font>";
    /**
     * Holds the tab labels for the result pager. Its length is the page count, so the four entries
     * line up with the four positions that ResultPagerAdapter.getItem maps to search modes.
     */
    private String[] tabTitles = new String[]{
            "全部", "标题", "作者", "原文"
    };

    /**
     * Every result fragment receives this object as its request tag, and onDestroy cancels all
     * requests carrying it at once.
     */
    private Object fragmentLock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poem_activity_search);
        // Holds an optional prefill from the launching Intent; it is null when the extra is
        // absent.
        initialInput = getIntent().getStringExtra("input_search");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        // Starts loading history right away, so the list can be filled before the user types.
        loadHistory();
    }

    private void initViews() {
        View buttonBack = findViewById(R.id.button_back);
        buttonBack.setOnClickListener(this);

        searchInput = (EditText) findViewById(R.id.edit_search_input);
        searchInput.setOnEditorActionListener(editorActionListener);
        searchInput.addTextChangedListener(textWatcher);

        searchInput.setHint(R.string.poem_search_hint_text);
        clearButton = (ImageView) findViewById(R.id.button_clear_input);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(this);

        // Focusing an empty field reloads history, so returning to a cleared field shows current
        // entries.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && TextUtils.isEmpty(searchInput.getText())) {
                    loadHistory();
                }
            }
        });
        // Setting the text fires textWatcher, which stores the trimmed value into keyword and
        // shows the clear button. No search runs until the user asks for one.
        if (!TextUtils.isEmpty(initialInput)) {
            searchInput.setText(initialInput);
        }

        searchButton = (TextView) findViewById(R.id.button_do_search);
        searchButton.setOnClickListener(this);
        viewFlipper = (ViewFlipper) findViewById(R.id.poem_search_viewflipper);
        viewFlipper.setDisplayedChild(0);

        resultIndicator = (ViewPagerIndicator) findViewById(R.id.poem_search_result_indicator);
        resultIndicator.setIndicatorColorResource(R.color.union_main_green);
        resultIndicator.setTextColorResources(R.color.text_gray_333333, R.color.union_main_green);
        resultIndicator.setTextSize(15);

        resultPager = (ViewPager) findViewById(R.id.poem_search_result_viewpager);
        // A limit of 4 keeps all four result pages attached instead of destroying them when they
        // are off screen.
        resultPager.setOffscreenPageLimit(4);
        resultAdapter = new ResultPagerAdapter(getSupportFragmentManager());
        resultPager.setAdapter(resultAdapter);
        resultIndicator.setViewPager(resultPager);
        resultIndicator.setOnPageChangeListener(new PageChangeListener());

        historyList = (ListView) findViewById(R.id.poem_search_history_list);
        historyList.setOnItemClickListener(this);
        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
        historyEmptyView = (TextView) findViewById(R.id.history_empty_view);
        // With an empty view set, the ListView shows historyEmptyView whenever the adapter count
        // is zero.
        historyList.setEmptyView(historyEmptyView);
        ImageView clearHistoryBtn = (ImageView) findViewById(R.id.poem_search_clear_history_btn);
        clearHistoryBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.logEvent(this, "poem_search_resume");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.button_do_search:
                ErrorReporter.logEvent(PoemSearchActivity.this, "poem_search_click");
                // The same rule applies to the IME search action: a trimmed keyword shorter than
                // two characters only shows a toast. For example, " a " trims to "a" (length 1)
                // and is rejected, while "李白" (length 2) starts a search.
                String inputStr1 = keyword.trim();
                if (TextUtils.isEmpty(inputStr1) || inputStr1.length() < 2) {
                    UiUtil.showCenteredToast(this, R.string.poem_search_input_too_short);
                } else {
                    // Passing false hides the soft keyboard from the input's window before results
                    // are shown.
                    setPoemFlag(false);
                    searchKeyword(keyword.trim());
                }

                break;
            case R.id.button_clear_input:
                // setText("") also runs textWatcher. The explicit hide and the STATE_HISTORY
                // switch below cover the case where keyword was already empty, such as
                // whitespace-only text, when the watcher changes nothing.
                searchInput.setText("");
                clearButton.setVisibility(View.GONE);
                loadHistory();
                switchState(STATE_HISTORY);
                break;
            case R.id.poem_search_clear_history_btn:
                ErrorReporter.logEvent(PoemSearchActivity.this, "poem_search_history_clear_click");
                confirmClearHistory();
                break;
        }
    }

    /**
     * Maps a logical state to a ViewFlipper child. An unknown value leaves the displayed child
     * unchanged and only logs a stack trace.
     */
    private void switchState(int state) {
        switch (state) {
            case STATE_EMPTY_RESULT:
                viewFlipper.setDisplayedChild(1);
                break;
            case STATE_SEARCH_RESULT:
                viewFlipper.setDisplayedChild(2);
                break;
            case STATE_HISTORY:
                viewFlipper.setDisplayedChild(0);
                break;
            default:
                Logger2.logStackTrace();
        }

    }

    /**
     * Always returns true, and onEditorAction passes that back so the IME action counts as
     * consumed.
     */
    private boolean searchKeyword(String k) {
        performSearch(k);
        return true;
    }

    private void performSearch(String keyword) {
        // Shows the results child and jumps to the first tab (All) before the fragments reload.
        switchState(STATE_SEARCH_RESULT);
        resultPager.setCurrentItem(0, true);
        searchAllPages(keyword);
    }

    private void searchAllPages(String keyword) {
        // The search goes ahead if either the network is up or the local poem database file
        // exists. It shows a toast and stops only when both are missing.
        if (!NetworkUtils.isConnected(getApplicationContext()) && !PoemDatabase.getInstance().isDatabaseFilePresent()) {
            UiUtil.showCenteredToast(this, R.string.network_not_connect);
        } else {
            // Each fragment is told whether to query remotely. false is passed only when offline,
            // which at this point means the database file is present.
            boolean useRemote = NetworkUtils.isConnected(getApplicationContext());
            FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) resultPager.getAdapter();
            final int N = pagerAdapter.getCount();
            PoemSearchResultFragment fragment;
            for (int i = 0; i < N; i++) {
                // instantiateItem returns the fragment the FragmentPagerAdapter already holds for
                // that position, or creates one through getItem. That way every tab receives the
                // new keyword even if it was never shown.
                fragment = (PoemSearchResultFragment) pagerAdapter.instantiateItem(resultPager, i);
                if (fragment != null) {
                    fragment.setUseRemote(useRemote);
                    fragment.setKeyword(keyword);
                    fragment.refresh();
                }
            }
        }
    }

    private void loadHistory() {
        LoadHistoryTask task = new LoadHistoryTask();
        // From API 11 up, execute() runs tasks serially on one thread, so the task is sent to the
        // thread pool instead. executeOnExecutor does not exist below API 11, so older releases
        // use execute().
        if (Build.VERSION.SDK_INT > 10) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Acts only when the trimmed text differs from keyword, so adding or removing
            // surrounding spaces changes nothing. Emptying the field hides the clear button and
            // returns to the history child.
            if (!keyword.equals(s.toString().trim())) {
                keyword = s.toString().trim();
                if (keyword.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    switchState(STATE_HISTORY);
                }
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Other IME actions return false, so their default handling continues.
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                ErrorReporter.logEvent(PoemSearchActivity.this, "poem_search_click");
                String inputStr = keyword.trim();
                if (TextUtils.isEmpty(inputStr) || inputStr.length() < 2) {
                    // Input that is too short still returns true, which consumes the search action
                    // after the toast.
                    UiUtil.showCenteredToast(getApplicationContext(), R.string.poem_search_input_too_short);
                    handled = true;
                } else {
                    setPoemFlag(false);
                    handled = searchKeyword(keyword.trim());
                }
            }
            return handled;
        }
    };

    /**
     * List adapter for history rows. It keeps its own item list, filled by setItems, separate from
     * the activity's historyItems.
     */
    private class HistoryAdapter extends BaseAdapter {
        private List<PoemItem> items = new LinkedList<PoemItem>();

        public HistoryAdapter() {

        }

        public void setItems(List<PoemItem> items) {
            // Clears and then copies, so the adapter never holds the caller's list itself. A null
            // argument leaves it empty.
            this.items.clear();

            if (items != null) {
                this.items.addAll(items);
            }
        }

        public void clearItems() {
            items.clear();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        /**
         * Throws IndexOutOfBoundsException for any position outside 0..getCount()-1.
         */
        public PoemItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row reuses the ViewHolder stored in its tag, which avoids repeating the
            // findViewById calls.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.poem_item_search_history, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.item_poem_name);
                viewHolder.cutLine = convertView.findViewById(R.id.cut_line_id);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            PoemItem item = getItemAt(position);
            viewHolder.titleView.setText(item.title);
            // The divider of the last row spans the full width; the others are indented.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) viewHolder.cutLine.getLayoutParams();
            // The margin is set on every bind because a recycled view may previously have been the
            // last row, or a middle one.
            if (position == getCount() - 1) {
                p.setMargins(0, 0, 0, 0);
            } else {
                p.setMargins(getResources().getDimensionPixelSize(R.dimen.dict_list_margin), 0, 0, 0);
            }
            viewHolder.cutLine.setLayoutParams(p);
            return convertView;
        }

        private class ViewHolder {
            public TextView titleView;
            public View cutLine;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks on the history list are handled. The row is looked up in historyItems by
        // position, and its poem id opens PoemDetailActivity under the "_id" extra.
        if (parent.equals(historyList)) {
            PoemItem item = historyItems.get(position);
            // The entry is written back to SearchHistory only when AppSettings.isNotifyEnabled
            // returns true.
            if (AppSettings.isNotifyEnabled(this)) {
                SearchHistory.addSearchHistory(this, item.id, item.title, "");
            }
            Intent i = new Intent(this, PoemDetailActivity.class);
            i.putExtra("_id", item.id);
            startActivity(i);
            ErrorReporter.logEvent(this, "poem_search_history_item_click");
        }

    }

    /**
     * Builds PoemItems off the main thread from the stored SearchRecords, using each record's
     * searchString as the row title. onPostExecute then applies them on the UI thread.
     */
    private class LoadHistoryTask extends AsyncTask<Void, Void, List<PoemItem>> {
        @Override
        protected List<PoemItem> doInBackground(Void... params) {
            // Stays null when the stored history is null or empty; onPostExecute treats that the
            // same as an empty list.
            List<PoemItem> result = null;
            List<SearchHistory.SearchRecord> historys = SearchHistory.getSearchHistory(PoemSearchActivity.this);
            if (historys != null && historys.size() > 0) {
                result = new LinkedList<PoemItem>();
                PoemItem item;
                for (SearchHistory.SearchRecord his : historys) {
                    item = new PoemItem();
                    item.id = his.poemId;
                    item.title = his.searchString;
                    item.subtitle = "";
                    item.description = "";
                    item.type = 0;
                    result.add(item);
                }
            }


            return result;
        }

        @Override
        protected void onPostExecute(List<PoemItem> result) {
            super.onPostExecute(result);
            if (result != null && result.size() > 0) {
                // The returned list replaces historyItems instead of being copied into it, and
                // setItems later copies it again into the adapter.
                historyItems = result;
            } else {
                historyItems.clear();
            }
            // With entries, the list is refreshed and the flipper moves to STATE_EMPTY_RESULT
            // (child 1). With none, setPoemFlag(true) toggles the soft keyboard and the displayed
            // child is left as it is.
            if (!historyItems.isEmpty()) {
                historyAdapter.setItems(historyItems);
                historyAdapter.notifyDataSetChanged();
                switchState(STATE_EMPTY_RESULT);
            } else {
                setPoemFlag(true);
            }
        }
    }

    /**
     * Asks for confirmation before wiping history. Cancel only dismisses the dialog.
     */
    private void confirmClearHistory() {
        final CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitleRes(R.string.poem_clear_history_confirm);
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
                // historyItems is emptied only if clearing the stored history succeeds. The
                // adapter is emptied and the flipper set to child 0 in either case.
                if (SearchHistory.clearSearchHistory(PoemSearchActivity.this)) {
                    if (historyItems != null) {
                        historyItems.clear();
                    }
                }
                if (historyAdapter != null) {
                    historyAdapter.clearItems();
                    historyAdapter.notifyDataSetChanged();
                }
                viewFlipper.setDisplayedChild(0);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Data holder for a history row. LoadHistoryTask fills id and title, sets subtitle and
     * description to empty strings and type to 0, and leaves flags at its default of 0.
     */
    public static class PoemItem {
        public int id;
        public String title;
        public String subtitle;
        public String description;
        public int type;
        public int flags;
    }

    /**
     * Creates one result fragment per tab, each with a search mode chosen by its position and the
     * shared request tag.
     */
    private class ResultPagerAdapter extends FragmentPagerAdapter {
        public ResultPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called only when the FragmentManager holds no fragment for this position,
            // so this setup runs once per tab. Later keywords reach the fragments through
            // searchAllPages.
            PoemSearchResultFragment fragment = new PoemSearchResultFragment();
            if (position == 0) {
                fragment.setSearchType(PoemSearchResultFragment.MODE_ALL);
            } else if (position == 1) {
                fragment.setSearchType(PoemSearchResultFragment.MODE_TITLE);
            } else if (position == 2) {
                fragment.setSearchType(PoemSearchResultFragment.MODE_AUTHOR);
            } else if (position == 3) {
                fragment.setSearchType(PoemSearchResultFragment.MODE_CONTENT);
            }
            fragment.setRequestTag(fragmentLock);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    @Override
    public void onBackPressed() {
        // On children 0 and 1, back leaves the activity as usual. On the results child it returns
        // to child 0 and reloads history when the input is empty.
        if (viewFlipper.getDisplayedChild() == 0 || viewFlipper.getDisplayedChild() == 1) {
            super.onBackPressed();
        } else {
            viewFlipper.setDisplayedChild(0);
            if (TextUtils.isEmpty(searchInput.getText())) {
                loadHistory();
            }
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Logs one analytics event per tab; the positions follow the order of tabTitles.
            if (position == 0) {
                ErrorReporter.logEvent(PoemSearchActivity.this, "poem_search_result_all_click");
            } else if (position == 1) {
                ErrorReporter.logEvent(PoemSearchActivity.this, "poem_search_result_title_click");
            } else if (position == 2) {
                ErrorReporter.logEvent(PoemSearchActivity.this, "poem_search_result_author_click");
            } else if (position == 3) {
                ErrorReporter.logEvent(PoemSearchActivity.this, "poem_search_result_yuanwen_click");
            }
        }
    }

    // Toggles the soft keyboard when true, hides it from the search input otherwise.
    private void setPoemFlag(boolean flag) {
        InputMethodManager m = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (flag) {
            m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            m.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        }
    }

    @Override
    protected void onDestroy() {
        // getExistingQueue can return null, and then there is nothing to cancel. Cancelling by
        // fragmentLock drops every request tagged by the result fragments before the activity is
        // destroyed.
        RequestQueue requestQueue = VolleyQueues.getExistingQueue();
        if (requestQueue != null) {
            requestQueue.cancelAll(fragmentLock);
        }
        super.onDestroy();
    }
}
