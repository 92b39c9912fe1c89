/*
 * Two-tab toggle control: a tap on either tab reports TAB_FIRST or TAB_SECOND to the registered
 * listener, then swaps the background drawable and text colours to mark that tab. showSelection
 * updates only the visuals, so callers can set the initial tab without triggering the listener.
 */
package com.kk.union.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.log.ErrorReporter;

public class SingleChoiceSwitcher extends LinearLayout implements View.OnClickListener {

    /**
     * Kept for resolving colours in showSelection.
     */
    private Context context;
    private View container;
    private TextView firstTab;
    private TextView secondTab;
    private ImageView background;

    /**
     * Must be set before either tab is clicked; onClick calls it without a null check.
     */
    OnSelectedListener listener;

    /**
     * These values are both the listener's argument and the keys showSelection accepts.
     */
    public static final int TAB_FIRST = 1;
    public static final int TAB_SECOND = 2;

    public SingleChoiceSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(this.context);
    }

    private void initViews(Context context) {
        // attachToRoot is true, so the inflated views become children of this layout and container
        // is this view itself.
        container = LayoutInflater.from(context).inflate(R.layout.view_tab_switcher, this, true);
        firstTab = (TextView) container.findViewById(R.id.tab_switcher_first);
        secondTab = (TextView) container.findViewById(R.id.tab_switcher_second);
        background = (ImageView) container.findViewById(R.id.tab_switcher_bg);
        firstTab.setOnClickListener(this);
        secondTab.setOnClickListener(this);
    }

    public void setSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // The listener is notified before the visuals change; only the second tab also records an
        // analytics event.
        if (view.equals(firstTab)) {
            listener.onSelected(TAB_FIRST);
            showSelection(TAB_FIRST);
        } else if (view.equals(secondTab)) {
            listener.onSelected(TAB_SECOND);
            showSelection(TAB_SECOND);
            ErrorReporter.onEvent(getContext(), "picture_mine_open_click");
        }
    }

    public void showSelection(int type) {
        // Values other than TAB_FIRST and TAB_SECOND leave the display unchanged.
        switch (type) {
            case TAB_FIRST:
                background.setBackgroundResource(R.drawable.tab_switcher_1_selector);
                firstTab.setTextColor(context.getResources().getColor(R.color.union_main_green));
                secondTab.setTextColor(context.getResources().getColor(R.color.white));
                break;
            case TAB_SECOND:
                background.setBackgroundResource(R.drawable.tab_switcher_2_selector);
                firstTab.setTextColor(context.getResources().getColor(R.color.white));
                secondTab.setTextColor(context.getResources().getColor(R.color.union_main_green));
                break;
            default:
                break;
        }
    }

    /**
     * Receives TAB_FIRST or TAB_SECOND whenever a tab is tapped, including a tap on the tab
     * already selected.
     */
    public interface OnSelectedListener {
        void onSelected(int position);
    }

}
