/*
 * Round view that draws a background ring, a clockwise progress arc starting at the top, and one
 * of two centered bitmaps chosen by a selected flag that each click flips. Its size comes only
 * from the radius and ring width, and the parent's measure spec is ignored. onMeasure also decodes
 * and scales the bitmaps and computes the center and arc bounds that onDraw uses. Progress is a
 * percentage, and each click reports the new selected state to OnCycleClickListener.
 */
package com.kk.union.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.kk.union.R;
import com.kk.union.util.ImageUtils;
import com.kk.union.util.UiUtil;

/**
 * 带有进度的圆形控件<br/>
 */
public class CircleProgressView extends View implements View.OnClickListener {

    /**
     * 最小进度百分比
     */
    private final static int MIN_PROGRESS = 0;
    /**
     * 最大进度百分比
     */
    private final static int MAX_PROGRESS = 100;

    /**
     * 贴图
     */
    private Bitmap normalBitmap;
    private Bitmap selectedBitmap;
    private int normalImageResId = -1;
    private int selectedImageResId = -1;
    /**
     * 是否选中
     */
    private boolean selected = false;

    /**
     * 底色圆环的宽度，单位px
     */
    private int ringWidth;

    /**
     * 圆的半径，不包括宽度，单位px
     */
    private int radius;

    /**
     * 进度条宽度
     */
    private int progressWidth;

    /**
     * 画底色圆的画笔
     */
    private Paint backgroundPaint;
    /**
     * 画进度条的画笔
     */
    private Paint progressPaint;

    /**
     * 底色
     */
    private int backgroundColor;
    /**
     * 进度条的颜色
     */
    private int progressColor;

    private RectF arcBounds;
    private int centerX;
    private int centerY;

    private OnCycleClickListener cycleClickListener;

    /**
     * 当前的进度百分比
     */
    private int progress;

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView);
        // Styleable attributes are read by index. -1 means no image was given, and onMeasure
        // checks for it before decoding.
        normalImageResId = ta.getResourceId(0, -1);
        selectedImageResId = ta.getResourceId(1, -1);
        ringWidth = (int) ta.getDimension(2, UiUtil.dpToPx(context, 2));
        radius = (int) ta.getDimension(3, UiUtil.dpToPx(context, 20));
        progressWidth = (int) ta.getDimension(4, UiUtil.dpToPx(context, 4));
        backgroundColor = ta.getColor(5, UiUtil.getColor(context, R.color.union_main_green_trans));
        progressColor = ta.getColor(6, UiUtil.getColor(context, R.color.union_main_green));
        progress = ta.getInteger(7, MIN_PROGRESS);
        ta.recycle();

        // 底色
        backgroundPaint = new Paint();
        backgroundPaint.setStrokeWidth(ringWidth);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(backgroundColor);
        // 进度条
        progressPaint = new Paint();
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(progressColor);
        // The view listens to its own clicks, so the selected flag toggles on every click.
        setOnClickListener(this);
    }

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The side is twice the radius plus twice the ring width; for example, radius 40 px and
        // ring 4 px give 88 px, with the center at 44.
        int wh = radius * 2 + ringWidth * 2;
        if (normalImageResId != -1) {
            // Each bitmap is scaled to a longest side of half the view size minus the progress
            // width: with wh 88 and progress width 8, that is 36 px.
            int maxWidth = (wh / 2) - progressWidth;
            normalBitmap = BitmapFactory.decodeResource(getResources(), normalImageResId);
            normalBitmap = ImageUtils.scaleToMaxSide(normalBitmap, maxWidth);
        }
        if (selectedImageResId != -1) {
            int maxWidth = (wh / 2) - progressWidth;
            selectedBitmap = BitmapFactory.decodeResource(getResources(), selectedImageResId);
            selectedBitmap = ImageUtils.scaleToMaxSide(selectedBitmap, maxWidth);
        }
        centerX = centerY = wh / 2;
        // The box is inset by half the ring width: with center 44, radius 40 and ring 4 it runs
        // from 6 to 82, an arc of radius 38.
        arcBounds = new RectF(centerX - radius + ringWidth / 2, centerY - radius + ringWidth / 2,
                centerX + radius - ringWidth / 2, centerY + radius - ringWidth / 2);
        setMeasuredDimension(wh, wh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 画底部圆环
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);

        if (progress > 0) {
            // Multiplies before dividing by the max of 100; for example, progress 25 sweeps 90
            // degrees clockwise from -90, the top.
            float sweepAngle = progress * 360 * 1.0f / MAX_PROGRESS;
            canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
        }

        // Exactly one bitmap is drawn, chosen by the selected flag; the offsets use the bitmap's
        // own size to center it.
        if (!selected && normalBitmap != null) {
            canvas.drawBitmap(normalBitmap, centerX - normalBitmap.getWidth()/2, centerY - normalBitmap.getHeight()/2, null);
        }
        if (selected && selectedBitmap != null) {
            canvas.drawBitmap(selectedBitmap, centerX - selectedBitmap.getWidth()/2, centerY - selectedBitmap.getHeight()/2, null);
        }
    }

    /**
     * 设置进度值<br/>
     *
     * @param progress
     */
    public void setProgress(int progress) {
        // Negative values are ignored. postInvalidate lets this be called from a non-UI thread.
        if (progress >= 0) {
            this.progress = progress;
            postInvalidate();
        }
    }

    /**
     * 点击事件回调接口
     *
     */
    public interface OnCycleClickListener {
        public void onStatusChanged(boolean selected);
    }

    public void setOnCycleClickListener(OnCycleClickListener listener) {
        this.cycleClickListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Bitmaps are recycled and nulled on detach; the next measure decodes them again from the
        // stored resource ids.
        if (normalBitmap != null) {
            normalBitmap.recycle();
            normalBitmap = null;
        }
        if (selectedBitmap != null) {
            selectedBitmap.recycle();
            selectedBitmap = null;
        }
        cycleClickListener = null;
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        selected = !selected;
        if (cycleClickListener != null) {
            cycleClickListener.onStatusChanged(selected);
        }
        invalidate();
    }

    /**
     * 设置外部状态
     *
     * @param selected 选择的状态
     */
    public void setStatus(boolean selected) {
        // Sets the state without calling the click listener, unlike onClick.
        this.selected = selected;
        postInvalidate();
    }
}
