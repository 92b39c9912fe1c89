/*
 * Footer for phrase lookup results that checks whether the phrase database, and optionally the
 * full phrase database, is installed and current, then offers a download, an update or a search.
 * refreshState picks resName, needsUpdate and a display state, and showState switches the child
 * views to match that state. The download and update buttons go through onDownloadAction, which
 * asks DictResourceManager to fetch resName. Progress comes back as local broadcasts that
 * DownloadReceiver filters by resource name and turns into states. The view stays hidden until its
 * first showState call, and registerReceiver2 must be called before progress appears.
 */
package com.kk.union.kkdict.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.download.DictResourceManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.kkdict.ciku.CikuDatabase;
import com.kk.union.kkdict.cikufull.FullCikuDatabase;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ToastFacade;
import com.kk.union.view.CommonAlertDialog;

public class FooterViewOfCizu extends LinearLayout implements OnClickListener {

    private Context context;
    private LinearLayout operateLayout;
    private TextView promptText;
    private TextView downloadingText;
    private ProgressBar progressBar;
    private Button updateButton;
    private Button downloadButton;
    private Button searchButton;

    /**
     * Names the package both for download requests and for matching broadcast extras; only the
     * download and update branches set it, so a ready state keeps whatever value it held before.
     */
    private String resName;
    /**
     * Decides whether a paused or failed download brings back the update offer or the download
     * offer.
     */
    private boolean needsUpdate;
    private int downloadTipRes;
    private int updateTipRes;
    private DownloadReceiver receiver;

    /**
     * STATE_NONE and STATE_READY hide exactly the same views; both still leave the footer visible.
     */
    private final static int STATE_NONE = 0;
    private final static int STATE_READY = 1;
    private final static int STATE_DOWNLOAD = 2;
    private final static int STATE_UPDATE = 3;
    private final static int STATE_DOWNLOADING = 4;

    /**
     * Called when the search button is tapped.
     */
    public interface FooterButtonListener {
        void onSearchClick();
    }

    private FooterButtonListener footerButtonListener;

    public FooterViewOfCizu(Context context) {
        super(context);
        this.context = context;
        initViews();
        // The footer starts GONE; showState makes it visible.
        setVisibility(View.GONE);
    }

    public FooterViewOfCizu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        setVisibility(View.GONE);
    }

    /**
     * showSearch false with cizuFull true only logs and leaves the view as it is. showSearch false
     * in any other case gives READY. A missing base database gives a base download, and a base
     * database that needs init gives a base update, which takes precedence over the full checks.
     * Otherwise, with cizuFull, the full database needing init gives a full update, an installed
     * full database gives READY, and a missing one gives a full download. Example: true, true,
     * with the base current and the full database absent, gives resName kkunion_ciku_full and
     * STATE_DOWNLOAD.
     */
    public void refreshState(boolean showSearch, boolean cizuFull) {
        if (!showSearch && cizuFull) {
            Logger2.log(" params error !!!");
        } else if (showSearch) {
            CikuDatabase cikuDatabase = CikuDatabase.getInstance();
            boolean cikuInstalled = cikuDatabase.isInstalled();
            if (cikuInstalled) {
                boolean needUpdate = CikuDatabase.getInstance().needsInit();
                if (needUpdate) {
                    resName = "kkunion_ciku";
                    // showState sets the prompt again from resName for the download and update
                    // states, so this text gets replaced right away.
                    promptText.setText(R.string.dict_footer_cizu_operation_update_text);
                    needsUpdate = true;
                    showState(STATE_UPDATE);
                } else if (cizuFull) {
                    FullCikuDatabase fullCikuDatabase = FullCikuDatabase.getInstance();
                    boolean fullCikuInstalled = fullCikuDatabase.isInstalled();
                    if (fullCikuInstalled) {
                        needUpdate = FullCikuDatabase.getInstance().needsInit();
                        if (needUpdate) {
                            resName = "kkunion_ciku_full";
                            promptText.setText(R.string.dict_footer_cizu_full_operation_update_text);
                            needsUpdate = true;
                            showState(STATE_UPDATE);
                        } else {
                            showState(STATE_READY);
                        }
                    } else {
                        resName = "kkunion_ciku_full";
                        promptText.setText(R.string.dict_footer_cizu_full_operation_download_text);
                        needsUpdate = false;
                        showState(STATE_DOWNLOAD);
                    }
                } else {
                    showState(STATE_READY);
                }
            } else {
                resName = "kkunion_ciku";
                promptText.setText(R.string.dict_footer_cizu_operation_download_text);
                needsUpdate = false;
                showState(STATE_DOWNLOAD);
            }
        } else {
            showState(STATE_READY);
        }
    }

    public void setFooterButtonClickListener(FooterButtonListener listener) {
        footerButtonListener = listener;
    }

    /**
     * Registration goes through LocalBroadcastManager, so only broadcasts sent in this process
     * through that manager arrive. Each call creates a new receiver and overwrites the field, and
     * unregisterReceiver2 removes only the most recent one.
     */
    public void registerReceiver2() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.union.action.broadcast_download_start");
        filter.addAction("com.kk.union.action.broadcast_download_step");
        filter.addAction("com.kk.union.action.broadcast_download_paused");
        filter.addAction("com.kk.union.action.broadcast_download_finished");
        receiver = new DownloadReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregisterReceiver2() {
        // Guards against unregistering when registerReceiver2 was never called.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    private void initViews() {
        // The context must be an Activity for this cast. Inflating with this as the root attaches
        // the layout to this view and returns this view, so every lookup below searches this
        // footer.
        LinearLayout layout = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.dict_view_footer_cizu, this);
        operateLayout = (LinearLayout) layout.findViewById(R.id.dict_footer_cizu_prompt_operate_linearlayout_id);
        promptText = (TextView) layout.findViewById(R.id.dict_footer_cizu_prompt_textview_id);
        downloadingText = (TextView) layout.findViewById(R.id.dict_footer_cizu_action_downloading_button_id);
        progressBar = (ProgressBar) layout.findViewById(R.id.dict_footer_cizu_download_step_progressbar_id);
        downloadButton = (Button) layout.findViewById(R.id.dict_footer_cizu_action_download_button_id);
        updateButton = (Button) layout.findViewById(R.id.dict_footer_cizu_action_update_button_id);
        searchButton = (Button) layout.findViewById(R.id.dict_footer_cizu_baidu_search_button_id);

        downloadButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // Title strings for the confirmation dialog that appears on mobile data.
        downloadTipRes = R.string.dict_mobiledata_download_ciku_package;
        updateTipRes = R.string.dict_mobiledata_upgrade_ciku_package;
    }

    /**
     * On a mobile network, a confirmation dialog comes before the download. On any other
     * connection the download starts at once. With no network, only a toast is shown. A task
     * already running for resName gives a toast instead of a second download. If the space check
     * fails, nothing starts, though the dialog is still dismissed.
     */
    private void onDownloadAction(int tipRes) {
        if (NetworkUtils.isMobileNetwork(context)) {
            if (DictResourceManager.isTaskRunning(resName)) {
                ToastFacade.makeToastFromRes(context, R.string.dict_package_downloading, Toast.LENGTH_SHORT).show();
            } else {
                final CommonAlertDialog dialog = new CommonAlertDialog(context);
                dialog.setTitleRes(tipRes);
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
                        // The dialog path casts the context to Activity for the space check, while
                        // the direct path passes the context itself.
                        boolean check = DisplayUtils.hasEnoughSpaceToDownload((Activity) context, resName);
                        if (check) {
                            DownloadRequest request = new DownloadRequest();
                            request.setResource(resName);
                            DictResourceManager.getInstance().startDownload(context, request, false);
                            ToastFacade.makeToastFromRes(context, R.string.dict_package_download_start, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } else {
            if (NetworkUtils.isNetworkAvailable(context)) {
                if (DictResourceManager.isTaskRunning(resName)) {
                    ToastFacade.makeToastFromRes(context, R.string.dict_package_downloading, Toast.LENGTH_SHORT).show();
                } else {
                    boolean check = DisplayUtils.hasEnoughSpaceToDownload(context, resName);
                    if (check) {
                        DownloadRequest request = new DownloadRequest();
                        request.setResource(resName);
                        DictResourceManager.getInstance().startDownload(context, request, false);
                        ToastFacade.makeToastFromRes(context, R.string.dict_package_download_start, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                ToastFacade.makeToastFromRes(context, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void updateProgress(int progress) {
        // 42 shows as "42%", while a negative value clears the text.
        String buttonText = progress >= 0 ? progress + "%" : "";
        downloadingText.setText(buttonText);
        progressBar.setProgress(progress);
    }

    private void showState(int state) {
        // Every state, including NONE and READY, leaves the footer itself visible.
        setVisibility(View.VISIBLE);
        switch (state) {
            case STATE_NONE:
                operateLayout.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                promptText.setText("");
                downloadButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.GONE);
                downloadingText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case STATE_READY:
                operateLayout.setVisibility(View.GONE);
                promptText.setVisibility(View.GONE);
                promptText.setText("");
                downloadButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.GONE);
                downloadingText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case STATE_DOWNLOAD:
                operateLayout.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                // The prompt is chosen from resName, so a state restored later by the receiver
                // shows the text for the right package.
                promptText.setText("kkunion_ciku_full".equals(resName)
                        ? R.string.dict_footer_cizu_full_operation_download_text
                        : R.string.dict_footer_cizu_operation_download_text);
                downloadButton.setVisibility(View.VISIBLE);
                updateButton.setVisibility(View.GONE);
                downloadingText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case STATE_UPDATE:
                operateLayout.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText("kkunion_ciku_full".equals(resName)
                        ? R.string.dict_footer_cizu_full_operation_update_text
                        : R.string.dict_footer_cizu_operation_update_text);
                downloadButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.VISIBLE);
                downloadingText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case STATE_DOWNLOADING:
                operateLayout.setVisibility(View.VISIBLE);
                promptText.setVisibility(View.VISIBLE);
                promptText.setText(R.string.dict_footer_cizu_operation_text_downloading);
                downloadButton.setVisibility(View.GONE);
                updateButton.setVisibility(View.GONE);
                downloadingText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            default:
                Logger2.logValue(state);
                break;
        }
    }

    /**
     * Each button's click is matched by view equality. Search goes to footerButtonListener, which
     * must have been set before then.
     */
    public void onClick(View v) {
        if (v.equals(updateButton)) {
            onDownloadAction(updateTipRes);
        } else if (v.equals(downloadButton)) {
            onDownloadAction(downloadTipRes);
        } else if (v.equals(searchButton)) {
            footerButtonListener.onSearchClick();
        }
    }

    /**
     * Acts only on foreground downloads of the current package. A broadcast with no
     * param_download_background extra counts as a background download and is ignored.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.union.action.broadcast_download_start")) {
                boolean background = intent.getBooleanExtra("param_download_background", true);
                if (!background) {
                    String resName = intent.getStringExtra("param_download_resname");
                    if (resName.equals(FooterViewOfCizu.this.resName)) {
                        updateProgress(0);
                        showState(STATE_DOWNLOADING);
                    }
                }
            } else if (action.equals("com.kk.union.action.broadcast_download_step")) {
                boolean background = intent.getBooleanExtra("param_download_background", true);
                if (!background) {
                    String resName = intent.getStringExtra("param_download_resname");
                    if (resName.equals(FooterViewOfCizu.this.resName)) {
                        // A missing step extra shows as 0%.
                        int step = intent.getIntExtra("param_download_step", 0);
                        updateProgress(step);
                        showState(STATE_DOWNLOADING);
                    }
                }
            } else if (action.equals("com.kk.union.action.broadcast_download_paused")) {
                boolean background = intent.getBooleanExtra("param_download_background", true);
                if (!background) {
                    String resName = intent.getStringExtra("param_download_resname");
                    if (resName.equals(FooterViewOfCizu.this.resName)) {
                        updateProgress(0);
                        // A paused download goes back to the offer the user started from, picked
                        // by needsUpdate.
                        if (needsUpdate) {
                            showState(STATE_UPDATE);
                        } else {
                            showState(STATE_DOWNLOAD);
                        }
                    }
                }
            } else if (action.equals("com.kk.union.action.broadcast_download_finished")) {
                boolean background = intent.getBooleanExtra("param_download_background", true);
                if (!background) {
                    String resName = intent.getStringExtra("param_download_resname");
                    if (resName.equals(FooterViewOfCizu.this.resName)) {
                        boolean result = intent.getBooleanExtra("param_download_result", false);
                        // On success the last step is shown and READY hides the progress views; on
                        // failure the progress resets and the offer returns.
                        if (result) {
                            int step = intent.getIntExtra("param_download_step", 0);
                            updateProgress(step);
                            showState(STATE_READY);
                        } else {
                            updateProgress(0);
                            if (needsUpdate) {
                                showState(STATE_UPDATE);
                            } else {
                                showState(STATE_DOWNLOAD);
                            }
                        }
                    }
                }
            }
        }
    }
}
