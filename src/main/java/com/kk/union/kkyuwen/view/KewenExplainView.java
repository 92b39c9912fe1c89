/*
 * A scrolling page that shows one explanation item as a larger title over spaced body text, built
 * in code with no layout file. showItem swaps the item in and returns to the top.
 */
package com.kk.union.kkyuwen.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kk.union.db.book.query.ExplainInfoTable;

/**
 * One page of a lesson's explanations: the card's title over its text, scrolling.
 */
public class KewenExplainView extends ScrollView {

    private final TextView titleText;
    private final TextView contentText;

    public KewenExplainView(Context context) {
        super(context);
        // 16dp in pixels, for example 32px at density 2; the body text gets half of it as its top
        // gap.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTextColor(0xff333333);
        contentText = new TextView(context);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentText.setTextColor(0xff555555);
        contentText.setPadding(0, padding / 2, 0, 0);
        contentText.setLineSpacing(0, 1.3f);
        layout.addView(titleText);
        layout.addView(contentText);
        addView(layout);
    }

    public void showItem(ExplainInfoTable.ExplainItem item, int bookId) {
        titleText.setText(item.title);
        contentText.setText(item.content);
        // Back to the top so a reused page does not open midway through the new item.
        scrollTo(0, 0);
    }
}
