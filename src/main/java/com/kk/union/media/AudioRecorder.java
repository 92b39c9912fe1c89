/*
 * Records mono 16-bit PCM from the microphone at 44100 Hz on a background thread and encodes each
 * buffer read to MP3 with MP3Encoder. It writes the MP3 data to the file at outputPath, and every
 * few reads it runs an FFT over evenly spaced samples of the buffer and posts the result as a byte
 * spectrum. The public methods, meant for the main thread, only change the volatile isRecording
 * and isPaused flags and post status messages. RecordThread polls those flags, and both sides send
 * messages to RecordHandler, which hands them to the RecordCallback on the looper of the thread
 * that called prepare. start needs a successful prepare first.
 */
package com.kk.union.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.kk.union.log.ErrorReporter;
import com.kk.union.util.AbiUtils;
import com.kk.union.util.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录制逻辑
 */
public class AudioRecorder {

    /**
     * 未开始
     */
    public final static int STATE_IDLE = 1;
    /**
     * 录制中
     */
    public final static int STATE_RECORDING = 2;
    /**
     * 录制暂停
     */
    public final static int STATE_PAUSED = 3;
    /**
     * 异常状态
     */
    public final static int STATE_ERROR = 4;

    /**
     * 音频输入-麦克风
     */
    private final static int AUDIO_SOURCE_MIC = MediaRecorder.AudioSource.MIC;
    /**
     *  采用频率
     * 44100是目前的标准，但是某些设备仍然支持22050，16000，11025
     * 采样频率一般共分为22.05KHz、44.1KHz、48KHz三个等级
     */
    private final static int SAMPLE_RATE = 44100;
    /**
     * 声道 单声道
     */
    private final static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;

    /**
     * onStatus receives STATE_* values. onSpectrum receives the periodic FFT result as an array
     * twice as long as the transform's output. Both run on RecordHandler's looper.
     */
    public interface RecordCallback {
        void onStatus(int status);

        void onSpectrum(byte[] spectrum);
    }

    /**
     * prepareDefault passes this bitrate and quality on to MP3Encoder.initWith.
     */
    private final static int DEFAULT_BITRATE = 32;
    private final static int DEFAULT_QUALITY = 5;
    /**
     * FFT_SIZE is the number of evenly spaced samples taken from each analysed buffer. Together
     * with DEFAULT_FRAME_SIZE it also sets the base spectrum interval of 256 / 64 = 4 reads.
     */
    private final static int FFT_SIZE = 256;
    private final static int DEFAULT_FRAME_SIZE = 64;

    /**
     * Created by prepare; the record thread stops it, releases it and sets it to null when its
     * loop ends or fails.
     */
    private AudioRecord audioRecord;
    private MP3Encoder encoder;
    /**
     * Minimum buffer size in bytes from getMinBufferSize, reused as the length of the short sample
     * array.
     */
    private int bufferSize;
    /**
     * isRecording is set by start and cleared by stop; the read loop polls both flags.
     */
    private volatile boolean isRecording;
    /**
     * While set, the read loop keeps running but skips reading and encoding, so nothing captured
     * during a pause reaches the file.
     */
    private volatile boolean isPaused;
    //
    private String outputPath;

    private int bitrate;
    private int quality;
    //
    private RecordHandler handler;
    private RecordThread recordThread;
    private RecordCallback callback;

    /**
     * A spectrum is posted on every updateInterval-th read. frameCounter counts only reads that
     * returned data and is never reset.
     */
    private int updateInterval;
    private int frameCounter;
    /**
     * Only the record thread's exception path sets this, and nothing clears it, so getState keeps
     * reporting STATE_ERROR afterwards. A negative read or encode result posts ERROR without
     * setting it.
     */
    private boolean hasError;

    /**
     * The spectrum interval is fixed here from the core count, once per recorder.
     */
    public AudioRecorder(String outputPath) {
        checkMainThread();

        computeUpdateInterval();
        this.outputPath = outputPath;
    }

    /**
     * 默认码率，质量，32，5
     */
    public boolean prepareDefault() {
        checkMainThread();
        return prepare(DEFAULT_BITRATE, DEFAULT_QUALITY);
    }

    /**
     * 准备录音
     * 1. 最小缓冲区是否合法
     * 2. 初始化录音接口
     * 3. 初始化录音编码器
     * 4. 消息队列
     */
    public boolean prepare(int bitrate, int quality) {
        // Returns false when the armeabi-v7a check fails, when getMinBufferSize reports an error,
        // when the AudioRecord constructor throws, or when the recorder comes up uninitialized.
        // The encoder and handler are created only on success.
        checkMainThread();
        if (!AbiUtils.isAbiSupported("armeabi-v7a")) {
            return false;
        }
        /**
         * 获取录制最小buffer尺寸
         * arg1: 采样频率
         * arg2: 声道设置
         * arg3: 采样精度
         */
        bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns negative error codes for a configuration it rejects or a failed
        // query.
        if (bufferSize < 0) {
            return false;
        }
        this.bitrate = bitrate;
        this.quality = quality;
        try {
            audioRecord = new AudioRecord(AUDIO_SOURCE_MIC, SAMPLE_RATE, CHANNEL_CONFIG,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception e) {
            // The report key is built from the top frame of a new Throwable, which is this
            // method's file and position. The exception text is passed as the second argument.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String fileName = stackTraceElement.getFileName();
            int lineNumber = stackTraceElement.getLineNumber();
            String className = fileName + ":" + lineNumber;
            String methodName = e.toString();
            ErrorReporter.report(className, methodName);
            return false;
        }
        // An uninitialized recorder is released at once and prepare fails.
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            audioRecord.release();
            return false;
        } else {
            encoder = new MP3Encoder();
            // The handler binds to the calling thread's looper, so callbacks arrive on that
            // thread. pause and resume stay no-ops until it exists.
            handler = new RecordHandler();
            return true;
        }
    }


    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    /**
     * 默认录制状态是 STATE_IDLE
     */
    public int getState() {
        checkMainThread();
        // Error takes precedence over paused, and paused over recording. After stop both flags are
        // false, so the result is STATE_IDLE unless an error occurred.
        return hasError ? STATE_ERROR :
                (isPaused) ? STATE_PAUSED :
                        (isRecording ? STATE_RECORDING : STATE_IDLE);
    }

    /**
     * 开始录音
     */
    public void start() {
        // The record thread releases the microphone when a recording ends, so a new start needs a
        // new prepare.
        if (handler != null && audioRecord != null) {
            checkMainThread();

            // RECORDING is posted before the thread has opened the microphone; isRecording turns
            // true here, before the thread starts.
            Message msg = new Message();
            msg.what = RecordHandler.MSG_STATUS;
            // The state is boxed to an Integer here and unboxed again by RecordHandler.
            msg.obj = STATE_RECORDING;
            handler.sendMessage(msg);

            recordThread = new RecordThread();
            // Setting the flag before start guarantees the loop's first check sees it, because
            // Thread.start orders earlier writes before the new thread runs.
            isRecording = true;
            recordThread.start();
        }
    }

    /**
     *  暂停录音
     */
    public void pause() {
        if (handler != null) {
            checkMainThread();

            Message msg = new Message();
            msg.what = RecordHandler.MSG_STATUS;
            msg.obj = STATE_PAUSED;
            handler.sendMessage(msg);
            // Only the flag changes: the AudioRecord stays in recording state, and the loop simply
            // stops reading until resume clears the flag.
            isPaused = true;
        }
    }

    /**
     *  恢复录音
     */
    public void resume() {
        if (handler != null) {
            checkMainThread();

            Message msg = new Message();
            msg.what = RecordHandler.MSG_STATUS;
            msg.obj = STATE_RECORDING;
            handler.sendMessage(msg);
            isPaused = false;
        }
    }

    /**
     * 停止录音
     * 1. 清空录制的状态
     */
    public void stop() {
        checkMainThread();

        // Clearing isRecording ends the loop once the read in progress returns. The thread then
        // flushes the encoder, closes the file and releases the microphone on its own.
        isRecording = isPaused = false;

        if (handler != null) {
            Message msg = new Message();
            msg.what = RecordHandler.MSG_STATUS;
            msg.obj = STATE_IDLE;
            handler.sendMessage(msg);
        }
    }

    /**
     * Off the main thread this only logs a warning; the call still goes ahead.
     */
    private void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            Logger2.warn("Must Call in Main Thread!");
    }

    /**
     * 录音子线程，读取音频数据，编码为MP3后写入文件
     */
    private class RecordThread extends Thread {
        /**
         * Sized to bufferSize shorts, which is twice the byte minimum the recorder reported.
         */
        private short[] samples;

        @Override
        public void run() {
            FileOutputStream os = null;
            boolean encoderOpen = false;
            super.run();
            // Urgent-audio priority helps the thread keep pace with the recorder's buffer.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                // FileOutputStream creates or truncates the target, so each recording overwrites
                // the previous one at the same path.
                os = new FileOutputStream(new File(outputPath));

                // 第二个参数为声道数：单声道
                encoder.initWith(SAMPLE_RATE, 1, SAMPLE_RATE,
                        bitrate, quality);
                // The sample rate is also passed as the third argument, together with the bitrate
                // and quality stored by prepare. This flag tells the catch block whether
                // closeEncoder still has to be called.
                encoderOpen = true;
                audioRecord.startRecording();

                samples = new short[bufferSize];
                // Fixed 131072-byte output buffer; each encode or flush call returns how many of
                // its bytes to write.
                byte[] mp3Buf = new byte[131072];
                int len;
                while (isRecording) {
                    //pause the Thread
                    if (isPaused) {
                        Thread.sleep(0);
                    } else {
                        // len counts shorts read. A negative value is an error code that ends the
                        // loop with STATE_ERROR, while 0 just loops again.
                        len = audioRecord.read(samples, 0, samples.length);
                        if (len < 0) {
                            Message msg = new Message();
                            msg.what = RecordHandler.MSG_STATUS;
                            msg.obj = STATE_ERROR;
                            handler.sendMessage(msg);
                            break;
                        } else if (len > 0) {
                            sendSpectrum();
                            // For mono, the same array goes in as both channels.
                            int encodeLen = encoder.encodeBuffer(samples, samples, len, mp3Buf);
                            if (encodeLen < 0) {
                                Message msg = new Message();
                                msg.what = RecordHandler.MSG_STATUS;
                                msg.obj = STATE_ERROR;
                                handler.sendMessage(msg);
                                break;
                            } else if (encodeLen > 0) {
                                os.write(mp3Buf, 0, encodeLen);
                            }
                            continue;
                        }
                    }
                }
                // Runs on normal exit, including after a read or encode error. Setting audioRecord
                // to null means start does nothing until prepare is called again.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;

                // Flushing writes the frames the encoder still holds, so the end of the recording
                // is not lost.
                len = encoder.flushBuffer(mp3Buf);
                if (len < 0) {
                    Message msg = new Message();
                    msg.what = RecordHandler.MSG_STATUS;
                    msg.obj = STATE_ERROR;
                    handler.sendMessage(msg);
                } else if (len > 0) {
                    os.write(mp3Buf, 0, len);
                }
                encoder.closeEncoder();
                encoderOpen = false;

            } catch (Exception e) {
                // Any exception, including a failed file open or write, marks the recorder as
                // errored and releases whatever was acquired. The finally block closes the file on
                // every path.
                hasError = true;
                Message msg = new Message();
                msg.what = RecordHandler.MSG_STATUS;
                msg.obj = STATE_ERROR;
                handler.sendMessage(msg);
                e.printStackTrace();
                if (audioRecord != null) {
                    if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecord.stop();
                    }
                    audioRecord.release();
                    audioRecord = null;
                }
                if (encoderOpen) {
                    encoder.closeEncoder();
                }
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private void sendSpectrum() {
            frameCounter++;
            // With updateInterval 2 on a device with four or more cores, a spectrum is sent on
            // reads 2, 4, 6 and so on.
            if (frameCounter % updateInterval == 0) {
                // The bytes come out little-endian, two per sample. step spreads the 256 points
                // across them: for example, 4096 shorts give 8192 bytes and a step of 32.
                byte[] amplitude = toBytes(samples);
                // FFT_SIZE = 256
                int step = amplitude.length / FFT_SIZE;

                // real part
                Complex[] input = new Complex[FFT_SIZE];
                for (int i = 0, offset = 0; i < FFT_SIZE; i++, offset += step) {
                    // The low byte is taken unsigned and the high byte sign-extended, rebuilding
                    // the 16-bit value, which is then divided by 512. For example, bytes 0x10 and
                    // 0x02 give 528 / 512 = 1.03125.
                    double real = (double) ((amplitude[offset] & 0xff) | (amplitude[offset + 1] << 8)) / 512;
                    input[i] = new Complex(real, 0);
                }

                Complex[] result = FFT.transform(input);

                // Casting a double to byte truncates it to an int and keeps the low 8 bits, so
                // 300.7 becomes 44 and large magnitudes wrap around.
                byte[] spectrum = new byte[result.length * 2];

                // DC
                spectrum[0] = (byte) result[0].getReal();

                // Nyquist frequency
                spectrum[1] = (byte) result[result.length - 1].getReal();

                // After the two single values, bins 1 through n-2 are stored as real/imaginary
                // pairs starting at slot 2.
                for (int i = 1; i < result.length - 1; i++) {
                    spectrum[i * 2] = (byte) result[i].getReal();
                    spectrum[i * 2 + 1] = (byte) result[i].getImag();
                }

                Message msg = new Message();
                msg.what = RecordHandler.MSG_SPECTRUM;
                msg.obj = spectrum;
                handler.sendMessage(msg);
            }
        }

        /**
         * Little-endian split: -2 (0xFFFE) becomes the bytes 0xFE, 0xFF.
         */
        private byte[] toBytes(short[] shorts) {
            byte[] bytes = new byte[shorts.length * 2];
            for (int i = 0; i < shorts.length; i++) {
                bytes[i * 2] = (byte) (shorts[i] & 0x0FF);
                //>>>：无符号右移。0>>>2 = 0 4>>>2 = 1
                bytes[i * 2 + 1] = (byte) ((shorts[i] >>>8) & 0x0FF);
            }
            return bytes;
        }
    }

    /**
     * Runs on the looper captured in prepare and reads callback only at delivery. A callback set
     * after messages were sent still receives them, and while it is null they are dropped.
     */
    private class RecordHandler extends Handler {

        public static final int MSG_STATUS = 1;
        public static final int MSG_SPECTRUM = 2;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_STATUS:
                    if (callback != null) {
                        int status = (Integer) msg.obj;
                        callback.onStatus(status);
                    }
                    break;
                case MSG_SPECTRUM:
                    if (callback != null) {
                        byte[] spectrum = (byte[]) msg.obj;
                        callback.onSpectrum(spectrum);
                    }
                    break;
                default:
                    // Any other message code is only logged.
                    Logger2.logUnhandled(msg.what);
                    break;
            }
        }
    }

    /**
     * 根据处理器线程的数量获取更新频率
     */
    private void computeUpdateInterval() {
        //通俗点，就是检测当前手机CPU内核数
        int cpuCoreNum = Runtime.getRuntime().availableProcessors();
        // One core gives 4; two or three give 4 * 3 / 4 = 3; more give 2. Devices with more cores
        // therefore get spectra more often.
        if (cpuCoreNum <= 1) {
            updateInterval = FFT_SIZE / DEFAULT_FRAME_SIZE;
        } else if (cpuCoreNum <= 3) {
            updateInterval = (FFT_SIZE / DEFAULT_FRAME_SIZE) * 3 / 4;
        } else {
            updateInterval = (FFT_SIZE / DEFAULT_FRAME_SIZE) / 2;
        }
    }
}
