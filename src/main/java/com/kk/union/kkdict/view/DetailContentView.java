/*
 * Wraps a WebView, inflated from dict_view_detail_content, that shows HTML detail pages and can be
 * collapsed and restored around reloads. setWebContent loads directly, while
 * setWebContentOfFontSizeChange and clearContent blank the page, set the WebView's height to 0 and
 * bring back wrap-content height in 250 ms steps posted on the container. Script in the page calls
 * openDict to start DistributeActivity with a string. After each page finish, PageClient,
 * scheduleLoadCheck and LoadCheckRunnable share retryCount to ask the listener repeatedly until it
 * answers true or the limit is hit.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.kk.union.R;
import com.kk.union.kkdict.activity.DistributeActivity;
import com.kk.union.util.Logger2;
import com.kk.union.util.ToastFacade;

/**
 * Shows HTML detail content in a WebView and exposes a JS bridge named "kkdict". After each page
 * finish it polls the load listener every 100 ms. retryCount is reset on each page finish, so at
 * most 1000 checks (about 100 s) follow each load.
 */
public class DetailContentView extends FrameLayout implements View.OnTouchListener{
    /**
     * Accepted by setShow; other values are only logged.
     */
    public static final int SHOW_GONE = 1;
    public static final int SHOW_VISIBLE = 2;

    private static final int RETRY_DELAY_MS = 100;
    private static final int MAX_RETRY_COUNT = 1000;

    private static final String JS_INTERFACE_NAME = "kkdict";
    private Context context;
    private JsBridge jsBridge;
    private LinearLayout container;
    private WebView webView;
    private OnLoadFinishedListener loadFinishedListener;
    /**
     * Counts load checks since the last page finish; touched only on the main thread.
     */
    private int retryCount;
    private LoadCheckRunnable loadCheckRunnable;
    /**
     * Tracks whether the last content given to setWebContent or setWebContentOfFontSizeChange was
     * null or empty.
     */
    private boolean blankContent;

    public DetailContentView(Context context) {
        super(context);
        this.context = context;

        initWebView();
    }

    public DetailContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initWebView();
    }

    public boolean isBlankContent() {
        return blankContent;
    }

    /**
     * blankContent is set here and in setWebContentOfFontSizeChange. isBlankContent reports whether
     * the most recently given content was empty.
     */
    public void setWebContent(String contents){
        blankContent = TextUtils.isEmpty(contents);
        // No base URL is given; the string itself is the page.
        webView.loadDataWithBaseURL("", contents, "text/html", "UTF-8", null);
    }

    /**
     * Three steps: blank page and height 0 now, new content loaded at 250 ms while the height is
     * still 0, wrap-content height at 500 ms, so the WebView is measured from the new page instead
     * of the old one. isBlankContent already reflects the new content during the delay.
     */
    public void setWebContentOfFontSizeChange(final String content){
        blankContent = TextUtils.isEmpty(content);

        final int duration = 250;
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadDataWithBaseURL("",  "", "text/html", "UTF-8", null);
        // The params type fits the WebView's parent, the LinearLayout container.
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadDataWithBaseURL("",  content, "text/html", "UTF-8", "");
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                }, duration);
            }
        }, duration);
    }

    /**
     * Blanks the page and restores wrap-content height after 250 ms without loading anything;
     * blankContent keeps its old value.
     */
    public void clearContent(){
        final int duration = 250;
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadDataWithBaseURL("",  "", "text/html", "UTF-8", null);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        container.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }, duration);
    }

    public void setOnWebViewLoadFinishedListener(OnLoadFinishedListener loadFinishedListener){
        this.loadFinishedListener = loadFinishedListener;
    }

    /**
     * Both constructors call this before anything else; webView and container are null until then.
     */
    private void initWebView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dict_view_detail_content, this, true);

        jsBridge = new JsBridge();

        webView = (WebView)findViewById(R.id.dict_view_web_content);
        container = (LinearLayout) findViewById(R.id.dict_view_web_content_container);
        WebSettings webSettings = webView.getSettings();
        // Without a settings object JavaScript stays off, as is the WebView default, and the
        // bridge is unreachable from the page.
        if(webSettings != null){
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
        }
        // Exposed to page script as the global object kkdict.
        webView.addJavascriptInterface(jsBridge, JS_INTERFACE_NAME);
        webView.setWebViewClient(new PageClient());
        loadCheckRunnable = new LoadCheckRunnable();
        retryCount = 0;
    }

    /**
     * The counter goes up before the test: after a page finish sets it to 0, the first call makes
     * it 1 and posts, the 1000th still posts, and the 1001st and later post nothing until the next
     * page finish.
     */
    private void scheduleLoadCheck(){
        retryCount++;
        if(retryCount <= MAX_RETRY_COUNT){
            webView.postDelayed(loadCheckRunnable, RETRY_DELAY_MS);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    private class JsBridge {

        /**
         * Runs on the WebView's background thread, not the main thread; the string is forwarded as
         * the "input" extra.
         */
        @JavascriptInterface
        public void openDict(String range){
            Intent intent = new Intent(context, DistributeActivity.class);
            intent.putExtra("input", range);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void openDictRange(String range){
            // Debug builds show a toast; other builds ignore the call.
            if(Logger2.isDebug()) ToastFacade.makeToast(context, "点击了Range:" + range, 0).show();
        }
    }

    /**
     * Affects only the container holding the WebView; this FrameLayout keeps its visibility.
     */
    public void setShow(int isShow){
        switch (isShow){
            case SHOW_VISIBLE:
                container.setVisibility(View.VISIBLE);
                break;
            case SHOW_GONE:
                container.setVisibility(View.GONE);
                break;
            default:
                Logger2.logUnhandled(isShow);
                break;
        }
    }

    private class PageClient extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished page starts a new budget of up to 1000 checks.
            retryCount = 0;
            scheduleLoadCheck();
        }
    }

    private class LoadCheckRunnable implements Runnable{
        @Override
        public void run() {
            // If no listener is set the check ends here and nothing more is scheduled.
            if(loadFinishedListener != null){
                // A false answer asks for another check in 100 ms; true stops polling.
                boolean isNormal = loadFinishedListener.shouldRetry(DetailContentView.this);
                if(!isNormal){
                    scheduleLoadCheck();
                }
            }
        }
    }

    /**
     * Called on the main thread by the posted LoadCheckRunnable.
     */
    public interface OnLoadFinishedListener{
        /**
         * 若继续检测, 返回false, 否则返回true
         */
        boolean shouldRetry(DetailContentView view);
    }

    public interface OnItemClickListener{
        void onItemClick(View view, int clickIndex);
    }
}
