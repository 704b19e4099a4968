package com.cyvatix.plugins.visualizer;

import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.VisualizationPlugin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * QUP Audio Visualizer — a VISUALIZATION plugin.
 *
 * <p>It paints a lively audio-reactive background, but the whole point of the
 * design is that the <b>middle of the screen stays readable</b> for a karaoke
 * card. The visualizer <em>hears the karaoke track itself</em>: its analyzer
 * is registered as the karaoke audio tap, so it responds to the music that is
 * actually playing.
 *
 * <p>Lifecycle is tiny: {@link #init} hooks the tap, {@link #renderFrame}
 * hands QUP a frame, {@link #shutdown} unhooks.
 */
public class VisualizerPlugin implements VisualizationPlugin {

    /**
     * Resolved against the plugin data dir both when loading and when saving.
     */
    private static final String CONFIG_FILE = "visualizer.properties";

    private PluginContext ctx;
    private Logger log;

    private final AudioAnalyzer analyzer = new AudioAnalyzer();
    private final Renderer renderer = new Renderer();

    // Config: intensity 20-100, whether to take skin colours.
    private volatile int intensityPct = 100;
    private volatile boolean useSkinColors = true;
    private volatile Color customAccent = new Color(0x18, 0x6A, 0xD8);

    // Live controls, kept as fields so onConfigPanelClosed() can read them.
    private javax.swing.JSlider slIntensity;
    private javax.swing.JCheckBox cbSkinColors;

    @Override public String getId()          { return "com.cyvatix.visualizer"; }
    @Override public String getName()        { return "Audio Visualizer"; }
    @Override public String getVersion()     { return "1.0.0"; }
    @Override public String getAuthor()      { return "QUP Karaoke"; }
    @Override public String getDescription() {
        return "Audio-reactive background that reacts to the karaoke track, shaped to keep lyrics readable.";
    }

    @Override
    public void init(PluginContext ctx) {
        this.ctx = ctx;
        this.log = ctx.getLogger();
        loadConfig();
        // Listen to the karaoke backend's program audio so the visual reacts
        // to what is playing. A failure is only logged.
        try {
            // Hooks the analyzer; if this fails, the plugin still runs and the visual idles on a
            // ring full of zeros.
            ctx.setKaraokeAudioTap(analyzer);
            log.info("[Visualizer] karaoke audio tap registered");
        } catch (Throwable t) {
            log.warning("[Visualizer] could not register karaoke tap: " + t);
        }
    }

    @Override
    public void onVisualizationStart(int frameWidth, int frameHeight) {
        log.info("[Visualizer] start " + frameWidth + "x" + frameHeight);
    }

    @Override
    public BufferedImage renderFrame(int width, int height, double timeSeconds) {
        // The slider and loadConfig keep this at 20–100.
        float k = intensityPct / 100f;
        // Snappier at full intensity (low smoothing), calmer when dialled down.
        analyzer.analyze(0.22f + 0.12f * (1f - k));

        java.awt.Color accent = customAccent;
        // Used as the fallback glow when skin colours are off or the skin gives no value for this
        // key.
        java.awt.Color glow = customAccent.brighter();
        if (useSkinColors && ctx != null) {
            try {
                // Any failure while reading the skin, such as a value that is not a Color, is
                // ignored and the custom colours stay.
                java.util.Map<?, ?> sc = ctx.getSkinColors();
                java.awt.Color a = (java.awt.Color) sc.get("accent");
                java.awt.Color g = (java.awt.Color) sc.get("vfdKaraokeOn");
                if (a != null) accent = a;
                if (g != null) glow = g;
            } catch (Throwable ignored) {}
        }
        // May return null for a zero or negative size.
        return renderer.render(width, height, analyzer, accent, glow);
    }

    @Override
    public void onVisualizationStop() {
        log.info("[Visualizer] stop");
    }

    @Override
    public boolean hasContentFor(String filePath) { return true; }

    // ── Config panel ──────────────────────────────────────────────────────

    @Override
    public javax.swing.JPanel getConfigPanel() {
        javax.swing.JPanel panel = new javax.swing.JPanel();
        panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));
        panel.setBackground(java.awt.Color.WHITE);
        panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 16, 12, 16));

        javax.swing.JLabel title = new javax.swing.JLabel("Audio Visualizer");
        title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD, 14f));
        title.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        panel.add(title);

        javax.swing.JLabel desc = new javax.swing.JLabel(
            "<html><body style='width:420px'>An audio-reactive background drawn behind the lyrics. "
            + "Select it under <b>Background Visualization</b> in Manage Plugins to switch it on.<br><br>"
            + "The middle of the screen is deliberately kept dark so the words stay readable &mdash; "
            + "the spectrum sits along the top and bottom edges.</body></html>");
        desc.setForeground(java.awt.Color.GRAY);
        desc.setFont(desc.getFont().deriveFont(11f));
        desc.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        panel.add(desc);

        panel.add(javax.swing.Box.createVerticalStrut(12));

        // Reactivity slider
        javax.swing.JPanel sliderRow = new javax.swing.JPanel(
            new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
        sliderRow.setBackground(java.awt.Color.WHITE);
        sliderRow.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        sliderRow.add(new javax.swing.JLabel("Reactivity:"));
        // Starting value is the current setting, which loadConfig keeps inside 20–100.
        slIntensity = new javax.swing.JSlider(20, 100, intensityPct);
        slIntensity.setBackground(java.awt.Color.WHITE);
        javax.swing.JLabel valLbl = new javax.swing.JLabel(intensityPct + "%");
        slIntensity.addChangeListener(e -> {
            intensityPct = slIntensity.getValue();
            valLbl.setText(intensityPct + "%");
        });
        sliderRow.add(slIntensity);
        sliderRow.add(valLbl);
        panel.add(sliderRow);

        // Skin-colours toggle
        cbSkinColors = new javax.swing.JCheckBox("Use the current skin's colours", useSkinColors);
        cbSkinColors.setBackground(java.awt.Color.WHITE);
        cbSkinColors.setAlignmentX(java.awt.Component.LEFT_ALIGNMENT);
        cbSkinColors.addActionListener(e -> useSkinColors = cbSkinColors.isSelected());
        panel.add(cbSkinColors);

        return panel;
    }

    @Override
    public void onConfigPanelClosed() {
        // Read again on close so the saved state matches the controls even if a listener was
        // missed.
        if (slIntensity != null) intensityPct = slIntensity.getValue();
        if (cbSkinColors != null) useSkinColors = cbSkinColors.isSelected();
        saveConfig();
    }

    @Override
    public void shutdown() {
        // Clears the tap so the host stops calling onAudio after shutdown; errors here are
        // ignored.
        try { if (ctx != null) ctx.setKaraokeAudioTap(null); } catch (Throwable ignored) {}
    }

    private void loadConfig() {
        try {
            // Throws if ctx is null, i.e. if called before init; the catch below only logs it.
            File f = new File(ctx.getPluginDataDir(), CONFIG_FILE);
            if (!f.exists()) return;
            Properties p = new Properties();
            try (FileInputStream fis = new FileInputStream(f)) { p.load(fis); }
            // A non-numeric value throws, the rest of the loading is skipped, and the default
            // stays.
            intensityPct = Math.max(20, Math.min(100,
                    Integer.parseInt(p.getProperty("intensity", "100"))));
            // Any value other than exactly "false" counts as on.
            useSkinColors = !"false".equals(p.getProperty("skin.colors", "true"));
        } catch (Exception e) {
            log.warning("[Visualizer] loadConfig: " + e.getMessage());
        }
    }

    private void saveConfig() {
        try {
            Properties p = new Properties();
            p.setProperty("intensity", String.valueOf(intensityPct));
            p.setProperty("skin.colors", String.valueOf(useSkinColors));
            File f = new File(ctx.getPluginDataDir(), CONFIG_FILE);
            // Replaces the file in full each time; a failed write is only logged.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                p.store(fos, "QUP Audio Visualizer");
            }
        } catch (Exception e) {
            log.warning("[Visualizer] saveConfig: " + e.getMessage());
        }
    }
}
