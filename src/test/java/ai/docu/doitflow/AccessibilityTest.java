package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/** Text into other apps through DocuAccessibilityService, and screen memory. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {
    private static final String OTHER = "com.example.chat";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DocuAccessibilityService> controller;
    private DocuAccessibilityService service;
    private AccessibilityNodeInfo field;

    @Before public void connect() {
        controller = Robolectric.buildService(DocuAccessibilityService.class).create();
        service = controller.get();
        service.onServiceConnected();
        field = showField(OTHER, false);
    }

    @After public void disconnect() {
        controller.destroy();
        ShadowAudioRecord.clearSource();
    }

    /** Another app in front, with a focused text field and a line of visible text. */
    private AccessibilityNodeInfo showField(String pkg, boolean password) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        root.setVisibleToUser(true);
        AccessibilityNodeInfo line = AccessibilityNodeInfo.obtain();
        line.setPackageName(pkg);
        line.setVisibleToUser(true);
        line.setText("明天上午十点在三楼开会");
        AccessibilityNodeInfo input = AccessibilityNodeInfo.obtain();
        input.setPackageName(pkg);
        input.setViewIdResourceName(pkg + ":id/input");
        input.setEditable(true);
        input.setFocusable(true);
        input.setFocused(true);
        input.setPassword(password);
        input.setVisibleToUser(true);
        shadowOf(root).addChild(line);
        shadowOf(root).addChild(input);
        shadowOf(service).setRootInActiveWindow(root);
        return input;
    }

    private String insertedText() {
        List<Pair<Integer, Bundle>> actions = shadowOf(field).getPerformedActionsWithArgs();
        for (Pair<Integer, Bundle> action : actions) {
            if (action.first == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                return String.valueOf(action.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            }
        }
        return null;
    }

    private String clipboard() {
        ClipboardManager clip = app.getSystemService(ClipboardManager.class);
        return clip.hasPrimaryClip() ? clip.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test public void fillingTheFieldFromTheFullSheetPutsTheTextIntoTheOtherApp() throws Exception {
        String token = service.captureTarget();
        assertEquals(OTHER + "/" + OTHER + ":id/input", token);
        VoiceActivity sheet = Robolectric.buildActivity(VoiceActivity.class, new Intent().putExtra("mode", "input")
                .putExtra("target_token", token).putExtra("prefill", "我十分钟后到")).setup().get();
        Flow.click(sheet, "填入输入框");
        assertTrue(sheet.isFinishing());
        Flow.until(() -> "我十分钟后到".equals(insertedText()));
        assertTrue(shadowOf(field).getPerformedActions().stream().noneMatch(a -> a == AccessibilityNodeInfo.ACTION_CLICK));
    }

    @Test public void quickVoiceInputFillsTheFieldAfterTheSheetCloses() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        OfflineSpeechTest.roomToStore(app);
        OfflineSpeechTest.microphoneHears(OfflineSpeechTest.SPEECH);
        // As the bubble's microphone opens the sheet.
        VoiceActivity sheet = Robolectric.buildActivity(VoiceActivity.class, new Intent().putExtra("mode", "input")
                .putExtra("target_token", service.captureTarget()).putExtra("quick_input", true).putExtra("auto_start", true))
                .setup().get();
        Flow.until(sheet::isFinishing);
        Flow.until(() -> insertedText() != null && insertedText().toLowerCase().contains("go forward ten meters"));
    }

    @Test public void refusalsPasswordFieldsNoFieldAndNoService() throws Exception {
        showField(OTHER, true);
        assertEquals("", service.captureTarget());
        service.insertAfterReturn(OTHER + "/" + OTHER + ":id/input", "不会填入密码框");
        Flow.until(() -> "不会填入密码框".equals(clipboard()));

        showField(app.getPackageName(), false);
        assertEquals("", service.captureTarget());

        controller.destroy();
        assertEquals(null, DocuAccessibilityService.instance);
        VoiceActivity sheet = Robolectric.buildActivity(VoiceActivity.class, new Intent().putExtra("mode", "input")
                .putExtra("target_token", "x/y").putExtra("prefill", "自己粘贴")).setup().get();
        Flow.click(sheet, "填入输入框");
        assertEquals("自己粘贴", clipboard());
    }

    @Test public void screenMemoryKeepsVisibleTextOnlyForTheChosenApps() throws Exception {
        OfflineSpeechTest.roomToStore(app);
        Prefs.get(app).edit().putStringSet("collection_apps", java.util.Collections.singleton(OTHER))
                .putLong("screen_consent_at", System.currentTimeMillis()).putString("screen_collection_session", "s1").commit();
        Prefs.setCollecting(app, true);
        showField("com.example.bank", false);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        showField(OTHER, false);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
        Flow.until(() -> {
            try {
                return new MemoryStore(app).list().size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        JSONObject kept = new MemoryStore(app).list().get(0);
        assertEquals(OTHER, kept.getString("sourcePackage"));
        assertEquals("consented_visible_screen", kept.getString("origin"));
        assertTrue(kept.getString("text").contains("明天上午十点在三楼开会"));
    }
}
