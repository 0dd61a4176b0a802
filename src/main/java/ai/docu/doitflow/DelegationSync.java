/*
 * Queues user-approved cloud delegation requests as local task records, then runs one background
 * sync that submits them, applies cloud snapshots, sends queued approve, reject and cancel
 * commands, and reads the cloud event feed. The public entry points check input and account scope,
 * patch the record through TaskStore, broadcast ACTION_UPDATED and call kick. kick schedules a
 * JobScheduler job and starts runAsync on a single worker thread. syncNow holds SYNC_LOCK for the
 * whole pass and touches only tasks whose user and workspace match the current credential. It
 * stops early when pauseJob sets stopRequested or the account scope changes. After each pass the
 * next job is due in 30 seconds while matching work is active, and in 15 minutes otherwise.
 */
package ai.docu.doitflow;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.time.ZoneId;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DelegationSync {
    /**
     * Broadcast by publish with the package set to this app, carrying task_id and state extras;
     * receivers re-read the store rather than trusting the extras.
     */
    public static final String ACTION_UPDATED = "ai.docu.doitflow.cloud.TASK_UPDATED";
    /**
     * A fixed id lets schedule find the pending job and replace it instead of adding a second one.
     */
    public static final int JOB_ID = 2801;
    /**
     * SYNC_LOCK serializes whole syncNow passes, including direct callers outside runAsync;
     * RUN_LOCK only guards running and listeners.
     */
    private static final Object SYNC_LOCK = new Object();
    private static final Object RUN_LOCK = new Object();
    /**
     * A single thread plus the running flag means at most one runAsync pass executes at a time.
     */
    private static final java.util.concurrent.ExecutorService WORKER =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Completion callbacks and delayed burst re-runs are posted here, so they run on the main
     * thread.
     */
    private static final android.os.Handler MAIN = new android.os.Handler(
            android.os.Looper.getMainLooper()
    );
    /**
     * kick calls request on it. After each pass, afterSync may return a plan whose delay and
     * generation drive one extra runAsync, and fire decides by generation whether that delayed run
     * still goes ahead.
     */
    private static final ActiveSyncBurst ACTIVE_BURST = new ActiveSyncBurst();
    /**
     * Guarded by RUN_LOCK; it is true from the moment a pass is handed to WORKER until that pass's
     * finally block clears it.
     */
    private static boolean running;
    /**
     * Collects callers waiting on the current pass; every listener added before the finally block
     * copies the list is called exactly once.
     */
    private static final java.util.List<Completion> listeners =
            new java.util.ArrayList<>();
    /**
     * Volatile because pauseJob writes it from another thread while the worker's loops in syncNow
     * read it; every new runAsync pass resets it to false.
     */
    private static volatile boolean stopRequested;

    /**
     * Called on the main thread after a pass ends, whether syncNow returned or threw.
     */
    interface Completion {
        void done();
    }

    /**
     * The only accepted source types; approvedSources treats a missing type as "text" and rejects
     * anything not listed.
     */
    private static final java.util.Set<String> TYPES =
            new java.util.HashSet<>(java.util.Arrays.asList(
                    "shared_text", "audio_transcript", "user_edited_transcript",
                    "visible_screen", "url", "text"));

    private DelegationSync() {}

    /**
     * Same as the four-argument form with public research turned off.
     */
    public static JSONObject enqueue(
            Context context,
            String instruction,
            JSONArray sources
    ) throws Exception {
        return enqueue(context, instruction, sources, false);
    }

    /**
     * Queues an ordinary run; it never carries memory policy keys.
     */
    public static JSONObject enqueue(
            Context context,
            String instruction,
            JSONArray sources,
            boolean allowPublicResearch
    ) throws Exception {
        return enqueueInternal(context, instruction, sources, allowPublicResearch, null);
    }

    /**
     * Queues a run described by a memory policy: public research is always off, upload_consent_at
     * comes from the policy, and the listed policy keys are copied onto the record.
     */
    static JSONObject enqueuePolicy(
            Context context,
            String instruction,
            JSONArray sources,
            JSONObject policy
    ) throws Exception {
        return enqueueInternal(context, instruction, sources, false, policy);
    }

    /**
     * Validates, builds the cloud request body, stores it inside a local record and broadcasts.
     * Only a bound record triggers a sync; without a credential the record waits as a draft until
     * authorize binds it.
     */
    private static JSONObject enqueueInternal(
            Context context,
            String instruction,
            JSONArray sources,
            boolean allowPublicResearch,
            JSONObject policy
    ) throws Exception {
        // The 12000 limit applies to the raw text including surrounding spaces, while only the
        // trimmed text is sent; whitespace-only text is rejected.
        if (instruction == null || instruction.trim().isEmpty()
                || instruction.length() > 12000) {
            throw new IOException("委派内容应为 1–12000 字");
        }
        // Sources are checked before anything is stored, so invalid input leaves no record behind.
        JSONArray approved = approvedSources(sources);
        // The same value serves as local id and cloud run id; records created from snapshots also
        // use one value for both, which is how saveSnapshot finds this record again.
        String runId = UUID.randomUUID().toString();
        long requestedAt = System.currentTimeMillis();
        String locale = Prefs.language(context);
        java.util.Set<String> supportedLanguages = new java.util.HashSet<>(
                java.util.Arrays.asList("zh-CN", "en-US", "vi-VN", "ja-JP", "ko-KR",
                        "es-ES", "ar")
        );
        // Any language outside the set is sent as zh-CN; for example, fr-FR becomes zh-CN.
        if (!supportedLanguages.contains(locale)) {
            locale = "zh-CN";
        }
        // In notification_policy, && binds tighter than ||, so the run is quiet when the policy
        // kind is memory_digest or the user turned off cloud notifications; with no policy and
        // notifications on, it is completion.
        JSONObject body = new JSONObject()
                .put("run_id", runId)
                .put("requested_at", requestedAt)
                .put("instruction", instruction.trim())
                .put("context", approved)
                .put("locale", locale)
                .put("timezone", ZoneId.systemDefault().getId())
                .put("allow_public_research", allowPublicResearch)
                .put("notification_policy",
                        policy != null
                                && "memory_digest".equals(
                                policy.optString("memory_cloud_kind")
                        )
                                || !Prefs.get(context).getBoolean("cloud_notifications", true)
                        ? "quiet" : "completion");
        CloudSession.Credential credential;
        // A missing credential is not an error here; it only decides between draft and outbox
        // below.
        try {
            credential = CloudSession.requireCredential(context);
        } catch (IOException ex) {
            credential = null;
        }
        // The whole request body is kept on the record, so sync can submit exactly what the user
        // approved. A bound record starts in outbox and an unbound one as draft with
        // needs_connection; attempts, version and next attempt start at zero.
        JSONObject draft = new JSONObject()
                .put("id", runId)
                .put("run_id", runId)
                .put("type", "cloud_delegation")
                .put("text", instruction.trim())
                .put("context", "")
                .put("due", 0)
                .put("createdAt", requestedAt)
                .put("client_enqueued", true)
                .put("request_body", body)
                .put("upload_consent_at",
                        policy != null ? policy.optLong("policy_consent_at") : requestedAt)
                .put("cloud_user_id", credential == null ? "" : credential.userId)
                .put("cloud_workspace_id",
                        credential == null ? "" : credential.workspaceId)
                .put("remote_status", credential == null ? "needs_connection" : "outbox")
                .put("status", credential == null ? "draft" : "outbox")
                .put("remote_error", "")
                .put("remote_version", 0)
                .put("remote_attempts", 0)
                .put("remote_next_attempt_at", 0);
        // Only keys the policy actually has are copied; absent ones are left off rather than
        // written as empty.
        if (policy != null) {
            for (String key : new String[]{
                    "memory_policy_id", "memory_cloud_kind", "memory_cloud_key",
                    "memory_source_revisions", "memory_day", "policy_consent_at"
            }) {
                if (policy.has(key)) draft.put(key, policy.get(key));
            }
        }
        // The stored record is returned and its own remote_status is broadcast, not the value
        // assumed above.
        JSONObject saved = new TaskStore(context).addRemote(draft);
        publish(context, runId, saved.optString("remote_status"));
        // Drafts stay local until authorize binds them.
        if (credential != null) kick(context);
        return saved;
    }

    /**
     * Binds a draft to the account the user reviewed: the expected user and workspace must equal
     * the current credential, otherwise it throws and nothing changes.
     */
    public static void authorize(
            Context context,
            String taskId,
            String userId,
            String workspaceId
    ) throws Exception {
        CloudSession.Credential credential = CloudSession.requireCredential(context);
        if (!credential.userId.equals(userId)
                || !credential.workspaceId.equals(workspaceId)) {
            throw new IOException("当前账号已改变，请重新核对内容和账号");
        }
        new TaskStore(context).bindRemoteScope(
                taskId, credential.userId, credential.workspaceId
        );
        kick(context);
    }

    /**
     * Returns the store's visibleList as is.
     */
    public static java.util.List<JSONObject> tasks(Context context) {
        return new TaskStore(context).visibleList();
    }

    /**
     * Retry refuses hidden tasks, tasks needing input, cancelled unsent tasks and ended tasks. It
     * resets an unsent task to outbox with no delay and otherwise only requests a sync.
     */
    public static void retry(Context context, String taskId) throws Exception {
        TaskStore store = new TaskStore(context);
        JSONObject task = required(store, taskId);
        guard(task, CloudSession.requireCredential(context));
        // Hidden records are never resent.
        if (task.optLong("hidden_at") > 0) {
            throw new IOException("这条记录已从本机移除，请核对内容后新建委派");
        }
        // A needs_input run is never resent under its old run id.
        if ("needs_input".equals(task.optString("remote_status"))) {
            throw new IOException(
                    "这轮任务需要补充信息；请修改说明或来源后新建一轮，"
                            + "不会重复发送旧编号"
            );
        }
        // A queued command only needs another sync pass, which resends it with its existing
        // command id.
        if (task.optJSONObject("pending_command") != null) {
            kick(context);
            return;
        }
        // Neither accepted nor versioned means the cloud has not confirmed receipt, so the stored
        // body can go out again.
        if (task.optLong("remote_accepted_at") <= 0
                && task.optLong("remote_version") <= 0) {
            if (task.optJSONObject("request_body") == null) {
                throw new IOException("原始授权内容已删除，请重新预览并新建任务");
            }
            if (java.util.Arrays.asList("cancelled_local", "cancel_pending_receipt")
                    .contains(task.optString("remote_status"))) {
                throw new IOException("取消的任务不会重新发送，请核对后新建委派");
            }
            // Clearing remote_next_attempt_at lifts the backoff, so the next pass sends at once.
            store.patch(taskId, new JSONObject()
                    .put("remote_status", "outbox").put("status", "outbox")
                    .put("remote_error", "").put("remote_next_attempt_at", 0));
            kick(context);
            return;
        }
        // An accepted task that is still running needs no resend; the sync below just refreshes
        // it.
        if (PendingCommandPolicy.ended(task.optString("remote_status"))) {
            throw new IOException(
                    "这轮任务已结束；如需再做一次，请核对内容后新建一轮"
            );
        }
        kick(context);
    }

    /**
     * Unlike retry, this queues a new run with the reviewed instruction and
     * sources after checking that the previous task belongs to the current account.
     */
    public static JSONObject restartReviewed(
            Context context,
            String taskId,
            String instruction,
            JSONArray sources,
            boolean allowPublicResearch
    ) throws Exception {
        JSONObject previous = required(new TaskStore(context), taskId);
        guard(previous, CloudSession.requireCredential(context));
        // The old task is left untouched; the new run gets its own run id.
        return enqueue(context, instruction, sources, allowPublicResearch);
    }

    /**
     * Hides the record without asking the cloud to cancel and reports this as not_requested; the
     * message depends on whether the record had reached the cloud.
     */
    public static JSONObject hideTask(Context context, String taskId)
            throws Exception {
        JSONObject hidden = new TaskStore(context).hide(taskId);
        publish(context, taskId, "hidden_local");
        kick(context);
        return hidden.put("cloud_cancel", "not_requested")
                .put("message", hidden.optBoolean("was_remote")
                        ? "已从本机移除；云端已接收的历史和任务仍由云端保留"
                        : "已从本机移除，并停止本机提醒");
    }

    /**
     * hide is called with true, and the message reports a pending cloud cancellation when the
     * store returns cloud_cancel as pending.
     */
    public static JSONObject cancelAndHide(Context context, String taskId)
            throws Exception {
        JSONObject hidden = new TaskStore(context).hide(taskId, true);
        publish(context, taskId, "hidden_local");
        kick(context);
        return hidden.put("message", "pending".equals(hidden.optString("cloud_cancel"))
                ? "已移除并停止本机提醒；云端取消仍待对应账号联网确认"
                : hidden.optBoolean("was_remote")
                ? "已从本机移除；没有将云端历史描述为已删除"
                : "已从本机移除，并停止本机提醒");
    }

    /**
     * Once the cloud has accepted or versioned the task, cancel becomes a versioned command;
     * before that, the store only marks a local cancel request.
     */
    public static void cancel(Context context, String taskId) throws Exception {
        TaskStore store = new TaskStore(context);
        JSONObject task = required(store, taskId);
        if (task.optLong("remote_accepted_at") != 0
                || task.optLong("remote_version") != 0) {
            queueCommand(context, taskId, null);
            return;
        }
        // The sync is kicked only when the store actually set cancel_requested, and the broadcast
        // carries the status the store returned.
        JSONObject requested = store.requestRemoteCancel(taskId);
        publish(context, taskId, requested.optString("remote_status"));
        if (requested.optBoolean("cancel_requested")) kick(context);
    }

    /**
     * Sends approve or reject for the task's current cloud version.
     */
    public static void approve(Context context, String taskId, boolean approved)
            throws Exception {
        queueCommand(context, taskId, approved ? "approve" : "reject");
    }

    public static void approve(
            Context context,
            String taskId,
            boolean approved,
            String mode
    ) throws Exception {
        // A delivery mode is recorded only for approval, and before the command is queued.
        if (approved) new TaskStore(context).chooseDeliveryMode(taskId, mode);
        queueCommand(context, taskId, approved ? "approve" : "reject");
    }

    /**
     * A null decision means cancel. The command is only stored here and then sent by the next sync
     * pass, so the user's tap survives going offline.
     */
    private static void queueCommand(
            Context context,
            String taskId,
            String decision
    ) throws Exception {
        TaskStore store = new TaskStore(context);
        JSONObject task = required(store, taskId);
        guard(task, CloudSession.requireCredential(context));
        if (task.optLong("hidden_at") > 0) {
            throw new IOException("此记录已从本机移除");
        }
        // Approve and reject are accepted only while the task is awaiting_approval.
        if (decision != null
                && !"awaiting_approval".equals(task.optString("remote_status"))) {
            throw new IOException("请先同步并查看当前待确认事项");
        }
        // The cloud version becomes expected_version, so the cloud can refuse the command if the
        // task has changed since it was read.
        long version = task.optLong("remote_version");
        if (version < 1) throw new IOException("尚未取得云端任务版本，不能提交操作");
        // Cancel is allowed only while PendingCommandPolicy still treats the task as cancellable.
        if (decision == null && !PendingCommandPolicy.cancelActive(task)) {
            throw new IOException("云端事项已结束，无法再撤回；可以从本机移除记录");
        }
        JSONObject existing = task.optJSONObject("pending_command");
        // While an earlier command is being reconciled, no new command is queued; the sync is
        // kicked so reconciliation can finish before this throws.
        if (existing != null
                && java.util.Arrays.asList("conflict", "reconcile")
                .contains(existing.optString("state"))) {
            kick(context);
            throw new IOException("正在核对这项操作的云端实际状态，请同步后再查看");
        }
        JSONObject command;
        // A new command gets a fresh id. A repeat of the same kind and decision reuses the stored
        // command, so a double tap keeps one command id; any different operation is refused.
        if (existing == null || "conflict".equals(existing.optString("state"))) {
            command = new JSONObject()
                    .put("command_id", UUID.randomUUID().toString())
                    .put("expected_version", version)
                    .put("kind", decision == null ? "cancel" : "approval")
                    .put("decision", decision == null ? "" : decision)
                    .put("state", "outbox");
        } else if ((decision == null ? "cancel" : "approval")
                .equals(existing.optString("kind"))
                && (decision == null ? "" : decision)
                .equals(existing.optString("decision"))) {
            command = existing;
        } else {
            throw new IOException("另一项操作正在提交，请先同步确认结果");
        }
        JSONObject patch = new JSONObject().put("pending_command", command);
        // Cancel and reject turn off local reminder delivery straight away, without waiting for
        // the cloud.
        if (decision == null || "reject".equals(decision)) {
            patch.put("reminder_delivery_suppressed", true);
        }
        store.patch(taskId, patch);
        kick(context);
    }

    /**
     * The application context is kept, so the worker and delayed callbacks do not hold the
     * caller's context. A job 1 second out acts as a fallback if the immediate pass cannot run.
     */
    public static void kick(Context context) {
        Context app = context.getApplicationContext();
        ACTIVE_BURST.request();
        schedule(app, 1_000L);
        runAsync(app, null);
    }

    /**
     * Coalesces requests: the first caller starts a pass, and later callers only add their
     * completion to it.
     */
    static void runAsync(Context context, Completion completion) {
        synchronized (RUN_LOCK) {
            if (completion != null) listeners.add(completion);
            // A caller arriving mid-pass does not queue a second pass; its listener is served when
            // the current one ends.
            if (running) return;
            running = true;
            stopRequested = false;
            WORKER.execute(() -> {
                boolean active;
                try {
                    // Any failure is stored as cloud_sync_error and broadcast with an empty task
                    // id and the state sync_error.
                    syncNow(context);
                } catch (Exception ex) {
                    Prefs.get(context).edit()
                            .putString("cloud_sync_error", safeError(ex)).apply();
                    publish(context, "", "sync_error");
                } finally {
                    java.util.List<Completion> done;
                    // Copying and clearing under the lock means listeners added after this point
                    // belong to the next pass.
                    synchronized (RUN_LOCK) {
                        running = false;
                        done = new java.util.ArrayList<>(listeners);
                        listeners.clear();
                    }
                    MAIN.post(() -> {
                        for (Completion item : done) item.done();
                    });
                    // Poll sooner while matching cloud work is still pending.
                    active = hasActive(context);
                    // A null plan means no extra short-delay run.
                    ActiveSyncBurst.Plan plan = ACTIVE_BURST.afterSync(active, android.os.SystemClock.elapsedRealtime());
                    if (plan != null) {
                        MAIN.postDelayed(() -> {
                            // The delayed run starts only if fire accepts this plan's generation
                            // when it comes due.
                            if (ACTIVE_BURST.fire(plan.generation)) runAsync(context, null);
                        }, plan.delayMillis);
                    }
                    // The persisted job is the fallback; schedule keeps an existing job that is
                    // already due as soon or sooner.
                    schedule(context, active ? 30_000L : 15 * 60_000L);
                }
            });
        }
    }

    /**
     * The running pass stops at its next loop check, and the flag is cleared when the next
     * runAsync pass starts.
     */
    static void pauseJob() {
        stopRequested = true;
    }

    /**
     * Posted 1 second later on the main thread; it picks the 30-second or 15-minute delay from
     * hasActive at that moment.
     */
    static void scheduleAfterJob(Context context) {
        Context app = context.getApplicationContext();
        MAIN.postDelayed(() -> schedule(app, hasActive(app) ? 30_000L : 15 * 60_000L), 1_000L);
    }

    /**
     * Runs one full pass: revocations, memory preparation, identity check, per-task submit or
     * command or cancel, then up to three pages of events. It returns counts of submitted tasks
     * and events handled.
     */
    public static JSONObject syncNow(Context context) throws Exception {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            // Network I/O must not run on the main looper, so such calls throw at once.
            throw new IOException("同步应在后台线程运行");
        }
        synchronized (SYNC_LOCK) {
            try {
                // Revocation failures are recorded but do not stop the sync; they run even when
                // disconnected.
                CloudSession.retryRevocations(context);
            } catch (IOException ex) {
                Prefs.get(context).edit()
                        .putString("cloud_sync_error", ex.getMessage()).apply();
            }
            JSONObject result = new JSONObject().put("submitted", 0).put("events", 0);
            // Disconnected means no task or event work, only connected set to false.
            if (!CloudSession.connected(context)) {
                return result.put("connected", false);
            }
            try {
                // Memory preparation errors go to their own preference key and do not block task
                // sync.
                MemoryCloudSync.prepare(context);
            } catch (Exception ex) {
                Prefs.get(context).edit()
                        .putString("memory_cloud_error", safeError(ex)).apply();
            }
            CloudSession.Credential credential = CloudSession.requireCredential(context);
            // Verify the credential with an identity request before performing
            // task or event I/O.
            try {
                // A 401 or 409 marks the session invalid, and the rethrow ends the whole pass
                // before any task is touched.
                CloudClient.sessionWith(credential);
            } catch (CloudClient.CloudException ex) {
                if (ex.status == 401 || ex.status == 409) {
                    CloudSession.markInvalid(context);
                }
                throw ex;
            }
            TaskStore store = new TaskStore(context);
            int submitted = 0;
            // For each task the checks run in order: hidden cancel setup, hidden skip, memory
            // consent, early cancel, pending command, and last a plain submit.
            for (JSONObject task : store.list()) {
                // A pause or account change ends the task loop; the events phase then checks the
                // same conditions and is skipped too.
                if (stopRequested || !CloudSession.sameScope(context, credential)) {
                    break;
                }
                // Records without a run id or bound to another account or workspace are never
                // touched.
                if (task.optString("run_id").isEmpty() || !matches(task, credential)) {
                    continue;
                }
                String id = task.optString("id");
                // A hidden task marked for cancel after reconnect first reads the cloud state. If
                // the flag is still set or the record is gone after that, it is skipped; an I/O
                // failure marks cancel_unconfirmed and leaves the flag, so the next pass tries
                // again.
                if (task.optLong("hidden_at") > 0
                        && task.optBoolean("cancel_after_reconnect")) {
                    try {
                        prepareHiddenCancellation(context, store, credential, task);
                        task = store.get(id);
                        if (task == null || task.optBoolean("cancel_after_reconnect")) {
                            continue;
                        }
                    } catch (IOException ex) {
                        store.patch(id, new JSONObject()
                                .put("last_command_outcome", "cancel_unconfirmed"));
                        continue;
                    }
                }
                // Hidden records with no command or cancel request need no network work.
                if (task.optLong("hidden_at") > 0
                        && task.optJSONObject("pending_command") == null
                        && !task.optBoolean("cancel_requested")) {
                    continue;
                }
                // A memory task not yet on the cloud whose upload is no longer allowed by
                // MemoryCloudSync is cancelled locally and never submitted.
                if (!task.optString("memory_policy_id").isEmpty()
                        && task.optLong("remote_version") == 0
                        && !task.optBoolean("cancel_requested")
                        && !"cancelled_local".equals(
                        task.optString("remote_status")
                )
                        && !MemoryCloudSync.mayUpload(context, task)) {
                    JSONObject cancelled = store.requestRemoteCancel(id);
                    store.patch(id, new JSONObject().put("remote_error",
                            "长期云端授权已关闭、到期或来源已删除；未继续上传"));
                    publish(context, id, cancelled.optString("remote_status"));
                    continue;
                }
                // A cancel requested before the cloud gave a version never submits. It reads the
                // run, where saveSnapshot may turn the request into a pending command; a 404 keeps
                // the request and records that nothing was sent.
                if (task.optBoolean("cancel_requested")
                        && task.optLong("remote_version") == 0) {
                    try {
                        saveSnapshot(context, store, credential,
                                CloudClient.readWith(
                                        credential, task.optString("run_id")
                                ), false);
                    } catch (CloudClient.CloudException ex) {
                        if (ex.status != 404) throw ex;
                        store.patch(id, new JSONObject()
                                .put("remote_error",
                                        "云端接收尚未确认，取消请求已保留；"
                                                + "没有继续提交新任务"));
                    }
                    continue;
                }
                JSONObject pending = task.optJSONObject("pending_command");
                // A queued command takes priority over sending for this pass.
                if (pending != null) {
                    processPendingCommand(context, store, credential, task, pending);
                    continue;
                }
                String status = task.optString("remote_status");
                // Only sendable statuses whose backoff time has passed go further; for example, a
                // retry due in 10 seconds waits for a later pass.
                if (!java.util.Arrays.asList(
                        "outbox", "sending", "retry", "service_unavailable"
                ).contains(status)
                        || task.optLong("remote_next_attempt_at")
                        > System.currentTimeMillis()) {
                    continue;
                }
                // A null from claimRemoteSend means the store declined the claim, so nothing is
                // sent.
                task = store.claimRemoteSend(
                        id, credential.userId, credential.workspaceId
                );
                if (task == null) continue;
                JSONObject body = task.optJSONObject("request_body");
                if (body == null) continue;
                // accepted=true stamps remote_accepted_at the first time a submit succeeds.
                try {
                    saveSnapshot(context, store, credential,
                            CloudClient.submitWith(credential, body), true);
                    submitted++;
                } catch (Exception ex) {
                    // Backoff is min(30 minutes, 2^min(6, attempts) × 30 s), using attempts as
                    // returned by claimRemoteSend. Attempts 0 gives 30 s and attempts 3 gives 240
                    // s; attempts 6 or more gives 1,920,000 ms, capped to 1,800,000.
                    int attempts = task.optInt("remote_attempts");
                    boolean rejected = false;
                    String nextStatus = "retry";
                    if (ex instanceof CloudClient.CloudException) {
                        CloudClient.CloudException e =
                                (CloudClient.CloudException) ex;
                        // Rejected means (a 4xx other than 408) or (a 503 with code
                        // agent_not_configured), since && binds tighter; for example, 429 counts
                        // as rejected and a plain 503 does not.
                        rejected = (e.status >= 400 && e.status < 500
                                && e.status != 408)
                                || e.status == 503
                                && "agent_not_configured".equals(e.code);
                        // 401 becomes auth_required, 409 scope_or_content_conflict, 503
                        // service_unavailable and other non-retryable errors blocked. Everything
                        // else, including non-cloud exceptions, stays retry.
                        if (e.status == 401) {
                            nextStatus = "auth_required";
                            CloudSession.markInvalid(context);
                        }
                        else if (e.status == 409)
                            nextStatus = "scope_or_content_conflict";
                        else if (e.status == 503)
                            nextStatus = "service_unavailable";
                        else if (!e.retryable) nextStatus = "blocked";
                    }
                    // A cancel requested during the send decides the final state: after a
                    // rejection the task is cancelled_local, otherwise the cloud may have received
                    // it, so it waits as cancel_pending_receipt.
                    JSONObject current = store.get(id);
                    if (current != null
                            && current.optBoolean("cancel_requested")) {
                        nextStatus = rejected
                                ? "cancelled_local"
                                : "cancel_pending_receipt";
                    }
                    // The local status becomes cancelled only for cancelled_local and is outbox in
                    // every other case.
                    store.patch(id, new JSONObject()
                            .put("remote_status", nextStatus)
                            .put("status", "cancelled_local".equals(nextStatus)
                                    ? "cancelled" : "outbox")
                            .put("remote_error", safeError(ex))
                            .put("submission_in_flight", false)
                            .put("last_submission_rejected", rejected)
                            .put("remote_attempts", attempts)
                            .put("remote_next_attempt_at",
                                    System.currentTimeMillis()
                                            + Math.min(1_800_000L,
                                            (1L << Math.min(6, attempts)) * 30_000L)));
                    publish(context, id, nextStatus);
                    // After a 401 the remaining tasks wait for the next pass instead of failing
                    // one by one.
                    if ("auth_required".equals(nextStatus)) {
                        break;
                    }
                }
            }
            int events = 0;
            // Events are read only while the account scope is unchanged and no pause was
            // requested.
            if (CloudSession.sameScope(context, credential) && !stopRequested) {
                // The cursor is stored per account and workspace scope, so switching accounts
                // never reuses another scope's position.
                String cursorKey = "cloud_cursor:"
                        + CloudSession.scopeKey(credential);
                long cursor = Prefs.get(context).getLong(cursorKey, 0);
                // At most three pages per pass; the rest waits for the next pass.
                for (int page = 0; page < 3 && !stopRequested; page++) {
                    JSONObject eventPage = CloudClient.eventsWith(credential, cursor);
                    JSONArray array = eventPage.getJSONArray("events");
                    for (int index = 0; index < array.length(); index++) {
                        if (stopRequested || !CloudSession.sameScope(context, credential)) {
                            break;
                        }
                        JSONObject event = array.getJSONObject(index);
                        long next = event.optLong("cursor");
                        String id = event.optString("delegation_id");
                        // The cursor must strictly increase; otherwise the pass fails and the
                        // saved cursor stays where it was.
                        if (next <= cursor) {
                            throw new IOException("云端事件顺序无效，游标没有推进");
                        }
                        // The delegation id is checked as a UUID before it is used in a request.
                        CloudClient.requireUuid(id);
                        // The full current snapshot is fetched rather than applying the event
                        // itself.
                        JSONObject snapshot = CloudClient.readWith(credential, id);
                        JSONObject local = saveSnapshot(
                                context, store, credential, snapshot, false
                        );
                        notifyResult(context, store, credential, local, event);
                        // The cursor is committed synchronously after each event. If the commit
                        // fails the pass throws, so the event is handled again: saveSnapshot
                        // reapplies the same version and notifyResult skips versions already
                        // notified.
                        if (!Prefs.get(context).edit().putLong(cursorKey, next).commit()) {
                            throw new IOException("事件处理完成但游标尚未保存，下次将安全重试");
                        }
                        cursor = next;
                        events++;
                    }
                    // Stops when the cloud reports no more events or returns an empty page.
                    if (!eventPage.optBoolean("has_more") || array.length() == 0) break;
                }
            }
            // Reaching here clears any earlier sync error.
            Prefs.get(context).edit()
                    .putLong("cloud_last_sync_at", System.currentTimeMillis())
                    .putString("cloud_sync_error", "").apply();
            // connected reports whether the scope was still the same at the end of the pass.
            return result.put("connected", CloudSession.sameScope(context, credential))
                    .put("submitted", submitted).put("events", events);
        }
    }

    /**
     * Builds a task-shaped object from a snapshot, so PendingCommandPolicy can judge cloud state
     * without changing the local record.
     */
    private static JSONObject commandTask(JSONObject snapshot) throws Exception {
        return new JSONObject()
                .put("remote_status", snapshot.optString("status"))
                .put("remote_stage", snapshot.optString("stage"))
                .put("remote_result", snapshot.opt("result") == null
                        ? JSONObject.NULL : snapshot.opt("result"));
    }

    /** Builds a new outbox cancel command against the given cloud version. */
    private static JSONObject cancelCommand(
            long version,
            int reconcileAttempts
    ) throws Exception {
        // reconcile_attempts carries the renewal count, so reconcileCommand can stop renewing
        // after three.
        return new JSONObject()
                .put("command_id", UUID.randomUUID().toString())
                .put("expected_version", version)
                .put("kind", "cancel")
                .put("decision", "")
                .put("state", "outbox")
                .put("reconcile_attempts", reconcileAttempts);
    }

    /**
     * Reads the hidden task's cloud state, then either queues a cancel at the current version or
     * records that the task had already ended. Both branches clear cancel_after_reconnect.
     */
    private static void prepareHiddenCancellation(
            Context context,
            TaskStore store,
            CloudSession.Credential credential,
            JSONObject task
    ) throws Exception {
        if (!CloudSession.sameScope(context, credential)) return;
        JSONObject snapshot = CloudClient.readWith(
                credential, task.optString("run_id")
        );
        saveSnapshot(context, store, credential, snapshot, false);
        // Scope is checked again after the network read, because the account can change while it
        // is in flight.
        if (!CloudSession.sameScope(context, credential)) return;
        JSONObject patch = new JSONObject().put("cancel_after_reconnect", false);
        if (PendingCommandPolicy.cancelActive(commandTask(snapshot))) {
            patch.put("pending_command", cancelCommand(
                    snapshot.optLong("version"), 0
            ));
        } else {
            patch.put("pending_command", JSONObject.NULL)
                    .put("last_command_outcome", "already_terminal");
        }
        store.patch(task.optString("id"), patch);
    }

    /**
     * Validates the stored command, then sends it or reconciles it, and records the outcome
     * through completePendingCommand with the command's id.
     */
    private static void processPendingCommand(
            Context context,
            TaskStore store,
            CloudSession.Credential credential,
            JSONObject task,
            JSONObject pending
    ) throws Exception {
        if (!CloudSession.sameScope(context, credential)) return;
        String taskId = task.optString("id");
        String commandId = pending.optString("command_id");
        try {
            CloudClient.requireUuid(commandId);
            // The command is rejected if expected_version is below 1, or kind is neither cancel
            // nor approval, or an approval's decision is not approve or reject.
            if (pending.optLong("expected_version") < 1
                    || !java.util.Arrays.asList("cancel", "approval")
                    .contains(pending.optString("kind"))
                    || "approval".equals(pending.optString("kind"))
                    && !java.util.Arrays.asList("approve", "reject")
                    .contains(pending.optString("decision"))) {
                throw new IOException("invalid_pending_operation");
            }
        } catch (IOException malformed) {
            // Never fall through to reconcile and immediately replay a command
            // outside the locally whitelisted operation set.
            store.completePendingCommand(taskId, commandId, new JSONObject()
                    .put("pending_command", JSONObject.NULL)
                    .put("last_command_outcome", "requires_review")
                    .put("remote_error",
                            "旧操作记录无效，已停止重发；请核对当前任务后重新操作"));
            return;
        }
        try {
            // Only commands not in conflict or reconcile are sent; the other two states are only
            // reconciled, never resent.
            if (!"conflict".equals(pending.optString("state"))
                    && !"reconcile".equals(pending.optString("state"))) {
                // Cancel sends a null decision; approval sends the stored decision under the same
                // command id each time.
                JSONObject snapshot = CloudClient.commandWith(
                        credential, task.optString("run_id"), commandId,
                        pending.optLong("expected_version"),
                        "cancel".equals(pending.optString("kind"))
                                ? null : pending.optString("decision")
                );
                saveSnapshot(context, store, credential, snapshot, false);
                store.completePendingCommand(taskId, commandId,
                        new JSONObject().put("pending_command", JSONObject.NULL)
                                .put("last_command_outcome", "applied")
                                .put("last_command_code", ""));
            } else {
                reconcileCommand(context, store, credential, task, pending,
                        pending.optString("conflict_code", "delegation_version_changed"));
            }
        } catch (CloudClient.CloudException ex) {
            // The first 409 stores the command in reconcile state with the conflict code before
            // reconciling. If reconciliation then fails, the next pass reconciles instead of
            // resending.
            if (ex.status == 409
                    && !"conflict".equals(pending.optString("state"))
                    && !"reconcile".equals(pending.optString("state"))) {
                // Preserve the original operation and enter an explicit
                // reconciliation state instead of resubmitting it.
                JSONObject reconciling = new JSONObject(pending.toString())
                        .put("state", "reconcile")
                        .put("conflict_code", ex.code);
                store.completePendingCommand(taskId, commandId,
                        new JSONObject().put("pending_command", reconciling));
                try {
                    reconcileCommand(context, store, credential, task, reconciling,
                            ex.code);
                } catch (IOException recoveryFailure) {
                    store.completePendingCommand(taskId, commandId,
                            new JSONObject().put("remote_error",
                                    "正在核对操作的云端实际状态；没有再次提交旧操作"));
                    // Only a 401 during recovery marks the session invalid; other failures leave
                    // the command in reconcile.
                    if (recoveryFailure instanceof CloudClient.CloudException
                            && ((CloudClient.CloudException) recoveryFailure).status
                            == 401) {
                        CloudSession.markInvalid(context);
                    }
                }
            } else if (ex.status == 404) {
                // A 404 drops the command and records that the cloud record is unavailable.
                store.completePendingCommand(taskId, commandId, new JSONObject()
                        .put("pending_command", JSONObject.NULL)
                        .put("last_command_outcome", "unavailable")
                        .put("last_command_code", ex.code)
                        .put("remote_error", "")
                        .put("last_command_message",
                                "该云端记录当前不可用，旧操作已停止；"
                                        + "没有另建或改用其他账号发送"));
            } else {
                // Other cloud errors keep the command unchanged, so the next pass sends it again
                // with the same command id.
                store.completePendingCommand(taskId, commandId,
                        new JSONObject().put("remote_error", ex.getMessage()));
                if (ex.status == 401) CloudSession.markInvalid(context);
            }
        } catch (IOException ex) {
            // Non-cloud I/O errors also keep the command for the next pass.
            store.completePendingCommand(taskId, commandId,
                    new JSONObject().put("remote_error", safeError(ex)));
        }
    }

    /**
     * Reads the current cloud task and lets PendingCommandPolicy decide whether to renew a cancel,
     * report the task as finished, or hand it back to the user.
     */
    private static void reconcileCommand(
            Context context,
            TaskStore store,
            CloudSession.Credential credential,
            JSONObject task,
            JSONObject pending,
            String conflictCode
    ) throws Exception {
        if (!CloudSession.sameScope(context, credential)) return;
        String taskId = task.optString("id");
        String commandId = pending.optString("command_id");
        JSONObject current = store.get(taskId);
        JSONObject active = current == null
                ? null : current.optJSONObject("pending_command");
        // Stops if the stored command was cleared or replaced by a different command id since this
        // one was read.
        if (active == null || !commandId.equals(active.optString("command_id"))) return;

        JSONObject snapshot = CloudClient.readWith(
                credential, task.optString("run_id")
        );
        saveSnapshot(context, store, credential, snapshot, false);
        PendingCommandPolicy.Resolution resolution =
                PendingCommandPolicy.resolve(
                        commandTask(snapshot), pending, conflictCode
                );
        JSONObject complete = new JSONObject()
                .put("pending_command", JSONObject.NULL)
                .put("last_command_code", conflictCode)
                .put("remote_error", snapshot.isNull("error_code")
                        ? "" : snapshot.optString("error_code"));
        // A cancel is renewed at the new version at most three times: attempts 0 renews with 1,
        // and at 3 the same resolution falls through to requires_review.
        if (resolution == PendingCommandPolicy.Resolution.RENEW_CANCEL
                && pending.optInt("reconcile_attempts") < 3) {
            complete.put("pending_command", cancelCommand(
                    snapshot.optLong("version"),
                    pending.optInt("reconcile_attempts") + 1
            )).put("last_command_outcome", "retrying_cancel").put("last_command_message",
                    "已核对当前任务版本，继续处理已请求的取消");
        } else if (resolution == PendingCommandPolicy.Resolution.FINISHED) {
            complete.put("last_command_outcome", "already_terminal").put("last_command_message",
                    "云端事项已结束或该操作已不适用；保留实际结果，没有将它改称已取消");
        } else {
            complete.put("last_command_outcome", "requires_review").put("last_command_message",
                    "当前状态或待确认内容已变化；请核对后重新选择操作。"
                            + "提醒时间过期时请修改并新建一轮");
        }
        store.completePendingCommand(taskId, commandId, complete);
        // The broadcast carries the status as stored after the update.
        publish(context, taskId, store.get(taskId).optString("remote_status"));
    }

    /**
     * Applies a cloud snapshot to the local record, creating the record if unknown, and returns
     * the stored result; a snapshot older than the local version is ignored.
     */
    private static JSONObject saveSnapshot(
            Context context,
            TaskStore store,
            CloudSession.Credential credential,
            JSONObject snapshot,
            boolean accepted
    ) throws Exception {
        String id = snapshot.optString("delegation_id");
        // The snapshot is validated against its own delegation id before anything is stored.
        CloudClient.validateTask(snapshot, id);
        JSONObject existing = store.get(id);
        // A delegation first seen from the cloud gets a record bound to the current scope with
        // client_enqueued false, so notifyResult never posts for it.
        if (existing == null) {
            existing = new JSONObject().put("id", id).put("run_id", id)
                    .put("type", "cloud_delegation")
                    .put("text", snapshot.optString("instruction")).put("context", "")
                    .put("due", 0).put("createdAt", System.currentTimeMillis())
                    .put("client_enqueued", false)
                    .put("cloud_user_id", credential.userId)
                    .put("cloud_workspace_id", credential.workspaceId);
            store.addRemote(existing);
        }
        // Snapshots only apply to tasks of the current account and workspace.
        guard(existing, credential);
        // A strictly older version is ignored; an equal version is applied again.
        if (existing.optLong("remote_version") > snapshot.optLong("version")) {
            return existing;
        }
        JSONObject patch = new JSONObject()
                .put("remote_status", snapshot.optString("status"))
                .put("status", snapshot.optString("status"))
                .put("submission_in_flight", false)
                .put("last_submission_rejected", false)
                .put("remote_stage", snapshot.optString("stage"))
                .put("remote_version", snapshot.optLong("version"))
                .put("remote_result", snapshot.opt("result") == null
                        ? JSONObject.NULL : snapshot.opt("result"))
                .put("remote_sources", snapshot.optJSONArray("sources") == null
                        ? new JSONArray() : snapshot.optJSONArray("sources"))
                .put("remote_error", snapshot.isNull("error_code")
                        ? "" : snapshot.optString("error_code"))
                .put("remote_updated_at", snapshot.optString("updated_at"))
                .put("remote_verified_at", System.currentTimeMillis());
        // remote_accepted_at is set once, by the first successful submit.
        if (accepted && existing.optLong("remote_accepted_at") == 0) {
            patch.put("remote_accepted_at", System.currentTimeMillis());
        }
        // A local cancel request is settled here. If the cloud task is no longer cancellable, its
        // status is kept as the outcome; otherwise the request becomes a pending cancel at this
        // version, reusing cancel_command_id when one is stored.
        if (existing.optBoolean("cancel_requested")) {
            if (!PendingCommandPolicy.cancelActive(commandTask(snapshot))) {
                patch.put("cancel_requested", false)
                        .put("cancellation_outcome", snapshot.optString("status"));
            } else {
                patch.put("cancel_requested", false).put("pending_command",
                        new JSONObject()
                                .put("command_id", existing.optString(
                                        "cancel_command_id", UUID.randomUUID().toString()
                                ))
                                .put("expected_version", snapshot.optLong("version"))
                                .put("kind", "cancel").put("decision", "")
                                .put("state", "outbox"));
            }
        }
        JSONObject applied = store.applyRemoteSnapshot(id, patch);
        publish(context, id, applied.optString("remote_status"));
        return applied;
    }

    /**
     * Posts at most one local notice per cloud version for tasks queued on this device, and
     * records in the task why a notice was or was not posted.
     */
    private static void notifyResult(
            Context context,
            TaskStore store,
            CloudSession.Credential credential,
            JSONObject task,
            JSONObject event
    ) throws Exception {
        // Hidden tasks never notify.
        if (task.optLong("hidden_at") > 0) return;
        // A scheduled or due reminder is progress, not a result that needs a
        // task notice.
        JSONObject completion = task.optJSONObject("remote_result");
        JSONObject reminder = completion == null ? null
                : completion.optJSONObject("reminder");
        if (completion != null
                && "reminder".equals(completion.optString("kind"))
                && reminder != null
                && java.util.Arrays.asList("scheduled", "due")
                .contains(reminder.optString("state"))) {
            return;
        }
        // A notice needs both the event's notify flag and a task that was queued on this device.
        if (!event.optBoolean("notify", false)
                || !task.optBoolean("client_enqueued")) {
            return;
        }
        if (!CloudSession.sameScope(context, credential)) return;
        long version = task.optLong("remote_version");
        // Versions already notified are skipped, so replayed events post nothing new.
        if (task.optLong("last_notified_version") >= version) return;
        // When notifications are turned off or permission is missing, the reason is stored on the
        // task and no version is marked as notified.
        if (!Prefs.get(context).getBoolean("cloud_notifications", true)
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            store.patch(task.optString("id"), new JSONObject()
                    .put("notification_state", "disabled_or_not_permitted"));
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                "cloud_results", "Doit 云端结果同步", NotificationManager.IMPORTANCE_DEFAULT
        );
        manager.createNotificationChannel(channel);
        // The request code comes from the task id hash, so each task has its own open intent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent open = PendingIntent.getActivity(
                context, task.optString("id").hashCode(),
                new Intent(context, MainActivity.class).putExtra("tab", "tasks")
                        .putExtra("task_id", task.optString("id")),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder = new Notification.Builder(context, "cloud_results")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Doit 有新的任务进展")
                .setContentText("点此查看已从云端同步的结果").setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open).setAutoCancel(true);
        JSONObject result = task.optJSONObject("remote_result");
        // The review action is offered only for a finished draft result that has a target token.
        if (result != null && "done".equals(task.optString("remote_status"))
                && "draft".equals(result.optString("kind"))
                && !task.optString("target_token").isEmpty()) {
            // The XOR and the per-task action keep this intent separate from the open intent of
            // the same task.
            PendingIntent review = PendingIntent.getActivity(context,
                    task.optString("id").hashCode() ^ 0x4d35,
                    new Intent(context, ResultInputActivity.class)
                            .setAction("doit.review_draft." + task.optString("id"))
                            .putExtra("task_id", task.optString("id")),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Action action = new Notification.Action.Builder(
                    null, "核对并填入", review).build();
            builder.addAction(action);
        }
        Notification notification = builder.build();
        // The notification id is the task id hash, so a later notice replaces the earlier one for
        // that task.
        manager.notify(task.optString("id").hashCode(), notification);
        store.patch(task.optString("id"), new JSONObject()
                .put("last_notified_version", version).put("notification_state", "posted_locally"));
    }

    /**
     * Copies only the whitelisted fields of each source. It checks count, id, type, label, total
     * text, times and URL, and throws on the first invalid item.
     */
    private static JSONArray approvedSources(JSONArray input) throws Exception {
        JSONArray out = new JSONArray();
        if (input == null) return out;
        // At most 20 sources; a null list gives an empty array.
        if (input.length() > 20) {
            throw new IOException("每次最多提交 20 条已确认的来源");
        }
        java.util.Set<String> identifiers = new java.util.HashSet<>();
        int total = 0;
        for (int index = 0; index < input.length(); index++) {
            JSONObject item = input.getJSONObject(index);
            String id = item.optString("source_id");
            String type = item.optString("type", "text");
            String text = item.optString("text");
            // The label is taken from label, else source_label, else sourceLabel, else empty.
            String label = item.optString(
                    "label",
                    item.optString("source_label", item.optString("sourceLabel", ""))
            );
            // A duplicate id fails because the set add returns false.
            if (id.isEmpty() || id.length() > 240 || !identifiers.add(id)
                    || !TYPES.contains(type) || label.length() > 300) {
                throw new IOException("来源编号、类型或标签无效");
            }
            // The 48,000 limit covers all texts together: two sources of 30,000 each fail on the
            // second, with a running total of 60,000.
            total += text.length();
            if (text.length() > 48_000 || total > 48_000) {
                throw new IOException("来源正文合计最多 48000 字，请缩小范围后确认");
            }
            JSONObject safe = new JSONObject().put("source_id", id).put("type", type)
                    .put("text", text).put("label", label);
            // Times are optional but must be non-negative; a value getLong cannot read throws.
            for (String name : new String[]{"started_at", "ended_at"}) {
                if (item.has(name) && !item.isNull(name)) {
                    long value = item.getLong(name);
                    if (value < 0) throw new IOException("来源时间无效");
                    safe.put(name, value);
                }
            }
            if (item.has("url") && !item.isNull("url")) {
                String raw = item.getString("url");
                java.net.URI uri = new java.net.URI(raw);
                String scheme = uri.getScheme();
                // The URL is refused if longer than 2000 chars, or not http or https, or if it
                // carries user info; a string URI cannot parse throws URISyntaxException.
                if (raw.length() > 2000
                        || !"http".equalsIgnoreCase(scheme)
                        && !"https".equalsIgnoreCase(scheme) || uri.getRawUserInfo() != null) {
                    throw new IOException("来源网址无效");
                }
                safe.put("url", raw);
            }
            out.put(safe);
        }
        return out;
    }

    /**
     * Throws when the record is missing or has no run id.
     */
    private static JSONObject required(TaskStore store, String id) throws IOException {
        JSONObject task = store.get(id);
        if (task == null || task.optString("run_id").isEmpty()) {
            throw new IOException("没有找到云端委派任务");
        }
        return task;
    }

    /**
     * Both the user id and the workspace id must be equal to the credential's.
     */
    private static boolean matches(JSONObject task, CloudSession.Credential credential) {
        return credential.userId.equals(task.optString("cloud_user_id"))
                && credential.workspaceId.equals(task.optString("cloud_workspace_id"));
    }

    private static void guard(JSONObject task, CloudSession.Credential credential)
            throws IOException {
        // The message tells an unbound draft apart from a record bound to another account.
        if (!matches(task, credential)) {
            throw new IOException(
                    task.optString("cloud_user_id").isEmpty()
                            ? "此草稿尚未绑定账号，请核对当前账号与内容后发送"
                            : "任务属于另一个账号或工作区，未切换账号发送"
            );
        }
    }

    /**
     * True when any matching task still needs a sync: hidden ones with commands or cancel flags,
     * and visible ones with commands or in-flight statuses. It is also true when revocations are
     * pending.
     */
    private static boolean hasActive(Context context) {
        boolean active = false;
        try {
            CloudSession.Credential credential =
                    CloudSession.requireCredential(context);
            for (JSONObject task : new TaskStore(context).list()) {
                if (!matches(task, credential)) continue;
                if (task.optLong("hidden_at") > 0) {
                    active = task.optJSONObject("pending_command") != null
                            || task.optBoolean("cancel_after_reconnect")
                            || task.optBoolean("cancel_requested");
                    if (active) return true;
                } else {
                    active = task.optJSONObject("pending_command") != null
                            || java.util.Arrays.asList("outbox", "sending", "retry",
                            "service_unavailable", "cancel_pending_receipt",
                            "queued", "running").contains(task.optString("remote_status"));
                    if (active) return true;
                }
            }
        } catch (Exception ignored) {
            // Connection absence must not suppress retries for tokens that were
            // explicitly revoked and still need a remote revocation request.
        }
        return CloudSession.hasRevocations(context);
    }

    /**
     * Schedules the persisted job with a network requirement and exponential backoff from 30
     * seconds.
     */
    private static void schedule(Context context, long delayMillis) {
        // With no connection and no pending revocations there is nothing to schedule.
        if (!CloudSession.connected(context) && !CloudSession.hasRevocations(context)) return;
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler == null) return;
            JobInfo existing = scheduler.getPendingJob(JOB_ID);
            // A pending job due as soon or sooner is kept. A 30-second job survives a 15-minute
            // request, but a 15-minute job is replaced by a 1-second one, since scheduling the
            // same id replaces the job.
            if (existing != null
                    && existing.getMinLatencyMillis() <= delayMillis) return;
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(
                    context, DoitJobService.class
            ))
                    .setPersisted(true).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(delayMillis)
                    .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build();
            scheduler.schedule(job);
        } catch (RuntimeException blocked) {
            Prefs.get(context).edit()
                    .putString("cloud_sync_error",
                            "后台同步调度不可用，打开应用可继续").apply();
        }
    }

    /**
     * Only IOException messages, which include cloud errors, are shown; other exceptions get a
     * generic message.
     */
    private static String safeError(Exception ex) {
        return ex instanceof IOException && ex.getMessage() != null
                ? ex.getMessage() : "云端同步未完成，本机队列仍保留";
    }

    /**
     * Limited to this app's package, so only its own receivers get task updates.
     */
    private static void publish(Context context, String taskId, String status) {
        context.sendBroadcast(new Intent(ACTION_UPDATED)
                .setPackage(context.getPackageName())
                .putExtra("task_id", taskId).putExtra("state", status));
    }
}
