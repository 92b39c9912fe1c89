/*
 * Displays a string with the first occurrence of a target phrase drawn in the highlight colour
 * taken from resources.
 */
package com.kk.union.kkyuwen.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.kk.union.R;

/**
 * 语文高亮显示内容
 */
public class HighLightTextView extends TextView {
    private Context context;

    public HighLightTextView(Context context) {
        super(context);
        this.context = context;
    }

    public HighLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * 高亮显示 source 中第一次出现的 target
     *
     * @param source
     * @param target
     */
    public void highlight(String source, String target) {
        SpannableString ss = new SpannableString(source);
        int color = context.getResources().getColor(R.color.yuwen_text_highlight);

        int index = source.indexOf(target);
        // When target is absent, source is shown without styling. Otherwise the span covers
        // target.length() characters starting at the match.
        if (index > -1) {
            ss.setSpan(new ForegroundColorSpan(color), index, index + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        setText(ss);
    }
}
