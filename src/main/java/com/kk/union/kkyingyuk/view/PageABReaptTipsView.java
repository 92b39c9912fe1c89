/*
 * A bottom tip bar for A-B repeat playback that slides in and out and reports taps on its cancel
 * button. The animation listener drives visibility: the view becomes VISIBLE when the show
 * animation starts and GONE when the hide animation ends. isShown records which of the two last
 * finished. showTips sets the text and the callback, and hideTips only acts once a show has
 * completed.
 */
package com.kk.union.kkyingyuk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kk.union.R;

/**
 * 播放时，在屏幕底部显示ab点重读提示的View。
 */

public class PageABReaptTipsView extends FrameLayout implements View.OnClickListener,
        Animation.AnimationListener {
    private View contentView;
    private View cancelButton;
    private TextView tipsText;

    private Animation showAnimation;
    private Animation hideAnimation;
    /**
     * Becomes true only when the show animation ends, so during the slide-in a second showTips
     * restarts the animation.
     */
    private boolean isShown;

    public PageABReaptTipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public PageABReaptTipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageABReaptTipsView(Context context) {
        this(context, null);
    }

    private void initView(Context context) {
        // Starts hidden; onAnimationStart makes it visible once the show animation begins.
        setVisibility(GONE);

        // With a non-null root the layout is attached to this view and the root itself is
        // returned, so contentView is this view.
        contentView = View.inflate(getContext(), R.layout.yyk_view_page_ab_reapt, this);
        cancelButton = contentView.findViewById(R.id.btn_cancel);
        tipsText = (TextView) contentView.findViewById(R.id.tv_ab_repeat_tips);

        showAnimation = AnimationUtils.loadAnimation(context, R.anim.yyk_vedio_bottom_panel_in);
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.yyk_vedio_bottom_panel_out);

        showAnimation.setAnimationListener(this);
        hideAnimation.setAnimationListener(this);

        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Any animation other than hideAnimation counts as a finished show.
        if (animation == hideAnimation) {
            setVisibility(GONE);
            isShown = false;
        } else {
            isShown = true;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == showAnimation) {
            setVisibility(VISIBLE);
        }
    }

    public void setTips(String tips) {
        tipsText.setText(tips);
    }

    public void showTips(String tips, ClickCallback callback) {
        clickListener = callback;
        // Already on screen: only the text changes, with no new animation.
        if (isShown) {
            setTips(tips);
        } else {
            tipsText.setText(tips);
            // Drops any animation still attached, such as an unfinished hide, before the slide-in
            // starts.
            clearAnimation();
            startAnimation(showAnimation);
        }
    }

    public void hideTips() {
        // Ignored until a show animation has ended.
        if (isShown) {
            clearAnimation();
            startAnimation(hideAnimation);
        }
    }

    public boolean isTipsShowing() {
        return isShown;
    }

    private ClickCallback clickListener;

    @Override
    public void onClick(View v) {
        if (v.equals(cancelButton)) {
            hideTips();
            // Uses the callback stored by the most recent showTips call.
            clickListener.onCancel();
        }
    }

    public interface ClickCallback {
        void onCancel();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so it does not reach the views beneath the bar.
        return true;
    }
}
