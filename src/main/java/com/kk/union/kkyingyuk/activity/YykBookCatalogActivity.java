/*
 * Shows a book's catalog of units and pages and manages downloading of the book's resource
 * package. On creation it reads the book id and resource name from the intent. If the package is
 * already downloaded, it loads the catalog from local data through BookDataManager callbacks,
 * which arrive in onResult keyed by worker id; otherwise it loads the catalog with a
 * BookCatalogRequest queued on Volley. It binds to DownloadBookDatabaseService and registers a
 * local broadcast receiver, so download start, progress, pause and finish update the download,
 * update and circular progress views. getBookState turns DownloadManager2 queries into a status
 * code that updateButtonVisibility maps to view visibility. onDestroy releases the receiver and
 * the binding and cancels any pending catalog request.
 */
package com.kk.union.kkyingyuk.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.download.DownloadManager2;
import com.kk.union.download.DownloadRequest;
import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.dao.BookDataManager;
import com.kk.union.kkyingyuk.dao.BookDatabase;
import com.kk.union.kkyingyuk.dao.PressDao;
import com.kk.union.kkyingyuk.async.SettingsStore;
import com.kk.union.kkyingyuk.bean.EnglishBookInfo;
import com.kk.union.kkyingyuk.bean.SentenceInfo;
import com.kk.union.kkyingyuk.net.BookCatalog;
import com.kk.union.kkyingyuk.net.BookCatalogRequest;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.service.DownloadBookDatabaseService;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CircleProgressView;
import com.kk.union.view.CommonAlertDialog;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Serves as the click listener for the header buttons and the failed view, and as the DbWorker
 * callback for the local queries made in requestBookData and requestPressInfo.
 */
public class YykBookCatalogActivity extends BaseActivity implements
                                               OnClickListener,
                                               DbWorker.ResultCallback {

    public static final String EXTRA_BOOK_ID = "book_id";

    public static final String EXTRA_RESOURCE_NAME = "resource_name";

    public static final String EXTRA_COVER_URL = "cover_url";

    /**
     * Read as a boolean in initViews; when true, the change button is made visible. The header
     * shown along with it is hidden again by loadData until a catalog arrives.
     */
    public static final String EXTRA_SHOW_CHANGE = "is";


    /**
     * Key passed to every DownloadManager2 and BookDataManager call; incoming download broadcasts
     * are matched against it.
     */
    private String resourceName;

    /**
     * Loaded into the cover image by bindBookInfo for every book id except 8888.
     */
    private String coverUrl;

    /**
     * Set from the response's wordCount on the network path, or from the word id list on the local
     * path. It controls wordTableView and is passed on to PageActivity.
     */
    private boolean hasBookWord;

    /**
     * Set by loadData. It decides whether getPackageSize measures the local file or uses
     * bookInfo.resourceSize, and whether a row tap may first ask about mobile data.
     */
    private boolean isInstalled;

    /**
     * 应用内下载服务
     */
    private DownloadBookDatabaseService downloadService;
    private View backButton;
    private ListView catalogList;
    private TextView wordTableView;
    private TextView downloadView;
    private TextView updateView;
    private TextView pressNameView;
    private TextView bookNameView;
    private ImageView coverImage;
    private TextView changeView;
    private TextView packageSizeView;
    private RelativeLayout rootLayout;
    private View headerView;
    private View packageDownloadView;
    private CircleProgressView progressView;
    private View loadingView;
    private View loadingFailedView;
    /**
     * Stays null until the catalog response or worker 30013 delivers it; download, update and
     * broadcast handling all check it first.
     */
    private EnglishBookInfo bookInfo;
    /**
     * Assigned by the CatalogAdapter constructor, so it always holds the list currently shown; the
     * word-table click reads its first entry.
     */
    private List<SentenceInfo> sentences;
    /**
     * Filled only on the local path, by worker 30015; the update button does nothing while it is
     * null.
     */
    private PressDao.PressInfo2 pressInfo;
    private DownloadReceiver downloadReceiver;
    /**
     * Kept so onDestroy can cancel a request that is still in flight.
     */
    private BookCatalogRequest catalogRequest;
    /**
     * Holds -1 when the intent has no book id extra.
     */
    private int bookId;

    //service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DownloadBookDatabaseService.LocalBinder binder = (DownloadBookDatabaseService.LocalBinder) iBinder;
            if (binder != null) {
                downloadService = binder.getService();
                updateButtonVisibility(getBookState());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };


    /**
     * 绑定到downloadservice
     */
    private void bindDownloadService() {
        Intent intent = new Intent(this, DownloadBookDatabaseService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; every bind here must be
        // matched by the unbind in onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 解绑定到downloadservice
     */
    private void unbindDownloadService() {
        unbindService(serviceConnection);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews and loadData, because both depend on resourceName and the
        // intent extras.
        readIntentExtras();
        setContentView(R.layout.yyk_activity_book_catalog);
        // Views must exist before loadData toggles their visibility and before listeners are
        // attached.
        initViews();
        loadData();
        initListeners();
        registerDownloadReceiver();
        bindDownloadService();
        // At this point the service is usually not yet bound, so a state that falls through to the
        // last branch reads as 1; onServiceConnected computes it again.
        updateButtonVisibility(getBookState());
    }

    /**
     * 系列点击事件
     */
    private void initListeners() {
        // The circle toggles between paused and running on each tap and reports the new state
        // here.
        progressView.setOnCycleClickListener(new CircleProgressView.OnCycleClickListener() {

            @Override
            public void onStatusChanged(boolean isPause) {
                // A tap that pauses the view pauses the download. Otherwise downloadBookPackage
                // starts one, or only shows the toast if a download is already running.
                if (isPause) {
                    DownloadManager2.cancelDownload(resourceName);
                } else {
                    downloadBookPackage(resourceName, R.string.yyk_book_catalog_downloading_toast_text,
                            "initListener");
                }
            }
        });
        // A tap on the failed view goes to onClick, which calls loadData again as a retry.
        loadingFailedView.setOnClickListener(this);
    }

    private void readIntentExtras() {
        Intent i = getIntent();
        bookId = i.getIntExtra(EXTRA_BOOK_ID, -1);
        resourceName = i.getStringExtra(EXTRA_RESOURCE_NAME);
        coverUrl = i.getStringExtra(EXTRA_COVER_URL);
        // A missing id or name is only logged; the activity carries on with those values.
        if (bookId == -1 || TextUtils.isEmpty(resourceName)) {
            Logger2.logError();
        }
        // Hands the current book id and resource name to SettingsStore on every launch, even when
        // they were just reported missing.
        SettingsStore.setCount(this, bookId);
        SettingsStore.setText(this, resourceName);
    }

    /**
     * Maps download manager state to a status code for updateButtonVisibility. Branches are
     * checked in order and the first match wins. The status stays 7 for a queued download that is
     * no upgrade, and also when no branch matches and the service reports it can download.
     */
    private int getBookState() {
        // Worked cases: a downloaded package that is not ready and has no upgrade returns 4, which
        // hides all three views. A completed file whose resource is ready returns 9.
        int buttonStatus = 7;
        // Queued downloads are checked first, so a queued upgrade reports 10 rather than 8.
        if (DownloadManager2.isTaskRunning(resourceName)) {
            if (DownloadManager2.isUpdatePending(resourceName)) {
                buttonStatus = 10;
            }
        } else if (DownloadManager2.containsTask(resourceName)) {
            if (DownloadManager2.isUpdatePending(resourceName)) {
                buttonStatus = 8;
            } else {
                buttonStatus = 2;
            }
        } else if (DownloadManager2.isDownloadingFile(resourceName)) {
            buttonStatus = 5;
        } else if (DownloadManager2.getInstance().isFileDownloaded(resourceName, 6)) {
            //已安装，检查是否有升级
            if (DownloadManager2.getInstance().isResourceReady(resourceName, 6)) {
                // Ready and upgradable packages both map to 6, which shows only the update button.
                buttonStatus = 6;
            } else if (DownloadManager2.getInstance()
                    .isUpdateAvailable(getApplicationContext(), resourceName, 1)) {
                buttonStatus = 6;
            } else {
                buttonStatus = 4;
            }
        } else if (DownloadManager2.isFileComplete(getApplicationContext(), resourceName)) {
            // A complete file that is not yet downloaded in the sense checked above gives 9 when
            // the resource is ready, else 3.
            buttonStatus = DownloadManager2.getInstance().isResourceReady(resourceName, 6) ? 9 : 3;
        } else if (downloadService == null || !downloadService.canDownload(resourceName, 1)) {
            buttonStatus = 1;
        }
        return buttonStatus;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, including returns from PageActivity.
        ErrorReporter.onEvent(this, "yyk_unit_catalog_resume");
    }

    @Override
    protected void onDestroy() {
        // The receiver goes first so no broadcast touches the views during teardown.
        unregisterDownloadReceiver();
        if (catalogRequest != null) {
            // Volley does not deliver callbacks for a cancelled request, so onResponse cannot run
            // against a destroyed activity.
            catalogRequest.cancel();
        }
        unbindDownloadService();
        super.onDestroy();
    }

    private void initViews() {
        catalogList = (ListView) findViewById(R.id.book_catalog_content);
        // The header is added before any setAdapter call in showCatalog; ListView requires this
        // order on older platform versions.
        View header = View.inflate(this, R.layout.yyk_view_catalog_header, null);
        catalogList.addHeaderView(header);
        packageSizeView = (TextView) findViewById(R.id.tv_package_size);
        loadingView = findViewById(R.id.view_loading);
        loadingFailedView = findViewById(R.id.view_loading_failed);
        progressView = ((CircleProgressView) findViewById(R.id.view_progress));
        packageDownloadView = findViewById(R.id.book_pacakge_download);
        backButton = findViewById(R.id.book_catalog_button_back);
        wordTableView = (TextView) findViewById(R.id.book_catalog_word_table);
        downloadView = (TextView) findViewById(R.id.book_catalog_download);
        updateView = (TextView) findViewById(R.id.book_catalog_update);
        pressNameView = (TextView) findViewById(R.id.book_catalog_press_name);
        bookNameView = (TextView) findViewById(R.id.book_catalog_name);
        coverImage = ((ImageView) findViewById(R.id.book_catalog_image));
        headerView = findViewById(R.id.book_catalog_header);
        changeView = (TextView) findViewById(R.id.book_catalog_change);
        rootLayout = ((RelativeLayout) findViewById(R.id.book_catalog_root));
        // All five views share this activity's onClick, which tells them apart by identity.
        backButton.setOnClickListener(this);
        changeView.setOnClickListener(this);
        wordTableView.setOnClickListener(this);
        downloadView.setOnClickListener(this);
        updateView.setOnClickListener(this);

        if (getIntent().getBooleanExtra(EXTRA_SHOW_CHANGE, false)) {
            headerView.setVisibility(View.VISIBLE);
            changeView.setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        // Resets the screen to its loading state for both the first load and each retry from the
        // failed view.
        loadingView.setVisibility(View.VISIBLE);
        loadingFailedView.setVisibility(View.GONE);
        headerView.setVisibility(View.GONE);
        //首先从本地获取数据,是否安装
        if (DownloadManager2.getInstance().isFileDownloaded(resourceName, 6)) {
            isInstalled = true;
            requestBookData();
        } else {
            isInstalled = false;
            requestCatalog();
        }
    }

    private void requestBookData() {
        // Three independent queries, each tagged with the worker id that onResult switches on.
        // Their results may arrive in any order; the press query is issued only after the book
        // info (30013) arrives.
        BookDataManager.getInstance().getSentences(30012, resourceName, bookId, this);
        BookDataManager.getInstance().getBookInfo(30013, resourceName, bookId, this);
        BookDataManager.getInstance().getWordIds(30014, resourceName, bookId, this);
    }

    private void requestCatalog() {
        catalogRequest = new BookCatalogRequest(bookId, new Response.Listener<BookCatalog>() {
            @Override
            public void onResponse(BookCatalog bookCatalog) {
                // A null response, or one missing data or book, shows the failed view.
                if (bookCatalog != null && bookCatalog.data != null && bookCatalog.data.book != null) {
                    // Turns the book bean into the flat catalog list; a null result sends the
                    // screen to the failed view.
                    List<SentenceInfo> sentenceInfos = BookCatalogRequest.converCatalogBean(bookCatalog.data.book);
                    if (sentenceInfos != null) {
                        bookInfo = bookCatalog.data.book;
                        hasBookWord = (bookInfo.wordCount > 0);
                        updateWordTableVisibility();
                        // This path takes the press name straight from the response, with no
                        // separate press query.
                        bindBookInfo(bookInfo.pressName, bookInfo.name, bookInfo.cover);
                        updateDownloadButtons();
                        showCatalog(sentenceInfos);
                    } else {
                        headerView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.GONE);
                        loadingFailedView.setVisibility(View.VISIBLE);
                    }
                } else {
                    headerView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    loadingFailedView.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.setVisibility(View.GONE);
                loadingFailedView.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.GONE);
            }
        });
        // Uses the existing shared queue; the listeners above run when the request completes.
        VolleyQueues.getExistingQueue().add(catalogRequest);
    }

    /**
     * Needs bookInfo when the package is not installed. Callers make sure of this: promptDownload
     * and promptUpdate run only with bookInfo set, and showCatalog uses this method only when the
     * package is installed.
     */
    private long getPackageSize() {
        if (!isInstalled) {
            return bookInfo.resourceSize;
        }
        // The resource named yyk_inner_book is measured at the default database path; every other
        // installed resource is measured at the path DownloadManager2 reports.
        if ("yyk_inner_book".equals(resourceName)) {
            return DisplayUtils.getFileSize(BookDatabase.getDefaultDbPath());
        } else {
            return DisplayUtils.getFileSize(DownloadManager2.getInstance().getResourcePath(resourceName, 6));
        }
    }

    private void showCatalog(List<SentenceInfo> sentenceInfos) {
        // Both the network path and worker 30012 end here; a null list shows the failed view
        // instead.
        if (sentenceInfos != null) {
            CatalogAdapter catalogAdapter = new CatalogAdapter(sentenceInfos);
            catalogList.setAdapter(catalogAdapter);
            loadingView.setVisibility(View.GONE);
            loadingFailedView.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
            if (isInstalled) {
                //package has installed, show package size
                packageDownloadView.setVisibility(View.VISIBLE);
                // An installed package shows the real file size. A remote one shows the size from
                // the response, if bookInfo has already loaded.
                showPackageSize(getPackageSize());
            } else {
                if (bookInfo != null) {
                    showPackageSize(bookInfo.resourceSize);
                }
            }
        } else {
            headerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            loadingFailedView.setVisibility(View.VISIBLE);
        }
    }

    private void showPackageSize(long size) {
        // Bytes to megabytes. For example, 5,767,168 bytes gives 5.5, and the int cast below shows
        // "5".
        float sizeF = size * 1f / 1024 / 1024;
        String sizeStr = String.valueOf((int) sizeF);
        // Below 1 MB the value keeps up to two decimal places instead of truncating to 0.
        if (sizeF < 1) {
            sizeStr = new DecimalFormat("#.##").format(sizeF);
        }
        packageSizeView.setText(String.format(getString(R.string.package_size_format), sizeStr));
    }

    @Override
    public void onResult(int workerId, Object data) {
        // Worker ids match those passed in requestBookData and requestPressInfo; any other id is
        // ignored.
        switch (workerId) {
        case 30014:
            List<?> words = (List<?>) data;
            // A null or empty word id list hides the word table.
            hasBookWord = (words != null && words.size() > 0);
            updateWordTableVisibility();
            break;
        case 30012:
            // Unchecked cast; worker 30012 is expected to return a list of SentenceInfo.
            List<SentenceInfo> sentenceInfos = (List<SentenceInfo>) data;
            showCatalog(sentenceInfos);
            break;
        case 30013:
            bookInfo = (EnglishBookInfo) data;
            // A null book info leaves the press query unsent and the buttons unchanged.
            if (bookInfo != null) {
                requestPressInfo();
                updateDownloadButtons();
            }
            break;
        case 30015:
            pressInfo = (PressDao.PressInfo2) data;
            if (pressInfo != null) {
                // Replaces the press name with the press's short name. bookInfo is set here
                // because 30015 is requested only after 30013 returns non-null.
                bindBookInfo(pressInfo.shortName, bookInfo.name, bookInfo.cover);
            } else {
                Logger2.logError();
            }
            break;
        }
    }

    private void updateWordTableVisibility() {
        if (hasBookWord) {
            wordTableView.setVisibility(View.VISIBLE);
        } else {
            wordTableView.setVisibility(View.GONE);
        }
    }

    private void bindBookInfo(String pressName, String name, String cover) {
        pressNameView.setText(pressName);
        bookNameView.setText(name);
        // Book id 8888 uses a bundled cover drawable; all others load coverUrl from the intent.
        if (bookId == 8888) {
            coverImage.setImageResource(R.drawable.yyk_sample_book_cover);
        } else {
            ImageManager.getInstance().displayImage(coverUrl, coverImage, -1);
        }
    }

    private void updateDownloadButtons() {
        // Acts only on a downloaded package. It shows the package view, then switches to the
        // update button when the resource is ready or an update is available.
        // updateButtonVisibility calls this last, so it overrides that mapping.
        if (DownloadManager2.getInstance().isFileDownloaded(resourceName, 6)) {
            packageDownloadView.setVisibility(View.VISIBLE);
            if (DownloadManager2.getInstance().isResourceReady(resourceName, 6)) {
                downloadView.setVisibility(View.GONE);
                updateView.setVisibility(View.VISIBLE);
                packageDownloadView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            } else if (DownloadManager2.getInstance().isUpdateAvailable(this, resourceName, 6)) {
                downloadView.setVisibility(View.GONE);
                updateView.setVisibility(View.VISIBLE);
                packageDownloadView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            }
        }
    }

    private void requestPressInfo() {
        // Looks up the press by the book's pressId; the result arrives as worker 30015.
        BookDataManager.getInstance().getBookUnit(30015, resourceName, bookInfo.pressId, this);
    }

    private void openPage(SentenceInfo sentence) {
        Intent intent = new Intent(this, PageActivity.class);
        intent.putExtra("detail_info", sentence);
        // Passes the id from the loaded bookInfo, not the id from the intent.
        intent.putExtra("book_id", bookInfo.id);
        intent.putExtra("resource_name", resourceName);
        intent.putExtra("has_book_word", hasBookWord);
        startActivity(intent);
        ErrorReporter.onEvent(getApplicationContext(), "yyk_catalog_item_click");
    }

    @Override
    public void onClick(View v) {
        if(v.equals(backButton)){
            finish();
        } else if(v.equals(downloadView)){
            // Download waits for bookInfo, since the size in the mobile-data prompt comes from it.
            if (bookInfo != null) {
                ErrorReporter.onEvent(this, "yyk_catalog_download_click");
                promptDownload(resourceName, "BookCatalogActivity65");
            }
        } else if(v.equals(updateView)){
            // Update needs both the press and the book, so on the network path, where pressInfo is
            // never set, it does nothing.
            if (pressInfo != null & bookInfo != null) {
                promptUpdate(resourceName, "BookCatalogActivity66");
            }
        } else if(v.equals(wordTableView)){
            if (sentences != null && sentences.size() > 0) {
                ErrorReporter.onEvent(this, "yyk_catalog_bookword_click");
                Intent i = new Intent(this, YykBookWordActivity.class);
                // The first catalog entry's id is sent as the unit id.
                i.putExtra("unit_id", sentences.get(0).id);
                i.putExtra("book_id", bookId);
                i.putExtra("resounce_name", resourceName);
                startActivity(i);
            }
        } else if(v.equals(changeView)){
            // the change button does nothing here
        } else if(v.equals(loadingFailedView)){
            loadData();
        }
    }

    public void promptDownload(String resourceName, String from) {
        // Mobile data is checked first, so a mobile connection always gets a confirmation dialog.
        // The size is in whole megabytes by integer division: 5,767,168 bytes shows 5. Other
        // connections start the download at once; with no connection, only a toast appears.
        if (NetworkUtils.isMobileConnected(this)) {
            showConfirmDialog(resourceName,
                    String.format(getResources().getString(R.string.yyk_all_book_mobiledata_book_package_download),
                            Long.toString(getPackageSize() / 1024 / 1024)),R.string.yyk_book_catalog_downloading_toast_text, from + "_12");
        } else if (NetworkUtils.isConnected(this)) {
            downloadBookPackage(resourceName, R.string.yyk_book_catalog_downloading_toast_text, from + "_13");
        } else {
            Toast.makeText(this, R.string.yyk_all_book_network_to_download, Toast.LENGTH_SHORT).show();
        }
    }

    public void promptUpdate(String resourceName, String from) {
        // Same flow as promptDownload, with update texts and its own source suffixes.
        if (NetworkUtils.isMobileConnected(this)) {
            showConfirmDialog(resourceName,
                    String.format(getResources().getString(R.string.yyk_all_book_mobiledata_book_package_update),
                            Long.toString(getPackageSize() / 1024 / 1024)),R.string.yyk_book_catalog_updating_toast_text, from + "_14");
        } else if (NetworkUtils.isConnected(this)) {
            downloadBookPackage(resourceName, R.string.yyk_book_catalog_updating_toast_text, from + "_15");
        } else {
            Toast.makeText(this, R.string.yyk_all_book_network_to_download, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancel only dismisses; OK starts the download with the source tagged _16 and then dismisses.
     */
    private void showConfirmDialog(final String resourceName, String title, final int toastRes, final String from) {
        final CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitle(title);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkTextRes(R.string.yes);
        dialog.setCancelClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadBookPackage(resourceName, toastRes, from + "_16");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 开始下载资源包，已在下载时只提示
     * @param toastRes 已在下载时的提示
     */
    private void downloadBookPackage(String resourceName, int toastRes, String from) {

        // A new download starts only when no task exists for this resource; otherwise only the
        // given toast is shown.
        if(!DownloadManager2.containsTask(resourceName)) {
            // When space is short, this method shows nothing and leaves the views unchanged.
            if (DisplayUtils.hasEnoughSpaceToDownload(this, resourceName)) {
                DownloadRequest request =new DownloadRequest();
                request.resourceName=resourceName;
                request.resourceType=101;
                request.bookType=6;
                request.product="YOUR_APP_ID";
                request.secret="YOUR_APP_KEY";
                DownloadManager2.getInstance().startDownload(getApplicationContext(),request,true);
                // The confirmation toast names the book only when bookInfo has loaded; the
                // download starts either way.
                if (bookInfo != null) {
                    showToast(String.format(getResources().getString(R.string.yyk_book_catalog_download_prompt_words), bookInfo.pressName + bookInfo.name));
                }
                // Switches straight to the progress circle at 0, before any start broadcast
                // arrives.
                downloadView.setVisibility(View.GONE);
                updateView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                progressView.setProgress(0);
            }
        } else {
            showToastRes(toastRes);
        }
    }

    private void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_download_finished");
        filter.addAction("com.kk.union.action.broadcast_download_start");
        filter.addAction("com.kk.union.action.broadcast_download_step");
        filter.addAction("com.kk.union.action.broadcast_download_waiting");
        filter.addAction("com.kk.union.action.broadcast_download_paused");
        this.downloadReceiver = new DownloadReceiver();
        // Registered with LocalBroadcastManager, so only broadcasts sent in this process arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
    }

    private void unregisterDownloadReceiver() {
        // Guards against a receiver that was never created.
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        }
    }

    /**
     * Shares the activity's sentences field; the constructor replaces it, so the list shown and
     * the one the word table reads stay the same.
     */
    private class CatalogAdapter extends BaseAdapter implements OnClickListener {

        @Override
        public Object getItem(int i) {
            return getSentence(i);
        }

        class ViewHolder {
            public TextView nameView;

            public TextView simpleNameView;

            public TextView pageNameView;

            public SentenceInfo sentence;

            public View arrowView;

            public View cutLineUnitView;

            public View cutLinePageView;
        }

        public CatalogAdapter(List<SentenceInfo> infoList) {
            sentences = infoList;
        }

        @Override
        public int getCount() {
            // Assumes a non-null list, which showCatalog ensures before building the adapter.
            return sentences.size();
        }

        public SentenceInfo getSentence(int i) {
            return sentences.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses rows through the ViewHolder tag. Every visibility a level can change is set on
         * each bind, because a recycled row keeps the last row's state.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            SentenceInfo sentence = sentences.get(i);
            ViewHolder holder;
            View view;
            if (convertView == null) {
                view = View.inflate(getApplicationContext(), R.layout.yyk_view_item_book_catalog, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.view_item_book_catalog_name);
                holder.simpleNameView = (TextView) view.findViewById(R.id.view_item_book_catalog_simple_name);
                holder.pageNameView = (TextView) view.findViewById(R.id.view_item_book_catalog_page_name);
                holder.arrowView = view.findViewById(R.id.iv_arrow);
                holder.cutLineUnitView = view.findViewById(R.id.iv_cut_line_unit);
                holder.cutLinePageView = view.findViewById(R.id.iv_cut_line_page);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            if (holder != null) {
                holder.sentence = sentence;
                holder.nameView.setText(sentence.name);
                // Reset each bind; only a level-2 row followed by a level-1 row hides it again.
                holder.cutLinePageView.setVisibility(View.VISIBLE);
                // Level-1 rows are headings and cannot be clicked. Rows at any level other than 1
                // or 2 get only their name and this cut line set.
                if (sentence.level == 1) {
                    // hide arrow and page name, because it is a category
                    holder.arrowView.setVisibility(View.GONE);
                    holder.pageNameView.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(sentence.simpleName)) {
                        holder.simpleNameView.setVisibility(View.GONE);
                    } else {
                        holder.simpleNameView.setVisibility(View.VISIBLE);
                        holder.simpleNameView.setText(sentence.simpleName);
                    }
                    // Clears any listener left by a recycled level-2 row.
                    view.setOnClickListener(null);
                    view.setBackgroundResource(android.R.color.transparent);
                    // The first row has no divider above it.
                    if (i != 0) {
                        holder.cutLineUnitView.setVisibility(View.VISIBLE);
                    } else {
                        holder.cutLineUnitView.setVisibility(View.GONE);
                    }
                } else if (sentence.level == 2) {
                    // hide category cut-line
                    holder.cutLineUnitView.setVisibility(View.GONE);
                    // show arrow and page name, because it is a detail gram
                    holder.arrowView.setVisibility(View.VISIBLE);
                    holder.simpleNameView.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(sentence.pageNo)) {
                        holder.pageNameView.setVisibility(View.GONE);
                    } else {
                        holder.pageNameView.setVisibility(View.VISIBLE);
                        String desText = String.format(getResources().getString(R.string.yyk_page_no), sentence.pageNo);
                        holder.pageNameView.setText(desText);
                    }
                    // The adapter's onClick finds the sentence through this row's tag.
                    view.setOnClickListener(this);
                    view.setBackgroundResource(R.drawable.selector_button_default);
                    // hide cut line under gram when the next sentence
                    // belongs to a category
                    if (i <= getCount() - 2 && sentences.get(i + 1).level == 1) {
                        holder.cutLinePageView.setVisibility(View.GONE);
                    }
                }
            } else {
                // Only a reused view without a holder tag reaches this point.
                Logger2.logError();
            }
            return view;
        }

        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            final SentenceInfo sentence = holder.sentence;
            if (sentence != null) {
                // An installed package opens the page directly. Otherwise, on mobile data with
                // AppSettings.isAutoPlayEnabled false, a dialog asks first. Other connections, and
                // no connection, open the page directly.
                if (isInstalled) {
                    openPage(sentence);
                } else {
                    if (NetworkUtils.isMobileConnected(YykBookCatalogActivity.this)) {
                        if (!AppSettings.isAutoPlayEnabled(YykBookCatalogActivity.this)) {
                            UiUtil.showConfirmDialog(YykBookCatalogActivity.this, R.string.net_mobile_data_type_hint,
                                    R.string.yes, new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Only the yes button opens the page; the null
                                            // listener leaves the other choice doing nothing.
                                            openPage(sentence);
                                        }
                                    }, null);
                        } else {
                            openPage(sentence);
                        }
                    } else {
                        openPage(sentence);
                    }
                }
            } else {
                Logger2.logError();
            }
        }
    }

    /**
     * broadcast receiver for download
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Resource name of the download the broadcast refers to, compared with this screen's
            // resourceName.
            String resName = intent.getStringExtra("param_download_resname");
            // Finished and step broadcasts act only for this resource and only once bookInfo is
            // loaded. Paused, waiting and start act only for this resource.
            if (action.equals("com.kk.union.action.broadcast_download_finished")) {
                if (bookInfo != null && resourceName.equals(resName)) {
                    // A failed finish leaves the views as they were.
                    if (intent.getBooleanExtra("param_download_result", false)) {
                        downloadView.setVisibility(View.GONE);
                        updateView.setVisibility(View.GONE);
                        progressView.setVisibility(View.GONE);
                        // A successful finish hides the buttons and progress and shows the package
                        // view.
                        packageDownloadView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (action.equals("com.kk.union.action.broadcast_download_step")) {
                if (bookInfo != null && resourceName.equals(resName)) {
                    // A missing step extra sets the progress to 0.
                    int step = intent.getIntExtra("param_download_step", 0);
                    progressView.setProgress(step);
                }
            } else if (action.equals("com.kk.union.action.broadcast_download_paused")
                    && TextUtils.equals(resourceName, resName)) {
                downloadView.setVisibility(View.GONE);
                updateView.setVisibility(View.GONE);
                // Marks the view paused, so the next tap goes to downloadBookPackage in initListeners.
                progressView.setStatus(true);
                progressView.setVisibility(View.VISIBLE);
                packageDownloadView.setVisibility(View.GONE);
            } else if ((action.equals("com.kk.union.action.broadcast_download_waiting")
                    || action.equals("com.kk.union.action.broadcast_download_start"))
                    && TextUtils.equals(resourceName, resName)) {
                downloadView.setVisibility(View.GONE);
                updateView.setVisibility(View.GONE);
                packageDownloadView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                // Start and waiting both reset the circle to 0, just as downloadBookPackage does.
                progressView.setProgress(0);
            }
        }
    }

    /**
     * Statuses 10, 8, 7 and 2 show only the progress circle; 9 shows both buttons; 6 only update;
     * 5 and 4 hide all three; 3 and 1 only download. Unknown codes are logged. INVISIBLE keeps
     * each view's layout space, unlike the GONE used elsewhere.
     */
    private void updateButtonVisibility(final int status) {
        switch (status) {
        case 10:
            updateView.setVisibility(View.INVISIBLE);
            downloadView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
            break;
        case 9:
            updateView.setVisibility(View.VISIBLE);
            downloadView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            break;
        case 8:
            updateView.setVisibility(View.INVISIBLE);
            downloadView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
            break;
        case 7:
            updateView.setVisibility(View.INVISIBLE);
            downloadView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
            break;
        case 6:
            downloadView.setVisibility(View.INVISIBLE);
            updateView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            break;
        case 5:
            updateView.setVisibility(View.INVISIBLE);
            downloadView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            break;
        case 4:
            updateView.setVisibility(View.INVISIBLE);
            downloadView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            break;
        case 3:
            updateView.setVisibility(View.INVISIBLE);
            downloadView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            break;
        case 2:
            updateView.setVisibility(View.INVISIBLE);
            downloadView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
            break;
        case 1:
            updateView.setVisibility(View.INVISIBLE);
            downloadView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
            break;
        default:
            Logger2.logError(status);
            break;
        }
        // Runs after every mapping, so for a downloaded package its rules take precedence.
        updateDownloadButtons();
    }
}
