/*
 * Builds a vertical grid of buttons from a label array, with four equal-width cells per row, and
 * forwards every button click to one listener stored through setOnClickListener. setLabels removes
 * the old views and rebuilds. createButtons makes one styled button per label, tagged with its
 * label; createRows then places them in rows and fills empty cells of the last row with invisible
 * placeholders. The label array passed to setLabels must be non-null.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.kk.union.R;

public class SearchButtonView extends LinearLayout implements View.OnClickListener {

	private Context context;
	
	private Button[] buttons;
	private LinearLayout[] rows;
	private OnClickListener clickListener;
	private String[] labels;

	private static final int BUTTONS_PER_ROW = 4;
	
	public SearchButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setupLayout();
	}
	
	public SearchButtonView(Context context) {
		super(context);
		this.context = context;
		setupLayout();
	}
	
	/**
	 * Overrides View.setOnClickListener to store the listener instead, so the container itself
	 * gets no click handling. Only the buttons report to it, through onClick, with the clicked
	 * button as the view.
	 */
	public void setOnClickListener(OnClickListener l) {
		this.clickListener = l;
	}

	public void setLabels(String[] labels) {
		this.removeAllViews();
		this.labels = labels;
		createButtons();
		createRows();
	}
	
	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(v);
		}
	}

    private void setupLayout() {
		setOrientation(VERTICAL);
	}

	private void createButtons() {
		buttons = new Button[this.labels.length];
		float textSize = getResources().getDimension(R.dimen.text_size_17sp);
		int buttonTextColor = getResources().getColor(R.color.text_gray_333333);
		for (int i = 0; i < labels.length; i++) {
			buttons[i] = new Button(context);
			// getDimension returns pixels already scaled for sp, so the PX unit avoids scaling a
			// second time.
			buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			buttons[i].setTextColor(buttonTextColor);
			// 设置居中居上
			buttons[i].setGravity( Gravity.CENTER_HORIZONTAL);
			buttons[i].setBackgroundResource(R.drawable.dict_selector_expand_lookup_background);
			buttons[i].setText(labels[i]);
			// The tag holds the label so a listener can read it back from the clicked view.
			buttons[i].setTag(labels[i]);
			buttons[i].setOnClickListener(this);
		}
	}

    private void createRows() {
        Resources res = getResources();
        int headPadding = 0;
        int footPadding = 0;
        // One LayoutParams object, with width 0 and weight 1, is shared by every cell, so the four
        // cells in a row split its width equally.
        LayoutParams lp = 
            new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.f);
        int rowCount = rowCount(labels.length);
        rows = new LinearLayout[rowCount];
        for (int i = 0; i < rowCount; ++i) {
            rows[i] = new LinearLayout(context);
            rows[i].setOrientation(HORIZONTAL);
            // 设置行的间隔
            if (i == 0) {
                headPadding = res.getDimensionPixelSize(
                    R.dimen.dimens_lookup_expand_line_padding);
            } 
            if (i == rowCount - 1) {
                footPadding = res.getDimensionPixelSize(
                    R.dimen.dimens_lookup_expand_line_padding);
            }
            rows[i].setPadding(0, headPadding, 0, footPadding);
            addView(rows[i]);
            // This is the index of the row's first button. For example, with 6 labels, row 1
            // starts at 4 and holds buttons 4 and 5, then two invisible placeholders.
            int number = i * BUTTONS_PER_ROW;
            buttons[number].setLayoutParams(lp);
            rows[i].addView(buttons[number]);
            if (number + 1 < labels.length) {
                buttons[number + 1].setLayoutParams(lp);
                rows[i].addView(buttons[number + 1]);
            } else {
                // INVISIBLE, unlike GONE, keeps the placeholder's weighted space, so the last
                // row's buttons stay as wide as the others.
                Button b = new Button(context);
                b.setLayoutParams(lp);
                b.setVisibility(INVISIBLE);
                b.setBackgroundResource(R.drawable.dict_selector_expand_lookup_background);
                rows[i].addView(b);
            }
            if (number + 2 < labels.length) {
                buttons[number + 2].setLayoutParams(lp);
                rows[i].addView(buttons[number + 2]);
            } else {
                Button b = new Button(context);
                b.setLayoutParams(lp);
                b.setVisibility(INVISIBLE);
                b.setBackgroundResource(R.drawable.dict_selector_expand_lookup_background);
                rows[i].addView(b);
            }
            if (number + 3 < labels.length) {
                buttons[number + 3].setLayoutParams(lp);
                rows[i].addView(buttons[number + 3]);
            } else {
                Button b = new Button(context);
                b.setLayoutParams(lp);
                b.setVisibility(INVISIBLE);
                b.setBackgroundResource(R.drawable.dict_selector_expand_lookup_background);
                rows[i].addView(b);
            }
        }
    }

    private int rowCount(int length) {
        // Ceiling division: 8 labels give 2 rows, 9 give 3, and 0 give 0.
        return length % BUTTONS_PER_ROW == 0 ?
                length / BUTTONS_PER_ROW : length /BUTTONS_PER_ROW + 1;
    }
}
