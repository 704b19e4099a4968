package com.cyvatix.plugins.visualizer;

import com.cyvatix.plugin.AudioTap;

import javax.sound.sampled.AudioFormat;

/**
 * Audio analysis for the visualizer. Implements {@link AudioTap} so it hears
 * the <em>karaoke track</em> that is being played.
 *
 * <p>{@link #onAudio} only converts samples into a fixed power-of-two ring;
 * {@link #analyze} runs the FFT and derives the band energies.
 *
 * <p>Only 16-bit PCM is handled. Any other sample size is skipped, so the
 * visual then idles but nothing breaks. {@link #hasAudio()} reports whether
 * real audio was ever fed.
 */
final class AudioAnalyzer implements AudioTap {

    /**
     * Must stay a power of two: fft() halves its length down to 2, and BINS is only the
     * non-mirrored half of the spectrum.
     */
    static final int FFT_SIZE = 1024;
    static final int BINS = FFT_SIZE / 2;

    // Mono/16-bit ring; only the first channel of each frame is stored.
    private final float[] ring = new float[FFT_SIZE * 4];
    /**
     * Grows without wrapping back; readers mask it with ring.length - 1, which works only because
     * the ring is a power of two (4096 here).
     */
    private volatile int writePos = 0;

    // FFT scratch + window (touched only by the render thread)
    private final float[] re = new float[FFT_SIZE];
    private final float[] im = new float[FFT_SIZE];
    private final float[] window = new float[FFT_SIZE];

    /** Smoothed magnitude spectrum, 0..1, index 0 = bass. Read by the Renderer. */
    final float[] spectrum = new float[BINS];

    // Band energies 0..1 + a beat flash, updated each analyze() call.
    volatile float bass, mid, treble, level, beat;

    private float bassPrev = 0f;
    private volatile boolean everFed = false;

    /**
     * Hann taper pulls both ends of each block to zero, so the hard cut at the block edges does
     * not smear energy across every bin.
     */
    AudioAnalyzer() {
        // Hann window
        for (int i = 0; i < FFT_SIZE; i++)
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1)));
    }

    /** True once genuine program audio has been fed at least once. */
    boolean hasAudio() { return everFed; }

    // ── AudioTap ───────────────────────────────────────────────────────────

    @Override
    public void onAudio(byte[] data, int offset, int length, AudioFormat fmt) {
        // A null format is taken as stereo 16-bit, so a frame is 4 bytes and only its first 2 are
        // read.
        int channels = fmt != null ? fmt.getChannels() : 2;
        int bps = fmt != null ? Math.max(1, fmt.getSampleSizeInBits() / 8) : 2;
        // Only handle 16-bit PCM; for anything else, skip (keeps the ring clean).
        if (bps != 2) return;
        // Frame stride in bytes for 16-bit samples; every channel after the first is stepped over.
        int frame = channels * bps;
        if (frame <= 0) return;
        int w = writePos;
        int mask = ring.length - 1;
        // Little-endian signed 16-bit sample from the first channel of each frame.
        int i = offset;
        // Only whole frames are read; trailing bytes that do not fill a frame are dropped, so
        // data[i + 1] stays inside the given range.
        while (i + frame - 1 < offset + length) {
            // Low byte is masked to stay unsigned, while the high byte keeps its sign; 0x00 0x80
            // gives -32768, so -1.0 after scaling.
            short s = (short) ((data[i + 1] << 8) | (data[i] & 0xff));
            ring[w & mask] = s / 32768f;
            w++;
            i += frame;
        }
        // Published once after the loop, so the render thread sees a whole batch at a time, never
        // half of one.
        writePos = w;
        everFed = true;
    }

    // ── Analysis (render thread) ───────────────────────────────────────────

    void analyze(float smoothing) {
        int mask = ring.length - 1;
        // Reads the newest FFT_SIZE samples. Before 1024 have arrived, start is negative and the
        // mask wraps it into ring slots that are still zero.
        int start = writePos - FFT_SIZE;
        for (int i = 0; i < FFT_SIZE; i++) {
            re[i] = ring[(start + i) & mask] * window[i];
            im[i] = 0f;
        }
        fft(re, im);

        float bSum = 0, mSum = 0, tSum = 0, peak = 0;
        // Bin edges in FFT bins; Hz per bin is sample rate / 1024, which is about 43 Hz at 44.1
        // kHz, so bass is roughly under 260 Hz.
        int bassEnd = 6, midEnd = 60;
        for (int i = 0; i < BINS; i++) {
            float mag = (float) Math.sqrt(re[i] * re[i] + im[i] * im[i]);
            // log-compress (like a real spectrum analyser) so quiet detail
            // still shows and loud transients don't just clip to full height.
            float v = (float) (Math.log10(1f + mag * 40f) * 0.55);
            if (v > 1f) v = 1f;
            // Rises at once and falls by a fraction of the gap; with smoothing 0.3, 1.0 falls to
            // 0.3 in about three frames.
            spectrum[i] = v > spectrum[i] ? v : spectrum[i] + (v - spectrum[i]) * smoothing;
            if (i < bassEnd) bSum += v;
            else if (i < midEnd) mSum += v;
            else tSum += v;
            if (v > peak) peak = v;
        }
        bass   = clamp01(bSum / bassEnd);
        mid    = clamp01(mSum / (midEnd - bassEnd));
        // Treble covers 452 bins and is mostly quiet, so the 2.2 gain lifts it into a range
        // comparable to bass and mid.
        treble = clamp01(tSum / (BINS - midEnd) * 2.2f);
        level  = peak;

        // Beat: bass jumps well above its previous value → flash, then decay.
        float flux = bass - bassPrev;
        bassPrev = bass;
        float nb = beat - 0.08f;
        // A bass rise of more than 0.045 in one frame fires a full flash; otherwise beat fades by
        // 0.08 a frame, from 1 to 0 in 13 frames.
        if (flux > 0.045f) nb = 1f;
        beat = nb < 0 ? 0 : nb;
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** In-place iterative radix-2 Cooley–Tukey FFT. */
    private static void fft(float[] re, float[] im) {
        int n = re.length;
        // Bit-reversal reorder: j is i with its log2(n) bits reversed, and swapping each pair only
        // once keeps the order correct.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            float stepRe = (float) Math.cos(ang), stepIm = (float) Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                float cRe = 1f, cIm = 0f;
                for (int j = 0; j < len / 2; j++) {
                    float uRe = re[i + j], uIm = im[i + j];
                    float vRe = re[i + j + len / 2] * cRe - im[i + j + len / 2] * cIm;
                    float vIm = re[i + j + len / 2] * cIm + im[i + j + len / 2] * cRe;
                    re[i + j + len / 2] = uRe - vRe; im[i + j + len / 2] = uIm - vIm;
                    re[i + j] = uRe + vRe;           im[i + j] = uIm + vIm;
                    // Moves the twiddle one step by complex multiply rather than a trig call;
                    // float drift over at most 512 steps is small.
                    float nRe = cRe * stepRe - cIm * stepIm;
                    cIm = cRe * stepIm + cIm * stepRe; cRe = nRe;
                }
            }
        }
    }
}
