/*
 * Routes one dictionary lookup string to the right result screen. onCreate sorts the input: text
 * with any non-CJK character goes to search, a single code point goes to the character detail
 * page, and a longer CJK string goes either to an asynchronous local phrase query, answered in
 * onResult, or to an online request built in loadCiYuDetail. Each open* method starts its target
 * and then calls finish, so the page leaves the back stack once a target opens. The loading,
 * load-failure and no-network lines are toggled by onCreate, onClick, onResult and the request
 * listeners, and the last two act as retry buttons.
 */
package com.kk.union.kkdict.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.data.DictWordQueryClient;
import com.kk.union.kkdict.chardb.CharDictDatabase;
import com.kk.union.kkdict.ciku.CikuDatabase;
import com.kk.union.kkdict.ciku.CizuQuery;
import com.kk.union.kkdict.cikufull.FullCikuDatabase;
import com.kk.union.kkdict.data2.DictPrefs;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.DictCiYuDetailRequest;
import com.kk.union.util.CjkUtils;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.UrlUtil;

/**
 * 查字典的分发页面，根据输入查询后转到不同的结果显示页面
 */
public class DistributeActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback {
    /**
     * Intent extra key for the text to look up; an empty or missing value makes onCreate finish at
     * once.
     */
    public static final String EXTRA_INPUT = "input";

    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int MODE_THIRD = 2;
    public static final int MODE_FOURTH = 3;

    private ImageView backButton;
    private View loadingLine;
    private View loadFailureLine;
    private View networkLine;

    /**
     * Tag set on each online request so onDestroy can cancel all of them with one call.
     */
    private Object requestTag = new Object();

    /**
     * Lookup text read once in onCreate and reused by every retry.
     */
    private String input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharDictDatabase.getInstance();
        input = getIntent().getStringExtra(EXTRA_INPUT);
        if (TextUtils.isEmpty(input)) {
            finish();
        } else {
            setContentView(R.layout.dict_ac_distribute);
            backButton = (ImageView) findViewById(R.id.dict_distribute_button_back);
            loadingLine = findViewById(R.id.dict_distribute_loading_line_id);
            loadFailureLine = findViewById(R.id.dict_distribute_load_failure_line_id);
            networkLine = findViewById(R.id.dict_distribute_network_line_id);
            //设定点击事件
            backButton.setOnClickListener(this);
            loadFailureLine.setOnClickListener(this);
            networkLine.setOnClickListener(this);
            // Loading is shown before any branch runs; the branches that leave this page
            // immediately never change it.
            loadingLine.setVisibility(View.VISIBLE);
            // Order matters: the non-CJK test runs before the length test, so a single Latin
            // letter goes to search rather than to character detail.
            if(CjkUtils.containsNonCjk(input)) {
                //包含非汉字，转到搜索页面
                openSearch(input);
            } else if(DisplayUtils.countCodePoints(input) == 1) {
                //是单个汉字
                openHanziDetail(input);
            } else if(isLocalCiYuEnabled()) {
                // Asynchronous query that runs only when the local phrase database is installed
                // and initialised. The id 10024 is what onResult switches on, so both must change
                // together.
                DictWordQueryClient.getInstance().queryWordByText(10024, input, 486L, this);
            } else {
                // Without the local phrase database the online request is the only source, so with
                // no connection the no-network line is shown as a retry button instead.
                if (NetworkUtils.isConnected(this)) {
                    loadByInput(input);
                    loadFailureLine.setVisibility(View.GONE);
                    networkLine.setVisibility(View.GONE);
                    loadingLine.setVisibility(View.VISIBLE);
                } else {
                    loadingLine.setVisibility(View.GONE);
                    loadFailureLine.setVisibility(View.GONE);
                    networkLine.setVisibility(View.VISIBLE);
                }
            }
        }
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
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by requestTag keeps Volley from delivering pending responses, whose listeners
        // would otherwise open activities or touch views after this one is destroyed.
        RequestQueue queue = VolleyQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(networkLine)) {
            // Retry from the no-network line; if the device is still offline nothing changes.
            if (NetworkUtils.isConnected(this)) {
                loadByInput(input);
                loadingLine.setVisibility(View.VISIBLE);
            }
        } else if (v.equals(loadFailureLine)) {
            // Retry from the failure line; if the connection dropped in the meantime, the page
            // switches to the no-network line.
            if (NetworkUtils.isConnected(this)) {
                loadByInput(input);
                loadingLine.setVisibility(View.VISIBLE);
            } else {
                loadingLine.setVisibility(View.GONE);
                loadFailureLine.setVisibility(View.GONE);
                networkLine.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True only when the local phrase database is installed and needs no init; onCreate uses it to
     * decide whether the local query runs first.
     */
    private boolean isLocalCiYuEnabled() {
        return CikuDatabase.getInstance().isInstalled() && !CikuDatabase.getInstance().needsInit();
    }

    /**
     * Same test for the full phrase database; onResult uses it to open a local entry that lacks an
     * explanation instead of going online.
     */
    private boolean isAlternateDictEnabled() {
        return FullCikuDatabase.getInstance().isInstalled() && !FullCikuDatabase.getInstance().needsInit();
    }

    @Override
    public void onResult(int id, Object content) {
        switch (id) {
            // Answer to the query started in onCreate; content is cast to CizuQuery.Word2 without
            // a check, so no other id may reuse this case.
            case 10024:
                CizuQuery.Word2 entry = (CizuQuery.Word2) content;
                // An empty ci means the local database lacks the phrase, so this falls back to the
                // online request just as onCreate does without a local database. A phrase found
                // without zhujie opens locally only when the full database is available; otherwise
                // the online page gets only the word and its type.
                if (TextUtils.isEmpty(entry.ci)) {
                    if (NetworkUtils.isConnected(this)) {
                        loadByInput(input);
                        loadFailureLine.setVisibility(View.GONE);
                        networkLine.setVisibility(View.GONE);
                        loadingLine.setVisibility(View.VISIBLE);
                    } else {
                        loadingLine.setVisibility(View.GONE);
                        loadFailureLine.setVisibility(View.GONE);
                        networkLine.setVisibility(View.VISIBLE);
                    }
                } else if(TextUtils.isEmpty(entry.zhujie)) {
                    if(isAlternateDictEnabled()) {
                        openCizuDetail(entry);
                    } else {
                        openOnlineDetailBasic(entry);
                    }
                } else {
                    openCizuDetail(entry);
                }
                break;
            default:
                // Any other id is only logged.
                Logger2.logUnexpected(id);
        }
    }

    private void loadByInput(String input) {
        // Uses the mode stored in DictPrefs; the request itself reads the text from the input
        // field.
        loadCiYuDetail(DictPrefs.getMode(this));
    }

    private void openHanziDetail(String input) {
        Intent intent = new Intent(this, DetailActivity.class);
        // The detail page receives the first code point as an int, so a supplementary character
        // arrives whole rather than as a surrogate.
        intent.putExtra("id", DisplayUtils.getFirstCodePoint(input));
        intent.putExtra("isadd_history", true);
        startActivity(intent);
        finish();
    }

    private void openCizuDetail(CizuQuery.Word2 entry) {
        Intent intent = new Intent(this, CizuDetailActivity.class);
        intent.putExtra("text", entry.ci);
        intent.putExtra("tongyici", entry.tongyici);
        intent.putExtra("fanyici", entry.fanyici);
        intent.putExtra("pinyin", entry.pinyin);
        intent.putExtra("zhujie", entry.zhujie);
        intent.putExtra("cizu_type", entry.type);
        intent.putExtra("is_add_newword", true);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the online detail page from the server reply; the type is fixed at 1, and the reply's
     * style string is passed as css.
     */
    private void openOnlineDetail(DictCiYuDetailRequest.CiYuDetail ciyu) {
        Intent intent = new Intent(this, CizuOnlineDetailActivity.class);
        intent.putExtra("text", ciyu.getData().word);
        intent.putExtra("cizu_type", 1);
        intent.putExtra("is_add_newword", true);
        intent.putExtra("tongyici", ciyu.getData().tongyici);
        intent.putExtra("fanyici", ciyu.getData().fanyici);
        intent.putExtra("pinyin", ciyu.getData().pinyin);
        intent.putExtra("zhujie", ciyu.getData().desc);
        intent.putExtra("css", ciyu.style);
        startActivity(intent);
        finish();
    }

    private void openOnlineDetailBasic(CizuQuery.Word2 entry) {
        Intent intent = new Intent(this, CizuOnlineDetailActivity.class);
        intent.putExtra("text", entry.ci);
        intent.putExtra("cizu_type", entry.type);
        intent.putExtra("is_add_newword", true);
        startActivity(intent);
        finish();
    }

    /**
     * Opened when the server answers -200; passes the raw input with type 3 to the phrase result
     * list.
     */
    private void openCizuResult(String input) {
        Intent intent = new Intent(this, CizuResultActivity.class);
        intent.putExtra("input", input);
        intent.putExtra("type", 3);
        startActivity(intent);
        finish();
    }

    private void openSearch(String input) {
        Intent i = new Intent(this, SearchActivity.class);
        i.putExtra("default_input", input);
        startActivity(i);
        finish();
    }

    private void loadCiYuDetail(int mode) {
        // The token is the MD5 hex of the input, the mode and a fixed salt joined in that order:
        // input 你好 with mode 2 hashes the bytes of 你好2 followed by the salt. getBytes uses the
        // platform default charset.
        String token = DisplayUtils.md5Hex((input + mode + "YOUR_TOKEN_SALT").getBytes());
        // Parameters w, fontSize and token are appended in turn, and fontSize carries the mode.
        String url = UrlUtil.addParam("https://dict.example/cizu/detailType.do?", "w", input);
        url = UrlUtil.addParam(url, "fontSize", String.valueOf(mode));
        url = UrlUtil.addParam(url, "token", token);
        DictCiYuDetailRequest request = new DictCiYuDetailRequest(url,
                new Response.Listener<DictCiYuDetailRequest.CiYuDetail>() {
                    @Override
                    public void onResponse(DictCiYuDetailRequest.CiYuDetail ciyu) {
                        // Status 200 opens the online detail, -200 opens the phrase result list,
                        // and any other status shows the failure line for a retry.
                        if (ciyu.getStatus() == 200) {
                            openOnlineDetail(ciyu);
                        }
                        else if (ciyu.getStatus() == -200) {
                            openCizuResult(input);
                        } else {
                            loadFailureLine.setVisibility(View.VISIBLE);
                            networkLine.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and parse errors show the same retry line as an unexpected status.
                loadFailureLine.setVisibility(View.VISIBLE);
                networkLine.setVisibility(View.GONE);
            }
        });
        // The tag must be set before execute so that onDestroy can cancel this request.
        request.setTag(requestTag);
        request.execute();
    }
}
