/*
 * RecyclerView that reports taps on empty space. When a listener is set, touch events pass through
 * a GestureDetector first. A single tap that lands on no child calls onEmptyAreaClick and is
 * consumed; every other event falls back to normal RecyclerView handling, so scrolling and item
 * touches keep working.
 */
package com.kk.union.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 实现RecyclerView的点击事件的处理<br/>
 */
public class ClickerRecyclerView extends RecyclerView {

    private GestureDetector gestureDetector;

    private OnRecyclerClickListener recyclerClickListener;

    public ClickerRecyclerView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new TapGestureListener());
    }

    public ClickerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new TapGestureListener());
    }

    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            boolean rt = false;
            float fx = event.getX();
            float fy = event.getY();
            View v = findChildViewUnder(fx, fy);
            // 判断点击在空白区域
            if (v == null) {
                // The listener is non-null here, because the detector receives events only from
                // onTouchEvent, after its null check.
                recyclerClickListener.onEmptyAreaClick();
                rt = true;
            }
            return rt;
        }
    }

    /**
     * 设置点击事件的回调
     *
     * @param recyclerClickListener OnRecyclerClickListener
     */
    public void setOnRecyclerClickListener(OnRecyclerClickListener recyclerClickListener) {
        this.recyclerClickListener = recyclerClickListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean rt = false;
        if (recyclerClickListener == null) {
            rt = super.onTouchEvent(event);
        } else if (gestureDetector.onTouchEvent(event)) {
            // A consumed empty-area tap ends here, so that up event never reaches RecyclerView's
            // own handling.
            rt = true;
        } else {
            rt = super.onTouchEvent(event);
        }
        return rt;
    }

    public static interface OnRecyclerClickListener {
        /**
         * 空白区域点击事件
         */
        void onEmptyAreaClick();
    }
}
