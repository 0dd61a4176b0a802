/*
 * Keeps one account-and-workspace's chat history in a single JSON file in no-backup storage:
 * threads with their local turns, server copies of messages and actions, approval commands,
 * proactive settings and an event inbox. Every public operation holds the static LOCK, loads the
 * whole file with read(), changes that tree in memory and saves it with write(). A check that
 * throws before write therefore leaves the file as it was. Callers only ever get deep copies,
 * never live parts of the tree. Server data arrives through the merge and apply methods, which
 * check the owner scope and compare version numbers.
 */
package ai.docu.doitflow;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatStore {
    /**
     * Cap of 8 MiB on the serialized history, enforced both when reading and before writing.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Cap on threads per store, checked on read, on local creation and when a remote thread is
     * added.
     */
    private static final int MAX_THREADS = 250;
    /**
     * Cap on turns in one thread, checked only by enqueue; turns added by applyTurn do not count
     * against it.
     */
    private static final int MAX_TURNS = 2500;
    /**
     * Static, so every ChatStore in the process shares it, whatever its owner. Methods that call
     * other locked methods (claim calling turn and patch) rely on Java monitors being reentrant.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    private final File file;
    private final String owner;

    /**
     * The owner must be 1 to 200 characters long. The file name uses the SHA-256 of the owner, so
     * each scope gets its own file and the raw owner string never appears in the name.
     */
    public ChatStore(Context context, String owner) throws IOException {
        if (owner == null || owner.isEmpty() || owner.length() > 200) {
            throw new IOException("对话账号范围不可用");
        }
        this.owner = owner;
        this.context = context.getApplicationContext();
        File directory = new File(context.getNoBackupFilesDir(), "flow-chat");
        // Fails only if the directory is missing and cannot be created; an existing directory is
        // reused, including one another thread created at the same moment.
        if (!directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("本机对话存储不可用");
        }
        file = new File(directory, "history-" + hash(owner) + ".json");
    }

    /**
     * Builds the owner string in the form "userId:workspaceId". remoteOwner rebuilds the same form
     * from server records, so only records for this exact pair are accepted.
     */
    public static String scope(CloudSession.Credential credential) {
        return credential.userId + ":" + credential.workspaceId;
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters. The mask with 255 turns a signed
     * byte into 0..255 before formatting, so the byte -1 becomes "ff" rather than a negative
     * number.
     */
    static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 255));
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns the parsed root, or a fresh empty root when neither the file nor its AtomicFile
     * ".bak" backup exists. The fresh root is not saved until some caller writes.
     */
    private JSONObject read() throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        // The backup is checked as well because AtomicFile can recover from it after an
        // interrupted write; treating that case as "no history" would lose data.
        if (!file.exists() && !new File(file + ".bak").exists()) {
            try {
                return new JSONObject().put("schema", 1).put("owner", owner)
                    .put("threads", new JSONArray());
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
        // An unreadable file is reported, never replaced by an empty record.
        try (InputStream input = atomic.openRead();
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked before each append, so reading stops once the total would pass
                // MAX_BYTES, without loading the whole oversized file.
                if (output.size() + count > MAX_BYTES) {
                    throw new IOException("对话记录超出本机保护范围，原文件已保留");
                }
                output.write(buffer, 0, count);
            }
            JSONObject parsed = new JSONObject(
                new String(output.toByteArray(), StandardCharsets.UTF_8));
            // The record must have schema 1, belong to this exact owner and stay within
            // MAX_THREADS. A missing key throws JSONException, which is reported as unreadable
            // below.
            if (parsed.getInt("schema") != 1 || !owner.equals(parsed.getString("owner"))
                || parsed.getJSONArray("threads").length() > MAX_THREADS) {
                throw new IOException("本机对话范围或格式无法验证");
            }
            return parsed;
        } catch (JSONException error) {
            throw new IOException("本机对话暂时无法读取，原文件仍保留；没有创建替代空记录", error);
        }
    }

    /**
     * The size check comes first, so an oversized tree fails without touching the file.
     */
    private void write(JSONObject value) throws IOException {
        byte[] data = value.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > MAX_BYTES)
            throw new IOException("本机对话存储已达保护上限，请先导出或删除旧会话");
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            // The new content goes to a temporary file and only finishWrite makes it current.
            // failWrite drops a partial write, so a failure keeps the previous history.
            output = atomic.startWrite();
            output.write(data);
            atomic.finishWrite(output);
        } catch (IOException failure) {
            if (output != null) atomic.failWrite(output);
            throw failure;
        }
    }

    /**
     * Missing fields turn into empty strings, so a record without user_id or workspace_id becomes
     * ":" and only matches an owner of that exact value.
     */
    private void remoteOwner(JSONObject item) throws IOException {
        String actual = item.optString("user_id") + ":" + item.optString("workspace_id");
        if (!owner.equals(actual)) throw new IOException("远端对话范围与本机记录不一致");
    }

    /**
     * Converts an ISO-8601 timestamp with an offset to epoch milliseconds. Any parse failure,
     * including the empty string optString gives for a missing field, returns the fallback.
     */
    private static long timestamp(String value, long fallback) {
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A deep copy made by a string round trip, so edits by callers never reach the stored tree and
     * edits to the tree never reach objects already handed out.
     */
    private static JSONObject copy(JSONObject value) throws JSONException {
        return new JSONObject(value.toString());
    }

    /**
     * Linear scan that returns the first element whose "id" matches, or null. Elements without an
     * id are compared as "", so a blank id can match them.
     */
    private static JSONObject find(JSONArray array, String id) throws JSONException {
        for (int index = 0; index < array.length(); index += 1) {
            JSONObject value = array.getJSONObject(index);
            if (id.equals(value.optString("id"))) return value;
        }
        return null;
    }

    /**
     * Returns copies of all threads, newest updated_at first, each with a computed "unread" flag.
     * The file is not written.
     */
    public JSONArray threads() throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONArray threads = root.getJSONArray("threads");
                JSONArray events = root.optJSONArray("events");
                JSONArray result = new JSONArray();
                // Maps each event's message_id to that event's own unread flag; a later event with
                // the same message_id overwrites an earlier one.
                Map<String, Boolean> messageRead = new HashMap<>();
                Set<String> unreadThreads = new HashSet<>();
                if (events != null) {
                    for (int index = 0; index < events.length(); index += 1) {
                        JSONObject event = events.getJSONObject(index);
                        messageRead.put(event.optString("message_id"), event.optBoolean("unread"));
                        if (event.optBoolean("unread")) unreadThreads.add(event.optString("thread_id"));
                    }
                }
                List<JSONObject> sorted = new ArrayList<>();
                for (int index = 0; index < threads.length(); index += 1) {
                    JSONObject thread = copy(threads.getJSONObject(index));
                    // A thread starts as unread when any inbox event naming it is still unread.
                    boolean unread = unreadThreads.contains(thread.optString("id"));
                    JSONArray remote = thread.optJSONArray("remote_messages");
                    if (remote != null) {
                        // A remote message stays unread unless a local event marked it read.
                        for (int item = 0; item < remote.length(); item += 1) {
                            JSONObject message = remote.getJSONObject(item);
                            // getOrDefault returns true when no event mentions the message.
                            // Example: a remote message flagged unread with no event counts as
                            // unread; if an event for it has unread=false, the lookup gives false
                            // and the message no longer counts.
                            if (message.optBoolean("unread")
                                && messageRead.getOrDefault(
                                    message.optString("message_id"), true))
                                unread = true;
                        }
                    }
                    thread.put("unread", unread);
                    sorted.add(thread);
                }
                // Sorts in descending order; a thread without updated_at sorts as 0 and ends up
                // last.
                sorted.sort((left, right) -> Long.compare(
                    right.optLong("updated_at"), left.optLong("updated_at")));
                for (JSONObject thread : sorted) result.put(thread);
                return result;
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Returns a copy of one thread or null; a missing thread is not an error here.
     */
    public JSONObject thread(String id) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject value = find(read().getJSONArray("threads"), id);
                return value == null ? null : copy(value);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Creates and saves a new thread with a random UUID, a default title, an empty draft, version
     * 0 and no turns, then returns a copy.
     */
    public JSONObject createThread() throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONArray threads = root.getJSONArray("threads");
                if (threads.length() >= MAX_THREADS)
                    throw new IOException("会话数量已达保护上限，请先导出或删除旧会话");
                long now = System.currentTimeMillis();
                JSONObject thread = new JSONObject()
                    .put("id", UUID.randomUUID().toString()).put("title", "新对话")
                    .put("created_at", now).put("updated_at", now).put("draft", "")
                    .put("thread_version", 0)
                    .put("create_body", new JSONObject()
                        .put("thread_id", UUID.randomUUID().toString()))
                    .put("turns", new JSONArray());
                // The stored create_body carries the thread's own id, the same form mergeThread
                // uses when it creates a thread from server data.
                thread.put("create_body", new JSONObject().put("thread_id", thread.getString("id")));
                threads.put(thread);
                write(root);
                return copy(thread);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * The overloads pass null for the link and then for the evidence; the three-argument form is
     * the one that does the work.
     */
    public void draft(String threadId, String text) throws IOException {
        draft(threadId, text, null);
    }

    public void draft(String threadId, String text, JSONObject link) throws IOException {
        draft(threadId, text, link, null);
    }

    public void draft(String threadId, String text, JSONObject link,
        JSONObject evidenceAttachment) throws IOException {
        synchronized (LOCK) {
            try {
                // The limit counts UTF-16 units (String.length), not code points; null text is
                // rejected as well.
                if (text == null || text.length() > 32000)
                    throw new IOException("草稿过长，请缩短后保存");
                JSONObject root = read();
                JSONObject thread = find(root.getJSONArray("threads"), threadId);
                if (thread == null) throw new IOException("没有找到此会话");
                JSONObject evidence = null;
                if (evidenceAttachment != null) {
                    // The evidence object comes from ChatPolicy.evidence. A capture_id in the
                    // attachment is copied onto it only after it passes CloudClient.requireUuid.
                    evidence = ChatPolicy.evidence(evidenceAttachment);
                    if (evidenceAttachment.has("capture_id")) {
                        String captureId = evidenceAttachment.getString("capture_id");
                        CloudClient.requireUuid(captureId);
                        evidence.put("capture_id", captureId);
                    }
                }
                // A null link or evidence is stored as JSONObject.NULL so the keys stay present
                // and clear any earlier draft attachment.
                thread.put("draft", text)
                    .put("draft_link", link == null ? JSONObject.NULL : copy(link))
                    .put("draft_evidence", evidence == null ? JSONObject.NULL : evidence);
                write(root);
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                throw new IOException("图文草稿无法验证，原内容仍保留", error);
            }
        }
    }

    /**
     * The overload passes "" as the device id.
     */
    public JSONObject enqueue(String threadId, String turnId, String text, JSONObject body)
        throws IOException {
        return enqueue(threadId, turnId, text, body, "");
    }

    /**
     * Adds a local turn in state "outbox" and clears the draft. Repeating a call with the same
     * turnId and an identical body returns the stored turn instead of a duplicate.
     */
    public JSONObject enqueue(String threadId, String turnId, String text, JSONObject body, String deviceId)
        throws IOException {
        synchronized (LOCK) {
            try {
                CloudClient.requireUuid(threadId);
                CloudClient.requireUuid(turnId);
                // The text must hold 1 to 12000 code points and not be blank; a 12001-emoji text
                // is rejected even though it is shorter than its UTF-16 length.
                if (text == null || text.trim().isEmpty()
                    || text.codePointCount(0, text.length()) > 12000)
                    throw new IOException("单条消息需为1至12000字");
                // Limits the serialized request body to 500 KiB of UTF-8.
                if (body.toString().getBytes(StandardCharsets.UTF_8).length > 500 * 1024)
                    throw new IOException("本次图文内容超过安全大小，请减少图片或文字");
                JSONObject root = read();
                JSONObject thread = find(root.getJSONArray("threads"), threadId);
                if (thread == null) throw new IOException("没有找到此会话");
                JSONArray turns = thread.getJSONArray("turns");
                if (turns.length() >= MAX_TURNS)
                    throw new IOException("此会话已达保护上限，请创建新会话");
                JSONObject parsed = find(turns, turnId);
                String snapshot = body.toString();
                // The fingerprint is the SHA-256 of ChatPolicy.canonical(body); claim later
                // recomputes it from the stored request_body and refuses to send on a mismatch.
                String fingerprint = hash(ChatPolicy.canonical(body));
                if (parsed != null) {
                    // Same turnId with a different fingerprint is rejected, so an id can never be
                    // reused for a different request.
                    if (!fingerprint.equals(parsed.optString("body_hash")))
                        throw new IOException("原消息请求不可更改，请明确发送一条新消息");
                    return copy(parsed);
                }
                // Only one turn per thread may be active, as judged by ChatPolicy.active; the
                // check comes after the duplicate check so a repeated call for the active turn
                // still succeeds.
                for (int index = 0; index < turns.length(); index += 1) {
                    if (ChatPolicy.active(turns.getJSONObject(index).optString("state")))
                        throw new IOException("此会话已有一条待完成消息，请先等待或停止并核对结果");
                }
                long now = System.currentTimeMillis();
                // request_body is rebuilt from the snapshot string, so later changes to the
                // caller's body object do not change what is stored. local_revision starts at 1
                // and patch increments it.
                JSONObject turn = new JSONObject().put("id", turnId)
                    .put("thread_id", threadId).put("owner", owner).put("text", text)
                    .put("created_at", now).put("request_body", new JSONObject(snapshot))
                    .put("body_hash", fingerprint).put("state", "outbox")
                    .put("device_id", deviceId).put("remote_version", 0).put("attempts", 0)
                    .put("cancel_requested", false).put("next_attempt_at", 0)
                    .put("local_revision", 1);
                turns.put(turn);
                thread.put("draft", "").put("draft_link", JSONObject.NULL)
                    .put("draft_evidence", JSONObject.NULL)
                    .put("updated_at", now);
                // Only the first turn sets the title: its first 40 code points. offsetByCodePoints
                // keeps a surrogate pair whole; a 50 code point text gives 40, a 10 code point
                // text is kept in full.
                if (turns.length() == 1)
                    thread.put("title", text.substring(0, text.offsetByCodePoints(0,
                        Math.min(text.codePointCount(0, text.length()), 40))));
                write(root);
                return copy(turn);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Holds no lock itself, but thread() takes LOCK, so a caller already holding LOCK reads
     * consistent data.
     */
    public JSONObject turn(String threadId, String turnId) throws IOException {
        JSONObject thread = thread(threadId);
        if (thread == null) return null;
        try {
            JSONObject value = find(thread.getJSONArray("turns"), turnId);
            return value == null ? null : copy(value);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    /**
     * Merges the given keys into one turn, bumps local_revision by one and refreshes the thread's
     * updated_at.
     */
    public JSONObject patch(String threadId, String turnId, JSONObject values) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONObject thread = find(root.getJSONArray("threads"), threadId);
                if (thread == null) throw new IOException("没有找到此会话");
                JSONObject turn = find(thread.getJSONArray("turns"), turnId);
                if (turn == null) throw new IOException("没有找到此消息");
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Identity, text and the original request cannot change. A forbidden key
                    // throws before write(), so any keys already put earlier in the loop are lost
                    // with the in-memory tree, not saved.
                    if (Arrays.asList("id", "thread_id", "owner", "text", "request_body",
                        "body_hash", "created_at").contains(key))
                        throw new IOException("消息原文和请求不可变");
                    turn.put(key, values.get(key));
                }
                turn.put("local_revision", turn.optLong("local_revision") + 1);
                thread.put("updated_at", System.currentTimeMillis());
                write(root);
                return copy(turn);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Returns the turn moved to "sending" with attempts increased by one, or null when it must not
     * be sent. The read and the patch happen under one hold of LOCK, so no other store call can
     * change the turn between them.
     */
    public JSONObject claim(String threadId, String turnId) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject turn = turn(threadId, turnId);
                // A stop recorded by ChatStopFence takes priority over every state check.
                if (ChatStopFence.stopped(context, owner, threadId, turnId)) return null;
                // The turn is also skipped when ChatPolicy.shouldResend refuses its state, cancel
                // flag, attempts and remote version, or when the stored body no longer hashes to
                // body_hash.
                if (turn == null || !ChatPolicy.shouldResend(turn.optString("state"),
                    turn.optBoolean("cancel_requested"), turn.optInt("attempts"),
                    turn.optLong("remote_version"))
                    || turn.optJSONObject("request_body") == null
                    || !hash(ChatPolicy.canonical(turn.getJSONObject("request_body")))
                        .equals(turn.optString("body_hash"))) return null;
                return patch(threadId, turnId, new JSONObject().put("state", "sending")
                    .put("attempts", turn.optInt("attempts") + 1)
                    .put("last_attempt_at", System.currentTimeMillis()));
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Marks a turn as cancel requested. The state depends on whether the server may already know
     * about the turn.
     */
    public JSONObject cancel(String threadId, String turnId) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject turn = turn(threadId, turnId);
                if (turn == null) throw new IOException("没有找到此消息");
                // A turn never attempted and never seen remotely can be cancelled locally.
                // Example: attempts 0 and remote_version 0 give "cancelled_local"; attempts 1 with
                // remote_version 0 give "cancel_pending_receipt".
                boolean local = turn.optInt("attempts") == 0
                    && turn.optLong("remote_version") == 0;
                return patch(threadId, turnId, new JSONObject()
                    .put("cancel_requested", true)
                    .put("state", local ? "cancelled_local" : "cancel_pending_receipt"));
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Removes a thread only when nothing in it is still waiting on the server. An unknown id
     * returns without writing.
     */
    public void deleteThread(String threadId) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONArray threads = root.getJSONArray("threads");
                JSONObject thread = find(threads, threadId);
                if (thread == null) return;
                JSONObject commands = thread.optJSONObject("commands");
                if (commands != null) {
                    Iterator<String> keys = commands.keys();
                    while (keys.hasNext()) {
                        // Approval commands in these states may not have been confirmed yet, so
                        // deleting would lose track of them.
                        if (Arrays.asList("outbox", "sending", "retry", "unconfirmed").contains(
                            commands.getJSONObject(keys.next()).optString("state")))
                            throw new IOException("先核对尚未确认的批准结果，再删除本机记录");
                    }
                }
                JSONArray turns = thread.getJSONArray("turns");
                for (int index = 0; index < turns.length(); index += 1) {
                    String state = turns.getJSONObject(index).optString("state");
                    // The same guard for turns, including those waiting for a cancel receipt.
                    if (Arrays.asList("outbox", "sending", "queued", "running", "retry",
                        "cancel_pending_receipt").contains(state))
                        throw new IOException("先停止或核对此会话中尚未结束的消息，再删除本机记录");
                }
                // Removes the first element with this id, the same one find returned above.
                for (int index = 0; index < threads.length(); index += 1) {
                    if (threadId.equals(threads.getJSONObject(index).optString("id"))) {
                        threads.remove(index);
                        break;
                    }
                }
                write(root);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Brings in a server thread, creating a local record when needed. With includeMessages it also
     * replaces the stored remote messages and merges their actions.
     */
    public JSONObject mergeThread(JSONObject remote, boolean includeMessages) throws IOException {
        synchronized (LOCK) {
            try {
                remoteOwner(remote);
                String id = remote.getString("thread_id");
                // The id must pass CloudClient.requireUuid before it is used as a local key.
                CloudClient.requireUuid(id);
                JSONObject root = read();
                JSONArray threads = root.getJSONArray("threads");
                JSONObject local = find(threads, id);
                if (local == null) {
                    if (threads.length() >= MAX_THREADS)
                        throw new IOException("本机会话数量已达保护上限");
                    local = new JSONObject().put("id", id).put("created_at", System.currentTimeMillis())
                        .put("draft", "").put("turns", new JSONArray())
                        .put("create_body", new JSONObject().put("thread_id", id));
                    threads.put(local);
                }
                long version = remote.getLong("version");
                // Stale data is ignored without writing, but an equal version is applied again.
                // Example: local thread_version 5 with remote 4 returns the local copy; remote 5
                // overwrites title, active turn and server copy.
                if (version < local.optLong("thread_version")) return copy(local);
                local.put("thread_version", version)
                    .put("title", remote.optString("title", "新对话"))
                    .put("active_turn_id", remote.opt("active_turn_id"))
                    .put("updated_at", timestamp(remote.optString("updated_at"),
                        System.currentTimeMillis())).put("server", copy(remote));
                if (includeMessages) {
                    JSONArray messages = remote.getJSONArray("messages");
                    // The stored remote_messages list is replaced as a whole, not merged message
                    // by message; that is what threads() reads for unread flags.
                    local.put("remote_messages", new JSONArray(messages.toString()));
                    for (int index = 0; index < messages.length(); index += 1) {
                        JSONArray actions = messages.getJSONObject(index).getJSONArray("actions");
                        for (int item = 0; item < actions.length(); item += 1)
                            mergeAction(local, actions.getJSONObject(item));
                    }
                }
                write(root);
                return copy(local);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Applies a server turn result to the local turn with the same thread and turn ids. An unknown
     * turn is added as a remote_only record with empty text.
     */
    public JSONObject applyTurn(String threadId, String turnId, JSONObject remote) throws IOException {
        synchronized (LOCK) {
            try {
                remoteOwner(remote);
                if (!threadId.equals(remote.getString("thread_id"))
                    || !turnId.equals(remote.getString("turn_id")))
                    throw new IOException("远端回复与本机消息标识不一致");
                JSONObject root = read();
                JSONObject thread = find(root.getJSONArray("threads"), threadId);
                if (thread == null) throw new IOException("没有找到此会话");
                JSONArray turns = thread.getJSONArray("turns");
                JSONObject turn = find(turns, turnId);
                if (turn == null) {
                    turn = new JSONObject().put("id", turnId).put("thread_id", threadId)
                        .put("owner", owner).put("text", "")
                        .put("created_at", System.currentTimeMillis()).put("remote_only", true)
                        .put("attempts", 0).put("local_revision", 0);
                    turns.put(turn);
                }
                // Same ordering as mergeThread: an older version is ignored without writing, and
                // an equal version is applied again.
                if (remote.getLong("version") < turn.optLong("remote_version")) return copy(turn);
                turn.put("remote", copy(remote)).put("remote_version", remote.getLong("version"))
                    .put("state", remote.getString("status"));
                // The error text is the server error's message (or a fixed default) when an error
                // object is present; otherwise a fixed text only when the status is "failed", else
                // "". error_code follows the same object.
                turn.put("error", remote.optJSONObject("error") == null
                    ? ("failed".equals(remote.optString("status"))
                        ? "云端本次处理未完成，原消息保留" : "")
                    : remote.getJSONObject("error").optString("message", "本次处理未完成，请核对真实状态"))
                    .put("error_code", remote.optJSONObject("error") == null ? "" :
                        remote.getJSONObject("error").optString("code"))
                    .put("verified_at", System.currentTimeMillis())
                    .put("local_revision", turn.optLong("local_revision") + 1);
                // thread_version never goes backwards; it keeps the larger of the local and the
                // reported values.
                thread.put("thread_version",
                        Math.max(thread.optLong("thread_version"), remote.getLong("thread_version")))
                    .put("updated_at", System.currentTimeMillis());
                // Queued or running makes this the active turn. Any other status clears
                // active_turn_id only if it still points to this turn, so a newer active turn is
                // kept.
                if (!Arrays.asList("queued", "running").contains(remote.optString("status"))) {
                    if (turnId.equals(thread.optString("active_turn_id")))
                        thread.put("active_turn_id", JSONObject.NULL);
                } else {
                    thread.put("active_turn_id", turnId);
                }
                // Actions from the assistant message are merged into the thread, each checked by
                // mergeAction.
                JSONObject message = remote.optJSONObject("assistant_message");
                if (message != null) {
                    JSONArray actions = message.getJSONArray("actions");
                    for (int index = 0; index < actions.length(); index += 1)
                        mergeAction(thread, actions.getJSONObject(index));
                }
                write(root);
                return copy(turn);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Stores a server action in the thread's "actions" map, keyed by action_id. The owner and
     * thread id must both match.
     */
    private void mergeAction(JSONObject thread, JSONObject action)
        throws JSONException, IOException {
        remoteOwner(action);
        if (!thread.optString("id").equals(action.optString("thread_id")))
            throw new IOException("动作对应另一会话");
        JSONObject actions = thread.optJSONObject("actions");
        if (actions == null) {
            actions = new JSONObject();
            thread.put("actions", actions);
        }
        String id = action.getString("action_id");
        JSONObject existing = actions.optJSONObject(id);
        // A new id is always stored; a known one is replaced only when the incoming version is at
        // least as high. Example: stored version 3, incoming 2 is ignored, incoming 3 or 4
        // replaces it.
        if (existing == null || action.optLong("version") >= existing.optLong("version"))
            actions.put(id, copy(action));
    }

    /**
     * Returns whatever is stored after the merge, which is the older stored action when the
     * incoming one was stale.
     */
    public JSONObject applyAction(String threadId, JSONObject action) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONObject thread = find(root.getJSONArray("threads"), threadId);
                if (thread == null) throw new IOException("没有找到此会话");
                mergeAction(thread, action);
                write(root);
                return copy(thread.getJSONObject("actions").getJSONObject(action.getString("action_id")));
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Returns a copy of one stored action, or null when the thread or the action is missing.
     */
    public JSONObject action(String threadId, String actionId) throws IOException {
        JSONObject thread = thread(threadId);
        if (thread == null) return null;
        JSONObject actions = thread.optJSONObject("actions");
        JSONObject value = actions == null ? null : actions.optJSONObject(actionId);
        try {
            return value == null ? null : copy(value);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    /**
     * The overload passes "" as the device id; approve compares device ids exactly, so the two
     * forms are not interchangeable for an existing command.
     */
    public JSONObject approve(String threadId, String actionId, JSONObject reviewed) throws IOException {
        return approve(threadId, actionId, reviewed, "");
    }

    /**
     * Creates or re-arms the approval command for one action. Only a proposed action that requires
     * confirmation, whose canonical form equals what the caller reviewed, can be approved.
     */
    public JSONObject approve(String threadId, String actionId, JSONObject reviewed, String deviceId)
        throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONObject thread = find(root.getJSONArray("threads"), threadId);
                if (thread == null) throw new IOException("没有找到此会话");
                JSONObject actions = thread.optJSONObject("actions");
                JSONObject action = actions == null ? null : actions.optJSONObject(actionId);
                if (action == null || !"proposed".equals(action.optString("status"))
                    || !action.optBoolean("requires_confirmation")
                    || !ChatPolicy.canonical(reviewed).equals(ChatPolicy.canonical(action)))
                    throw new IOException("动作内容或版本已变化，请重新查看完整草稿后确认");
                JSONObject commands = thread.optJSONObject("commands");
                if (commands == null) {
                    commands = new JSONObject();
                    thread.put("commands", commands);
                }
                JSONObject existing = commands.optJSONObject(actionId);
                // A new command is built when none exists or the previous one ended as "finished"
                // or "requires_review". It gets a fresh command_id and the current action version
                // as expected_version.
                if (existing == null || Arrays.asList("finished", "requires_review").contains(
                    existing.optString("state"))) {
                    JSONObject body = new JSONObject().put("command_id", UUID.randomUUID().toString())
                        .put("expected_version", action.getLong("version"));
                    JSONObject command = new JSONObject().put("action_id", actionId)
                        .put("thread_id", threadId).put("turn_id", action.getString("turn_id"))
                        .put("body", body).put("reviewed", copy(action))
                        .put("review_hash", hash(ChatPolicy.canonical(action)))
                        .put("device_id", deviceId)
                        .put("state", "outbox").put("attempts", 0)
                        .put("created_at", System.currentTimeMillis());
                    commands.put(actionId, command);
                    write(root);
                    return copy(command);
                }
                // Otherwise an unfinished command exists. It is re-armed only for the same action
                // version and the same device. Example: command expecting version 4 while the
                // action is now 5 throws; matching values reset it to "outbox" and keep its
                // command_id.
                if (existing.getJSONObject("body").optLong("expected_version")
                    != action.optLong("version")
                    || !deviceId.equals(existing.optString("device_id")))
                    throw new IOException("旧批准结果仍需核对，请刷新动作后重新确认");
                existing.put("state", "outbox").put("attempts", 0).put("next_attempt_at", 0);
                write(root);
                return copy(existing);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Merges status fields into a stored command. Unlike patch there is no revision counter and
     * updated_at is left alone. A missing commands map or command throws JSONException, reported
     * as IOException.
     */
    public JSONObject commandPatch(String threadId, String actionId, JSONObject values) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONObject thread = find(root.getJSONArray("threads"), threadId);
                if (thread == null) throw new IOException("没有找到此会话");
                JSONObject command = thread.getJSONObject("commands").getJSONObject(actionId);
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // The command's request, reviewed snapshot and identity keys cannot change.
                    if (Arrays.asList("body", "reviewed", "review_hash", "action_id",
                        "thread_id", "turn_id").contains(key))
                        throw new IOException("原批准指令不可更改");
                    command.put(key, values.get(key));
                }
                write(root);
                return copy(command);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Returns the turn's cancel request, creating it on the first call. Later calls return the
     * stored one and ignore the version argument; renewCancel is the way to replace it.
     */
    public JSONObject cancelBody(String threadId, String turnId, long version) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject turn = turn(threadId, turnId);
                if (turn == null) throw new IOException("没有找到此消息");
                JSONObject existing = turn.optJSONObject("cancel_body");
                if (existing == null) {
                    existing = new JSONObject().put("command_id", UUID.randomUUID().toString())
                        .put("expected_version", version);
                    // Saved through patch, so creating it also bumps local_revision.
                    patch(threadId, turnId, new JSONObject().put("cancel_body", existing));
                }
                return copy(existing);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Builds an indented (2 spaces) JSON export of title, remote messages, local turns and
     * actions. Drafts, commands and inbox events are not included.
     */
    public String exportThread(String threadId) throws IOException {
        JSONObject thread = thread(threadId);
        if (thread == null) throw new IOException("没有找到此会话");
        try {
            return new JSONObject().put("title", thread.optString("title"))
                .put("messages", thread.optJSONArray("remote_messages") == null
                    ? new JSONArray() : thread.getJSONArray("remote_messages"))
                .put("local_turns", thread.getJSONArray("turns"))
                .put("actions", thread.optJSONObject("actions")).toString(2);
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    /**
     * Sets a turn back to "retry" with the attempt count and next_attempt_at reset, so it can be
     * claimed again.
     */
    public JSONObject retry(String threadId, String turnId) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject turn = turn(threadId, turnId);
                // Stopped, cancelled or body-less turns cannot be retried; the caller must create
                // a new message.
                if (turn == null || ChatStopFence.stopped(context, owner, threadId, turnId)
                    || turn.optBoolean("cancel_requested")
                    || turn.optJSONObject("request_body") == null)
                    throw new IOException("停止的消息不会重新发送，请明确创建新消息");
                // A remote version above zero means the server has accepted the turn, so its
                // result must be refreshed rather than sent again.
                if (turn.optLong("remote_version") > 0)
                    throw new IOException("此消息已被接受，请刷新真实结果而非再次生成");
                return patch(threadId, turnId, new JSONObject().put("state", "retry")
                    .put("attempts", 0).put("next_attempt_at", 0));
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Replaces the cancel request with a new command_id for a new expected version, moving the old
     * one into cancel_history.
     */
    public JSONObject renewCancel(String threadId, String turnId, long version) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject turn = turn(threadId, turnId);
                if (turn == null) throw new IOException("没有找到此消息");
                JSONArray history = turn.optJSONArray("cancel_history");
                if (history == null) history = new JSONArray();
                JSONObject old = turn.optJSONObject("cancel_body");
                if (old != null) history.put(old);
                // The limit is checked after the old body is appended: the 21st archived body
                // throws before anything is saved, so at most 20 renewals are allowed.
                if (history.length() > 20)
                    throw new IOException("取消版本持续变化，请稍后刷新核对");
                JSONObject next = new JSONObject().put("command_id", UUID.randomUUID().toString())
                    .put("expected_version", version);
                patch(threadId, turnId, new JSONObject().put("cancel_history", history)
                    .put("cancel_body", next));
                return copy(next);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Compare-and-set on local_revision. Example: a caller reads revision 3; another patch makes
     * it 4; this call with 3 returns null and changes nothing.
     */
    public JSONObject patchIfRevision(String threadId, String turnId, long revision,
        JSONObject values) throws IOException {
        synchronized (LOCK) {
            JSONObject current = turn(threadId, turnId);
            if (current == null || current.optLong("local_revision") != revision) return null;
            return patch(threadId, turnId, values);
        }
    }

    /**
     * The predicate runs while LOCK is held, so no other store call can happen between the check
     * and the draft write; it must not wait on another thread that needs the store.
     */
    public void draftIfCurrent(String threadId, String text, JSONObject link,
        BooleanSupplier predicate) throws IOException {
        synchronized (LOCK) {
            if (!predicate.getAsBoolean()) return;
            draft(threadId, text, link);
        }
    }

    /**
     * Same as above, with an evidence attachment passed on to draft.
     */
    public void draftIfCurrent(String threadId, String text, JSONObject link,
        JSONObject evidenceAttachment, BooleanSupplier predicate)
        throws IOException {
        synchronized (LOCK) {
            if (!predicate.getAsBoolean()) return;
            draft(threadId, text, link, evidenceAttachment);
        }
    }

    /**
     * Returns a copy of the stored proactive settings, or null when none have been received.
     */
    public JSONObject settings() throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject value = read().optJSONObject("proactive_settings");
                return value == null ? null : copy(value);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Stores the server settings when there are none yet or the incoming version is at least the
     * stored one; otherwise nothing is written.
     */
    public void applySettings(JSONObject remote) throws IOException {
        synchronized (LOCK) {
            try {
                remoteOwner(remote);
                JSONObject root = read();
                JSONObject local = root.optJSONObject("proactive_settings");
                if (local == null || remote.getLong("version") >= local.optLong("version")) {
                    root.put("proactive_settings", copy(remote));
                    write(root);
                }
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Saves the local mute flag for proactive suggestions.
     */
    public void mute(boolean value) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                root.put("proactive_muted", value);
                write(root);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    public boolean muted() throws IOException {
        synchronized (LOCK) {
            // An absent flag counts as muted, so a new store starts muted until mute(false) is
            // saved.
            return read().optBoolean("proactive_muted", true);
        }
    }

    /**
     * Saves a pending settings request, replacing any earlier one.
     */
    public JSONObject settingsCommand(JSONObject body, String deviceId) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONObject existing = root.optJSONObject("settings_command");
                // The same command_id with a different canonical body is rejected. A new
                // command_id simply replaces the previous pending request.
                if (existing != null && existing.getJSONObject("body").optString("command_id")
                    .equals(body.optString("command_id"))
                    && !ChatPolicy.canonical(body).equals(
                        ChatPolicy.canonical(existing.getJSONObject("body"))))
                    throw new IOException("原授权请求不可更改");
                JSONObject command = new JSONObject().put("body", copy(body))
                    .put("device_id", deviceId)
                    .put("created_at", System.currentTimeMillis());
                root.put("settings_command", command);
                write(root);
                return copy(command);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Returns a copy of the pending settings request, or null.
     */
    public JSONObject settingsPending() throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject value = read().optJSONObject("settings_command");
                return value == null ? null : copy(value);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Removes the pending request only when its command_id matches, so an older confirmation
     * cannot clear a newer request. Returns false and writes nothing otherwise.
     */
    public boolean clearSettings(String commandId) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONObject value = root.optJSONObject("settings_command");
                if (value == null || !commandId.equals(value.getJSONObject("body")
                    .optString("command_id"))) return false;
                root.remove("settings_command");
                write(root);
                return true;
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * The highest event cursor stored so far, 0 when none; the file is not written.
     */
    public long eventCursor() throws IOException {
        synchronized (LOCK) {
            return read().optLong("event_cursor", 0);
        }
    }

    /**
     * Returns a copy of the inbox events, or an empty array when there are none.
     */
    public JSONArray events() throws IOException {
        synchronized (LOCK) {
            try {
                JSONArray values = read().optJSONArray("events");
                return values == null ? new JSONArray() : new JSONArray(values.toString());
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Adds one inbox event, keyed by its cursor, and advances event_cursor.
     */
    public void event(JSONObject event) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                long cursor = event.getLong("cursor");
                // Cursors start at 1; zero or negative values are rejected before anything
                // changes.
                if (cursor < 1) throw new IOException("建议事件标识无效");
                JSONArray values = root.optJSONArray("events");
                if (values == null) {
                    values = new JSONArray();
                    root.put("events", values);
                }
                boolean exists = false;
                for (int index = 0; index < values.length(); index += 1) {
                    if (values.getJSONObject(index).optLong("cursor") == cursor) {
                        exists = true;
                        break;
                    }
                }
                // An event whose cursor is already stored is skipped, not updated, so repeated
                // delivery keeps the first copy and its read state.
                if (!exists) values.put(copy(event));
                // The cap is checked after the append, but the throw comes before write, so the
                // 2001st event is not saved.
                if (values.length() > 2000)
                    throw new IOException("建议收件箱已达保护上限，请核对或导出旧会话");
                // The cursor never goes backwards. Example: stored cursor 7 with an event at 5
                // keeps 7.
                root.put("event_cursor", Math.max(root.optLong("event_cursor"), cursor));
                write(root);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Returns the read command id for one event, creating and saving a random UUID the first time.
     * Later calls return the same id without writing.
     */
    public String readCommand(long cursor) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONArray values = root.optJSONArray("events");
                if (values == null) throw new IOException("没有找到这条建议");
                for (int index = 0; index < values.length(); index += 1) {
                    JSONObject event = values.getJSONObject(index);
                    if (event.optLong("cursor") == cursor) {
                        String command = event.optString("read_command");
                        if (command.isEmpty()) {
                            command = UUID.randomUUID().toString();
                            event.put("read_command", command);
                            write(root);
                        }
                        return command;
                    }
                }
                throw new IOException("没有找到这条建议");
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }

    /**
     * Marks every event with this cursor as read. The file is written even when no event matched.
     */
    public void readEvent(long cursor) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject root = read();
                JSONArray values = root.optJSONArray("events");
                if (values != null) {
                    for (int index = 0; index < values.length(); index += 1) {
                        JSONObject event = values.getJSONObject(index);
                        if (event.optLong("cursor") == cursor) event.put("unread", false);
                    }
                }
                write(root);
            } catch (JSONException error) {
                throw new IOException(error);
            }
        }
    }
}
