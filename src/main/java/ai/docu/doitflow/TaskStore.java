/*
 * Keeps the app's tasks as a JSON array in tasks.json, newest first, and keeps a second JSON
 * object in task-tombstones.json that maps a hashed owner-and-id key to the time a task was
 * hidden. Every change takes the shared LOCK, reads the whole list through list(), edits the
 * parsed objects in place, rewrites the file through AtomicFile, and then brings the task's
 * on-device reminder in line through reconcileReminder. Hidden tasks are redacted to an allowlist
 * of fields on every read. Cloud tasks, which have a run_id, move through bindRemoteScope,
 * claimRemoteSend, snapshot and command updates, and cancel requests.
 */
package ai.docu.doitflow;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskStore {
    private final Context appContext;
    private final File file;
    private final File hiddenFile;
    /**
     * Static, so every TaskStore instance in the process is serialized on it. Java monitors are
     * reentrant, so methods that hold it can still call list(), get() and patch(), which take it
     * again.
     */
    private static final Object LOCK = new Object();

    public TaskStore(Context context) {
        // Keeping the application context rather than the caller's context means the store does
        // not hold a short-lived component alive.
        appContext = context.getApplicationContext();
        file = new File(appContext.getFilesDir(), "tasks.json");
        hiddenFile = new File(appContext.getFilesDir(), "task-tombstones.json");
    }

    /**
     * Parses the file again on every call, so callers get fresh objects that they may edit and
     * pass to write(). A missing file gives an empty list. Any read or parse error is rethrown as
     * IllegalStateException.
     */
    public List<JSONObject> list() {
        synchronized (LOCK) {
            try {
                List<JSONObject> out = new ArrayList<>();
                JSONObject hidden = hiddenRecords();
                if (file.exists()) {
                    JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject task = array.getJSONObject(i);
                        // optLong returns 0 for an absent key, so only tombstoned tasks gain
                        // hidden_at here. Tasks that already store hidden_at are redacted as well.
                        long expiry = hidden.optLong(hiddenKey(task));
                        if (expiry > 0) task.put("hidden_at", expiry);
                        if (task.optLong("hidden_at") > 0) redactHidden(task);
                        out.add(task);
                    }
                }
                return out;
            } catch (Exception e) {
                throw new IllegalStateException("任务记录读取失败，请先导出数据后处理", e);
            }
        }
    }

    /**
     * Replaces the whole file. AtomicFile commits the new contents only in finishWrite, and
     * failWrite discards the partial write so the previous file stays. Every caller holds LOCK and
     * passes the full list it read.
     */
    private void write(List<JSONObject> tasks) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject task : tasks) array.put(task);
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream stream = null;
        try {
            stream = atomic.startWrite();
            stream.write(array.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(stream);
        } catch (Exception e) {
            if (stream != null) atomic.failWrite(stream);
            throw e;
        }
    }

    /**
     * Reminders created through this overload default to the "notification" delivery mode.
     */
    public JSONObject add(String text, String context, String type, long due) throws Exception {
        return add(text, context, type, due, "notification");
    }

    public JSONObject add(String text, String context, String type, long due, String mode) throws Exception {
        synchronized (LOCK) {
            // The limit is on text and context together: 99,990 characters of text with 20 of
            // context gives 100,010, which is rejected. A null context counts as 0.
            if (text == null || text.trim().isEmpty()
                    || text.length() + (context == null ? 0 : context.length()) > 100000) {
                throw new IllegalArgumentException("任务内容为空或超过10万字");
            }
            // The owner is looked up only for timed tasks. A task with due of 0 or less becomes an
            // ownerless draft.
            String reminderOwner = due > 0 ? ReminderDelivery.currentOwner(appContext) : "";
            if (due > 0 && reminderOwner.isEmpty()) {
                throw new IllegalStateException("当前账号不可用，请重新连接或明确断开后创建本机提醒");
            }
            JSONObject task = new JSONObject().put("id", UUID.randomUUID().toString()).put("text", text).put("context", context).put("type", type).put("due", due).put("createdAt", System.currentTimeMillis()).put("status", due > 0 ? "scheduled" : "draft");
            if (due > 0) {
                task.put("reminder_owner", reminderOwner)
                        .put("delivery_mode", ReminderMirror.mode(mode));
            }
            // The new task goes to index 0, which keeps the list newest first.
            List<JSONObject> tasks = list();
            tasks.add(0, task);
            write(tasks);
            // Runs after the first write, so the task is saved even if scheduling fails.
            // reconcileReminder writes again to store the receipt or the error.
            if (due > 0) reconcileReminder(task, tasks);
            return task;
        }
    }

    /**
     * A linear scan over a fresh read. It returns null when the id is absent. Outside LOCK, the
     * result can be stale as soon as it returns.
     */
    public JSONObject get(String id) {
        for (JSONObject task : list()) if (task.optString("id").equals(id)) return task;
        return null;
    }

    public JSONObject patch(String id, JSONObject patch) throws Exception {
        synchronized (LOCK) {
            List<JSONObject> tasks = list();
            for (JSONObject task : tasks) {
                if (id.equals(task.optString("id"))) {
                    Iterator<String> keys = patch.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // These keys bind a task to its identity and account. If a forbidden key
                        // comes after keys that were already applied, the edits sit only on this
                        // in-memory copy and are never written, because list() parses the file
                        // again next time.
                        if (key.equals("id") || key.equals("run_id")
                                || key.equals("cloud_user_id")
                                || key.equals("cloud_workspace_id")
                                || key.equals("reminder_owner")
                                || key.equals("hidden_at")) {
                            throw new IllegalArgumentException(
                                    "不能改变任务或云端账号绑定");
                        }
                        task.put(key, patch.get(key));
                    }
                    task.put("updatedAt", System.currentTimeMillis());
                    // A hidden task stays redacted, so any content fields the patch just added are
                    // stripped again before saving.
                    if (task.optLong("hidden_at") > 0) redactHidden(task);
                    write(tasks);
                    reconcileReminder(task, tasks);
                    return task;
                }
            }
            throw new IllegalArgumentException("任务不存在");
        }
    }

    /**
     * Missing remote_version counts as 0. If the stored version is 5, a snapshot at 4 returns the
     * current task unchanged, while a snapshot at 5 or 6 is applied through patch. A snapshot that
     * carries a forbidden key makes patch throw.
     */
    JSONObject applyRemoteSnapshot(String id, JSONObject snapshot)
            throws Exception {
        synchronized (LOCK) {
            JSONObject current = get(id);
            if (current == null) throw new IllegalArgumentException("任务不存在");
            if (snapshot.optLong("remote_version")
                    < current.optLong("remote_version")) return current;
            return patch(id, snapshot);
        }
    }

    /**
     * Applies the patch only when the stored pending_command has the same command_id, so a late
     * completion of an older command leaves the task as it is. Unlike the other lookups, an
     * unknown id returns null here instead of throwing.
     */
    JSONObject completePendingCommand(
            String id,
            String commandId,
            JSONObject patch
    ) throws Exception {
        synchronized (LOCK) {
            JSONObject current = get(id);
            if (current == null) return null;
            JSONObject pending = current.optJSONObject("pending_command");
            if (pending == null
                    || !commandId.equals(pending.optString("command_id"))) {
                return current;
            }
            return patch(id, patch);
        }
    }

    public JSONObject chooseDeliveryMode(String id, String mode)
            throws Exception {
        synchronized (LOCK) {
            JSONObject current = get(id);
            if (current == null) {
                throw new IllegalArgumentException("任务不存在");
            }
            // Only the account that owns the reminder may change its delivery mode. An ownerless
            // task is refused as well.
            String owner = ReminderMirror.owner(current);
            if (owner.isEmpty() || !owner.equals(
                    ReminderDelivery.currentOwner(appContext))
            ) {
                throw new IllegalStateException("请先切回创建提醒的账号");
            }
            return patch(id, new JSONObject()
                    .put("delivery_mode", ReminderMirror.mode(mode)));
        }
    }

    /**
     * The id must pass CloudClient.requireUuid and must equal run_id. A repeated call with the
     * same id returns the stored task instead of adding a duplicate.
     */
    public JSONObject addRemote(JSONObject task) throws Exception {
        synchronized (LOCK) {
            String id = task.optString("id");
            CloudClient.requireUuid(id);
            if (!id.equals(task.optString("run_id"))) {
                throw new IllegalArgumentException("云端任务编号不匹配");
            }
            List<JSONObject> tasks = list();
            for (JSONObject current : tasks) {
                if (id.equals(current.optString("id"))) {
                    // A local task that shares the id but has no run_id is a conflict, not the
                    // same cloud task.
                    if (!id.equals(current.optString("run_id"))) {
                        throw new IllegalArgumentException("任务编号冲突");
                    }
                    return current;
                }
            }
            // Round-tripping through toString stores a separate copy, not the caller's object.
            JSONObject accepted = new JSONObject(task.toString());
            JSONObject hidden = hiddenRecords();
            // Applying the tombstone means a cloud task hidden earlier and then received again
            // stays hidden and redacted.
            long expiry = hidden.optLong(hiddenKey(accepted));
            if (expiry > 0) {
                accepted.put("hidden_at", expiry);
                redactHidden(accepted);
            }
            tasks.add(0, accepted);
            write(tasks);
            return accepted;
        }
    }

    /**
     * Reads the session and the reminder owner before the list, without LOCK across the whole
     * filter, so a session change during the call can mix old and new values.
     */
    public List<JSONObject> visibleList() {
        JSONObject session = CloudSession.snapshot(appContext);
        String account = session.optString("user_id");
        String workspace = session.optString("workspace_id");
        String owner = ReminderDelivery.currentOwner(appContext);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject task : list()) {
            if (task.optLong("hidden_at") > 0) continue;
            // A local task with no due date is always shown. A local reminder is shown only to the
            // owner that created it.
            if (task.optString("run_id").isEmpty()) {
                if (task.optLong("due") <= 0
                        || ReminderMirror.owner(task).equals(owner)) {
                    out.add(task);
                }
                continue;
            }
            // A cloud task bound to a user is shown only when someone is signed in with that user
            // and the same workspace. A cloud task without cloud_user_id is always shown.
            if (!task.optString("cloud_user_id").isEmpty()
                    && (account.isEmpty() || !account.equals(
                    task.optString("cloud_user_id"))
                    || !workspace.equals(
                    task.optString("cloud_workspace_id")))) {
                continue;
            }
            out.add(task);
        }
        return out;
    }

    /**
     * Binding happens once. The task must be visible, unbound and in the needs_connection state.
     * It then records the consent time and moves to the outbox.
     */
    void bindRemoteScope(String id, String user, String workspace)
            throws Exception {
        synchronized (LOCK) {
            CloudClient.requireUuid(user);
            CloudClient.requireUuid(workspace);
            List<JSONObject> tasks = list();
            for (JSONObject task : tasks) {
                if (id.equals(task.optString("id"))) {
                    if (task.optLong("hidden_at") > 0
                            || !task.optString("cloud_user_id").isEmpty()
                            || !task.optString("cloud_workspace_id").isEmpty()
                            || !"needs_connection".equals(
                            task.optString("remote_status"))) {
                        throw new IllegalArgumentException(
                                "任务已经绑定账号或已移除，不能重新指向其他账号");
                    }
                    task.put("cloud_user_id", user)
                            .put("cloud_workspace_id", workspace)
                            .put("upload_consent_at",
                                    System.currentTimeMillis())
                            .put("remote_status", "outbox")
                            .put("status", "outbox");
                    write(tasks);
                    return;
                }
            }
            throw new IllegalArgumentException("本地草稿不存在");
        }
    }

    /**
     * Returns null instead of throwing when the task is missing, hidden, bound to another user or
     * workspace, marked for cancel, or not in a sendable state. A successful claim marks the send
     * as in flight and counts the attempt, so 2 becomes 3.
     */
    JSONObject claimRemoteSend(String id, String user, String workspace)
            throws Exception {
        synchronized (LOCK) {
            List<JSONObject> tasks = list();
            for (JSONObject task : tasks) {
                if (!id.equals(task.optString("id"))) continue;
                if (task.optLong("hidden_at") > 0
                        || !user.equals(task.optString("cloud_user_id"))
                        || !workspace.equals(
                        task.optString("cloud_workspace_id"))
                        || task.optBoolean("cancel_requested")
                        || !Arrays.asList(
                        "outbox", "sending", "retry",
                        "service_unavailable").contains(
                        task.optString("remote_status"))) return null;
                task.put("remote_status", "sending")
                        .put("status", "outbox")
                        .put("submission_in_flight", true)
                        .put("remote_attempts",
                                task.optInt("remote_attempts") + 1);
                write(tasks);
                return task;
            }
            return null;
        }
    }

    JSONObject requestRemoteCancel(String id) throws Exception {
        synchronized (LOCK) {
            List<JSONObject> tasks = list();
            for (JSONObject task : tasks) {
                if (!id.equals(task.optString("id"))) continue;
                // Once the server has reported a version, the task is returned unchanged and no
                // local cancel state is set.
                if (task.optLong("remote_version") > 0) return task;
                // && binds tighter than ||. With nothing in flight, 2 attempts and
                // last_submission_rejected true, pending is false, so the task becomes
                // cancelled_local and cancelled. Had the last attempt not been rejected, it would
                // become cancel_pending_receipt.
                boolean pending = task.optBoolean("submission_in_flight")
                        || task.optInt("remote_attempts") > 0
                        && !task.optBoolean("last_submission_rejected");
                task.put("cancel_requested", pending)
                        .put("remote_status", pending
                                ? "cancel_pending_receipt" : "cancelled_local")
                        .put("status", pending ? "outbox" : "cancelled")
                        .put("reminder_delivery_suppressed", true);
                // An existing cancel_command_id is kept, so repeating the cancel request reuses
                // the same command id.
                if (pending && !task.has("cancel_command_id")) {
                    task.put("cancel_command_id",
                            UUID.randomUUID().toString());
                }
                write(tasks);
                reconcileReminder(task, tasks);
                return task;
            }
            throw new IllegalArgumentException("本地任务不存在");
        }
    }

    /**
     * Goes through patch, so the reminder is reconciled with the new status.
     */
    public void status(String id, String status) throws Exception {
        patch(id, new JSONObject().put("status", status));
    }

    public void delete(String id) throws Exception {
        synchronized (LOCK) {
            JSONObject current = get(id);
            // Cloud tasks are never removed here. They are hidden and tombstoned instead.
            if (current != null && !current.optString("run_id").isEmpty()) {
                hide(id);
                return;
            }
            if (current != null) {
                // Both the older per-task alarm and any reminder registered for the owner are
                // cancelled before the task is removed. An unknown id still rewrites the list
                // unchanged.
                cancelLegacy(current);
                String owner = ReminderMirror.owner(current);
                if (!owner.isEmpty()) {
                    ReminderDelivery.cancel(appContext, id, owner);
                }
            }
            List<JSONObject> tasks = list();
            tasks.removeIf(task -> task.optString("id").equals(id));
            write(tasks);
        }
    }

    public JSONObject hide(String id) throws Exception {
        return hide(id, false);
    }

    /**
     * Hides any task that exists; a task that is not found is still reported as hidden, and
     * nothing is written.
     */
    JSONObject hide(String id, boolean requestCloudCancel) throws Exception {
        synchronized (LOCK) {
            List<JSONObject> tasks = list();
            JSONObject current = null;
            for (JSONObject task : tasks) {
                if (id.equals(task.optString("id"))) {
                    current = task;
                    break;
                }
            }
            if (current == null) {
                return new JSONObject().put("id", id)
                        .put("hidden", true);
            }
            boolean remote = !current.optString("run_id").isEmpty();
            // A task counts as never submitted when the server has no version or acceptance for
            // it, nothing is in flight, and there were either no attempts or the last attempt was
            // rejected.
            boolean neverSubmitted = current.optLong("remote_version") == 0
                    && current.optLong("remote_accepted_at") == 0
                    && !current.optBoolean("submission_in_flight")
                    && (current.optInt("remote_attempts") == 0
                    || current.optBoolean("last_submission_rejected"));
            // A cloud cancel is queued only when the caller asked for it, the task is a cloud task
            // that may have reached the server, and either the server has no version yet or
            // PendingCommandPolicy.cancelActive allows it. Any pending_command is cleared at the
            // same time.
            boolean cancelCloud = requestCloudCancel && remote
                    && !neverSubmitted && (current.optLong("remote_version") == 0
                    || PendingCommandPolicy.cancelActive(current));
            if (cancelCloud) {
                current.put("cancel_after_reconnect", true)
                        .put("pending_command", JSONObject.NULL);
            }
            JSONObject hidden = hiddenRecords();
            // Keeps an earlier hidden_at, so hiding the task twice keeps the first time. An absent
            // key uses now, and a value of 0 or less is replaced with now.
            long hiddenAt = current.optLong(
                    "hidden_at", System.currentTimeMillis());
            if (hiddenAt <= 0) hiddenAt = System.currentTimeMillis();
            hidden.put(hiddenKey(current), hiddenAt);
            cancelLegacy(current);
            String owner = ReminderMirror.owner(current);
            if (!owner.isEmpty()) {
                ReminderDelivery.cancel(appContext, id, owner);
            }
            // Local tasks are dropped entirely. Cloud tasks stay in the list, redacted, so their
            // sync fields remain available.
            if (current.optString("run_id").isEmpty()) {
                tasks.remove(current);
            } else {
                current.put("hidden_at", hiddenAt);
                redactHidden(current);
            }
            // The task list is written first, then the tombstones.
            write(tasks);
            writeHidden(hidden);
            // With requestCloudCancel false the result is not_requested. Otherwise it is pending
            // when a cancel was queued, not_sent for local or never-submitted tasks, and
            // already_terminal for everything else.
            return new JSONObject().put("id", id).put("hidden", true)
                    .put("was_remote", remote)
                    .put("server_history_deleted", false)
                    .put("cloud_cancel", !requestCloudCancel
                            ? "not_requested"
                            : cancelCloud ? "pending"
                            : neverSubmitted || !remote
                            ? "not_sent" : "already_terminal");
        }
    }

    /**
     * The ".bak" check matters because AtomicFile.openRead restores the backup left by an
     * interrupted write. Returns an empty object only when neither file exists.
     */
    private JSONObject hiddenRecords() throws Exception {
        AtomicFile atomic = new AtomicFile(hiddenFile);
        if (!hiddenFile.exists()
                && !new File(hiddenFile.getPath() + ".bak").exists()) {
            return new JSONObject();
        }
        try (InputStream input = atomic.openRead();
             ByteArrayOutputStream output =
                     new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // The cap is 2,097,152 bytes. With 2,095,000 bytes already read, a further
                // 4,096-byte chunk would pass the cap, so reading stops with an exception before
                // the chunk is copied.
                if (output.size() + count > 2_097_152) {
                    throw new IllegalStateException("本机移除记录超过保护上限");
                }
                output.write(buffer, 0, count);
            }
            return new JSONObject(new String(
                    output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    private void writeHidden(JSONObject records) throws Exception {
        // The same cap as on read is applied before writing, so an over-large record set is
        // refused rather than saved in a form that could not be read back.
        byte[] bytes = records.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 2_097_152) {
            throw new IllegalStateException("本机移除记录超过保护上限");
        }
        AtomicFile atomic = new AtomicFile(hiddenFile);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(bytes);
            atomic.finishWrite(output);
        } catch (Exception failure) {
            if (output != null) atomic.failWrite(output);
            throw failure;
        }
    }

    /**
     * Hashes the owner, or "unbound" when there is none, then a newline and the id, with SHA-256.
     * The 32 digest bytes become a 64-character lowercase hex key. A task with no owner and id X
     * is keyed on "unbound\nX".
     */
    private static String hiddenKey(JSONObject task) throws Exception {
        String owner = ReminderMirror.owner(task);
        if (owner.isEmpty()) {
            owner = "unbound";
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((owner + "\n" + task.optString("id"))
                        .getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        for (byte item : digest) value.append(String.format(
                Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    private static void redactHidden(JSONObject task) throws Exception {
        // Every field outside this set is removed, which includes text, context, due, the reminder
        // receipt and the error.
        Set<String> allowed = new HashSet<>(Arrays.asList(
                "id", "run_id", "type", "cloud_user_id",
                "cloud_workspace_id", "createdAt", "updatedAt",
                "remote_status", "status", "remote_version",
                "remote_stage", "remote_accepted_at",
                "remote_attempts", "submission_in_flight",
                "last_submission_rejected",
                "pending_command", "cancel_requested",
                "cancel_command_id", "cancel_after_reconnect",
                "delivery_mode", "reminder_owner",
                "remote_verified_at", "remote_updated_at",
                "hidden_at", "last_command_outcome",
                "last_command_code"));
        // Keys are collected first and removed afterwards, rather than removed while the keys()
        // iterator is still walking the object.
        List<String> remove = new ArrayList<>();
        Iterator<String> keys = task.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!allowed.contains(key)) remove.add(key);
        }
        for (String key : remove) task.remove(key);
        // Marks the task as not queued by the client and its reminder as suppressed.
        task.put("client_enqueued", false)
                .put("reminder_delivery_suppressed", true);
    }

    private void cancelLegacy(JSONObject task) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this only cancels
        // an alarm that was already registered under the id's hashCode and action. It never
        // creates one.
        PendingIntent intent = PendingIntent.getBroadcast(appContext,
                task.optString("id").hashCode(), new Intent(appContext, ReminderReceiver.class)
                        .setAction("reminder." + task.optString("id")).putExtra("id", task.optString("id")),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (intent != null) {
            AlarmManager alarm = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            if (alarm != null) alarm.cancel(intent); intent.cancel();
        }
    }

    private void reconcileReminder(JSONObject task, List<JSONObject> tasks)
            throws Exception {
        reconcileReminder(task, tasks, true, false);
    }

    private void reconcileReminder(JSONObject task, List<JSONObject> tasks,
                                   boolean save, boolean recovered)
            throws Exception {
        // The older per-task alarm is always cancelled first, so any reminder left is the one the
        // current spec produces.
        cancelLegacy(task);
        JSONObject result = task.optJSONObject("remote_result");
        // Returns early when there is nothing to schedule or cancel: the task is visible, has no
        // due date, has no reminder result and has never received a delivery receipt.
        if (task.optLong("hidden_at") <= 0
                && task.optLong("due") <= 0
                && (result == null
                || !"reminder".equals(result.optString("kind")))
                && !task.has("reminder_delivery_receipt")) return;
        ReminderMirror.Spec spec = ReminderMirror.project(task);
        if (spec.action == ReminderMirror.Action.NONE) return;
        try {
            JSONObject receipt;
            if (spec.action == ReminderMirror.Action.SCHEDULE) {
                // A recovered pass, used by reschedule, goes to scheduleRecovered. Otherwise
                // schedule is used. The mirrored due time and version record what was set up.
                receipt = recovered
                        ? ReminderDelivery.scheduleRecovered(appContext,
                        spec.id, spec.text, spec.due, spec.owner,
                        spec.mode)
                        : ReminderDelivery.schedule(appContext, spec.id,
                        spec.text, spec.due, spec.owner, spec.mode);
                task.put("reminder_mirrored_due", spec.due)
                        .put("reminder_mirrored_version", spec.version);
            } else {
                receipt = ReminderDelivery.cancel(
                        appContext, spec.id, spec.owner);
            }
            // Hidden tasks get no receipt, which keeps their stored shape limited to the redaction
            // allowlist.
            if (task.optLong("hidden_at") <= 0) {
                task.put("reminder_delivery_receipt", receipt)
                        .put("reminder_delivery_error", "");
            }
        } catch (Exception delivery) {
            task.put("reminder_delivery_error",
                    "本机提醒尚未安排成功；打开应用可重试，云端状态未因此改变");
        }
        // reschedule passes save as false so that many tasks are written once, at the end.
        if (save) write(tasks);
    }

    /**
     * Reconciles the stored copy of the matching task, not the object passed in. An unknown id
     * does nothing.
     */
    public void schedule(JSONObject task) {
        synchronized (LOCK) {
            try {
                List<JSONObject> tasks = list();
                for (JSONObject current : tasks) {
                    if (current.optString("id").equals(task.optString("id"))) {
                        reconcileReminder(current, tasks);
                        break;
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(
                        "本机提醒恢复失败，请打开任务核对", e);
            }
        }
    }

    /**
     * ReminderDelivery.restore runs first. Then every task is reconciled in recovered mode without
     * saving, and the list is written once. Any failure is rethrown as IllegalStateException.
     */
    public void reschedule() {
        synchronized (LOCK) {
            try {
                ReminderDelivery.restore(appContext);
                List<JSONObject> tasks = list();
                for (JSONObject task : tasks) {
                    reconcileReminder(task, tasks, false, true);
                }
                write(tasks);
            } catch (Exception e) {
                throw new IllegalStateException(
                        "本机提醒恢复失败，请打开任务核对", e);
            }
        }
    }
}
