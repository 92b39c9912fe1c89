/*
 * Keeps one process-wide controller that queues PlayItems for PoemPlayer and reports every state
 * change to a single static PlayStateListener. enqueue puts the newest item at the head of the
 * queue, marks older items idle and trims the queue. startPlay then plays a local path directly,
 * or first sends an uncached HTTP HEAD request through Volley and plays only on status 200.
 * playItem creates a new PoemPlayer only if the item is still at the head. As that player's
 * callback, onStateChanged starts playback on PREPARED, releases and dequeues on COMPLETED, and
 * restarts the current head when an outdated item reports. These methods share pendingRequest,
 * player and playQueue, and they expect the main thread, only warning in debug builds otherwise.
 */
package com.kk.union.media;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.kk.union.net.queue.VolleyQueues;
import com.kk.union.net.request.HttpHeadRequest;
import com.kk.union.util.Logger2;
import com.kk.union.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 诗词播放器控制器
 *
 */

public class PoemPlayController implements PoemPlayer.PlayerCallback {
    private final static String TAG = "PoemPlayController";

    /**
     * Created by the first getInstance call, which also creates the static queue; contexts passed
     * to later calls are ignored.
     */
    private static PoemPlayController sInstance;
    private Context appContext;
    private boolean initialized;
    private PoemPlayer player;
    private HttpHeadRequest pendingRequest; // 检查联网的请求
    /**
     * Index 0 is the item being played or about to be; enqueue leaves at most one more entry
     * behind it.
     */
    private static List<PoemPlayer.PlayItem> playQueue; // 待播放的内容在队列里面
    /**
     * A single listener, static like the queue, shared by every user of the singleton.
     */
    private static PlayStateListener listener;

    public static PoemPlayController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PoemPlayController(context);
            playQueue = new ArrayList<>();

        }
        return sInstance;
    }

    public void setListener(PlayStateListener aListener) {
        listener = aListener;
    }

    private PoemPlayController(Context context) {
        logAction("constructor");
        // The application context is kept, so the singleton does not hold on to an Activity.
        appContext = context.getApplicationContext();
        // initialized is always false on a fresh instance, so init runs once per construction.
        if (!initialized) {
            init();
        }
    }

    private void init() {
        logAction("init");
        initialized = true;
    }

    private void logAction(String name) {
        // Warns only in debug builds, and only when called off the main thread.
        if (Logger2.isDebug() && !isMainThread()) {
            Logger2.warn("PoemPlayController:" + name
                    + " method *MUST* be called on main thread");
        }
    }

    private boolean isMainThread() {
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    /**
     * 播放一个条目
     */
    public void enqueue(final PoemPlayer.PlayItem item) {
        logAction("queuePlayPoem");
        // Items without a url are dropped silently, with no listener call.
        if (item == null || TextUtils.isEmpty(item.url)) {
            return;
        }

        int size = playQueue.size();
        if (size == 0) { // 队列为空，正常播放
            playQueue.add(item);
            startPlay(item);
        } else  if (size == 1) { // 当前已经在播放中了，这时候就要求停掉前面的播放,并把新加入的放在最前面，成为正在播放的
            for (PoemPlayer.PlayItem playItem : playQueue) {
                playItem.playState = PoemPlayer.STATE_IDLE;
                notifyListener(playItem, 0, 2);
            }
            // The old item stays in the queue at index 1. If the player is still preparing, the
            // start is deferred: when that player reports, onStateChanged finds a different head
            // and calls startPlay for it.
            playQueue.add(0, item);
            if (player != null && player.isPreparing()) {

            } else {
                startPlay(item);
            }
        } else if (size == 2) { // 队列中只能出现两个条目，一个在播放，一个在等待，新来的优先级最高
            for (PoemPlayer.PlayItem playItem : playQueue) {
                playItem.playState = PoemPlayer.STATE_IDLE;
                notifyListener(playItem, 0, 3);
            }
            // Example: [A playing, B waiting] plus C becomes [C, A].
            playQueue.remove(1);    // 先删掉第二个条目
            playQueue.add(0, item);  // 把新条目放在最前面
            if (player != null && player.isPreparing()) {

            } else {
                startPlay(item);
            }
        } else { // 队列中已经有三个以上的元素了，把其后的元素全部移除

            // 先不停现在正在播放的
            while (playQueue.size() > 1) {
                PoemPlayer.PlayItem remove = playQueue.remove(playQueue.size() - 1);
                remove.playState = PoemPlayer.STATE_IDLE;
                notifyListener(remove, 0, 4);
            }
            // 现在队列里面只剩下当前播放的主人公了，这时我们停掉他
            for (PoemPlayer.PlayItem playItem : playQueue) {
                playItem.playState = PoemPlayer.STATE_IDLE;
                notifyListener(playItem, 0, 5);
            }
            playQueue.add(0, item);
            if (player.isPreparing()) {}

            else {
                startPlay(item);
            }
        }
        // Every accepted item still queued ends this call reported as preparing, including when its
        // start was deferred behind a preparing player.
        if (playQueue.contains(item)) {
            item.playState = PoemPlayer.STATE_PREPARING;
            notifyListener(item, 0, 6);
        }
    }

    /**
     * 暂停播放，之后要手动恢复播放
     */
    public void pauseItem(PoemPlayer.PlayItem item) {
        // Does nothing until a player exists.
        if (item == null || player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        }
        // An item still preparing cannot be paused, so it is reset to idle and pendingState is set
        // to STATE_IDLE. PoemPlayer's prepared or buffering listener then releases the player once
        // loading reports back.
        if (player.currentItem != null && player.currentItem.playState == PoemPlayer.STATE_PREPARING) {
            player.currentItem.playState = PoemPlayer.STATE_IDLE;   // 这里要求重置为idle状态，当此时为非播放状态时就不会更新播放器内部的状态
            notifyListener(player.currentItem, 0, NOTIFY_REASON_PAUSE_ITEM);
            player.pendingState = PoemPlayer.STATE_IDLE;
        } else {
            // Otherwise the passed item is marked paused; player.pause above acts only if the
            // player was ready and playing.
            item.playState = PoemPlayer.STATE_PAUSED;
            notifyListener(player.currentItem, 0, 24);
        }
    }

    /**
     * 恢复播放，对应于手动暂停播放
     */
    public void resumeItem(PoemPlayer.PlayItem item) {
        if (item == null || player == null) {
            return;
        }
        // Resuming needs a ready player; while it is preparing, this call does nothing.
        if (player.isPlayerReady()) {
            player.resume();
        }


    }

    /**
     * 在播完了之后，直接关闭网络连接，释放资源，之后再次播放要重新加载，
     */
    public void removeItem(PoemPlayer.PlayItem item) {
        // Cancels any pending HEAD check, then handles the player by its state. While preparing,
        // the current item is marked completed and pendingState is set to idle, so the player
        // releases itself when loading reports. In a ready state the player is released and
        // dropped at once. Removal from the queue relies on PlayItem's identity equality.
        if (item == null) {
            return;
        }
        // 当检查联网时断开联网检测的请求
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        // 正在准备或者已经准备好了，要断开连接了，
        if (player != null) {
            // STATE_IDLE, STATE_ERROR and STATE_INITIALIZED match no case and leave the player in
            // place.
            int state = player.playerState;
            switch (state) {
                case PoemPlayer.STATE_PREPARING:
                    if (player.currentItem != null) {
                        player.currentItem.playState = PoemPlayer.STATE_COMPLETED;
                        notifyListener(player.currentItem, 0, NOTIFY_REASON_REMOVE_ITEM);
                        player.pendingState = PoemPlayer.STATE_IDLE;
                    }
                    break;
                case PoemPlayer.STATE_PROGRESS:
                case PoemPlayer.STATE_PENDING:
                case PoemPlayer.STATE_COMPLETED:
                case PoemPlayer.STATE_PAUSED:
                case PoemPlayer.STATE_STARTED:
                case PoemPlayer.STATE_PREPARED:
                    player.release(true);
                    player = null;
                    break;
            }
        }
        playQueue.remove(item);
    }

    public boolean isPlaying() {
        return player == null ? false : player.isPlaying();
    }

    /**
     * 暂停播放
     */
    public void pausePlayback() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * 释放网络等资源
     */
    public void stopAll() {
        // 当检查联网时断开联网检测的请求
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        //播放器释放资源
        // 正在准备或者已经准备好了，要断开连接了，
        if (player != null) {
            int state = player.playerState;
            switch (state) {
                case PoemPlayer.STATE_PREPARING:
                    if (player.currentItem != null) {
                        player.currentItem.playState = PoemPlayer.STATE_COMPLETED;
                        notifyListener(player.currentItem, 0, NOTIFY_REASON_STOP_ALL);
                        player.pendingState = PoemPlayer.STATE_IDLE;
                    }
                    break;
                case PoemPlayer.STATE_PROGRESS:
                case PoemPlayer.STATE_PENDING:
                case PoemPlayer.STATE_COMPLETED:
                case PoemPlayer.STATE_PAUSED:
                case PoemPlayer.STATE_STARTED:
                case PoemPlayer.STATE_PREPARED:
                    player.release(true);
                    player = null;
                    break;
            }
        }
        // Beyond what removeItem does, every queued item is then reported completed and the queue
        // is emptied.
        for (PoemPlayer.PlayItem playItem : playQueue) {
            playItem.playState = PoemPlayer.STATE_COMPLETED;
            notifyListener(playItem, 0, 100);
        }
        playQueue.clear();
    }

    private static final int NOTIFY_REASON_PAUSE_ITEM = 14;
    private static final int NOTIFY_REASON_REMOVE_ITEM = 1;
    private static final int NOTIFY_REASON_STOP_ALL = 15;
    private static final int NOTIFY_REASON_PLAYER_COMPLETED = 26;

    /**
     * The listener gets the position and duration last stored on the item, not live values from
     * the player.
     */
    private void notifyListener(PoemPlayer.PlayItem item, int playProgressState, int reason) {
        if (listener != null && item != null) {
            listener.onPlayStateChanged(item, item.currentPosition, item.duration, playProgressState);
        }
    }


    /**
     * 开始播放
     */
    private void startPlay(final PoemPlayer.PlayItem item) {
        logAction("startPlayPoem");
        if (item == null) {
            return;
        }
        // Local paths play at once; remote urls are checked first with a HEAD request.
        if (isLocalPath(item.url)) {
            playItem(item);
        } else {
            // 取消之前的HEAD请求
            if (pendingRequest != null) {
                pendingRequest.cancel();
                pendingRequest = null;
            }

            // Without a network, the item is reported as an error and the position of the current
            // stack frame is stored in item.lineNumber. removeItem then takes the item out of the
            // queue.
            if (!NetworkUtils.isNetworkAvailable(appContext)) {
                if (!TextUtils.isEmpty(item.url)) {
                    item.playState = PoemPlayer.STATE_ERROR;
                    notifyListener(item, 0, 16);
                }
                int lineNumber = new Throwable().getStackTrace()[0].getLineNumber();
                item.lineNumber = lineNumber;
                removeItem(item);
            } else {
                // A ready player is released to make room. A preparing one blocks this start and
                // leaves the item queued until that player's next report lets onStateChanged
                // restart the queue head.
                boolean canPlayNow = true;
                if (player != null) {
                    if (player.isPlayerReady()) {
                        player.release(true);
                        player = null;
                    } else if (player.isPreparing()) {  // 正在准备还没有结果的
                        canPlayNow = false;
                    }
                }

                if (canPlayNow) {
                    String url = item.url;
                    pendingRequest = new HttpHeadRequest(url, new Response.Listener<NetworkResponse>() {
                        @Override
                        public void onResponse(NetworkResponse response) {
                            // Volley delivers these callbacks on the main thread. Only status 200
                            // goes on to play; any other status, or a network error, marks the
                            // item as failed and leaves it in the queue.
                            if (response.statusCode == 200) {
                                playItem(item);
                            } else {
                                item.playState = PoemPlayer.STATE_ERROR;
                                notifyListener(item, 0, 17);
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            item.playState = PoemPlayer.STATE_ERROR;
                            notifyListener(item, 0, 18);
                        }
                    });
                    // Caching is off, so every start checks the url afresh.
                    pendingRequest.setShouldCache(false);
                    VolleyQueues.getDiskQueue(appContext).add(pendingRequest);
                    // The item reads as preparing while the HEAD check is in flight.
                    item.playState = PoemPlayer.STATE_PREPARING;
                    notifyListener(item, 0, 19);
                }
            }
        }
    }

    /**
     * 路径在本地的
     */
    private boolean isLocalPath(String url) {
        // Any url that does not start with http counts as local. Strings starting with https
        // already match the first check.
        return !url.startsWith("http") && !url.startsWith("https:");
    }

    private void playItem(final PoemPlayer.PlayItem item) {
        // A ready player left from an earlier item is released first, and through release it
        // reports that item as completed to onStateChanged.
        if (player != null && player.isPlayerReady()) {
            player.release(true);
            player = null;
        }
        if (playQueue == null || playQueue.size() == 0) {
            Logger2.logEmptyQueue();
        } else if (item.equals(playQueue.get(0))){
            player = new PoemPlayer(appContext);
            player.setListener(PoemPlayController.this);
            item.playState = PoemPlayer.STATE_PREPARING;
            player.play(item);
        }   else {
            // An outdated item is reported completed; the current head is started in its place and
            // the outdated entry is removed.
            item.playState = PoemPlayer.STATE_COMPLETED;
            // 队列中已经不是这条了
            notifyListener(item, 0, 100);
            startPlay(playQueue.get(0));
            playQueue.remove(item);
        }
    }

    public PoemPlayer.PlayItem getCurrentItem() {
        return null;
    }

    @Override
    public void onStateChanged(PoemPlayer.PlayItem playItem, int position) {
        if (playItem == null) {
            return;
        }
        // Reports arriving after the controller has dropped its player are ignored.
        if (player == null) {
            return;
        }
        // An empty queue means everything was removed, so any report ends playback.
        if (playQueue == null || playQueue.size() == 0) {
            playItem.playState = PoemPlayer.STATE_COMPLETED;    // 这一条等同于终止
            notifyListener(playItem, position, 22);
            if (player != null) {
                player.releaseQuietly();
                player = null;
            }
        } else {
            // A report for an item that is no longer the head means a newer item is waiting. This
            // is where a start deferred behind a preparing player resumes.
            if (!playQueue.get(0).equals(playItem)) {
                playItem.playState = PoemPlayer.STATE_COMPLETED;
                notifyListener(playItem, position, 21);
                startPlay(playQueue.get(0));
            } else {
                if (playItem.playState == PoemPlayer.STATE_ERROR || playItem.playState == PoemPlayer.STATE_PREPARING
                        || playItem.playState == PoemPlayer.STATE_STARTED || playItem.playState == PoemPlayer.STATE_PROGRESS
                        || playItem.playState == PoemPlayer.STATE_PAUSED) {
                    notifyListener(playItem, position, 20);
                } else if (playItem.playState == PoemPlayer.STATE_INITIALIZED) {

                } else if (playItem.playState == PoemPlayer.STATE_PREPARED) {
                    // PREPARED from the player triggers playback; the STARTED report that follows
                    // is forwarded to the listener.
                    if (player != null) {
                        player.start();
                    }
                } else if (playItem.playState == PoemPlayer.STATE_COMPLETED) {
                    // This branch also runs re-entrantly when the controller itself calls
                    // player.release(true). release reports COMPLETED before dropping its
                    // callback, while the player field still holds that player.
                    notifyListener(playItem, position, NOTIFY_REASON_PLAYER_COMPLETED);
                    if (player != null) {
                        player.releaseQuietly();
                        player = null;
                    }
                    playQueue.remove(playItem);
                } else {
                    Logger2.logUnhandled(playItem.playState);
                }
            }
        }
    }

    public interface PlayStateListener {
        /**
         * playProgressState receives notifyListener's second argument: 0 from the controller's own
         * methods, and the position the player reported in onStateChanged. PoemPlayer reports 0 in
         * every call.
         */
        void onPlayStateChanged(final PoemPlayer.PlayItem playItem, int playPosition, int playDuration, int playProgressState);
    }

}
