/*
 * Shows the user agreement page in a JavaScript-enabled WebView, loading a URL passed through
 * HostRewriter. onCreate reads an allowed-domain list, and the WebViewClient returns an empty
 * response for any http or https request whose host matches no entry. Other schemes are not
 * checked, and an empty list allows every host.
 */
package com.kk.union.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.util.DisplayUtils;

import java.util.List;
import java.util.Locale;

public class UserProtocolActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleView;
    private WebView webView;
    private List<String> allowedDomains;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_user_protocol);

        backButton = (ImageButton) findViewById(R.id.image_back);
        titleView = (TextView) findViewById(R.id.title_text);
        titleView.setText(R.string.setting_user_protocol);
        webView = (WebView) findViewById(R.id.web_content);

        backButton.setOnClickListener(this);

        // The list is read before initWebView because request interception starts as soon as
        // loading begins.
        allowedDomains = DisplayUtils.splitCommaList(this);
        initWebView();
    }

    private void initWebView(){
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new ProtocolWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(HostRewriter.rewrite("https://docs.example/license-mobile.html"));
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if(v.equals(backButton)){
            finish();
        }
    }

    private class ProtocolWebViewClient extends WebViewClient {

        // Requests to hosts outside the allowed list get an empty response
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Stays empty for schemes other than http and https, so such requests skip the host
            // check and load normally.
            String domain = "";
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                domain = uri.getHost();
                // An http or https URL without a host is always blocked.
                if (TextUtils.isEmpty(domain)) {
                    return new WebResourceResponse(null, null, null);
                }
            }
            if (!TextUtils.isEmpty(domain)) {
                // An empty list turns filtering off.
                if (allowedDomains.size() > 0) {
                    for (String da : allowedDomains) {
                        if (isAllowedHost(domain, da)) {
                            return null;
                        }
                    }
                    // No entry matched, so the request gets an empty response.
                    return new WebResourceResponse(null, null, null);
                }
            }
            return null;
        }

        /**
         * Compares in lower case with Locale.US; an entry with a leading dot matches by suffix
         * only, so ".a.test" allows "x.a.test" but not "a.test", while "a.test" allows "a.test"
         * and "x.a.test" but not "ba.test".
         */
        private boolean isAllowedHost(String host, String allowed) {
            if (TextUtils.isEmpty(allowed)) {
                return false;
            }
            String h = host.toLowerCase(Locale.US);
            String a = allowed.toLowerCase(Locale.US);
            if (a.startsWith(".")) {
                return h.endsWith(a);
            }
            return h.equals(a) || h.endsWith("." + a);
        }
    }
}
