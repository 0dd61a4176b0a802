/*
 * Coordinates chat work between the UI, a per-owner local ChatStore and the cloud through
 * ChatClient. UI calls such as load, send, stop and approve run on background executors and report
 * through a Callback posted to the main thread; a result is dropped when the ChatClient epoch
 * changed while the work ran. Sending only enqueues a turn locally; kick then starts a
 * single-threaded sync pass that pushes pending turns, approval commands and action polls to the
 * cloud round-robin, with a per-pass cap. runAsync folds overlapping requests into one follow-up
 * pass, and schedule sets up a persisted JobScheduler job for leftover work.
 */
package ai.docu.doitflow;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state, so every caller in the process shares the same executors, run flags and
 * draft stamps.
 */
public final class ChatSync {

    /**
     * One job id is used for every chat job, so a new schedule call replaces the pending job,
     * which schedule relies on when it compares latencies.
     */
    public static final int JOB_ID = 2802;

    /**
     * Up to two UI requests or draft writes run in parallel here, so their completion order is not
     * guaranteed; the threads are daemons and do not keep the process alive.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "DoitChatIO");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * stop runs on its own single thread, so a cancel is not queued behind IO work and stops are
     * handled one at a time in submission order.
     */
    private static final ExecutorService CONTROL = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DoitChatStop");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Sync passes run here; the running flag in runAsync already ensures at most one pass is
     * submitted at a time.
     */
    private static final ExecutorService SYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DoitChatSync");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Callbacks, completion runnables and delayed kicks are all delivered on the main looper.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Lock guarding running, again and finished; jobActive and stopped are volatile and read
     * without it.
     */
    private static final Object RUN = new Object();
    /**
     * Completion runnables from runAsync, run on the main thread when the current or next pass
     * finishes.
     */
    private static final List<Runnable> finished = new ArrayList<>();
    /**
     * Monotonic stamp for draft writes; DRAFTS keeps the latest stamp per owner/threadId key, so a
     * queued older write can tell it has been superseded.
     */
    private static final AtomicLong DRAFT_SEQUENCE = new AtomicLong();
    /**
     * sendInternal also bumps the stamp for its key, which makes any draft write still queued for
     * that thread skip itself.
     */
    private static final ConcurrentHashMap<String, Long> DRAFTS = new ConcurrentHashMap<>();
    /**
     * True from the moment a pass is submitted until its finally block runs.
     */
    private static boolean running;
    /**
     * Set when runAsync is called mid-pass; consumed in that pass's finally block to post one
     * follow-up kick.
     */
    private static boolean again;
    /**
     * True between jobStarted and jobEnded; while set, kick and leftover work do not schedule
     * another job.
     */
    private static volatile boolean jobActive;
    /**
     * Set by pause and cleared when runAsync starts a pass; sync checks it to end early and the
     * finally block checks it to suppress the follow-up kick.
     */
    private static volatile boolean stopped;

    /**
     * From asyncOn it runs on the main thread with either a result and an empty error, or a null
     * result and a message.
     */
    public interface Callback {
        void done(JSONObject result, String error);
    }

    /**
     * Background body for asyncOn; it receives the application context, and any exception it
     * throws becomes the callback's error text.
     */
    private interface Work {
        JSONObject run(Context context) throws Exception;
    }

    private ChatSync() {
    }

    /**
     * Default route for UI requests, onto the two-thread IO pool.
     */
    private static void async(
            Context context, Callback callback, Work work) {
        asyncOn(IO, context, callback, work);
    }

    /**
     * The epoch is read on the caller's thread before the work is queued and compared again on the
     * main thread; if a device connection change moved it in between, the work's result or error
     * is replaced by a fixed message with a null result, so data fetched for an earlier connection
     * is not handed to the UI.
     */
    private static void asyncOn(ExecutorService executor,
            Context context, Callback callback, Work work) {
        Context app = context.getApplicationContext();
        long epoch = ChatClient.epoch(app);
        executor.execute(() -> {
            JSONObject result = null;
            String error = "";
            try {
                result = work.run(app);
            } catch (Exception exception) {
                // ChatClient.safe turns the exception into the text passed as error; result stays
                // null in that case.
                error = ChatClient.safe(exception);
            }
            // Effectively final copies are required so the main-thread lambda can capture them.
            JSONObject finalResult = result;
            String finalError = error;
            MAIN.post(() -> {
                // Results from before a device connection change are discarded.
                if (ChatClient.epoch(app) != epoch) {
                    callback.done(null, "设备连接已变化，请重新打开当前账号对话");
                } else {
                    callback.done(finalResult, finalError);
                }
            });
        });
    }

    /**
     * Opens a thread for display. When ChatClient.acquire throws IOException the owner falls back
     * to local and the scope stays null, so the local store still works offline. Lookup order is
     * the requested local thread, then its cloud copy, then the first entry of store.threads(),
     * then a newly created thread.
     */
    public static void load(Context context, String threadId,
            Callback callback) {
        async(context, callback, app -> {
            String owner;
            ChatClient.Scope scope = null;
            try {
                scope = ChatClient.acquire(app);
                owner = scope.owner();
            } catch (IOException unavailable) {
                owner = "local";
            }
            ChatStore store = new ChatStore(app, owner);
            // Read once here for the fallback; the returned list is read again at the end because
            // merging or creating may change it.
            JSONArray list = store.threads();
            JSONObject thread = null;
            if (threadId != null && !threadId.isEmpty()) {
                thread = store.thread(threadId);
            }
            boolean connected = false;
            // The cloud is asked only when the thread is missing locally and a connection exists;
            // a 404 falls through to the fallbacks, while any other failure fails the whole load.
            if (thread == null && scope != null
                    && threadId != null && !threadId.isEmpty()) {
                try {
                    JSONObject cloud = ChatClient.getThread(
                            app, scope, threadId);
                    // require is called after each cloud round trip and before its result is
                    // written to the store, here and throughout this class.
                    ChatClient.require(app, scope);
                    thread = store.mergeThread(cloud, true);
                } catch (ChatClient.Failure failure) {
                    if (failure.status != 404) {
                        throw failure;
                    }
                }
            }
            if (thread == null) {
                if (list.length() > 0) {
                    thread = list.getJSONObject(0);
                } else {
                    thread = store.createThread();
                }
            }
            // connected is true only once require has returned at the very end, so an account
            // change during the load surfaces as an error rather than a connected result.
            if (scope != null) {
                ChatClient.require(app, scope);
                connected = true;
            }
            return new JSONObject()
                    .put("owner", owner)
                    .put("connected", connected)
                    .put("thread", thread)
                    .put("threads", store.threads());
        });
    }

    /**
     * Creates a thread in the current owner's store, or in the local store when offline; nothing
     * is sent to the cloud here, and connected simply reflects whether a scope was acquired.
     */
    public static void newThread(Context context, Callback callback) {
        async(context, callback, app -> {
            String owner;
            ChatClient.Scope scope = null;
            try {
                scope = ChatClient.acquire(app);
                owner = scope.owner();
            } catch (IOException unavailable) {
                owner = "local";
            }
            ChatStore store = new ChatStore(app, owner);
            JSONObject thread = store.createThread();
            if (scope != null) {
                ChatClient.require(app, scope);
            }
            return new JSONObject()
                    .put("owner", owner)
                    .put("connected", scope != null)
                    .put("thread", thread)
                    .put("threads", store.threads());
        });
    }

    public static void draft(Context context, String owner,
            String threadId, String text) {
        draft(context, owner, threadId, text, null);
    }

    public static void draft(Context context, String owner,
            String threadId, String text, JSONObject dictation) {
        draft(context, owner, threadId, text, dictation, null);
    }

    /**
     * Stamps this write with a fresh sequence number before queuing it; draftIfCurrent gets a
     * check comparing that stamp with DRAFTS at write time, so when several edits are queued only
     * the latest one persists. Example: edits stamped 5 and 6 for owner/t1 are queued; when 5 runs
     * DRAFTS holds 6, its check returns false and it is not written.
     */
    public static void draft(Context context, String owner,
            String threadId, String text, JSONObject dictation,
            JSONObject attachments) {
        String key = owner + "/" + threadId;
        long version = DRAFT_SEQUENCE.incrementAndGet();
        DRAFTS.put(key, version);
        // The JSON objects are serialized now and parsed again on the IO thread, so the worker
        // uses its own copies and later changes by the caller do not reach the write.
        String proof = dictation == null ? null : dictation.toString();
        String evidence = attachments == null
                ? null : attachments.toString();
        IO.execute(() -> {
            try {
                // Only the latest draft write for this thread is persisted.
                new ChatStore(context.getApplicationContext(), owner)
                        .draftIfCurrent(threadId, text,
                                proof == null
                                        ? null : new JSONObject(proof),
                        evidence == null
                                ? null : new JSONObject(evidence),
                        () -> Long.valueOf(version).equals(DRAFTS.get(key)));
            } catch (Exception ignored) {
            }
        });
    }

    public static void send(Context context, String threadId,
            String text, boolean publicResearch, Callback callback) {
        send(context, threadId, text, publicResearch, null, callback);
    }

    public static void send(Context context, String threadId,
            String text, boolean publicResearch, JSONObject dictation,
            Callback callback) {
        send(context, threadId, text, publicResearch, dictation,
                null, callback);
    }

    /**
     * Boolean overloads pass a null researchMode, so no research_mode field is put in the request.
     */
    public static void send(Context context, String threadId,
            String text, boolean publicResearch, JSONObject dictation,
            JSONObject attachments, Callback callback) {
        sendInternal(context, threadId, text, publicResearch, null,
                dictation, attachments, callback);
    }

    /**
     * The mode must be auto, off or on; anything else, including null, reports an error
     * immediately on the caller's thread without queuing work. Only on sets allow_public_research;
     * auto and off send false together with the explicit mode.
     */
    public static void send(Context context, String threadId,
            String text, String researchMode, JSONObject dictation,
            JSONObject attachments, Callback callback) {
        if (!Arrays.asList("auto", "off", "on").contains(researchMode)) {
            callback.done(new JSONObject(), "联网设置无效");
            return;
        }
        sendInternal(context, threadId, text,
                "on".equals(researchMode), researchMode, dictation,
                attachments, callback);
    }

    /**
     * Validates and enqueues a turn in the local store, then kicks sync; the cloud send itself
     * happens later in sync. acquire is not caught here, so sending fails without a connection.
     */
    private static void sendInternal(Context context, String threadId,
            String text, boolean publicResearch,
            String researchMode, JSONObject dictation,
            JSONObject attachments, Callback callback) {
        // Snapshotted as strings before queuing so later changes by the caller do not alter what
        // is sent.
        String proof = dictation == null ? null : dictation.toString();
        String evidence = attachments == null
                ? null : attachments.toString();
        async(context, callback, app -> {
            ChatClient.Scope scope = ChatClient.acquire(app);
            ChatStore store = new ChatStore(app, scope.owner());
            // Bumping the draft stamp here makes draft writes still queued for this thread skip
            // themselves, so an older draft is not saved after the message is enqueued.
            DRAFTS.put(scope.owner() + "/" + threadId,
                    DRAFT_SEQUENCE.incrementAndGet());
            // The thread must already exist in the current owner's store; a draft created under
            // another owner is rejected.
            JSONObject thread = store.thread(threadId);
            if (thread == null) {
                throw new IOException("此草稿尚未绑定当前账号，请新建或选中当前账号会话再发送");
            }
            // Only one turn per thread may be in flight: a locally active turn or a cloud
            // active_turn_id rejects the send.
            JSONArray existingTurns = thread.getJSONArray("turns");
            for (int index = 0; index < existingTurns.length(); index++) {
                if (ChatPolicy.active(existingTurns.getJSONObject(index).optString("state"))) {
                    throw new IOException("先等待或停止当前回复；输入的内容仍保留");
                }
            }
            String activeTurn = thread.optString("active_turn_id", "");
            // An empty id and the literal text null both count as no active turn.
            if (!activeTurn.isEmpty() && !activeTurn.equals("null")) {
                throw new IOException("此会话仍有一条云端回复正在处理，请先刷新或停止");
            }
            // The client chooses the turn id and stores it in the request body, so a later resend
            // of the stored body refers to the same turn.
            String turnId = UUID.randomUUID().toString();
            JSONObject requestBody = new JSONObject()
                    .put("turn_id", turnId)
                    .put("expected_version", Math.max(1L, thread.optLong("thread_version")))
                    .put("text", text)
                    .put("locale", ChatPolicy.locale(Prefs.language(app)))
                    .put("allow_public_research", publicResearch)
                    .put("timezone", TimeZone.getDefault().getID())
                    .put("requested_at", System.currentTimeMillis());
            if (researchMode != null) {
                requestBody.put("research_mode", researchMode);
            }
            // Dictation context needs a session id that passes CloudClient.requireUuid and a raw
            // text; a bad id or a missing key throws before anything is enqueued.
            if (proof != null) {
                JSONObject dictationContext = new JSONObject(proof);
                CloudClient.requireUuid(
                        dictationContext.getString("dictation_session_id"));
                requestBody
                        .put("dictation_session_id",
                                dictationContext.getString(
                                        "dictation_session_id"))
                        .put("dictation_raw_text",
                                dictationContext.getString(
                                        "dictation_raw_text"));
            }
            // ChatPolicy.evidence derives the request evidence from the attachments, which must
            // yield both a context and an images array.
            if (evidence != null) {
                JSONObject requestEvidence = ChatPolicy.evidence(
                        new JSONObject(evidence));
                requestBody
                        .put("context", requestEvidence.getJSONArray("context"))
                        .put("images", requestEvidence.getJSONArray("images"));
            }
            // Final account check before the local write, so the turn is not enqueued under an
            // owner that changed during validation.
            ChatClient.require(app, scope);
            // The device id is stored with the turn; sync later blocks sending it if the
            // credential's device id differs.
            JSONObject turn = store.enqueue(
                    threadId, turnId, text, requestBody,
                    scope.credential.deviceId);
            kick(app);
            return new JSONObject()
                    .put("thread_id", threadId)
                    .put("turn", turn)
                    .put("owner", scope.owner());
        });
    }

    /**
     * The stop fence and network cancel run on the caller's thread before anything is queued, so
     * the turn is blocked from further submission even if the background part fails. A fence
     * failure is kept and reported only after the local and cloud cancel have been attempted.
     */
    public static void stop(Context context, String owner,
            String threadId, String turnId, Callback callback) {
        String fenceError = "";
        try {
            ChatStopFence.stop(context.getApplicationContext(),
                    owner, threadId, turnId);
        } catch (IOException failure) {
            fenceError = failure.getMessage();
        }
        ChatClient.cancelTurn(turnId);
        String preFenceError = fenceError;
        asyncOn(CONTROL, context, callback, app -> {
            ChatClient.Scope scope = ChatClient.acquire(app);
            // Refuses when the account changed since the UI captured owner; the fence set above
            // still stays in place.
            if (!owner.equals(scope.owner())) {
                throw new IOException("账号已变化，旧消息仍被本机阻止继续提交");
            }
            ChatStore store = new ChatStore(app, owner);
            JSONObject stored = store.cancel(threadId, turnId);
            // The cloud is contacted only when the turn may exist there, meaning it was attempted
            // at least once or has a remote version; a never-sent turn is cancelled locally only.
            if (stored.optInt("attempts") > 0
                    || stored.optLong("remote_version") > 0) {
                try {
                    JSONObject cloud = ChatClient.turn(app, scope, threadId,
                            turnId);
                    ChatClient.require(app, scope);
                    store.applyTurn(threadId, turnId, cloud);
                    // Only a turn the cloud still reports as queued or running gets a cancel
                    // request, built against the cloud's current version.
                    if (Arrays.asList("queued", "running").contains(
                            cloud.optString("status"))) {
                        JSONObject cancelBody = store.cancelBody(
                                threadId, turnId,
                                cloud.getLong("version"));
                        try {
                            JSONObject result = ChatClient.cancel(
                                    app, scope, threadId, turnId,
                                    cancelBody);
                            ChatClient.require(app, scope);
                            store.applyTurn(threadId, turnId, result);
                        } catch (ChatClient.Failure failure) {
                            // On 409 the turn is read again and applied; if it is still queued or
                            // running, renewCancel records the fresh version for the cancel. Other
                            // failures propagate.
                            if (failure.status != 409) {
                                throw failure;
                            }
                            JSONObject fresh = ChatClient.turn(
                                    app, scope, threadId, turnId);
                            ChatClient.require(app, scope);
                            store.applyTurn(threadId, turnId, fresh);
                            if (Arrays.asList("queued", "running").contains(
                                    fresh.optString("status"))) {
                                store.renewCancel(threadId,
                                        turnId,
                                        fresh.getLong("version"));
                            }
                        }
                    }
                } catch (ChatClient.Failure failure) {
                    // A 404 means the cloud has no such turn, so the local cancel stands.
                    if (failure.status != 404) {
                        throw failure;
                    }
                }
            }
            // Kicks sync so the cancel state can be settled, then signals ChatClient.changed.
            kick(app);
            ChatClient.changed(app);
            // Even with the cancel done, a fence failure still becomes the error, so the callback
            // gets a null result.
            if (!preFenceError.isEmpty()) {
                throw new IOException(preFenceError);
            }
            return store.turn(threadId, turnId);
        });
    }

    /**
     * The retry rule lives in the store for the current owner; kick then lets sync act on the
     * retried turn.
     */
    public static void retry(Context context, String threadId,
            String turnId, Callback callback) {
        async(context, callback, app -> {
            ChatClient.Scope scope = ChatClient.acquire(app);
            JSONObject turn = new ChatStore(app, scope.owner())
                    .retry(threadId, turnId);
            kick(app);
            return turn;
        });
    }

    /**
     * Pulls the cloud thread and merges it; if the cloud names an active turn, that turn is
     * fetched and applied too and sync is kicked. A 404 returns the local copy when one exists,
     * otherwise the failure propagates.
     */
    public static void refreshThread(Context context, String threadId,
            Callback callback) {
        async(context, callback, app -> {
            ChatClient.Scope scope = ChatClient.acquire(app);
            ChatStore store = new ChatStore(app, scope.owner());
            try {
                JSONObject response = ChatClient.getThread(
                        app, scope, threadId);
                ChatClient.require(app, scope);
                store.mergeThread(response, true);
                String activeTurn = response.optString(
                        "active_turn_id", "");
                if (!activeTurn.isEmpty()
                        && !activeTurn.equals("null")) {
                    JSONObject turn = ChatClient.turn(
                            app, scope, threadId, activeTurn);
                    ChatClient.require(app, scope);
                    store.applyTurn(threadId, activeTurn, turn);
                    kick(app);
                }
                return store.thread(threadId);
            } catch (ChatClient.Failure failure) {
                if (failure.status == 404
                        && store.thread(threadId) != null) {
                    return store.thread(threadId);
                }
                throw failure;
            }
        });
    }

    /**
     * Pages cloud threads 20 at a time; no cursor fetches the first page, and a given cursor must
     * be at most 512 characters and is URL-encoded. The raw response is returned to the UI after
     * its threads are merged.
     */
    public static void history(Context context, String cursor,
            Callback callback) {
        async(context, callback, app -> {
            ChatClient.Scope scope = ChatClient.acquire(app);
            String path;
            if (cursor == null || cursor.isEmpty()) {
                path = "/threads?limit=20";
            } else {
                if (cursor.length() > 512) {
                    throw new IOException("会话分页标识过长");
                }
                path = "/threads?cursor=" + URLEncoder.encode(
                        cursor, "UTF-8") + "&limit=20";
            }
            JSONObject response = ChatClient.request(app, scope,
                    "GET", path, null, 200);
            JSONArray threads = response.getJSONArray("threads");
            // More entries than the requested 20 are rejected as a malformed page rather than
            // merged.
            if (threads.length() > 20) {
                throw new IOException("会话分页数量异常");
            }
            ChatStore store = new ChatStore(app, scope.owner());
            for (int index = 0; index < threads.length(); index++) {
                ChatPolicy.thread(
                        threads.getJSONObject(index),
                        scope.credential, null, false);
                // require runs per entry, so an account change midway stops the merge; entries
                // already merged stay in the store.
                ChatClient.require(app, scope);
                store.mergeThread(threads.getJSONObject(index), false);
            }
            return response;
        });
    }

    /**
     * Read-only pass-through: messages selects the first 20 mail messages, otherwise the mail
     * status; nothing is stored.
     */
    public static void mail(Context context, boolean messages,
            Callback callback) {
        async(context, callback, app -> {
            ChatClient.Scope scope = ChatClient.acquire(app);
            return ChatClient.request(app, scope, "GET",
                    messages ? "/mail/messages?limit=20"
                            : "/mail/status", null, 200);
        });
    }

    /**
     * Fetches one action's cloud status and returns whatever applyAction produces after storing
     * it.
     */
    public static void action(Context context, String threadId,
            String turnId, String actionId, Callback callback) {
        async(context, callback, app -> {
            ChatClient.Scope scope = ChatClient.acquire(app);
            JSONObject status = ChatClient.action(app, scope, threadId,
                    turnId, actionId);
            ChatClient.require(app, scope);
            return new ChatStore(app, scope.owner())
                    .applyAction(threadId, status);
        });
    }

    /**
     * body is frozen as a string first, so later changes by the caller do not alter what was
     * approved; the store records the approval as a command with the device id, and sync sends it
     * after the kick.
     */
    public static void approve(Context context, String threadId,
            String commandId, JSONObject body, Callback callback) {
        String frozen = body.toString();
        async(context, callback, app -> {
            ChatClient.Scope scope = ChatClient.acquire(app);
            JSONObject command = new ChatStore(app, scope.owner())
                    .approve(threadId, commandId, new JSONObject(frozen),
                            scope.credential.deviceId);
            ChatClient.require(app, scope);
            kick(app);
            return command;
        });
    }

    /**
     * The given owner must match the current one, or local when offline, so a delete issued before
     * an account switch cannot remove another account's thread. Only the local store is touched.
     */
    public static void delete(Context context, String owner,
            String threadId, Callback callback) {
        async(context, callback, app -> {
            String current;
            try {
                current = ChatClient.acquire(app).owner();
            } catch (IOException unavailable) {
                current = "local";
            }
            if (!owner.equals(current)) {
                throw new IOException("账号已变化，未删除其他账号会话");
            }
            new ChatStore(app, owner).deleteThread(threadId);
            return new JSONObject();
        });
    }

    /**
     * Same owner check as delete, then writes the exported JSON as UTF-8 under the cache exports
     * directory and returns an ExportProvider URI for the file.
     */
    public static void export(Context context, String owner,
            String threadId, Callback callback) {
        async(context, callback, app -> {
            String current;
            try {
                current = ChatClient.acquire(app).owner();
            } catch (IOException unavailable) {
                current = "local";
            }
            if (!owner.equals(current)) {
                throw new IOException("账号已变化，未导出其他账号会话");
            }
            String payload = new ChatStore(app, owner)
                    .exportThread(threadId);
            File directory = new File(app.getCacheDir(), "exports");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("导出目录不可用");
            }
            // A random UUID in the name keeps repeated exports of the same thread from overwriting
            // each other.
            File output = new File(directory, "doit-chat-"
                    + threadId + "-" + UUID.randomUUID() + ".json");
            try (FileOutputStream file = new FileOutputStream(output)) {
                file.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject().put("uri",
                    ExportProvider.uriForFile(app, output).toString());
        });
    }

    /**
     * Schedules a job 1.5 s out when none is running, so a pending job exists alongside the
     * in-process pass, then starts a pass or flags a follow-up.
     */
    public static void kick(Context context) {
        if (!jobActive) {
            schedule(context, 1_500L);
        }
        runAsync(context, null);
    }

    /**
     * Schedules even while a job is active, then kicks; schedule itself keeps a pending job that
     * is already due as soon.
     */
    public static void restore(Context context) {
        schedule(context, 1_500L);
        kick(context);
    }

    /**
     * At most one pass runs at a time. A call during a pass only records its runnable and sets
     * again; when the pass ends, all recorded runnables run on the main thread and, if again was
     * set and pause was not called, kick is posted 1 s later. Example: three calls during one pass
     * produce a single follow-up pass.
     */
    public static void runAsync(Context context, Runnable completed) {
        Context app = context.getApplicationContext();
        synchronized (RUN) {
            if (completed != null) {
                finished.add(completed);
            }
            // A request during a running pass triggers one more pass afterwards.
            if (running) {
                again = true;
                return;
            }
            running = true;
            // Starting a pass clears any stop set by pause.
            stopped = false;
        }
        SYNC.execute(() -> {
            boolean remaining = false;
            try {
                // Exceptions from sync are swallowed; remaining then stays false, so no 15 s job
                // is scheduled for that pass.
                remaining = sync(app);
            } catch (Exception ignored) {
            } finally {
                List<Runnable> callbacks;
                boolean repeat;
                synchronized (RUN) {
                    running = false;
                    // Runnables are copied and cleared under the lock, so ones added after this
                    // point wait for the next pass.
                    callbacks = new ArrayList<>(finished);
                    finished.clear();
                    repeat = again;
                    again = false;
                }
                MAIN.post(() -> {
                    for (Runnable callback : callbacks) {
                        callback.run();
                    }
                });
                // Work left over gets a job 15 s out unless a job is currently active.
                if (remaining && !jobActive) {
                    schedule(app, 15_000L);
                }
                if (repeat && !stopped) {
                    MAIN.postDelayed(() -> kick(app), 1_000L);
                }
            }
        });
    }

    /**
     * While set, kick and leftover work skip scheduling another job.
     */
    static void jobStarted() {
        jobActive = true;
    }

    /**
     * After a job ends, scans the current owner's store on the IO pool and schedules a job 15 s
     * out at the first active turn, pending command or accepted or running action. With nothing
     * pending, a 60 s job is scheduled only when proactive settings are enabled. Any failure,
     * including no connection, schedules nothing.
     */
    static void jobEnded(Context context) {
        jobActive = false;
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            try {
                ChatClient.Scope scope = ChatClient.acquire(app);
                JSONArray threads = new ChatStore(app, scope.owner())
                        .threads();
                for (int index = 0; index < threads.length(); index++) {
                    JSONObject thread = threads.getJSONObject(index);
                    JSONArray turns = thread.getJSONArray("turns");
                    for (int turnIndex = 0; turnIndex < turns.length();
                            turnIndex++) {
                        if (ChatPolicy.active(turns.getJSONObject(turnIndex)
                                .optString("state"))) {
                            schedule(app, 15_000L);
                            // One match is enough; returning also skips the proactive check below.
                            return;
                        }
                    }
                    JSONObject commands = thread.optJSONObject("commands");
                    if (commands != null) {
                        Iterator<String> keys = commands.keys();
                        while (keys.hasNext()) {
                            if (Arrays.asList("outbox", "sending",
                                    "retry", "unconfirmed")
                                    .contains(commands.getJSONObject(keys.next())
                                            .optString("state"))) {
                                schedule(app, 15_000L);
                                return;
                            }
                        }
                    }
                    JSONObject actions = thread.optJSONObject("actions");
                    if (actions != null) {
                        Iterator<String> keys = actions.keys();
                        while (keys.hasNext()) {
                            if (Arrays.asList("accepted", "running")
                                    .contains(actions.getJSONObject(keys.next())
                                            .optString("status"))) {
                                schedule(app, 15_000L);
                                return;
                            }
                        }
                    }
                }
                if (ChatProactive.enabled(new ChatStore(
                        app, scope.owner()).settings())) {
                    schedule(app, 60_000L);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Clears jobActive, makes a running pass end at its next stopped check and cancels ChatClient
     * network calls; the next runAsync clears stopped again.
     */
    public static void pause() {
        jobActive = false;
        stopped = true;
        ChatClient.cancelNetwork();
    }

    /**
     * One pass over the owner's threads: for each thread it handles active turns, then pending
     * approval commands, then accepted or running actions, all counted against one shared limit.
     * Returns true when anything was found pending or deferred, which asks the caller for a later
     * job. It ends early when the scope is no longer valid or pause was called.
     */
    private static boolean sync(Context app) throws Exception {
        ChatClient.Scope scope = ChatClient.acquire(app);
        ChatStore store = new ChatStore(app, scope.owner());
        JSONArray threads = store.threads();
        boolean remaining = false;
        // At most this many pending items are handled per pass.
        int limit = 12;
        // Counts every pending item seen, including ones skipped for backoff, across turns,
        // commands and actions.
        int attempts = 0;
        // Threads are visited round-robin, resuming where the last capped pass stopped.
        String offsetKey = "chat_round_robin_"
                + ChatStore.hash(scope.owner());
        // The saved offset is reduced modulo the current thread count because threads may have
        // been added or removed; Math.max avoids a modulo by zero when there are none. Example:
        // offset 7 with 5 threads starts at index 2.
        int offset = Prefs.get(app).getInt(offsetKey, 0);
        offset = Math.floorMod(offset, Math.max(1, threads.length()));
        for (int offsetIndex = 0; offsetIndex < threads.length();
                offsetIndex++) {
            if (stopped || !ChatClient.valid(app, scope)) {
                break;
            }
            int threadIndex = (offset + offsetIndex) % threads.length();
            // When the cap is reached before a thread starts, its index is saved so the next pass
            // begins there; this is the only place the offset is written.
            if (attempts >= limit) {
                remaining = true;
                Prefs.get(app).edit().putInt(offsetKey, threadIndex)
                        .apply();
                break;
            }
            JSONObject thread = threads.getJSONObject(threadIndex);
            String threadId = thread.getString("id");
            JSONArray turns = thread.getJSONArray("turns");
            for (int index = 0; index < turns.length(); index++) {
                JSONObject turn = turns.getJSONObject(index);
                if (!ChatPolicy.active(turn.optString("state"))) {
                    continue;
                }
                // Each active turn counts as an attempt and marks work remaining, even when it is
                // then skipped for backoff below.
                if (attempts >= limit || stopped) {
                    remaining = true;
                    break;
                }
                attempts++;
                remaining = true;
                String turnId = turn.getString("id");
                if (turn.optLong("next_attempt_at") > System.currentTimeMillis()) {
                    continue;
                }
                JSONObject cloud = null;
                try {
                    // A 404 leaves cloud null, meaning the cloud has no record of this turn.
                    try {
                        cloud = ChatClient.turn(app, scope,
                                threadId, turnId);
                    } catch (ChatClient.Failure missing) {
                        if (missing.status != 404) {
                            throw missing;
                        }
                    }
                    ChatClient.require(app, scope);
                    // The turn is re-read from the store because other writers may have changed it
                    // since the list was read; a turn removed meanwhile is skipped.
                    turn = store.turn(threadId, turnId);
                    if (turn == null) {
                        continue;
                    }
                    // A turn fenced by stop but not yet marked for cancel is cancelled locally
                    // first, so the checks below see the cancel.
                    if (ChatStopFence.stopped(app, scope.owner(),
                            threadId, turnId)
                            && !turn.optBoolean("cancel_requested")) {
                        turn = store.cancel(threadId, turnId);
                    }
                    // The cloud does not know this turn yet: cancel locally or (re)send it.
                    if (cloud == null) {
                        // A never-attempted turn becomes cancelled_local; an attempted one waits
                        // for a receipt and is checked again after 15 s.
                        if (turn.optBoolean("cancel_requested")) {
                            store.patch(threadId, turnId, new JSONObject()
                                    .put("state", turn.optInt(
                                            "attempts") == 0
                                            ? "cancelled_local"
                                            : "cancel_pending_receipt")
                                    .put("next_attempt_at",
                                            System.currentTimeMillis()
                                                    + 15_000L));
                            continue;
                        }
                        // ChatPolicy.shouldResend decides from state, attempts and remote_version;
                        // when it refuses, the turn is parked as unconfirmed for 60 s.
                        if (!ChatPolicy.shouldResend(turn.optString("state"),
                                false, turn.optInt("attempts"),
                                turn.optLong("remote_version"))) {
                            store.patch(threadId, turnId, new JSONObject()
                                    .put("state", "unconfirmed")
                                    .put("next_attempt_at",
                                            System.currentTimeMillis()
                                                    + 60_000L));
                            continue;
                        }
                        // A turn enqueued under a different device id is blocked instead of sent
                        // under the new authorization.
                        if (!scope.credential.deviceId.equals(
                                turn.optString("device_id"))) {
                            store.patch(threadId, turnId, new JSONObject()
                                    .put("state", "blocked")
                                    .put("error", "设备授权已更换，未继续发送旧授权下的消息；请核对后新建消息"));
                            continue;
                        }
                        // The thread must exist in the cloud before the turn is sent; a 404
                        // creates it from the stored create_body.
                        try {
                            cloud = ChatClient.getThread(
                                    app, scope, threadId);
                        } catch (ChatClient.Failure missing) {
                            if (missing.status != 404) {
                                throw missing;
                            }
                            cloud = ChatClient.createThread(app,
                                    scope, thread.getJSONObject(
                                            "create_body"));
                        }
                        ChatClient.require(app, scope);
                        // mergeThread is told whether this response carries messages, since a
                        // created thread's response may not.
                        store.mergeThread(cloud,
                                cloud.has("messages"));
                        // claim returns null when the turn cannot be taken for sending, which
                        // skips it; otherwise its request_body is what gets sent.
                        JSONObject sending = store.claim(
                                threadId, turnId);
                        if (sending == null) {
                            continue;
                        }
                        ChatClient.require(app, scope);
                        // Cancellation is checked again right before the network send, since stop
                        // may have run during the thread fetch and claim.
                        if (store.turn(threadId, turnId)
                                .optBoolean("cancel_requested")
                                || ChatStopFence.stopped(app,
                                        scope.owner(), threadId, turnId)) {
                            continue;
                        }
                        cloud = ChatClient.send(app, scope, threadId,
                                sending.getJSONObject("request_body"));
                    }
                    // Both paths meet here with cloud holding the turn status, either fetched or
                    // returned by the send.
                    ChatClient.require(app, scope);
                    store.applyTurn(threadId, turnId, cloud);
                    turn = store.turn(threadId, turnId);
                    // A turn flagged for cancel that the cloud still has queued or running gets
                    // the same versioned cancel and 409 handling as stop uses.
                    if (turn.optBoolean("cancel_requested")) {
                        if (Arrays.asList("queued", "running")
                                .contains(cloud.optString("status"))) {
                            JSONObject cancelBody = store.cancelBody(
                                    threadId, turnId,
                                    cloud.getLong("version"));
                            try {
                                cloud = ChatClient.cancel(app,
                                        scope, threadId, turnId,
                                        cancelBody);
                                ChatClient.require(app, scope);
                                store.applyTurn(threadId, turnId, cloud);
                            } catch (ChatClient.Failure cancel) {
                                if (cancel.status != 409) {
                                    throw cancel;
                                }
                                JSONObject fresh = ChatClient.turn(app,
                                        scope, threadId, turnId);
                                ChatClient.require(app, scope);
                                store.applyTurn(threadId, turnId, fresh);
                                if (Arrays.asList("queued", "running")
                                        .contains(fresh.optString("status"))) {
                                    store.renewCancel(threadId, turnId,
                                            fresh.getLong("version"));
                                }
                            }
                        }
                    }
                    // Once the cloud turn is terminal the whole thread is fetched and merged
                    // again; failures here are ignored because the turn state is already stored.
                    if (ChatPolicy.terminal(cloud.optString("status"))) {
                        try {
                            cloud = ChatClient.getThread(app,
                                    scope, threadId);
                            ChatClient.require(app, scope);
                            store.mergeThread(cloud, true);
                        } catch (Exception ignored) {
                        }
                    }
                    ChatClient.changed(app);
                } catch (Exception error) {
                    // An invalid scope or pause ends this thread's turn loop rather than recording
                    // an error against a changed account.
                    if (!ChatClient.valid(app, scope) || stopped) {
                        break;
                    }
                    // Re-read so the backoff uses the stored attempts: the delay is 15 s times two
                    // to the attempts, with the exponent capped at 4, so 0 attempts wait 15 s, 2
                    // wait 60 s, and 4 or more wait 240 s, below the 300 s limit.
                    turn = store.turn(threadId, turnId);
                    if (turn != null) {
                        if (ChatStopFence.stopped(app, scope.owner(),
                                threadId, turnId)
                                && !turn.optBoolean("cancel_requested")) {
                            turn = store.cancel(threadId, turnId);
                        }
                        // State is chosen in order: retry by default, cancel_pending_receipt for a
                        // turn marked for cancel, blocked for status 401, 402, 409 or 422, and
                        // finally a turn with a remote version and no cancel keeps its current
                        // state.
                        String state = "retry";
                        if (turn.optBoolean("cancel_requested")) {
                            state = "cancel_pending_receipt";
                        }
                        if (error instanceof ChatClient.Failure) {
                            int status = ((ChatClient.Failure) error).status;
                            if (status == 402 || status == 409
                                    || status == 422 || status == 401) {
                                state = "blocked";
                            }
                        }
                        if (turn.optLong("remote_version") > 0
                                && !turn.optBoolean("cancel_requested")) {
                            state = turn.optString("state");
                        }
                        // Exponential backoff, capped at five minutes.
                        store.patch(threadId, turnId, new JSONObject()
                                .put("state", state)
                                .put("error", ChatClient.safe(error))
                                .put("error_code",
                                        error instanceof ChatClient.Failure
                                        ? ((ChatClient.Failure) error).code : "")
                                .put("next_attempt_at",
                                        System.currentTimeMillis()
                                                + Math.min(300_000L,
                                                15_000L * (1L << Math.min(
                                                        4, turn.optInt(
                                                                "attempts"))))));
                        ChatClient.changed(app);
                    }
                }
            }
            // Commands in outbox, retry, unconfirmed or sending state are checked against the
            // cloud action before approval is sent; they share the pass limit with turns.
            JSONObject commands = thread.optJSONObject("commands");
            if (commands != null) {
                Iterator<String> keys = commands.keys();
                while (keys.hasNext()) {
                    String commandId = keys.next();
                    JSONObject command = commands.getJSONObject(commandId);
                    if (!Arrays.asList("outbox", "retry", "unconfirmed",
                            "sending").contains(
                                    command.optString("state"))) {
                        continue;
                    }
                    if (attempts >= limit || stopped) {
                        remaining = true;
                        break;
                    }
                    attempts++;
                    remaining = true;
                    if (command.optLong("next_attempt_at") > System.currentTimeMillis()) {
                        continue;
                    }
                    try {
                        JSONObject action = ChatClient.action(
                                app, scope, threadId,
                                command.getString("turn_id"),
                                commandId);
                        ChatClient.require(app, scope);
                        store.applyAction(threadId, action);
                        // Any action status other than proposed closes the command as finished
                        // without sending the approval.
                        if (!"proposed".equals(action.optString("status"))) {
                            store.commandPatch(threadId, commandId,
                                    new JSONObject().put("state",
                                            "finished"));
                            ChatClient.changed(app);
                            continue;
                        }
                        // Approval is only sent for the exact version and content that was reviewed.
                        if (!scope.credential.deviceId.equals(
                                command.optString("device_id"))
                                || action.getLong("version")
                                != command.getJSONObject("body")
                                        .getLong("expected_version")
                                || !ChatStore.hash(ChatPolicy.canonical(
                                        command.getJSONObject("reviewed")))
                                .equals(command.optString(
                                        "review_hash"))) {
                            store.commandPatch(threadId, commandId,
                                    new JSONObject().put("state",
                                            "requires_review")
                                            .put("error",
                                                    "动作已变化，请重新核对完整内容"));
                            continue;
                        }
                        // After three sends the command is parked as unconfirmed for 60 s instead
                        // of sending again. Example: with attempts at 2 it sends once more and
                        // stores 3; a later pass that finds it pending parks it.
                        if (command.optInt("attempts") >= 3) {
                            store.commandPatch(threadId, commandId,
                                    new JSONObject().put("state",
                                            "unconfirmed")
                                            .put("next_attempt_at",
                                                    System.currentTimeMillis()
                                                            + 60_000L));
                            continue;
                        }
                        // The sending state and attempt count are stored before the network call,
                        // so an interrupted send still counts and the command stays pending for
                        // the next pass.
                        store.commandPatch(threadId, commandId,
                                new JSONObject().put("state", "sending")
                                        .put("attempts",
                                                command.optInt("attempts") + 1));
                        ChatClient.require(app, scope);
                        action = ChatClient.approve(app, scope,
                                threadId, command.getString("turn_id"),
                                commandId, command.getJSONObject("body"));
                        ChatClient.require(app, scope);
                        store.applyAction(threadId, action);
                        store.commandPatch(threadId, commandId,
                                new JSONObject().put("state",
                                        "finished"));
                        ChatClient.changed(app);
                    } catch (Exception error) {
                        if (!ChatClient.valid(app, scope) || stopped) {
                            break;
                        }
                        // 409 sends the command back to requires_review, 401, 402 and 422 block
                        // it, and other failures retry; each is rechecked after 30 s.
                        String state = "retry";
                        if (error instanceof ChatClient.Failure) {
                            int status = ((ChatClient.Failure) error).status;
                            if (status == 409) {
                                state = "requires_review";
                            } else if (status == 402 || status == 401
                                    || status == 422) {
                                state = "blocked";
                            }
                        }
                        store.commandPatch(threadId, commandId,
                                new JSONObject().put("state", state)
                                        .put("error", ChatClient.safe(error))
                                        .put("next_attempt_at",
                                                System.currentTimeMillis()
                                                        + 30_000L));
                        ChatClient.changed(app);
                    }
                }
            }
            // Accepted or running actions are only polled and stored; failures are ignored and the
            // action is polled again on the next pass.
            JSONObject actions = thread.optJSONObject("actions");
            if (actions != null) {
                Iterator<String> keys = actions.keys();
                while (keys.hasNext()) {
                    String actionId = keys.next();
                    JSONObject stored = actions.getJSONObject(actionId);
                    if (!Arrays.asList("accepted", "running")
                            .contains(stored.optString("status"))) {
                        continue;
                    }
                    if (attempts >= limit || stopped) {
                        remaining = true;
                        break;
                    }
                    attempts++;
                    remaining = true;
                    try {
                        JSONObject action = ChatClient.action(app, scope,
                                threadId, stored.getString("turn_id"),
                                actionId);
                        ChatClient.require(app, scope);
                        store.applyAction(threadId, action);
                        ChatClient.changed(app);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // ChatProactive.poll runs once after all threads, and its result can only add to
        // remaining; its failures are ignored.
        if (!stopped && ChatClient.valid(app, scope)) {
            try {
                remaining = ChatProactive.poll(app, scope)
                        || remaining;
            } catch (Exception ignored) {
            }
        }
        return remaining;
    }

    /**
     * Schedules the persisted chat job, needing any network, with the given minimum latency.
     * Example: a pending 1.5 s job is kept when 15 s is requested, while a pending 60 s job is
     * replaced by a 15 s request. RuntimeExceptions from the scheduler are swallowed.
     */
    private static void schedule(Context app, long delay) {
        try {
            JobScheduler scheduler = app.getSystemService(
                    JobScheduler.class);
            if (scheduler == null) {
                return;
            }
            // Keep an already pending job that runs at least as soon.
            JobInfo existing = scheduler.getPendingJob(JOB_ID);
            if (existing != null && existing.getMinLatencyMillis()
                    <= delay) {
                return;
            }
            // Backoff starts at 30 s and grows exponentially when the job service reports a failed
            // run.
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(app, ChatJobService.class))
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(delay)
                    .setBackoffCriteria(30_000L,
                            JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        } catch (RuntimeException ignored) {
        }
    }
}
