/*
 * Tests offline speech under Robolectric: dictation into VoiceActivity from a fixed raw recording,
 * listening once a first microphone grant arrives, unpacking the shipped Vosk model once, refusing
 * model archives that are incomplete or whose paths escape, and refusing the microphone while
 * MicrophoneGate holds it for another owner. microphoneHears, roomToStore and SPEECH are
 * package-visible statics that MemoryTabTest reuses. Each test starts with RECORD_AUDIO granted
 * and storage space registered, and the static AudioRecord source is cleared afterwards. Model
 * tests null LocalTranscriber's static sharedModel by reflection so loading behaves as in a new
 * process.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Offline dictation and transcription through the Vosk stand-in and pocketsphinx. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSpeechTest {
    /**
     * Raw little-endian 16-bit PCM; the dictation tests expect its transcript to contain "go
     * forward ten meters".
     */
    static final String SPEECH = "/usr/share/pocketsphinx/test/data/goforward.raw";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The microphone hears the recording once, then silence; no other app records meanwhile. */
    static void microphoneHears(String raw) throws Exception {
        // Robolectric's audio service answers null for the active recordings, which AudioRecord
        // reads; here it answers that none other is active.
        Class<?> service = Class.forName("android.media.IAudioService");
        // Only getActiveRecordingConfigurations gets a real answer, an empty list; every other
        // call gets a default by return type: false for boolean, 0 for int, null otherwise.
        Object none = java.lang.reflect.Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> method.getName().equals("getActiveRecordingConfigurations") ? new java.util.ArrayList<>()
                        : method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null);
        // sService is static, so the proxy stays in place for every later AudioRecord in the same
        // JVM.
        java.lang.reflect.Field field = Class.forName("android.media.AudioRecordingMonitorImpl").getDeclaredField("sService");
        field.setAccessible(true);
        field.set(null, none);
        // Little-endian order makes getShort read the PCM16 samples correctly.
        ByteBuffer audio = ByteBuffer.wrap(Files.readAllBytes(new File(raw).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read fills the whole requested size, taking samples while two bytes remain
                // and zeros after; with 3 bytes left and size 4, one sample is read, then three
                // zeros, and the last byte is never used.
                for (int i = 0; i < size; i++) data[offset + i] = audio.remaining() >= 2 ? audio.getShort() : 0;
                return size;
            }
        });
    }

    /**
     * Tests that need a refusal deny the permission again themselves.
     */
    @Before public void grant() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        roomToStore(app);
    }

    /** Robolectric reports no free space unless told. */
    static void roomToStore(Application app) throws Exception {
        // Each place gets 1,000,000 total, free and available blocks; the models directory is
        // registered by its canonical path.
        for (File place : new File[] {app.getFilesDir(), new File(app.getFilesDir(), "models").getCanonicalFile()}) {
            org.robolectric.shadows.ShadowStatFs.registerStats(place, 1_000_000, 1_000_000, 1_000_000);
        }
    }

    /**
     * The AudioRecord source is static, so clearing it keeps one test's audio out of the next.
     */
    @After public void release() { ShadowAudioRecord.clearSource(); }

    /**
     * The default engine must be offline; with auto_start the input sheet listens at once, and
     * after teardown MicrophoneGate must no longer be busy.
     */
    @Test public void offlineDictationPutsTheSpokenWordsInTheField() throws Exception {
        assertEquals("offline", VoicePreferences.engine(app));
        microphoneHears(SPEECH);
        org.robolectric.android.controller.ActivityController<VoiceActivity> controller = Robolectric.buildActivity(
                VoiceActivity.class, new Intent().putExtra("mode", "input").putExtra("auto_start", true)).setup();
        EditText field = Flow.first(controller.get().getWindow().getDecorView(), EditText.class);
        Flow.until(() -> field.getText().toString().toLowerCase().contains("go forward ten meters"));
        controller.pause().stop().destroy();
        Flow.until(() -> !MicrophoneGate.isBusy());
    }

    @Test public void theFirstMicrophoneGrantStartsListening() throws Exception {
        // Denying first makes the sheet request the permission instead of listening.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        microphoneHears(SPEECH);
        org.robolectric.android.controller.ActivityController<VoiceActivity> controller = Robolectric.buildActivity(
                VoiceActivity.class, new Intent().putExtra("mode", "input").putExtra("auto_start", true)).setup();
        Flow.until(() -> shadowOf(controller.get()).getLastRequestedPermission() != null);
        // The system's permission dialog pauses the sheet, and its answer comes before the resume.
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is recorded in the shadow before the callback, so a later permission check
        // sees it too.
        controller.get().onRequestPermissionsResult(41, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        controller.resume();
        EditText field = Flow.first(controller.get().getWindow().getDecorView(), EditText.class);
        Flow.until(() -> field.getText().toString().toLowerCase().contains("go forward ten meters"));
        controller.pause().stop().destroy();
        Flow.until(() -> !MicrophoneGate.isBusy());
    }

    /**
     * warmup must succeed and leave the .doit-ready marker, and a later ready() must not rewrite
     * it, so the marker's modification time stays the same.
     */
    @Test public void theModelIsUnpackedOnceFromTheAsset() throws Exception {
        forgetModel();
        String[] outcome = new String[1];
        LocalTranscriber.warmup(app, new LocalTranscriber.Callback() {
            @Override public void onSuccess(String text) { outcome[0] = "ok"; }
            @Override public void onError(String detail) { outcome[0] = detail; }
        });
        Flow.until(() -> outcome[0] != null);
        assertEquals("ok", outcome[0]);
        File marker = new File(app.getFilesDir(), "models/vosk-model-small-cn-0.22/.doit-ready");
        assertTrue(marker.isFile());
        long installed = marker.lastModified();
        assertTrue(LocalTranscriber.ready(app));
        assertEquals(installed, marker.lastModified());
    }

    /** As in a fresh process: no model is loaded yet. */
    private static void forgetModel() throws Exception {
        // sharedModel is private and static; nulling it drops the loaded model for every later
        // caller in this JVM.
        java.lang.reflect.Field loaded = LocalTranscriber.class.getDeclaredField("sharedModel");
        loaded.setAccessible(true);
        loaded.set(null, null);
    }

    /** Unpacks {@code entries} (name, then content) shipped as the model asset; answers the refusal or "loaded". */
    private String unpack(String... entries) throws Exception {
        // nanoTime gives each call its own archive, so two unpacks in one test never share a file.
        File apk = new File(app.getCacheDir(), "shipped-" + System.nanoTime() + ".apk");
        java.io.ByteArrayOutputStream model = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(model)) {
            // Arguments come in name-then-content pairs, and each pair becomes one zip entry
            // holding the content's default-charset bytes.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes());
            }
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The model zip is nested under assets/ at the name LocalTranscriber loads, so an
            // AssetManager can serve it.
            zip.putNextEntry(new ZipEntry("assets/vosk-model-small-cn-0.22.zip"));
            zip.write(model.toByteArray());
        }
        // This AssetManager has only the test archive as its asset path, and the ContextWrapper
        // returns it, so model() sees nothing else.
        android.content.res.AssetManager assets = new android.content.res.AssetManager();
        assets.addAssetPath(apk.getPath());
        // Dropping the cached model makes model() unpack this archive instead of reusing one
        // already loaded.
        forgetModel();
        try {
            LocalTranscriber.model(new android.content.ContextWrapper(app) {
                @Override public android.content.res.AssetManager getAssets() { return assets; }
            });
            return "loaded";
        } catch (java.io.IOException refused) {
            return refused.getMessage();
        }
    }

    /**
     * An archive with only conf/model.conf is refused as incomplete; an entry that climbs out with
     * ../.. is refused, nothing lands at models/escaped, and afterwards no model is ready.
     */
    @Test public void aModelAssetWithoutItsAcousticModelOrWithAnEscapingEntryIsRefused() throws Exception {
        assertEquals("内置中文模型不完整，请重新安装应用", unpack("vosk-model-small-cn-0.22/conf/model.conf", "-sample-frequency=16000"));
        assertEquals("离线模型包含不安全路径", unpack("vosk-model-small-cn-0.22/../../escaped", "x"));
        assertTrue(!new File(app.getFilesDir(), "models/escaped").exists() && !LocalTranscriber.ready(app));
    }

    @Test public void theMicrophoneHeldByAnotherOwnerIsRefused() throws Exception {
        MicrophoneGate.Lease[] held = new MicrophoneGate.Lease[1];
        // tryAcquire answers null while the gate is busy, so the wait repeats until the MEMORY
        // lease is granted.
        Flow.until(() -> (held[0] = MicrophoneGate.tryAcquire(MicrophoneGate.Owner.MEMORY)) != null);
        MicrophoneGate.Lease memory = held[0];
        try {
            String[] error = new String[1];
            // With the gate held, start must report the busy microphone through onError.
            new OfflineSpeech(app, new OfflineSpeech.Listener() {
                @Override public void onReady() { }
                @Override public void onPartial(String text) { }
                @Override public void onResult(String text) { }
                @Override public void onError(String message) { error[0] = message; }
            }).start();
            Flow.until(() -> error[0] != null);
            assertEquals("另一个语音输入或记忆录音正在使用麦克风", error[0]);
        } finally {
            // Closing the lease frees the microphone for later tests even if the assertion fails.
            memory.close();
        }
    }

    static void dump(android.view.View v, StringBuilder b) {
        if (v instanceof android.widget.TextView) b.append(((android.widget.TextView) v).getText()).append(" | ");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), b);
    }
}
