/*
 * Keeps stored files in memory only, keyed by "/files/" plus the MD5 hex, so uploading the same
 * bytes twice gives the same link. Status codes 1, 2 and 3 mean no boundary, an empty or missing
 * file part, and an MD5 mismatch. Any method but POST is treated as a fetch, and an empty body is
 * sent with length -1.
 */
package voiceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.ByteString;
import okio.Okio;

/**
 * Stand-in for the game's voice-file server, on 127.0.0.1 at a free port. A POST of a multipart
 * body whose md5 part is the MD5 of its file part stores the file and replies
 * {"status_code":0,"data":"<download link>"}; any other upload gets a non-zero status_code and a
 * message. A GET of a stored link returns its bytes.
 */
public class VoiceFileServer {
    private static final Pattern PART_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public VoiceFileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 200, upload(exchange).getBytes(StandardCharsets.UTF_8));
        } else {
            byte[] file = files.get(exchange.getRequestURI().getPath());
            reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
        }
    }

    private String upload(HttpExchange exchange) throws IOException {
        MediaType type = MediaType.parse(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) {
            return failure(1, "not a multipart body");
        }
        Map<String, ByteString> parts = new HashMap<>();
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                Matcher name = PART_NAME.matcher(String.valueOf(part.headers().get("Content-Disposition")));
                if (name.find()) {
                    parts.put(name.group(1), part.body().readByteString());
                }
            }
        }
        ByteString file = parts.get("file");
        ByteString md5 = parts.get("md5");
        if (file == null || file.size() == 0) {
            return failure(2, "no file");
        }
        String hex = file.md5().hex();
        if (md5 == null || !hex.equals(md5.utf8())) {
            return failure(3, "md5 does not match the file");
        }
        String path = "/files/" + hex;
        files.put(path, file.toByteArray());
        return "{\"status_code\":0,\"data\":\"http://127.0.0.1:" + server.getAddress().getPort() + path + "\"}";
    }

    private static String failure(int statusCode, String message) {
        return "{\"status_code\":" + statusCode + ",\"message\":\"" + message + "\"}";
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
