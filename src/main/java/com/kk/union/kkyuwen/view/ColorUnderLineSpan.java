/*
 * A ReplacementSpan that reports the covered text's normal width and draws it unchanged, then adds
 * a line in a fixed colour just under the baseline.
 */
package com.kk.union.kkyuwen.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Draws its text as is, with an underline in the given colour (an annotated word).
 */
public class ColorUnderLineSpan extends ReplacementSpan {

    private final int color;

    public ColorUnderLineSpan(int color) {
        this.color = color;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // Filling fm with the paint's own metrics keeps the line height of spanned text equal
            // to plain text.
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
        int textColor = paint.getColor();
        float strokeWidth = paint.getStrokeWidth();
        paint.setColor(color);
        // Thickness follows text size, never under 1px; for example, 30px text gives 2px. The line
        // sits half the descent below the baseline.
        paint.setStrokeWidth(Math.max(1f, paint.getTextSize() / 15f));
        float lineY = y + paint.descent() / 2;
        canvas.drawLine(x, lineY, x + paint.measureText(text, start, end), lineY, paint);
        // The Paint is passed in by the layout, so its colour and stroke width are put back for
        // the text drawn after.
        paint.setColor(textColor);
        paint.setStrokeWidth(strokeWidth);
    }
}
