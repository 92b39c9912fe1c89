/*
 * Shows a bottom dialog that lists video titles numbered from 1, with a total count and a close
 * button, on a RecyclerView driven by a private inner adapter. That adapter reads the dialog's own
 * items, selectedIndex, inflater and listener fields, so setVideos must supply the list before any
 * rows appear. Every constructor ends up in initViews, which inflates the layout, wires the list
 * and close button, and sets a transparent, full-width, wrap-content window at the bottom.
 * selectItem finds the row with isSame, refreshes the old and new rows, and scrolls the chosen row
 * to the top. Tapping a row reports it to the OnVideoSelectListener and then dismisses the dialog.
 */
package com.kk.union.kkyingyuk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kk.union.R;
import com.kk.union.kkyingyuk.bean.YykVideoItem;

import java.util.ArrayList;

public class VideoListDialog extends BaseDialog implements View.OnClickListener {

    public interface OnVideoSelectListener {
        void onVideoSelected(int position, YykVideoItem item);
    }

    private TextView totalText;
    private View closeButton;
    private RecyclerView listView;
    private LinearLayoutManager layoutManager;
    /**
     * Inner adapter that shares this dialog's fields rather than holding its own copy of the list.
     */
    private VideoItemAdapter adapter;

    private LayoutInflater inflater = null;
    /**
     * Last height handed to setWindowLayout, starting at WRAP_CONTENT. setWindowHeight compares
     * against it to skip repeat calls.
     */
    private int windowHeight;
    /**
     * Format string from a resource, filled with the adapter's item count by refreshTotal.
     */
    private String totalFormat;

    private int selectedIndex = -1;
    private ArrayList<YykVideoItem> items = null;
    private OnVideoSelectListener  listener = null;



    public VideoListDialog(Context context) {
        // Uses the slide-up style as the theme and goes through the two-argument constructor, so
        // initViews runs once.
        this(context, R.style.AnimSlideUpDlgStyle);
    }

    public VideoListDialog(Context context, int theme) {
        super(context, theme);
        initViews();
    }

    public VideoListDialog(Context context, boolean flag, DialogInterface.OnCancelListener listener) {
        super(context, flag, listener);
        initViews();
    }

    private void initViews() {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because the view becomes the dialog's whole content.
        View view = inflater.inflate(R.layout.yyk_dlg_video_list, null);
        setContentView(view);

        windowHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        totalFormat = getContext().getString(R.string.total_video_item);

        totalText = (TextView)findViewById(R.id.tv_total);
        closeButton = findViewById(R.id.btn_close);
        listView = (RecyclerView)findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(getContext());
        listView.setLayoutManager(layoutManager);
        adapter = new VideoItemAdapter();
        // getItemId returns the position, so these stable ids change whenever rows shift.
        adapter.setHasStableIds(true);
        listView.setAdapter(adapter);
        closeButton.setOnClickListener(this);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setWindowBackground(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Passes bottom gravity, FILL_PARENT width and the WRAP_CONTENT height recorded above.
        // setWindowHeight reissues the same call with a new height.
        setWindowLayout(Gravity.BOTTOM, 0, 0, ViewGroup.LayoutParams.FILL_PARENT, windowHeight);
    }

    @Override
    public void show() {
        super.show();
        setDimAmount(0.0F);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is registered with this listener; rows use the adapter's own
        // listener.
        if (v.equals(closeButton)) {
            dismiss();
        }
    }

    public void setWindowHeight(int height) {
        // For example, passing 600 while the height is still WRAP_CONTENT stores 600 and calls
        // setWindowLayout again; passing 600 a second time does nothing.
        if (height != windowHeight) {
            windowHeight = height;
            setWindowLayout(Gravity.BOTTOM, 0, 0, ViewGroup.LayoutParams.FILL_PARENT, height);
        }
    }

    public void setVideos(ArrayList<YykVideoItem> items, OnVideoSelectListener listener) {
        // The list is kept as passed, not copied, so later changes to it show after refreshTotal
        // or another adapter notify.
        this.items = items;
        this.listener = listener;
        refreshTotal();
    }

    public void refreshTotal() {
        // getItemCount counts the dialog's items, or gives 0 when the list is null. With 12
        // videos, the format receives 12.
        totalText.setText(String.format(totalFormat, adapter.getItemCount()));
        // A full refresh is needed because setVideos can swap in a list of any size.
        adapter.notifyDataSetChanged();
    }

    /**
     * Same rule as the adapter's selection: unknown items and the current row are ignored;
     * otherwise the old and new rows go to notifyItemChanged and the list is scrolled.
     */
    public void selectItem(YykVideoItem item) {
        int newIndex = indexOf(item);
        if (selectedIndex != newIndex) {
            if (-1 != newIndex) {
                int oldIndex = selectedIndex;
                selectedIndex = newIndex;
                adapter.notifyItemChanged(oldIndex);
                adapter.notifyItemChanged(selectedIndex);
                scrollToPosition(selectedIndex);
            }
        }
    }

    private void scrollToPosition(int position) {
        // Same rule as the adapter's helper: a row that is already first on screen causes no
        // scroll, and -1 (no visible row) always scrolls.
        int first = layoutManager.findFirstVisibleItemPosition();
        if (first != position) {
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Returns the first index whose element isSame the argument, or -1 when the list is null or
     * has no match.
     */
    private int indexOf(YykVideoItem item) {
        if (null != items) {
            int size = items.size();
            for (int index = 0; index < size; index++) {
                if (items.get(index).isSame(item)) {
                    return index;
                }
            }
        }

        return -1;
    }


    private class VideoItemAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((ItemViewHolder) holder, position);
        }

        public VideoItemAdapter() {
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return (items != null) ? items.size() : 0;
        }

        public ItemViewHolder createHolder(ViewGroup viewGroup, int i) {
            // Uses a different row layout from VideoListAdapter, holding only a content view and a
            // title.
            View convertView = inflater.inflate(R.layout.yyk_list_item_video_item, viewGroup, false);
            return new ItemViewHolder(convertView);
        }

        public void bindItemView(ItemViewHolder holder, int position) {
            YykVideoItem item = getItem(position);

            if (item != null) {
                holder.contentView.setTag(position);
                holder.contentView.setOnClickListener(this);

                // Numbering is 1-based. position + 1 is added as ints before the strings join, so
                // position 2 named Intro shows as 3, then three spaces, then Intro.
                holder.titleView.setText(position + 1 + "   " + item.name);
                // Selected state is set both ways because holders are recycled across rows.
                if (position == selectedIndex) {
                    holder.titleView.setSelected(true);
                } else {
                    holder.titleView.setSelected(false);
                }
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            View contentView;
            TextView titleView;

            public ItemViewHolder(View v) {
                super(v);

                contentView = v.findViewById(R.id.item_content);
                titleView = (TextView)v.findViewById(R.id.tv_title);
            }
        }

        public YykVideoItem getItem(int position) {
            YykVideoItem item = null;
            if (null != items) {
                if (position >= 0 && position < items.size()) {
                    item = items.get(position);
                }
            }
            return item;
        }

        @Override
        public void onClick(View v) {
            int index = -1;
            try {
                // A missing or non-Integer tag throws here and is ignored, leaving -1, which
                // getItem turns into null.
                index = (Integer) v.getTag();
            } catch (Exception e) {
                // ignore
            }

            YykVideoItem item = getItem(index);
            if (item != null && listener != null) {
                listener.onVideoSelected(index, item);
            }

            // The dialog closes on every row tap, even when no listener is set or the position was
            // unknown.
            dismiss();
        }
    }



}
