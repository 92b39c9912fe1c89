/*
 * Adapts a list of suggested videos to RecyclerView rows that show a network cover image, a title,
 * an album line and a play count. The two format strings are read from resources once in the
 * constructor and filled in during bind. Each row stores its position as a tag, and onClick maps
 * it back to the suggestion for the OnSuggestClickListener.
 */
package com.kk.union.kkyingyuk.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.kkyingyuk.bean.YykVideoSuggest;
import com.kk.union.net.queue.ImageManager;

import java.util.ArrayList;

public class VideoSuggestAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    public interface OnSuggestClickListener {
        void onItemClick(int position, YykVideoSuggest item);
    }

    private LayoutInflater inflater = null;
    private OnSuggestClickListener listener = null;
    private ArrayList<YykVideoSuggest> suggestions;
    /**
     * watchCountFormat takes the play count as text, and catalogFormat takes the album.
     */
    private String watchCountFormat;
    private String catalogFormat;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((SuggestViewHolder) holder, position);
    }

    public VideoSuggestAdapter(Context context, ArrayList<YykVideoSuggest> suggestions,
                               OnSuggestClickListener listener) {
        inflater = LayoutInflater.from(context);
        this.suggestions = suggestions;
        this.listener = listener;
        watchCountFormat = context.getResources().getString(R.string.total_watch);
        catalogFormat = context.getResources().getString(R.string.video_catalog_name);
        // getItemId returns the position, so ids stay stable only while the list keeps its order.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return (suggestions != null) ? suggestions.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public SuggestViewHolder createHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false; RecyclerView attaches the row itself.
        View convertView = inflater.inflate(R.layout.yyk_list_item_video_suggest, viewGroup, false);
        return new SuggestViewHolder(convertView);
    }

    public void bindItemView(SuggestViewHolder holder, int position) {
        YykVideoSuggest sug = getItem(position);

        if (sug != null) {
            // Rewritten on every bind, so a recycled row's tag always matches the position it now
            // shows.
            holder.contentView.setTag(position);
            holder.contentView.setOnClickListener(this);

            ImageManager.getInstance().displayNetworkImage(sug.picture, holder.coverView,
                    R.drawable.video_loading_default);
            holder.titleView.setText(sug.name);
            holder.catalogView.setText(String.format(catalogFormat, sug.album));
            // The count goes in as a String, so the resource placeholder has to accept a string; a
            // playCount of 1520 is passed as the text 1520.
            holder.watchView.setText(String.format(watchCountFormat, String.valueOf(sug.playCount)));
        }
    }

    class SuggestViewHolder extends RecyclerView.ViewHolder {
        View contentView;
        NetworkImageView coverView;
        TextView titleView;
        TextView catalogView;
        TextView watchView;

        public SuggestViewHolder(View v) {
            super(v);

            contentView = v.findViewById(R.id.item_content);
            coverView = (NetworkImageView) v.findViewById(R.id.iv_cover);
            titleView = (TextView) v.findViewById(R.id.tv_title);
            catalogView = (TextView) v.findViewById(R.id.tv_catalog);
            watchView = (TextView) v.findViewById(R.id.tv_watch);
        }
    }

    /**
     * Returns null for a null list or a position outside 0 to size-1, including the -1 that
     * onClick falls back to.
     */
    public YykVideoSuggest getItem(int position) {
        YykVideoSuggest item = null;
        if (null != suggestions) {
            if (position >= 0 && position < suggestions.size()) {
                item = suggestions.get(position);
            }
        }
        return item;
    }

    @Override
    public void onClick(View v) {
        int index = -1;
        try {
            // A missing tag unboxes null, and a non-Integer tag fails the cast. Both are ignored,
            // and index stays -1.
            index = (Integer) v.getTag();
        } catch (Exception e) {
            // ignore
        }

        YykVideoSuggest item = getItem(index);
        // Clicks are dropped when there is no listener or no item at the index.
        if (item != null && listener != null) {
            listener.onItemClick(index, item);
        }
    }

}
