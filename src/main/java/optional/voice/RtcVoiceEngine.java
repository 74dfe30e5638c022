/*
 * Runs one voice-only RTC session: joinChannel creates and configures an RtcEngine, joins a room
 * and registers a lifecycle listener on the activity, and leaveRoom tears all of it down. A
 * non-null rtcEngine marks a live session, and the public controls return without effect when it
 * is null. Mute choices are stored here as well as sent to the engine, because onPause mutes
 * everything and onResume and onRemoteUserJoined must restore what the user chose. rtcActive makes
 * teardown run once per join, although token events, activity destruction and callers can all
 * request it. Engine events come back through RtcEngineEventHandler, which is given this instance
 * and the callback wrapper.
 */
package optional.voice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.module.rtc.RtcService;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.RtcConfig;
import com.ss.video.rtc.engine.RtcEngine;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class RtcVoiceEngine implements VoiceListener, RtcSessionListener {
    private static final int CODE_OK = 0;
    private static final int CODE_ERROR_GENERAL = -1;
    private static final int CODE_ERROR_INVALID_STATE = -2;
    /**
     * Reported when joinChannel is called while an engine already exists.
     */
    private static final int CODE_ERROR_IN_ROOM = -3;
    private static final int CODE_ERROR_NOT_JOINED = -4;
    private static final int CODE_ERROR_PARAM = -5;

    private RtcEngine rtcEngine;
    private RtcService rtcService;
    private AudioRouteHandler routeHandler;
    /**
     * joinChannel sets this true and leaveRoom flips it to false once, so a second leave or a
     * later onDestroy does nothing.
     */
    private AtomicBoolean rtcActive = new AtomicBoolean(true);

    private RtcEngineEventHandler engineHandler;

    // for rejoin.
    private String roomId;
    /**
     * With roomId and channelName, this is kept so rejoinRoom can reenter the same room, and it is
     * cleared in leaveRoom.
     */
    private String userId;
    private String channelName;
    // 保存当前操作的activity
    private Activity activity;
    // 保存callback.
    private CallbackWrapper callbackWrapper;

    /**
     * Set by setBroadcaster, applied as local mute on resume and reset when leaving.
     */
    private boolean microphoneDisabled;
    private boolean allRemoteMuted;
    /**
     * Holds only uids whose mute the engine accepted, so they can be muted again when they rejoin.
     */
    private Set<String> mutedUserIds = new HashSet<>();

    public RtcVoiceEngine(RtcService rtcService) {
        this.rtcService = rtcService;
        // The route handler is given this instance, which implements VoiceListener.
        this.routeHandler = new AudioRouteHandler(this);
    }

    public void joinChannel(Activity activity, String roomId, String userId, String channelName, AudioCallback callback) {
        rtcActive.set(true);
        this.activity = activity;
        // The wrapper and activity are replaced before the already-in-room check, so that error
        // and later events of the running session go to the new callback.
        this.callbackWrapper = new CallbackWrapper(callback);
        Timber.tag("{RtcService}").v("rtcEngine is null:" + (rtcEngine == null));

        if (rtcEngine != null) {
            callbackWrapper.onError(CODE_ERROR_IN_ROOM, "you are already in room.");
            return;
        }

        // 注册Activity生命周期回调
        ActivityLifecycleHelper.register(activity, new FragmentLifecycleListener());

        // 创建引擎、加入房间
        joinRoomInternal(roomId, userId, channelName);
    }

    /**
     * 加入房间的方法，会初始化并且创建rtcengine。
     */
    private void joinRoomInternal(String roomId, String userId, String channelName) {
        // Empty ids return here without any callback and without an engine, although the lifecycle
        // listener is already registered.
        if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userId)) {
            Timber.tag("{RtcService}").d("perfrom join room, but roomId == null || uid = null.");
            return;
        }

        Timber.tag("{RtcService}").v("perform join room.");

        // 创建并且配置引擎。
        createEngine(activity);

        // The ids are stored only after createEngine, which reads callbackWrapper and activity as
        // set by joinChannel.
        this.roomId = roomId;
        this.userId = userId;
        this.channelName = channelName;

        rtcEngine.startPreview();
        rtcEngine.joinChannel(channelName, roomId, null, userId);
        // 未连接耳机时开启扬声器。
        rtcEngine.setEnableSpeakerphone(!isHeadsetConnected(activity.getApplicationContext()));
    }

    /**
     * 创建引擎，该方法可以被多次调用，引擎已存在时直接返回。
     *
     * @see #releaseEngine()
     */
    private void createEngine(Context app) {
        // The early return keeps one engine, so a rejoin while the engine exists reuses it.
        if (rtcEngine != null) {
            return;
        }

        engineHandler = new RtcEngineEventHandler(this, callbackWrapper);
        Timber.tag("{RtcService}").v("RtcEngine create");

        RtcConfig config = rtcService.getRtcConfig();
        // The application context is passed, not the activity, and engineHandler receives the
        // engine's events from here on.
        rtcEngine = RtcEngine.create(app.getApplicationContext(), config.getRtcAppId(), engineHandler);
        // 关闭视频
        rtcEngine.disableVideo();

        // 设置设备ID。
        RtcEngine.setDeviceId(AppLogContext.getInstance().getServerDeviceId());

        // 设置频道模式。
        rtcEngine.setChannelProfile(1);
        // 设置当前设备在频道内的角色
        rtcEngine.setClientRole(config.getClientRole());

        // 调整音频流音量
        applyPlaybackVolume(app);
        // 开启说话音量大小分贝的提示
        rtcEngine.enableAudioVolumeIndication(
                config.getVolumeIndicationInternal(), config.getVolumeIndicationSmooth());
        // 按配置设置音频质量提示。
        rtcEngine.enableAudioQualityIndication(config.isQualityIndication());
        // 按配置设置是否默认静音所有远端音频流。
        rtcEngine.setDefaultMuteAllRemoteAudioStreams(config.isDefaultMuteAllRemote());
        // 默认音频路由为听筒。
        rtcEngine.setDefaultAudioRouteToSpeakerPhone(false);
    }

    /**
     * Reuses the ids from the last join; after leaveRoom they are null, so joinRoomInternal
     * returns at its empty check.
     */
    private void rejoinRoom() {
        joinRoomInternal(roomId, userId, channelName);
    }

    /**
     * 销毁引擎。该方法可以被多次调用。
     */
    private void releaseEngine() {
        Timber.tag("{RtcService}").v("rtcEngine != null--->" + (rtcEngine != null));

        if (rtcEngine != null) {
            // 退出频道。
            rtcEngine.leaveChannel();

            RtcEngine.destroy();

            Timber.tag("{RtcService}").v("rtcEngine = null");
            rtcEngine = null;

            Timber.tag("{RtcService}").v("rtcEngine is null:" + (rtcEngine == null));
        }
    }

    /**
     * 设置语音会话角色。
     */
    public void setBroadcaster(boolean isBroadcaster) {
        // Without an engine the role change is dropped and microphoneDisabled is not updated.
        if (rtcEngine == null) {
            return;
        }

        if (isBroadcaster) {
            // Role 2 is used for broadcaster and 1 otherwise. microphoneDisabled is the opposite
            // of isBroadcaster and is reapplied as local mute on resume.
            rtcEngine.setClientRole(2);
        } else {
            rtcEngine.setClientRole(1);
        }
        microphoneDisabled = !isBroadcaster;
    }

    /**
     * 设置暂停接收所有音频流，所有音频流含已订阅及后续收到的新订阅的音频流。
     *
     * @param mute true:mute, false:unmute.
     */
    public void muteAllRemoteAudio(boolean mute) {
        if (rtcEngine == null) {
            return;
        }

        int ret = rtcEngine.muteAllRemoteAudioStreams(mute);
        // The flag changes only when the engine returns 0, so onResume reapplies what the engine
        // actually accepted.
        if (ret == 0) {
            allRemoteMuted = mute;
        }
    }

    /**
     * 设置暂停接收指定的音频流。
     *
     * @param uid  用户id号
     * @param mute true:mute, false:unmute.
     */
    public void muteRemoteAudio(String uid, boolean mute) {
        if (rtcEngine == null) {
            return;
        }

        // Same rule per user: the uid enters or leaves mutedUserIds only on a 0 result.
        int ret = rtcEngine.muteRemoteAudioStream(uid, mute);
        if (ret == 0) {
            if (mute) {
                mutedUserIds.add(uid);
            } else {
                mutedUserIds.remove(uid);
            }
        }
    }

    /**
     * 离开频道，结束通话。
     */
    public void leaveRoom() {
        // 仅当rtcActive当前为true时将其改为false（避免重复释放）
        if (rtcActive.compareAndSet(true, false)) {
            Timber.tag("{RtcService}").v("perfrom leave room. rtcActive value:" + rtcActive);

            // Mute state is reset so the next session starts unmuted.
            microphoneDisabled = false;
            allRemoteMuted = false;
            mutedUserIds.clear();
            // 销毁引擎
            Timber.tag("{RtcService}").v("releaseRtcEngine()");
            releaseEngine();

            roomId = null;
            userId = null;
            channelName = null;

            // 取消注册生命周期回调。
            ActivityLifecycleHelper.unregister(activity);
            activity = null;

        } else {
            Timber.tag("{RtcService}").d("rtcEngine has been released.");
        }
    }

    // Implement {@link VoiceListener}.
    @Override
    public void refreshVolume(Context app) {
        // Recomputes the level from the current call-stream volume each time.
        applyPlaybackVolume(app);
    }

    @Override
    public void setSpeakerphoneEnabled(boolean enabled) {
        if (rtcEngine != null) {
            rtcEngine.setEnableSpeakerphone(enabled);
        }
    }

    // Implement {@link RtcSessionListener}

    /**
     * 当房间内有新用户加入时的通知。
     * 如果有用户调用设置暂停接收指定的音频流时，该用户的音频流不会播放。
     *
     * @param uid 用户id号
     */
    @Override
    public void onRemoteUserJoined(String uid) {
        // A listed user who joins or rejoins is muted again, so a mute set earlier stays in force.
        if (rtcEngine != null && mutedUserIds.contains(uid)) {
            Timber.tag("{RtcService}").v("onUserJoined, mute uid(%s) because of user seting.", uid);
            rtcEngine.muteRemoteAudioStream(uid, true);
        }
    }

    @Override
    public void onTokenExpired() {
        if (activity != null) {
            // leaveRoom is posted to the UI thread, where the lifecycle callbacks also call it.
            activity.runOnUiThread(this::leaveRoom);
        }

        // The error is reported at once, before the posted leaveRoom has run.
        callbackWrapper.onError(-1000, "token is expired.");
    }

    @Override
    public void onTokenWillExpire() {
        // An expiring token also leaves the room, but no error is reported.
        if (activity != null) {
            activity.runOnUiThread(this::leaveRoom);
        }
    }

    @Override
    public void onEngineDestroyed() {
        callbackWrapper.onEngineDestroyed();
        // The handler is dropped, and createEngine builds a new one for the next engine.
        engineHandler = null;
    }

    /**
     * The result is passed to adjustPlaybackSignalVolume by applyPlaybackVolume.
     */
    private int getVolumeLevel(Context app) {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

        // Maps the call stream's steps onto 0..400. For example, with max 15:
        // volumePerStep = 400/15 = 26, and step 15 gives 390. With max above 400, volumePerStep
        // would be 0 and is raised to 1, and the result is capped at 400.
        int volumePerStep = 400 / audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        if (volumePerStep == 0) {
            volumePerStep = 1;
        }
        int vol = volumePerStep * audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        if (vol > 400) {
            vol = 400;
        }

        return vol;
    }

    private boolean isHeadsetConnected(Context app) {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Any of wired, Bluetooth A2DP or Bluetooth SCO output counts as a headset, which keeps
        // the speakerphone off at join.
        return audioManager.isWiredHeadsetOn() ||
                audioManager.isBluetoothA2dpOn() ||
                audioManager.isBluetoothScoOn();
    }

    private void applyPlaybackVolume(Context app) {
        int volLevel = getVolumeLevel(app);
        // The level is computed before the null check, and it is applied only once the engine
        // exists, which createEngine ensures by calling this last.
        if (rtcEngine != null) {
            rtcEngine.adjustPlaybackSignalVolume(volLevel);
        }
    }

    public void setRemoteVolume(String uid, int volume) {
        if (rtcEngine != null) {
            // Clamps to 0..100: for example, 150 becomes 100 and -5 becomes 0.
            if (volume < 0) {
                volume = 0;
            } else if (volume > 100) {
                volume = 100;
            }
            rtcEngine.AdjustRemoteAudioVolume(uid, volume);
        }
    }

    /**
     * UI事件回调。
     */
    class FragmentLifecycleListener implements FragmentLifecycleRegistry.LifecycleCallbacks {
        /**
         * onStart and onStop register the route handler and enable or disable engine audio;
         * onResume and onPause restore or blanket the mutes and take or give up audio focus.
         */
        private FragmentLifecycleListener() {}

        @Override
        public void onStart(Activity activity) {
            routeHandler.register(activity);

            // 需要开启rtc音频系统
            Timber.tag("{RtcService}").d("fragment onStart, rtc enableAudio.");
            if (rtcEngine != null) {
                rtcEngine.enableAudio();
            }
        }

        @Override
        public void onResume(Activity activity) {
            // The field is read once, so the null check and the calls use the same engine.
            RtcEngine engine = rtcEngine;
            if (engine != null) {
                Timber.tag("{RtcService}").v("Fragment onResume, microphoneDisabled=%s, allRemoteMuted=%s, mutedUserIds=%s",
                        microphoneDisabled, allRemoteMuted, mutedUserIds.toString());

                // These calls undo the blanket mute from onPause using the saved choices; per-user
                // mutes are not reapplied here.
                engine.muteLocalAudioStream(microphoneDisabled);
                engine.muteAllRemoteAudioStreams(allRemoteMuted);
            }

            // 请求AudioFocus
            requestAudioFocus(activity);
        }

        @Override
        public void onPause(Activity activity) {
            RtcEngine engine = rtcEngine;
            if (engine != null) {
                engine.muteLocalAudioStream(true);
                engine.muteAllRemoteAudioStreams(true);
            }

            // 抛弃AudioFocus.
            abandonAudioFocus(activity);
        }

        @Override
        public void onStop(Activity activity) {
            routeHandler.unregister(activity);

            // 需要暂停rtc音频系统。
            Timber.tag("{RtcService}").d("fragment onStop, rtc disableAudio.");
            if (rtcEngine != null) {
                rtcEngine.disableAudio();
            }
        }

        @Override
        public void onDestroy(Activity activity) {
            // Leaves only while the session is active, so an activity destroyed after leaveRoom
            // changes nothing.
            if (rtcActive.get()) {
                Timber.tag("{RtcService}").d("fragment onDestory, perform to leaveRoom.");
                leaveRoom();
            }
        }

        private void abandonAudioFocus(Context app) {
            // The application's AudioManager, as in requestAudioFocus: focus is held per instance.
            AudioManager audioManager = (AudioManager) app.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return;
            }

            // Before Android O the listener-based call is used with a null listener; from O on a
            // gain request is built.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocus(null);

            } else {
                AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .build();
                audioManager.abandonAudioFocusRequest(req);
            }
        }

        private void requestAudioFocus(Context app) {
            AudioManager audioManager = (AudioManager) app.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Before O focus is requested for the music stream; from O a gain request is built
                // and submitted.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            } else {
                AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .build();
                audioManager.requestAudioFocus(req);
            }
        }
    }
}
