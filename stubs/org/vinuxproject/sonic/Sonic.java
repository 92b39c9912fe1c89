// Stand-in for org.vinuxproject.sonic.Sonic (speed and pitch change of 16-bit PCM), own code,
// under the Sonic API's member names: setSpeed, setPitch, setRate; writeShortToStream(samples,
// count) writes count shorts (interleaved channels); flushStream() flushes the end of the stream;
// availableBytes() is the number of output bytes ready; readBytesFromStream(bytes, max) reads them
// (16-bit little-endian); clear() drops all.
// Speed is changed by WSOLA time stretching (Hann-windowed frames laid at half-frame steps, each
// shifted to where it best continues the last one), pitch and rate by resampling.
package org.vinuxproject.sonic;

/**
 * Only speed, pitch and rate can be set; Sonic itself also has setVolume and setQuality, which
 * this stub lacks.
 */
public class Sonic {
    private final int channels;
    private final int frame;
    private final int hop;
    private final int search;
    private final float[] window;

    private float speed = 1f;
    private float pitch = 1f;
    private float rate = 1f;

    // stretch stage input (interleaved), absolute index of its first frame
    private float[] in = new float[0];
    private int inFrames;
    private long inBase;
    private double anaPos;
    private long prevPos = -1;
    private float[] ola;

    // resample stage input
    private float[] rs = new float[0];
    private int rsFrames;
    private double rsPos;

    // output
    private short[] out = new short[0];
    private int outCount;

    public Sonic(int sampleRate, int numChannels) {
        channels = Math.max(1, numChannels);
        // The frame is a fixed 30 ms of samples, at least 64 and made even: 44100 Hz gives 1323,
        // then 1322, with hop 661 and search 330. Sonic itself works from the input's detected
        // pitch period instead.
        frame = Math.max(64, sampleRate * 30 / 1000) & ~1;
        hop = frame / 2;
        search = frame / 4;
        window = new float[frame];
        for (int i = 0; i < frame; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / frame));
        }
        ola = new float[frame * channels];
    }

    public void setSpeed(float newSpeed) {
        speed = newSpeed;
    }

    public void setPitch(float newPitch) {
        pitch = newPitch;
    }

    public void setRate(float newRate) {
        rate = newRate;
    }

    /** Writes count shorts (frames x channels) of input. */
    public void writeShortToStream(short[] samples, int count) {
        // count is read as a number of shorts across all channels, then divided by channels, so
        // any partial frame is dropped; Sonic's own writeShortToStream counts samples per channel,
        // so its count is a number of frames.
        int frames = Math.min(count, samples.length) / channels;
        if (frames <= 0) {
            return;
        }
        in = ensure(in, (inFrames + frames) * channels);
        for (int i = 0; i < frames * channels; i++) {
            in[inFrames * channels + i] = samples[i];
        }
        inFrames += frames;
        process(false);
    }

    /** Flushes the input still held, so all of it reaches the output. */
    public void flushStream() {
        process(true);
    }

    /** Output bytes ready to read. */
    public int availableBytes() {
        return outCount * 2;
    }

    /** Reads up to maxBytes of output into bytes; returns the number of bytes read. */
    public int readBytesFromStream(byte[] bytes, int maxBytes) {
        int shorts = Math.min(outCount, Math.min(maxBytes, bytes.length) / 2);
        for (int i = 0; i < shorts; i++) {
            bytes[2 * i] = (byte) (out[i] & 0xff);
            bytes[2 * i + 1] = (byte) ((out[i] >> 8) & 0xff);
        }
        System.arraycopy(out, shorts, out, 0, outCount - shorts);
        outCount -= shorts;
        return shorts * 2;
    }

    /** Drops everything held. */
    public void clear() {
        inFrames = 0;
        inBase = 0;
        anaPos = 0;
        prevPos = -1;
        java.util.Arrays.fill(ola, 0f);
        rsFrames = 0;
        rsPos = 0;
        outCount = 0;
    }

    private void process(boolean flush) {
        float stretch = speed / pitch;
        if (Math.abs(stretch - 1f) < 1e-4f && prevPos < 0) {
            toResampler(in, 0, inFrames);
            inBase += inFrames;
            anaPos = inBase;
            inFrames = 0;
        } else {
            if (flush) {
                int pad = frame + search + hop;
                in = ensure(in, (inFrames + pad) * channels);
                java.util.Arrays.fill(in, inFrames * channels, (inFrames + pad) * channels, 0f);
                inFrames += pad;
            }
            stretch(stretch);
            if (flush) {
                toResampler(ola, 0, hop);
                java.util.Arrays.fill(ola, 0f);
                inFrames = 0;
                inBase = 0;
                anaPos = 0;
                prevPos = -1;
            }
        }
        resample(pitch * rate);
    }

    private void stretch(float s) {
        while (true) {
            long target = (long) anaPos;
            long natural = prevPos < 0 ? target : prevPos + hop;
            long need = Math.max(target + search, natural) + frame;
            if (need > inBase + inFrames) {
                break;
            }
            long best = target;
            if (prevPos >= 0) {
                double bestScore = -Double.MAX_VALUE;
                for (long c = Math.max(inBase, target - search); c <= target + search; c += 2) {
                    double score = 0;
                    for (int k = 0; k < frame; k += 4) {
                        score += in[(int) (c - inBase + k) * channels] * in[(int) (natural - inBase + k) * channels];
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        best = c;
                    }
                }
            }
            int base = (int) (best - inBase);
            for (int k = 0; k < frame; k++) {
                for (int ch = 0; ch < channels; ch++) {
                    ola[k * channels + ch] += window[k] * in[(base + k) * channels + ch];
                }
            }
            toResampler(ola, 0, hop);
            System.arraycopy(ola, hop * channels, ola, 0, (frame - hop) * channels);
            java.util.Arrays.fill(ola, (frame - hop) * channels, frame * channels, 0f);
            prevPos = best;
            anaPos += hop * s;
            long keep = Math.min((long) anaPos - search, prevPos + hop);
            int drop = (int) Math.max(0, Math.min(inFrames, keep - inBase));
            if (drop > 0) {
                System.arraycopy(in, drop * channels, in, 0, (inFrames - drop) * channels);
                inFrames -= drop;
                inBase += drop;
            }
        }
    }

    private void toResampler(float[] src, int from, int frames) {
        rs = ensure(rs, (rsFrames + frames) * channels);
        System.arraycopy(src, from * channels, rs, rsFrames * channels, frames * channels);
        rsFrames += frames;
    }

    private void resample(float factor) {
        if (Math.abs(factor - 1f) < 1e-4f && rsPos == 0) {
            emit(rs, 0, rsFrames);
            rsFrames = 0;
            return;
        }
        int produced = 0;
        float[] buf = new float[(int) (rsFrames / factor + 2) * channels];
        while (rsPos + 1 < rsFrames) {
            int i0 = (int) rsPos;
            float f = (float) (rsPos - i0);
            for (int ch = 0; ch < channels; ch++) {
                buf[produced * channels + ch] = rs[i0 * channels + ch] * (1 - f) + rs[(i0 + 1) * channels + ch] * f;
            }
            produced++;
            rsPos += factor;
        }
        emit(buf, 0, produced);
        int drop = Math.min(rsFrames, (int) rsPos);
        System.arraycopy(rs, drop * channels, rs, 0, (rsFrames - drop) * channels);
        rsFrames -= drop;
        rsPos -= drop;
    }

    private void emit(float[] src, int from, int frames) {
        int n = frames * channels;
        if (out.length < outCount + n) {
            short[] bigger = new short[Math.max(out.length * 2, outCount + n)];
            System.arraycopy(out, 0, bigger, 0, outCount);
            out = bigger;
        }
        for (int i = 0; i < n; i++) {
            float v = src[from * channels + i];
            out[outCount++] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
        }
    }

    private static float[] ensure(float[] a, int size) {
        if (a.length >= size) {
            return a;
        }
        float[] bigger = new float[Math.max(size, a.length * 2)];
        System.arraycopy(a, 0, bigger, 0, a.length);
        return bigger;
    }
}
