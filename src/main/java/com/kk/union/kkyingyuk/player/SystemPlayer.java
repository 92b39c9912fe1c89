/*
 * Implements Player on android.media.MediaPlayer, playing a file at normal speed and reporting
 * progress as sentence indexes from a list of sentence start times. A private Looper thread hosts
 * handler, which takes what 1 (resume) and what 2 (auto pause). MediaProgressThread polls every 50
 * ms while playback runs so MediaProgressHandler can report position and sentence index. Most
 * state-changing methods are synchronized, so callbacks on the handler thread run one at a time
 * with calls from other threads. release frees the MediaPlayer, and the next prepare builds a new
 * one.
 */
package com.kk.union.kkyingyuk.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.kk.union.log.ErrorReporter;

import java.io.FileInputStream;
import java.util.List;

/**
 * 使用系统播放器
 *
 */
public class SystemPlayer implements Player {

    private PlayMode mode = PlayMode.SIGGLE_DIANDU; //处理模式
    /**
     * Sentence index kept by indexForTime's forward scan; -1 restarts it at the first sentence.
     */
    private int currentIndex = -1;
    /**
     * Boundary index for the next auto pause; scheduleTick advances it and pause can step it back.
     */
    private int positionIndex = -1;
    private PauseReason state = PauseReason.NORMAL;
    /**
     * Time of the last scheduleTick; calls within 100 ms of it don't advance positionIndex.
     */
    private long lastTickTime;
    private List<Integer> positions;

    private android.media.MediaPlayer mediaPlayer;

    private boolean enabled;
    private int pauseDelay;

    private PlayerListener listener;
    /*监听播放状态*/
    private MediaProgressThread progressThread;
    /**
     * Bound to the constructing thread's Looper, which must already exist.
     */
    private final MediaProgressHandler ticker;


    protected SystemPlayer(boolean enabled, int pauseDelay) {
        this.enabled = enabled;
        this.pauseDelay = pauseDelay;
        ticker = new SystemPlayer.MediaProgressHandler();

        // handler is set on this new thread, so it can still be null right after construction;
        // every use checks for null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        switch (msg.what) {
                            case 1:
                                setSourcePath("_A15");//时间已到，播放下一句
                                break;
                            case 2:
                                pause("_A14");//自动暂停
                                break;
                            default:
                                break;

                        }
                    }
                };
                Looper.loop();
            }
        }).start();


    }

    /**
     * Starts with looping off, so scheduleTick schedules nothing until setLooping enables it.
     */
    protected SystemPlayer() {
        this(false, 0);
    }

    @Override
    public void setState(PauseReason state) {
        this.state = state;
    }

    @Override
    public int getBufferSize(int x) {
        // Start time of sentence x; throws if positions is null or x is out of range.
        return positions.get(x);
    }

    //根据时间查找所在句子的下标
    private int indexForTime(int time) {
        if (positions == null || positions.size() == 0) {
            return -1;
        }
        if (time < positions.get(0)) {
            return -1;
        }
        int count = positions.size();
        // Same forward scan as Mp3Player: with [0,1000,2500], 500 gives 0, then 1200 gives 1.
        if (time >= positions.get(count - 1)) {
            currentIndex = count - 1;
            return currentIndex;
        }

        // After a reset the scan starts at sentence 0; a time before the current interval returns
        // -1 and leaves currentIndex where it is.
        if (currentIndex == -1)
            currentIndex = 0;

        while (currentIndex < count - 1) {
            long start = positions.get(currentIndex);
            long end = positions.get(currentIndex + 1);
            if (time >= start && time <= end) {
                return currentIndex;
            }
            if (time < start) {
                return -1;
            }
            currentIndex++;
        }
        return -1;
    }

    @Override
    public void setMode(PlayMode mode) {
        this.mode = mode;
        // Sentence-by-sentence modes use USER_PAUSE, which enables the scheduled pause/resume
        // cycle; all other modes use NORMAL.
        if (mode == PlayMode.GENDU || mode == PlayMode.AB_REPEAT || mode == PlayMode.LIANDU)
            state = PauseReason.USER_PAUSE;
        else
            state = PauseReason.NORMAL;
    }

    @Override
    public synchronized void prepare(String path, PlayerListener listener, List<Integer> positions, PlayMode mode) {

        // A MediaPlayer and listener are set only when no player exists, that is on first use or
        // after release.
        if (mediaPlayer == null) {
            this.listener = listener;

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion, pending messages are cancelled and the duration is reported
                    // as both arguments with sentence index -1.
                    cancelMessages();
                    if (SystemPlayer.this.listener != null) {
                        SystemPlayer.this.listener.onProgress(mp.getDuration(), mp.getDuration(), -1);
                    }
                }
            });
        }
        currentIndex = -1;
        this.positions = positions;
        if (mode != null)
            setMode(mode);

        // The file's descriptor is handed to setDataSource, and the stream is closed in finally
        // whatever happens.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            mediaPlayer.setDataSource(fis.getFD());
            mediaPlayer.prepare();

            // SIGGLE_DIANDU and AUTO_PLAY start playing at once; the sentence-by-sentence modes
            // wait for playSegment.
            if (this.mode == PlayMode.SIGGLE_DIANDU || this.mode == PlayMode.AUTO_PLAY)
                setSourcePath("_A19");
            fis.close();
        } catch (Exception e) {
            // Failures are reported with the file name and line number of the current frame rather
            // than thrown, so the caller gets no exception.
            StackTraceElement ste = new Throwable().getStackTrace()[0];
            ErrorReporter.report(ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "error_report_other", "error_report_other_utils");
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }
        }

    }

    @Override
    public synchronized void setVolume(int voice) {
        this.currentIndex = voice;
        this.positionIndex = voice;
        // If nothing is playing, setSourcePath starts playback and schedules the tick; if playback
        // is running, only the next auto pause is rescheduled.
        boolean active = prepareSource("_A18");

        if (active)
            scheduleTick();
        else
            setSourcePath("_A17");
    }

    @Override
    public boolean prepareSource(String tag) {
        boolean acitve = false;
        try {
            if (mediaPlayer != null) {
                // MediaPlayer.isPlaying can throw when the player is in an invalid state; any
                // Error or Exception counts as not playing.
                acitve = mediaPlayer.isPlaying();
            }
        } catch (Error | Exception ignore) {
        }
        return acitve;
    }

    @Override
    public synchronized void setSourcePath(String tag) {

        cancelMessages();
        try {
            // Only starts a player that isn't already playing, so a repeated resume doesn't
            // restart the progress thread.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();

                // The old poller is interrupted and exits at its next sleep.
                if (progressThread != null)
                    progressThread.interrupt();
                progressThread = new MediaProgressThread();
                progressThread.start();
                if (listener != null)
                    listener.onModeChanged(mode);

                scheduleTick();
            }
        } catch (Exception ignore) {
        }
    }

    private void cancelMessages() {
        if (handler != null) {
            handler.removeMessages(2);
            handler.removeMessages(1);
        }
    }

    private void scheduleTick() {

        cancelMessages();

        // Unlike the MP3 player, a pauseDelay of 0 is allowed; only a negative delay, disabled
        // looping or a missing handler skip scheduling.
        if (pauseDelay < 0 || !enabled || handler == null)
            return;

        if (state == PauseReason.USER_PAUSE && (mode == PlayMode.GENDU || mode == PlayMode.LIANDU || mode == PlayMode.AB_REPEAT)) {

            // Calls within 100 ms of the previous one target the same boundary; otherwise the
            // target moves on, starting at index 1.
            if (System.currentTimeMillis() - lastTickTime > 100) {
                if (positionIndex < 1) {
                    positionIndex = 1;
                } else {
                    positionIndex++;
                }
            }

            if (positionIndex < positions.size()) {

                int delay = computeDelay();

                // Posted 155 ms before the boundary: with positions [0,1000,2500], target 1 and
                // playback at 300, delay is 700 and the pause fires after 545 ms.
                handler.sendEmptyMessageDelayed(2, delay - 155);

            }
        }
        lastTickTime = System.currentTimeMillis();

    }

    private int computeDelay() {
        // Falls back to 1000 when the boundary can't be read; getDuration here returns the current
        // playback position.
        int delay = 1000;
        try {
            delay = positions.get(positionIndex) - getDuration();

        } catch (Exception ignore) {
        }

        return delay;
    }

    @Override
    public PauseReason getPauseReason() {
        return state;
    }


    @Override
    public synchronized void pause(String tag) {
        if (handler != null) {
            // Outside USER_PAUSE, steps the boundary back by one and drops pending messages.
            if (state != PauseReason.USER_PAUSE) {
                positionIndex--;
                cancelMessages();
            }
            try {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    mediaPlayer.pause();
                    if (listener != null) {
                        listener.onStateChanged(state);
                    }

                    // In sentence-by-sentence modes, while boundaries remain, schedules the resume
                    // after pauseDelay ms.
                    if (state == PauseReason.USER_PAUSE
                            && (mode == PlayMode.GENDU || mode == PlayMode.AB_REPEAT || mode == PlayMode.LIANDU)
                            && positionIndex < positions.size()) {

                        handler.sendEmptyMessageDelayed(1, pauseDelay);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void setLooping(int waitTime, boolean enable) {
        this.pauseDelay = waitTime;
        this.enabled = enable;
    }

    @Override
    public synchronized void resume(String tag) {
        // Cancels any pending auto pause or resume and stops the MediaPlayer if it is playing.
        cancelMessages();

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void reportStat(long millis, String tag) {
        // Replays from millis with the sentence index last found by indexForTime.
        playSegment(currentIndex, millis, tag);
    }

    @Override
    public synchronized void playSegment(int current, final long startPos, final String tag) {

        // If nothing is playing, setVolume already starts playback; its tick is dropped by
        // cancelMessages, and the scheduleTick below runs within 100 ms, so it targets the same
        // boundary.
        setVolume(current);
        cancelMessages();

        if (mediaPlayer != null) {
            // Seeks and starts without creating a poller; one runs only if setVolume had to call
            // setSourcePath or one was already running.
            mediaPlayer.seekTo((int) startPos);
            mediaPlayer.start();
            scheduleTick();
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns the MediaPlayer's total length; the progress handler passes the same value first
        // to onProgress.
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    @Override
    public int getDuration() {
        // Returns the current playback position, which computeDelay uses.
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }


    @Override
    public PlayMode getPlayMode() {
        return mode;
    }

    @Override
    public synchronized void release(String tag) {

        // Stops, resets and releases the MediaPlayer and drops the reference, so the next prepare
        // builds a new one and takes its listener.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (ticker != null)
            ticker.removeCallbacksAndMessages(null);

        // The poller isn't interrupted; with mediaPlayer now null its loop condition fails and it
        // ends.
        progressThread = null;
        currentIndex = -1;
        lastTickTime = 0;
        positionIndex = -1;
        mode = PlayMode.SIGGLE_DIANDU;
    }

    /**
     * Handler on the private Looper thread, set asynchronously by the constructor.
     */
    private Handler handler;

    @Override
    public void stop() {
        // Quitting the Looper ends the handler thread; no pause or resume can be scheduled
        // afterwards.
        release("");
        if (handler != null)
            handler.getLooper().quit();
    }



    private class MediaProgressThread extends Thread {
        @Override
        public void run() {
            // Runs only while the player is playing; an interrupt or a pause ends the loop, and
            // queued ticks are then cleared.
            while (mediaPlayer != null && prepareSource("_A16")) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
                ticker.sendEmptyMessage(0);
            }
            ticker.removeCallbacksAndMessages(null);
        }
    }

    class MediaProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Reports on every tick even when the position hasn't changed; indexForTime moves
            // currentIndex forward as it scans.
            if (mediaPlayer != null && listener != null && prepareSource("_A13")) {
                int position = mediaPlayer.getCurrentPosition();
                final int index = indexForTime(position);

                listener.onProgress(mediaPlayer.getDuration(), position, index);
            }
        }
    }


}
