/*
 * Presents a bottom chooser for taking a photo or picking one from the album, built on ImagePicker
 * so the chosen action and its activity result go through the superclass. The constructor inflates
 * the layout and wires all three options to onClick. createTempUri positions the window and shows
 * it, and each option dismisses the sheet after starting its action.
 */
package com.kk.union.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.media.ImagePicker;

public class PhotoSelectDialog extends ImagePicker implements View.OnClickListener {
    private Context context;
    private Dialog dialog;

    private TextView photographButton;
    private TextView albumButton;
    private TextView cancelButton;

    public PhotoSelectDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_photo);
        dialog.setCancelable(true);
        this.context = context;

        photographButton = (TextView) dialog.findViewById(R.id.photograph);
        albumButton = (TextView) dialog.findViewById(R.id.from_album);
        cancelButton = (TextView) dialog.findViewById(R.id.cancel);

        photographButton.setOnClickListener(this);
        albumButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    private void configureWindow() {
        Window window = dialog.getWindow();
        // Bottom gravity, zero decor padding and full width make the sheet span the screen's
        // bottom edge; this is reapplied before every show.
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    public void createTempUri() {
        // Does nothing while the dialog is already visible, so repeated calls neither stack nor
        // reconfigure it.
        if (dialog != null && !dialog.isShowing()) {
            configureWindow();
            dialog.show();
        }
    }

    @Override
    protected Activity getActivity() {
        // The constructor's context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        return (Activity) context;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(photographButton)) {
            startCamera();
            dismiss();
        } else if (v.equals(albumButton)) {
            startGallery();
            dismiss();
        } else if (v.equals(cancelButton)) {
            dismiss();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
