/*
 * Drives FileTransferClient against local HTTP servers. VoiceFileServer serves an upload, a
 * download and a missing-link round trip, and a scripted JDK HttpServer serves rejected and
 * unreadable replies. A Recorder collects progress and outcomes, and the TemporaryFolder files are
 * removed after each test.
 */
package optional.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import voiceserver.VoiceFileServer;

public class FileTransferClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One client serves every call. Each assertion runs right after its call, so the tests expect
     * transfers to block until their callbacks have fired.
     */
    private final FileTransferClient client = new FileTransferClient();

    /**
     * Flattens each outcome into one string, so a whole run compares with a single equals.
     * Progress values are kept apart.
     */
    static class Recorder implements TransferCallback {
        final List<Double> progress = new ArrayList<>();
        final List<String> events = new ArrayList<>();

        @Override
        public void onProgress(double value) {
            progress.add(value);
        }

        @Override
        public void onSuccess(String url, String path) {
            events.add("success " + url + " " + path);
        }

        @Override
        public void onFailure(String message) {
            events.add("failure " + message);
        }

        @Override
        public void onError(Exception e) {
            events.add("error " + e.getMessage());
        }
    }

    @Test
    public void uploadedFileDownloadsBackWithProgressToTheEnd() throws Exception {
        byte[] bytes = new byte[10000];
        // Seeded, so the same 10000 bytes are written every run and the byte-for-byte check is
        // repeatable.
        new Random(1).nextBytes(bytes);
        File voice = folder.newFile("voice.mp3");
        Files.write(voice.toPath(), bytes);
        VoiceFileServer server = new VoiceFileServer();
        try {
            Recorder upload = new Recorder();
            client.upload(server.getUploadUrl(), voice.getPath(), upload);
            assertEquals(1, upload.events.size());
            // Splits into "success", the link and the local path. The server's links hold no
            // spaces, so index 1 is the whole link.
            String[] success = upload.events.get(0).split(" ");
            assertEquals("success", success[0]);
            assertEquals(voice.getPath(), success[2]);
            assertEquals(1.0, upload.progress.get(upload.progress.size() - 1), 0);

            File copy = new File(folder.getRoot(), "copy.mp3");
            Recorder download = new Recorder();
            client.download(success[1], copy, download);
            assertEquals(List.of("success " + success[1] + " " + copy.getPath()), download.events);
            assertEquals(1.0, download.progress.get(download.progress.size() - 1), 0);
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

            File missing = new File(folder.getRoot(), "missing.mp3");
            Recorder notFound = new Recorder();
            // Appending "0" gives a path the server never stored. The server answers 404 with no
            // body, and the test expects that status in onFailure and no file left behind.
            client.download(success[1] + "0", missing, notFound);
            assertEquals(List.of("failure 404 Not Found"), notFound.events);
            assertFalse(missing.exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void replyWithNonZeroStatusReachesOnFailureANonJsonReplyOnErrorAndAnEmptyFileIsNeverSent() throws Exception {
        String reply = "{\"status_code\":5,\"message\":\"busy\"}";
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The first request gets a well-formed reply with a non-zero status_code and every
            // later one gets HTML, so the order of the uploads below decides which path each
            // takes.
            byte[] body = (requests.incrementAndGet() == 1 ? reply : "<html>busy</html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
        try {
            File voice = folder.newFile("voice.mp3");
            Recorder empty = new Recorder();
            // The file is still empty here and is refused before any request, so the counter stays
            // at 0.
            client.upload(url, voice.getPath(), empty);
            assertEquals(List.of("error file is invalid"), empty.events);
            assertEquals(0, requests.get());

            Files.write(voice.toPath(), new byte[] {1, 2, 3});
            Recorder failed = new Recorder();
            client.upload(url, voice.getPath(), failed);
            assertEquals(1, requests.get());
            // The whole reply text, not only its message field, is expected in onFailure.
            assertEquals(List.of("failure " + reply), failed.events);

            Recorder notJson = new Recorder();
            client.upload(url, voice.getPath(), notJson);
            assertEquals(1, notJson.events.size());
            // Only the prefix is checked; the rest is the exception's own message.
            assertTrue(notJson.events.get(0).startsWith("error "));
        } finally {
            server.stop(0);
        }
    }
}
