/*
 * Shows a pull-to-refresh list of recommended learning resources for one subject, English or
 * Chinese, chosen through setSubject, with a header of subject-specific shortcut buttons above the
 * list. Once the view exists it works out a grade, shows a loading row and asks for the first
 * page. The response then swaps the list's adapter between the recommend, empty and failed
 * adapters. Load-more requests send the previous response's pubDate as a "before" cursor. Tapping
 * a video row opens the player. Tapping a picture-book row either opens a downloaded book or,
 * depending on the stored download status and the network type, confirms or starts a background
 * download and then adds the book to the shelf or opens a preview. A local grade-change broadcast
 * updates the grade and restarts the refresh, and onDestroyView unregisters that receiver and
 * cancels every request tagged with requestTag.
 */
package com.kk.union.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.activity.PictureBookActivity;
import com.kk.union.activity.PictureBookDownloadPreviewActivity;
import com.kk.union.activity.PictureCatalogActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.database.PictureDb;
import com.kk.union.download.DbDownloadManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkyingyuk.activity.YykVideoCatalogActivity;
import com.kk.union.kkyingyuk.activity.YykVideoPlayActivity;
import com.kk.union.kkyuwen.activity.ArticleMainActivity;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.login.ThirdPartyLoginRet;
import com.kk.union.net.login.UserManager;
import com.kk.union.net.netbean.StudyImproveRecommendResp;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.PictureListRequest;
import com.kk.union.net.request.YingyuRecommendRequest;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppSettings;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.GradeUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.UiUtil;
import com.kk.union.util.UrlUtil;
import com.kk.union.view.CommonAlertDialog;
import com.kk.union.view.MultiListView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 加强提高模块：包括英语，语文
 */
public class StudyImproveFragment2 extends Fragment implements View.OnClickListener {
    /**
     * Values for setSubject. Any other value gives no header, logs an unexpected case, and makes
     * loadRecommend call the base URL with no path.
     */
    public static final int SUBJECT_ENGLISH = 1;
    public static final int SUBJECT_CHINESE = 2;
    /**
     * Query parameter name for the paging cursor. loadRecommend adds it only when the cursor is
     * greater than zero.
     */
    public static final String BEFORE_KEY = "before";

    /**
     * Per-subject API paths that loadRecommend appends to the base URL.
     */
    private String englishResourcePath = "/api/recommend/english.do";
    private String chineseResourcePath = "/api/recommend/chinese.do";
    /**
     * Read by onCreateView to pick the header and wire its buttons, so setSubject has to run
     * before the view is created. It defaults to 0, which matches neither subject.
     */
    private int subject;


    /**
     * A single list shows one of four adapters at a time: the real recommend list, or a single-row
     * loading, empty or failed placeholder.
     */
    private MultiListView recommendListView;
    private RecommendAdapter recommendAdapter;
    private LoadingAdapter loadingAdapter;
    private EmptyResultAdapter emptyAdapter;
    private FailedResultAdapter failedAdapter;

    private ImageButton yingyuPictureBtn;
    private ImageButton yingyuVideoBtn;
    private ImageButton yuwenPictureBtn;
    private ImageButton yuwenArticleBtn;

    /**
     * Backing data of RecommendAdapter. A first-page response clears it, and load-more responses
     * append to it.
     */
    private ArrayList<StudyImproveRecommendResp.RecommendResource> recommendResources = new ArrayList<>();

    /**
     * Server grade name sent as the "grade" query parameter. It is resolved in onViewCreated and
     * replaced whenever a grade-change broadcast arrives.
     */
    private String grade;

    /**
     * Cover size in pixels, computed lazily on the first getView call and reused for every row
     * after that.
     */
    private int recommendImageWidth;
    private int recommendImageHeight;
    /**
     * pubDate of the most recent non-null response data, used by loadNextPage as the "before"
     * cursor. While it is still 0, a load-more request carries no cursor, and whatever it returns
     * is appended.
     */
    private long lastPubDate;
    /**
     * Resource type codes that the item click handler compares with getType(). Other types are
     * ignored apart from the analytics event.
     */
    private int TYPE_VIDEO = 11;
    private int TYPE_YYK_PICTURE = 12;
    private int TYPE_YW_PICTURE = 22;

    /**
     * Every recommend request carries this tag, so onDestroyView can cancel all of them with a
     * single cancelAll call.
     */
    private Object requestTag = new Object();
    private GradeChangeReceiver gradeChangeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The header is added before any adapter is set. RecommendAdapter is installed here, and the
     * placeholder adapters are only created so they can be swapped in later by onViewCreated and
     * the response callbacks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_study_improve_yingyu, null);
        recommendListView = (MultiListView) view.findViewById(R.id.study_yingyu_listview);
        // headView stays null for an unknown subject. In that case no header is added and the
        // button wiring further down is skipped.
        View headView = null;
        if (subject == SUBJECT_ENGLISH) {
            headView = inflater.inflate(R.layout.study_improve_headview_yingyu, null);
        } else if (subject == SUBJECT_CHINESE) {
            headView = inflater.inflate(R.layout.study_improve_headview_yuwen, null);
        } else {
            Logger2.logUnexpected();
        }
        if (headView != null) {
            recommendListView.addHeaderView(headView);
        }
        recommendAdapter = new RecommendAdapter();
        recommendListView.setAdapter(recommendAdapter);
        loadingAdapter = new LoadingAdapter();
        failedAdapter = new FailedResultAdapter();
        emptyAdapter = new EmptyResultAdapter();
        recommendListView.setHeaderAble(true);
        recommendListView.setFooterAble(true);
        // Pulling down reloads page one. Reaching the end asks for the next page, using
        // lastPubDate as the cursor.
        recommendListView.setOnRefreshListener(new MultiListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPage();
            }

            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
        recommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The loading, empty and failed adapters all return null from getItem. Clicks on
                // those rows therefore skip the navigation and only record the analytics event
                // below.
                StudyImproveRecommendResp.RecommendResource info = (StudyImproveRecommendResp.RecommendResource) parent.getItemAtPosition(position);
                if (info != null) {
                    if (info.getType() == TYPE_VIDEO) {
                        Intent it = new Intent(getActivity(), YykVideoPlayActivity.class);
                        it.putExtra("param_video_id", info.getResid());
                        startActivity(it);
                    } else if (info.getType() == TYPE_YYK_PICTURE || info.getType() == TYPE_YW_PICTURE) {
                        // The book tag and catalog pair follows from the type. Type 12 gives
                        // "yyk_picture" with catalog 1, and type 22 gives "yw_picture" with
                        // catalog 2. The tag is later passed to the status lookup, the download
                        // extra and the preview intent.
                        String bookTag = "";
                        int catalog = 0;
                        if (info.getType() == TYPE_YYK_PICTURE) {
                            bookTag = "yyk_picture";
                            catalog = 1;
                        } else if (info.getType() == TYPE_YW_PICTURE) {
                            bookTag = "yw_picture";
                            catalog = 2;
                        }
                        final PictureListRequest.PictureData.PictureInfo pictureInfo = info.getResinfo();
                        if (pictureInfo != null && !TextUtils.isEmpty(pictureInfo.resource)) {
                            // A book whose file is already downloaded (queried with type 2) opens
                            // straight in the reader, with its resource name, title and display
                            // type.
                            if (DbDownloadManager.getInstance().isFileDownloaded(pictureInfo.resource, 2)) {
                                Intent it = new Intent(getActivity(), PictureBookActivity.class);
                                it.putExtra("book_resource", pictureInfo.resource);
                                it.putExtra("book_name", pictureInfo.title);
                                it.putExtra("display_type", pictureInfo.displayType);
                                startActivity(it);
                            } else {
                                int downloadStatus = DbDownloadManager.getInstance().getDbStatus(getActivity(), pictureInfo.resource, 2, bookTag);
                                // id and catalog are written onto the response's own pictureInfo
                                // object before branching, so that addBookToShelf stores them
                                // along with the rest of the book.
                                pictureInfo.id = info.getResid();
                                pictureInfo.catalog = catalog;
                                // Branching on the returned status: 3 goes through the download
                                // path but opens the preview instead of adding to the shelf; 7 or
                                // 2 open the preview directly; any other value downloads and adds
                                // to the shelf.
                                if (downloadStatus != 7 && downloadStatus != 3 && downloadStatus != 2) {
                                    handlePictureResource(pictureInfo, bookTag, true);
                                } else if(downloadStatus == 3){
                                    handlePictureResource(pictureInfo, bookTag, false);
                                }else {
                                    //打开预览
                                    openBookDownloadPreview(pictureInfo, bookTag);
                                }
                            }
                        }
                    }
                }
                // The analytics event is sent for every row click, including clicks on null items
                // and unknown types.
                if (subject == SUBJECT_ENGLISH) {
                    ErrorReporter.reportEvent(getActivity(), "main_improve_yingyu_recommend_click");
                } else if (subject == SUBJECT_CHINESE) {
                    ErrorReporter.reportEvent(getActivity(), "main_improve_yuwen_recommend_click");
                }
            }
        });
        // Only the current subject's button fields are assigned. The others stay null, so
        // onClick's equals checks against them are always false.
        if (subject == SUBJECT_ENGLISH && headView != null) {
            yingyuPictureBtn = (ImageButton) headView.findViewById(R.id.yingyu_picture_btn);
            yingyuVideoBtn = (ImageButton) headView.findViewById(R.id.yingyu_video_btn);
            yingyuPictureBtn.setOnClickListener(this);
            yingyuVideoBtn.setOnClickListener(this);

        }
        if (subject == SUBJECT_CHINESE && headView != null) {
            yuwenPictureBtn = (ImageButton) headView.findViewById(R.id.yuwen_picture_btn);
            yuwenArticleBtn = (ImageButton) headView.findViewById(R.id.yuwen_article_btn);
            yuwenPictureBtn.setOnClickListener(this);
            yuwenArticleBtn.setOnClickListener(this);
        }
        return view;
    }

    /**
     * The grade is resolved in priority order: the logged-in user's non-empty grade, then a saved
     * level greater than 0 mapped to a server name, then the default string resource. This way the
     * first request always has a grade.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registerGradeReceiver();
        if (UserManager.isLogined()) {
            ThirdPartyLoginRet.LoginUserInfo info = UserManager.getInstance(getActivity()).getUserInfo();
            if (!TextUtils.isEmpty(info.getGrade())) {
                grade = info.getGrade();
            }
        }
        if (TextUtils.isEmpty(grade)) {
            int gradeId = AppSettings.getLevel(getActivity());
            if (gradeId > 0) {
                grade = GradeUtils.getServerGradeName(gradeId);
            }
        }
        if (TextUtils.isEmpty(grade)) {
            grade = getString(R.string.server_grade_e1);
        }

        // The loading placeholder replaces RecommendAdapter and stays visible until the response
        // or error callback chooses another adapter.
        recommendListView.setAdapter(loadingAdapter);
        loadFirstPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (subject == SUBJECT_ENGLISH) {
            ErrorReporter.reportEvent(getActivity(), "main_improve_yingyu_resume");
        } else if (subject == SUBJECT_CHINESE) {
            ErrorReporter.reportEvent(getActivity(), "main_improve_yuwen_resume");
        }
    }

    /**
     * Has to be called before the view is created, because the header, the request URL and the
     * analytics event names all branch on this value.
     */
    public void setSubject(int subject) {
        this.subject = subject;
    }

    /**
     * Builds the subject URL and sends the request. isLoadMore decides whether the results replace
     * the list or are appended to it.
     */
    private void loadRecommend(long before, final boolean isLoadMore) {
        String url = "https://api.example";
        if (subject == SUBJECT_ENGLISH) {
            url = "https://api.example" + englishResourcePath;
        } else if (subject == SUBJECT_CHINESE) {
            url = "https://api.example" + chineseResourcePath;
        } else {
            Logger2.logUnexpected();
        }
        url = UrlUtil.setUrlParam(url, "grade", grade);
        // The first page passes before = 0, so its URL has only the grade. Later pages add the
        // cursor taken from the last response.
        if (before > 0) {
            url = UrlUtil.setUrlParam(url, BEFORE_KEY, String.valueOf(before));
        }
        YingyuRecommendRequest request = new YingyuRecommendRequest(url, new Response.Listener<StudyImproveRecommendResp>() {
            @Override
            public void onResponse(StudyImproveRecommendResp resp) {
                StudyImproveRecommendResp.RecommendWrapper data = resp.getData();
                // With no data, a first-page load empties the list and shows the empty
                // placeholder. A load-more leaves the existing items and adapter untouched.
                if (data == null) {
                    if (!isLoadMore) {
                        recommendResources.clear();
                        recommendAdapter.notifyDataSetChanged();
                        recommendListView.setAdapter(emptyAdapter);
                    }
                } else {
                    // The cursor moves to this response's pubDate on every non-null response,
                    // whether it came from a refresh or from a load-more.
                    lastPubDate = data.getPubDate();
                    if (!isLoadMore) {
                        // On refresh the list is cleared before addAll, so results replace the old
                        // items. The adapter is chosen by whether the new page has any items: for
                        // example, zero resources shows the empty placeholder.
                        recommendResources.clear();
                        List<StudyImproveRecommendResp.RecommendResource> resources = data.getResources();
                        if (resources != null && !resources.isEmpty()) {
                            recommendListView.setAdapter(recommendAdapter);
                        } else {
                            recommendListView.setAdapter(emptyAdapter);
                        }
                    }
                    if (data.getResources() != null) {
                        // Items are appended in server order. Nothing is filtered, so an item sent
                        // twice appears twice.
                        recommendResources.addAll(data.getResources());
                    }
                    recommendAdapter.notifyDataSetChanged();
                }
                // Both completion calls run whichever action started the request, so the header
                // and footer indicators are always reset.
                recommendListView.onRefreshComplete();
                recommendListView.onLoadComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure keeps whatever is already shown. The failed placeholder appears only
                // when the list is empty: a load-more failing after ten items leaves those ten
                // items visible.
                recommendListView.onRefreshComplete();
                recommendListView.onLoadComplete();
                if (recommendResources.isEmpty()) {
                    recommendListView.setAdapter(failedAdapter);
                }
            }
        });
        // The cache expiry is one day. Only first-page requests set force refresh; load-more
        // requests do not.
        request.setCacheExpiresTimeDay(1);
        request.setTag(requestTag);
        if (!isLoadMore) {
            request.setIsForceRefresh(true);
        }
        request.execute();
    }

    private void loadFirstPage() {
        loadRecommend(0, false);
    }

    private void loadNextPage() {
        loadRecommend(lastPubDate, true);
    }

    /**
     * The two if-chains are independent. Since only the current subject's buttons are non-null, at
     * most one branch matches. PictureCatalogActivity receives param_subject 0 for English and 1
     * for Chinese.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(yingyuPictureBtn)) {
            Intent it = new Intent(getActivity(), PictureCatalogActivity.class);
            it.putExtra("param_subject", 0);
            startActivity(it);
            ErrorReporter.reportEvent(getActivity(), "main_improve_yingyu_picture_click");
        } else if (v.equals(yingyuVideoBtn)) {
            startActivity(new Intent(getActivity(), YykVideoCatalogActivity.class));
            ErrorReporter.reportEvent(getActivity(), "main_improve_yingyu_video_click");
        }
        if (v.equals(yuwenPictureBtn)) {
            Intent it = new Intent(getActivity(), PictureCatalogActivity.class);
            it.putExtra("param_subject", 1);
            startActivity(it);
            ErrorReporter.reportEvent(getActivity(), "main_improve_yuwen_picture_click");
        } else if (v.equals(yuwenArticleBtn)) {
            startActivity(new Intent(getActivity(), ArticleMainActivity.class));
            ErrorReporter.reportEvent(getActivity(), "main_improve_yuwen_article_click");
        }
    }


    private void handlePictureResource(final PictureListRequest.PictureData.PictureInfo pictureInfo, final String bookTag, final boolean isAdd) {
        // Mobile data is checked first, and in that case the user confirms with a message showing
        // the package size. Wi-Fi starts the download at once. With neither connection, only a
        // toast is shown.
        if (NetworkUtils.isMobileConnected(getContext())) {
            String format = getResources().getString(R.string.yyk_all_book_mobiledata_book_package_download);
            // Converts bytes to MB. Below 1 MB one decimal place is kept, so 524288 bytes gives
            // 0.5 and "0.5". From 1 MB upward the value is truncated, so 3670016 bytes gives 3.5
            // and "3".
            float size = pictureInfo.size * 1.0f / 1024.0f / 1024.0f;
            String value = null;
            if (size < 1.0f) {
                value = new DecimalFormat("#.#").format(size);
            } else {
                value = String.valueOf((int) size);
            }
            String text = String.format(format, value);
            showDownloadConfirm(pictureInfo, text, bookTag, isAdd);
        } else if (NetworkUtils.isWifiConnected(getContext())) {
            // The follow-up step runs only when a download was actually queued. If a task for the
            // resource already exists or space is short, nothing further happens.
            if (startBackgroundDownload(pictureInfo, bookTag)) {
                if (isAdd) {
                    addBookToShelf(pictureInfo, bookTag);
                } else {
                    openBookDownloadPreview(pictureInfo, bookTag);
                }
            }
        } else {
            UiUtil.showCenteredToast(getContext(), R.string.network_not_connect);
        }
    }

    /**
     * The OK button runs the same sequence as the Wi-Fi path: start the download, then add the
     * book to the shelf or open the preview depending on isAdd. No cancel listener is set here.
     */
    private void showDownloadConfirm(final PictureListRequest.PictureData.PictureInfo pictureInfo, String text2, final String bookTag, final boolean isAdd) {
        final CommonAlertDialog dialog = new CommonAlertDialog(getActivity());
        dialog.setTitle(text2);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkTextRes(R.string.yes);

        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startBackgroundDownload(pictureInfo, bookTag)) {
                    if (isAdd) {
                        addBookToShelf(pictureInfo, bookTag);
                    } else {
                        openBookDownloadPreview(pictureInfo, bookTag);
                    }
                }
            }
        });
        dialog.show();
    }

    // 开始后台下载绘本资源包，返回是否已加入下载队列
    private boolean startBackgroundDownload(PictureListRequest.PictureData.PictureInfo pictureInfo, String bookTag) {
        boolean hasQueue = false;
        // A download is skipped when a task for the same resource name already exists or there is
        // not enough space for it. The book type 2 set below matches the type used in
        // isFileDownloaded and getDbStatus, and extra carries the book tag.
        if (!DbDownloadManager.containsTask(pictureInfo.resource) && DisplayUtils.hasEnoughSpaceToDownload(getActivity(), pictureInfo.resource)) {
            DownloadRequest request = new DownloadRequest();
            request.resourceName = pictureInfo.resource;
            request.resourceType = 103;
            request.bookType = 2;
            request.product = "kkyingyu";
            request.secret = "YOUR_APP_KEY";
            request.extra = bookTag;

            DbDownloadManager.getInstance().startDownload(getActivity(), request, true);
            // The "download started" toast appears only when a task was actually queued.
            UiUtil.showCenteredToast(getActivity(), R.string.setting_download_download_start_text);
            hasQueue = true;
        }
        return hasQueue;
    }

    private void addBookToShelf(final PictureListRequest.PictureData.PictureInfo pictureInfo, final String bookTag) {
        // The message type 30011 passed in is the same one the callback checks. The result object
        // is cast to Boolean: true opens the download preview, false shows an "add failed" toast.
        PictureDb.getInstance().addPictureInfo(30011, getActivity(), pictureInfo,new DbWorker.ResultCallback(){

            @Override
            public void onResult(int msgType, Object obj) {
                if(msgType == 30011){
                    boolean success = (Boolean)obj;
                    if(success){
                        //继续下载
                        openBookDownloadPreview(pictureInfo, bookTag);
                    }else{
                        UiUtil.showCenteredToast(getActivity(), R.string.add_book_failed);
                    }
                }
            }
        });

    }

    /**
     * Registers with LocalBroadcastManager from onViewCreated. onDestroyView unregisters it, so
     * there is one registration per view lifetime.
     */
    private void registerGradeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.kk.union.action_broadcast_change_study_grade");

        gradeChangeReceiver = new GradeChangeReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gradeChangeReceiver, intentFilter);
    }

    private void unregisterGradeReceiver() {
        // Does nothing when no receiver was created.
        if (gradeChangeReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gradeChangeReceiver);
        }
    }

    /**
     * Sends the same extras as the reader intent, plus book_tag, so the preview screen knows which
     * book tag the download uses.
     */
    private void openBookDownloadPreview(PictureListRequest.PictureData.PictureInfo pictureInfo, final String bookTag) {
        Intent it = new Intent(getActivity(), PictureBookDownloadPreviewActivity.class);
        it.putExtra("book_resource", pictureInfo.resource);
        it.putExtra("book_name", pictureInfo.title);
        it.putExtra("display_type", pictureInfo.displayType);
        it.putExtra("book_tag", bookTag);
        startActivity(it);
    }

    /**
     * Unregistering stops grade broadcasts from refreshing a list whose view is gone. Cancelling
     * by requestTag stops Volley from delivering pending responses that would touch that list. If
     * no queue exists, there is nothing to cancel.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterGradeReceiver();
        RequestQueue queue = VolleyQueues.getExistingQueue();
        if (queue != null) {
            queue.cancelAll(requestTag);
        }
    }

    private class GradeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.kk.union.action_broadcast_change_study_grade")) {
                // If the broadcast has no grade id, it defaults to 1. The new grade is stored
                // before the refresh starts, so the next request sends it.
                int gradeId = intent.getIntExtra("param_grade_id", 1);
                grade = GradeUtils.getServerGradeName(gradeId);
                if (recommendListView != null) {
                    recommendListView.startRefreshProgrammatically();
                }
            }
        }
    }

    /**
     * A single half-screen row with a reload prompt. Tapping its text shows the loading row and
     * requests the first page again.
     */
    private class EmptyResultAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.include_load_result_empty_view, parent, false);
            }
            convertView.setBackgroundColor(getResources().getColor(R.color.union_main_tab_gray));
            // Width -1 means MATCH_PARENT. The height is half of AppConfig.screenHeight, so a 1920
            // px screen gives a 960 px row.
            convertView.setLayoutParams(new AbsListView.LayoutParams(-1, AppConfig.screenHeight / 2));
            TextView textView = (TextView) convertView.findViewById(R.id.failed_txt);
            textView.setText(getString(R.string.result_empty) + "\n" + getString(R.string.reload));
            textView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.failed_txt) {
                recommendListView.setAdapter(loadingAdapter);
                loadFirstPage();
            }
        }
    }

    /**
     * Uses the same single-row pattern as the empty adapter, with the failure layout. Here the
     * text keeps whatever the layout provides, and tapping it triggers a reload.
     */
    private class FailedResultAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.include_load_failed_view, parent, false);
            }
            convertView.setBackgroundColor(getResources().getColor(R.color.union_main_tab_gray));
            convertView.setLayoutParams(new AbsListView.LayoutParams(-1, AppConfig.screenHeight / 2));
            TextView textView = (TextView) convertView.findViewById(R.id.failed_txt);
            textView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.failed_txt) {
                recommendListView.setAdapter(loadingAdapter);
                loadFirstPage();
            }
        }
    }

    /**
     * A single placeholder row with no click handling. Its null getItem makes list taps do nothing
     * but send analytics.
     */
    private class LoadingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.include_loading_view, parent, false);
            }
            convertView.setBackgroundColor(getResources().getColor(R.color.union_main_tab_gray));
            convertView.setLayoutParams(new AbsListView.LayoutParams(-1, AppConfig.screenHeight / 2));
            return convertView;
        }
    }


    /**
     * Stored in each row's tag, so recycled rows skip the findViewById lookups.
     */
    private class RecommendViewHolder {
        TextView dateText;
        NetworkImageView coverImage;
        TextView nameText;
        ImageView playIcon;
        TextView playCountText;
    }

    /**
     * Row dates are compared with todayDate, which is a yyyy-MM-dd string in the device's default
     * time zone and locale.
     */
    private class RecommendAdapter extends BaseAdapter {
        private String dateFormatPattern = "yyyy-MM-dd";
        private SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
        private String todayDate = currentDateString();

        @Override
        public Object getItem(int position) {
            return getRecommendResource(position);
        }

        @Override
        public int getCount() {
            return recommendResources.size();
        }

        public StudyImproveRecommendResp.RecommendResource getRecommendResource(int position) {
            return recommendResources.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecommendViewHolder holder;
            if (convertView == null) {
                holder = new RecommendViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_study_improve_recommend, parent, false);
                holder.dateText = (TextView) convertView.findViewById(R.id.recommend_date_text);
                holder.coverImage = (NetworkImageView) convertView.findViewById(R.id.recommend_cover);
                holder.nameText = (TextView) convertView.findViewById(R.id.recommend_name);
                holder.playCountText = (TextView) convertView.findViewById(R.id.play_count_text);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.video_play_btn);
                convertView.setTag(holder);
            } else {
                holder = (RecommendViewHolder) convertView.getTag();
            }
            StudyImproveRecommendResp.RecommendResource info = getRecommendResource(position);
            // If the publication date formats to the same yyyy-MM-dd string as today, the row gets
            // the "today" label and background. Otherwise it shows the month and day, such as
            // 3月5日.
            String text = formatDate(info.getPubDate());
            if (text.equals(todayDate)) {
                holder.dateText.setText(R.string.union_recommend_today);
                holder.dateText.setBackgroundResource(R.drawable.union_rec_today_bg);
            } else {
                String text2 = formatChineseDate(info.getPubDate());
                holder.dateText.setText(text2);
                holder.dateText.setBackgroundResource(R.drawable.union_rec_old_day_bg);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.coverImage.getLayoutParams();
            // Falls back to match-parent and wrap-content parameters when the cover view has none
            // yet.
            if (params == null) {
                params = new LinearLayout.LayoutParams(-1, -2);
            }
            if (recommendImageWidth <= 0) {
                // The cover width is the screen width minus 40dp, and the height keeps a 16:9
                // ratio. For example, a 1080 px screen at 3x density gives 1080 - 120 = 960 px
                // wide and 960 * 9 / 16 = 540 px high.
                recommendImageWidth = (int) (AppConfig.screenWidth - DisplayUtils.dpToPx(getActivity(), 40.0f));
            }
            if (recommendImageHeight <= 0) {
                recommendImageHeight = recommendImageWidth * 9 / 16;
            }
            params.width = recommendImageWidth;
            params.height = recommendImageHeight;
            holder.coverImage.setLayoutParams(params);
            // The cover loads from the network, with a default loading image shown in the
            // meantime.
            ImageManager.getInstance().displayNetworkImage(info.getPicture(), holder.coverImage, R.drawable.video_loading_default);
            holder.nameText.setText(info.getTitle());
            holder.playCountText.setText(String.valueOf(info.getPlayCount()));

            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            todayDate = currentDateString();
        }

        private String currentDateString() {
            return dateFormat.format(new Date());
        }

        private String formatDate(long time) {
            return dateFormat.format(time);
        }

        /**
         * Calendar.MONTH is zero-based, hence the +1. For example, a January 9 timestamp gives
         * 1月9日.
         */
        private String formatChineseDate(long time) {
            String dateText = null;
            Date date = new Date(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            dateText = (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日";
            return dateText;
        }
    }
}
