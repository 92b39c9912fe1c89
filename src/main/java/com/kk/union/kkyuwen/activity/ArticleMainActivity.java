/*
 * Builds the composition home screen: a list whose header holds the demo and resource entries,
 * followed by hot demo articles fetched over Volley on create. The fetched list lives in articles,
 * which the adapter reads on every redraw and treats as empty while null, so only the header shows
 * until the response arrives. Taps go to the search screen, to ArticleResourceActivity with a type
 * extra, or to ArticleInfoActivity for an article. A failed load shows a view that retries when
 * tapped, and onDestroy cancels the pending request by tag.
 */
package com.kk.union.kkyuwen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.kkyuwen.support.ArticleSearchPref;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.ArticleRecommendRequest;
import com.kk.union.net.request.ArticleRecommendRequest.ArticleRecommendResp;
import com.kk.union.net.request.ArticleRecommendRequest.ArticleRecommendResp.ArticleRecommend;

import java.util.ArrayList;

/**
 * 作文首页：搜索入口，范文和素材两个分类，热门范文列表
 */
public class ArticleMainActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Type codes sent as ArticleResourceActivity.EXTRA_TYPE and used in the hot-list request; 1
     * also matches ArticleInfoActivity's default type.
     */
    private static final int TYPE_DEMO = 1;
    private static final int TYPE_RES = 2;

    private Context context;
    private ImageView backButton;
    private TextView searchText;
    private ListView listView;
    private View demoButton;
    private View resButton;
    private View loadingView;
    private View loadFailedView;

    /**
     * Null until the first successful response; each response replaces it wholesale with
     * response.data rather than appending.
     */
    private ArrayList<ArticleRecommend> articles;
    private ArticleAdapter adapter;

    /**
     * A per-instance tag, so onDestroy cancels only this screen's requests on the shared queue.
     */
    private Object requestTag = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_acticle_main);
        initViews();
        loadArticles();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.button_back);
        searchText = (TextView) findViewById(R.id.tv_search_input);
        listView = (ListView) findViewById(R.id.article_main_list_hot_demo);
        loadingView = findViewById(R.id.article_main_loading);
        loadFailedView = findViewById(R.id.article_main_load_failed);

        // 范文、素材入口在列表头部
        View header = LayoutInflater.from(context).inflate(R.layout.activity_acticle_main_list_header, null);
        demoButton = header.findViewById(R.id.article_demo_container);
        resButton = header.findViewById(R.id.article_res_container);
        listView.addHeaderView(header);

        adapter = new ArticleAdapter();
        listView.setDivider(null);
        listView.setAdapter(adapter);

        backButton.setOnClickListener(this);
        searchText.setOnClickListener(this);
        demoButton.setOnClickListener(this);
        resButton.setOnClickListener(this);
        loadFailedView.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        // The failure view starts hidden; loadArticles shows it only from the error callback.
        loadFailedView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(searchText)) {
            startActivity(new Intent(context, ArticleSearchActivity.class));
        } else if (v.equals(demoButton)) {
            Intent intent = new Intent(context, ArticleResourceActivity.class);
            intent.putExtra(ArticleResourceActivity.EXTRA_TYPE, TYPE_DEMO);
            startActivity(intent);
        } else if (v.equals(resButton)) {
            Intent intent = new Intent(context, ArticleResourceActivity.class);
            intent.putExtra(ArticleResourceActivity.EXTRA_TYPE, TYPE_RES);
            startActivity(intent);
        } else if (v.equals(loadFailedView)) {
            loadArticles();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header
        if (articles != null && position >= 1 && position - 1 < articles.size()) {
            ArticleRecommend article = articles.get(position - 1);
            Intent intent = new Intent(context, ArticleInfoActivity.class);
            // These extra keys and the article's type are the ones ArticleInfoActivity reads.
            intent.putExtra("article_id", article.id);
            intent.putExtra("title", article.title);
            intent.putExtra("type", article.type);
            startActivity(intent);
        }
    }

    /**
     * 热门范文：不带筛选条件的第一页范文
     */
    private void loadArticles() {
        loadingView.setVisibility(View.VISIBLE);
        loadFailedView.setVisibility(View.GONE);

        // Demo type with both range bounds left at ArticleSearchPref.RANGE_NONE, sent with
        // TYPE_DEMO and 1 to the request.
        ArticleSearchPref.SearchCondition condition = new ArticleSearchPref.SearchCondition();
        condition.setType(TYPE_DEMO);
        condition.setMin(ArticleSearchPref.RANGE_NONE);
        condition.setMax(ArticleSearchPref.RANGE_NONE);
        ArticleRecommendRequest request = new ArticleRecommendRequest(condition, TYPE_DEMO, 1,
                new Response.Listener<ArticleRecommendResp>() {
                    @Override
                    public void onResponse(ArticleRecommendResp response) {
                        // The loading view is hidden in both callbacks, so it comes down whichever
                        // way the request ends.
                        loadingView.setVisibility(View.GONE);
                        articles = response.data;
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingView.setVisibility(View.GONE);
                        loadFailedView.setVisibility(View.VISIBLE);
                    }
                });
        request.setTag(requestTag);
        // Caching is off, so every load and every retry goes to the network instead of replaying a
        // stored response.
        request.setShouldCache(false);
        // Tagged above so onDestroy can cancel it if the screen closes before the response
        // arrives.
        VolleyQueues.getExistingQueue().add(request);
    }

    private class ArticleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list counts as zero rows, which keeps the adapter usable before the first
            // response.
            return articles != null ? articles.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return articles != null ? articles.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // New rows are inflated and their child views looked up once, then kept in a
                // ViewHolder tag that recycled rows reuse.
                convertView = LayoutInflater.from(context).inflate(R.layout.article_main_list_item, null);
                holder = new ViewHolder();
                holder.headerView = convertView.findViewById(R.id.article_list_header);
                holder.titleView = (TextView) convertView.findViewById(R.id.article_list_item_title);
                holder.gradeView = (TextView) convertView.findViewById(R.id.article_list_item_grade);
                holder.catalogView = (TextView) convertView.findViewById(R.id.article_list_item_catalog);
                holder.wordCountView = (TextView) convertView.findViewById(R.id.article_list_item_word_count);
                holder.summaryView = (TextView) convertView.findViewById(R.id.article_list_item_summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 只有第一项带“热门范文”标题
            holder.headerView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            ArticleRecommend article = (ArticleRecommend) getItem(position);
            holder.titleView.setText(article.title);
            holder.gradeView.setText(article.gradeName);
            holder.catalogView.setText(article.category);
            // The count is formatted into the resource string's placeholder; for example, 450
            // becomes "450" inside that text.
            holder.wordCountView.setText(String.format(getResources().getString(R.string.yuwen_article_item_word_count),
                    String.valueOf(article.wordCount)));
            holder.summaryView.setText(article.summary);
            return convertView;
        }
    }

    private class ViewHolder {
        View headerView;
        TextView titleView;
        TextView gradeView;
        TextView catalogView;
        TextView wordCountView;
        TextView summaryView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelled Volley requests deliver no callbacks, so the listeners above cannot touch this
        // finished screen's views.
        RequestQueue queue = VolleyQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
    }
}
