/*
 * Shows keyword search results for poems as a list inside a ViewFlipper that switches between
 * content, loading, empty and error panes. The host sets keyword, search type, remote flag and
 * request tag before a search runs. startSearch then either sends a signed online query, whose
 * empty or failed result falls back to the local database when its file is present, or runs
 * LocalSearchTask on a background thread. Both paths fill the shared results list, which
 * ResultAdapter copies for display, and tapping a row opens PoemDetailActivity with the poem id. A
 * search starts when the page becomes visible with no results, when refresh is called, or when the
 * failure text is tapped.
 */
package com.kk.union.kkpoem.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.kkpoem.catalog.SearchHistory;
import com.kk.union.kkpoem.catalog.SummaryQuery;
import com.kk.union.kkpoem.catalog.PoemDatabase;
import com.kk.union.kkpoem.catalog.PoemEntities;
import com.kk.union.net.netbean.PoemSearchRet;
import com.kk.union.net.request.PoemSearchRequest;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.StringUtil;
import com.kk.union.util.UrlUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class PoemSearchResultFragment extends Fragment implements View.OnClickListener {
    /**
     * Search modes set through setSearchType. searchOnline maps them to server type codes and
     * LocalSearchTask maps them to database queries; refresh starts a MODE_ALL search even when
     * the page is not visible.
     */
    public static final int MODE_TITLE = 101;
    public static final int MODE_AUTHOR = 102;
    public static final int MODE_CONTENT = 103;
    public static final int MODE_ALL = 104;
    /**
     * Pane keys for showState, each tied to a fixed ViewFlipper child index, so the order of
     * children in the layout must match. They are constant variables, which lets showState use
     * them as switch labels.
     */
    private final int contentState = 1;
    private final int loadingState = 2;
    private final int emptyState = 3;
    private final int errorState = 4;
    private ViewFlipper stateFlipper;
    private ListView resultList;
    private ResultAdapter adapter;
    /**
     * Results shared by both search paths; an empty list is what makes a search start when the
     * page becomes visible. LocalSearchTask may replace this reference with its own list.
     */
    private List<PoemSearchActivity.PoemItem> results = new LinkedList<PoemSearchActivity.PoemItem>();
    /**
     * Starts empty, so startSearch returns without searching until setKeyword supplies a non-empty
     * word.
     */
    private String keyword = "";
    private int searchType;
    private boolean useRemote;
    /**
     * Passed to each new PoemSearchRequest through setTag when non-null.
     */
    private Object requestTag;
    /**
     * Latest online request, cancelled by startSearch before a new search begins.
     */
    private PoemSearchRequest request;
    private TextView failedText;
    /**
     * Appended to the keywords before hashing to form the sign parameter in searchOnline.
     */
    public static final String SIGN_KEY = "YOUR_SIGN_KEY";
    private static final String QUERY_PATH = "/api/poem/query.do";
    private static final String SPACE = " ";
    private static final String COMMA = ",";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.poem_fragment_search_result, container, false);
        stateFlipper = (ViewFlipper) view.findViewById(R.id.search_result_viewflipper);
        resultList = (ListView) view.findViewById(R.id.search_result_list);
        adapter = new ResultAdapter();
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ErrorReporter.onEvent(getActivity(), "poem_search_result_item_click");

                // getItemAtPosition resolves through ResultAdapter.getItem, so this is the
                // adapter's copy of the result; it is added to search history only when
                // AppSettings.isNotifyEnabled returns true.
                PoemSearchActivity.PoemItem item = (PoemSearchActivity.PoemItem) parent.getItemAtPosition(position);
                if (item != null) {
                    if (AppSettings.isNotifyEnabled(getActivity()))
                        SearchHistory.addSearchHistory(getActivity(), item.id, item.title, "");
                    Intent intent = new Intent(getActivity(), PoemDetailActivity.class);
                    intent.putExtra("_id", item.id);
                    startActivity(intent);
                }
            }
        });
        // Tapping the failure text retries the search through onClick.
        failedText = (TextView) view.findViewById(R.id.failed_txt);
        failedText.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setUserVisibleHint can be called before the fragment is added, in which case startSearch
        // returns at its canUpdateUi guard; this catches the search up once the view exists.
        if (getUserVisibleHint()) {
            if (results.isEmpty())
                startSearch();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Searches the first time the page is shown, or again after refresh has emptied the
        // results.
        if (isVisibleToUser) {
            if (results.isEmpty())
                startSearch();
        }
    }

    public void setRequestTag(Object tag) {
        requestTag = tag;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
            ErrorReporter.onEvent(getActivity(), "poem_search_result_resume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Guards refresh and startSearch so no search starts while the fragment is detached.
     */
    private boolean canUpdateUi() {
        return isAdded() && getActivity() != null;
    }

    public void setKeyword(String word) {
        keyword = word;
    }

    public void setSearchType(int type) {
        searchType = type;
    }

    public void setUseRemote(boolean remote) {
        useRemote = remote;
    }

    /**
     * Clears both the results and the adapter so the page appears empty. MODE_ALL searches right
     * away; other modes search now only if visible, and otherwise setUserVisibleHint starts them
     * later because results is now empty.
     */
    public void refresh() {
        if (!canUpdateUi())
            return;
        results.clear();
        if (adapter != null)
            adapter.setItems(results);
        if (searchType == MODE_ALL)
            startSearch();
        else if (getUserVisibleHint())
            startSearch();
    }

    /**
     * The pending online request is cancelled before the keyword check, so an empty keyword still
     * stops an in-flight query.
     */
    private void startSearch() {
        if (!canUpdateUi())
            return;
        if (request != null)
            request.cancel();
        if (TextUtils.isEmpty(keyword))
            return;
        if (useRemote) {
            searchOnline(keyword);
        } else {
            searchLocal();
        }
    }

    private void searchLocal() {
        LocalSearchTask task = new LocalSearchTask(keyword);
        // executeOnExecutor exists from API 11; using the thread pool there avoids the serial
        // default executor that plain execute uses on those versions.
        if (Build.VERSION.SDK_INT > 10)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(failedText)) {
            startSearch();
        }
    }

    public void searchOnline(final String keywords) {

        String url = "https://poetry.example" + QUERY_PATH;
        url = UrlUtil.setUrlParam(url, "s", keywords);

        // Server type code: title 2, author 3, content 1, and 4 for MODE_ALL or any other value.
        int type = 4;
        if (searchType == MODE_TITLE) {
            type = 2;
        } else if (searchType == MODE_AUTHOR) {
            type = 3;
        } else if (searchType == MODE_CONTENT) {
            type = 1;
        }
        url = UrlUtil.setUrlParam(url, "type", String.valueOf(type));

        // The sign parameter is DisplayUtils.md5Hex over the bytes of the keywords followed by
        // SIGN_KEY; getBytes uses the platform default charset.
        String signKey = keywords + SIGN_KEY;
        url = UrlUtil.setUrlParam(url, "sign", DisplayUtils.md5Hex(signKey.getBytes()));

        // The loading pane stays until onResponse or onErrorResponse chooses the next state.
        showState(loadingState);
        request = new PoemSearchRequest(url, new Response.Listener<PoemSearchRet>() {
            @Override
            public void onResponse(PoemSearchRet ret) {
                // searched becomes true only when the server returned a non-empty list. A status
                // other than 200, missing data or an empty list all lead to the fallback below.
                boolean searched = false;
                if (ret != null && ret.getStatus() == 200 && ret.getData() != null) {
                    PoemSearchRet.WrapperData data = ret.getData();
                    // Results are rebuilt from scratch, and the server's voice value is kept in
                    // flags.
                    results.clear();
                    List<PoemSearchRet.SearchPoem> list = data.getData();
                    if (list != null) {
                        searched = !list.isEmpty();
                        for (PoemSearchRet.SearchPoem p : list) {
                            PoemSearchActivity.PoemItem item = new PoemSearchActivity.PoemItem();
                            item.id = p.getId();
                            item.title = p.getMingcheng();
                            item.subtitle = p.getZuozhe();
                            item.description = p.getZhaiyao();
                            item.flags = p.getVoice();
                            results.add(item);
                        }
                    }
                    // With status 200 and an empty list, the content pane shows briefly before the
                    // fallback switches to loading or empty.
                    showState(contentState);
                    adapter.setItems(results);
                    resultList.setSelection(0);
                }

                // 无在线结果时改用本地库
                if (!searched) {
                    if (PoemDatabase.getInstance().isDatabaseFilePresent())
                        searchLocal();
                    else
                        showState(emptyState);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error falls back to the local database when its file is present; the
                // error pane appears only when that file is absent.
                if (PoemDatabase.getInstance().isDatabaseFilePresent())
                    searchLocal();
                else
                    showState(errorState);
            }
        });
        if (requestTag != null)
            request.setTag(requestTag);
        request.setCacheExpiresTimeDay(1);
        request.execute();
    }

    /**
     * Maps a pane key to its ViewFlipper child: content 0, loading 1, empty 2, error 3. Any other
     * key reaches Logger2.assertFailed.
     */
    private void showState(int state) {
        switch (state) {
            case contentState:
                stateFlipper.setDisplayedChild(0);
                break;
            case loadingState:
                stateFlipper.setDisplayedChild(1);
                break;
            case emptyState:
                stateFlipper.setDisplayedChild(2);
                break;
            case errorState:
                stateFlipper.setDisplayedChild(3);
                break;
            default:
                Logger2.assertFailed();
        }

    }

    /**
     * Runs the database search off the main thread: onPreExecute shows loading, doInBackground
     * builds a sorted list, and onPostExecute publishes it. It reads the outer searchType when it
     * runs, not when it is created.
     */
    private class LocalSearchTask extends AsyncTask<Void, Void, List<PoemSearchActivity.PoemItem>> {

        /**
         * Holds the keyword given at construction, so a later setKeyword does not change a running
         * task.
         */
        private String keyword;

        public LocalSearchTask(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showState(loadingState);
        }

        @Override
        protected List<PoemSearchActivity.PoemItem> doInBackground(Void... params) {
            List<PoemSearchActivity.PoemItem> itemList = null;
            if (!TextUtils.isEmpty(keyword)) {
                List<PoemEntities.PoemLine> list = null;
                String[] split = null;
                itemList = new LinkedList<PoemSearchActivity.PoemItem>();
                // Each single mode maps to one PoemDatabase call with the same 28687L argument.
                if (searchType == MODE_TITLE) {
                    list = PoemDatabase.getInstance().getPoemsByKeyword(keyword, 28687L);
                } else if (searchType == MODE_AUTHOR) {
                    list = PoemDatabase.getInstance().getPoemsByAuthor(keyword, 28687L);
                } else if (searchType == MODE_CONTENT) {
                    list = PoemDatabase.getInstance().getPoemsByTitle(keyword, 28687L);
                } else if (searchType == MODE_ALL) {
                    // MODE_ALL splits the keyword on spaces into tokens, and out keeps the whole
                    // keyword when there is no inner space. For "a  b" the tokens are a and b.
                    String[] out =  new String[] { keyword };
                    // 检查是否包含空格分隔
                    if (containsSpace(keyword)) {
                        split = splitKeyword(keyword, false);
                    }
                    if (split != null)
                        out = split;
                    // 单个关键词按首字和标题查询，多个关键词合并各词结果
                    if (out.length == 1) {
                        // With one token, poems from the keyword's initial-letter index are kept
                        // only when their title or subtitle contains the whole keyword. They enter
                        // itemList first.
                        List<PoemSearchActivity.PoemItem> poembyHeads = queryPoemsByInitial(keyword, 28687L);
                        if (poembyHeads != null) {
                            // 需要对结果进行过滤
                            for (PoemSearchActivity.PoemItem item : poembyHeads) {
                                if (item.title.contains(keyword) || item.subtitle.contains(keyword)) {
                                    itemList.add(item);
                                }
                            }
                        }
                        list = PoemDatabase.getInstance().getPoemsByTitle(keyword, 28687L);
                        // An empty title match is retried with chunks, and only for keywords of
                        // four or more characters. For example, ABCDE becomes AB, CDE and ABCDE,
                        // which queryPoemsForTokens combines.
                        if (list.isEmpty()) {
                            // 无结果时将关键词切分后再查询
                            if (keyword.length() >= 4) {
                                String[] chunks = splitKeyword(keyword, true);
                                if (chunks.length > 0) {
                                    list = queryPoemsForTokens(chunks, 28687L);
                                }
                            }
                        }
                    } else if (out.length > 1) {
                        // Several space-separated tokens skip the initial-letter step and go
                        // straight to queryPoemsForTokens.
                        list = queryPoemsForTokens(out, 28687L);
                    }
                } else {
                    list = null;
                    Logger2.assertFailed();
                }
                // Database rows are appended only when their id is not yet present, so
                // initial-letter matches take precedence over duplicates. containsId scans the
                // list linearly.
                if (list != null) {
                    for (PoemEntities.PoemLine l : list) {
                        if (!containsId(itemList, l.id)) {
                            PoemSearchActivity.PoemItem item = new PoemSearchActivity.PoemItem();
                            item.id = l.id;
                            item.title = l.name;
                            item.subtitle = l.author;
                            item.description = l.content;
                            item.type = l.type;
                            item.flags = l.sortOrder;
                            itemList.add(item);
                        }
                    }
                }
                // Sorts by type, highest first. Collections.sort is stable, so items with equal
                // types keep their insertion order, with initial-letter matches ahead.
                Collections.sort(itemList, new Comparator<PoemSearchActivity.PoemItem>() {
                    public int compare(PoemSearchActivity.PoemItem d1, PoemSearchActivity.PoemItem d2) {
                        return d2.type - d1.type;
                    }
                });
            }
            // Null only for an empty keyword; otherwise a list that may be empty.
            return itemList;
        }

        @Override
        protected void onPostExecute(List<PoemSearchActivity.PoemItem> result) {
            super.onPostExecute(result);
            // A non-empty result replaces the results reference. Otherwise the existing list is
            // cleared, so becoming visible again triggers a new search.
            if (result != null && result.size() != 0) {
                results = result;
            } else {
                results.clear();
            }
            if (results.size() == 0) {
                showState(emptyState);
            } else {
                adapter.setItems(results);
                resultList.setSelection(0);
                showState(contentState);
            }
        }


        private boolean containsId(List<PoemSearchActivity.PoemItem> items, int id) {
            if (items != null) {
                for (PoemSearchActivity.PoemItem item: items) {
                    if (item.id == id)
                        return true;
                }
            }
            return false;
        }

    }
    
    /**
     * Takes the first character of heads, looks up its summary row through
     * StringUtil.getInitialIndex and getNoteItem, and loads the poems listed in row.poemIds.
     * Returns null when heads is empty, no row is found, rowId is not positive, or getPoemItems
     * returns null.
     */
    private List<PoemSearchActivity.PoemItem> queryPoemsByInitial(String heads, long type) {
        List<PoemSearchActivity.PoemItem> results = null;
        if (!TextUtils.isEmpty(heads)) {
            final String key = heads.substring(0, 1);
            int letter = StringUtil.getInitialIndex(key);
            SummaryQuery.SummaryRow row = PoemDatabase.getInstance().getNoteItem(letter, 3L);
            if (row != null && row.rowId > 0) {
                List<PoemEntities.PoemLine> poem = PoemDatabase.getInstance().getPoemItems(row.poemIds, type);
                if (poem != null) {
                    results = new LinkedList<PoemSearchActivity.PoemItem>();
                    for (PoemEntities.PoemLine line : poem) {
                        PoemSearchActivity.PoemItem item = new PoemSearchActivity.PoemItem();
                        item.id = line.id;
                        item.title = line.name;
                        item.subtitle = line.author;
                        item.description = line.content;
                        item.type = line.type;
                        item.flags = line.sortOrder;
                        results.add(item);
                    }
                }
            }
        }
        return results;
    }
    
    /**
     * Queries getPoemsByDynasty once per non-empty token, passing dynasty through unchanged. A
     * single result list is returned as it is.
     */
    private List<PoemEntities.PoemLine> queryPoemsForTokens(String[] tokens, long dynasty) {
        List<List<PoemEntities.PoemLine>> result = new ArrayList<List<PoemEntities.PoemLine>>();
        for (String token : tokens) {
            if (!TextUtils.isEmpty(token))
                result.add(PoemDatabase.getInstance().getPoemsByDynasty(token, dynasty));
        }

        // 如果只有一个查询结果，直接跳到最后返回
        // 否则，进行结果交集的统计
        List<PoemEntities.PoemLine> finalTokens = new ArrayList<PoemEntities.PoemLine>();
        if (!result.isEmpty()) {
            if (result.size() == 1) {
                finalTokens.addAll(result.get(0));
            } else {
                // With several lists, collectCommon keeps each poem whose id appears in at least
                // two token lists. With tokens A, B and C, a poem found for A and B but not for C
                // is kept.
                for (List<PoemEntities.PoemLine> l : result) {
                    collectCommon(l, (ArrayList<List<PoemEntities.PoemLine>>) result, finalTokens);
                }
                // With three or fewer shared poems, up to the first three entries of each list are
                // also added. counter counts entries that are already present too, so each list
                // contributes at most three. The type change lets the later sort place these
                // extras after any higher-typed result, and it alters the PoemLine objects
                // returned by the database.
                if (finalTokens.size() <= 3) {
                    // 交集不超过三首时，为每个词补充前三首结果；
                    // 已有交集时，补充的结果类型置为0。
                    boolean exist = finalTokens.size() > 0;
                    for (List<PoemEntities.PoemLine> p : result) {
                        int counter = 0;
                        for (PoemEntities.PoemLine l : p) {
                            if (!finalTokens.contains(l)) {
                                if (exist)
                                    l.type = 0;
                                finalTokens.add(l);
                            }
                            counter++;
                            if (counter >= 3)
                                break;
                        }
                    }
                }
            }
        }
        return finalTokens;
    }
    
    /**
     * Adds each poem of current whose id matches one in another list of result, once per poem; the
     * equals check skips current itself.
     */
    private void collectCommon(List<PoemEntities.PoemLine> current, ArrayList<List<PoemEntities.PoemLine>> result, List<PoemEntities.PoemLine> finalTokens) {
        for (List<PoemEntities.PoemLine> l : result) {
            if (current.equals(l))
                continue;
            for (PoemEntities.PoemLine cl : current) {
                for (PoemEntities.PoemLine otl : l) {
                    if (cl.id == otl.id) {
                        if (!finalTokens.contains(cl))
                            finalTokens.add(cl);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Trims first, so leading or trailing spaces alone do not count. Only the ASCII space is
     * checked.
     */
    private boolean containsSpace(String keyword) {
        if (TextUtils.isEmpty(keyword))
            return false;
        keyword = keyword.trim();
        return keyword.contains(SPACE);
    }

    /**
     * Without an inner space, continuous mode chunks keywords longer than three characters and
     * otherwise returns the keyword alone. With spaces, empty pieces from repeated spaces are
     * dropped: "a  b" splits into a, an empty piece and b, and the result is a and b.
     */
    private String[] splitKeyword(String keyword, boolean continuous) {
        if (TextUtils.isEmpty(keyword)) {
            return new String[0];
        } else if (!containsSpace(keyword)) {
            if (continuous) {
                return keyword.length() <= 3 ? new String[]{ keyword } : splitIntoChunks(keyword);
            } else {
                return new String[] { keyword };
            }
        }

        keyword = keyword.trim();
        String[] words = keyword.split(SPACE);
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (TextUtils.isEmpty(word))
                continue;
            sb.append(word).append(COMMA);
        }
        String str = sb.toString();
        // Removes the trailing comma left by the loop.
        if (str.lastIndexOf(COMMA) == str.length() - 1) {
            str = str.substring(0, str.length() - 1);
        }
        return str.split(COMMA);
    }


    /**
     * Cuts the trimmed keyword into two-character pieces, with the last piece taking any
     * remainder, and appends the whole keyword. Keywords of up to three or more than twelve
     * characters come back unsplit. For ABCDEFG, size is 3 and the output is AB, CD, EFG, ABCDEFG.
     */
    private String[] splitIntoChunks(String keyword) {
        if (TextUtils.isEmpty(keyword))
            return new String[0];
        keyword = keyword.trim();
        if (TextUtils.isEmpty(keyword))
            return new String[0];
        if (keyword.length() <= 3) {
            return new String[] { keyword };
        }
        // 超过12个字符时不进行切分
        if (keyword.length() > 12)
            return new String[] { keyword };
        int size = keyword.length() / 2;
        String[] output = new String[size + 1]; // 切分结果加全量
        int offset = 0;
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {
                // 最后一个，用substring(offset)
                output[i] = keyword.substring(offset);
            } else {
                // 切片取两个字符
                output[i] = keyword.substring(offset, offset + 2);
            }
            offset += 2;
        }
        output[size] = keyword;
        return output;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * Keeps its own copy of the items, so clearing or replacing the fragment's results does not
     * change the displayed list until setItems is called again.
     */
    private class ResultAdapter extends BaseAdapter {

        private List<PoemSearchActivity.PoemItem> items = new LinkedList<PoemSearchActivity.PoemItem>();

        public ResultAdapter() {
        }

        public void setItems(List<PoemSearchActivity.PoemItem> list) {
            items.clear();
            if (list != null)
                items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getPoem(position);
        }

        public PoemSearchActivity.PoemItem getPoem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, not poem ids; the click handler reads the poem id from the
            // item.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder;
            // Reuses recycled rows through the ViewHolder stored in the view tag, so findViewById
            // runs only for newly inflated rows.
            if (convertView == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.poem_item_search_result, parent, false);
                holder = new ViewHolder();
                view.setTag(holder);
                holder.titleView = (TextView) view.findViewById(R.id.item_mingcheng);
                holder.authorView = (TextView) view.findViewById(R.id.item_zuozhe);
                holder.summaryView = (TextView) view.findViewById(R.id.item_zhaiyao);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            PoemSearchActivity.PoemItem item = getPoem(position);
            String mingcheng = item.title;
            String zuozhe = item.subtitle;
            String zhaiyao = item.description;
            holder.titleView.setText(mingcheng);
            holder.authorView.setText(zuozhe);
            holder.summaryView.setText(zhaiyao);

           return view;
        }

    }

    private class ViewHolder {
        private TextView titleView;
        private TextView authorView;
        private TextView summaryView;
    }
}
