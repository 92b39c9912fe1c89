/*
 * Plays an MP3 at a set speed through SonicAudioPlayer and reports progress as sentence indexes,
 * using a list of sentence start times in milliseconds. A private Looper thread hosts handler,
 * which takes what 1 (resume) and what 2 (auto pause). Mp3ProgressThread posts a tick every 50 ms
 * while the decoder is active, and ticker maps each new position to a sentence with indexForTime
 * and calls the listener. In GENDU, LIANDU and AB_REPEAT, scheduleTick and pause alternate: play
 * to the next boundary, pause for pauseDelay ms, then resume. prepare must come before playback
 * calls, and stop ends the handler thread.
 */
package com.kk.union.kkyingyuk.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

/**
 * mp3语音播放器
 *
 */

public class Mp3Player implements Player {

    /**
     * enabled and pauseDelay gate the sentence-by-sentence auto pause in scheduleTick; setLooping
     * changes both.
     */
    private boolean enabled;
    private int pauseDelay;

    /*语音播放器*/
    private SonicAudioPlayer decoder;

    private PlayerListener listener;
    /*监听播放状态*/
    private Mp3ProgressThread progressThread;
    /**
     * Created on the constructing thread, so ticks run on that thread's Looper; the no-argument
     * Handler constructor requires that thread to already have a Looper.
     */
    private final Mp3ProgressHandler ticker;
    private final float speed;
    private PlayMode mode = PlayMode.SIGGLE_DIANDU; //处理模式
    /**
     * Sentence index that indexForTime keeps while scanning forward; -1 means the scan restarts at
     * the first sentence.
     */
    private int currentIndex = -1;
    /**
     * Index into positions of the boundary where the next auto pause is due; scheduleTick advances
     * it and pause can step it back.
     */
    private int positionIndex = -1;
    private PauseReason state = PauseReason.NORMAL;
    /**
     * Time of the last scheduleTick call; a call within 100 ms of it doesn't advance
     * positionIndex.
     */
    private long lastTickTime;
    private List<Integer> positions;

    protected Mp3Player(boolean enabled, int pauseDelay, float speed) {
        this.speed = speed;
        this.enabled = enabled;
        this.pauseDelay = pauseDelay;
        ticker = new Mp3ProgressHandler();

        // handler is assigned on this new thread, so it can still be null just after construction;
        // every use checks for null first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        switch (msg.what) {
                            case 1:
                                setSourcePath("_Ka15");//时间已到，播放下一句
                                break;
                            case 2:
                                pause("_Ka14");//自动暂停
                                break;
                            default:
                                break;

                        }
                    }
                };
                // Processes messages here until stop quits this Looper.
                Looper.loop();
            }
        }).start();


    }

    /**
     * Starts with looping off and a zero delay, so scheduleTick schedules nothing until setLooping
     * enables it with a positive delay.
     */
    protected Mp3Player(float speed) {
        this(false, 0, speed);
    }

    @Override
    public void setState(PauseReason state) {
        this.state = state;
    }

    @Override
    public int getBufferSize(int x) {
        // Returns the start time of sentence x; throws if prepare hasn't supplied positions or if
        // x is out of range.
        return positions.get(x);
    }

    @Override
    public void setMode(PlayMode mode) {
        this.mode = mode;
        // The three sentence-by-sentence modes set state to USER_PAUSE, which is what lets
        // scheduleTick and pause run the pause/resume cycle; every other mode uses NORMAL.
        if (mode == PlayMode.GENDU || mode == PlayMode.AB_REPEAT || mode == PlayMode.LIANDU)
            state = PauseReason.USER_PAUSE;
        else
            state = PauseReason.NORMAL;
    }

    @Override
    public void stop() {
        // Releases first, then quits the Looper so the handler thread exits; after this the
        // instance can't schedule auto pauses or resumes.
        release("");
        if (handler != null)
            handler.getLooper().quit();
    }

    @Override
    public void prepare(String path, PlayerListener listener, List<Integer> positions, PlayMode mode) {


        // The decoder and listener are set only on the first prepare; release doesn't clear
        // decoder, so later prepares reuse it and keep the first listener.
        if (decoder == null) {
            this.listener = listener;

            decoder = new SonicAudioPlayer(speed);
            decoder.setProgressListener(new SonicAudioPlayer.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // Each decoder progress callback cancels pending pause/resume messages and
                    // reports the raw value as both arguments with sentence index -1.
                    cancelMessages();
                    if (Mp3Player.this.listener != null) {
                        Mp3Player.this.listener.onProgress(progress, progress, -1);
                    }
                }
            });
        }
        // Restarts indexForTime's forward scan for the new source.
        currentIndex = -1;
        this.positions = positions;
        // A null mode keeps the current mode and state.
        if (mode != null)
            setMode(mode);

        decoder.setSource(path);

        // Only AUTO_PLAY starts playing (from 0) here; other modes wait for playSegment or
        // reportStat.
        boolean to_play = this.mode == PlayMode.AUTO_PLAY;

        // 自动播放
        if (to_play)
            decoder.play(0, "auto_88");

    }

    @Override
    public void setVolume(int voice) {
        // Stores the value as both the scan index and the pause index, then schedules the next
        // auto pause only while the decoder isn't idle.
        this.currentIndex = voice;
        this.positionIndex = voice;

        if (!isIdle("_Ka18"))
            scheduleTick();
    }

    @Override
    public boolean prepareSource(String tag) {
        boolean acitve = false;
        try {
            if (decoder != null) {
                // Any Error or Exception from the decoder is reported as false.
                acitve = decoder.isActive(tag);
            }
        } catch (Error | Exception ignore) {
        }
        return acitve;
    }

    @Override
    public void setSourcePath(String tag) {


        // Pending messages are cleared first so a queued pause or resume can't act after this
        // resume.
        cancelMessages();
        try {

            if (decoder != null) {
                decoder.resume(tag + "_A88");

                // The previous poller is interrupted and exits at its next sleep before a new one
                // starts.
                if (progressThread != null)
                    progressThread.interrupt();
                progressThread = new Mp3ProgressThread();
                progressThread.start();
                if (listener != null)
                    listener.onModeChanged(mode);

                // Then schedules the pause at the next sentence boundary.
                scheduleTick();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public PauseReason getPauseReason() {
        return state;
    }

    @Override
    public void pause(String tag) {

        if (handler != null) {
            // Outside USER_PAUSE, a pause steps positionIndex back by one and drops pending
            // messages.
            if (state != PauseReason.USER_PAUSE) {
                positionIndex--;
                cancelMessages();
            }

            try {
                if (decoder != null && decoder.isPlaying()) {

                    decoder.pause("");
                    if (Mp3Player.this.listener != null) {
                        Mp3Player.this.listener.onStateChanged(state);
                    }

                    // In the sentence-by-sentence modes, while boundaries remain, what 1 is posted
                    // after pauseDelay ms to resume play; for example, pauseDelay 2000 resumes 2 s
                    // after the pause.
                    if (state == PauseReason.USER_PAUSE
                            && (mode == PlayMode.GENDU
                            || mode == PlayMode.AB_REPEAT
                            || mode == PlayMode.LIANDU) && positionIndex < positions.size()) {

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
    public void resume(String tag) {
        // Cancels any pending auto pause or resume and stops the decoder if it is playing.
        cancelMessages();
        if (decoder != null && decoder.isPlaying()) {
            decoder.stop();
        }
    }

    @Override
    public void reportStat(long millis, String tag) {
        // Replays from millis, keeping the sentence index last found by indexForTime.
        playSegment(currentIndex, millis, tag);

    }

    @Override
    public void playSegment(int current, final long startPos, final String tag) {

        // setVolume may schedule a tick against the old playback state; cancelMessages right after
        // discards it, and scheduleTick below reschedules once play has started.
        setVolume(current);
        cancelMessages();

        if (decoder != null) {
            decoder.play((int) startPos, tag + "_kk55");

            if (progressThread != null)
                progressThread.interrupt();
            progressThread = new Mp3ProgressThread();
            progressThread.start();

            scheduleTick();
        }

    }

    @Override
    public int getCurrentPosition() {
        // Returns the decoder's play state value, which the ticker also passes as the first
        // argument of onProgress.
        return decoder == null ? 0 : decoder.getPlayState();
    }

    @Override
    public int getDuration() {
        // Returns the decoder's playback position; computeDelay subtracts it from the next
        // boundary.
        return decoder == null ? 0 : decoder.getPosition();
    }

    @Override
    public PlayMode getPlayMode() {
        return mode;
    }

    @Override
    public void release(String tag) {

        // Clears both message queues and resets the indexes and the mode; the poller reference is
        // dropped without an interrupt, and the poller ends by itself once the decoder is idle.
        if (decoder != null)
            decoder.requestStop(tag + "_a12");

        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        if (ticker != null)
            ticker.removeCallbacksAndMessages(null);
        progressThread = null;
        currentIndex = -1;
        lastTickTime = 0;
        positionIndex = -1;
        mode = PlayMode.SIGGLE_DIANDU;
    }

    /**
     * Handler on the private Looper thread, assigned asynchronously by the constructor.
     */
    private Handler handler;

    //根据时间查找所在句子的下标
    private int indexForTime(int time) {
        // Treats positions as ascending sentence start times in ms. Intervals are scanned forward
        // from currentIndex, which stays on the matching sentence. With [0,1000,2500]: 500 gives 0,
        // 1200 gives 1, 2600 gives 2, also right after a reset. A time before the current
        // interval gives -1 and keeps currentIndex.
        if (positions == null || positions.size() == 0) {
            return -1;
        }
        if (time < positions.get(0)) {
            return -1;
        }
        int count = positions.size();
        if (time >= positions.get(count - 1)) {
            currentIndex = count - 1;
            return currentIndex;
        }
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

    /**
     * Removes only the auto pause (2) and resume (1) messages.
     */
    private void cancelMessages() {
        if (handler != null) {
            handler.removeMessages(2);
            handler.removeMessages(1);
        }
    }

    private void scheduleTick() {

        cancelMessages();

        // Nothing is scheduled when looping is off, when the delay is zero or negative, or before
        // the handler thread has set handler.
        if (pauseDelay <= 0 || !enabled || handler == null)
            return;

        if (state == PauseReason.USER_PAUSE && (mode == PlayMode.GENDU || mode == PlayMode.LIANDU || mode == PlayMode.AB_REPEAT)) {

            // Two calls within 100 ms target the same boundary; otherwise the target moves on,
            // starting at index 1, the end of sentence 0.
            if (System.currentTimeMillis() - lastTickTime > 100) {
                if (positionIndex < 1) {
                    positionIndex = 1;
                } else {
                    positionIndex++;
                }
            }

            if (positionIndex < positions.size()) {

                int delay = computeDelay();

                // The pause is posted 155 ms before the boundary: with positions [0,1000,2500],
                // target 1 and playback at 200, delay is 800 and the pause fires after 645 ms.
                handler.sendEmptyMessageDelayed(2, delay - 155);

            }
        }
        lastTickTime = System.currentTimeMillis();

    }

    private int computeDelay() {
        // Falls back to 1000 ms when the boundary can't be read; a negative delay, meaning the
        // boundary has already passed, is posted anyway and fires at once.
        int delay = 1000;
        try {
            delay = positions.get(positionIndex) - getDuration();

        } catch (Exception ignore) {
        }

        return delay;
    }

    private boolean isIdle(String tag) {
        return decoder == null || decoder.isIdle();
    }


    /**
     * Polls every 50 ms while the decoder is active and posts a tick each time; an interrupt or an
     * idle decoder ends it, and it then clears any queued ticks.
     */
    private class Mp3ProgressThread extends Thread {
        @Override
        public void run() {
            while (decoder != null && !isIdle("_Ka16")) {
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

    class Mp3ProgressHandler extends Handler {

        /**
         * Last reported position; the listener is called only when the position changes, and
         * release doesn't reset this value.
         */
        private int lastPosition = 0;

        @Override
        public void handleMessage(Message msg) {
            if (decoder != null && Mp3Player.this.listener != null && !isIdle("_Ka13")) {
                int position = decoder.getPosition();
                if (lastPosition != position) {
                    lastPosition = position;
                    // indexForTime also moves currentIndex forward as a side effect.
                    final int index = indexForTime(position);

                    Mp3Player.this.listener.onProgress(decoder.getPlayState(), position, index);
                }
            }
        }
    }


}
