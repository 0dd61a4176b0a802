/*
 * Runs VoiceActivity in input mode against the cloud from Flow.cloud. Before each test, recording
 * is permitted, cloud speech and its consent are switched on, and the microphone is fed
 * OfflineSpeechTest's SPEECH sample. speak waits for the microphone gate to be free, opens an
 * auto-starting sheet and returns its text field. Tests watch that field as the relay's words
 * arrive and then the polished text. The cases cover a paid linked user, switching engines while
 * formatting is held up, refusal when unlinked or unpaid, and a relay cut off by stopping the
 * cloud.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import java.util.ArrayList;
import java.util.Arrays;
import standin.CloudStandIn;

/** Cloud dictation in VoiceActivity through CloudSpeech, the relay and the cloud polish. */
@RunWith(RobolectricTestRunner.class)
public class CloudDictationTest {
    private CloudStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so stop can tear the sheet down after each test; it stays null when a test never spoke.
     */
    private ActivityController<VoiceActivity> sheet;

    @Before public void start() throws Exception {
        cloud = Flow.cloud();
        // Connections kept from an earlier test's stand-in are gone with it.
        CloudClient.speechHttp().connectionPool().evictAll();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Prefs.get(app).edit().putBoolean("cloud_speech", true).putBoolean("cloud_speech_consent", true).commit();
        // Every recording in these tests hears this sample, so each expects the words go forward
        // ten meters.
        OfflineSpeechTest.microphoneHears(OfflineSpeechTest.SPEECH);
    }

    @After public void stop() {
        // Runs the rest of the sheet's lifecycle before the audio source and the cloud are
        // cleared, so the sheet does not outlive its test.
        if (sheet != null) sheet.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        cloud.stop();
    }

    private EditText speak() throws InterruptedException {
        // Waits until MicrophoneGate reports free, so the new sheet does not start while an
        // earlier one still holds the microphone.
        Flow.until(() -> !MicrophoneGate.isBusy());
        // With auto_start the test never taps to speak; the words arrive on their own.
        sheet = Robolectric.buildActivity(VoiceActivity.class, new Intent().putExtra("mode", "input").putExtra("auto_start", true)).setup();
        return Flow.first(sheet.get().getWindow().getDecorView(), EditText.class);
    }

    /**
     * True when any text view in the sheet contains the text, not only an exact match.
     */
    private boolean shows(String text) { return Flow.find(sheet.get().getWindow().getDecorView(), text) != null; }

    @Test public void spokenWordsComeBackThroughTheRelayAndArePolished() throws Exception {
        CloudAccountTest.link(cloud);
        // Being in paidUsers lets the stream session and the formatting through; the first wait
        // sees the raw words, and the later one the full stop added after the format call.
        cloud.paidUsers.add(cloud.userId);
        EditText field = speak();
        Flow.until(() -> field.getText().toString().contains("go forward ten meters"));
        Flow.until(() -> cloud.log.contains("POST /api/v1/flow-native/dictations/format"));
        Flow.until(() -> field.getText().toString().contains("go forward ten meters."));
    }

    @Test public void switchingTheEngineWhileFormattingRunsLeavesTheSheetUsable() throws Exception {
        CloudAccountTest.link(cloud);
        // The system recognizer with the cloud formatting of its text.
        Prefs.get(app).edit().putBoolean("cloud_speech", false).putBoolean("offline_cn", false)
                .putBoolean("speech_consent", true).putBoolean("cloud_text_consent", true).commit();
        // A speech service on the phone for the system recognizer.
        android.content.pm.ResolveInfo service = new android.content.pm.ResolveInfo();
        // Registers a service for the RecognitionService interface, so the package manager can
        // resolve one when the sheet looks for the system recognizer.
        service.serviceInfo = new android.content.pm.ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.speech.RecognitionService.SERVICE_INTERFACE), service);
        speak();
        Flow.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        // CloudSession's private static LOCK, reached by reflection; field.get(null) works because
        // the field is static.
        java.lang.reflect.Field field = CloudSession.class.getDeclaredField("LOCK");
        field.setAccessible(true);
        // While this thread holds the account lock, the formatting worker waits for its credential.
        synchronized (field.get(null)) {
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("hello world")));
            // Delivers hello world as the system recognizer's result, which starts the cloud
            // formatting of that text.
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
            Flow.until(() -> shows("正在整理标点与表达"));
            // The engine switch is tapped while formatting is still held up, which is the overlap
            // under test.
            Flow.click(sheet.get(), "· 切换");
        }
        // Once the lock is released the held request reaches the cloud, and afterwards both action
        // buttons must be enabled again, so the switch did not leave the sheet stuck.
        Flow.until(() -> cloud.log.contains("POST /api/v1/flow-native/dictations/format"));
        View speak = Flow.find(sheet.get().getWindow().getDecorView(), "再说一句"), submit = Flow.find(sheet.get().getWindow().getDecorView(), "复制文字");
        Flow.until(() -> speak.isEnabled() && submit.isEnabled());
    }

    @Test public void refusedWhenUnlinkedOrUnpaid() throws Exception {
        // No account is linked yet, so the sheet must refuse before opening any stream session.
        speak();
        Flow.until(() -> shows("云端语音暂不可用"));
        assertTrue(cloud.log.stream().noneMatch(line -> line.contains("stream-sessions")));
        // Tearing the first sheet down frees the microphone for the second speak.
        sheet.pause().stop().destroy();
        // Now linked but not in paidUsers, so the refusal must point at the subscription instead.
        CloudAccountTest.link(cloud);
        speak();
        Flow.until(() -> shows("订阅"));
    }

    @Test public void aRelayThatClosesEarlyEndsInAnError() throws Exception {
        CloudAccountTest.link(cloud);
        cloud.paidUsers.add(cloud.userId);
        EditText field = speak();
        // The cloud is stopped only after the stream session exists, which cuts the relay in the
        // middle of the dictation.
        Flow.until(() -> cloud.log.contains("POST /api/v1/flow-native/dictations/stream-sessions"));
        cloud.stop();
        // Either retry label counts as the error state, and the polished text with its full stop
        // must never appear.
        Flow.until(() -> shows("重新说话") || shows("重试"));
        assertTrue(!field.getText().toString().contains("go forward ten meters."));
    }
}
