/*
 * Shows the explanation sections of one lesson as swipeable pages with a tab indicator. onCreate
 * requires positive book and lesson ids, otherwise it finishes at once. The screen is kept on for
 * up to 30 minutes. Data comes from the book's local database through KewenDb (action 20002,
 * delivered to onResult) when that database exists, otherwise from a Volley request. Either path
 * fills explainList, attaches the pager adapter, binds the indicator and hides the loading view,
 * and tapping the failure view retries using the same choice of source.
 */
package com.kk.union.kkyuwen.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.opensource.view.ViewPagerIndicator;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.database.KewenDb;
import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.db.book.query.ExplainInfoTable;
import com.kk.union.kkyingyuk.view.ControllViewPager;
import com.kk.union.kkyuwen.view.KewenExplainView;
import com.kk.union.net.netbean.YuwenExplainInfoResp;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.YuwenExplainInfoRequest;
import com.kk.union.util.Logger2;
import com.kk.union.util.ScreenKeeper;

import java.util.ArrayList;
import java.util.List;

public class KewenExplainInfoActivity extends BaseActivity
        implements View.OnClickListener, DbWorker.ResultCallback {

    private static final String TAG = "KewenExplainInfo";
    private ControllViewPager viewPager;
    private ViewPagerIndicator viewPagerIndicator;
    /**
     * One explanation view per page position, reused whenever the pager instantiates that position
     * again.
     */
    private SparseArray<KewenExplainView> viewCache;
    private ExplainHandler handler;
    private int bookId;
    private int kewenId;
    private String kewenName;
    private List<ExplainInfoTable.ExplainItem> explainList;
    private ScreenKeeper screenLock;
    private final Object requestTag = new Object();
    private View loadingView;
    private View loadingFailedView;
    private ImageView backButton;
    private TextView titleText;
    private ExplainTabAdapter tabAdapter;
    private ExplainPagerAdapter pagerAdapter;
    private Context context;

    /**
     * Cache and handler exist before onCreate runs.
     */
    public KewenExplainInfoActivity() {
        viewCache = new SparseArray<>();
        handler = new ExplainHandler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.yuwen_activity_kewen_explain_info);
        bookId = getIntent().getIntExtra("param_book_id", 0);
        kewenId = getIntent().getIntExtra("param_kewen_id", 0);
        kewenName = getIntent().getStringExtra("param_kewen_name");

        // A missing id defaults to 0, so both ids must be positive or the activity is finished.
        if (kewenId > 0 && bookId > 0) {
            screenLock = new ScreenKeeper(getWindow());
            // 1800000 ms is 30 minutes; the timer is cancelled in onDestroy.
            screenLock.keepScreenOnFor(1800000L);
            initViews();
            loadExplainInfo(kewenId);
        } else {
            Logger2.logInvalidParams();
            finish();
        }
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.image_back_btn);
        backButton.setOnClickListener(KewenExplainInfoActivity.this);
        titleText = (TextView) findViewById(R.id.title_text);
        // The title is "<name> <suffix>"; without a name the layout's own title is left.
        if (!TextUtils.isEmpty(kewenName)) {
            titleText.setText(kewenName + " " + getString(R.string.yuwen_kewen_explains));
        }
        loadingView = findViewById(R.id.view_loading);
        loadingFailedView = findViewById(R.id.view_loading_failed);
        loadingFailedView.setVisibility(View.GONE);
        // The failure view doubles as the retry button handled in onClick.
        loadingFailedView.setOnClickListener(this);

        viewPagerIndicator = (ViewPagerIndicator) findViewById(R.id.tab_hor_lsw);
        viewPagerIndicator.setIndicatorColorResource(R.color.union_main_green);
        viewPagerIndicator.setTextColorResources(R.color.text_gray_333333, R.color.union_main_green);
        viewPagerIndicator.setOnPageChangeListener(new PageChangeListener());
        viewPagerIndicator.setTextSize(15);
        viewPager = (ControllViewPager) findViewById(R.id.kewen_explain_info_viewpager_id);

        // Keeps up to four pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(4);
        // Created here but attached to the pager only once explainList is filled, in onResponse or
        // onResult.
        pagerAdapter = new ExplainPagerAdapter();
        viewPager.setOnPageChangeListener(new PageChangeListener());
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            viewPager.setCurrentItem(position, true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * The presence of the book's own database decides between the local and the network source.
     */
    private boolean isBookDownloaded() {
        return BookDatabase.getInstance(bookId).isDatabaseExist();
    }

    private void loadExplainInfo(int kewenId) {
        if (isBookDownloaded()) {
            //已经下载的书显示本地知识点解析信息
            loadLocalExplains();
        } else {//未下载的书显示网络知识点解析信息
            requestExplainInfo(kewenId);
        }
    }

    private void loadLocalExplains() {
        // Asynchronous; the list arrives in onResult as action 20002.
        KewenDb.getInstance().getKewenList(20002, bookId, kewenId, -1L, this);
    }

    private void requestExplainInfo(int kewenId) {
        YuwenExplainInfoRequest request = new YuwenExplainInfoRequest(kewenId,
                new Response.Listener<YuwenExplainInfoResp>() {

                    @Override
                    public void onResponse(YuwenExplainInfoResp yuwenExplainInfoResp) {
                        // Each network detail becomes one ExplainItem, in the order the response
                        // gives them.
                        List<ExplainInfoTable.ExplainItem> items = new ArrayList<>();
                        for (YuwenExplainInfoResp.ExplainDetail detail : yuwenExplainInfoResp.getData()) {
                            items.add(detail.toExplainInfoList());
                        }

                        explainList = items;

                        // The adapter is attached only now, so the pager's first look at it sees
                        // the filled list; the indicator is then bound to the pager.
                        viewPager.setAdapter(pagerAdapter);
                        viewPagerIndicator.setViewPager(viewPager);
                        if (pagerAdapter != null) {
                            pagerAdapter.notifyDataSetChanged();
                        }
                        loadingView.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        loadingView.setVisibility(View.GONE);
                        loadingFailedView.setVisibility(View.VISIBLE);
                    }
                });

        request.setTag(requestTag);

        VolleyQueues.getExistingQueue().add(request);
    }

    @Override
    public void onResult(int actionType, Object result) {

        switch (actionType) {
            case 20002:
                explainList = (List) result;
                // A null or empty local result is treated as a failure and shows the retry view.
                if (explainList == null || explainList.isEmpty()) {
                    loadingView.setVisibility(View.GONE);
                    loadingFailedView.setVisibility(View.VISIBLE);
                } else {
                    viewPager.setAdapter(pagerAdapter);
                    viewPagerIndicator.setViewPager(viewPager);
                    if (pagerAdapter != null) {
                        pagerAdapter.notifyDataSetChanged();
                    }
                    loadingView.setVisibility(View.GONE);
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(loadingFailedView)) {
            loadingView.setVisibility(View.VISIBLE);
            loadingFailedView.setVisibility(View.GONE);
            loadExplainInfo(kewenId);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels requests tagged with requestTag on the disk queue if it exists; screenLock is
        // null when the ids were invalid, hence the check.
        RequestQueue diskQueue = VolleyQueues.getDiskQueue(this);
        if (diskQueue != null) {
            diskQueue.cancelAll(requestTag);
        }
        if (screenLock != null) {
            screenLock.cancelTimer();
        }
        super.onDestroy();

    }

    /**
     * Builds one page per explanation item and takes page titles from explainList.
     */
    private class ExplainPagerAdapter extends PagerAdapter {
        @Override
        public CharSequence getPageTitle(int position) {
            return explainList.get(position).title;
        }

        @Override
        public int getCount() {
            // Reports zero pages until explainList has been set.
            return explainList == null ? 0 : explainList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            KewenExplainView view = null;
            // A cached view is reused but rebound with the current item, so a new explainList
            // still shows new content.
            if (viewCache.get(position) != null) {
                view = viewCache.get(position);
            } else {
                view = new KewenExplainView(KewenExplainInfoActivity.this);
                viewCache.put(position, view);
            }
            view.showItem(explainList.get(position), bookId);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in viewCache for reuse.
            View view = viewCache.get(position);
            if (view != null) {
                container.removeView(view);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so every
            // page is rebound to the new list.
            return PagerAdapter.POSITION_NONE;
        }
    }

    private class ExplainHandler extends Handler {
        public static final int MSG_START = 100;
        public static final int MSG_EXPLAIN_LOADED = 101;
        public static final int MSG_END = 200;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    break;
                case MSG_EXPLAIN_LOADED:
                    // For MSG_EXPLAIN_LOADED msg.obj replaces explainList, and the adapters are
                    // refreshed only when the new list has items; the other message codes do
                    // nothing.
                    explainList = (List) msg.obj;
                    if (explainList == null || explainList.size() == 0) {
                    } else {
                        if (tabAdapter != null) {
                            tabAdapter.notifyDataSetChanged();
                        }
                        if (pagerAdapter != null) {
                            pagerAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MSG_END:
                    break;
            }
        }
    }

    private class TabHolder {
        TextView tabNameView;
    }

    /**
     * Lists the section titles from explainList and colors the entry at selectedIndex green,
     * others in the normal text color.
     */
    private class ExplainTabAdapter extends BaseAdapter {

        private int selectedIndex;

        public ExplainTabAdapter() {
            selectedIndex = 0;
        }

        @Override
        public Object getItem(int position) {
            return getTabTitle(position);
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
        }

        @Override
        public int getCount() {
            return explainList == null ? 0 : explainList.size();
        }

        public String getTabTitle(int position) {
            return explainList.get(position).title;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TabHolder holder;
            if (convertView == null) {
                // Inflated against the parent without attaching, so the item's layout parameters
                // apply.
                convertView = getLayoutInflater().inflate(R.layout.yuwen_tab_item_kewen_explain,
                        parent, false);
                holder = new TabHolder();
                holder.tabNameView = (TextView) convertView.findViewById(R.id.tab_item_name);

                convertView.setTag(holder);
            } else {
                holder = (TabHolder) convertView.getTag();
            }

            // Colors are set on every bind because recycled items may carry the previous
            // highlight.
            if (position == selectedIndex) {
                holder.tabNameView.setTextColor(getResources().getColor(R.color.union_main_green));
            } else {
                holder.tabNameView.setTextColor(getResources().getColor(R.color.yuwen_main_text_color));
            }
            holder.tabNameView.setText(getTabTitle(position));

            return convertView;
        }

    }
}
