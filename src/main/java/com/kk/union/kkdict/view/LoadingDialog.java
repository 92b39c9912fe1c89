/*
 * Wraps a title-less Dialog that uses the loading_dialog layout. The setters only store the title,
 * message and cancelable flag; show applies them to the layout's two text views each time it runs,
 * so changes made while the dialog is visible take effect on the next show. Only a cancel of the
 * dialog, not dismiss, reaches the optional CancelCallback.
 */
package com.kk.union.kkdict.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.kk.union.R;

public class LoadingDialog implements DialogInterface.OnCancelListener{
    private Context context;
    private Dialog dialog;
    private TextView titleView;
    private TextView messageView;
    private String title;
    private String message;
    /**
     * Defaults to false, so unless setCancelable(true) is called, a back press does not cancel and
     * onCancelled never fires.
     */
    private boolean cancelable;
    CancelCallback cancelListener;
    public LoadingDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.loading_dialog);
        // Registering this object makes onCancel the single route from a dialog cancel to
        // cancelListener.
        dialog.setOnCancelListener(this);
    }
    
    public void setTitleRes(int resid) {
        title = context.getResources().getString(resid);
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setMessageRes(int resid) {
        message = context.getResources().getString(resid);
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
        titleView.setText(title);
        messageView.setText(message);
        dialog.setCancelable(cancelable);
        // The title view is hidden when the title is null or empty, while the message view stays
        // as the layout defines it.
        if(TextUtils.isEmpty(titleView.getText().toString())) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
        dialog.show();
    }
    
    public void dismiss() {
        dialog.dismiss();
    }
    
    public void setCancelListener(CancelCallback callback) {
        cancelListener = callback;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancelled();
        }
    }

    public boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }
    
    public interface CancelCallback {
        void onCancelled();
    }
}
