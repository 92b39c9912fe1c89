/*
 * Drives one SafeMediaPlayer for one PlayItem: it prepares asynchronously from the item's url and
 * hands the item's cachePath to the SafeMediaPlayer constructor. Each transition is mirrored into
 * playerState and the item's fields, then reported to a single PlayerCallback. pendingState holds
 * what the owner wants once loading ends; if it is set to STATE_IDLE meanwhile, the prepared and
 * buffering listeners release the player. While playing, ProgressHandler reposts itself every 500
 * ms to report position and duration. Releasing the media player also drops the callback, so later
 * events no longer reach the owner.
 */
package com.kk.union.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PoemPlayer {
    /**
     * These codes serve both for playerState and for each PlayItem.playState.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0, STATE_INITIALIZED = 1, STATE_PREPARING = 2,
            STATE_PREPARED = 3, STATE_STARTED = 4, STATE_PAUSED = 5, STATE_COMPLETED = 6,
            STATE_PROGRESS = 7, STATE_PENDING = 8;
    private static final int MSG_PROGRESS = 101;
    private String TAG = PoemPlayer.class.getSimpleName();
    private SafeMediaPlayer mediaPlayer;
    private Context context;
    /**
     * Public, so the controller can branch on it; it is set by the media player listeners and by
     * the control methods.
     */
    public int playerState = STATE_IDLE;
    /**
     * STATE_IDLE makes the prepared and buffering listeners release the player. prepare and start
     * set it to STATE_STARTED.
     */
    public int pendingState = STATE_IDLE;
    /**
     * A seek requested before preparation, applied in onPrepared.
     */
    private int seekPosition;
    public PlayItem currentItem;
    private PlayerCallback callback;
    MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Lets a cancel made while preparing, such as the controller's removeItem, take effect
            // on the next buffering update.
            if (pendingState == STATE_IDLE) {
                release(true);
            }
        }
    };
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            // Setting PREPARED first makes isPlayerReady true, so the release below also stops the
            // player.
            playerState = PoemPlayer.STATE_PREPARED;
            if (pendingState == STATE_IDLE) {
                release(true);
            } else {
                // An item whose playState is STATE_PENDING is reported as completed instead of
                // prepared.
                if (currentItem.playState == STATE_PENDING) {
                    currentItem.playState = STATE_COMPLETED;
                    currentItem.currentPosition = 0;
                    currentItem.duration = 0;
                    callback.onStateChanged(currentItem, 0);
                } else {
                    if (callback != null) {
                        // Nothing starts here; playback begins only when the owner calls start,
                        // which the controller does on this report.
                        currentItem.playState = STATE_PREPARED;
                        currentItem.currentPosition = 0;
                        currentItem.duration = 0;
                        callback.onStateChanged(currentItem, 0);
                    }
                    int position = seekPosition;
                    if (position != 0) {
                        seekTo(position);
                    }
                }

            }
        }
    };
    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
            return false;
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Log.d(TAG, "onError what=" + what + " extra=" + extra);
            playerState = STATE_ERROR;
            pendingState = STATE_ERROR;
            if (callback != null) {
                currentItem.playState = STATE_ERROR;
                currentItem.currentPosition = 0;
                currentItem.duration = 0;
                callback.onStateChanged(currentItem, 0);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            playerState = STATE_COMPLETED;
            pendingState = STATE_COMPLETED;
            // Progress ticks stop together with playback.
            cancelProgress();
            if (callback != null) {
                currentItem.playState = STATE_COMPLETED;
                currentItem.currentPosition = 0;
                currentItem.duration = 0;
                callback.onStateChanged(currentItem, 0);
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs the player.
     */
    private ProgressHandler progressHandler = new ProgressHandler(this);

    public PoemPlayer(Context context) {
        this.context = context;
    }

    public void play(PlayItem item) {
        // Each play starts again from position 0.
        currentItem = item;
        seekPosition = 0;
        prepare();
    }

    private void prepare() {
        if (currentItem == null || TextUtils.isEmpty(currentItem.url)) {
            return;
        }
        cancelProgress();
        // On a player that already holds a media player, release also reports the old item as
        // completed and clears the callback. The controller therefore creates a new player for
        // each item.
        release(false);
        try {
            // The context and cachePath go to SafeMediaPlayer; the url becomes the data source.
            mediaPlayer = new SafeMediaPlayer(context, currentItem.cachePath);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setDataSource(currentItem.url);
            // Preparation is asynchronous, and preparedListener or errorListener reports the
            // result. pendingState STARTED records the request to play.
            mediaPlayer.prepareAsync();
            pendingState = STATE_STARTED;
        } catch (IOException e) {
            e.printStackTrace();
            playerState = STATE_ERROR;
            pendingState = STATE_ERROR;
            if (callback != null) {
                currentItem.playState = STATE_ERROR;
                currentItem.currentPosition = 0;
                currentItem.duration = 0;
                callback.onStateChanged(currentItem, 0);
            }
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            playerState = STATE_ERROR;
            pendingState = STATE_ERROR;
            if (callback != null) {
                currentItem.playState = STATE_ERROR;
                currentItem.currentPosition = 0;
                currentItem.duration = 0;
                callback.onStateChanged(currentItem, 0);
            }
            return;
        } catch (Exception e) {
            // 其他异常同样按错误处理
            e.printStackTrace();
            playerState = STATE_ERROR;
            pendingState = STATE_ERROR;
            if (callback != null) {
                currentItem.playState = STATE_ERROR;
                currentItem.currentPosition = 0;
                currentItem.duration = 0;
                callback.onStateChanged(currentItem, 0);
            }
            return;
        }
        // Reached only on success.
        playerState = STATE_PREPARING;
        if (callback != null) {
            currentItem.currentPosition = 0;
            currentItem.duration = 0;
            callback.onStateChanged(currentItem, 0);
        }
    }

    public void setListener(PlayerCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // Only a ready player starts; otherwise pendingState still records the request.
        if (isPlayerReady()) {
            mediaPlayer.start();
            playerState = STATE_STARTED;
            if (callback != null) {
                currentItem.playState = STATE_STARTED;
                currentItem.currentPosition = 0;
                currentItem.duration = 0;
                callback.onStateChanged(currentItem, 0);
            }
            // The first progress tick follows 500 ms later.
            scheduleProgress();
        }
        pendingState = STATE_STARTED;
    }

    public void pause() {
        // Pausing needs a ready player that is actually playing; pendingState is recorded either
        // way.
        if (isPlayerReady() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playerState = STATE_PAUSED;
            if (callback != null) {
                currentItem.playState = STATE_PAUSED;
                currentItem.currentPosition = 0;
                currentItem.duration = 0;
                callback.onStateChanged(currentItem, 0);
            }
            cancelProgress();
        }
        pendingState = STATE_PAUSED;
    }

    private int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    private int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void resume() {
        // Goes through start, so resuming reports STARTED again and restarts the progress ticks.
        if (isPlayerReady()) {
            start();
        }
    }

    private void seekTo(int position) {
        // Before preparation, the position is held in seekPosition until onPrepared.
        if (isPlayerReady()) {
            mediaPlayer.seekTo(position);
            seekPosition = 0;
        } else { // wait until prepared
            seekPosition = position;
        }
    }

    public boolean isPlaying() {
        return isPlayerReady() && mediaPlayer.isPlaying();
    }

    public int getBufferedPosition() {
        return 0;
    }

    /**
     * Stops without releasing; it reports COMPLETED but keeps the callback.
     */
    public void stop() {
        if (mediaPlayer != null) {
            cancelProgress();
            mediaPlayer.stop();
            playerState = STATE_IDLE;
            pendingState = STATE_IDLE;
            if (callback != null) {
                currentItem.playState = STATE_COMPLETED;
                currentItem.currentPosition = 0;
                currentItem.duration = 0;
                callback.onStateChanged(currentItem, 0);
            }
        }
    }

    /**
     * A ready player is released at once. A preparing one is marked PENDING and its callback
     * dropped, so no further reports reach the owner.
     */
    public void stopOrRelease() {
        if (isPlayerReady()) {
            release(true);
        } else if (isPreparing()) {
            pendingState = STATE_PENDING;
            callback = null;
        }
    }

    /**
     * clearCallback only decides whether progress ticks are cancelled. Whenever a media player
     * exists, the callback is told COMPLETED and then cleared.
     */
    public void release(boolean clearCallback) {
        if (clearCallback) {
            cancelProgress();
        }
        if (mediaPlayer != null) {
            // MediaPlayer allows stop only once prepared, hence the readiness check.
            if (isPlayerReady()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            playerState = STATE_IDLE;
            pendingState = STATE_IDLE;
            if (callback != null) {
                currentItem.playState = STATE_COMPLETED;
                currentItem.currentPosition = 0;
                currentItem.duration = 0;
                callback.onStateChanged(currentItem, 0);
                callback = null;
            }
        }
    }

    public boolean isPlayerReady() {
        // A media player must exist and playerState must be none of ERROR, IDLE, PREPARING or
        // INITIALIZED, leaving PREPARED, STARTED, PAUSED, COMPLETED, PROGRESS and PENDING.
        return mediaPlayer != null && playerState != STATE_ERROR
                && playerState != STATE_IDLE && playerState != STATE_PREPARING
                && playerState != STATE_INITIALIZED;
    }

    public boolean isPreparing() {
        return playerState == STATE_PREPARING;
    }

    private void scheduleProgress() {
        Message msg = progressHandler.obtainMessage(MSG_PROGRESS);
        progressHandler.sendMessageDelayed(msg, 500);
    }

    private void cancelProgress() {
        progressHandler.removeMessages(MSG_PROGRESS);
    }

    /**
     * Each MSG_PROGRESS reports the position and duration as STATE_PROGRESS and posts the next one
     * 500 ms later, until cancelProgress removes it.
     */
    private class ProgressHandler extends Handler {
        WeakReference<PoemPlayer> playerRef;

        public ProgressHandler(PoemPlayer player) {
            playerRef = new WeakReference<>(player);
        }

        public void handleMessage(Message msg) {
            PoemPlayer player = playerRef.get();
            if (player == null) {
                return;
            }
            switch (msg.what) {
                case MSG_PROGRESS:
                    final int playPos = player.getCurrentPosition();
                    final int duration = player.getDuration();
                    if (player.callback != null) {
                        // Only progress reports carry a real position and duration; every other
                        // report sets both to zero.
                        currentItem.playState = STATE_PROGRESS;
                        currentItem.currentPosition = playPos;
                        currentItem.duration = duration;
                        player.callback.onStateChanged(player.currentItem, 0);
                    }
                    Message msg2 = obtainMessage(MSG_PROGRESS);
                    sendMessageDelayed(msg2, 500);
                    break;
            }
        }
    }

    public interface PlayerCallback {
        void onStateChanged(PlayItem playItem, int position);
    }


    /**
     * Releases without changing any state or calling back, so the owner can release from inside
     * its own callback without a nested report.
     */
    public void releaseQuietly() {
        if (mediaPlayer != null) {
            if (isPlayerReady()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        cancelProgress();
    }

    /**
     * Equality is object identity, and the controller's queue lookups and removals rely on it.
     */
    public static class PlayItem {
        /// 是播放列表中的索引
        public int playPosition;
        // 播放状态，取值为 STATE_* 常量
        public int playState;
        // 播放在媒体文件中的播放位置
        public int currentPosition;
        // 媒体文件中的长度
        public int duration;

        public String url;
        public String cachePath;
        /**
         * The controller sets this when a start fails for lack of network.
         */
        public int lineNumber;

        public PlayItem(String url, int playPosition, String cachePath) {
            this.url = url;
            this.playPosition = playPosition;
            this.cachePath = cachePath;
        }

        @Override
        public String toString() {
            return "playPosition:" + playPosition + "  playState:" + playState;
        }
    }
}
