/*
 * Shows a sectioned hanzi list with a tab indicator, a drop-down grid of jump targets and a footer
 * whose height is set after each load, all inflated into this LinearLayout. Callers first add jump
 * entries with setPopupBtnInfos, each a map holding a label under KEY_WORD and an Integer list
 * position under KEY_NUMBER. They then pass rows to setWordList, which binds them to
 * WordListAdapter and later sizes the footer. The more button toggles the popup and keeps its open
 * state as a Boolean tag; picking a grid cell scrolls the list to that entry's position. When the
 * footer reports a code, the view resets itself and passes the position on to the
 * OnGotoAllWordClickListener.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kk.opensource.view.ListViewIndicator;
import com.kk.union.R;
import com.kk.union.kkdict.charlookup.RadicalDao;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class HanziListView extends LinearLayout implements View.OnClickListener, FooterViewOfListView.OnFooterEventListener {
    private ListView listView;
    private ListViewIndicator indicatorView;
    private ImageView moreButton;
    private PopupWindow popupWindow;

    private List<WordListAdapter.ListRow> wordList;
    /**
     * Jump entries for the popup grid; PopupAdapter and the item click listener both index into
     * this list by grid position.
     */
    private List<HashMap<String, Object>> popupInfos;
    private WordListAdapter wordAdapter;
    private BaseAdapter popupAdapter;

    /**
     * Must be set before the footer can fire onCode, which calls it without a null check.
     */
    private OnGotoAllWordClickListener gotoAllListener;

    private PopupItemClickListener itemClickListener;
    public interface OnGotoAllWordClickListener{
        public void onGotoAllWord(int position);
    }
    
    private FooterViewOfListView footerView;
    
    
    public static final int TYPE_RADICAL = 0;
    
    public static final int TYPE_STROKE = TYPE_RADICAL + 1;
    
    public static final int TYPE_PINYIN = TYPE_RADICAL + 2;
    
    public static final int TYPE_ORDER = TYPE_RADICAL + 3;
    
    public static final int TYPE_CUSTOM = TYPE_RADICAL + 4;

    private Context context;
    public HanziListView(Context context) {
        super(context);
        this.context = context;
        wordList = new LinkedList<WordListAdapter.ListRow>();
        popupInfos = new LinkedList<HashMap<String, Object>>();
        initViews();
    }
    public HanziListView(Context context, AttributeSet attr){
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
     * Appends rather than replaces, so a second call without reset() duplicates the entries. Call
     * this before setWordList, which decides from this list whether the more button is enabled.
     */
    public void setPopupBtnInfos(List<HashMap<String, Object>> infos){
        int size = infos.size();
        for (int i = 0; i < size; i++) {
            popupInfos.add(infos.get(i));
        }
        
    }
    
    public void setHeaderBtnInfos(List<HashMap<String, Object>> infos){
        indicatorView.setHeaderInfo(infos);
    }


    /**
     * Keeps the caller's list itself, so a later reset() empties the caller's list too. With no
     * jump entries the button is disabled but its icon is left unchanged.
     */
    public void setWordList(List<WordListAdapter.ListRow> data) {
        if (popupInfos.size() == 0) {
            moreButton.setEnabled(false);
        } else {
            moreButton.setImageResource(R.drawable.union_arrow_down);
            moreButton.setEnabled(true);
        }
        popupAdapter.notifyDataSetChanged();
        this.wordList = data;
        refreshWordList();
        // The 250 ms delay gives the list time to be laid out, so getHeight() returns its real
        // height instead of 0.
        listView.postDelayed(new FooterOffsetRunnable(), 250);
    }

    // Sizes the footer from the list height left over by the last section.
    private class FooterOffsetRunnable implements Runnable {
        @Override
        public void run() {
            int listHeight = listView.getHeight();
            int contentHeight = 0;
            // Walks back from the last row, adding one content height per row until it reaches the
            // nearest header row, whose height is added before stopping. E.g. a list height of
            // 800, with the last rows being a header and then three items, a header height of 40
            // and a content height of 60, gives 3*60 + 40 = 220, so the footer gets 800 - 220 =
            // 580. With no header row, every row is counted.
            for (int i = wordList.size() -1; i >= 0; i--) {
                WordListAdapter.ListRow row = wordList.get(i);
                if (row.rowType == WordListAdapter.TYPE_HEADER) {
                    contentHeight += wordAdapter.getHeaderHeight();
                    break;
                }
                contentHeight += wordAdapter.getContentHeight();
            }
            // Negative when the last section is taller than the list; the value is passed to the
            // footer unchanged.
            int offset = listHeight - contentHeight;
            footerView.setFooterHeight(offset);
        }
        
    }
    
    public void reset(){
        // The adapter is detached before its rows are cleared; setWordList attaches it again
        // through refreshWordList.
        listView.setAdapter(null);
        wordList.clear();
        wordAdapter.notifyDataSetChanged();
        if (popupInfos != null) {
            popupInfos.clear();
        }
        if(popupAdapter != null){
            popupAdapter.notifyDataSetChanged();
        }
        footerView.show();
        // -1 is MATCH_PARENT width; a height of 0 collapses the footer until the next setWordList
        // sizes it again.
        footerView.setLayoutParams(new AbsListView.LayoutParams(-1, 0));
        
    }

    private void initViews() {
        itemClickListener = new PopupItemClickListener();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates straight into this layout, so the findViewById calls below search this view's
        // own children.
        inflater.inflate(R.layout.dict_view_word_list_view_bushou, this);

        indicatorView = (ListViewIndicator) findViewById(R.id.dict_listview_indicator_hanzi);
        listView = (ListView) findViewById(R.id.dict_list_container);
        indicatorView.setIndicatorColorResource(R.color.union_main_green);
        indicatorView.setTextColorResources(R.color.text_gray_333333, R.color.union_main_green);
        indicatorView.setTextSize(13);
        
        moreButton = (ImageView) findViewById(R.id.dict_button_bushou_bihuashu_more);
        // The tag holds whether the popup is open; onClick casts it to Boolean, so it has to be
        // set before any click arrives.
        moreButton.setTag(false);
        wordAdapter = new WordListAdapter(context);
        footerView  = new FooterViewOfListView(context);
        // The footer is added before any adapter is set, as ListView requires on older platform
        // versions.
        listView.addFooterView(footerView);
        // initPopup needs moreButton already looked up, since it attaches the click listener to
        // it.
        initPopup();
    }
    /**
     * ListView positions count header views before the rows, so the KEY_NUMBER positions used by
     * the popup include any headers added here.
     */
    public void addHeaderView(View headerView){
        listView.addHeaderView(headerView);
    }

    private void initPopup() {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dict_view_bushouresult_popupwindow, null);
        GridView gridView = (GridView) view
                .findViewById(R.id.dict_bushou_popupwindow_gridview_id);
        popupAdapter = new PopupAdapter();
        gridView.setAdapter(popupAdapter);
        gridView.setOnItemClickListener(itemClickListener);
        // A transparent selector hides the grid's press highlight.
        gridView.setSelector(new ColorDrawable(0));

        popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, false);
        // The background drawable and focusability let an outside touch or the back key close the
        // popup; onDismiss then puts the button back into its closed state.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                moreButton.setTag(false);
                moreButton.setImageResource(R.drawable.union_arrow_down);
            }
        });
        moreButton.setOnClickListener(this);
    }

    private void refreshWordList() {
        wordAdapter.setItems(wordList);
        listView.setAdapter(wordAdapter);
        
        indicatorView.setListView(listView);
    }

    @Override
    public void onClick(View view) {
        if (view.equals(moreButton)) {
            // The open state comes from the tag, not from popupWindow.isShowing(); the dismiss
            // listener keeps the two in step when the popup closes some other way.
            boolean isPopupOpen = (Boolean) moreButton.getTag();
            if (isPopupOpen) {
                moreButton.setTag(false);
                moreButton.setImageResource(R.drawable.union_arrow_down);
                popupWindow.dismiss();
            } else {
                moreButton.setTag(true);
                moreButton.setImageResource(R.drawable.union_arrow_up);
                popupWindow.showAsDropDown(moreButton);
                onPopupOpened();
            }
        }

    }
    
    private void onPopupOpened(){
    
    }

    private class PopupItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int position,
                long id) {
            // The entry's KEY_NUMBER value must be an Integer, or the cast throws; it is used
            // directly as the ListView position to jump to.
            int number = (Integer) popupInfos
                    .get(position).get(KEY_NUMBER);
            listView.setSelection(number);
            onPopupOpened();
            // The dismissal is posted to the message queue, so it runs after this click callback
            // returns rather than inside it.
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    popupWindow.dismiss();
                }
            });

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
            // Each call inflates a fresh cell; the label is the KEY_WORD value's toString(), so
            // every entry needs a non-null word.
            View view = inflater.inflate(
                    R.layout.dict_view_item_navigation_popupwindow, null);
            TextView textView = (TextView) view
                    .findViewById(R.id.dict_bushouresult_poppupwindow_button_id);
            String text = popupInfos.get(position).get(KEY_WORD).toString();
            textView.setText(text);
            return view;
        }

    }

    /**
     * Clears all rows, entries and footer state before handing the position to gotoAllListener.
     */
    @Override
    public void onCode(int toPosition) {
        reset();
        gotoAllListener.onGotoAllWord(toPosition);
    }

    @Override
    public void onMessage(String message) {
        
    }
    
    /**
     * Both lookups are answered entirely by the footer view.
     */
    public int findPosition(RadicalDao.RadicalEntry radical) {
        return footerView.computeState(radical);
    }
    
    public int findPositionByWord(String key) {
        return footerView.computeStateByName(key);
    }

    public final static String KEY_WORD = "word";
    public final static String KEY_NUMBER = "number";

    /**
     * Holds the same word and number pair that the popup maps carry under KEY_WORD and KEY_NUMBER.
     */
    public static class PopupItemInfo {
        public String word;
        public int number;
    }
}
