/*
 * Runs the proactive-suggestion side of chat: it reads and checks the server's consent settings,
 * sends enable, pause and disable changes, polls suggestion events, posts notifications and marks
 * shown suggestions read. Control flows from the UI through settings or patch on CONTROL, and from
 * the background through poll, which checks each event against its thread, stores it, may notify,
 * then recounts unread. Process-wide static state links these paths: the open thread, the unread
 * count with its epoch, and per-owner stop marks kept in memory and in a marker file. A disable is
 * stamped locally before its request goes out, and notify re-checks the stop state under STOP_LOCK
 * just before posting.
 */
package ai.docu.doitflow;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatProactive {
    /**
     * Count of stored events flagged unread, as last computed by cache; it is only meaningful
     * while visibleEpoch equals the current epoch.
     */
    private static volatile int unread;
    /**
     * A single thread, so notification cleanup and read passes run one at a time in submission
     * order; daemon threads never keep the process alive.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DoitSuggestions");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Two threads, so a settings fetch and a patch can run at the same time without waiting behind
     * WORK.
     */
    private static final ExecutorService CONTROL = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "DoitSuggestionConsent");
        thread.setDaemon(true);
        return thread;
    });
    /** Guards the stop marks; a disable is recorded locally before the request is sent,
     *  and an older enable response cannot release a newer mark. */
    private static final Object STOP_LOCK = new Object();
    /** Serializes event polling. */
    private static final Object EVENT_LOCK = new Object();
    /**
     * Holds "owner/thread" keys of read passes in progress; the key is removed in readDisplayed's
     * finally block.
     */
    private static final Set<String> READING = ConcurrentHashMap.newKeySet();
    /** In-memory stop marks per owner, stamped with an increasing sequence number. */
    private static final ConcurrentHashMap<String, Long> STOPPED = new ConcurrentHashMap<>();
    /**
     * Example: a disable stamps 5 and an enable captures 5; another disable then stamps 6 before
     * the enable's response arrives; 5 differs from 6, so the enable leaves the mark in place.
     */
    private static final AtomicLong STOP_SEQUENCE = new AtomicLong();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The thread currently on screen, together with its owner and epoch; poll never notifies for
     * an event in that thread under the same owner and epoch.
     */
    private static volatile String openOwner = "";
    private static volatile String openThread = "";
    private static volatile long openEpoch = -1L;
    private static volatile long visibleEpoch = -1L;

    private ChatProactive() {
    }

    /**
     * Missing flags count as false, and an absent or unparsable expires_at counts as disabled, so
     * every doubtful case returns false.
     */
    static boolean enabled(JSONObject settings) {
        if (settings == null || !settings.optBoolean("enabled") || settings.optBoolean("paused")) {
            return false;
        }
        try {
            return OffsetDateTime.parse(settings.getString("expires_at")).toInstant().toEpochMilli()
                    > System.currentTimeMillis();
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Throws instead of returning false: the owner must match the credential, enabled and paused
     * must be real booleans, scope must be exactly submitted_results, include_mail must be present
     * and false, and daily_limit may not exceed 3.
     */
    static JSONObject validate(JSONObject settings, ChatClient.Scope scope) throws Exception {
        ChatPolicy.owner(settings, scope.credential);
        ChatPolicy.number(settings, "version", 1L);
        if (!(settings.get("enabled") instanceof Boolean) || !(settings.get("paused") instanceof Boolean)
                || !"submitted_results".equals(settings.getString("scope"))
                || settings.getBoolean("include_mail")) {
            throw new IOException("主动建议授权范围无法验证");
        }
        ChatPolicy.number(settings, "daily_limit", 1L);
        if (settings.getLong("daily_limit") > 3) {
            throw new IOException("主动建议次数超出允许范围");
        }
        return settings;
    }

    public static int cachedUnread(Context context) {
        // Returns 0 when the count was computed under another epoch, so a count from an earlier
        // account is never shown.
        return visibleEpoch == ChatClient.epoch(context) ? unread : 0;
    }

    /**
     * Clears the open thread and the count right away, then on WORK cancels every active
     * notification whose tag starts with doit_chat_, whatever owner hash it carries.
     */
    static void invalidated(Context context) {
        openOwner = "";
        openThread = "";
        openEpoch = -1;
        unread = 0;
        visibleEpoch = -1;
        WORK.execute(() -> {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager == null) {
                return;
            }
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                if (notification.getTag() != null && notification.getTag().startsWith("doit_chat_")) {
                    manager.cancel(notification.getTag(), notification.getId());
                }
            }
        });
    }

    public static void settings(Context context, ChatSync.Callback callback) {
        Context appContext = context.getApplicationContext();
        // The epoch is captured on the caller's thread, so a result that arrives after an account
        // change is turned into an error instead of being delivered.
        long epoch = ChatClient.epoch(appContext);
        CONTROL.execute(() -> {
            try {
                ChatClient.Scope scope = ChatClient.acquire(appContext);
                JSONObject value = validate(ChatClient.request(
                        appContext, scope, "GET", "/settings", null, 200), scope);
                ChatClient.require(appContext, scope);
                ChatStore store = new ChatStore(appContext, scope.owner());
                store.applySettings(value);
                // A copy, so the underscore fields are added only to what the callback receives,
                // not to the object already passed to the store.
                JSONObject bound = new JSONObject(value.toString())
                        .put("_native_device", scope.credential.deviceId)
                        .put("_local_muted", muted(appContext, scope, store))
                        .put("_pending", store.settingsPending());
                MAIN.post(() -> {
                    if (epoch == ChatClient.epoch(appContext)) {
                        callback.done(bound, "");
                    } else {
                        callback.done(null, "账号已变化，请重新核对建议授权");
                    }
                });
            } catch (Exception error) {
                String message = ChatClient.safe(error);
                MAIN.post(() -> callback.done(null, message));
            }
        });
    }

    /**
     * nativeDevice and chatOwner must still match the acquired scope, or the change is refused
     * with an error before anything is sent.
     */
    public static void patch(Context context, String chatOwner, String nativeDevice,
            JSONObject settings, ChatSync.Callback callback) {
        Context appContext = context.getApplicationContext();
        String encoded = settings.toString();
        long epoch = ChatClient.epoch(appContext);
        // Revoke or pause takes effect locally before the remote
        // acknowledgement, so it interrupts an older enable immediately.
        if (!settings.optBoolean("enabled") || settings.optBoolean("paused")) {
            // The memory mark and the marker file are written under the same lock that notify
            // uses, so a notification already past its check posts first and any later check sees
            // the mark. A file failure is ignored because the memory mark alone already mutes.
            synchronized (STOP_LOCK) {
                STOPPED.put(chatOwner, STOP_SEQUENCE.incrementAndGet());
                try {
                    stopFile(appContext, chatOwner, true);
                } catch (Exception marker) {
                    // The in-memory stop mark still applies.
                }
            }
        }
        // The enable branch compares against this captured value. When no mark exists, null equals
        // null, so a successful enable removes the file and unmutes.
        Long marked = STOPPED.get(chatOwner);
        CONTROL.execute(() -> {
            try {
                ChatClient.Scope scope = ChatClient.acquire(appContext);
                if (!scope.owner().equals(chatOwner) || !scope.credential.deviceId.equals(nativeDevice)) {
                    throw new IOException("账号或设备已变化，未向新账号提交旧授权");
                }
                JSONObject value = new JSONObject(encoded);
                ChatStore store = new ChatStore(appContext, scope.owner());
                // Mute locally before sending a disable or pause.
                if (!value.getBoolean("enabled") || value.getBoolean("paused")) {
                    store.mute(true);
                }
                // Records the pending command before sending. value must contain command_id,
                // otherwise getString throws and the failure reaches the callback.
                store.settingsCommand(value, nativeDevice);
                ChatClient.require(appContext, scope);
                JSONObject returned = validate(ChatClient.request(
                        appContext, scope, "PATCH", "/settings", value, 200), scope);
                ChatClient.require(appContext, scope);
                store.applySettings(returned);
                // Unmutes only when the pending command with this command_id was cleared, the
                // request was an enable that was not paused, and the returned settings are
                // themselves enabled.
                if (store.clearSettings(value.getString("command_id")) && value.getBoolean("enabled")
                        && !value.getBoolean("paused") && enabled(returned)) {
                    boolean unmute;
                    synchronized (STOP_LOCK) {
                        unmute = Objects.equals(marked, STOPPED.get(chatOwner));
                        if (unmute) {
                            stopFile(appContext, chatOwner, false);
                            STOPPED.remove(chatOwner);
                        }
                    }
                    if (unmute) {
                        store.mute(false);
                    }
                }
                // Signals the change and starts a sync, so an enable can begin polling without
                // waiting.
                ChatClient.changed(appContext);
                ChatSync.kick(appContext);
                JSONObject bound = new JSONObject(returned.toString())
                        .put("_native_device", nativeDevice)
                        .put("_local_muted", muted(appContext, scope, store));
                MAIN.post(() -> {
                    if (epoch == ChatClient.epoch(appContext)) {
                        callback.done(bound, "");
                    } else {
                        callback.done(null, "账号已变化，结果未写入当前账号");
                    }
                });
            } catch (Exception error) {
                // The request may have reached the server before failing, so the message asks the
                // user to check the actual state and nothing is retried.
                String message = ChatClient.safe(error)
                        + "。设置可能已被服务端接受，请核对实际状态；不会自动重开或重复授权。";
                MAIN.post(() -> callback.done(null, message));
            }
        });
    }

    static boolean poll(Context context, ChatClient.Scope scope) throws Exception {
        return poll(context, scope, false);
    }

    /**
     * micro skips the 20-second debounce; readDisplayed uses it when shown messages are missing
     * locally.
     */
    private static boolean poll(Context context, ChatClient.Scope scope, boolean micro) throws Exception {
        synchronized (EVENT_LOCK) {
            return pollLocked(context, scope, micro);
        }
    }

    private static boolean pollLocked(Context context, ChatClient.Scope scope, boolean micro) throws Exception {
        ChatStore store = new ChatStore(context, scope.owner());
        // Per-owner timestamp in Prefs, shared by every poll of that owner.
        String attemptKey = "chat_events_at_" + ChatStore.hash(scope.owner());
        long wallNow = System.currentTimeMillis();
        long lastAttempt = Prefs.get(context).getLong(attemptKey, 0);
        long attemptAge = wallNow - lastAttempt;
        // Example: last attempt at 100_000 and now at 115_000 gives an age of 15_000, so the
        // stored settings answer without a request; at 125_000 it polls. A negative age, after the
        // clock moved back, always polls.
        if (!micro && attemptAge >= 0 && attemptAge < 20_000) {
            return enabled(store.settings());
        }
        // Record the attempt before the request so failed attempts are debounced too.
        Prefs.get(context).edit().putLong(attemptKey, wallNow).apply();
        JSONObject settings = validate(ChatClient.request(
                context, scope, "GET", "/settings", null, 200), scope);
        ChatClient.require(context, scope);
        store.applySettings(settings);
        boolean enabled = enabled(settings);
        long cursor = store.eventCursor();
        // The cursor from the store is sent, so each poll asks only for events past the last one
        // stored.
        JSONObject response = ChatClient.request(context, scope, "GET",
                "/events?after=" + cursor + "&limit=50", null, 200);
        JSONArray events = response.getJSONArray("events");
        // The request asked for at most 50 events; a longer reply is refused outright.
        if (events.length() > 50) {
            throw new IOException("主动建议事件数量异常");
        }
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            // Cursors must rise strictly within the batch, and quiet and unread must be booleans.
            // Any failure throws, which ends the loop; events stored before it stay stored.
            long next = ChatPolicy.number(event, "cursor", 1L);
            if (next <= cursor || !(event.get("quiet") instanceof Boolean)
                    || !(event.get("unread") instanceof Boolean)) {
                throw new IOException("主动建议事件顺序或静默标记无效");
            }
            String threadId = event.getString("thread_id");
            String messageId = event.getString("message_id");
            CloudClient.requireUuid(threadId);
            CloudClient.requireUuid(messageId);
            // The whole thread is fetched so the event is accepted only if its message really
            // exists there as an assistant reply with origin proactive; if a message id repeats,
            // the last match wins.
            JSONObject thread = ChatClient.getThread(context, scope, threadId);
            JSONArray messages = thread.getJSONArray("messages");
            JSONObject referenced = null;
            for (int item = 0; item < messages.length(); item++) {
                if (messageId.equals(messages.getJSONObject(item).optString("message_id"))) {
                    referenced = messages.getJSONObject(item);
                }
            }
            if (referenced == null || !"assistant".equals(referenced.optString("role"))
                    || !"proactive".equals(referenced.optString("origin"))) {
                throw new IOException("建议尚无可验证的真实回复，未发通知");
            }
            ChatClient.require(context, scope);
            store.mergeThread(thread, true);
            // Notifies only if settings are enabled, the event and its message are both unread,
            // the event is not quiet, the current time is outside the quiet window, the owner is
            // not muted, and the event's thread is not the one open under this epoch and owner.
            boolean tapNotify = enabled && event.getBoolean("unread")
                    && referenced.optBoolean("unread")
                    && !event.getBoolean("quiet") && !quiet(settings, wallNow)
                    && !muted(context, scope, store) && (scope.epoch != openEpoch
                    || !scope.owner().equals(openOwner) || !threadId.equals(openThread));
            // Copied so the stored event also records whether a notification was attempted.
            JSONObject safe = new JSONObject(event.toString()).put("notified", tapNotify);
            store.event(safe);
            if (tapNotify) {
                notify(context, scope, safe);
            }
            ChatClient.changed(context);
            // Moves the local cursor, so the next event must have a higher cursor than this one.
            cursor = next;
        }
        cache(context, scope, store);
        return enabled;
    }

    /**
     * Counts unread events among everything stored, not only this batch, and publishes the count
     * with its epoch only while the scope is still valid.
     */
    private static void cache(Context context, ChatClient.Scope scope, ChatStore store) throws Exception {
        JSONArray events = store.events();
        int next = 0;
        for (int index = 0; index < events.length(); index++) {
            if (events.getJSONObject(index).optBoolean("unread")) {
                next++;
            }
        }
        if (ChatClient.valid(context, scope)) {
            unread = next;
            visibleEpoch = scope.epoch;
        }
    }

    private static void notify(Context context, ChatClient.Scope scope, JSONObject event) throws Exception {
        if (!ChatClient.valid(context, scope)
                || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A missing permission, disabled notifications or a channel set to no importance all end
        // the call silently, without an error.
        if (manager == null || !manager.areNotificationsEnabled()) {
            return;
        }
        NotificationChannel channel = new NotificationChannel("doit_chat_suggestions",
                "Doit主动建议", NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel that already exists leaves the importance the user chose, which the
        // next check reads.
        manager.createNotificationChannel(channel);
        if (manager.getNotificationChannel(channel.getId()).getImportance()
                == NotificationManager.IMPORTANCE_NONE) {
            return;
        }
        long cursor = event.getLong("cursor");
        // One tag per owner, and the id is the cursor's low 31 bits, for example cursor
        // 0x100000005 gives id 5; readDisplayed uses the same formula to cancel it.
        String tag = "doit_chat_" + ChatStore.hash(scope.owner());
        Intent open = new Intent(context, ChatActivity.class)
                .putExtra("thread_id", event.getString("thread_id"))
                .putExtra("chat_owner", scope.owner())
                .setData(Uri.parse("doitflow://chat/" + ChatStore.hash(scope.owner()) + "/" + cursor));
        int requestCode = (int) (cursor & 0x7fffffffL);
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The public version shown on a locked screen contains no thread content.
        Notification publicVersion = new Notification.Builder(context, channel.getId())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Doit有一条新建议")
                .setContentText("打开对话查看")
                .build();
        ChatClient.require(context, scope);
        synchronized (STOP_LOCK) {
            // The store is reloaded here, because a patch may have muted or disabled after poll
            // read its settings.
            ChatStore localNotifyStore = new ChatStore(context, scope.owner());
            JSONObject localNotifySettings = localNotifyStore.settings();
            if (!ChatClient.valid(context, scope) || muted(context, scope, localNotifyStore)
                    || !enabled(localNotifySettings) || quiet(localNotifySettings, System.currentTimeMillis())) {
                // Settings may have changed since polling; recheck before showing.
                return;
            }
            Notification notification = new Notification.Builder(context, channel.getId())
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Doit有一条真实的新建议")
                    .setContentText("根据你授权的已提交结果整理，点击查看。")
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setPublicVersion(publicVersion)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build();
            manager.notify(tag, requestCode, notification);
            // Withdraw the notification if the scope became invalid meanwhile.
            if (!ChatClient.valid(context, scope)) {
                manager.cancel(tag, requestCode);
            }
        }
    }

    /** Marks displayed unread suggestions of a thread as read on the server, then locally,
     * and cancels their notifications. */
    public static void readDisplayed(Context context, String chatOwner, String threadId,
            Set<String> visible) {
        // An empty set returns at once, before any work is queued.
        if (visible.isEmpty()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        String gate = chatOwner + "/" + threadId;
        // A second call for the same owner and thread while a pass is running is dropped, not
        // queued.
        if (!READING.add(gate)) {
            return;
        }
        // Copied because the caller's set may change after this method returns.
        Set<String> candidates = new HashSet<>(visible);
        WORK.execute(() -> {
            try {
                ChatClient.Scope scope = ChatClient.acquire(appContext);
                if (!chatOwner.equals(scope.owner())) {
                    return;
                }
                ChatStore store = new ChatStore(appContext, chatOwner);
                JSONArray local = store.events();
                Set<String> localMessages = new HashSet<>();
                for (int index = 0; index < local.length(); index++) {
                    localMessages.add(local.getJSONObject(index).optString("message_id"));
                }
                // If any shown message is not yet stored locally, a micro poll runs first,
                // skipping the debounce, and the events are read again.
                if (!localMessages.containsAll(candidates)) {
                    poll(appContext, scope, true);
                    local = store.events();
                }
                int created = 0;
                for (int index = 0; index < local.length(); index++) {
                    JSONObject event = local.getJSONObject(index);
                    if (!event.optBoolean("unread") || !threadId.equals(event.optString("thread_id"))
                            || !candidates.contains(event.optString("message_id"))) {
                        continue;
                    }
                    // At most ten read commands per pass.
                    if (created++ >= 10) {
                        break;
                    }
                    long cursor = event.getLong("cursor");
                    // The command id for this cursor is sent to the server, and the event is
                    // marked read locally only after the request returns.
                    String command = store.readCommand(cursor);
                    ChatClient.request(appContext, scope, "POST",
                            "/events/" + cursor + "/read",
                            new JSONObject().put("command_id", command), 200);
                    ChatClient.require(appContext, scope);
                    store.readEvent(cursor);
                    NotificationManager manager =
                            appContext.getSystemService(NotificationManager.class);
                    if (manager != null) {
                        // Same tag and id formula as notify, so the notification for this cursor
                        // is the one cancelled.
                        manager.cancel("doit_chat_" + ChatStore.hash(chatOwner),
                                (int) (cursor & 0x7fffffffL));
                    }
                }
                // The count is recomputed even when no event was sent, for example after the micro
                // poll added events.
                cache(appContext, scope, store);
            } catch (Exception error) {
                // Best effort; failures are ignored.
            } finally {
                READING.remove(gate);
            }
        });
    }

    static void visible(Context context, String owner, String threadId) {
        // Null becomes an empty string, and an empty thread never equals a real thread id, so poll
        // then notifies for every thread.
        openOwner = owner == null ? "" : owner;
        openThread = threadId == null ? "" : threadId;
        openEpoch = ChatClient.epoch(context);
    }

    private static File stopPath(Context context, String owner) throws IOException {
        // Kept in the no-backup directory, one file per owner hash; the directory is created on
        // demand, and a failure to create it throws.
        File directory = new File(context.getNoBackupFilesDir(), "flow-chat");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法保存本机停止标记");
        }
        return new File(directory, "proactive-stop-" + ChatStore.hash(owner));
    }

    private static void stopFile(Context context, String owner, boolean stop) throws IOException {
        // Only the file's existence matters to muted; AtomicFile.delete also removes the backup
        // file that muted checks for.
        AtomicFile file = new AtomicFile(stopPath(context, owner));
        if (!stop) {
            file.delete();
            return;
        }
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(1);
            file.finishWrite(out);
        } catch (IOException error) {
            if (out != null) {
                // A failed write is rolled back before the error is passed on, so no partial file
                // stays behind.
                file.failWrite(out);
            }
            throw error;
        }
    }

    /** Whether suggestions are stopped for this owner, in memory, by the backup-excluded
     * marker file (or its backup) or in the store. */
    private static boolean muted(Context context, ChatClient.Scope scope,
            ChatStore store) throws IOException {
        File stop = stopPath(context, scope.owner());
        // Any one of the four sources is enough to count as muted.
        return STOPPED.containsKey(scope.owner()) || stop.exists()
                || new File(stop + ".bak").exists() || store.muted();
    }

    /**
     * Start is included and end is not, and a window can cross midnight. Example: 22:00 to 07:00
     * makes 23:30 and 06:59 quiet but 07:00 not. Equal times, or settings that cannot be parsed,
     * count as quiet all day.
     */
    static boolean quiet(JSONObject settings, long now) {
        try {
            LocalTime local = Instant.ofEpochMilli(now)
                    .atZone(ZoneId.of(settings.getString("timezone"))).toLocalTime();
            LocalTime start = LocalTime.parse(settings.getString("quiet_start"));
            LocalTime end = LocalTime.parse(settings.getString("quiet_end"));
            if (start.equals(end)) {
                return true;
            }
            return start.isBefore(end) ? !local.isBefore(start) && local.isBefore(end)
                    : !local.isBefore(start) || local.isBefore(end);
        } catch (Exception error) {
            return true;
        }
    }
}
