package com.kk.union.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kk.union.R;

/**
 * The start screen of later launches: the app's name, "updating" while the bundled databases are
 * put in place, the failure and its reason when that fails. When the update ends well it opens
 * the main screen and closes the start screen.
 */
public class SplashView extends FrameLayout {

    /** How long the start screen stays after the update, in ms. */
    private static final long ENTER_DELAY = 1000;

    private final View updatingView;
    private final TextView failedPromptText;
    private final TextView failedReasonText;

    public SplashView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.splash, this, true);
        updatingView = findViewById(R.id.linear_updating);
        failedPromptText = (TextView) findViewById(R.id.text_update_failed_prompt);
        failedReasonText = (TextView) findViewById(R.id.text_update_failed_reason);
    }

    public void setIsUpdating(boolean updating) {
        updatingView.setVisibility(updating ? View.VISIBLE : View.GONE);
    }

    public void setFailedPrompt(int resId) {
        failedPromptText.setText(resId);
        failedPromptText.setVisibility(View.VISIBLE);
    }

    public void setFailedReason(int resId) {
        failedReasonText.setText(resId);
        failedReasonText.setVisibility(View.VISIBLE);
    }

    public void setUpdateComplete(boolean failed) {
        if (!failed) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterMain(getContext());
                }
            }, ENTER_DELAY);
        }
    }

    /**
     * Opens the main screen and closes the activity this view stands in.
     */
    static void enterMain(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.kk.union.activity.MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
