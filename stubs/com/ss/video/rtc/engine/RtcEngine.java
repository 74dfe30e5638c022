/*
 * Holds one static engine: create replaces it, getInstance returns it, and destroy clears it
 * before calling the old handler's onEngineDestroyed. Every other method only records its argument
 * in a public field, so no audio is sent or played. The token given to joinChannel is ignored,
 * leaveChannel nulls the channel, room and user, and both mute methods always return 0.
 */
package com.ss.video.rtc.engine;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the real-time audio engine and its servers, which are not rebuilt here: it sends
 * and plays no audio, and keeps what it is told in public fields. Its handler is kept so that a
 * test or an example can raise the engine's events.
 */
public class RtcEngine {
    private static RtcEngine instance;
    public static String deviceId;

    public final String appId;
    public final EngineEventHandler handler;
    public String channelName;
    public String roomId;
    public String userId;
    public boolean previewStarted;
    public boolean videoEnabled = true;
    public boolean audioEnabled = true;
    public int channelProfile;
    public int clientRole;
    public int playbackVolume;
    public int volumeIndicationInterval;
    public int volumeIndicationSmooth;
    public boolean qualityIndication;
    public boolean defaultMuteAllRemote;
    public boolean defaultRouteToSpeaker;
    public boolean speakerphone;
    public boolean localMuted;
    public boolean allRemoteMuted;
    public final Set<String> mutedUsers = new HashSet<>();
    public final Map<String, Integer> remoteVolumes = new HashMap<>();

    private RtcEngine(String appId, EngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, EngineEventHandler handler) {
        instance = new RtcEngine(appId, handler);
        return instance;
    }

    /** The engine made by the last create, or null once destroyed. */
    public static RtcEngine getInstance() {
        return instance;
    }

    public static void destroy() {
        if (instance != null) {
            EngineEventHandler handler = instance.handler;
            instance = null;
            handler.onEngineDestroyed();
        }
    }

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public void startPreview() {
        previewStarted = true;
    }

    public void joinChannel(String channelName, String roomId, String token, String userId) {
        this.channelName = channelName;
        this.roomId = roomId;
        this.userId = userId;
    }

    public void leaveChannel() {
        channelName = null;
        roomId = null;
        userId = null;
    }

    public void disableVideo() {
        videoEnabled = false;
    }

    public void enableAudio() {
        audioEnabled = true;
    }

    public void disableAudio() {
        audioEnabled = false;
    }

    public void setChannelProfile(int profile) {
        channelProfile = profile;
    }

    public void setClientRole(int role) {
        clientRole = role;
    }

    public void adjustPlaybackSignalVolume(int volume) {
        playbackVolume = volume;
    }

    public void enableAudioVolumeIndication(int interval, int smooth) {
        volumeIndicationInterval = interval;
        volumeIndicationSmooth = smooth;
    }

    public void enableAudioQualityIndication(boolean enable) {
        qualityIndication = enable;
    }

    public void setDefaultMuteAllRemoteAudioStreams(boolean mute) {
        defaultMuteAllRemote = mute;
    }

    public void setDefaultAudioRouteToSpeakerPhone(boolean speaker) {
        defaultRouteToSpeaker = speaker;
    }

    public void setEnableSpeakerphone(boolean enable) {
        speakerphone = enable;
    }

    public void muteLocalAudioStream(boolean mute) {
        localMuted = mute;
    }

    public int muteAllRemoteAudioStreams(boolean mute) {
        allRemoteMuted = mute;
        return 0;
    }

    public int muteRemoteAudioStream(String uid, boolean mute) {
        if (mute) {
            mutedUsers.add(uid);
        } else {
            mutedUsers.remove(uid);
        }
        return 0;
    }

    public void AdjustRemoteAudioVolume(String uid, int volume) {
        remoteVolumes.put(uid, volume);
    }
}
