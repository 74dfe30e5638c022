/*
 * Holds the six join settings, unchanged, and returns each from its getter in the order the
 * constructor takes them.
 */
package com.bytedance.ttgame.module.rtc.api;

/**
 * Stand-in for the SDK's RTC API: the engine settings that the game gives.
 */
public class RtcConfig {
    private final String rtcAppId;
    private final int clientRole;
    private final int volumeIndicationInternal;
    private final int volumeIndicationSmooth;
    private final boolean qualityIndication;
    private final boolean defaultMuteAllRemote;

    public RtcConfig(String rtcAppId, int clientRole, int volumeIndicationInternal, int volumeIndicationSmooth,
                     boolean qualityIndication, boolean defaultMuteAllRemote) {
        this.rtcAppId = rtcAppId;
        this.clientRole = clientRole;
        this.volumeIndicationInternal = volumeIndicationInternal;
        this.volumeIndicationSmooth = volumeIndicationSmooth;
        this.qualityIndication = qualityIndication;
        this.defaultMuteAllRemote = defaultMuteAllRemote;
    }

    public String getRtcAppId() {
        return rtcAppId;
    }

    public int getClientRole() {
        return clientRole;
    }

    public int getVolumeIndicationInternal() {
        return volumeIndicationInternal;
    }

    public int getVolumeIndicationSmooth() {
        return volumeIndicationSmooth;
    }

    public boolean isQualityIndication() {
        return qualityIndication;
    }

    public boolean isDefaultMuteAllRemote() {
        return defaultMuteAllRemote;
    }
}
