// Stand-in for the karaoke host program: it does only the host's part for this plug-in
// (loads it, hands it a context, plays a song into its audio tap, saves the frames it draws
// and shows its settings panel).
package host;

import com.cyvatix.plugin.AudioTap;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.VisualizationPlugin;
import com.cyvatix.plugins.visualizer.VisualizerPlugin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.logging.Logger;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;

public final class KaraokeHost {

    static final int FPS = 25;

    /** The context the host hands a plug-in: console logger, data dir, current skin, audio tap. */
    public static final class Context implements PluginContext {
        private final Logger logger = Logger.getLogger("karaoke-host.plugin");
        private final File dataDir;
        private final Map<String, Object> skin =
                Map.of("accent", new Color(0xE0, 0x3C, 0x8A), "vfdKaraokeOn", new Color(0x4F, 0xE8, 0xD0));
        /** The tap the plug-in registered, fed with the playing track's audio; null when none. */
        public volatile AudioTap tap;

        public Context(File dataDir) {
            this.dataDir = dataDir;
            dataDir.mkdirs();
        }

        @Override public Logger getLogger()                   { return logger; }
        @Override public File getPluginDataDir()              { return dataDir; }
        @Override public Map<String, Object> getSkinColors()  { return skin; }
        @Override public void setKaraokeAudioTap(AudioTap t)  { tap = t; }
    }

    public static void main(String[] args) throws Exception {
        VisualizationPlugin plugin = new VisualizerPlugin();
        System.out.println(plugin.getName() + " " + plugin.getVersion() + " by " + plugin.getAuthor()
                + ": " + plugin.getDescription());
        Context ctx = new Context(new File(System.getProperty("plugin.data.dir", "plugin-data")));
        if (args.length > 0 && args[0].equals("play") && (args.length == 3 || args.length == 5)) {
            int w = args.length == 5 ? Integer.parseInt(args[3]) : 640;
            int h = args.length == 5 ? Integer.parseInt(args[4]) : 360;
            play(plugin, ctx, new File(args[1]), new File(args[2]), w, h);
        } else if (args.length == 1 && args[0].equals("config")) {
            plugin.init(ctx);
            JDialog dialog = new JDialog((java.awt.Frame) null, plugin.getName(), true);
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setContentPane(plugin.getConfigPanel());
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            plugin.onConfigPanelClosed();
            plugin.shutdown();
            System.exit(0);
        } else {
            System.err.println("usage: KaraokeHost play SONG.wav OUTDIR [WIDTH HEIGHT] | config");
            System.exit(2);
        }
    }

    static void play(VisualizationPlugin plugin, Context ctx, File song, File outDir, int w, int h)
            throws Exception {
        if (!plugin.hasContentFor(song.getPath())) {
            System.out.println("The plug-in has nothing to show for " + song);
            return;
        }
        plugin.init(ctx);
        plugin.onVisualizationStart(w, h);
        outDir.mkdirs();
        int written = 0;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(song)) {
            AudioFormat fmt = in.getFormat();
            int frameSize = Math.max(1, fmt.getFrameSize());
            byte[] chunk = new byte[Math.max(1, Math.round(fmt.getFrameRate() / FPS)) * frameSize];
            for (int n = 0; ; n++) {
                int len = in.readNBytes(chunk, 0, chunk.length);
                if (len <= 0) break;
                AudioTap tap = ctx.tap;
                if (tap != null) tap.onAudio(chunk, 0, len, fmt);
                BufferedImage frame = plugin.renderFrame(w, h, n / (double) FPS);
                if (frame == null) {
                    System.out.println("frame " + (n + 1) + ": the plug-in gave no image");
                    continue;
                }
                ImageIO.write(frame, "png", new File(outDir, String.format("frame-%04d.png", n + 1)));
                written++;
            }
        }
        plugin.onVisualizationStop();
        plugin.shutdown();
        System.out.println("Wrote " + written + " frames to " + outDir);
    }
}
