/*
 * Adapts a flat list of rows for an Android list view, where each row is either a header showing a
 * string or a content row showing up to four words with their pinyin side by side. getView
 * dispatches on the row's type to bindHeader or bindContent. Each binder reuses the recycled view
 * only when its root id matches its own layout, and inflates a fresh one otherwise. The last
 * header and content views produced are kept so callers can read row heights. Tapping a word cell
 * starts DetailActivity for that word. setItems must be called before the list queries the
 * adapter, since the row list starts null.
 */
package com.kk.union.kkdict.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.kkdict.activity.BushouActivity;
import com.kk.union.kkdict.activity.DetailActivity;
import com.kk.union.kkdict.data2.DictPrefs;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.TypefaceCache;

import java.util.List;

/**
 * 词条列表Adapter.
 */
public class WordListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Values of ListRow.rowType; getView picks the binder by them and isGroupEnd compares them.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_CONTENT = 2;

    /**
     * bindContent fills exactly four cells per content row, one per column.
     */
    public static final int COLUMN_COUNT = 4;

    private Context context;
    private LayoutInflater inflater;
    private List<ListRow> items;

    /**
     * Last views returned for each row type, read only by the height getters; they are replaced on
     * every bind, so a height reflects whichever row of that type was bound most recently.
     */
    private View lastHeaderView;
    private View lastContentView;

    /**
     * One list row: data holds a String when rowType is TYPE_HEADER and a List of WordItem when it
     * is TYPE_CONTENT, as the binders cast it; any other pairing throws ClassCastException.
     */
    public static class ListRow {
        public int rowType;
        public Object data;
        public int position;
    }

    /**
     * One word cell; bindContent shows word and pinyin, and onClick derives the detail id from
     * word.
     */
    public static class WordItem {
        public String word;
        public String pinyin;
        public int order;
        public int count;
    }

    public WordListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<ListRow> items) {
        this.items = items;
    }

    /**
     * Returns 0 until a header row has been bound, and also while that view has not been laid out
     * yet.
     */
    public int getHeaderHeight() {
        return lastHeaderView == null ? 0 : lastHeaderView.getHeight();
    }

    public int getContentHeight() {
        return lastContentView == null ? 0 : lastContentView.getHeight();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        // Throws NullPointerException if setItems has not been called.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ListRow getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListRow item = items.get(position);
        View view = null;
        switch (item.rowType) {
            case TYPE_HEADER:
                view = bindHeader(convertView, item.data);
                // Remembered for getHeaderHeight.
                lastHeaderView = view;
                break;
            case TYPE_CONTENT:
                view = bindContent(position, convertView, item.data);
                lastContentView = view;
                break;
            default:
                Logger2.log(item.rowType);
                break;
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // The tag is the WordItem that bindContent stored on the cell; empty cells have both tag
        // and listener cleared, so only filled cells reach here.
        WordItem item = (WordItem)v.getTag();
        Intent intent = new Intent(context, DetailActivity.class);
        // The extra named id carries the value DisplayUtils.getFirstCodePoint derives from the
        // tapped word.
        intent.putExtra("id", DisplayUtils.getFirstCodePoint(item.word));
        context.startActivity(intent);
        if (DictPrefs.isAutoPlayOn(context)) {
        }
    }

    private View bindHeader(View convertView, Object data) {
        FrameLayout layout;
        // A recycled view is reused only if its root id is the header frame; a recycled content
        // row fails this test and a new header is inflated instead.
        if (convertView != null && convertView.getId() == R.id.frame_list_header) {
            layout = (FrameLayout) convertView;
        } else {
            layout = (FrameLayout) inflater.inflate(R.layout.dict_view_item_word_list_header, null);
        }
        String value = (String)data;
        TextView headerText = (TextView) layout.findViewById(R.id.text_header);
        headerText.setText(value);

        // 部首列表使用特殊字体
        if (context.getClass().equals(BushouActivity.class) && DisplayUtils.startsWithPlainChar(value)) {
            headerText.setTypeface(TypefaceCache.getTypeface(context, 3));
        } else {
            // Resetting to the default face matters because a reused header may still carry the
            // special font from an earlier header whose text qualified.
            headerText.setTypeface(Typeface.DEFAULT);
        }
        return layout;
    }

    private View bindContent(int position, View convertView, Object data) {
        LinearLayout layout;
        if (convertView != null && convertView.getId() == R.id.dict_linear_list_content) {
            layout = (LinearLayout) convertView;
        } else {
            layout = (LinearLayout) inflater.inflate(R.layout.dict_view_item_word_list_content, null);
        }

        LinearLayout line0 = (LinearLayout) layout.findViewById(R.id.dict_linear_text_0);
        LinearLayout line1 = (LinearLayout) layout.findViewById(R.id.dict_linear_text_1);
        LinearLayout line2 = (LinearLayout) layout.findViewById(R.id.dict_linear_text_2);
        LinearLayout line3 = (LinearLayout) layout.findViewById(R.id.dict_linear_text_3);
        TextView pinyin0 = (TextView) layout.findViewById(R.id.dict_text_pinyin_0);
        TextView word0 = (TextView) layout.findViewById(R.id.dict_text_word_0);
        TextView pinyin1 = (TextView) layout.findViewById(R.id.dict_text_pinyin_1);
        TextView word1 = (TextView) layout.findViewById(R.id.dict_text_word_1);
        TextView pinyin2 = (TextView) layout.findViewById(R.id.dict_text_pinyin_2);
        TextView word2 = (TextView) layout.findViewById(R.id.dict_text_word_2);
        TextView pinyin3 = (TextView) layout.findViewById(R.id.dict_text_pinyin_3);
        TextView word3 = (TextView) layout.findViewById(R.id.dict_text_word_3);

        ImageView bottomLine = (ImageView) layout.findViewById(R.id.dict_image_bottom_line);

        // Unchecked cast; the row must carry a List of WordItem.
        List<WordItem> words = (List<WordItem>) data;
        int count = words.size();

        // Cells are filled left to right from the first four words, and any words beyond four are
        // not shown. With count 2, cells 0 and 1 get words, and cells 2 and 3 are cleared and
        // hidden below.
        if (count > 0) {
            WordItem item = words.get(0);
            line0.setTag(item);
            line0.setOnClickListener(this);
            pinyin0.setText(item.pinyin);
            word0.setText(item.word);
            line0.setVisibility(View.VISIBLE);
        }

        if (count > 1) {
            WordItem item = words.get(1);
            line1.setTag(item);
            line1.setOnClickListener(this);
            pinyin1.setText(item.pinyin);
            word1.setText(item.word);
            line1.setVisibility(View.VISIBLE);
        } else {
            // 确定点击事件已被移除
            line1.setTag(null);
            line1.setOnClickListener(null);
            pinyin1.setText("");
            word1.setText("");
            // INVISIBLE rather than GONE keeps the empty cell's space, so the filled cells stay in
            // their columns.
            line1.setVisibility(View.INVISIBLE);
        }

        if (count > 2) {
            WordItem item = words.get(2);
            line2.setTag(item);
            line2.setOnClickListener(this);
            pinyin2.setText(item.pinyin);
            word2.setText(item.word);
            line2.setVisibility(View.VISIBLE);
        } else {
            line2.setTag(null);
            line2.setOnClickListener(null);
            pinyin2.setText("");
            word2.setText("");
            line2.setVisibility(View.INVISIBLE);
        }

        if (count > 3) {
            WordItem item = words.get(3);
            line3.setTag(item);
            line3.setOnClickListener(this);
            pinyin3.setText(item.pinyin);
            word3.setText(item.word);
            line3.setVisibility(View.VISIBLE);
        } else {
            line3.setTag(null);
            line3.setOnClickListener(null);
            pinyin3.setText("");
            word3.setText("");
            line3.setVisibility(View.INVISIBLE);
        }

        // The divider is hidden on the last content row of a group and on the final row of the
        // list.
        if (isGroupEnd(position)) {
            bottomLine.setVisibility(View.INVISIBLE);
        } else {
            bottomLine.setVisibility(View.VISIBLE);
        }

        return layout;
    }

    /**
     * True when position is the last row, or when a content row is directly followed by a header.
     * For rows H, C, C, H, C: position 1 gives false, position 2 gives true, and position 4 gives
     * true as the last row.
     */
    private boolean isGroupEnd(int position) {
        if (position >= items.size() - 1) {
            return true;
        } else {
            ListRow current = items.get(position);
            ListRow post = items.get(position + 1);
            return current.rowType == TYPE_CONTENT && post.rowType == TYPE_HEADER;
        }
    }
}
