/*
 * Offers share targets in a styled, untitled dialog and reports the user's pick to a
 * PictureShareListener. The constructor binds each target layout and the cancel button to onClick.
 * onClick maps the tapped view to a ShareType, calls onShare or onCancel, and then dismisses. Show
 * and dismiss check isShowing, so a second identical call does nothing.
 */
package com.kk.union.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.util.ShareManager.ShareType;

public class PictureShareDialog implements View.OnClickListener {
    private Context context;
    private PictureShareListener listener;
    private Dialog dialog;

    private RelativeLayout weixinCircleLayout;
    private RelativeLayout weixinLayout;
    private RelativeLayout sinaWeiboLayout;
    private RelativeLayout qzoneLayout;
    private RelativeLayout qqLayout;
    private TextView cancelButton;

    public PictureShareDialog(Context context) {
        this.context = context;
        dialog = new Dialog(this.context, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.picture_share_dialog);
        dialog.getWindow();

        weixinCircleLayout = (RelativeLayout) dialog.findViewById(R.id.relative_weixin_circle);
        weixinLayout = (RelativeLayout) dialog.findViewById(R.id.relative_weixin);
        sinaWeiboLayout = (RelativeLayout) dialog.findViewById(R.id.relative_sina_weibo);
        qzoneLayout = (RelativeLayout) dialog.findViewById(R.id.relative_qzone);
        qqLayout = (RelativeLayout) dialog.findViewById(R.id.relative_qq);
        cancelButton = (TextView) dialog.findViewById(R.id.share_cancel_btn);

        weixinCircleLayout.setOnClickListener(this);
        weixinLayout.setOnClickListener(this);
        sinaWeiboLayout.setOnClickListener(this);
        qzoneLayout.setOnClickListener(this);
        qqLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setListener(PictureShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Without a listener a tap only dismisses. The type starts as WEIXIN_CIRCLE, so a view not
        // matched below is reported as that type.
        if (listener != null) {
            ShareType type = ShareType.WEIXIN_CIRCLE;
            if (view.equals(weixinCircleLayout)) {
                type = ShareType.WEIXIN_CIRCLE;
            } else if (view.equals(weixinLayout)) {
                type = ShareType.WEIXIN;
            } else if (view.equals(sinaWeiboLayout)) {
                type = ShareType.SINA;
            } else if (view.equals(qzoneLayout)) {
                type = ShareType.QZONE;
            } else if (view.equals(qqLayout)) {
                type = ShareType.QQ;
            } else if (view.equals(cancelButton)) {
                // Cancel notifies onCancel and returns early so onShare is never called for it;
                // this dismiss is needed because the return skips the final one.
                listener.onCancel();
                dismiss();
                return;
            }
            listener.onShare(type);
        }
        dismiss();
    }

    /**
     * While a listener is set, each tap gives one callback: onShare with the chosen target, or
     * onCancel for the cancel button.
     */
    public interface PictureShareListener {
        void onShare(ShareType type);

        void onCancel();
    }

}
