/*
 * Runs a hands-free voice loop on one chat thread: it loads the thread to learn its owner, then
 * repeats listen, submit, poll for the reply, speak or show it, and listen again. Each round gets
 * a generation number from ChatVoiceState, and every asynchronous callback checks
 * current(generation), so results from a paused, ended or replaced round are dropped. foreground()
 * gates the work on the page being resumed, a cloud owner being loaded and the account epoch being
 * unchanged. Leaving the page, screen off or a session change ends the loop and sends a stop for
 * any pending turn. Thread traffic goes through the replaceable Turns field and recognizers
 * through CaptureFactory.
 */
package ai.docu.doitflow;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground-only continuous voice conversation on one chat thread; replies never approve actions automatically. */
public final class VoiceConversationActivity extends Activity {
    /**
     * Main-thread handler for every delayed step (speaking, resuming listening, polling);
     * onDestroy removes all of its callbacks at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the phase, the mute flag and the generation counter; the generations handed out by
     * prepare() and captured() tell one round's callbacks from another's.
     */
    private final ChatVoiceState state = new ChatVoiceState();

    /**
     * Seam for the four thread operations; the default instance below forwards each call unchanged
     * to ChatSync.
     */
    interface Turns {
        void load(Context context, String threadId, ChatSync.Callback callback);
        void send(
                Context context,
                String threadId,
                String text,
                JSONObject speech,
                ChatSync.Callback callback);
        void stop(
                Context context,
                String owner,
                String threadId,
                String turnId,
                ChatSync.Callback callback);
        void kick(Context context);
    }

    /**
     * Called once per listening round, so each round gets a fresh recognizer bound to that round's
     * listener.
     */
    interface CaptureFactory {
        ChatVoiceRecognizer create(
                Activity activity,
                ChatVoiceRecognizer.Listener listener);
    }

    /**
     * Message ids already presented, so that a later poll returning the same assistant message
     * does not show or speak it again.
     */
    private final Set<String> spoken = new HashSet<>();
    /**
     * Set only by a successful load; empty before that, and "local" means not connected, and both
     * make foreground() false.
     */
    private String owner = "";
    private String thread = "";
    /**
     * When non-empty, a load whose reported owner differs is refused and the page never binds to
     * that thread.
     */
    private String expectedOwner = "";
    /**
     * Id of the submitted turn still awaiting a reply; pause and end clear it and send a stop for
     * it, while a verified reply clears it without a stop.
     */
    private String pendingTurn = "";
    private String lastReply = "";
    private String reviewText = "";
    /**
     * Latest recognized text not yet accepted by the server; endConversation saves it as a chat
     * draft so an interrupted sentence is not lost.
     */
    private String unsent = "";
    /**
     * ChatClient epoch captured at load; if the epoch later differs, foreground() turns false and
     * every pending callback is ignored.
     */
    private long accountEpoch;
    /**
     * Start time of the current submission; pollReply gives up once more than 245000 ms (just over
     * four minutes) have passed since it.
     */
    private long waitingAt;
    private boolean destroyed, loaded, loadBusy, confirmed, resumed;
    private boolean permissionPending, ttsReady;
    /**
     * textFallback means replies are only shown, never spoken; finishingCapture is true from the
     * recognizer's finalizing phase until its result or error, and paint uses it.
     */
    private boolean audioEnabled = true, textFallback, finishingCapture;
    private TextView phase, note, heard, answer, engine;
    private Button review;
    private Button primary, mute, interrupt, end;
    private ChatVoiceRecognizer recognition;
    private CaptureFactory captureFactory = ChatVoiceRecognizer::new;
    private Turns turns = new Turns() {
        @Override
        public void load(Context context, String threadId, ChatSync.Callback callback) {
            ChatSync.load(context, threadId, callback);
        }
        @Override
        public void send(
                Context context,
                String threadId,
                String text,
                JSONObject speech,
                ChatSync.Callback callback) {
            ChatSync.send(
                    context, threadId, text, false, speech, callback);
        }
        @Override
        public void stop(
                Context context,
                String owner,
                String threadId,
                String turnId,
                ChatSync.Callback callback) {
            ChatSync.stop(context, owner, threadId, turnId, callback);
        }
        @Override
        public void kick(Context context) {
            ChatSync.kick(context);
        }
    };
    private ChatVoicePlayback speaker;
    private VoiceMeter meter;
    /**
     * Both broadcasts end the conversation and cancel the pending turn; a session change also
     * unbinds the page, so nothing resumes until the next onResume reloads the thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (CloudSession.ACTION_SESSION_CHANGED.equals(intent.getAction())) {
                endConversation("账号连接已变化，请返回聊天重新打开。", true);
                // Clearing owner and loaded keeps foreground() false, so buttons stay disabled and
                // late callbacks exit even before a reload.
                owner = ""; loaded = false; heard.setText(""); answer.setText(""); lastReply = "";
                paint();
            } else {
                endConversation("屏幕已关闭，麦克风和朗读已停止。", true);
            }
        }
    };

    /**
     * Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, hence the
     * flag only in that case.
     */
    public static void open(Context context, String owner, String threadId) {
        Intent intent = new Intent(context, VoiceConversationActivity.class)
                .putExtra("chat_owner", owner)
                .putExtra("thread_id", threadId);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.window(this);
        // On recreation the saved thread id wins over the intent, because it may hold the id that
        // the earlier load reported.
        thread = state == null ? getIntent().getStringExtra("thread_id") : state.getString("thread", "");
        if (thread == null) thread = "";
        expectedOwner = getIntent().getStringExtra("chat_owner");
        if (expectedOwner == null) expectedOwner = "";
        build();
        speaker = new ChatVoiceSpeaker(this, new ChatVoiceSpeaker.Listener() {
            @Override public void initialized(boolean available) {
                if (destroyed) return;
                ttsReady = available;
                // Inside this listener the name state means the onCreate Bundle, so the outer
                // field is reached through VoiceConversationActivity.this.
                if (!available && !VoiceConversationActivity.this.state.active()) {
                    note.setText("系统中文朗读未就绪，可安装语音包；回复文字照常保留。");
                }
            }
            @Override public void done() { playbackDone(); }
            @Override public void error(String message) {
                if (destroyed) return;
                // A playback error while speaking pauses the round instead of going back to
                // listening, so the loop waits for the user.
                if (VoiceConversationActivity.this.state.phase() == ChatVoiceState.Phase.SPEAKING) {
                    VoiceConversationActivity.this.state.pause();
                    stopRecognition();
                }
                note.setText(message); paint();
            }
        });
        IntentFilter filter = new IntentFilter(CloudSession.ACTION_SESSION_CHANGED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Not exported, so other apps cannot deliver these actions; system broadcasts such as
        // screen off still arrive.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        ChatClient.init(this);
    }

    /**
     * Builds the whole view tree in code and ends with paint(), which needs these view fields to
     * exist.
     */
    private void build() {
        LinearLayout root = Ui.column(this);
        root.setBackground(Ui.atmosphere(this));
        root.setPadding(Ui.dp(this, 18), Ui.dp(this, 14), Ui.dp(this, 18),
                Ui.dp(this, 16));
        Ui.insets(root);

        LinearLayout header = Ui.row(this);
        Ui.weighted(header, Ui.brand(this, true), 0);
        header.addView(Ui.iconButton(this, "close", "结束并收起", this::finish));
        Ui.add(root, header, 0);
        Ui.add(root, Ui.editorial(this, "说说看，我在这里。", 29), 25);
        Ui.add(root, Ui.text(this, "连续语音对话 · 只在此页前台收音",
                12, Ui.MUTED), 10);
        engine = Ui.text(this, "识别 · " + VoicePreferences.engineName(this) + " · 切换",
                11, Ui.FOREST);
        engine.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 10));
        // Changing engine pauses first so no recognizer from the old engine stays open; the
        // chooser callback only relabels, and listening is not restarted.
        engine.setOnClickListener(v -> {
            pauseConversation("切换后，请主动继续听。");
            VoicePreferences.chooseEngine(this, () -> engine.setText(
                    "识别 · " + VoicePreferences.engineName(this) + " · 切换"));
        });
        Ui.add(root, engine, 0);
        phase = Ui.editorial(this, "准备好再开始", 26);
        phase.setGravity(Gravity.CENTER);
        Ui.add(root, phase, 20);
        meter = new VoiceMeter(this);
        LinearLayout.LayoutParams meterParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 65));
        meterParams.topMargin = Ui.dp(this, 12);
        root.addView(meter, meterParams);

        ScrollView scroll = new ScrollView(this);
        LinearLayout transcript = Ui.column(this);
        heard = Ui.text(this, "轻点开始，停顿后这句话会自动发送给 Doit。",
                16, Ui.INK);
        heard.setTextIsSelectable(true);
        Ui.add(transcript, heard, 10);
        answer = Ui.text(this, "回复会显示在这里，保存在同一段聊天中。",
                16, Ui.MUTED);
        answer.setTextIsSelectable(true);
        Ui.add(transcript, answer, 22);
        scroll.addView(transcript);
        // Zero height with weight 1 lets the transcript scroll take all space left between the
        // header and the controls.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        note = Ui.text(this, "任务与邮件仍由你另行审阅，语音不会自动批准。", 11, Ui.MUTED);
        note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Ui.add(root, note, 10);
        review = Ui.button(this, "核对这句话再发送", false, this::reviewUtterance);
        review.setVisibility(View.GONE);
        Ui.add(root, review, 7);
        LinearLayout controls = Ui.row(this);
        mute = Ui.button(this, "麦克风静音", false, this::toggleMute);
        interrupt = Ui.button(this, "打断", false, this::interrupt);
        Ui.weighted(controls, mute, 0); Ui.weighted(controls, interrupt, 8);
        Ui.add(root, controls, 12);

        primary = Ui.button(this, "开始语音对话", true, this::primary);
        Ui.add(root, primary, 9);
        LinearLayout lower = Ui.row(this);
        end = Ui.button(this, "结束", false, () -> endConversation("会话已结束，文字和已确认回复仍在聊天中。", true));
        Ui.weighted(lower, end, 0);
        Ui.weighted(lower, Ui.button(this, "回到聊天 / 键入", false, this::openChat), 8);
        Ui.add(root, lower, 9);
        TextView settings = Ui.text(this, "朗读设置 / 安装中文语音包", 11,
                Ui.OLIVE);
        settings.setPadding(0, Ui.dp(this, 12), 0, 0);
        settings.setOnClickListener(v -> speechOptions());
        Ui.add(root, settings, 0);

        setContentView(root);
        paint();
    }

    /** True only while this page is visible and bound to a loaded cloud thread of the current account. */
    private boolean foreground() {
        // Each part must hold: an unloaded page, a local-only owner or an epoch that differs from
        // the one saved at load each makes this false.
        return resumed && !destroyed && loaded && !owner.isEmpty() && !owner.equals("local")
                && accountEpoch == ChatClient.epoch(this);
    }

    /**
     * A round's callback may act only while the page is in the foreground and the state still
     * treats that generation as current.
     */
    private boolean current(long generation) {
        return foreground() && state.current(generation);
    }

    /**
     * Only one load runs at a time; the epoch is read before the request so a reply that arrives
     * after an account change is discarded.
     */
    private void load() {
        if (loadBusy || destroyed) return;
        loadBusy = true;
        long readEpoch = ChatClient.epoch(this);
        turns.load(this, thread, (response, error) -> {
            loadBusy = false;
            // loadBusy is reset before the checks, so a discarded or failed load does not block
            // the retry on the next resume.
            if (destroyed || readEpoch != ChatClient.epoch(this)) return;
            if (!error.isEmpty() || response == null) {
                note.setText(error.isEmpty() ? "聊天尚未打开，请返回后重试" : error);
                return;
            }
            String actualOwner = response.optString("owner");
            JSONObject loadedThread = response.optJSONObject("thread");
            if (loadedThread == null
                    || (!expectedOwner.isEmpty()
                    && !expectedOwner.equals(actualOwner))) {
                note.setText("会话所属账号已变化，未打开旧内容。");
                return;
            }
            owner = actualOwner;
            // The thread id is replaced by the one the server reports, which is also what
            // onSaveInstanceState keeps.
            thread = loadedThread.optString("id");
            accountEpoch = readEpoch;
            loaded = true;
            if (owner.equals("local")) {
                note.setText("先回到聊天连接 Doit 账号，文字草稿仍保留本机。");
            }
            paint();
        });
    }

    /**
     * While listening or preparing, this button ends the sentence by stopping the recognizer so it
     * finalizes; while thinking it does nothing; otherwise it starts after a consent dialog shown
     * once per activity instance.
     */
    private void primary() {
        if (state.phase() == ChatVoiceState.Phase.LISTENING
                || state.phase() == ChatVoiceState.Phase.PREPARING) {
            if (recognition != null) recognition.stop();
            return;
        }
        if (state.phase() == ChatVoiceState.Phase.THINKING) return;
        if (!foreground()) {
            note.setText("请先连接 Doit 并打开当前账号的聊天。"); return;
        }
        if (!confirmed) {
            new AlertDialog.Builder(this).setTitle("开始连续语音对话？")
                    .setMessage("在此页前台，停顿后会自动把完整识别的一句话发送给 Doit，再接着听下一句。回复使用手机系统语音朗读，系统语音服务可能联网。\n\n任务与邮件仍只生成待审阅建议，不会因一句话自动批准执行。离开此页、锁屏或切换账号立即停麦与朗读。")
                    .setNegativeButton("暂不", null)
                    .setPositiveButton("同意，开始对话", (dialog, which) -> {
                        confirmed = true; prepareStart();
                    }).show();
        } else prepareStart();
    }

    /**
     * A chain of gates (microphone permission, stored consent for the system engine, speech
     * availability), each of which returns and later re-enters this method from its callback.
     */
    private void prepareStart() {
        if (!foreground()) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionPending = true;
            // The request code 741 is matched again in onRequestPermissionsResult together with
            // permissionPending.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 741);
            return;
        }
        if ("system".equals(VoicePreferences.engine(this))
                && !Prefs.get(this).getBoolean("speech_consent", false)) {
            new AlertDialog.Builder(this).setTitle("使用手机系统识别？")
                    .setMessage("系统识别服务可能联网处理这次声音，不会因此开启 Doit 云端音频上传或全天录音。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("同意使用", (dialog, which) -> {
                        Prefs.get(this).edit().putBoolean("speech_consent", true).apply();
                        prepareStart();
                    }).show();
            return;
        }
        // The dialog is shown only while speech output is wanted but unavailable; choosing to
        // install does not re-enter, while choosing text-only sets textFallback and re-enters.
        if (!ttsReady && !textFallback && audioEnabled) {
            new AlertDialog.Builder(this).setTitle("中文朗读暂不可用")
                    .setMessage("可以安装系统中文语音包，或继续语音输入、只看文字回复；不会伪装成已播放。")
                    .setNegativeButton("先安装语音包", (dialog, which) -> installVoice())
                    .setPositiveButton("继续，只看文字", (dialog, which) -> {
                        textFallback = true; prepareStart();
                    }).show();
            return;
        }
        // A new conversation is started, or an active one is unmuted, before the first round
        // begins.
        if (!state.active()) state.start(); else state.mute(false);
        beginListening();
    }

    private void beginListening() {
        if (!foreground() || !state.active() || state.muted()) return;
        // Any previous recognizer and playback are torn down and the per-round texts cleared, so
        // leftovers cannot leak into the new round.
        stopRecognition(); speaker.stop(); review.setVisibility(View.GONE);
        reviewText = ""; unsent = ""; finishingCapture = false;
        // A negative generation means the state refused a new round, and nothing is started.
        long generation = state.prepare();
        if (generation < 0) return;
        note.setText("自然说一句；约1.6秒停顿后结束本轮，也可点结束这句。");
        heard.setText("");
        paint();
        // Every callback captures this round's generation; once a newer round, a pause or an end
        // has happened, the old recognizer's events are ignored.
        recognition = captureFactory.create(this, new ChatVoiceRecognizer.Listener() {
            @Override public void ready() {
                if (!current(generation)) return;
                state.ready(generation); meter.setActive(true); paint();
            }
            @Override public void phase(String value) {
                if (!current(generation)) return;
                if ("capturing_connecting".equals(value)) {
                    note.setText("正在听，云端连接中；声音仅在授权连接就绪后发送。");
                } else if ("finalizing".equals(value)
                        || "draining".equals(value)
                        || "buffer_full".equals(value)) {
                    // These phases mean recording has stopped and only the final text is pending;
                    // paint then shows a recognizing label and disables the primary button.
                    finishingCapture = true;
                    meter.setActive(false); paint();
                    note.setText("已停止收音，正在等待完整识别…");
                }
            }
            @Override public void partial(String text) {
                if (!current(generation)) return;
                // Partials are kept in unsent so ending mid-sentence still saves what was heard as
                // a draft.
                unsent = text; heard.setText(text);
            }
            @Override public void level(float value) {
                if (current(generation)) meter.level(value);
            }
            @Override public void error(String message) {
                if (!current(generation)) return;
                finishingCapture = false;
                // An access error ends the whole conversation and shows the subscription prompt;
                // any other error only pauses, and nothing is retried.
                if (SubscriptionAccess.isAccessMessage(message)) {
                    endConversation(message + " 会话已停止。", true);
                    SubscriptionAccess.prompt(VoiceConversationActivity.this);
                } else {
                    state.pause(); stopRecognition();
                    note.setText(message + " · 没有自动重试"); paint();
                }
            }
            @Override public void result(
                    String engineName,
                    String text,
                    boolean needsReview,
                    JSONObject authorization) {
                if (!current(generation)) return;
                finishingCapture = false; stopRecognition(); unsent = text;
                heard.setText(text);
                // Ambiguous recognition is never sent automatically: the round pauses and the text
                // waits in reviewText until the user confirms it in reviewUtterance.
                if (needsReview) {
                    state.pause(); reviewText = text; review.setVisibility(View.VISIBLE);
                    note.setText("系统返回了不同识别候选，请核对后再发送；本轮未自动提交。");
                    paint();
                } else submitUtterance(generation, text, authorization);
            }
        });
        recognition.start();
    }

    private void submitUtterance(
            long source,
            String text,
            JSONObject authorization) {
        // captured() checks the source generation and the text and returns the generation for the
        // thinking phase; negative means nothing is sent.
        long generation = state.captured(source, text);
        if (generation < 0) {
            note.setText("没有识别到完整内容，未发送；可继续听或回到聊天键入。");
            paint();
            return;
        }
        // Counts code points, so a character outside the BMP counts once; 12001 code points is
        // refused while exactly 12000 passes.
        if (text.codePointCount(0, text.length()) > 12000) {
            state.pause(); note.setText("这一句超过12000字，未提交，请返回聊天分段发送。"); paint(); return;
        }
        pendingTurn = ""; waitingAt = SystemClock.elapsedRealtime();
        note.setText("先保存本机原标识，再向云端发送。");
        paint();
        // Owner and thread are copied so a late cancellation targets the thread the text actually
        // went to, even if the fields change meanwhile.
        String sourceOwner = owner, sourceThread = thread;
        turns.send(this, sourceThread, text, authorization, (response, error) -> {
            JSONObject sent = response == null ? null : response.optJSONObject("turn");
            String turnId = sent == null ? "" : sent.optString("id");
            // A turn accepted after the conversation moved on is cancelled rather than left running.
            if (!current(generation)) {
                if (!turnId.isEmpty()) {
                    turns.stop(getApplicationContext(), sourceOwner, sourceThread, turnId,
                            (ignored, ignoredError) -> {});
                }
                return;
            }
            // response is non-null here whenever turnId is non-empty; the owner in the receipt
            // must match the bound owner or the round pauses.
            if (!error.isEmpty() || turnId.isEmpty()
                    || !owner.equals(response.optString("owner"))) {
                state.pause();
                note.setText(error.isEmpty() ? "提交回执未验证，原话仍在聊天中" : error);
                paint();
                return;
            }
            // submitted() returns false when the round has already moved on; then no poll starts
            // and pendingTurn stays empty.
            if (state.submitted(generation, turnId)) {
                unsent = ""; pendingTurn = turnId; pollReply(generation);
            }
        });
    }

    /**
     * Each cycle kicks sync, reloads the thread and looks up the pending turn: missing or still
     * running polls again in 1400 ms, done verifies and presents the reply, terminal states pause.
     */
    private void pollReply(long generation) {
        if (!current(generation) || pendingTurn.isEmpty()
                || state.phase() != ChatVoiceState.Phase.THINKING) return;
        // The timeout is measured from waitingAt; pauseConversation also sends a stop for the turn
        // still pending.
        if (SystemClock.elapsedRealtime() - waitingAt > 245000) {
            pauseConversation("等待较久，已保存停止请求；请到聊天核对结果。");
            return;
        }
        turns.kick(this);
        turns.load(this, thread, (response, error) -> {
            if (!current(generation) || state.phase() != ChatVoiceState.Phase.THINKING) return;
            if (!error.isEmpty() || response == null) {
                pauseConversation(error.isEmpty() ? "结果暂未核对，请回到聊天查看" : error); return;
            }
            JSONObject loadedThread = response.optJSONObject("thread");
            if (!owner.equals(response.optString("owner"))
                    || loadedThread == null
                    || !thread.equals(loadedThread.optString("id"))) {
                // A reply for another owner or thread ends the conversation and cancels the turn
                // rather than presenting foreign content.
                endConversation("账号或会话已变化，未播放其他对话。", true); return;
            }
            // Inside this lambda the local name turns shadows the Turns field and holds the JSON
            // array of turns.
            JSONArray turns = loadedThread.optJSONArray("turns");
            JSONObject turn = null;
            if (turns != null) for (int i = 0; i < turns.length(); i++) {
                JSONObject row = turns.optJSONObject(i);
                if (row != null && pendingTurn.equals(row.optString("id"))) { turn = row; break; }
            }
            if (turn == null) { schedulePoll(generation); return; }
            String stateValue = turn.optString("state");
            if ("done".equals(stateValue)) {
                JSONObject remote = turn.optJSONObject("remote");
                JSONObject reply = remote == null ? null : remote.optJSONObject("assistant_message");
                // The reply counts only if it names the pending turn and has non-blank text;
                // otherwise it is neither shown nor spoken.
                if (reply == null || !pendingTurn.equals(reply.optString("turn_id"))
                        || reply.optString("text").trim().isEmpty()) {
                    pauseConversation("回复未完整验证，未播放；请到聊天核对。"); return;
                }
                String messageId = reply.optString("message_id");
                if (spoken.contains(messageId)) return;
                // pendingTurn is cleared before speaking so a later pause or end does not send a
                // stop for a turn that has already completed.
                spoken.add(messageId); String completedTurn = pendingTurn; pendingTurn = "";
                lastReply = reply.optString("text"); answer.setText(lastReply);
                JSONArray actions = reply.optJSONArray("actions");
                note.setText(actions != null && actions.length() > 0
                        ? "有待审阅操作，需回到聊天逐项确认；语音不会自动批准。"
                        : "回复已保存在当前聊天中。");
                // speak() returns false if the generation is no longer current; the reply text and
                // note are already shown either way.
                if (!state.speak(generation, completedTurn)) return;
                paint();
                if (audioEnabled && !textFallback) {
                    stopRecognition();
                    // The microphone is closed and speech starts 200 ms later; the delayed check
                    // skips speaking if an interrupt or pause happened meanwhile.
                    main.postDelayed(() -> {
                        if (current(generation)
                                && state.phase() == ChatVoiceState.Phase.SPEAKING) {
                            speaker.speak(lastReply);
                        }
                    }, 200);
                } else continueListening(300);
                return;
            }
            // Terminal states pause the loop and keep the recorded text; an access error also ends
            // the state, and no new turn is created.
            if (Arrays.asList("blocked", "failed", "cancelled", "cancelled_local", "interrupted", "unconfirmed")
                    .contains(stateValue)) {
                pendingTurn = ""; state.pause();
                String displayed = SubscriptionAccess.displayError(turn.optString("error"));
                if (displayed.isEmpty()) displayed = "本轮处理未完成，原话与记录保留";
                if (SubscriptionAccess.isAccessMessage(displayed)) state.end();
                note.setText(displayed + " · 请在聊天核对，不会自动另建一轮");
                paint(); return;
            }
            schedulePoll(generation);
        });
    }

    /**
     * Polls are spaced 1400 ms apart; each carries its generation so polls from an old round exit
     * on their first check.
     */
    private void schedulePoll(long generation) { main.postDelayed(() -> pollReply(generation), 1400); }

    /**
     * Called when playback completes; it resumes listening only if the reply is still the active
     * phase, after 320 ms.
     */
    void playbackDone() {
        if (!foreground() || state.phase() != ChatVoiceState.Phase.SPEAKING) return;
        continueListening(320);
    }

    /**
     * When muted, the round pauses instead of listening; the delayed block re-checks everything
     * because the state may change during the wait.
     */
    private void continueListening(long delayMillis) {
        if (!foreground() || !state.active()) return;
        if (state.muted()) { state.pause(); paint(); return; }
        main.postDelayed(() -> {
            if (foreground() && state.active() && !state.muted()
                    && state.phase() == ChatVoiceState.Phase.SPEAKING) {
                beginListening();
            }
        }, delayMillis);
    }

    /**
     * Muting stops only the recognizer and leaves playback running; unmuting restarts listening
     * only from PAUSED, never in the middle of thinking or speaking.
     */
    private void toggleMute() {
        if (!state.active()) return;
        boolean muted = !state.muted();
        state.mute(muted);
        if (muted) {
            stopRecognition(); note.setText("麦克风已静音；已有回复仍可播放。");
        } else if (state.phase() == ChatVoiceState.Phase.PAUSED) beginListening();
        paint();
    }

    /**
     * Stops speech and pauses, then after 320 ms resumes listening if the same generation is still
     * paused and unmuted.
     */
    private void interrupt() {
        if (!state.active()
                || state.phase() != ChatVoiceState.Phase.SPEAKING) return;
        speaker.stop(); state.pause();
        long generation = state.generation();
        note.setText("已打断朗读，全文仍保留。"); paint();
        main.postDelayed(() -> {
            if (current(generation) && !state.muted()
                    && state.phase() == ChatVoiceState.Phase.PAUSED) {
                beginListening();
            }
        }, 320);
    }

    /**
     * Keeps the conversation active but drops the pending turn and asks the server to stop it, so
     * a pause never leaves a reply running.
     */
    private void pauseConversation(String message) {
        finishingCapture = false;
        String turn = pendingTurn; pendingTurn = "";
        state.pause(); stopRecognition();
        if (speaker != null) speaker.stop();
        if (!turn.isEmpty() && !owner.isEmpty()) {
            turns.stop(this, owner, thread, turn, (response, error) -> {});
        }
        note.setText(message); paint();
    }

    private void endConversation(String message, boolean cancelTurn) {
        // Unsent text is saved as a chat draft only when both owner and thread are known, so
        // nothing is written without a target thread.
        if (!unsent.trim().isEmpty() && !owner.isEmpty() && !thread.isEmpty()) {
            ChatSync.draft(this, owner, thread, unsent, null);
        }
        finishingCapture = false;
        String turn = pendingTurn; pendingTurn = ""; state.end(); stopRecognition();
        if (speaker != null) speaker.stop();
        if (cancelTurn && !turn.isEmpty() && !owner.isEmpty()) {
            // The application context is used so the stop request does not depend on this
            // activity, which may be finishing.
            turns.stop(getApplicationContext(), owner, thread, turn, (response, error) -> {});
        }
        if (review != null) review.setVisibility(View.GONE);
        if (note != null) note.setText(message);
        paint();
    }

    /**
     * Closes and forgets the recognizer; calling it again is harmless because the field is null
     * after the first call.
     */
    private void stopRecognition() {
        if (meter != null) meter.setActive(false);
        if (recognition == null) return;
        recognition.close(); recognition = null;
    }

    /**
     * The user may edit the text; sending takes a fresh generation and submits with no
     * authorization object.
     */
    private void reviewUtterance() {
        if (reviewText.isEmpty() || !foreground() || !state.active()) return;
        final EditText edit = new EditText(this);
        edit.setText(reviewText); edit.setTextColor(Ui.INK); edit.setMinLines(2);
        new AlertDialog.Builder(this).setTitle("核对这一句")
                .setView(edit).setNegativeButton("保留不发", null)
                .setPositiveButton("发送这句话", (dialog, which) -> {
                    long generation = state.prepare(); review.setVisibility(View.GONE);
                    submitUtterance(generation, edit.getText().toString(), null);
                }).show();
    }

    /**
     * Pauses first so nothing plays or records behind the options dialog; the first item flips
     * audioEnabled and sets textFallback to the opposite.
     */
    private void speechOptions() {
        pauseConversation("返回后请主动继续听。");
        new AlertDialog.Builder(this).setTitle("系统朗读")
                .setItems(new String[]{audioEnabled ? "关闭朗读，只看文字"
                        : "开启朗读", "安装 / 检查中文语音数据", "选择识别方式"},
                        (dialog, which) -> {
                            if (which == 0) {
                                audioEnabled = !audioEnabled; textFallback = !audioEnabled;
                                note.setText(audioEnabled ? "下次回复使用系统朗读"
                                        : "朗读已关闭，回复只显示文字");
                            } else if (which == 1) installVoice(); else {
                                VoicePreferences.chooseEngine(this,
                                        () -> engine.setText("识别 · "
                                                + VoicePreferences.engineName(this)
                                                + " · 切换"));
                            }
                        }).show();
    }

    private void installVoice() {
        // Some devices have no installer for speech data, so the missing activity is reported in
        // the note instead of failing.
        try { startActivity(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)); }
        catch (ActivityNotFoundException e) { note.setText("系统没有语音包安装入口，请到系统语言设置安装；也可只看文字回复。"); }
    }

    /**
     * Ends and cancels before opening the chat on the same thread and owner, then finishes, so
     * voice and chat never run together.
     */
    private void openChat() {
        endConversation("已结束语音，可继续键入或补充截图。", true);
        startActivity(new Intent(this, ChatActivity.class)
                .putExtra("thread_id", thread).putExtra("chat_owner", owner));
        finish();
    }

    private void paint() {
        // Labels and enabled states are derived only from the phase plus finishingCapture; before
        // build() creates the views this returns immediately.
        if (phase == null) return;
        ChatVoiceState.Phase value = state.phase();
        phase.setText(finishingCapture
                && (value == ChatVoiceState.Phase.PREPARING
                || value == ChatVoiceState.Phase.LISTENING) ? "正在识别这句话…"
                : value == ChatVoiceState.Phase.PREPARING ? "正在准备麦克风…"
                : value == ChatVoiceState.Phase.LISTENING ? "正在听你说"
                : value == ChatVoiceState.Phase.THINKING ? "Doit 正在想…"
                : value == ChatVoiceState.Phase.SPEAKING
                ? (audioEnabled && !textFallback ? "正在回答你" : "回复已显示")
                : value == ChatVoiceState.Phase.ENDED ? "语音对话已结束"
                : value == ChatVoiceState.Phase.PAUSED ? "已暂停，原话仍保留" : "准备好再开始");
        primary.setText(finishingCapture
                && (value == ChatVoiceState.Phase.PREPARING
                || value == ChatVoiceState.Phase.LISTENING) ? "正在识别…"
                : value == ChatVoiceState.Phase.LISTENING
                || value == ChatVoiceState.Phase.PREPARING ? "结束这句"
                : value == ChatVoiceState.Phase.THINKING ? "正在等待真实回复…"
                : value == ChatVoiceState.Phase.SPEAKING ? "回答中" : "继续听");
        // The primary button stays off while finalizing, thinking, speaking or when the page is
        // not bound to the current account.
        primary.setEnabled(!finishingCapture
                && foreground()
                && value != ChatVoiceState.Phase.THINKING
                && value != ChatVoiceState.Phase.SPEAKING);
        mute.setText(state.muted() ? "取消静音" : "麦克风静音");
        mute.setEnabled(state.active());
        interrupt.setEnabled(state.active()
                && value == ChatVoiceState.Phase.SPEAKING);
        end.setEnabled(state.active());
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Ignores other request codes and any result that arrives after the pending flag was
        // cleared.
        if (request != 741 || !permissionPending) return;
        permissionPending = false;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            // After the delay, start proceeds only if the page is resumed again; prepareStart
            // re-checks every other gate.
            main.postDelayed(() -> { if (resumed) prepareStart(); }, 250);
        } else note.setText("麦克风未授权，可回到聊天键入；没有开始录音。");
    }

    /**
     * Every resume reloads the thread, since foreground() needs a fresh load after any session
     * change.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; load(); paint(); }
    @Override protected void onPause() {
        resumed = false;
        // Leaving the page ends an active conversation and cancels its turn, so listening never
        // goes on in the background.
        if (state.active()) endConversation("已离开语音页，麦克风与朗读已停止；请主动继续。", true);
        super.onPause();
    }
    /**
     * Saves the current thread id, which may be the id the server reported at load.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("thread", thread); }
    @Override protected void onDestroy() {
        // destroyed is set first so callbacks still in flight exit; every delayed step is removed
        // and an unregister failure is ignored.
        destroyed = true; state.end(); stopRecognition(); main.removeCallbacksAndMessages(null);
        if (speaker != null) speaker.close();
        try { unregisterReceiver(receiver); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
