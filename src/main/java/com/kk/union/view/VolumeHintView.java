/*
 * Shows a low-volume icon centred over the current activity when the music stream is below one
 * fifth of its maximum. The constructor attaches a hidden ImageView to the activity's content
 * layout and centres it after the first layout pass. showIfNeeded reacts to window focus, and
 * registerListener keeps the icon in step with volume changes until release. On volume changes the
 * hint appears only after setHintEnabled(true).
 */
package com.kk.union.view;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kk.union.R;
import com.kk.union.util.UiUtil;
import com.kk.union.kkdict.utils.VolumeController;

public class VolumeHintView {

    private Activity activity;

    protected VolumeController tracker;

    private ImageView imageView;

    private VolumeController.VolumeListener listener;

    private boolean hintEnabled;

    /**
     * Volume-to-maximum ratio below which the hint may appear.
     */
    private static final float RATIO_THRESHOLD = 0.2f;

    public VolumeHintView(Context context, VolumeController.VolumeListener listener) {
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            throw new IllegalArgumentException("the context is not instanceof Activity");
        }
        this.listener = listener;
        tracker = new VolumeController(activity);
        initImageView();
    }

    private void initImageView() {
        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.ic_volumn);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The icon is added to the first child of android.R.id.content, so the activity must have
        // set its content view before this object is created.
        final ViewGroup container = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        final ViewGroup actual = (ViewGroup) container.getChildAt(0);
        actual.addView(imageView, params);
        final ImageView image = imageView;
        image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself on the first layout makes centring run once, after the image has
                // been measured.
                image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                centerImage(image, actual);
            }
        });
        imageView.setVisibility(View.INVISIBLE);
    }

    public void showIfNeeded(boolean hasFocus) {
        if (isBelowThreshold()) {
            setImageVisible(hasFocus);
        }
    }

    private void setImageVisible(boolean hasFocus) {
        if (hasFocus) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void centerImage(ImageView image, ViewGroup parent) {
        int width = image.getMeasuredWidth();
        int height = image.getMeasuredHeight();

        // Used only for a LinearLayout parent, e.g. a 1080-wide screen and a 200-wide image give a
        // left margin of 440; parents other than the three listed keep the default position.
        int x = (UiUtil.getScreenWidth(activity) - width) / 2;
        int y = (UiUtil.getScreenHeight(activity) - height) / 2;
        if (parent instanceof LinearLayout) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
            params.leftMargin = x;
            params.topMargin = y;
            image.setLayoutParams(params);
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, Gravity.CENTER);
            image.setLayoutParams(params);
        } else if (parent instanceof FrameLayout) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) image.getLayoutParams();
            params.gravity = Gravity.CENTER;
            image.setLayoutParams(params);
        }
    }

    public void hide() {
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
    }

    private boolean isBelowThreshold() {
        int streamType = AudioManager.STREAM_MUSIC;
        // Casting the numerator avoids integer division: volume 2 of 15 gives 0.133, below 0.2,
        // while 3 of 15 gives exactly 0.2 and is not below.
        return ((float) tracker.getVolume(streamType)/tracker.getMaxVolume(streamType)) < RATIO_THRESHOLD;
    }

    public void setHintEnabled(boolean enabled) {
        this.hintEnabled = enabled;
    }

    /**
     * Starts listening for volume changes and shows or hides the hint accordingly.
     */
    public void registerListener() {
        // The caller's listener runs first and must not be null. Above the threshold the icon is
        // hidden with GONE; below it, it is shown only when the hint is enabled, otherwise its
        // visibility is kept.
        tracker.registerListener(new VolumeController.VolumeListener() {
            @Override
            public void onVolumeChanged(int progress) {
                listener.onVolumeChanged(progress);
                if (isBelowThreshold()) {
                    setImageVisible(hintEnabled);
                } else {
                    hide();
                }
            }
        });
    }

    /**
     * Stops listening for volume changes.
     */
    public void release() {
        // Only the volume listener is removed; the icon stays attached to the layout.
        tracker.unregisterListener();
    }

}
