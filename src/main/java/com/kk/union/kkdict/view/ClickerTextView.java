/*
 * Text view that colors the first occurrence of a given substring and reports taps that land on
 * it. highlight sets the styled text and records the substring's character range in clickRange.
 * When the finger lifts, onTouchEvent finds the character whose box holds the touch point and
 * calls the listener only when that character is inside the range. Taps elsewhere, and every touch
 * while no listener is set, are swallowed.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.kk.union.R;

public class ClickerTextView extends TextView {

    private Context context;
    /**
     * Without a listener onTouchEvent skips hit testing entirely.
     */
    private OnTextClickListener textClickListener;


    public ClickerTextView(Context context) {
        super(context);
        initView(context);
    }

    public ClickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ClickerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (null != textClickListener) {
            int x, y;
            switch (event.getAction()) {
                // Only the lift is tested, so a tap is judged by where the finger leaves the
                // screen.
                case MotionEvent.ACTION_UP:
                    Layout layout = getLayout();
                    if (null != layout) {
                        int line;
                        int length;
                        int topY;
                        int bottomY;
                        int start, end;
                        // character offset across all lines
                        int offset = 0;
                        // Lines are contiguous, so offset runs from 0 to the text length and
                        // matches the character index used in clickRange.
                        for (line = 0; line < layout.getLineCount(); line++) {
                            topY = layout.getLineTop(line);
                            bottomY = layout.getLineBottom(line);
                            end = layout.getLineEnd(line);
                            start = layout.getLineStart(line);
                            length = end - start;
                            int i0 = 0;
                            while (i0 < length) {
                                // A character's box runs from its own left edge to the next
                                // character's left edge, and over the full height of its line.
                                Rect rect = new Rect((int) layout.getPrimaryHorizontal(offset), topY, (int) layout.getPrimaryHorizontal(offset + 1), bottomY);
                                // A right edge of 0 would make an empty or inverted box, so it is
                                // widened to the layout width and the character can still be hit.
                                if(rect.right == 0) {
                                    rect.right = layout.getWidth();
                                }

                                x = (int) event.getX();
                                y = (int) event.getY();

                                // clickRange is half-open: with range [2,4) characters 2 and 3 hit
                                // and character 4 does not. The word passed on is always the empty
                                // string.
                                if (rect.contains(x, y) && clickRange != null && offset >= clickRange[0] && offset < clickRange[1]) {
                                    textClickListener.onTextClick(this, "", x, y);
                                    return true;
                                }
                                offset++;
                                i0++;
                            }
                        }
                    }

                    break;
            }
        }
        // Returning true for every event consumes all touches, and the TextView's own touch
        // handling is never called.
        return true;
    }

    public interface OnTextClickListener {
        void onTextClick(View textRoot, String word, int x, int y);
    }

    public void setOnTextClickListener(OnTextClickListener textClickListener) {
        this.textClickListener = textClickListener;
    }

    private void initView(Context context) {
        this.context = context;

        this.setClickable(true);
    }

    /**
     * Start and end offsets of the colored substring, or null before any highlight or when the
     * last search found nothing.
     */
    private int[] clickRange;

    public void highlight(CharSequence text, String s){
        SpannableString spannableString = new SpannableString(text);

        int foregroundColor = context.getResources().getColor(R.color.union_main_green);
        // Only the first occurrence is colored and clickable. An empty s is found at 0, giving
        // range [0,0), where nothing is clickable.
        int start = text.toString().indexOf(s, 0);
        // When s is not found, start is -1, no span is set and clickRange is cleared.
        if(start >= 0){
            spannableString.setSpan(new ForegroundColorSpan(foregroundColor), start, start + s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        clickRange = start >= 0 ? new int[]{start, start + s.length()} : null;
        this.setText(spannableString);
    }

}
