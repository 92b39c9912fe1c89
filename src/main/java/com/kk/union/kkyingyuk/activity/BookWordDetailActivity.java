/*
 * Shows the dictionary entry of one word passed in the intent. The word's meaning is fetched
 * asynchronously and handed to a WordDetailView, and local download broadcasts are forwarded to
 * that same view. onCreate sets up the views before starting the fetch, since the result callback
 * writes into detailView. The receiver registered there is removed in onDestroy.
 */
package com.kk.union.kkyingyuk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.async.AsyncWordChinese;
import com.kk.union.kkyingyuk.db.query.WordQuery.WordEntry;
import com.kk.union.kkyingyuk.view.WordDetailView;

public class BookWordDetailActivity extends BaseActivity implements
        View.OnClickListener, DbWorker.ResultCallback {

    public static final String EXTRA_WORD = "word";  // 要显示的单词

    private String word;

    private WordDetailView detailView;
    private View backButton;
    private WordDetailReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        word = getIntent().getStringExtra(EXTRA_WORD);
        // An empty or absent word closes the activity at once with no views, fetch or receiver set
        // up, which is why unregisterReceiver3 must tolerate a null receiver.
        if (TextUtils.isEmpty(word)) {
            finish();
        } else {
            setContentView(R.layout.yyk_activity_book_word_detail);
            initViews();
            loadWordDetail();
            registerReceiver3();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver3();
        super.onDestroy();
    }

    private void loadWordDetail() {
        // Request id 30007 comes back through onResult, which only acts on that id; this activity
        // is the callback.
        AsyncWordChinese.getInstance().fetchWordMeaning(30007,
                word, 90L, this);
    }

    private void initViews() {
        detailView = (WordDetailView) findViewById(R.id.word_detail);
        backButton = findViewById(R.id.image_back);
        findViewById(R.id.book_word_detail_root).setBackgroundResource(R.color.union_main_green);

        backButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.yyk_word_detail);
    }

    @Override
    public void onResult(int id, Object result) {
        switch (id) {
            case 30007:
                // The result for 30007 is expected to be a WordEntry; any other id is ignored.
                WordEntry wordEntry = (WordEntry) result;
                detailView.setViewsVaule(wordEntry);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        }
    }

    private void registerReceiver3() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_download_waiting");
        filter.addAction("com.kk.union.action.broadcast_download_start");
        filter.addAction("com.kk.union.action.broadcast_download_step");
        filter.addAction("com.kk.union.action.broadcast_download_paused");
        filter.addAction("com.kk.union.action.broadcast_download_finished");

        receiver = new WordDetailReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    private void unregisterReceiver3() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    /**
     * Relays each download action in the filter to detailView, together with the resource name and
     * step extras; the receiver itself does not filter by resource name.
     */
    private class WordDetailReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String resourceName = intent.getStringExtra("param_download_resname");
            String action = intent.getAction();
            // A broadcast without a step extra reports step 0.
            int step = intent.getIntExtra("param_download_step", 0);

            detailView.onDownloadEvent(resourceName, action, step);
        }
    }
}
