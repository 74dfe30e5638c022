/*
 * Called from AudioRouteHandler.onReceive, so on the main thread, once per headset or volume
 * broadcast.
 */
package optional.voice;

import android.content.Context;

/**
 * Told by {@link AudioRouteHandler} when the system volume or the audio route changes.
 */
public interface VoiceListener {
    void refreshVolume(Context app);

    void setSpeakerphoneEnabled(boolean enabled);
}
