/*
 * Runs the continuous voice conversation under Robolectric with a CloudStandIn from Flow.cloud().
 * ChatActivity launches VoiceConversationActivity, shadow recognizers deliver the spoken text, and
 * the shadow TTS engine is checked for the spoken reply. The expected reply, "收到：" followed by the
 * question, is how ChatStandIn builds an assistant message, so the tests can wait for an exact
 * string. Each test starts with a linked, paid account, and teardown pauses ChatSync before
 * stopping the cloud.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import standin.CloudStandIn;

/** The voice conversation from ChatActivity: listen, send, speak the reply, listen again. */
@RunWith(RobolectricTestRunner.class)
public class VoiceConversationTest {
    private CloudStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        cloud = Flow.cloud();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-CN"));
        // The system recognizer, already consented to.
        Prefs.get(app).edit().putBoolean("offline_cn", false).putBoolean("speech_consent", true).commit();
        CloudAccountTest.link(cloud);
        // ChatStandIn answers new turns with 402 subscription_required when the session is not
        // paid. The linked user is put on paidUsers before any turn is sent.
        cloud.paidUsers.add(cloud.userId);
    }

    @After public void stop() {
        ChatSync.pause();
        cloud.stop();
    }

    /** Opens the conversation as ChatActivity's "连续语音对话" does and starts the first round. */
    private VoiceConversationActivity converse() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        EditText composer = Flow.first(chat.getWindow().getDecorView(), EditText.class);
        Flow.until(composer::isEnabled);
        Flow.click(chat, "连续语音对话");
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // here and the activity is built from it by hand.
        Intent open = shadowOf(chat).getNextStartedActivity();
        assertEquals(VoiceConversationActivity.class.getName(), open.getComponent().getClassName());
        VoiceConversationActivity voice = Robolectric.buildActivity(VoiceConversationActivity.class, open).setup().get();
        ReminderTest.speechReady();
        Flow.click(voice, "继续听");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null);
        return voice;
    }

    private static void say(SpeechRecognizer recognizer, String text) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        // Ready-for-speech is reported before the results, so the recognizer callbacks arrive in
        // that order.
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        shadowOf(recognizer).triggerOnResults(results);
    }

    /** The engine finishes (or fails) whatever utterance it was speaking. */
    private static void utterance(boolean done) {
        UtteranceProgressListener progress = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener();
        // Ids of the form n:last are reported for every n from 0 to 49. This covers whichever
        // number the activity used, as long as it is below 50.
        for (int generation = 0; generation < 50; generation++) {
            if (done) progress.onDone(generation + ":last");
            else progress.onError(generation + ":last");
        }
    }

    @Test public void aSpokenQuestionIsSentItsReplySpokenAndListeningResumes() throws Exception {
        converse();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        say(first, "明天天气怎么样");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Flow.until(() -> "收到：明天天气怎么样".equals(shadowOf(tts).getLastSpokenText()));
        utterance(true);
        // Listening again shows up as a new recognizer instance replacing the first one.
        Flow.until(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != first);
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test public void endingWhileAReplyIsPendingSendsAStop() throws Exception {
        VoiceConversationActivity voice = converse();
        say(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "慢慢想一个计划");
        // ChatStandIn keeps a turn whose text contains 慢慢 running while its version is below 50.
        // The turn request is therefore seen while the reply is still pending.
        Flow.until(() -> cloud.log.stream().anyMatch(line -> line.endsWith("/turns")));
        Flow.click(voice, "结束");
        // Ending the conversation then must reach the turn's cancel route.
        Flow.until(() -> cloud.log.stream().anyMatch(line -> line.endsWith("/cancel")));
    }

    @Test public void aFailedSpeakEndsInAnErrorNotAHang() throws Exception {
        VoiceConversationActivity voice = converse();
        say(ShadowSpeechRecognizer.getLatestSpeechRecognizer(), "讲个笑话");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Flow.until(() -> "收到：讲个笑话".equals(shadowOf(tts).getLastSpokenText()));
        utterance(false);
        // A failed utterance must show the 系统朗读未完成 message together with a way to go on; either
        // button label is accepted.
        Flow.until(() -> Flow.find(voice.getWindow().getDecorView(), "系统朗读未完成") != null);
        assertTrue(Flow.find(voice.getWindow().getDecorView(), "继续听") != null
                || Flow.find(voice.getWindow().getDecorView(), "继续") != null);
    }
}
