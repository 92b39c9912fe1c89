/*
 * Shows a plain untitled loading dialog with a title and a message. The setters only store values,
 * and show() copies them into the layout's two text views and applies cancelability before
 * displaying.
 */
package com.kk.union.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.kk.union.R;

public class LoadingDialog {
    private Context context;
    private Dialog dialog;

    private String title;
    private String message;
    /**
     * Defaults to false, so the dialog ignores back press unless setCancelable(true) is called
     * before show().
     */
    private boolean cancelable;

    private TextView titleView;
    private TextView messageView;

    public LoadingDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loading_dialog);
    }

    public void setTitleRes(int titleId) {
        this.title = context.getResources().getString(titleId);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessageRes(int messageId) {
        this.message = context.getResources().getString(messageId);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void show() {
        titleView = (TextView) dialog.findViewById(R.id.text_content);
        messageView = (TextView) dialog.findViewById(R.id.text_loading);
        // A null title or message shows as empty text.
        titleView.setText(title);
        messageView.setText(message);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

}
