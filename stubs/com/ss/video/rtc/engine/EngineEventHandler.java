/*
 * Five engine events every handler must implement.
 */
package com.ss.video.rtc.engine;

/**
 * Stand-in for the real-time audio engine's event handler type (the engine is not rebuilt here):
 * the events that the engine raises on its handler.
 */
public abstract class EngineEventHandler {
    public abstract void onUserJoined(String uid);

    public abstract void onTokenWillExpire();

    public abstract void onTokenExpired();

    public abstract void onError(int code);

    public abstract void onEngineDestroyed();
}
