/*
 * A card frame whose two faces are its first two children. On each measure pass, the child at
 * index 1 becomes the front and the child at index 0 the back, since later children are drawn on
 * top of earlier ones.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Create each card.
 * Has two views, one is front; and the other is back.
 */
public class CardView extends FrameLayout {

    private View frontView;
    private View backView;

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardView(Context context) {
        this(context, null);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        resolveViews();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Can be called before the first measure. With fewer than two children, the earlier references
     * (null at first) are kept.
     */
    public void resolveViews() {
        if (getChildCount() >= 2) {
            frontView = getChildAt(1);
            backView = getChildAt(0);
        }
    }

    public View getFrontView() {
        return frontView;
    }

    public View getBackView() {
        return backView;
    }
}
