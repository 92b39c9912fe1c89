/*
 * Shows a paged list of news articles whose feed depends on the user's identity, using a
 * MultiListView with a pull-to-refresh header and a load-more footer. Every page request goes
 * through loadNewsPage, which builds a signed URL, skips pages already recorded in loadedPages and
 * fills newsItems, the list the adapter reads. nextPage and loadedPages are the shared paging
 * state: loadFirstPage resets them, a successful response advances them, and a failed first page
 * falls back to a disk-cached copy of the same URL. A ViewFlipper switches among content, loading
 * and empty views, and choosing a new identity through an activity result reloads from page one.
 */
package com.kk.union.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.opensource.cache.DiskCache;
import com.kk.union.R;
import com.kk.union.activity.FindNewsDetailActivity;
import com.kk.union.activity.MineInfoEditIdentityActivity;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.netbean.FindInfoResp;
import com.kk.union.net.netbean.FindNewsInfo;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.FindNewsInfoRequest;
import com.kk.union.user.IdentityPrefs;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.UiUtil;
import com.kk.union.util.UrlUtil;
import com.kk.union.view.MultiListView;

import java.util.ArrayList;

public class FindNewsFragment extends Fragment implements OnClickListener {
    /**
     * Number of items asked for per request; sent as the size parameter.
     */
    private static final int PAGE_SIZE = 10;
    private static final int FIRST_PAGE = 1;
    public static final String PAGE_KEY = "page";
    /**
     * Keys for showState; each maps to a ViewFlipper child index (content 0, loading 1, empty 2).
     */
    private final int STATE_CONTENT = 1;
    private final int STATE_LOADING = 2;
    private final int STATE_EMPTY = 3;
    private ViewFlipper newsFlipper;
    private MultiListView newsList;
    private NewsAdapter newsAdapter;
    private ImageButton toTopButton;
    private TextView failedText;

    /**
     * Page number the next load-more asks for; starts at 1 and goes up by one after each
     * successful response, so it is 2 once the first page has loaded.
     */
    private int nextPage = FIRST_PAGE;
    /**
     * 0 is also accepted and maps to the generic app name in loadNewsPage.
     */
    private int userIdentity; //1为学生版，2为家长版，3为老师版

    /**
     * One tag shared by every request, so onDestroy can cancel all of them with a single call.
     */
    private Object requestTag = new Object();

    /**
     * Pages that already loaded, used as a set with the page number as both key and value, so
     * loadNewsPage does not request the same page again until a refresh clears it.
     */
    private SparseIntArray loadedPages = new SparseIntArray();

    /**
     * Backing list for NewsAdapter; cleared on a refresh response or a cache fallback and appended
     * to on load-more.
     */
    private ArrayList<FindNewsInfo> newsItems = new ArrayList<FindNewsInfo>();

    private TextView switchIdentityText;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_find_main, null);
        View mainLayout = rootView.findViewById(R.id.find_main_layout);
        // Pads the content below the status bar when the bar is drawn over the layout (immersive
        // mode, certain devices, or API 19+) and its height is known; a height of 0 leaves the
        // layout unpadded.
        if ((AppConfig.immersiveStatusBar || DisplayUtils.isMeizuAboveKitKat() || Build.VERSION.SDK_INT >= 19)
                && AppConfig.statusBarHeight > 0) {
            mainLayout.setPadding(0, AppConfig.statusBarHeight, 0, 0);
        }
        // The shared title bar is reused here: the back button is hidden and the right-side text
        // becomes the identity switch button.
        rootView.findViewById(R.id.image_back).setVisibility(View.GONE);
        ((TextView)rootView.findViewById(R.id.title_text)).setText(R.string.find);
        rootView.findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
        switchIdentityText = (TextView)rootView.findViewById(R.id.finish_text);
        switchIdentityText.setVisibility(View.VISIBLE);
        switchIdentityText.setText(R.string.user_switch_identity);
        switchIdentityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        switchIdentityText.setOnClickListener(FindNewsFragment.this);
        newsFlipper = (ViewFlipper) rootView.findViewById(R.id.find_news_viewflipper);
        // Starts on the content child; onViewCreated switches to the loading child right after.
        newsFlipper.setDisplayedChild(0);
        newsList = (MultiListView) rootView.findViewById(R.id.find_news_list);
        // Header and footer enable the onRefresh and onLoadMore callbacks set below.
        newsList.setHeaderAble(true);
        newsList.setFooterAble(true);
        newsAdapter = new NewsAdapter();
        newsList.setAdapter(newsAdapter);
        // Pulling down reloads from page one; reaching the footer asks for nextPage.
        newsList.setOnRefreshListener(new MultiListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadFirstPage();
            }

            @Override
            public void onLoadMore() {
                loadNextPage();
            }

        });
        newsList.setUserOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Shows the back-to-top button once the first row has scrolled off and hides it
                // again at the top; the visibility checks avoid repeating setVisibility on every
                // scroll event.
                if (toTopButton != null) {
                    if (firstVisibleItem > 0) {
                        if (toTopButton.getVisibility() == View.GONE) {
                            toTopButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (toTopButton.getVisibility() == View.VISIBLE) {
                            toTopButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
        newsList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening an article needs the network, so a tap while offline only shows a toast.
                if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                    UiUtil.showToast(
                            getActivity(), R.string.network_not_connect);
                    return;
                }
                FindNewsInfo info = (FindNewsInfo) parent.getItemAtPosition(position);
                // Rows with a missing or non-positive id are ignored; the id is passed to the
                // detail screen as a string extra.
                if (info != null && info.id > 0 && getActivity() != null) {
                    Intent intent = new Intent(getActivity(),
                            FindNewsDetailActivity.class);
                    intent.putExtra("artic_id",
                            String.valueOf(info.id));
                    intent.putExtra("thumb_url",
                            info.imageUrl);
                    intent.putExtra("share_title",
                            info.name);
                    intent.putExtra("category_id",
                            info.cateId);
                    intent.putExtra("category_name",
                            info.cateName);
                    startActivity(intent);
                    ErrorReporter.onEvent(getActivity(), "find_news_result_click");
                }
            }
        });
        failedText = (TextView) rootView.findViewById(R.id.failed_txt);
        failedText.setOnClickListener(this);
        toTopButton = (ImageButton) rootView.findViewById(R.id.find_news_to_top_btn);
        toTopButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loading view stays until the first response or the cache fallback replaces it.
        showState(STATE_LOADING);
        // onResume comes later, so the first request reads the identity here.
        userIdentity = IdentityPrefs.getIdentity(getActivity());
        loadFirstPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Re-reads the identity so the next request uses a value saved elsewhere; it does not
            // reload the list itself.
            userIdentity = IdentityPrefs.getIdentity(getActivity());
        }
        if (getActivity() != null) {
            ErrorReporter.onEvent(getActivity(), "find_main_resume");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 matches identityRequestCode used by openIdentityEdit. The default -1 or any value
        // outside 0 to 3 leaves the identity and list unchanged; an accepted value shows the
        // loading view and reloads from page one.
        if (100 == requestCode
                && data != null) {
            int tempAuthor = data.getIntExtra("param_user_identity", -1);
            if (tempAuthor == 1
                    || tempAuthor == 2
                    || tempAuthor == 3
                    || tempAuthor == 0) {
                userIdentity = tempAuthor;
                showState(STATE_LOADING);
                loadFirstPage();
            }
        }
    }

    private void loadFirstPage() {
        // The loaded-page record is cleared first, otherwise the guard in loadNewsPage would drop
        // the page-one request.
        loadedPages.clear();
        nextPage = FIRST_PAGE;
        loadNewsPage(nextPage, false);
    }

    private void loadNextPage() {
        // Asks for whatever page the last success advanced to; if that page is already recorded
        // the call does nothing.
        loadNewsPage(nextPage, true);
    }

    /**
     *
     * @param page 第几页
     * @param loadMore 是否是加载更多后调用的
     */
    private void loadNewsPage(final int page, final boolean loadMore) {
        // A page already recorded as loaded is not requested again.
        if (loadedPages.indexOfKey(page) >= 0) {
            return;
        }
        //学生版APP名称：kkunion_student
        //家长版APP名称：kkunion_parent
        //老师版APP名称：kkunion_teacher
        //其他情况：kkunion_others
        String appName = "kkunion_others";
        if (userIdentity == 1) {
            appName = "kkunion_student";
        } else if (userIdentity == 2) {
            appName = "kkunion_parent";
        } else if (userIdentity == 3) {
            appName = "kkunion_teacher";
        } else if (userIdentity == 0) {
            appName = "kkunion_others";
        } else {
            Logger2.reportUnexpected();
        }
        String url = UrlUtil.addParam("http://news-cms.example/app/category/listCategoryByApp.do", "app", appName);
        // The token is the MD5 of the app name, the page number and a fixed suffix joined
        // together, so it differs per identity and per page; page 2 for a student hashes
        // "kkunion_student2" followed by that suffix.
        url = UrlUtil.addParam(
                url, "token", DisplayUtils.md5String(appName + page + "TOKEN_SALT_PLACEHOLDER"));
        url = UrlUtil.addParam(url, PAGE_KEY, String.valueOf(page));
        url = UrlUtil.addParam(url, "size", String.valueOf(PAGE_SIZE));
        // The full URL, including page and size, is kept as the source of the cache key, so each
        // identity and page has its own cached copy.
        final String cacheUrl = url;
        FindNewsInfoRequest request = new FindNewsInfoRequest(url,
                new Response.Listener<FindInfoResp>() {

                    @Override
                    public void onResponse(FindInfoResp response) {
                        // A refresh clears the list before the status check, so a non-200 first
                        // page is either refilled from the cache or left empty.
                        if (!loadMore) {
                            newsItems.clear();
                        }
                        if (response.getStatus() == 200) {
                            showState(STATE_CONTENT);
                            // Success advances paging even when the data list is empty, so the
                            // next load-more asks for the following page.
                            nextPage += 1;
                            loadedPages.put(page, page);
                            if (response.getData() != null && !response.getData().isEmpty()) {
                                newsItems.addAll(response.getData());
                            }
                        } else {
                            // Non-200 responses for later pages change nothing; only page one
                            // falls back to the cache.
                            if (page == FIRST_PAGE) {
                                loadCachedNews(cacheUrl);
                            }
                        }
                        // Both the refresh header and the load-more footer are finished whatever
                        // the status was.
                        newsAdapter.notifyDataSetChanged();
                        //关闭loading、载入更多
                        newsList.onRefreshComplete();
                        newsList.onLoadComplete();
                    }


                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Spinners stop first; page one then falls back to the disk cache while
                        // later pages only show a toast.
                        newsList.onRefreshComplete();
                        newsList.onLoadComplete();
                        if (page == FIRST_PAGE) {
                            loadCachedNews(cacheUrl);
                        } else {
                            UiUtil.showToast(
                            getActivity(), R.string.network_not_connect);
                        }
                    }
                });
        request.setTag(requestTag);
        request.execute();
    }

    /**
     * 使用缓存显示新闻数据
     * @param url 请求地址，用于生成缓存键
     */
    private void loadCachedNews(String url) {
        // Resets paging as if nothing had loaded, so a cache hit puts nextPage back at 2 and a
        // miss leaves it at 1.
        loadedPages.clear();
        nextPage = FIRST_PAGE;
        newsItems.clear();
        // The cache key is the MD5 of the same request URL built in loadNewsPage.
        String cacheKey = DisplayUtils.md5String(url);
        String stringValue = DiskCache.getInstance(getActivity()).getString(cacheKey);
        if (!TextUtils.isEmpty(stringValue)) {
            FindInfoResp menuItems = new com.google.gson.Gson().fromJson(
                    stringValue, FindInfoResp.class);
            // Cached data counts only when it parses to status 200 with a non-empty list; anything
            // else, or no entry at all, shows the empty view.
            if (menuItems.getStatus() == 200 && menuItems.getData() != null
                    && !menuItems.getData().isEmpty()) {
                showState(STATE_CONTENT);
                nextPage += 1;
                loadedPages.put(FIRST_PAGE, FIRST_PAGE);
                newsItems.addAll(menuItems.getData());
                newsAdapter.notifyDataSetChanged();
                return;
            }
        }
        showState(STATE_EMPTY);

    }

    /**
     * Switches the flipper child; an unknown state is reported and leaves the current child shown.
     */
    private void showState(int state) {
        switch (state) {
            case STATE_CONTENT:
                newsFlipper.setDisplayedChild(0);
                break;
            case STATE_LOADING:
                newsFlipper.setDisplayedChild(1);
                break;
            case STATE_EMPTY:
                newsFlipper.setDisplayedChild(2);
                break;
            default:
                Logger2.reportUnexpected();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping the failure text retries from page one, but only when online; the back-to-top
        // button scrolls smoothly to the first row.
        if (v.equals(failedText)) {
            if (!NetworkUtils.isNetworkAvailable(getActivity())) {
                UiUtil.showToast(
                        getActivity(), R.string.network_not_connect);
                return;
            }
            showState(STATE_LOADING);
            loadFirstPage();
        } else if (v.equals(toTopButton)) {
            newsList.smoothScrollToPosition(0);
        } else if (v.equals(switchIdentityText)) {
            openIdentityEdit();
        }
    }

    /**
     * onActivityResult checks the literal 100, so the two values must stay equal.
     */
    private final int identityRequestCode = 100;
    private void openIdentityEdit() {
        Intent intent = new Intent(getActivity(), MineInfoEditIdentityActivity.class);
        // The flag extra 2 is handed to the identity editor as it stands.
        intent.putExtra("param_user_identity_flag", 2);
        startActivityForResult(intent, identityRequestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancellation is skipped when no existing queue is returned.
        RequestQueue queue = VolleyQueues
                .getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
    }

    /**
     * Adapter over newsItems; getItem returns the FindNewsInfo at that position, which the item
     * click handler casts back.
     */
    private class NewsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return newsItems.size();
        }

        @Override
        public Object getItem(int position) {
            return getNewsInfo(position);
        }

        public FindNewsInfo getNewsInfo(int position) {
            return newsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            NewsViewHolder holder;
            // Holder reuse: a new row is inflated and its holder stored as the view tag, and a
            // recycled row reads the holder back instead of looking its views up again.
            if (convertView == null) {
                holder = new NewsViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(
                        R.layout.news_info_item_type_withdate_normal, parent, false);
                holder.cover = (NetworkImageView) convertView.findViewById(R.id.img_cover);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.typeName = (TextView) convertView.findViewById(R.id.type_name);
                holder.typeDate = (TextView) convertView.findViewById(R.id.type_date);
                convertView.setTag(holder);
            } else {
                holder = (NewsViewHolder) convertView.getTag();
            }
            FindNewsInfo item = getNewsInfo(position);
            // The default drawable is passed along as the image placeholder for the cover.
            ImageManager.getInstance().displayNetworkImage(
                    item.getImageUrl(),
                    holder.cover,
                    R.drawable.union_news_ic_default);
            holder.title.setText(item.getName());
            holder.typeName.setText(item.getCateName());
            // The create time is shown as a relative time string.
            holder.typeDate.setText(DisplayUtils.formatRelativeTime(item.getCreateTime(), getActivity()));
            return convertView;
        }

    }

    /**
     * Holds the four views of one row so getView can fill a recycled row without searching for
     * them.
     */
    private class NewsViewHolder {
        NetworkImageView cover;
        TextView title;
        TextView typeName;
        TextView typeDate;
    }

}
