/*
 * Robolectric tests of RtcVoiceEngine. Each test joins from a set-up Activity, then drives the
 * Activity controller, broadcasts or the engine's stored handler, and reads the engine's public
 * fields. Game callbacks land in one list as "error <code>" or "destroyed", so whole sequences
 * compare at once.
 */
package optional.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.bytedance.ttgame.framework.module.applog.AppLogContext;
import com.bytedance.ttgame.module.rtc.RtcService;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.RtcConfig;
import com.ss.video.rtc.engine.RtcEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RtcVoiceEngineTest {
    private final List<String> events = new ArrayList<>();
    private final AudioCallback callback = new AudioCallback() {
        @Override
        public void onError(int code, String message) {
            events.add("error " + code);
        }

        @Override
        public void onEngineDestroyed() {
            events.add("destroyed");
        }
    };
    private ActivityController<Activity> controller;
    private Activity activity;
    private RtcVoiceEngine voice;

    @Before
    public void setUp() {
        // The engine instance is static and outlives a test, so it is destroyed first. Otherwise
        // getInstance could return the previous test's engine.
        RtcEngine.destroy();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Constructor order: app id, client role 1, volume interval 300, smoothing 3, quality
        // indication on, default remote mute off.
        voice = new RtcVoiceEngine(new RtcService(new RtcConfig("app-1", 1, 300, 3, true, false)));
    }

    private RtcEngine join() {
        voice.joinChannel(activity, "room-1", "user-1", "channel-1", callback);
        return RtcEngine.getInstance();
    }

    @Test
    public void joinConfiguresTheEngineAndASecondJoinIsRefused() {
        RtcEngine engine = join();
        assertEquals("app-1", engine.appId);
        assertEquals(1, engine.clientRole);
        assertEquals(300, engine.volumeIndicationInterval);
        assertEquals(3, engine.volumeIndicationSmooth);
        assertTrue(engine.qualityIndication);
        assertFalse(engine.videoEnabled);
        assertEquals(AppLogContext.getInstance().getServerDeviceId(), RtcEngine.deviceId);
        assertEquals("channel-1 room-1 user-1", engine.channelName + " " + engine.roomId + " " + engine.userId);
        assertTrue(engine.speakerphone);

        voice.joinChannel(activity, "room-2", "user-1", "channel-2", callback);
        // While in a channel, a second join is expected to report -3 and leave the first room in
        // place.
        assertEquals(List.of("error -3"), events);
        assertEquals("room-1", engine.roomId);
    }

    @Test
    public void anEmptyIdJoinsNothing() {
        voice.joinChannel(activity, "", "user-1", "channel-1", callback);
        // The empty room id is expected to stop the join before any engine exists.
        assertNull(RtcEngine.getInstance());
    }

    @Test
    public void leaveDestroysTheEngineAndALaterJoinWorks() {
        voice.leaveRoom();
        RtcEngine engine = join();
        voice.leaveRoom();
        assertNull(RtcEngine.getInstance());
        // The destroyed engine object is still held here, so a null roomId shows that leaveChannel
        // ran before destroy.
        assertNull(engine.roomId);
        assertEquals(List.of("destroyed"), events);

        assertEquals("room-1", join().roomId);
    }

    @Test
    public void aBroadcasterIsHeardAfterAResumeAndAnAudienceMemberIsNot() {
        RtcEngine engine = join();
        voice.setBroadcaster(true);
        // The role is checked only after a pause and resume. A broadcaster is expected to get role
        // 2 with the microphone open, and an audience member role 1 with it muted.
        controller.pause().resume();
        assertEquals(2, engine.clientRole);
        assertFalse(engine.localMuted);

        voice.setBroadcaster(false);
        controller.pause().resume();
        assertEquals(1, engine.clientRole);
        assertTrue(engine.localMuted);
    }

    @Test
    public void mutesStayAcrossAResumeAndAMutedUserIsMutedAgainOnJoining() {
        RtcEngine engine = join();
        voice.muteAllRemoteAudio(true);
        voice.muteRemoteAudio("user-2", true);
        controller.pause().resume();
        assertTrue(engine.allRemoteMuted);

        // With the engine's set cleared, a join of user-2 must re-mute that user, so
        // RtcVoiceEngine is expected to remember mutes itself. user-3 was never muted and stays
        // unmuted.
        engine.mutedUsers.clear();
        engine.handler.onUserJoined("user-2");
        engine.handler.onUserJoined("user-3");
        assertEquals(List.of("user-2"), new ArrayList<>(engine.mutedUsers));
    }

    @Test
    public void remoteVolumeIsClampedToZeroToOneHundred() {
        RtcEngine engine = join();
        // Expected clamps: 150 becomes 100 and -5 becomes 0.
        voice.setRemoteVolume("user-2", 150);
        assertEquals(100, (int) engine.remoteVolumes.get("user-2"));
        voice.setRemoteVolume("user-2", -5);
        assertEquals(0, (int) engine.remoteVolumes.get("user-2"));
    }

    @Test
    public void headsetAndVolumeBroadcastsSetTheRoute() {
        RtcEngine engine = join();
        activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Broadcasts are delivered through the main looper, so it is idled before each check to
        // run onReceive.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.speakerphone);
        activity.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine.speakerphone);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
        // Integer division comes first: with a voice-call maximum of 7, this would be 400 / 7 * 3
        // = 57 * 3 = 171.
        assertEquals(400 / audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 3, engine.playbackVolume);
    }

    @Test
    public void theActivityLifecycleDrivesAudioAndDestroyLeaves() {
        RtcEngine engine = join();
        controller.pause();
        // Pause is expected to mute both directions and abandon audio focus, which Robolectric's
        // AudioManager shadow records.
        assertTrue(engine.localMuted && engine.allRemoteMuted);
        assertNotNull(shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusRequest());
        controller.stop();
        // Stop goes further and disables audio. Start and resume are expected to restore it and
        // lift both mutes.
        assertFalse(engine.audioEnabled);
        controller.start().resume();
        assertTrue(engine.audioEnabled);
        assertFalse(engine.localMuted || engine.allRemoteMuted);

        // Destroying the Activity is expected to leave the room, giving the game exactly one
        // "destroyed".
        controller.pause().stop().destroy();
        assertNull(RtcEngine.getInstance());
        assertEquals(List.of("destroyed"), events);
    }

    @Test
    public void engineEventsReachTheCallbackAndExpiredTokensLeave() {
        RtcEngine engine = join();
        // The error reaches the game with its own code. The expired token is expected to end the
        // session, giving "destroyed" and then -1000, in that order.
        engine.handler.onError(110);
        engine.handler.onTokenExpired();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(RtcEngine.getInstance());
        assertEquals(List.of("error 110", "destroyed", "error -1000"), events);

        // A token about to expire is expected to end the session as well.
        join().handler.onTokenWillExpire();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(RtcEngine.getInstance());
    }
}
