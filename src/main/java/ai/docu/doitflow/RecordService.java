/*
 * Runs a foreground service that records microphone audio into a session made of AAC/MPEG-4
 * segment files kept by MemoryStore. START, PAUSE, RESUME and STOP intents arrive in
 * onStartCommand. startSession checks consent and permissions, and startSegment builds a
 * MediaRecorder under a MicrophoneGate lease. The rotate runnable closes each segment when its
 * limit runs out, then either starts the next one or ends the session. Every failure path goes
 * through end(), which finishes the segment, writes the final state, broadcasts, removes the
 * foreground notification and stops the service. Commands, timers and recorder callbacks all run
 * on the main looper.
 */
package ai.docu.doitflow;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class RecordService extends Service {
    public static final String ACTION_START = "ai.docu.doitflow.record.START";
    public static final String ACTION_PAUSE = "ai.docu.doitflow.record.PAUSE";
    public static final String ACTION_RESUME = "ai.docu.doitflow.record.RESUME";
    public static final String ACTION_STOP = "ai.docu.doitflow.record.STOP";
    public static final String ACTION_STATE_CHANGED = "ai.docu.doitflow.record.STATE_CHANGED";
    public static final String EXTRA_SESSION_ID = "sessionId";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_AUTO_TRANSCRIBE = "autoTranscribe";
    public static final String EXTRA_CONSENT_AT = "consentAt";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_ERROR = "error";
    public static final String MODE_SEGMENT = "segment";
    public static final String MODE_CONTINUOUS = "continuous";
    private static final String CHANNEL = "doit_recording";
    /**
     * The first ID is the ongoing foreground notification. The second is a dismissable error
     * notice posted by end() after the foreground notification is removed, and it is cancelled on
     * the next start.
     */
    private static final int NOTIFICATION_ID = 2401, ERROR_NOTIFICATION_ID = 2402;
    /**
     * Rotation period in continuous mode, and the total capture budget of a whole session in
     * segment mode.
     */
    private static final long SEGMENT_MS = 60000L;
    /**
     * 64 MiB (64 × 1024 × 1024) of free space must remain in the files directory before each
     * segment and at every disk check.
     */
    private static final long MIN_FREE_BYTES = 67108864L;
    /**
     * 512 MiB cap on the finished segments plus the file currently being written.
     */
    private static final long MAX_SESSION_BYTES = 536870912L;
    /**
     * Static and volatile so other components can read the last state without binding; only
     * broadcast() writes them.
     */
    private static volatile String reportedState = "idle";
    private static volatile String reportedSessionId = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MemoryStore store;
    private NotificationManager notifications;
    private PowerManager.WakeLock wakeLock;
    private MediaRecorder recorder;
    private File currentAudio;
    /**
     * State moves from idle to starting, then between recording and paused, and ends as stopped,
     * error or interrupted.
     */
    private String sessionId = "", segmentId = "", mode = MODE_SEGMENT,
            state = "idle";
    /**
     * ending is set once end() runs and is cleared only by startSession, so repeated end calls and
     * onDestroy do nothing. foreground records that startForeground succeeded.
     */
    private boolean autoTranscribe, ending, foreground;
    /**
     * sessionBytes counts only valid finished segments. capturedMs sums elapsed recording time
     * across segments. segmentStartedElapsed is 0 when no segment is being timed.
     */
    private long sessionBytes, capturedMs, segmentStartedElapsed;
    /**
     * Held only while a recorder is live; finishCurrentSegment always returns it.
     */
    private MicrophoneGate.Lease microphoneLease;

    private final Runnable rotate = new Runnable() {
        @Override public void run() {
            // A rotate that was posted earlier but fires after a pause or end sees another state
            // and does nothing.
            if (!"recording".equals(state)) return;
            try {
                finishCurrentSegment();
                // In continuous mode each new segment gets a full 60 s. In segment mode the budget
                // is used up, so the session ends as stopped.
                if (MODE_CONTINUOUS.equals(mode)) startSegment();
                else end("stopped", "", false);
            } catch (Exception exception) {
                end("error", readableError(exception), true);
            }
        }
    };
    private final Runnable diskCheck = new Runnable() {
        @Override public void run() {
            // Polls every 10 s while recording or paused; in any other state it stops rescheduling
            // itself.
            if (!"recording".equals(state) && !"paused".equals(state)) return;
            try {
                requireNotifications();
                // While paused no recorder exists, so only the notification requirement is checked
                // before polling again.
                if ("paused".equals(state)) {
                    handler.postDelayed(this, 10000);
                    return;
                }
                checkSpace();
                AudioRecordingConfiguration active = recorder == null ? null
                        : recorder.getActiveRecordingConfiguration();
                // A silenced client still "records" but receives silence because the system or
                // another app took the microphone; this is treated as fatal.
                if (active != null && active.isClientSilenced()) {
                    throw new IOException("麦克风被系统静音或其他应用占用，录音已停止；请检查后手动重试");
                }
                // Includes the growing current file. For example, 500 MiB finished plus 12 MiB in
                // progress reaches 512 MiB and stops the session mid-segment.
                if (sessionBytes + (currentAudio == null ? 0 : currentAudio.length()) >= MAX_SESSION_BYTES) {
                    throw new IOException("本次录音已达到 512 MB 保护上限，已停止；请整理后重新开启");
                }
                handler.postDelayed(this, 10000);
            } catch (Exception exception) {
                end("error", readableError(exception), true);
            }
        }
    };

    /**
     * Builds a START intent without a session ID, so startSession creates a new session;
     * auto-transcription is always requested here.
     */
    public static Intent startIntent(Context context, String mode, long consentAt) {
        return new Intent(context, RecordService.class).setAction(ACTION_START)
                .putExtra(EXTRA_MODE, mode).putExtra(EXTRA_CONSENT_AT, consentAt)
                .putExtra(EXTRA_AUTO_TRANSCRIBE, true);
    }

    public static String currentState() { return reportedState; }
    public static String currentSessionId() { return reportedSessionId; }

    @Override public void onCreate() {
        super.onCreate();
        store = new MemoryStore(this);
        notifications = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "Doit Flow 录音状态", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("显示你主动开启的录音，可随时暂停和停止。不会自动重新开始。");
        channel.setSound(null, null);
        notifications.createNotificationChannel(channel);
        // Not reference counted, so a single release() drops the lock however many times
        // renewWakeLock acquired it.
        wakeLock = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":recording");
        wakeLock.setReferenceCounted(false);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no action did not come from this app's controls; rather than resume
        // recording, the service ends as interrupted. In a fresh instance sessionId is empty, so
        // nothing is written to the store.
        if (intent == null || intent.getAction() == null) {
            end("interrupted",
                    "录音服务意外重启，已停止；请重新主动开启", true);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            // A repeated START during an active session only re-announces the current state.
            if (isSessionActive()) {
                broadcast("");
                return START_NOT_STICKY;
            }
            startSession(intent);
        }
        else if (ACTION_PAUSE.equals(action)) pauseSession();
        else if (ACTION_RESUME.equals(action)) {
            // RESUME is ignored unless the session is paused.
            if ("paused".equals(state)) {
                // If voice input holds the microphone, the session stays paused and the broadcast
                // carries the reason.
                if (OfflineSpeech.isMicrophoneInUse()) {
                    Toast.makeText(this, "请先结束语音输入，再继续记忆录音", Toast.LENGTH_LONG).show();
                    broadcast("语音输入正在使用麦克风，记忆录音仍暂停");
                } else {
                    try { startSegment(); } catch (Exception exception) { end("error", readableError(exception), true); }
                }
            }
        }
        else if (ACTION_STOP.equals(action)) end("stopped", "", false);
        else if (!isSessionActive()) stopSelf();
        // After PAUSE, RESUME or STOP with no active session, the service stops. end() already
        // calls stopSelf itself, which is why `ending` skips this.
        if (!isSessionActive() && !ending) stopSelf();
        return START_NOT_STICKY;
    }

    private void startSession(Intent intent) {
        ending = false;
        mode = intent.getStringExtra(EXTRA_MODE);
        long consentAt = intent.getLongExtra(EXTRA_CONSENT_AT, 0);
        autoTranscribe = intent.getBooleanExtra(EXTRA_AUTO_TRANSCRIBE, false);
        String requested = intent.getStringExtra(EXTRA_SESSION_ID);
        try {
            // && binds tighter than ||, so this fails when the mode is neither known value, or
            // when consentAt is 0 or negative (0 is the default for a missing extra).
            if (!MODE_SEGMENT.equals(mode) && !MODE_CONTINUOUS.equals(mode) || consentAt <= 0) {
                throw new IOException("尚未同意本次录音范围，请从应用中重新开启");
            }
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) throw new SecurityException("缺少麦克风权限");
            // Notifications are verified before startForeground, so recording never begins without
            // a visible stop control.
            requireNotifications();
            // "starting" counts as active, so failures from here on reach end() with a session in
            // progress, and the notification shows the recording text.
            state = "starting";
            startForeground(NOTIFICATION_ID, notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            foreground = true;
            notifications.cancel(ERROR_NOTIFICATION_ID);
            store.interruptAbandonedSessions(requested == null ? "" : requested);

            JSONObject session;
            // Either creates a new session, or adopts a pre-created one that must be an
            // audio_session in "starting" status with the same mode and exactly the same
            // consentAt.
            if (requested == null || requested.isEmpty()) {
                session = store.createSession(mode, consentAt);
            } else {
                session = store.get(requested);
                if (!"audio_session".equals(session.optString("type"))
                        || !"starting".equals(session.optString("status"))
                        || !mode.equals(session.optString("mode"))
                        || session.optLong("consentAt") != consentAt) {
                    throw new IOException("录音授权与本次会话不匹配，请重新开启");
                }
            }
            sessionId = session.optString("id");
            store.setAutoTranscription(sessionId, autoTranscribe);
            // Byte and time budgets start from zero for each session.
            sessionBytes = 0;
            capturedMs = 0;
            reportedSessionId = sessionId;
            startSegment();
        } catch (Exception exception) {
            end("error", readableError(exception), true);
        }
    }

    /**
     * For example, after 42,000 ms captured before a pause, the resumed segment gets 18,000 ms; at
     * 60,000 ms or more the session ends as stopped without recording.
     */
    private void startSegment() throws IOException {
        // A single-segment session only records what is left of its 60 seconds.
        long segmentLimit = SEGMENT_MS;
        if (MODE_SEGMENT.equals(mode)) {
            segmentLimit = SEGMENT_MS - capturedMs;
        }
        if (segmentLimit <= 0) {
            end("stopped", "", false);
            return;
        }
        // Rechecked for every segment because the user can revoke permissions or fill storage
        // while the session is paused.
        requireNotifications();
        checkSpace();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("麦克风权限已被关闭");
        }
        MicrophoneGate.Lease lease =
                MicrophoneGate.tryAcquire(MicrophoneGate.Owner.MEMORY);
        // A null lease means another owner holds the microphone. The throw reaches end() through
        // the caller, so a RESUME that fails here ends the session.
        if (lease == null) {
            throw new IOException("语音输入正在使用麦克风，记忆录音未开始");
        }
        // Stored before anything else can throw; if beginSegment fails, finishCurrentSegment sees
        // no recorder and still closes this lease.
        microphoneLease = lease;
        JSONObject segment = store.beginSegment(sessionId);
        segmentId = segment.optString("id");
        currentAudio = store.getAudioFile(sessionId, segment.optString("fileName"));

        MediaRecorder newRecorder =
                new MediaRecorder(this);
        // Assigned before configuration, so if prepare or start throws, end() still stops, resets
        // and releases this recorder.
        recorder = newRecorder;
        newRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        newRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        newRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        newRecorder.setAudioChannels(1);
        newRecorder.setAudioSamplingRate(44100);
        newRecorder.setAudioEncodingBitRate(64000);
        newRecorder.setOutputFile(currentAudio.getAbsolutePath());
        // Mono AAC at 64 kbps is about 8,000 bytes/s, roughly 480 KB per 60-second segment, far
        // below this 16 MiB file limit.
        newRecorder.setMaxFileSize(16777216L);
        // Listener callbacks are posted to the main handler. The recorder == source check drops
        // callbacks from a recorder that has since been finished or replaced.
        newRecorder.setOnErrorListener((source, what, extra) -> handler.post(() -> {
            if (recorder == source) {
                end("error",
                        "录音被系统或麦克风占用中断，已停止；请检查后手动重试", true);
            }
        }));
        newRecorder.setOnInfoListener((source, what, extra) -> {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                handler.post(() -> {
                    if (recorder == source) {
                        end("error",
                                "当前音频达到大小限制，已停止", true);
                    }
                });
            }
        });
        newRecorder.prepare();
        newRecorder.start();
        // Timing starts only after start() succeeds, so capturedMs reflects real recording time;
        // elapsedRealtime is monotonic and includes deep sleep.
        segmentStartedElapsed = SystemClock.elapsedRealtime();
        state = "recording";
        // The 65 s timeout is slightly longer than one segment, and it is reset each segment.
        renewWakeLock();
        // Removing before posting keeps exactly one rotate and one diskCheck pending.
        handler.removeCallbacks(rotate);
        handler.removeCallbacks(diskCheck);
        handler.postDelayed(rotate, segmentLimit);
        handler.postDelayed(diskCheck, 10000);
        updateNotification();
        broadcast("");
    }

    /**
     * Pausing fully closes the segment and returns the microphone lease instead of pausing the
     * recorder, and RESUME starts a new segment. capturedMs carries over so segment mode keeps its
     * budget.
     */
    private void pauseSession() {
        if (!"recording".equals(state)) return;
        try {
            finishCurrentSegment();
            releaseWakeLock();
            state = "paused";
            store.setSessionState(sessionId, "paused", "");
            // finishCurrentSegment removed diskCheck, so it is posted again to keep the
            // notification check running while paused.
            handler.postDelayed(diskCheck, 10000);
            updateNotification();
            broadcast("");
        } catch (Exception exception) {
            end("error", readableError(exception), true);
        }
    }

    private void finishCurrentSegment() throws IOException {
        handler.removeCallbacks(rotate);
        handler.removeCallbacks(diskCheck);
        // Recorder and lease are moved out of the fields first, so late callbacks fail the
        // recorder == source check and nothing is closed twice.
        MediaRecorder activeRecorder = recorder;
        recorder = null;
        MicrophoneGate.Lease lease = microphoneLease;
        microphoneLease = null;
        if (activeRecorder == null) {
            if (lease != null) lease.close();
            return;
        }
        if (segmentStartedElapsed > 0) {
            // For example, a segment started at elapsed 100,000 ms and finished at 130,500 ms adds
            // 30,500 ms.
            capturedMs += Math.max(0L, SystemClock.elapsedRealtime() - segmentStartedElapsed);
        }
        segmentStartedElapsed = 0;
        boolean valid = false;
        String error = "";
        try {
            activeRecorder.setOnErrorListener(null);
            activeRecorder.setOnInfoListener(null);
            // stop() throws a RuntimeException when the recorder received no usable data, such as
            // a stop right after start; that becomes the "too short" error.
            activeRecorder.stop();
            valid = currentAudio != null && currentAudio.isFile() && currentAudio.length() > 0;
            if (!valid) error = "没有生成可用的音频文件";
        } catch (RuntimeException exception) {
            error = "该段过短或被系统中断，未保存可播放音频";
        } finally {
            // reset and release always run, and the nested finally closes the lease even if
            // release throws.
            try { activeRecorder.reset(); } catch (RuntimeException ignored) {}
            try { activeRecorder.release(); } finally {
                if (lease != null) lease.close();
            }
        }
        if (valid) sessionBytes += currentAudio.length();
        store.finishSegment(sessionId, segmentId, valid, error);
        // Each valid segment wakes the transcription pipeline when auto-transcription is on.
        if (valid && autoTranscribe) MemoryPipeline.kick(this);
        segmentId = "";
        currentAudio = null;
        // Throws only after the store has recorded the failed segment and the fields are cleared,
        // leaving callers to end the session with an error.
        if (!valid) throw new IOException(error);
    }

    /**
     * Single exit path. A failure in finishing the segment forces state "error" and shows the
     * error, but keeps the caller's reason if it had one; for example, STOP on an empty segment
     * ends as error with the segment's message.
     */
    private void end(String newState, String error, boolean showError) {
        if (ending) return;
        ending = true;
        handler.removeCallbacks(rotate);
        handler.removeCallbacks(diskCheck);
        String endReason = error == null ? "" : error;
        try { finishCurrentSegment(); }
        catch (Exception exception) {
            if (endReason.isEmpty()) endReason = readableError(exception);
            newState = "error";
            showError = true;
        }
        releaseWakeLock();
        state = newState;
        // sessionId is still empty when startSession failed before loading a session, so no store
        // write happens.
        if (!sessionId.isEmpty()) {
            try { store.setSessionState(sessionId, newState, endReason); }
            catch (IOException exception) {
                endReason = "录音已停止，但状态未能写入；请检查本地存储";
                showError = true;
            }
        }
        // Broadcasts and updates the static state before the foreground notification disappears.
        broadcast(endReason);
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        // The error notice uses its own ID so it stays after stopForeground removes the ongoing
        // one; posting failures are ignored.
        if (showError && !endReason.isEmpty()) {
            try {
                Notification.Builder builder = baseNotification("录音已停止", endReason)
                        .setOngoing(false).setAutoCancel(true);
                notifications.notify(ERROR_NOTIFICATION_ID, builder.build());
            } catch (RuntimeException ignored) {}
        }
        stopSelf();
    }

    private Notification notification() {
        // Title, body and the first action button all follow the state: paused shows a resume
        // button, otherwise a pause button.
        boolean paused = "paused".equals(state);
        String title = paused ? "Doit Flow · 已暂停" : "Doit Flow · 正在录音";
        String mic = paused
                ? "麦克风已释放。点继续才会重新录音。"
                : (MODE_CONTINUOUS.equals(mode) ? "持续到你停止 · 每 60 秒保存一段"
                : "仅本段 · 最多 60 秒") + " · 仅麦克风 · "
                + (autoTranscribe ? "自动本地转录" : "保存在本机");
        Notification.Builder builder = baseNotification(title, mic)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        builder.addAction(new Notification.Action.Builder(null, paused ? "继续" : "暂停",
                controlIntent(paused ? ACTION_RESUME : ACTION_PAUSE, 1)).build());
        builder.addAction(new Notification.Action.Builder(null, "停止",
                controlIntent(ACTION_STOP, 2)).build());
        return builder.build();
    }

    private Notification.Builder baseNotification(String title, String body) {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // Tapping the notification opens the launcher activity when the package has one.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) builder.setContentIntent(PendingIntent.getActivity(this, 10,
                launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder;
    }

    /**
     * Control buttons send start intents back to this service, so they arrive in onStartCommand
     * like any other command.
     */
    private PendingIntent controlIntent(String action, int request) {
        return PendingIntent.getService(this, request,
                new Intent(this, RecordService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Reposting under the foreground ID replaces the current notification in place.
     */
    private void updateNotification() { notifications.notify(NOTIFICATION_ID, notification()); }

    private void broadcast(String error) {
        reportedState = state;
        reportedSessionId = sessionId;
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(getPackageName())
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_ERROR, error == null ? "" : error));
    }

    private void checkSpace() throws IOException {
        // Measures the filesystem that holds the app's files directory, where segments are
        // written.
        long free = new StatFs(getFilesDir().getAbsolutePath()).getAvailableBytes();
        if (free < MIN_FREE_BYTES) {
            throw new IOException("可用空间不足 64 MB，录音已停止；已完成片段仍保留");
        }
        if (sessionBytes >= MAX_SESSION_BYTES) {
            throw new IOException("本次录音达到 512 MB 保护上限，已停止");
        }
    }

    private void requireNotifications() throws IOException {
        NotificationChannel channel = notifications.getNotificationChannel(CHANNEL);
        // Requires the POST_NOTIFICATIONS permission, app-level notifications enabled, and the
        // channel not blocked; a missing channel counts as allowed.
        boolean allowed = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED && notifications.areNotificationsEnabled()
                && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
        if (!allowed) {
            throw new IOException("录音需要可见的停止通知；通知权限已关闭，录音已停止，已完成原音仍保留");
        }
    }

    private void renewWakeLock() {
        // Releasing first makes each acquire start a fresh 65 s timeout.
        if (wakeLock.isHeld()) wakeLock.release();
        wakeLock.acquire(65000L);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    private boolean isSessionActive() {
        return "starting".equals(state)
                || "recording".equals(state)
                || "paused".equals(state);
    }

    /**
     * IOException messages thrown in this class pass through unchanged as the user-facing reason;
     * SecurityException and anything else map to fixed messages.
     */
    private static String readableError(Exception exception) {
        if (exception instanceof SecurityException) {
            return "麦克风权限或前台启动条件不满足；请打开应用后重新授权录音";
        }
        if (exception instanceof IOException && exception.getMessage() != null) {
            return exception.getMessage();
        }
        return "麦克风不可用或录音被系统中断，已停止；请检查后手动重试";
    }

    @Override public void onDestroy() {
        // If the system destroys the service mid-session, it ends as interrupted without an error
        // notification, and pending callbacks are cleared afterwards.
        if (!ending && isSessionActive()) {
            end("interrupted", "录音服务被系统结束；未自动恢复", false);
        }
        handler.removeCallbacksAndMessages(null);
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Binding is not supported; the service is driven only through start intents.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
