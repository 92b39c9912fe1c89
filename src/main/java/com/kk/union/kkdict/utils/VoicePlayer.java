/*
 * Plays a sequence of voice clips one after another on a single shared MediaPlayer, from a
 * background PlayerThread. Entries matching the web URL pattern are streamed. Any other entry is a
 * key whose audio bytes come from the voice database; they are written to a cache file and played
 * from there. The public methods start a new thread when none is alive. While a thread is alive,
 * the list methods hand it a pending list, which replaces the rest of its current list after the
 * current clip ends. The single-clip methods do nothing while a thread is alive. The listener
 * hears onStart before each clip starts and onComplete from the player's completion callback.
 */
package com.kk.union.kkdict.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Patterns;

import com.kk.union.kkdict.voice.VoiceDatabase;
import com.kk.union.kkdict.voice.VoiceQuery;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AppConfig;
import com.kk.union.util.DisplayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays voices one after another with a single player.
 * Voices come either from the local voice database (written to a cache file first) or from remote urls.
 */
public class VoicePlayer {
    /**
     * Shared by every PlayerThread and created lazily by the public methods. Clips stay sequential
     * only because each thread waits for this player to stop before resetting it.
     */
    private MediaPlayer player;

    /**
     * Remote arguments are appended to this prefix unchanged, so "a.mp3" becomes BASE_URL +
     * "a.mp3".
     */
    private static final String BASE_URL = "http://cdn.example/pinyin/";
    private static final String VOICE_DIR = "/voice/";
    private static final float DEFAULT_VOLUME = 0.2f;
    private PlayerThread playerThread;
    private PlayListener listener;
    /**
     * Only playUrl reads this. It holds the context from the latest playRemote or playRemotes
     * call.
     */
    private Context context;


    /**
     * Play one local voice
     */
    public synchronized void playVoice(String name) {
        init();
        if (player == null) {
            player = new MediaPlayer();
        }

        // A single voice is dropped, not queued, while a thread is still playing.
        if (playerThread == null || !playerThread.isAlive()) {
            List<String> list = new ArrayList<>(1);
            list.add(name);
            playerThread = new PlayerThread(list);
            playerThread.start();
        }
    }

    public void setListener(PlayListener listener) {
        this.listener = listener;
    }

    /**
     * Play local voices
     */
    public synchronized void playVoices(List<String> names) {
        init();
        if (player == null) {
            player = new MediaPlayer();
        }

        // The names are copied so that later changes to the caller's list do not affect what the
        // thread plays.
        List<String> list = new ArrayList<>(names.size());
        for (String name : names) {
            list.add(name);
        }
        // A live thread takes this as its pending list and drops whatever it had not yet played.
        if (playerThread != null && playerThread.isAlive()) {
            playerThread.enqueue(list);
        } else {
            playerThread = new PlayerThread(list);
            playerThread.start();
        }
    }

    public synchronized void playRemote(Context context, String url) {
        init();
        // Stored for playUrl's setDataSource(context, uri). Local voices use AppConfig.appContext
        // instead.
        this.context = context;
        if (player == null) {
            player = new MediaPlayer();
        }

        if (playerThread == null || !playerThread.isAlive()) {
            List<String> list = new ArrayList<>(1);
            list.add(BASE_URL + url);
            playerThread = new PlayerThread(list);
            playerThread.start();
            init();
        }
    }

    /**
     * play remote urls.
     */
    public synchronized void playRemotes(Context context, List<String> urls) {
        init();
        this.context = context;
        if (player == null) {
            player = new MediaPlayer();
        }

        List<String> list = new ArrayList<>(urls.size());
        for (String url : urls) {
            list.add(BASE_URL + url);
        }

        if (playerThread != null && playerThread.isAlive()) {
            playerThread.enqueue(list);
        } else {
            playerThread = new PlayerThread(list);
            playerThread.start();
            init();
        }
    }

    private static void init() {
        Context context = AppConfig.appContext;
    }


    private class PlayerThread extends Thread {
        private List<String> paths;

        /**
         * These three fields are reached only through this thread object's synchronized methods,
         * because caller threads write them while run() reads them.
         */
        private List<String> pendingPaths;
        private boolean hasPending;
        private boolean finished;

        public PlayerThread(List<String> paths) {
            this.paths = paths;
        }

        /**
         * Only one list is kept: a second enqueue before the thread picks up the first replaces
         * it. If this thread has already played its last voice, a new thread plays the list.
         */
        public synchronized void enqueue(List<String> ps) {
            // finished means the thread found nothing pending after its last clip and is exiting,
            // so a new thread is started instead of leaving the list unplayed.
            if (finished) {
                playerThread = new PlayerThread(ps);
                playerThread.start();
                return;
            }
            this.pendingPaths = ps;
            hasPending = true;
        }

        /**
         * With last=true, the empty check and setting finished happen under one lock. Because of
         * this, a concurrent enqueue is either picked up here or sees finished and starts its own
         * thread, and no list falls in between.
         */
        private synchronized boolean takePending(boolean last) {
            if (!hasPending) {
                finished = last;
                return false;
            }
            hasPending = false;
            paths = pendingPaths;
            return true;
        }

        @Override
        public void run() {
            super.run();

            playAll();
        }

        private void playAll() {
            for (String name : paths) {
                if (Patterns.WEB_URL.matcher(name).matches()) {
                    playUrl(name);
                } else {
                    cacheAndPlay(name);
                }

                // Playing [a,b,c] and enqueuing [x,y] during a makes the thread play x and y after
                // a. The return skips b and c.
                if (takePending(false)) {
                    // play pendings. Clear others
                    playAll();
                    return;
                }
            }
            // After the last clip, one final check either plays a late pending list or marks the
            // thread finished.
            if (takePending(true)) {
                playAll();
            }
        }

        private void cacheAndPlay(String name) {
            String folder = AppConfig.appContext.getCacheDir().getAbsolutePath() + VOICE_DIR;
            File dir = new File(folder);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The key is used directly as the file name. Any existing file is deleted first, so
            // bytes from an earlier write are never played.
            String newPath = folder + name;
            File newFile = new File(newPath);
            if (newFile.exists()) {
                newFile.delete();
            }

            VoiceQuery.VoiceRow row = VoiceDatabase.getInstance().queryByPinyin(name, 4L);
            // When there are no audio bytes, nothing plays and the loop moves on to the next
            // entry.
            if (row.data != null) {
                try {
                    FileOutputStream fo = new FileOutputStream(newFile);
                    fo.write(row.data);
                    fo.flush();
                    fo.close();
                } catch (Exception e) {
                    StackTraceElement element = new Throwable().getStackTrace()[0];
                    ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(),
                                         e.toString(), "error_report_other",
                                         "error_report_other_utils");
                }


                try {

                    // start() returns while audio is still playing, so this busy-wait keeps the
                    // next reset from cutting off the previous clip.
                    while (player.isPlaying()) {
                        DisplayUtils.sleep(0);
                    }

                    // play
                    player.reset();
                    FileInputStream input = new FileInputStream(newFile);
                    // The finally block closes the stream right after setDataSource, whether or
                    // not that call throws.
                    try {
                        player.setDataSource(input.getFD());
                    } finally {
                        input.close();
                    }
                    player.prepare();
                    if (listener != null) {
                        listener.onStart();
                    }
                    player.start();
                    // The completion listener is set again for each clip and forwards to whichever
                    // PlayListener is current at that time.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }
                    });
                } catch (Exception e) {
                    StackTraceElement element = new Throwable().getStackTrace()[0];
                    ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(),
                                         e.toString(), "error_report_other",
                                         "error_report_other_utils");
                }
            }
            newFile.deleteOnExit();
        }

        private void playUrl(String name) {
            try {
                while (player.isPlaying()) {
                    DisplayUtils.sleep(0);
                }

                Uri uri = Uri.parse(name);
                player.reset();
                // Uses the context stored by the latest playRemote or playRemotes call.
                player.setDataSource(context, uri);
                player.prepare();
                if (listener != null) {
                    listener.onStart();
                }
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                });
            } catch (Exception e) {

                StackTraceElement element = new Throwable().getStackTrace()[0];
                ErrorReporter.report(element.getFileName() + ":" + element.getLineNumber(),
                                     e.toString(), "error_report_other",
                                     "error_report_other_utils");
            }
        }
    }


    public interface PlayListener {
        void onStart();

        void onComplete();
    }

}
