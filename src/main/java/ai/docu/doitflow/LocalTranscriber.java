/*
 * Turns a saved audio file into Mandarin text on the device with a Vosk model, which is unpacked
 * once from a bundled zip asset into app-private storage and then kept in one static field for all
 * instances. warmup and transcribe queue their work on one shared single-thread executor and post
 * the text or a user-facing message back to the main thread. transcribeBlocking takes a fair
 * one-permit semaphore, loads or installs the model under a lock, and then runs decode. decode
 * pulls the first audio track through MediaCodec, folds it to 16-bit mono, feeds it to a
 * Recognizer and joins the text of each result.
 */
package ai.docu.doitflow;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/** Offline Mandarin file transcription. Model data remains on this device. */
public final class LocalTranscriber {
    /**
     * Both methods are invoked through the main-thread Handler, never on the worker thread.
     */
    public interface Callback {
        void onSuccess(String text);
        void onError(String detail);
    }

    public static final String ENGINE = "vosk-small-cn-0.22";
    private static final String MODEL_NAME = "vosk-model-small-cn-0.22";
    /**
     * Guards the check-then-load in model(), so concurrent first calls install and construct the
     * model only once.
     */
    private static final Object MODEL_LOCK = new Object();
    /**
     * A single thread runs warmup and transcribe jobs one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One fair permit serializes every transcribeBlocking call, including direct callers on other
     * threads, and waiting callers get it in arrival order.
     */
    private static final Semaphore FILE_ASR = new Semaphore(1, true);
    /**
     * Written only while holding MODEL_LOCK; volatile so ready() can read it without the lock.
     * Once set, this class never clears or replaces it.
     */
    private static volatile Model sharedModel;
    private final Context context;

    /**
     * Keeps only the application context, so an instance does not pin an Activity.
     */
    public LocalTranscriber(Context context) { this.context = context.getApplicationContext(); }
    public static boolean ready(Context context) { return sharedModel != null; }

    public static void warmup(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            try {
                model(app);
                // Warmup has no transcript, so success is reported with an empty string.
                MAIN.post(() -> callback.onSuccess(""));
            } catch (Exception | LinkageError | OutOfMemoryError error) {
                MAIN.post(() -> callback.onError(errorMessage(error)));
            }
        });
    }

    public void transcribe(File source, Callback callback) {
        WORKER.execute(() -> {
            try {
                // The fresh signal is held by nothing else, so once this job starts it ends only
                // in success or error.
                String text = transcribeBlocking(source, new CancellationSignal());
                MAIN.post(() -> callback.onSuccess(text));
            } catch (Exception | LinkageError | OutOfMemoryError error) {
                MAIN.post(() -> callback.onError(errorMessage(error)));
            }
        });
    }

    /** Decodes one file while holding the single file transcription permit, checking cancellation between steps. */
    String transcribeBlocking(File source, CancellationSignal cancel) throws Exception {
        return transcribeBlocking(source, cancel, false);
    }

    /**
     * With yieldToLiveCapture set, decoding aborts with OperationCanceledException as soon as
     * OfflineSpeech reports the microphone in use.
     */
    String transcribeBlocking(
            File source, CancellationSignal cancel, boolean yieldToLiveCapture) throws Exception {
        boolean acquired = false;
        try {
            // Polls in 250 ms steps instead of blocking, so a cancellation is noticed within about
            // a quarter second while another file holds the permit.
            while (!acquired) {
                cancel.throwIfCanceled();
                acquired = FILE_ASR.tryAcquire(250, TimeUnit.MILLISECONDS);
            }
            // The wait may have been long, so cancellation is checked again before the costly
            // model load.
            cancel.throwIfCanceled();
            Model model = model(context);
            cancel.throwIfCanceled();
            return decode(source, model, cancel, yieldToLiveCapture);
        } finally {
            // Releases only a permit that was actually taken, so a cancellation during the wait
            // leaves the count at one.
            if (acquired) FILE_ASR.release();
        }
    }

    static Model model(Context context) throws IOException {
        synchronized (MODEL_LOCK) {
            if (sharedModel != null) return sharedModel;
            // The canonical root keeps the paths built from it equal to their canonical form;
            // otherwise removeTree, which rejects paths whose canonical and absolute forms differ,
            // would refuse to clean up under a linked root.
            File root = new File(context.getFilesDir(), "models").getCanonicalFile();
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("无法创建离线模型目录");
            File modelDir = new File(root, MODEL_NAME);
            // The marker file alone decides readiness. A model directory without it is treated as
            // incomplete and reinstalled.
            if (!new File(modelDir, ".doit-ready").isFile()) install(context, root, modelDir);
            // If construction throws, sharedModel stays null and the next call tries again.
            sharedModel = new Model(modelDir.getAbsolutePath());
            return sharedModel;
        }
    }

    private static void install(Context context, File root, File modelDir) throws IOException {
        // Requires 256 MiB free before extracting. The separate 512 MiB cap below limits how much
        // is actually written.
        if (new StatFs(root.getAbsolutePath()).getAvailableBytes() < 256L * 1024 * 1024) {
            throw new IOException("首次准备离线中文模型需要至少 256 MB 可用空间");
        }
        // A random name keeps this attempt clear of directories left behind by an interrupted
        // earlier one.
        File temporary = new File(root, "installing-" + UUID.randomUUID());
        if (!temporary.mkdirs()) throw new IOException("无法准备离线模型");
        boolean complete = false;
        try (ZipInputStream input = new ZipInputStream(
                context.getAssets().open(MODEL_NAME + ".zip"))) {
            int entries = 0;
            long written = 0;
            byte[] buffer = new byte[32 * 1024];
            // The trailing separator stops a sibling such as "installing-ab2" from passing a
            // prefix test meant for "installing-ab".
            String prefix = temporary.getCanonicalPath() + File.separator;
            for (ZipEntry entry = input.getNextEntry(); entry != null; entry = input.getNextEntry()) {
                String name = entry.getName();
                entries++;
                // Every entry must be the top folder MODEL_NAME/ or lie inside it, and more than
                // 1000 entries aborts. For example, "readme.txt" at the zip root is rejected.
                if (entries > 1000 || (!name.equals(MODEL_NAME + "/")
                        && !name.startsWith(MODEL_NAME + "/"))) {
                    throw new IOException("离线模型目录不符合预期");
                }
                // Canonicalizing resolves "..", so an entry like MODEL_NAME/../../x lands outside
                // the temporary directory and fails the prefix test.
                File destination = new File(temporary, name).getCanonicalFile();
                if (!destination.getPath().startsWith(prefix)) {
                    throw new IOException("离线模型包含不安全路径");
                }
                if (entry.isDirectory()) {
                    if (!destination.isDirectory() && !destination.mkdirs()) {
                        throw new IOException("模型目录写入失败");
                    }
                } else {
                    File parent = destination.getParentFile();
                    // Parents are created here because a zip may list files without separate
                    // directory entries.
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("模型目录写入失败");
                    }
                    try (FileOutputStream output = new FileOutputStream(destination)) {
                        // written is counted across all entries and checked before each chunk is
                        // written, so extraction stops once the total would pass 512 MiB.
                        for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                            written += count;
                            if (written > 512L * 1024 * 1024) {
                                throw new IOException("模型解压大小超过保护上限");
                            }
                            output.write(buffer, 0, count);
                        }
                    }
                }
                input.closeEntry();
            }
            File extracted = new File(temporary, MODEL_NAME);
            // Both files must be present before the marker is created.
            if (!new File(extracted, "am/final.mdl").isFile()
                    || !new File(extracted, "conf/model.conf").isFile()) {
                throw new IOException("内置中文模型不完整，请重新安装应用");
            }
            // The marker is created inside the extracted tree before the rename, so it arrives
            // together with the complete directory.
            if (!new File(extracted, ".doit-ready").createNewFile()) {
                throw new IOException("模型准备标记写入失败");
            }
            // A stale directory is removed first, because renameTo onto an existing non-empty
            // directory fails.
            if (modelDir.exists()) removeTree(modelDir);
            if (!extracted.renameTo(modelDir)) throw new IOException("无法完成离线模型准备");
            complete = true;
        } finally {
            // Always runs. After success the extracted tree has already moved out, so only the
            // wrapper directory remains to delete.
            removeTree(temporary);
            // On failure, a model directory without a marker is deleted so it is never loaded as a
            // complete model.
            if (!complete && modelDir.exists() && !new File(modelDir, ".doit-ready").exists()) {
                removeTree(modelDir);
            }
        }
    }

    private static String decode(
            File source, Model model, CancellationSignal cancel, boolean yieldToLiveCapture)
            throws Exception {
        if (source == null || !source.isFile()) throw new IOException("原音文件不存在");
        MediaExtractor extractor = new MediaExtractor();
        Recognizer recognizer = null;
        MediaCodec codec = null;
        StringBuilder text = new StringBuilder();
        int sampleRate = 0;
        int channels = 1;
        int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
        try {
            extractor.setDataSource(source.getAbsolutePath());
            MediaFormat selected = null;
            // Only the first track whose MIME type starts with "audio/" is selected. All other
            // tracks are ignored.
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(index);
                    selected = format;
                    break;
                }
            }
            if (selected == null) throw new IOException("文件中没有可识别的音轨");
            // The cap is 1,200,000,000 µs (20 minutes). A file whose format has no duration key
            // skips this check.
            if (selected.containsKey(MediaFormat.KEY_DURATION)
                    && selected.getLong(MediaFormat.KEY_DURATION)
                    > 20L * 60L * 1_000_000L) {
                throw new IOException("请将超过 20 分钟的音频分段转录");
            }
            sampleRate = selected.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Accepts 16 to 192 kHz; 8 kHz telephone audio, for example, is rejected here.
            validateSampleRate(sampleRate);
            channels = selected.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Requests 16-bit PCM output. The encoding the decoder actually delivers is read from
            // the output format.
            selected.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            codec = MediaCodec.createDecoderByType(selected.getString(MediaFormat.KEY_MIME));
            codec.configure(selected, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputEnded = false;
            boolean outputEnded = false;
            // Watchdog: reset on a format change or on decoded audio. Sixty seconds without either
            // aborts the decode.
            long lastProgress = SystemClock.elapsedRealtime();
            while (!outputEnded) {
                cancel.throwIfCanceled();
                if (yieldToLiveCapture && OfflineSpeech.isMicrophoneInUse()) {
                    throw new OperationCanceledException("实时语音优先，保存的音频稍后继续转录");
                }
                if (SystemClock.elapsedRealtime() - lastProgress > 60_000L) {
                    throw new IOException("音频解码超时，请重试");
                }
                if (!inputEnded) {
                    // Both dequeues wait at most 10 ms, so each turn of the loop revisits
                    // cancellation, the microphone check and the watchdog.
                    int input = codec.dequeueInputBuffer(10_000);
                    if (input >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(input);
                        if (buffer == null) throw new IOException("解码缓冲区不可用");
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means the extractor is exhausted. An empty buffer
                        // carrying the end-of-stream flag tells the decoder to drain.
                        if (size < 0) {
                            codec.queueInputBuffer(
                                    input,
                                    0,
                                    0,
                                    0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        } else {
                            codec.queueInputBuffer(
                                    input,
                                    0,
                                    size,
                                    extractor.getSampleTime(),
                                    0);
                            extractor.advance();
                        }
                    }
                }
                int output = codec.dequeueOutputBuffer(info, 10_000);
                // A format change may alter rate, channels or encoding. Once a recognizer exists,
                // its rate is fixed, so a later rate change is rejected.
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    int decodedRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    validateSampleRate(decodedRate);
                    if (recognizer != null && decodedRate != sampleRate) {
                        throw new IOException("音频采样率在片段中发生变化");
                    }
                    sampleRate = decodedRate;
                    channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    pcmEncoding = outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)
                            ? outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            : AudioFormat.ENCODING_PCM_16BIT;
                    lastProgress = SystemClock.elapsedRealtime();
                } else if (output >= 0) {
                    try {
                        // Empty and codec-config buffers are skipped. The recognizer is created
                        // lazily at the first real audio, so it uses the rate taken from the
                        // output format.
                        if (info.size > 0
                                && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            if (recognizer == null) {
                                recognizer = new Recognizer(model, sampleRate);
                            }
                            ByteBuffer buffer = codec.getOutputBuffer(output);
                            if (buffer == null) throw new IOException("音频解码输出为空");
                            // Narrowing the position and limit before slicing gives toMono exactly
                            // the valid bytes, read in little-endian order.
                            buffer.position(info.offset);
                            buffer.limit(info.offset + info.size);
                            short[] samples = toMono(
                                    buffer.slice().order(ByteOrder.LITTLE_ENDIAN),
                                    channels,
                                    pcmEncoding);
                            // A true return marks the end of an utterance, whose result JSON is
                            // appended at once.
                            if (recognizer.acceptWaveForm(samples, samples.length)) {
                                append(text, recognizer.getResult());
                            }
                            lastProgress = SystemClock.elapsedRealtime();
                        }
                        // The end-of-stream flag is read even from an empty buffer, which ends the
                        // loop.
                        outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    } finally {
                        // Always returned to the codec, even if toMono throws, so the decoder
                        // never runs out of output buffers.
                        codec.releaseOutputBuffer(output, false);
                    }
                }
            }
            // Flushes the last utterance, which may not have ended with a true acceptWaveForm.
            if (recognizer != null) append(text, recognizer.getFinalResult());
            return cleanText(text.toString());
        } finally {
            if (recognizer != null) recognizer.close();
            if (codec != null) {
                // stop may throw when the codec is in an error state. It is ignored so that
                // release still runs.
                try { codec.stop(); } catch (RuntimeException ignored) { }
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Averages all channels of each frame. For stereo PCM16 with L=1000 and R=-200, the frame
     * becomes 400. Float samples are scaled by 32767, so 0.5 becomes 16384 after rounding. A
     * trailing partial frame is dropped by the integer division.
     */
    private static short[] toMono(ByteBuffer buffer, int channels, int encoding) throws IOException {
        if (channels < 1 || channels > 8) throw new IOException("不支持此音频声道数");
        int bytesPerSample = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4
                : (encoding == AudioFormat.ENCODING_PCM_16BIT ? 2 : 0);
        if (bytesPerSample == 0) throw new IOException("解码器没有提供 PCM16 或 PCM float 音频");
        int frameCount = buffer.remaining() / (channels * bytesPerSample);
        short[] result = new short[frameCount];
        for (int frame = 0; frame < frameCount; frame++) {
            double total = 0;
            for (int channel = 0; channel < channels; channel++) {
                total += bytesPerSample == 2
                        ? buffer.getShort()
                        : buffer.getFloat() * 32767.0;
            }
            long value = Math.round(total / channels);
            // Clamps to the short range; a float sample of 1.2 (39320.4) is stored as 32767.
            result[frame] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        }
        return result;
    }

    private static void validateSampleRate(int sampleRate) throws IOException {
        if (sampleRate < 16_000 || sampleRate > 192_000) {
            throw new IOException("此音频采样率不受本地中文模型支持");
        }
    }

    /**
     * Takes the "text" field of a recognizer result, trims it, skips it if empty and separates it
     * from earlier text with one space.
     */
    static void append(StringBuilder output, String resultJson) throws Exception {
        String value = new JSONObject(resultJson).optString("text", "").trim();
        if (!value.isEmpty()) {
            if (output.length() > 0) output.append(' ');
            output.append(value);
        }
    }

    /** Removes whitespace between Han characters or digits, keeping Latin terms spaced. */
    static String cleanText(String value) {
        // For example, "你 好 123 world" becomes "你好123 world": the spaces between Han characters
        // and digits go, and the space before the Latin word stays.
        return value.trim().replaceAll("(?<=[\\p{IsHan}0-9])\\s+(?=[\\p{IsHan}0-9])", "");
    }

    /**
     * IOException messages are shown as they are. Any other throwable, including
     * OperationCanceledException, and any IOException without a message get the generic text.
     */
    static String errorMessage(Throwable error) {
        if (error instanceof OutOfMemoryError) return "离线模型内存不足，请关闭其他应用后重试";
        if (error instanceof LinkageError) return "离线语音原生库无法加载，请确认手机架构与安装包版本";
        if (error instanceof IOException && error.getMessage() != null) return error.getMessage();
        return "本地转录未完成，原音仍保留，可稍后重试";
    }

    /**
     * Refuses any path whose canonical form differs from its absolute form, so deletion does not
     * follow a symbolic link. Children are deleted depth-first before their directory.
     */
    private static void removeTree(File target) throws IOException {
        if (!target.exists()) return;
        if (!target.getCanonicalFile().equals(target.getAbsoluteFile())) {
            throw new IOException("模型目录含不安全链接");
        }
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) throw new IOException("无法清理临时模型目录");
            for (File child : children) removeTree(child);
        }
        if (!target.delete()) throw new IOException("无法清理临时模型文件");
    }
}
