// Stand-in for the karaoke host's plug-in API: only what this plug-in uses.
package com.cyvatix.plugin;

import javax.sound.sampled.AudioFormat;

/** Receives the PCM audio that the karaoke host is playing. */
public interface AudioTap {
    void onAudio(byte[] data, int offset, int length, AudioFormat fmt);
}
