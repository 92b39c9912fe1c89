/*
 * Draws a centred tab label whose colour, and a short underline, show whether it is selected. The
 * constructor reads the text, size and line padding from the view's own attributes, fixes the two
 * colours and a 2dp line height, and then calls deselect, so every tab starts gray and without a
 * line. select and deselect switch the selected state and colour and request a redraw. onDraw adds
 * the line under the text only while the view is selected.
 */
package com.kk.union.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.kk.union.R;

/**
 * A tab label: bottomLineText in bottomLineTextSize; the selected tab is green and underlined by a
 * line bottomLinePadding below its text.
 */
public class TextViewBottomLine extends TextView {

    private final Paint linePaint = new Paint();
    private final int lineHeight;
    private final float linePadding;
    private final int selectedColor;
    private final int normalColor;

    public TextViewBottomLine(Context context) {
        this(context, null);
    }

    public TextViewBottomLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray must be recycled once read; every value needed later is copied into
        // fields before recycle.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextViewBottomLine);
        CharSequence text = ta.getText(R.styleable.TextViewBottomLine_bottomLineText);
        if (text != null) {
            setText(text);
        }
        if (ta.hasValue(R.styleable.TextViewBottomLine_bottomLineTextSize)) {
            // getDimension already returns pixels, so the unit is PX; passing the value as SP
            // would scale it a second time.
            setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    ta.getDimension(R.styleable.TextViewBottomLine_bottomLineTextSize, getTextSize()));
        }
        linePadding = ta.getDimension(R.styleable.TextViewBottomLine_bottomLinePadding, 0);
        ta.recycle();
        setGravity(Gravity.CENTER);
        selectedColor = getResources().getColor(R.color.union_main_green);
        normalColor = getResources().getColor(R.color.text_gray_333333);
        // 2dp converted to pixels for the screen, e.g. 6 px at density 3.
        lineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        linePaint.setColor(selectedColor);
        // Needs normalColor, which is set above it, and leaves the view unselected, so onDraw
        // draws no line until select is called.
        deselect();
    }

    public void select() {
        setSelected(true);
        setTextColor(selectedColor);
        // Invalidating makes onDraw run again, so the underline appears or disappears together
        // with the colour change.
        invalidate();
    }

    public void deselect() {
        setSelected(false);
        setTextColor(normalColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isSelected()) {
            float textWidth = getPaint().measureText(getText().toString());
            // The text is centred by the CENTER gravity, so the line is centred too, and it is as
            // wide as one line of text.
            float left = (getWidth() - textWidth) / 2;
            // The line starts half a text size below the vertical middle, plus the padding: with
            // height 100, text size 40 and padding 4, top is 50 + 20 + 4 = 74.
            float top = getHeight() / 2f + getTextSize() / 2 + linePadding;
            // The bottom is clamped to the view's height: with top 74 and a 6 px line the
            // rectangle spans 74 to 80, while a top of 98 would stop at 100.
            canvas.drawRect(left, top, left + textWidth, Math.min(top + lineHeight, getHeight()), linePaint);
        }
    }
}
