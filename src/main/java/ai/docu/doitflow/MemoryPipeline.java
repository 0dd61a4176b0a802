/*
 * Runs a background queue that turns stored audio segments into text on the device, one segment at
 * a time, on a single worker thread. kick and retry schedule a persisted backup job and also start
 * an immediate run; MemoryPipelineJobService starts runs from that job. RUN_LOCK guards the shared
 * running flag, the pending completions, the rescan request and the current cancellation signal.
 * Each run transcribes at most four segments or stops after about two minutes, and yields early on
 * low battery or when OfflineSpeech reports the microphone in use. Every state change is broadcast
 * under ACTION_UPDATED, and a run that ends with work left, or with a start request that arrived
 * mid-run, schedules the job again.
 */
package ai.docu.doitflow;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded, crash-recoverable local ASR queue that yields while voice input is active. */
public final class MemoryPipeline {
    /**
     * Broadcast action sent by publish; every such intent is limited to this app's own package.
     */
    public static final String ACTION_UPDATED = "ai.docu.doitflow.memory.UPDATED";
    /**
     * Single job id used both by the pending-job check and by the builder in schedule, so at most
     * one such job is queued at a time.
     */
    public static final int JOB_ID = 2701;

    /**
     * Called on the main thread when the run that was active or started at registration ends;
     * reschedule is true when work remained or another start was requested during that run.
     */
    interface Completion { void done(boolean reschedule); }

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object RUN_LOCK = new Object();
    private static final List<Completion> completions = new ArrayList<>();
    /**
     * running and rescanRequested are written only under RUN_LOCK; running is volatile so status
     * can read it without the lock.
     */
    private static volatile boolean running;
    private static boolean rescanRequested;
    private static CancellationSignal cancellation;
    /**
     * stage and lastError are written by the worker and the scheduler and read by status from any
     * thread, hence volatile.
     */
    private static volatile String stage = "idle";
    private static volatile String lastError = "";

    private MemoryPipeline() {}

    public static void resume(Context context) { kick(context); }

    /**
     * The backup job is queued before the immediate run; schedule returns at once when a job with
     * JOB_ID is already pending.
     */
    public static void kick(Context context) {
        Context application = context.getApplicationContext();
        schedule(application);
        start(application, null);
    }

    /**
     * If the store call throws, the IOException propagates and no run is started.
     */
    public static void retry(Context context, String sessionId, String segmentId)
            throws IOException {
        new MemoryStore(context).retryTranscription(sessionId, segmentId);
        kick(context);
    }

    /**
     * Adds the in-memory running flag, stage and last error to the store's queue counts.
     */
    public static JSONObject status(Context context) throws IOException {
        JSONObject status = new MemoryStore(context).transcriptionQueueStatus();
        try {
            status.put("running", running);
            status.put("stage", stage);
            status.put("error", lastError);
            return status;
        } catch (JSONException failure) {
            throw new IOException("无法读取转录队列状态", failure);
        }
    }

    /**
     * A completion is registered even when a run is already active; it then fires at the end of
     * that run, whose reschedule flag will be true because rescanRequested is set here.
     */
    static void start(Context context, Completion completion) {
        synchronized (RUN_LOCK) {
            if (completion != null) completions.add(completion);
            if (running) { rescanRequested = true; return; }
            running = true;
            rescanRequested = false;
            cancellation = new CancellationSignal();
            // The signal is captured in a local so the drain keeps its own signal after the
            // finally block clears the field.
            CancellationSignal actual = cancellation;
            WORKER.execute(() -> drain(context.getApplicationContext(), actual));
        }
    }

    /**
     * Only affects a run in progress; when idle it does nothing and does not block later starts.
     */
    static void cancelCurrent() {
        synchronized (RUN_LOCK) {
            if (cancellation != null) cancellation.cancel();
        }
    }

    /**
     * The new job is scheduled one second later on the main thread, after the caller has returned
     * from its completion.
     */
    static void scheduleAfterJob(Context context) {
        Context application = context.getApplicationContext();
        MAIN.postDelayed(() -> schedule(application), 1000L);
    }

    private static void drain(Context context, CancellationSignal signal) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        MemoryStore store = new MemoryStore(context);
        int processed = 0;
        String currentSession = "";
        String currentSegment = "";
        boolean available = true;
        try {
            // Runs before any segment is claimed in every run.
            store.recoverTranscriptionQueue();
            long started = SystemClock.elapsedRealtime();
            // Both limits are checked only between segments, so a single long transcription can
            // push a run past 120 seconds; failed segments also count toward the four.
            while (!signal.isCanceled() && processed < 4
                    && SystemClock.elapsedRealtime() - started < 120_000L) {
                // These breaks keep their stage; the queue still has work afterwards, so the run
                // ends with a reschedule.
                if (!resourcesAllowed(context)) { stage = "waiting_for_battery"; break; }
                if (OfflineSpeech.isMicrophoneInUse()) {
                    stage = "waiting_for_voice_input";
                    break;
                }
                JSONObject claim = store.claimNextTranscription();
                // An empty queue ends the loop with stage idle.
                if (claim == null) { stage = "idle"; break; }
                currentSession = claim.optString("sessionId");
                currentSegment = claim.optString("segmentId");
                stage = LocalTranscriber.ready(context)
                        ? "transcribing" : "preparing_local_model";
                publish(context, currentSession, currentSegment, "processing");
                try {
                    File audio = store.getAudioFile(currentSession, claim.optString("fileName"));
                    String transcript = new LocalTranscriber(context)
                            .transcribeBlocking(audio, signal, true);
                    // A cancellation seen right after transcription goes to the pause branch
                    // before the transcript is saved.
                    signal.throwIfCanceled();
                    store.setSegmentTranscript(currentSession, currentSegment, transcript,
                            LocalTranscriber.ENGINE);
                    // Cloud sync is kicked after every saved transcript, not once per run.
                    MemoryCloudSync.kick(context);
                    processed++;
                    lastError = "";
                    // A transcript that is empty after trimming is reported as no_speech rather
                    // than ready.
                    publish(context, currentSession, currentSegment,
                            transcript.trim().isEmpty() ? "no_speech" : "ready");
                    // Cleared so the outer catch never marks a segment that already finished.
                    currentSession = "";
                    currentSegment = "";
                } catch (OperationCanceledException stopped) {
                    store.transcriptionFailure(currentSession, currentSegment,
                            "系统暂停本地转录，原音保留，稍后继续", true);
                    publish(context, currentSession, currentSegment, "queued");
                    break;
                } catch (Exception | LinkageError | OutOfMemoryError failure) {
                    lastError = LocalTranscriber.errorMessage(failure);
                    store.transcriptionFailure(currentSession, currentSegment, lastError,
                            false);
                    processed++;
                    publish(context, currentSession, currentSegment, "retry_or_failed");
                    currentSession = "";
                    currentSegment = "";
                }
            }
            JSONObject queue = store.transcriptionQueueStatus();
            // available decides the reschedule in finally; queued or in-progress entries count as
            // remaining work.
            available = queue.optInt("queued") > 0 || queue.optInt("processing") > 0;
            if (!available) {
                stage = queue.optInt("failed") > 0 ? "needs_attention" : "idle";
            } else if (signal.isCanceled()) {
                stage = "paused_by_system";
            } else if ("transcribing".equals(stage) || "preparing_local_model".equals(stage)) {
                stage = "queued";
            }
        } catch (Exception | LinkageError | OutOfMemoryError failure) {
            stage = "needs_attention";
            lastError = LocalTranscriber.errorMessage(failure);
            // currentSession is non-empty only when the failure hit a segment that was claimed and
            // not yet resolved.
            if (!currentSession.isEmpty()) {
                try {
                    store.transcriptionFailure(currentSession, currentSegment, lastError,
                            true);
                } catch (IOException ignored) {
                    // The failure is already reported through stage and lastError.
                }
            }
        } finally {
            List<Completion> done;
            boolean reschedule;
            // Run state is reset and the completions are copied under the lock, but they are
            // invoked later on the main thread, outside it.
            synchronized (RUN_LOCK) {
                running = false;
                cancellation = null;
                reschedule = available || rescanRequested;
                rescanRequested = false;
                done = new ArrayList<>(completions);
                completions.clear();
            }
            // The closing broadcast carries empty ids and only the final stage.
            publish(context, "", "", stage);
            MAIN.post(() -> { for (Completion item : done) item.done(reschedule); });
            if (reschedule) schedule(context);
        }
    }

    /**
     * Power-save mode always blocks. Charging or full always allows. Otherwise the battery must be
     * above 15 percent; level 30 of scale 200 gives 15 and blocks, while level 16 of scale 100
     * allows.
     */
    private static boolean resourcesAllowed(Context context) {
        PowerManager power = context.getSystemService(PowerManager.class);
        if (power != null && power.isPowerSaveMode()) return false;
        Intent battery = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        // When the battery state cannot be read, work is allowed.
        if (battery == null) return true;
        int status = battery.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
        if (status == android.os.BatteryManager.BATTERY_STATUS_CHARGING
                || status == android.os.BatteryManager.BATTERY_STATUS_FULL) return true;
        int level = battery.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
        // An unknown level or a non-positive scale also allows work, which avoids dividing by
        // zero.
        return level < 0 || scale <= 0 || level * 100 / scale > 15;
    }

    /**
     * The job waits at least 30 seconds, needs battery and storage not low, survives reboot and
     * backs off exponentially from 30 seconds; a refusal or exception only sets lastError and is
     * not thrown.
     */
    private static void schedule(Context context) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context,
                    MemoryPipelineJobService.class))
                    .setPersisted(true)
                    .setRequiresBatteryNotLow(true)
                    .setRequiresStorageNotLow(true)
                    .setMinimumLatency(30_000)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build();
            if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                lastError = "系统暂未接受后台转录；队列与原音已保留，打开应用可继续";
            }
        } catch (RuntimeException failure) {
            lastError = "后台调度不可用；队列与原音已保留，打开应用可继续";
        }
    }

    private static void publish(Context context, String sessionId, String segmentId,
            String state) {
        context.sendBroadcast(new Intent(ACTION_UPDATED).setPackage(context.getPackageName())
                .putExtra("memory_id", sessionId)
                .putExtra("segment_id", segmentId)
                .putExtra("state", state));
    }
}
