/*
 * Shows an about page in a WebView that may only load resources from a list of allowed hosts.
 * onCreate wires the back button, reads the allowed host list, enables JavaScript, installs the
 * whitelist client and loads a start address passed through HostRewriter. For each resource the
 * page requests, the inner client parses the address and lowercases its host. When no list entry
 * matches, the client answers with an empty response, which stops that load. Otherwise it returns
 * null and lets the WebView fetch the resource normally.
 */
package com.kk.union.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.util.DisplayUtils;

import java.util.List;
import java.util.Locale;

public class AboutWebActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton backButton;
    private TextView titleText;
    private WebView webView;
    private List<String> allowedHosts;
    private String initialUrl = "http://about.example/index.html";
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //set content view: set the layout file to draw
        setContentView(R.layout.ac_about_web);
     
        backButton = (ImageButton)findViewById(R.id.image_back);
        titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText(R.string.setting_about_us_text);
        webView = (WebView) findViewById(R.id.web_content);
        //registe listener to widget
        backButton.setOnClickListener(this);
        
        // Read once here; the client below reads this list on every request, so it must be set
        // before loadUrl. An empty list turns filtering off entirely.
        allowedHosts = DisplayUtils.splitCommaList(this);
        
        final WebSettings mWebViewSettings = webView.getSettings();
        //支持JAVA Script
        mWebViewSettings.setJavaScriptEnabled(true);
        // Installing the client before loadUrl means even the first page load goes through the
        // host check.
        webView.setWebViewClient(new WhitelistWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(HostRewriter.rewrite(initialUrl));
    }

    protected void onResume() {
        super.onResume();
    }
    
    protected void onPause(){
        super.onPause();
    }

    public void onClick(View v) {
        if(v.equals(backButton)) {
            finish();
        } 
    }

    private class WhitelistWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // A null result tells the WebView to load the resource itself; it stays null unless
            // the host check fails.
            WebResourceResponse webResponse = null;
            String host = null;

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Only http and https addresses get a host; other schemes end with an empty host and
            // are never blocked.
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                host = uri.getHost();
            }
            if (host == null) {
                host = "";
            }
            host = host.toLowerCase(Locale.US);

            if (!TextUtils.isEmpty(host)) {
                if (allowedHosts.size() > 0) {
                    boolean denied = true;
                    for (String allowedHost : allowedHosts) {
                        if (isAllowedHost(host, allowedHost)) {
                            denied = false;
                            break;
                        }
                    }
                    if (denied) { // host is not whitelisted, block the request
                        // A response with no mime type, encoding or data replaces the real
                        // content, so the blocked resource arrives empty.
                        webResponse = new WebResourceResponse(null, null, null);
                    }
                }
            }

            return webResponse;
        }

        /**
         * Case-insensitive suffix match. An entry with a leading dot matches any subdomain
         * ("a.b.c" for ".b.c") but not the bare "b.c". An entry without one matches the name
         * itself and its subdomains, while "xb.c" fails against "b.c" because a dot boundary is
         * required. Empty entries never match.
         */
        private boolean isAllowedHost(String host, String allowedHost) {
            if (TextUtils.isEmpty(allowedHost)) {
                return false;
            }
            String allowed = allowedHost.toLowerCase(Locale.US);
            if (allowed.startsWith(".")) {
                return host.endsWith(allowed);
            }
            return host.equals(allowed) || host.endsWith("." + allowed);
        }
    }
}
