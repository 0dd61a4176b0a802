/*
 * Keeps a durable inbox of reminder rows in one JSON file under the app's no-backup directory and
 * turns those rows into system alarms, notifications and optional voice ringing. Every state
 * change follows the same path: load the file under LOCK, change the row, write it back with save,
 * then release the lock before calling AlarmManager, NotificationManager or the voice service, and
 * finally broadcast ACTION_CHANGED. Rows are keyed by a SHA-256 of owner and id. Each new schedule
 * or snooze gets a fresh random occurrence, and later alarms, notification actions and the voice
 * service must echo it back. Side-effect helpers re-read the row and act only while it still
 * matches the caller's snapshot, and owner checks through currentOwner and ReminderPolicy.active
 * gate every delivery path.
 */
package ai.docu.doitflow;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Durable reminder records and their local delivery. Delivery never widens a record's owner scope. */
public final class ReminderDelivery {
    /**
     * Sent by changed, limited to this package, after every successful change so that open screens
     * can reload their lists.
     */
    public static final String ACTION_CHANGED = "ai.docu.doitflow.reminders.CHANGED";
    /**
     * Channel for rows whose stored mode is not voice; VOICE_CHANNEL below is used when the mode
     * is voice. Both are created by channels.
     */
    static final String CHANNEL = "doit_reminders";
    static final String VOICE_CHANNEL = "doit_voice_reminders";
    /**
     * Guards every load-modify-save sequence in this process. load and save each open the file
     * afresh, so a read-modify-write done outside this lock could overwrite a concurrent update.
     */
    private static final Object LOCK = new Object();
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes. load checks it while reading and save checks it before
     * writing.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * A new key is refused once items already holds this many rows, and load rejects a file that
     * holds more.
     */
    private static final int MAX_ROWS = 1000;

    private ReminderDelivery() {}

    /**
     * Returns the credential's scope key when one can be loaded; otherwise "local" or the empty
     * string. Callers treat the empty string as "no owner": voiceEnabled returns false for it and
     * setVoiceEnabled throws.
     */
    public static String currentOwner(Context context) {
        try { return CloudSession.scopeKey(CloudSession.requireCredential(context)); }
        catch (Exception rejected) {
            // Only a confirmed local account may treat an otherwise unusable cloud snapshot
            // as the ordinary local owner. Credential loading must be able to fail in peace.
            JSONObject snapshot = CloudSession.snapshot(context);
            // Both parts must hold. For example, a snapshot with state "disconnected" that still
            // carries a user_id gives "local" only when the cloud_disconnected preference is true;
            // otherwise the result is "".
            boolean confirmedLocal = "disconnected".equals(snapshot.optString("state"))
                    && (!snapshot.has("user_id") || Prefs.get(context)
                    .getBoolean("cloud_disconnected", false));
            return confirmedLocal ? "local" : "";
        }
    }

    /**
     * Any runtime failure from the system service counts as "not allowed", so arm falls back to
     * inexact alarms instead of failing.
     */
    public static boolean exactAvailable(Context context) {
        try { return context.getSystemService(AlarmManager.class).canScheduleExactAlarms(); }
        catch (RuntimeException rejected) { return false; }
    }

    /**
     * Below SDK 34 this returns true without asking the system; from 34 on it follows
     * canUseFullScreenIntent. notification asks this before it attaches a full-screen intent.
     */
    public static boolean fullScreenAvailable(Context context) {
        try {
            return Build.VERSION.SDK_INT < 34 || context.getSystemService(NotificationManager.class)
                    .canUseFullScreenIntent();
        } catch (RuntimeException rejected) { return false; }
    }

    /**
     * The package: URI points the settings screen at this app's own exact-alarm grant.
     */
    public static Intent exactPermissionIntent(Context context) {
        return new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + context.getPackageName()));
    }

    public static Intent fullScreenPermissionIntent(Context context) {
        // API 34 has an app-specific full-screen settings screen. Older builds
        // open the app's notification settings instead.
        return new Intent(Build.VERSION.SDK_INT >= 34
                ? "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT"
                : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .setData(Uri.parse("package:" + context.getPackageName()))
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
    }

    /**
     * The voice flag is stored per owner in the root "voice" object. Any load failure, including a
     * corrupt file, reads as false instead of propagating.
     */
    public static boolean voiceEnabled(Context context) {
        String owner = currentOwner(context);
        synchronized (LOCK) {
            try { return !owner.isEmpty() && load(context).getJSONObject("voice")
                    .optBoolean(owner, false); } catch (Exception rejected) { return false; }
        }
    }

    /**
     * The owner is resolved before LOCK is taken, and the change is refused when there is no
     * owner. Both the service stop and the broadcast run after the file write and outside the
     * lock.
     */
    public static void setVoiceEnabled(Context context, boolean enabled) throws IOException {
        String owner = currentOwner(context);
        if (owner.isEmpty()) throw new IOException("请先确认当前账号，再设置语音提醒");
        synchronized (LOCK) {
            try {
                JSONObject root = load(context);
                root.getJSONObject("voice").put(owner, enabled);
                save(context, root);
            } catch (JSONException error) { throw io(error); }
        }
        // Turning voice off stops every voice playback, not only the one for this owner.
        if (!enabled) ReminderVoiceService.stopAll();
        changed(context);
    }

    /**
     * Normal path: an overdue time is armed anyway unless it is more than 60 seconds in the past;
     * see the check in scheduleInternal.
     */
    public static JSONObject schedule(Context context, String id, String text, long due,
                                      String owner, String requestedMode) throws IOException {
        return scheduleInternal(context, id, text, due, owner, requestedMode, false);
    }

    /** Schedule from a locally trusted snapshot; a row whose time already passed is recorded as missed. */
    public static JSONObject scheduleRecovered(Context context, String id, String text, long due,
                                               String owner, String requestedMode) throws IOException {
        // Recovery path: any due time at or before now is recorded as missed instead of armed.
        return scheduleInternal(context, id, text, due, owner, requestedMode, true);
    }

    /**
     * Upserts one row and then arms, recovers or cancels it. The returned receipt carries the
     * stored row plus an "idempotent" flag and the device capability fields added by receipt.
     */
    private static JSONObject scheduleInternal(Context context, String id, String text, long due,
                                               String owner, String requestedMode,
                                               boolean localRecovery) throws IOException {
        validate(id, owner);
        // The same text and due limits are enforced again by load on every row, so a row written
        // here always passes that later validation.
        if (text == null || text.trim().isEmpty() || text.length() > 100_000 || due <= 0) {
            throw new IOException("提醒文字或时间无效");
        }
        String currentOwner = currentOwner(context);
        JSONObject state;
        boolean idempotent;
        synchronized (LOCK) {
            try {
                JSONObject root = load(context);
                JSONObject items = root.getJSONObject("items");
                String recordKey = key(id, owner);
                JSONObject record = items.optJSONObject(recordKey);
                // Idempotence compares source_due, not due. For example, a row with source_due
                // 1000 that was snoozed to due 1600 stays idempotent when the cloud resends 1000,
                // so it keeps its snoozed time, occurrence and notification id.
                idempotent = record != null && record.optLong("source_due") == due;
                // Only a brand-new key counts against capacity; replacing an existing row is never
                // blocked by the limit.
                if (record == null && items.length() >= MAX_ROWS) {
                    throw new IOException("提醒收件箱已满，请先清理旧提醒");
                }
                // A new row starts with due equal to source_due, a random occurrence, and a
                // notification id from nextId. nextId also advances the counter in root, and the
                // save below persists that counter.
                JSONObject current = idempotent ? record : new JSONObject()
                        .put("id", id).put("owner", owner).put("source_due", due)
                        .put("due", due).put("occurrence", UUID.randomUUID().toString())
                        .put("status", "scheduled").put("fired", false).put("unread", false)
                        .put("created_at", System.currentTimeMillis())
                        .put("notification_id", nextId(root));
                // A cloud change for the current occurrence is authoritative even when it
                // arrives with the same nominal time. The scheduled wake-up remains idempotent,
                // but new text or delivery mode must immediately replace the durable snapshot.
                boolean voiceAuthorized = root.getJSONObject("voice").optBoolean(owner, false);
                // Voice is stored only when it is requested and this owner has already authorized
                // it; any other request becomes notification mode.
                String storedMode = "voice".equals(requestedMode) && voiceAuthorized
                        ? "voice" : "notification";
                current.put("text", text).put("mode", storedMode)
                        .put("updated_at", System.currentTimeMillis());
                // Only pending statuses are rewritten. An active owner keeps snoozed or gets
                // scheduled, and an inactive owner gets paused. A terminal status on an idempotent
                // row is left as it is.
                if (ReminderPolicy.pending(current.optString("status"))) {
                    current.put("status", ReminderPolicy.active(owner, currentOwner)
                            ? ("snoozed".equals(current.optString("status"))
                            ? "snoozed" : "scheduled") : "paused");
                }
                items.put(recordKey, current);
                save(context, root);
                // A replaced row has a new occurrence and notification id, so the old notification
                // id must be cancelled explicitly. alarmIntent for the old record resolves to the
                // same key URI, so the cancel clears the previous alarm slot.
                if (!idempotent && record != null) {
                    // New cloud input replaced the time. Old timers and any old ringing
                    // owner must go away before the new occurrence is scheduled.
                    context.getSystemService(AlarmManager.class).cancel(alarmIntent(context, record));
                    context.getSystemService(NotificationManager.class)
                            .cancel(record.optInt("notification_id"));
                    ReminderVoiceService.stopFor(recordKey, record.optString("occurrence"));
                }
                // This copy is taken while the lock is held, so the system calls made after
                // release work on a stable snapshot. arm and recoverOne compare against this
                // snapshot again.
                state = copy(current);
                state.put("idempotent", idempotent);
            } catch (JSONException error) { throw io(error); }
        }
        if (ReminderPolicy.active(owner, currentOwner)
                && ReminderPolicy.pending(state.optString("status"))
                && !state.optBoolean("fired")) {
            // A row whose time already passed is not armed as an immediate stale alarm;
            // it is recorded as missed instead.
            long dueAt = state.optLong("due");
            // Example with now = 100,000 ms: normal scheduling with due 50,000 is armed (the
            // trigger is clamped to now + 250), while due 30,000 falls below 40,000 and becomes
            // missed. With localRecovery, due 100,000 already counts as missed.
            if ((localRecovery && dueAt <= System.currentTimeMillis())
                    || dueAt < System.currentTimeMillis() - 60_000L) {
                recoverOne(context, state);
            } else {
                arm(context, state);
            }
        } else if (!ReminderPolicy.active(owner, currentOwner)) {
            cancelAlarm(context, state);
            cancelNotification(context, state);
        }
        // Re-reading lets the receipt show the timing written by arm or the missed status written
        // by recoverOne. If the row has vanished meanwhile, the earlier snapshot is kept.
        synchronized (LOCK) {
            try {
                JSONObject fresh = load(context).getJSONObject("items")
                        .optJSONObject(key(id, owner));
                if (fresh != null) state = copy(fresh).put("idempotent", idempotent);
            } catch (JSONException error) { throw io(error); }
        }
        JSONObject receipt = receipt(context, state);
        changed(context);
        return receipt;
    }

    /**
     * Returns null both when the owner is not active and when no row exists. The result is a copy,
     * so changing it does not touch the stored row.
     */
    public static JSONObject get(Context context, String id, String owner) throws IOException {
        if (!ReminderPolicy.active(owner, currentOwner(context))) return null;
        synchronized (LOCK) {
            try {
                JSONObject item = load(context).getJSONObject("items").optJSONObject(key(id, owner));
                return item == null ? null : copy(item);
            } catch (JSONException error) { throw io(error); }
        }
    }

    public static JSONArray listUnread(Context context) throws IOException {
        return list(context, true);
    }

    /**
     * With unreadOnly, a row must be unread and no longer pending. Rows whose owner is not active
     * for the current owner are always hidden.
     */
    public static JSONArray list(Context context, boolean unreadOnly) throws IOException {
        String currentOwner = currentOwner(context);
        List<JSONObject> rows = new ArrayList<>();
        synchronized (LOCK) {
            try {
                JSONObject items = load(context).getJSONObject("items");
                Iterator<String> keys = items.keys();
                while (keys.hasNext()) {
                    JSONObject item = items.getJSONObject(keys.next());
                    if (ReminderPolicy.active(item.optString("owner"), currentOwner)
                            && (!unreadOnly || (item.optBoolean("unread")
                            && !ReminderPolicy.pending(item.optString("status"))))) {
                        rows.add(copy(item));
                    }
                }
            } catch (JSONException error) { throw io(error); }
        }
        // Newest first, keyed on fired_at and falling back to due for rows that never fired.
        // Example: A with fired_at 500 and B unfired with due 700 sort as B, A.
        Collections.sort(rows, (a, b) -> Long.compare(
                b.optLong("fired_at", b.optLong("due")),
                a.optLong("fired_at", a.optLong("due"))));
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) array.put(row);
        return array;
    }

    /**
     * ack, dismiss and cancel differ only in the terminal status they write, and they accept any
     * occurrence.
     */
    public static JSONObject ack(Context context, String id, String owner) throws IOException {
        return finish(context, id, owner, "done");
    }

    public static JSONObject dismiss(Context context, String id, String owner) throws IOException {
        return finish(context, id, owner, "dismissed");
    }

    public static JSONObject cancel(Context context, String id, String owner) throws IOException {
        return finish(context, id, owner, "cancelled");
    }

    private static JSONObject finish(Context context, String id, String owner, String status)
            throws IOException {
        return finishOccurrence(context, id, owner, status, null);
    }

    /** Notification actions are bound to the occurrence created when that notification was built. */
    static JSONObject finishOccurrence(Context context, String id, String owner, String status,
                                       String expectedOccurrence) throws IOException {
        // Cancelling is allowed even for an inactive owner, so an account's reminders can still be
        // withdrawn. Every other status needs an active owner.
        if (!"cancelled".equals(status) && !ReminderPolicy.active(owner, currentOwner(context))) {
            return null;
        }
        validate(id, owner);
        JSONObject state;
        synchronized (LOCK) {
            try {
                JSONObject root = load(context);
                JSONObject item = root.getJSONObject("items").optJSONObject(key(id, owner));
                if (item == null) return null;
                // A stale answer/dismiss action must not affect a moved or cloud-edited occurrence.
                if (expectedOccurrence != null
                        && !expectedOccurrence.equals(item.optString("occurrence"))) {
                    return null;
                }
                // An immutable terminal row is not rewritten, but the cleanup below still runs and
                // the returned state shows the stored status.
                if (!ReminderPolicy.immutableTerminal(item.optString("status"))) {
                    item.put("status", status).put("unread", false)
                            .put("updated_at", System.currentTimeMillis());
                    save(context, root);
                }
                state = copy(item);
            } catch (JSONException error) { throw io(error); }
        }
        // Cleanup runs after the lock is released. Each cancel helper re-checks that the row still
        // equals this snapshot, so a concurrent reschedule is left alone.
        cancelAlarm(context, state);
        cancelNotification(context, state);
        ReminderVoiceService.stopFor(key(id, owner), state.optString("occurrence"));
        changed(context);
        return state;
    }

    public static JSONObject snooze(Context context, String id, String owner) throws IOException {
        // The default delay is ten minutes.
        return snooze(context, id, owner, 10);
    }

    public static JSONObject snooze(Context context, String id, String owner,
                                    int minutes) throws IOException {
        return snoozeOccurrence(context, id, owner, minutes, null);
    }

    /**
     * Throws when the owner is inactive or the row is gone, but returns null for a stale
     * occurrence or a status that cannot be snoozed, so notification actions from old occurrences
     * fail quietly.
     */
    static JSONObject snoozeOccurrence(Context context, String id, String owner, int minutes,
                                       String expectedOccurrence) throws IOException {
        if (!ReminderPolicy.active(owner, currentOwner(context))) {
            throw new IOException("提醒所属账号当前未连接");
        }
        long due;
        // Any runtime error from snoozedAt, such as a rejected minutes value, reaches the caller
        // as an IOException.
        try { due = ReminderPolicy.snoozedAt(System.currentTimeMillis(), minutes); }
        catch (RuntimeException error) { throw io(error); }
        JSONObject state;
        String previousOccurrence;
        synchronized (LOCK) {
            try {
                JSONObject root = load(context);
                JSONObject item = root.getJSONObject("items").optJSONObject(key(id, owner));
                if (item == null) throw new IOException("提醒已不存在");
                if (expectedOccurrence != null
                        && !expectedOccurrence.equals(item.optString("occurrence"))) return null;
                if (!ReminderPolicy.canSnooze(item.optString("status"))) return null;
                // A new occurrence lets a stalled stop/cancel from the superseded alarm retire safely.
                previousOccurrence = item.optString("occurrence");
                // The new occurrence makes the old notification's buttons and any old voice
                // session fail their occurrence checks from now on.
                item.put("due", due).put("status", "snoozed").put("fired", false)
                        .put("unread", false).put("occurrence", UUID.randomUUID().toString())
                        .put("updated_at", System.currentTimeMillis());
                save(context, root);
                state = copy(item);
            } catch (JSONException error) { throw io(error); }
        }
        // The cancels must come before arm. alarmIntent gives the old and new alarm the same
        // PendingIntent identity (request code 0 and the key URI), so cancelling after arming
        // would remove the new alarm.
        cancelAlarm(context, state);
        cancelNotification(context, state);
        // The voice stop names the previous occurrence, because that is the one a ringing session
        // was started with.
        ReminderVoiceService.stopFor(key(id, owner), previousOccurrence);
        arm(context, state);
        changed(context);
        return receipt(context, state);
    }

    public static void deliver(Context context, String id, String owner) throws IOException {
        deliver(context, id, owner, null);
    }

    /** Alarm delivery is bound to the occurrence that created it and never widens a foreground owner. */
    static void deliver(Context context, String id, String owner,
                        String expectedOccurrence) throws IOException {
        // The owner is checked before the lock and again after the write, because the account
        // scope can change while the row is being updated.
        if (!ReminderPolicy.active(owner, currentOwner(context))) return;
        JSONObject state;
        boolean voice;
        synchronized (LOCK) {
            try {
                JSONObject root = load(context);
                JSONObject item = root.getJSONObject("items").optJSONObject(key(id, owner));
                if (item == null) return;
                // canFire gets status, fired flag, due, current time and both occurrences; a
                // refusal leaves the row untouched.
                if (!ReminderPolicy.canFire(item.optString("status"), item.optBoolean("fired"),
                        item.optLong("due"), System.currentTimeMillis(),
                        item.optString("occurrence"), expectedOccurrence)) return;
                // Voice needs both the stored mode and the owner's authorization as it stands now,
                // so turning voice off after scheduling downgrades this delivery to a
                // notification.
                voice = "voice".equals(item.optString("mode"))
                        && root.getJSONObject("voice").optBoolean(owner, false);
                // Setting fired makes later duplicate wake-ups fail canFire. unread keeps the row
                // in listUnread once it stops being pending.
                item.put("fired", true).put("fired_at", System.currentTimeMillis())
                        .put("unread", true)
                        .put("status", voice ? "ringing" : "notified");
                save(context, root);
                state = copy(item);
            } catch (JSONException error) { throw io(error); }
        }
        // Clears the alarm registration for this row so that no leftover wake-up fires again.
        cancelAlarm(context, state);
        if (!ReminderPolicy.active(owner, currentOwner(context))) return;
        // A full-screen intent is only requested for voice rows, and post passes it on only when
        // the stored status is ringing.
        post(context, state, false, voice);
        changed(context);
        // Ringing needs an interruption policy that allows sound and an enabled voice channel.
        // When voice was chosen but cannot ring, the row becomes missed instead of staying
        // ringing.
        if (voice && mayRing(context)
                && notificationsAllowed(context, VOICE_CHANNEL)) {
            try {
                context.startForegroundService(new Intent(context, ReminderVoiceService.class)
                        .setAction(ReminderVoiceService.ACTION_RING)
                        .putExtra("id", id).putExtra("owner", owner)
                        .putExtra("occurrence", state.optString("occurrence")));
            } catch (RuntimeException launchRejected) {
                // The system can refuse the foreground service launch.
                // Keep the durable record explicit instead of leaving an endless ringing state.
                markMissed(context, id, owner, state.optString("occurrence"));
            }
        } else if (voice) {
            markMissed(context, id, owner, state.optString("occurrence"));
        }
    }

    /**
     * Works from a snapshot list returned by all(), so each helper re-reads its row under the lock
     * before acting. Inactive rows are cleared from the system, pending rows are armed or recorded
     * as missed, orphaned ringing rows become missed, and recent unread rows are shown again.
     */
    public static void restore(Context context) throws IOException {
        String owner = currentOwner(context);
        for (JSONObject item : all(context)) {
            String rowOwner = item.optString("owner");
            // The row itself is kept; only its alarm and notification are removed, so it can be
            // restored when the owner becomes active again.
            if (!ReminderPolicy.active(rowOwner, owner)) {
                cancelInactive(context, item.optString("id"), rowOwner);
                continue;
            }
            String status = item.optString("status");
            if (ReminderPolicy.pending(status) && !item.optBoolean("fired")) {
                // Unlike scheduleInternal there is no 60-second grace here: a due time even one
                // millisecond in the past is recorded as missed.
                if (item.optLong("due") > System.currentTimeMillis()) {
                    arm(context, item);
                } else {
                    // An overdue alarm whose wake-up never ran is recorded as missed
                    // and notified once.
                    recoverOne(context, item);
                }
            } else if ("ringing".equals(status)) {
                String key = key(item.optString("id"), rowOwner);
                // A ringing row counts as orphaned when the voice service is not handling that key
                // and occurrence; such a row is turned into missed.
                if (!ReminderVoiceService.isHandling(key, item.optString("occurrence"))) {
                    markMissed(context, item.optString("id"), rowOwner,
                            item.optString("occurrence"));
                }
            } else if (item.optBoolean("unread")
                    && !ReminderPolicy.pending(status)
                    && ReminderPolicy.recent(item.optLong("due"), System.currentTimeMillis())) {
                // repair = true makes notification place plain reminders in a per-id group that
                // does not alert, so reposting does not sound again.
                post(context, item, true, false);
            }
        }
        changed(context);
    }

    /** Re-evaluates every reminder after the account scope changed. */
    public static void scopeChanged(Context context) throws IOException {
        // A voice pickup that started under another account must not survive the scope flip.
        ReminderVoiceService.stopAll();
        // restore runs only after all voice sessions have been stopped, so any row still marked
        // ringing is turned into missed.
        restore(context);
    }

    /**
     * Rechecks the live row against the caller's snapshot and requires it to be still pending,
     * unfired and due. Any difference means another path already handled it, and the method
     * returns without a change.
     */
    private static void recoverOne(Context context, JSONObject expected) throws IOException {
        String id = expected.optString("id");
        String owner = expected.optString("owner");
        if (!ReminderPolicy.active(owner, currentOwner(context))) return;
        JSONObject state;
        synchronized (LOCK) {
            try {
                JSONObject root = load(context);
                JSONObject item = root.getJSONObject("items").optJSONObject(key(id, owner));
                if (item == null || !sameSnapshot(expected, item)
                        || !ReminderPolicy.pending(item.optString("status"))
                        || item.optBoolean("fired")
                        || item.optLong("due") > System.currentTimeMillis()) return;
                item.put("fired", true).put("fired_at", System.currentTimeMillis())
                        .put("status", "missed").put("unread", true);
                save(context, root);
                state = copy(item);
            } catch (JSONException error) { throw io(error); }
        }
        cancelAlarm(context, state);
        // Old misses are recorded silently; only those ReminderPolicy.recent accepts are shown.
        if (ReminderPolicy.recent(state.optLong("due"), System.currentTimeMillis())) {
            post(context, state, true, false);
        }
        changed(context);
    }

    /** Marks the given occurrence as missed if it is still ringing. */
    static void markMissed(Context context, String id, String owner,
                           String expectedOccurrence) throws IOException {
        JSONObject state;
        synchronized (LOCK) {
            try {
                JSONObject root = load(context);
                JSONObject item = root.getJSONObject("items").optJSONObject(key(id, owner));
                if (item == null || !expectedOccurrence.equals(item.optString("occurrence"))
                        || !"ringing".equals(item.optString("status"))) return;
                item.put("status", "missed").put("unread", true);
                save(context, root);
                state = copy(item);
            } catch (JSONException error) { throw io(error); }
        }
        // The notification is shown only for an active owner and a recent due time; the row is
        // marked missed either way.
        if (ReminderPolicy.active(owner, currentOwner(context))
                && ReminderPolicy.recent(state.optLong("due"), System.currentTimeMillis())) {
            post(context, state, true, false);
        }
        changed(context);
    }

    /**
     * Unlike finishOccurrence, every rejection throws so the caller can end the ringing screen
     * with a reason. The method does not touch alarms, notifications or the voice service.
     */
    static JSONObject answer(Context context, String id, String owner,
                             String expectedOccurrence) throws IOException {
        if (!ReminderPolicy.active(owner, currentOwner(context))) {
            // A ringing activity may outlive the account boundary. Ending the scheduled call
            // is better than continuing to present or auto-finish another user's reminder.
            throw new IOException("提醒账号已断开");
        }
        JSONObject state;
        synchronized (LOCK) {
            try {
                JSONObject root = load(context);
                JSONObject item = root.getJSONObject("items").optJSONObject(key(id, owner));
                if (item == null || !expectedOccurrence.equals(item.optString("occurrence"))) {
                    throw new IOException("提醒已更新");
                }
                if (!ReminderPolicy.canAnswer(item.optString("status"))) {
                    throw new IOException("提醒已结束或改期");
                }
                item.put("status", "answered").put("unread", false);
                save(context, root);
                state = copy(item);
            } catch (JSONException error) { throw io(error); }
        }
        changed(context);
        return state;
    }

    /**
     * Registers the system alarm only while the live row still equals the snapshot and is pending
     * and unfired. The chosen precision is then recorded in the row's timing field.
     */
    private static void arm(Context context, JSONObject expected) throws IOException {
        if (!ReminderPolicy.active(expected.optString("owner"), currentOwner(context))) return;
        synchronized (LOCK) {
            try {
                JSONObject root = load(context);
                JSONObject item = root.getJSONObject("items")
                        .optJSONObject(key(expected.optString("id"), expected.optString("owner")));
                if (!sameSnapshot(expected, item)
                        || !ReminderPolicy.pending(item.optString("status"))
                        || item.optBoolean("fired")) return;
                AlarmManager manager = context.getSystemService(AlarmManager.class);
                boolean exact = exactAvailable(context);
                PendingIntent pending = alarmIntent(context, item);
                // The trigger time is never earlier than 250 ms from now. Example: due 1,000 and
                // now 5,000 give a trigger of 5,250, so an overdue row fires almost at once
                // instead of being dropped.
                long trigger = Math.max(System.currentTimeMillis() + 250, item.optLong("due"));
                try {
                    if (exact) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            trigger, pending);
                    else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
                } catch (SecurityException rejected) {
                    // A revoked exact grant must not hide the approximate path; if even that is
                    // rejected, leave the durable reminder explicit and visible in the inbox.
                    try {
                        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
                        exact = false;
                    } catch (RuntimeException inexact) {
                        throw new IOException("系统未接受本机闹钟；提醒仍保留在收件箱", inexact);
                    }
                } catch (RuntimeException rejected) {
                    throw new IOException("系统未接受本机闹钟；提醒仍保留在收件箱", rejected);
                }
                // receipt reads this field to choose its timing note.
                item.put("timing", exact ? "exact" : "inexact");
                save(context, root);
            } catch (JSONException error) { throw io(error); }
        }
    }

    /**
     * Request code 0 together with a per-key data URI gives each row one alarm slot. The
     * occurrence rides only as an extra, so FLAG_UPDATE_CURRENT replaces it each time the row is
     * re-armed.
     */
    private static PendingIntent alarmIntent(Context context, JSONObject item) {
        return PendingIntent.getBroadcast(context, 0,
                intent(context, item, ReminderAlarmReceiver.ACTION_FIRE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent intent(Context context, JSONObject item, String action) {
        return new Intent(context, ReminderAlarmReceiver.class).setAction(action)
                .setData(Uri.parse("doit-flow://reminder/" + key(item.optString("id"),
                        item.optString("owner"))))
                .putExtra("id", item.optString("id"))
                .putExtra("owner", item.optString("owner"))
                .putExtra("occurrence", item.optString("occurrence"));
    }

    /**
     * The data URI includes the occurrence and the request code comes from the action name. Each
     * button of each occurrence therefore gets its own PendingIntent, and an old notification
     * keeps sending its old occurrence, which finishOccurrence and snoozeOccurrence then reject.
     */
    static PendingIntent action(Context context, JSONObject item, String action) {
        return PendingIntent.getBroadcast(context, action.hashCode(),
                intent(context, item, action).setData(Uri.parse("doit-flow://reminder/"
                        + key(item.optString("id"), item.optString("owner"))
                        + "/" + item.optString("occurrence"))),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Request code 1 versus 0 keeps the "answer" and "view" variants of the same occurrence from
     * overwriting each other's extras.
     */
    static PendingIntent open(Context context, JSONObject item, boolean ringing) {
        return PendingIntent.getActivity(context, ringing ? 1 : 0,
                new Intent(context, ReminderVoiceActivity.class)
                        .setData(Uri.parse("doit-flow://reminder/" + key(item.optString("id"),
                                item.optString("owner")) + "/" + item.optString("occurrence")))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("id", item.optString("id"))
                        .putExtra("owner", item.optString("owner"))
                        .putExtra("occurrence", item.optString("occurrence"))
                        .putExtra("answer", ringing),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The alarm is cancelled only when the row still equals the caller's snapshot; a row that was
     * rescheduled meanwhile keeps its alarm. All failures are ignored, so cleanup never throws.
     */
    private static void cancelAlarm(Context context, JSONObject expected) {
        synchronized (LOCK) {
            try {
                JSONObject item = load(context).getJSONObject("items")
                        .optJSONObject(key(expected.optString("id"), expected.optString("owner")));
                if (!sameSnapshot(expected, item)) return;
                context.getSystemService(AlarmManager.class).cancel(alarmIntent(context, item));
            } catch (Exception ignored) {}
        }
    }

    private static void cancelNotification(Context context, JSONObject expected) {
        synchronized (LOCK) {
            try {
                JSONObject item = load(context).getJSONObject("items")
                        .optJSONObject(key(expected.optString("id"), expected.optString("owner")));
                if (!sameSnapshot(expected, item)) return;
                context.getSystemService(NotificationManager.class)
                        .cancel(item.optInt("notification_id"));
            } catch (Exception ignored) {}
        }
    }

    /**
     * The owner is checked again inside the lock, so a scope that became active in the meantime
     * keeps its alarm and notification.
     */
    private static void cancelInactive(Context context, String id, String owner) {
        synchronized (LOCK) {
            try {
                if (ReminderPolicy.active(owner, currentOwner(context))) return;
                JSONObject item = load(context).getJSONObject("items").optJSONObject(key(id, owner));
                if (item == null) return;
                context.getSystemService(AlarmManager.class).cancel(alarmIntent(context, item));
                context.getSystemService(NotificationManager.class)
                        .cancel(item.optInt("notification_id"));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Needs the POST_NOTIFICATIONS grant and app-level enabling. A channel that does not exist yet
     * counts as allowed; only a channel the user set to "none" blocks.
     */
    static boolean notificationsAllowed(Context context, String requiredChannel) {
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(requiredChannel);
        return manager.areNotificationsEnabled() && (channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    /** System interruption policy controls whether automatic audio is acceptable, not whether it is shown. */
    static boolean mayRing(Context context) {
        channels(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        NotificationChannel voice = notifications.getNotificationChannel(VOICE_CHANNEL);
        AudioManager audio = context.getSystemService(AudioManager.class);
        return notifications.getCurrentInterruptionFilter()
                == NotificationManager.INTERRUPTION_FILTER_ALL
                && voice != null && voice.getImportance() >= NotificationManager.IMPORTANCE_HIGH
                // A sound the user set on the channel must not have been switched off.
                && (!voice.hasUserSetSound() || voice.getSound() != null)
                // In-call/VoIP-call modes belong to the communication stack, not this receiver.
                && audio.getMode() == AudioManager.MODE_NORMAL
                && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && audio.getStreamVolume(AudioManager.STREAM_ALARM) > 0;
    }

    /**
     * Builds the detailed notification for one row. All action intents carry the row's current
     * occurrence, so tapping a button later is checked against that occurrence.
     */
    static Notification notification(Context context, JSONObject item, boolean repair,
                                     boolean fullScreen) {
        channels(context);
        boolean voice = "voice".equals(item.optString("mode"));
        String channel = voice ? VOICE_CHANNEL : CHANNEL;
        // The lock-screen version stays generic even when the record mode is voice; details
        // are available only after the phone is unlocked.
        Notification restricted = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Doit 提醒").setContentText("解锁后查看事项").build();
        // The title depends on two things: whether the status is missed and whether the mode is
        // voice.
        String title = "missed".equals(item.optString("status"))
                ? (voice ? "未接听的 Doit 语音提醒" : "错过的 Doit 提醒")
                : (voice ? "Doit 语音提醒" : "Doit 提醒");
        Notification.Builder builder = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(ReminderPolicy.clip(item.optString("text"), 240))
                .setStyle(new Notification.BigTextStyle()
                        .bigText(ReminderPolicy.clip(item.optString("text"), 3_000)))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(restricted).setOnlyAlertOnce(true)
                .setContentIntent(open(context, item, false))
                .setDeleteIntent(action(context, item, ReminderAlarmReceiver.ACTION_DISMISS))
                .setAutoCancel(false)
                .addAction(new Notification.Action.Builder(null, voice ? "接听提醒" : "查看提醒",
                        open(context, item, voice)).build())
                .addAction(new Notification.Action.Builder(null, "10 分钟后",
                        action(context, item, ReminderAlarmReceiver.ACTION_SNOOZE)).build())
                .addAction(new Notification.Action.Builder(null, "完成",
                        action(context, item, ReminderAlarmReceiver.ACTION_ACK)).build());
        NotificationChannel effective = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(channel);
        // Each row gets its own group with GROUP_ALERT_SUMMARY, and no summary is posted, so the
        // notification does not alert by itself. This applies to repair reposts of plain reminders
        // and to voice rows whose channel still carries a sound.
        if ((repair && !voice) || (voice && effective != null && effective.getSound() != null)) {
            builder.setGroup("doit-reminder-muted-" + item.optInt("notification_id"))
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }
        // The voice notification itself stays silent.
        if (voice) builder.setSound(null).setVibrate(new long[0]).setDefaults(0);
        // Full screen is used only when the caller asks for it, the row is in voice mode, the
        // current owner still has voice on, and the system allows both full-screen intents and
        // ringing.
        if (fullScreen && voice && voiceEnabled(context)
                && fullScreenAvailable(context) && mayRing(context)) {
            builder.setFullScreenIntent(open(context, item, false), true);
        }
        return builder.build();
    }

    /**
     * Shows a notification only when the row still carries the expected occurrence and is unread
     * and no longer pending. Errors are swallowed, so a failed post never undoes the state change
     * that triggered it.
     */
    private static void post(Context context, JSONObject expected, boolean repair,
                             boolean fullScreen) {
        if (!ReminderPolicy.active(expected.optString("owner"), currentOwner(context))) return;
        synchronized (LOCK) {
            try {
                JSONObject item = load(context).getJSONObject("items")
                        .optJSONObject(key(expected.optString("id"), expected.optString("owner")));
                if (item == null || !item.optString("occurrence")
                        .equals(expected.optString("occurrence"))
                        || !item.optBoolean("unread")
                        || ReminderPolicy.pending(item.optString("status"))) return;
                channels(context);
                if (!notificationsAllowed(context, "voice".equals(item.optString("mode"))
                        ? VOICE_CHANNEL : CHANNEL)) return;
                boolean presentFullScreen = fullScreen && "ringing".equals(item.optString("status"));
                context.getSystemService(NotificationManager.class).notify(
                        item.optInt("notification_id"),
                        notification(context, item, repair, presentFullScreen));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Called before every build and every check that depends on a channel, so both channels exist
     * before they are looked up.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Doit 事项提醒",
                NotificationManager.IMPORTANCE_HIGH));
        NotificationChannel voice = new NotificationChannel(VOICE_CHANNEL,
                "Doit 本机语音提醒", NotificationManager.IMPORTANCE_HIGH);
        voice.setDescription("不是电话来电。通知本身静音；用户开启语音提醒后由应用限时响铃，受勿扰、通话和系统音量控制。");
        // The voice channel is created without a sound, which keeps its notifications silent; the
        // alarm usage attributes describe the channel's audio.
        voice.setSound(null, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        manager.createNotificationChannel(voice);
    }

    /**
     * A row without a stored timing reads as "pending" or "delivered" depending on its status. The
     * capability flags are read at the moment the receipt is built.
     */
    private static JSONObject receipt(Context context, JSONObject item) throws IOException {
        try {
            String timing = item.optString("timing", ReminderPolicy.pending(item.optString("status"))
                    ? "pending" : "delivered");
            return copy(item).put("timing", timing).put("exact_available", exactAvailable(context))
                    .put("full_screen_allowed", fullScreenAvailable(context))
                    .put("notifications_enabled", notificationsAllowed(context,
                            "voice".equals(item.optString("mode")) ? VOICE_CHANNEL : CHANNEL))
                    .put("timing_note", "exact".equals(timing) ? "已使用系统精确定时"
                            : "inexact".equals(timing) ? "系统未授权精确定时，提醒可能延迟"
                            : "提醒已保存在本机");
        } catch (JSONException error) { throw io(error); }
    }

    /**
     * Returns copies, so callers such as restore can go through them without holding LOCK while
     * each helper re-reads its own row.
     */
    private static List<JSONObject> all(Context context) throws IOException {
        synchronized (LOCK) {
            try {
                JSONObject items = load(context).getJSONObject("items");
                List<JSONObject> rows = new ArrayList<>();
                Iterator<String> keys = items.keys();
                while (keys.hasNext()) rows.add(copy(items.getJSONObject(keys.next())));
                return rows;
            } catch (JSONException error) { throw io(error); }
        }
    }

    /**
     * When neither the base file nor its .bak backup exists, a fresh empty root is returned and
     * written only by a later save. Otherwise AtomicFile.openRead reads the file, using the backup
     * when one is present.
     */
    private static JSONObject load(Context context) throws IOException {
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "reminder-inbox.json"));
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak")
                .exists()) {
            try { return new JSONObject().put("version", 1).put("next_notification", 31_000)
                    .put("items", new JSONObject()).put("voice", new JSONObject()); }
            catch (JSONException error) { throw io(error); }
        }
        try (InputStream in = file.openRead()) {
            // Read with a size bound rather than copying an unbounded local corruption into memory.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8_192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // The check runs before each chunk is appended, so memory use stays near MAX_BYTES
                // even for an oversized file.
                if (out.size() + read > MAX_BYTES) throw new IOException("提醒收件箱超过保护上限");
                out.write(buffer, 0, read);
            }
            JSONObject root = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            // Any schema failure throws and nothing is written back, so the file on disk stays as
            // it was and every caller gets an IOException.
            if (root.optInt("version") != 1 || !(root.opt("items") instanceof JSONObject)
                    || !(root.opt("voice") instanceof JSONObject)) {
                throw new IOException("提醒收件箱格式异常，未覆盖原文件");
            }
            JSONObject items = root.getJSONObject("items");
            if (items.length() > MAX_ROWS) throw new IOException("提醒收件箱超过保护上限");
            Set<Integer> notifications = new HashSet<>();
            Iterator<String> keys = items.keys();
            while (keys.hasNext()) {
                String candidateKey = keys.next();
                JSONObject row = items.getJSONObject(candidateKey);
                String id = row.optString("id");
                String owner = row.optString("owner");
                validate(id, owner);
                // A row must sit under its own computed key and carry valid text, positive times,
                // a 36-character hex-and-dash occurrence, a known status and boolean flags. It
                // also needs a positive notification id that no other row in the file uses.
                if (!candidateKey.equals(key(id, owner)) || !(row.opt("text") instanceof String)
                        || row.optString("text").length() > 100_000
                        || row.optLong("due") <= 0 || row.optLong("source_due") <= 0
                        || !row.optString("occurrence").matches("[a-fA-F0-9-]{36}")
                        || !Arrays.asList("scheduled", "snoozed", "paused", "ringing",
                        "notified", "missed", "answered", "done", "dismissed", "cancelled")
                        .contains(row.optString("status"))
                        || !(row.opt("fired") instanceof Boolean)
                        || !(row.opt("unread") instanceof Boolean)
                        || row.optInt("notification_id") <= 0
                        || !notifications.add(row.optInt("notification_id"))) {
                    throw new IOException("提醒记录格式异常，原文件已保留");
                }
            }
            JSONObject voice = root.getJSONObject("voice");
            Iterator<String> voiceOwners = voice.keys();
            while (voiceOwners.hasNext()) {
                String owner = voiceOwners.next();
                // Voice authorizations must use valid owner keys and boolean values.
                if (!ReminderPolicy.ownerValid(owner)
                        || !(voice.opt(owner) instanceof Boolean)) {
                    throw new IOException("提醒授权格式异常，原文件已保留");
                }
            }
            return root;
        } catch (JSONException error) {
            throw new IOException("提醒收件箱损坏，原文件已保留", error);
        }
    }

    /**
     * The size is checked before the write starts. On an IOException failWrite discards the
     * partial write, so the previous file stays in place.
     */
    private static void save(Context context, JSONObject root) throws IOException {
        byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_BYTES) throw new IOException("提醒收件箱已满，原文件保持不变");
        AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "reminder-inbox.json"));
        FileOutputStream out = null;
        try {
            out = file.startWrite();
            out.write(bytes);
            file.finishWrite(out);
        } catch (IOException error) {
            if (out != null) file.failWrite(out);
            throw error;
        }
    }

    /**
     * Returns the stored counter and advances it by one in root, e.g. 31000 is returned and 31001
     * is stored. Because the counter only grows, ids are not reused within one file.
     */
    private static int nextId(JSONObject root) throws JSONException {
        int next = root.optInt("next_notification", 31_000);
        root.put("next_notification", next + 1);
        return next;
    }

    /**
     * A deep copy made by serializing and parsing, so later changes to the copy never reach the
     * loaded root.
     */
    private static JSONObject copy(JSONObject item) throws JSONException {
        return new JSONObject(item.toString());
    }

    /**
     * Compares only occurrence, due, status, fired and unread. A change to text or mode alone
     * still counts as the same snapshot.
     */
    private static boolean sameSnapshot(JSONObject expected, JSONObject actual) {
        return actual != null
                && actual.optString("occurrence").equals(expected.optString("occurrence"))
                && actual.optLong("due") == expected.optLong("due")
                && actual.optString("status").equals(expected.optString("status"))
                && actual.optBoolean("fired") == expected.optBoolean("fired")
                && actual.optBoolean("unread") == expected.optBoolean("unread");
    }

    private static void validate(String id, String owner) throws IOException {
        // The id must be non-empty and at most 240 characters, and the owner must pass
        // ReminderPolicy.ownerValid.
        if (id == null || id.isEmpty() || id.length() > 240 || !ReminderPolicy.ownerValid(owner)) {
            throw new IOException("提醒标识或账号范围无效");
        }
    }

    /**
     * SHA-256 of owner, a newline and id, as 64 lowercase hex characters. The same value is the
     * items key, the URI path and the voice service key, so it must not change for stored rows.
     */
    static String key(String id, String owner) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((owner + "\n" + id).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    /**
     * Keeps the cause's message when there is one and falls back to a fixed message otherwise.
     */
    private static IOException io(Exception error) {
        return new IOException(error.getMessage() == null ? "提醒未能保存" : error.getMessage(), error);
    }

    static void changed(Context context) {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(new Intent(ACTION_CHANGED).setPackage(context.getPackageName()));
    }
}
