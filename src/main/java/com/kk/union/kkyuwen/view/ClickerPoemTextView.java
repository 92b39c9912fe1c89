/*
 * Displays a line of verse with optional keyword colouring, underlined annotations and a
 * background tint over the whole text, and reports single taps on the whole line. Text set through
 * setContent is rebuilt into a SpannableString by applyBgHighlight, which layers keyword
 * foreground spans, annotation underline spans and the normal background. applyClickHighlight
 * builds the same spans with the tap background instead. Touches go to a GestureDetector, and when
 * line clicking is enabled its single-tap handler switches to the tap colour and passes the stored
 * PoemInfo to the listener. Both behaviours are off until their setters are called, so tinting
 * must be enabled before setContent for the highlight to appear.
 */
package com.kk.union.kkyuwen.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.kkyuwen.entity.PoemInfo;
import com.kk.union.kkyuwen.entity.WordRule;

import java.util.ArrayList;
import java.util.List;

/**
 * 可点击的诗词文本控件
 */
public class ClickerPoemTextView extends TextView {
    private static final String TAG = "ClickerPoemTextView";
    private Context context;

    private GestureDetector gestureDetector;

    /**
     * Optional; a tap with no listener still switches the background when line clicking is on.
     */
    private PoemClickListener poemClickListener;

    /**
     * 内背景染色
     */
    private boolean textBgColorAble;

    /**
     * 诗词整句可点
     */
    private boolean textLineClickAble;

    public interface PoemClickListener {
        /**
         * 点击诗句
         *
         * @param view
         * @param poemInfo
         */
        public void onPoemClick(ClickerPoemTextView view, PoemInfo poemInfo);
    }

    /**
     * 诗词信息，点击时回传给监听器
     */
    private PoemInfo poemInfo;

    public ClickerPoemTextView(Context context) {
        super(context);
        init(context);
    }

    public ClickerPoemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClickerPoemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 开启文字内容的背景变色点击效果
     *
     * @param textBgColorAble
     */
    public void setTextBgColorAble(boolean textBgColorAble) {
        // Read only when the spans are rebuilt, so a change takes effect at the next
        // applyBgHighlight or applyClickHighlight call.
        this.textBgColorAble = textBgColorAble;
    }

    /**
     * 开启文字内容的点击可获取内容效果
     *
     * @param textLineClickAble
     */
    public void setTextLineClickAble(boolean textLineClickAble) {
        // Checked on every tap, so a change applies to the next tap at once.
        this.textLineClickAble = textLineClickAble;
    }

    public void setPoemInfo(PoemInfo poemInfo) {
        // Stored as given and handed back unchanged in onPoemClick; it may be null.
        this.poemInfo = poemInfo;
    }

    public void setOnPoemClickListener(PoemClickListener l) {
        poemClickListener = l;
    }

    /**
     * 注释内容和正文内容的集合
     */
    private ArrayList<WordRule> spans = new ArrayList<WordRule>();

    private List<String> keywords;
    private List<WordRule> annotations;

    /**
     * 内文背景高亮颜色
     */
    private int normalBgColor;
    /**
     * Background that applyClickHighlight puts over the whole text when the line is tapped.
     */
    private int clickBgColor;

    private void init(Context context) {
        this.context = context;
        // Both colours are resolved once at construction and reused for every rebuild.
        normalBgColor = this.context.getResources().getColor(R.color.blue_e8f6fd);
        clickBgColor = this.context.getResources().getColor(R.color.blue_9cdeff);
        gestureDetector = new GestureDetector(context, new PoemTapListener());
        setClickable(true);
    }

    /**
     * 一起显示关键字和注释（仅可文本显示，不可点击）
     *
     * @param content
     * @param keywords
     * @param annotations
     */
    public void setContent(CharSequence content, List<String> keywords, List<WordRule> annotations) {
        // Only the list references are kept, and the lists are read again on every rebuild, so
        // later edits to them appear at the next highlight call.
        this.keywords = keywords;
        this.annotations = annotations;
        setText(content);
        // When background tinting is off, this call does nothing and the plain text set above
        // remains.
        applyBgHighlight();
    }

    private void highlightKeywords(SpannableString ss, CharSequence content, List<String> keywords) {
        int color = context.getResources().getColor(R.color.union_main_green);
        for (String key : keywords) {
            // Only the first occurrence is marked. For example, 江南 in 春风又绿江南岸 gives start 4 and
            // end 6; a keyword that does not occur is skipped.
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
            // Rules that lie outside the text or have start ≥ end are skipped, because setSpan
            // would throw on such a range.
            if (span.start >= 0 && span.start < span.end && span.end <= content.length()) {
                spans.add(span);
                ss.setSpan(new ColorUnderLineSpan(color), span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public void applyBgHighlight() {
        if (textBgColorAble) {
            // Builds from the plain string, so the spans shown before are replaced rather than
            // stacked on top of each other.
            String content = getText().toString();
            SpannableString ss = new SpannableString(content);
            if (keywords != null) {
                highlightKeywords(ss, content, keywords);
            }
            if (annotations != null) {
                highlightAnnotations(ss, content, annotations);
            }
            // Covers the whole text, from 0 to length, so every character gets the normal tint.
            ss.setSpan(new BackgroundColorSpan(normalBgColor), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(ss);
        }
    }

    public void applyClickHighlight() {
        if (textBgColorAble) {
            String content = getText().toString();
            SpannableString ss = new SpannableString(content);
            if (keywords != null) {
                highlightKeywords(ss, content, keywords);
            }
            if (annotations != null) {
                highlightAnnotations(ss, content, annotations);
            }
            // Same build as applyBgHighlight except for this colour; calling applyBgHighlight
            // again restores the normal tint.
            ss.setSpan(new BackgroundColorSpan(clickBgColor), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(ss);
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


    /**
     * 整句的点击事件
     */
    private class PoemTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (textLineClickAble) {
                // The tap colour is set before the listener runs, so the listener sees the line
                // already highlighted.
                applyClickHighlight();
                if (poemClickListener != null) {
                    poemClickListener.onPoemClick(ClickerPoemTextView.this, poemInfo);
                }
            }
            return super.onSingleTapUp(event);
        }
    }

}
