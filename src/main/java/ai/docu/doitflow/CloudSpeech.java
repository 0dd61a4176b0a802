/*
 * Streams audio samples to a cloud speech relay over a WebSocket and reports level, phase,
 * latency, partial and final text to a listener on the main thread. start() posts guard setup and
 * a prepare deadline, then a prepare thread checks consent, takes a speech lease, checks the
 * language and launches a capture thread, a send thread and connect(). Capture appends samples to
 * the shared audio buffer; the send thread waits for the relay's ready message, frames and sends
 * that audio, then sends one empty frame once capture is done. Every field shared between threads
 * is guarded by lock. Any failure goes through fail(), which marks the session terminal, destroys
 * pending audio and tears down the ticket call, socket and guards.
 */
package ai.docu.doitflow;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudSpeech implements AutoCloseable {
    /**
     * All times are milliseconds compared against elapsedRealtime; MAX_WS_QUEUE is the most bytes
     * allowed in the socket's outgoing queue before another audio frame is added.
     */
    private static final long PREPARE_MS = 15_000, DRAIN_MS = 15_000, MAX_AUDIO_MS = 60_000, MAX_WS_QUEUE = 7_000;
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    private final Context context;
    private final OfflineSpeech.Listener listener;
    private final PcmSource.Factory factory;

    /**
     * Each start() takes the next run number, and mark() publishes to lastTimings only while its
     * run is still the newest, so an older session never overwrites a newer snapshot.
     */
    private static final AtomicLong DIAGNOSTIC_RUN = new AtomicLong();
    private static volatile Map<String, Long> lastTimings = Collections.emptyMap();
    private final AwsEventStream decoder = new AwsEventStream();
    /**
     * Keyed by result id in first-seen order; parse() never lets a later partial replace a final
     * piece with the same id.
     */
    private final Map<String, Piece> pieces = new LinkedHashMap<>();
    /**
     * Milestone name mapped to milliseconds since startedAt; each name is recorded at most once.
     */
    private final Map<String, Long> timings = new LinkedHashMap<>();
    private final SpeechAudioBuffer audio = new SpeechAudioBuffer();
    private final Object lock = new Object();
    private volatile CloudSession.Credential scope;
    private volatile CloudSession.SpeechLease authorization;
    private volatile PcmSource source;
    private volatile WebSocket socket;
    // 持有 lock 时修改，cancel()/fail() 无锁读取。
    private volatile okhttp3.Call ticketCall;
    /**
     * terminal is set by success or by any failure, cancelled only by cancel(); inactive() is true
     * if either is set. ready is set only by the relay's ready message and gates all sending.
     */
    private volatile boolean started, cancelled, terminal, completed, ready;
    private volatile String phase = "", language = "";
    private long startedAt, captureBegan, captureEnded, readyAt, diagnosticRun;
    /**
     * Counts 16-bit samples appended to audio; capture stops at 960,000, which is 60 s at the
     * 16,000 Hz the relay must confirm.
     */
    private int captured;
    /**
     * Grows by each count passed to audio.discard; the ended message is accepted only when it
     * equals captured.
     */
    private long sent;
    private String sessionId;
    /**
     * stopRequested ends the capture loop, captureDone is set when the capture thread exits,
     * ending once the empty end frame is sent, and bufferFull when the buffer had no room for more
     * samples.
     */
    private volatile boolean stopRequested, captureDone, ending, bufferFull;
    /**
     * Read and written only in runnables run on the main handler.
     */
    private boolean receiverRegistered, prefsRegistered;

    /**
     * Returns the relay session id only after an accepted ended message, and an empty string while
     * running or after a failure or cancel.
     */
    public String completedSessionId() {
        synchronized (lock) { return completed && sessionId != null ? sessionId : ""; }
    }

    private static final class Piece {
        final String text;
        final double start;
        final boolean partial;
        Piece(String text, double start, boolean partial) { this.text = text; this.start = start; this.partial = partial; }
    }

    /**
     * Holds the application context rather than the caller's context; the public constructor
     * supplies the microphone factory.
     */
    CloudSpeech(Context c, OfflineSpeech.Listener l, PcmSource.Factory f) {
        context = c.getApplicationContext();
        listener = l;
        factory = f;
    }
    public CloudSpeech(Context c, OfflineSpeech.Listener l) { this(c, l, PcmSource.Microphone::new); }

    /**
     * Returns the newest run's timings as an unmodifiable map, or an empty map just after start().
     */
    public static Map<String, Long> latencySnapshot() { return lastTimings; }

    /**
     * Only the first call on an active instance proceeds. connectTimeout fails the session unless
     * ready arrives within PREPARE_MS.
     */
    public void start() {
        synchronized (lock) {
            if (started || inactive()) return;
            started = true;
            startedAt = now();
            diagnosticRun = DIAGNOSTIC_RUN.incrementAndGet();
            lastTimings = Collections.emptyMap();
        }
        main.post(this::installGuards);
        main.postDelayed(connectTimeout, PREPARE_MS);
        new Thread(this::prepare, "DoitCloudSpeechPrepare").start();
    }

    private void prepare() {
        try {
            requireConsent();
            // Acquiring the lease may block, so it is stored only if the session is still active
            // when the call returns.
            CloudSession.SpeechLease s = CloudSession.acquireSpeechLease(context);
            synchronized (lock) {
                if (inactive()) return;
                authorization = s;
                scope = s.credential;
            }
            language = Prefs.language(context);
            // Only these four language values are accepted; any other value fails through the
            // generic message in the catch below.
            if (!Arrays.asList("zh-CN", "en-US", "vi-VN", "auto").contains(language)) {
                throw new IOException("unsupported_stream_language");
            }
            requireAllowed(); checkPrepareDeadline();
            if (inactive()) return;
            // Capture and send threads start before the socket exists, so audio is buffered while
            // connecting and sendAudio waits for ready.
            new Thread(this::capture, "DoitCloudMicrophone").start();
            new Thread(this::sendAudio, "DoitCloudAudioSend").start();
            connect();
        } catch (Exception e) {
            fail("云端语音暂不可用；已停止收音并清除待发声音，可切换本机识别");
        }
    }

    private void connect() {
        try {
            if (inactive()) return;
            requireAllowed(); checkPrepareDeadline();
            // The run id is freshly generated for each connect; language_code carries the
            // validated preference.
            okhttp3.Call call = CloudClient.prepareSpeechSession(new JSONObject().put("run_id", java.util.UUID.randomUUID().toString()).put("language_code", language), scope);
            synchronized (lock) {
                if (inactive()) { call.cancel(); return; }
                // Publishing the call lets cancel() or fail() abort a blocking execute; if the
                // session ended before this point, the call is cancelled here instead.
                ticketCall = call;
            }
            JSONObject r = CloudClient.executeSpeechSession(call);
            mark("ticket");
            // Cleared only if it is still the same call, so a newer assignment is left alone.
            synchronized (lock) { if (ticketCall == call) ticketCall = null; }
            if (inactive()) return;
            requireAllowed(); checkPrepareDeadline();
            sessionId = r.optString("session_id"); CloudClient.requireUuid(sessionId);
            String ticket = r.optString("ticket");
            // The ticket must be 20 to 1024 characters from letters, digits, underscore and
            // hyphen.
            if (!ticket.matches("[A-Za-z0-9_-]{20,1024}")) throw new IOException("invalid_ticket");
            URI uri = new URI(r.optString("websocket_url"));
            // The URL must be wss on the one fixed relay host, on the default port or 443, with no
            // user info, query or fragment, and a path ending in this session id; anything else is
            // rejected before credentials are attached.
            if (!"wss".equals(uri.getScheme()) || !"speech-relay.example".equals(uri.getHost()) || uri.getUserInfo()!=null || uri.getRawQuery()!=null || uri.getFragment()!=null || (uri.getPort()!=-1 && uri.getPort()!=443) || !uri.getPath().equals("/api/v1/flow-native/dictations/stream/"+sessionId)) {
                throw new IOException("invalid_stream_url");
            }
            // Only 16 kHz mono signed 16-bit little-endian is accepted, which is what the
            // 960,000-sample cap assumes.
            if (r.optInt("sample_rate_hz") != 16000 || r.optInt("channels") != 1 || !"pcm_s16le".equals(r.optString("encoding"))) throw new IOException("unsupported_stream_format");
            Request request = new Request.Builder().url(uri.toString()).header("X-Doit-Client", CloudClient.PROTOCOL).header("Authorization", "Bearer " + scope.token).header("X-Expected-User-Id", scope.userId).header("X-Expected-Workspace-Id", scope.workspaceId).build();
            synchronized (lock) {
                if (inactive()) return;
                // The socket is assigned under lock so cancel() and fail() see it and can cancel
                // it.
                socket = CloudClient.speechHttp().newWebSocket(request, new WebSocketListener() {
                    @Override public void onOpen(WebSocket ws, Response response) {
                        synchronized (lock) {
                            if (inactive()) { ws.cancel(); return; }
                            socket = ws;
                        }
                        mark("ws_open");
                        try {
                            requireAllowed(); checkPrepareDeadline();
                            synchronized (lock) {
                                if (inactive()) return;
                                // A false return from send means the socket is closing or its
                                // queue is full; either is treated as a failed handshake.
                                if (!ws.send(new JSONObject().put("type", "auth").put("ticket", ticket).put("expected_user_id", scope.userId).put("expected_workspace_id", scope.workspaceId).toString())) {
                                    throw new IOException("stream_closed");
                                }
                            }
                        } catch (Exception e) { fail("云端语音握手没有完成；待发声音已清除，请重试"); }
                    }
                    @Override public void onMessage(WebSocket ws, String text) {
                        if (inactive()) return;
                        try {
                            // Control text frames longer than 8192 characters are rejected before
                            // JSON parsing.
                            if (text.length() > 8192) throw new IOException("control_frame_limit");
                            JSONObject m = new JSONObject(text);
                            String type = m.optString("type");
                            // A ready or ended message for a different session id, or of any other
                            // type, falls through to stream_rejected.
                            if ("ready".equals(type) && sessionId.equals(m.optString("session_id"))) {
                                requireAllowed(); checkPrepareDeadline();
                                synchronized (lock) {
                                    if (inactive()) return;
                                    // Only one ready per session is accepted; notifyAll wakes the
                                    // send thread waiting in lock.wait.
                                    if (ready) throw new IOException("duplicate_ready");
                                    readyAt = now();
                                    ready = true;
                                    lock.notifyAll();
                                }
                                main.removeCallbacks(connectTimeout);
                                mark("relay_ready");
                                // If the user already stopped or capture already ended, the phase
                                // goes straight to draining.
                                setPhase(stopRequested || captureDone ? "draining" : "streaming");
                            } else if ("ended".equals(type) && sessionId.equals(m.optString("session_id"))) {
                                decoder.finish(); requireAllowed();
                                final String done;
                                synchronized (lock) {
                                    if (inactive()) return;
                                    // Completion requires that the end frame was sent, capture
                                    // finished, no audio remains buffered, every captured sample
                                    // was sent and the status is done; otherwise it is treated as
                                    // a failure.
                                    if (!ending || !captureDone || audio.size() != 0 || sent != captured || !"done".equals(m.optString("status"))) {
                                        throw new IOException("incomplete_stream");
                                    }
                                    // completed and terminal are set together under lock, so other
                                    // threads see inactive() and stop; the final text joins only
                                    // non-partial pieces.
                                    completed = true; terminal = true; audio.destroy();
                                    done = joined(false);
                                    lock.notifyAll();
                                }
                                stopSource(); cleanup(); mark("final_done"); ws.close(1000, "complete");
                                // postTerminal still delivers after terminal is set and drops the
                                // result only if cancel() ran first.
                                postTerminal(() -> listener.onResult(done));
                            } else {
                                throw new IOException("stream_rejected");
                            }
                        } catch (Exception e) { fail("云端语音没有完整结束，已有文字可保留核对；待发声音已清除"); }
                    }
                    @Override public void onMessage(WebSocket ws, ByteString bytes) {
                        if (inactive()) return;
                        try {
                            requireAllowed();
                            // Binary frames before ready are a failure; one push may yield several
                            // decoded events, each parsed in order.
                            if (!ready) throw new IOException("stream_not_ready");
                            for (AwsEventStream.Event e : decoder.push(bytes.toByteArray())) parse(e);
                        } catch (Exception e) { fail("语音结果校验未通过，未自动填入"); }
                    }
                    @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
                        fail("云端语音连接中断；待发声音已清除，已有文字可保留核对");
                    }
                    @Override public void onClosed(WebSocket ws, int code, String reason) {
                        // A close after completion or after an earlier failure is ignored because
                        // inactive() is already true.
                        if (!completed && !inactive()) fail("云端语音未完整返回，未自动填入");
                    }
                });
            }
        } catch (Exception e) {
            // Subscription access errors surface their own message; all others share one generic
            // message.
            fail(SubscriptionAccess.isAccessError(e) ? e.getMessage() : "云端语音连接未完成；已停止收音并清除待发声音，请重试");
        }
    }

    private void parse(AwsEventStream.Event event) throws Exception {
        // Any message type other than event, such as a provider exception, fails the session;
        // events of other types are skipped.
        if (!"event".equals(event.headers.get(":message-type"))) throw new IOException("provider_exception");
        if (!"TranscriptEvent".equals(event.headers.get(":event-type"))) return;
        JSONArray results = new JSONObject(AwsEventStream.utf8(event.payload, 0, event.payload.length))
                .getJSONObject("Transcript").getJSONArray("Results");
        synchronized (lock) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject r = results.getJSONObject(i);
                String id = r.getString("ResultId");
                double start = r.getDouble("StartTime"), end = r.getDouble("EndTime");
                // Each result needs an id of 1 to 256 characters and finite times with 0 <= start
                // <= end <= 65 seconds.
                if (id.isEmpty() || id.length() > 256 || !Double.isFinite(start) || !Double.isFinite(end) || start < 0 || end < start || end > 65) {
                    throw new IOException("invalid_transcript");
                }
                String text = r.getJSONArray("Alternatives").getJSONObject(0).getString("Transcript");
                // At most 500 distinct result ids and 12,000 characters per piece are allowed.
                if (text.length() > 12_000 || (!pieces.containsKey(id) && pieces.size() >= 500)) throw new IOException("transcript_limit");
                boolean partial = r.getBoolean("IsPartial");
                Piece old = pieces.get(id);
                // Example: id A partial "hel" is stored, final "hello" replaces it, and a later
                // partial "hell" for A is ignored because the old piece is final.
                if (old == null || old.partial || !partial) pieces.put(id, new Piece(text, start, partial));
            }
        }
        String joined = joined(true);
        // joined() takes the lock itself, so this total-length check runs after the loop's lock is
        // released.
        if (joined.length() > 12_000) throw new IOException("transcript_limit");
        postProgress(() -> listener.onPartial(joined));
    }

    /**
     * Sorts pieces with TranscriptOrder.compare on start time and text. Example: "hi" at 0.0 and
     * "there" at 1.2 give "hi there" for en-US but "hithere" for zh-CN; "auto" gets spaces.
     */
    private String joined(boolean includePartial) {
        synchronized (lock) {
            List<Piece> all = new ArrayList<>(pieces.values());
            Collections.sort(all, (a, b) -> TranscriptOrder.compare(a.start, a.text, b.start, b.text));
            StringBuilder out = new StringBuilder();
            for (Piece p : all) {
                if (includePartial || !p.partial) {
                    if (out.length() > 0 && !language.startsWith("zh")) out.append(' ');
                    out.append(p.text);
                }
            }
            return out.toString();
        }
    }

    private void capture() {
        PcmSource local = null;
        MicrophoneGate.Lease microphone = null;
        // 1600 samples per read, which is 100 ms at 16 kHz.
        short[] buffer = new short[1600];
        try {
            if (inactive() || stopRequested) return;
            requireAllowed(); checkPrepareDeadline();
            if (factory.usesMicrophone()) {
                // Refuses while RecordService is recording or starting, then needs the LIVE
                // microphone gate; a null lease means another owner holds it.
                if (Arrays.asList("recording", "starting").contains(RecordService.currentState())) {
                    throw new IOException("memory_mic_in_use");
                }
                microphone = MicrophoneGate.tryAcquire(MicrophoneGate.Owner.LIVE);
                if (microphone == null) throw new IOException("microphone_in_use");
            }
            if (inactive() || stopRequested) return;
            local = factory.create();
            requireAllowed(); checkPrepareDeadline();
            // The source is published and started under lock after re-checking state, so a stop or
            // cancel between create and start never leaves a started source unrecorded.
            synchronized (lock) {
                if (inactive() || stopRequested) return;
                requireAllowed(); checkPrepareDeadline();
                source = local;
                local.start(); captureBegan = now();
                main.postDelayed(audioTimeout, MAX_AUDIO_MS);
            }
            mark("mic_started");
            // onReady is delivered only if capture is still running when the main thread reaches
            // it.
            main.post(() -> { if (!inactive() && !stopRequested && !captureDone) listener.onReady(); });
            setPhase(ready ? "streaming" : "capturing_connecting");
            while (!inactive() && !stopRequested) {
                requireAllowed(); checkPrepareDeadline();
                int limit;
                synchronized (lock) {
                    if (inactive() || stopRequested) break;
                    // 达到时长或总量上限时正常停止收音
                    if (captured >= 960_000 || now() - captureBegan >= MAX_AUDIO_MS) { stopRequested = true; break; }
                    // Example: with 959,000 samples captured, limit is at most 1000 even if the
                    // buffer has more room; before the socket exists the queue size passed is 0.
                    limit = Math.min(buffer.length,
                            Math.min(960_000 - captured, audio.available(socket == null ? 0 : socket.queueSize())));
                    // No room left means stop capturing normally with bufferFull set, so the phase
                    // shows buffer_full rather than draining.
                    if (limit <= 0) { bufferFull = true; stopRequested = true; break; }
                }
                int count = local.read(buffer, limit);
                // A negative count ends capture like end of input; zero or more than limit is a
                // failure.
                if (count < 0) break;
                if (count == 0 || count > limit) throw new IOException("invalid_pcm_count");
                requireAllowed(); double energy = 0;
                for (int i = 0; i < count; i++) energy += (double)buffer[i] * buffer[i];
                synchronized (lock) { if (inactive()) break; audio.append(buffer, count); captured += count; lock.notifyAll(); }
                Arrays.fill(buffer, (short) 0);
                // Level is RMS divided by 4500, capped at 1; an RMS of 2250 gives 0.5.
                float level = (float)Math.min(1, Math.sqrt(energy / count) / 4500);
                postProgress(() -> listener.onLevel(level));
            }
        } catch (Exception e) {
            // Errors after a stop request or termination are ignored, since stopping the source
            // can make a blocked read throw.
            if (!inactive() && !stopRequested) fail("麦克风或授权暂不可用；已停止收音并清除待发声音");
        } finally {
            Arrays.fill(buffer, (short) 0);
            try {
                if (local != null) {
                    // close() runs even if stop() throws.
                    try { local.stop(); } finally { local.close(); }
                }
            } finally {
                MicrophoneGate.Lease finalLease = microphone;
                if (finalLease != null) finalLease.close();
                main.removeCallbacks(audioTimeout);
                // captureDone and captureEnded are set under lock and notifyAll wakes the send
                // thread so it can finish draining.
                synchronized (lock) { if (source == local) source = null; captureDone = true; captureEnded = now(); lock.notifyAll(); }
                if (!inactive()) {
                    mark("capture_stopped");
                    // Zero captured samples fails; otherwise the phase shows why capture ended.
                    if (captured == 0) fail("本次没有录到声音，请点麦克风重新开始");
                    else setPhase(bufferFull ? "buffer_full" : "draining");
                }
            }
        }
    }

    private void sendAudio() {
        boolean end = false;
        try {
            while (!inactive()) {
                requireAllowed(); checkPrepareDeadline();
                boolean firstAudio = false;
                synchronized (lock) {
                    if (inactive()) return;
                    // Waits in 50 ms steps until ready; wait releases the lock so capture can keep
                    // appending.
                    if (!ready) { lock.wait(50); continue; }
                    if (captureDone) {
                        // Draining is timed from the later of capture end and ready; capture
                        // ending at 10 s with ready at 12 s leaves until 27 s.
                        long anchor = Math.max(captureEnded, readyAt);
                        if (now() - anchor > DRAIN_MS) throw new IOException("audio_drain_timeout");
                    }
                    WebSocket ws = socket;
                    if (ws == null) throw new IOException("stream_closed");
                    // With capture done and the buffer empty, one empty audio frame is sent as end
                    // of stream and the 35 s finalTimeout starts; later passes only wait.
                    if (captureDone && audio.size() == 0) {
                        if (captured == 0) throw new IOException("no_audio_captured");
                        if (!ending) {
                            requireAllowed();
                            if (!ws.send(okio.ByteString.of(AwsEventStream.audio(new byte[0])))) throw new IOException("stream_closed");
                            ending = end = true;
                            main.postDelayed(finalTimeout, 35_000);
                        }
                    } else if (audio.size() > 0 && ws.queueSize() < MAX_WS_QUEUE) {
                        // sendCount decides how much of the buffer to send from buffered size,
                        // samples sent, ready time and now; it may return 0, which sends nothing
                        // this pass.
                        int size = SpeechAudioBuffer.sendCount(audio.size(), sent, readyAt, now());
                        if (size > 0) {
                            // Audio is copied, not removed, and discarded only after send
                            // succeeds, so a frame that would overflow the queue stays buffered
                            // for the next pass.
                            byte[] pcm = audio.peekPcm(size);
                            byte[] frame = null;
                            try {
                                frame = AwsEventStream.audio(pcm);
                                requireAllowed();
                                if (inactive()) return;
                                if (ws.queueSize() + frame.length <= MAX_WS_QUEUE) {
                                    okio.ByteString value = okio.ByteString.of(frame);
                                    if (!ws.send(value)) throw new IOException("stream_closed");
                                    audio.discard(size);
                                    sent += size;
                                    firstAudio = true;
                                }
                            } finally {
                                // Both temporary copies are zeroed whether or not they were sent.
                                Arrays.fill(pcm, (byte) 0);
                                if (frame != null) Arrays.fill(frame, (byte) 0);
                            }
                        }
                    }
                    // Waits up to 25 ms unless audio was just sent; capture's notifyAll wakes it
                    // sooner.
                    if (!end && !firstAudio) lock.wait(25);
                }
                if (firstAudio) mark("first_audio");
                // After the end frame this thread exits; the relay's ended message completes the
                // session.
                if (end) { setPhase("finalizing"); return; }
            }
        } catch (Exception e) {
            // no_audio_captured gets its own message; every other error shares one.
            if (!inactive()) fail("no_audio_captured".equals(e.getMessage()) ? "本次没有录到声音，请点麦克风重新开始" : "已停止收音，但声音未完整送达；待发声音已清除，请重试");
        }
    }

    /**
     * Ends capture without ending the session: buffered audio still drains and the final result
     * still arrives.
     */
    public void stop() {
        synchronized (lock) { if (inactive()) return; stopRequested = true; lock.notifyAll(); }
        stopSource(); setPhase(bufferFull ? "buffer_full" : "draining");
    }

    /**
     * Runs even if already terminal; it clears audio and pieces, and later fail() calls return
     * early, so no onError follows.
     */
    public void cancel() {
        synchronized (lock) {
            cancelled = true; terminal = true; stopRequested = true; audio.destroy(); pieces.clear();
            lock.notifyAll();
        }
        stopSource(); okhttp3.Call tc = ticketCall; if (tc != null) tc.cancel();
        WebSocket s = socket; if (s != null) s.cancel(); cleanup();
    }

    /**
     * Runtime errors from stopping the source are ignored so teardown continues.
     */
    private void stopSource() { PcmSource s = source; if (s != null) try { s.stop(); } catch (RuntimeException ignored){} }
    private void requireConsent() throws IOException {
        android.content.SharedPreferences prefs = Prefs.get(context);
        // Both the feature switch and the consent preference must be true.
        if (!prefs.getBoolean("cloud_speech", false) || !prefs.getBoolean("cloud_speech_consent", false)) throw new IOException("cloud_audio_consent_required");
    }
    private void requireAllowed() throws IOException {
        requireConsent();
        CloudSession.SpeechLease active = authorization;
        if (active == null || !active.valid(context)) throw new IOException("account_changed");
        // Recording permission is checked only for factories that use the microphone.
        if (factory.usesMicrophone()
                && context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw new IOException("microphone_permission");
        }
    }
    private void checkPrepareDeadline() throws IOException {
        // Applies only until ready; after that the prepare deadline no longer matters.
        if (!ready && now() - startedAt >= PREPARE_MS) throw new IOException("stream_prepare_timeout");
    }
    private static long now() { return android.os.SystemClock.elapsedRealtime(); }
    private boolean inactive() { return cancelled || terminal; }
    /**
     * Only the first failure acts; it posts onError after cleanup, so the message survives the
     * cleared handler queue.
     */
    private void fail(String message) {
        synchronized (lock) {
            if (inactive()) return;
            terminal = true; stopRequested = true; audio.destroy(); lock.notifyAll();
        }
        stopSource(); okhttp3.Call tc=ticketCall; if(tc!=null) tc.cancel();
        WebSocket s=socket; if(s!=null) s.cancel(); cleanup(); postTerminal(() -> listener.onError(message));
    }

    /**
     * Duplicate phases are skipped, and the posted runnable delivers only if phase has not changed
     * again before it runs.
     */
    private void setPhase(String value) {
        synchronized (lock) { if (inactive() || value.equals(phase)) return; phase = value; }
        postProgress(() -> { if (value.equals(phase)) listener.onPhase(value); });
    }
    private void mark(String name) {
        final long value;
        synchronized (lock) {
            if (timings.containsKey(name)) return;
            value = Math.max(0, now() - startedAt); timings.put(name, value);
            // The snapshot is a fresh unmodifiable copy so readers never see the live map.
            if (DIAGNOSTIC_RUN.get() == diagnosticRun) lastTimings = Collections.unmodifiableMap(new LinkedHashMap<>(timings));
        }
        main.post(() -> { if (!cancelled) listener.onLatency(name, value); });
    }
    /**
     * Progress callbacks are dropped once the session is terminal; terminal callbacks are dropped
     * only after cancel().
     */
    private void postProgress(Runnable r) { main.post(() -> { if (!inactive()) r.run(); }); }
    private void postTerminal(Runnable r) { main.post(() -> { if (!cancelled) r.run(); }); }

    private final Runnable connectTimeout = () -> { if (!ready) fail("云端语音连接超时；已停止收音并清除待发声音，请重新说话"); };
    private final Runnable finalTimeout = () -> fail("语音结果等待超时，已有文字可保留核对；待发声音已清除");
    private final Runnable audioTimeout = () -> { if (!inactive() && !captureDone) stop(); };
    private final android.content.BroadcastReceiver accountChanges = new android.content.BroadcastReceiver() {
        @Override public void onReceive(Context c, android.content.Intent i) { checkGuard(); }
    };
    private final Runnable scopeInvalidated = this::checkScopeInvalidation;
    /**
     * Changing either consent preference fails at once; a cloud_disconnected change rechecks all
     * guards.
     */
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener preferenceChanges = (p, key) -> {
        if ("cloud_speech".equals(key) || "cloud_speech_consent".equals(key)) fail("云语音同意已变化；已停止收音并清除待发声音");
        else if ("cloud_disconnected".equals(key)) checkGuard();
    };
    private final Runnable guardTick = new Runnable() {
        // Rechecks guards every 200 ms until the session ends.
        @Override public void run() { if (inactive()) return; checkGuard(); if (!inactive()) main.postDelayed(this, 200); }
    };

    private void checkScopeInvalidation() {
        CloudSession.SpeechLease active = authorization;
        if (active != null && !active.valid(context)) fail("云端授权已变化；已停止收音并清除待发声音");
    }
    private void checkGuard() {
        if (inactive()) return;
        // requireAllowed runs only once a lease exists, since a null lease would throw
        // account_changed during preparation.
        try { requireConsent(); if (authorization != null) requireAllowed(); checkPrepareDeadline(); }
        catch (Exception e) { fail("授权、账号或连接已变化；已停止收音并清除待发声音"); }
    }
    /**
     * Runs on the main handler, so the registration flags are only touched there; the receiver is
     * not exported.
     */
    private void installGuards() {
        if (inactive()) return;
        try {
            context.registerReceiver(accountChanges,
                    new android.content.IntentFilter(CloudSession.ACTION_SESSION_CHANGED),
                    Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
            Prefs.get(context).registerOnSharedPreferenceChangeListener(preferenceChanges);
            prefsRegistered = true;
            CloudSession.addSpeechInvalidationListener(scopeInvalidated);
            checkGuard();
            if (!inactive()) main.post(guardTick);
        } catch (RuntimeException e) {
            fail("语音状态保护未就绪，没有继续收音");
        }
    }
    private void cleanup() {
        // Removes every pending main-thread post, including the timeouts, guardTick and queued
        // progress callbacks.
        main.removeCallbacksAndMessages(null);
        // Unregistration is posted to the main handler because the registration flags belong to
        // the main thread.
        main.post(() -> {
            if (receiverRegistered) {
                try { context.unregisterReceiver(accountChanges); } catch (RuntimeException ignored) {}
                receiverRegistered = false;
            }
            if (prefsRegistered) {
                Prefs.get(context).unregisterOnSharedPreferenceChangeListener(preferenceChanges);
                prefsRegistered = false;
            }
            CloudSession.removeSpeechInvalidationListener(scopeInvalidated);
        });
    }
    /**
     * Closing is the same as cancel(): no result or error is delivered.
     */
    @Override public void close() { cancel(); }
}
