/*
 * Builds a vertical panel that shows either a collapsed header strip or an expanded grid of text
 * buttons, four per row, under an arrow aimed at an anchor view. showTexts and showItems, and
 * their deferred variants, rebuild the whole panel in a fixed order: createButtons, a top line
 * with the arrow, createLines to place the buttons into rows, then a bottom divider. collapse
 * restores the header strip and divider that init adds at construction. The texts, buttons and
 * lines arrays pass state between these steps, so createButtons must run before createLines. Each
 * button carries its own text as its tag and sends its clicks through this view's onClick to the
 * one listener stored by setOnClickListener.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kk.union.R;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.TypefaceCache;
import com.kk.union.kkdict.activity.BushouActivity;

import java.util.List;

public class ExpandButtonView extends LinearLayout implements OnClickListener {
    private Context context;
    /**
     * True after any show call that had texts, false after construction and after collapse.
     */
    private boolean expanded;
    private String[] texts;
    /**
     * Holds one button per entry of texts, at the same index.
     */
    private Button[] buttons;
    private LinearLayout[] lines;
    private View.OnClickListener clickListener;

    private final static int COLUMN_COUNT = 4;

    public ExpandButtonView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ExpandButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Overrides View.setOnClickListener without calling super, so the panel itself gets no click
     * listener; only clicks on the grid buttons, forwarded by onClick, reach this listener.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The list is copied into an array; a null or empty list leaves the current content and the
     * expanded flag as they were.
     */
    public void showItems(View anchor, List<String> items) {
        if (items == null || items.size() == 0) {
        } else {
            String[] texts = new String[items.size()];
            items.toArray(texts);
            showTexts(anchor, texts);
        }
    }

    public void showTexts(View anchor, String[] texts) {
        if (texts == null || texts.length == 0) {
        } else {
            // Every child is removed first because each call builds the top line, rows and divider
            // from scratch; without this the new rows would be appended below the old content.
            removeAllViews();
            this.texts = texts;
            createButtons();
            addTopLine(anchor);
            createLines();
            addBottomDivider();
            expanded = true;
        }
    }

    public void showItemsDeferred(View anchor, List<String> items) {
        if (items == null || items.size() == 0) {
        } else {
            String[] texts = new String[items.size()];
            items.toArray(texts);
            showTextsDeferred(anchor, texts);
        }
    }

    /**
     * Same sequence as showTexts, except that the arrow offset is computed in a Runnable posted to
     * the anchor, after its position and width have settled.
     */
    public void showTextsDeferred(View anchor, String[] texts) {
        if (texts == null || texts.length == 0) {
        } else {
            removeAllViews();
            this.texts = texts;
            createButtons();
            addTopLineDeferred(anchor);
            createLines();
            addBottomDivider();
            expanded = true;
        }
    }

    /**
     * Returns the panel to the same header strip and divider that init builds.
     */
    public void collapse() {
        removeAllViews();
        addHeaderLine();
        addDivider();
        expanded = false;
    }

    /**
     * v is the tapped grid button, and its tag holds its text.
     */
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    private void init() {
        setOrientation(VERTICAL);
        addHeaderLine();
        addDivider();
    }

    /**
     * Every button gets the same LayoutParams instance, with a fixed row height and weight 1;
     * createLines later gives it another instance.
     */
    private void createButtons() {
        buttons = new Button[texts.length];

        float textSize = getResources().getDimension(R.dimen.dict_lookup_result_expand_btn_text_size);
        int color = getResources().getColor(R.color.dict_lookup_result_expand_btn_text_color);
        int lineHeight = getResources().getDimensionPixelSize(R.dimen.dict_lookup_result_expand_line_height);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0,
                lineHeight,
                1.0f);
        for (int i = 0; i < texts.length; i++) {
            buttons[i] = new Button(context);
            // The dimension is already in pixels, so the size is set in COMPLEX_UNIT_PX to keep it
            // from being scaled a second time.
            buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            buttons[i].setTextColor(color);
            buttons[i].setGravity(Gravity.CENTER);
            buttons[i].setLayoutParams(layoutParams);
            buttons[i].setBackgroundResource(R.drawable.dict_selector_expand_lookup_background);
            buttons[i].setText(texts[i]);
            // Only when the context's class is exactly BushouActivity, not a subclass, do texts
            // for which DisplayUtils.startsWithPlainChar returns true get typeface 3 from
            // TypefaceCache.
            if (context.getClass().equals(BushouActivity.class)) {
                if (DisplayUtils.startsWithPlainChar(texts[i])) {
                    buttons[i].setTypeface(TypefaceCache.getTypeface(context, 3));
                }
            }
            // The tag lets the click listener recover the text from the view it receives.
            buttons[i].setTag(texts[i]);
            buttons[i].setOnClickListener(this);
        }
    }

    /**
     * Lays the buttons into rows of COLUMN_COUNT. For example, 6 texts give lineCount 2: row 0
     * holds buttons 0 to 3, and row 1 holds buttons 4 and 5 plus two invisible fillers, so every
     * cell keeps a quarter of the width.
     */
    private void createLines() {
        Resources resources = getResources();
        int color = resources.getColor(R.color.dict_lookup_result_expand_bg_color);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        int lineNum = lineCount(texts.length);
        lines = new LinearLayout[lineNum];
        // Stays 0 until the final row, so every earlier row gets no bottom padding.
        int lastHeightSmall = 0;
        for (int i = 0; i < lineNum; i++) {
            lines[i] = new LinearLayout(context);
            lines[i].setOrientation(LinearLayout.HORIZONTAL);
            lines[i].setBackgroundColor(color);

            // The first row uses a different top padding from the rows after it.
            int topHeight = i == 0 ? resources.getDimensionPixelSize(R.dimen.dict_lookup_result_expand_line_first_padding)
                    : resources.getDimensionPixelSize(R.dimen.dict_lookup_result_expand_line_padding);
            if (i == lineNum - 1) {
                // only the last line gets bottom padding
                lastHeightSmall = resources.getDimensionPixelSize(R.dimen.dimens_lookup_expand_line_first_padding);
            }
            lines[i].setPadding(0, topHeight, 0, lastHeightSmall);
            addView(lines[i]);

            int index;
            // The first cell of a row always exists, because lineNum is the rounded-up quotient
            // and so i * 4 stays below texts.length.
            index = i * COLUMN_COUNT;
            // These params have WRAP_CONTENT height, so once a button is placed in a row, the
            // fixed height from createButtons no longer applies to it.
            buttons[index].setLayoutParams(layoutParams);
            lines[i].addView(buttons[index]);

            index = i * COLUMN_COUNT + 1;
            if (index < texts.length) {
                buttons[index].setLayoutParams(layoutParams);
                lines[i].addView(buttons[index]);
            } else {
                // The filler is INVISIBLE rather than GONE, so it still takes its weighted share
                // and keeps the real buttons in a four-column grid.
                Button padding = new Button(context);
                padding.setLayoutParams(layoutParams);
                padding.setGravity(Gravity.CENTER);
                padding.setVisibility(View.INVISIBLE);
                padding.setBackgroundResource(R.drawable.dict_selector_expand_lookup_background);
                lines[i].addView(padding);
            }

            index = i * COLUMN_COUNT + 2;
            if (index < texts.length) {
                buttons[index].setLayoutParams(layoutParams);
                lines[i].addView(buttons[index]);
            } else {
                Button padding = new Button(context);
                padding.setLayoutParams(layoutParams);
                padding.setVisibility(View.INVISIBLE);
                padding.setBackgroundResource(R.drawable.dict_selector_expand_lookup_background);
                lines[i].addView(padding);
            }

            index = i * COLUMN_COUNT + 3;
            if (index < texts.length) {
                buttons[index].setLayoutParams(layoutParams);
                lines[i].addView(buttons[index]);
            } else {
                Button padding = new Button(context);
                padding.setLayoutParams(layoutParams);
                padding.setVisibility(View.INVISIBLE);
                padding.setBackgroundResource(R.drawable.dict_selector_expand_lookup_background);
                lines[i].addView(padding);
            }
        }
    }

    /**
     * Stacks a full-width background strip and the arrow image in a frame that becomes the first
     * child of the expanded panel.
     */
    private void addTopLine(View anchor) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setBackgroundResource(R.drawable.dict_expand_top_line_bg);

        ImageView topLineView = new ImageView(context);
        topLineView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Drawable drawable = getResources().getDrawable(R.drawable.dict_expand_top_line);
        topLineView.setImageDrawable(drawable);
        int[] position = new int[2];
        // The anchor is measured right away, so it must already be laid out; otherwise its width
        // may be 0 and the arrow will sit in the wrong place.
        anchor.getLocationInWindow(position);
        int anchorLeft = position[0];
        int anchorWidth = anchor.getWidth();
        int drawableWidth = drawable.getMinimumWidth();
        // The left padding centres the arrow under the anchor: an anchor at window x 100 with
        // width 80 and a drawable 20 wide gives 100 + (80 - 20) / 2 = 130.
        topLineView.setPadding(anchorLeft + (anchorWidth - drawableWidth)/ 2, 0, 0, 0);

        frame.addView(imageView);
        frame.addView(topLineView);
        addView(frame);
    }

    private void addTopLineDeferred(final View anchor) {
        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setBackgroundResource(R.drawable.dict_expand_top_line_bg);

        final ImageView topLineView = new ImageView(context);
        topLineView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final Drawable drawable = getResources().getDrawable(R.drawable.dict_expand_top_line);
        topLineView.setImageDrawable(drawable);
        int[] position = new int[2];
        anchor.getLocationInWindow(position);
        // Posting to the anchor runs the measurement after pending layout passes, so the padding
        // is set later while the frame has already been added.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                int[] position = new int[2];
                anchor.getLocationInWindow(position);
                int anchorLeft = position[0];
                int anchorWidth = anchor.getWidth();
                int drawableWidth = drawable.getMinimumWidth();

                int paddingLeft = anchorLeft + (anchorWidth - drawableWidth)/ 2;
                topLineView.setPadding(paddingLeft, 0, 0, 0);
            }
        });

        frame.addView(imageView);
        frame.addView(topLineView);
        addView(frame);
    }

    private void addBottomDivider() {
        ImageView imageView = new ImageView(context);
        // The divider is 1 pixel high and spans the full width.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        imageView.setBackgroundResource(R.color.union_dot_line_color);
        addView(imageView);
    }

    /**
     * The header strip shown while collapsed.
     */
    private void addHeaderLine() {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setBackgroundResource(R.drawable.dict_toggle_top_line);
        addView(imageView);
    }

    private void addDivider() {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        imageView.setBackgroundResource(R.color.union_dot_line_color);
        addView(imageView);
    }

    /**
     * Rounds up: 8 buttons give 2 rows, 9 give 3, and 0 gives 0.
     */
    private int lineCount(int buttonCount) {
        if (buttonCount % COLUMN_COUNT == 0) {
            return buttonCount / COLUMN_COUNT;
        } else {
            return buttonCount / COLUMN_COUNT + 1;
        }
    }
}
