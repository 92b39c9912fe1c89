/*
 * Shows the compound words that contain a given character, split across four pages: all words,
 * words starting with it, words ending with it, and words with it inside. onCreate reads the
 * keyword and search type from the intent, then search() queries the local character database on a
 * background task, or falls back to a tagged network request when that database is missing or
 * empty. Both paths pass the raw word list through buildGroups(), which classifies the words and
 * packs each page's words into rows of one to four. The shared groups field then replaces the old
 * one, and the pager adapter and indicator are refreshed. Tapping a word opens its detail through
 * CizuDetailLauncher, with clickPending blocking repeat taps until the launcher reports back.
 */
package com.kk.union.kkdict.activity;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.data2.DictPrefs;
import com.kk.union.kkdict.data2.SearchHistory;
import com.kk.union.kkdict.utils.CizuDetailLauncher;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.DictCiYuListRequest;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.UrlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CizuResultActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extras: EXTRA_INPUT carries the keyword, and EXTRA_TYPE carries one of the TYPE_
     * constants, either as an int or as a numeric string.
     */
    public static final String EXTRA_INPUT = "input";

    public static final String EXTRA_TYPE = "type";

    //词组列表
    public static final String EXTRA_CIZU_ARRAY = "cizu_array";

    /**
     * Equal to the default that getIntExtra returns when the extra is absent, so onCreate treats
     * this value the same as no type and finishes the activity.
     */
    public static final int TYPE_ALL = 0;

    /**
     * The search type picks the parsing branch in buildGroups and is also sent as the wtype
     * parameter of the online request.
     */
    public static final int TYPE_START = 1;

    public static final int TYPE_END = 2;

    public static final int TYPE_MIDDLE = 3;

    private static final double RATIO_THRESHOLD = 0.25;
    /**
     * 一行放4个词时，每个词的长度上限
     */
    private static final int MAX_SMALL_CODE = 3;

    /**
     * 一行放3个词时，每个词的长度上限
     */
    private static final int MAX_MEDIUM_CODE = 5;

    /**
     * 一行放2个词时，每个词的长度上限
     */
    private static final int MAX_LARGE_CODE = 8;

    /**
     * 每行4个词
     */
    private static final int QUAD_GROUP_SIZE = 4;

    /**
     * 每行3个词
     */
    private static final int TRIPLE_GROUP_SIZE = 3;

    /**
     * 每行2个词
     */
    private static final int DOUBLE_GROUP_SIZE = 2;

    /**
     * 每行1个词
     */
    private static final int SINGLE_GROUP_SIZE = 1;

    private int searchType;

    private String keyword;
    private TextView titleText;
    private ImageView backButton;

    private ViewPager viewPager;

    private String countFormat;
    /**
     * Starts empty, so the pager shows no pages until a search result replaces the whole list with
     * the four groups from buildGroups.
     */
    private List<WordGroup> groups = new LinkedList<WordGroup>();
    private ResultPagerAdapter pagerAdapter;

    private ViewPagerIndicator indicator;

    /**
     * Set when a word tap starts opening a detail screen, and cleared only by the launcher's
     * onLaunched callback, so further taps are ignored in between.
     */
    private boolean clickPending;
    private CizuDetailLauncher speechHelper;

    /**
     * A private tag object, so onDestroy cancels only the requests made by this activity instance.
     */
    private Object requestTag = new Object();

    private View failedView;

    /**
     * Does nothing on scroll; it is only attached to the selected page's list.
     */
    private final AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            // getListView returns null for a page that has not been instantiated yet, and any
            // exception from that call is swallowed so page selection carries on.
            try {
                pagerAdapter.getListView(arg0).setOnScrollListener(
                        listScrollListener);
            } catch (Exception e) {
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dict_ac_ciyu_result);
        // 获取intent参数
        keyword = getIntent().getStringExtra(EXTRA_INPUT);
        // An int extra wins. Only when it is missing or zero does the code try a string extra,
        // which must then be a decimal number, because Integer.valueOf throws on anything else.
        searchType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        if (searchType == 0) {//兼容，主要是兼容外部取EXTRA_TYPE值为string类型的现象
            String tempType = getIntent().getStringExtra(EXTRA_TYPE);
            if (!TextUtils.isEmpty(tempType)) {
                searchType = Integer.valueOf(tempType);
            }
        }
        // Without a keyword or a non-zero type there is nothing to search, so the activity closes
        // before any view is set up.
        if (TextUtils.isEmpty(keyword) || 0 == searchType) {
            finish();
            return;
        }

        indicator = (ViewPagerIndicator) findViewById(R.id.dict_ciyu_list_viewpager_indicator);
        indicator.setIndicatorColorResource(R.color.union_main_green);
        indicator.setTextColorResources(R.color.text_gray_333333, R.color.union_main_green);
        indicator.setTextSize(13);

        viewPager = (ViewPager) findViewById(R.id.dict_ciyu_list_viewpager);
        failedView = findViewById(R.id.dict_ciyu_list_load_failed);

        countFormat = getResources().getString(
                R.string.dict_ciyu_online_result_count_text);

        backButton = (ImageView) findViewById(R.id.dict_button_title);
        titleText = (TextView) findViewById(R.id.dict_ciyu_result_title_text_id);
        titleText.setText(keyword);
        // The adapter must exist before search() runs, because both result paths call
        // pagerAdapter.notifyDataSetChanged().
        setupPager();
        //listener
        backButton.setOnClickListener(this);
        failedView.setOnClickListener(this);

        search(keyword);
        // Created right after the search starts. Word buttons only appear once results arrive, so
        // it exists before any tap can reach ItemClickListener.
        speechHelper = new CizuDetailLauncher(this,
                new CizuDetailLauncher.OnLaunchListener() {
                    @Override
                    public void onLaunched() {
                        clickPending = false;
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.onEvent(this, "dict_cizu_list_resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only requests tagged with this activity's requestTag, so a late response cannot
        // update views that are already gone. No queue means nothing was ever sent.
        RequestQueue queue = VolleyQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
    }

    private void setupPager() {
        // Guarded so that repeated calls keep the first adapter and do not attach the indicator
        // twice.
        if (pagerAdapter == null) {
            pagerAdapter = new ResultPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(0);
            indicator.setViewPager(viewPager);
            indicator.setOnPageChangeListener(pageChangeListener);
        }
    }

    private void search(String word) {
        // 首先，检查本地数据
        if (CharDictDatabase.getInstance().dbFileExists()
                && !CharDictDatabase.getInstance().isDatabaseEmpty()) {
            LocalSearchTask task = new LocalSearchTask(word);
            // On API levels above 10, execute() runs tasks one after another on a shared serial
            // executor, so the thread pool is chosen to let this search run in parallel with other
            // tasks.
            if (Build.VERSION.SDK_INT > 10) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            // 如果本地数据有问题，从网络加载数据
            loadOnline(word);
        }
    }

    private void loadOnline(String word) {
        // token = md5(word + key)
        String secret = "YOUR_DICT_API_KEY";
        String tmp = word + secret;
        String md5Str = DisplayUtils.md5Hex(tmp.getBytes());

        String url = "https://dict.example/cizu/list.do?";
        url = UrlUtil.setUrlParam(url, "word", word);
        url = UrlUtil.setUrlParam(url, "pos", String.valueOf(0));
        url = UrlUtil.setUrlParam(url, "page", String.valueOf(1));
        // Asks for the first page only, at a size of 1000, so the whole result list comes back in
        // a single response.
        url = UrlUtil.setUrlParam(url, "size", String.valueOf(1000));
        url = UrlUtil.setUrlParam(url, "token", md5Str);
        url = UrlUtil.setUrlParam(url, "wtype", String.valueOf(searchType));

        DictCiYuListRequest r = new DictCiYuListRequest(url,
                new Response.Listener<DictCiYuListRequest.CizuList>() {

                    @Override
                    public void onResponse(DictCiYuListRequest.CizuList response) {
                        // Runs on the main thread. It replaces the shared groups, forces the pager
                        // to rebuild its pages, rebinds the indicator so its tab titles match the
                        // new page count, and swaps the failed view for the result views.
                        groups = buildGroups(response.data);
                        pagerAdapter.notifyDataSetChanged();
                        indicator.setViewPager(viewPager);
                        failedView.setVisibility(View.GONE);
                        indicator.setVisibility(View.VISIBLE);
                        viewPager.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Hides the pager and shows the failed view; tapping that view calls search()
                // again through onClick.
                indicator.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                failedView.setVisibility(View.VISIBLE);
            }

        });
        r.setTag(requestTag);
        r.execute();
    }

    /**
     * Runs the local database query off the main thread and hands the grouped result to the UI
     * thread. It shares the activity's groups and pagerAdapter fields, which it touches only in
     * onPostExecute.
     */
    private class LocalSearchTask extends AsyncTask<Object, Void, List<WordGroup>> {

        private String keyword;

        public LocalSearchTask(String keyword) {
            super();
            this.keyword = keyword;
        }

        @Override
        protected List<WordGroup> doInBackground(Object... params) {
            return loadLocal(params);
        }

        @Override
        protected void onPostExecute(List<WordGroup> result) {
            showResult(result);
        }

        protected List<WordGroup> loadLocal(Object[] params) {
            // Runs on the worker thread. buildGroups also reads searchType and keyword from the
            // activity, and in TYPE_MIDDLE it may write search history from this thread.
            List<String> words = CharDictDatabase.getInstance().searchCharsContaining(
                    keyword);
            return buildGroups(words);
        }

        /**
         * Runs on the main thread through onPostExecute. Unlike the online path, it does not
         * change the visibility of the failed view, the indicator or the pager.
         */
        protected void showResult(List<WordGroup> result) {
            super.onPostExecute(result);
            groups = result;
            pagerAdapter.notifyDataSetChanged();
            indicator.setViewPager(viewPager);
        }

    }

    /**
     * 将结果分为全部、开头、结尾、中间四组
     *
     * @param results
     */
    private List<WordGroup> buildGroups(List<String> results) {
        // Takes raw strings in which a leading "@" marks a word of the ending kind. It turns them
        // into WordItems according to searchType, then sorts them into four buckets, and always
        // returns exactly four groups, which may be empty.
        List<WordGroup> groups = new ArrayList<WordGroup>();
        List<WordItem> allWords = new ArrayList<WordItem>();
        List<WordItem> startWords = new ArrayList<WordItem>();
        List<WordItem> endWords = new ArrayList<WordItem>();
        List<WordItem> middleWords = new ArrayList<WordItem>();

        // A null result is treated as an empty list, which gives four groups with a totalCount of
        // 0 and no rows.
        if (results == null) {
            results = new ArrayList<String>(0);
        }

        // 根据搜索类型，解析数据
        switch (searchType) {
            case TYPE_START:// 只取未以@标记的词
                // An exact match for the keyword is moved to the front of the list. Every unmarked
                // word follows with type 1, and "@" words are dropped.
                if (results.contains(keyword)) {
                    results.remove(keyword);
                    allWords.add(new WordItem(keyword, 1));
                }
                for (String s : results) {
                    if (s.startsWith("@")) {
                        // 跳过
                    } else {
                        allWords.add(new WordItem(s, 1));
                    }
                }
                break;
            case TYPE_END:// 只取以@标记的词
                // Mirrors TYPE_START: "@" plus the keyword goes first with type 2, and the other
                // "@" words follow with the marker stripped, while unmarked words are dropped.
                if (results.contains("@" + keyword)) {
                    results.remove("@" + keyword);
                    allWords.add(new WordItem(keyword, 2));
                }
                for (String s : results) {
                    if (s.startsWith("@")) {
                        allWords.add(new WordItem(s.substring(1), 2));
                    } else {
                        // 跳过
                    }
                }
                break;
            case TYPE_MIDDLE:// 两种都取
                // The keyword is checked first in its "@" form and then in its plain form, and
                // only one of them is moved to the front. A history entry of kind 3, 4 or 6 is
                // saved for the three cases, but only when auto play is on. After that, every
                // remaining word is kept, typed 2 or 1 by its marker.
                if (results.contains("@" + keyword)) {
                    if (DictPrefs.isAutoPlayOn(this)) {
                        SearchHistory.addHistory(this, keyword, 3);
                    }
                    results.remove("@" + keyword);
                    allWords.add(new WordItem(keyword, 2));
                } else if (results.contains(keyword)) {
                    if (DictPrefs.isAutoPlayOn(this)) {
                        SearchHistory.addHistory(this, keyword, 4);
                    }
                    results.remove(keyword);
                    allWords.add(new WordItem(keyword, 1));
                } else {
                    if (DictPrefs.isAutoPlayOn(this)) {
                        SearchHistory.addHistory(this, keyword, 6);
                    }
                }

                for (String s : results) {
                    if (s.startsWith("@")) {
                        allWords.add(new WordItem(s.substring(1), 2));
                    } else {
                        allWords.add(new WordItem(s, 1));
                    }
                }
                break;
            default:
                // TYPE_ALL or an unknown type adds no words, so all four groups come out empty.
                Logger2.unexpectedValue(searchType);
                break;
        }

        // 从所有的词中，选取前面、后面、包含等词，分组放好
        for (WordItem w : allWords) {
            // Bucketing example with keyword 天: 天气 goes to start only, 明天 to end only, 晴天气 to
            // middle only, and 天天 to start, end and middle. The same WordItem objects are shared
            // between the lists.
            if (w.text.startsWith(keyword)) {//如果以此字开头
                startWords.add(w);
                if (w.text.endsWith(keyword)) {//以此字既开头又结尾
                    endWords.add(w);
                    middleWords.add(w);
                }
            } else if (w.text.endsWith(keyword)) {//如果以此字结尾
                endWords.add(w);
            } else {
                middleWords.add(w);
            }
        }

        //组id：0,1,2,3 (全部，以该字开头的，以该字结尾的，包含该字的)，对应页id 0,1,2,3
        groups.add(0, groupWords(allWords));
        groups.add(1, groupWords(startWords));
        groups.add(2, groupWords(endWords));
        groups.add(3, groupWords(middleWords));

        return groups;
    }

    /**
     * Sorts the given list in place, then packs it into rows. totalCount is taken before any
     * padding, so it counts only real words.
     */
    private WordGroup groupWords(List<WordItem> allWords) {
        WordGroup group = new WordGroup();
        group.totalCount = allWords.size();

        // 按词的长度从小到大排序
        Collections.sort(allWords, new Comparator() {

            @Override
            public int compare(Object arg0, Object arg1) {
                return compareWords((WordItem) arg0, (WordItem) arg1);
            }

            public int compareWords(WordItem thiz, WordItem other) {
                int thizCode = DisplayUtils.countCodePoints(thiz.text);
                int otherCode = DisplayUtils.countCodePoints(other.text);
                if (thizCode > otherCode) {
                    return 1;
                } else if (thizCode < otherCode) {
                    return -1;
                } else {
                    return 0;
                }
            }

        });

        group.items = new ArrayList<WordRow>();

        // 根据长度决定每行放几个词
        int totalCount = allWords.size();
        // Takes up to four words from i and picks the widest row they all fit. Example for lengths
        // 2,2,3,3,4,6: the first pass has 2,2,3,3, all at most 3, so it makes a row of four and i
        // becomes 4. The second pass has 4,6,0,0: 4 fails the limit of 3 and 6 fails the limit of
        // 5, but both are at most 8, so it makes a row of two and i becomes 6, which ends the
        // loop.
        for (int i = 0; i < totalCount; ) {
            WordItem word0 = allWords.get(i);
            // Positions past the end hold empty type-0 items with a length of 0. They pass every
            // length check, so the last row is padded. For example, a single remaining word of
            // length 2 becomes a row of four with three empty items, and i jumps past totalCount.
            WordItem word1 = new WordItem("", 0);
            WordItem word2 = new WordItem("", 0);
            WordItem word3 = new WordItem("", 0);

            //后面不足的位置用空字符串""补齐
            if (i + 1 < totalCount) {
                word1 = allWords.get(i + 1);
            }
            if (i + 2 < totalCount) {
                word2 = allWords.get(i + 2);
            }
            if (i + 3 < totalCount) {
                word3 = allWords.get(i + 3);
            }
            int code0 = DisplayUtils.countCodePoints(word0.text);
            int code1 = DisplayUtils.countCodePoints(word1.text);
            int code2 = DisplayUtils.countCodePoints(word2.text);
            int code3 = DisplayUtils.countCodePoints(word3.text);

            // Every row takes exactly as many items as its count, so i always moves by the row
            // size and no word is skipped or repeated.
            if (code0 <= MAX_SMALL_CODE && code1 <= MAX_SMALL_CODE
                    && code2 <= MAX_SMALL_CODE && code3 <= MAX_SMALL_CODE) {
                // 四个词
                WordRow row = new WordRow();
                row.count = 4;
                row.words = new WordItem[QUAD_GROUP_SIZE];
                row.words[0] = word0;
                row.words[1] = word1;
                row.words[2] = word2;
                row.words[3] = word3;
                group.items.add(row);
                i += 4;
            } else if (code0 <= MAX_MEDIUM_CODE && code1 <= MAX_MEDIUM_CODE
                    && code2 <= MAX_MEDIUM_CODE) {
                // 三个词
                WordRow row = new WordRow();
                row.count = 3;
                row.words = new WordItem[TRIPLE_GROUP_SIZE];
                row.words[0] = word0;
                row.words[1] = word1;
                row.words[2] = word2;
                group.items.add(row);
                i += 3;
            } else if (code0 <= MAX_LARGE_CODE && code1 <= MAX_LARGE_CODE) {
                // 两个词
                WordRow row = new WordRow();
                row.count = 2;
                row.words = new WordItem[DOUBLE_GROUP_SIZE];
                row.words[0] = word0;
                row.words[1] = word1;
                group.items.add(row);
                i += 2;
            } else {
                // 一个词
                WordRow row = new WordRow();
                row.count = 1;
                row.words = new WordItem[SINGLE_GROUP_SIZE];
                row.words[0] = word0;
                group.items.add(row);
                i += 1;
            }
        }

        return group;
    }

    private class ResultListAdapter extends BaseAdapter {

        /**
         * Defaults to an empty group so a null argument does not fail at construction. Its items
         * list is still null, though, so getCount still needs a real group.
         */
        private WordGroup group = new WordGroup();

        public ResultListAdapter(WordGroup group) {
            super();
            if (group != null) {
                this.group = group;
            } else {
                Logger2.unexpectedNull();
            }
        }

        @Override
        public int getCount() {
            // One extra position for the count header at position 0; row n is shown at position
            // n+1.
            return group.items.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return group.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // The header is inflated fresh on every call and never reused, and it shows totalCount
            // through the format string loaded in onCreate.
            if (position == 0) {//找到：组词xx个
                v = LinearLayout.inflate(getApplicationContext(),
                        R.layout.dict_view_ciyu_online_result_header, null);
                TextView countView = (TextView) v
                        .findViewById(R.id.dict_ciyu_online_result_count_text_id);
                countView.setText(String.format(countFormat, group.totalCount));
            } else {//n行词
                v = convertView;
                // A recycled view is reused only if it has the row layout's id. A header view
                // passed back as convertView is replaced by a new row view.
                if (v == null || v.getId() != R.id.dict_ciyu_online_result_item_id) {
                    v = getLayoutInflater().inflate(
                            R.layout.dict_view_item_ciyu_online_result_listview, null);
                }

                Button button1 = (Button) v
                        .findViewById(R.id.dict_ciyu_online_result_item_button_1);
                Button button2 = (Button) v
                        .findViewById(R.id.dict_ciyu_online_result_item_button_2);
                Button button3 = (Button) v
                        .findViewById(R.id.dict_ciyu_online_result_item_button_3);
                Button button4 = (Button) v
                        .findViewById(R.id.dict_ciyu_online_result_item_button_4);

                // One new listener per bind; the clicked word is read from the button's tag rather
                // than being held by the listener.
                ItemClickListener listener = new ItemClickListener();
                button1.setOnClickListener(listener);
                button2.setOnClickListener(listener);
                button3.setOnClickListener(listener);
                button4.setOnClickListener(listener);

                WordRow row = group.items.get(position - 1);
                // Within a row's count, an empty placeholder is hidden with INVISIBLE so it still
                // takes its share of the width and real words stay aligned with full rows. Buttons
                // beyond the count are GONE, so fewer words spread across the full width.
                switch (row.count) {
                    case 1:
                        // 一个词的
                        if (TextUtils.isEmpty(row.words[0].text)) {
                            button1.setVisibility(View.INVISIBLE);
                            button1.setTag("");
                        } else {
                            button1.setText(row.words[0].text);
                            button1.setVisibility(View.VISIBLE);
                            button1.setTag(row.words[0]);
                        }
                        button2.setText("");
                        button3.setText("");
                        button4.setText("");
                        button2.setVisibility(View.GONE);
                        button3.setVisibility(View.GONE);
                        button4.setVisibility(View.GONE);
                        break;
                    case 2:
                        // 两个词的
                        if (TextUtils.isEmpty(row.words[0].text)) {
                            button1.setVisibility(View.INVISIBLE);
                            button1.setTag("");
                        } else {
                            button1.setText(row.words[0].text);
                            button1.setVisibility(View.VISIBLE);
                            button1.setTag(row.words[0]);
                        }
                        if (TextUtils.isEmpty(row.words[1].text)) {
                            button2.setVisibility(View.INVISIBLE);
                            button2.setTag("");
                        } else {
                            button2.setText(row.words[1].text);
                            button2.setVisibility(View.VISIBLE);
                            button2.setTag(row.words[1]);
                        }
                        button3.setText("");
                        button4.setText("");
                        button3.setVisibility(View.GONE);
                        button4.setVisibility(View.GONE);
                        break;
                    case 3:
                        // 三个词的
                        if (TextUtils.isEmpty(row.words[0].text)) {
                            button1.setVisibility(View.INVISIBLE);
                            button1.setTag("");
                        } else {
                            button1.setText(row.words[0].text);
                            button1.setVisibility(View.VISIBLE);
                            button1.setTag(row.words[0]);
                        }
                        if (TextUtils.isEmpty(row.words[1].text)) {
                            button2.setVisibility(View.INVISIBLE);
                            button2.setTag("");
                        } else {
                            button2.setText(row.words[1].text);
                            button2.setVisibility(View.VISIBLE);
                            button2.setTag(row.words[1]);
                        }
                        if (TextUtils.isEmpty(row.words[2].text)) {
                            button3.setVisibility(View.INVISIBLE);
                            button3.setTag("");
                        } else {
                            button3.setText(row.words[2].text);
                            button3.setVisibility(View.VISIBLE);
                            button3.setTag(row.words[2]);
                        }
                        button4.setText("");
                        button4.setVisibility(View.GONE);
                        break;

                    case 4:
                        // 四个词
                        if (TextUtils.isEmpty(row.words[0].text)) {
                            button1.setVisibility(View.INVISIBLE);
                            button1.setTag("");
                        } else {
                            button1.setText(row.words[0].text);
                            button1.setVisibility(View.VISIBLE);
                            button1.setTag(row.words[0]);
                        }
                        if (TextUtils.isEmpty(row.words[1].text)) {
                            button2.setVisibility(View.INVISIBLE);
                            button2.setTag("");
                        } else {
                            button2.setText(row.words[1].text);
                            button2.setVisibility(View.VISIBLE);
                            button2.setTag(row.words[1]);
                        }
                        if (TextUtils.isEmpty(row.words[2].text)) {
                            button3.setVisibility(View.INVISIBLE);
                            button3.setTag("");
                        } else {
                            button3.setText(row.words[2].text);
                            button3.setVisibility(View.VISIBLE);
                            button3.setTag(row.words[2]);
                        }
                        if (TextUtils.isEmpty(row.words[3].text)) {
                            button4.setVisibility(View.INVISIBLE);
                            button4.setTag("");
                        } else {
                            button4.setText(row.words[3].text);
                            button4.setVisibility(View.VISIBLE);
                            button4.setTag(row.words[3]);
                        }
                        break;

                    default:
                        Logger2.unexpectedValue(row.count);
                        break;
                }
            }

            return v;
        }

    }

    private class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag is either the row's WordItem or "", and only a non-empty word opens the
            // detail screen.
            WordItem w = (WordItem) v.getTag();
            if (w != null && !TextUtils.isEmpty(w.text)) {
                // A tap is ignored while an earlier open is still pending; clickPending is reset
                // only when the launcher calls onLaunched.
                if (!clickPending) {
                    clickPending = true;
                    speechHelper.openDetail(w.text, w.type, true);
                }
            }
        }

    }

    private class ResultPagerAdapter extends PagerAdapter {

        /**
         * Counts how many upcoming getItemPosition calls should report POSITION_NONE after a data
         * change.
         */
        private int pendingNotifications = 0;

        /**
         * Page views removed by destroyItem wait here and are reused by instantiateItem before any
         * new layout is inflated.
         */
        private final LinkedList<View> recycledViews = new LinkedList<View>();
        /**
         * listViews and adapters are keyed by page position. listViews is overwritten each time a
         * page is instantiated, while adapters are created only once per position and then reused.
         */
        private final SparseArray<ListView> listViews = new SparseArray<ListView>();
        private final SparseArray<ResultListAdapter> adapters = new SparseArray<ResultListAdapter>();

        public ResultPagerAdapter() {
            super();
        }

        @Override
        public CharSequence getPageTitle(int postion) {
            String title = "";
            switch (postion) {
                case 0:
                    title = getResources().getString(
                            R.string.dict_ciyu_online_result_type_all_button_text);
                    break;
                case 1:
                    title = getResources().getString(
                            R.string.dict_ciyu_online_result_type_start_button_text);
                    break;
                case 2:
                    title = getResources().getString(
                            R.string.dict_ciyu_online_result_type_end_button_text);
                    break;
                case 3:
                    title = getResources().getString(
                            R.string.dict_ciyu_online_result_type_middle_button_text);
                    break;
                default:
                    Logger2.unexpectedValue(postion);
                    break;
            }
            return title;
        }

        @Override
        public int getCount() {
            // Follows the shared groups field: it is 0 before any result and 4 after buildGroups.
            return groups.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key object, so identity is the
            // right test.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v = (View) object;
            container.removeView(v);
            // The removed page view keeps its ListView and adapter and is queued for reuse.
            recycledViews.add(v);
        }

        public ListView getListView(int postion) {
            return listViews.get(postion);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View yourlayout;
            // Reuses the oldest recycled page if there is one, and maps this position to that
            // page's list. Because ViewPager keeps only a few pages alive at a time, at most a
            // handful of layouts are inflated in total.
            if (recycledViews.size() == 0) {
                yourlayout = View.inflate(getApplicationContext(),
                        R.layout.dict_item_viewpager_ciyu_list_result, null);
            } else {
                yourlayout = recycledViews.removeFirst();
            }
            ListView lv = (ListView) yourlayout
                    .findViewById(R.id.dict_ciyu_result_list);
            if (listViews.get(position) != null) {
                listViews.remove(position);
            }
            listViews.put(position, lv);
            // A position that already has an adapter gets that same adapter and group again. Only
            // a position seen for the first time builds a new ResultListAdapter from
            // groups.get(position).
            ResultListAdapter adapter = adapters.get(position);
            if (adapter == null) {
                WordGroup g = groups.get(position);
                adapter = new ResultListAdapter(g);
                lv.setAdapter(adapter);
                adapters.put(position, adapter);
            } else {
                lv.setAdapter(adapter);
            }
            container.addView(yourlayout);
            return yourlayout;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
        }

        @Override
        public void notifyDataSetChanged() {
            // Sets the counter to the new page count before the pager asks for item positions, so
            // the following getItemPosition calls, one per live page, return POSITION_NONE.
            pendingNotifications = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // While the counter is positive each call returns POSITION_NONE, which makes ViewPager
            // destroy the page and instantiate it again. After that, the default answer applies.
            if (pendingNotifications > 0) {
                pendingNotifications--;
                return POSITION_NONE;
            } else {
                return super.getItemPosition(object);
            }
        }

    }

    /**
     * One page's data: totalCount is the number of real words, and items holds the packed rows,
     * including padding items.
     */
    public class WordGroup {
        public int totalCount;
        public List<WordRow> items;

    }

    /**
     * count is 1 to 4 and always equals the length of words; ResultListAdapter logs any other
     * count and leaves the buttons as they were.
     */
    public class WordRow {
        public int count;
        public WordItem[] words;

    }

    /**
     * type is passed on to openDetail when the word is tapped. Empty padding items carry type 0
     * and are ignored by ItemClickListener.
     */
    public class WordItem {
        public String text;
        public int type;//0：空字符串""，1：未以@标记的词，2：以@标记的词

        public WordItem(String text, int type) {
            super();
            this.text = text;
            this.type = type;
        }

    }

    @Override
    public void onClick(View v) {
        // The back button closes the screen, while the failed view runs the same local-or-online
        // search again for the current keyword.
        if (v.equals(backButton)) {
            this.finish();
        } else if (v.equals(failedView)) {
            search(keyword);
        }
    }

}
