/*
 * Wraps a WebView that shows phrase detail HTML given as strings, and exposes JsBridge to page
 * scripts under the name "kkdict". After each page finishes loading, it checks the
 * LoadFinishedListener every 100 ms until that listener reports the load as handled or the retry
 * cap is reached. Changing the font size and resetting both blank the WebView and collapse its
 * height to zero, then restore wrap-content after a delay, so its height is measured again for the
 * new content.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.kkdict.activity.DistributeActivity;
import com.kk.union.util.Logger2;
import com.kk.union.util.MessageManager;
import com.kk.union.util.ToastFacade;

public class CizuDetailContentView extends FrameLayout implements View.OnTouchListener {

    /**
     * Page scripts call the bridge through this global object, for example kkdict.openDict(word).
     */
    private static final String JS_BRIDGE_NAME = "kkdict";
    /**
     * 1000 checks times 100 ms gives about 100 s of polling for each load.
     */
    private static final int MAX_RETRIES = 1000;// about 100s
    private static final int RETRY_DELAY_MS = 100;

    /**
     * Accepted values for setShow. Any other value is only logged.
     */
    public static final int SHOW_HIDDEN = 1;
    public static final int SHOW_VISIBLE = 2;

    private Context context;
    private LinearLayout containerLayout;
    private WebView webView;

    private String text;
    private String networkType;//网络类型
    private String ipAddress;//IP 地址

    private LoadFinishedListener loadListener;
    private JsBridge jsBridge;
    private LoadChecker loadChecker;

    private int retryCount;
    private boolean emptyContent;

    public CizuDetailContentView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public CizuDetailContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public boolean isEmptyContent() {
        return emptyContent;
    }

    public void setWebContent(String content) {
        // emptyContent reflects whether the most recent content passed here was empty.
        emptyContent = TextUtils.isEmpty(content);
        webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", null);
    }

    /**
     * Blanks the view and sets its height to zero right away. The content is loaded 250 ms later
     * while the height is still zero. After another 250 ms the height becomes wrap-content, so the
     * view sizes itself to the new page and not the old one.
     */
    public void setWebContentOfFontSizeChange(final String content) {
        emptyContent = TextUtils.isEmpty(content);

        webView.clearHistory();
        webView.clearCache(true);
        webView.loadDataWithBaseURL("", "", "text/html", "UTF-8", null);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        containerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");

                containerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }, 250);


            }
        }, 250);
    }

    /**
     * Same as the first step of a font-size change, but nothing is loaded, and emptyContent keeps
     * its earlier value.
     */
    public void resetWebContent() {
        webView.clearHistory();
        webView.clearCache(true);
        webView.loadDataWithBaseURL("", "", "text/html", "UTF-8", null);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        containerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }, 250);
    }

    public void setOnWebViewLoadFinishedListener(LoadFinishedListener listener) {
        this.loadListener = listener;
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dict_cizu_detail_content, this, true);
        jsBridge = new JsBridge();
        webView = (WebView) findViewById(R.id.dict_view_web_content);
        containerLayout = (LinearLayout) findViewById(R.id.dict_view_web_content_container);

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);

        // Page scripts can reach JsBridge only because JavaScript was enabled above.
        webView.addJavascriptInterface(jsBridge, JS_BRIDGE_NAME);
        webView.setWebViewClient(new DetailWebViewClient());
        loadChecker = new LoadChecker();
        retryCount = 0;
    }

    /**
     * retryCount is set to zero whenever a page finishes loading, so the 1000-check cap applies
     * to each load.
     */
    private void scheduleLoadCheck() {
        // The counter is increased before the check, so calls 1 through 1000 each post a check.
        // The 1001st call posts nothing, which ends the chain.
        retryCount++;
        if (retryCount <= MAX_RETRIES) {
            webView.postDelayed(loadChecker, RETRY_DELAY_MS);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    public void setShow(int visibility) {
        switch (visibility) {
            case SHOW_HIDDEN:
                containerLayout.setVisibility(GONE);
                break;
            case SHOW_VISIBLE:
                containerLayout.setVisibility(VISIBLE);
                break;
            default:
                Logger2.log(visibility);
                break;
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setsNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setsIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    private class DetailWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished page starts its own polling chain, and all chains share one retry
            // counter, which is reset here for the new load.
            retryCount = 0;
            scheduleLoadCheck();
        }
    }

    // Polls the listener until it reports the load as handled
    private class LoadChecker implements Runnable {
        @Override
        public void run() {
            // Runs on the UI thread. With no listener, or once the listener returns true, no
            // further check is posted.
            if (loadListener != null && !loadListener.isLoadHandled(CizuDetailContentView.this)) {
                scheduleLoadCheck();
            }
        }
    }

    private class JsBridge {
        @JavascriptInterface
        public void openDict(String target) {
            Intent intent = new Intent(context, DistributeActivity.class);
            intent.putExtra("input", target);
            context.startActivity(intent);
        }

        @JavascriptInterface
        public void openDictRange(String target) {
            // Only shows a toast in debug builds.
            if (Logger2.isDebug()) {
                ToastFacade.makeToast(context, "点击了Range:" + target, Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void onHyperLink(int supportHyperLink) {
            // The value 1 opens feedback. 0 and any other value do nothing.
            switch (supportHyperLink) {
                case 0:
                    break;
                case 1:
                    MessageManager.openFeedback();
                    break;
                default:
                    break;
            }
        }
    }

    public interface LoadFinishedListener {
        boolean isLoadHandled(CizuDetailContentView targetView);
    }

    public interface ViewActionListener {
        void onAction(View view, int action);
    }
}
