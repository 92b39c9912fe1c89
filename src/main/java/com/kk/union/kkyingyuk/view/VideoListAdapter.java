/*
 * Adapts a list of video items to RecyclerView rows that show a network cover image, a title, and
 * a status label that is visible only on the selected row. The list and the layout manager are
 * held as passed in. selectItem looks an item up with isSame, refreshes the old and new rows, and
 * scrolls the shared LinearLayoutManager so the chosen row starts at the top edge. Each bound row
 * stores its position as a view tag, and onClick reads it back to hand the position and item to
 * the OnItemClickListener.
 */
package com.kk.union.kkyingyuk.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.kkyingyuk.bean.YykVideoItem;
import com.kk.union.net.queue.ImageManager;

import java.util.ArrayList;

public class VideoListAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public interface OnItemClickListener {
        void onItemClick(int position, YykVideoItem item);
    }

    private LayoutInflater inflater = null;
    private OnItemClickListener  listener = null;
    /**
     * Position of the selected row, or -1 while nothing is selected. Only selectItem changes it,
     * and bindItemView compares each position against it.
     */
    private int selectedIndex = -1;
    private ArrayList<YykVideoItem> items = null;

    private LinearLayoutManager layoutManager;
    /**
     * Left padding in pixels for inner rows, read once from a dimension resource; headPadding is
     * used instead for the first and last rows.
     */
    private int itemPadding;
    private int headPadding;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((VideoViewHolder) holder, position);
    }

    public VideoListAdapter(Context context, LinearLayoutManager layoutManager,
                            ArrayList<YykVideoItem> items, OnItemClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.layoutManager = layoutManager;
        this.items = items;
        this.listener = listener;
        // These stable ids are just positions, since getItemId returns its argument.
        setHasStableIds(true);

        itemPadding = context.getResources().getDimensionPixelSize(
                R.dimen.yyk_video_play_video_list_item_padding);
        headPadding = context.getResources().getDimensionPixelSize(
                R.dimen.yyk_video_play_video_list_head_padding);
    }


    /**
     * Selects the row whose item isSame the given one. An item not in the list (index -1) leaves
     * the selection as it was, and selecting the current row again does nothing. Both the old and
     * new indices go to notifyItemChanged; on the first selection the old index is -1.
     */
    public void selectItem(YykVideoItem item) {
        int newIndex = indexOf(item);
        if (selectedIndex != newIndex) {
            if (-1 != newIndex) {
                int oldIndex = selectedIndex;
                selectedIndex = newIndex;
                notifyItemChanged(oldIndex);
                notifyItemChanged(selectedIndex);
                scrollToPosition(selectedIndex);
            }
        }
    }


    /**
     * Skips the layout manager call when the position already equals the first visible position.
     */
    private void scrollToPosition(int position) {
        // findFirstVisibleItemPosition gives RecyclerView.NO_POSITION (-1) when no row is visible,
        // which never equals a valid position, so the scroll still runs.
        int first = layoutManager.findFirstVisibleItemPosition();
        if (first != position) {
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Linear scan that returns the first index whose element isSame the argument, or -1 for a null
     * list or no match. Elements of the list must be non-null.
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

    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public VideoViewHolder createHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View convertView = inflater.inflate(R.layout.yyk_list_item_video, viewGroup, false);
        return new VideoViewHolder(convertView);
    }

    public void bindItemView(VideoViewHolder holder, int position) {
        YykVideoItem item = getItem(position);

        if (item != null) {
            // The tag is rewritten on every bind, so a recycled view always carries its current
            // position for onClick.
            holder.contentView.setTag(position);
            holder.contentView.setOnClickListener(this);

            ImageManager.getInstance().displayNetworkImage(item.cover, holder.coverView,
                    R.drawable.video_loading_default);
            holder.titleView.setText(item.name);

            // Both branches are set because a recycled holder may still show the state of the row
            // it last displayed.
            if(position == selectedIndex) {
                holder.statusView.setVisibility(View.VISIBLE);
            } else {
                holder.statusView.setVisibility(View.GONE);
            }

            // The first and last items use the head padding on the left side
            if (position == 0 || position == getItemCount() - 1) {
                // Only the left padding changes; top, right and bottom are kept from the view.
                // With five items, positions 0 and 4 get headPadding and positions 1 to 3 get
                // itemPadding.
                holder.contentView.setPadding(headPadding, holder.contentView.getPaddingTop(),
                        holder.contentView.getPaddingRight(), holder.contentView.getPaddingBottom());
            } else {
                holder.contentView.setPadding(itemPadding, holder.contentView.getPaddingTop(),
                        holder.contentView.getPaddingRight(), holder.contentView.getPaddingBottom());
            }
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        View contentView;
        NetworkImageView coverView;
        TextView titleView;
        TextView statusView;

        public VideoViewHolder(View v) {
            super(v);

            contentView = v.findViewById(R.id.item_content);
            coverView = (NetworkImageView)v.findViewById(R.id.iv_cover);
            titleView = (TextView)v.findViewById(R.id.tv_title);
            statusView = (TextView)v.findViewById(R.id.tv_status);
        }
    }

    /**
     * Returns null for a null list or a position outside 0 to size-1, so onClick's fallback index
     * of -1 does nothing.
     */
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
            // A missing tag unboxes null and throws, and a non-Integer tag fails the cast. Either
            // exception is swallowed, and index stays -1.
            index = (Integer) v.getTag();
        } catch (Exception e) {
            // ignore
        }

        YykVideoItem item = getItem(index);
        // When the listener is null, clicks are ignored.
        if (item != null && listener != null) {
            listener.onItemClick(index, item);
        }
    }

}
