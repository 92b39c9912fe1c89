package com.kk.union.media;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * MP3 encoding of the recorder's 16-bit PCM, by LAME (the jump3r port): initWith, then
 * encodeBuffer for each block of samples, flushBuffer for the last frames, closeEncoder.
 */
public class MP3Encoder {

    private LameEncoder lame;
    private int channels;

    public void initWith(int inSampleRate, int channels, int outSampleRate, int bitrate, int quality) {
        this.channels = channels;
        javax.sound.sampled.AudioFormat source = new javax.sound.sampled.AudioFormat(
                inSampleRate, 16, channels, true, false);
        lame = new LameEncoder(source, bitrate,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                quality, false);
    }

    /**
     * Encodes the first samples of left (and right, for two channels) into mp3Buf; returns the
     * number of MP3 bytes written.
     */
    public int encodeBuffer(short[] left, short[] right, int samples, byte[] mp3Buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            pcm[p++] = (byte) left[i];
            pcm[p++] = (byte) (left[i] >> 8);
            if (channels == 2) {
                pcm[p++] = (byte) right[i];
                pcm[p++] = (byte) (right[i] >> 8);
            }
        }
        int written = 0;
        int chunk = lame.getPCMBufferSize();
        byte[] out = new byte[lame.getMP3BufferSize()];
        for (int offset = 0; offset < pcm.length; offset += chunk) {
            int len = lame.encodeBuffer(pcm, offset, Math.min(chunk, pcm.length - offset), out);
            System.arraycopy(out, 0, mp3Buf, written, len);
            written += len;
        }
        return written;
    }

    public int flushBuffer(byte[] mp3Buf) {
        return lame.encodeFinish(mp3Buf);
    }

    public void closeEncoder() {
        lame.close();
    }
}
