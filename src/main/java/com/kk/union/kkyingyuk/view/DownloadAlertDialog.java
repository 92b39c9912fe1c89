/*
 * Wraps a title-less Dialog holding two buttons, a title text and a prompt text from a layout
 * resource. Callers set listeners and optional string resource ids first; show() reads them, sizes
 * both buttons to a share of the screen, applies the texts and routes clicks to this object, which
 * forwards each click to the matching listener. Cancellation is forwarded the same way, and clicks
 * alone do not close the dialog.
 */
package com.kk.union.kkyingyuk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.UiUtil;

/**
 * @描述 alert Dialog
 */
public class DownloadAlertDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Must be an Activity, since show() casts it to read the screen size.
     */
    private final Context context;
    private final Dialog dialog;
    private Button outLineButton;
    private Button onLineButton;

    private View.OnClickListener onLineClickListener;
    private View.OnClickListener outLineClickListener;
    private DialogInterface.OnCancelListener cancelListener;
    private int titleResId;
    private int promptResId;
    private int outLineTextResId;

    public DownloadAlertDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yyk_dialog_alert_download_boy);
    }

    public void setOnLineClickListener(View.OnClickListener onLineClickListener) {
        this.onLineClickListener = onLineClickListener;
    }

    public void setOutLineClickListener(View.OnClickListener outLineClickListener) {
        this.outLineClickListener = outLineClickListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setPromptResId(int promptResId) {
        this.promptResId = promptResId;
    }

    public void setOutLineTextResId(int outLineTextResId) {
        this.outLineTextResId = outLineTextResId;
    }

    public void show() {
        outLineButton = (Button) dialog.findViewById(R.id.button_out_line);
        onLineButton = (Button) dialog.findViewById(R.id.button_on_line);
        TextView title = (TextView) dialog.findViewById(R.id.text_content);
        TextView prompt = (TextView) dialog.findViewById(R.id.text_content_prompt);

        // Buttons take 560/720 of screen width and 88/1280 of screen height; on a 1080x1920 screen
        // that is 840x132 px.
        int screenWidth = DisplayUtils.getScreenWidth((Activity) context) * 560 / 720;
        int screenHeight = DisplayUtils.getScreenHeight((Activity) context) * 88 / 1280;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        params.topMargin = UiUtil.dpToPx(context, 22);
        outLineButton.setLayoutParams(params);
        // A fresh params object is needed because the two buttons get different top margins.
        params = new LinearLayout.LayoutParams(screenWidth, screenHeight);
        params.topMargin = UiUtil.dpToPx(context, 16);
        onLineButton.setLayoutParams(params);
        onLineButton.setOnClickListener(this);
        outLineButton.setOnClickListener(this);
        // Ids of zero or below leave the layout's own text in place.
        if (outLineTextResId > 0) {
            outLineButton.setText(outLineTextResId);
        }
        if (titleResId > 0) {
            title.setText(titleResId);
        }
        if (promptResId > 0) {
            prompt.setText(promptResId);
        }
        dialog.setOnCancelListener(this);
        // A failure to show is swallowed, leaving the dialog hidden.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched against the two buttons looked up in show(); any other view is
        // ignored.
        if (v.equals(onLineButton)) {
            if (null != onLineClickListener) {
                onLineClickListener.onClick(v);
            }
        } else if (v.equals(this.outLineButton)) {
            if (null != outLineClickListener) {
                outLineClickListener.onClick(v);
            }
        }
    }
}
