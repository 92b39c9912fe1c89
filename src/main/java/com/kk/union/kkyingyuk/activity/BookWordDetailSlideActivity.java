/*
 * Pages through every word of one textbook unit, one WordDetailView per page, and lets the user
 * move to the neighbouring unit from either end. loadData picks the source: when the unit resource
 * is already downloaded, BookDataManager answers through onResult with the catalog (30008) and the
 * word list (30009); otherwise two Volley requests fetch the same data. The word list fills
 * wordInfos and positions the pager, while the catalog fills sentences and sets the title and
 * currentIndex. Page changes and unit switches are announced by a local broadcast, and download
 * broadcasts are forwarded to the page views currently attached.
 */
package com.kk.union.kkyingyuk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseFragmentActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.download.DownloadManager2;
import com.kk.union.kkyingyuk.async.AsyncWordChinese;
import com.kk.union.kkyingyuk.bean.BookWordInfo;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.kkyingyuk.bean.request.BookWordRequestBean;
import com.kk.union.kkyingyuk.dao.BookDataManager;
import com.kk.union.kkyingyuk.db.query.WordQuery.WordEntry;
import com.kk.union.kkyingyuk.net.BookCatalog;
import com.kk.union.kkyingyuk.net.BookCatalogRequest;
import com.kk.union.kkyingyuk.net.BookWordRequest;
import com.kk.union.kkyingyuk.view.WordDetailView;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.util.AppConfig;
import com.kk.union.util.Logger2;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CommonAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BookWordDetailSlideActivity extends BaseFragmentActivity implements
        View.OnClickListener, DbWorker.ResultCallback {

    public static final String EXTRA_WORD = "word"; // 要显示的单词
    public static final String EXTRA_UNIT_ID = "unit_id"; // 单词所属的课时ID
    public static final String EXTRA_IS_END = "is_end"; // 是否从单课词汇末尾开始显示
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_RESOURCE_NAME = "resouce_name";

    private View loadingView, loadFailedView;
    private ImageView backButton;
    private TextView titleView;
    private ViewPager viewPager;
    private WordPagerAdapter pagerAdapter;
    private DownloadReceiver receiver;
    private BookWordRequest wordRequest;
    private BookCatalogRequest catalogRequest;

    private String word; // 要显示的单词
    private int unitId; // 单词所属的课时ID
    private boolean isEnd; // 是否从单课词汇末尾开始显示

    private int bookId;
    private String resourceName;
    private List<BookWordInfo> wordInfos; // 单课所有词汇
    private List<SentenceInfo> sentences; // 整本书的课文列表

    private int currentIndex = -1; // 单课所属课文列表的序号
    private boolean downloaded; // 单课资源是否下载了
    /**
     * Despite its name, this is true after SETTLING or IDLE and false only while a drag is under
     * way; see onPageScrollStateChanged2.
     */
    private boolean isDragging;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        word = getIntent().getStringExtra(EXTRA_WORD);
        unitId = getIntent().getIntExtra(EXTRA_UNIT_ID, 0);
        bookId = getIntent().getIntExtra(EXTRA_BOOK_ID, 0);
        isEnd = getIntent().getBooleanExtra(EXTRA_IS_END, false);
        resourceName = getIntent().getStringExtra(EXTRA_RESOURCE_NAME);

        // All three extras are required; when any is missing only a warning is logged, and the
        // layout, pager and receiver are never set up.
        if (unitId == 0 || bookId == 0 || TextUtils.isEmpty(resourceName)) {
            Logger2.logWarning();
        } else {
            setContentView(R.layout.yyk_activity_book_word_detail_slide);
            loadingView = findViewById(R.id.view_loading);
            loadFailedView = findViewById(R.id.view_loading_failed);
            backButton = (ImageView) findViewById(R.id.book_word_detail_slide_button_back);
            titleView = (TextView) findViewById(R.id.book_word_detail_slide_title);
            viewPager = (ViewPager) findViewById(R.id.book_word_detail_viewpager);
            findViewById(R.id.book_word_detail_root).setBackgroundResource(R.color.union_main_green);

            backButton.setOnClickListener(this);

            // wordInfos must be non-null before the adapter is attached, because getCount reads
            // its size; it stays empty until a load finishes.
            wordInfos = new ArrayList<BookWordInfo>();

            pagerAdapter = new WordPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(pageChangeListener);

            // Tapping the failure view retries loadData.
            loadFailedView.setOnClickListener(this);
            loadData();

            registerReceiver4();
        }
    }

    private final ViewPager.OnPageChangeListener pageChangeListener
            = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // The selected page's word becomes the current word and is broadcast together with the
            // unit id.
            word = wordInfos.get(position).word;
            broadcastWordDetail(unitId, word);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            onPageScrollStateChanged2(state);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pending Volley requests are cancelled so their listeners do not update views of a
        // destroyed activity.
        unregisterReceiver4();
        if (wordRequest != null) {
            wordRequest.cancel();
        }
        if (catalogRequest != null) {
            catalogRequest.cancel();
        }

        super.onDestroy();
    }

    private void loadData() {
        // Also serves as the retry path from the failure view, so it resets both indicators first.
        loadingView.setVisibility(View.VISIBLE);
        loadFailedView.setVisibility(View.GONE);

        // The download check decides between local data and the network; both paths end in
        // onWordsLoaded and updateTitle.
        downloaded = DownloadManager2.getInstance().isFileDownloaded(resourceName, 6);
        if (downloaded) {
            loadDownloadedData();
        } else {
            loadWords();
            loadCatalog();
        }
    }

    private void loadDownloadedData() {
        // Both queries report back to onResult under ids 30008 (catalog) and 30009 (unit words);
        // each fills separate state, so their order of arrival does not matter.
        BookDataManager.getInstance().getWordIdsWithInfo(
                30008, resourceName, bookId, this);
        BookDataManager.getInstance().getBookWords(
                30009, resourceName, unitId, 120L, this);
    }

    private void loadCatalog() {
        catalogRequest = new BookCatalogRequest(bookId, new Response.Listener<BookCatalog>() {
            @Override
            public void onResponse(BookCatalog response) {
                if (response == null || response.data == null || response.data.book == null) {
                    // A missing or empty catalog leaves sentences null, which disables switching
                    // units at the pager's ends.
                    return;
                }
                List<SentenceInfo> books = BookCatalogRequest.convertBookWordBean(response.data.book);

                if (books == null || books.size() <= 0) {
                    return;
                }

                sentences = books;

                updateTitle();
            }
        }, new Response.ErrorListener() {
            // A catalog failure is ignored: the words still show, but the title and currentIndex
            // stay unset.
            @Override
            public void onErrorResponse(VolleyError error) {
                // nothing done
            }
        });
        VolleyQueues.getExistingQueue().add(catalogRequest);
    }

    private void loadWords() {
        wordRequest = new BookWordRequest(bookId, unitId, new Response.Listener<BookWordRequestBean>() {
            @Override
            public void onResponse(BookWordRequestBean response) {
                if (response == null || response.data == null || response.data.words == null) {
                    return;
                }

                List<BookWordInfo> wordList = BookWordRequest.covertBean(response.data.words);
                onWordsLoaded(wordList);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only a failed word request shows the failure view; tapping it reloads both the
                // words and the catalog.
                loadingView.setVisibility(View.GONE);
                loadFailedView.setVisibility(View.VISIBLE);
            }
        });
        VolleyQueues.getExistingQueue().add(wordRequest);
    }

    private void onWordsLoaded(List<BookWordInfo> wordInfoList) {
        // A null list is treated as a load failure.
        if (wordInfoList != null) {
            loadingView.setVisibility(View.GONE);
            loadFailedView.setVisibility(View.GONE);
            this.wordInfos = wordInfoList;
            // findPosition runs before notifyDataSetChanged and may replace this.word when isEnd
            // is set; the pager is moved only after it learns the new count, without animation.
            int position = findPosition(wordInfoList, BookWordDetailSlideActivity.this.word, isEnd);
            pagerAdapter.notifyDataSetChanged();
            viewPager.setCurrentItem(position, false);
        } else {
            loadingView.setVisibility(View.GONE);
            loadFailedView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResult(int id, Object result) {
        switch (id) {
            case 30008:
                // 30008 delivers the unit list of the book and 30009 the words of the current
                // unit; any other id is ignored.
                sentences = (List<SentenceInfo>) result;
                updateTitle();
                break;
            case 30009:
                List<BookWordInfo> wordInfoList = (List<BookWordInfo>) result;
                onWordsLoaded(wordInfoList);
                break;
            default:
                break;
        }
    }

    private void updateTitle() {
        // Searches the catalog for unitId. On a match, the title shows the unit's simpleName
        // through the format string and currentIndex records its position. With no match, the
        // title and currentIndex keep their previous values, and currentIndex starts at -1.
        if (sentences == null || sentences.size() <= 0) {
            return;
        }
        int count = sentences.size();
        for (int i = 0; i < count; i++) {
            if (sentences.get(i).id == unitId) {
                String format = getResources().getString(R.string.yyk_word_detail_format);
                String title = String.format(format, sentences.get(i).simpleName);
                titleView.setText(title);
                currentIndex = i;
                break;
            }
        }
    }

    /**
     * Chooses the starting page. With isEnd and a non-empty list it is the last index, and the
     * current word is replaced by that word. Otherwise it is the first entry whose word equals the
     * given one exactly, or 0 when there is no match or the word is empty. Example: words [a, b,
     * c] and word "b" give 1; with isEnd they give 2 and the word becomes "c".
     */
    private int findPosition(List<BookWordInfo> wordInfoList, String word, boolean isEnd) {
        int count = wordInfoList.size();
        int position = 0;
        if (isEnd && count > 0) { // 如果从单课词汇的末尾开始显示，定位到最后一个词汇；
            position = count - 1;
            BookWordDetailSlideActivity.this.word = wordInfoList.get(position).word;
        } else if (wordInfoList != null && !TextUtils.isEmpty(word)) {
            for (int i = 0; i < count; i++) {
                BookWordInfo wordInfo = wordInfoList.get(i);
                if (wordInfo.word.equals(word)) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Offers a unit switch when the pager comes to rest on its first or last page after a drag
     * that did not settle onto another page. DRAGGING clears isDragging, while SETTLING and IDLE
     * set it, so the checks at IDLE pass only when IDLE directly follows DRAGGING. Nothing happens
     * until the catalog is known.
     */
    public void onPageScrollStateChanged2(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                if (sentences == null) {
                    break;
                }
                if (viewPager.getCurrentItem() == (viewPager.getAdapter().getCount() - 1)
                        && !isDragging) { // 滚动到最后一个单词
                    int dialogContent;
                    // On the last page, a following unit in the catalog gives a dialog to open it
                    // from its first word; in the last unit a toast says the end is reached.
                    if (currentIndex < (sentences.size() - 1)) {
                        dialogContent = R.string.yyk_dialog_change_next_unit_text;
                        int nextUnitId = sentences.get(currentIndex + 1).id;
                        showChangeUnitDialog(nextUnitId, dialogContent, false);
                    } else if (currentIndex == (sentences.size() - 1)) {
                        dialogContent = R.string.yyk_word_detail_end_toast_text;
                        UiUtil.showCenteredToast(getApplicationContext(), dialogContent);
                    }
                }
                if (viewPager.getCurrentItem() == 0 && !isDragging) { // 滚动到第一个单词
                    int dialogContent;
                    // On the first page, a preceding unit gives a dialog to open it at its last
                    // word (isEnd true); in the first unit a toast is shown instead.
                    if (currentIndex > 0) {
                        dialogContent = R.string.yyk_dialog_change_last_unit_text;
                        int lastUnitId = sentences.get(currentIndex - 1).id;
                        showChangeUnitDialog(lastUnitId, dialogContent, true);
                    } else if (currentIndex == 0) {
                        dialogContent = R.string.yyk_word_detail_first_toast_text;
                        UiUtil.showCenteredToast(getApplicationContext(), dialogContent);
                    }
                }
                // Reset so that the same resting state does not raise the dialog or toast again
                // until the next drag.
                isDragging = true;
                break;
            case ViewPager.SCROLL_STATE_DRAGGING:
                isDragging = false;
                break;
            case ViewPager.SCROLL_STATE_SETTLING:
                isDragging = true;
                break;
        }
    }

    /**
     * Confirming restarts this activity with the same intent, so word, book id and resource name
     * carry over while unit id and isEnd are replaced. The slide direction follows isEnd, and the
     * word-detail broadcast carries the new unit with an empty word. The current instance then
     * finishes.
     */
    private void showChangeUnitDialog(final int unitId, int dialogContent, final boolean isEnd) {
        final CommonAlertDialog dialog = new CommonAlertDialog(BookWordDetailSlideActivity.this);
        dialog.setTitleRes(dialogContent);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkTextRes(R.string.yes);
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = getIntent();
                intent.putExtra(EXTRA_UNIT_ID, unitId);
                intent.putExtra(EXTRA_IS_END, isEnd);
                startActivity(intent);
                if (isEnd) {
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out); // 返回
                } else {
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); // 前进
                }
                broadcastWordDetail(unitId, "");
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(loadFailedView)) {
            loadData();
        }
    }

    private void broadcastWordDetail(int unitId, String word) {

        // Receivers of this local broadcast get the unit id and word under the two parameter keys;
        // on a unit switch the word is empty.
        Intent intent = new Intent("yyk.action.broadcast_word_detail");
        intent.putExtra("param_word_detail_unit_id", unitId);
        intent.putExtra("param_word_detail_word", word);
        LocalBroadcastManager.getInstance(AppConfig.appContext).sendBroadcast(intent);
    }

    private void registerReceiver4() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_download_waiting");
        filter.addAction("com.kk.union.action.broadcast_download_start");
        filter.addAction("com.kk.union.action.broadcast_download_step");
        filter.addAction("com.kk.union.action.broadcast_download_paused");
        filter.addAction("com.kk.union.action.broadcast_download_finished");

        receiver = new DownloadReceiver();
        LocalBroadcastManager.getInstance(BookWordDetailSlideActivity.this).registerReceiver(receiver, filter);
    }

    private void unregisterReceiver4() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(BookWordDetailSlideActivity.this).unregisterReceiver(receiver);
        }
    }

    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String resourceName = intent.getStringExtra("param_download_resname");
            String action = intent.getAction();
            int step = intent.getIntExtra("param_download_step", 0);
            // Only pages the pager currently holds as children receive the event; pages
            // instantiated later are not updated by earlier broadcasts.
            int childCount = viewPager.getChildCount();
            for (int loop = 0; loop < childCount; loop++) {
                View child = viewPager.getChildAt(loop);
                if (child instanceof WordDetailView) {
                    ((WordDetailView) child).onDownloadEvent(resourceName, action, step);
                }
            }
        }
    }

    /**
     * Builds pages from wordInfos and reuses the WordDetailView instances that destroyItem parks
     * in recycledViews. It tracks which position each view currently shows, so late lookup results
     * land only on the right page.
     */
    private class WordPagerAdapter extends PagerAdapter {

        private final LinkedList<WordDetailView> recycledViews = new LinkedList<>();
        /**
         * Word entries by position; when one is present it is shown without a lookup.
         */
        private final SparseArray<WordEntry> entries = new SparseArray<>();
        /**
         * A view's mapping is overwritten when instantiateItem reuses it; destroyItem leaves it in
         * place.
         */
        private final Map<WordDetailView, Integer> boundPositions = new HashMap<>();

        @Override
        public int getCount() {
            return wordInfos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final WordDetailView detailView;
            if (recycledViews.size() == 0) {
                detailView = new WordDetailView(BookWordDetailSlideActivity.this);
            } else {
                // Reuse is first-in, first-out: destroyItem appends to the tail and this removes
                // from the head.
                detailView = recycledViews.removeFirst();
            }
            boundPositions.put(detailView, position);
            WordEntry wordEntry = entries.get(position);
            if (wordEntry == null) {
                String loadWord = wordInfos.get(position).word;
                // The result is set on the view captured here only while it still shows this
                // position. Request id 1 is not checked in the callback.
                AsyncWordChinese.getInstance().fetchWordMeaning(
                        1, loadWord,
                        90L, new DbWorker.ResultCallback() {
                            @Override
                            public void onResult(int id, Object result) {
                                Integer boundPosition = boundPositions.get(detailView);
                                if (boundPosition == null || boundPosition != position) {
                                    return;
                                }
                                WordEntry wordEntry = (WordEntry) result;
                                detailView.setViewsVaule(wordEntry);
                            }
                        });
            } else {
                detailView.setViewsVaule(wordEntry);
            }
            container.addView(detailView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return detailView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            WordDetailView detailView = (WordDetailView) object;
            // The view is parked for reuse before being detached, and its bound position stays in
            // boundPositions until it is reused.
            recycledViews.add(detailView);
            container.removeView(detailView);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == object;
        }
    }

}
