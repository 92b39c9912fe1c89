/*
 * Renders one picture-book card and drives its download lifecycle. bind stores the book, derives
 * an integer state from DbDownloadManager queries in getStatusByType, and draws it with
 * applyState. A tap on the status control goes through onStatusClick to handleAction, which
 * starts, pauses, resumes or opens the book depending on the last applied state. postStateMessage
 * lets progress updates arrive from any thread and be applied through stateHandler on the thread
 * that built the view. States used: 0 error, 1 not downloaded, 2 downloading, 3 partly stored, 4
 * downloaded, 5 deleting, 6 update, 7 waiting, 8 editing.
 */
package com.kk.union.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.activity.PictureBookActivity;
import com.kk.union.download.DbDownloadManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.log.ErrorReporter;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.PictureListRequest;
import com.kk.union.provider.PictureBookTable;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.UiUtil;

import java.text.DecimalFormat;

/**
 * Card views are built from XML through the (Context, AttributeSet) constructor and then filled
 * with bind.
 */
public class PictureCardView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    private String userTag;

    private RequestQueue requestQueue;

    /**
     * Child views looked up once in initViews after the card layout is inflated; public so owners
     * can reach them directly.
     */
    public View childView;
    public LinearProgressBar progressBar;
    public NetworkImageView thumbImage;
    public TextView descriptionText;
    public TextView stateText;
    public ImageButton deleteButton;
    public View dimFrame;
    public ImageView downloadedIcon;

    /**
     * Read only by getStatusByType to choose state 8, so a change shows up at the next bind.
     */
    private boolean editing;

    /**
     * Empty until bind; onClick and getStatusByType treat an empty name as unbound.
     */
    private String resourceName;
    private PictureListRequest.PictureData.PictureInfo pictureInfo;

    private Activity activity;
    /**
     * Last state passed to applyState; onStatusClick dispatches on this value.
     */
    private int status;

    @SuppressWarnings("unused")
    private int cardIndex;

    /**
     * Highest state number; postStateMessage accepts only 1 to STATE_COUNT - 1.
     */
    public static final int STATE_COUNT = 8;


    public PictureCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Starts empty so checks made before bind see the card as unbound.
        resourceName = "";

        requestQueue = VolleyQueues.getDiskQueue(context.getApplicationContext());

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this LinearLayout and
        // the findViewById calls below search them.
        inflater.inflate(R.layout.view_card_picture_item, this, true);

        childView = findViewById(R.id.line_picture_card_child_view);
        progressBar = (LinearProgressBar) findViewById(R.id.cs_picture_card_progress);
        thumbImage = (NetworkImageView) findViewById(R.id.iv_picture_card_thumb);
        descriptionText = (TextView) findViewById(R.id.tv_picture_card_description);
        stateText = (TextView) findViewById(R.id.tv_picture_card_state_text);
        deleteButton = (ImageButton)findViewById(R.id.study_book_delete_btn);
        dimFrame = findViewById(R.id.picture_book_dim_frame);
        downloadedIcon = (ImageView) findViewById(R.id.iv_picture_card_downloaded);
        // The same placeholder is shown while the thumbnail loads and when loading fails.
        thumbImage.setDefaultImageResId(R.drawable.icon_picture_loading);
        thumbImage.setErrorImageResId(R.drawable.icon_picture_loading);
    }


    @Override
    public void onClick(View v) {
        // Clicks before bind, or after binding a book with no resource, are ignored.
        if(activity == null || TextUtils.isEmpty(resourceName)) {
            return;
        }
        if(v.equals(deleteButton)) {
        }
    }

    /**
     * deal with click event on download state button
     */
    public void onStatusClick(View v) {
        // Because status holds the last applied state, the same tap toggles: in state 2 it pauses,
        // in state 3 it resumes.
        handleAction(status);
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * dispatch click action
     *
     * @param status type of book
     */
    private void handleAction(int status) {
        // States 0, 5, 7 and 8 fall through the switch and do nothing.
        switch (status) {
            case 0:
                break;
            case 1:
            case 6: // update
                startDownload(resourceName);
                break;
            case 2: // downloading
                pauseDownload();
                break;
            case 3: // storage
                continueDownload(resourceName);
                break;
            case 4: // downloaded
                openBook();
                break;
        }

    }

    private void pauseDownload() {
        // The download task is cancelled and the progress bar is marked finished; no new state is
        // applied here.
        DbDownloadManager.cancelDownload(resourceName);
        progressBar.markFinished();
        ErrorReporter.onEvent(getContext(), "picture_category_pause_click");
    }

    private void openBook() {
        // The downloaded check is repeated because the card's state may be stale; if the file is
        // gone, the tap starts a fresh download.
        boolean dbPrepared = DbDownloadManager.getInstance().isFileDownloaded(resourceName, 2);
        if (dbPrepared) {
            Intent intent = new Intent(activity, PictureBookActivity.class);
            // The receiving activity reads these extras by key, so renaming a key here breaks the
            // hand-off.
            intent.putExtra("book_resource", pictureInfo.resource);
            intent.putExtra("book_name", pictureInfo.title);
            intent.putExtra("display_type", pictureInfo.displayType);
            activity.startActivity(intent);
            ErrorReporter.onEvent(getContext(), "picture_category_open_click");
        } else {
            startDownload(resourceName);
        }

    }

    /**
     * bind data from book info
     */
    public void bind(Activity activity, PictureListRequest.PictureData.PictureInfo info, String tag) {
        // Fields are assigned before getStatusByType runs, because it reads resourceName, userTag,
        // pictureInfo and activity.
        this.activity = activity;
        this.pictureInfo = info;
        this.resourceName = info.resource;
        descriptionText.setText(info.title);
        userTag = tag;
        ImageManager.getInstance().displayNetworkImage(info.cover, thumbImage, R.drawable.union_study_book_ic_default);
        // The derived state is kept in status as well as drawn, so the first tap after binding
        // already dispatches correctly.
        status = getStatusByType();
        refreshState(status);
    }

    public PictureListRequest.PictureData.PictureInfo getPictureInfo() {
        return pictureInfo;
    }

    public String getUserTag() {
        return userTag;
    }

    /**
     * set the state of this card be in editing state, or reset.
     */
    public void setsEditing(boolean editing) {
        this.editing = editing;
    }


    /**
     * ============= operation on state bar =================
     */
    private final Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The Handler was created with no Looper argument during construction, so this runs on
            // the thread that built the view, normally the UI thread.
            Bundle bundle = msg.getData();
            int state = bundle.getInt("state");
            int progress = bundle.getInt("step");
            applyState(state, progress);
        }
    };

    public void postStateMessage(int state, int progress) {
        // Out-of-range states are dropped silently: 0 and 8 are rejected, 1 through 7 pass.
        if (state <= 0 || state > STATE_COUNT - 1) {
            return;
        }
        // obtainMessage targets stateHandler, so sendToTarget queues the update for handleMessage
        // instead of touching views on the calling thread.
        Message message = stateHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        bundle.putInt("step", progress);
        message.setData(bundle);
        message.sendToTarget();
    }

    public String getmResourceName() {
        return resourceName;
    }

    private void refreshState(int state) {
        // Used for local changes, which always start with progress 0.
        applyState(state, 0);
    }


    private void applyState(int state, int progress) {
        // status is written before the switch, so even an unknown state becomes the value the next
        // tap dispatches on.
        status = state;
        switch (state) {
            case 0:
                stateText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                downloadedIcon.setVisibility(View.GONE);
                dimFrame.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                break;
            case 1:
            // States 1, 5 and 6 look the same as state 0: a plain card with every overlay hidden.
            case 5: // deleting
            case 6: // update
                stateText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                downloadedIcon.setVisibility(View.GONE);
                dimFrame.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                break;
            // The only state that writes the caller's progress into the bar.
            case 2: // downloading
                stateText.setText(R.string.setting_download_download_start_text);
                stateText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                downloadedIcon.setVisibility(View.GONE);
                dimFrame.setVisibility(VISIBLE);
                deleteButton.setVisibility(GONE);
                break;
            case 3: // storage
                // The bar is shown without setProgress, so it keeps whatever value it last had.
                progressBar.setVisibility(View.VISIBLE);
                stateText.setText(R.string.download_pause);
                stateText.setVisibility(View.VISIBLE);
                downloadedIcon.setVisibility(View.GONE);
                dimFrame.setVisibility(VISIBLE);
                deleteButton.setVisibility(GONE);
                break;
            case 4: // downloaded
                stateText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                downloadedIcon.setVisibility(View.VISIBLE);
                dimFrame.setVisibility(GONE);
                deleteButton.setVisibility(GONE);
                break;
            case 7: // WAITING
                // Waiting resets the bar to 0 before showing it.
                progressBar.setProgress(0.0f);
                progressBar.setVisibility(View.VISIBLE);
                stateText.setText(R.string.download_waiting);
                stateText.setVisibility(View.VISIBLE);
                downloadedIcon.setVisibility(View.GONE);
                dimFrame.setVisibility(VISIBLE);
                deleteButton.setVisibility(GONE);
                break;
            case 8:// show delete icon
                // The editing look dims the card and shows only the delete button.
                progressBar.setProgress(0.0f);
                progressBar.setVisibility(View.GONE);
                stateText.setVisibility(View.GONE);
                downloadedIcon.setVisibility(View.GONE);
                dimFrame.setVisibility(VISIBLE);
                deleteButton.setVisibility(VISIBLE);
                break;
            default:
                Logger2.logUnknownState(state);
                break;
        }
    }

    /**
     * ============= method for data status =================
     */
    private int getStatusByType() {
        // Starts at 1 (not downloaded), the result when no check below matches.
        int type = 1;
        if (TextUtils.isEmpty(resourceName)) {
            type = 0; // error
        } else if (DbDownloadManager.isTaskRunning(resourceName)) {
            type = 7; // WAITING
        } else if (DbDownloadManager.containsTask(resourceName)) {
            type = 2; // downloading
        } else if (DbDownloadManager.isDownloadingFile(resourceName)) {
            type = 5; // deleting
        } else  {
            if (DbDownloadManager.getInstance().isFileDownloaded(resourceName, 2)) {
                // An update needed for this user tag, or one the manager reports as available,
                // both give state 6 ahead of the downloaded state.
                boolean needUpdate = DbDownloadManager.getInstance().checkDbNeedUpdate(resourceName, 2, userTag);
                if (needUpdate) {
                    type = 6; // update db afresh here
                } else {
                    boolean waitingForDownload = DbDownloadManager.getInstance().isUpdateAvailable(activity, resourceName, 2);
                    if (waitingForDownload) {
                        type = 6; // waiting for db downloading
                    } else {
                        if (editing) {
                            type = 8; // when it's for editing
                        } else {
                            // A downloaded file counts as state 4 only when its picture-book
                            // record is valid; otherwise an overwrite download is started and the
                            // state stays 1.
                            if(PictureBookTable.getPictureBook(getContext(), pictureInfo.id).isValid()){
                                type = 4;
                            } else {
                                DbDownloadManager.getInstance().downloadFileWithOverwrite(
                                        getContext(), pictureInfo.resource, 2, true);
                            }
                        }
                    }
                }
            } else if (DbDownloadManager.isFileComplete(activity, resourceName)) {
                // A file that is not fully downloaded but is complete on storage is shown as
                // paused.
                type = 3; // storage
            }
        }
        return type;
    }

    /**
     * start download, asking for confirmation first when on mobile data
     */
    private void startDownload(final String name) {
        // On mobile data the user confirms first; on any other connection the download starts at
        // once; with no network only a toast is shown.
        if (NetworkUtils.isMobileConnected(getContext())) {
            // 移动网络
            String res = getResources().getString(R.string.yyk_all_book_mobiledata_book_package_download);
            // Size is divided by 1024 twice; for example 3,500,000 gives about 3.34, shown as "3".
            float mSiz = pictureInfo.size * 1.0f / 1024 / 1024;
            int size = (int) mSiz;
            String times = size + "";
            // Values under 1 keep up to two decimals, for example 524,288 gives 0.5 and is shown
            // as "0.5" instead of "0".
            if (mSiz < 1) {
                times = new DecimalFormat("#.##").format(mSiz);
            }
            // The resource string must contain one format placeholder that receives the size text.
            String string = String.format(res, times);
            showDownloadConfirm(name, string, R.string.yyk_book_catalog_downloading_toast_text);
        } else if (NetworkUtils.isNetworkAvailable(getContext())) {
            downloadBook(name, R.string.yyk_book_catalog_downloading_toast_text);
        } else {
            UiUtil.showToastRes(getContext(), R.string.network_not_connect);
        }
    }

    /**
     * The download starts only from the OK button; cancel just closes the dialog.
     */
    private void showDownloadConfirm(final String resourceName, final String message, final int actionType) {
        final CommonAlertDialog dialog = new CommonAlertDialog(getContext());
        dialog.setTitle(message);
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
                downloadBook(resourceName, actionType);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void downloadBook(String resourceName, int actionType) {
        // No second task is queued for a name already queued, and nothing starts without enough
        // free space.
        if (!DbDownloadManager.containsTask(resourceName) &&
                DisplayUtils.hasEnoughSpaceToDownload(getContext(), resourceName)) {
            DownloadRequest downloadRequest = new DownloadRequest();
            downloadRequest.resourceName = resourceName;
            // Fixed resource and book type; book type 2 matches the value passed to
            // isFileDownloaded and the other DbDownloadManager checks in this class.
            downloadRequest.resourceType = 103;
            downloadRequest.bookType = 2;
            downloadRequest.product = "kkyingyu";
            downloadRequest.secret = "YOUR_PRODUCT_ID";
            // The user tag travels with the request as its extra field.
            downloadRequest.extra = userTag;
            DbDownloadManager.getInstance().startDownload(getContext(), downloadRequest, true);
            String word = String.format(getResources().getString(R.string.yyk_book_catalog_download_prompt_words), pictureInfo.title);
            UiUtil.showToast(getContext(), (CharSequence) word);
        }
        // The click is reported even when the guard above skipped the download.
        ErrorReporter.onEvent(getContext(), "picture_category_download_click");
    }


    /**
     * resume a paused download, asking for confirmation first when on mobile data
     */
    private void continueDownload(final String resourceName) {
        // Ignored before bind, since the dialog and network checks need the activity.
        if (activity == null) {
            return;
        }
        ErrorReporter.onEvent(getContext(), "picture_category_continue_click");
        if (NetworkUtils.isMobileConnected(activity)) {
            // 移动网络
            final CommonAlertDialog dialog = new CommonAlertDialog(activity);
            String res = getResources().getString(R.string.yyk_all_book_mobiledata_book_package_download);
            float mSiz = pictureInfo.size * 1.0f / 1024 / 1024;
            int size = (int) mSiz;
            String times = size + "";
            if (mSiz < 1) {
                times = new DecimalFormat("#.##").format(mSiz);
            }
            String string = String.format(res, times);
            dialog.setTitle(string);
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
                    // The card may have been bound to another book while the dialog was open, so
                    // the download goes ahead only if it still shows the same resource.
                    if (resourceName.equals(PictureCardView.this.resourceName)
                            && !DbDownloadManager.containsTask(resourceName) && DisplayUtils.hasEnoughSpaceToDownload(activity, resourceName)) {
                        enqueueDownload(resourceName);
                        // The card switches to downloading right away instead of waiting for a
                        // posted state message.
                        refreshState(2); //set state to downloading
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(activity)) {
            if (!DbDownloadManager.containsTask(resourceName) && DisplayUtils.hasEnoughSpaceToDownload(activity, resourceName)) {
                enqueueDownload(resourceName);
                refreshState(2); //set state to downloading
            }
        } else {
            // Shown when neither mobile data nor another network is available.
            Toast.makeText(activity, R.string.yyk_all_book_network_to_download, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void enqueueDownload(final String resourceName) {
        // Refuses to queue unless the name matches the bound book, so a request never starts for a
        // different card's resource.
        if (pictureInfo == null || TextUtils.isEmpty(resourceName)
                || (!resourceName.equals(pictureInfo.resource))) {
            Logger2.logInvalidResource();
            return;
        }
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.resourceName = resourceName;
        downloadRequest.resourceType = 103;
        downloadRequest.bookType = 2;
        downloadRequest.product = "kkyingyu";
        downloadRequest.secret = "YOUR_PRODUCT_ID";
        // Uses the activity as the context, unlike downloadBook, which passes the view's context.
        DbDownloadManager.getInstance().startDownload(activity, downloadRequest, true);
    }

    public String getResourceName() {
        return resourceName;
    }

}
