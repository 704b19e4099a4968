// Stand-in for the karaoke host's plug-in API: only what this plug-in uses.
package com.cyvatix.plugin;

import java.awt.image.BufferedImage;
import javax.swing.JPanel;

/** A plug-in that draws the background frames behind the lyrics. */
public interface VisualizationPlugin {
    String getId();

    String getName();

    String getVersion();

    String getAuthor();

    String getDescription();

    void init(PluginContext ctx);

    void onVisualizationStart(int frameWidth, int frameHeight);

    BufferedImage renderFrame(int width, int height, double timeSeconds);

    void onVisualizationStop();

    boolean hasContentFor(String filePath);

    JPanel getConfigPanel();

    void onConfigPanelClosed();

    void shutdown();
}
