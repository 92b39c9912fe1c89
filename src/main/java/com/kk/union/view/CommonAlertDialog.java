/*
 * Wraps an Android Dialog as a yes/no confirmation box whose text, buttons and listeners are
 * stored by setters and only applied to the views when show() runs. The constructor builds the
 * untitled, full-width dialog once. show() binds the stored values, fills empty button labels from
 * string resources, and registers this object as the click and cancel handler. Button taps route
 * through onClick. Back-press or outside-touch cancellation routes through onCancel to the
 * optional cancel listener.
 */
package com.kk.union.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.union.R;

public class CommonAlertDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    private Context context;
    private Dialog dialog;

    private View.OnClickListener cancelClickListener;
    private View.OnClickListener okClickListener;

    private DialogInterface.OnCancelListener cancelListener;

    private String title;
    private String cancelText;
    private String okText;

    private boolean showCancelButton = true;
    private boolean showOkButton = true;

    private TextView contentView;
    private ImageView splitLine;
    private Button cancelButton;
    private Button okButton;

    public CommonAlertDialog(Context context) {
        // The dialog style plus the MATCH_PARENT width below make the box span the screen width
        // while its height follows its content; attributes change only when getWindow() returns a
        // window.
        dialog = new Dialog(context, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.union_alert_dialog);
        this.context = context;
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    public void setCancelable(boolean cancelable) {
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public void setOutsideTouchCancelable(boolean cancelable) {
        dialog.setCanceledOnTouchOutside(cancelable);
    }

    public void setTitleRes(int titleId) {
        // Resource setters resolve the string at once with the constructor's context, so whichever
        // title setter ran last wins.
        this.title = context.getResources().getString(titleId);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCancelTextRes(int cancelTextId) {
        this.cancelText = context.getResources().getString(cancelTextId);
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setOkTextRes(int okTextId) {
        this.okText = context.getResources().getString(okTextId);
    }

    public void setOkText(String okText) {
        this.okText = okText;
    }

    public void setCancelButtonVisible(boolean visible) {
        this.showCancelButton = visible;
    }

    public void setOkButtonVisible(boolean visible) {
        this.showOkButton = visible;
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        this.cancelClickListener = listener;
    }

    public void setOkClickListener(View.OnClickListener listener) {
        this.okClickListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void show() {
        // Views are looked up and filled on every show(), so setters called between two show()
        // calls take effect the next time it is shown.
        contentView = (TextView) dialog.findViewById(R.id.text_content);
        splitLine = (ImageView) dialog.findViewById(R.id.image_split_line);
        cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        okButton = (Button) dialog.findViewById(R.id.button_ok);
        contentView.setText(title);

        splitLine.setVisibility(View.VISIBLE);
        // Null or empty labels fall back to the no/yes resources, and the fallback is written back
        // into the fields, so it persists for later show() calls.
        if (TextUtils.isEmpty(cancelText)) {
            cancelText = context.getString(R.string.no);
        }
        if (TextUtils.isEmpty(okText)) {
            okText = context.getString(R.string.yes);
        }
        // Hiding either button also hides the split line, so the divider is visible only when both
        // buttons are shown.
        if (showCancelButton) {
            cancelButton.setText(cancelText);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            splitLine.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
        if (showOkButton) {
            okButton.setText(okText);
            okButton.setVisibility(View.VISIBLE);
        } else {
            splitLine.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        dialog.setOnCancelListener(this);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached only through Dialog cancellation such as back press or outside touch, never
        // through the buttons, because dismiss() does not fire the cancel callback.
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onClick(View view) {
        // A cancel-click listener replaces the default dismissal, so the dialog stays open unless
        // that listener closes it. The OK button always dismisses after its optional listener
        // runs.
        if (view.equals(cancelButton)) {
            if (cancelClickListener != null) {
                cancelClickListener.onClick(view);
            } else {
                dismiss();
            }
        } else if (view.equals(okButton)) {
            if (okClickListener != null) {
                okClickListener.onClick(view);
            }
            dismiss();
        }
    }

}
