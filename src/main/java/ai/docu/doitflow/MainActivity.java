/*
 * The launcher screen with four tabs: 首页 (home), 任务 (tasks), 记忆 (memory) and 我的 (settings).
 * The extra "tab" picks one ("tasks" with "task_id" focuses a task); onNewIntent switches tabs in
 * the same instance. On resume it kicks the background work the app's texts promise on opening,
 * and while resumed it redraws on the app's own broadcasts. Work that touches storage or the
 * network runs on one worker thread and reports back on the main thread.
 */
package ai.docu.doitflow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    static final List<String> TABS = Arrays.asList("home", "tasks", "memory", "settings");
    private static final String[] LABELS = {"首页", "任务", "记忆", "我的"};
    private static final String[] ICONS = {"home", "spark", "memory", "person"};
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> chosenSources = new HashSet<>();
    private LinearLayout content;
    private LinearLayout nav;
    private String tab = "home";
    private String focusTask = "";
    private String memoryResult = "";
    private JSONArray citations = new JSONArray();
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { render(); }
    };

    /** Work for the worker thread; its result is handed to a Done on the main thread. */
    private interface Work { Object run() throws Exception; }

    private interface Done { void done(Object result); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.window(this);
        LinearLayout root = Ui.column(this);
        root.setBackground(Ui.atmosphere(this));
        Ui.insets(root);
        ScrollView scroll = new ScrollView(this);
        content = Ui.column(this);
        content.setPadding(dp(22), dp(18), dp(22), dp(28));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        nav = Ui.row(this);
        nav.setPadding(dp(12), dp(8), dp(12), dp(10));
        root.addView(nav);
        setContentView(root);
        readIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntent(intent);
        render();
    }

    private void readIntent(Intent intent) {
        String asked = intent.getStringExtra("tab");
        tab = TABS.contains(asked) ? asked : "home";
        focusTask = intent.getStringExtra("task_id") == null ? "" : intent.getStringExtra("task_id");
    }

    @Override protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(DelegationSync.ACTION_UPDATED);
        for (String action : new String[] {ReminderDelivery.ACTION_CHANGED, FlowOverlayService.ACTION_STATE_CHANGED,
                RecordService.ACTION_STATE_CHANGED, MemoryPipeline.ACTION_UPDATED, CloudSession.ACTION_SESSION_CHANGED,
                ChatClient.ACTION_CHANGED}) filter.addAction(action);
        registerReceiver(updates, filter, Context.RECEIVER_NOT_EXPORTED);
        DelegationSync.kick(this);
        ChatSync.kick(this);
        MemoryPipeline.resume(this);
        run(() -> {
            TaskStore store = new TaskStore(this);
            for (JSONObject task : store.list()) {
                if (!task.optString("reminder_delivery_error").isEmpty()) {
                    store.reschedule();
                    break;
                }
            }
            return null;
        }, null);
        render();
    }

    @Override protected void onPause() {
        unregisterReceiver(updates);
        super.onPause();
    }

    @Override protected void onDestroy() {
        io.shutdown();
        super.onDestroy();
    }

    private void render() {
        if (content == null) return;
        content.removeAllViews();
        nav.removeAllViews();
        for (int i = 0; i < TABS.size(); i++) {
            String name = TABS.get(i);
            Ui.weighted(nav, Ui.action(this, LABELS[i], ICONS[i], name.equals(tab), () -> {
                tab = name;
                render();
            }), i == 0 ? 0 : 6);
        }
        if ("tasks".equals(tab)) tasks();
        else if ("memory".equals(tab)) memory();
        else if ("settings".equals(tab)) settings();
        else home();
    }

    // ---- 首页 ----

    private void home() {
        Ui.add(content, Ui.brand(this, false), 0);
        Ui.add(content, Ui.editorial(this, "让 Doit，\n就在你身边。", 30), 22);
        card("mic", "语音输入", "说话，把文字填回输入框", () -> VoiceActivity.open(this, "input"));
        card("spark", "交给 Doit", "说出要办的事，由云端代办", () -> VoiceActivity.open(this, "agent"));
        int unread = ChatProactive.cachedUnread(this);
        card("chat", "对话", unread > 0 ? unread + " 条未读建议" : "和 Doit 对话", () -> ChatActivity.open(this));
        card("camera", "图片或文字交给 Doit", "选图片或粘贴文字", () -> CaptureDraftActivity.choosePhotos(this));
        card("search", "Doit 工作台", "在网页工作台继续", () -> BrowserActivity.open(this, null));
        card("waves", "悬浮入口", FlowOverlayService.stateDescription(this), () -> {
            if (Settings.canDrawOverlays(this)) {
                FlowOverlayService.restore(this, true);
                render();
            } else startActivity(new Intent(this, SetupActivity.class));
        });
        card("shield", "设置向导", DocuAccessibilityService.instance != null ? "输入框已连接" : "连接输入框与权限",
                () -> startActivity(new Intent(this, SetupActivity.class)));
        String recording = RecordService.currentState();
        if ("recording".equals(recording) || "paused".equals(recording) || "starting".equals(recording)) {
            card("memory", "记忆录音" + ("paused".equals(recording) ? "已暂停" : "进行中"), "点按停止",
                    () -> record(RecordService.ACTION_STOP));
        }
        if (Prefs.collecting(this)) {
            card("shield", "屏幕记忆进行中", "仅所选应用 · 存在本机 · 点按停止", () -> screenMemory(false));
        }
    }

    // ---- 任务 ----

    private void tasks() {
        Ui.add(content, Ui.heading(this, "任务", 24), 0);
        String error = Prefs.get(this).getString("cloud_sync_error", "");
        if (!error.isEmpty()) Ui.add(content, Ui.text(this, SubscriptionAccess.displayError(error), 12, Ui.RED), 8);
        Ui.add(content, Ui.button(this, "刷新", false, () -> {
            DelegationSync.kick(this);
            render();
        }), 12);
        run(() -> ReminderDelivery.listUnread(this), result -> inbox((JSONArray) result));
        for (JSONObject task : DelegationSync.tasks(this)) task(task);
    }

    private void inbox(JSONArray unread) {
        if (!"tasks".equals(tab) || unread.length() == 0) return;
        LinearLayout box = Ui.card(this);
        box.addView(Ui.eyebrow(this, "提醒收件箱"));
        for (int i = 0; i < unread.length(); i++) {
            JSONObject item = unread.optJSONObject(i);
            String id = item.optString("id"), owner = item.optString("owner");
            Ui.add(box, Ui.text(this, item.optString("text") + " · " + words(item.optString("status"),
                    "missed", "错过的 Doit 提醒", "ringing", "正在响铃", "已提醒"), 14, Ui.INK), 8);
            LinearLayout actions = Ui.row(this);
            Ui.weighted(actions, Ui.button(this, "知道了", true, () -> run(() -> ReminderDelivery.ack(this, id, owner), r -> render())), 0);
            Ui.weighted(actions, Ui.button(this, "10 分钟后", false, () -> run(() -> ReminderDelivery.snooze(this, id, owner, 10), r -> render())), 6);
            Ui.weighted(actions, Ui.button(this, "关闭", false, () -> run(() -> ReminderDelivery.dismiss(this, id, owner), r -> render())), 6);
            Ui.weighted(actions, Ui.button(this, "打开", false, () -> {
                try {
                    ReminderDelivery.open(this, item, false).send();
                } catch (Exception ignored) {
                }
            }), 6);
            Ui.add(box, actions, 6);
        }
        content.addView(box, 3);
    }

    private void task(JSONObject task) {
        String id = task.optString("id");
        boolean cloud = !task.optString("run_id").isEmpty() || task.has("remote_status");
        String status = cloud ? task.optString("remote_status") : task.optString("status");
        LinearLayout box = Ui.card(this);
        if (id.equals(focusTask)) box.setBackground(Ui.bg(Ui.SOFT, 18, this));
        String title = task.optString("instruction", task.optString("text"));
        box.addView(Ui.text(this, title, 15, Ui.INK));
        String stage = task.optString("remote_stage");
        Ui.add(box, Ui.text(this, ChatPolicy.stateLabel(status) + (stage.isEmpty() || !ChatPolicy.active(status) ? "" : " · " + ChatPolicy.stageLabel(stage)),
                12, Ui.MUTED), 4);
        JSONObject result = task.optJSONObject("remote_result");
        if (result != null) Ui.add(box, Ui.text(this, result.optString("text"), 14, Ui.INK), 8);
        String error = task.optString("remote_error", task.optString("reminder_delivery_error"));
        if (!error.isEmpty()) {
            TextView line = Ui.text(this, SubscriptionAccess.displayError(error), 12, Ui.RED);
            if (SubscriptionAccess.isAccessMessage(error)) line.setOnClickListener(v -> SubscriptionAccess.prompt(this));
            Ui.add(box, line, 6);
        }
        LinearLayout actions = Ui.row(this);
        if (cloud) {
            if (!task.optString("remote_error").isEmpty() && !PendingCommandPolicy.ended(status)) {
                act(actions, "重试", () -> { DelegationSync.retry(this, id); return null; });
            }
            if ("awaiting_approval".equals(status)) {
                boolean reminder = result != null && "reminder".equals(result.optString("kind"));
                act(actions, "批准", () -> {
                    if (reminder) DelegationSync.approve(this, id, true, "notification");
                    else DelegationSync.approve(this, id, true);
                    return null;
                });
                if (reminder) act(actions, "语音批准", () -> {
                    ReminderDelivery.setVoiceEnabled(this, true);
                    DelegationSync.approve(this, id, true, "voice");
                    return null;
                });
                act(actions, "拒绝", () -> { DelegationSync.approve(this, id, false); return null; });
            }
            if (PendingCommandPolicy.cancelActive(task)) act(actions, "取消", () -> { DelegationSync.cancel(this, id); return null; });
            if ("needs_connection".equals(status)) act(actions, "发送", () -> {
                JSONObject session = CloudSession.snapshot(this);
                DelegationSync.authorize(this, id, session.optString("user_id"), session.optString("workspace_id"));
                return null;
            });
            if ("needs_input".equals(status)) actions.addView(Ui.button(this, "修改重发", false, () -> edit("修改指令", title,
                    text -> run(() -> DelegationSync.restartReviewed(this, id, text, task.optJSONArray("context") == null
                            ? new JSONArray() : task.optJSONArray("context"), task.optBoolean("allow_public_research")), r -> render()))));
            if (result != null && "done".equals(status)) {
                if ("draft".equals(result.optString("kind"))) actions.addView(Ui.button(this, "核对并填入", false,
                        () -> startActivity(new Intent(this, ResultInputActivity.class).putExtra("task_id", id))));
                actions.addView(Ui.button(this, "网页打开", false, () -> BrowserActivity.open(this, result.optString("text"))));
            }
            act(actions, "隐藏", () -> DelegationSync.hideTask(this, id));
            if (PendingCommandPolicy.cancelActive(task)) act(actions, "取消并隐藏", () -> DelegationSync.cancelAndHide(this, id));
        } else {
            if ("scheduled".equals(status)) act(actions, "完成", () -> { new TaskStore(this).status(id, "done"); return null; });
            act(actions, "删除", () -> { new TaskStore(this).delete(id); return null; });
        }
        wrap(box, actions);
        Ui.add(content, box, 12);
    }

    /** Action buttons scroll sideways when they don't fit the card. */
    private void wrap(LinearLayout box, LinearLayout actions) {
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(this);
        scroll.addView(actions);
        Ui.add(box, scroll, 8);
    }

    private void act(LinearLayout row, String label, Work work) {
        row.addView(Ui.button(this, label, false, () -> run(work, r -> render())));
    }

    // ---- 记忆 ----

    private void memory() {
        Ui.add(content, Ui.heading(this, "记忆", 24), 0);
        String recording = RecordService.currentState();
        Ui.add(content, Ui.text(this, "录音：" + words(String.valueOf(recording), "recording", "正在录音", "paused", "已暂停",
                "starting", "正在准备", "stopped", "已停止", "interrupted", "已中断", "error", "未完成", "未开始"), 13, Ui.MUTED), 8);
        LinearLayout controls = Ui.row(this);
        if ("recording".equals(recording)) {
            Ui.weighted(controls, Ui.button(this, "暂停", false, () -> record(RecordService.ACTION_PAUSE)), 0);
            Ui.weighted(controls, Ui.button(this, "停止", true, () -> record(RecordService.ACTION_STOP)), 6);
        } else if ("paused".equals(recording)) {
            Ui.weighted(controls, Ui.button(this, "继续", false, () -> record(RecordService.ACTION_RESUME)), 0);
            Ui.weighted(controls, Ui.button(this, "停止", true, () -> record(RecordService.ACTION_STOP)), 6);
        } else {
            Ui.weighted(controls, Ui.button(this, "分段录音", true, () -> startRecording(RecordService.MODE_SEGMENT)), 0);
            Ui.weighted(controls, Ui.button(this, "连续录音", false, () -> startRecording(RecordService.MODE_CONTINUOUS)), 6);
        }
        Ui.add(content, controls, 8);
        run(() -> MemoryPipeline.status(this), status -> {
            if (!"memory".equals(tab)) return;
            JSONObject s = (JSONObject) status;
            content.addView(Ui.text(this, "转录队列：" + s.optInt("queued") + " 排队 · " + s.optInt("processing")
                    + " 处理中 · " + s.optInt("failed") + " 失败"
                    + (s.optString("error").isEmpty() ? "" : " · " + s.optString("error")), 12, Ui.MUTED), 3);
        });

        EditText question = new EditText(this);
        question.setHint("问问你的记忆");
        Ui.add(content, question, 14);
        LinearLayout ask = Ui.row(this);
        Ui.weighted(ask, Ui.button(this, "本机查找", true, () -> run(() -> new MemoryQa(this).askLocal(question.getText().toString()),
                r -> showAnswer((JSONObject) r))), 0);
        Ui.weighted(ask, Ui.button(this, "云端问答", false, () -> run(() -> MemoryCloudSync.ask(this, question.getText().toString()),
                r -> toast("已交给 Doit，回答会出现在任务页"))), 6);
        Ui.weighted(ask, Ui.button(this, "今日回顾", false, () -> run(() -> new MemoryQa(this).dailyReview(LocalDate.now(), ZoneId.systemDefault()),
                r -> showAnswer((JSONObject) r))), 6);
        Ui.weighted(ask, Ui.button(this, "云端日总结", false, () -> run(() -> MemoryCloudSync.requestDailyReview(this, LocalDate.now()),
                r -> toast("已交给 Doit，回答会出现在任务页"))), 6);
        Ui.add(content, ask, 8);
        if (!memoryResult.isEmpty()) {
            Ui.add(content, Ui.text(this, memoryResult, 13, Ui.INK), 10);
            for (int i = 0; i < citations.length(); i++) {
                JSONObject citation = citations.optJSONObject(i);
                String source = citation.optString("source_id");
                Ui.add(content, Ui.cardRow(this, chosenSources.contains(source) ? "check" : "memory", "[" + (i + 1) + "] "
                        + citation.optString("sourceLabel", citation.optString("label")), "点按选择，可交给 Doit", () -> {
                    if (!chosenSources.remove(source)) chosenSources.add(source);
                    render();
                }), 6);
            }
            if (!chosenSources.isEmpty()) Ui.add(content, Ui.button(this, "把所选来源交给 Doit", true, () ->
                    run(() -> new MemoryQa(this).selectedContext(new ArrayList<>(chosenSources)), r -> startActivity(
                            new Intent(this, VoiceActivity.class).putExtra("mode", "agent")
                                    .putExtra("approved_context", r.toString())))), 8);
        }

        JSONObject cloud = MemoryCloudPolicy.snapshot(this);
        card("shield", "云端记忆", words(cloud.optString("state"), "enabled", "已开启", "expired", "授权已过期，点按重新授权",
                "needs_connection", "先连接 Doit 账号", "scope_changed", "账号已变化，点按重新授权", "invalid", "授权状态无法读取", "未开启") + (Prefs.get(this).getString("memory_cloud_error", "").isEmpty() ? ""
                : " · " + Prefs.get(this).getString("memory_cloud_error", "")), () -> {
            if (MemoryCloudPolicy.enabled(this)) run(() -> { MemoryCloudPolicy.disable(this); return null; }, r -> render());
            else confirm("上传记忆到云端", "所选录音转写和分享文字会上传到你的 Doit 账号，7 天后需重新授权。", () -> run(() ->
                    MemoryCloudPolicy.enable(this, true, true, Prefs.collectionApps(this), 7L * 24 * 3600_000L, true), r -> {
                        MemoryCloudSync.kick(this);
                        render();
                    }));
        });
        card("waves", Prefs.collecting(this) ? "屏幕记忆进行中" : "屏幕记忆", "应用范围：" + Prefs.collectionApps(this),
                () -> screenMemory(!Prefs.collecting(this)));

        run(() -> new MemoryStore(this).list(), list -> {
            if (!"memory".equals(tab)) return;
            for (Object item : (List<?>) list) memoryItem((JSONObject) item);
        });
    }

    private void memoryItem(JSONObject memory) {
        String id = memory.optString("id");
        LinearLayout box = Ui.card(this);
        box.addView(Ui.text(this, memory.optString("title", memory.optString("type")), 15, Ui.INK));
        String transcript = memory.optString("transcript", memory.optString("text"));
        Ui.add(box, Ui.text(this, ReminderPolicy.clip(transcript, 240), 13, Ui.MUTED), 4);
        LinearLayout actions = Ui.row(this);
        actions.addView(Ui.button(this, "编辑", false, () -> edit("编辑转写", transcript,
                text -> run(() -> new MemoryStore(this).updateTranscript(id, text), r -> render()))));
        JSONArray segments = memory.optJSONArray("segments");
        for (int i = 0; segments != null && i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            if (i == 0) actions.addView(Ui.button(this, "播放", false, () -> run(() -> new MemoryStore(this)
                    .getAudioFile(id, segment.optString("fileName")), file -> play((File) file))));
            if ("failed".equals(segment.optString("asrState"))) {
                act(actions, "重试转录", () -> { MemoryPipeline.retry(this, id, segment.optString("id")); return null; });
                break;
            }
        }
        actions.addView(Ui.button(this, "导出", false, () -> run(() -> ExportProvider.uriForFile(this, new MemoryStore(this).exportZip(id)),
                uri -> share((Uri) uri, "application/zip"))));
        act(actions, "删除", () -> { new MemoryStore(this).delete(id); return null; });
        wrap(box, actions);
        Ui.add(content, box, 12);
    }

    private void showAnswer(JSONObject answer) {
        memoryResult = answer.optString("answer", answer.optString("text", answer.optString("summary")));
        citations = answer.optJSONArray("citations") == null ? new JSONArray() : answer.optJSONArray("citations");
        chosenSources.clear();
        render();
    }

    private void startRecording(String mode) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, 61);
            return;
        }
        confirm("开始记忆录音", "录音只存在本机，并在通知栏显示；可随时暂停或停止。", () ->
                startService(RecordService.startIntent(this, mode, System.currentTimeMillis())));
    }

    private void record(String action) {
        startService(new Intent(this, RecordService.class).setAction(action));
    }

    private void screenMemory(boolean start) {
        if (!start) {
            startService(new Intent(this, FlowOverlayService.class).setAction(FlowOverlayService.ACTION_CAPTURE_STOP));
            return;
        }
        edit("屏幕记忆的应用（包名，逗号分隔）", String.join(",", Prefs.collectionApps(this)), apps -> confirm("开启屏幕记忆",
                "只保存所选应用的可见文字，存在本机；密码页面不会读取。", () -> {
                    Set<String> chosen = new HashSet<>();
                    for (String app : apps.split("[,\\s]+")) if (!app.isEmpty()) chosen.add(app);
                    Prefs.get(this).edit().putStringSet("collection_apps", chosen)
                            .putLong("screen_consent_at", System.currentTimeMillis())
                            .putString("screen_collection_session", UUID.randomUUID().toString()).commit();
                    startService(new Intent(this, FlowOverlayService.class).setAction(FlowOverlayService.ACTION_CAPTURE_START));
                    render();
                }));
    }

    private void play(File file) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getPath());
            player.setOnCompletionListener(MediaPlayer::release);
            player.prepare();
            player.start();
        } catch (Exception e) {
            player.release();
            Toast.makeText(this, "无法播放这段录音", Toast.LENGTH_SHORT).show();
        }
    }

    private void share(Uri uri, String type) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.setClipData(ClipData.newRawUri("Doit 记忆", uri));
        startActivity(Intent.createChooser(send, "分享记忆"));
    }

    // ---- 我的 ----

    private void settings() {
        Ui.add(content, Ui.heading(this, "我的", 24), 0);
        JSONObject session = CloudSession.snapshot(this);
        boolean connected = CloudSession.connected(this);
        Ui.add(content, Ui.eyebrow(this, "账号"), 18);
        card("person", connected ? "已连接 Doit 账号" : "连接 Doit 账号", connected ? "Doit 工作台已连接"
                : words(session.optString("reason"), "never_connected", "云端语音、表达整理与任务执行",
                        "user_disconnected", "已断开连接，点按重新连接", "云端连接已过期或撤销，请重新连接"), () -> {
            if (!connected) CloudSession.connect(this);
            else confirm("断开连接", "本机将撤销此设备的云端授权。", () -> {
                CloudSession.disconnect(this);
                render();
            });
        });
        card("spark", "订阅", "查看 Doit 月度订阅", () -> SubscriptionActivity.open(this));

        Ui.add(content, Ui.eyebrow(this, "语音输入"), 18);
        card("mic", "识别引擎", VoicePreferences.engineName(this), () -> VoicePreferences.chooseEngine(this, this::render));
        card("shield", "云端语音授权", VoicePreferences.cloudAudio(this) ? "已授权" : "未授权", () -> VoicePreferences.cloudConsent(this, this::render));
        card("spark", "云端润色", VoicePreferences.polishLabel(this), () -> VoicePreferences.textConsent(this, this::render));
        choice("语言", "language", "zh-CN", "zh-CN", "en-US", "vi-VN", "auto");
        choice("写作风格", "writing_style", "natural", "natural", "formal", "casual");
        toggle("自动标点", "punctuate", true);
        toggle("优先离线识别", "prefer_offline", false);
        toggle("快速填入", "quick_insert", true);
        toggle("保存输入历史", "input_history", false);
        card("search", "自定义词典", "每行一条：原词=替换", () -> edit("自定义词典", dictionaryText(), text -> {
            JSONArray entries = new JSONArray();
            for (String line : text.split("\n")) {
                String[] pair = line.split("=", 2);
                try {
                    if (pair.length == 2) entries.put(new JSONObject().put("from", pair[0].trim()).put("to", pair[1].trim()));
                } catch (Exception ignored) {
                }
            }
            Prefs.get(this).edit().putString("dictionary", entries.toString()).apply();
            render();
        }));
        card("memory", "输入历史", "查看或清除", () -> run(() -> new DictationHistory(this).list(), list -> {
            StringBuilder text = new StringBuilder();
            JSONArray items = (JSONArray) list;
            for (int i = 0; i < items.length(); i++) text.append(items.optJSONObject(i).optString("text")).append("\n\n");
            new AlertDialog.Builder(this).setTitle("输入历史").setMessage(text.length() == 0 ? "暂无记录" : text.toString())
                    .setNegativeButton("清除", (d, w) -> run(() -> { new DictationHistory(this).clear(); return null; }, null))
                    .setPositiveButton("关闭", null).show();
        }));
        card("waves", "离线模型", LocalTranscriber.ready(this) ? "已就绪" : "点按准备", () -> LocalTranscriber.warmup(this,
                new LocalTranscriber.Callback() {
                    @Override public void onSuccess(String text) { render(); }
                    @Override public void onError(String detail) { toast(detail); }
                }));

        Ui.add(content, Ui.eyebrow(this, "悬浮入口"), 18);
        card("spark", "恢复入口", FlowOverlayService.stateDescription(this), () -> {
            if (Settings.canDrawOverlays(this)) FlowOverlayService.restore(this, true);
            else startActivity(new Intent(this, SetupActivity.class));
            render();
        });
        card("close", "停止入口", FlowOverlayService.isRunning() ? "运行中" : "未运行", () ->
                startService(new Intent(this, FlowOverlayService.class).setAction(FlowOverlayService.ACTION_STOP)));
        float opacity = Prefs.get(this).getFloat("bubble_opacity", .9f);
        card("waves", "透明度", String.valueOf(opacity), () -> {
            float next = opacity >= .9f ? .5f : opacity + .2f;
            Prefs.get(this).edit().putFloat("bubble_opacity", next).apply();
            FlowOverlayService.refreshState();
            render();
        });
        toggle("一直显示入口", "always_show", true);

        Ui.add(content, Ui.eyebrow(this, "提醒"), 18);
        card("shield", "通知权限", checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                ? "已允许" : "点按允许", () -> requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 62));
        card("shield", "准时提醒", ReminderDelivery.exactAvailable(this) ? "已允许" : "点按前往设置",
                () -> startActivity(ReminderDelivery.exactPermissionIntent(this)));
        card("shield", "全屏来电式提醒", ReminderDelivery.fullScreenAvailable(this) ? "已允许" : "点按前往设置",
                () -> startActivity(ReminderDelivery.fullScreenPermissionIntent(this)));
        boolean voice = ReminderDelivery.voiceEnabled(this);
        card("mic", "语音提醒", voice ? "已开启" : "已关闭", () -> run(() -> {
            ReminderDelivery.setVoiceEnabled(this, !voice);
            return null;
        }, r -> render()));
        toggle("云端任务通知", "cloud_notifications", true);
        card("chat", "对话建议", "主动建议与通知", () -> ChatProactiveUi.open(this, this::render));
    }

    private String dictionaryText() {
        StringBuilder text = new StringBuilder();
        try {
            JSONArray entries = new JSONArray(Prefs.get(this).getString("dictionary", "[]"));
            for (int i = 0; i < entries.length(); i++) {
                text.append(entries.getJSONObject(i).optString("from")).append('=')
                        .append(entries.getJSONObject(i).optString("to")).append('\n');
            }
        } catch (Exception ignored) {
        }
        return text.toString().trim();
    }

    private void toggle(String title, String key, boolean fallback) {
        boolean on = Prefs.get(this).getBoolean(key, fallback);
        card(on ? "check" : "close", title, on ? "已开启" : "已关闭", () -> {
            Prefs.get(this).edit().putBoolean(key, !on).apply();
            FlowOverlayService.refreshState();
            render();
        });
    }

    private void choice(String title, String key, String fallback, String... values) {
        String current = Prefs.get(this).getString(key, fallback);
        card("search", title, current, () -> new AlertDialog.Builder(this).setTitle(title).setItems(values, (d, which) -> {
            Prefs.get(this).edit().putString(key, values[which]).apply();
            render();
        }).show());
    }

    // ---- helpers ----

    private interface Text { void accept(String text); }

    private void card(String icon, String title, String subtitle, Runnable action) {
        Ui.add(content, Ui.cardRow(this, icon, title, subtitle, action), 10);
    }

    private void edit(String title, String value, Text done) {
        EditText field = new EditText(this);
        field.setText(value);
        new AlertDialog.Builder(this).setTitle(title).setView(field)
                .setPositiveButton("确定", (d, w) -> done.accept(field.getText().toString()))
                .setNegativeButton("取消", null).show();
    }

    private void confirm(String title, String message, Runnable yes) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton("同意", (d, w) -> yes.run()).setNegativeButton("暂不", null).show();
    }

    private void run(Work work, Done done) {
        io.execute(() -> {
            try {
                Object result = work.run();
                main.post(() -> {
                    if (done != null && !isFinishing()) done.done(result);
                });
            } catch (Exception e) {
                String message = e.getMessage() == null || e.getMessage().isEmpty() ? "操作未完成，请重试" : e.getMessage();
                main.post(() -> toast(SubscriptionAccess.displayError(message)));
            }
        });
    }

    /** The words a person reads for a state code: pairs of code and words, then the words for any other code. */
    private static String words(String code, String... pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2) if (pairs[i].equals(code)) return pairs[i + 1];
        return pairs[pairs.length - 1];
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private int dp(int value) { return Ui.dp(this, value); }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        render();
    }
}
