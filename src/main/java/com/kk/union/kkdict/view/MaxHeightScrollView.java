package com.kk.union.kkdict.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.kk.union.R;

/**
 * A custom subclass of {@link android.widget.ScrollView} whose height is
 * limited to a maximum read from the layout attributes (200px if the
 * attribute is not set).
 */
public class MaxHeightScrollView extends ScrollView {

    /**
     * Pixels. Used when the attribute is absent.
     */
    private final int DEFAULT_MAX_HEIGHT = 200;

    private int maxHeight;

    /**
     * readAttributes is skipped here, so maxHeight takes the default value.
     */
    public MaxHeightScrollView(Context context) {
        super(context);
        maxHeight = DEFAULT_MAX_HEIGHT;
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout preview skips attribute reading.
        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            // Index 0 is the styleable's first attribute. With null attrs, maxHeight stays 0, not
            // 200.
            maxHeight = a.getDimensionPixelSize(0, DEFAULT_MAX_HEIGHT);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // modify height to match max
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
