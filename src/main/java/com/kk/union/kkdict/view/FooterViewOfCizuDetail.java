/*
 * Footer for a phrase detail page that offers download and update of two resource packages,
 * "kkunion_ciku" and "kkunion_ciku_full". Each package has its own group of prompt text, buttons,
 * percent text and progress bar. A tap on one of the four buttons stores the matching package type
 * in packageType and passes a dialog prompt id to confirmDownload. confirmDownload checks the
 * network, any running task and free space before asking DictResourceManager to start the
 * download. applyState chooses which group is shown, and updateProgress writes into the group
 * matching packageType, so both depend on the type the last click stored.
 */
package com.kk.union.kkdict.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.download.DictResourceManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ToastFacade;
import com.kk.union.view.CommonAlertDialog;

/**
 * Serves as the click listener for all four of its buttons, so onClick tells them apart by
 * comparing the clicked view with each button field.
 */
public class FooterViewOfCizuDetail extends LinearLayout implements View.OnClickListener {
    /**
     * Must be an Activity, because initViews and the dialog's OK handler both cast it to Activity,
     * for the layout inflater and for the free-space check.
     */
    private Context context;
    
    //需要下载的资源包类型
    private String packageType;
    //可用页面状态
    private static final int STATE_NONE = 0;
    /**
     * These values are only read by applyState. The CIKU values drive the first view group and the
     * FULL values drive the second group; any other value is only logged.
     */
    private static final int STATE_HIDDEN_PROMPT = 1;
    private static final int STATE_CIKU_DOWNLOAD = 2;
    private static final int STATE_CIKU_UPDATE = 3;
    private static final int STATE_CIKU_DOWNLOADING = 4;
    private static final int STATE_FULL_DOWNLOAD = 5;
    private static final int STATE_FULL_UPDATE = 6;
    private static final int STATE_FULL_DOWNLOADING = 7;
    //视图对象
    private LinearLayout promptLayout;
    private LinearLayout promptOperateLayout;
    private TextView promptText;
    private TextView downloadingText;
    private ProgressBar downloadProgress;
    private Button downloadButton;
    private Button updateButton;
    private LinearLayout fullOperateLayout;
    private TextView fullPromptText;
    private TextView fullDownloadingText;
    private ProgressBar fullDownloadProgress;
    private Button fullDownloadButton;
    private Button fullUpdateButton;

    
    /**
     * The footer starts hidden until applyState makes it visible. Inflation happens first, so
     * every view field is set before any other method can run; a non-Activity context throws
     * ClassCastException at the cast in initViews.
     */
    public FooterViewOfCizuDetail(Context context) {
        super(context);
        this.context = context;
        initViews();
        setVisibility(View.GONE);
    }

    public FooterViewOfCizuDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        setVisibility(View.GONE);
    }

    private void initViews() {
    	// Inflating with this view as root attaches the layout to it and returns the root itself.
    	// That is why the result can be cast to LinearLayout and searched for the child ids.
    	LinearLayout parent = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(
                R.layout.dict_view_footer_cizu_detail, this);
    	promptLayout = (LinearLayout) parent.findViewById(R.id.dict_footer_cizu_prompt_linearlayout_id);
        promptOperateLayout = (LinearLayout) parent.findViewById(R.id.dict_footer_cizu_detail_prompt_ciku_operate_linearlayout_id);
        promptText = (TextView) parent.findViewById(R.id.dict_footer_cizu_detail_prompt_ciku_textview_id);
        downloadingText = (TextView) parent.findViewById(R.id.dict_footer_cizu_detail_action_ciku_downloading_button_id);
        downloadProgress = (ProgressBar) parent.findViewById(R.id.dict_footer_cizu_detail_download_ciku_step_progressbar_id);
        downloadButton = (Button) parent.findViewById(R.id.dict_footer_cizu_detail_action_ciku_download_button_id);
        updateButton = (Button) parent.findViewById(R.id.dict_footer_cizu_detail_action_ciku_update_button_id);
        fullOperateLayout = (LinearLayout) parent.findViewById(R.id.dict_footer_cizu_detail_prompt_ciku_full_operate_linearlayout_id);
        fullPromptText = (TextView) parent.findViewById(R.id.dict_footer_cizu_detail_prompt_ciku_full_textview_id);
        fullDownloadingText = (TextView) parent.findViewById(R.id.dict_footer_cizu_detail_action_ciku_full_downloading_button_id);
        fullDownloadProgress = (ProgressBar) parent.findViewById(R.id.dict_footer_cizu_detail_download_ciku_full_step_progressbar_id);
        fullDownloadButton = (Button) parent.findViewById(R.id.dict_footer_cizu_detail_action_ciku_full_download_button_id);
        fullUpdateButton = (Button) parent.findViewById(R.id.dict_footer_cizu_detail_action_ciku_full_update_button_id);

        // All four buttons share this view as listener; onClick works out the package type and
        // dialog title from which button was tapped.
        downloadButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        fullDownloadButton.setOnClickListener(this);
        fullUpdateButton.setOnClickListener(this);
    }

       /* -------------------------------------------------------内部方法-- ------------------*/
    // 移动网络下先弹出确认框再下载，WiFi下直接下载；正在下载时只给出提示
    private void confirmDownload(int messageId) {
    	// Mobile data is tested before WiFi, so that branch wins whenever both checks would pass.
    	// When neither passes, the only effect is the not-connected toast, and no task or space
    	// check runs.
    	if (NetworkUtils.isMobileNetwork(context)) {
            // A tap while this package is already downloading leaves that download running instead
            // of starting another one, and the toast only says a download is in progress.
            if (DictResourceManager.isTaskRunning(packageType)) {
                ToastFacade.makeToastFromRes(context,
                        R.string.dict_package_downloading, Toast.LENGTH_SHORT).show();
            } else {
                // dlg is final so that both anonymous listeners can dismiss this same dialog
                // instance.
                final CommonAlertDialog dlg = new CommonAlertDialog(context);
                dlg.setTitleRes(messageId);
                dlg.setCancelTextRes(R.string.no);
                dlg.setOkTextRes(R.string.yes);
                dlg.setCancelClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                    }
                });
                dlg.setOkClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The space check and the request read the packageType field when OK is
                        // tapped, not when the dialog was built, so they use the type of the
                        // latest click. With too little space no request is made, but the dialog
                        // is still dismissed below.
                        if (DisplayUtils.hasEnoughSpaceToDownload((Activity)context, packageType)) {
                            DownloadRequest request = new DownloadRequest();
                            request.setResource(packageType);
                            DictResourceManager.getInstance().startDownload(context, request,
                                    false);
                            ToastFacade.makeToastFromRes(context,
                                    R.string.dict_package_download_start,
                                    Toast.LENGTH_SHORT).show();
                        }
                        dlg.dismiss();
                    }
                });
                dlg.show();
            }
        } else if (NetworkUtils.isWifiNetwork(context)) {
            // The running-task check comes before the space check, so a package that is already
            // downloading gets only the toast, even when space is short.
            if (DictResourceManager.isTaskRunning(packageType)) {
                ToastFacade.makeToastFromRes(context, R.string.dict_package_downloading,
                        Toast.LENGTH_SHORT).show();
            } else if (DisplayUtils.hasEnoughSpaceToDownload((Activity)context, packageType)) {
                DownloadRequest request = new DownloadRequest();
                request.setResource(packageType);
                DictResourceManager.getInstance().startDownload(context, request, false);
                ToastFacade.makeToastFromRes(context,
                        R.string.dict_package_download_start,
                        Toast.LENGTH_SHORT).show();
            }
        }  else {
            ToastFacade.makeToastFromRes(context,
                    R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the group matching packageType is written, so packageType must already be set by a
     * click; equals on a null packageType throws. For example 42 shows "42%" and sets the bar to
     * 42, while -1 leaves the text empty and still passes -1 to setProgress. Any other package
     * type changes nothing.
     */
    private void updateProgress(int percent) {
        String pecentString = "";
        if (percent >= 0) {
            pecentString = percent + "%";
        }
        if (packageType.equals("kkunion_ciku")) {
	        downloadingText.setText(pecentString);
	        downloadProgress.setProgress(percent);
        } else if (packageType.equals("kkunion_ciku_full")) {
        	 fullDownloadingText.setText(pecentString);
 	         fullDownloadProgress.setProgress(percent);
        }
    }
    
    /**
     * The footer itself becomes visible for every value, including STATE_NONE and unknown ones, so
     * all hiding is done on the inner views.
     */
    private void applyState(int state) {
        setVisibility(View.VISIBLE);
        switch (state) {
            // Hides and empties both groups and the outer prompt layout. The progress bars keep
            // their own visibility but are covered by their hidden parents.
            case STATE_NONE:
            	promptOperateLayout.setVisibility(View.GONE);
            	promptText.setVisibility(View.GONE);
			    promptText.setText("");
			    downloadButton.setVisibility(View.GONE);
			    updateButton.setVisibility(View.GONE);
			    downloadingText.setVisibility(View.GONE);
			    fullOperateLayout.setVisibility(View.GONE);
            	fullPromptText.setVisibility(View.GONE);
			    fullPromptText.setText("");
			    fullDownloadButton.setVisibility(View.GONE);
			    fullUpdateButton.setVisibility(View.GONE);
			    fullDownloadingText.setVisibility(View.GONE);
			    promptLayout.setVisibility(View.GONE);
                break;
            // Hides only the three containers and leaves child views and texts as they were.
            // States 2 to 7 set every child of the group they show, so the stale children do not
            // leak through later.
            case STATE_HIDDEN_PROMPT:
            	promptOperateLayout.setVisibility(View.GONE);
                fullOperateLayout.setVisibility(View.GONE);
                promptLayout.setVisibility(View.GONE);
            	break;
            // Each CIKU state shows promptOperateLayout and hides fullOperateLayout, and each FULL
            // state does the reverse, so at most one group is visible inside promptLayout.
            case STATE_CIKU_DOWNLOAD:
            	promptOperateLayout.setVisibility(View.VISIBLE);
            	promptText.setVisibility(View.VISIBLE);
            	promptText.setText(R.string.dict_footer_cizu_operation_download_text);
            	downloadButton.setVisibility(View.VISIBLE);
            	updateButton.setVisibility(View.GONE);
            	downloadingText.setVisibility(View.GONE);
            	downloadProgress.setVisibility(View.GONE);
            	fullOperateLayout.setVisibility(View.GONE);
            	promptLayout.setVisibility(View.VISIBLE);
            	break;
            case STATE_CIKU_UPDATE:
            	promptOperateLayout.setVisibility(View.VISIBLE);
            	promptText.setVisibility(View.VISIBLE);
            	promptText.setText(R.string.dict_footer_cizu_operation_update_text);
            	downloadButton.setVisibility(View.GONE);
            	updateButton.setVisibility(View.VISIBLE);
            	downloadingText.setVisibility(View.GONE);
            	downloadProgress.setVisibility(View.GONE);
            	fullOperateLayout.setVisibility(View.GONE);
            	promptLayout.setVisibility(View.VISIBLE);
            	break;
            // Both buttons are hidden while downloading, so this group offers nothing to tap. The
            // percent text and progress bar shown here are the views updateProgress fills for
            // "kkunion_ciku".
            case STATE_CIKU_DOWNLOADING:
            	promptOperateLayout.setVisibility(View.VISIBLE);
            	promptText.setVisibility(View.VISIBLE);
            	promptText.setText(R.string.dict_footer_cizu_operation_text_downloading);
            	downloadButton.setVisibility(View.GONE);
            	updateButton.setVisibility(View.GONE);
            	downloadingText.setVisibility(View.VISIBLE);
            	downloadProgress.setVisibility(View.VISIBLE);
            	fullOperateLayout.setVisibility(View.GONE);
            	promptLayout.setVisibility(View.VISIBLE);
            	break;
            case STATE_FULL_DOWNLOAD:
            	fullOperateLayout.setVisibility(View.VISIBLE);
            	fullPromptText.setVisibility(View.VISIBLE);
            	fullPromptText.setText(R.string.dict_footer_cizu_full_operation_download_text);
            	fullDownloadButton.setVisibility(View.VISIBLE);
            	fullUpdateButton.setVisibility(View.GONE);
            	fullDownloadingText.setVisibility(View.GONE);
            	fullDownloadProgress.setVisibility(View.GONE);
            	promptOperateLayout.setVisibility(View.GONE);
            	promptLayout.setVisibility(View.VISIBLE);
            	break;
            case STATE_FULL_UPDATE:
            	fullOperateLayout.setVisibility(View.VISIBLE);
            	fullPromptText.setVisibility(View.VISIBLE);
            	fullPromptText.setText(R.string.dict_footer_cizu_full_operation_update_text);
            	fullDownloadButton.setVisibility(View.GONE);
            	fullUpdateButton.setVisibility(View.VISIBLE);
            	fullDownloadingText.setVisibility(View.GONE);
            	fullDownloadProgress.setVisibility(View.GONE);
            	promptOperateLayout.setVisibility(View.GONE);
            	promptLayout.setVisibility(View.VISIBLE);
            	break;
            // Mirror of the CIKU downloading state for the second group, whose percent text and
            // bar updateProgress fills when packageType is "kkunion_ciku_full".
            case STATE_FULL_DOWNLOADING:
            	fullOperateLayout.setVisibility(View.VISIBLE);
            	fullPromptText.setVisibility(View.VISIBLE);
            	fullPromptText.setText(R.string.dict_footer_cizu_full_operation_text_downloading);
            	fullDownloadButton.setVisibility(View.GONE);
            	fullUpdateButton.setVisibility(View.GONE);
            	fullDownloadingText.setVisibility(View.VISIBLE);
            	fullDownloadProgress.setVisibility(View.VISIBLE);
            	promptOperateLayout.setVisibility(View.GONE);
            	promptLayout.setVisibility(View.VISIBLE);
            	break;
            default:
                // An unexpected value is only logged; the footer was already made visible above,
                // and the inner views stay as they were.
                Logger2.logUnexpected(state);
                break;
        }
    }
    /* -------------------------------------------------------事件处理-- ------------------*/

    @Override
    public void onClick(View v) {
        // The update and download buttons of one group set the same package type and follow the
        // same download path. They differ only in the dialog title, which is shown only on mobile
        // data.
        if (v.equals(updateButton)) {
            packageType = "kkunion_ciku";
            confirmDownload(R.string.dict_mobiledata_upgrade_ciku_package);
        } else if (v.equals(fullUpdateButton)) {
        	packageType = "kkunion_ciku_full";
        	confirmDownload(R.string.dict_mobiledata_upgrade_ciku_full_package);
        } else if (v.equals(downloadButton)) {
        	packageType = "kkunion_ciku";
        	confirmDownload(R.string.dict_mobiledata_download_ciku_package);
        } else if (v.equals(fullDownloadButton)) {
        	packageType = "kkunion_ciku_full";
        	confirmDownload(R.string.dict_mobiledata_download_ciku_full_package);
        }
    }

}
