/*
 * Shows offline resource packages as a list of three collapsible groups and lets the user
 * download, pause, resume, upgrade or delete each package through DictResourceManager. buildItems
 * puts only the three group headers into displayedItems, which backs the adapter. Each group's
 * "download all" row and resource rows are kept in poemItems, dictItems or yykItems; expanding a
 * group inserts those same objects after its header, and collapsing removes them again. Statuses
 * come from getDownloadStatus when groups are refreshed, and from local broadcasts that
 * DownloadReceiver turns into updateStatus and updateProgress calls. Those calls write to both
 * lists and redraw the visible row. Each row button carries a ClickTag whose position tells
 * actionClickListener which item was tapped.
 */
package com.kk.union.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.union.R;
import com.kk.union.download.DictResourceManager;
import com.kk.union.download.DownloadRequest;
import com.kk.union.log.ErrorReporter;
import com.kk.union.provider.DownloadTable;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;
import com.kk.union.util.ToastFacade;
import com.kk.union.util.UiUtil;
import com.kk.union.view.CircleSeekBar;
import com.kk.union.view.CommonAlertDialog;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * DownloadActivity is responsible for maintain download of all resources
 * (Different types of resources are grouped)
 *
 */
public class DownloadActivity extends BaseActivity implements View.OnClickListener{

    private final int modeNormal = 0x01;
    private final int modePaused = 0x02;
    private final int modeDone = 0x03;

    /**
     * Backing list of the adapter. It holds the three group headers in group order, and while a
     * group is expanded its rows sit right after its header. It holds the same DownloadItem
     * objects as the group lists below, so a field changed through either list is seen through
     * both.
     */
    private LinkedList < DownloadItem > displayedItems = new LinkedList<DownloadItem>();
    /**
     * Rows of group 0. Index 0 is its "download all" row (rowType 2) and the rest are resource
     * rows (rowType 3); refreshGroupHighlights relies on that first position. dictItems and
     * yykItems use the same layout for groups 1 and 2.
     */
    private ArrayList < DownloadItem > poemItems = new ArrayList<DownloadItem>();
    private ArrayList < DownloadItem > dictItems = new ArrayList<DownloadItem>();
    private ArrayList < DownloadItem > yykItems = new ArrayList<DownloadItem>();
    private ListView listView;
    private DownloadAdapter adapter;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private DownloadReceiver receiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        // initViews must run before initList, because initList attaches the adapter to listView.
        initViews();
        initList();
        registerDownloadReceiver();
        // At this point every resource row still has status 0, which setViewState only logs as
        // unexpected. This call fills in the real status of each resource row in all three group
        // lists before any group can be expanded and drawn. The first draw after initList shows
        // only headers, so no resource row is drawn with 0.
        refreshGroupHighlights();
    }

    /**
     * initialize view n UI
     */
    private void initViews() {
        ((TextView) findViewById(R.id.title_text)).setText(R.string.offline_package_manage);
        listView = (ListView) findViewById(R.id.package_detail_list);
    }

    /**
     * initialize list
     */
    private void initList() {
        // The back arrow is handled by onClick, which finishes the activity.
        findViewById(R.id.image_back).setOnClickListener(this);
        adapter = new DownloadAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getItemAtPosition goes through the adapter's getItem, so the position indexes
                // displayedItems.
                DownloadItem item = (DownloadItem) parent.getItemAtPosition(position);
                // Only group headers (rowType 1) react to a tap. The expanded flag is flipped
                // before the list changes, so the header's arrow matches when the adapter redraws.
                if (item != null && item.rowType == 1) {
                    final int groupId = item.groupIndex;
                    if (item.expanded) {
                        item.expanded = false;
                        collapseGroup(groupId);
                    } else {
                        item.expanded = true;
                        // toggleGroup inserts the group's rows only if none of them are shown yet,
                        // so a repeated expand does not duplicate rows.
                        toggleGroup(groupId);
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {

                // Only a resource row can start a delete; header and "download all" rows do
                // nothing on a long press.
                DownloadItem item = (DownloadItem) parent.getItemAtPosition(position);
                // Delete is offered only for resource rows that isFileDownloaded reports and that are
                // not already being deleted.
                if (item != null && item.rowType == 3) {
                    if (DictResourceManager.getInstance().isFileDownloaded(item.resName, item.resType) &&
                            !DictResourceManager.isDownloadingFile(item.resName)) {
                        confirmDelete(item.deletePromptRes, item.resName, item.resType);
                    }
                }
                // The long press is reported as handled for every row, even when no dialog opens,
                // so it is not followed by a normal item click.
                return true;
            }

        });
        // buildItems adds only the headers to displayedItems, so the list opens with every group
        // collapsed.
        buildItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes every non-header row of groupId from displayedItems. The loop walks backwards so a
     * removal never shifts an index it has yet to visit. Index 0 is not examined: it always holds
     * group 0's header, because buildItems adds that header first and toggleGroup only inserts
     * after a header. The group lists keep their items, so a later expand shows them again with
     * their current status and progress.
     */
    private void collapseGroup(int groupId) {
        for (int i = displayedItems.size() - 1; i > 0; --i) {
            DownloadItem item = displayedItems.get(i);
            if (item.groupIndex == groupId && item.rowType != 1) {
                displayedItems.remove(i);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Expands groupId only. If any non-header row of the group is already displayed it returns, so
     * a group is never inserted twice. Otherwise it finds the group's header and inserts the whole
     * group list right after it. Example: with all groups collapsed the list is [header0, header1,
     * header2]. Expanding group 1 gives index 2 and inserts the ten dictItems rows, which moves
     * header2 to index 12.
     */
    private void toggleGroup(int groupId) {
        boolean needAdd = true;
        for (DownloadItem item : displayedItems) {
            if (item.groupIndex == groupId && item.rowType != 1) {
                needAdd = false;
            }
        }
        if (!needAdd) {
            return;
        }

        // index stays -1 when no header has groupId, and that skips the insert. A header found at
        // position i gives i + 1, so index is never 0 once found.
        int index = -1;
        int size = displayedItems.size();
        for (int i = 0; i < size; ++i) {
            DownloadItem item = displayedItems.get(i);
            if (item.groupIndex == groupId) {
                index = i + 1;
                break;
            }
        }

        if (index > 0) {
            // A groupId other than 0, 1 or 2 inserts nothing and only redraws.
            if (groupId == 0) {
                displayedItems.addAll(index, poemItems);
            } else if (groupId == 1) {
                displayedItems.addAll(index, dictItems);
            } else if (groupId == 2) {
                // Group 2's header is the last one, so its rows land at the end of the list, and
                // scrolling to the last row brings them into view. Example: with all groups
                // collapsed, header2 is at 2, the two yykItems rows go to 3 and 4, and
                // setSelection(4) is called.
                displayedItems.addAll(index, yykItems);
                adapter.notifyDataSetChanged();
                listView.setSelection(displayedItems.size() - 1);
                return;
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only the back arrow is registered with this listener; other ids fall through without
        // effect.
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Subscribes to the download and delete broadcasts sent through LocalBroadcastManager. It
     * delivers on the main thread, which is why onReceive changes views directly.
     */
    private void registerDownloadReceiver() {
        IntentFilter iFilter = new IntentFilter();
        // Each action string must match the sender's exactly, since onReceive compares against the
        // same literals.
        iFilter.addAction("com.kk.union.action.broadcast_download_waiting");
        iFilter.addAction("com.kk.union.action.broadcast_download_start");
        iFilter.addAction("com.kk.union.action.broadcast_download_step");
        iFilter.addAction("com.kk.union.action.broadcast_download_paused");
        iFilter.addAction("com.kk.union.action.broadcast_download_finished");

        iFilter.addAction("com.kk.union.action.broadcast_delete_start");
        iFilter.addAction("com.kk.union.action.broadcast_delete_finished");

        receiver = new DownloadReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, iFilter);
    }

    private void unregisterDownloadReceiver() {
        // receiver is null only if registerDownloadReceiver never ran.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    /**
     * Recomputes, from DictResourceManager, the status of every resource row with a non-empty
     * resName in each group list, including collapsed groups. A group's "download all" row (index
     * 0) is marked highlighted when every such row reports done (4). It sets highlighted only to
     * true; the paused and deleted branches of updateGroupStates clear it. The final
     * notifyDataSetChanged redraws visible rows with the new statuses.
     */
    private void refreshGroupHighlights() {
        // allDownloadSucc is reset to true before each group, so one group's unfinished row does
        // not affect the next group.
        boolean allDownloadSucc = true;

        for (DownloadItem item : poemItems) {
            final String resName = item.resName;
            if (!TextUtils.isEmpty(resName) && item.rowType == 3) {
                item.status = getDownloadStatus(resName, item.resType);
                if (item.status != 4) {
                    allDownloadSucc = false;
                }
            }
        }

        // The size check requires the "download all" row plus at least one resource. Example:
        // poemItems has six rows, so its "download all" row is highlighted only when all five
        // resource rows report 4.
        if (allDownloadSucc && poemItems.size() >= 2) {
            DownloadItem groupItem = poemItems.get(0);
            if (groupItem.rowType == 2) {
                groupItem.highlighted = true;
            }
        }

        allDownloadSucc = true;

        for (DownloadItem item : dictItems) {
            final String resName = item.resName;
            if (!TextUtils.isEmpty(resName) && item.rowType == 3) {
                item.status = getDownloadStatus(resName, item.resType);
                if (item.status != 4) {
                    allDownloadSucc = false;
                }
            }
        }

        if (allDownloadSucc && dictItems.size() >= 2) {
            DownloadItem groupItem = dictItems.get(0);
            if (groupItem.rowType == 2) {
                groupItem.highlighted = true;
            }
        }

        allDownloadSucc = true;
        for (DownloadItem item : yykItems) {
            final String resName = item.resName;
            if (!TextUtils.isEmpty(resName) && item.rowType == 3) {
                item.status = getDownloadStatus(resName, item.resType);
                if (item.status != 4) {
                    allDownloadSucc = false;
                }
            }
        }

        if (allDownloadSucc && yykItems.size() >= 2) {
            DownloadItem groupItem = yykItems.get(0);
            if (groupItem.rowType == 2) {
                groupItem.highlighted = true;
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Status codes: 1 not downloaded, 2 downloading, 3 paused, 4 done,
     * 5 deleting, 6 upgrade available, 7 waiting.
     */
    private int getDownloadStatus(String param, int resType) {
        // 6 is the fallback. A queued task is waiting (7) until its transfer has begun, then
        // downloading (2). A waiting or downloading resource is never reported as deleting.
        int result = 6;
        if (DictResourceManager.containsTask(param) && !DictResourceManager.getRunningTaskNames().contains(param)) {
            result = 7;
        } else if (DictResourceManager.containsTask(param)) {
            result = 2;
        } else if (DictResourceManager.isDownloadingFile(param)) {
            // isDownloadingFile is also what the long-press and confirmDelete check before
            // deleting, and here it maps to deleting (5).
            result = 5;
        } else if (DictResourceManager.getInstance().isFileDownloaded(param, resType)) {
            // Inside this branch the result is 4 only when both isResourceReady and isUpdateAvailable
            // return false. If either returns true, the result stays 6.
            if (!DictResourceManager.getInstance().isResourceReady(param, resType)
                    && !DictResourceManager.getInstance().isUpdateAvailable(this, param, resType)) {
                result = 4;
            }
        } else {
            // This branch is reached when the resource is not queued, not being deleted and not
            // reported downloaded. isFileComplete returning true gives 3, which setViewState shows
            // with the continue button; false gives 1, shown with the download button.
            boolean hasPartialData = DictResourceManager.isFileComplete(this, param);
            result = hasPartialData ? 3 : 1;
        }

        return result;
    }


    /**
     * Writes progress to the first resource row named param in displayedItems and redraws that row
     * if it is on screen, then writes to the first match in each group list. When the group is
     * expanded both writes reach the same object. When it is collapsed only the group-list write
     * matters, and the value appears once the group is expanded again. param must be non-null,
     * because equals is called on it as soon as a resource row is reached.
     */
    private void updateProgress(String param, int progress) {
        final int size = displayedItems.size();
        int i = 0;
        for (i = 0; i < size; ++i) {
            DownloadItem item = displayedItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.progress = progress;
                    refreshItemView(item, i);
                    // Each loop stops at its first match, so at most one row per list is updated
                    // for a given name.
                    break;
                }
            }
        }

        final int poemSize = poemItems.size();
        for (i = 0; i < poemSize; ++i) {
            DownloadItem item = poemItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.progress = progress;
                    break;
                }
            }
        }

        final int dictSize = dictItems.size();
        for (i = 0; i < dictSize; ++i) {
            DownloadItem item = dictItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.progress = progress;
                    break;
                }
            }
        }

        final int yykSize = yykItems.size();
        for (i = 0; i < yykSize; ++i) {
            DownloadItem item = yykItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.progress = progress;
                    break;
                }
            }
        }
    }

    /**
     * Same lookup as updateProgress but stores -1. DownloadReceiver calls it when a download
     * finishes without success.
     */
    private void resetProgress(String param) {
        final int size = displayedItems.size();
        int i = 0;
        for (i = 0; i < size; ++i) {
            DownloadItem item = displayedItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.progress = -1;
                    // Redraws only if the row is on screen; otherwise the stored -1 is used the
                    // next time getView binds the row.
                    refreshItemView(item, i);
                    break;
                }
            }
        }

        final int poemSize = poemItems.size();
        for (i = 0; i < poemSize; ++i) {
            DownloadItem item = poemItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.progress = -1;
                    break;
                }
            }
        }

        final int dictSize = dictItems.size();
        for (i = 0; i < dictSize; ++i) {
            DownloadItem item = dictItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.progress = -1;
                    break;
                }
            }
        }

        final int yykSize = yykItems.size();
        for (i = 0; i < yykSize; ++i) {
            DownloadItem item = yykItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.progress = -1;
                    break;
                }
            }
        }
    }
    
    /**
     * Same lookup as updateProgress, but for the status code (codes as in getDownloadStatus).
     * refreshItemView also draws the item's current progress, so a progress write followed by a
     * status write shows both in one redraw.
     */
    private void updateStatus(String param, int status) {
        final int size = displayedItems.size();
        int i = 0;
        for (i = 0; i < size; ++i) {
            DownloadItem item = displayedItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.status = status;
                    refreshItemView(item, i);
                    break;
                }
            }
        }

        final int poemSize = poemItems.size();
        for (i = 0; i < poemSize; ++i) {
            DownloadItem item = poemItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.status = status;
                    break;
                }
            }
        }

        final int dictSize = dictItems.size();
        for (i = 0; i < dictSize; ++i) {
            DownloadItem item = dictItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.status = status;
                    break;
                }
            }
        }

        final int yykSize = yykItems.size();
        for (i = 0; i < yykSize; ++i) {
            DownloadItem item = yykItems.get(i);
            if (item.rowType == 3) {
                if (param.equals(item.resName)) {
                    item.status = status;
                    break;
                }
            }
        }
    }

    /**
     * Updates the "download all" row of the group that holds the given resource
     * after it was paused (3), finished (4) or deleted (1).
     */
    private void updateGroupStates(String param, int status) {
        int groupId = -1;
        // Paused: the "download all" row of the paused resource's group has downloading and
        // highlighted cleared, which makes its button visible again. Both lookups run over
        // displayedItems only, so nothing changes when the group is collapsed and groupId stays
        // -1.
        if (status == 3) {
            
            final int size = displayedItems.size();
            int i = 0;
            for (i = 0; i < size; ++i) {
                DownloadItem item = displayedItems.get(i);
                if (item.rowType == 3) {
                    if (param.equals(item.resName)) {
                        groupId = item.groupIndex;
                        break;
                    }
                }
            }

            if (groupId >= 0) {
                DownloadItem groupItem = null;
                final int itemSize = displayedItems.size();
                for (i = 0; i < itemSize; ++i) {
                    DownloadItem item = displayedItems.get(i);
                    if (item.groupIndex == groupId) {
                        if (item.rowType == 2) {
                            groupItem = item;
                            break;
                        }
                    }
                }

                if (groupItem != null) {
                    groupItem.downloading = false;
                    groupItem.highlighted = false;
                    // Redraws the whole list because the "download all" row has no per-row refresh
                    // path like refreshItemView.
                    adapter.notifyDataSetChanged();
                }
            }

        } else if (status == 4) {// 下载完成，切换图标
            // Finished: every resource row of the group in displayedItems gets a fresh
            // getDownloadStatus, and the group's "download all" row is highlighted only when all
            // of them report 4. DownloadReceiver passes 4 here after failed downloads too, and
            // then the failed row ends the check.
            groupId = -1;
            final int size = displayedItems.size();
            int i = 0;
            for (i = 0; i < size; ++i) {
                DownloadItem item = displayedItems.get(i);
                if (item.rowType == 3) {
                    if (param.equals(item.resName)) {
                        groupId = item.groupIndex;
                        break;
                    }
                }
            }
            if (groupId >= 0) {
                DownloadItem groupItem = null;
                final int itemSize = displayedItems.size();
                boolean allDone = true;
                for (i = 0; i < itemSize; ++i) {
                    DownloadItem item = displayedItems.get(i);
                    if (item.groupIndex == groupId) {
                        if (item.rowType == 2) {
                            groupItem = item;
                        }
                        if (item.rowType == 3) {
                            int itemStatus = getDownloadStatus(item.resName, item.resType);
                            if (itemStatus != 4) {
                                allDone = false;
                                // The break leaves the whole loop at the first unfinished row. The
                                // "download all" row precedes the resource rows in displayedItems,
                                // so groupItem is already set by then, but it is not used because
                                // allDone is false.
                                break;
                            }
                        }
                    }
                }

                if (allDone && groupItem != null) {
                    groupItem.highlighted = true;
                }
            }

            // Runs regardless of the search above, so collapsed groups, or cases where no row was
            // found, still get their statuses recomputed and highlights set.
            refreshGroupHighlights();

        } else if (status == 1) {
            // Deleted: parentItem keeps the last "download all" row passed before the deleted
            // resource row. Each group's "download all" row directly precedes its resources, so
            // this is the row of the resource's own group, and its highlight is cleared because
            // the group is no longer complete.
            DownloadItem parentItem = null;
            int i = 0, size = displayedItems.size();
            for (i = 0; i < size; ++i) {
                DownloadItem item = displayedItems.get(i);
                if (item.rowType == 2) {
                    parentItem = item;
                }

                if (item.rowType == 3) {
                    if (param.equals(item.resName)) {
                        groupId = item.groupIndex;
                        break;
                    }
                }
            }

            if (groupId >= 0 && parentItem != null) {
                parentItem.highlighted = false;
            }

            // Recomputes all statuses after the deletion and redraws. A group with another
            // resource row not at 4 stays unhighlighted, since this method never clears a
            // highlight.
            refreshGroupHighlights();
        }
    }


    /**
     * Redraws one row in place instead of rebinding the whole list. dataPos is an index into
     * displayedItems, and the on-screen child index is dataPos minus the first visible position.
     * Example: with rows 5 to 12 visible, dataPos 7 is child 2. Rows outside that range are
     * skipped; they show the stored status and progress when getView next binds them.
     */
    private void refreshItemView(DownloadItem item, int dataPos) {
        if (item != null) {
            final int headId = listView.getFirstVisiblePosition();
            final int tailId = listView.getLastVisiblePosition();
            final int listViewIndex = dataPos - headId;
            if (dataPos >= headId && dataPos <= tailId) {
                View v = listView.getChildAt(listViewIndex);
                Object tag = v.getTag();
                // A header row's view carries a GroupViewHolder tag. The callers pass only
                // resource rows, so any other tag is only logged.
                if (tag instanceof ItemViewHolder) {
                    ItemViewHolder holder = (ItemViewHolder) tag;
                    setViewState(holder, item.status, item.progress);
                } else {
                    Logger2.logUnexpected();
                }
            }
        }
    }

    /**
     * Starts the download of the item's resource, asking for confirmation first
     * on mobile data (NetworkUtils.isMobileConnected), as its prompt says.
     * @param item
     * @param activity
     */
    public void startDownload(final DownloadItem item, final Activity activity) {
        if (NetworkUtils.isMobileConnected(activity)) {
            final CommonAlertDialog dialog = new CommonAlertDialog(activity);
            dialog.setTitleRes(item.downloadPromptRes);
            dialog.setCancelTextRes(R.string.no);
            dialog.setOkTextRes(R.string.yes);
            dialog.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // containsTask is checked again when the button is pressed, since the state
                    // may have changed while the dialog was open. If hasEnoughSpace returns false,
                    // nothing is started here.
                    if (!DictResourceManager.containsTask(item.resName)) {
                        if (DisplayUtils.hasEnoughSpaceToDownload(activity, item.resName)) {
                            // Copies the item's download fields into the request: resourceType
                            // takes appId, bookType takes resType, product takes appName and
                            // secret takes accessKey.
                            DownloadRequest request = new DownloadRequest();
                            request.resourceName = item.resName;
                            request.resourceType = item.appId;
                            request.bookType = item.resType;
                            request.product = item.appName;
                            request.secret = item.accessKey;
                            // No updateStatus call follows, unlike confirmContinue, so the row
                            // changes only through DownloadReceiver or a later refresh.
                            DictResourceManager.getInstance().startDownload(activity, request, false);
                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(activity)) {
            if (!DictResourceManager.containsTask(item.resName)) {
                if (DisplayUtils.hasEnoughSpaceToDownload(activity, item.resName)) {
                    DownloadRequest request = new DownloadRequest();
                    request.resourceName = item.resName;
                    request.resourceType = item.appId;
                    request.bookType = item.resType;
                    request.product = item.appName;
                    request.secret = item.accessKey;
                    DictResourceManager.getInstance().startDownload(activity, request, false);
                }
            }
        } else {
            // Reached when neither the mobile check nor the general availability check finds a
            // connection.
            ToastFacade.makeToastFromRes(activity, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts every resource row of groupId that is neither done (4) nor downloading (2). Each
     * start goes through startDownload, so it gets the same network, duplicate and space checks.
     * Only rows in displayedItems are considered. The "download all" button that calls this is
     * itself shown only while its group is expanded, so the group's resource rows are present. On
     * mobile data, startDownload opens one confirmation dialog per resource.
     */
    private void downloadGroup(int groupId) {
        for (DownloadItem item : displayedItems) {
            if (item.rowType == 3) {
                if (groupId == item.groupIndex) {
                    final int status = getDownloadStatus(item.resName, item.resType);
                    if (status != 4) {
                        // Waiting rows (7) are passed on as well; startDownload's containsTask
                        // check keeps them from being queued a second time.
                        if (status != 2) {
                            startDownload(item, this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resumes a paused resource with the same network handling as startDownload, but uses the
     * item's continue prompt. It also marks the row downloading (2) at once through updateStatus,
     * so the continue button turns into the pause button without waiting for a broadcast.
     */
    private void confirmContinue(final DownloadItem item) {
        if (NetworkUtils.isMobileConnected(this)) {
            final CommonAlertDialog dialog = new CommonAlertDialog(this);
            dialog.setTitleRes(item.continuePromptRes);
            dialog.setCancelTextRes(R.string.no);
            dialog.setOkTextRes(R.string.yes);
            dialog.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DictResourceManager.containsTask(item.resName)) {
                        if (DisplayUtils.hasEnoughSpaceToDownload(DownloadActivity.this, item.resName)) {
                            DownloadRequest request = new DownloadRequest();
                            request.resourceName = item.resName;
                            request.resourceType = item.appId;
                            request.bookType = item.resType;
                            request.product = item.appName;
                            request.secret = item.accessKey;
                            DictResourceManager.getInstance().startDownload(DownloadActivity.this, request, false);
                            // Set only when the start request was actually made; a failed
                            // containsTask or space check leaves the row paused.
                            updateStatus(request.resourceName, 2);

                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            if (!DictResourceManager.containsTask(item.resName)) {
                if (DisplayUtils.hasEnoughSpaceToDownload(this, item.resName)) {
                    DownloadRequest request = new DownloadRequest();
                    request.resourceName = item.resName;
                    request.resourceType = item.appId;
                    request.bookType = item.resType;
                    request.product = item.appName;
                    request.secret = item.accessKey;
                    DictResourceManager.getInstance().startDownload(this, request, false);
                    updateStatus(request.resourceName, 2);


                }
            }
        } else {
            ToastFacade.makeToastFromRes(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a fresh download for a resource in the upgrade state (6). It uses the upgrade prompt
     * and the same network, duplicate and space checks as startDownload, and does not change the
     * row's status itself.
     */
    public void confirmUpgrade(final DownloadItem item) {
        if (NetworkUtils.isMobileConnected(this)) {
            final CommonAlertDialog dialog = new CommonAlertDialog(this);
            dialog.setTitleRes(item.upgradePromptRes);
            dialog.setCancelTextRes(R.string.no);
            dialog.setOkTextRes(R.string.yes);
            dialog.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DictResourceManager.containsTask(item.resName)) {
                        if (DisplayUtils.hasEnoughSpaceToDownload(DownloadActivity.this, item.resName)) {
                            DownloadRequest request = new DownloadRequest();
                            request.resourceName = item.resName;
                            request.resourceType = item.appId;
                            request.bookType = item.resType;
                            request.product = item.appName;
                            request.secret = item.accessKey;
                            DictResourceManager.getInstance().startDownload(DownloadActivity.this, request, false);

                        }
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (NetworkUtils.isNetworkAvailable(this)) {
            if (!DictResourceManager.containsTask(item.resName)) {
                if (DisplayUtils.hasEnoughSpaceToDownload(this, item.resName)) {
                    DownloadRequest request = new DownloadRequest();
                    request.resourceName = item.resName;
                    request.resourceType = item.appId;
                    request.bookType = item.resType;
                    request.product = item.appName;
                    request.secret = item.accessKey;
                    DictResourceManager.getInstance().startDownload(this, request, false);

                }
            }
        } else {
            ToastFacade.makeToastFromRes(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the given delete prompt. On yes it calls downloadFile on the manager unless
     * isDownloadingFile already reports resName. In both cases it then sets the stored downloaded
     * size to 0 and the unzip flag to false in DownloadTable. The row's change to deleting (5),
     * and then to 1 or back to 4, comes from the delete_start and delete_finished broadcasts
     * handled by DownloadReceiver.
     */
    private void confirmDelete(int promptRes, final String resName, final int resType) {
        final CommonAlertDialog dialog = new CommonAlertDialog(this);
        dialog.setTitleRes(promptRes);
        dialog.setCancelTextRes(R.string.no);
        dialog.setOkTextRes(R.string.yes);
        // Only the yes button has a listener here; the dialog's own handling decides what no does.
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DictResourceManager.isDownloadingFile(resName)) {
                    DictResourceManager.getInstance().downloadFile(DownloadActivity.this, resName, resType);
                }
                DownloadTable.updateDownloadedSize(DownloadActivity.this, resName, 0);
                DownloadTable.updateUnzipStatus(DownloadActivity.this, resName, false);
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Maps a status code (see getDownloadStatus) onto the row's controls. Every case sets the
     * visibility of each control it manages, because row views are recycled and a view may still
     * show another row's state. Only done (4) and upgrade (6) make detailLayout long-clickable,
     * and only downloading (2) writes progress into the ring.
     */
    private void setViewState(ItemViewHolder tag, int status, int progress) {
        switch (status) {
            case 1: {//未下载
                tag.detailLayout.setLongClickable(false);
                tag.statusText.setVisibility(View.GONE);
                tag.downloadImage.setVisibility(View.VISIBLE);
                tag.upgradeImage.setVisibility(View.GONE);
                tag.upgradeImage.setClickable(false);
                tag.continueImage.setVisibility(View.GONE);
                tag.pauseImage.setVisibility(View.GONE);
                tag.pauseImage.setClickable(false);
                tag.deleteProgress.setVisibility(View.GONE);
                tag.stepSeekBar.setVisibility(View.GONE);
            }
            break;
            // Downloading: the pause button is clickable and the ring shows the stored progress,
            // for example 100 right after a successful finish before the status changes.
            case 2: {// 继续下载中...
                tag.detailLayout.setLongClickable(false);
                tag.statusText.setVisibility(View.GONE);
                tag.downloadImage.setVisibility(View.GONE);
                tag.upgradeImage.setVisibility(View.GONE);
                tag.upgradeImage.setClickable(false);
                tag.continueImage.setVisibility(View.GONE);
                tag.pauseImage.setVisibility(View.VISIBLE);
                tag.pauseImage.setClickable(true);
                tag.deleteProgress.setVisibility(View.GONE);
                tag.stepSeekBar.setVisibility(View.VISIBLE);
                tag.stepSeekBar.setProgress(progress);
            }
            break;

            // Paused: only the continue button, with the ring still visible at whatever value it
            // already holds, since progress is not written here.
            case 3: {// 继续下载
                tag.detailLayout.setLongClickable(false);
                tag.statusText.setVisibility(View.GONE);
                tag.downloadImage.setVisibility(View.GONE);
                tag.upgradeImage.setVisibility(View.GONE);
                tag.upgradeImage.setClickable(false);
                tag.continueImage.setVisibility(View.VISIBLE);
                tag.pauseImage.setVisibility(View.GONE);
                tag.pauseImage.setClickable(false);
                tag.deleteProgress.setVisibility(View.GONE);
                tag.stepSeekBar.setVisibility(View.VISIBLE);
            }
            break;
            // Done: gray finished text and no buttons; removing the resource goes through the long
            // press.
            case 4: {// 下载完成
                tag.detailLayout.setLongClickable(true);
                tag.statusText.setVisibility(View.VISIBLE);
                tag.statusText.setText(R.string.download_finish);
                tag.statusText.setTextColor(getResources().getColor(R.color.text_gray_666666));
                tag.downloadImage.setVisibility(View.GONE);
                tag.upgradeImage.setVisibility(View.GONE);
                tag.upgradeImage.setClickable(false);
                tag.continueImage.setVisibility(View.GONE);
                tag.pauseImage.setVisibility(View.GONE);
                tag.pauseImage.setClickable(false);
                tag.deleteProgress.setVisibility(View.GONE);
                tag.stepSeekBar.setVisibility(View.GONE);
            }
            break;
            // Deleting: only the spinner is shown, and no button can start another action on the
            // row.
            case 5: {// 删除资源中
                tag.detailLayout.setLongClickable(false);
                tag.statusText.setVisibility(View.GONE);
                tag.downloadImage.setVisibility(View.GONE);
                tag.upgradeImage.setVisibility(View.GONE);
                tag.upgradeImage.setClickable(false);
                tag.continueImage.setVisibility(View.GONE);
                tag.pauseImage.setVisibility(View.GONE);
                tag.pauseImage.setClickable(false);
                tag.deleteProgress.setVisibility(View.VISIBLE);
                tag.stepSeekBar.setVisibility(View.GONE);
            }
            break;
            // Upgrade available: the upgrade button is clickable, and the row stays long-clickable
            // as a done row is.
            case 6://升级
                tag.detailLayout.setLongClickable(true);
                tag.statusText.setVisibility(View.GONE);
                tag.downloadImage.setVisibility(View.GONE);
                tag.upgradeImage.setVisibility(View.VISIBLE);
                tag.upgradeImage.setClickable(true);
                tag.continueImage.setVisibility(View.GONE);
                tag.pauseImage.setVisibility(View.GONE);
                tag.pauseImage.setClickable(false);
                tag.deleteProgress.setVisibility(View.GONE);
                tag.stepSeekBar.setVisibility(View.GONE);
                break;

            // Waiting: green status text and no buttons, so a queued task has no pause button on
            // its row.
            case 7:// 等待下载中
                tag.detailLayout.setLongClickable(false);
                tag.statusText.setVisibility(View.VISIBLE);
                tag.statusText.setText(R.string.download_waiting);
                tag.statusText.setTextColor(getResources().getColor(R.color.union_main_green));
                tag.downloadImage.setVisibility(View.GONE);
                tag.upgradeImage.setVisibility(View.GONE);
                tag.upgradeImage.setClickable(false);
                tag.continueImage.setVisibility(View.GONE);
                tag.pauseImage.setVisibility(View.GONE);
                tag.pauseImage.setClickable(false);
                tag.deleteProgress.setVisibility(View.GONE);
                tag.stepSeekBar.setVisibility(View.GONE);
                break;

            // Status 0, or any other code, is logged and leaves the controls as the recycled view
            // had them.
            default:
                Logger2.logUnexpectedValue(status);
                break;
        }
    }

    /**
     * Turns each broadcast into row updates keyed by resource name. The download actions carry the
     * name in param_download_resname and the delete actions in param_delete_param. Statuses follow
     * the codes of getDownloadStatus.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.kk.union.action.broadcast_download_waiting")) {
                String param = intent.getStringExtra("param_download_resname");
                updateStatus(param, 7);
            } else if (action.equals("com.kk.union.action.broadcast_download_start")) {
                String param = intent.getStringExtra("param_download_resname");
                // Progress 0 is stored before status 2, so the redraw from updateStatus shows an
                // empty ring.
                updateProgress(param, 0);
                updateStatus(param, 2);
            } else if (action.equals("com.kk.union.action.broadcast_download_step")) {
                String param = intent.getStringExtra("param_download_resname");
                // A missing step extra counts as 0.
                int step = intent.getIntExtra("param_download_step", 0);
                updateProgress(param, step);
                updateStatus(param, 2);
            } else if (action.equals("com.kk.union.action.broadcast_download_paused")) {
                String param = intent.getStringExtra("param_download_resname");
                updateStatus(param, 3);
                // The row turns paused, and its group's "download all" button is shown again if
                // the group is expanded.
                updateGroupStates(param, 3);
            } else if (action.equals("com.kk.union.action.broadcast_download_finished")) {
                String param = intent.getStringExtra("param_download_resname");
                boolean result = intent.getBooleanExtra("param_download_result", false);
                // A successful finish fills the ring to 100 and marks the row done (4); a failed
                // one resets progress to -1 and marks it paused (3). updateGroupStates is passed 4
                // in both cases, so its group check and refreshGroupHighlights run either way and
                // re-read every status.
                int status = 3;
                if (result) {
                    updateProgress(param, 100);
                    status = 4;
                } else {
                    resetProgress(param);
                }
                updateStatus(param, status);
                updateGroupStates(param, 4);
            } else if (action.equals("com.kk.union.action.broadcast_delete_start")) {
                String param = intent.getStringExtra("param_delete_param");
                updateStatus(param, 5);
            } else if (action.equals("com.kk.union.action.broadcast_delete_finished")) {
                String param = intent.getStringExtra("param_delete_param");
                boolean result = intent.getBooleanExtra("param_delete_result", false);
                // A successful delete makes the row downloadable (1) and clears its group's
                // highlight; a failed one puts it back to done (4).
                if (result) {
                    updateStatus(param, 1);
                    updateGroupStates(param, 1);
                } else {
                    updateStatus(param, 4);
                }
            }
        }
    }

    /**
     * This is View holder container for UI
     */
    private class ItemViewHolder {
        View detailLayout;
        TextView nameText;
        TextView sizeText;
        View buttonLayout;
        TextView statusText;
        CircleSeekBar stepSeekBar;
        ImageView downloadImage;
        ImageView upgradeImage;
        ImageView downloadAllImage;
        ImageView pauseImage;
        ImageView continueImage;
        ProgressBar deleteProgress;
        View shortLine;
        View longLine;
    }

    /**
     * Caches a header row's title and expand arrow.
     */
    private class GroupViewHolder {
        TextView groupText;
        ImageView groupImage;
    }

    /**
     * Adapter over displayedItems. Headers (rowType 1) use the group layout, while "download all"
     * (2) and resource (3) rows share the child layout and differ only in which parts are shown.
     */
    private class DownloadAdapter extends BaseAdapter {
        private final int VIEW_TYPE_GROUP = 0;
        private final int VIEW_TYPE_CHILD = 1;

        @Override
        public Object getItem(int position) {
            return getItemData(position);
        }

        @Override
        public int getCount() {
            return displayedItems.size();
        }

        public DownloadItem getItemData(int position) {
            return displayedItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes whenever a group above is expanded or
            // collapsed.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // rowType 2 and 3 both map to the child type; only rowType 1 uses the group layout.
            return displayedItems.get(position).rowType == 1 ?
                    VIEW_TYPE_GROUP : VIEW_TYPE_CHILD;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView hand back a convertView of the same type, so the tag
            // cast in the reuse branch matches the holder class.
            return 2;
        }

        private ClickTag createTag(int action, int position) {
            return new ClickTag(action, position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GroupViewHolder gHolder = null;
            ItemViewHolder iHolder = null;
            final int type = getItemViewType(position);


            // A new view is inflated and its holder stored as the view's tag; a reused view
            // already carries the holder of its type.
            if (convertView == null) {
                switch (type) {
                    case VIEW_TYPE_GROUP:
                        gHolder = new GroupViewHolder();
                        convertView = getLayoutInflater()
                                .inflate(R.layout.package_download_group, parent, false);
                        gHolder.groupText = (TextView)
                                convertView.findViewById(R.id.group_text);
                        gHolder.groupImage = (ImageView)
                                convertView.findViewById(R.id.group_img);
                        convertView.setTag(gHolder);
                        break;
                    case VIEW_TYPE_CHILD:
                        iHolder = new ItemViewHolder();
                        convertView = getLayoutInflater()
                                .inflate(R.layout.package_download_child, parent, false);

                        iHolder.detailLayout = convertView
                                .findViewById(R.id.detail_package_layout);
                        iHolder.nameText = (TextView) convertView
                                .findViewById(R.id.detail_package_name_text);
                        iHolder.sizeText = (TextView) convertView
                                .findViewById(R.id.detail_package_size);
                        iHolder.buttonLayout = convertView
                                .findViewById(R.id.detail_package_download_button_layout);
                        iHolder.statusText = (TextView) convertView
                                .findViewById(R.id.detail_package_download_status);
                        iHolder.stepSeekBar = (CircleSeekBar) convertView
                                .findViewById(R.id.detail_package_download_step);

                        iHolder.downloadImage = (ImageView) convertView
                                .findViewById(R.id.detail_package_image_download);
                        iHolder.upgradeImage = (ImageView) convertView
                                .findViewById(R.id.detail_package_image_upgrade);
                        iHolder.pauseImage = (ImageView) convertView
                                .findViewById(R.id.detail_package_image_pause);
                        iHolder.continueImage = (ImageView) convertView
                                .findViewById(R.id.detail_package_image_continue);
                        iHolder.deleteProgress = (ProgressBar) convertView
                                .findViewById(R.id.detail_package_progress_delete);
                        iHolder.downloadAllImage = (ImageView) convertView
                                .findViewById(R.id.detail_package_image_download_all);
                        iHolder.shortLine = convertView
                                .findViewById(R.id.detail_package_line_short);
                        iHolder.longLine = convertView
                                .findViewById(R.id.detail_package_line_long);

                        // The five tags and the shared listener are attached once per inflated
                        // view. Their position is rewritten on every bind below, so a recycled
                        // view acts on the row it currently shows.
                        ClickTag downloadTag = createTag(ClickTag.ACTION_DOWNLOAD, position);
                        iHolder.downloadImage.setTag(downloadTag);

                        ClickTag pauseTag = createTag(ClickTag.ACTION_PAUSE, position);
                        iHolder.pauseImage.setTag(pauseTag);

                        ClickTag continueTag = createTag(ClickTag.ACTION_CONTINUE, position);
                        iHolder.continueImage.setTag(continueTag);

                        ClickTag upgradeTag = createTag(ClickTag.ACTION_UPGRADE, position);
                        iHolder.upgradeImage.setTag(upgradeTag);

                        ClickTag downloadAllTag = createTag(ClickTag.ACTION_DOWNLOAD_ALL, position);
                        iHolder.downloadAllImage.setTag(downloadAllTag);

                        iHolder.downloadImage.setOnClickListener(actionClickListener);
                        iHolder.pauseImage.setOnClickListener(actionClickListener);
                        iHolder.continueImage.setOnClickListener(actionClickListener);
                        iHolder.upgradeImage.setOnClickListener(actionClickListener);
                        iHolder.downloadAllImage.setOnClickListener(actionClickListener);
                        convertView.setTag(iHolder);
                        break;
                    default:
                        Logger2.logUnexpected();
                        break;
                }
            } else {
                switch (type) {
                    case VIEW_TYPE_GROUP:
                        gHolder = (GroupViewHolder) convertView.getTag();
                        break;
                    case VIEW_TYPE_CHILD:
                        iHolder = (ItemViewHolder) convertView.getTag();
                        break;
                    default:
                        Logger2.logUnexpected();
                        break;
                }
            }

            DownloadItem data = getItemData(position);
            switch (type) {
                case VIEW_TYPE_GROUP:
                    gHolder.groupText.setText(data.title);
                    // The arrow points up while the group is expanded and down while it is
                    // collapsed.
                    if (data.expanded) {
                        gHolder.groupImage.setImageResource(R.drawable.union_arrow_up);
                    } else {
                        gHolder.groupImage.setImageResource(R.drawable.union_arrow_down);
                    }
                    break;
                // After the row-type branch, the ClickTag position of all five buttons is set to
                // this position, because a recycled view still carries the previous row's
                // position.
                case VIEW_TYPE_CHILD:
                    iHolder.nameText.setText(data.title);
                    iHolder.sizeText.setText(data.subtitle);

                    // Resource row: the button area is shown, and setViewState picks the controls
                    // for its status.
                    if (data.rowType == 3) {
                        iHolder.buttonLayout.setVisibility(View.VISIBLE);
                        iHolder.downloadAllImage.setVisibility(View.GONE);
                        iHolder.shortLine.setVisibility(View.VISIBLE);
                        iHolder.longLine.setVisibility(View.GONE);
                        setViewState(iHolder, data.status, data.progress);
                    } else if (data.rowType == 2) {
                        iHolder.buttonLayout.setVisibility(View.GONE);
                        iHolder.shortLine.setVisibility(View.GONE);
                        iHolder.longLine.setVisibility(View.VISIBLE);
                        if (data.downloading) {
                            iHolder.downloadAllImage.setVisibility(View.GONE);
                        } else if (data.highlighted) {
                            iHolder.downloadAllImage.setVisibility(View.GONE);
                        } else {
                            iHolder.downloadAllImage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Logger2.logUnexpected();
                    }

                    ((ClickTag) iHolder.downloadImage.getTag()).position = position;
                    ((ClickTag) iHolder.pauseImage.getTag()).position = position;
                    ((ClickTag) iHolder.continueImage.getTag()).position = position;
                    ((ClickTag) iHolder.upgradeImage.getTag()).position = position;
                    ((ClickTag) iHolder.downloadAllImage.getTag()).position = position;
                    break;
                default:
                    Logger2.logUnexpected();
                    break;
            }
            return convertView;
        }
    }

    /**
     * Tag on each button of a child row: action says which button it is, and position is the
     * displayedItems index of the row the view currently shows.
     */
    private class ClickTag {
        public static final int ACTION_DOWNLOAD = 10;
        public static final int ACTION_UPGRADE = 11;
        public static final int ACTION_CONTINUE = 12;
        public static final int ACTION_PAUSE = 13;
        public static final int ACTION_DOWNLOAD_ALL = 14;
        int action;
        int position;

        public ClickTag(int action, int position) {
            this.action = action;
            this.position = position;
        }
    }

    /**
     * Dispatches a button tap by its ClickTag action, acting on the item at the tag's position in
     * displayedItems.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ClickTag tag = (ClickTag) v.getTag();
            if (tag != null) {
                int position = tag.position;
                DownloadItem item = displayedItems.get(position);
                if (item != null) {
                    if (tag.action == ClickTag.ACTION_DOWNLOAD) {
                        ErrorReporter.logEvent(DownloadActivity.this, "offline_package_start_download_click");
                        // A missing network is reported here with a centered toast; startDownload
                        // repeats the check and uses a regular toast.
                        if (!NetworkUtils.isNetworkAvailable(DownloadActivity.this)) {
                            UiUtil.showCenteredToast(DownloadActivity.this, R.string.network_not_connect);
                        } else {
                            startDownload(item, DownloadActivity.this);
                        }
                    } else if (tag.action == ClickTag.ACTION_PAUSE) {
                        // The row is not updated here; DownloadReceiver applies paused (3) when
                        // that broadcast arrives.
                        DictResourceManager.cancelDownload(item.resName);
                    } else if (tag.action == ClickTag.ACTION_CONTINUE) {
                        // The continue and upgrade paths do their own network checks inside
                        // confirmContinue and confirmUpgrade.
                        confirmContinue(item);
                    } else if (tag.action == ClickTag.ACTION_UPGRADE) {
                        confirmUpgrade(item);
                    } else if (tag.action == ClickTag.ACTION_DOWNLOAD_ALL) {
                        ErrorReporter.logEvent(DownloadActivity.this, "offline_package_start_download_click");
                        if (!NetworkUtils.isNetworkAvailable(DownloadActivity.this)) {
                            UiUtil.showCenteredToast(DownloadActivity.this, R.string.network_not_connect);
                        } else {
                            int groupId = item.groupIndex;
                            // downloading is set before downloadGroup runs so the download-all
                            // button hides at once. The paused branch of updateGroupStates is what
                            // clears it.
                            item.downloading = true;
                            adapter.notifyDataSetChanged();
                            downloadGroup(groupId);
                        }
                    }
                }
            }
        }
    };

    /**
     * One list row of any of the three row types; which fields are used depends on rowType.
     */
    private class DownloadItem {
        public String title;
        public String subtitle;

        /**
         * resName identifies the resource in DictResourceManager calls and in broadcasts, and
         * resType goes with it in the manager's file checks. appId, resType, appName and accessKey
         * are copied into each DownloadRequest.
         */
        public String resName;
        public int appId;
        public int resType;
        public String appName;
        public String accessKey;

        /**
         * status uses the getDownloadStatus codes. progress is the ring value: 0 on start, the
         * step value on each step, 100 on success and -1 after a failure.
         */
        public int status;
        public int progress;

        /**
         * 0 for rows of poemItems, 1 for dictItems, 2 for yykItems; headers carry the index of the
         * group they open.
         */
        public int groupIndex;

        /**
         * String resources for the mobile-data download, upgrade and continue dialogs, and for the
         * delete dialog.
         */
        public int downloadPromptRes;
        public int upgradePromptRes;
        public int continuePromptRes;
        public int deletePromptRes;

        /**
         * Read only on header rows, where the item click listener flips it and getView picks the
         * arrow from it.
         */
        public boolean expanded;
        // 1 group header, 2 "download all" row, 3 resource row
        public int rowType;

        /**
         * Used only on "download all" rows; either one being true hides that row's button.
         */
        public boolean downloading;
        public boolean highlighted;
    }

    /**
     * Creates every row once. The three headers go straight into displayedItems, while each
     * group's "download all" row and resource rows go only into its group list, so the screen
     * opens with all groups collapsed. Group 0 gets five resources, group 1 nine and group 2 one.
     * The resource rows' statuses stay 0 until refreshGroupHighlights runs.
     */
    private void buildItems() {
        DownloadItem parentItem0 = new DownloadItem();
        parentItem0.rowType = 1;
        parentItem0.groupIndex = 0;
        parentItem0.title = getString(R.string.poem_package_download);
        displayedItems.add(parentItem0);

        DownloadItem xiangjiItem = new DownloadItem();
        xiangjiItem.rowType = 2;
        xiangjiItem.groupIndex = 0;
        xiangjiItem.title = getString(R.string.poem_offline_package_download_group);
        xiangjiItem.subtitle = getString(R.string.poem_offline_package_download_size);
        // setViewState never reads this status for a "download all" row; getView uses only
        // downloading and highlighted for that row type.
        xiangjiItem.status = 1;
        poemItems.add(xiangjiItem);


        DownloadItem zhufuItem = createItem(getString(R.string.poem_detail_zhujie),
                getString(R.string.poem_zhujie_detail_text), "poem_zhujie", 0);
        zhufuItem.downloadPromptRes = R.string.poem_mobiledata_download_zhujie_package;
        zhufuItem.upgradePromptRes = R.string.poem_mobiledata_upgrade_zhujie_package;
        zhufuItem.continuePromptRes = R.string.poem_mobiledata_download_zhujie_package_continue;
        zhufuItem.deletePromptRes = R.string.poem_delete_zhujie_prompt;
        poemItems.add(zhufuItem);

        DownloadItem zhuxiItem = createItem(getString(R.string.poem_detail_yiwen),
                getString(R.string.poem_yiwen_detail_text), "poem_yiwen", 0);
        zhuxiItem.downloadPromptRes = R.string.poem_mobiledata_download_yiwen_package;
        zhuxiItem.upgradePromptRes = R.string.poem_mobiledata_upgrade_yiwen_package;
        zhuxiItem.continuePromptRes = R.string.poem_mobiledata_download_yiwen_package_continue;
        zhuxiItem.deletePromptRes = R.string.poem_delete_yiwen_prompt;
        poemItems.add(zhuxiItem);

        DownloadItem sShangxiItem = createItem(getString(R.string.poem_detail_shangxi),
                getString(R.string.poem_shangxi_detail_text), "poem_shangxi", 0);
        sShangxiItem.downloadPromptRes = R.string.poem_mobiledata_download_shangxi_package;
        sShangxiItem.upgradePromptRes = R.string.poem_mobiledata_upgrade_shangxi_package;
        sShangxiItem.continuePromptRes = R.string.poem_mobiledata_download_shangxi_package_continue;
        sShangxiItem.deletePromptRes = R.string.poem_delete_shangxi_prompt;
        poemItems.add(sShangxiItem);

        DownloadItem digitItem = createItem(getString(R.string.poem_detail_zuozhe),
                getString(R.string.poem_zuozhe_detail_text), "poem_zuozhe", 0);
        digitItem.downloadPromptRes = R.string.poem_mobiledata_download_zuozhe_pacakge;
        digitItem.upgradePromptRes = R.string.poem_mobiledata_upgrade_zuozhe_package;
        digitItem.continuePromptRes = R.string.poem_mobiledata_download_zuozhe_package_continue;
        digitItem.deletePromptRes = R.string.poem_delete_zuozhe_prompt;
        poemItems.add(digitItem);

        DownloadItem poetDetail = createItem(getString(R.string.poem_detail_poem_full),
                getString(R.string.poem_full_detail_text), "poem_full", 0);
        poetDetail.downloadPromptRes = R.string.poem_mobiledata_download_poem_full_package;
        poetDetail.upgradePromptRes = R.string.poem_mobiledata_upgrade_poem_full_package;
        poetDetail.continuePromptRes = R.string.poem_mobiledata_download_poem_full_package_continue;
        poetDetail.deletePromptRes = R.string.poem_delete_poem_full_prompt;
        poemItems.add(poetDetail);

        // ----------------------------------------------------
        DownloadItem parentItem1 = new DownloadItem();
        parentItem1.rowType = 1;
        parentItem1.groupIndex = 1;
        parentItem1.title = getString(R.string.dict_package_download);
        displayedItems.add(parentItem1);

        DownloadItem yidianItem = new DownloadItem();
        yidianItem.rowType = 2;
        yidianItem.groupIndex = 1;
        yidianItem.title = getString(R.string.dict_offline_package_download_group);
        yidianItem.subtitle = getString(R.string.dict_offline_package_download_size);
        yidianItem.status = 1;
        dictItems.add(yidianItem);

        DownloadItem rimengItem = createDictItem(getString(R.string.dict_detail_zhujie_wys),
                getString(R.string.dict_zhujie_wys_detail_text), "kkunion_zi", 1);
        rimengItem.downloadPromptRes = R.string.dict_mobiledata_download_zhujie_wys_package;
        rimengItem.upgradePromptRes = R.string.dict_mobiledata_upgrade_zhujie_wys_package;
        rimengItem.continuePromptRes = R.string.dict_mobiledata_download_zhujie_wys_package_continue;
        rimengItem.deletePromptRes = R.string.dict_delete_zhujie_wys_prompt;
        dictItems.add(rimengItem);

        DownloadItem yuwenItem = createDictItem(getString(R.string.dict_detail_xiangjie),
                getString(R.string.dict_xiangjie_detail_text), "kkunion_xiangjie", 1);
        yuwenItem.downloadPromptRes = R.string.dict_mobiledata_download_xiangjie_package;
        yuwenItem.upgradePromptRes = R.string.dict_mobiledata_upgrade_xiangjie_package;
        yuwenItem.continuePromptRes = R.string.dict_mobiledata_download_xiangjie_package_continue;
        yuwenItem.deletePromptRes = R.string.dict_delete_xiangjie_prompt;
        dictItems.add(yuwenItem);

        DownloadItem yingyuItem = createDictItem(getString(R.string.dict_detail_voice_name),
                getString(R.string.dict_duyin_detail_text), "voice", 1);
        yingyuItem.downloadPromptRes = R.string.dict_mobiledata_download_voice_package;
        yingyuItem.upgradePromptRes = R.string.dict_mobiledata_upgrade_voice_package;
        yingyuItem.continuePromptRes = R.string.dict_mobiledata_download_voice_package_continue;
        yingyuItem.deletePromptRes = R.string.dict_delete_voice_prompt;
        dictItems.add(yingyuItem);

        DownloadItem jinbuItem = createDictItem(getString(R.string.dict_detail_bishun_name),
                getString(R.string.dict_bishun_detail_text), "movie", 1);
        jinbuItem.downloadPromptRes = R.string.dict_mobiledata_download_movie;
        jinbuItem.upgradePromptRes = R.string.dict_mobiledata_upgrade_movie_package;
        jinbuItem.continuePromptRes = R.string.dict_mobiledata_download_movie_package_continue;
        jinbuItem.deletePromptRes = R.string.dict_delete_movie_prompt;
        dictItems.add(jinbuItem);

        DownloadItem mulcizuItem = createDictItem(getString(R.string.dict_detail_ciku_name),
                getString(R.string.dict_ciku_detail_text), "kkunion_ciku", 1);
        mulcizuItem.downloadPromptRes = R.string.dict_mobiledata_download_ciku_package;
        mulcizuItem.upgradePromptRes = R.string.dict_mobiledata_upgrade_ciku_package;
        mulcizuItem.continuePromptRes = R.string.dict_mobiledata_download_ciku_package_continue;
        mulcizuItem.deletePromptRes = R.string.dict_delete_cidian_prompt;
        dictItems.add(mulcizuItem);

        DownloadItem mulcizuFullItem = createDictItem(getString(R.string.dict_detail_ciku_full),
                getString(R.string.dict_ciku_full_detail_text), "kkunion_ciku_full", 1);
        mulcizuFullItem.downloadPromptRes = R.string.dict_mobiledata_download_ciku_full_package;
        mulcizuFullItem.upgradePromptRes = R.string.dict_mobiledata_upgrade_ciku_full_package;
        mulcizuFullItem.continuePromptRes = R.string.dict_mobiledata_download_ciku_full_package_continue;
        mulcizuFullItem.deletePromptRes = R.string.dict_delete_ciku_full_prompt;
        dictItems.add(mulcizuFullItem);

        DownloadItem guhanyuItem = createDictItem(getString(R.string.dict_detail_guhanyu),
                getString(R.string.dict_guhanyu_detail_text), "kkunion_guhanyu", 1);
        guhanyuItem.downloadPromptRes = R.string.dict_mobiledata_download_guhanyu_package;
        guhanyuItem.upgradePromptRes = R.string.dict_mobiledata_upgrade_guhanyu_package;
        guhanyuItem.continuePromptRes = R.string.dict_mobiledata_download_guhanyu_package_continue;
        guhanyuItem.deletePromptRes = R.string.dict_delete_guhanyu_prompt;
        dictItems.add(guhanyuItem);

        DownloadItem kangxiItem = createDictItem(getString(R.string.dict_detail_kangxi),
                getString(R.string.dict_kangxi_detail_text), "kkunion_kangxi", 1);
        kangxiItem.downloadPromptRes = R.string.dict_mobiledata_download_kangxi_package;
        kangxiItem.upgradePromptRes = R.string.dict_mobiledata_upgrade_kangxi_package;
        kangxiItem.continuePromptRes = R.string.dict_mobiledata_download_kangxi_package_continue;
        kangxiItem.deletePromptRes = R.string.dict_delete_kangxi_prompt;
        dictItems.add(kangxiItem);

        DownloadItem shuowenItem = createDictItem(getString(R.string.dict_detail_shuowen),
                getString(R.string.dict_shuowen_detail_text), "kkunion_shuowen", 1);
        shuowenItem.downloadPromptRes = R.string.dict_mobiledata_download_shuowen_package;
        shuowenItem.upgradePromptRes = R.string.dict_mobiledata_upgrade_shuowen_package;
        shuowenItem.continuePromptRes = R.string.dict_mobiledata_download_shuowen_package_continue;
        shuowenItem.deletePromptRes = R.string.dict_delete_shuowen_prompt;
        dictItems.add(shuowenItem);
        // ----------------------------------------------------
        DownloadItem parentItem2 = new DownloadItem();
        parentItem2.rowType = 1;
        parentItem2.groupIndex = 2;
        parentItem2.title = getString(R.string.yyk_package_download);
        displayedItems.add(parentItem2);

        DownloadItem yykItem = new DownloadItem();
        yykItem.rowType = 2;
        yykItem.groupIndex = 2;
        yykItem.title = getString(R.string.yyk_offline_package_download_group);
        yykItem.subtitle = getString(R.string.yyk_offline_package_download_size);
        yykItem.status = 1;
        yykItems.add(yykItem);

        DownloadItem dictionaryItem = createYykItem(getString(R.string.yyk_dictionary_text),
                getString(R.string.yyk_dictionary_detail_text), "yingyu_dictionary", 2);
        dictionaryItem.downloadPromptRes = R.string.yyk_mobiledata_download_dictionary_package;
        dictionaryItem.upgradePromptRes = R.string.yyk_mobiledata_upgrade_dictionary_package;
        dictionaryItem.continuePromptRes = R.string.yyk_mobiledata_download_dictionary_package_continue;
        dictionaryItem.deletePromptRes = R.string.yyk_delete_dictionary_prompt;
        yykItems.add(dictionaryItem);
    }

    /**
     * Builds a resource row (rowType 3) for the given group with the fixed request fields given to
     * each resource. status and progress keep their default 0 until refreshGroupHighlights or a
     * broadcast sets them.
     */
    private DownloadItem createItem(String title, String desc, String resName, int group) {
        DownloadItem item = new DownloadItem();
        item.title = title;
        item.subtitle = desc;
        item.resName = resName;
        item.appId = 102;
        item.resType = 6;
        item.appName = "kkunion";
        item.accessKey = "YOUR_ACCESS_KEY";
        item.groupIndex = group;
        item.rowType = 3;
        return item;
    }

    /**
     * Sets the same fields to the same fixed values as createItem; only the caller's title,
     * description, name and group differ.
     */
    private DownloadItem createDictItem(String title, String desc, String resName, int group) {
        DownloadItem item = new DownloadItem();
        item.title = title;
        item.subtitle = desc;
        item.resName = resName;
        item.appId = 102;
        item.resType = 6;
        item.appName = "kkunion";
        item.accessKey = "YOUR_ACCESS_KEY";
        item.groupIndex = group;
        item.rowType = 3;
        return item;
    }

    /**
     * Sets the same fields to the same fixed values as createItem, and is used for the single
     * group 2 resource.
     */
    private DownloadItem createYykItem(String title, String desc, String resName, int group) {
        DownloadItem item = new DownloadItem();
        item.title = title;
        item.subtitle = desc;
        item.resName = resName;
        item.appId = 102;
        item.resType = 6;
        item.appName = "kkunion";
        item.accessKey = "YOUR_ACCESS_KEY";
        item.groupIndex = group;
        item.rowType = 3;
        return item;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so LocalBroadcastManager stops delivering to this activity once it is
        // destroyed.
        unregisterDownloadReceiver();
    }
}
