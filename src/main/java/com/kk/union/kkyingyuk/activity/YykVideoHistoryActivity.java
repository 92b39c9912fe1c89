/*
 * Shows the user's video watch history in a list and lets the user clear it. A main-looper handler
 * fires a history request 200 ms after the views are built. Replies come back through onResult as
 * request code 30050 (the list) or 30053 (clear finished), and a content observer on the history
 * URI repeats the request whenever that data changes. The videos list is shared with
 * HistoryAdapter, and tapping a row opens YykVideoPlayActivity for that entry. The destroyed flag
 * stops late replies from touching views after onDestroy.
 */
package com.kk.union.kkyingyuk.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.kk.union.R;
import com.kk.union.activity.BaseActivity;
import com.kk.union.database.DbWorker;
import com.kk.union.kkyingyuk.async.AsyncVideoCatalog;
import com.kk.union.kkyingyuk.async.VideoHistoryDao;
import com.kk.union.net.queue.ImageManager;
import com.kk.union.provider.UnionProvider;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.view.CommonAlertDialog;

import java.util.ArrayList;

public class YykVideoHistoryActivity extends BaseActivity implements View.OnClickListener,DbWorker.ResultCallback{

    private static final String LOG_TAG = "kkunion.ui";

    /**
     * Sent as the page size with every history request.
     */
    private static final int PAGE_SIZE = 10;

    private View backButton;
    private View recordBar;
    private TextView lastRecordText;
    private View clearButton;
    private View loadingView;
    private View emptyView;

    private RecyclerView recyclerView;
    private HistoryAdapter adapter;

    /**
     * Set first thing in onDestroy; onResult checks it so replies arriving after teardown change
     * nothing.
     */
    private boolean destroyed =false;
    /**
     * Backing list for HistoryAdapter; it is refilled in place (clear, then addAll) rather than
     * reassigned, so the adapter always reads the current contents.
     */
    private ArrayList<VideoHistoryDao.VideoHistoryEntry> videos;
    private CommonAlertDialog clearDialog;
    private ProgressDialog progressDialog;
    /**
     * Format string for the record bar; showVideos fills it with the number of loaded entries.
     */
    private String recordFormat;
    private HistoryObserver observer;
    /**
     * Main-looper handler created by scheduleLoad; it runs the delayed first load and is also the
     * handler the content observer delivers changes on.
     */
    private Handler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yyk_activity_video_history);
        // initData runs first so videos and recordFormat exist before the adapter and the
        // scheduled load read or fill them.
        initData();
        initViews();
    }

    private void initData() {
        recordFormat = getString(R.string.last_video_record);
        videos = new ArrayList<>();
    }

    private void initViews() {
        backButton = findViewById(R.id.btn_back);
        recordBar = findViewById(R.id.record_bar);
        lastRecordText = (TextView) findViewById(R.id.tv_last_record);
        clearButton = findViewById(R.id.btn_clear);
        loadingView = findViewById(R.id.view_loading);
        emptyView = findViewById(R.id.view_loading_empty);


        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new HistoryAdapter();
        // The stable ids are simply row positions (see getItemId).
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);


        //click handlers
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // Clear confirmation: only its OK button sends the clear request, and the dialog is
        // dismissed in onClearFinished once the clear reports back.
        clearDialog = new CommonAlertDialog(this);
        clearDialog.setTitleRes(R.string.clear_video_record_hint);
        clearDialog.setOkTextRes(R.string.ok);
        clearDialog.setCancelTextRes(R.string.cancel);
        clearDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestClear();
            }
        });

        progressDialog = new ProgressDialog(this);
        // From Honeycomb on, the Holo light themed constructor is used; older releases get the
        // default dialog.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        }else{
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getResources().getString(R.string.yyk_video_deleting));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // scheduleLoad must run before the observer is built, because it assigns handler and the
        // observer takes it so onChange runs on the main thread; given a null handler, onChange
        // would run on whatever thread sent the notification.
        scheduleLoad();
        observer = new HistoryObserver(handler);
        try {
            // notifyForDescendants is true, so changes to any URI under the history URI also
            // trigger a reload; a registration failure is only logged, and the list then doesn't
            // refresh on changes.
            getContentResolver().registerContentObserver(UnionProvider.YYK_VIDEO_HISTORY_URI, true, observer);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "YykVideoHistory error: ", e);
        }
    }

    private void scheduleLoad(){
        // The callback handles only what 9000 and returns false for anything else so the handler's
        // own handleMessage still sees it.
        handler  = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean result = true;
                switch (msg.what){
                    case 9000:
                        requestHistory();
                        break;
                    default:
                        result = false;
                }
                return result;
            }
        });
        // The first history request goes out 200 ms later rather than during onCreate.
        handler.sendEmptyMessageDelayed(9000, 200);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so a reply delivered during teardown is dropped by onResult.
        destroyed =true;
        super.onDestroy();

        clearDialog.dismiss();
        progressDialog.dismiss();
        // Drops the pending first load if the activity is destroyed within its first 200 ms.
        handler.removeCallbacksAndMessages(null);
        videos.clear();
        adapter.notifyDataSetChanged();
        try {
            // Pairs with the registration in initViews; any failure is logged, not thrown.
            getContentResolver().unregisterContentObserver(observer);
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "YykVideoHistory error: ", e);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back and clear buttons are wired to this listener; row clicks go to
        // HistoryAdapter.onClick.
        if(v.equals(backButton)){
            finish();
        }else if(v.equals(clearButton)){
            clearDialog.show();
        }
    }

    @Override
    public void onResult(int type, Object result) {
        // Null replies are ignored for both request codes, so the views keep whatever state they
        // had.
        if (!destroyed && result != null) {
            switch (type) {
                case 30050:
                    // The cast checks only that the reply is an ArrayList, since element types are
                    // erased; any other reply type throws ClassCastException here.
                    showVideos((ArrayList<VideoHistoryDao.VideoHistoryEntry>) result);
                    break;
                case 30053:
                    // The reply is unboxed to int, and onClearFinished ignores the value.
                    onClearFinished((Integer) result);
                    break;
                default:
                    break;
            }
        }
    }

    private void requestHistory(){
        // Request code 30050 routes the reply to the showVideos branch of onResult; this activity
        // serves as both the context and the callback.
        AsyncVideoCatalog.getInstance().fetchCatalogs(30050,
                this, PAGE_SIZE, this);
    }

    private void requestClear(){
        // Request code 30053 routes the reply to onClearFinished.
        AsyncVideoCatalog.getInstance().fetchCatalog(30053,
                this, this);
    }

    private void showVideos(ArrayList<VideoHistoryDao.VideoHistoryEntry> items){
        videos.clear();
        videos.addAll(items);
        adapter.notifyDataSetChanged();
        // An empty result shows only the empty view; otherwise the record bar and list are shown
        // and the loading view is hidden. For example, 3 entries put 3 into recordFormat.
        if (videos.isEmpty()){
            recordBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else{
            recordBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            lastRecordText.setText(String.format(recordFormat, videos.size()));
        }
        // The incoming list is emptied after copying, so the sender must not rely on its contents
        // after this callback.
        items.clear();
    }
    /**
     * Switches straight to the empty state without reloading; the number of cleared rows isn't
     * used.
     */
    private void onClearFinished(int ignore){
        clearDialog.dismiss();
        videos.clear();
        adapter.notifyDataSetChanged();

        recordBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Adapter over the activity's videos list; every row uses one layout and one shared click
     * listener (the adapter itself), with the row index stored as the view tag.
     */
    private class HistoryAdapter
            extends RecyclerView.Adapter<HistoryAdapter.ItemViewHolder> implements View.OnClickListener{

        private LayoutInflater inflater;
        private String catalogFormat;
        private String watchFormat;
        public HistoryAdapter(){
            inflater = LayoutInflater.from(YykVideoHistoryActivity.this);

            catalogFormat = getString(R.string.video_catalog_name);
            watchFormat = getString(R.string.last_watch_video_time);
        }

        @Override
        public int getItemCount() {
            return videos!=null? videos.size(): 0;
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the stable id, so an entry's id changes whenever the list
            // changes; showVideos always uses notifyDataSetChanged rather than finer
            // notifications.
            return position;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            // RecyclerView passes the view type in this int, not a position; it goes unused
            // because there is only one row layout.
            return createItemViewHolder(viewGroup, position);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int i) {
            bindItem(holder, i);
        }

        public ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int i){
            View view = inflater.inflate(R.layout.yyk_list_item_video_suggest, viewGroup, false);
            return new ItemViewHolder(view);
        }

        public void bindItem(ItemViewHolder holder, int position){
            VideoHistoryDao.VideoHistoryEntry item = getItem(position);
            // Positions outside the list give null from getItem, and the holder is then left as it
            // was.
            if(item!=null){

                //set position as tag for click
                holder.contentView.setTag(position);
                holder.contentView.setOnClickListener(this);

                // The cover loads through ImageManager, with R.drawable.video_loading_default
                // passed as the default image.
                ImageManager.getInstance().displayNetworkImage(item.cover, holder.coverView,
                        R.drawable.video_loading_default);
                holder.titleView.setText(item.name);
                holder.catalogView.setText(String.format(catalogFormat, item.catalogName));

                // VideoHistoryDao.isClose on lastWatch and size decides the text: when it returns
                // true the row shows the finished message, otherwise it shows lastWatch formatted
                // as minutes and seconds.
                if(VideoHistoryDao.isClose(item.lastWatch, item.size)){
                    holder.watchView.setText(R.string.last_watch_video_done);
                }else{
                    holder.watchView.setText(String.format(watchFormat,
                            DisplayUtils.formatMinuteSecond(item.lastWatch)));
                }

            }
        }

        public VideoHistoryDao.VideoHistoryEntry getItem(int i){
            // Returns null for any index outside 0..size-1, including the -1 that onClick falls
            // back to.
            return (videos!=null && i>=0 && i< videos.size()? videos.get(i): null);
        }

        @Override
        public void onClick(View v) {

            // Stays -1 if the tag is missing or not an Integer (a null tag fails on unboxing); the
            // failure is swallowed, getItem(-1) gives null, and the click does nothing.
            int index = -1;
            try{
                index = (Integer) v.getTag();
            }catch (Exception ignore){

            }

            VideoHistoryDao.VideoHistoryEntry item = getItem(index);
            if(item!=null){
                // Opens the player with the entry converted by toYykVideoItem and a from_history
                // flag set to true.
                Intent intent = new Intent(YykVideoHistoryActivity.this, YykVideoPlayActivity.class);
                intent.putExtra("video", item.toYykVideoItem());
                intent.putExtra("from_history", true);
                startActivity(intent);
            }
        }

        /**
         * Caches the row's subviews; item_content, not the whole row view, is the clickable area.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            View contentView;
            NetworkImageView coverView;
            TextView titleView;
            TextView catalogView;
            TextView watchView;

            public ItemViewHolder(View view){
                super(view);
                contentView = view.findViewById(R.id.item_content);
                coverView = (NetworkImageView) view.findViewById(R.id.iv_cover);
                titleView = (TextView) view.findViewById(R.id.tv_title);
                catalogView = (TextView) view.findViewById(R.id.tv_catalog);
                watchView = (TextView) view.findViewById(R.id.tv_watch);
            }
        }
    }

    /**
     * Reloads history on any change under the history URI; onChange runs on the handler passed in,
     * which is the main-looper handler from scheduleLoad.
     */
    private class HistoryObserver extends ContentObserver{

        public HistoryObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            requestHistory();
        }

    }
}
