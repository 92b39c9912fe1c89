// Stand-in for com.conowen.libmad.NativeMP3Decoder (an MP3 decoder over native libmad): hands the
// decoding to the Java MP3 decoder JLayer (javazoom:jlayer). It gives 16-bit PCM, mono (the
// channels of a stereo file are averaged, as the player opens a mono track); getChannels tells
// the file's mode (0 mono, 2 stereo); getTime is the play time decoded so far, in ms.
package com.conowen.libmad;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class NativeMP3Decoder {
    private InputStream input;
    private Bitstream bitstream;
    private Decoder decoder;
    private Header pending;
    private short[] samples = new short[0];
    private int samplesPos;
    private int sampleRate;
    private int channels;
    private int bitrate;
    private float timeMs;

    /** Checks that the decoder can run; the Java decoder needs no native library. */
    public static void a() {
        new Decoder();
    }

    /** Opens path and starts decoding offsetBytes into the file. */
    public int init(String path, long offsetBytes) throws IOException {
        closeAduioFile();
        input = new BufferedInputStream(new FileInputStream(path));
        long skipped = 0;
        while (skipped < offsetBytes) {
            long n = input.skip(offsetBytes - skipped);
            if (n <= 0) {
                break;
            }
            skipped += n;
        }
        bitstream = new Bitstream(input);
        decoder = new Decoder();
        timeMs = 0;
        try {
            pending = bitstream.readFrame();
        } catch (BitstreamException e) {
            throw new IOException(e);
        }
        if (pending == null) {
            throw new IOException("no MP3 frame in " + path);
        }
        sampleRate = pending.frequency();
        channels = pending.mode() == Header.SINGLE_CHANNEL ? 0 : 2;
        bitrate = pending.bitrate();
        return 0;
    }

    /** Fills buf with up to len samples; returns how many, 0 at the end of the file. */
    public int getAudioBuf(short[] buf, int len) {
        int count = 0;
        len = Math.min(len, buf.length);
        while (count < len) {
            if (samplesPos >= samples.length && !decodeFrame()) {
                break;
            }
            int n = Math.min(len - count, samples.length - samplesPos);
            System.arraycopy(samples, samplesPos, buf, count, n);
            samplesPos += n;
            count += n;
        }
        return count;
    }

    private boolean decodeFrame() {
        if (bitstream == null) {
            return false;
        }
        try {
            Header header = pending != null ? pending : bitstream.readFrame();
            pending = null;
            if (header == null) {
                return false;
            }
            SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            bitstream.closeFrame();
            timeMs += header.ms_per_frame();
            int frameChannels = out.getChannelCount();
            short[] data = out.getBuffer();
            int length = out.getBufferLength();
            if (frameChannels == 1) {
                samples = new short[length];
                System.arraycopy(data, 0, samples, 0, length);
            } else {
                samples = new short[length / frameChannels];
                for (int i = 0; i < samples.length; i++) {
                    int sum = 0;
                    for (int c = 0; c < frameChannels; c++) {
                        sum += data[i * frameChannels + c];
                    }
                    samples[i] = (short) (sum / frameChannels);
                }
            }
            samplesPos = 0;
            return true;
        } catch (BitstreamException e) {
            return false;
        } catch (DecoderException e) {
            return false;
        }
    }

    public int getTime() {
        return (int) timeMs;
    }

    public int getAudioSamplerate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getAduioBitrate() {
        return bitrate;
    }

    public void closeAduioFile() {
        try {
            if (bitstream != null) {
                bitstream.close();
            } else if (input != null) {
                input.close();
            }
        } catch (Exception e) {
            // already closed
        }
        bitstream = null;
        input = null;
        decoder = null;
        pending = null;
        samples = new short[0];
        samplesPos = 0;
    }
}
