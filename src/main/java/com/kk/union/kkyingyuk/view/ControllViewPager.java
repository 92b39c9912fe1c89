/*
 * A ViewPager whose finger swiping can be switched off with setScrollable, while page changes made
 * through setCurrentItem keep working. The other overrides only delegate to the parent.
 */
package com.kk.union.kkyingyuk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ControllViewPager extends ViewPager {

    /**
     * Defaults to true, so the pager acts like a plain ViewPager until it is disabled.
     */
    private boolean scrollable = true;

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public ControllViewPager(Context context) {
        super(context);
    }

    public ControllViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // scrollable 为 false 时禁止手动滑动
        try {
            // When false, the short circuit skips the parent, so the touch goes unhandled.
            // Exceptions thrown by the parent are swallowed and also reported as unhandled.
            return scrollable && super.onTouchEvent(event);
        } catch (Exception exception) {

        }
        return false;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // scrollable 为 false 时不拦截滑动
        try {
            // When disabled, the pager never takes touches away from its child views.
            return scrollable && super.onInterceptTouchEvent(event);
        } catch (Exception e) {

        }
        return false;
    }
}
