/*
 * Shows one news article in a WebView, chosen by the article id in the launching intent, and lets
 * the user share it, retry a failed load and save images from it. onCreate and onNewIntent both
 * read the extras, bind the views and load the URL from buildPageUrl after passing it through
 * HostRewriter.rewrite; retry and sharing reuse that same URL. WebClient switches the loading and
 * failed overlays and filters page requests by host suffix against sourceNames. JsBridge,
 * registered under the name "kkunion", lets page script open links in a browser, broadcast
 * download requests and offer a save-image menu that ends in saveImage on a worker thread. Back
 * navigation goes to the activity named in destAct when one is given.
 */
package com.kk.union.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.net.queue.HostRewriter;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ShareManager;
import com.kk.union.util.ToastFacade;
import com.kk.union.util.UrlUtil;
import com.kk.union.view.ShareDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FindNewsDetailActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Intent extra keys read by readIntentExtras; CATEGORY_ID_KEY is accepted either as an int
     * extra or as a numeric string extra.
     */
    public static final String SHARE_TITLE_KEY = "share_title";
    public static final String CATEGORY_ID_KEY = "category_id";
    public static final String ARTIC_ID_KEY = "artic_id";
    public static final String CATEGORY_NAME_KEY = "category_name";
    public static final String THUMB_URL_KEY = "thumb_url";
    public static final String DEST_ACT_KEY = "dest_act";
    public static final String DEST_WHERE_KEY = "dest_where";

    private WebView webView;
    private String articleId;
    private String categoryName;
    private int category;
    private String shareTitle;
    private String thumbUrl;
    private ShareManager shareHelper;
    private ImageButton shareButton;
    private View loadingView;
    /**
     * Set to this activity in readIntentExtras; initViews, showShareDialog and the toasts read it,
     * so readIntentExtras must run first.
     */
    private Context context;
    private View failedLayout;
    private View failedTextView;
    private ProgressBar progressBar;
    /**
     * Created in initViews and registered with the WebView afterwards, so initViews must run
     * before addJavascriptInterface.
     */
    private JsBridge jsBridge;

    /**
     * destAct holds a class name that, when non-empty, onBackPressed starts through launchActivity
     * instead of the default back; destWhere is passed on to that activity as the "where" extra.
     */
    public String destAct;
    public String destWhere;
    /**
     * Host suffixes checked by WebClient.shouldInterceptRequest; while this list is empty, no
     * request is blocked.
     */
    private List<String> sourceNames;

    private static final String TAG = "kkunion";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_news_detail);
        // Must come before initViews: it sets context, which the ProgressBar constructor in
        // initViews uses.
        readIntentExtras();
        initViews();
        shareHelper = new ShareManager(this);
        sourceNames = DisplayUtils.splitCommaList(this);

        // The signed article URL goes through HostRewriter.rewrite before loading, as it does on
        // every reload and on retry.
        webView.loadUrl(HostRewriter.rewrite(buildPageUrl(articleId)));

        //增加js接口
        webView.addJavascriptInterface(jsBridge, "kkunion");
    }

    private void initViews() {
        findViewById(R.id.image_back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_text)).setText(R.string.find_news_detail);
        findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
        shareButton = (ImageButton)findViewById(R.id.finish_btn);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setImageResource(R.drawable.ic_share);
        shareButton.setOnClickListener(this);

        webView = (WebView)findViewById(R.id.webView);
        // The progress bar is built in code with the horizontal style and added as a child of the
        // WebView so it lies across the top of the page; its height of 9 is in pixels.
        progressBar = new ProgressBar(context,null,
                android.R.attr.progressBarStyleHorizontal);

        // Tint lists exist only from API 21; older versions get the same green through a color
        // filter on the progress drawable.
        if(Build.VERSION.SDK_INT >= 21) {
            progressBar.setProgressTintList(
                    ColorStateList.valueOf(getResources().getColor(R.color.union_main_green)));
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(android.R.color.transparent)));
        } else {
            progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.union_main_green), PorterDuff.Mode.SRC_IN);
        }
        progressBar.setLayoutParams(new ViewGroup.LayoutParams
                (ViewGroup.MarginLayoutParams.MATCH_PARENT,9));

        webView.addView(progressBar);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden; this client never makes it visible again, so later
                // loads in the same view show no bar.
                if(newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }
        });


        // Both overlays start hidden; WebClient shows failedLayout when a load fails and hides
        // both when a page finishes.
        loadingView = findViewById(R.id.webview_loading);
        loadingView.setVisibility(View.GONE);
        failedLayout = findViewById(R.id.failed_layout);
        failedTextView = findViewById(R.id.failed_txt);
        failedLayout.setVisibility(View.GONE);
        jsBridge = new JsBridge(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent so readIntentExtras reads the new extras; the steps
        // after it repeat onCreate, so a new progress bar is added and the page for the new
        // article id is loaded.
        setIntent(intent);
        readIntentExtras();
        initViews();
        shareHelper = new ShareManager(this);
        sourceNames = DisplayUtils.splitCommaList(this);

        webView.loadUrl(HostRewriter.rewrite(buildPageUrl(articleId)));
        webView.addJavascriptInterface(jsBridge, "kkunion");
    }


    private void readIntentExtras() {
        context = this;
        articleId = getIntent().getStringExtra(ARTIC_ID_KEY);
        categoryName = getIntent().getStringExtra(CATEGORY_NAME_KEY);
        shareTitle = getIntent().getStringExtra(SHARE_TITLE_KEY);
        thumbUrl = getIntent().getStringExtra(THUMB_URL_KEY);
        destAct = getIntent().getStringExtra(DEST_ACT_KEY);
        destWhere = getIntent().getStringExtra(DEST_WHERE_KEY);
        // The int form is tried first; 0 means it was absent or zero, so the string form is parsed
        // next, e.g. "12" gives 12. A non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        category = getIntent().getIntExtra(CATEGORY_ID_KEY, 0);
        if (category == 0) {
            String tmp = getIntent().getStringExtra(CATEGORY_ID_KEY);
            if(!TextUtils.isEmpty(tmp)) {
                category = Integer.valueOf(tmp);
            }
        }
        if(category == 0) {
            // finish() only schedules the close, and return leaves just this method; the caller
            // goes on with its setup.
            finish();
            return;
        }
    }

    /**
     * Builds the article URL with three query parameters set through UrlUtil.setUrlParam: app,
     * aid, and a token that is the hex hash DisplayUtils.md5Hex gives for the bytes of aid
     * followed by a fixed key. The same aid always gives the same URL.
     */
    public String buildPageUrl(String aid) {
        final String key = "TOKEN_KEY_PLACEHOLDER";
        String toEncrypt = aid + key;
        String token = DisplayUtils.md5Hex(toEncrypt.getBytes());
        String url = "https://news.example/detail/viewDetailByApp.do";
        url = UrlUtil.setUrlParam(url, "app", "kkunion");
        url = UrlUtil.setUrlParam(url, "aid", aid);
        url = UrlUtil.setUrlParam(url, "token", token);
        return url;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            // Reloads the same signed URL; the null check guards a click that comes before
            // initViews has bound the WebView.
            case R.id.failed_txt:
                if (webView != null){
                    webView.loadUrl(HostRewriter.rewrite(buildPageUrl(articleId)));
                }
                break;
            case R.id.finish_btn:
                ErrorReporter.logEvent(this, "find_news_detail_share_click");
                showShareDialog();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.logEvent(this, "find_news_detail_resume");
    }

    private void showShareDialog(){
        // Without a connection only a toast is shown and no dialog opens.
        if (!NetworkUtils.isConnected(context)) {
            ToastFacade.makeToastFromRes(context, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        } else {
            // The shared link is the page URL with share=1 added; appName and url are final so the
            // listener below can use them.
            final String url = UrlUtil.setUrlParam(buildPageUrl(articleId), "share", String.valueOf(1));
            final String appName = context.getString(R.string.app_name);

            ShareDialog shareDialog = new ShareDialog(context);
            shareDialog.setListener(new ShareDialog.ShareListener() {
                @Override
                public void onShare(ShareManager.ShareType type) {
                    if(type == ShareManager.ShareType.WEIXIN_CIRCLE) {
                        shareHelper.shareText(type, shareTitle, appName, thumbUrl, url);
                    } else if(type == ShareManager.ShareType.WEIXIN) {
                        shareHelper.shareText(type, shareTitle, appName, thumbUrl, url);
                    } else if(type == ShareManager.ShareType.SINA) {
                        // Sina gets the app name with the link appended as its text; every other
                        // type gets the app name alone.
                        shareHelper.shareText(type, shareTitle, appName + url, thumbUrl, url);
                    } else if(type == ShareManager.ShareType.QZONE) {
                        shareHelper.shareText(type, shareTitle, appName, thumbUrl, url);
                    } else if(type == ShareManager.ShareType.QQ) {
                        shareHelper.shareText(type, shareTitle, appName, thumbUrl, url);
                    }

                }
            });
            shareDialog.show();
        }
    }

    private class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view,String url) {
            // Any page that finishes loading hides both the loading view and the failed layout.
            loadingView.setVisibility(View.GONE);
            failedLayout.setVisibility(View.GONE);
            super.onPageFinished(view,url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadingView.setVisibility(View.GONE);
            // Shows the failed layout; this older callback form is the only error path this client
            // handles.
            failedLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = null;
            Pattern pattern = Pattern.compile("^(http://)([^/]*)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(url);
            String host = "";
            if(matcher.find()) {
                host = matcher.group(2);
            }
            if(!TextUtils.isEmpty(host)) {
                if (sourceNames.size() > 0) {
                    // 只放行白名单中的域名，其余请求返回空响应
                    Iterator<String> iter = sourceNames.iterator();
                    while (iter.hasNext()) {
                        String tmp = iter.next();
                        // Suffix test on the host text, e.g. host "img.a.com" passes when the list
                        // holds "a.com"; returning null lets the WebView load the resource itself.
                        if (host.endsWith(tmp)) {
                            return null;
                        }
                    }
                    // A response with no MIME type, encoding or data stands in for the resource,
                    // so nothing is loaded for that request.
                    return new WebResourceResponse(null, null, null);
                }
            }
            return response;
        }
    }


    /**
     * Retry path: shows the WebView again, hides the failed layout and the share button, then
     * reloads the same rewritten URL.
     */
    public void onFailedClick(View view) {
        webView.setVisibility(View.VISIBLE);
        failedLayout.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        webView.loadUrl(HostRewriter.rewrite(buildPageUrl(articleId)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result is passed to shareHelper so the ShareManager can handle results from share
        // flows it started.
        shareHelper.handleActivityResult(requestCode, resultCode, data);
    }


    /**
     * Resolves the class named in data and starts it with FLAG_ACTIVITY_CLEAR_TOP, passing
     * destWhere as "where" when it is set, then closes this screen. If the class cannot be found,
     * nothing starts and this screen stays open.
     */
    public void launchActivity(String data) {
        Class clz = null;
        try {
            if(data != null) {
                clz = Class.forName(data);
            }
        } catch (ClassNotFoundException e) {
            StackTraceElement place = new Throwable().getStackTrace()[0];
            String msg = place.getFileName() + ":" + place.getLineNumber();
            e.toString();
            return;
        }
        Intent intent = new Intent(this, clz);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(destWhere != null && !destWhere.isEmpty()) {
            intent.putExtra("where", destWhere);
        }
        startActivity(intent);
        finish();
    }

    private class JsBridge {
        Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void openUrlByBrowser(String url) {
            // Only web addresses are opened, and one that no app takes is ignored.
            if (!URLUtil.isNetworkUrl(url)) {
                return;
            }
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(it);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void openAppView(String destPage) {
        }

        @JavascriptInterface
        public void donwloadFromUrl(String url) {
            // The toast shows only when neither Wi-Fi nor any other connection is reported.
            if (!NetworkUtils.isWifiConnected(context) && !NetworkUtils.isConnected(context)) {
                showToastOnUiThread(getString(R.string.network_not_connect));
            } else {
                // The download itself is left to whatever receiver handles this broadcast action;
                // the URL travels in "param_download_url".
                Intent intent = new Intent("com.kk.union.action_broadcast_download_file");
                intent.putExtra("param_download_url", url);
                FindNewsDetailActivity.this.context.sendBroadcast(intent);
                showToastOnUiThread(getString(R.string.setting_download_download_start_text));
            }
        }

        @JavascriptInterface
        public void onImageLongClick(final String url) {
            // Bridge methods run on the page's own thread; the dialog is shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FindNewsDetailActivity.this.context);
                    String[] menuData = {FindNewsDetailActivity.this.context.getResources().getString(R.string.dict_news_detail_save_image)};
                    builder.setItems(menuData, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The menu has a single entry, so index 0 is the save action.
                            switch (which) {
                                case 0:
                                    saveImage(url);
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    /** Shows a toast from any thread. */
    private void showToastOnUiThread(final CharSequence text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastFacade.makeToast(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveImage(final String url) {
        // saveImage is called from the dialog's click handler on the UI thread, so this toast can
        // be shown directly; the thread below needs showToastOnUiThread.
        if(Logger2.isDebug()) {
            ToastFacade.makeToast(context, "launch saving thread", Toast.LENGTH_SHORT).show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                InputStream is = null;
                try {
                    URL urlCon = new URL(HostRewriter.rewrite(url));
                    con = (HttpURLConnection) urlCon.openConnection();
                    // Only a 1000 ms connect timeout is set; the whole body is then read into
                    // memory through readStream.
                    con.setConnectTimeout(1000);
                    is = con.getInputStream();
                    byte[] bs = readStream(is);
                    is.close();

                    if(Logger2.isDebug()) {
                        showToastOnUiThread("image acquired, saving...");
                    }
                    File dir = new File(AppConfig.getCacheDir() + "image/");
                    // The image directory under the app cache dir is created when it is missing;
                    // if that fails, only a toast is shown and nothing is written.
                    if (!dir.exists() && !dir.mkdirs()) {
                    	showToastOnUiThread(getString(R.string.dict_create_file_failed));
                    } else {
                        // The file is named by the current time in milliseconds with a .jpg
                        // ending, whatever format the downloaded bytes are in.
                        String file = AppConfig.getCacheDir() + "image/" + System.currentTimeMillis() + ".jpg";
                        File picFile = new File(file);
                        FileOutputStream fos = new FileOutputStream(picFile.getPath());
                        fos.write(bs);
                        fos.close();

                        showToastOnUiThread(getString(R.string.dict_moment_save_success));

                        // Asks the media scanner to scan the image directory path; the completion
                        // listener does nothing.
                        MediaScannerConnection.scanFile(FindNewsDetailActivity.this, new String[]{AppConfig.getCacheDir() + "image/"}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {

                                    }
                                });
                    }


                } catch (MalformedURLException e) {
                    if(Logger2.isDebug()) {
                        showToastOnUiThread("saving failed by URL malformed exception");
                    }
                    e.printStackTrace();
                } catch (IOException e) {
                    if(Logger2.isDebug()) {
                        showToastOnUiThread("saving failed by IO exception");
                    }
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; an empty stream gives an empty
     * array. The caller closes the input stream.
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while((len = inputStream.read(buffer)) != -1){
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    @Override
    public void onBackPressed() {
        // A non-empty destAct sends back navigation to that class, which also finishes this
        // screen; otherwise normal back handling applies.
        if(!TextUtils.isEmpty(destAct)) {
            launchActivity(destAct);
        } else {
            super.onBackPressed();
        }
    }
}
