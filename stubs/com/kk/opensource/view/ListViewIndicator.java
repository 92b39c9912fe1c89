// Stand-in for the maker's open-source view library com.kk.opensource (own code): an index bar
// for a ListView. Each header entry (a map with "word", the label, and "number", the list
// position it starts at) becomes a tab; a tap scrolls the list there, and the tab of the
// section at the top of the list is marked while the list scrolls.
package com.kk.opensource.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListViewIndicator extends HorizontalScrollView {
    private final LinearLayout tabs;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> positions = new ArrayList<Integer>();
    private int indicatorColor = 0xFF35B558;
    private int textColor = Color.DKGRAY;
    private int selectedTextColor = 0xFF35B558;
    private float textSizeSp = 14;
    private int defaultItemCount;
    private int selected = -1;
    private ListView listView;

    public ListViewIndicator(Context context) {
        this(context, null);
    }

    public ListViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setIndicatorColorResource(int resId) {
        indicatorColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setTextColorResources(int normalResId, int selectedResId) {
        textColor = ContextCompat.getColor(getContext(), normalResId);
        selectedTextColor = ContextCompat.getColor(getContext(), selectedResId);
        select(selected);
    }

    public void setTextSize(int sp) {
        textSizeSp = sp;
        select(selected);
    }

    /** How many tabs fit the width; more scroll sideways (0: all share the width). */
    public void setDefaultItemCount(int count) {
        defaultItemCount = count;
        requestLayout();
    }

    public void setHeaderInfo(List<HashMap<String, Object>> infos) {
        tabs.removeAllViews();
        positions.clear();
        selected = -1;
        for (int i = 0; i < infos.size(); i++) {
            HashMap<String, Object> info = infos.get(i);
            Object word = info.get("word");
            Object number = info.get("number");
            final int position = number instanceof Number ? ((Number) number).intValue() : 0;
            positions.add(position);
            TextView tab = new TextView(getContext());
            tab.setText(word == null ? "" : word.toString());
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                    if (listView != null) {
                        listView.setSelection(position);
                    }
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        select(positions.isEmpty() ? -1 : 0);
        requestLayout();
    }

    public void setListView(ListView list) {
        this.listView = list;
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int section = -1;
                for (int i = 0; i < positions.size(); i++) {
                    if (positions.get(i) <= firstVisibleItem) {
                        section = i;
                    }
                }
                if (section >= 0 && section != selected) {
                    select(section);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = tabs.getChildCount();
        if (defaultItemCount > 0 && count > defaultItemCount && width > 0) {
            int tabWidth = width / defaultItemCount;
            for (int i = 0; i < count; i++) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabs.getChildAt(i).getLayoutParams();
                lp.width = tabWidth;
                lp.weight = 0;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void select(int index) {
        selected = index;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            tab.setTextColor(i == index ? selectedTextColor : textColor);
            tab.setSelected(i == index);
        }
        if (index >= 0 && index < tabs.getChildCount()) {
            View tab = tabs.getChildAt(index);
            smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selected < 0 || selected >= tabs.getChildCount()) {
            return;
        }
        View tab = tabs.getChildAt(selected);
        int lineHeight = (int) (2 * getResources().getDisplayMetrics().density);
        paint.setColor(indicatorColor);
        canvas.drawRect(tab.getLeft(), getHeight() - lineHeight, tab.getRight(), getHeight(), paint);
    }
}
