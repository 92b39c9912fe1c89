/*
 * Shows one article as a web page under a header. The launching intent supplies the article id,
 * its title and a type that picks the header label. The page address is built from the id and
 * loaded into a WebView with JavaScript on. Any load error reported to the WebViewClient reveals a
 * failure view, and tapping that view hides it and loads the same address again.
 */
package com.kk.union.kkyuwen.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.net.queue.HostRewriter;

/**
 * 文章详情：标题和网页正文
 */
public class ArticleInfoActivity extends BaseActivity implements View.OnClickListener {

    private static final String ARTICLE_URL = "http://app.example/article/";

    private ImageView backButton;
    private TextView titleText;
    private TextView contentTitleText;
    private WebView webView;
    private View failedLayout;

    private int articleId;
    private String title;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        // A missing id falls back to 0, so the page loaded ends in "0.html".
        articleId = getIntent().getIntExtra("article_id", 0);
        title = getIntent().getStringExtra("title");
        // Without a type extra, the default 1 selects the demo-article label.
        type = getIntent().getIntExtra("type", 1);
        initViews();
        loadArticle();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.image_back);
        titleText = (TextView) findViewById(R.id.title_text);
        contentTitleText = (TextView) findViewById(R.id.article_content_title);
        webView = (WebView) findViewById(R.id.webView);
        failedLayout = findViewById(R.id.failed_layout);

        // 类型1为范文，其余为素材
        titleText.setText(type == 1 ? R.string.yuwen_article_type_demo : R.string.yuwen_article_type_res);
        contentTitleText.setText(title);

        backButton.setOnClickListener(this);
        failedLayout.setOnClickListener(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new ArticleWebClient());
    }

    private void loadArticle() {
        // Hidden before each load so a retry from the failure view starts without it; it only
        // reappears if the new load reports an error.
        failedLayout.setVisibility(View.GONE);
        // For id 42 the address is ARTICLE_URL + "42.html", passed through HostRewriter.rewrite
        // before loading.
        webView.loadUrl(HostRewriter.rewrite(ARTICLE_URL + articleId + ".html"));
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(failedLayout)) {
            loadArticle();
        }
    }

    private class ArticleWebClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            failedLayout.setVisibility(View.VISIBLE);
        }
    }
}
