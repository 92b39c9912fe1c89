/*
 * Shows a textbook's lesson catalog in a list and manages downloading or updating the book's
 * offline package. On creation it reads the book id from the intent, then loads the catalog from
 * the local book database when the package exists, or from a network request otherwise. Both paths
 * converge on the same steps: filter the lessons by the entry mode in fromId, show the book
 * header, build the heading-and-lesson rows, and attach the adapter. Download state comes from
 * DownloadManager2 once the bound download service connects, and from local broadcasts that move
 * the header between the download button, update button, progress circle and the downloaded
 * marker.
 */
package com.kk.union.kkyuwen.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.activity.ChooseYuwenPressActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.database.KewenDb;
import com.kk.union.database.StudyBookDb;
import com.kk.union.db.book.StudyBookInfo;
import com.kk.union.db.book.query.BookDao;
import com.kk.union.db.book.query.BookDatabase;
import com.kk.union.download.DownloadManager2;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkyuwen.entity.Kewen;
import com.kk.union.kkyuwen.storage.DictationSettings;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.netbean.YuwenCatagoryResp;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.YuwenCatagoryRequest;
import com.kk.union.service.DownloadBookDatabaseService;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.TypefaceCache;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CircleProgressView;
import com.kk.union.view.CommonAlertDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BookCatalogActivity extends BaseActivity implements View.OnClickListener, DbWorker.ResultCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter, dialogs and display helpers use this stored context, so it must be set
        // before any of them run.
        context = this;
        setContentView(R.layout.activity_book_catalog);
        kewenList = getIntent().getParcelableArrayListExtra(EXTRA_BOOK_CATALOG);
        kewenInfo = getIntent().getParcelableExtra(EXTRA_KEWEN_INFO);
        // fromId defaults to 1 when the caller passes no "from" extra; 2 and 3 change which
        // lessons filterKewen keeps and whether the switch button shows.
        fromId = getIntent().getIntExtra("from", 1);
        bookId = getIntent().getIntExtra(EXTRA_BOOK_ID, 0);
        catalogItems = new LinkedList<BookCatalogActivity.CatalogItem>();
        adapter = new CatalogAdapter();
        initViews();
        // The key is built before the bookId check, so bookKey is never null in the later
        // callbacks and receivers.
        buildBookKey(bookId);
        // A zero id is the default returned when no book id extra was passed, so the screen closes
        // without registering the receiver or binding the service; onDestroy and
        // unregisterDownloadReceiver both guard for this case.
        if (bookId == 0) {
            finish();
        } else {
            registerDownloadReceiver();
            bindDownloadService();
            loadCatalog();
            initListeners();
        }
    }

    private void initViews() {
        // The header is inflated without a parent and added to the list later in loadCatalog,
        // because a ListView header has to be attached before the adapter is set.
        headerView = View.inflate(context, R.layout.activity_book_catalog_header, null);
        loadingView = findViewById(R.id.view_loading);
        loadingFailedView = findViewById(R.id.view_loading_failed);
        catalogList = (ListView) findViewById(R.id.book_catalog_list_content);
        backButton = (ImageView) findViewById(R.id.btn_back);
        switchButton = (TextView) findViewById(R.id.book_catalog_switch);
        pressNameText = (TextView) headerView.findViewById(R.id.book_press_name);
        bookNameText = (TextView) headerView.findViewById(R.id.book_book_name);
        downloadButton = (TextView) headerView.findViewById(R.id.book_catalog_download);
        updateButton = (TextView) headerView.findViewById(R.id.book_catalog_update);
        bookSizeText = (TextView) headerView.findViewById(R.id.book_book_size);
        packageDownloadView = headerView.findViewById(R.id.book_pacakge_download);
        progressView = (CircleProgressView) headerView.findViewById(R.id.view_progress);
        coverImage = (ImageView) headerView.findViewById(R.id.book_catalog_image);
        backButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        loadingFailedView.setOnClickListener(this);
        typeface = TypefaceCache.getTypeface(this, Typeface.BOLD);
        // Only the entry modes 2 and 3 offer switching to another press; in mode 1 the button
        // keeps its layout visibility.
        if (fromId == 3 || fromId == 2) {
            switchButton.setVisibility(View.VISIBLE);
        }
    }

    private void initListeners() {
        // The circle toggles between paused and running: pausing cancels the book's download task,
        // and resuming starts it again through startDownload, which does nothing but show a toast
        // if a task for the key already exists.
        progressView.setOnCycleClickListener(new CircleProgressView.OnCycleClickListener() {
            @Override
            public void onStatusChanged(boolean pausing) {
                if (pausing) {
                    DownloadManager2.cancelDownload(bookKey);
                } else {
                    startDownload(bookKey, R.string.yyk_book_catalog_downloading_toast_text, "initListener");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ErrorReporter.logEvent(context, "yuwen_category_resume");
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending catalog request in the disk queue that carries this activity's
        // requestTag.
        RequestQueue queue = VolleyQueues.getDiskQueue(this);
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
        // the service is only bound when a book id was passed in
        if (bookId != 0) {
            unbindService(serviceConnection);
        }
        unregisterDownloadReceiver();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Unlike the back button in onClick, the system back key finishes without setting a
        // result.
        finish();
    }

    @Override
    public void onResult(int action, Object result) {
        // The action codes are the request codes this activity passes in loadCatalog: 1004 for the
        // study history query and 20003 for the local book database query.
        switch (action) {
            case 1004:
                // The history is only stored here; showBookInfo reads it for the package size
                // text, so the size shows only if this result arrived before the book info was
                // displayed.
                studyBookInfos = (ArrayList<StudyBookInfo>) result;
                break;
            case 20003:
                BookDao.Book book = (BookDao.Book) result;
                if (book != null) {
                    bookCatalog = book;
                    if (bookCatalog.isValid()) {
                        bookCatalog = filterKewen(bookCatalog);
                        kewenList = bookCatalog.catalog;
                        showBookInfo(bookCatalog);
                        buildCatalogItems(kewenList);
                        // For the default book outside modes 2 and 3, the catalog is skipped and
                        // the first lesson opens directly. With rows [heading A, lesson 0, lesson
                        // 1], catalogItems.get(1) is lesson 0.
                        boolean for_switch = bookId == BookDatabase.DEFAULT_BOOK_ID;
                        if (for_switch && fromId != 2 && fromId != 3) {
                            openKewenInfo(catalogItems.get(1));
                            finish();
                        } else {
                            catalogList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            // List positions passed to setSelection count the header row as well
                            // as the catalog rows, so the value is offset from selectedIndex, the
                            // catalog index of the heading for the passed-in lesson.
                            catalogList.setSelection(selectedIndex - 1);
                            loadingView.setVisibility(View.GONE);
                            loadingFailedView.setVisibility(View.GONE);
                        }
                    } else {
                        // An invalid book clears the rows by replacing the list, which is also
                        // what lets a later retry append fresh rows in buildCatalogItems.
                        catalogItems = new ArrayList<BookCatalogActivity.CatalogItem>();
                        adapter.notifyDataSetChanged();
                        loadingView.setVisibility(View.GONE);
                        loadingFailedView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void loadCatalog() {
        loadingView.setVisibility(View.VISIBLE);
        loadingFailedView.setVisibility(View.GONE);
        // loadCatalog runs again on each retry from the failure view, so the header is added only
        // the first time.
        if (catalogList.getHeaderViewsCount() == 0) {
            catalogList.addHeaderView(headerView);
        }
        // Requests the study history asynchronously; its result arrives in onResult under code
        // 1004.
        StudyBookDb.getInstance().getBookHistory(1004, getApplicationContext(), bookId, 2, this);
        // A present local database means the package is downloaded, so the catalog comes from it
        // (result code 20003); otherwise it is fetched from the server and handled in
        // requestCatalog's listener.
        if (isPackageDownloaded()) {
            KewenDb.getInstance().getBookInfo(20003, bookId, this);
        } else {
            requestCatalog(bookId);
        }
    }

    /**
     * Interleaves a heading row before each run of lessons that shares the same audio value, then
     * one row per lesson. For audio values A, A, B the rows are [heading A, lesson 0, lesson 1,
     * heading B, lesson 2]. Rows are appended to catalogItems, which is not cleared here. Null
     * lessons are skipped, but their index is still consumed, so each lesson row's index always
     * points at its position in kewenList.
     */
    private void buildCatalogItems(ArrayList<Kewen> kewenList) {
        String audio = "";
        selectedIndex = -1;
        if (kewenInfo == null) {
            // With no lesson passed in, the first row is the target; a value of -1 means the
            // matching heading is still being searched for, and the check below short-circuits
            // before kewenInfo is read.
            selectedIndex = 0;
        }
        for (int i=0, size=kewenList.size(); i<size; i++) {
            final Kewen kewen = kewenList.get(i);
            if (kewen != null) {
                if (!audio.equals(kewen.audio)) {
                    // Only a lesson that starts a new heading can set selectedIndex, and it
                    // records the heading's position, which is the current size before the heading
                    // is added.
                    if (selectedIndex < 0 && kewenInfo.count == kewen.count) {
                        selectedIndex = catalogItems.size();
                    }
                    CatalogItem item = new CatalogItem(kewen.audio);
                    catalogItems.add(item);
                    audio = kewen.audio;
                }
                CatalogItem item = new CatalogItem(kewen, i);
                catalogItems.add(item);
            }
        }
    }

    private void buildBookKey(int bookId) {
        // The key names both the download task and the broadcasts' resource name; book id 12 gives
        // "book_12".
        bookKey = "book_" + String.valueOf(bookId);
    }

    private void resetCatalog() {
        BookDao.Book bf = new BookDao.Book();
        bf.bookId = bookCatalog.bookId;
    }

    // Maps the package download state to a status code handled by updateButtons
    private int getDownloadStatus() {
        // Starting at 7 covers a running task with no pending update, and any state that none of
        // the branches below match.
        int status = 7;
        // The branches are checked in order, so the first matching state wins: a running task,
        // then a queued task, then a file still downloading, then a downloaded file, then a
        // complete file, and last whether the service can download at all.
        if (DownloadManager2.isTaskRunning(bookKey)) {
            if (DownloadManager2.isUpdatePending(bookKey)) {
                status = 10;
            }
        } else if (DownloadManager2.containsTask(bookKey)) {
            if (DownloadManager2.isUpdatePending(bookKey)) {
                status = 8;
            } else {
                status = 2;
            }
        } else if (DownloadManager2.isDownloadingFile(bookKey)) {
            status = 5;
        } else if (DownloadManager2.getInstance().isFileDownloaded(bookKey, 1)) {
            if (DownloadManager2.getInstance().isResourceReady(bookKey, 1)) {
                status = 6;
            } else if (DownloadManager2.getInstance().isUpdateAvailable(context, bookKey, 1)) {
                status = 6;
            } else {
                status = 4;
            }
        } else if (DownloadManager2.isFileComplete(context, bookKey)) {
            if (DownloadManager2.getInstance().isResourceReady(bookKey, 1)) {
                status = 9;
            } else {
                status = 3;
            }
        } else if (downloadService == null || !downloadService.canDownload(bookKey, 1)) {
            status = 1;
        }
        Log.d(LOG_TAG, "getStatusByType: status: " + status);
        return status;
    }

    /**
     * Each status sets all four header controls together: 1 and 3 show only the download button;
     * 2, 7, 8 and 10 show only the progress circle; 4 shows only the downloaded marker; 5 hides
     * all four; 6 shows only the update button; 9 shows both update and download. Any other value
     * is only logged, leaving the current visibility unchanged.
     */
    private void updateButtons(int command) {
        switch (command) {
            case 1:
                updateButton.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                packageDownloadView.setVisibility(View.INVISIBLE);
                break;
            case 2:
                updateButton.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
                packageDownloadView.setVisibility(View.INVISIBLE);
                break;
            case 3:
                updateButton.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                packageDownloadView.setVisibility(View.INVISIBLE);
                break;
            case 4:
                updateButton.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                packageDownloadView.setVisibility(View.VISIBLE);
                break;
            case 5:
                updateButton.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                packageDownloadView.setVisibility(View.INVISIBLE);
                break;
            case 6:
                downloadButton.setVisibility(View.INVISIBLE);
                updateButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                packageDownloadView.setVisibility(View.INVISIBLE);
                break;
            case 7:
                updateButton.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
                packageDownloadView.setVisibility(View.INVISIBLE);
                break;
            case 8:
                updateButton.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
                packageDownloadView.setVisibility(View.INVISIBLE);
                break;
            case 9:
                updateButton.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.INVISIBLE);
                packageDownloadView.setVisibility(View.INVISIBLE);
                break;
            case 10:
                updateButton.setVisibility(View.INVISIBLE);
                downloadButton.setVisibility(View.INVISIBLE);
                progressView.setVisibility(View.VISIBLE);
                packageDownloadView.setVisibility(View.INVISIBLE);
                break;
            default:
                Logger2.logUnknownStatus(command);
                break;
        }
    }

    private void openKewenInfo(CatalogItem catalogItem) {
        Intent intent = new Intent(this, KewenInfoActivity.class);
        // The whole lesson list is passed along with this row's index into it, so the next screen
        // can move between lessons; unit_name is the lesson's audio value, the same value used as
        // the heading title.
        intent.putParcelableArrayListExtra("kewen_list", kewenList);
        intent.putExtra("kewen_list_index", catalogItem.index);
        intent.putExtra("unit_name", catalogItem.kewen.audio);
        if (fromId == 2) {
            intent.putExtra("write_read", true);
        }
        intent.putExtra("param_press_id", pressId);
        intent.putExtra("param_grade_id", gradeId);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            // The result carries the book id under "book_Id", the same key as EXTRA_BOOK_ID.
            setResult(RESULT_OK, new Intent().putExtra("book_Id", bookId));
            finish();
        } else if (v.equals(downloadButton)) {
            // The download and update prompts need the loaded catalog, because startDownload reads
            // its book name for the toast; clicks before the catalog loads are ignored, but the
            // download click is still logged.
            if (bookCatalog != null) {
                showDownloadPrompt(bookKey, "BookCatalogActivity65");
            }
            ErrorReporter.logEvent(context, "yuwen_category_download_click");
        } else if (v.equals(updateButton)) {
            if (bookCatalog != null) {
                showUpdatePrompt(bookKey, "BookCatalogActivity66");
            }
        } else if (v.equals(loadingFailedView)) {
            // Retrying resets the loading views and repeats the local or network load.
            loadCatalog();
        } else if (v.equals(switchButton)) {
            switchPress();
        }
    }

    private boolean isPackageDownloaded() {
        // Existence of the per-book database file is the test used throughout for whether the
        // offline package is installed.
        return BookDatabase.getInstance(bookId).isDatabaseExist();
    }

    /**
     * A row is either a heading, built with only a title and no lesson, or a lesson row holding
     * the lesson and its index in kewenList; getView tells the two apart by whether kewen is null.
     */
    public class CatalogItem {
        private CatalogItem(Kewen kewen, int index) {
            this.kewen = kewen;
            this.index = index;
        }

        private CatalogItem(String title) {
            this.title = title;
        }

        private boolean hasKewen() {
            return kewen != null;
        }
        public Kewen kewen;
        public int index;
        public String title;
    }

    private class CatalogAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return catalogItems.size();
        }

        @Override
        public Object getItem(int position) {
            return catalogItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CatalogItem item = catalogItems.get(position);
            // Heading rows are built from a different layout than lesson rows; a recycled view is
            // reused only when its id matches the id checked for that row kind, otherwise a new
            // row is inflated.
            if (item.kewen == null) {
                View timeView = null;
                if (convertView != null && convertView.getId() == R.id.history_item_time_text) {
                    timeView = convertView;
                } else {
                    LayoutInflater inflater = (LayoutInflater) BookCatalogActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    timeView = inflater.inflate(R.layout.yuwen_history_item_time, null);
                }
                TextView dateText = (TextView) timeView.findViewById(R.id.history_item_time_text);
                dateText.setText(item.title);
                ImageView dividerView = (ImageView) timeView.findViewById(R.id.expression_listview_item_divider);
                // The first row of the catalog has no row above it, so its divider is hidden.
                if (position == 0) {
                    dividerView.setVisibility(View.GONE);
                }
                convertView = timeView;
                convertView.setTag(item);
            } else {
                View kewenView = null;
                if (convertView != null && convertView.getId() == R.id.listview_item_kewen_name_line) {
                    kewenView = convertView;
                } else {
                    LayoutInflater inflater = (LayoutInflater) BookCatalogActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    kewenView = inflater.inflate(R.layout.yuwen_listview_item_kewen_name, null);
                }
                TextView kewenNumberText = (TextView) kewenView.findViewById(R.id.listview_item_kewen_number);
                TextView kewenNameText = (TextView) kewenView.findViewById(R.id.listview_item_kewen_name);
                TextView kewenTimeText = (TextView) kewenView.findViewById(R.id.listview_item_time);
                try {
                    // The title is shown as the lesson number only when it parses as an integer:
                    // "12" is displayed, while a title such as "A" throws and leaves the number
                    // empty.
                    Integer.parseInt(item.kewen.title);
                    kewenNumberText.setText(item.kewen.title);
                } catch(Exception e) {
                    kewenNumberText.setText("");
                }
                kewenNameText.setText(item.kewen.content);
                // A positive study time marks the lesson as already studied.
                if (item.kewen.time > 0) {
                    kewenTimeText.setText(R.string.yuwen_already_study);
                } else {
                    kewenTimeText.setText("");
                }
                convertView = kewenView;
                convertView.setTag(item);
                // Only lesson rows get the click listener; the row's tag carries its CatalogItem
                // to onClick.
                convertView.setOnClickListener(this);
            }
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The tag was set in getView, so the clicked row's item is recovered without a
            // position lookup.
            CatalogItem item = (CatalogItem) v.getTag();
            openKewenInfo(item);
        }

    }

    private void requestCatalog(int bookId) {
        // Unlike the local path in onResult, this listener shows the book header even for an
        // invalid book, and then shows the failure view instead of the list.
        YuwenCatagoryRequest request = new YuwenCatagoryRequest(bookId, new Response.Listener<YuwenCatagoryResp>() {
            @Override
            public void onResponse(YuwenCatagoryResp response) {
                BookDao.Book book = toBookCatalog(response);
                if (book != null) {
                    bookCatalog = book;
                    boolean valid = bookCatalog.isValid();
                    if (valid) {
                        bookCatalog = filterKewen(bookCatalog);
                        kewenList = bookCatalog.catalog;
                        buildCatalogItems(kewenList);
                        catalogList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        catalogList.setSelection(selectedIndex - 1);
                    }
                    showBookInfo(bookCatalog);
                    loadingView.setVisibility(View.GONE);
                    loadingFailedView.setVisibility(valid ? View.GONE : View.VISIBLE);
                } else {
                    // A null book clears the rows so the list empties and a retry starts from a
                    // fresh list.
                    catalogItems = new ArrayList<BookCatalogActivity.CatalogItem>();
                    adapter.notifyDataSetChanged();
                    loadingView.setVisibility(View.GONE);
                    loadingFailedView.setVisibility(View.VISIBLE);
                }
             }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network error only swaps the loading view for the retry view; the rows and
                // header are left as they were.
                loadingView.setVisibility(View.GONE);
                loadingFailedView.setVisibility(View.VISIBLE);
            }
        });

        // Tagging the request lets onDestroy cancel it by requestTag.
        request.setTag(requestTag);
        VolleyQueues.getExistingQueue().add(request);
    }

    /**
     * Keeps lessons by entry mode: mode 1 keeps all of them; mode 2 keeps lessons with at least
     * one non-empty dictation list among the four checked; mode 3 keeps lessons whose lastIndex is
     * 5 or 1. Any other mode keeps none and logs the unknown filter.
     */
    private BookDao.Book filterKewen(BookDao.Book book) {
        if (book.catalog != null && book.catalog.size() != 0) {
            ArrayList<Kewen> filterList = new ArrayList<Kewen>();
            for(Kewen kewen: book.catalog) {
                switch(fromId) {
                    case 1:
                        filterList.add(kewen);
                        break;
                    case 2:
                        if ((kewen.reviewDictations != null && kewen.reviewDictations.size() > 0) ||
                                (kewen.dictations != null && kewen.dictations.size() > 0) ||
                                (kewen.completedDictations != null && kewen.completedDictations.size() > 0) ||
                                (kewen.extraDictations != null && kewen.extraDictations.size() > 0)) {
                            filterList.add(kewen);
                        }
                        break;
                    case 3:
                        if (kewen.lastIndex == 5 || kewen.lastIndex == 1) {
                            filterList.add(kewen);
                        }
                        break;
                    default:
                        Logger2.logUnknownFilter();
                }
            }
            // The filtered list replaces the catalog only when the book's package is downloaded.
            // Otherwise the full catalog is returned unchanged. A null or empty catalog
            // is always returned as is.
            if (DownloadManager2.getInstance().isFileDownloaded(bookKey, 1)) {
                book.catalog = filterList;
            }
        }
        return book;
    }

    private BookDao.Book toBookCatalog(YuwenCatagoryResp response) {
        BookDao.Book bc = new BookDao.Book();
        // Builds the same book type the local database returns, so both load paths can share
        // filterKewen, showBookInfo and buildCatalogItems; the cover image address is stored in
        // subtitle.
        bc.bookId = response.data.book.id;
        bc.gradeId = response.data.book.gradeId;
        bc.term = response.data.book.termId;
        bc.pressId = response.data.book.pressId;
        bc.subtitle = response.data.book.image;
        StringBuilder builder = new StringBuilder();
        // The name concatenates press, grade and term names with no separator.
        builder.append(response.data.book.pressName).append(response.data.book.gradeName).append(response.data.book.termName);
        bc.bookName = builder.toString();
        bc.alias = response.data.book.alias;
        // The numeric category fields arrive as strings and are parsed with Integer.valueOf, which
        // throws NumberFormatException on a non-numeric value; nothing here catches it.
        for(YuwenCatagoryResp.Catagories catagory: response.data.categories) {
            Kewen kewen = new Kewen();
            kewen.serverId = Integer.valueOf(catagory.i);
            kewen.content = catagory.m;
            kewen.title = catagory.n;
            kewen.audio = catagory.u;
            kewen.count = Integer.valueOf(catagory.b);
            kewen.lastIndex = Integer.valueOf(catagory.t);
            bc.catalog.add(kewen);
        }
        return bc;
    }

    private void showBookInfo(BookDao.Book bc) {
        if (bc != null) {
            // With the package installed the cover bitmap comes from the book record; otherwise it
            // is loaded from the cover address, with a default image as placeholder.
            if (isPackageDownloaded()) {
                coverImage.setImageBitmap(bc.cover);
            } else if (bc.subtitle != null && !bc.subtitle.isEmpty()){
                ImageManager.getInstance().displayImage(bc.subtitle, coverImage, R.drawable.yuwen_default_cover_image);
            }
        }
        gradeId = bc.gradeId;
        pressId = bc.pressId;
        // When the book has an alias it replaces the grade and term text; the book name line shows
        // the press name.
        if (bc.alias.isEmpty()) {
            pressNameText.setText(DisplayUtils.getGradeName(context, bc.gradeId) + DisplayUtils.getTermName(context, bc.term));
        } else {
            pressNameText.setText(bc.alias);
        }
        bookNameText.setText(DisplayUtils.getPressName(context, bc.pressId));
        if (isPackageDownloaded()) {
            // The installed package size is converted from bytes to megabytes. Values of 1 MB or
            // more are truncated to whole megabytes (3.5 MB shows as "3"), while smaller values
            // keep up to two decimals (524288 bytes gives "0.5").
            float size = DisplayUtils.getFileSize(DownloadManager2.getInstance().getResourcePath(bookKey, 1)) * 1.0f/1024/1024;
            String sizeText = String.valueOf((int)size);
            if (size < 1) {
                sizeText = new DecimalFormat("#.##").format(size);
            }
            bookSizeText.setText(String.format(getString(R.string.package_size_format), sizeText));
        } else if (studyBookInfos != null){
            for(StudyBookInfo bookInfo: studyBookInfos) {
                if (bookInfo.bookId == bookId) {
                    float size = bookInfo.resourceSize * 1.0f/1024f/1024f;
                    String sizeText = String.valueOf((int)size);
                    if (size < 1) {
                        sizeText = new DecimalFormat("#.##").format(size);
                    }
                    bookSizeText.setText(String.format(getString(R.string.package_size_format), sizeText));
                    break;
                }
            }
        }

        // Stores the current book id and grade id in the dictation prompt flags every time the
        // book info is shown.
        DictationSettings.FirstPromptFlags flags = new DictationSettings.FirstPromptFlags();
        flags.kewenFirstPrompt = bookId;
        flags.recordFirstPrompt = gradeId;
        DictationSettings.savePromptFlags(this.context, flags);
    }

    private void registerDownloadReceiver(){
        // Only these five actions reach DownloadStatusReceiver; they are delivered through the
        // local broadcast manager, not system-wide.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_download_finished");
        filter.addAction("com.kk.union.action.broadcast_download_start");
        filter.addAction("com.kk.union.action.broadcast_download_step");
        filter.addAction("com.kk.union.action.broadcast_download_waiting");
        filter.addAction("com.kk.union.action.broadcast_download_paused");
        downloadStatusReceiver = new DownloadStatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadStatusReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        if (downloadStatusReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadStatusReceiver);
        }
    }

    private void bindDownloadService() {
        bindService(new Intent(this, DownloadBookDatabaseService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindDownloadService() {
        unbindService(serviceConnection);
    }

    private ArrayList<StudyBookInfo> studyBookInfos;
    public static final String EXTRA_BOOK_NAME = "book_name";
    public static final String EXTRA_BOOK_ID = "book_Id";
    public static final String EXTRA_BOOK_CATALOG = "book_catalog";
    public static final String EXTRA_KEWEN_INFO = "kewen_info";
    private static final String LOG_TAG = "BookCatalogActivity";
    private Context context;
    private View headerView;
    private ListView catalogList;
    private ImageView backButton;
    private TextView switchButton;
    private BookDao.Book bookCatalog;
    private TextView downloadButton;
    private TextView updateButton;
    private TextView pressNameText;
    private TextView bookNameText;
    private TextView bookSizeText;
    private View packageDownloadView;
    private CircleProgressView progressView;
    private ImageView coverImage;
    private View loadingView;
    private View loadingFailedView;
    private int selectedIndex;
    private int bookId;
    private int fromId;
    private String bookKey;
    private CatalogAdapter adapter;
    private List<CatalogItem> catalogItems;
    private ArrayList<Kewen> kewenList;
    private Kewen kewenInfo;
    private Typeface typeface;
    private DownloadBookDatabaseService downloadService;
    private DownloadStatusReceiver downloadStatusReceiver;
    private int pressId;
    private int gradeId;
    private long timestamp;
    private final Object requestTag = new Object();

    /**
     * Updates the header from download broadcasts, acting only when the broadcast's resource name
     * equals bookKey, so broadcasts for other books are ignored; a null resource name never
     * matches.
     */
    private class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String resName = intent.getStringExtra("param_download_resname");
            if (action.equals("com.kk.union.action.broadcast_download_finished")) {
                if (bookCatalog != null) {
                    if (bookKey.equals(resName)) {
                        boolean result = intent.getBooleanExtra("param_download_result", false);
                        // A failed finish changes nothing, so the header keeps its previous state.
                        if (result) {
                            downloadButton.setVisibility(View.GONE);
                            updateButton.setVisibility(View.GONE);
                            progressView.setVisibility(View.GONE);
                            packageDownloadView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (action.equals("com.kk.union.action.broadcast_download_step")
                    || action.equals("com.kk.union.action.broadcast_download_start")
                    || action.equals("com.kk.union.action.broadcast_download_waiting")) {
                if (bookCatalog != null) {
                    if (bookKey.equals(resName)) {
                        // Start and waiting broadcasts usually carry no step value, so they reset
                        // the circle to the default of 0.
                        int progress = intent.getIntExtra("param_download_step", 0);
                        progressView.setProgress(progress);
                        downloadButton.setVisibility(View.GONE);
                        updateButton.setVisibility(View.GONE);
                        progressView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (action.equals("com.kk.union.action.broadcast_download_paused")) {
                // Unlike the other branches, the paused case does not wait for the catalog to
                // load.
                if (bookKey.equals(resName)) {
                    progressView.setStatus(true);
                    downloadButton.setVisibility(View.GONE);
                    updateButton.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadBookDatabaseService.LocalBinder binder = (DownloadBookDatabaseService.LocalBinder) service;
            if (binder != null){
                downloadService = binder.getService();
                // The first accurate header state is set here, because getDownloadStatus needs the
                // service to decide the last case.
                updateButtons(getDownloadStatus());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public void showUpdatePrompt(final String resName, final String defaultTag) {
        // On a connection that is not mobile data, the update starts without asking; with no
        // connection only a toast is shown.
        if (!NetworkUtils.isMobileNetwork(this)) {
            if (NetworkUtils.isNetworkConnected(this)) {
                startDownload(resName, R.string.yyk_book_catalog_updating_toast_text, defaultTag + "_15");
            } else {
                UiUtil.showCenteredToast(this, R.string.network_not_connect);
            }
        } else {
            // On mobile data the user must confirm first. The prompt includes the package size
            // from the study history, formatted with the size format, or an empty string when no
            // history entry matches.
            String fileSizeStr = getResources().getString(R.string.yyk_all_book_mobiledata_book_package_update);
            String descSuffix = "";
            if(studyBookInfos != null ){
                for(StudyBookInfo info : studyBookInfos){
                    if(info.bookId == bookId){
                        float sizeFloat = info.resourceSize*1.0f/1024f/1024f;
                        descSuffix = String.valueOf((int)sizeFloat);
                        if(sizeFloat < 1){
                            descSuffix = new DecimalFormat("#.##").format(sizeFloat);
                        }
                        descSuffix = String.format(getString(R.string.package_size_format),descSuffix);
                        break;
                    }
                }
            }
            fileSizeStr = String.format(fileSizeStr,descSuffix);
            showConfirmDialog(resName, fileSizeStr, R.string.yyk_book_catalog_updating_toast_text, defaultTag + "_14");
        }
    }

    public void showDownloadPrompt(final String resName, final String defaultTag) {
        // Mirrors showUpdatePrompt, except the size is inserted as the bare number without the
        // size format string.
        if (NetworkUtils.isMobileNetwork(this)) {
            String fileSizeStr = getResources().getString(R.string.yyk_all_book_mobiledata_book_package_download);
            String descSuffix = "";
            if(studyBookInfos != null ){
                for(StudyBookInfo info : studyBookInfos){
                    if(info.bookId == bookId){
                        float sizeFloat = info.resourceSize*1.0f/1024f/1024f;
                        descSuffix = String.valueOf((int)sizeFloat);
                        if(sizeFloat < 1) {
                            descSuffix = new DecimalFormat("#.##").format(sizeFloat);
                        }
                        break;
                    }
                }
            }
            fileSizeStr = String.format(fileSizeStr,descSuffix);
            showConfirmDialog(resName, fileSizeStr, R.string.yyk_book_catalog_downloading_toast_text, defaultTag + "_12");
        } else {
            if (NetworkUtils.isNetworkConnected(this)) {
                startDownload(resName, R.string.yyk_book_catalog_downloading_toast_text, defaultTag + "_13");
            } else {
                UiUtil.showCenteredToast(this, R.string.network_not_connect);
            }
        }
    }

    /**
     * Only the confirm button starts the download; its tag gets "_16" appended, so a download
     * confirmed from the update prompt carries the tag "BookCatalogActivity66_14_16".
     */
    private void showConfirmDialog(final String resName, String content, final int msgId, final String tag) {
        final CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitle(content);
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
                startDownload(resName, msgId, tag + "_16");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void startDownload(String resName, int msgId, String storageTag) {
        // An existing task for the key blocks a second start; the caller's toast message is shown
        // instead.
        if (!DownloadManager2.containsTask(resName)) {
            // When there is not enough free space nothing is started or shown here.
            if (DisplayUtils.hasEnoughSpaceToDownload(this, resName)) {
                // The request marks a book package (type 101, book type 1) and is started with the
                // application context so it can outlive this activity.
                DownloadRequest request = new DownloadRequest();
                request.resourceName = resName;
                request.resourceType = 101;
                request.bookType = 1;
                request.product = "yuwenbook";
                request.secret = "YOUR_SECRET_KEY";
                DownloadManager2.getInstance().startDownload(getApplicationContext(), request, true);
                // Reads bookCatalog for the book name, so this must run after the catalog has
                // loaded.
                showToast(String.format(getResources().getString(R.string.yyk_book_catalog_download_prompt_words), bookCatalog.bookName));
                downloadButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                // The circle is shown at 0 immediately, before the first step broadcast arrives.
                progressView.setProgress(0);
            }
        } else {
            showToastRes(msgId);
        }
    }

    private void switchPress() {
        // The chooser receives the user's grade, its stage bucket and the current entry mode.
        int grade = DisplayUtils.getUserGrade();
        int stage = DisplayUtils.getLevelBucket(grade);

        Intent intent = new Intent();
        intent.setClass(context, ChooseYuwenPressActivity.class);
        intent.putExtra("subject_id", 1);
        intent.putExtra("grade_id", grade);
        intent.putExtra("stage_id", stage);
        intent.putExtra("from_id", fromId);
        intent.putExtra("is_switch", true);

        context.startActivity(intent);
        // This screen closes after the chooser starts, so a press picked there does not come back
        // to this catalog.
        finish();
    }
}
