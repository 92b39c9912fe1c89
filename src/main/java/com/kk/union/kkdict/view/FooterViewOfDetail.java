/*
 * Footer for a dictionary entry detail page that shows one of several prompts under a line view:
 * download, upgrade, downloading, or empty content. Its buttons start package downloads. The host
 * calls configure to set texts and dialog message ids, and setNeedDownloadFunctionPackageType to
 * name the package. It then calls setState and setDownloadProgress as the download goes on. A
 * button tap goes through onClick to startDownload, which checks the message id, the network, any
 * running task and free space before asking DictResourceManager to download; a click event is then
 * reported per package type.
 */
package com.kk.union.kkdict.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.download.DictResourceManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ToastFacade;
import com.kk.union.view.CommonAlertDialog;

/**
 * 汉语字词典子条目详细内容页面使用到的Footer控件，包含下载资源提示、更新资源提示、正在下载、内容显示为空等状态
 */
public class FooterViewOfDetail extends LinearLayout implements View.OnClickListener {
    /**
     * Must be an Activity, because initViews casts it to reach the layout inflater.
     */
    private Context context;

    // 底部控件的布局样式
    private LinearLayout lineLayout;
    /**
     * One container per prompt. setState shows at most one of them, together with lineLayout.
     */
    private LinearLayout downloadPromptLayout;
    private LinearLayout upgradePromptLayout;
    private RelativeLayout downloadingPromptLayout;
    private LinearLayout nullContentLayout;

    private TextView downloadText;
    private TextView upgradeText;
    private TextView downloadingText;
    private TextView nullContentText;
    private TextView downloadingPercentText;
    private Button downloadButton;
    private Button upgradeButton;
    private ProgressBar downloadProgressBar;

    /**
     * Set only through setNeedDownloadFunctionPackageType. onClick passes it to startDownload and
     * compares it with the reported types, so it must be set before the first tap.
     */
    private String packageType;

    //提示语id，用于下载更新资源时使用
    private int downloadMessageRes;
    /**
     * A value of 0 makes startDownload return without doing anything, which turns off that
     * button's action. Both fields hold 0 until configure is called.
     */
    private int upgradeMessageRes;
    
    //界面状态：隐藏；下载资源提示；更新资源提示；内容为空；正在下载
    final static public int STATE_HIDDEN = 1;
    /**
     * Callers pass these to setState. The NO_BUTTON variants show the prompt text without its
     * button, and STATE_DOWNLOADING_ONLY shows the downloading text without the percent text or
     * bar.
     */
    final static public int STATE_DOWNLOAD = 2;
    final static public int STATE_DOWNLOAD_NO_BUTTON = 3;
    final static public int STATE_UPGRADE = 4;
    final static public int STATE_UPGRADE_NO_BUTTON = 5;
    
    final static public int STATE_NULL_CONTENT = 6;
    final static public int STATE_DOWNLOADING = 7;

    final static public int STATE_DOWNLOADING_ONLY = 8;


    public FooterViewOfDetail(Context context) {
        super(context);
        this.context = context;
        initViews();
        // STATE_HIDDEN hides the line and every prompt container, but setState never hides the
        // footer view itself.
        setState(STATE_HIDDEN);
    }

    public FooterViewOfDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        setState(STATE_HIDDEN);
    }

    /**
     * 配置初始页面
     * 
     * @param downloadMsgId
     *            下载资源时使用的提示语资源id，为0时不执行下载
     * @param upgradeMsgId
     *            更新资源时使用的提示语资源id，为0时不执行更新
     * @param downloadingPromptResId
     *            正在下载提示语控件TextView中显示的文字的资源id
     * @param downloadPromptResId
     *            下载提示语控件TextView中显示的文字的资源id
     * @param upgradePromptResId
     *            更新提示语控件TextView中显示的文字的资源id
     * @param nullContentPromptResId
     *            内容为空提示语控件TextView中显示的文字的资源id
     */
    public void configure(int downloadMsgId, int upgradeMsgId, int downloadingPromptResId,
            int downloadPromptResId, int upgradePromptResId, int nullContentPromptResId) {
        // Message ids are stored even when 0, since 0 is the signal to skip the action; a text id
        // of 0 keeps the layout's current text. For example configure(msgA, 0, 0, textB, 0, 0)
        // keeps download working, turns off upgrade, and changes only the download prompt text.
        downloadMessageRes = downloadMsgId;
        upgradeMessageRes = upgradeMsgId;
        if(downloadingPromptResId != 0)
            downloadingText.setText(downloadingPromptResId);
        if(downloadPromptResId != 0)
            downloadText.setText(downloadPromptResId);
        if(upgradePromptResId != 0)
            upgradeText.setText(upgradePromptResId);
        if(nullContentPromptResId != 0)
            nullContentText.setText(nullContentPromptResId);
    }

    /**
     * 设置需要下载的功能资源包类型
     * 
     * @param type
     *            资源包类型
     */
    public void setNeedDownloadFunctionPackageType(String type) {
        packageType = type;
    }

    /**
     * 设置底部控件的状态
     * 
     * @param state
     *            需要设置的状态值
     */
    public void setState(int state) {
        // Each known case sets all five containers, so the result does not depend on the previous
        // state. The buttons, percent text and bar are only set in the states that show their
        // container. An unknown value is logged and changes nothing.
        switch (state) {
            case STATE_HIDDEN: {
                lineLayout.setVisibility(View.GONE);
                downloadPromptLayout.setVisibility(View.GONE);
                upgradePromptLayout.setVisibility(View.GONE);
                downloadingPromptLayout.setVisibility(View.GONE);
                nullContentLayout.setVisibility(View.GONE);
            } break;
            case STATE_DOWNLOAD: {
                lineLayout.setVisibility(View.VISIBLE);
                downloadPromptLayout.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
                upgradePromptLayout.setVisibility(View.GONE);
                downloadingPromptLayout.setVisibility(View.GONE);
                nullContentLayout.setVisibility(View.GONE);
            } break;
            case STATE_DOWNLOAD_NO_BUTTON:{
                lineLayout.setVisibility(View.VISIBLE);
                downloadPromptLayout.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.GONE);
                upgradePromptLayout.setVisibility(View.GONE);
                downloadingPromptLayout.setVisibility(View.GONE);
                nullContentLayout.setVisibility(View.GONE);
            } break;
            case STATE_UPGRADE: {
                lineLayout.setVisibility(View.VISIBLE);
                downloadPromptLayout.setVisibility(View.GONE);
                upgradePromptLayout.setVisibility(View.VISIBLE);
                upgradeButton.setVisibility(View.VISIBLE);
                downloadingPromptLayout.setVisibility(View.GONE);
                nullContentLayout.setVisibility(View.GONE);
            } break;
            case STATE_UPGRADE_NO_BUTTON:{
                lineLayout.setVisibility(View.VISIBLE);
                downloadPromptLayout.setVisibility(View.GONE);
                upgradePromptLayout.setVisibility(View.VISIBLE);
                upgradeButton.setVisibility(View.GONE);
                downloadingPromptLayout.setVisibility(View.GONE);
                nullContentLayout.setVisibility(View.GONE);
            } break;
            case STATE_NULL_CONTENT:{
                lineLayout.setVisibility(View.VISIBLE);
                downloadPromptLayout.setVisibility(View.GONE);
                upgradePromptLayout.setVisibility(View.GONE);
                downloadingPromptLayout.setVisibility(View.GONE);
                nullContentLayout.setVisibility(View.VISIBLE);
            } break;
            case STATE_DOWNLOADING:{
                lineLayout.setVisibility(View.VISIBLE);
                downloadPromptLayout.setVisibility(View.GONE);
                upgradePromptLayout.setVisibility(View.GONE);
                downloadingPromptLayout.setVisibility(View.VISIBLE);
                // The percent text and bar shown here are the views setDownloadProgress fills;
                // STATE_DOWNLOADING_ONLY hides them.
                downloadingPercentText.setVisibility(View.VISIBLE);
                downloadProgressBar.setVisibility(View.VISIBLE);
                nullContentLayout.setVisibility(View.GONE);
            } break;
            case STATE_DOWNLOADING_ONLY:{
                lineLayout.setVisibility(View.VISIBLE);
                downloadPromptLayout.setVisibility(View.GONE);
                upgradePromptLayout.setVisibility(View.GONE);
                downloadingPromptLayout.setVisibility(View.VISIBLE);
                downloadingPercentText.setVisibility(View.GONE);
                downloadProgressBar.setVisibility(View.GONE);
                nullContentLayout.setVisibility(View.GONE);
            } break;
            default:
                Logger2.logUnexpected(state);
                break;
        }
    }

    /**
     * 设置当前文件的下载进度
     * 
     * @param percent
     *            需要显示的下载进度值 [若小于0，则不显示百分比文字]
     */
    public void setDownloadProgress(int percent) {
        // The views are updated whether or not a downloading state is shown. For example 37 gives
        // "37%" and a bar at 37, while -1 gives empty text and still passes -1 to setProgress.
        String pecentString = "";
        if (percent >= 0) {
            pecentString = percent + "%";
        }
        downloadingPercentText.setText(pecentString);
        downloadProgressBar.setProgress(percent);
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Inflating with this view as root attaches the layout and returns this view, so the cast
        // and the findViewById calls work on the footer itself.
        LinearLayout parent = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(
                R.layout.dict_view_footer_detail, this);
        lineLayout = (LinearLayout) parent.findViewById(R.id.dict_footer_detail_line_id);
        downloadPromptLayout = (LinearLayout) parent.findViewById(R.id.dict_linear_download_prompt);
        downloadText = (TextView) parent.findViewById(R.id.dict_text_download);
        downloadButton = (Button) parent.findViewById(R.id.dict_button_download);
        // Only the download and upgrade buttons get a listener, and onClick compares against
        // exactly these two.
        downloadButton.setOnClickListener(this);
        upgradePromptLayout = (LinearLayout) parent.findViewById(R.id.dict_linear_upgrade_prompt);
        upgradeText = (TextView) parent.findViewById(R.id.dict_text_upgrade);
        upgradeButton = (Button) parent.findViewById(R.id.dict_button_upgrade);
        upgradeButton.setOnClickListener(this);
        downloadingPromptLayout = (RelativeLayout) parent.findViewById(R.id.dict_linear_downloading_prompt);
        downloadingText = (TextView) parent.findViewById(R.id.dict_text_downloading);
        downloadingPercentText = (TextView) parent.findViewById(R.id.dict_footer_detail_action_downloading_button_id);
        downloadProgressBar = (ProgressBar)parent.findViewById(R.id.dict_footer_detail_download_step_progressbar_id);
        nullContentLayout = (LinearLayout) parent.findViewById(R.id.dict_linear_nullcontent_prompt);
        nullContentText = (TextView) parent.findViewById(R.id.dict_text_nullcontent);
    }

    /**
     * 根据给定的包类型，验证是否可以下载并执行下载操作
     */
    private void startDownload(final int downloadMessageId, final String packageType) {
        // A message id of 0 makes the method do nothing, without any toast. The packageType
        // parameter shadows the field and is final, so the OK listener keeps the type given at
        // this tap even if the field changes later.
        if (downloadMessageId != 0) {
            // Mobile data is tested before WiFi. When neither test passes, only the not-connected
            // toast is shown.
            if (NetworkUtils.isMobileNetwork(context)) {
                // A tap while this package is downloading leaves it running rather than starting a
                // second download.
                if (DictResourceManager.isTaskRunning(packageType)) {
                    ToastFacade.makeToastFromRes(context,
                            R.string.dict_package_downloading, Toast.LENGTH_SHORT).show();
                } else {
                    final CommonAlertDialog dlg = new CommonAlertDialog(context);
                    dlg.setTitleRes(downloadMessageId);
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
                            // Space is checked only when OK is tapped. With too little space
                            // nothing is requested, but the dialog still closes.
                            if (DisplayUtils.hasEnoughSpaceToDownload(context, packageType)) {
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
                // The running-task check comes before the space check, so a package that is
                // already downloading gets only the toast.
                if (DictResourceManager.isTaskRunning(packageType)) {
                    ToastFacade.makeToastFromRes(context, R.string.dict_package_downloading,
                            Toast.LENGTH_SHORT).show();
                } else if (DisplayUtils.hasEnoughSpaceToDownload(context, packageType)) {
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
    }

    @Override
    public void onClick(View v) {
        // startDownload runs before the click is counted, so a click is counted even when the
        // download is already running, refused or never starts. packageType must be set through
        // setNeedDownloadFunctionPackageType before any click, since the equals calls below throw
        // on null. Types other than the three listed are not counted.
        if (v.equals(upgradeButton)) {
            startDownload(upgradeMessageRes, packageType);
            //按资源包类型统计更新按钮的单击次数
            if (packageType.equals("kkunion_ciku")) {
                ErrorReporter.report(context, "dict_detail_zuci_upgrade_click");
            } else if (packageType.equals("kkunion_xiangjie")) {
                ErrorReporter.report(context, "dict_detail_xiangjie_upgrade_click");

            } else if (packageType.equals("kkunion_guhanyu")) {
                ErrorReporter.report(context, "dict_detail_guhanyu_upgrade_click");
            }
        } else if (v.equals(downloadButton)) {
            startDownload(downloadMessageRes, packageType);
            //按资源包类型统计下载按钮的单击次数
            if (packageType.equals("kkunion_ciku")) {
                ErrorReporter.report(context, "dict_detail_zuci_download_click");
            } else if (packageType.equals("kkunion_xiangjie")) {
                ErrorReporter.report(context, "dict_detail_xiangjie_download_click");
                

            } else if (packageType.equals("kkunion_guhanyu")) {
                ErrorReporter.report(context, "dict_detail_guhanyu_download_click");
            }
        }
    }

}
