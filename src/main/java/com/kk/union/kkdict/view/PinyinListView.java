/*
 * A vertical layout holding a ListView of WordListAdapter rows, a ListViewIndicator bound to that
 * list, and a FooterViewOfListView appended to it. setItems and setItemsAndScroll hand the rows to
 * the adapter and rebind the indicator. 250 ms later they size the footer so that the final
 * section plus the footer fill the list's height, then select a position. Footer events are
 * forwarded to the FooterClickListener, which must be set before any footer event arrives.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.kk.opensource.view.ListViewIndicator;
import com.kk.union.R;
import com.kk.union.kkdict.charlookup.PinyinDao;
import com.kk.union.kkdict.view.WordListAdapter.ListRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 汉字查询结果列表
 */
public class PinyinListView extends LinearLayout implements FooterViewOfListView.OnFooterEventListener {

	private Context context;
	private ListView listView;
	private ListViewIndicator indicator;
	private WordListAdapter adapter;
	/**
	 * This is the same list object passed to setItems; clearList empties it in place, so the
	 * caller's list is cleared too.
	 */
	private List<ListRow> items;
	private FooterClickListener footerClickListener;
    private FooterViewOfListView footerView;
    
	private int currentIndex;
	private boolean ready;
	
	public static final String KEY_WORD = "word";
	public static final String KEY_NUMBER = "number";
	public static final int DEFAULT_ITEM_COUNT = 5;

	public PinyinListView(Context context) {
		super(context);
		this.context = context;
		items = new ArrayList<ListRow>();
		initView();
	}
	
	public PinyinListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		items = new ArrayList<ListRow>();
		initView();
	}

    public void setOnFooterViewButtonClickListener(FooterClickListener l) {
        this.footerClickListener = l;
    }
    
    public void setItems(List<ListRow> rows) {
    	items = rows;
    	refreshAdapter();
    	// The task reads items when it runs, so another setItems within 250 ms changes what it
    	// measures.
    	listView.postDelayed(new ScrollToPositionTask(0), 250);
    }
    
    public void setItemsAndScroll(List<ListRow> rows, int position) {
    	items = rows;
    	refreshAdapter();
    	listView.postDelayed(new ScrollToPositionTask(position), 250);
    }

    private class ScrollToPositionTask implements Runnable {

        int position;
        
    	public ScrollToPositionTask(int position) {
    		this.position = position;
    	}
    	
		@Override
		public void run() {
            int footerHeight = 0;
		    int totalHeight = 0;
            // Walks back from the last row, adding content row heights until it reaches the last
            // header, then adds that header and stops. For example, an 800px list ending with a
            // 40px header and three 60px rows gives a total of 220 and a footer of 580, so the
            // last section can reach the top.
            for (int i = items.size() - 1; i >= 0; --i) {
                ListRow row = items.get(i);
                if (row.rowType == WordListAdapter.TYPE_HEADER) {
                    totalHeight += adapter.getHeaderHeight();
                    break;
                }
                totalHeight += adapter.getContentHeight();
            }
            footerHeight = listView.getHeight() - totalHeight;
            footerView.setFooterHeight(footerHeight);
            listView.setSelection(position);
		}
    }
    
    public void clearList() {
    	// The adapter is detached before the rows are cleared, and the footer is left shown with
    	// zero height.
    	listView.setAdapter(null);
        items.clear();
        adapter.notifyDataSetChanged();
        footerView.show();
        footerView.setLayoutParams(new AbsListView.LayoutParams(
            LayoutParams.MATCH_PARENT, 0));
    }

    private void initView() {
		this.currentIndex = 0;
		this.ready = true;
 		LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);  
        inflater.inflate(R.layout.dict_word_list_view, this);
        listView = (ListView) findViewById(R.id.dict_list_container);
        indicator = (ListViewIndicator) findViewById(R.id.dict_listview_indicator_pinyin);
        indicator.setIndicatorColorResource(R.color.union_main_green);
        indicator.setTextColorResources(R.color.text_gray_333333, R.color.union_main_green);
        indicator.setTextSize(14);
        indicator.setDefaultItemCount(DEFAULT_ITEM_COUNT);
        adapter = new WordListAdapter(context);
        footerView = new FooterViewOfListView(context);
        // The footer is added before any setAdapter call, which ListView requires for footers on
        // older Android versions.
        listView.addFooterView(footerView);
    }

    private void refreshAdapter() {
        adapter.setItems(items);
        // setAdapter runs on every refresh, so the list rebinds and the indicator is pointed at it
        // again.
        listView.setAdapter(adapter);
        indicator.setListView(listView);
    } 
    
    public static class ItemInfo {
        public String text;
        public int position;
        public ItemInfo(String text) {
            this.text = text;
        }
    }
    
    public void setPinTypeInfos(List<HashMap<String,Object>> infos) {
    	indicator.setHeaderInfo(infos);
    }
    
	public interface FooterClickListener {
        public void onIndexSelected(int index);
        public void onTextSelected(String text);
    }
    
	@Override
	public void onCode(int code) {
		// The list is cleared before the listener runs, so rows the listener sets afterwards are
		// not wiped.
		clearList();
		footerClickListener.onIndexSelected(code);
	}

	@Override
	public void onMessage(String message) {
		footerClickListener.onTextSelected(message);
	}
	
	public int getPinyinPosition(PinyinDao.PinyinEntry py) {
	    return footerView.computeState(py);
	}
}
