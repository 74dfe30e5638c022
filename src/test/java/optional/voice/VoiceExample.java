/*
 * Runs a scripted game session and prints each step without asserting anything. It joins, tries a
 * refused second join, sets mutes, an out-of-range volume and the broadcaster role, then pauses,
 * resumes and leaves. It then uploads two zero-filled temp files to a local VoiceFileServer and
 * downloads each back from within its upload's success callback.
 */
package optional.voice;

import android.app.Activity;

import com.bytedance.ttgame.module.rtc.RtcService;
import com.bytedance.ttgame.module.rtc.api.AudioCallback;
import com.bytedance.ttgame.module.rtc.api.RtcConfig;
import com.ss.video.rtc.engine.RtcEngine;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import voiceserver.VoiceFileServer;

/**
 * Plays a game's part: voice chat in a room, then two voice files uploaded and downloaded back.
 * Run with: mvn -B test -Dtest=VoiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceExample {
    @Test
    public void run() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        RtcVoiceEngine voice = new RtcVoiceEngine(new RtcService(new RtcConfig("demo-app", 1, 300, 3, true, false)));
        AudioCallback callback = new AudioCallback() {
            @Override
            public void onError(int code, String message) {
                System.out.println("callback: error " + code + " " + message);
            }

            @Override
            public void onEngineDestroyed() {
                System.out.println("callback: engine destroyed");
            }
        };
        voice.joinChannel(activity, "room-7", "player-1", "lobby", callback);
        // Read straight after the join, so this is the engine that join created. The reference
        // stays usable after leaveRoom destroys it.
        RtcEngine engine = RtcEngine.getInstance();
        System.out.println("joined room " + engine.roomId + " as " + engine.userId + ", speaker " + engine.speakerphone);
        voice.joinChannel(activity, "room-8", "player-1", "lobby", callback);
        voice.muteRemoteAudio("player-2", true);
        // 250 is out of range, so the printed volumes are expected to show it clamped to 100.
        voice.setRemoteVolume("player-3", 250);
        voice.setBroadcaster(true);
        System.out.println("muted " + engine.mutedUsers + ", volumes " + engine.remoteVolumes);
        controller.pause();
        System.out.println("paused: microphone muted " + engine.localMuted + ", remote muted " + engine.allRemoteMuted);
        controller.resume();
        // As a broadcaster, the microphone is expected to be open again after the resume, with
        // remote audio unmuted.
        System.out.println("resumed: microphone muted " + engine.localMuted + ", remote muted " + engine.allRemoteMuted);
        voice.leaveRoom();
        // Prints null once leaveRoom has destroyed the engine.
        System.out.println("left the room, engine " + RtcEngine.getInstance());

        VoiceFileServer server = new VoiceFileServer();
        FileTransferClient client = new FileTransferClient();
        for (String name : new String[] {"hello.mp3", "bye.mp3"}) {
            // The name is passed as the suffix, so each temp file's name ends with it.
            File file = File.createTempFile("voice", name);
            // Zero-filled: "hello.mp3" gives 9 * 3000 = 27000 bytes, and "bye.mp3" gives 7 * 3000
            // = 21000.
            Files.write(file.toPath(), new byte[name.length() * 3000]);
            client.upload(server.getUploadUrl(), file.getPath(), new Printer() {
                @Override
                public void onSuccess(String link, String path) {
                    System.out.println("uploaded " + name + " (" + file.length() + " bytes) to " + link);
                    // The copy goes next to the uploaded file, with ".copy" added to its path.
                    File copy = new File(path + ".copy");
                    client.download(link, copy, new Printer() {
                        @Override
                        public void onSuccess(String url, String path) {
                            System.out.println("downloaded " + copy.length() + " bytes to " + path);
                        }
                    });
                }
            });
        }
        server.stop();
    }

    /**
     * Prints failures and errors and ignores progress, so each use supplies only onSuccess.
     */
    abstract static class Printer implements TransferCallback {
        @Override
        public void onProgress(double progress) {
        }

        @Override
        public void onFailure(String message) {
            System.out.println("failure " + message);
        }

        @Override
        public void onError(Exception e) {
            System.out.println("error " + e);
        }
    }
}
