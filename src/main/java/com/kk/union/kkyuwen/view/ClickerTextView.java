/*
 * Shows text with coloured keywords and underlined annotations, and turns a single tap into a
 * callback naming the tapped character. setContent rebuilds the spans list that the tap handler
 * later searches. On each tap the handler maps the touch point to a character offset through the
 * text Layout and rejects characters outside the accepted code-point ranges. It then reports a
 * matching annotation or keyword through onAnnotationClick, or else calls onCharacterClick,
 * passing coordinates measured from the content edge.
 */
package com.kk.union.kkyuwen.view;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.kkyuwen.entity.WordRule;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义可点击显示注释及获取内容的文本控件
 */
public class ClickerTextView extends TextView {
    private static final String TAG = ClickerTextView.class.getSimpleName();
    private Context context;

    private GestureDetector gestureDetector;

    public interface TextClickListener {
        /**
         * 点击文字
         *
         * @param view
         * @param character
         * @param x
         * @param y
         */
        public void onCharacterClick(View view, String character, int x, int y);

        /**
         * 点击注释
         *
         * @param view
         * @param span
         * @param character
         * @param x
         * @param y
         */
        public void onAnnotationClick(View view, WordRule span, String character, int x, int y);
    }

    /**
     * With no listener set, taps are ignored.
     */
    private TextClickListener textClickListener;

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

    public void setOnTextClickListener(TextClickListener l) {
        textClickListener = l;
    }

    /**
     * 注释内容和正文内容的集合
     */
    private ArrayList<WordRule> spans = new ArrayList<WordRule>();

    private void init(Context context) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new TextTapListener());
        setClickable(true);
    }

    public void setContent(CharSequence content, List<String> keywords, List<WordRule> annotations) {
        SpannableString ss = new SpannableString(content);
        // Cleared first so that rules from earlier content cannot match offsets in the new text.
        spans.clear();
        if (keywords != null) {
            highlightKeywords(ss, content, keywords);
        }
        if (annotations != null) {
            highlightAnnotations(ss, content, annotations);
        }
        setText(ss);
    }

    private void highlightKeywords(SpannableString ss, CharSequence content, List<String> keywords) {
        int color = context.getResources().getColor(R.color.union_main_green);
        for (String key : keywords) {
            // First occurrence only; for example, 江南 in 春风又绿江南岸 gives start 4 and end 6. Keyword
            // rules get id 1, which the tap handler checks after the id 2 pass.
            int index = content.toString().indexOf(key, 0);
            if (index >= 0) {
                WordRule span = new WordRule();
                span.text = key;
                span.id = 1;
                span.start = index;
                span.end = span.start + key.length();
                spans.add(span);
                ss.setSpan(new ForegroundColorSpan(color), span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private void highlightAnnotations(SpannableString ss, CharSequence content, List<WordRule> annotations) {
        int color = context.getResources().getColor(R.color.union_main_green);
        for (WordRule span : annotations) {
            // Invalid ranges are dropped without notice. Valid rules are stored as the caller's
            // own objects and keep whatever id they carry.
            if (span.start >= 0 && span.start < span.end && span.end <= content.length()) {
                spans.add(span);
                ss.setSpan(new ColorUnderLineSpan(color), span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private class TextTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (textClickListener == null) {
                return super.onSingleTapUp(event);
            }
            // The layout is null until the view has been laid out, so taps before then are
            // ignored.
            Layout layout = getLayout();
            if (layout == null) {
                return super.onSingleTapUp(event);
            }

            // Padding is subtracted so that the coordinates match the Layout's content space.
            int x = (int) event.getX() - getPaddingLeft();
            int y = (int) event.getY();
            if (getPaddingTop() > 0) {
                y = y - getPaddingTop();
            }

            int length = getText().length();
            int line = layout.getLineForVertical(y);
            int charOffset = layout.getOffsetForHorizontal(line, x);
            // getOffsetForHorizontal returns the nearest character boundary, which can lie right
            // of the finger. For example, with characters starting at 20 and 40 and a tap at x=35,
            // the offset found starts at 40, which is greater than 35, so the code steps left to
            // the character starting at 20.
            int left = (int) layout.getPrimaryHorizontal(charOffset);
            if (left > x) {
                charOffset = layout.getOffsetToLeftOf(charOffset);
            }
            if (charOffset < 0) {
                charOffset = 0;
            } else if (charOffset > length - 1) {
                return super.onSingleTapUp(event);
            }

            // 只响应汉字的点击
            char character = getText().charAt(charOffset);
            // Accepts only U+3007, U+3400–U+4DB5 and U+4E00–U+9FA5; any other character ends
            // handling without a callback.
            if ((character < '\u3007' || character > '\u3007' && character < '\u3400' || character > '\u4db5' && character < '\u4e00' || character > '\u9fa5')) {
                return super.onSingleTapUp(event);
            }

            String ch = String.valueOf(character);
            // With no rules stored, every accepted character goes straight to onCharacterClick.
            if (spans.isEmpty()) {
                textClickListener.onCharacterClick(ClickerTextView.this, ch, x, y);
                return super.onSingleTapUp(event);
            }

            // 注释优先于关键字
            WordRule clickSpan = null;
            boolean matched = false;
            // Rules with id 2 are searched first, so where an annotation overlaps a keyword the
            // annotation wins. Within each pass, the first matching rule in list order is used.
            for (WordRule span : spans) {
                if (span.id == 2 && span.matches(charOffset, ch)) {
                    clickSpan = span;
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                for (WordRule span : spans) {
                    if (span.id == 1 && span.matches(charOffset, ch)) {
                        clickSpan = span;
                        matched = true;
                        break;
                    }
                }
            }
            if (matched) {
                textClickListener.onAnnotationClick(ClickerTextView.this, clickSpan, ch, x, y);
            } else {
                textClickListener.onCharacterClick(ClickerTextView.this, ch, x, y);
            }

            // Returns true once a callback has run; the early exits return
            // SimpleOnGestureListener's default instead.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        // Always claims the touch and never calls TextView's own handling, so taps act only
        // through the gesture detector.
        return true;
    }

}
