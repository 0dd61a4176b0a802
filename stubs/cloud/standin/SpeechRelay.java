/*
 * The speech relay of the cloud stand-in, on speech-relay.example (127.0.0.2:443 through the test
 * hosts file): a WebSocket per dictation session. It checks the single-use ticket of the auth
 * message, answers ready, takes AudioEvent frames of 16 kHz PCM (at most 60 s) and, after the empty
 * end frame, sends the final TranscriptEvent and ended. Speech recognition can't be rebuilt: the
 * audio goes to Debian's pocketsphinx_continuous (pocketsphinx-en-us), whose words and timings make
 * the transcripts; a partial transcript follows every second of audio.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

final class SpeechRelay {
    private static final String PATH = "/api/v1/flow-native/dictations/stream/";
    private final Map<String, JSONObject> tickets = new ConcurrentHashMap<>();
    private final MockWebServer server = new MockWebServer();

    void start(SSLSocketFactory tls) throws IOException {
        server.useHttps(tls, false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath() == null ? "" : request.getPath();
                if (!path.startsWith(PATH) || !"doit-flow-v1".equals(request.getHeader("X-Doit-Client"))) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().withWebSocketUpgrade(new Session(path.substring(PATH.length())));
            }
        });
        server.start(InetAddress.getByName("127.0.0.2"), 443);
    }

    void stop() throws IOException { server.shutdown(); }

    /** A new session and its single-use ticket, for POST /dictations/stream-sessions. */
    JSONObject open(JSONObject session) throws Exception {
        String id = UUID.randomUUID().toString();
        String ticket = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, new JSONObject().put("session_id", id).put("user_id", session.get("user_id"))
                .put("workspace_id", session.get("workspace_id")));
        return new JSONObject().put("session_id", id).put("ticket", ticket)
                .put("websocket_url", "wss://speech-relay.example" + PATH + id)
                .put("sample_rate_hz", 16000).put("channels", 1).put("encoding", "pcm_s16le");
    }

    private final class Session extends WebSocketListener {
        private final String id;
        private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
        private boolean ready;
        private int partials;

        Session(String id) { this.id = id; }

        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject auth = new JSONObject(text);
                JSONObject ticket = tickets.remove(auth.optString("ticket"));
                if (ready || !"auth".equals(auth.optString("type")) || ticket == null || !id.equals(ticket.getString("session_id"))
                        || !ticket.getString("user_id").equals(auth.optString("expected_user_id"))
                        || !ticket.getString("workspace_id").equals(auth.optString("expected_workspace_id"))) {
                    socket.close(1008, "auth");
                    return;
                }
                ready = true;
                socket.send(new JSONObject().put("type", "ready").put("session_id", id).toString());
            } catch (Exception e) {
                socket.close(1008, "bad_message");
            }
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            try {
                byte[] payload = payload(bytes.toByteArray());
                if (!ready || audio.size() + payload.length > 960_000 * 2) {
                    socket.close(1008, "not_allowed");
                    return;
                }
                if (payload.length > 0) {
                    audio.write(payload);
                    if (audio.size() / 32_000 > partials) {
                        partials++;
                        transcript(socket, true);
                    }
                    return;
                }
                transcript(socket, false);
                socket.send(new JSONObject().put("type", "ended").put("session_id", id).put("status", "done").toString());
            } catch (Exception e) {
                socket.close(1011, "relay_error");
            }
        }

        @Override public void onFailure(WebSocket socket, Throwable t, Response response) { }

        /** Sends the words heard so far as one result, partial or final. */
        private void transcript(WebSocket socket, boolean partial) throws Exception {
            List<String[]> words = recognize(audio.toByteArray());
            if (words.isEmpty()) return;
            StringBuilder text = new StringBuilder();
            for (String[] word : words) text.append(text.length() == 0 ? "" : " ").append(word[0]);
            JSONObject result = new JSONObject().put("ResultId", "r1").put("IsPartial", partial)
                    .put("StartTime", Double.parseDouble(words.get(0)[1]))
                    .put("EndTime", Double.parseDouble(words.get(words.size() - 1)[2]))
                    .put("Alternatives", new JSONArray().put(new JSONObject().put("Transcript", text.toString())));
            JSONObject event = new JSONObject().put("Transcript", new JSONObject().put("Results", new JSONArray().put(result)));
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put(":message-type", "event");
            headers.put(":event-type", "TranscriptEvent");
            headers.put(":content-type", "application/json");
            socket.send(ByteString.of(frame(headers, event.toString().getBytes(StandardCharsets.UTF_8))));
        }
    }

    /** pocketsphinx's words as {word, start, end}. */
    private static List<String[]> recognize(byte[] pcm) throws Exception {
        List<String[]> words = new ArrayList<>();
        if (pcm.length < 3200) return words;
        File raw = File.createTempFile("relay", ".raw");
        try {
            Files.write(raw.toPath(), pcm);
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", raw.getPath(), "-time", "yes",
                    "-samprate", "16000", "-logfn", "/dev/null").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor(60, TimeUnit.SECONDS);
            for (String line : out.split("\n")) {
                String[] part = line.trim().split("\\s+");
                if (line.trim().matches("[^<\\[\\s]\\S*( [0-9.]+){3}")) words.add(new String[] {part[0].replaceAll("\\(\\d+\\)$", ""), part[1], part[2]});
            }
        } finally {
            raw.delete();
        }
        return words;
    }

    /** The payload of one event-stream frame, with both checksums verified. */
    private static byte[] payload(byte[] frame) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(frame);
        int total = b.getInt(), headers = b.getInt(), prelude = b.getInt();
        if (total != frame.length || prelude != crc(frame, 8) || b.getInt(total - 4) != crc(frame, total - 4)) {
            throw new IOException("bad_frame");
        }
        byte[] out = new byte[total - 16 - headers];
        System.arraycopy(frame, 12 + headers, out, 0, out.length);
        return out;
    }

    private static byte[] frame(Map<String, String> headers, byte[] payload) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(h);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8), value = e.getValue().getBytes(StandardCharsets.UTF_8);
            hd.writeByte(name.length);
            hd.write(name);
            hd.writeByte(7);
            hd.writeShort(value.length);
            hd.write(value);
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(f);
        out.writeInt(16 + h.size() + payload.length);
        out.writeInt(h.size());
        out.writeInt(crc(f.toByteArray(), 8));
        out.write(h.toByteArray());
        out.write(payload);
        out.writeInt(crc(f.toByteArray(), f.size()));
        return f.toByteArray();
    }

    private static int crc(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        return (int) crc.getValue();
    }
}
