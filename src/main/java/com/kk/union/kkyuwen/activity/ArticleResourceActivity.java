/*
 * Shows a paged list of articles fetched from the server under a search condition (grade, type,
 * category and order) that is loaded from ArticleSearchPref and saved back to it. onCreate binds
 * the views, reads the type from the launching intent, restores the saved condition and requests
 * page 1. loadArticles then sends an ArticleRecommendRequest, and its response fills the shared
 * articles list that ArticleAdapter reads. Changing a condition in the dialog clears the list and
 * restarts from page 1, while scrolling to the footer requests the next page. Every request
 * carries one tag, so onDestroy can cancel whichever are still pending.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.kkyuwen.support.ArticleSearchPref;
import com.kk.union.kkyuwen.support.ArticleSearchPref.SearchCondition;
import com.kk.union.kkyuwen.view.ArticleConditionDialog;
import com.kk.union.kkyuwen.view.ArticleConditionView;
import com.kk.union.kkyuwen.view.HighLightTextView;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.ArticleRecommendRequest;
import com.kk.union.net.request.ArticleRecommendRequest.ArticleRecommendResp;
import com.kk.union.net.request.ArticleRecommendRequest.ArticleRecommendResp.ArticleRecommend;
import com.kk.union.log.ErrorReporter;
import com.kk.union.view.MultiListView;

import java.util.ArrayList;

public class ArticleResourceActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ArticleConditionDialog.OnConditionListener,
        ArticleConditionView.ConditionClickListener {

    /**
     * Intent extra key holding the article type; when it is absent, the type falls back to
     * DEFAULT_TYPE.
     */
    public static final String EXTRA_TYPE = "type";

    private static final int DEFAULT_TYPE = 1;

    private Context context;
    private FrameLayout emptyView;
    private ImageView backButton;
    private ArticleConditionView conditionView;
    private ArticleConditionDialog conditionDialog;
    private MultiListView listView;

    /**
     * Current article type. It starts from the intent extra, can be replaced by the dialog's type
     * choice, is sent with every request and picks the resume event.
     */
    private int articleType;
    /**
     * One-based page number for the next request: reset to 1 on start and on any condition change,
     * and raised by one on each load-more.
     */
    private int page;
    private SearchCondition condition;
    private ArticleSearchPref conditionManager;
    /**
     * Results gathered across pages. It stays null until the first response, and an empty list may
     * be replaced outright by a response's data.
     */
    private ArrayList<ArticleRecommend> articles;
    private ArticleAdapter adapter;

    /**
     * One shared tag for every request this screen sends, so onDestroy can cancel them all with a
     * single cancelAll call.
     */
    private Object requestTag = new Object();

    private MultiListView.OnRefreshListener refreshListener = new MultiListView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull-to-refresh only ends the header animation; it sends no request and leaves the
            // list as it is.
            listView.onRefreshComplete();
        }

        @Override
        public void onLoadMore() {
            // Advances the page before requesting, so the first load-more after start asks for
            // page 2.
            page = page + 1;
            loadArticles(articleType,page);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_article_resource);
        // Order matters: initCondition needs the conditionView bound by initViews, and
        // loadArticles needs the condition and conditionManager set up by initCondition.
        initViews();
        initCondition();
        initAdapter();
        loadArticles(articleType, page);
    }

    private void initViews() {
        emptyView = (FrameLayout) findViewById(R.id.article_list_empty);
        backButton = (ImageView) findViewById(R.id.btn_back);
        conditionView = (ArticleConditionView) findViewById(R.id.article_search_condition);
        conditionDialog = (ArticleConditionDialog) findViewById(R.id.article_search_condition_dialog);
        listView = (MultiListView) findViewById(R.id.article_search_list);

        emptyView.setVisibility(View.GONE);
        conditionView.setClickListener(this);
        conditionDialog.setOnConditionListener(this);
        backButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setFooterAble(true);
        listView.setHeaderAble(true);
        listView.setOnRefreshListener(refreshListener);
    }

    private void initCondition() {
        articleType = getIntent().getIntExtra(EXTRA_TYPE, DEFAULT_TYPE);
        if(conditionManager == null) {
            conditionManager = ArticleSearchPref.getInstance(context);
        }
        // Restores the saved condition for this type. loadArticles writes it back before each
        // request, so the last choice persists.
        condition = conditionManager.selectType(articleType);
        conditionView.bindSearchParam(articleType,condition);

        page = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the current articleType, which the dialog may have changed since onCreate, so the
        // event follows the type being shown.
        if (articleType == 1) {
            ErrorReporter.onEvent(context,"article_resource_demo_resume");
        } else {
            ErrorReporter.onEvent(context,"article_resource_res_resume");
        }
    }

    private void initAdapter() {
        if (this.adapter == null) {
            adapter = new ArticleAdapter();
        }
        listView.setDivider(null);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if(v.equals(backButton)) {
            finish();
        }
    }

    @Override
    public void onConditionChanged(int type,String value) {
        // The dialog's code picks the field to change: 1 is grade, 2 is article type, 3 is
        // category and 4 is order.
        switch (type) {
            case 1:
                condition.setGrade(ArticleSearchPref.gradeOf(context, value));
                break;
            case 2:
                int oldType = condition.getType();
                int newType = ArticleSearchPref.gradeOf(context,value);
                // When the type really changes, the category is reset to the all-categories
                // string; choosing the same type keeps the current category.
                if(oldType != newType){
                    condition.setCategory(context.getResources().getString(R.string.yuwen_article_category_all));
                }
                condition.setType(newType);
                articleType = condition.getType();
                break;
            case 3:
                condition.setCategory(value);
                break;
            case 4:
                // The order arrives as a numeric string, so "2" becomes arrange 2; Integer.valueOf
                // throws NumberFormatException on any other text.
                int order = Integer.valueOf(value).intValue();
                condition.setArrange(order);
                break;
            default:
                break;
        }
        conditionView.bindSearchParam(articleType, condition);
        conditionDialog.toggle();
        // Clears old results before requesting page 1. The response handler then sees an empty
        // list and takes the new data as the whole list instead of appending to it.
        if (articles != null) {
            articles.clear();
            adapter.notifyDataSetChanged();
        }
        page = 1;
        loadArticles(articleType, page);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header
        if (position >= 1 && position - 1 < articles.size()) {
            // The header shifts positions by one, so tapping position 3 opens articles.get(2).
            ArticleRecommend selectedArticle = articles.get(position - 1);

            Intent intent = new Intent(context, ArticleInfoActivity.class);
            intent.putExtra("article_id", selectedArticle.id);
            intent.putExtra("title", selectedArticle.title);
            intent.putExtra("type", selectedArticle.type);
            context.startActivity(intent);
        }
    }

    @Override
    public void onConditionClick(int type) {
        // Opens the dialog on the tab that matches the clicked condition.
        conditionDialog.setSelectedTab(type);
        conditionDialog.toggle();
    }

    private void loadArticles(final int type,int page) {
        this.articleType = type;
        // Saves the condition before each request so it is restored the next time this type is
        // opened.
        conditionManager.saveCondition(condition);

        ArticleRecommendRequest request = new ArticleRecommendRequest(condition,articleType,page,
                new Response.Listener<ArticleRecommendResp>() {
                    @Override
                    public void onResponse(ArticleRecommendResp response) {
                        // A null or empty list is replaced by the response data, which may itself
                        // be null. Otherwise only non-empty pages are appended, so a blank page
                        // leaves the list unchanged.
                        if (articles == null || articles.size() == 0) {
                            articles = response.data;
                        } else {
                            if (response.data != null && response.data.size() > 0) {
                                articles.addAll(response.data);
                            }
                        }
                        // Shows the list when it has rows. Otherwise it shows the empty view and
                        // keeps the condition bar in front so the search can still be changed.
                        if(articles != null && articles.size() > 0) {
                            if (adapter == null) {
                                adapter = new ArticleAdapter();
                            }
                            adapter.notifyDataSetChanged();
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            listView.bringToFront();
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            conditionView.setVisibility(View.VISIBLE);
                            conditionView.bringToFront();
                        }
                        // Both loading indicators are cleared on success and on failure, so the
                        // list does not stay in a loading state.
                        listView.onRefreshComplete();
                        listView.onLoadComplete();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                        listView.onRefreshComplete();
                        listView.onLoadComplete();
                    }
                });

        request.setTag(requestTag);
        // Caching is turned off so each page and condition is fetched fresh.
        request.setShouldCache(false);
        VolleyQueues.getExistingQueue().add(request);
    }

    private class ArticleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Null and empty lists both count as zero rows.
            return (articles != null && articles.size() > 0) ? articles.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (articles != null && articles.size() > 0) ? articles.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is built on each call; for a recycled row it is replaced by the holder
            // stored in the view's tag.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.article_search_list_item, null);
                holder.titleView = (HighLightTextView) convertView.findViewById(R.id.article_list_item_title);
                holder.gradeView = (TextView) convertView.findViewById(R.id.article_list_item_grade);
                holder.catalogView = (TextView) convertView.findViewById(R.id.article_list_item_catalog);
                holder.wordCountView = (TextView) convertView.findViewById(R.id.article_list_item_word_count);
                holder.summaryView = (HighLightTextView) convertView.findViewById(R.id.article_list_item_summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ArticleRecommend article = (ArticleRecommend)getItem(position);
            holder.titleView.setText(article.title);
            holder.gradeView.setText(article.gradeName);
            holder.catalogView.setText(article.category);
            // Puts the word count, passed as text, into the localized format string.
            String wordCount = String.format(getResources().getString(R.string.yuwen_article_item_word_count),
                                             String.valueOf(article.wordCount));
            holder.wordCountView.setText(wordCount);
            holder.summaryView.setText(article.summary);
            return convertView;
        }
    }

    private class ViewHolder {
        HighLightTextView titleView;
        TextView gradeView;
        TextView catalogView;
        TextView wordCountView;
        HighLightTextView summaryView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is null-checked before pending tagged requests are cancelled, so their
        // responses are not delivered to a finished activity.
        RequestQueue queue = VolleyQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
    }
}
