package ai.docu.doitflow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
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
import standin.CloudStandIn;

/** Cloud dictation in VoiceActivity through CloudSpeech, the relay and the cloud polish. */
@RunWith(RobolectricTestRunner.class)
public class CloudDictationTest {
    private CloudStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<VoiceActivity> sheet;

    @Before public void start() throws Exception {
        cloud = Flow.cloud();
        // Connections kept from an earlier test's stand-in are gone with it.
        CloudClient.speechHttp().connectionPool().evictAll();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Prefs.get(app).edit().putBoolean("cloud_speech", true).putBoolean("cloud_speech_consent", true).commit();
        OfflineSpeechTest.microphoneHears(OfflineSpeechTest.SPEECH);
    }

    @After public void stop() {
        if (sheet != null) sheet.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        cloud.stop();
    }

    private EditText speak() throws InterruptedException {
        Flow.until(() -> !MicrophoneGate.isBusy());
        sheet = Robolectric.buildActivity(VoiceActivity.class, new Intent().putExtra("mode", "input").putExtra("auto_start", true)).setup();
        return Flow.first(sheet.get().getWindow().getDecorView(), EditText.class);
    }

    private boolean shows(String text) { return Flow.find(sheet.get().getWindow().getDecorView(), text) != null; }

    @Test public void spokenWordsComeBackThroughTheRelayAndArePolished() throws Exception {
        CloudAccountTest.link(cloud);
        cloud.paidUsers.add(cloud.userId);
        EditText field = speak();
        Flow.until(() -> field.getText().toString().contains("go forward ten meters"));
        Flow.until(() -> cloud.log.contains("POST /api/v1/flow-native/dictations/format"));
        Flow.until(() -> field.getText().toString().contains("go forward ten meters."));
    }

    @Test public void refusedWhenUnlinkedOrUnpaid() throws Exception {
        speak();
        Flow.until(() -> shows("云端语音暂不可用"));
        assertTrue(cloud.log.stream().noneMatch(line -> line.contains("stream-sessions")));
        sheet.pause().stop().destroy();
        CloudAccountTest.link(cloud);
        speak();
        Flow.until(() -> shows("订阅"));
    }

    @Test public void aRelayThatClosesEarlyEndsInAnError() throws Exception {
        CloudAccountTest.link(cloud);
        cloud.paidUsers.add(cloud.userId);
        EditText field = speak();
        Flow.until(() -> cloud.log.contains("POST /api/v1/flow-native/dictations/stream-sessions"));
        cloud.stop();
        Flow.until(() -> shows("重新说话") || shows("重试"));
        assertTrue(!field.getText().toString().contains("go forward ten meters."));
    }
}
