/*
 * Plays an MP3 file at an adjustable speed: a native decoder produces PCM samples, Sonic changes
 * their tempo without changing pitch, and an AudioTrack streams the result. Calls on the
 * controlling side only change a shared state value (IDLE, STARTING, PLAYING, PAUSED, STOPPED) and
 * post decode requests. A dedicated looper thread runs decodeAndPlay, which polls that state
 * between chunks and sets it back to IDLE when done. setSource must come before play, and play
 * blocks until any earlier playback has wound down. When a file plays to its end, the listener is
 * called on the creating thread's looper with the estimated length.
 */
package com.kk.union.kkyingyuk.player;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.conowen.libmad.NativeMP3Decoder;
import com.kk.union.log.ErrorReporter;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;

import java.io.File;

import org.vinuxproject.sonic.Sonic;

/**
 * 使用 第三方 Sonic 的进行audio 多速率播放
 */
public class SonicAudioPlayer
{
    /**
     * A no-arg Handler binds to the constructing thread's Looper, so finish notices reach the
     * listener on that thread.
     */
    private final MainHandler handler;
    private final DecodeThread decodeThread;
    /**
     * Set by the decode thread once its handler exists. It is volatile so the constructor's spin
     * loop sees the change.
     */
    private volatile boolean threadReady = false;
    private final float speed;
    private String sourcePath;
    private static final String TAG = "KKMediaPlayer";
    /**
     * The state values are 0 to 4, since OR with 0 leaves them unchanged.
     */
    private static final int STATE_IDLE = 0x0000;
    private static final int STATE_STARTING = STATE_IDLE | 0x0001;
    private static final int STATE_PLAYING = STATE_IDLE | 0x0002;
    private static final int STATE_PAUSED = STATE_IDLE | 0x0003;
    private static final int STATE_STOPPED = STATE_IDLE | 0x0004;

    /**
     * Static, so one state is shared by every SonicAudioPlayer instance. The control methods and
     * the decode loop hand control back and forth through it.
     */
    private static int state = STATE_IDLE;
    /**
     * Incremented on each play, and decodeAndPlay copies it into the thread's sessionId.
     */
    static int sessionCounter = 0;
    private SonicAudioPlayer.ProgressListener listener;

    public SonicAudioPlayer(float speed)
    {
        // Clamps speed to the range 0.7 to 1.3, so for example 0.5 becomes 0.7 and 2.0 becomes
        // 1.3.
        if (speed < 0.7)
            speed = 0.7F;
        if(speed>1.3)
            speed = 1.3f;
        this.speed = speed;

        this.handler = new MainHandler();
        this.decodeThread = new DecodeThread();
        this.decodeThread.start();

        // requestDecode uses the decode thread's handler, which exists only after run() has
        // created it. Waiting here keeps the first play from finding it null.
        while (!threadReady)
            DisplayUtils.sleep(0);
    }

    /**
     * Reset to 0 by most calls and raised to at most 1 by isActive.
     */
    int idleCount = 0;
    /**
     * 设置mp3文件路径
     *
     * @param path
     */
    public void setSource(String path)
    {
        idleCount = 0;
        // An empty or null path is ignored, so the previous source stays in use.
        if (TextUtils.isEmpty(path))
        {
            Logger2.warn("file path is null ; MediaPlayer.doSetPath()");
            return;
        }
        sourcePath = path;
    }


    /**
     * 对当前已经加载的资源进行播放
     */
    public void resume(String caller)
    {
        idleCount = 0;
        // Only a paused playback resumes; in any other state the call has no effect.
        if (state == STATE_PAUSED)
        {
            state = STATE_PLAYING;
        }
        else if (state == STATE_IDLE)
        {

        }
    }

    public void play(int startTome,String caller)
    {

        // The shared counter is raised before the old playback is stopped, and the new request is
        // tagged with it.
        sessionCounter++;
        requestStop(caller + "_k1"); 

        // Blocks until the decode loop has freed its resources and set IDLE, so two decodes never
        // run on the shared state at once. If nothing was playing, the state is already IDLE and
        // this returns at once.
        while (state != STATE_IDLE)
        {
            DisplayUtils.sleep(1);
        }
        // STARTING is set before posting, so isActive already reports true while the decode thread
        // is still opening the file.
        state = STATE_STARTING;
        idleCount = 0;
        decodeThread.requestDecode(sourcePath, startTome,speed,sessionCounter);
    }

    public void requestStop(String caller)
    {
        idleCount = 0;
        // Only marks STOPPED. The decode loop notices it before its next chunk, releases the
        // track, decoder and Sonic, and then sets IDLE. From IDLE nothing changes.
        if (state != STATE_IDLE)
        {
            state = STATE_STOPPED;
            idleCount = 0;
        }
    }

    public boolean isPlaying()
    {
        return isActive("_k100");
    }

    public boolean isActive(String caller)
    {
        // True while STARTING or PLAYING; PAUSED and STOPPED count as inactive. Each call also
        // raises idleCount to at most 1.
        boolean b = false;
        if (state == STATE_PLAYING)
            b = true;

        if (state == STATE_STARTING)
            b = true;

        if (idleCount < 1)
        {
            idleCount++;
        }
        return b;
    }

    public boolean isIdle()
    {
        return state == STATE_IDLE;
    }
    public boolean isStopped(){
        return state==STATE_STOPPED;
    }
    public void stop()
    {
        requestStop("k2");
    }

    public int getPlayState()
    {
        // Returns the value from estimateLength, that is the calcDuration result, rather than a
        // state value.
        return decodeThread.estimatedBytes;
    }

    public int getPosition()
    {
        // Playback position in ms: the start offset plus the decoder time from writeChunk. It is
        // reset to 0 when playback ends.
        return decodeThread.playOffset;
    }

    /**
     * Sets PAUSED from any state except IDLE. While paused, the decode loop sleeps in 25 ms steps
     * without writing.
     */
    public void pause(String caller)
    {
        if (state != STATE_IDLE)
            state = STATE_PAUSED;
        idleCount = 0;
    }

    public void halt()
    {
        requestStop("k3");
    }

    @SuppressLint("HandlerLeak")
    private class MainHandler extends Handler
    {

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // what 10 comes only from notifyFinished, so the listener is called once for each file
            // that plays to its end, with the estimated length.
            if (msg.what == 10)
            {
                if(listener!=null){
                    listener.onProgress(getPlayState());
                }
            }
        }
    }

    /**
     * Looper thread that owns the decoder, Sonic and AudioTrack. Each MSG_DECODE runs
     * decodeAndPlay to completion inside handleMessage, so requests are handled one at a time in
     * arrival order, and a later request waits until the current playback ends.
     */
    private class DecodeThread extends Thread
    {
        private static final int MSG_DECODE = 1;

        private DecodeThread.DecodeHandler handler;
        private int sessionId;
        private int sampleRate;
        private int channels;
        private long bitrate;
        private int minBufferSize;
        private int estimatedBytes;
        private int playOffset;
        /**
         * Decoder time seen at the previous chunk; playOffset trails it by one step.
         */
        private int lastPlayTime;
        private AudioTrack audioTrack;
        private Sonic sonic;
        private NativeMP3Decoder decoder;

        public DecodeThread()
        {
        }

        public void requestDecode(String pathName, int offsetMs, float speed, int sessionId)
        {
            // The array order must match what DecodeHandler unpacks: path, offset, speed, session
            // id.
            Object[] os = {pathName, offsetMs, speed, sessionId};

            Message msg = new Message();
            msg.what = MSG_DECODE;
            msg.obj = os;
            this.handler.sendMessage(msg);
        }

        @Override
        public void run()
        {
            super.run();

            // prepare must come before the handler is built so the handler binds to this thread.
            // loop then blocks for the thread's whole life.
            Looper.prepare();
            this.handler = new DecodeThread.DecodeHandler();
            threadReady = true;

            Looper.loop();
        }

        /**
         * Sets up five stages in order, each needing the one before: file info (sample rate,
         * channels, bitrate), the AudioTrack at that rate, the decoder seeked by an offset in
         * bytes derived from the bitrate, the length estimate, and Sonic. A failed stage releases
         * what earlier stages opened and calls resetState, so the state returns to IDLE and a
         * waiting play() can go on.
         */
        private void decodeAndPlay(String pathName, int offsetMs, float speed, int sessionId)
        {
            playOffset = offsetMs;
            this.sessionId = sessionCounter;
            if (!readFileInfo(pathName))
            {
                resetState();
                return;
            }
            if (!initAudioTrack())
            {
                resetState();
                return;
            }
            if (!initDecoder(pathName, offsetMs))
            {    audioTrack.release();
                resetState();
                return;
            }
            if (!estimateLength(pathName))
            {    audioTrack.release();
                decoder.closeAduioFile();
                resetState();
                return;
            }
            if (!initSonic(speed))
            {
                audioTrack.release();
                decoder.closeAduioFile();
                resetState();
                return;
            }
            // Only STARTING moves to PLAYING, so a pause or stop issued during setup is kept and
            // handled by the loop below.
            if (state == STATE_STARTING)
                state = STATE_PLAYING;
            idleCount = 0;

            short[] inBuffer = new short[minBufferSize];
            byte[] outBuffer = new byte[minBufferSize];
            // Starts at 1 so that a pass spent paused, which leaves count untouched, does not end
            // the loop.
            int count = 1;

            // The loop ends when writeChunk returns 0 (end of input) or a negative value, or on
            // STOPPED, IDLE or an unknown state.
            do
            {
                if (state == STATE_PLAYING)
                {
                    count = writeChunk(offsetMs, inBuffer, outBuffer);
                }
                else if (state == STATE_PAUSED)
                {
                    DisplayUtils.sleep(25);
                }
                else if (state == STATE_STOPPED)
                {
                    break;
                }
                else if (state == STATE_IDLE)
                {
                    break;
                }
                else
                {
                    Logger2.warn(state);
                    break;
                }
            } while (count > 0);

            // Only a return of 0 sends the finish notice; a stop breaks out with count still
            // positive.
            if (count == 0)
            {
                notifyFinished();
            }
            audioTrack.flush();
            audioTrack.release();
            sonic.clear();
            decoder.closeAduioFile();
            lastPlayTime = 0;
            playOffset = 0;
            // IDLE is set last, after every resource is freed, because play() waits for it before
            // starting the next decode.
            state = STATE_IDLE;
            idleCount = 0;
        }

        private void resetState()
        {
            // Used on setup failures; it also clears playOffset and sessionId so getPosition reads
            // 0.
            state = STATE_IDLE;
            playOffset = 0;
            sessionId=0;
            idleCount = 0;
        }

        protected void notifyFinished()
        {
            Message msg = new Message();
            msg.what = 10;
            // Posted to the creating thread's handler, which passes getPlayState() to the
            // listener.
            SonicAudioPlayer.this.handler.sendMessage(msg);
        }

        /**
         * Pulls up to minBufferSize samples from the decoder, pushes them through Sonic, and
         * writes whatever Sonic has ready to the track. It returns the decoded count, which the
         * caller treats as end of input when it is 0. If the track itself reports PAUSED, nothing
         * is read and 0 is returned as well.
         */
        private int writeChunk(int offsetMs, short[] inBuffer, byte[] outBuffer)
        {
            int count = 0;
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED)
            {
                count = decoder.getAudioBuf(inBuffer, minBufferSize);
                int time = decoder.getTime();
                // For example, with offsetMs 5000 and decoder times 26 then 52, playOffset becomes
                // 5000 and then 5026, trailing the decoder time by one chunk.
                if (lastPlayTime < time)
                {
                    playOffset = lastPlayTime + offsetMs;
                    lastPlayTime = time;
                }
                sonic.writeShortToStream(inBuffer, count);

                // At end of input, flushStream makes Sonic release the samples it still holds, so
                // the tail is played.
                if (count == 0)
                {
                    sonic.flushStream();
                }
                int pcmRate = sonic.availableBytes();

                if (pcmRate > 0)
                {
                    // A bigger buffer is sized at twice the ready byte count, so 6000 ready bytes
                    // against a 4096-byte buffer give 12000. It replaces only the local reference,
                    // so the next call starts again with the caller's buffer.
                    if (outBuffer.length < pcmRate)
                    {
                        outBuffer = new byte[pcmRate * 2];
                    }
                    int num = sonic.readBytesFromStream(outBuffer, outBuffer.length);
                    audioTrack.write(outBuffer, 0, num);
                }
            }
            return count;
        }

        /**
         * Opens a separate decoder at offset 0 only to read sample rate, channel mode and bitrate
         * into fields, then closes it. initDecoder needs that bitrate to turn the start time into
         * a seek offset.
         */
        private boolean readFileInfo(String pathName)
        {

            boolean tag = false;
            try
            {
                NativeMP3Decoder decoder = new NativeMP3Decoder();
                decoder.init(pathName, 0L);
                sampleRate = decoder.getAudioSamplerate();
                channels = decoder.getChannels();
                bitrate = decoder.getAduioBitrate();
                decoder.closeAduioFile();
                tag = true;
            } catch (Exception fnfe)
            {
                // Element 0 of a fresh Throwable's stack is this method, so the report carries
                // this method's file name and source position.
                StackTraceElement b = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(b.getFileName() + ":" + b.getLineNumber(), fnfe.toString(), "error_report_other", "error_report_other_play");
            }catch (Error e){
                StackTraceElement b = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(b.getFileName() + ":" + b.getLineNumber(), e.toString(), "error_report_other", "error_report_other_play");

            }
            return tag;
        }

        private boolean initAudioTrack()
        {
            boolean tag = false;
            try
            {
                // The track is always opened mono, because the decoder gives mono samples (it
                // averages the channels of a stereo file).
                int channelCfg = toChannelConfig(0);
                // The minimum buffer is in bytes for 16-bit PCM. The track gets four times that,
                // and the same size is the chunk length for decoder reads and the Sonic output
                // buffer.
                minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelCfg, AudioFormat.ENCODING_PCM_16BIT);
                int buffSize = minBufferSize * 4;// track buffer size
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelCfg, AudioFormat.ENCODING_PCM_16BIT, buffSize, AudioTrack.MODE_STREAM);
                // Playing at once means each streamed write is heard as soon as it is queued.
                audioTrack.play();
                tag = true;
            }catch (Exception fnfe)
            {
                StackTraceElement b = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(b.getFileName() + ":" + b.getLineNumber(), fnfe.toString(), "error_report_other", "error_report_other_play");
            }catch (Error e){
                StackTraceElement b = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(b.getFileName() + ":" + b.getLineNumber(), e.toString(), "error_report_other", "error_report_other_play");
            }
            return tag;
        }

        private boolean initDecoder(String pathName, int offsetMs)
        {
            boolean tag = false;

            try
            {
                // For example, a bitrate of 128000 and 5000 ms give a seek of 80000 bytes.
                int offsetBytes = calcBytesForBitrate(bitrate, offsetMs);

                decoder = new NativeMP3Decoder();
                decoder.init(pathName, offsetBytes);
                tag = true;
            }catch (Exception fnfe)
            {
                StackTraceElement b = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(b.getFileName() + ":" + b.getLineNumber(), fnfe.toString(), "error_report_other", "error_report_other_play");
            }catch (Error e){
                StackTraceElement b = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(b.getFileName() + ":" + b.getLineNumber(), e.toString(), "error_report_other", "error_report_other_play");
            }

            return tag;
        }

        private boolean initSonic(float speed)
        {
            boolean tag = false;

            try
            {
                int sonicChannelConfig = toSonicChannels(channels);
                sonic = new Sonic(sampleRate, sonicChannelConfig);
                // Only the tempo changes while pitch and rate stay at 1.0, so voices keep their
                // pitch between 0.7x and 1.3x.
                sonic.setSpeed(speed);
                sonic.setPitch(1.0F);
                sonic.setRate(1.0F);
                tag = true;
            }catch (Exception fnfe)
            {
                StackTraceElement b = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(b.getFileName() + ":" + b.getLineNumber(), fnfe.toString(), "error_report_other", "error_report_other_play");
            }catch (Error e){
                StackTraceElement b = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(b.getFileName() + ":" + b.getLineNumber(), e.toString(), "error_report_other", "error_report_other_play");
            }

            return tag;
        }

        private boolean estimateLength(String pathName)
        {
            boolean tag = false;

            try
            {
                estimatedBytes = calcDuration(pathName, bitrate);
                tag = true;
            }catch (Exception fnfe)
            {
                StackTraceElement b = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(b.getFileName() + ":" + b.getLineNumber(), fnfe.toString(), "error_report_other", "error_report_other_play");
            }catch (Error e){
                StackTraceElement b = (new Throwable()).getStackTrace()[0];
                ErrorReporter.report(b.getFileName() + ":" + b.getLineNumber(), e.toString(), "error_report_other", "error_report_other_play");
            }
            return tag;
        }

        private int calcBytesForBitrate(long bitrate, int offsetMs)
        {
            // Treats bitrate as bits per second: the bits played in offsetMs, divided by 8 to get
            // bytes. For example, 128000 and 5000 ms give 640000 bits, or 80000 bytes. The product
            // is formed in long before the int cast.
            return (int) (((bitrate * offsetMs) / 1000) / 8);
        }

        private int calcDuration(String fileName, long bitrate)
        {
            int duration = 0;

            // A zero or negative bitrate gives 0 instead of dividing by zero.
            if (bitrate > 0)
            {
                File file = new File(fileName);

                long duration1 = file.length();
                // Assumes a constant bitrate. For example, a 1600000-byte file at 128000 gives
                // 1600000 * 8000 / 128000 = 100000 ms.
                duration = (int) (((duration1 * 1000L) * 8) / bitrate);
            }
            return duration;
        }

        // decoder channel mode -> AudioTrack channel mask
        private int toChannelConfig(int channels)
        {
            int channelConfig = 0;

            // 0 maps to mono and 2 to stereo; any other value is logged and gives 0.
            switch (channels)
            {
                case 0:
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                    break;
                case 2:
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                    break;
                default:
                    Logger2.warn(channels);
                    break;
            }

            return channelConfig;
        }

        // decoder channel mode -> Sonic channel count
        private int toSonicChannels(int channels)
        {
            int localChannels = 0;

            // 0 gives one channel and 2 gives two; any other value is logged and gives 0.
            switch (channels)
            {
                case 0:
                    localChannels = 1;
                    break;
                case 2:
                    localChannels = 2;
                    break;
                default:
                    Logger2.warn(channels);
                    break;
            }

            return localChannels;
        }

        private class DecodeHandler extends Handler
        {

            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                switch (msg.what)
                {
                    case MSG_DECODE:
                        // Unpacks in the order requestDecode packed them, and the casts unbox the
                        // Integer and Float values. A change on one side must be made on the
                        // other.
                        Object[] objs = (Object[]) msg.obj;
                        String path = (String) objs[0];
                        int offsetMs = (int) objs[1];
                        float speed = (float) objs[2];
                        int sessionId = (int) objs[3];

                        DecodeThread.this.decodeAndPlay(path, offsetMs, speed,sessionId);
                        break;
                    default:
                        // Any other message type only logs a trace.
                        Logger2.trace();
                }
            }
        }
    }

    public void setProgressListener(ProgressListener listener)
    {
        // The listener is read on the creating thread's looper when a file finishes, so it must be
        // set before that moment to get the notice.
        this.listener = listener;
    }

    public interface ProgressListener
    {
        /**
         * Called only through the finish notice, with the getPlayState() value, which is the
         * estimated length.
         */
        void onProgress(int playedBytes);
    }
}
