/*
 * Drives MainActivity opened on its memory tab under Robolectric: local search with citations,
 * export then delete, cloud memory consent and cloud answers, the cloud day review, screen memory
 * setup, and segment recording with offline transcription. Before each test remember() registers
 * free space through OfflineSpeechTest.roomToStore and stores one shared-text memory. Tests press
 * controls by their visible labels with Flow.click, then wait on a condition with Flow.until
 * instead of asserting right after a click. Cloud tests link an account to the cloud from
 * Flow.cloud(), mark its user paid, and in finally pause ChatSync and stop that cloud. Recording
 * goes through record and recordSpeech, which drive RecordService by hand and give it fixed audio.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import java.io.InputStream;
import java.util.zip.ZipInputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.CloudStandIn;

/** The 记忆 tab: ask, export, delete, cloud memory, screen memory and recording's refusals. */
@RunWith(RobolectricTestRunner.class)
public class MemoryTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String id;

    @Before public void remember() throws Exception {
        // Space is registered before MemoryStore writes, since the store is used on the very next
        // line.
        OfflineSpeechTest.roomToStore(app);
        // This is the memory the search test finds; its title becomes the citation label "[1] 笔记"
        // that the test clicks.
        id = new MemoryStore(app).addText("com.example.notes", "笔记", "周五下午三点和王经理开预算会", "user_shared_text").getString("id");
    }

    private MainActivity memoryTab() {
        // The "tab" extra set to "memory" opens MainActivity straight on the memory tab, and
        // setup() brings it to resumed so its views exist before any click.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", "memory")).setup().get();
    }

    private static void ask(MainActivity tab, String question, String button) {
        // The text goes into the first EditText in the window, so the question box must come
        // before any other editable field on the tab; the button is then pressed by its label.
        Flow.first(tab.getWindow().getDecorView(), EditText.class).setText(question);
        Flow.click(tab, button);
    }

    /**
     * Presses the positive button of the latest dialog, so callers must have just opened the
     * confirmation they mean to accept, or an older dialog is clicked.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * A matching question shows the citation and the full stored sentence, and the cited source
     * can be handed to the agent sheet; a later question with no match on the same tab shows the
     * no-match message.
     */
    @Test public void aQuestionFindsTheTextMemoryWithItsCitationAndNoMatchSaysSo() throws Exception {
        MainActivity tab = memoryTab();
        ask(tab, "预算会", "本机查找");
        Flow.until(() -> Flow.find(tab.getWindow().getDecorView(), "[1] 笔记") != null);
        assertNotNull(Flow.find(tab.getWindow().getDecorView(), "周五下午三点和王经理开预算会"));
        // The cited source, chosen, goes to the agent sheet, whose preview names it.
        Flow.click(tab, "[1] 笔记");
        Flow.click(tab, "把所选来源交给 Doit");
        Intent[] agent = new Intent[1];
        // The one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes it from the queue on the poll that first sees it.
        Flow.until(() -> (agent[0] = shadowOf(tab).getNextStartedActivity()) != null);
        // The hand-off intent carries mode "agent", and the same intent then builds the
        // VoiceActivity sheet checked below.
        assertEquals("agent", agent[0].getStringExtra("mode"));
        VoiceActivity sheet = Robolectric.buildActivity(VoiceActivity.class, agent[0]).setup().get();
        Flow.click(sheet, "已附上 1 条来源");
        // The preview dialog's message holds the source title, a newline, then the start of its
        // text.
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("笔记\n周五下午三点"));
        // This topic matches nothing in the single stored memory.
        ask(tab, "火星旅行", "本机查找");
        Flow.until(() -> Flow.find(tab.getWindow().getDecorView(), "没有找到匹配原文") != null);
    }

    @Test public void exportSharesAZipTheProviderServesThenDeleteRemovesIt() throws Exception {
        // Registering ExportProvider under its authority lets the application's ContentResolver
        // answer getType and openInputStream for the shared URI.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ExportProvider.AUTHORITY,
                Robolectric.setupContentProvider(ExportProvider.class, ExportProvider.AUTHORITY));
        MainActivity tab = memoryTab();
        Flow.until(() -> Flow.find(tab.getWindow().getDecorView(), "导出") != null);
        Flow.click(tab, "导出");
        Intent[] chooser = new Intent[1];
        Flow.until(() -> (chooser[0] = shadowOf(tab).getNextStartedActivity()) != null);
        // The chooser wraps the real share intent in EXTRA_INTENT, and the zip URI is in that
        // inner intent's EXTRA_STREAM.
        Uri zip = ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("application/zip", app.getContentResolver().getType(zip));
        try (InputStream in = app.getContentResolver().openInputStream(zip); ZipInputStream entries = new ZipInputStream(in)) {
            // getNextEntry returns null for an archive with no entries, so this asserts the zip
            // holds at least one.
            assertNotNull(entries.getNextEntry());
        }
        Flow.click(tab, "删除");
        Flow.until(() -> {
            try {
                // An exception from the store counts as not yet empty, so the wait goes on instead
                // of failing.
                return new MemoryStore(app).list().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Shared by the cloud tests: switch on cloud memory, accept the consent dialog, then wait
     * until MemoryCloudPolicy reports it enabled.
     */
    private void consentToCloudMemory(MainActivity tab) throws InterruptedException {
        Flow.click(tab, "云端记忆");
        confirm();
        Flow.until(() -> MemoryCloudPolicy.enabled(app));
    }

    /**
     * After consent, a memory stored later is uploaded as a memory_digest task, and a cloud
     * question is answered by a done delegated task whose remote_result lists that memory's id in
     * source_ids.
     */
    @Test public void cloudMemoryConsentThenTheCloudAnswersAQuestionThroughATask() throws Exception {
        CloudStandIn cloud = Flow.cloud();
        try {
            CloudAccountTest.link(cloud);
            cloud.paidUsers.add(cloud.userId);
            MainActivity tab = memoryTab();
            consentToCloudMemory(tab);
            // Only what is kept after the consent may go up.
            String shared = new MemoryStore(app).addText("com.example.notes", "笔记", "下周二提交季度报告", "user_shared_text").getString("id");
            // The consented memory goes up as a digest task.
            Flow.until(() -> {
                // MemoryCloudSync is kicked on every poll, so the upload is retried until a task
                // with memory_cloud_kind "memory_digest" is in TaskStore.
                MemoryCloudSync.kick(app);
                return new TaskStore(app).list().stream().anyMatch(task -> "memory_digest".equals(task.optString("memory_cloud_kind")));
            });
            ask(tab, "季度报告", "云端问答");
            Flow.until(() -> {
                DelegationSync.kick(app);
                // remote_result is read only once remote_status is "done"; its source_ids array is
                // turned into a string and searched for the id of the memory stored after consent.
                return DelegationSync.tasks(app).stream().anyMatch(task -> "done".equals(task.optString("remote_status"))
                        && String.valueOf(task.optJSONObject("remote_result").optJSONArray("source_ids")).contains(shared));
            });
        } finally {
            // Cleanup runs even if an assertion fails, so a live cloud and ChatSync do not carry
            // over.
            ChatSync.pause();
            cloud.stop();
        }
    }

    /**
     * Kicks DelegationSync once, then answers whether any stored task of the given
     * memory_cloud_kind has remote_status "done"; callers repeat it inside Flow.until.
     */
    private boolean taskDone(String kind) {
        DelegationSync.kick(app);
        return new TaskStore(app).list().stream().anyMatch(task -> kind.equals(task.optString("memory_cloud_kind"))
                && "done".equals(task.optString("remote_status")));
    }

    /**
     * Before consent the day review is refused with a toast and creates no task; after consent and
     * a recorded memory whose digest is done, it is accepted and the task page shows a review made
     * from one source.
     */
    @Test public void theCloudDayReviewIsRefusedBeforeConsentThenMadeFromADoneDigest() throws Exception {
        CloudStandIn cloud = Flow.cloud();
        try {
            CloudAccountTest.link(cloud);
            cloud.paidUsers.add(cloud.userId);
            MainActivity tab = memoryTab();
            Flow.click(tab, "云端日总结");
            Flow.until(() -> "请先明确开启对应范围与期限的云端日总结授权".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(new TaskStore(app).list().isEmpty());
            consentToCloudMemory(tab);
            // The recording after consent supplies the one source that the digest, and then the
            // day review, is built from.
            recordSpeech(tab);
            Flow.until(() -> {
                MemoryCloudSync.kick(app);
                return taskDone("memory_digest");
            });
            Flow.click(tab, "云端日总结");
            Flow.until(() -> "已交给 Doit，回答会出现在任务页".equals(ShadowToast.getTextOfLatestToast()));
            Flow.until(() -> taskDone("daily_summary"));
            Flow.click(tab, "任务");
            // LocalDate.toString gives ISO yyyy-MM-dd, so the expected line holds the date of the
            // day the test runs.
            Flow.until(() -> Flow.find(tab.getWindow().getDecorView(), java.time.LocalDate.now() + " 的每日回顾”：已根据 1 条来源整理") != null);
        } finally {
            ChatSync.pause();
            cloud.stop();
        }
    }

    /**
     * Picking an app and confirming stores it in Prefs.collectionApps, sets screen_consent_at
     * above zero, opens a collection session and starts FlowOverlayService with
     * ACTION_CAPTURE_START.
     */
    @Test public void screenMemoryStartsForTheChosenApp() throws Exception {
        MainActivity tab = memoryTab();
        Flow.click(tab, "屏幕记忆");
        AlertDialog apps = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Flow.first(apps.getWindow().getDecorView(), EditText.class).setText("com.example.notes");
        apps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The app picker is followed by a consent dialog, and waiting until the latest dialog is
        // no longer the picker makes confirm() press the new one.
        Flow.until(() -> ShadowAlertDialog.getLatestDialog() != apps);
        confirm();
        Flow.until(() -> Prefs.collectionApps(app).contains("com.example.notes"));
        assertTrue(Prefs.get(app).getLong("screen_consent_at", 0) > 0);
        assertFalse(Prefs.get(app).getString("screen_collection_session", "").isEmpty());
        // getNextStartedService takes the oldest service start not yet read, which here is the
        // capture start.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlowOverlayService.ACTION_CAPTURE_START, started.getAction());
    }

    /**
     * Without RECORD_AUDIO granted, the recording button asks for it and no service is started.
     */
    @Test public void recordingWithoutTheMicrophoneAsksForItAndStartsNothing() {
        MainActivity tab = memoryTab();
        Flow.click(tab, "分段录音");
        assertTrue(java.util.Arrays.asList(shadowOf(tab).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /** Records one segment from the tab, the microphone hearing {@code heard} (16 kHz PCM16), and returns the stopped session. */
    private JSONObject record(MainActivity tab, byte[] heard) throws Exception {
        // With both permissions already granted, the button goes to the confirmation dialog rather
        // than to a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Flow.click(tab, "分段录音");
        confirm();
        Intent[] started = new Intent[1];
        Flow.until(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        org.robolectric.android.controller.ServiceController<RecordService> recorder =
                Robolectric.buildService(RecordService.class, started[0]).create().startCommand(0, 1);
        Flow.until(() -> "recording".equals(RecordService.currentState()));
        // The live session id is also the id of the memory that record returns.
        String live = RecordService.currentSessionId();
        // A memory whose recording is still live cannot be deleted: delete must throw IOException.
        org.junit.Assert.assertThrows(java.io.IOException.class, () -> new MemoryStore(app).delete(live));
        // Robolectric's recorder writes no file and its extractor reads only registered tracks:
        // the segment gets the audio, read back as one raw 16 kHz mono track.
        String fileName = new MemoryStore(app).get(live).getJSONArray("segments").getJSONObject(0).getString("fileName");
        java.io.File file = new MemoryStore(app).getAudioFile(live, fileName);
        java.nio.file.Files.write(file.toPath(), heard);
        // The track is declared as AAC at 16000 Hz mono, and recordSpeech's pass-through decoder
        // hands the bytes on unchanged as PCM.
        android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 16_000, 1);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(
                org.robolectric.shadows.util.DataSource.toDataSource(file.getAbsolutePath()), format, heard);
        Flow.until(() -> Flow.find(tab.getWindow().getDecorView(), "停止") != null);
        Flow.click(tab, "停止");
        // The stop click makes the tab start the service again with a stop intent, which is
        // delivered to the same controller.
        Flow.until(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        recorder.withIntent(started[0]).startCommand(0, 2);
        // The service is destroyed only after it leaves the recording state, so the session read
        // next is the stopped one.
        Flow.until(() -> !"recording".equals(RecordService.currentState()));
        recorder.destroy();
        return new MemoryStore(app).get(live);
    }

    /** Records the test speech from the tab and waits for its offline transcript; returns the memory's id. */
    private String recordSpeech(MainActivity tab) throws Exception {
        // The decoder hands its input on: the recorded bytes are already PCM.
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("audio/mp4a-latm",
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(64_000, 64_000, (in, out) -> out.put(in)));
        // The pocketsphinx test recording is what the microphone hears, and the returned session's
        // id is the memory id.
        String id = record(tab, java.nio.file.Files.readAllBytes(new java.io.File(OfflineSpeechTest.SPEECH).toPath())).getString("id");
        Flow.until(() -> {
            try {
                // The transcript arrives later; the wait ends once it holds "forward", a word of
                // the test speech, and an IOException while reading counts as not yet.
                return new MemoryStore(app).get(id).optString("transcript").contains("forward");
            } catch (java.io.IOException e) {
                return false;
            }
        });
        return id;
    }

    @Test public void aRecordedSegmentIsTranscribedOfflineIntoTheMemory() throws Exception {
        String id = recordSpeech(memoryTab());
        assertEquals("ready", new MemoryStore(app).get(id).getJSONArray("segments").getJSONObject(0).optString("asrState"));
    }
}
