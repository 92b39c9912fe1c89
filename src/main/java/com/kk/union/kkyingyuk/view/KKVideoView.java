/*
 * Measures to whatever size the parent's measure specs offer instead of the video's own size, so
 * playback fills the space it is given.
 */
package com.kk.union.kkyingyuk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 *
 * 该视频控件播放时不要按照视频尺寸缩放, 而是直接铺满整个屏幕
 *
 */


public class KKVideoView extends VideoView {

    private boolean isPrepared = false;

    public KKVideoView(Context context) {
        super(context);
    }

    public KKVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KKVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with a suggested size of 0 returns the spec size for EXACTLY and AT_MOST,
        // but 0 for UNSPECIFIED, so an unconstrained parent gives a zero-sized view.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);        //此时的宽高是与父容器一致的
    }
}
