/*
 * Runs a bottom-sheet voice dictation screen. Speech is captured with one of three engines (cloud,
 * offline or the platform recognizer), optionally cleaned up by a cloud formatting call, and then
 * delivered in one of four ways: typed into the text field of another app, copied to the
 * clipboard, returned to a practice caller, or queued as a task for the agent. Two counters keep
 * late results from acting on the wrong attempt. speechGeneration tags each capture, so callbacks
 * from a cancelled capture are dropped. formatGeneration tags each formatting or auto-insert
 * attempt, so results that arrive after the user edits, restores, switches or leaves are
 * discarded. All view and state changes run on the main thread; only formatting and history writes
 * run on worker threads, and they hand results back through handler.
 */
package ai.docu.doitflow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also implements RecognitionListener itself. The platform recognizer does not call it directly:
 * it calls a wrapper in startSystem, which forwards to these methods only while that capture is
 * still current.
 */
public class VoiceActivity extends Activity implements RecognitionListener {
    /**
     * mode is always either "input" or "agent". committed holds the transcript text present when
     * the current capture started, and new speech is appended after it.
     */
    private String mode = "input", targetToken = "", context = "", committed = "";
    private String origin = "user_voice_note";
    private boolean compact, practice, chatPractice, autoSubmit;
    private EditText transcript;
    private TextView status, route, engineBadge;
    private Button speak, submit, inputTab, agentTab;
    private VoiceMeter meter;
    private SpeechRecognizer recognizer;
    private SystemSpeechText.Accumulator systemTexts;
    private CheckBox allowPublic;
    private CloudSpeech cloud;
    private OfflineSpeech offline;
    private VoicePracticeProof practiceProof;
    private JSONArray approvedSources = new JSONArray();
    /**
     * formatGeneration is bumped whenever pending formatting or auto-insert work must be
     * abandoned. speechGeneration is bumped for every new or cancelled capture and serves as the
     * capture id.
     */
    private long formatGeneration, speechGeneration;
    /**
     * rawTranscript is the unformatted recognized text accumulated across captures. committedRaw
     * is its counterpart to committed. lastRendered is the last text this activity itself wrote
     * into the field, used to detect whether the user edited it since.
     */
    private String activeEngine = "", rawTranscript = "", committedRaw = "", lastRendered = "";
    private boolean listening, recognitionNeedsReview;
    private boolean autoStarted, destroyed, resumed;
    /**
     * Cloud capture flags. cloudCaptureStarted becomes true once the engine reports ready.
     * cloudStopRequested becomes true once the user or the engine ends capture, after which meter
     * levels are ignored and the button stays locked.
     */
    private boolean cloudCaptureStarted, cloudStopRequested;
    private String cloudPhase = "preparing";
    private final Handler handler = new Handler();

    /**
     * Reads the target token from the accessibility service before this activity comes to the
     * front, so it names the field that was focused at the moment of the call. An empty token
     * means there is no field to insert into. Android requires FLAG_ACTIVITY_NEW_TASK when the
     * starting context is not an Activity.
     */
    public static void open(Context c, String mode) {
        String source = DocuAccessibilityService.instance == null ? "" : DocuAccessibilityService.instance.captureTarget();
        Intent intent = new Intent(c, VoiceActivity.class)
                .putExtra("mode", mode).putExtra("target_token", source).putExtra("auto_start", true);
        if (!(c instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Any mode value other than "agent", including a missing one, falls back to "input".
        mode = "agent".equals(getIntent().getStringExtra("mode")) ? "agent" : "input";
        targetToken = getIntent().getStringExtra("target_token");
        if (targetToken == null) targetToken = "";
        context = getIntent().getStringExtra("context");
        if (context == null) context = "";
        practice = getIntent().getBooleanExtra("practice", false);
        chatPractice = practice && "chat".equals(getIntent().getStringExtra("practice_destination"));
        // Auto-submit needs both the caller's quick_input flag and the user preference, which
        // defaults to on.
        autoSubmit = getIntent().getBooleanExtra("quick_input", false)
                && Prefs.get(this).getBoolean("quick_insert", true);
        // A missing or malformed approved_context extra leaves the source list empty instead of
        // failing creation.
        try { approvedSources = new JSONArray(value(getIntent().getStringExtra("approved_context"))); }
        catch (Exception ignored) { approvedSources = new JSONArray(); }
        if ("user_shared_text".equals(getIntent().getStringExtra("origin")))
            origin = "user_shared_text";
        // The compact sheet is used only when text can be inserted straight back into a known
        // field without user review. Example: quick_input true, preference on, mode "input" and a
        // non-empty token gives compact; dropping any one of these gives the full sheet.
        compact = autoSubmit && mode.equals("input") && !targetToken.isEmpty();
        if (compact) buildCompact();
        else build();
        // Restoring from saved state runs after the views are built, so the saved text overrides
        // any prefill. Setting autoStarted stops onResume from starting capture again after a
        // recreation. update() relabels the views for the restored mode.
        if (state != null) {
            transcript.setText(state.getString("text", ""));
            context = state.getString("context", context);
            mode = state.getString("mode", mode);
            autoStarted = true;
            practiceProof = VoicePracticeProof.single("cloud",
                    true, "", "", state.getString("proof_session"), state.getString("proof_raw"));
            update();
        }
    }

    private String value(String text) { return text == null ? "" : text; }

    /**
     * Compact layout: a header with a close button, a short transcript field of up to three lines,
     * a meter and two actions. It has no mode tabs, source note, public-web checkbox or
     * more-actions entry, so allowPublic, inputTab and agentTab stay null. update() and submit()
     * check for that.
     */
    private void buildCompact() {
        Ui.window(this); getWindow().setStatusBarColor(0x00000000);
        getWindow().setNavigationBarColor(0x00000000);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout root = Ui.column(this);
        root.setGravity(Gravity.BOTTOM); root.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 10));
        root.setBackgroundColor(0x08203C2F); Ui.insets(root);
        LinearLayout card = Ui.card(this);
        android.graphics.drawable.GradientDrawable d = Ui.glass(this, 25);
        d.setColors(new int[]{0xFEFFFBF4, 0xF8FAF5EC}); card.setBackground(d);
        card.setPadding(Ui.dp(this, 15), Ui.dp(this, 8), Ui.dp(this, 15), Ui.dp(this, 13));
        card.setElevation(Ui.dp(this, 12));
        LinearLayout header = Ui.row(this); header.addView(Ui.logo(this, 25));
        route = Ui.text(this, "", 11, Ui.FOREST); Ui.weighted(header, route, 10);
        header.addView(Ui.iconButton(this, "close", "取消语音输入", this::finish));
        Ui.add(card, header, 0); addEngineBadge(card);
        // Fields created here are the same ones build() creates, so every later method can use
        // transcript, meter, status, speak and submit whichever layout was chosen.
        transcript = new EditText(this); transcript.setTextColor(Ui.INK); transcript.setTextSize(17);
        transcript.setHint("说话就好，结束后填回原处。"); transcript.setHintTextColor(Ui.MUTED);
        transcript.setBackgroundColor(0); transcript.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 3));
        transcript.setMinLines(1); transcript.setMaxLines(3); Ui.add(card, transcript, 1);
        meter = new VoiceMeter(this); card.addView(meter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 18)));
        status = Ui.text(this, "正在准备…", 10, Ui.MUTED); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Ui.add(card, status, 3);
        LinearLayout actions = Ui.row(this); speak = Ui.action(this, "开始说话", "mic", false, this::toggleSpeech);
        submit = Ui.action(this, "填入输入框", "check", true, this::submit);
        Ui.weighted(actions, speak, 0); Ui.weighted(actions, submit, 8);
        Ui.add(card, actions, 11); root.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // clearFocus together with SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the keyboard from opening
        // over the sheet before the user speaks.
        setContentView(root); update(); transcript.clearFocus();
    }

    private void build() {
        Ui.window(this); getWindow().setStatusBarColor(0x00000000);
        // Blurs the app behind the sheet. setBlurBehindRadius takes effect only together with
        // FLAG_BLUR_BEHIND.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        WindowManager.LayoutParams window = getWindow().getAttributes();
        window.setBlurBehindRadius(Ui.dp(this, 12)); getWindow().setAttributes(window);
        getWindow().setNavigationBarColor(0x00000000);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout root = Ui.column(this);
        root.setGravity(Gravity.BOTTOM); root.setPadding(Ui.dp(this, 9), Ui.dp(this, 18), Ui.dp(this, 9), Ui.dp(this, 12));
        root.setBackgroundColor(0x14203C2F); Ui.insets(root);
        ScrollView sheetScroll = new ScrollView(this); sheetScroll.setFillViewport(false);
        LinearLayout card = Ui.card(this);
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 17), Ui.dp(this, 20), Ui.dp(this, 18));
        android.graphics.drawable.GradientDrawable gradient = Ui.glass(this, 26); gradient.setColors(new int[]{0xFEFFFBF4, 0xF8FAF5EC});
        card.setBackground(gradient); card.setElevation(Ui.dp(this, 14));
        sheetScroll.addView(card); root.addView(sheetScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        LinearLayout head = Ui.row(this); Ui.weighted(head, Ui.brand(this, true), 0); head.addView(Ui.iconButton(this, "close", "取消并收起", this::finish));
        Ui.add(card, head, 0);
        LinearLayout tabs = Ui.row(this); tabs.setBackground(Ui.bg(0xFFEDEBDD, 22, this));
        tabs.setPadding(Ui.dp(this,3),Ui.dp(this,3),Ui.dp(this,3),Ui.dp(this,3));
        inputTab = Ui.button(this, "输入给别人", mode.equals("input"), () -> switchMode("input"));
        agentTab = Ui.button(this, "交给 Doit", mode.equals("agent"), () -> switchMode("agent"));
        inputTab.setElevation(0); agentTab.setElevation(0);
        Ui.weighted(tabs, inputTab, 0); Ui.weighted(tabs, agentTab, 4); Ui.add(card, tabs, 18);
        // In chat practice the destination is fixed, so the mode tabs are hidden to keep the user
        // from switching to agent mode.
        if (chatPractice) tabs.setVisibility(View.GONE);
        route = Ui.text(this, "", 11, Ui.FOREST); Ui.add(card, route, 18); addEngineBadge(card);
        transcript = new EditText(this); transcript.setTextSize(21); transcript.setTextColor(Ui.INK);
        transcript.setHintTextColor(0xFF9A9A88); transcript.setGravity(Gravity.TOP);
        transcript.setBackgroundColor(0); transcript.setMinLines(2); transcript.setMaxLines(5);
        transcript.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 8));
        transcript.setHint(mode.equals("input") ? "把想说的，说出来。" : "想做什么，交代一句。 ");
        // Prefill is applied only in the full layout. The compact layout always starts empty
        // unless state is restored.
        transcript.setText(value(getIntent().getStringExtra("prefill"))); Ui.add(card, transcript, 0);
        // The note appears only when there is attached context or at least one approved source.
        // Its label shows the source count when there are sources, or a generic visible-text label
        // otherwise.
        if (!context.isEmpty() || approvedSources.length() > 0) {
            TextView note = Ui.chip(this, "已附上 " + (approvedSources.length() > 0
                    ? approvedSources.length() + " 条来源" : "当前可见文字") + " · 点此核对");
            note.setOnClickListener(view -> {
                // Builds the preview from the raw context followed by each source's label and
                // text. A source label falls back first to source_label and then to a fixed
                // default. Entries that are not JSON objects are skipped.
                StringBuilder visible = new StringBuilder(context);
                for (int index = 0; index < approvedSources.length(); index++) {
                    JSONObject source = approvedSources.optJSONObject(index);
                    if (source == null) continue;
                    visible.append("\n\n").append(source.optString("label",
                            source.optString("source_label", "记忆来源"))).append("\n")
                            .append(source.optString("text"));
                }
                new AlertDialog.Builder(this).setTitle("本次附带原文")
                        .setMessage(visible.toString()
                                + "\n\n只有点击“交给 Doit”后才会上传这些文字。原音留在本机。")
                        .setPositiveButton("保留", null)
                        .setNegativeButton("移除来源", (dialog, which) -> {
                            // Removing the sources clears both context and approvedSources, so
                            // later memory saves and agent submissions carry neither.
                            context = "";
                            approvedSources = new JSONArray();
                            note.setVisibility(View.GONE);
                        }).show();
            });
            Ui.add(card, note, 8); }
        allowPublic = new CheckBox(this);
        allowPublic.setText("允许查询公开网页（本次指令关键词或分享的网址）");
        allowPublic.setTextSize(11); allowPublic.setTextColor(Ui.MUTED);
        // Public web lookup is off by default for every sheet. update() hides the checkbox in
        // input mode, and submit() reads it only for agent jobs.
        allowPublic.setChecked(false); Ui.add(card, allowPublic, 7);
        meter = new VoiceMeter(this); Ui.add(card, meter, 9); meter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 30)));
        status = Ui.text(this, "轻点开始，结束后可编辑。", 10, Ui.MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Ui.add(card, status, 7);
        LinearLayout actions = Ui.row(this);
        speak = Ui.action(this, "开始说话", "mic", false, this::toggleSpeech);
        submit = Ui.action(this, "", "arrow", true, this::submit); Ui.weighted(actions, speak, 0); Ui.weighted(actions, submit, 9);
        Ui.add(card, actions, 16);
        LinearLayout assist = Ui.row(this);
        Ui.weighted(assist, Ui.text(this, "主动开始才收音 · 不自动发送", 10, Ui.MUTED), 0);
        TextView more = Ui.text(this, "更多", 11, Ui.FOREST);
        more.setPadding(Ui.dp(this,12),Ui.dp(this,10),0,Ui.dp(this,6));
        more.setOnClickListener(view -> moreActions());
        assist.addView(more);
        Ui.add(card, assist, 7);
        update(); transcript.clearFocus();
    }

    /**
     * Item 0 saves local memory, item 1 starts the reminder review, and item 2 restores the raw
     * recognized text. The order of the item array must match these index checks.
     */
    private void moreActions() {
        new AlertDialog.Builder(this).setTitle("这句话，还可以…")
                .setItems(new String[]{"存为本机记忆", "创建手机提醒", "恢复最初识别的原话"}, (dialog, index) -> {
                    String text = transcript.getText().toString().trim();
                    if (index == 2) {
                        // Bumping formatGeneration first ensures that a formatting result still in
                        // flight cannot overwrite the restored text. Setting lastRendered keeps
                        // the next capture's committedRaw tied to the raw text.
                        formatGeneration++;
                        if (!rawTranscript.isEmpty()) {
                            transcript.setText(rawTranscript);
                            transcript.setSelection(transcript.length());
                            lastRendered = rawTranscript;
                        }
                        // While listening, the buttons must stay as startSpeech left them, so they
                        // are re-enabled only when idle.
                        if (!listening) {
                            submit.setEnabled(true); speak.setEnabled(true);
                            status.setText("已恢复识别原话 · 请核对后填入");
                        }
                        return;
                    }
                    if (index == 1) {
                        if (text.isEmpty()) { status.setText("先说明提醒事项"); return; }
                        reviewReminder(text);
                        return;
                    }
                    // Memory text is the spoken text, then the attached context, then each source
                    // under its label (default label otherwise). Any part may be empty, but the
                    // whole must not be.
                    StringBuilder memory = new StringBuilder(text);
                    if (!context.isEmpty()) memory.append("\n\n").append(context);
                    for (int sourceIndex = 0; sourceIndex < approvedSources.length(); sourceIndex++) {
                        JSONObject source = approvedSources.optJSONObject(sourceIndex);
                        if (source == null) continue;
                        memory.append("\n\n").append(source.optString("label", "原文"))
                                .append("\n").append(source.optString("text"));
                    }
                    if (memory.toString().trim().isEmpty()) {
                        status.setText("先说一句话或分享一段内容");
                        return;
                    }
                    try {
                        // Shared text is stored with an unverified source and a shared-content
                        // label. Voice notes are stored under this app's package name. A failure
                        // leaves the sheet open so the user can retry.
                        new MemoryStore(this).addText(origin.equals("user_shared_text")
                                        ? "unverified" : getPackageName(),
                                origin.equals("user_shared_text") ? "用户主动分享" : "随手语音",
                                memory.toString().trim(), origin);
                        Toast.makeText(this, "已保存为记忆", Toast.LENGTH_SHORT).show();
                        finish();
                    } catch (Exception error) {
                        status.setText("记忆没有保存成功，请重试");
                    }
                }).show();
    }

    /**
     * The badge shows the current engine name and opens the engine chooser. Switching is refused
     * while a capture is running because the active engine is fixed in startSpeech.
     */
    private void addEngineBadge(LinearLayout card) {
        engineBadge = Ui.text(this, "识别 · " + VoicePreferences.engineName(this) + " · 切换", 10, Ui.FOREST);
        engineBadge.setPadding(0, Ui.dp(this,7), 0, Ui.dp(this,5));
        engineBadge.setOnClickListener(view -> {
            if (listening) { status.setText("先结束这次说话，再切换识别方式"); return; }
            // Engine choice changes how text is produced, so any pending formatting or auto-insert
            // for the old text is abandoned, and the controls that formatting locked are released.
            formatGeneration++; submit.setEnabled(true); speak.setEnabled(true);
            VoicePreferences.chooseEngine(this, () -> {
                engineBadge.setText("识别 · " + VoicePreferences.engineName(this) + " · 切换");
                status.setText("识别方式已切换 · 点麦克风开始");
            });
        });
        Ui.add(card, engineBadge, 2);
    }

    /**
     * Bumping speechGeneration makes every callback of the capture being cancelled fail
     * currentSpeech. It also cancels whichever engines exist, even ones from earlier captures. The
     * UI is not re-enabled here; callers such as startSpeech, switchMode and onPause each set the
     * buttons they need.
     */
    private void cancelCapture() {
        speechGeneration++;
        cloudStopRequested = true;
        if (cloud != null) cloud.cancel();
        if (offline != null) offline.cancel();
        if (recognizer != null) recognizer.cancel();
        if (systemTexts != null) systemTexts.cancel();
        listening = false;
        if (meter != null) meter.setActive(false);
    }

    /**
     * Switching mode mid-capture cancels the capture and restores the idle controls, then relabels
     * everything for the new mode.
     */
    private void switchMode(String selected) { formatGeneration++;
        if (listening) cancelCapture();
        mode = selected; transcript.setEnabled(true); speak.setEnabled(true); speak.setText("开始说话"); submit.setEnabled(true); update(); }
    /**
     * Labels follow a fixed precedence: practice (chat or plain) first, then input mode with or
     * without a target field, then agent mode. Example: practice false, mode "input", empty
     * targetToken gives the copy-to-clipboard wording on both route and submit.
     */
    private void update() {
        boolean input = mode.equals("input");
        if (allowPublic != null) allowPublic.setVisibility(input ? View.GONE : View.VISIBLE);
        route.setText(practice ? chatPractice
                ? "对话草稿 · 返回后核对并发送"
                : "练习区 · 这次不会发给任何人"
                : input ? (targetToken.isEmpty() ? "输入模式 · 复制文字后自行粘贴"
                        : "输入模式 · 填入 " + (DocuAccessibilityService.instance == null ? "原输入框" : DocuAccessibilityService.instance.targetLabel(targetToken)))
                : "执行通道 · 提交后收起，结果回来再通知你");
        submit.setText(practice ? (chatPractice ? "放入对话草稿" : "放入练习区")
                : input ? (targetToken.isEmpty() ? "复制文字" : "填入输入框") : "交给 Doit");
        // Tabs exist only in the full layout. The selected tab gets the filled background and
        // light text, the other is transparent.
        if (inputTab != null) {
            inputTab.setBackground(Ui.bg(input ? Ui.FOREST : 0x00000000, 20, this));
            inputTab.setTextColor(input ? Ui.LIGHT : Ui.INK);
            agentTab.setBackground(Ui.bg(!input ? Ui.FOREST : 0x00000000, 20, this));
            agentTab.setTextColor(input ? Ui.INK : Ui.LIGHT);
        }
    }

    /**
     * A second tap while listening stops the capture. Before starting, the memory recorder must
     * release the microphone: the dialog sends a pause action to RecordService and retries after
     * 500 ms, and startSpeech re-checks the state in case the pause has not landed yet.
     */
    private void toggleSpeech() {
        if (listening) { stopSpeech(); return; }
        if ("recording".equals(RecordService.currentState())
                || "starting".equals(RecordService.currentState())) {
            new AlertDialog.Builder(this).setTitle("先暂停记忆录音")
                    .setMessage("语音输入需要使用麦克风。暂停后，已录内容仍会保留；稍后可从记忆页恢复。")
                    .setNegativeButton("取消", null).setPositiveButton("暂停并说话", (dialog, which) -> {
                        startService(new Intent(this, RecordService.class)
                                .setAction(RecordService.ACTION_PAUSE));
                        handler.postDelayed(this::startSpeech, 500);
                    }).show();
            return;
        }
        startSpeech();
    }

    private void startSpeech() {
        // Checks run in a fixed order: lifecycle, recorder, mic permission, engine support, then
        // consent for the system engine. Each failure shows a message or a dialog and returns
        // without touching the current transcript or capture.
        if (destroyed || !resumed) return;
        if ("recording".equals(RecordService.currentState())
                || "starting".equals(RecordService.currentState())) {
            status.setText("记忆录音尚未暂停，请稍候再点说话");
            return;
        }
        // Request code 41 brings onRequestPermissionsResult back here once permission is granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 41); return;
        }
        String selectedEngine = VoicePreferences.engine(this);
        if (selectedEngine.equals("cloud")
                && !VoicePreferences.cloudLanguageSupported(this)) {
            status.setText("当前语言不支持 Doit 云端识别，请点上方选择手机系统，或切换中文/English");
            return;
        }
        if (selectedEngine.equals("system")
                && !SpeechRecognizer.isRecognitionAvailable(this)) {
            status.setText("手机没有可用的系统语音服务；可点上方选择云端或离线中文");
            return;
        }
        // Consent is asked once and then stored. The dialog's positive button calls startSpeech
        // again, which now passes this check.
        if (selectedEngine.equals("system")
                && !Prefs.get(this).getBoolean("speech_consent", false)) {
            new AlertDialog.Builder(this).setTitle("使用手机系统语音服务？")
                    .setMessage("本次说话由手机配置的语音服务识别，服务可能联网处理音频。语言、标点和专有名词支持取决于该服务。\n\n"
                            + "此同意不会开启 Doit 云语音或记忆上传。结果可编辑，内容由你发送。")
                    .setNegativeButton("暂不", null).setPositiveButton("同意并开始", (dialog, which) -> {
                        Prefs.get(this).edit().putBoolean("speech_consent", true).apply();
                        startSpeech();
                    }).show();
            return;
        }
        // Resets all per-capture state before choosing the id. cancelCapture bumps
        // speechGeneration itself, so the capture id taken below is always newer than the
        // cancelled one.
        practiceProof = null; cancelCapture();
        formatGeneration++;
        recognitionNeedsReview = false;
        activeEngine = selectedEngine;
        cloudStopRequested = false; cloudCaptureStarted = false;
        cloudPhase = "preparing";
        long captureId = ++speechGeneration;
        // Text already in the field is kept, and new speech joins after it. committedRaw reuses
        // rawTranscript only when the field still shows exactly what was last rendered. Example:
        // after a formatted result that the user did not edit, the raw history continues; after a
        // user edit, the edited text becomes the raw base.
        committed = transcript.getText().toString();
        committedRaw = (committed.equals(lastRendered) && !rawTranscript.isEmpty())
                ? rawTranscript : committed;
        // The transcript is locked during capture so that partial results, which rewrite the whole
        // field, cannot clobber typing.
        listening = true; transcript.setEnabled(false); submit.setEnabled(false); speak.setEnabled(true);
        speak.setText("结束说话"); engineBadge.setText("识别 · " + VoicePreferences.engineName(this) + " · 切换");
        if (selectedEngine.equals("cloud")) startCloud(captureId);
        else if (selectedEngine.equals("offline")) startOffline(captureId);
        else startSystem(captureId);
    }

    /**
     * A callback is acted on only if the activity is alive and in the foreground, a capture is
     * running, and that capture is the latest one started.
     */
    private boolean currentSpeech(long id) {
        return !destroyed && resumed && listening && speechGeneration == id;
    }

    private String listeningLabel() {
        return "正在听 · " + (activeEngine.equals("cloud")
                ? "Doit 云端" : activeEngine.equals("offline")
                ? "离线中文（基础）" : "手机系统") + " · 轻点结束";
    }

    /**
     * Ends the capture without a transcript: existing text is kept and the controls are unlocked
     * for a retry. If the message is recognized as an access or plan message, the subscription
     * prompt is also shown.
     */
    private void speechError(long id, String message) {
        if (!currentSpeech(id)) return;
        listening = false; meter.setActive(false); transcript.setEnabled(true);
        submit.setEnabled(true); speak.setEnabled(true); speak.setText("重新说话");
        status.setText(message);
        if (SubscriptionAccess.isAccessMessage(message)) SubscriptionAccess.prompt(this);
    }

    /**
     * Partial text is joined with a plain space (cjk false), so live display may differ from the
     * final result, which uses CJK-aware joining.
     */
    private void liveText(long id, String displayed) {
        if (!currentSpeech(id)) return;
        transcript.setText(join(committed, displayed, false));
        status.setText(activeEngine.equals("cloud")
                ? cloudPhaseLabel() : listeningLabel());
    }

    /**
     * The label is derived from the stop flag first, then the ready flag, then the phase. Any
     * unknown phase falls through to the preparing label.
     */
    private String cloudPhaseLabel() {
        if (cloudStopRequested) {
            return cloudPhase.equals("buffer_full")
                    ? "连接较慢，已暂停收音 · 正在处理已录内容"
                    : "已停止收音 · 正在识别刚才的话";
        }
        if (!cloudCaptureStarted) return "正在准备麦克风…";
        if (cloudPhase.equals("capturing_connecting")) {
            return "正在听 · 可以开始说话，云端连接中";
        }
        if (cloudPhase.equals("streaming")) {
            return "正在听 · 云端识别中 · 轻点结束";
        }
        if (cloudPhase.equals("draining")
                || cloudPhase.equals("finalizing")) {
            return "已停止收音 · 正在识别刚才的话";
        }
        return "正在准备麦克风…";
    }

    /**
     * Phases outside the listed five are ignored. buffer_full, draining and finalizing all mean
     * capture has ended on the engine side, so they lock the speak button exactly as a user stop
     * would. The other two re-enable it only if capture has started and no stop was requested.
     */
    private void cloudPhaseChanged(long id, String phase) {
        if (!currentSpeech(id)) return;
        if (!Arrays.asList("capturing_connecting",
                "streaming", "buffer_full",
                "draining", "finalizing").contains(phase)) return;
        cloudPhase = phase;
        if (phase.equals("buffer_full")
                || phase.equals("draining")
                || phase.equals("finalizing")) {
            cloudStopRequested = true;
            meter.setActive(false);
            speak.setText("正在识别…");
            speak.setEnabled(false);
        } else if (!cloudStopRequested && cloudCaptureStarted) {
            meter.setActive(true);
            speak.setText("结束说话");
            speak.setEnabled(true);
        }
        status.setText(cloudPhaseLabel());
    }

    /**
     * CloudSpeech reports through the OfflineSpeech.Listener interface. Every callback is bound to
     * the captureId of this start, so a superseded cloud session cannot touch the UI.
     */
    private void startCloud(long captureId) {
        status.setText("正在准备麦克风…");
        cloud = new CloudSpeech(this, new OfflineSpeech.Listener() {
            @Override public void onReady() {
                // A session that became ready after it was superseded is cancelled here, so the
                // microphone is not left open.
                if (!currentSpeech(captureId)) { cloud.cancel(); return; }
                cloudCaptureStarted = true;
                if (!cloudStopRequested) {
                    // A streaming phase may arrive before onReady. Keeping it prevents a downgrade
                    // to the connecting label.
                    if (!cloudPhase.equals("streaming"))
                        cloudPhase = "capturing_connecting";
                    status.setText(cloudPhaseLabel());
                    meter.setActive(true);
                }
            }
            @Override public void onPhase(String phase) { cloudPhaseChanged(captureId, phase); }
            @Override public void onLatency(String stage, long milliseconds) {
                // Only stage names of 1 to 40 lowercase letters or underscores with non-negative
                // timings are logged. Anything else is dropped silently.
                if (!stage.matches("[a-z_]{1,40}") || milliseconds < 0) return;
                Log.d("DoitSpeechTiming", stage + "=" + milliseconds + "ms");
            }
            @Override public void onPartial(String text) { liveText(captureId, text); }
            @Override public void onLevel(float level) {
                if (!currentSpeech(captureId) || cloudStopRequested) return;
                meter.level(level);
            }
            @Override public void onResult(String text) {
                if (currentSpeech(captureId)) finishTranscript(text);
            }
            @Override public void onError(String message) {
                speechError(captureId, message + " · 点上方可切换识别方式");
            }
        });
        cloud.start();
    }

    /**
     * The status message depends on whether the local model is already prepared, because the first
     * run may take noticeably longer.
     */
    private void startOffline(long captureId) {
        status.setText(LocalTranscriber.ready(this) ? "正在准备离线中文…"
                : "首次准备离线中文模型，可收起取消…");
        offline = new OfflineSpeech(this, new OfflineSpeech.Listener() {
            @Override public void onReady() {
                if (!currentSpeech(captureId)) { offline.cancel(); return; }
                status.setText(listeningLabel()); meter.setActive(true);
            }
            @Override public void onLevel(float level) {
                if (currentSpeech(captureId)) meter.level(level);
            }
            @Override public void onPartial(String text) { liveText(captureId, text); }
            @Override public void onResult(String text) {
                if (currentSpeech(captureId)) finishTranscript(text);
            }
            // The offline engine can deliver a raw text and a separate cleaned body. Both go to
            // finishTranscript, which keeps the raw for history and formats from the pair.
            @Override public void onFinalResult(String raw, String body) {
                if (currentSpeech(captureId)) finishTranscript(raw, body);
            }
            @Override public void onError(String message) { speechError(captureId, message); }
        });
        offline.start();
    }

    /**
     * Any earlier platform recognizer is destroyed before a new one is made, so only one
     * recognizer is bound to this activity. The on-device recognizer is used only when the user
     * prefers offline and the device offers it.
     */
    private void startSystem(long captureId) {
        if (recognizer != null) recognizer.destroy();
        boolean offlinePreferred = Prefs.get(this).getBoolean("prefer_offline", false)
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(this);
        recognizer = offlinePreferred
                ? SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
                : SpeechRecognizer.createSpeechRecognizer(this);
        // A fresh accumulator per capture collects segment results. onResults, onSegmentResults
        // and onEndOfSegmentedSession all read it.
        systemTexts = new SystemSpeechText.Accumulator(true);
        // This wrapper gates every platform callback on the capture id before forwarding to the
        // activity's own RecognitionListener methods. Raw audio buffers and generic events are
        // dropped.
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle b) { if (currentSpeech(captureId)) VoiceActivity.this.onReadyForSpeech(b); }
            @Override public void onBeginningOfSpeech() { if (currentSpeech(captureId)) VoiceActivity.this.onBeginningOfSpeech(); }
            @Override public void onRmsChanged(float rms) { if (currentSpeech(captureId)) VoiceActivity.this.onRmsChanged(rms); }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEndOfSpeech() { if (currentSpeech(captureId)) VoiceActivity.this.onEndOfSpeech(); }
            @Override public void onError(int error) { if (currentSpeech(captureId)) VoiceActivity.this.onError(error); }
            @Override public void onResults(Bundle b) { if (currentSpeech(captureId)) VoiceActivity.this.onResults(b); }
            @Override public void onPartialResults(Bundle b) { if (currentSpeech(captureId)) VoiceActivity.this.onPartialResults(b); }
            @Override public void onSegmentResults(Bundle results) { if (currentSpeech(captureId)) VoiceActivity.this.onSegmentResults(results); }
            @Override public void onEndOfSegmentedSession() { if (currentSpeech(captureId)) VoiceActivity.this.onEndOfSegmentedSession(); }
            @Override public void onEvent(int event, Bundle b) { }
        });
        Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognize.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognize.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Prefs.language(this));
        recognize.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognize.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, offlinePreferred);
        recognize.putExtra(RecognizerIntent.EXTRA_ENABLE_FORMATTING,
                RecognizerIntent.FORMATTING_OPTIMIZE_QUALITY);
        recognize.putExtra(RecognizerIntent.EXTRA_HIDE_PARTIAL_TRAILING_PUNCTUATION, true);
        recognize.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION,
                RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS);
        recognize.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 60_000);
        // Up to 50 distinct replacement terms from the user dictionary, each non-empty and at most
        // 80 characters, are passed as biasing strings. A malformed dictionary is ignored, and
        // recognition then starts without biasing.
        ArrayList<String> terms = new ArrayList<>();
        try {
            JSONArray entries = new JSONArray(Prefs.get(this).getString("dictionary", "[]"));
            for (int i = 0; i < entries.length() && terms.size() < 50; i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;
                String term = entry.optString("to").trim();
                if (!term.isEmpty() && term.length() <= 80 && !terms.contains(term)) {
                    terms.add(term);
                }
            }
        } catch (Exception ignored) {}
        if (!terms.isEmpty()) {
            recognize.putStringArrayListExtra(
                    RecognizerIntent.EXTRA_BIASING_STRINGS, terms);
        }
        try {
            status.setText("正在打开手机语音服务…");
            recognizer.startListening(recognize);
            // Ends the capture after 60 seconds if it is still the current one. onPause removes
            // this callback along with all others.
            handler.postDelayed(() -> {
                if (currentSpeech(captureId)) stopSpeech();
            }, 60_000);
        }
        catch (Exception error) {
            speechError(captureId, "无法启动系统语音，可切换到云端或离线中文");
        }
    }

    /**
     * Sends the raw recognized text to the formatting endpoint on a worker thread. expected is the
     * field's text at call time, so any user edit before the reply can be detected. previous is
     * the committed prefix, which the formatted text is appended to.
     */
    private void polish(String raw, boolean autoInsert) {
        long generation = ++formatGeneration;
        String expected = transcript.getText().toString();
        String previous = committed;
        String requestId = UUID.randomUUID().toString();
        String asrSessionId = activeEngine.equals("cloud") && cloud != null
                ? cloud.completedSessionId() : "";
        boolean serverNeedsReview = recognitionNeedsReview;
        // Controls stay locked until the reply is handled. If the result is discarded by a
        // generation change, onResume re-enables them when the activity comes back.
        submit.setEnabled(false); speak.setEnabled(false);
        status.setText("正在整理标点与表达…");
        new Thread(() -> {
            String formatted = expected;
            CloudSession.Credential credential = null;
            boolean reviewRequired = false;
            boolean succeeded = false;
            boolean planDenied = false;
            try {
                credential = CloudSession.requireCredential(this);
                // Consent is checked on the worker too, since it may have been withdrawn after
                // polish was scheduled.
                if (!VoicePreferences.mayPolish(this)) throw new IllegalStateException("consent_changed");
                JSONArray dictionary = new JSONArray(Prefs.get(this).getString("dictionary", "[]"));
                JSONObject body = new JSONObject()
                        .put("request_id", requestId).put("text", raw)
                        .put("locale", formatLocale(Prefs.language(this), raw))
                        .put("style", Prefs.get(this).getString("writing_style", "natural"))
                        .put("custom_words", dictionary);
                if (!asrSessionId.isEmpty()) body.put("dictation_session_id", asrSessionId);
                JSONObject response = CloudClient.request("POST", "/dictations/format",
                        body, credential, 200);
                // The reply is accepted only if it echoes the exact raw text sent, has non-blank
                // text and is at most 12000 characters. Otherwise formatted stays equal to
                // expected and completed stays false.
                if (raw.equals(response.optString("raw_text"))
                        && !response.optString("text").trim().isEmpty()
                        && response.optString("text").length() <= 12000) {
                    formatted = join(previous, response.optString("text"), true);
                    reviewRequired = response.optBoolean("requires_review") || serverNeedsReview;
                    succeeded = true;
                }
            } catch (Exception error) { planDenied = SubscriptionAccess.isAccessError(error); }
            // Java lambdas may capture only effectively final locals, so the worker's results are
            // copied into final variables before posting back.
            CloudSession.Credential activeCredential = credential;
            String candidate = formatted;
            boolean completed = succeeded;
            boolean candidateReview = reviewRequired;
            boolean accessDenied = planDenied;
            handler.post(() -> {
                // Results are dropped if the activity has gone, was paused, or any newer format or
                // capture step has run since this request started.
                if (destroyed || !resumed || generation != formatGeneration) return;
                submit.setEnabled(true); speak.setEnabled(true);
                if (accessDenied) {
                    status.setText("请查看订阅状态。识别原文已保留，可核对后填入。");
                    SubscriptionAccess.prompt(this);
                } else if (!expected.equals(transcript.getText().toString())) {
                    status.setText("已保留你刚才的修改 · 请手动确认填入");
                } else { boolean stillAuthorized = VoicePreferences.mayPolish(this)
                            && activeCredential != null
                            && CloudSession.sameScope(this, activeCredential);
                    if (!stillAuthorized) {
                        status.setText("云端连接或授权已变化 · 已保留原文，请手动确认");
                        return;
                    }
                    transcript.setText(candidate);
                    transcript.setSelection(transcript.length()); lastRendered = candidate;
                    status.setText(!completed ? "云端整理未完成 · 已保留识别文字，请核对后填入"
                            : candidateReview ? "请核对人名、金额与否定词，再填入"
                            : "标点与表达已整理 · 可编辑或恢复原话");
                    // Auto-insert proceeds only for a completed format that the server did not
                    // flag for review, and carries the credential so the scope can be checked once
                    // more before submitting.
                    if (autoInsert && completed && !candidateReview) {
                        queueAutoInsert(candidate, generation, activeCredential);
                    }
                }
            });
        }, "DoitFormatSpeech").start();
    }

    /**
     * Maps a language tag to a locale the formatter is given. Example: "zh-CN" is returned as is;
     * "yue-HK" gives "zh-CN"; "fr-FR" with the sample "你好" gives "zh-CN" because it contains Han
     * characters; "fr-FR" with "bonjour" and a null locale both give "en-US".
     */
    private static String formatLocale(String locale, String sample) {
        if (Arrays.asList("zh-CN", "en-US", "vi-VN", "ja-JP", "ko-KR", "es-ES", "ar")
                .contains(locale)) return locale;
        if (locale != null && locale.startsWith("yue")) return "zh-CN";
        if (sample != null && sample.codePoints().anyMatch(point -> Character.UnicodeScript.of(point)
                == Character.UnicodeScript.HAN)) return "zh-CN";
        return "en-US";
    }

    /**
     * Submits after 180 ms, and only if nothing has changed meanwhile: still resumed, not
     * listening, same format generation, still input mode, and the field still holds exactly this
     * text. A null credential skips the scope check; finishTranscript uses this when no cloud
     * formatting ran.
     */
    private void queueAutoInsert(String textToSubmit, long generation,
                                 CloudSession.Credential expectedCredential) {
        handler.postDelayed(() -> {
            if (destroyed || !resumed || listening
                    || generation != formatGeneration || !mode.equals("input")
                    || !textToSubmit.equals(transcript.getText().toString())) return;
            if (expectedCredential != null && !CloudSession.sameScope(this, expectedCredential)) return;
            submit();
        }, 180);
    }

    /**
     * Joins two fragments. An empty side yields the other, and null counts as empty. With cjk
     * true, two Han characters get a full-width comma between them and a left side ending in
     * listed punctuation is concatenated directly; every other case gets a space. Example: "你好"
     * and "世界" give "你好，世界"; "好。" and "Next" give "好。Next"; "Hi." and "there" give "Hi. there",
     * since "." is not in the list.
     */
    private static String join(String left, String right, boolean cjk) {
        if (left == null || left.isEmpty()) return right == null ? "" : right;
        if (right == null || right.isEmpty()) return left;
        char last = left.charAt(left.length() - 1);
        char first = right.charAt(0);
        if (cjk && Character.UnicodeScript.of(last) == Character.UnicodeScript.HAN
                && Character.UnicodeScript.of(first) == Character.UnicodeScript.HAN)
            return left + "，" + right;
        if (cjk && "。！？!?，,；;：:".indexOf(last) >= 0) return left + right;
        return left + " " + right;
    }

    /**
     * Stopping asks the engine to finish and waits for its result. The cloud path locks the button
     * until a phase or result arrives, the offline path waits for onFinalResult or onResult, and
     * the system path also arms an 8-second fallback.
     */
    private void stopSpeech() {
        if (!listening) return;
        if (activeEngine.equals("cloud") && cloud != null) {
            // The user is done; later level updates are ignored.
            cloudStopRequested = true;
            meter.setActive(false);
            speak.setEnabled(false);
            speak.setText("正在识别…");
            status.setText(cloudPhaseLabel());
            cloud.stop();
            return;
        }
        if (activeEngine.equals("offline") && offline != null) {
            status.setText("正在整理离线识别与停顿…"); offline.stop();
        } else if (activeEngine.equals("system") && recognizer != null) {
            recognizer.stopListening(); status.setText("正在处理刚才的话…");
            long captureId = speechGeneration;
            // If the platform recognizer never delivers final results, this ends the capture with
            // an error after 8 seconds so the controls do not stay locked. Text already shown is
            // kept.
            handler.postDelayed(() -> {
                if (currentSpeech(captureId)) speechError(captureId,
                        "系统未返回最终结果 · 已有文字可手动核对，或切换云端识别");
            }, 8_000);
        }
    }

    /**
     * Code 41 is the microphone request from startSpeech; a grant retries the start once the
     * sheet is resumed, since the result arrives while it is still paused. Code 42 is
     * the notification request made after a reminder is saved, and only a denial needs a message.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code == 41) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) handler.post(this::startSpeech);
            else status.setText("麦克风未授权，仍可手动输入");
        } else if (code == 42 && results.length > 0
                && results[0] != PackageManager.PERMISSION_GRANTED)
            status.setText("提醒已保存；通知未授权，请在任务页查看");
    }

    private void finishTranscript(String raw) {
        finishTranscript(raw, raw);
    }

    /**
     * Ends a capture with a transcript. It records the proof of this dictation, extends
     * rawTranscript with a plain space join, and runs local refinement. The system engine refines
     * its decoded text only, while other engines refine from both raw and refined. The formatted
     * result is joined to committed with CJK rules and becomes lastRendered.
     */
    private void finishTranscript(String raw, String refined) {
        if (raw == null) raw = "";
        if (refined == null) refined = raw;
        String sessionId = activeEngine.equals("cloud") && cloud != null
                ? cloud.completedSessionId() : "";
        // The proof is marked as a server-side session only when the cloud engine reported a
        // completed session id.
        practiceProof = VoicePracticeProof.single(activeEngine, !sessionId.isEmpty(),
                committed, committedRaw, sessionId, raw);
        rawTranscript = join(committedRaw.isEmpty() ? committed : committedRaw, raw, false);
        String formatted = activeEngine.equals("system")
                ? TextRefiner.local(this, refined)
                : TextRefiner.local(this, raw, refined);
        formatted = join(committed, formatted, true);
        lastRendered = formatted;
        transcript.setText(formatted);
        transcript.setSelection(transcript.length());
        listening = false; meter.setActive(false); transcript.setEnabled(true);
        submit.setEnabled(true); speak.setEnabled(true); speak.setText("再说一句");
        // This generation guards the auto-insert queued below. Any later edit, restore, mode
        // switch or pause invalidates it.
        long generation = ++formatGeneration;
        status.setText(raw.trim().isEmpty() ? "没有听清，再说一次试试。"
                : recognitionNeedsReview ? "系统返回了不同候选，请核对后再填入"
                : "已完成 · 可编辑或恢复识别原话");
        // Auto-insert requires non-blank speech, no review flag, input mode, quick-input
        // auto-submit, and a target field or a practice caller.
        boolean instantInput = !raw.trim().isEmpty() && !recognitionNeedsReview
                && mode.equals("input") && autoSubmit
                && (!targetToken.isEmpty() || practice);
        // When cloud formatting is allowed, auto-insert is delegated to polish so that it submits
        // the formatted text; otherwise the locally formatted text is queued directly.
        if (!raw.trim().isEmpty() && mode.equals("input")
                && VoicePreferences.mayPolish(this)) {
            polish(raw, instantInput);
        }
        else if (instantInput) queueAutoInsert(formatted, generation, null);
    }

    /**
     * Practice callers get the text and any dictation proof back as the activity result. Input
     * mode either types into the captured field or copies to the clipboard. Agent mode queues a
     * task with the attached sources.
     */
    private void submit() {
        String content = transcript.getText().toString().trim();
        if (content.isEmpty()) { status.setText("先说一句话，或输入文字"); return; }
        if (practice) {
            Intent result = new Intent().putExtra("text", content);
            if (practiceProof != null) {
                result.putExtra("dictation_session_id", practiceProof.sessionId)
                        .putExtra("dictation_raw_text", practiceProof.raw);
            }
            setResult(RESULT_OK, result);
            finish(); return;
        }
        if (mode.equals("input")) {
            // History is written only when enabled, on a worker with the application context so
            // the write is independent of this activity finishing. The raw transcript is preferred
            // as the source text, and failures are ignored.
            if (Prefs.get(this).getBoolean("input_history", false)) {
                String source = rawTranscript.isEmpty() ? content : rawTranscript;
                String label = DocuAccessibilityService.instance == null
                        ? "语音输入" : DocuAccessibilityService.instance.targetLabel(targetToken);
                new Thread(() -> {
                    try {
                        new DictationHistory(getApplicationContext())
                                .add(source, content, label);
                    } catch (Exception ignored) {}
                }, "DoitInputHistory").start();
            }
            if (!targetToken.isEmpty() && DocuAccessibilityService.instance != null) {
                String target = targetToken;
                // The activity finishes before the insert so focus can return to the original app;
                // the token is copied first for the service call.
                finish();
                DocuAccessibilityService.instance.insertAfterReturn(target, content);
            } else {
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText("Doit Flow", content));
                Toast.makeText(this, "已复制，由你粘贴并发送", Toast.LENGTH_LONG).show();
                finish();
            }
            return;
        }
        // 12000 characters is the same limit polish accepts from the formatter.
        if (content.length() > 12000) {
            status.setText("一次指令最多 12000 字，请缩短后提交"); return;
        }
        if (!CloudSession.connected(this)) {
            new AlertDialog.Builder(this).setTitle("先连接你的 Doit")
                    .setMessage("任务与本次附带的来源文字会提交到你的工作台。授权后回来，内容仍保留在这里。")
                    .setNegativeButton("稍后", null).setPositiveButton("连接 Doit", (dialog, which) ->
                            CloudSession.connect(this)).show();
            return;
        }
        try {
            // The approved sources are deep-copied through their JSON string, so adding the fresh
            // context entry does not change approvedSources.
            JSONArray sources = new JSONArray(approvedSources.toString());
            if (!context.isEmpty()) {
                // The attached context becomes one extra source with a random id. Its type and
                // label depend on whether it came from a share or from visible text.
                JSONObject freshSource = new JSONObject()
                        .put("source_id", "shared:" + UUID.randomUUID())
                        .put("type", origin.equals("user_shared_text") ? "shared_text" : "text")
                        .put("text", context)
                        .put("label", origin.equals("user_shared_text")
                                ? "本次主动分享" : "本次附带原文");
                sources.put(freshSource);
            }
            JSONObject job = DelegationSync.enqueue(this, content, sources,
                    allowPublic != null && allowPublic.isChecked());
            // Links the queued job to the field it came from when there was one. A failure here,
            // or in enqueue, leaves the sheet open and shows the error message or a generic one.
            if (!targetToken.isEmpty())
                new TaskStore(this).patch(job.optString("id"),
                        new JSONObject().put("target_token", targetToken));
            DelegationSync.kick(this);
            Toast.makeText(this, "已加入待同步队列，接下来会显示执行进度", Toast.LENGTH_LONG).show();
            finish();
        } catch (Exception error) {
            status.setText(error.getMessage() == null ? "未能保存本次委派，请重试" : error.getMessage());
        }
    }

    /**
     * Parses a time from the text relative to now in the device zone. If nothing is found, the
     * review starts at one hour from now and asks the user to choose a time.
     */
    private void reviewReminder(String content) {
        ReminderParser.Result parsed = ReminderParser.parse(content, System.currentTimeMillis(), ZoneId.systemDefault());
        Calendar calendar = Calendar.getInstance();
        if (parsed != null) calendar.setTimeInMillis(parsed.at); else calendar.add(Calendar.HOUR_OF_DAY, 1);
        showReminderReview(content, calendar, parsed == null ? "请选定提醒时间" : parsed.reason);
    }

    /**
     * The same Calendar is edited by the date and time pickers, and the dialog is shown again with
     * the new time. Seconds are zeroed only when a time is picked by hand.
     */
    private void showReminderReview(String content, Calendar calendar, String reason) {
        String date = new SimpleDateFormat("yyyy 年 M 月 d 日 E HH:mm", Locale.CHINA)
                .format(calendar.getTime());
        CheckBox call = new CheckBox(this);
        call.setText("到时响铃，接听后由 Doit 朗读提醒");
        call.setTextSize(13); call.setPadding(Ui.dp(this, 20), Ui.dp(this, 10),
                Ui.dp(this, 16), Ui.dp(this, 10)); call.setChecked(false);
        new AlertDialog.Builder(this).setTitle("确认提醒时间")
                .setMessage(content + "\n\n" + date + "\n" + reason
                        + "\n\n通知默认开启。来电式语音提醒在本机响铃，不拨打电话号码，也不会自动开麦。"
                        + "准点与锁屏展示需相应系统授权。")
                .setView(call)
                .setNegativeButton("取消", null)
                .setNeutralButton("修改时间", (dialog, which) ->
                        new DatePickerDialog(this, (view, year, month, day) -> {
                            calendar.set(year, month, day);
                            new TimePickerDialog(this, (picker, hour, minute) -> {
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                                calendar.set(Calendar.SECOND, 0);
                                showReminderReview(content, calendar, "你选定的时间");
                            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)).show())
                .setPositiveButton("创建提醒", (dialog, which) -> {
                    try {
                        // Past or current times are rejected and the dialog closes without saving.
                        // The user must choose the option again.
                        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                            status.setText("提醒时间应在未来，请重新选择"); return;
                        }
                        boolean voice = call.isChecked();
                        // Choosing voice delivery also turns on voice reminders globally before
                        // the task is saved.
                        if (voice) ReminderDelivery.setVoiceEnabled(this, true);
                        new TaskStore(this).add(content, context, "reminder",
                                calendar.getTimeInMillis(), voice ? "voice" : "notification");
                        // Notification permission is requested after the task is stored, so a
                        // denial (code 42) still leaves the reminder saved.
                        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                != PackageManager.PERMISSION_GRANTED)
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 42);
                        status.setText("提醒已创建，可在任务中查看和取消");
                        transcript.setText("");
                        Toast.makeText(this, "已创建提醒 · 可在‘我的’检查提醒权限", Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) { status.setText("提醒创建失败，尚未安排，请重试"); }
                }).show();
    }

    @Override public void onReadyForSpeech(Bundle b) { status.setText(listeningLabel()); meter.setActive(true); }
    @Override public void onBeginningOfSpeech() { }
    /**
     * Maps the platform's RMS dB value to a 0 to 1 meter level by shifting by 2 and dividing by
     * 14, then clamping. Example: -2 gives 0, 5 gives 0.5, 12 or more gives 1, and -10 clamps to
     * 0.
     */
    @Override public void onRmsChanged(float rms) { meter.level(Math.max(0, Math.min(1, (rms + 2) / 14))); }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onEndOfSpeech() { status.setText("正在处理…"); }
    /**
     * Platform errors end the capture but keep any text already shown. Known error codes get
     * specific messages, and every other code gets a generic retry message.
     */
    @Override public void onError(int error) { meter.setActive(false); listening = false; transcript.setEnabled(true); speak.setText("● 说话"); submit.setEnabled(true);
        String reason = error == SpeechRecognizer.ERROR_NO_MATCH ? "没有听清，请再说一次"
                : error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT ? "没有收到声音，可重试"
                : error == SpeechRecognizer.ERROR_NETWORK || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT
                ? "语音服务网络异常，已有文字仍保留"
                : error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY ? "麦克风或识别服务正在使用，请稍后重试"
                : "语音识别未完成，可重试或手动输入";
        status.setText(reason); }
    /**
     * Besides the wrapper's capture-id check, these handlers also require the system engine to be
     * active and an accumulator to exist. The accumulator may return null when it has no final
     * answer yet, and the capture then keeps waiting.
     */
    @Override public void onResults(Bundle b) {
        if (!listening || !activeEngine.equals("system")
                || systemTexts == null) return;
        SystemSpeechText.Result result = systemTexts.onResults(
                b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
        if (result == null) return;
        recognitionNeedsReview = result.requiresReview;
        finishTranscript(result.raw, result.text);
    }

    /**
     * Each segment is added to the accumulator and the field shows the committed text plus
     * everything gathered so far. The review flag follows the latest snapshot.
     */
    @Override public void onSegmentResults(Bundle results) {
        if (!listening || !activeEngine.equals("system")
                || systemTexts == null) return;
        systemTexts.addSegment(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
        SystemSpeechText.Result snapshot = systemTexts.snapshot();
        recognitionNeedsReview = snapshot.requiresReview;
        transcript.setText(join(committed, snapshot.text, true));
        status.setText(listeningLabel());
    }

    @Override public void onEndOfSegmentedSession() {
        if (!listening || !activeEngine.equals("system")
                || systemTexts == null) return;
        SystemSpeechText.Result result = systemTexts.end();
        if (result == null) return;
        recognitionNeedsReview = result.requiresReview;
        finishTranscript(result.raw, result.text);
    }
    /**
     * Partial results are not stored: each one is joined after the accumulated segments and
     * replaces the previous partial on screen.
     */
    @Override public void onPartialResults(Bundle results) {
        if (!listening || !activeEngine.equals("system")
                || systemTexts == null) return;
        ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (values == null || values.isEmpty()) return;
        SystemSpeechText.Result partial = SystemSpeechText.decode(values, true);
        SystemSpeechText.Result snapshot = systemTexts.snapshot();
        String merged = join(committed, join(snapshot.text, partial.text, true), true);
        transcript.setText(merged);
        status.setText(listeningLabel());
    }
    @Override public void onEvent(int type, Bundle params) { }

    /**
     * Saves the editable text, context, mode and dictation proof so onCreate can rebuild the sheet
     * without auto-starting again.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("text", transcript.getText().toString());
        out.putString("context", context);
        out.putString("mode", mode);
        if (practiceProof != null) {
            out.putString("proof_session", practiceProof.sessionId);
            out.putString("proof_raw", practiceProof.raw);
        }
    }
    /**
     * Auto-start runs at most once per activity instance, 60 ms after the first resume, and only
     * if the activity is still resumed by then.
     */
    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        if (!listening) { speak.setEnabled(true); submit.setEnabled(true); }
        if (getIntent().getBooleanExtra("auto_start", false) && !autoStarted) {
            autoStarted = true;
            handler.postDelayed(() -> { if (resumed && !destroyed) toggleSpeech(); }, 60);
        }
    }
    /**
     * Leaving the foreground cancels the capture and invalidates pending formatting.
     * removeCallbacksAndMessages also drops the auto-start, auto-insert, retry and timeout
     * callbacks. listening is read before cancelCapture clears it, so the paused message appears
     * only when a capture was actually interrupted.
     */
    @Override protected void onPause() {
        resumed = false; formatGeneration++; handler.removeCallbacksAndMessages(null);
        boolean wasListening = listening; cancelCapture();
        super.onPause();
        if (wasListening) {
            meter.setActive(false); if (recognizer != null) recognizer.cancel();
            listening = false; transcript.setEnabled(true); speak.setText("● 说话");
            submit.setEnabled(true); status.setText("已暂停收音，已有文字保留");
        }
    }
    /**
     * Bumping both generations and clearing the handler makes any late callback or worker result a
     * no-op. The engines are then closed and the platform recognizer destroyed.
     */
    @Override protected void onDestroy() { destroyed = true; formatGeneration++;
        speechGeneration++; handler.removeCallbacksAndMessages(null);
        if (cloud != null) cloud.close(); if (offline != null) offline.close();
        if (recognizer != null) recognizer.destroy(); super.onDestroy(); }
}
