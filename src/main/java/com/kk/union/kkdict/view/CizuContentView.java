/*
 * Shows a phrase list as rows of buttons with equal widths, under a gray divider. setCiInfo takes
 * only the first CiInfo and trims its words to the limit. It then groups the words into rows of
 * four, three, two or one by character count, and adds one horizontal layout per row to the
 * inflated content layout. Clicks on filled buttons go to the listener set with
 * setOnButtonClickListener, and each button's tag is its word.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kk.union.R;
import com.kk.union.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class CizuContentView extends LinearLayout implements View.OnClickListener {

    private Context context;
    private LinearLayout contentLayout;
    private Resources resources;
    private static final int DEFAULT_LIMIT = 10;
    /**
     * The maximum number of code points a word may have and still share a row of two, three or
     * four words. Longer words get rows with fewer words.
     */
    private static final int TWO_ROW_MAX_CHARS = 8;
    private static final int THREE_ROW_MAX_CHARS = 5;
    private static final int FOUR_ROW_MAX_CHARS = 3;
    private static final int ROW_COUNT_ONE = 1;
    private static final int ROW_COUNT_TWO = 2;
    private static final int ROW_COUNT_THREE = 3;
    private static final int ROW_COUNT_FOUR = 4;

    private OnClickListener buttonClickListener;
    /**
     * Read only by later setCiInfo calls. It must not be negative, since trimToLimit would pass it
     * to new ArrayList.
     */
    private int ciLimitCount;

    public CizuContentView(Context context) {
        super(context);
        resources = getResources();
        this.context = context;
        ciLimitCount = DEFAULT_LIMIT;
        initView();
    }

    public CizuContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();
        this.context = context;
        ciLimitCount = DEFAULT_LIMIT;
        initView();
    }

    public void setCiLimitCount(int limitCount) {
        ciLimitCount = limitCount;
    }

    public void setOnButtonClickListener(OnClickListener listener) {
        this.buttonClickListener = listener;
    }

    /**
     * Removes all earlier views, so each call replaces the content. An empty list leaves the area
     * empty, with no divider.
     */
    public void setCiInfo(List<CiInfo> infos) {
        int dividerHeight = resources.getDimensionPixelSize(R.dimen.margin);
        LinearLayout.LayoutParams dividerParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                   ViewGroup.LayoutParams.WRAP_CONTENT);
        dividerParams.setMargins(0, 0, 0, dividerHeight);
        contentLayout.removeAllViews();
        // only the first entry is shown
        for (CiInfo info : infos) {
            ImageView divider = new ImageView(context);
            divider.setBackgroundResource(R.color.dict_gray_f6f6f6);
            contentLayout.addView(divider, dividerParams);

            List<String> limitWords = trimToLimit(info.words);
            List<ButtonRow> row = groupWords(limitWords);
            addButtonRows(row);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        if (buttonClickListener != null) {
            buttonClickListener.onClick(v);
        }
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dict_view_cizu_content, this, true);
        contentLayout = (LinearLayout) findViewById(R.id.dict_linear_content);
    }

    /**
     * Returns the same list when it is within the limit. Otherwise it returns a new list, so 12
     * words with the limit 10 keeps the first 10.
     */
    private List<String> trimToLimit(List<String> ciList) {
        int size = ciList.size();
        if (size > ciLimitCount) {
            List<String> temp = new ArrayList<>(ciLimitCount);
            for (int i = 0; i < ciLimitCount; i++) {
                temp.add(ciList.get(i));
            }
            return temp;
        }
        return ciList;
    }

    // Puts as many words into a row as their widths allow (4, 3, 2 or 1 per row)
    private List<ButtonRow> groupWords(List<String> ciList) {
        // Missing words past the end are "" with width 0, so they pass every check. Five
        // two-character words therefore give a row of four and then a row of one word plus three
        // empty entries.
        int index = 0;
        List<ButtonRow> list = new ArrayList<>();
        int count = ciList.size();
        while (index < count) {
            String word1 = ciList.get(index);
            String word2 = "";
            if (index + 1 < count) word2 = ciList.get(index + 1);
            String word3 = "";
            if (index + 2 < count) word3 = ciList.get(index + 2);
            String word4 = "";
            if (index + 3 < count) word4 = ciList.get(index + 3);

            int width1 = DisplayUtils.countCodePoints(word1);
            int width2 = DisplayUtils.countCodePoints(word2);
            int width3 = DisplayUtils.countCodePoints(word3);
            int width4 = DisplayUtils.countCodePoints(word4);

            // Worked example for words of widths 1, 2, 6 and 1. Four per row fails (6>3) and three
            // fails (6>5), but two fits, so row one holds the first two words. Next, 6 and 1 fit
            // two again, so row two holds the last two. A word of nine or more code points always
            // gets a row to itself.
            if (width1 <= FOUR_ROW_MAX_CHARS && width2 <= FOUR_ROW_MAX_CHARS && width3 <= FOUR_ROW_MAX_CHARS &&
                width4 <= FOUR_ROW_MAX_CHARS) {
                ButtonRow row = new ButtonRow();
                row.count = ROW_COUNT_FOUR;
                row.words = new String[ROW_COUNT_FOUR];
                row.words[0] = word1;
                row.words[1] = word2;
                row.words[2] = word3;
                row.words[3] = word4;
                list.add(row);
                index += ROW_COUNT_FOUR;
            } else if (width1 <= THREE_ROW_MAX_CHARS && width2 <= THREE_ROW_MAX_CHARS && width3 <= THREE_ROW_MAX_CHARS) {
                ButtonRow row = new ButtonRow();
                row.count = ROW_COUNT_THREE;
                row.words = new String[ROW_COUNT_THREE];
                row.words[0] = word1;
                row.words[1] = word2;
                row.words[2] = word3;
                list.add(row);
                index += ROW_COUNT_THREE;
            } else if (width1 <= TWO_ROW_MAX_CHARS && width2 <= TWO_ROW_MAX_CHARS) {
                ButtonRow row = new ButtonRow();
                row.count = ROW_COUNT_TWO;
                row.words = new String[ROW_COUNT_TWO];
                row.words[0] = word1;
                row.words[1] = word2;
                list.add(row);
                index += ROW_COUNT_TWO;
            } else {
                ButtonRow row = new ButtonRow();
                row.count = ROW_COUNT_ONE;
                row.words = new String[ROW_COUNT_ONE];
                row.words[0] = word1;
                list.add(row);
                index += ROW_COUNT_ONE;
            }
        }
        return list;
    }

    private void addButtonRows(List<ButtonRow> list) {
        float textSize = resources.getDimension(R.dimen.text_size_14sp);
        int textColor = resources.getColor(R.color.text_gray_333333);
        int height = resources.getDimensionPixelSize(R.dimen.dimens_hanzi_detail_cizu_button_height);
        int leftMargin = resources.getDimensionPixelSize(R.dimen.dimens_ciyu_list_button_margin);
        int rightMargin = resources.getDimensionPixelSize(R.dimen.dimens_ciyu_list_button_margin);
        int rowMargin = resources.getDimensionPixelSize(R.dimen.margin);

        // A single params object is shared by every row, and another by every button. So every row
        // has the same fixed height and margins.
        LinearLayout.LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        rowParams.setMargins(rowMargin, rowMargin, rowMargin, rowMargin);

        // Zero width with weight 1 splits each row evenly among its buttons.
        LinearLayout.LayoutParams buttonsParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        buttonsParams.setMargins(leftMargin, 0, rightMargin, 0);
        for (ButtonRow row : list) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setLayoutParams(rowParams);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < row.count; i++) {
                String word = row.words[i];
                Button button = new Button(context);
                button.setPadding(0, 0, 0, 0);
                button.setLayoutParams(buttonsParams);
                // Empty padding words still get a button, so the columns stay aligned with full
                // rows. That button has no background, text or click listener.
                if (!TextUtils.isEmpty(word)) {
                    // The tag carries the word, so the click listener can tell which phrase was
                    // pressed.
                    button.setTag(word);
                    button.setText(word);
                    button.setTextColor(textColor);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    button.setBackgroundResource(R.drawable.dict_ciyu_button_selector);
                    button.setOnClickListener(this);
                } else {
                    button.setBackgroundDrawable(null);
                }
                button.setGravity(Gravity.CENTER);
                rowLayout.addView(button);
            }
            contentLayout.addView(rowLayout);
        }
    }

    private class ButtonRow {
        public String[] words;
        /**
         * Always equals words.length, as groupWords sets both together.
         */
        public int count;
    }

    public static class CiInfo {
        public List<String> words;
    }
}
