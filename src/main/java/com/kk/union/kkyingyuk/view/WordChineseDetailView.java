/*
 * Loads the Chinese-word results for a ZhWordQuery entry and shows them in a list. setViewsVaule
 * asks AsyncWordChinese for the entry's meanings, and its callback swaps the returned ChineseItem
 * list into itemsList, which ResultAdapter reads. Rows are either tappable word rows or
 * heading-style explanation rows. Taps on word rows pass the word and meaning to
 * OnItemClickListener. A request token drops callbacks made stale by a newer call, and an entry
 * that fails the checks clears the list and shows the empty prompt.
 */
package com.kk.union.kkyingyuk.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.async.AsyncWordChinese;
import com.kk.union.kkyingyuk.async.SearchHistory;
import com.kk.union.kkyingyuk.db.query.ZhWordQuery;
import com.kk.union.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class WordChineseDetailView extends LinearLayout implements View.OnClickListener {
    private Context context;

    private ListView resultList;

    private View emptyPrompt;

    /**
     * The callback replaces this list wholesale and the invalid-entry path clears it in place; the
     * adapter reads the field on every call.
     */
    private List<ChineseItem> itemsList;
    private String currentWord;

    private ResultAdapter adapter;

    private OnItemClickListener itemClickListener;

    public WordChineseDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WordChineseDetailView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {

        this.context = context;

        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.yyk_view_word_chinese_detail, this);
        resultList = (ListView)root.findViewById(R.id.word_chinese_list_result);
        emptyPrompt = root.findViewById(R.id.word_chinese_detail_empty_prompt);
        View rootLine = root.findViewById(R.id.word_chinese_root_line);
        rootLine.setBackgroundResource(R.color.yyk_word_chinese_item_block_cut_line_color);

        itemsList = new ArrayList<ChineseItem>();

        // Not attached to the list until the first result arrives.
        adapter = new ResultAdapter();
    }

    @Override
    public void onClick(View v) {
    }

    private boolean isRequestPending;

    /**
     * Bumped by every setViewsVaule call; each callback only proceeds if its captured value still
     * matches.
     */
    private int requestToken;

    public void setViewsVaule(final ZhWordQuery.ZhWordEntry entry) {
        // The empty prompt is detached while loading, so an empty result shows a blank list rather
        // than the prompt.
        resultList.setEmptyView(null);
        isRequestPending = false;
        // Example: two quick calls capture tokens 1 and 2; when the first callback arrives, 1 != 2
        // and it returns without touching the list.
        final int token = ++requestToken;
        // A usable entry needs a positive id, a non-empty word and non-null meanings.
        if (entry != null && entry.id > 0 && !TextUtils.isEmpty(entry.word) && entry.meanings != null) {
            currentWord = "";
            AsyncWordChinese.getInstance().fetchWordList(1, entry.meanings,
                    66l, new DbWorker.ResultCallback() {
                        @Override
                        public void onResult(int dbReturncode, Object returnData) {
                            if (token != requestToken) {
                                return;
                            }
                            // A null result becomes an empty list, so the adapter never reads
                            // null.
                            itemsList = returnData != null ? (List<ChineseItem>) returnData
                                    : new ArrayList<ChineseItem>();
                            // Setting the adapter again makes the list re-read the new itemsList.
                            resultList.setAdapter(adapter);
                            if (itemsList != null && itemsList.size() > 0) {
                                // The word is added to search history only when at least one row
                                // came back.
                                SearchHistory.addSearchHistory(context, entry.word, "", 2);
                            }
                        }
                    });
        }
        else {
            // An invalid entry clears the rows at once and shows the empty prompt. The token bump
            // above still cancels any request in flight.
            resultList.setEmptyView(emptyPrompt);
            itemsList.clear();
            adapter.notifyDataSetChanged();
            if (entry == null) {
                currentWord = "";
            } else {
                currentWord = entry.word;
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Binds itemsList rows and handles taps on word rows. The view fields hold the row currently
     * being bound and are overwritten on each getView.
     */
    private class ResultAdapter extends BaseAdapter  implements android.view.View.OnClickListener{

        public ResultAdapter() {
        }

        private TextView textWord;

        private TextView textMeaning;
        private View itemLine;
        private ImageView cutLine;
        private ImageView blockCut;

        @Override
        public int getCount() {
            return itemsList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChineseItem item = itemsList.get(position);
            // A recycled row is reused only when its id is search_item_line; any other view is
            // replaced by a freshly inflated row.
            if (convertView == null || convertView.getId() != R.id.search_item_line) {
                convertView = View
                        .inflate(context, R.layout.yyk_view_item_word_chinese_list, null);
            }
            itemLine = convertView.findViewById(R.id.search_item_line);
            textWord = (TextView) convertView.findViewById(R.id.text_search);
            textMeaning = (TextView) convertView.findViewById(R.id.text_shiyi);
            cutLine = (ImageView)convertView.findViewById(R.id.word_chinese_cut_line);
            blockCut = (ImageView)convertView.findViewById(R.id.word_chinese_item_block_cut);
            // The item is stored as the tag so onClick can recover it from the tapped row.
            convertView.setTag(item);
            if (item.type == ChineseItem.TYPE_WORD) {
                blockCut.setVisibility(View.GONE);
                cutLine.setVisibility(View.VISIBLE);
                textWord.setText(item.word);
                textWord.setTextColor(context.getResources().getColor(R.color.yyk_search_item_text_color));
                textMeaning.setText(item.meaning);
                // Only word rows get the click listener.
                convertView.setOnClickListener(this);
                itemLine.setBackgroundResource(R.drawable.yyk_selector_word_chinese_item);
                cutLine.setBackgroundResource(R.color.union_dot_line_color);
            } else if (item.type == ChineseItem.TYPE_EXPLAIN) {
                // Every explanation row except the first in the list shows the block divider above
                // it.
                if (position > 0) {
                    blockCut.setVisibility(View.VISIBLE);
                } else {
                    blockCut.setVisibility(View.GONE);
                }

                cutLine.setVisibility(View.GONE);
                textWord.setText(item.word);
                textWord.setTextColor(context.getResources().getColor(R.color.union_main_green));;
                textMeaning.setText("");

                itemLine.setBackgroundResource(R.color.white);
                cutLine.setBackgroundResource(R.color.union_dot_line_color);
                blockCut.setBackgroundResource(R.color.yyk_word_chinese_item_block_cut_line_color);
                // Clears any listener left over from when this recycled row showed a word.
                convertView.setOnClickListener(null);
            }
            else {
                // A row of any other type is logged and keeps whatever content the recycled view
                // had.
                Logger2.logError();
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            ChineseItem item = (ChineseItem)v.getTag();
            // Explanation rows carry no listener, and the type check repeats that rule before
            // forwarding the word and meaning.
            if (item.type == ChineseItem.TYPE_WORD && itemClickListener != null) {
                itemClickListener.onItemClick(item.word, item.meaning);
            }
        }

    }

    /**
     * One list row: type is TYPE_WORD or TYPE_EXPLAIN, and the two-argument constructor sets
     * meaning to "".
     */
    public static class ChineseItem {
        public ChineseItem(int type, String word, String meaning) {
            this.type = type;
            this.word = word;
            this.meaning = meaning;
        }

        public ChineseItem(int type, String word) {
            this.type = type;
            this.word = word;
            this.meaning = "";
        }

        public int type;

        public String word;

        public String meaning;

        public static final int TYPE_WORD = 1;

        public static final int TYPE_EXPLAIN = 2;
    }

    /**
     * Receives the word and meaning of a tapped word row.
     */
    public interface OnItemClickListener {
        void onItemClick(String word, String meaning);
    }
}
