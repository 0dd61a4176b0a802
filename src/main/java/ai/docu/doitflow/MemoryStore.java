/*
 * Keeps each captured memory, either shared text or a microphone session with audio segments, as a
 * directory in the app's files area holding one metadata.json plus the segments' .m4a files, and
 * serves listing, keyword search, transcript updates, a transcription work queue, deletion and ZIP
 * export over them. Every read-modify-write runs under the static LOCK: read() loads and validates
 * the JSON, the caller edits it in memory, refreshAsrSummary recomputes the counters, and save()
 * replaces the file atomically. Recording code calls createSession, then beginSegment and
 * finishSegment for each segment, and setSessionState when done. interruptAbandonedSessions and
 * recoverTranscriptionQueue repair state left behind by a stopped process. Exports are built in
 * the cache directory under EXPORT_IO_LOCK, while EXPORTING_IDS blocks deletion of any memory that
 * is being exported.
 */
package ai.docu.doitflow;

import android.content.Context;
import android.os.StatFs;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MemoryStore {
    /**
     * A lowercase-or-uppercase hex UUID; it is used both for memory directory names and for
     * segment ids, so an id can never contain a path separator or "..".
     */
    private static final String ID_PATTERN = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    /**
     * 100 MiB, that is 104,857,600 bytes; it caps a single export and also the total of the
     * completed exports kept in the cache.
     */
    private static final long MAX_EXPORT_CACHE = 100L * 1024L * 1024L;
    /**
     * Static, so every MemoryStore instance shares it; it guards all metadata reads and writes and
     * the EXPORTING_IDS set.
     */
    private static final Object LOCK = new Object();
    /**
     * Serializes the writing and trimming of export files, so that one export's cache cleanup
     * cannot delete another export's temporary or finished file.
     */
    private static final Object EXPORT_IO_LOCK = new Object();
    /**
     * Ids of memories with an export in progress; it is only touched while LOCK is held, and
     * delete() refuses any id found here.
     */
    private static final Set<String> EXPORTING_IDS = new HashSet<>();
    private final Context context;
    private final File root;

    public MemoryStore(Context context) {
        // The application context is kept rather than the caller's, so the store does not hold on
        // to a short-lived component.
        this.context = context.getApplicationContext();
        root = new File(this.context.getFilesDir(), "memories");
    }

    public List<JSONObject> list() throws IOException {
        synchronized (LOCK) {
        // ensureRoot creates the directory on first use, so an empty store lists as an empty
        // result instead of failing.
        ensureRoot();
        List<JSONObject> result = new ArrayList<>();
        File[] children = root.listFiles();
        if (children == null) throw new IOException("无法读取本地记忆目录");
        for (File child : children) {
            // Only directories named like a UUID count as memories; stray files and other names
            // are skipped.
            if (child.isDirectory() && child.getName().matches(ID_PATTERN)) {
                // An unreadable memory still appears in the list as a "corrupt" placeholder, so
                // one bad entry does not hide the rest.
                result.add(readOrCorrupt(child.getName()));
            }
        }
        // Sorts newest first by createdAt. Placeholders take their createdAt from the directory's
        // modification time, so they sort among real entries by that time.
        Collections.sort(result, (a, b) -> Long.compare(b.optLong("createdAt"), a.optLong("createdAt")));
        return result;
        }
    }

    public JSONObject get(String id) throws IOException {
        synchronized (LOCK) { return readOrCorrupt(id); }
    }

    public JSONObject addText(String app, String label, String text, String origin) throws IOException {
        synchronized (LOCK) {
        // Requires at least 64 MiB free in the files area before writing anything, and the text
        // must be non-blank and at most 200,000 chars.
        StatFs fs = new StatFs(context.getFilesDir().getAbsolutePath());
        if (fs.getAvailableBytes() < 64L * 1024L * 1024L) throw new IOException("可用空间不足 64 MB，未保存本次文字；请先整理存储");
        if (text == null || text.trim().isEmpty()) throw new IOException("没有可保存的文字");
        if (text.length() > 200_000) throw new IOException("单条文字超过 20 万字，请分段分享");
        long now = System.currentTimeMillis();
        JSONObject metadata = base("text", now);
        put(metadata, "title", safe(label, "主动分享") + " · 片段");
        put(metadata, "sourcePackage", safe(app, "unknown"));
        put(metadata, "sourceLabel", safe(label, "主动分享"));
        put(metadata, "origin", safe(origin, "user_shared_text"));
        // Text captured from the screen is saved only while collection is on, consent has a
        // positive timestamp, a session id exists and the source app is in the allowed list;
        // otherwise nothing is written.
        if ("consented_visible_screen".equals(origin)) {
            long consentAt = Prefs.get(context).getLong("screen_consent_at", 0L);
            String screenSession = Prefs.get(context).getString("screen_collection_session", "");
            List<String> apps = new ArrayList<>(Prefs.collectionApps(context));
            if (!Prefs.collecting(context) || consentAt <= 0L || screenSession == null || screenSession.isEmpty() || !apps.contains(app)) {
                throw new IOException("屏幕采集授权或范围已失效，未保存本次文字");
            }
            // Sorting gives allowedApps a stable order in the stored JSON, whatever order
            // Prefs.collectionApps returns.
            Collections.sort(apps);
            // Overrides the consentAt that base() set to the current time with the time consent
            // was actually recorded.
            put(metadata, "consentAt", consentAt);
            put(metadata, "consentGrantedAt", consentAt);
            put(metadata, "collectionSessionId", screenSession);
            put(metadata, "allowedApps", new JSONArray(apps));
            put(metadata, "consentScope", "visible_text_selected_apps");
            put(metadata, "capturedAt", metadata.optLong("createdAt"));
        }
        // The same string is written to text, transcript and originalText; later edits change text
        // and transcript but leave originalText as first shared.
        put(metadata, "text", text);
        put(metadata, "transcript", text);
        put(metadata, "originalText", text);
        put(metadata, "status", "saved");
        put(metadata, "endedAt", metadata.optLong("createdAt"));
        save(metadata);
        return metadata;
        }
    }

    public JSONObject createSession(String mode, long consentAt) throws IOException {
        synchronized (LOCK) {
        // By operator precedence this reads (mode is neither "segment" nor "continuous") OR
        // consentAt is not positive; either one rejects the session.
        if (!"segment".equals(mode) && !"continuous".equals(mode) || consentAt <= 0) {
            throw new IOException("请先选择采集范围并明确同意录音");
        }
        JSONObject metadata = base("audio_session", System.currentTimeMillis());
        put(metadata, "mode", mode);
        put(metadata, "consentAt", consentAt);
        put(metadata, "title", "continuous".equals(mode) ? "持续录音" : "本段录音");
        put(metadata, "sourcePackage", context.getPackageName());
        put(metadata, "sourceLabel", "用户主动开启的麦克风");
        put(metadata, "origin", "user_started_microphone");
        // The session starts as "starting", which isLive treats as live, so it cannot be deleted
        // or exported until setSessionState moves it to a non-live state.
        put(metadata, "status", "starting");
        put(metadata, "transcriptionStatus", "not_configured");
        save(metadata);
        return metadata;
        }
    }

    public JSONObject updateTranscript(String id, String text) throws IOException {
        synchronized (LOCK) {
        if (text == null || text.length() > 200_000) throw new IOException("文字为空或过长");
        // read() throws when the memory is a corrupt placeholder, so only a valid memory can be
        // edited.
        JSONObject metadata = read(id);
        put(metadata, "text", text);
        put(metadata, "transcript", text);
        // A positive editedAt from now on keeps later automatic transcripts from overwriting text,
        // and stops refreshAsrSummary from recomputing transcriptionStatus.
        put(metadata, "editedAt", System.currentTimeMillis());
        put(metadata, "transcriptionStatus", "user_edited");
        save(metadata);
        return metadata;
        }
    }

    public JSONObject setSegmentTranscript(String id, String segmentId, String transcript, String engine) throws IOException {
        synchronized (LOCK) {
        if (transcript == null || transcript.length() > 200_000) throw new IOException("转录文字为空或过长");
        JSONObject metadata = read(id);
        // read() rejects metadata without a segments array, so segments is never null here.
        JSONArray segments = metadata.optJSONArray("segments");
        StringBuilder automatic = new StringBuilder();
        boolean found = false;
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (segment == null) continue;
            // The matching segment is updated before its text is read below, so the rebuilt
            // automaticTranscript already holds the new transcript in its place.
            if (segmentId.equals(segment.optString("id"))) {
                if (!"recorded".equals(segment.optString("status"))) {
                    throw new IOException("请先停止并保存该音频片段");
                }
                // Only the first transcript is kept as originalAutomaticTranscript; later
                // re-transcriptions change only automaticTranscript.
                if (!segment.has("originalAutomaticTranscript")) {
                    put(segment, "originalAutomaticTranscript", transcript);
                }
                put(segment, "automaticTranscript", transcript);
                put(segment, "transcriptEngine", safe(engine, "unknown"));
                put(segment, "transcribedAt", System.currentTimeMillis());
                // A blank transcript still counts as done, as "no_speech", so the segment leaves
                // the queue instead of being retried.
                put(segment, "asrState", transcript.trim().isEmpty()
                    ? "no_speech" : "ready");
                put(segment, "asrError", "");
                put(segment, "asrProgress", 100);
                found = true;
            }
            // Joins the non-blank automatic transcripts of all segments, in array order, with
            // newlines. For segments "a", "" and "b" the session text becomes "a\nb".
            String segmentText = segment.optString("automaticTranscript", "").trim();
            if (!segmentText.isEmpty()) {
                if (automatic.length() > 0) automatic.append('\n');
                automatic.append(segmentText);
            }
        }
        if (!found) throw new IOException("原音分段不存在");
        put(metadata, "automaticTranscript", automatic.toString());
        // Once the user has edited the session, the new automatic text goes only into
        // automaticTranscript and the status is flagged for review, so the edit is never lost.
        if (metadata.optLong("editedAt", 0) > 0) {
            put(metadata, "transcriptionStatus", "needs_review");
        } else {
            put(metadata, "text", automatic.toString());
            put(metadata, "transcript", automatic.toString());
            put(metadata, "transcriptionStatus", "automatic");
        }
        put(metadata, "transcriptEngine", safe(engine, "unknown"));
        // When editedAt is unset, this recomputes transcriptionStatus and can replace the
        // "automatic" set above. For example, if another segment is still queued, the status
        // becomes "queued".
        refreshAsrSummary(metadata);
        save(metadata);
        return metadata;
        }
    }

    public void setAutoTranscription(String id, boolean enabled) throws IOException {
        synchronized (LOCK) {
        JSONObject metadata = read(id);
        put(metadata, "autoTranscribe", enabled);
        put(metadata, "transcriptionScope", enabled ? "local_only" : "manual_only");
        JSONArray segments = metadata.optJSONArray("segments");
        // Enabling queues only recorded segments that have never had a transcript. Disabling does
        // not dequeue anything already queued; it only changes the flags.
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (segment != null && enabled && "recorded".equals(segment.optString("status"))
                && !segment.has("automaticTranscript")) {
                put(segment, "asrState", "queued");
            }
        }
        refreshAsrSummary(metadata);
        save(metadata);
        }
    }

    public List<JSONObject> timeline(String id) throws IOException {
        synchronized (LOCK) {
        JSONObject metadata = read(id);
        List<JSONObject> result = new ArrayList<>();
        // A text memory yields exactly one source built from its metadata. An audio session yields
        // one source per segment, including segments that have not been transcribed yet.
        if ("text".equals(metadata.optString("type"))) {
            result.add(source(metadata, null));
            return result;
        }
        JSONArray segments = metadata.optJSONArray("segments");
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (segment != null) result.add(source(metadata, segment));
        }
        return result;
        }
    }

    public List<JSONObject> sources(String id) throws IOException {
        synchronized (LOCK) {
        JSONObject metadata = read(id);
        // timeline() takes LOCK again; Java monitors are reentrant, so calling it while LOCK is
        // already held does not block.
        List<JSONObject> result = timeline(id);
        // Sources without text, such as untranscribed segments, are dropped, so only searchable
        // text is returned.
        result.removeIf(item -> item.optString("text").trim().isEmpty());
        // A user-edited session transcript is added as a separate source with the ":edited"
        // suffix, alongside the per-segment automatic transcripts.
        if ("audio_session".equals(metadata.optString("type"))
            && metadata.optLong("editedAt") > 0
            && !metadata.optString("text").trim().isEmpty()) {
            JSONObject edited = source(metadata, null);
            put(edited, "source_id", "memory:" + id + ":edited");
            put(edited, "type", "user_edited_transcript");
            put(edited, "isUserEdited", true);
            result.add(edited);
        }
        return result;
        }
    }

    /**
     * Not synchronized as a whole: list() and each sources() call take LOCK separately, so
     * memories can change between those calls during one search.
     */
    public List<JSONObject> search(String question, int limit) throws IOException {
        if (question != null && question.length() > 500)
            throw new IOException("检索问题最多 500 字，请缩短关键词");
        // A question that is null or made only of punctuation and whitespace returns no results.
        String normalizedQuestion = normalized(question == null ? "" : question);
        if (normalizedQuestion.isEmpty()) return new ArrayList<>();
        Set<String> terms = new HashSet<>();
        // Terms are split on whitespace and punctuation; single-character pieces are dropped
        // because they would match almost everything.
        for (String term : question.toLowerCase(Locale.ROOT).split("[\\s\\p{P}]+")) {
            if (term.length() > 1) terms.add(term);
        }
        // Han text has no word separators, so every pair of adjacent Han characters is a term.
        for (int i = 0; i + 1 < normalizedQuestion.length(); i++) {
            char a = normalizedQuestion.charAt(i);
            char b = normalizedQuestion.charAt(i + 1);
            if (Character.UnicodeScript.of(a) == Character.UnicodeScript.HAN
                && Character.UnicodeScript.of(b) == Character.UnicodeScript.HAN) {
                terms.add(normalizedQuestion.substring(i, i + 2));
            }
        }
        // Common question words are removed after the bigrams are built, so bigrams such as these
        // never add to the score.
        String[] stopWords = {"什么", "时候", "昨天", "今天", "那个", "这个", "帮我", "我们", "一下"};
        for (String stopWord : stopWords) terms.remove(stopWord);
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject memory : list()) {
            if ("corrupt".equals(memory.optString("status"))) continue;
            for (JSONObject source : sources(memory.optString("id"))) {
                String text = source.optString("text");
                String normalizedText = normalized(text);
                // A whole-question match dominates the score. For the question "会议 预算", the
                // normalized question is "会议预算" and the terms are {会议, 预算, 议预}; a text containing
                // "会议预算" scores 1000 + 4 + 2 + 2 + 2 = 1010.
                int score = normalizedText.contains(normalizedQuestion)
                    ? 1000 + normalizedQuestion.length() : 0;
                for (String term : terms) {
                    // Each term present adds its length, capped at 20, so a long term cannot
                    // outweigh a whole-question match.
                    if (normalizedText.contains(normalized(term))) score += Math.min(20, term.length());
                }
                if (score == 0) continue;
                put(source, "score", score);
                put(source, "match", "local_keyword");
                String lower = text.toLowerCase(Locale.ROOT);
                int start = 0;
                // The snippet starts 60 chars before the first hit of whichever term the HashSet
                // yields first. Terms are checked against the lowercased raw text, so a term that
                // only matches after normalization leaves start at 0.
                for (String term : terms) {
                    int hit = lower.indexOf(term);
                    if (hit >= 0) {
                        start = Math.max(0, hit - 60);
                        break;
                    }
                }
                put(source, "snippet", text.substring(start, Math.min(text.length(), start + 300)));
                // Long texts are cut to an 8,000-char window from the same start; text_start,
                // text_end and sourceTextLength let a caller locate the window in the full text.
                if (text.length() > 8_000) {
                    int end = Math.min(text.length(), start + 8_000);
                    put(source, "text", text.substring(start, end));
                    put(source, "text_start", start); put(source, "text_end", end);
                    put(source, "sourceTextLength", text.length());
                }
                results.add(source);
            }
        }
        // Sorts by score descending, and newer startedAt first when scores tie.
        Collections.sort(results, (a, b) -> {
            int score = Integer.compare(b.optInt("score"), a.optInt("score"));
            return score == 0 ? Long.compare(b.optLong("startedAt"), a.optLong("startedAt")) : score;
        });
        // The limit is clamped to 1..50. A limit of 0 returns at most 1 result, and a limit of 100
        // returns at most 50.
        return new ArrayList<>(results.subList(0, Math.min(results.size(), Math.max(1, Math.min(50, limit)))));
    }

    public JSONObject getSource(String sourceId) throws IOException {
        if (sourceId == null || !sourceId.startsWith("memory:")) throw new IOException("无效的来源编号");
        // A source id looks like "memory:<id>", "memory:<id>:segment:<segId>" or
        // "memory:<id>:edited", so parts[1] is always the memory id. The full string is then
        // matched exactly against the ids that sources() produces.
        String[] parts = sourceId.split(":");
        if (parts.length < 2) throw new IOException("无效的来源编号");
        for (JSONObject source : sources(parts[1])) {
            if (sourceId.equals(source.optString("source_id"))) return source;
        }
        throw new IOException("来源不存在或尚未完成转录");
    }

    /**
     * A null segment builds the source for the memory's own text; otherwise it builds the source
     * for that audio segment's automatic transcript.
     */
    private JSONObject source(JSONObject metadata, JSONObject segment) throws IOException {
        JSONObject source = new JSONObject();
        String id = metadata.optString("id");
        String segmentId = segment == null ? "" : segment.optString("id");
        // This id format is the one getSource parses, and sources() extends it with ":edited".
        put(source, "source_id", "memory:" + id + (segment == null ? "" : ":segment:" + segmentId));
        put(source, "memory_id", id); put(source, "sessionId", id); put(source, "segmentId", segmentId);
        put(source, "type", segment == null ? "shared_text" : "audio_transcript");
        put(source, "sourceLabel", metadata.optString("sourceLabel"));
        put(source, "sourcePackage", metadata.optString("sourcePackage"));
        put(source, "origin", metadata.optString("origin"));
        put(source, "consentAt", metadata.optLong("consentAt"));
        long start = segment == null ? metadata.optLong("startedAt") : segment.optLong("startedAt");
        long end = segment == null ? metadata.optLong("endedAt") : segment.optLong("endedAt");
        put(source, "startedAt", start); put(source, "endedAt", end);
        // Start and end times are stored under both camelCase and snake_case keys, so readers of
        // either naming find them.
        put(source, "started_at", start); put(source, "ended_at", end);
        put(source, "text", segment == null ? metadata.optString("text")
            : segment.optString("automaticTranscript"));
        put(source, "asrState", segment == null ? "text" : segment.optString("asrState", "not_requested"));
        put(source, "audioStatus", segment == null ? "not_audio" : segment.optString("status"));
        put(source, "asrError", segment == null ? "" : segment.optString("asrError"));
        put(source, "fileName", segment == null ? "" : segment.optString("fileName"));
        put(source, "engine", segment == null ? "user_text"
            : segment.optString("transcriptEngine", LocalTranscriber.ENGINE));
        put(source, "isUserEdited", segment == null && metadata.optLong("editedAt") > 0);
        return source;
    }

    private static String normalized(String text) {
        // Lowercases and removes all punctuation, separator and whitespace characters. For
        // example, "Hello, World!" becomes "helloworld", so matching ignores spacing and
        // punctuation.
        return text.toLowerCase(Locale.ROOT).replaceAll("[\\p{P}\\p{Z}\\s]", "");
    }

    /**
     * Package-private work-queue entry point: it picks one due segment, marks it as processing and
     * returns its source, or returns null when nothing is due.
     */
    JSONObject claimNextTranscription() throws IOException {
        synchronized (LOCK) {
        List<JSONObject> memories = list();
        // list() returns newest first, so reversing it makes the oldest session's segments get
        // claimed first.
        Collections.reverse(memories);
        for (JSONObject metadata : memories) {
            if (!"audio_session".equals(metadata.optString("type"))) continue;
            JSONArray segments = metadata.optJSONArray("segments");
            for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = segments.optJSONObject(i);
                if (segment == null || !"recorded".equals(segment.optString("status"))) continue;
                String state = segment.optString("asrState");
                if (!"queued".equals(state) && !"retry".equals(state)) continue;
                // Segments in backoff are skipped until asrNextAttemptAt has passed; a value of 0
                // means due now.
                if (segment.optLong("asrNextAttemptAt") > System.currentTimeMillis()) continue;
                put(segment, "asrState", "processing");
                put(segment, "asrAttempts", segment.optInt("asrAttempts") + 1);
                put(segment, "asrStartedAt", System.currentTimeMillis());
                put(segment, "asrProgress", 0);
                refreshAsrSummary(metadata);
                // The claim is saved before returning, so another claimant sees "processing" and
                // cannot take the same segment.
                save(metadata);
                return source(metadata, segment);
            }
        }
        return null;
        }
    }

    /**
     * Returns every segment left as "processing" by a stopped process to the queue. The attempt
     * counted by the claim is taken back, so an interruption does not use up a retry.
     */
    void recoverTranscriptionQueue() throws IOException {
        synchronized (LOCK) {
        for (JSONObject metadata : list()) {
            if (!"audio_session".equals(metadata.optString("type"))) continue;
            JSONArray segments = metadata.optJSONArray("segments");
            boolean changed = false;
            for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = segments.optJSONObject(i);
                if (segment != null && "processing".equals(segment.optString("asrState"))) {
                    put(segment, "asrState", "queued");
                    put(segment, "asrAttempts", Math.max(0, segment.optInt("asrAttempts") - 1));
                    put(segment, "asrError", "上次转录被系统暂停，等待继续；录音不会自动恢复");
                    changed = true;
                }
            }
            if (changed) { refreshAsrSummary(metadata); save(metadata); }
        }
        }
    }

    /**
     * With retry set, the attempt is taken back and the segment is queued at once. Otherwise the
     * attempt stands and the segment waits for a backoff, or fails for good at 3 or more attempts.
     */
    void transcriptionFailure(String id, String segmentId, String message, boolean retry) throws IOException {
        synchronized (LOCK) {
        JSONObject metadata = read(id);
        JSONArray segments = metadata.optJSONArray("segments");
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (segment != null && segmentId.equals(segment.optString("id"))) {
                int attempts = segment.optInt("asrAttempts");
                if (retry) {
                    attempts = Math.max(0, attempts - 1);
                    put(segment, "asrAttempts", attempts);
                }
                put(segment, "asrState", retry ? "queued"
                    : attempts >= 3 ? "failed" : "retry");
                put(segment, "asrError", message == null ? "转录未完成，原音保留" : message);
                // The backoff is one minute per attempt, capped at 15 minutes. For example, after
                // a first failed attempt the segment is "retry" and due in 60 s; after the third
                // it is "failed".
                put(segment, "asrNextAttemptAt",
                    retry ? 0L : System.currentTimeMillis() + Math.min(15L * 60_000L, attempts * 60_000L));
            }
        }
        refreshAsrSummary(metadata);
        save(metadata);
        }
    }

    /**
     * A user-requested retry resets the attempt counter and the backoff, so even a "failed"
     * segment gets a fresh 3 attempts.
     */
    public void retryTranscription(String id, String segmentId) throws IOException {
        synchronized (LOCK) {
        JSONObject metadata = read(id);
        JSONArray segments = metadata.optJSONArray("segments");
        boolean found = false;
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (segment == null || !segmentId.equals(segment.optString("id"))) continue;
            if (!"recorded".equals(segment.optString("status"))) throw new IOException("请先保存可用原音");
            // Refuses a segment that is currently claimed, because queuing it again could let two
            // workers transcribe it.
            if ("processing".equals(segment.optString("asrState"))) throw new IOException("此段正在转录");
            put(segment, "asrState", "queued");
            put(segment, "asrAttempts", 0); put(segment, "asrNextAttemptAt", 0); found = true;
        }
        if (!found) throw new IOException("原音分段不存在");
        refreshAsrSummary(metadata); save(metadata);
        }
    }

    /**
     * Counts segment states across all memories in one locked pass; "retry" counts as queued, and
     * "ready" and "no_speech" both count as completed.
     */
    public JSONObject transcriptionQueueStatus() throws IOException {
        synchronized (LOCK) {
        JSONObject status = new JSONObject();
        int queued = 0; int processing = 0; int failed = 0; int completed = 0;
        for (JSONObject metadata : list()) {
            JSONArray segments = metadata.optJSONArray("segments");
            // Placeholders for corrupt memories carry an empty segments array, but this guard also
            // covers any entry without one.
            if (segments == null) continue;
            for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = segments.optJSONObject(i);
                if (segment == null) continue;
                String state = segment.optString("asrState");
                if ("queued".equals(state) || "retry".equals(state)) queued++;
                else if ("processing".equals(state)) processing++;
                else if ("failed".equals(state)) failed++;
                else if ("ready".equals(state) || "no_speech".equals(state)) completed++;
            }
        }
        put(status, "queued", queued); put(status, "processing", processing);
        put(status, "failed", failed); put(status, "completed", completed);
        return status;
        }
    }

    /**
     * Recounts the per-state segment totals into asrQueued, asrProcessing, asrCompleted and
     * asrFailed. Every mutating method calls it just before save().
     */
    private static void refreshAsrSummary(JSONObject metadata) throws IOException {
        JSONArray segments = metadata.optJSONArray("segments");
        int queued = 0; int processing = 0; int completed = 0; int failed = 0;
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (segment == null) continue;
            String state = segment.optString("asrState");
            if ("queued".equals(state) || "retry".equals(state)) queued++;
            else if ("processing".equals(state)) processing++;
            else if ("failed".equals(state)) failed++;
            else if ("ready".equals(state) || "no_speech".equals(state)) completed++;
        }
        put(metadata, "asrQueued", queued);
        put(metadata, "asrProcessing", processing);
        put(metadata, "asrCompleted", completed);
        put(metadata, "asrFailed", failed);
        // A user edit takes precedence over the automatic transcription status.
        if (metadata.optLong("editedAt") <= 0) {
            // The most active state wins: any processing gives "processing", then queued, then
            // failed. For example, one failed and two ready segments give "failed"; all ready
            // gives "automatic".
            String status = processing > 0 ? "processing"
                : queued > 0 ? "queued"
                : failed > 0 ? "failed"
                : completed > 0 ? "automatic" : "not_configured";
            put(metadata, "transcriptionStatus", status);
        }
    }

    public void delete(String id) throws IOException {
        synchronized (LOCK) {
        // Refuses while an export holds this id, so the directory is not removed while its files
        // are being zipped.
        if (EXPORTING_IDS.contains(id)) {
            throw new IOException("此条记忆正在导出，请完成后再删除");
        }
        JSONObject metadata = readOrCorrupt(id);
        // Checks both the stored status and RecordService's view, since a live recorder may not
        // have saved its state yet.
        if (isLive(metadata.optString("status")) || activeRecording(id)) {
            throw new IOException("请先停止录音，再删除这条记忆");
        }
        File cacheRoot = new File(context.getCacheDir(), "exports");
        File[] caches = cacheRoot.listFiles();
        if (caches != null) {
            for (File cache : caches) {
                String name = cache.getName();
                // Matches both the older "<id>.zip" name and the "<id>-<uuid>.zip" and ".tmp"
                // names that exportZipInternal writes. Cached exports are removed first, so a
                // failure here leaves the memory itself intact.
                if ((name.equals("doit-memory-" + id + ".zip") || name.startsWith("doit-memory-" + id + "-")) && !cache.delete()) {
                    throw new IOException("无法清除导出缓存，记忆尚未删除，请重试");
                }
            }
        }
        deleteTree(directory(id));
        // MemoryCloudSync is told only after the local files are gone; any failure earlier throws
        // and skips this call.
        MemoryCloudSync.onMemoryDeleted(context, id);
        }
    }

    public File exportZip(String id) throws IOException {
        return exportZipInternal(id, null);
    }

    public File exportSegmentZip(String id, String segmentId) throws IOException {
        // The segment id must be UUID-shaped before it is compared with stored ids or used for a
        // file.
        if (segmentId == null || !segmentId.matches(ID_PATTERN)) {
            throw new IOException("无效的分段编号");
        }
        return exportZipInternal(id, segmentId);
    }

    private File exportZipInternal(String id, String segmentId) throws IOException {
        JSONObject metadata;
        // All metadata checks and the in-memory trimming happen under LOCK. The object is a fresh
        // copy from disk and is never saved, so the single-segment edits below change only the
        // exported JSON.
        synchronized (LOCK) {
            metadata = readOrCorrupt(id);
            if (isLive(metadata.optString("status")) || activeRecording(id)) {
                throw new IOException("请先停止录音，再导出完整证据");
            }
            if (segmentId != null) {
                JSONArray segments = metadata.optJSONArray("segments");
                JSONObject selected = null;
                if (segments != null) for (int i = 0; i < segments.length(); i++) {
                    JSONObject segment = segments.optJSONObject(i);
                    if (segment != null && segmentId.equals(segment.optString("id"))) {
                        selected = segment;
                        break;
                    }
                }
                // A corrupt placeholder has no segments, so single-segment export always fails for
                // it; the whole-memory export is used instead.
                if (selected == null) throw new IOException("原音分段不存在，损坏会话请使用原始证据导出");
                if (!audioFile(id, selected.optString("fileName")).isFile()) {
                    throw new IOException("此段没有保留的原音文件");
                }
                JSONArray only = new JSONArray();
                only.put(selected);
                put(metadata, "segments", only);
                String text = selected.optString("automaticTranscript", "");
                put(metadata, "text", text);
                put(metadata, "transcript", text);
                put(metadata, "automaticTranscript", text);
                put(metadata, "originalText", "");
                put(metadata, "transcriptionStatus", selected.has("automaticTranscript")
                    ? "automatic_segment" : "not_configured");
                put(metadata, "transcriptEngine", selected.optString("transcriptEngine", ""));
                metadata.remove("editedAt");
                put(metadata, "exportScope", "single_segment");
                put(metadata, "exportedSegmentId", segmentId);
                put(metadata, "exportNote", "仅导出选中原音分段及该段自动转录，不含其他分段或会话级人工编辑");
            }
            // Registers the export while still holding LOCK, so a concurrent delete or a second
            // export of the same memory is refused. The finally block below always removes the id
            // again.
            if (!EXPORTING_IDS.add(id)) {
                throw new IOException("此条记忆已经在导出，请稍候");
            }
        }
        File finalFile;
        // LOCK is released before EXPORT_IO_LOCK is taken and taken again only after it is
        // released, so the two locks are never held together.
        try { synchronized (EXPORT_IO_LOCK) {
        File cacheDir = new File(context.getCacheDir(), "exports");
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("无法创建导出目录");
        }
        // A random suffix gives each export a unique file name; the archive is written to a ".tmp"
        // sibling and renamed at the end, so the cache never lists a half-written zip.
        String name = "doit-memory-" + id + "-" + UUID.randomUUID() + ".zip";
        finalFile = new File(cacheDir, name);
        File tmp = new File(cacheDir, name + ".tmp");
        String payload = json(metadata);
        // Upper bound of the archive size: metadata, transcript, raw files and 1 MB of overhead.
        long estimated = payload.getBytes(StandardCharsets.UTF_8).length
            + metadata.optString("text", "").getBytes(StandardCharsets.UTF_8).length
            + 1024L * 1024L;
        // A whole export counts every regular, non-link file in the memory directory, including
        // metadata.json itself, on top of the payload estimate.
        if (segmentId == null) {
            File[] files = directory(id).listFiles();
            if (files == null) throw new IOException("无法读取待导出原始文件");
            for (File file : files) {
                if (file.isFile() && file.getCanonicalFile().equals(file.getAbsoluteFile())) {
                    estimated += file.length();
                }
            }
        } else {
            estimated += audioFile(id, metadata.optJSONArray("segments")
                .optJSONObject(0).optString("fileName")).length();
        }
        if (estimated > MAX_EXPORT_CACHE) {
            throw new IOException("此导出超过 100 MB 缓存上限，请分段保存原音");
        }
        // Before writing, leftover ".zip.tmp" files are deleted and old exports trimmed to make
        // room. EXPORT_IO_LOCK ensures no other export's temporary file is in progress.
        trimExportCache(cacheDir, estimated, true);
        // The estimate also bounds the stream, so an archive that grows past it fails mid-write
        // instead of filling the disk.
        try (ZipOutputStream zip = new ZipOutputStream(new BoundedOutputStream(
            new FileOutputStream(tmp), estimated))) {
            // A corrupt memory exports its raw files as they are, rather than the placeholder JSON
            // as if it were real metadata.
            if ("corrupt".equals(metadata.optString("status"))) {
                zipCorruptEvidence(zip, id, metadata);
            } else {
            zipText(zip, "metadata.json", json(metadata));
            zipText(zip, "transcript.txt", metadata.optString("text", ""));
            zipText(zip, "README.txt", "Doit Flow 本地记忆导出\n"
                + "metadata.json 保留采集时间、来源、用户同意时间与原音分段。\n"
                + "transcript.txt 为当前全文；transcriptionStatus、transcriptEngine 和 editedAt 区分自动转录与人工编辑。转录不等于事实核验。\n"
                + "originalText（文字分享时）保留最初提供的内容；音频分段中的自动转录保留引擎与时间。\n"
                + "音频仅来自用户主动开启的麦克风，不含其他 App 的内部音轨。\n"
                + "时间均为 UTC epoch 毫秒。没有文件的 interrupted/error 段可能因系统中断而不可播放。\n");
            JSONArray segments = metadata.optJSONArray("segments");
            if (segments != null) {
                for (int i = 0; i < segments.length(); i++) {
                    JSONObject segment = segments.optJSONObject(i);
                    if (segment == null) continue;
                    File audio = audioFile(id, segment.optString("fileName"));
                    // Segments whose audio file was deleted or never written are skipped; only
                    // existing files go into the archive.
                    if (audio.isFile()) zipFile(zip, "audio/" + audio.getName(), audio);
                }
            }
            }
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        // The size is checked again against the cap now that the compressed size is known.
        if (tmp.length() > MAX_EXPORT_CACHE) {
            tmp.delete();
            throw new IOException("此导出超过 100 MB 缓存上限，请分段保存原音");
        }
        // Trims again with the real size, without touching temporary files, so this export's own
        // ".tmp" survives until it is renamed.
        trimExportCache(cacheDir, tmp.length(), false);
        if (!tmp.renameTo(finalFile)) {
            tmp.delete();
            throw new IOException("导出文件无法完成，请重试");
        }
        } // synchronized EXPORT_IO_LOCK
        } finally {
            synchronized (LOCK) { EXPORTING_IDS.remove(id); }
        }
        return finalFile;
    }

    /**
     * Keeps the completed export cache within the 100 MiB cap and at most five files, counting the
     * file about to be added.
     */
    private static void trimExportCache(File cacheDir, long incomingBytes, boolean removeTmp) throws IOException {
        File[] files = cacheDir.listFiles();
        if (files == null) throw new IOException("无法读取导出缓存");
        List<File> completed = new ArrayList<>();
        long total = 0;
        for (File file : files) {
            String name = file.getName();
            if (!name.startsWith("doit-memory-")) continue;
            // Temporary files are removed only when removeTmp is set, which happens before a new
            // archive is written and never while this export's own .tmp is pending.
            if (name.endsWith(".zip.tmp") && removeTmp && !file.delete()) {
                throw new IOException("无法清理临时导出缓存");
            }
            if (name.endsWith(".zip") && file.isFile()) {
                completed.add(file); total += file.length();
            }
        }
        Collections.sort(completed,
            (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // Oldest exports go first until fewer than five remain and the new one fits the cap.
        while (!completed.isEmpty() && (completed.size() >= 5
            || total + incomingBytes > MAX_EXPORT_CACHE)) {
            File old = completed.remove(0);
            long size = old.length();
            if (!old.delete()) throw new IOException("无法清理旧导出缓存");
            total -= size;
        }
    }

    /**
     * Returns a file only when the name is recorded in one of the memory's segments, so a caller
     * cannot reach other files in the directory by name.
     */
    public File getAudioFile(String id, String fileName) throws IOException {
        synchronized (LOCK) {
        JSONArray segments = read(id).optJSONArray("segments");
        if (segments != null) for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (segment != null && fileName.equals(segment.optString("fileName"))) return audioFile(id, fileName);
        }
        throw new IOException("原音分段不存在");
        }
    }

    JSONObject beginSegment(String id) throws IOException {
        synchronized (LOCK) {
        JSONObject metadata = read(id);
        JSONArray segments = metadata.optJSONArray("segments");
        // Kept for metadata without a segments array, although read() rejects such metadata before
        // this point.
        if (segments == null) { segments = new JSONArray(); put(metadata, "segments", segments); }
        String segmentId = UUID.randomUUID().toString();
        JSONObject segment = new JSONObject();
        put(segment, "id", segmentId);
        // The file name is derived from the segment's UUID, so it always passes the name pattern
        // that audioFile checks.
        put(segment, "fileName", segmentId + ".m4a");
        put(segment, "startedAt", System.currentTimeMillis());
        put(segment, "endedAt", 0); put(segment, "status", "recording");
        put(segment, "source", "microphone");
        segments.put(segment);
        // The session is marked as recording in the same save, so isLive blocks delete and export
        // from this point on.
        put(metadata, "status", "recording");
        save(metadata);
        return segment;
        }
    }

    void finishSegment(String id, String segmentId, boolean recorded, String message) throws IOException {
        synchronized (LOCK) {
        JSONObject metadata = read(id);
        JSONArray segments = metadata.optJSONArray("segments");
        if (segments != null) for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (segment == null || !segmentId.equals(segment.optString("id"))) continue;
            put(segment, "endedAt", System.currentTimeMillis());
            put(segment, "status", recorded ? "recorded" : "error");
            put(segment, "error", safe(message, ""));
            File file = audioFile(id, segment.optString("fileName"));
            // A failed segment's partial audio file is deleted and its size recorded as 0, so only
            // "recorded" segments ever carry audio.
            if (!recorded) file.delete();
            put(segment, "bytes", recorded && file.isFile() ? file.length() : 0L);
            // Recorded segments are queued for transcription only when the session has
            // autoTranscribe on; otherwise they stay without an asrState until one is requested.
            if (recorded && metadata.optBoolean("autoTranscribe", false)) {
                put(segment, "asrState", "queued");
                put(segment, "asrAttempts", 0); put(segment, "asrNextAttemptAt", 0);
            } else if (!recorded) {
                put(segment, "asrState", "unavailable");
            }
            // Segment ids are unique, so the loop stops at the first match; an unknown id changes
            // nothing but still resaves the metadata.
            break;
        }
        refreshAsrSummary(metadata);
        save(metadata);
        }
    }

    void setSessionState(String id, String state, String error) throws IOException {
        synchronized (LOCK) {
        JSONObject metadata = read(id);
        put(metadata, "status", state);
        put(metadata, "error", safe(error, ""));
        // endedAt is set only when the session leaves the live states, so pausing does not stamp
        // an end time.
        if (!isLive(state)) put(metadata, "endedAt", System.currentTimeMillis());
        save(metadata);
        }
    }

    /**
     * Marks every live session other than activeId as interrupted, along with any segment still
     * "recording". Their endedAt is set to 0, because the real end time is unknown.
     */
    void interruptAbandonedSessions(String activeId) throws IOException {
        synchronized (LOCK) {
        for (JSONObject metadata : list()) {
            String id = metadata.optString("id");
            if ("corrupt".equals(metadata.optString("status")) || id.equals(activeId)
                || !isLive(metadata.optString("status"))) continue;
            JSONArray segments = metadata.optJSONArray("segments");
            if (segments != null) for (int i = 0; i < segments.length(); i++) {
                JSONObject segment = segments.optJSONObject(i);
                if (segment != null && "recording".equals(segment.optString("status"))) {
                    put(segment, "status", "interrupted");
                    put(segment, "endedAt", 0);
                    put(segment, "error", "上次录音被系统中断，文件可能不完整");
                }
            }
            put(metadata, "status", "interrupted");
            put(metadata, "error", "上次录音意外结束；未自动恢复");
            put(metadata, "endedAt", 0);
            save(metadata);
        }
        }
    }

    /**
     * Builds the common fields of a new memory under a fresh UUID; consentAt starts as the
     * creation time and callers may override it.
     */
    private JSONObject base(String type, long now) throws IOException {
        JSONObject metadata = new JSONObject();
        put(metadata, "schemaVersion", 1);
        put(metadata, "id", UUID.randomUUID().toString());
        put(metadata, "type", type); put(metadata, "createdAt", now);
        put(metadata, "startedAt", now); put(metadata, "endedAt", 0);
        put(metadata, "consentAt", now); put(metadata, "userInitiated", true);
        put(metadata, "text", ""); put(metadata, "transcript", "");
        put(metadata, "originalText", "");
        put(metadata, "error", ""); put(metadata, "segments", new JSONArray());
        return metadata;
    }

    private JSONObject read(String id) throws IOException {
        try {
        File file = new File(directory(id), "metadata.json");
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
                // Stops at 16 MiB of metadata, so an oversized file cannot exhaust memory and the
                // memory is reported as corrupt instead.
                if (buffer.size() > 16 * 1024 * 1024) {
                    throw new IOException("记忆元数据过大");
                }
            }
            JSONObject metadata = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
            // Accepts only metadata whose id matches the directory, whose type is "text" or
            // "audio_session", and which has a status and a segments array. Every method relying
            // on read() can depend on these.
            if (!id.equals(metadata.optString("id"))
                || !("text".equals(metadata.optString("type"))
                || "audio_session".equals(metadata.optString("type")))
                || metadata.optString("status").isEmpty()
                || metadata.optJSONArray("segments") == null) {
                throw new IOException("记忆元数据结构损坏或版本不受支持");
            }
            return metadata;
        }
        } catch (JSONException e) {
            throw new IOException("本地记忆无法读取，请保留文件排查", e);
        }
    }

    // An unreadable memory is shown as a placeholder; its files stay untouched on disk.
    private JSONObject readOrCorrupt(String id) throws IOException {
        File directory = directory(id);
        // A missing directory is reported as an error, while an existing directory with unreadable
        // metadata becomes the placeholder below.
        if (!directory.isDirectory()) throw new IOException("本地记忆不存在");
        try {
            return read(id);
        } catch (IOException e) {
            JSONObject corrupt = new JSONObject();
            put(corrupt, "id", id); put(corrupt, "type", "corrupt");
            put(corrupt, "status", "corrupt");
            put(corrupt, "title", "此记忆损坏 · 原始文件保留");
            put(corrupt, "text", "元数据无法读取。可导出原始元数据与音频排查，或确认后删除。没有自动覆盖源文件。");
            put(corrupt, "transcript", "");
            put(corrupt, "originalText", "");
            put(corrupt, "sourceLabel", "无法核实原始来源");
            put(corrupt, "origin", "unreadable_metadata");
            // The placeholder has no real creation time, so the directory's modification time is
            // used and labelled filesystem_unverified.
            put(corrupt, "createdAt", directory.lastModified());
            put(corrupt, "timestampSource", "filesystem_unverified");
            put(corrupt, "consentAt", 0);
            put(corrupt, "segments", new JSONArray());
            put(corrupt, "error", "此条记忆无法读取，原始文件已保留；文件时间不等于录音或采集时间");
            return corrupt;
        }
    }

    /**
     * Writes an explanatory status file and README, then copies the raw metadata, the side files
     * an interrupted AtomicFile write can leave, and the audio files as they are.
     */
    private void zipCorruptEvidence(ZipOutputStream zip, String id, JSONObject status) throws IOException {
        zipText(zip, "recovery-status.json", json(status));
        zipText(zip, "README.txt", "此记录元数据损坏，Doit 未修改原始文件。\n"
            + "raw/ 为保留的原始 metadata.json、写入备份/临时文件与 M4A 音频。\n"
            + "recovery-status.json 是导出说明，不是原始元数据。\n"
            + "无法从损坏元数据验证来源、同意时间、采集时间或音频可播放性。\n");
        File[] files = directory(id).listFiles();
        if (files == null) throw new IOException("无法读取损坏记忆的原始文件");
        for (File file : files) {
            String name = file.getName();
            if (("metadata.json".equals(name) || "metadata.json.bak".equals(name)
                || "metadata.json.new".equals(name)
                || name.matches(ID_PATTERN + "\\.m4a")) && file.isFile()
                && file.getCanonicalFile().equals(file.getAbsoluteFile())) {
                zipFile(zip, "raw/" + name, file);
            }
        }
    }

    private void save(JSONObject metadata) throws IOException {
        File dir = directory(metadata.optString("id"));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("无法创建本地记忆");
        // AtomicFile writes to a separate file and swaps it in on finishWrite; failWrite discards
        // a partial write, so the previous metadata.json stays readable if writing fails.
        AtomicFile atomic = new AtomicFile(new File(dir, "metadata.json"));
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(json(metadata).getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
        } catch (IOException e) {
            if (output != null) atomic.failWrite(output);
            throw e;
        }
    }

    private File directory(String id) throws IOException {
        ensureRoot();
        // Checks the id before building any path, so nothing outside the root can be addressed.
        if (id == null || !id.matches(ID_PATTERN)) throw new IOException("无效的记忆编号");
        File directory = new File(root.getCanonicalFile(), id);
        // A memory directory that is a symbolic link resolves to a different canonical path and is
        // rejected.
        if (!directory.getCanonicalFile().equals(directory)) throw new IOException("记忆目录不能是符号链接");
        return directory;
    }

    private File audioFile(String id, String fileName) throws IOException {
        // Only a UUID-shaped name ending in ".m4a" is accepted, so the file always lies directly
        // inside the memory directory.
        if (fileName == null || !fileName.matches(ID_PATTERN + "\\.m4a")) throw new IOException("无效的原音文件名");
        File file = new File(directory(id), fileName);
        if (!file.getCanonicalFile().equals(file)) throw new IOException("原音文件不能是符号链接");
        return file;
    }

    private void ensureRoot() throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建本地记忆目录");
    }

    /**
     * A session that is starting, recording or paused counts as live; interrupted, error and other
     * states do not.
     */
    private static boolean isLive(String status) {
        return "starting".equals(status) || "recording".equals(status)
            || "paused".equals(status);
    }

    private static boolean activeRecording(String id) {
        // Compares with the session id and state that RecordService reports as current.
        return id.equals(RecordService.currentSessionId()) && isLive(RecordService.currentState());
    }

    // Links are removed themselves; their targets are never followed.
    private static void deleteTree(File target) throws IOException {
        // A path whose canonical form differs from its absolute form is treated as a link and
        // deleted itself.
        if (!target.getAbsoluteFile().equals(target.getCanonicalFile())) {
            if (!target.delete()) throw new IOException("无法删除记忆中的链接文件");
            return;
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) throw new IOException("无法读取待删除记忆");
            for (File child : children) deleteTree(child);
        }
        // The exists() check lets an entry that has already vanished count as deleted instead of
        // failing.
        if (target.exists() && !target.delete()) throw new IOException("本地记忆未完全删除，请重试");
    }

    private static void zipText(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static void zipFile(ZipOutputStream zip, String name, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[16384]; int read;
            while ((read = input.read(chunk)) != -1) zip.write(chunk, 0, read);
        }
        zip.closeEntry();
    }

    /**
     * Pretty-prints with an indent of 2, and wraps JSONException so callers handle only
     * IOException.
     */
    private static String json(JSONObject object) throws IOException {
        try { return object.toString(2); }
        catch (JSONException e) { throw new IOException("记忆序列化失败", e); }
    }

    /**
     * Wraps org.json's JSONException, for example for a non-finite double, as an IOException, so
     * every caller has a single failure type.
     */
    private static void put(JSONObject object, String key, Object value) throws IOException {
        try { object.put(key, value); }
        catch (JSONException e) { throw new IOException("记忆字段无法保存", e); }
    }

    private static String safe(String value, String fallback) {
        // Both null and the empty string fall back; a string of spaces is kept as it is.
        return value == null || value.isEmpty() ? fallback : value;
    }

    // Fails the write once more than the given number of bytes would be written.
    private static final class BoundedOutputStream extends FilterOutputStream {
        private final long limit;
        private long written;

        BoundedOutputStream(OutputStream output, long limit) {
            super(output);
            this.limit = limit;
        }

        @Override
        public void write(int value) throws IOException {
            // The limit is checked before writing, so a write that would pass it is never
            // forwarded and the written count stays at or below the limit.
            if (written + 1 > limit) throw new IOException("导出缓存达到保护上限");
            out.write(value);
            written++;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // FilterOutputStream routes write(byte[]) through this method, so the array form is
            // counted as well.
            if (written + length > limit) throw new IOException("导出缓存达到保护上限");
            out.write(buffer, offset, length);
            written += length;
        }
    }
}
