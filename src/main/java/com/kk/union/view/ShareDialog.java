/*
 * Displays a bottom-anchored, full-width share sheet and reports the tapped target to a
 * ShareListener. The constructor configures the window once, finds the five target layouts and the
 * cancel button, and routes all six taps to onClick. onClick maps the view to a ShareType,
 * notifies the listener, and dismisses. Unlike PictureShareDialog, cancelling is not reported to
 * the listener. Show and dismiss check isShowing, so calling either twice does nothing the second
 * time.
 */
package com.kk.union.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.util.ShareManager.ShareType;

public class ShareDialog implements View.OnClickListener {
    private Context context;
    private ShareListener listener;
    private Dialog dialog;

    private RelativeLayout weixinCircleLayout;
    private RelativeLayout weixinLayout;
    private RelativeLayout sinaWeiboLayout;
    private RelativeLayout qzoneLayout;
    private RelativeLayout qqLayout;
    private TextView cancelButton;

    public ShareDialog(Context context) {
        this.context = context;
        dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.share_dialog);
        Window window = dialog.getWindow();

        // Applied only when a window exists; zero decor padding with bottom gravity and
        // MATCH_PARENT width lets the sheet sit flush against the screen's bottom edge.
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.BOTTOM;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }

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

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // WEIXIN_CIRCLE is the starting value, so an unmatched view is shared as that type.
            // Cancel returns early so no share is reported, and with no listener every tap just
            // dismisses.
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
                dismiss();
                return;
            }
            listener.onShare(type);
        }
        dismiss();
    }

    /**
     * Called once per target tap, before the sheet is dismissed.
     */
    public interface ShareListener {
        void onShare(ShareType type);
    }

}
