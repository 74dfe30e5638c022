/*
 * Subclasses the engine's abstract handler and passes each event straight on. User joins, token
 * warnings and destruction go to an RtcSessionListener, while errors bypass the listener and go to
 * the game through CallbackWrapper. Nothing is queued or filtered, so listeners run on the thread
 * that raised the event.
 */
package optional.voice;

import com.ss.video.rtc.engine.EngineEventHandler;

/**
 * Turns the engine's events into calls on the session listener, and its errors into calls on the
 * game's callback.
 */
public class RtcEngineEventHandler extends EngineEventHandler {
    private final RtcSessionListener listener;
    private final CallbackWrapper callbackWrapper;

    public RtcEngineEventHandler(RtcSessionListener listener, CallbackWrapper callbackWrapper) {
        this.listener = listener;
        this.callbackWrapper = callbackWrapper;
    }

    @Override
    public void onUserJoined(String uid) {
        listener.onRemoteUserJoined(uid);
    }

    @Override
    public void onTokenWillExpire() {
        listener.onTokenWillExpire();
    }

    @Override
    public void onTokenExpired() {
        listener.onTokenExpired();
    }

    @Override
    public void onError(int code) {
        // Every code gets the same message, so only the code tells errors apart.
        callbackWrapper.onError(code, "rtc engine error.");
    }

    @Override
    public void onEngineDestroyed() {
        listener.onEngineDestroyed();
    }
}
