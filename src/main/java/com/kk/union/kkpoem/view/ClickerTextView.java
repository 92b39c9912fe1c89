/*
 * A TextView that reports which Chinese character the user taps, and can recolor characters in its
 * text. Setting a listener routes touches through a GestureDetector. Its tap handler maps the
 * touch point to a character offset using the text Layout, then passes that one character to the
 * listener. highlightWords works on its own and does not depend on the listener.
 */
package com.kk.union.kkpoem.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.kk.union.R;

import java.util.List;

public class ClickerTextView extends TextView {

    private static final String TAG = ClickerTextView.class.getSimpleName();
    private Context context;

    private GestureDetector gestureDetector;
    private OnTextClickListener listener;

    public ClickerTextView(Context context) {
        super(context);
        init(context);
    }

    public ClickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClickerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context) {
        this.context = context;
        // Being clickable makes super.onTouchEvent consume ACTION_DOWN, because the detector's
        // onDown returns false. Without this, later events, including the UP that triggers
        // onSingleTapUp, would not reach this view.
        this.setClickable(true);
        gestureDetector = new GestureDetector(this.context, new TapListener());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener the detector is skipped, so TapListener only runs while a listener is
        // set.
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setOnTextClickListener(OnTextClickListener listener) {
        this.listener = listener;
    }

    /**
     * Colors one character at the first occurrence of each entry, and later occurrences stay
     * uncolored. For the text 春眠不觉晓 and the entries 眠 and 晓, offsets 1 and 4 get the span.
     */
    public void highlightWords(CharSequence text, List<String> ranges) {
        SpannableString spannableString = new SpannableString(text);
        int color = context.getResources().getColor(R.color.text_gray_333333);
        for (String s : ranges) {
            int start = text.toString().indexOf(s, 0);

            if (start >= 0) {
                int end = start + 1;
                spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        this.setText(spannableString);
    }


    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean found = false;
            Layout layout = getLayout();
            if (layout != null) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                if (getPaddingTop() > 0)
                    y -= getPaddingTop();
                int len = getText().length();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // getOffsetForHorizontal returns the nearest boundary, which may lie right of the
                // tap, so stepping left picks the character whose box contains x. For example,
                // x=50 with that offset's edge at 56 moves back one character.
                if ((int) layout.getPrimaryHorizontal(off) > x) {
                    off = layout.getOffsetToLeftOf(off);
                }
                // A tap past the last character, such as beyond the end of a short last line,
                // gives off equal to len and goes to the default handler instead of being
                // reported.
                if (off < 0) {
                    off = 0;
                } else if (off > len - 1) {
                    return super.onSingleTapUp(e);
                }
                char word = getText().charAt(off);
                // Only CJK ideographs are reported to the listener
                if ((word < 0x3007 || word > 0x3007 && word < 0x3400 || word > 0x4db5
                        && word < 0x4e00 || word > 0x9fa5)) {
                    // Returning false leaves the tap unreported; for example, a Latin a (0x61) is
                    // below 0x3007.
                    return false;
                }
                String ch = String.valueOf(word);
                found = true;
                // The reported y has the top padding subtracted, while x is passed as received.
                listener.onTextClick(ClickerTextView.this, ch, x, y);
                return found;
            }

            return found;
        }
    }


    public interface OnTextClickListener {
        void onTextClick(View v, String word, int x, int y);
    }
}
