/*
 * Holds and returns the given RtcConfig.
 */
package com.bytedance.ttgame.module.rtc;

import com.bytedance.ttgame.module.rtc.api.RtcConfig;

/**
 * Stand-in for the SDK's RTC service, which is not rebuilt here: it hands out the game's config.
 */
public class RtcService {
    private final RtcConfig rtcConfig;

    public RtcService(RtcConfig rtcConfig) {
        this.rtcConfig = rtcConfig;
    }

    public RtcConfig getRtcConfig() {
        return rtcConfig;
    }
}
