/*
 * Connects dictation to other apps. captureTarget names the focused editable field of another
 * app; insertAfterReturn waits for that app to come back and puts the text into that field,
 * without clicking or sending, else leaves it on the clipboard. snapshot reads the visible text of
 * the app in front, and capturePage takes a screenshot. Password fields and this app's own windows
 * are never read. While screen memory is on, the visible text of the chosen apps is kept through
 * MemoryStore. The overlay is told whether to hide and whether a field is focused.
 */
package ai.docu.doitflow;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Toast;

import java.util.ArrayDeque;

public class DocuAccessibilityService extends AccessibilityService {
    public static volatile DocuAccessibilityService instance;
    private static final int MAX_TEXT = 20_000;
    private static final long INSERT_WAIT_MS = 3_000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String lastCollected = "";
    private long lastCollectedAt = -5_000L;

    public static final class Snapshot {
        public final String label;
        public final String text;
        public final String packageName;

        Snapshot(String label, String text, String packageName) {
            this.label = label;
            this.text = text;
            this.packageName = packageName;
        }
    }

    @FunctionalInterface
    public interface CaptureCallback {
        void onCapture(Bitmap bitmap, String page, String error);
    }

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        FlowOverlayService.refreshState();
    }

    @Override public boolean onUnbind(android.content.Intent intent) {
        disconnected();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        disconnected();
        super.onDestroy();
    }

    private void disconnected() {
        if (instance != this) return;
        instance = null;
        Prefs.setCollecting(this, false);
        FlowOverlayService.refreshState();
    }

    @Override public void onInterrupt() { }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {
        refreshOverlayVisibility();
        if (Prefs.collecting(this)) collect();
    }

    /** A token for the focused editable field of another app: "package/view id", or "". */
    public String captureTarget() {
        AccessibilityNodeInfo field = focusedField(null);
        if (field == null) return "";
        String view = field.getViewIdResourceName();
        return field.getPackageName() + "/" + (view == null ? "" : view);
    }

    public String targetLabel(String token) {
        String pkg = token == null ? "" : token.split("/", 2)[0];
        return pkg.isEmpty() ? "原输入框" : appLabel(pkg);
    }

    /** Puts text into the token's field once its app is in front again; else the clipboard. */
    public void insertAfterReturn(String token, String text) {
        long deadline = SystemClock.uptimeMillis() + INSERT_WAIT_MS;
        String pkg = token == null ? "" : token.split("/", 2)[0];
        main.postDelayed(new Runnable() {
            @Override public void run() {
                AccessibilityNodeInfo field = pkg.isEmpty() ? null : focusedField(pkg);
                if (field != null && insert(field, text)) return;
                if (SystemClock.uptimeMillis() < deadline) {
                    main.postDelayed(this, 150);
                    return;
                }
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText("Doit Flow", text));
                Toast.makeText(DocuAccessibilityService.this, "没有找到原输入框，已复制，由你粘贴并发送", Toast.LENGTH_LONG).show();
            }
        }, 150);
    }

    /** The visible text of the app in front, or null when no other app's window can be read. */
    public Snapshot snapshot() {
        AccessibilityNodeInfo root = foreignRoot();
        if (root == null || containsPassword(root)) return null;
        StringBuilder text = new StringBuilder();
        ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        queue.add(root);
        int visited = 0;
        while (!queue.isEmpty() && visited++ < 2_000 && text.length() < MAX_TEXT) {
            AccessibilityNodeInfo node = queue.poll();
            if (node == null || !node.isVisibleToUser()) continue;
            CharSequence value = node.getText() != null ? node.getText() : node.getContentDescription();
            if (value != null && value.toString().trim().length() > 0) text.append(value.toString().trim()).append('\n');
            for (int i = 0; i < node.getChildCount(); i++) queue.add(node.getChild(i));
        }
        String pkg = String.valueOf(root.getPackageName());
        String value = text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text.toString().trim();
        return new Snapshot(appLabel(pkg), value, pkg);
    }

    /** Takes a screenshot for the callback, once, on the main thread; protected pages are refused. */
    public void capturePage(CaptureCallback callback) {
        AccessibilityNodeInfo root = foreignRoot();
        String page = (root == null ? "当前页面" : appLabel(String.valueOf(root.getPackageName()))) + " · 当前页面截图";
        if (root != null && containsPassword(root)) {
            main.post(() -> callback.onCapture(null, page, "密码和禁止截图页面不会截取"));
            return;
        }
        try {
            takeScreenshot(Display.DEFAULT_DISPLAY, getMainExecutor(), new TakeScreenshotCallback() {
                @Override public void onSuccess(ScreenshotResult result) {
                    Bitmap bitmap = null;
                    try {
                        Bitmap wrapped = Bitmap.wrapHardwareBuffer(result.getHardwareBuffer(), result.getColorSpace());
                        if (wrapped != null) bitmap = wrapped.copy(Bitmap.Config.ARGB_8888, false);
                    } catch (RuntimeException unreadable) {
                        bitmap = null;
                    } finally {
                        result.getHardwareBuffer().close();
                    }
                    callback.onCapture(bitmap, page, bitmap == null ? "截图未完成，请重试" : "");
                }

                @Override public void onFailure(int code) {
                    callback.onCapture(null, page, code == ERROR_TAKE_SCREENSHOT_SECURE_WINDOW ? "此页面禁止截图"
                            : code == ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT ? "截图太频繁，请稍后再试" : "截图未完成，请重试");
                }
            });
        } catch (RuntimeException e) {
            main.post(() -> callback.onCapture(null, page, "截图未完成，请重试"));
        }
    }

    /** Hides the bubble over this app and protected pages, and reports a focused field. */
    public void refreshOverlayVisibility() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        AccessibilityNodeInfo focus = find(root, AccessibilityNodeInfo::isFocused);
        boolean own = root != null && getPackageName().contentEquals(root.getPackageName());
        FlowOverlayService.suppress(own || (focus != null && focus.isPassword()));
        FlowOverlayService.fieldChanged(!own && focus != null && focus.isEditable() && !focus.isPassword());
    }

    /** Keeps the visible text of a chosen app while screen memory is on, at most every 5 s. */
    private void collect() {
        Snapshot snapshot = snapshot();
        if (snapshot == null || snapshot.text.isEmpty() || !Prefs.collectionApps(this).contains(snapshot.packageName)
                || snapshot.text.equals(lastCollected) || SystemClock.uptimeMillis() - lastCollectedAt < 5_000L) return;
        lastCollected = snapshot.text;
        lastCollectedAt = SystemClock.uptimeMillis();
        new Thread(() -> {
            try {
                new MemoryStore(this).addText(snapshot.packageName, snapshot.label, snapshot.text, "consented_visible_screen");
            } catch (Exception ignored) {
            }
        }, "DoitScreenMemory").start();
    }

    private AccessibilityNodeInfo focusedField(String requiredPackage) {
        AccessibilityNodeInfo focus = find(getRootInActiveWindow(), AccessibilityNodeInfo::isFocused);
        if (focus == null || !focus.isEditable() || focus.isPassword()) return null;
        String pkg = String.valueOf(focus.getPackageName());
        if (pkg.equals(getPackageName()) || (requiredPackage != null && !requiredPackage.equals(pkg))) return null;
        return focus;
    }

    private boolean insert(AccessibilityNodeInfo field, String text) {
        CharSequence current = field.isShowingHintText() || field.getText() == null ? "" : field.getText();
        int start = field.getTextSelectionStart(), end = field.getTextSelectionEnd();
        if (start < 0 || end < start || end > current.length()) start = end = current.length();
        String next = current.subSequence(0, start) + text + current.subSequence(end, current.length());
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, next);
        if (!field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) return false;
        Bundle selection = new Bundle();
        selection.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start + text.length());
        selection.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, start + text.length());
        field.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selection);
        return true;
    }

    private AccessibilityNodeInfo foreignRoot() {
        for (AccessibilityWindowInfo window : getWindows()) {
            AccessibilityNodeInfo root = window.getRoot();
            if (window.getType() == AccessibilityWindowInfo.TYPE_APPLICATION && root != null
                    && !getPackageName().contentEquals(root.getPackageName())) return root;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        return root == null || getPackageName().contentEquals(root.getPackageName()) ? null : root;
    }

    private static boolean containsPassword(AccessibilityNodeInfo root) {
        return find(root, AccessibilityNodeInfo::isPassword) != null;
    }

    /** The first node of the window's tree, breadth first, that matches. */
    private static AccessibilityNodeInfo find(AccessibilityNodeInfo root, java.util.function.Predicate<AccessibilityNodeInfo> match) {
        ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        if (root != null) queue.add(root);
        for (int visited = 0; !queue.isEmpty() && visited < 2_000; visited++) {
            AccessibilityNodeInfo node = queue.poll();
            if (match.test(node)) return node;
            for (int i = 0; i < node.getChildCount(); i++) {
                if (node.getChild(i) != null) queue.add(node.getChild(i));
            }
        }
        return null;
    }

    private String appLabel(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return pkg;
        }
    }
}
