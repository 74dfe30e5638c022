/*
 * Called synchronously from RtcEngineEventHandler, on whichever thread the engine raises the
 * event.
 */
package optional.voice;

/**
 * Engine events that concern the session, handed on by {@link RtcEngineEventHandler}.
 */
public interface RtcSessionListener {
    void onRemoteUserJoined(String uid);

    void onTokenExpired();

    void onTokenWillExpire();

    void onEngineDestroyed();
}
