/*
 * Circular progress indicator with a thin background ring at the outer radius and a thicker
 * clockwise arc starting at the top. Attributes set the inner radius, stroke width and colors, and
 * the outer radius is the radius plus the stroke width. onMeasure sizes the view from that unless
 * the spec is exact. onSizeChanged marks the cached arc bounds stale, and onDraw recomputes the
 * center on every pass and the bounds when stale. Progress is measured against a max of 100.
 */
package com.kk.union.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.kk.union.R;

/**
 * 圆形的SeekBar<br>
 * 底部圆环显示中心点在View的中心<br>
 * 进度圆环的起点在上方中心，针对中心点<br/>
 * 走势顺时针<br/>
 */
public class CircleSeekBar extends View {

    /**
     * 最大的进度值
     */
    private int max = 100;
    /**
     * 进度值
     */
    private int progress;

    /**
     * 底部圆环底色
     */
    private int backgroundColor;
    /**
     * 当前进度底色
     */
    private int progressColor;
    /**
     * 圆的半径
     */
    private float radius;
    /**
     * 外接圆半径
     */
    private float outerRadius;
    /**
     * 底部圆的笔宽
     */
    private float strokeWidth;
    /**
     * 一半笔宽
     */
    private float halfStrokeWidth;

    /**
     * 画底部圆的画笔
     */
    private Paint backgroundPaint;
    /**
     * 画不同进度的画笔
     */
    private Paint progressPaint;

    /**
     * 圆心X坐标
     */
    private int centerX;
    /**
     * 圆心Y坐标
     */
    private int centerY;

    /**
     * 进度圆弧所在的矩形
     */
    private RectF arcBounds = new RectF();
    /**
     * 进度圆弧的矩形是否已经标识完毕了
     */
    private boolean boundsInitialized;

    public CircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CircleSeekBar, 0, 0);
        // The fallbacks are raw pixels; with 80 and 10, the outer radius becomes 90 and the half
        // stroke 5.
        radius = ta.getDimension(0, 80);
        strokeWidth = ta.getDimension(1, 10);
        backgroundColor = ta.getColor(2, Color.WHITE);
        progressColor = ta.getColor(3, Color.WHITE);
        ta.recycle();
        outerRadius = radius + strokeWidth;
        halfStrokeWidth = strokeWidth / 2;
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        // The background ring uses half the stroke width, so it is thinner than the progress arc.
        backgroundPaint.setStrokeWidth(halfStrokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth;
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (modeWidth == MeasureSpec.EXACTLY) {
            measuredWidth = sizeWidth;
        } else {
            // A non-exact spec gets the outer diameter plus one stroke: 90*2+10 = 190 px with the
            // defaults, and the spec size is not used as a cap.
            measuredWidth = (int) (outerRadius * 2 + strokeWidth);
        }
        int measuredHeight;
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (modeHeight == MeasureSpec.EXACTLY) {
            measuredHeight = sizeHeight;
        } else {
            measuredHeight = (int) (outerRadius * 2 + strokeWidth);
        }
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces the next onDraw to rebuild arcBounds around the new center.
        boundsInitialized = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The center comes from the actual size on each draw, so an exact size larger than the
        // ring still keeps it centered.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        // 画外面大圆底部的提示底色圆环
        canvas.drawCircle(centerX, centerY, outerRadius, backgroundPaint);
        if (progress > 0) {
            // 进度圆弧在当前尺寸下的外接矩形
            if (!boundsInitialized) {
                // With the defaults in a 190 px view, where the center is 95, the box runs from 10
                // at left and top to 180 at right and bottom.
                arcBounds.left = centerX - outerRadius + halfStrokeWidth;
                arcBounds.top = centerY - outerRadius + halfStrokeWidth;
                arcBounds.right = centerX + radius + halfStrokeWidth;
                arcBounds.bottom = centerY + radius + halfStrokeWidth;
                boundsInitialized = true;
            }
            // Float division keeps fractions: progress 30 of 100 gives 108 degrees, starting at
            // -90, the top.
            float sweepAngle = 360.0f * ((float) progress / max);
            canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
        }
    }

    /**
     * 设置进度值
     *
     * @param progress
     */
    public void setProgress(int progress) {
        // There is no range or change check, so any value triggers a redraw; values of 0 or less
        // draw only the background ring.
        this.progress = progress;
        postInvalidate();
    }

}
