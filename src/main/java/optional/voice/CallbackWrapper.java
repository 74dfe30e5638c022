/*
 * Forwards errors and engine destruction to the game's AudioCallback, or drops them when none was
 * given, so callers can report without null checks of their own.
 */
package optional.voice;

import com.bytedance.ttgame.module.rtc.api.AudioCallback;

/**
 * Hands events on to the game's callback, which may be null.
 */
public class CallbackWrapper {
    private final AudioCallback callback;

    public CallbackWrapper(AudioCallback callback) {
        this.callback = callback;
    }

    public void onError(int code, String message) {
        if (callback != null) {
            callback.onError(code, message);
        }
    }

    public void onEngineDestroyed() {
        if (callback != null) {
            callback.onEngineDestroyed();
        }
    }
}
