/*
 * Game-side error and engine-destroyed callbacks.
 */
package com.bytedance.ttgame.module.rtc.api;

/**
 * Stand-in for the SDK's RTC API: the callback that the game hands to a join.
 */
public interface AudioCallback {
    void onError(int code, String message);

    void onEngineDestroyed();
}
