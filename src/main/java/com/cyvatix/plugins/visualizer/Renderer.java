package com.cyvatix.plugins.visualizer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws the visualizer background into a {@link BufferedImage} that
 * {@code VisualizationPlugin#renderFrame} hands back to QUP.
 *
 * <p><b>Design rule: the centre must stay readable.</b> All the "scene" energy
 * (bars, waveform) is kept toward the top/bottom bands and a dark shade
 * gradually buries whatever leaks toward the middle, so the lyrics stay
 * legible at every volume level.
 *
 * <p>Uses only plain Java2D ({@code Graphics2D}, {@code GradientPaint},
 * {@code RadialGradientPaint}).
 */
final class Renderer {

    private static final int BARS = 64;            // spectrum bars in total
    /**
     * Reused every frame; only a size change replaces it, and a size that is not positive returns
     * null.
     */
    private BufferedImage img;
    private int W = -1, H = -1;

    // Per-bar smoothed magnitude (0..1) and slow peak-hold caps.
    private final float[] bar = new float[BARS];
    private final float[] barPeak = new float[BARS];

    // Starfield (parallax speed = depth)
    private final float[] starX = new float[70], starY = new float[70], starZ = new float[70];
    private boolean starsInit = false;

    private float phase = 0f;   // ever-advancing time for the ambient waves

    /** Renders one frame; the returned image is reused across frames. */
    BufferedImage render(int w, int h, AudioAnalyzer a, Color accent, Color glow) {
        if (img == null || w != W || h != H) {
            // Checked only when the size changes, so a zero size never reaches new BufferedImage,
            // which would throw.
            if (w <= 0 || h <= 0) return null;
            img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            W = w; H = h; initStars();
        }
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Wave speed rises with loudness; the phase only grows, and float precision slowly drops
        // over very long runs.
        phase += 0.006f + a.level * 0.02f;

        // Drawn back to front; the centre shade has to stay last so it darkens every layer beneath
        // it.
        drawBackground(g, a, accent);
        drawStars(g, a, glow);
        drawSpectrumRim(g, a, accent, glow);
        drawWaveBase(g, a, glow);
        drawCentreShade(g);

        g.dispose();
        return img;
    }

    // ── layers ────────────────────────────────────────────────────────────

    /** Deep accent-tinted radial backdrop, breathing with the bass. */
    private void drawBackground(Graphics2D g, AudioAnalyzer a, Color accent) {
        int cx = W / 2, cy = H / 2;
        // Centre tint goes from 10% accent in silence to 32% at full bass.
        Color centre = mix(new Color(6, 8, 16), accent, 0.10f + 0.22f * a.bass);
        Color edge = new Color(3, 4, 9);
        RadialGradientPaint p = new RadialGradientPaint(new Point(cx, cy),
                Math.max(W, H) * 0.72f, new float[]{0f, 1f}, new Color[]{centre, edge});
        g.setPaint(p);
        g.fillRect(0, 0, W, H);
    }

    /** Slowly rising stars; louder highs make them brighter, louder music faster. */
    private void drawStars(Graphics2D g, AudioAnalyzer a, Color glow) {
        float th = a.treble;
        for (int i = 0; i < starX.length; i++) {
            starY[i] -= (0.10f + starZ[i] * 0.55f) * (0.5f + a.level);
            // A star that leaves the top comes back at the bottom at a new random x, so there are
            // always 70 stars on screen.
            if (starY[i] < 0) { starY[i] = H; starX[i] = (float) (Math.random() * W); }
            // Near stars (z up to 1) reach alpha 190 at full treble; faint ones at 4 or below are
            // skipped.
            int alpha = (int) (starZ[i] * (0.25f + 0.75f * th) * 190);
            if (alpha > 4) {
                g.setColor(new Color(glow.getRed(), glow.getGreen(), glow.getBlue(),
                        Math.min(alpha, 255)));
                float s = 1f + starZ[i] * 1.6f;
                g.fillOval((int) starX[i], (int) starY[i], (int) s, (int) s);
            }
        }
    }

    /**
     * Bars that grow <b>up from the bottom</b> (first half of the bars) and
     * <b>down from the top</b> (second half), each half running low to high
     * frequency from left to right and confined to its edge so it stays clear
     * of the vocals. Brighter at the outer tips, with falling peak-hold caps.
     */
    private void drawSpectrumRim(Graphics2D g, AudioAnalyzer a, Color accent, Color glow) {
        groupBars(a);
        // Each rim takes at most 30% of the height, so both rims stay clear of the 22%–78% band
        // that the centre shade covers.
        float band = H * 0.30f;                    // max height of each rim
        int half = BARS / 2;                       // 32 bars per rim
        // Slot width less a 1 px gap; on a frame narrower than 32 px it stays at 1 px and the bars
        // overlap.
        int bw = Math.max(1, W / half - 1);        // one bar per slot
        int rnd = Math.min(bw, 5);

        Color hi = mix(accent, glow, 0.65f);
        GradientPaint topPaint = new GradientPaint(0, 0,
                new Color(hi.getRed(), hi.getGreen(), hi.getBlue(), 235), 0, band,
                new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 25));
        GradientPaint botPaint = new GradientPaint(0, H,
                new Color(hi.getRed(), hi.getGreen(), hi.getBlue(), 235), 0, H - band,
                new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 25));

        for (int i = 0; i < BARS; i++) {
            float h = bar[i] * band;
            if (h < 0.8f) continue;
            boolean bottom = i < half;
            int s = bottom ? i : i - half;         // slot index within the rim
            // Each bar starts at its slot's left edge, so the last one ends inside the frame.
            int x = (int) ((float) s / half * W);
            g.setPaint(bottom ? botPaint : topPaint);
            // Drawn rnd px past the edge so that the rounded end falls off-screen and only the
            // inner tip is rounded.
            if (bottom) g.fillRoundRect(x, (int) (H - h), bw, (int) h + rnd, rnd, rnd);
            else g.fillRoundRect(x, -rnd, bw, (int) h + rnd, rnd, rnd);

            // falling peak-hold cap
            float ph = barPeak[i];
            // A cap shows only when it sits clearly above its bar, so it is not drawn on top of
            // the bar tip.
            if (ph > bar[i] + 0.04f) {
                int py = bottom ? (int) (H - ph * band) : (int) (ph * band);
                g.setColor(new Color(glow.getRed(), glow.getGreen(), glow.getBlue(),
                        (int) (90 + 110 * ph)));
                g.fillRect(x, py, bw, 2);
            }
        }
    }

    /** A soft, flowing ambient line near the bottom (the "wallpaper wave"). */
    private void drawWaveBase(Graphics2D g, AudioAnalyzer a, Color glow) {
        int yBase = (int) (H * 0.80f);
        float amp = H * 0.055f * (0.25f + a.mid);
        g.setStroke(new BasicStroke(1.4f));
        g.setColor(new Color(glow.getRed(), glow.getGreen(), glow.getBlue(),
                (int) (55 + 90 * a.mid)));
        int prevX = 0, prevY = yBase;
        for (int x = 0; x <= W; x += 3) {
            double ang = (double) x / W;
            float y = yBase + (float) (Math.sin(ang * 9 + phase * 3) * amp
                    + Math.sin(ang * 21 - phase * 5) * amp * 0.4);
            if (x > 0) g.drawLine(prevX, prevY, x, (int) y);
            prevX = x; prevY = (int) y;
        }
    }

    /**
     * A vertical darkening band over the middle of the screen so the lyrics
     * read against a calm backdrop regardless of how loud the music is.
     */
    private void drawCentreShade(Graphics2D g) {
        // Alpha climbs from 0 at 22% to 150 in the middle, then back to 0 at 78%; the two halves
        // meet at the midline.
        int top = (int) (H * 0.22f), bot = (int) (H * 0.78f);
        g.setPaint(new GradientPaint(0, top, new Color(0, 0, 0, 0),
                0, (top + bot) / 2f, new Color(0, 0, 0, 150)));
        g.fillRect(0, top, W, (bot - top) / 2);
        g.setPaint(new GradientPaint(0, (top + bot) / 2f, new Color(0, 0, 0, 150),
                0, bot, new Color(0, 0, 0, 0)));
        g.fillRect(0, (top + bot) / 2, W, (bot - top) / 2);
    }

    // ── helpers ───────────────────────────────────────────────────────────

    /**
     * Folds the raw FFT bins into {@link #BARS} power-law spaced bands with a
     * mild high-frequency lift and smooths them, plus lets the peak caps fall.
     */
    private void groupBars(AudioAnalyzer a) {
        for (int i = 0; i < BARS; i++) {
            // Exponent 2.1 gives low bars few bins each and high bars many; bar 0 spans bins 0..1
            // and bar 63 spans about 492..511.
            int b0 = (int) (Math.pow(i / (double) BARS, 2.1) * (AudioAnalyzer.BINS - 1));
            int b1 = (int) (Math.pow((i + 1) / (double) BARS, 2.1) * (AudioAnalyzer.BINS - 1));
            // Low bars can round to the same bin; this keeps at least one bin so the divide below
            // never hits zero.
            if (b1 <= b0) b1 = b0 + 1;
            float sum = 0;
            for (int b = b0; b < b1 && b < AudioAnalyzer.BINS; b++) sum += a.spectrum[b];
            // Lift rises linearly from 1× at bar 0 to about 2.6× at bar 63.
            float v = sum / (b1 - b0) * (1f + 1.6f * (i / (float) BARS));   // HF lift
            if (v > 1f) v = 1f;
            bar[i] = v > bar[i] ? v : bar[i] + (v - bar[i]) * 0.30f;
            // The cap holds the highest bar value, then falls 0.012 a frame, about 83 frames from
            // full to zero.
            barPeak[i] = bar[i] > barPeak[i] ? bar[i] : barPeak[i] - 0.012f;
            if (barPeak[i] < 0) barPeak[i] = 0;
        }
    }

    private void initStars() {
        for (int i = 0; i < starX.length; i++) {
            starX[i] = (float) (Math.random() * W);
            starY[i] = (float) (Math.random() * H);
            starZ[i] = (float) (0.2 + Math.random() * 0.8);
        }
        starsInit = true;
    }

    private static Color mix(Color a, Color b, float t) {
        // Clamp so channel values stay in 0..255, which the Color constructor requires.
        if (t < 0) t = 0; if (t > 1) t = 1;
        return new Color((int) (a.getRed() + (b.getRed() - a.getRed()) * t),
                (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * t),
                (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * t));
    }
}
