/*
 * Sends every touch event first to a GestureDetector and then through normal ScrollView dispatch,
 * so vertical drags still scroll. The detector reports a single tap-up as onTap, and a fling that
 * travels more than 50 dp sideways, and further sideways than vertically, as onSwipeRight or
 * onSwipeLeft. These calls go to the listener given to setOnGestureListener. With no listener set,
 * gestures are detected but nothing is called.
 */
package com.kk.union.kkyuwen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that also reports horizontal swipes and single taps to a SwipeListener; vertical
 * drags scroll as usual.
 */
public class SlideScrollView extends ScrollView {

    public interface SwipeListener {
        void onSwipeRight();

        void onSwipeLeft();

        void onTap();
    }

    private SwipeListener swipeListener;
    private final GestureDetector gestureDetector;

    public SlideScrollView(Context context) {
        this(context, null);
    }

    public SlideScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 50 dp converted to pixels. At density 2 this is 100, so a fling has to move more than
        // 100 px horizontally to count as a swipe.
        final int minDistance = (int) (50 * getResources().getDisplayMetrics().density);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (swipeListener != null) {
                    swipeListener.onTap();
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector can hand over a null first event, and then there is no start point
                // to measure from.
                if (swipeListener == null || e1 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Example at density 2: dx = -120 and dy = 30 passes both tests (120 > 100 and 120
                // > 30), so onSwipeLeft is called. dx = 90 fails the distance test whatever dy is.
                if (Math.abs(dx) > minDistance && Math.abs(dx) > Math.abs(dy)) {
                    if (dx > 0) {
                        swipeListener.onSwipeRight();
                    } else {
                        swipeListener.onSwipeLeft();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnGestureListener(SwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored and super is always called, so swipes and taps never
        // stop scrolling or child clicks.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
