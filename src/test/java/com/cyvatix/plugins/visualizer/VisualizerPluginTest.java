package com.cyvatix.plugins.visualizer;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvatix.plugin.VisualizationPlugin;
import host.KaraokeHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import javax.sound.sampled.AudioFormat;
import javax.swing.JCheckBox;
import javax.swing.JSlider;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VisualizerPluginTest {

    /**
     * 44.1 kHz, 16-bit, two channels, signed, with false meaning little-endian, which matches the
     * byte order that sine writes.
     */
    static final AudioFormat STEREO_16 = new AudioFormat(44100, 16, 2, true, false);

    /**
     * JUnit gives each test its own empty directory, so a settings file written by one test never
     * reaches another.
     */
    @TempDir Path dir;
    KaraokeHost.Context ctx;
    VisualizationPlugin plugin;

    @BeforeEach
    void setUp() {
        ctx = new KaraokeHost.Context(dir.toFile());
        plugin = new VisualizerPlugin();
    }

    /** 2048 frames of 16-bit stereo little-endian PCM of a sine, amp of full scale. */
    static byte[] sine(double hz, double amp) {
        int frames = 2048;
        // Each frame takes 4 bytes (2 channels × 2 bytes), so 2048 frames make 8192 bytes.
        byte[] b = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            // Scaling by 32767 makes amp 1.0 span the full 16-bit range; amp 0.8 peaks near 26213,
            // and the cast truncates toward zero.
            short s = (short) (Math.sin(2 * Math.PI * hz * i / 44100) * amp * 32767);
            // The low byte goes first for little-endian order, and the same sample is written to
            // both the left and right channel.
            b[4 * i] = b[4 * i + 2] = (byte) s;
            b[4 * i + 1] = b[4 * i + 3] = (byte) (s >> 8);
        }
        return b;
    }

    AudioAnalyzer play(double hz, double amp) {
        return feed(sine(hz, amp), STEREO_16);
    }

    /** Hands the PCM to the tap that init() registered, then runs one analysis. */
    AudioAnalyzer feed(byte[] pcm, AudioFormat fmt) {
        // ctx.tap is null until init registers it, so every caller must run plugin.init first.
        ctx.tap.onAudio(pcm, 0, pcm.length, fmt);
        AudioAnalyzer a = (AudioAnalyzer) ctx.tap;
        a.analyze(0.3f);
        return a;
    }

    /**
     * A depth-first search that returns the first component of the type in child order, or null. A
     * slider or checkbox placed earlier in the panel would be picked instead of the one the tests
     * mean.
     */
    static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    void initLoadsSettingsAndHooksTheTapUntilShutdown() throws Exception {
        // The settings file is written before init so that init finds it in the data directory.
        Files.writeString(dir.resolve("visualizer.properties"), "intensity=40\nskin.colors=false\n");
        plugin.init(ctx);
        Container panel = plugin.getConfigPanel();
        assertEquals(40, find(panel, JSlider.class).getValue());
        assertFalse(find(panel, JCheckBox.class).isSelected());
        assertInstanceOf(AudioAnalyzer.class, ctx.tap);
        plugin.shutdown();
        // shutdown must unhook the tap, leaving the context's field null.
        assertNull(ctx.tap);

        // A stored intensity outside the slider's 20-100 still gives a panel.
        Files.writeString(dir.resolve("visualizer.properties"), "intensity=500\n");
        VisualizationPlugin next = new VisualizerPlugin();
        next.init(ctx);
        // The stored 500 is expected to come back clamped to the slider's top value.
        assertEquals(100, find(next.getConfigPanel(), JSlider.class).getValue());
    }

    @Test
    void tapHearsLowAndHighTones() {
        plugin.init(ctx);
        AudioAnalyzer low = play(80, 0.8);
        assertTrue(low.hasAudio());
        // An 80 Hz tone must weigh more in bass and an 8000 Hz tone more in treble; each failure
        // message prints both values.
        assertTrue(low.bass > low.treble, "low tone: bass " + low.bass + " treble " + low.treble);
        AudioAnalyzer high = play(8000, 0.8);
        assertTrue(high.treble > high.bass, "high tone: bass " + high.bass + " treble " + high.treble);
    }

    /**
     * Mean of R+G+B across row y, from 0 to 765.
     */
    static double brightness(BufferedImage img, int y) {
        long sum = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            int rgb = img.getRGB(x, y);
            // Bits 16-23 hold red, 8-15 green and 0-7 blue in the ARGB int.
            sum += ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff);
        }
        return sum / (double) img.getWidth();
    }

    /** Red minus blue over the middle, where the backdrop shows the accent tint. */
    static long redOverBlue(BufferedImage img) {
        long d = 0;
        for (int y = img.getHeight() / 2 - 4; y < img.getHeight() / 2 + 4; y++)
            for (int x = img.getWidth() / 2 - 4; x < img.getWidth() / 2 + 4; x++) {
                int rgb = img.getRGB(x, y);
                // A positive total means red outweighs blue over the 8×8 block at the image
                // centre.
                d += ((rgb >> 16) & 0xff) - (rgb & 0xff);
            }
        return d;
    }

    @Test
    void framesKeepTheMiddleDarkAndFollowTheSkinSetting() {
        plugin.init(ctx);
        play(80, 0.8);
        BufferedImage img = plugin.renderFrame(320, 180, 0);
        assertEquals(320, img.getWidth());
        assertEquals(180, img.getHeight());
        // Row 90 is the middle of 180, row 178 sits at the bottom rim and row 30 near the top.
        assertTrue(brightness(img, 90) < brightness(img, 178), "middle band must be darker than the bottom rim");
        assertTrue(brightness(img, 90) < brightness(img, 30) / 2, "centre shade must darken the middle band");
        // The skin's accent is pink (red over blue), the plug-in's own is blue.
        assertTrue(redOverBlue(img) > 0);
        // Turning the checkbox off takes effect on the next frame without closing the panel,
        // switching the tint to the plug-in's own blue accent.
        find(plugin.getConfigPanel(), JCheckBox.class).doClick();
        assertTrue(redOverBlue(plugin.renderFrame(320, 180, 0.04)) < 0);
    }

    @Test
    void closedPanelSavesSettingsThatTheNextInitRestores() throws Exception {
        plugin.init(ctx);
        Container panel = plugin.getConfigPanel();
        find(panel, JSlider.class).setValue(55);
        find(panel, JCheckBox.class).doClick();
        // The file is read only after this call, so the test expects settings to be written on
        // close.
        plugin.onConfigPanelClosed();
        Properties p = new Properties();
        try (var in = Files.newInputStream(dir.resolve("visualizer.properties"))) { p.load(in); }
        assertEquals("55", p.getProperty("intensity"));
        assertEquals("false", p.getProperty("skin.colors"));

        VisualizationPlugin next = new VisualizerPlugin();
        // A new Context on the same directory means only the saved file can carry the settings
        // over.
        next.init(new KaraokeHost.Context(dir.toFile()));
        Container restored = next.getConfigPanel();
        assertEquals(55, find(restored, JSlider.class).getValue());
        assertFalse(find(restored, JCheckBox.class).isSelected());
    }

    @Test
    void pureTonePeaksInItsFftBin() {
        plugin.init(ctx);
        // Quiet enough that the log scale does not clip the neighbouring bins to 1 as well.
        int bin = 40;
        // The tone sits exactly at bin 40's centre frequency, bin × 44100 / FFT_SIZE. Amp 0.004
        // peaks at about 131 of 32767.
        AudioAnalyzer a = play(bin * 44100.0 / AudioAnalyzer.FFT_SIZE, 0.004);
        int peak = 0;
        // peak starts at 0, so bin 0 takes part in the comparison, and the strict > keeps the
        // earliest bin on ties.
        for (int i = 1; i < AudioAnalyzer.BINS; i++) if (a.spectrum[i] > a.spectrum[peak]) peak = i;
        assertEquals(bin, peak);
    }

    @Test
    void otherSampleSizesAreSkipped() {
        plugin.init(ctx);
        byte[] pcm8 = new byte[4096];
        // This is a loud 8-bit mono signal swinging between +100 and −100; the analyzer is
        // expected to ignore it completely, leaving hasAudio false and every bin at 0.
        for (int i = 0; i < pcm8.length; i++) pcm8[i] = (byte) (i % 2 == 0 ? 100 : -100);
        AudioAnalyzer a = feed(pcm8, new AudioFormat(44100, 8, 1, true, false));
        assertFalse(a.hasAudio());
        for (float v : a.spectrum) assertEquals(0f, v);
    }

    @Test
    void beatFlashFiresOnABassJumpAndFades() {
        plugin.init(ctx);
        AudioAnalyzer a = (AudioAnalyzer) ctx.tap;
        // Analysing with no audio fed must leave beat at 0.
        a.analyze(0.3f);
        assertEquals(0f, a.beat);
        play(80, 0.8);
        // play feeds the tone and analyses once, and this jump from silence must set beat to
        // exactly 1.
        assertEquals(1f, a.beat);
        a.analyze(0.3f);
        // Analysing again without new audio must shrink beat but keep it above 0.
        assertTrue(a.beat < 1f && a.beat > 0f);
        // After 13 more empty analyses (14 since the hit) beat must have decayed to exactly 0.
        for (int i = 0; i < 13; i++) a.analyze(0.3f);
        assertEquals(0f, a.beat);
    }

    @Test
    void emptyFrameSizeGivesNoImage() {
        plugin.init(ctx);
        // The times 0, 0.04 and 0.08 step by 1/25 s.
        assertNotNull(plugin.renderFrame(64, 36, 0));
        // A zero or negative width or height must return null rather than throw.
        assertNull(plugin.renderFrame(0, 36, 0.04));
        assertNull(plugin.renderFrame(64, -1, 0.08));
    }

    @Test
    void nonNumericIntensityKeepsTheDefaultAndWarns() throws Exception {
        Files.writeString(dir.resolve("visualizer.properties"), "intensity=loud\n");
        List<LogRecord> warnings = new ArrayList<>();
        Handler h = new Handler() {
            // Only WARNING records are collected.
            @Override public void publish(LogRecord r) { if (r.getLevel() == Level.WARNING) warnings.add(r); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        ctx.getLogger().addHandler(h);
        // Logger.getLogger returns one shared logger per name, so the finally block removes the
        // handler; otherwise it would keep collecting in later tests.
        try {
            plugin.init(ctx);
        } finally {
            ctx.getLogger().removeHandler(h);
        }
        // The value "loud" must produce exactly one warning and leave the slider at its default of
        // 100.
        assertEquals(1, warnings.size());
        assertEquals(100, find(plugin.getConfigPanel(), JSlider.class).getValue());
    }
}
