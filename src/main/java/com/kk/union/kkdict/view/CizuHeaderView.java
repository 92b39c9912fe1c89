/*
 * Builds rows of tappable single-character cells from a string and opens a character's detail page
 * when one is tapped. setShowContent stores the text and posts WordLayoutBuilder, which clears the
 * view, works out how many cells fit across the current width and adds one horizontal LinearLayout
 * per row. Each cell is tagged with its Unicode code point. A tap sends that code point to
 * DictQueryManager with the cell's WordClickListener as callback, and a result with a nonzero id
 * starts DetailActivity. The text, the typeface and the runnable are shared fields, so a later
 * setShowContent changes what the next run draws.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.kkdict.activity.DetailActivity;
import com.kk.union.kkdict.charlookup.CharDao;
import com.kk.union.kkdict.data.DictQueryManager;
import com.kk.union.kkdict.data2.DictPrefs;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.TypefaceCache;

public class CizuHeaderView extends LinearLayout {
    private Context context;
    /**
     * One runnable is reused for every post; it reads content when it runs, not when it was
     * posted.
     */
    private WordLayoutBuilder layoutRunnable;
    private String content;
    private Typeface typeface;

    public CizuHeaderView(Context context) {
        super(context);
        this.context = context;
        layoutRunnable = new WordLayoutBuilder();
    }

    public CizuHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        layoutRunnable = new WordLayoutBuilder();
        // Only this constructor loads a typeface; with the one-argument constructor the field
        // stays null and each cell gets a null typeface.
        typeface = TypefaceCache.getTypeface(context, 1);
    }

    public void setShowContent(String content) {
        // Null or empty text is ignored and the earlier rows stay. Posting defers the build until
        // queued layout work has run, so getWidth below normally holds the measured width.
        if (!TextUtils.isEmpty(content)) {
            this.content = content;
            CizuHeaderView.this.post(layoutRunnable);
        }
    }

    private class WordLayoutBuilder implements Runnable {

        @Override
        public void run() {
            // Clearing first means each run fully replaces the rows from earlier runs.
            CizuHeaderView.this.removeAllViews();
            Resources resources = getResources();
            float textSize = resources.getDimensionPixelSize(R.dimen.text_size_37sp);
            int textColor = resources.getColor(R.color.text_gray_333333);

            ViewGroup.LayoutParams childParams =
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            int selectIndex = 0;
            int index = 0;
            // number of characters added so far; equals selectIndex only on the first row
            int addedCount = 0;
            int charLength = 0;
            int defaultCountPerLine = 0;
            int viewWidth = getWidth();
            // With a width of 0 (view not laid out yet) nothing is added, and the view stays empty
            // until setShowContent is called again.
            if (viewWidth != 0) {
                viewWidth = viewWidth - resources.getDimensionPixelSize(R.dimen.margin) * 2;
                // Cells per row is the usable width divided by the cell background's minimum
                // width, e.g. (1080 − 2·30) / 120 = 8 cells.
                defaultCountPerLine = viewWidth / resources.getDrawable(R.drawable.dict_detail_word_small_bg).getMinimumWidth();

                charLength = content.length();
                // index walks UTF-16 chars; a character outside the BMP takes two chars, and its
                // low surrogate is skipped here and in the inner loop so the pair gets only one
                // cell.
                while (index < charLength) {
                    int pointIndex = index;
                    if (Character.isLowSurrogate(content.charAt(pointIndex))) {
                        index++;
                        continue;
                    }
                    // selectIndex counts cells in the current row and restarts at 0 for each new
                    // row.
                    selectIndex = 0;
                    LinearLayout child = new LinearLayout(context);
                    child.setLayoutParams(childParams);
                    child.setOrientation(LinearLayout.HORIZONTAL);
                    // Fills one row until it holds defaultCountPerLine cells or the text ends;
                    // each continue goes back for the next char.
                    while (true) {
                        if (selectIndex < defaultCountPerLine) {
                            pointIndex = index;
                            if (Character.isLowSurrogate(content.charAt(pointIndex))) {
                                index++;
                                if (index < charLength) {
                                    continue;
                                }
                            } else {
                                // On a high surrogate codePointAt returns the whole supplementary
                                // code point, so the cell shows the full character.
                                String singleText = DisplayUtils.codePointToString(content.codePointAt(index));
                                TextView singleTxt = new TextView(context);
                                singleTxt.setLayoutParams(childParams);

                                singleTxt.setGravity(Gravity.CENTER);
                                singleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);


                                singleTxt.setText(singleText);
                                singleTxt.setTypeface(CizuHeaderView.this.typeface);
                                singleTxt.setTextColor(textColor);

                                // the first row gets the highlighted backgrounds
                                if (selectIndex == 0) {
                                    // Four backgrounds by position: with 4 cells per row and text
                                    // "ABCDEF", A (first cell overall) gets small_bg, B to D (rest
                                    // of the first row, where addedCount still equals selectIndex)
                                    // get bg_2, E (first cell of a later row) gets bg_1 and F gets
                                    // bg_3.
                                    if (addedCount == selectIndex) {
                                        singleTxt.setBackgroundResource(R.drawable.dict_detail_word_small_bg_selector);
                                    } else {
                                        singleTxt.setBackgroundResource(R.drawable.dict_detail_word_small_bg_1_selector);
                                    }
                                } else {
                                    if (addedCount == selectIndex) {
                                        singleTxt.setBackgroundResource(R.drawable.dict_detail_word_small_bg_2_selector);
                                    } else {
                                        singleTxt.setBackgroundResource(R.drawable.dict_detail_word_small_bg_3_selector);
                                    }
                                }

                                singleTxt.setOnClickListener(new WordClickListener());
                                // The tag is the code point boxed as an Integer;
                                // WordClickListener.onClick unboxes it as the query key.
                                singleTxt.setTag(content.codePointAt(index));

                                child.addView(singleTxt);

                                index++;
                                addedCount++;
                                selectIndex++;
                                if (index < charLength) {
                                    continue;
                                }
                            }
                        }
                        break;
                    }
                    CizuHeaderView.this.addView(child);
                }
            }
        }
    }


    /**
     * Each cell gets its own instance, which is also the query callback, so the result of a tap
     * comes back to that instance's onResult.
     */
    private class WordClickListener implements View.OnClickListener, DbWorker.ResultCallback {

        @Override
        public void onClick(View v) {
            int id = (Integer) v.getTag();
            // The answer is delivered to onResult under the same event id 10019.
            DictQueryManager.getInstance().queryItemByLevel(10019, id, 51L, this);
        }

        @Override
        public void onResult(int eventId, Object objResult) {
            switch (eventId) {
                case 10019:
                    CharDao.CharInfo charInfo = (CharDao.CharInfo) objResult;
                    // An id of 0 is taken as no match, and nothing is opened.
                    if (charInfo.id != 0) {
                        Intent intent = new Intent(context, DetailActivity.class);
                        intent.putExtra("id", charInfo.id);
                        context.startActivity(intent);

                        if (DictPrefs.isAutoPlayOn(context)) {
                        }
                    }
                    break;
                default:
                    // Any other event id is only logged.
                    Logger2.logUnhandled(eventId);
                    break;
            }
        }

    }

}
