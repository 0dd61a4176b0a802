/*
 * Runs a foreground service that keeps a draggable floating bubble on screen as an entry point for
 * voice input, handing tasks to Doit and one-tap page capture. Other components reach the one live
 * instance through the static `active` field, which onCreate sets and onDestroy clears; when it is
 * null, the static helpers do nothing. onStartCommand handles the stop, reset and capture actions,
 * posts the ongoing notification and creates the bubble, and a 1.2-second tick re-creates the
 * bubble if it is missing. DragBubble turns raw touches into taps, a long-press menu, drags and
 * flings, all of which move the window through moveTo.
 */
package ai.docu.doitflow;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowOverlayService extends Service {
  public static final String ACTION_STOP = "ai.docu.doitflow.flow.STOP";
  public static final String ACTION_STATE_CHANGED = "ai.docu.doitflow.flow.STATE_CHANGED";
  public static final String ACTION_RESET = "ai.docu.doitflow.flow.RESET";
  public static final String ACTION_RESTORE = "ai.docu.doitflow.flow.RESTORE";
  public static final String ACTION_CAPTURE_START = "ai.docu.doitflow.flow.CAPTURE_START";
  public static final String ACTION_CAPTURE_STOP = "ai.docu.doitflow.flow.CAPTURE_STOP";
  /**
   * Preference keys for the last bubble position; showBubble reads them and ACTION_RESET removes
   * them.
   */
  private static final String POSITION_X = "flow_overlay_x_fraction_v1";
  private static final String POSITION_Y = "flow_overlay_y_fraction_v1";
  private static FlowOverlayService active;
  /**
   * captureEpoch is a ticket counter: each capture takes the next value, and any later increment
   * (timeout, completion, onDestroy) makes callbacks holding an older ticket discard their result.
   */
  private WindowManager wm; private DragBubble bubble; private LayoutParams lp; private boolean expanded; private boolean hasField = true; private boolean capturing; private boolean captureConsent; private boolean suppressed; private long captureEpoch;
  private final Handler handler = new Handler();
  /**
   * positionX and positionY hold the fractions that moveTo records, not pixels, so the bubble can
   * be placed again after a size or rotation change.
   */
  private float positionX = 1f;
  /**
   * NaN means no vertical position has been saved yet; placeWithinBounds then derives one from
   * dp(320), and savePosition writes nothing while it stays NaN.
   */
  private float positionY = Float.NaN;
  private OverScroller scroller;
  /**
   * Moves the window one step each animation frame until the scroller finishes, then saves the
   * final position; it stops without saving if the bubble was detached or removed.
   */
  private final Runnable flingFrame = new Runnable() { @Override public void run() {
    if (bubble == null || !bubble.isAttachedToWindow() || scroller == null) return;
    if (scroller.computeScrollOffset()) {
      moveTo(scroller.getCurrX(), scroller.getCurrY());
      bubble.postOnAnimation(this);
    } else savePosition();
  }};
  public static boolean isRunning() { return active != null; }
  /**
   * Checks run in priority order and the first match wins, so a disabled overlay reports the
   * disabled text even while the service is still running.
   */
  public static String stateDescription(Context c) {
    if (!Prefs.get(c).getBoolean("overlay_enabled", false)) return "入口已关闭 · 点按恢复";
    if (!Settings.canDrawOverlays(c)) return "悬浮权限已失效 · 点按检查";
    if (active == null) return "入口服务未运行 · 点按恢复";
    if (active.suppressed) return "服务运行中 · 本应用或受保护页面暂时隐藏";
    if (active.bubble == null || !active.bubble.isAttachedToWindow()) return "入口正在恢复 · 点按重置位置";
    return active.bubble.getVisibility() == View.VISIBLE
      ? "悬浮入口可见 · 可拖动，点相机截图" : "入口暂时隐藏 · 点按恢复并重置";
  }
  /**
   * Returns silently without the notification permission. Notification 2202 opens SetupActivity
   * with restore_overlay, and onStartCommand cancels 2202 on every start that is not a stop.
   */
  public static void postRecovery(Context c) {
    if (c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    NotificationChannel channel = new NotificationChannel("flow_restore", "随身入口恢复", NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null, null); nm.createNotificationChannel(channel);
    PendingIntent intent = PendingIntent.getActivity(c, 622, new Intent(c, SetupActivity.class)
      .putExtra("restore_overlay", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    nm.notify(2202, new Notification.Builder(c, "flow_restore").setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("点按恢复 Doit 悬浮入口")
      .setContentText("入口选择已保留；重启后由你点按恢复，不自动录音或采集")
      .setContentIntent(intent).setAutoCancel(true).build());
  }
  /**
   * Both preferences are written before the service starts, so updateVisibility sees always_show
   * as true; reposition selects ACTION_RESET, which also discards the saved position.
   */
  public static void restore(Activity a, boolean reposition) {
    Prefs.get(a).edit().putBoolean("overlay_enabled", true).putBoolean("always_show", true).apply();
    a.startForegroundService(new Intent(a, FlowOverlayService.class)
      .setAction(reposition ? ACTION_RESET : ACTION_RESTORE));
  }
  public static void suppress(boolean hidden) { if (active != null) { active.suppressed = hidden; active.updateVisibility(); } }
  public static void fieldChanged(boolean present) { if (active != null) { active.hasField = present; active.updateVisibility(); } }
  public static void refreshState() { if (active != null) active.notifyState(); }
  /**
   * Creates the "flow" channel that notification() posts to, and starts the visibilityTick loop,
   * which runs until onDestroy clears the handler.
   */
  @Override public void onCreate() {
    super.onCreate(); active = this; wm = getSystemService(WindowManager.class);
    NotificationChannel c = new NotificationChannel("flow", "随身入口与屏幕记忆", NotificationManager.IMPORTANCE_LOW);
    c.setSound(null, null); getSystemService(NotificationManager.class).createNotificationChannel(c);
    handler.post(visibilityTick);
  }
  @Override public int onStartCommand(Intent i, int flags, int id) {
    // A null intent, seen on a sticky restart, becomes an empty command and so matches none of the
    // actions below.
    String command = i == null ? "" : i.getAction();
    // A sticky restart after the user disabled the overlay ends the service instead of showing it
    // again.
    if (i == null && !Prefs.get(this).getBoolean("overlay_enabled", false)) { stopSelf(); return START_NOT_STICKY; }
    if (ACTION_STOP.equals(command)) {
      Prefs.setCollecting(this, false); Prefs.get(this).edit().putBoolean("overlay_enabled", false).apply();
      // A recording is stopped only when RecordService reports a state other than idle or stopped.
      if (!"idle".equals(RecordService.currentState()) && !"stopped".equals(RecordService.currentState())) {
        startService(new Intent(this, RecordService.class).setAction(RecordService.ACTION_STOP));
      }
      stopSelf(); return START_NOT_STICKY;
    }
    getSystemService(NotificationManager.class).cancel(2202);
    Prefs.get(this).edit().putBoolean("overlay_enabled", true).apply();
    // Reset forces the bubble to the right edge at 0.4 of the height, shows it and collapses the
    // menu; placement is posted so it runs after the new contents have been laid out.
    if (ACTION_RESET.equals(command)) {
      Prefs.get(this).edit().remove(POSITION_X).remove(POSITION_Y).apply();
      positionX = 1f; positionY = .4f;
      suppressed = false; expanded = false;
      if (bubble != null) { render(); updateVisibility(); bubble.post(this::placeWithinBounds); }
    }
    if (ACTION_CAPTURE_STOP.equals(command)) Prefs.setCollecting(this, false);
    if (ACTION_CAPTURE_START.equals(command)) {
      // Screen memory needs visible status notifications, a connected accessibility service and chosen apps.
      NotificationManager nm = getSystemService(NotificationManager.class);
      NotificationChannel channel = nm.getNotificationChannel("flow");
      if (!nm.areNotificationsEnabled() || (channel != null
          && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)) {
        Prefs.setCollecting(this, false);
        Toast.makeText(this, "先允许状态通知，再开启屏幕记忆", Toast.LENGTH_LONG).show();
      } else if (DocuAccessibilityService.instance == null || Prefs.collectionApps(this).isEmpty()) {
        Prefs.setCollecting(this, false);
        Toast.makeText(this, "请先连接输入框并选择应用范围", Toast.LENGTH_LONG).show();
      } else Prefs.setCollecting(this, true);
    }
    // startForeground is called on every non-stop start; on API 34 and later it must name a
    // foreground service type, here the special-use type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
      startForeground(2201, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    else startForeground(2201, notification());
    // The bubble is created only once and only with overlay permission; if that fails here,
    // visibilityTick retries later.
    if (Settings.canDrawOverlays(this) && bubble == null) showBubble();
    sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(getPackageName()));
    return START_STICKY;
  }
  /**
   * Builds the ongoing notification. Its title and text depend on Prefs.collecting, and the
   * stop-capture action is added only while collecting. The distinct request codes 1, 6, 2 and 3
   * keep the PendingIntents from replacing each other.
   */
  private Notification notification() {
    PendingIntent open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent restore = PendingIntent.getActivity(this, 6, new Intent(this, SetupActivity.class)
      .putExtra("restore_overlay", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, FlowOverlayService.class).setAction(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = new Notification.Builder(this, "flow").setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(Prefs.collecting(this) ? "Doit 正在保存所选应用的可见文字" : "Doit Flow 随时可用").setContentText(Prefs.collecting(this) ? "仅所选应用 · 存在本机 · 点击可管理" : "轻点输入 · 交给 Doit")
      .setContentIntent(open).setOngoing(true).setVisibility(Notification.VISIBILITY_PRIVATE)
      .addAction(new Notification.Action.Builder(null, "恢复悬浮窗", restore).build())
      .addAction(new Notification.Action.Builder(null, "关闭入口", stop).build());
    if (Prefs.collecting(this)) b.addAction(new Notification.Action.Builder(null, "停止屏幕记忆",
      PendingIntent.getService(this, 3, new Intent(this, FlowOverlayService.class).setAction(ACTION_CAPTURE_STOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
    return b.build();
  }
  /**
   * Re-posting id 2201 replaces the foreground notification in place, so the title follows the
   * collecting state; it also reapplies the bubble opacity setting.
   */
  private void notifyState() { getSystemService(NotificationManager.class).notify(2201, notification());
    if (bubble != null) bubble.setAlpha(Prefs.get(this).getFloat("bubble_opacity", .9f)); }
  private void showBubble() {
    positionX = OverlayMotion.unit(Prefs.get(this).getFloat(POSITION_X, 1f));
    positionY = Prefs.get(this).contains(POSITION_Y)
      ? OverlayMotion.unit(Prefs.get(this).getFloat(POSITION_Y, .5f)) : Float.NaN;
    scroller = new OverScroller(this);
    bubble = new DragBubble(); bubble.setOrientation(LinearLayout.VERTICAL); bubble.setPadding(dp(4), dp(4), dp(4), dp(4));
    bubble.setBackground(Ui.glass(this, 28)); bubble.setElevation(dp(8));
    bubble.setAlpha(Prefs.get(this).getFloat("bubble_opacity", .9f));
    // Wrap-content size; FLAG_NOT_FOCUSABLE leaves key focus with the app underneath, and top-left
    // gravity makes lp.x and lp.y offsets from the screen's top-left corner.
    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
    lp.gravity = Gravity.TOP | Gravity.LEFT;
    // The window ignores insets and may extend into cutouts, so movementBounds applies the
    // system-bar and cutout insets itself.
    lp.setFitInsetsTypes(0);
    lp.layoutInDisplayCutoutMode = LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    render();
    // addView throws when overlay permission is gone; bubble returns to null so visibilityTick can
    // try again.
    try { wm.addView(bubble, lp); bubble.post(this::placeWithinBounds); }
    catch (RuntimeException e) { bubble = null; Toast.makeText(this, "悬浮权限不可用，请重新开启", Toast.LENGTH_LONG).show(); }
  }
  private int dp(int v) { return Ui.dp(this, v); }
  /**
   * Rebuilds the bubble for one of three states: the capture consent prompt, the collapsed icon
   * row, or the expanded menu. The size change that follows triggers onSizeChanged, which places
   * the bubble again.
   */
  private void render() {
    bubble.removeAllViews();
    if (captureConsent) { Ui.add(bubble, Ui.heading(this, "截图交给 Doit", 16), 0);
      Ui.add(bubble, Ui.text(this, "仅当你点截图时，当前屏幕图片会发到Doit云端识别并回答，按同一次聊天核算；不自动持续截图。", 12, Ui.MUTED), 8);
      // Accepting stores the consent flag first, so the capturePage call that follows goes past
      // the consent check.
      Ui.add(bubble, Ui.button(this, "同意并分析这页", true, () -> { Prefs.get(this).edit().putBoolean("capture_upload_consent_v1", true).apply(); captureConsent = false; capturePage(); }), 10);
      Ui.add(bubble, Ui.button(this, "取消", false, () -> { captureConsent = false; expanded = false; render(); }), 5); return; }
    if (!expanded) {
      LinearLayout row = Ui.row(this);
      ImageView input = new ImageView(this); input.setImageDrawable(new Ui.Icon("mic", Ui.FOREST, dp(23)));
      input.setPadding(dp(12), dp(12), dp(12), dp(12));
      input.setBackground(Ui.touch(this, Ui.bg(Ui.SOFT, 24, this)));
      row.addView(input, new LinearLayout.LayoutParams(dp(46), dp(46)));
      View line = new View(this); line.setBackgroundColor(Ui.LINE);
      LinearLayout.LayoutParams lineLp = new LinearLayout.LayoutParams(dp(1), dp(22));
      lineLp.leftMargin = dp(7); lineLp.rightMargin = dp(2); row.addView(line, lineLp);
      ImageView capture = new ImageView(this); capture.setImageDrawable(new Ui.Icon("camera", Ui.FOREST, dp(22)));
      capture.setPadding(dp(11), dp(11), dp(11), dp(11));
      capture.setBackground(Ui.touch(this, Ui.bg(0, 22, this)));
      capture.setContentDescription("截图给Doit，一键分析当前页面");
      capture.setOnClickListener(v -> capturePage());
      row.addView(capture, new LinearLayout.LayoutParams(dp(44), dp(44)));
      ImageView send = new ImageView(this); send.setImageDrawable(new Ui.Icon("spark", Ui.FOREST, dp(21)));
      send.setPadding(dp(10), dp(10), dp(10), dp(10)); send.setBackground(Ui.touch(this, Ui.bg(0, 23, this)));
      row.addView(send, new LinearLayout.LayoutParams(dp(44), dp(44)));
      send.setContentDescription("交给 Doit，语音委派任务");
      send.setOnClickListener(v -> launch("agent", false));
      bubble.addView(row);
      input.setContentDescription("语音输入，轻点说话，拖动移动，长按更多");
      input.setOnClickListener(v -> launch("input", false));
      send.setContentDescription("交给 Doit，轻点委派，拖动移动，长按更多");
    } else {
      Ui.add(bubble, Ui.action(this, "截图给 Doit", "camera", true, this::capturePage), 0);
      Ui.add(bubble, Ui.button(this, "看当前页可见文字", false, this::shareVisiblePage), 5);
      Ui.add(bubble, Ui.button(this, "选择截图 / 粘贴文字", false, () -> startActivity(new Intent(this, CaptureDraftActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))), 5);
      Ui.add(bubble, Ui.action(this, "语音输入", "mic", false, () -> launch("input", false)), 0);
      Ui.add(bubble, Ui.action(this, "交给 Doit", "spark", true, () -> launch("agent", false)), 5);
      Ui.add(bubble, Ui.button(this, "附上当前可见文字", false, () -> launch("agent", true)), 5);
      Ui.add(bubble, Ui.button(this, "入口设置", false, () -> { expanded = false; render(); startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("tab", "settings")); }), 5);
      TextView collapse = Ui.text(this, "收起", 11, Ui.MUTED); collapse.setGravity(Gravity.CENTER); collapse.setPadding(0, dp(13), 0, dp(10));
      collapse.setOnClickListener(v -> { expanded = false; render(); updateVisibility(); }); Ui.add(bubble, collapse, 1);
    }
  }
  /**
   * Gets the target token from the accessibility service when it is connected. With senseScreen,
   * the current snapshot is attached as context and auto_start is turned off; quick_input is true
   * only for the "input" mode.
   */
  private void launch(String mode, boolean senseScreen) {
    DocuAccessibilityService s = DocuAccessibilityService.instance; String target = "", context = "";
    if (s != null) { target = s.captureTarget();
      if (senseScreen) { DocuAccessibilityService.Snapshot sn = s.snapshot();
        if (sn != null) context = "来源：" + sn.label + "\n" + sn.text; } }
    expanded = false; render(); Intent v = new Intent(this, VoiceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra("mode", mode).putExtra("target_token", target).putExtra("context", context)
      .putExtra("auto_start", !senseScreen).putExtra("quick_input", mode.equals("input"));
    // Starting an activity from this service can be refused, so the user is pointed to the
    // notification instead.
    try { startActivity(v); } catch (Exception e) { Toast.makeText(this, "请从通知中打开 Doit Flow", Toast.LENGTH_LONG).show(); }
  }
  /**
   * Capture runs only once consent is stored and the accessibility service is connected. Otherwise
   * it shows the consent prompt, or opens the photo picker as a fallback.
   */
  private void capturePage() {
    if (capturing) return;
    if (!Prefs.get(this).getBoolean("capture_upload_consent_v1", false)) { captureConsent = true; expanded = true; render(); return; }
    DocuAccessibilityService service = DocuAccessibilityService.instance;
    if (service == null) {
      Toast.makeText(this, "连接输入框服务后可一键截图；也可分享系统截图", Toast.LENGTH_LONG).show();
      startActivity(new Intent(this, CaptureDraftActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra("choose_photos", true));
      return;
    }
    // The owner is read now so that a result arriving after an account switch is not sent.
    long ticket = ++captureEpoch; String owner = CaptureStore.owner(this);
    // Setting capturing hides the bubble through updateVisibility; the capture request itself is
    // posted 180 ms later.
    capturing = true; expanded = false; captureConsent = false; render(); updateVisibility();
    // A 5-second timeout: if this ticket is still current, the epoch is bumped so a late result is
    // thrown away, and the bubble is shown again.
    handler.postDelayed(() -> { if (capturing && captureEpoch == ticket) {
      captureEpoch++; capturing = false; updateVisibility();
      Toast.makeText(this, "截图响应超时，入口已恢复；可用系统截图分享", Toast.LENGTH_LONG).show();
    } }, 5000L);
    handler.postDelayed(() -> {
      // Gives up if the service was destroyed, the accessibility service changed, or the ticket
      // went stale while waiting.
      if (active != this || captureEpoch != ticket || DocuAccessibilityService.instance != service) return;
      service.capturePage((bitmap, page, err) -> {
      // A stale result only recycles its bitmap; the flags are reset only if no newer capture has
      // taken over the epoch.
      if (active != this || captureEpoch != ticket || DocuAccessibilityService.instance != service
          || !owner.equals(CaptureStore.owner(this))) {
        if (bitmap != null) bitmap.recycle();
        if (captureEpoch == ticket) { captureEpoch++; capturing = false; updateVisibility(); }
        return;
      }
      if (bitmap == null) { capturing = false; updateVisibility(); Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return; }
      String accountAtRequest = CaptureStore.owner(this);
      // Encoding and saving run off the main thread; the finally block recycles the bitmap after
      // encoding, whether or not saving succeeds.
      new Thread(() -> {
        try { JSONObject image = CaptureStore.fromBitmap(bitmap, page);
          JSONObject bundle = new JSONObject().put("owner", owner)
            .put("text", "请根据这张当前页面截图概括主要内容和值得关注的要点，只依据实际可见内容回答。")
            .put("context", new JSONArray()).put("images", new JSONArray().put(image))
            .put("auto_send", true).put("explicitConfirmed", true);
          // The account is checked again after encoding; the thrown exception goes to the catch
          // block, which shows its message as a toast.
          if (!accountAtRequest.equals(CaptureStore.owner(this)))
            throw new IOException("账号已变化，截图没有发送");
          String id = CaptureStore.save(this, bundle);
          // Back on the main thread, the ticket and owner are checked again before the chat opens,
          // because the timeout may have run in the meantime.
          handler.post(() -> {
            if (active != this || captureEpoch != ticket || !owner.equals(CaptureStore.owner(this))) return;
            captureEpoch++; capturing = false; updateVisibility(); CaptureStore.openChat(this, id);
          });
        } catch (Exception e) { handler.post(() -> { if (active == this && captureEpoch == ticket) { captureEpoch++; capturing = false; updateVisibility();
            Toast.makeText(this, e.getMessage() == null ? "截图未能发送，可用系统截图分享" : e.getMessage(),
              Toast.LENGTH_LONG).show(); } }); }
        finally { bitmap.recycle(); } }, "DoitExplicitCapture").start();
    });
    }, 180L);
  }
  /**
   * Falls back to a screenshot when there is no accessibility service, no snapshot, or only blank
   * text. Each share gets a fresh random source_id.
   */
  private void shareVisiblePage() {
    DocuAccessibilityService s = DocuAccessibilityService.instance;
    DocuAccessibilityService.Snapshot snapshot = s == null ? null : s.snapshot();
    if (snapshot == null || snapshot.text.trim().isEmpty()) { capturePage(); return; }
    try {
      JSONArray context = new JSONArray().put(new JSONObject()
        .put("source_id", "visible:" + UUID.randomUUID()).put("type", "visible_screen")
        .put("text", snapshot.text).put("label", snapshot.label + " · 本次可见文字"));
      expanded = false; render();
      CaptureDraftActivity.open(this, "请根据这次主动分享的页面内容概括要点。", context);
    } catch (Exception e) { Toast.makeText(this, "文字暂时无法读取，可点相机截图", Toast.LENGTH_LONG).show(); }
  }
  /**
   * Insets are taken ignoring visibility, so the movement area does not change when the system
   * bars hide or show; it also includes the bubble's own size and an 8 dp margin.
   */
  private OverlayMotion.Bounds movementBounds() {
    WindowMetrics metrics = wm.getCurrentWindowMetrics();
    Rect display = metrics.getBounds();
    Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
      WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
    return new OverlayMotion.Bounds(display.width(), display.height(), insets.left, insets.top,
      insets.right, insets.bottom, bubble.getWidth(), bubble.getHeight(), dp(8));
  }
  /**
   * Does nothing until the bubble has a measured size, which is why callers post it after layout;
   * it then turns the stored fractions back into pixel offsets for the current bounds.
   */
  private void placeWithinBounds() {
    if (bubble == null || !bubble.isAttachedToWindow() || bubble.getWidth() == 0 || bubble.getHeight() == 0) return;
    stopFling();
    OverlayMotion.Bounds bounds = movementBounds();
    if (Float.isNaN(positionY)) positionY = bounds.fractionY(dp(320));
    moveTo(bounds.x(positionX), bounds.y(positionY));
  }
  /**
   * The requested offsets are clamped, and the fractions are recomputed from the values actually
   * applied, so positionX and positionY always describe where the window really is.
   */
  private void moveTo(int requestedX, int requestedY) {
    if (bubble == null || lp == null || !bubble.isAttachedToWindow()) return;
    OverlayMotion.Bounds bounds = movementBounds();
    lp.x = bounds.clampX(requestedX); lp.y = bounds.clampY(requestedY);
    positionX = bounds.fractionX(lp.x); positionY = bounds.fractionY(lp.y);
    // updateViewLayout throws if the window was already removed; the move is then dropped.
    try { wm.updateViewLayout(bubble, lp); } catch (RuntimeException ignored) {}
  }
  private void savePosition() {
    if (Float.isNaN(positionY)) return;
    Prefs.get(this).edit().putFloat(POSITION_X, OverlayMotion.unit(positionX))
      .putFloat(POSITION_Y, OverlayMotion.unit(positionY)).apply();
  }
  private void stopFling() {
    if (bubble != null) bubble.removeCallbacks(flingFrame);
    if (scroller != null && !scroller.isFinished()) scroller.abortAnimation();
  }
  /**
   * Each velocity component is capped at ±dp(1400) pixels per second; at density 3 that is ±4200.
   * The scroller is limited to the bounds' edges, so a fling cannot carry the bubble off screen.
   */
  private void fling(float vx, float vy) {
    stopFling(); OverlayMotion.Bounds b = movementBounds();
    int max = dp(1400);
    vx = Math.max(-max, Math.min(max, vx)); vy = Math.max(-max, Math.min(max, vy));
    scroller.fling(lp.x, lp.y, Math.round(vx), Math.round(vy), b.left, b.right, b.top, b.bottom);
    bubble.postOnAnimation(flingFrame);
  }
  /**
   * The display size can change here, so any drag in progress is cancelled and the bubble is
   * placed again from the stored fractions.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (bubble != null) { bubble.cancelInteraction(); stopFling(); bubble.post(this::placeWithinBounds); }
  }
  /**
   * Shown only when not capturing and not suppressed, and when any of hasField, expanded,
   * collecting or always_show holds. always_show defaults to true, so hasField matters only once
   * it is set false. Hiding also ends any gesture or fling in progress.
   */
  private void updateVisibility() { if (bubble != null) { boolean show = !capturing && !suppressed && (hasField || expanded || Prefs.collecting(this) || Prefs.get(this).getBoolean("always_show", true)); if (!show) { bubble.cancelInteraction(); stopFling(); } bubble.setVisibility(show ? View.VISIBLE : View.GONE); } }

  /**
   * The loop posts itself again every 1200 ms and ends only when onDestroy removes all handler
   * callbacks.
   */
  private final Runnable visibilityTick = new Runnable() { @Override public void run() {
    // Periodically refreshes overlay visibility and re-creates the bubble if it went missing.
    if (DocuAccessibilityService.instance != null) DocuAccessibilityService.instance.refreshOverlayVisibility();
    if (bubble == null && Prefs.get(FlowOverlayService.this).getBoolean("overlay_enabled", false)
        && Settings.canDrawOverlays(FlowOverlayService.this)) showBubble();
    handler.postDelayed(this, 1200L);
  }};
  /**
   * Bumping the epoch first makes pending capture callbacks do nothing. The position is saved
   * before the window is removed, and `active` is cleared only at the end.
   */
  @Override public void onDestroy() {
    captureEpoch++; capturing = false; if (bubble != null) bubble.cancelInteraction(); stopFling();
    savePosition();
    handler.removeCallbacksAndMessages(null); Prefs.setCollecting(this, false); if (bubble != null) try { wm.removeView(bubble); } catch (Exception ignored) {}
    active = null; sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(getPackageName())); super.onDestroy();
  }
  /**
   * Returns null, so the service cannot be bound and is reached only through start intents and the
   * static methods.
   */
  @Override public IBinder onBind(Intent i) { return null; }

  /**
   * Consumes every touch itself. Children get ACTION_DOWN at once, and later either the rest of a
   * plain tap or one synthesized ACTION_CANCEL when a drag, long press or second finger takes
   * over.
   */
  private final class DragBubble extends LinearLayout {
    private final ViewConfiguration config = ViewConfiguration.get(FlowOverlayService.this);
    private final OverlayMotion.Gesture gesture =
            new OverlayMotion.Gesture(config.getScaledTouchSlop());
    private VelocityTracker velocity;
    private MotionEvent lastEvent;
    /**
     * blocked marks a gesture spoiled by a second finger; childCancelled makes sure the children
     * get at most one cancel per gesture.
     */
    private boolean inTouch, blocked, childCancelled;

    DragBubble() { super(FlowOverlayService.this); }
    /**
     * Runs 650 ms after ACTION_DOWN; gesture.hold() must still agree, and any move, extra finger
     * or lift removes the callback first.
     */
    private final Runnable menu = () -> {
      if (inTouch && !blocked && gesture.hold()) {
        cancelChild(lastEvent); performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        // Long press opens the expanded menu.
        if (!expanded) { expanded = true; render(); }
      }
    };

    /**
     * Keeps its own copy, since the framework recycles dispatched events; the previous copy is
     * recycled first.
     */
    private void remember(MotionEvent event) {
      if (lastEvent != null) lastEvent.recycle(); lastEvent = MotionEvent.obtain(event);
    }

    /**
     * Shifts the event into raw screen coordinates, because the window moves with the finger and
     * view-local positions would barely change during a drag.
     */
    private void trackVelocity(MotionEvent event) {
      if (velocity == null) return;
      MotionEvent converted = MotionEvent.obtain(event);
      converted.offsetLocation(event.getRawX() - event.getX(), event.getRawY() - event.getY());
      velocity.addMovement(converted); converted.recycle();
    }

    /**
     * Builds the cancel from the given event so it carries valid coordinates and timing, then
     * sends it only to the child views.
     */
    private void cancelChild(MotionEvent reference) {
      if (childCancelled) return; childCancelled = true;
      if (reference != null) { MotionEvent cancel = MotionEvent.obtain(reference);
        cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle(); }
    }
    /**
     * Resets all per-gesture state and saves the position. It runs on every new DOWN, UP and
     * CANCEL, and whenever the bubble is hidden or detached.
     */
    void cancelInteraction() {
      handler.removeCallbacks(menu); if (inTouch) cancelChild(lastEvent); gesture.cancel(); inTouch = false;
      blocked = false; if (velocity != null) { velocity.recycle(); velocity = null; }
      if (lastEvent != null) { lastEvent.recycle(); lastEvent = null; } savePosition();
    }
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      // A new DOWN first ends any earlier gesture and fling, then is passed on so the touched
      // child can show its pressed state.
      if (action == MotionEvent.ACTION_DOWN) { cancelInteraction(); stopFling();
        inTouch = true; blocked = false; childCancelled = false; gesture.down(event.getRawX(), event.getRawY());
        remember(event); velocity = VelocityTracker.obtain(); trackVelocity(event);
        // Child clicks are dispatched only after a non-multitouch ACTION_UP.
        super.dispatchTouchEvent(event); handler.postDelayed(menu, 650L); return true; }
      // Events that arrive after cancelInteraction, for example when the bubble was hidden
      // mid-gesture, are ignored until the next DOWN.
      if (!inTouch) return true; remember(event); trackVelocity(event);
      // A second finger spoils the whole gesture: no drag, tap or menu until all fingers lift.
      if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
        handler.removeCallbacks(menu); cancelChild(event); gesture.cancel(); blocked = true; return true; }
      if (action == MotionEvent.ACTION_MOVE) {
        if (blocked) return true;
        // Once gesture.move reports a drag, each event moves the window by its deltas; before
        // that, moves still go to the children.
        if (gesture.move(event.getRawX(), event.getRawY())) {
          handler.removeCallbacks(menu); cancelChild(event); moveTo(lp.x + Math.round(gesture.deltaX),
            lp.y + Math.round(gesture.deltaY));
        } else if (!childCancelled) super.dispatchTouchEvent(event);
        return true;
      }
      if (action == MotionEvent.ACTION_UP) {
        handler.removeCallbacks(menu);
        // Applies any movement that happened between the last MOVE and the lift.
        if (!blocked && gesture.move(event.getRawX(), event.getRawY())) {
          cancelChild(event); moveTo(lp.x + Math.round(gesture.deltaX),
            lp.y + Math.round(gesture.deltaY)); }
        // Velocity is read only for drags, in pixels per second, capped at the system's maximum
        // fling speed.
        boolean moved = gesture.dragging(); float vx = 0f, vy = 0f;
        if (moved && velocity != null) {
          velocity.computeCurrentVelocity(1000, config.getScaledMaximumFlingVelocity());
          vx = velocity.getXVelocity(); vy = velocity.getYVelocity(); }
        // The child receives ACTION_UP, and so its click, only for an undisturbed tap; every other
        // gesture ends with a cancel.
        if (blocked || !gesture.tap() || childCancelled) cancelChild(event)
          ; else super.dispatchTouchEvent(event);
        // Runs before fling, because it recycles the tracker and saves the drag's end position;
        // the velocity was already read above.
        cancelInteraction();
        if (moved && Math.hypot(vx, vy) >= config.getScaledMinimumFlingVelocity()
            && getVisibility() == View.VISIBLE) fling(vx, vy);
        return true;
      }
      if (action == MotionEvent.ACTION_CANCEL) cancelInteraction();
      return true;
    }
    /**
     * render changes the content size, so the bubble is placed again to keep the larger or smaller
     * window inside the bounds.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh); if (w != oldw || h != oldh) post(FlowOverlayService.this::placeWithinBounds);
    }
    @Override protected void onDetachedFromWindow() { cancelInteraction(); stopFling(); super.onDetachedFromWindow(); }
  }
}
