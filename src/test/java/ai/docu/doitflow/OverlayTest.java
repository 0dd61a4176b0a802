/*
 * Runs FlowOverlayService's floating bubble together with DocuAccessibilityService under
 * Robolectric, with the active window built as a one-child accessibility tree. front() installs
 * that tree and asks the accessibility service to refresh the overlay, after which tests read the
 * bubble's state text or long-press it to open its menu. The menu is checked for a screen capture
 * that fails and is reported, one that reaches the chat draft when Display shadows Bitmap
 * wrapping, and the visible-text share that reaches CaptureDraftActivity and survives recreation.
 * Both services are created before each test and destroyed after.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import java.time.Duration;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

/** The floating bubble with the accessibility service: hiding, and the visible page's text. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DocuAccessibilityService> accessibility;
    private ServiceController<FlowOverlayService> overlay;

    /**
     * The overlay service is started with ACTION_RESTORE and start id 1, after the accessibility
     * service is already connected.
     */
    @Before public void start() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowSettings.setCanDrawOverlays(true);
        accessibility = Robolectric.buildService(DocuAccessibilityService.class).create();
        accessibility.get().onServiceConnected();
        overlay = Robolectric.buildService(FlowOverlayService.class, new Intent().setAction(FlowOverlayService.ACTION_RESTORE))
                .create().startCommand(0, 1);
    }

    /**
     * Services are destroyed in the reverse of the order they were started.
     */
    @After public void stop() {
        overlay.destroy();
        accessibility.destroy();
    }

    /**
     * The root and one focused, editable child get the package and text, the child marked as a
     * password field when asked; after installing it as the active root, refreshOverlayVisibility
     * applies it at once.
     */
    private void front(String pkg, String text, boolean password) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(pkg);
        root.setVisibleToUser(true);
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName(pkg);
        node.setVisibleToUser(true);
        node.setText(text);
        node.setEditable(true);
        node.setFocused(true);
        node.setPassword(password);
        shadowOf(root).addChild(node);
        shadowOf(accessibility.get()).setRootInActiveWindow(root);
        accessibility.get().refreshOverlayVisibility();
    }

    /** A long press on the bubble opens its menu. */
    private View menu() {
        // The bubble is taken as the first view added to the WindowManager, so the overlay must
        // add it before any other window.
        View bubble = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(WindowManager.class))).getViews().get(0);
        long now = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The finger stays down for 700 ms of main-looper time before the up event, which is
        // stamped 700 ms after the down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return bubble;
    }

    /**
     * Robolectric's screenshot is a buffer a Bitmap can't wrap, so the capture ends in its error
     * path: reported once, with the bubble back.
     */
    @Test public void aPageCaptureThatCannotBeReadIsReportedAndTheBubbleReturns() throws Exception {
        // Capture upload consent is stored with commit(), so it is written before the click.
        Prefs.get(app).edit().putBoolean("capture_upload_consent_v1", true).commit();
        front("com.example.news", "今日要闻：新线路开通", false);
        View bubble = menu();
        Flow.find(bubble, "截图给 Doit").performClick();
        Flow.until(() -> "截图未完成，请重试".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // After the failure the bubble is visible again and no activity has been started.
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** Robolectric's screenshot is a 1×1 buffer no Bitmap can wrap: it becomes a blank bitmap of the screen's size. */
    @org.robolectric.annotation.Implements(android.graphics.Bitmap.class)
    public static class Display extends org.robolectric.shadows.ShadowLegacyBitmap {
        /**
         * For tests that list this shadow, the buffer is ignored and a blank ARGB_8888 bitmap the
         * size of the system display metrics is returned, so the capture can go on.
         */
        @org.robolectric.annotation.Implementation
        protected static android.graphics.Bitmap wrapHardwareBuffer(android.hardware.HardwareBuffer buffer, android.graphics.ColorSpace space) {
            android.util.DisplayMetrics screen = android.content.res.Resources.getSystem().getDisplayMetrics();
            return android.graphics.Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, android.graphics.Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * With Display installed the capture succeeds, opens ChatActivity, and the draft keeps the
     * image on the device with the summary request already filled in.
     */
    @Test @org.robolectric.annotation.Config(shadows = Display.class)
    public void aPageCaptureReachesTheChatDraft() throws Exception {
        Prefs.get(app).edit().putBoolean("capture_upload_consent_v1", true).commit();
        front("com.example.news", "今日要闻：新线路开通", false);
        Flow.find(menu(), "截图给 Doit").performClick();
        Intent[] opened = new Intent[1];
        Flow.until(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened[0]).setup().get();
        Flow.until(() -> Flow.find(chat.getWindow().getDecorView(), "图文草稿留在本机") != null);
        assertEquals("请根据这张当前页面截图概括主要内容和值得关注的要点，只依据实际可见内容回答。",
                Flow.first(chat.getWindow().getDecorView(), android.widget.EditText.class).getText().toString());
    }

    /**
     * An ordinary page of another app keeps the bubble shown; this app's own package and a
     * password field each switch the state text to the hidden one.
     */
    @Test public void theBubbleHidesOnThisAppAndOnProtectedPages() {
        String hidden = "服务运行中 · 本应用或受保护页面暂时隐藏";
        front("com.example.chat", "你好", false);
        assertTrue(!hidden.equals(FlowOverlayService.stateDescription(app)));
        front(app.getPackageName(), "设置", false);
        assertEquals(hidden, FlowOverlayService.stateDescription(app));
        // The text is empty, so here the password flag alone must hide the bubble.
        front("com.example.bank", "", true);
        assertEquals(hidden, FlowOverlayService.stateDescription(app));
    }

    @Test public void theVisiblePageTextReachesTheCaptureDraft() throws Exception {
        front("com.example.news", "今日要闻：新线路开通", false);
        View bubble = menu();
        View share = Flow.find(bubble, "看当前页可见文字");
        share.performClick();
        // The menu entry starts CaptureDraftActivity right away, so the intent is read without
        // waiting.
        Intent draft = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureDraftActivity.class.getName(), draft.getComponent().getClassName());
        // The page text may travel in the intent's URI form or in its extras, and either is
        // accepted.
        assertTrue(draft.toUri(0).contains("今日要闻") || String.valueOf(draft.getExtras()).contains("今日要闻"));
        // Text pasted into the draft and the typed question stay when the screen is recreated, as
        // on a rotation.
        ActivityController<CaptureDraftActivity> screen = Robolectric.buildActivity(CaptureDraftActivity.class, draft).setup();
        // The clipboard holds the meeting notes before the paste button reads them.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "粘贴的会议纪要"));
        Flow.click(screen.get(), "粘贴文字或链接");
        Flow.first(screen.get().getWindow().getDecorView(), android.widget.EditText.class).setText("这条线路经过哪里？");
        // After recreation the typed question, the pasted text and the page text must all still be
        // on screen.
        screen.recreate();
        assertEquals("这条线路经过哪里？", Flow.first(screen.get().getWindow().getDecorView(), android.widget.EditText.class).getText().toString());
        assertTrue(Flow.find(screen.get().getWindow().getDecorView(), "粘贴的会议纪要") != null);
        assertTrue(Flow.find(screen.get().getWindow().getDecorView(), "今日要闻") != null);
    }
}
