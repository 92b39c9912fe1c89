/*
 * Shows a sectioned word list whose catalog view opens a drop-down grid of jump targets, with a
 * footer under the rows that is sized after each load. Callers add jump entries with
 * setPopupWindowItemInfos, each a map with a label under KEY_WORD and an Integer list position
 * under KEY_NUMBER. They then call setWordList to bind rows to WordListAdapter. Clicking the
 * catalog view toggles the popup, and the open state is kept as a Boolean tag on headerText.
 * Picking a cell scrolls the list and closes the popup, and a footer code resets the view and
 * passes the position to OnGotoAllWordClickListener.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.TypefaceCache;
import com.kk.union.kkdict.charlookup.CountQuery;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class HanziListViewOfBihuashu extends LinearLayout implements
        View.OnClickListener, FooterViewOfListView.OnFooterEventListener {
    private ListView listView;
    private View catalogView;
    private PopupWindow popupWindow;
    private TextView headerText;

    /**
     * setWordList replaces this with the caller's list, and reset() then clears that same list
     * object.
     */
    private List<WordListAdapter.ListRow> wordList;
    private List<HashMap<String, Object>> popupInfos;
    private WordListAdapter wordAdapter;
    private BaseAdapter popupAdapter;
    private FooterViewOfListView footerView;

    /**
     * onCode calls this with no null check, so it must be set before the footer can fire.
     */
    private OnGotoAllWordClickListener gotoAllListener;

    private int margin;

    public static final String KEY_WORD = "word";
    public static final String KEY_NUMBER = "number";

    public interface OnGotoAllWordClickListener {
        public void onGotoAllWord(int position);
    }

    private Context context;

    /**
     * Returns false, so any view it is attached to still handles the touch as usual.
     */
    private class NoOpTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            return false;
        }

    }

    public HanziListViewOfBihuashu(Context context) {
        super(context);
        this.context = context;
        wordList = new LinkedList<WordListAdapter.ListRow>();
        popupInfos = new LinkedList<HashMap<String, Object>>();
        initViews();
    }

    public HanziListViewOfBihuashu(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        wordList = new LinkedList<WordListAdapter.ListRow>();
        popupInfos = new LinkedList<HashMap<String, Object>>();
        initViews();
    }

    public void setOnGotoAllWordClickListener(
            OnGotoAllWordClickListener gotoAllListener) {
        this.gotoAllListener = gotoAllListener;

    }

    /**
     * Adds to the existing entries; only reset() clears them, so repeated calls without a reset
     * duplicate the grid cells.
     */
    public void setPopupWindowItemInfos(List<HashMap<String, Object>> infos) {
        int size = infos.size();
        for (int i = 0; i < size; i++) {
            popupInfos.add(infos.get(i));
        }
    }

    public void setWordList(List<WordListAdapter.ListRow> data) {
        // Refreshes the grid for entries added since the last load; unlike HanziListView, nothing
        // here is enabled or disabled by the entry count.
        popupAdapter.notifyDataSetChanged();
        this.wordList = data;
        refreshWordList();
        listView.postDelayed(new FooterOffsetRunnable(), 250);
    }

    // Sizes the footer from the list height left over by the last section.
    private class FooterOffsetRunnable implements Runnable {
        @Override
        public void run() {
            int listHeight = listView.getHeight();
            int contentHeight = 0;
            // Sums one content height for each trailing row back to the nearest header, plus that
            // header's height. E.g. a list height of 600, a header height of 40 and two rows of 50
            // give a footer of 600 - 140 = 460.
            for (int i = wordList.size() -1; i >= 0; i--) {
                WordListAdapter.ListRow row = wordList.get(i);
                if (row.rowType == WordListAdapter.TYPE_HEADER) {
                    contentHeight += wordAdapter.getHeaderHeight();
                    break;
                }
                contentHeight += wordAdapter.getContentHeight();
            }
            int offset = listHeight - contentHeight;
            footerView.setFooterHeight(offset);
        }

    }

    public void reset() {
        // Detaching the adapter first leaves the list empty until setWordList binds it again.
        listView.setAdapter(null);
        wordList.clear();
        wordAdapter.notifyDataSetChanged();
        if (popupInfos != null) {
            popupInfos.clear();
        }
        if (popupAdapter != null) {
            popupAdapter.notifyDataSetChanged();
        }
        // 底部添加view显示
        footerView.show();
        footerView
                .setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 0));
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dict_view_word_list_view_bihuashu, this);

        listView = (ListView) findViewById(R.id.dict_list_container);
        catalogView = findViewById(R.id.dict_bihuashu_word_list_catalog_text);
        headerText = (TextView) findViewById(R.id.dict_bihuashu_header_text);
        // The tag carries the popup's open state; onClick casts it to Boolean, so it is set here
        // before any click can arrive.
        headerText.setTag(false);
        wordAdapter = new WordListAdapter(context);

        // 底部添加view显示
        footerView = new FooterViewOfListView(context);
        // Added before any adapter is set, which ListView requires on older platform versions.
        listView.addFooterView(footerView);

        initPopup();

        // The catalog view receives the clicks, while headerText only carries the state and its
        // selected look.
        catalogView.setOnClickListener(this);

        margin = getResources().getDimensionPixelSize(R.dimen.margin);
    }

    private void initPopup() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dict_view_item_grade_word_list_popupwindow, null);
        GridView gridView = (GridView) view
                .findViewById(R.id.dict_popupwindow_gridview_id);
        popupAdapter = new PopupAdapter();
        gridView.setAdapter(popupAdapter);
        gridView.setOnItemClickListener(new PopupItemClickListener());
        gridView.setSelector(new ColorDrawable(0));

        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, false);
        // The background and focusability let an outside touch or the back key close the popup,
        // and onDismiss then clears the tag and selection so the next click opens it again.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                headerText.setTag(false);
                headerText.setSelected(false);
            }
        });
    }

    private void refreshWordList() {
        wordAdapter.setItems(wordList);
        listView.setAdapter(wordAdapter);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(catalogView)) {
            boolean isPopupOpen = (Boolean) headerText.getTag();
            if (isPopupOpen) {
                headerText.setTag(false);
                headerText.setSelected(false);
                popupWindow.dismiss();
            } else {
                headerText.setTag(true);
                headerText.setSelected(true);
                popupWindow
                        .showAsDropDown(catalogView, 0, (int) -DisplayUtils.dpToPx(context, 5));
            }
        }
    }

    private class PopupItemClickListener implements AdapterView.OnItemClickListener {

        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int position,
                long id) {
            // KEY_NUMBER must hold an Integer, or the cast throws; it is used directly as the
            // ListView position to jump to.
            int number = (Integer) popupInfos
                    .get(position).get(KEY_NUMBER);
            listView.setSelection(number);
            // Unlike HanziListView, the popup is dismissed directly inside the click callback.
            popupWindow.dismiss();

        }
    }

    private class PopupAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public PopupAdapter() {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return popupInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return popupInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(
                    R.layout.dict_view_item_navigation_popupwindow, null);
            TextView textView = (TextView) view
                    .findViewById(R.id.dict_bushouresult_poppupwindow_button_id);
            String text = popupInfos.get(position).get(KEY_WORD).toString();
            textView.setText(text);
            // Labels for which DisplayUtils.startsWithPlainChar is true get the cached typeface
            // with index 3; others keep the layout's typeface.
            if (DisplayUtils.startsWithPlainChar(text)) {
                textView.setTypeface(TypefaceCache.getTypeface(context, 3));
            }
            return view;

        }

    }

    /**
     * The position is computed entirely by the footer view from the count row.
     */
    public int findPosition(CountQuery.CountRow countRow) {
        return footerView.computeState(countRow);
    }

    @Override
    public void onCode(int toPosition) {
        // Clears rows, entries and footer state before the listener is told the position.
        reset();
        gotoAllListener.onGotoAllWord(toPosition);
    }

    @Override
    public void onMessage(String message) {
    }

}
