/*
 * Turns two system broadcasts into calls on a VoiceListener while it is registered on an Activity.
 * A headset plug switches the speakerphone, and a volume change asks the listener to re-read the
 * volume. Each register needs a matching unregister on the same Activity.
 */
package optional.voice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Listens, while registered, for headset plugs and system volume changes.
 */
public class AudioRouteHandler extends BroadcastReceiver {
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private final VoiceListener listener;

    public AudioRouteHandler(VoiceListener listener) {
        this.listener = listener;
    }

    public void register(Activity activity) {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(VOLUME_CHANGED_ACTION);
        activity.registerReceiver(this, filter);
    }

    public void unregister(Activity activity) {
        // Throws IllegalArgumentException if this receiver is not currently registered on that
        // Activity, as Android does for any unknown receiver.
        activity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A plug broadcast without a state extra reads as 0, so it counts as unplugged and turns
        // the speaker on.
        if (AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // state 1 means plugged: the speaker is on only while no headset is in.
            listener.setSpeakerphoneEnabled(intent.getIntExtra("state", 0) != 1);
        } else if (VOLUME_CHANGED_ACTION.equals(intent.getAction())) {
            listener.refreshVolume(context);
        }
    }
}
