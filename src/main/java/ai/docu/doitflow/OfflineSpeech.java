/*
 * Runs offline speech recognition on a background worker. start launches the worker, which checks
 * the permission and that the recording service is idle, loads the model, takes the LIVE
 * microphone lease and records 16 kHz mono PCM. It feeds that audio both to the Vosk Recognizer
 * and to a SpeechPauseSegmenter, which builds the preview and final text. Every listener callback
 * is posted to the main thread and dropped unless its session number still equals generation. So
 * cancel discards pending output, while stop lets the worker finish and deliver a final result.
 * The running flag, cleared only in the worker's finally block, allows one worker per instance at
 * a time.
 */
package ai.docu.doitflow;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/** Offline Vosk speech recogniser that streams microphone PCM and publishes partial and final results. */
public final class OfflineSpeech implements AutoCloseable {
    public interface Listener {
        void onReady();
        void onPartial(String text);
        /**
         * Listeners that don't override onFinalResult receive the unpunctuated raw text through
         * onResult.
         */
        default void onFinalResult(String raw, String punctuated) { onResult(raw); }
        void onResult(String text);
        void onError(String message);
        default void onLevel(float normalized) {}
        default void onPhase(String message) {}
        default void onLatency(String step, long millis) {}
    }
    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Shared with stop and cancel, which run on other threads, so they can halt the worker's
     * capture. It is non-null only while a recorder exists.
     */
    private volatile AudioRecord audio;
    private volatile boolean running, stopRequested, cancelled;
    /**
     * Each start takes a new session number and cancel bumps it, so an older worker or a queued
     * callback sees a mismatch and goes quiet.
     */
    private volatile int generation;

    public OfflineSpeech(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public boolean isRunning() { return running; }

    public static boolean isMicrophoneInUse() {
        return MicrophoneGate.isLiveInUse();
    }

    /**
     * Does nothing while a worker is still running, including one that was stopped but has not yet
     * reached its finally block.
     */
    public synchronized void start() {
        if (running) return;
        stopRequested = false;
        cancelled = false;
        running = true;
        int session = ++generation;
        new Thread(() -> recognize(session), "DoitOfflineSpeech").start();
    }

    public void stop() {
        // The worker thread finalises the recognizer; stopping only signals it and halts capture.
        stopRequested = true;
        stopAudio();
    }

    /**
     * Unlike stop, nothing more reaches the listener: the generation bump makes post drop queued
     * callbacks, and the worker returns at its next check.
     */
    public synchronized void cancel() {
        cancelled = true;
        stopRequested = true;
        generation++;
        stopAudio();
    }

    @Override public void close() { cancel(); }

    private void recognize(int session) {
        AudioRecord record = null;
        Recognizer recognizer = null;
        MicrophoneGate.Lease lease = null;
        try {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new IOException("请先允许麦克风权限");
            }
            if ("recording".equals(RecordService.currentState()) || "starting".equals(RecordService.currentState())) {
                throw new IOException("请先暂停记忆录音，再使用语音输入");
            }
            Model model = LocalTranscriber.model(context);
            // Loading the model can take a while. A cancel in that time exits silently, while a
            // stop still reports an empty final result so the listener is not left waiting.
            if (cancelled || generation != session) return;
            if (stopRequested) { post(session, () -> listener.onFinalResult("", "")); return; }
            // The recording-service check is repeated because the service may have started while
            // the model was loading.
            if ("recording".equals(RecordService.currentState()) || "starting".equals(RecordService.currentState())) {
                throw new IOException("请先暂停记忆录音，再使用语音输入");
            }
            // A null lease means the gate refused the LIVE owner. A granted lease is always
            // released in the finally block.
            lease = MicrophoneGate.tryAcquire(MicrophoneGate.Owner.LIVE);
            if (lease == null) throw new IOException("另一个语音输入或记忆录音正在使用麦克风");
            recognizer = new Recognizer(model, 16000f);
            recognizer.setWords(true);
            int minimum = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) throw new IOException("手机不支持 16 kHz 本地录音");
            int capturePreference = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            // The buffer is at least twice the platform minimum and never smaller than 8192 bytes.
            record = new AudioRecord.Builder()
                .setAudioSource(capturePreference)
                .setAudioFormat(new AudioFormat.Builder()
                    .setSampleRate(16000)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(Math.max(minimum * 2, 8192))
                .build();
            // Published before the state check so that stopAudio can reach even a recorder that
            // failed to initialise. The finally block clears it.
            audio = record;
            if (record.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("无法准备麦克风");
            // This block shares the instance lock with cancel. A cancel therefore lands either
            // before it, so recording never starts, or after startRecording, so stopAudio stops
            // the capture.
            synchronized (this) {
                if (cancelled || generation != session) return;
                if (stopRequested) {
                    post(session, () -> listener.onFinalResult("", ""));
                    return;
                }
                record.startRecording();
            }
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("麦克风未开始收音");
            post(session, listener::onReady);
            short[] pcm = new short[2048];
            // pcmBytes adds up the shorts that read returns. The 960,000 cap is therefore 60 s at
            // 16,000 samples per second, the same as this wall-clock deadline.
            long deadline = SystemClock.elapsedRealtime() + 60_000L;
            SpeechPauseSegmenter pauses = new SpeechPauseSegmenter(16_000,
                Prefs.language(context).startsWith("zh"));
            boolean autoPunctuation = Prefs.get(context).getBoolean("punctuate", true);
            String lastPreview = "";
            int pcmBytes = 0;
            while (!stopRequested && !cancelled && generation == session
                    && pcmBytes < 960_000 && SystemClock.elapsedRealtime() < deadline) {
                // Read mode 0 is the blocking mode. The length is capped so the running total
                // never passes 960,000.
                int read = record.read(pcm, 0, Math.min(pcm.length, (960_000 - pcmBytes)), 0);
                if (cancelled || generation != session) return;
                if (read > 0) {
                    double energy = 0;
                    for (int index = 0; index < read; index++) energy += (double) pcm[index] * pcm[index];
                    // Level is the RMS divided by 4500, capped at 1. For example, an RMS of 2250
                    // gives 0.5.
                    float level = (float) Math.min(1.0, Math.sqrt(energy / read) / 4500.0);
                    post(session, () -> listener.onLevel(level));
                }
                // A negative count is an error code. After stop it is expected, because stopAudio
                // halted the recorder, so the loop breaks and finalises normally.
                if (read < 0) {
                    if (stopRequested) break;
                    throw new IOException("麦克风录音被系统中断");
                }
                // An empty read skips the rest, so the loop conditions are checked again before
                // the next read.
                if (read == 0) continue;
                AudioRecordingConfiguration activeConfig = record.getActiveRecordingConfiguration();
                if (activeConfig != null && activeConfig.isClientSilenced()) {
                    throw new IOException("麦克风被系统静音或其他应用占用");
                }
                pcmBytes += read;
                // The segmenter and the recognizer receive exactly the same samples.
                pauses.acceptPcm(pcm, read);
                SpeechPauseSegmenter.Result nextPreview;
                // A true return means Vosk closed an utterance. Its result is committed, and the
                // preview is rebuilt with an empty partial.
                if (recognizer.acceptWaveForm(pcm, read)) {
                    commitResult(pauses, recognizer.getResult());
                    nextPreview = pauses.preview("");
                } else {
                    nextPreview = pauses.preview(new JSONObject(recognizer.getPartialResult())
                        .optString("partial", ""));
                }
                // Only publish the preview when it changed.
                String nextText = autoPunctuation ? nextPreview.punctuated : nextPreview.raw;
                if (!nextText.equals(lastPreview)) {
                    String preview = nextText;
                    post(session, () -> listener.onPartial(preview));
                    lastPreview = nextText;
                }
            }
            if (cancelled || generation != session) return;
            // getFinalResult flushes audio still held by the recognizer. finish then returns the
            // whole segmented text.
            commitResult(pauses, recognizer.getFinalResult());
            SpeechPauseSegmenter.Result result = pauses.finish();
            String text = autoPunctuation ? result.punctuated : result.raw;
            post(session, () -> listener.onFinalResult(result.raw, text));
        } catch (Exception | LinkageError | OutOfMemoryError error) {
            post(session, () -> listener.onError(LocalTranscriber.errorMessage(error)));
        } finally {
            audio = null;
            // Nested finally blocks make each release step run even if an earlier one throws.
            // running is cleared last, so a new start cannot begin before the microphone lease is
            // released.
            try {
                if (record != null) {
                    try { record.stop(); } catch (RuntimeException ignored) {}
                    record.release();
                }
            } finally {
                try {
                    if (recognizer != null) recognizer.close();
                } finally {
                    if (lease != null) lease.close();
                    running = false;
                }
            }
        }
    }

    /**
     * Turns a Vosk result JSON into text and timed words. If any entry of "result" is not an
     * object, all word timings are dropped and only the text is committed. A missing start or end
     * becomes NaN.
     */
    static void commitResult(SpeechPauseSegmenter pauses, String resultJson) throws Exception {
        JSONObject result = new JSONObject(resultJson);
        JSONArray words = result.optJSONArray("result");
        List<SpeechPauseSegmenter.Word> pauseWords = new ArrayList<>();
        if (words != null) {
            for (int i = 0; i < words.length(); i++) {
                JSONObject word = words.optJSONObject(i);
                if (word == null) { pauseWords.clear(); break; }
                pauseWords.add(new SpeechPauseSegmenter.Word(word.optString("word", ""),
                    word.optDouble("start", Double.NaN), word.optDouble("end", Double.NaN)));
            }
        }
        pauses.commit(result.optString("text", ""), pauseWords);
    }

    private void post(int session, Runnable action) {
        // The session check runs on the main thread when the action executes, not when it is
        // queued, so a cancel in between still suppresses it.
        main.post(() -> { if (!cancelled && generation == session) action.run(); });
    }

    private void stopAudio() {
        AudioRecord record = audio;
        // Only stops capture. Releasing the recorder stays with the worker's finally block.
        if (record != null) { try { record.stop(); } catch (RuntimeException ignored) {} }
    }
}
