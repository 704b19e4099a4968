// Stand-in for the karaoke host's plug-in API: only what this plug-in uses.
package com.cyvatix.plugin;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

/** What the karaoke host hands a plug-in at init. */
public interface PluginContext {
    Logger getLogger();

    File getPluginDataDir();

    /** The current skin's colours by name, such as "accent" and "vfdKaraokeOn". */
    Map<String, Object> getSkinColors();

    /** Hooks the tap to the karaoke track's audio; null unhooks it. */
    void setKaraokeAudioTap(AudioTap tap);
}
