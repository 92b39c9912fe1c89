/*
 * Draws a square cell. onMeasure sets the height to the measured width, and onDraw paints a solid
 * frame, a dashed horizontal and vertical line through the centre, and then the text sized to 70%
 * of the height and centred both ways. setHanziText and setTypeface change what is drawn and call
 * invalidate to trigger a redraw.
 */
package com.kk.union.kkyuwen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * One character in a square practice grid (田字格): a solid frame with a dashed cross through its
 * middle, the character centred in it.
 */
public class TianZiView extends View {

    /**
     * Never null, because setHanziText maps null to the empty string; onDraw relies on this when
     * it calls length().
     */
    private CharSequence hanziText = "";
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path crossPath = new Path();

    public TianZiView(Context context) {
        this(context, null);
    }

    public TianZiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Strokes and dashes are scaled by density so they keep the same physical size. At density
        // 2 the frame is 2 px, the cross 1 px, and each dash is 8 px on and 6 px off.
        float density = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(density);
        framePaint.setColor(0xff4c8b6e);
        crossPaint.setStyle(Paint.Style.STROKE);
        crossPaint.setStrokeWidth(density / 2);
        crossPaint.setColor(0xff9cc9b3);
        crossPaint.setPathEffect(new DashPathEffect(new float[] { 4 * density, 3 * density }, 0));
        textPaint.setColor(0xff333333);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setHanziText(CharSequence text) {
        hanziText = text == null ? "" : text;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    /** square: the height follows the width */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec from the parent is overridden, so the cell is always as tall as it is
        // wide.
        int size = getMeasuredWidth();
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so the rectangle is inset by half the stroke width to
        // keep the whole frame line inside the view. With a 2 px stroke the rectangle runs from 1
        // to w - 1.
        float half = framePaint.getStrokeWidth() / 2;
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(half, half, w - half, h - half, framePaint);
        // The one Path field is reset on each draw; without the reset, lines from earlier draws
        // would pile up in it.
        crossPath.reset();
        crossPath.moveTo(0, h / 2);
        crossPath.lineTo(w, h / 2);
        crossPath.moveTo(w / 2, 0);
        crossPath.lineTo(w / 2, h);
        canvas.drawPath(crossPath, crossPaint);
        if (hanziText.length() > 0) {
            // Set on every draw because the size depends on the current height, e.g. 70 px text in
            // a 100 px cell.
            textPaint.setTextSize(h * 0.7f);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            // Ascent is negative and descent positive, so this puts the middle of the glyph box on
            // the centre line. Example: h = 100, ascent = -56, descent = 14 gives baseline 50 + 21
            // = 71.
            float baseline = h / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(hanziText, 0, hanziText.length(), w / 2, baseline, textPaint);
        }
    }
}
