/*
 * Horizontal progress bar with fully rounded ends: a background track and a filled part whose
 * length is progress over maxLength, or over 100 when maxLength is 0 or less. A finished flag
 * swaps the fill color, and setting a different progress clears it. Nothing at all is drawn while
 * progress is 0 or less.
 */
package com.kk.union.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.kk.union.R;

public class LinearProgressBar extends View {

    // 画条线的笔
    private Paint mPaint;
    // 进度的颜色
    private int progressColor;
    private int backgroundColor;
    // 已完成时的颜色
    private int finishedColor;
    // 进度条宽度
    private float strokeWidth;
    // 当前百分比
    private float progress;
    // 是否已完成
    private boolean finished;

    // 最大刻度，不大于0时按照0-100计算
    private int maxLength;

    public LinearProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.readAttributes(context, attrs);
        this.initPaint();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.LinearProgressBar, 0, 0);

        // The width goes to the paint, but with FILL style the rounded rectangles are filled, so
        // their shape comes from the view size.
        this.strokeWidth = a.getDimension(0, 500);
        this.progressColor = a.getColor(1, 0xff22bb58);
        this.backgroundColor= a.getColor(2, 0xffeeeeee);
        this.finishedColor = a.getColor(3, 0xff999999);

        a.recycle();
    }

    private void initPaint() {
        mPaint = new Paint();

        mPaint.setColor(progressColor);
        // 设置线形状：填充
        mPaint.setStyle(Paint.Style.FILL);
        // 设置线宽
        mPaint.setStrokeWidth(this.strokeWidth);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // 去除锯齿
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        // The corner radius is half the height, from integer division, which makes both ends
        // semicircles.
        float radiu = height/2;
        if (this.progress > 0) {
            // 线的终点
            float stogX;
            if (maxLength > 0) {
                // progress is a float, so the division keeps fractions: progress 3 of 4 in a 200
                // px view fills 150 px, and with maxLength 0, progress 50 fills 100 px.
                stogX = this.progress / maxLength * width;
            } else {
                stogX = this.progress / 100f * width;
            }

            // The single paint is recolored for each rectangle, and the background is drawn first
            // so the fill lands on top of it.
            mPaint.setColor(backgroundColor);
            RectF rect = new RectF(0, 0, width+0, 0+height);
            canvas.drawRoundRect(rect, radiu, radiu, mPaint);

            // 已完成的进度部分
            rect = new RectF(0, 0, stogX, height + 0);
            if (finished) {
                mPaint.setColor(finishedColor);
            } else {
                mPaint.setColor(progressColor);
            }
            canvas.drawRoundRect(rect, radiu, radiu, mPaint);
        }
    }

    /**
     * 设置进度值并重绘
     *
     * @param progress
     */
    public void setProgress(float progress) {
        // Only a real change clears finished, so markFinished followed by the same value keeps the
        // finished color.
        if (this.progress != progress) {
            finished = false;
        }
        this.progress = progress;
        postInvalidate();
    }

    /**
     * 标记为该项已经完成了，需要做不同的视觉显示
     */
    public void markFinished() {
        this.finished = true;
        postInvalidate();
    }

    /**
     * 设置被分成了多少份
     *
     * @param maxLength
     */
    public void setMaxLength(int maxLength) {
        // Does not redraw; the new scale appears on the next invalidate, such as one from
        // setProgress.
        this.maxLength = maxLength;
    }
}
