/*
 * Wraps a plain Dialog built from gender_setting_popup and registers itself as the click handler
 * of its two gender views.
 */
package com.kk.union.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.kk.union.R;

/**
 * Bottom popup with the two genders; a pick is handed to the listener as 1 (male) or 2
 * (female), the values the profile stores, and closes the popup.
 */
public class GenderPickerDialog implements View.OnClickListener {

    public interface GenderPickedListener {
        void onGenderPicked(int gender);
    }

    private final Dialog dialog;
    private GenderPickedListener listener;

    public GenderPickerDialog(Context context) {
        dialog = new Dialog(context, R.style.dialog);
        // requestWindowFeature must be called before setContentView, or Dialog throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.gender_setting_popup);
        dialog.setCanceledOnTouchOutside(true);
        // The layout must contain both ids; otherwise findViewById returns null and these calls
        // fail.
        dialog.findViewById(R.id.gender_male_id).setOnClickListener(this);
        dialog.findViewById(R.id.gender_female_id).setOnClickListener(this);
    }

    public void setListener(GenderPickedListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Window placement is reapplied on each show: bottom edge, full width.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Only the two gender views use this handler, so any id other than the male one means
        // female.
        int gender = v.getId() == R.id.gender_male_id ? 1 : 2;
        // The popup closes before the listener is called, and it closes even when no listener is
        // set.
        dialog.dismiss();
        if (listener != null) {
            listener.onGenderPicked(gender);
        }
    }
}
