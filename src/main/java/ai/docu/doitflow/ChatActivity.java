/*
 * Runs a chat screen whose whole view tree is built in code. It loads one conversation thread,
 * renders its cloud messages and local turns into a scrolling transcript, and lets the user
 * compose, send, stop, retry, attach, and review proposed actions. State shared by most methods
 * includes owner, threadId, the thread JSON in current, the draft's dictation proof (bundleProof)
 * and its attachments (evidence). Every asynchronous callback captures generation and returns
 * early if it has changed, so switching threads, a new intent, a session change or destruction
 * makes in-flight results no-ops. While resumed, a poll reloads the thread every 1800 ms, and
 * render() skips rebuilding when a composite key is unchanged.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatActivity extends Activity {
    /**
     * Main-thread handler shared by the draft debounce, the poll loop and the deferred capture
     * send; onDestroy clears every callback on it at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Status rows for turns still in flight, collected during render so updateReplyLoading can
     * hide them while the shared loading view stands in for them.
     */
    private final List<View> pendingLegacyRows = new ArrayList<>();
    private ScrollView scroll; private LinearLayout messages; private EditText composer;
    private LinearLayout rootLayout; private LinearLayout chrome; private TextView subtitle;
    private LinearLayout attachmentBox; private TextView attachmentHint;
    private DoitLoadingView replyLoading;
    /**
     * Keyboard state written by applyChatInsets; imeContentHeight is the root height minus the top
     * inset and the bottom padding, and it drives the compact layout and the attachment hint.
     */
    private boolean imeVisible; private int imeContentHeight; private boolean imeAnimationRunning;
    private Button send, stop, researchButton; private TextView status;
    /**
     * -1 means the newest page is shown and followed; any other value is the exclusive end index
     * into remote_messages of an older page being read.
     */
    private int historyEnd = -1;
    private int restoredSelectionStart = -1, restoredSelectionEnd = -1;
    /**
     * Composite key of the last full render; it is reset to empty whenever a rebuild must happen
     * even if the data is unchanged.
     */
    private String lastRenderKey = "";
    /**
     * Guards against stacking several pre-draw listeners when many scroll requests arrive before
     * one frame is drawn.
     */
    private boolean bottomScrollPending;
    /**
     * Cache of rendered assistant bubbles keyed by owner/thread/message id/text. Each render
     * records the keys it touched in usedRichMessages, and pruneRichMessages disposes every entry
     * that was not touched.
     */
    private final LinkedHashMap<String, RichMessageView> richMessages = new LinkedHashMap<>();
    private final Set<String> usedRichMessages = new HashSet<>();
    private static final int MESSAGE_PAGE_SIZE = 20;
    /**
     * researchMode only ever holds "auto", "off" or "on"; onCreate falls back to "auto" for any
     * other stored value.
     */
    private String owner = "", threadId = "", incomingCapture = "", voiceOwner = "", voiceThread = "", restoredDraft = "", researchMode = "auto";
    private String restoredOwner = "", restoredThread = "";
    /**
     * current is the loaded thread; bundleProof binds the draft to a dictation session; evidence
     * holds attached images and text sources; restoredProof waits until reload sees the matching
     * thread.
     */
    private JSONObject current, bundleProof, evidence, restoredProof;
    /**
     * dirty means the composer holds local edits that must not be overwritten by the stored draft;
     * changing is set around programmatic setText calls so the text watcher ignores them.
     */
    private boolean dirty, changing, sendingDraft, resumed, captureProcessed, destroyed, loading;
    /**
     * True while the reader is following the newest message; a touch on the transcript clears it,
     * and it decides whether late content growth scrolls to the bottom.
     */
    private boolean followRenderedBottom;
    private boolean research;
    private boolean researchEvidenceApproved;
    private boolean voiceHadText;
    private long voiceEpoch;
    /**
     * Incremented on every context switch; callbacks compare their captured copy with it to drop
     * stale results.
     */
    private long generation;
    private int visibleLimit = 100;
    /**
     * Request codes that onActivityResult uses to route the voice input and document-save results.
     */
    private static final int VOICE = 5801, SAVE_RESULT = 5802;
    /**
     * Survives a configuration change through onRetainNonConfigurationInstance, so a save picker
     * that returns into a recreated activity still has its text and scope.
     */
    private PendingResult pendingResult;

    /**
     * Writes the draft together with its proof and attachments, but only once both owner and
     * thread are known; it runs 500 ms after typing stops or at once through saveDraft.
     */
    private final Runnable draftSave = () -> {
        if (!owner.isEmpty() && !threadId.isEmpty()) ChatSync.draft(this, owner, threadId, composer.getText().toString(), bundleProof, evidence);
    };
    /**
     * Self-rescheduling poll. It keeps posting itself every 1800 ms even when nothing is polled,
     * so a thread loaded later starts being polled without a restart; onPause removes it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!resumed || destroyed) return;
            // Local drafts have nothing to poll in the cloud.
            if (!threadId.isEmpty() && !owner.equals("local")) {
                ChatSync.kick(ChatActivity.this);
                reload(false);
            }
            handler.postDelayed(this, 1800);
        }
    };

    public static void open(Context context) {
        Intent intent = new Intent(context, ChatActivity.class);
        // A non-activity context has no task to start into, so the activity must be launched in a
        // new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // A save still pending from before a configuration change is picked up here so
        // saveResultReturned can finish it.
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof PendingResult) pendingResult = (PendingResult) retained;
        Ui.window(this);
        // Drawing edge to edge means no inset is applied automatically; installChatInsets pads the
        // root by hand.
        getWindow().setDecorFitsSystemWindows(false);
        // Insets are applied by hand, so the window itself is not resized for the IME.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // After recreation the saved thread wins over the launch intent, so the user returns to
        // the thread they were actually viewing.
        threadId = state == null ? getIntent().getStringExtra("thread_id") : state.getString("thread", "");
        if (threadId == null) threadId = "";
        historyEnd = state == null ? -1 : state.getInt("history_end", -1);
        researchMode = Prefs.get(this).getString("chat_research_mode", "auto");
        if (!java.util.Arrays.asList("auto", "off", "on").contains(researchMode)) researchMode = "auto";
        // The views must exist before the restored state below is read and before any reload
        // callback touches composer or status.
        build();
        incomingCapture = getIntent().getStringExtra("capture_id");
        if (incomingCapture == null) incomingCapture = "";
        // Restored so a recreated activity does not open the same shared capture again and create
        // a second thread for it.
        captureProcessed = state != null && state.getBoolean("capture_processed", false);
        // The restored draft, selection and proof are only held here; reload applies them once it
        // sees the same owner and thread.
        if (state != null) {
            restoredThread = state.getString("thread", "");
            restoredOwner = state.getString("owner", "");
            restoredDraft = state.getString("draft", "");
            restoredSelectionStart = state.getInt("selection_start", -1);
            restoredSelectionEnd = state.getInt("selection_end", -1);
            // A malformed saved proof is dropped, and the draft is then restored without a
            // dictation binding.
            try { String proof = state.getString("proof", ""); if (!proof.isEmpty()) restoredProof = new JSONObject(proof); } catch (Exception ignored) {}
        }
        IntentFilter filter = new IntentFilter(ChatClient.ACTION_CHANGED); filter.addAction(CloudSession.ACTION_SESSION_CHANGED);
        // The receiver is registered as not exported, so only broadcasts from this app's own
        // package reach it; onDestroy unregisters it.
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); ChatClient.init(this);
    }

    private void build() {
        LinearLayout root = Ui.column(this); rootLayout = root; root.setBackground(Ui.atmosphere(this));
        root.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 10));
        // Insets are installed on the root before children are added, so the first inset dispatch
        // already pads the whole layout.
        installChatInsets(root);
        // The header column is kept in a field because applyChatInsets hides it when the keyboard
        // leaves too little height.
        chrome = Ui.column(this); Ui.add(root, chrome, 0);
        LinearLayout top = Ui.row(this); Ui.weighted(top, Ui.brand(this, true), 0);
        top.addView(Ui.iconButton(this, "history", "历史会话", this::history));
        top.addView(Ui.iconButton(this, "plus", "新对话", this::newThread));
        top.addView(Ui.iconButton(this, "more", "更多", this::more));
        Ui.add(chrome, top, 0);
        subtitle = Ui.text(this, "聊想法，也把事情推进。", 11, Ui.MUTED); Ui.add(chrome, subtitle, 10);
        researchButton = Ui.button(this, "联网：自动 · 公共问题可搜索", false, this::researchChoice); Ui.add(chrome, researchButton, 7);
        TextView meter = Ui.text(this, "Doit 月度订阅 · ¥35/月 ›", 10, Ui.OLIVE);
        meter.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
        meter.setOnClickListener(view -> SubscriptionActivity.open(this)); Ui.add(chrome, meter, 2);

        scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setClipToPadding(false);
        // Any touch that can scroll the transcript toward the composer is an explicit
        // user detachment from following; generated height changes alone are not.
        scroll.setOnTouchListener((ignoredView, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                followRenderedBottom = false;
            }
            return false;
        });
        messages = Ui.column(this); messages.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 18));
        // State saving is disabled on the transcript because it is rebuilt from thread data on
        // every render; the loading view starts detached and is attached only while a reply runs.
        messages.setSaveEnabled(false); scroll.addView(messages); replyLoading = new DoitLoadingView(this);
        // Height 0 with weight 1 makes the transcript fill whatever height the header, status line
        // and composer card leave over.
        replyLoading.setVisibility(View.GONE); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        status = Ui.text(this, "消息只在你点击发送后交给云端。", 10, Ui.MUTED); Ui.add(root, status, 4);

        LinearLayout card = Ui.card(this); card.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 8));
        // Disabled until a thread loads, so nothing typed can be written to an unknown owner or
        // thread. Platform state saving is off because onSaveInstanceState stores the draft and
        // selection by hand.
        composer = new EditText(this); composer.setSaveEnabled(false); composer.setEnabled(false);
        composer.setTextSize(16); composer.setTextColor(Ui.INK); composer.setHintTextColor(Ui.MUTED);
        composer.setHint("问一句，或交代一件事…");
        composer.setMinLines(1); composer.setMaxLines(6); composer.setGravity(Gravity.TOP);
        composer.setBackgroundColor(0); composer.setPadding(Ui.dp(this, 2), Ui.dp(this, 6), Ui.dp(this, 2), Ui.dp(this, 8));
        composer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        composer.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Caps the draft at 24000 characters; longer pasted text is cut off by the filter.
        composer.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24000)});
        Ui.add(card, composer, 0);
        attachmentBox = Ui.column(this); Ui.add(card, attachmentBox, 2);
        attachmentHint = Ui.text(this, "", 10, Ui.OLIVE); attachmentHint.setVisibility(View.GONE);
        // The hint only appears while the keyboard hides the attachment box, so tapping it hides
        // the keyboard to reveal the attachments again.
        attachmentHint.setOnClickListener(view -> {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.hide(android.view.WindowInsets.Type.ime());
        });
        Ui.add(card, attachmentHint, 2);
        LinearLayout actions = Ui.row(this);
        actions.addView(Ui.iconButton(this, "mic", "语音输入，返回后核对发送", this::voice));
        TextView conversation = Ui.text(this, "连续语音对话 ↗", 10, Ui.FOREST);
        conversation.setPadding(Ui.dp(this, 6), Ui.dp(this, 9), 0, Ui.dp(this, 9));
        conversation.setOnClickListener(view -> conversation()); Ui.weighted(actions, conversation, 10);
        stop = Ui.button(this, "停止", false, this::stop); send = Ui.button(this, "发送", true, this::send);
        actions.addView(stop); LinearLayout.LayoutParams sendLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); sendLayout.leftMargin = Ui.dp(this, 7);
        actions.addView(send, sendLayout); Ui.add(card, actions, 0); Ui.add(root, card, 7);
        setContentView(root);
        composer.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int after) {
                // Programmatic text changes set changing first, so loading or clearing a draft is
                // neither marked dirty nor saved back.
                if (changing) return;
                // Clearing the text drops the dictation proof; future sends are ordinary text.
                if (s.length() == 0) bundleProof = null; dirty = true; handler.removeCallbacks(draftSave); handler.postDelayed(draftSave, 500);
            }
            // Send enablement depends on the text, so it is refreshed after every edit, including
            // programmatic ones.
            @Override public void afterTextChanged(Editable s) { updateActions(); }
        });
        updateActions();
    }

    /** Applies system-bar and IME insets by hand and keeps them current during keyboard animations. */
    private void installChatInsets(View root) {
        // Handles ordinary inset dispatches, such as system bar changes and the first layout; the
        // insets are returned unconsumed so children still receive them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            applyChatInsets(insets);
            return insets;
        });
        // CONTINUE_ON_SUBTREE also delivers the animation to child views, so padding can follow
        // the keyboard frame by frame without blocking other listeners.
        root.setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(
                WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override public void onPrepare(WindowInsetsAnimation animation) {
                // Only keyboard animations set the flag; system bar animations still update
                // padding through onProgress.
                if ((animation.getTypeMask() & android.view.WindowInsets.Type.ime()) != 0) imeAnimationRunning = true;
            }
            @Override public android.view.WindowInsets onProgress(
                    android.view.WindowInsets insets, List<WindowInsetsAnimation> running) {
                // Runs for every animation frame, so the composer rides on top of the keyboard
                // instead of jumping once it settles.
                applyChatInsets(insets);
                return insets;
            }
            @Override public void onEnd(WindowInsetsAnimation animation) {
                if ((animation.getTypeMask() & android.view.WindowInsets.Type.ime()) != 0) {
                    imeAnimationRunning = false;
                    // Interpolated insets can stop short of the final value, so the settled root
                    // insets are applied once more at the end.
                    android.view.WindowInsets settled = root.getRootWindowInsets();
                    if (settled != null) applyChatInsets(settled);
                }
            }
        });
        // A height change from a window resize or multi-window does not always come with new
        // insets, so the layout is recomputed. The equality check returns early because
        // applyChatInsets changes padding, which triggers layout again.
        root.addOnLayoutChangeListener((ignored, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (bottom - top == oldBottom - oldTop) return;
            android.view.WindowInsets insets = root.getRootWindowInsets();
            if (insets != null) applyChatInsets(insets);
        });
        root.requestApplyInsets();
    }

    /**
     * Treats an empty transcript as at the bottom. Otherwise it measures the content still below
     * the viewport: with 80dp at 240px, content of 3000, a viewport of 1200 and scrollY 1600 leave
     * 200, which counts as the bottom.
     */
    private boolean atConversationBottom() {
        if (scroll == null || scroll.getChildCount() == 0) return true;
        int remaining = scroll.getChildAt(0).getHeight() - scroll.getHeight() - scroll.getScrollY();
        return remaining < Ui.dp(this, 80);
    }

    private void applyChatInsets(android.view.WindowInsets insets) {
        if (rootLayout == null) return;
        Insets system = insets.getInsets(android.view.WindowInsets.Type.systemBars()
                | android.view.WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(android.view.WindowInsets.Type.ime());
        boolean imeNow = insets.isVisible(android.view.WindowInsets.Type.ime());
        // Measured before the padding changes, because the resize itself moves the viewport and
        // would make a reader at the bottom look scrolled up.
        boolean atBottomBeforeResize = atConversationBottom();
        boolean changed = imeVisible != imeNow; imeVisible = imeNow;
        // The keyboard inset already covers the navigation bar area, so the larger of the two is
        // used instead of their sum.
        int bottom = Math.max(system.bottom, keyboard.bottom);
        rootLayout.setPadding(Ui.dp(this, 14) + system.left, Ui.dp(this, 12) + system.top,
                Ui.dp(this, 14) + system.right, Ui.dp(this, 10) + bottom);
        // Uses the root's current height, so a layout pass that changes the height runs this again
        // through the layout listener to correct the value.
        imeContentHeight = rootLayout.getHeight() - system.top - bottom;
        float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        // fontScale never goes below 1, so only enlarged text raises the thresholds: at 1.3 the
        // header hides below 559dp of content height instead of 430dp.
        boolean keyboardCompact = imeNow && imeContentHeight > 0
                && imeContentHeight < Ui.dp(this, (int) (430 * fontScale));
        if (chrome != null) chrome.setVisibility(keyboardCompact ? View.GONE : View.VISIBLE);
        if (status != null) status.setVisibility(imeNow ? View.GONE : View.VISIBLE);
        if (attachmentBox != null) attachmentBox.setVisibility(imeNow ? View.GONE : View.VISIBLE);
        if (composer != null) {
            // The composer gets 1 line below 230dp (scaled), 2 in compact mode, 3 otherwise with
            // the keyboard, and 6 without it; at 300dp with fontScale 1, keyboardCompact holds, so
            // it gets 2 lines.
            int lines = 1;
            if (imeNow) {
                if (imeContentHeight < Ui.dp(this, (int) (230 * fontScale))) lines = 1;
                else if (keyboardCompact) lines = 2;
                else lines = 3;
            } else {
                lines = 6;
            }
            // Set only on change, because setMaxLines requests a layout and this runs on every
            // animation frame.
            if (composer.getMaxLines() != lines) composer.setMaxLines(lines);
        }
        updateAttachmentHint();
        // Keep the newest message next to the composer when the keyboard toggles.
        if (changed && atBottomBeforeResize && historyEnd < 0 && scroll != null) {
            scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        }
    }

    /** Communicate hidden non-text material without leaving the keyboard surface. */
    private void updateAttachmentHint() {
        if (attachmentHint == null) return;
        // Counts images and text sources together; either array may be missing, and a missing
        // array counts as zero.
        JSONArray images = evidence == null ? null : evidence.optJSONArray("images");
        JSONArray context = evidence == null ? null : evidence.optJSONArray("context");
        int count = (images == null ? 0 : images.length()) + (context == null ? 0 : context.length());
        attachmentHint.setText("已附 " + count + " 项内容 · 收起键盘查看");
        float fontScale = Math.max(1f, getResources().getConfiguration().fontScale);
        // The hint shows only while the keyboard is up, something is attached and more than 180dp
        // (scaled by font) of content remains; otherwise the attachment box itself is visible or
        // there is no room.
        boolean tinyKeyboardHeight = !imeVisible || count <= 0
                || imeContentHeight <= Ui.dp(this, (int) (180 * fontScale));
        attachmentHint.setVisibility(tinyKeyboardHeight ? View.GONE : View.VISIBLE);
    }

    /**
     * Defers the scroll to just before the next frame is drawn, when new children have been
     * measured; scrolling right away would stop at the old content height.
     */
    private void scrollToLatestAfterLayout() {
        if (bottomScrollPending || destroyed || scroll == null) return;
        bottomScrollPending = true;
        scroll.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // The listener removes itself, so each request scrolls once.
                if (scroll.getViewTreeObserver().isAlive()) scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                bottomScrollPending = false;
                // Re-checks the follow flag, because a touch between scheduling and drawing means
                // the reader scrolled away and must not be pulled back.
                if (!destroyed && followRenderedBottom && historyEnd < 0) scroll.fullScroll(View.FOCUS_DOWN);
                return true;
            }
        });
        // Invalidating forces a draw pass, so the pre-draw listener fires even when nothing else
        // changed.
        scroll.invalidate();
    }

    /**
     * Full reset used on thread, session or intent changes: it stops the loading view, disposes
     * every cached rich view and empties the render key so the next render rebuilds from scratch.
     */
    private void clearRichMessages() { if (replyLoading != null) { replyLoading.setRunning(false); replyLoading.setVisibility(View.GONE); } pendingLegacyRows.clear(); for (RichMessageView view : richMessages.values()) view.dispose(); richMessages.clear(); usedRichMessages.clear(); lastRenderKey=""; if(messages!=null) messages.removeAllViews(); }

    /**
     * Disposes and evicts cached assistant views that the latest render did not use, such as
     * messages that left the visible page.
     */
    private void pruneRichMessages() {
        java.util.Iterator<java.util.Map.Entry<String, RichMessageView>> iterator = richMessages.entrySet().iterator();
        while (iterator.hasNext()) { java.util.Map.Entry<String, RichMessageView> entry = iterator.next(); if (!usedRichMessages.contains(entry.getKey())) { entry.getValue().dispose(); iterator.remove(); } }
    }

    /**
     * The loading flag limits polling to one outstanding load. needTurn lets a context switch
     * start a fresh load anyway, and the captured generation makes the older callback drop its
     * result.
     */
    private void reload(boolean needTurn) {
        if (destroyed || (loading && !needTurn)) return; loading = true; long run = generation;
        ChatSync.load(this, threadId, (result, error) -> {
            if (destroyed || run != generation) return; loading = false;
            if (!error.isEmpty()) { status.setText(error); return; }
            // A response without a thread object changes nothing; loading has already been
            // cleared, so the next poll can try again.
            String nextOwner = result.optString("owner"); JSONObject thread = result.optJSONObject("thread"); if (thread == null) return;
            // Compared before owner and threadId are overwritten; a different thread or account
            // means local edits belong elsewhere and the stored draft must be loaded.
            boolean sameThread = owner.equals(nextOwner) && threadId.equals(thread.optString("id"));
            owner = nextOwner; threadId = thread.optString("id"); current = thread; composer.setEnabled(true); if (resumed) ChatProactive.visible(this, owner, threadId);
            // The saved draft is reapplied only for the exact owner and thread it came from, and
            // only once, since restoredDraft is emptied afterward.
            boolean restore = nextOwner.equals(restoredOwner) && threadId.equals(restoredThread) && !restoredDraft.isEmpty();
            if (restore) {
                // The saved selection is clamped to the restored text: with a 10-character draft,
                // a saved start of 15 and an end of -1, both become 10, which puts the cursor at
                // the end.
                changing = true; composer.setText(restoredDraft); int start = restoredSelectionStart < 0 ? composer.length() : Math.min(restoredSelectionStart, composer.length()); int end = restoredSelectionEnd < 0 ? start : Math.min(restoredSelectionEnd, composer.length()); composer.setSelection(Math.min(start, end), Math.max(start, end));
                // Forcing sameThread to true keeps the block below from replacing the restored
                // draft with the stored one.
                bundleProof = restoredProof; evidence = thread.optJSONObject("draft_evidence"); renderAttachments(); changing = false; dirty = true; restoredDraft = ""; restoredProof = null; sameThread = true;
            }
            // On a different thread, or when there are no unsaved edits, the composer, proof and
            // attachments follow the stored draft; otherwise the user's in-progress text wins.
            if (!sameThread || !dirty) {
                bundleProof = thread.optJSONObject("draft_link"); evidence = thread.optJSONObject("draft_evidence"); renderAttachments();
                // The text is replaced only when it differs, so a poll that returns the same draft
                // keeps the cursor where it is.
                if (!composer.getText().toString().equals(thread.optString("draft"))) { changing = true; composer.setText(thread.optString("draft")); composer.setSelection(composer.length()); changing = false; }
                dirty = false;
            }
            String requiredOwner = getIntent().getStringExtra("chat_owner");
            // When the launch asked for a different account, a notice is shown and the extra is
            // removed, so later polls do not show it again.
            if (requiredOwner != null && !requiredOwner.equals(nextOwner)) { status.setText("这条建议属于另一账号或工作台，未显示原内容。请连接对应账号后查看。"); getIntent().removeExtra("chat_owner"); }
            subtitle.setText(thread.optString("title", "新对话") + (owner.equals("local") ? " · 本机草稿，连接账号后新建对话" : " · 连续对话"));
            render();
        });
    }

    /**
     * Shows a page of at most 20 remote messages, then the local turns and their status rows. The
     * key check lets frequent polls return without touching views, so selection and manual scroll
     * survive.
     */
    private void render() {
        if (current == null) return;
        JSONArray remote = current.optJSONArray("remote_messages");
        int remoteCount = remote == null ? 0 : remote.length();
        // With 57 remote messages and historyEnd -1 the page is 37..57; with historyEnd 30 it is
        // 10..30, and historyEnd is clamped when messages were removed.
        int end = historyEnd < 0 ? remoteCount : Math.min(historyEnd, remoteCount);
        int start = Math.max(0, end - MESSAGE_PAGE_SIZE);
        String renderKey = owner + "/" + threadId + "/" + end + "/"
                + current.opt("remote_messages") + "/" + current.opt("turns") + "/"
                + current.opt("actions");
        // Cloud pollers may fire every few seconds even when nothing visible changes.
        // Skipping identical state preserves the reader's selection and manual scroll.
        if (renderKey.equals(lastRenderKey)) { updateActions(); return; }
        lastRenderKey = renderKey;
        int previousScroll = scroll.getScrollY();
        // Auto-scroll only applies on the newest page and when the reader was already near the
        // bottom before the rebuild.
        boolean autoScroll = historyEnd < 0 && atConversationBottom();
        followRenderedBottom = autoScroll;
        // Every render rebuilds the list. usedRichMessages is cleared so that only the bubbles
        // re-added now survive the prune.
        messages.removeAllViews(); pendingLegacyRows.clear(); usedRichMessages.clear();
        Set<String> rendered = new HashSet<>();
        Set<String> remoteUsers = new HashSet<>();
        // First pass over all remote messages, not just the page, so local turns and assistant
        // copies that already exist remotely are never drawn twice, even when they lie outside the
        // page.
        if (remote != null) for (int i = 0; i < remote.length(); i++) {
            JSONObject value = remote.optJSONObject(i); if (value == null) continue; rendered.add(value.optString("message_id")); if (value.optString("role").equals("user")) remoteUsers.add(value.optString("turn_id"));
        }
        if (start > 0) {
            // Opens the next older page: with start 37 it sets historyEnd to 37, and the following
            // render shows 17..37 scrolled to the top. The draft is saved first because the page
            // change rebuilds the views.
            Runnable expand = () -> { saveDraft(); historyEnd = start; lastRenderKey = ""; render(); scroll.post(() -> scroll.scrollTo(0, 0)); };
            Ui.add(messages, Ui.button(this, "查看更早的消息", false, expand), 0);
        }
        if (historyEnd >= 0) {
            // Moves the page forward by 20: from end 17 to 37 in a list of 57; reaching the count
            // switches back to following mode with -1.
            LinearLayout pager = Ui.row(this); int next = Math.min(remoteCount, end + MESSAGE_PAGE_SIZE);
            pager.addView(Ui.button(this, "查看较新的消息", false, () -> {
                historyEnd = next >= remoteCount ? -1 : next; lastRenderKey = ""; render(); scroll.post(() -> scroll.scrollTo(0, 0));
            }));
            pager.addView(Ui.button(this, "回到最新消息", false, () -> {
                // Returns to the newest page and turns following on again, so the bottom scroll
                // after layout is allowed.
                historyEnd = -1; lastRenderKey = ""; render(); followRenderedBottom = true; scrollToLatestAfterLayout();
            }));
            Ui.add(messages, pager, 5);
        }
        // Renders only the page slice; adding the ids again repeats the first pass and changes
        // nothing.
        if (remote != null) for (int i = start; i < end; i++) { JSONObject value = remote.optJSONObject(i); if (value != null) { rendered.add(value.optString("message_id")); if (value.optString("role").equals("user")) remoteUsers.add(value.optString("turn_id")); message(value); } }
        JSONArray turns = current.optJSONArray("turns");
        if (turns != null) for (int i = 0; i < turns.length(); i++) {
            JSONObject turn = turns.optJSONObject(i); if (turn == null) continue;
            // Local user text is shown only until a remote user message with the same turn id
            // exists, which avoids a duplicate bubble after the cloud accepts it.
            if (!remoteUsers.contains(turn.optString("id")) && !turn.optString("text").isEmpty()) bubble(turn.optString("text"), true);
            // An assistant message carried on the local turn is shown until the same message id
            // arrives among the remote messages.
            JSONObject proof = turn.optJSONObject("remote"); JSONObject local = proof == null ? null : proof.optJSONObject("assistant_message");
            if (local != null && !rendered.contains(local.optString("message_id"))) message(local);
            String state = turn.optString("state");
            // A status row appears for active turns, for any turn with an error, and for the
            // listed terminal states; a finished turn without an error gets none.
            if (ChatPolicy.active(state) || !turn.optString("error").isEmpty() || java.util.Arrays.asList("cancelled", "cancelled_local", "interrupted", "failed", "blocked", "unconfirmed").contains(state)) {
                // An active turn that has a stop request shows the pending-stop label instead of
                // its ordinary state label.
                LinearLayout failure = Ui.column(this); Ui.add(failure, Ui.text(this, turn.optBoolean("cancel_requested") && ChatPolicy.active(state) ? "停止请求待云端确认" : ChatPolicy.stateLabel(state), 11, Ui.OLIVE), 0);
                if (proof != null && ChatPolicy.active(state) && !proof.optString("stage").isEmpty()) Ui.add(failure, Ui.text(this, ChatPolicy.stageLabel(proof.optString("stage")), 10, Ui.MUTED), 4);
                if (!turn.optString("error").isEmpty()) Ui.add(failure, Ui.text(this, SubscriptionAccess.displayError(turn.optString("error")), 11, Ui.RED), 5);
                if (state.equals("failed") || state.equals("interrupted") || state.equals("blocked") || state.equals("unconfirmed") || state.equals("retry")) {
                    // The "send as new chat" option exists only for a blocked request that carried
                    // a dictation session id, since only that binding can be dropped by resending
                    // without it.
                    LinearLayout failedActions = Ui.row(this); failedActions.addView(Ui.button(this, "核对原消息", false, () -> retry(turn))); JSONObject failedBody = turn.optJSONObject("request_body"); if (failedBody != null && failedBody.has("dictation_session_id") && state.equals("blocked")) failedActions.addView(Ui.button(this, "按新的聊天发送", false, () -> sendWithoutBundle(turn))); if (SubscriptionAccess.isAccessMessage(turn.optString("error"))) failedActions.addView(Ui.button(this, "查看订阅", true, () -> SubscriptionActivity.open(this))); failedActions.addView(Ui.button(this, "复制到草稿", false, () -> prefill(turn.optString("text")))); Ui.add(failure, failedActions, 7);
                }
                // Only in-flight rows without a stop request or error are collected; these are
                // hidden while the shared loading view shows the same progress.
                if ((java.util.Arrays.asList("outbox", "sending", "queued", "running").contains(state))
                        && !turn.optBoolean("cancel_requested") && turn.optString("error").isEmpty()) pendingLegacyRows.add(failure);
                Ui.add(messages, failure, 12);
            }
        }
        pruneRichMessages();
        // The welcome panel appears only when nothing at all was added, including pager buttons
        // and status rows.
        if (messages.getChildCount() == 0) empty();
        // Read receipts follow the actual viewport.
        if (resumed && !owner.equals("local")) {
            Set<String> displayedProactive = new HashSet<>();
            if (remote != null) for (int i = start; i < end; i++) {
                JSONObject value = remote.optJSONObject(i);
                if (value == null || !"proactive".equals(value.optString("origin")) || !value.optBoolean("unread")) continue;
                displayedProactive.add(value.optString("message_id"));
            }
            ChatProactive.readDisplayed(this, owner, threadId, displayedProactive);
        }
        // Without auto-scroll, the earlier scroll offset is restored after the rebuilt layout, so
        // a reader scrolled up stays in place.
        updateActions(); if (autoScroll) scrollToLatestAfterLayout(); else scroll.post(() -> scroll.scrollTo(0, previousScroll));
    }

    /**
     * Welcome panel for an empty thread. Starter prompts go into the composer instead of being
     * sent, and a local owner gets a connect button in place of the note.
     */
    private void empty() {
        LinearLayout box = Ui.column(this); box.setPadding(Ui.dp(this, 9), Ui.dp(this, 30), Ui.dp(this, 9), Ui.dp(this, 20));
        box.addView(Ui.logo(this, 48)); Ui.add(box, Ui.editorial(this, "今天，从哪件事开始？", 30), 22);
        Ui.add(box, Ui.text(this, "聊想法，写一封信，或把一件事\n交给 Doit 去推进。", 15, Ui.MUTED), 12);
        String[] starters = new String[]{"帮我理清今天最重要的事", "把这个想法变成可执行的计划", "给客户写封邮件，先给我审阅"};
        for (String starter : starters) Ui.add(box, Ui.button(this, starter, false, () -> prefill(starter)), 13);
        Ui.add(box, owner.equals("local") ? Ui.button(this, "连接 Doit 账号", true, () -> CloudSession.connect(this))
                : Ui.text(this, "只显示真实回复。执行任务或发送邮件前，会请你确认具体内容。", 11, Ui.MUTED), 22);
        Ui.add(messages, box, 0);
    }

    private void message(JSONObject value) {
        // A trigger message shows only a one-line system note; its text, sources and actions are
        // not rendered.
        if ("proactive_trigger".equals(value.optString("origin"))) {
            Ui.add(messages, Ui.text(this, "系统触发 · 基于你授权的已提交结果", 10, Ui.MUTED), 14);
            return;
        }
        if ("proactive".equals(value.optString("origin"))) Ui.add(messages, Ui.chip(this, "Doit主动建议"), 14);
        boolean user = value.optString("role").equals("user");
        // Assistant messages get a chip summarizing the research receipt when researchReceiptNote
        // returns a non-empty note.
        if (!user) { String proof = researchReceiptNote(value); if (!proof.isEmpty()) Ui.add(messages, Ui.chip(this, proof), 9); }
        if (!value.optString("text").isEmpty()) bubble(value.optString("text"), user, value.optString("message_id"));
        JSONArray sources = value.optJSONArray("sources");
        if (sources != null && sources.length() > 0) {
            LinearLayout links = Ui.column(this);
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.optJSONObject(i); if (source == null) continue; final String url = source.optString("url");
                TextView link = Ui.text(this, "↗ " + source.optString("label", "来源"), 11, Ui.OLIVE); link.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
                // Links open in an external viewer only when ChatPolicy.sourceUrl accepts them;
                // otherwise the source's label and text are shown in a sheet.
                link.setOnClickListener(view -> { if (ChatPolicy.sourceUrl(url)) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); else showText(source.optString("label", "来源"), source.optString("text", "此来源未提供可打开的链接。")); });
                Ui.add(links, link, 0);
            }
            Ui.add(messages, links, 5);
        }
        JSONArray actions = value.optJSONArray("actions");
        if (actions != null) for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i); if (action == null) continue;
            // The thread's actions map holds the latest record for each action id, so it replaces
            // the copy embedded in the message when present.
            JSONObject proposals = current.optJSONObject("actions");
            if (proposals != null && proposals.optJSONObject(action.optString("action_id")) != null)
                action = proposals.optJSONObject(action.optString("action_id"));
            actionCard(action);
        }
    }

    private void bubble(String text, boolean user) { bubble(text, user, ""); }

    /**
     * User bubbles are right-aligned, at least 160dp and otherwise 78% of the screen wide;
     * assistant bubbles fill the width and carry copy, share and save actions.
     */
    private void bubble(String text, boolean user, String messageId) {
        LinearLayout row = Ui.row(this); row.setGravity(user ? Gravity.RIGHT : Gravity.LEFT);
        LinearLayout box = Ui.column(this); box.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        box.setBackground(Ui.bg(user ? Ui.FOREST : -570426379, 20, this));
        if (user) {
            TextView body = Ui.text(this, text, 16, -781); body.setTextIsSelectable(true);
            body.setSaveEnabled(false); Ui.add(box, body, 0);
        } else {
            Ui.add(box, Ui.editorial(this, "Doit", 14), 0);
            // The key includes the text, so changed text for the same message id builds a new
            // view, while an unchanged message reuses its rendered view across renders.
            String cacheKey = owner + "/" + threadId + "/" + messageId + "/" + text;
            usedRichMessages.add(cacheKey); RichMessageView body = richMessages.get(cacheKey);
            if (body == null) { body = new RichMessageView(this); body.setMarkdown(text); richMessages.put(cacheKey, body); }
            else if (body.getParent() instanceof ViewGroup) ((ViewGroup) body.getParent()).removeView(body);
            // Asynchronous rendering may add height after the first ScrollView pass.
            // Re-anchor only while the user is still following the latest message.
            body.setOnContentReadyListener(() -> { if (!destroyed && followRenderedBottom && historyEnd < 0) scrollToLatestAfterLayout(); });
            Ui.add(box, body, 8);
            // The account, thread and session epoch at render time are captured, so a later tap on
            // copy, share or save is refused once any of them has changed.
            String capturedOwner = owner, capturedThread = threadId;
            long capturedEpoch = ChatClient.epoch(this);
            LinearLayout resultActions = Ui.row(this);
            String[] actionNames = new String[]{"复制", "分享", "保存文本"};
            for (String actionName : actionNames) {
                TextView resultAction = Ui.text(this, actionName, 11, Ui.MUTED);
                resultAction.setPadding(Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 8));
                resultAction.setContentDescription(actionName + "这条完整回复");
                resultAction.setOnClickListener(view -> {
                    if (!resultScope(capturedOwner, capturedThread, capturedEpoch)) return;
                    if (actionName.equals("复制")) copy(text);
                    else if (actionName.equals("分享")) shareResult(text);
                    else saveResult(text, messageId);
                });
                resultActions.addView(resultAction);
            }
            Ui.add(box, resultActions, 2);
        }
        row.addView(box, new LinearLayout.LayoutParams(user ? Math.max(Ui.dp(this, 160),
                (int) (getResources().getDisplayMetrics().widthPixels * 0.78f)) : -1, -2)); Ui.add(messages, row, 14);
    }

    /**
     * Scans turns from newest to oldest and returns the first one ChatPolicy marks active, or null
     * when there is no thread or turn list.
     */
    private JSONObject active() { if (current == null) return null; JSONArray turns = current.optJSONArray("turns"); if (turns == null) return null; for (int i = turns.length() - 1; i >= 0; i--) {JSONObject turn = turns.optJSONObject(i); if (turn != null && ChatPolicy.active(turn.optString("state"))) return turn;} return null; }

    private void updateReplyLoading() {
        if (replyLoading == null) return;
        JSONObject turn = active(); String state = turn == null ? "" : turn.optString("state");
        // Pending status rows are hidden while the shared loading view is shown.
        boolean cardPending = turn != null && !turn.optBoolean("cancel_requested")
                && turn.optString("error").isEmpty()
                && java.util.Arrays.asList("outbox", "sending", "queued", "running").contains(state);
        // The loading view runs only while visible, on the newest page, and while a draft is being
        // sent or the active turn is pending with no stop request or error.
        boolean running = resumed && !destroyed && historyEnd < 0 && (sendingDraft || cardPending);
        replyLoading.setRunning(running);
        for (View row : pendingLegacyRows) row.setVisibility(running ? View.GONE : View.VISIBLE);
        if (running) {
            String label = sendingDraft ? "正在保存消息，确认云端接收" : ChatPolicy.stateLabel(state);
            JSONObject stageProof = turn == null ? null : turn.optJSONObject("remote");
            // While running, a stage reported by the turn's remote record replaces the generic
            // state label.
            if (stageProof != null && state.equals("running") && !stageProof.optString("stage").isEmpty()) label = ChatPolicy.stageLabel(stageProof.optString("stage"));
            replyLoading.setStatus(label);
            // Computed before the view is moved, so following is turned on only when the loading
            // view newly appears and the reader is already at the bottom.
            boolean attached = replyLoading.getVisibility() == View.VISIBLE && replyLoading.getParent() == messages;
            if (replyLoading.getParent() != messages) {
                if (replyLoading.getParent() instanceof ViewGroup) ((ViewGroup) replyLoading.getParent()).removeView(replyLoading);
                // Re-added at the end of the transcript because render removes all views; it
                // always sits below the newest message.
                Ui.add(messages, replyLoading, 12);
            }
            replyLoading.setVisibility(View.VISIBLE);
            if (!attached && atConversationBottom()) { followRenderedBottom = true; scrollToLatestAfterLayout(); }
        } else {
            replyLoading.setVisibility(View.GONE);
        }
    }

    private void updateActions() {
        updateReplyLoading();
        if (send == null) return;
        // Send needs a loaded thread, no send in progress, no active turn, and either non-blank
        // text or attachments.
        JSONObject turn = active(); send.setEnabled(!sendingDraft && current != null && turn == null && (!composer.getText().toString().trim().isEmpty() || evidence != null));
        // Stop is visible whenever a turn is active but is disabled once a stop has been requested
        // for it.
        stop.setVisibility(turn == null ? View.GONE : View.VISIBLE); stop.setEnabled(turn != null && !turn.optBoolean("cancel_requested"));
    }

    private void send() {
        if (threadId.isEmpty() || sendingDraft) return;
        // A local owner has only an on-device draft; sending is refused, and the dialog offers to
        // connect an account instead.
        if (owner.equals("local")) {
            new AlertDialog.Builder(this).setTitle("先连接你的 Doit").setMessage("当前文字仍是本机草稿。连接后，请在当前账号的新对话里核对并明确发送。")
                    .setNegativeButton("保留草稿", null).setPositiveButton("连接", (dialog, index) -> CloudSession.connect(this)).show();
            return;
        }
        String outgoing = composer.getText().toString();
        // Blank text with attachments is replaced by a fixed analysis request; blank text without
        // attachments does nothing.
        if (outgoing.trim().isEmpty()) {
            // Attachments without text are sent with a fixed analysis request.
            if (evidence == null) return;
            changing = true; composer.setText("请根据我这次实际提供的图片或文字，直接分析并给出结论。");
            changing = false; outgoing = "请根据我这次实际提供的图片或文字，直接分析并给出结论。";
        }
        // The generation and thread are captured, so a reply arriving after a thread switch cannot
        // clear or alter the new thread's composer.
        long sendGeneration = generation; String sendThread = threadId; sendingDraft = true; updateActions(); status.setText("先保存这条消息，再提交云端…");
        // Kept by reference: the callback checks identity to learn whether the attachments changed
        // while the send was in flight.
        JSONObject proof = evidence;
        String sentText = outgoing;
        ChatSync.send(this, sendThread, outgoing, effectiveResearchMode(),
                bundleProof, evidence, (result, error) -> {
            if (destroyed || generation != sendGeneration || !sendThread.equals(threadId)) return;
            sendingDraft = false;
            // On failure the draft stays untouched; an access error also opens the subscription
            // prompt.
            if (!error.isEmpty()) { status.setText(error); if (SubscriptionAccess.isAccessMessage(error)) SubscriptionAccess.prompt(this); updateActions(); return; }
            // Mark the attached capture as consumed once the message is accepted.
            if (proof != null && !proof.optString("capture_id").isEmpty()) try { CaptureStore.consumed(this, proof.getString("capture_id")); } catch (Exception ignored) {}
            // The composer is cleared only if text and attachments are still exactly what was
            // sent. If the user edited during the send, those edits are kept and saved as the new
            // draft.
            if (composer.getText().toString().equals(sentText) && evidence == proof) { changing = true; composer.setText(""); bundleProof = null; evidence = null; researchEvidenceApproved = false; renderAttachments(); changing = false; dirty = false; }
            else ChatSync.draft(this, owner, threadId, composer.getText().toString(), bundleProof, evidence);
            status.setText("消息已保存在本机，正在核对云端接收。");
            updateActions(); reload(false);
        });
    }

    /**
     * Resends a blocked dictation message without its proof. It requires an empty composer so the
     * resent text does not overwrite a draft.
     */
    private void sendWithoutBundle(JSONObject target) {
        new AlertDialog.Builder(this).setTitle("按新的聊天发送？")
                .setMessage("这会使用新的消息标识，原消息仍保留。请勿重复提交已被接受的消息。")
                .setNegativeButton("保留原消息", null)
                .setPositiveButton("确认作为新聊天发送", (dialog, which) -> {
                    if (!composer.getText().toString().isEmpty()) { status.setText("先保留或清空当前草稿，再复制原消息。"); return; }
                    bundleProof = null; composer.setText(target.optString("text")); send();
                }).show();
    }

    private void stop() {
        // Stop is disabled right away so repeated taps cannot queue duplicate stop requests while
        // the first is being saved.
        JSONObject turn = active(); if (turn == null) return; stop.setEnabled(false); status.setText("正在保存停止请求…");
        long run = generation;
        ChatSync.stop(this, owner, threadId, turn.optString("id"), (result, error) -> {
            if (destroyed || generation != run) return;
            status.setText(error.isEmpty() ? "停止请求已保存；不代表撤回已批准的任务或邮件。" : error); reload(false);
        });
    }

    private void retry(JSONObject turn) { long run = generation; String local = turn.optString("id");
        // A turn the cloud already has a version of is refreshed instead of resubmitted; a stopped
        // turn is never resubmitted automatically.
        if (turn.optLong("remote_version") > 0) { refreshRemote(); return; }
        if (turn.optBoolean("cancel_requested")) { status.setText("停止的消息不会继续提交，可复制到草稿后明确发送新消息。"); return; }
        ChatSync.retry(this, threadId, local, (result, error) -> { if (destroyed || run != generation) return; status.setText(error.isEmpty() ? "将先查询原标识；已接受的消息不会重复生成。" : error); reload(false); }); }

    /**
     * Fetches the thread from the cloud and then reloads the local copy; it does nothing for local
     * owners or an empty thread id.
     */
    private void refreshRemote() { if (owner.equals("local") || threadId.isEmpty()) return; long run = generation;
        ChatSync.refreshThread(this, threadId, (result, error) -> { if (destroyed || run != generation) return; if (!error.isEmpty()) status.setText(error); reload(false); }); }

    /**
     * Appends the value after a blank line, or sets it when the composer is empty. Any dictation
     * proof is dropped because the text no longer matches the recording.
     */
    private void prefill(String value) {
        if (value == null) return;
        bundleProof = null;
        String next = composer.getText().toString().isEmpty() ? value : composer.getText() + "\n\n" + value;
        composer.setText(next); composer.setSelection(composer.length()); composer.requestFocus();
    }

    private void voice() {
        if (current == null || !composer.isEnabled()) {
            status.setText("先打开一个已保存的会话，再开始语音输入。");
            return;
        }
        // Records the account, thread and session epoch plus whether a draft already existed, so
        // onActivityResult can reject a result that returns into a different context.
        voiceOwner = owner; voiceThread = threadId; voiceHadText = !composer.getText().toString().isEmpty(); voiceEpoch = ChatClient.epoch(this);
        startActivityForResult(new Intent(this, VoiceActivity.class).putExtra("practice", true).putExtra("practice_destination", "chat").putExtra("mode", "input").putExtra("auto_start", true), VOICE);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Save results are routed first, whatever their result code, so a cancelled picker still
        // clears pendingResult.
        if (request == SAVE_RESULT) { saveResultReturned(result, data); return; }
        if (request != VOICE || result != RESULT_OK || data == null) return;
        // A voice result is valid only if the owner/thread that started recording
        // is still the visible send context. Otherwise dropping it is safer than
        // silently planting text and proof in a newly selected conversation.
        if (!voiceOwner.equals(owner) || !voiceThread.equals(threadId) || voiceEpoch != ChatClient.epoch(this)) {
            status.setText("账号或会话已切换，语音没有放入其他对话。");
            return;
        }
        // prefill clears any old proof, so the dictation proof below is the only one that can end
        // up attached.
        String voiceText = data.getStringExtra("text"); if (voiceText != null) { prefill(voiceText);
            // The dictation proof is bound only when the voice text is the whole draft.
            if (!voiceHadText) {
                String sessionId = data.getStringExtra("dictation_session_id");
                String rawText = data.getStringExtra("dictation_raw_text");
                if (sessionId != null && rawText != null) {
                    // A session id that is not a valid UUID leaves the draft without a proof.
                    try { CloudClient.requireUuid(sessionId); bundleProof = new JSONObject().put("dictation_session_id", sessionId).put("dictation_raw_text", rawText); }
                    catch (Exception ignored) { bundleProof = null; }
                }
            }
            saveDraft(); }
        status.setText(bundleProof != null
                ? "已关联完整云语音原文，请核对后发送。" : "语音已放入草稿；发送按新的聊天处理，请核对后发送。");
    }

    private void newThread() {
        // The outgoing thread's draft is saved before any state is cleared.
        sendingDraft = false; if (!threadId.isEmpty()) ChatSync.draft(this, owner, threadId, composer.getText().toString(), bundleProof, evidence);
        // Clearing every draft field and bumping generation makes callbacks from the previous
        // thread drop their results; the composer stays disabled until the new thread exists.
        // loading is set with the bump, so a poll cannot load the old thread back in the gap,
        // and is cleared in this callback, since a dropped older load never clears it.
        current = null; bundleProof = null; evidence = null; renderAttachments(); research = false; researchEvidenceApproved = false; dirty = false; changing = true; composer.setText(""); changing = false; composer.setEnabled(false); clearRichMessages(); historyEnd = -1; long run = ++generation; loading = true;
        ChatSync.newThread(this, (result, error) -> { if (destroyed || run != generation) return; loading = false; if (!error.isEmpty()) { status.setText(error); return; }
            owner = result.optString("owner"); current = result.optJSONObject("thread"); threadId = current.optString("id"); composer.setEnabled(true);
            bundleProof = null; dirty = false; changing = true; composer.setText(""); changing = false; visibleLimit = 100; render(); });
    }

    /**
     * Saves the draft, then shows the thread list from the local load while separately asking the
     * cloud to refresh its history; local owners skip the cloud call.
     */
    private void history() {
        saveDraft(); long run = generation;
        // Show the locally stored threads; the cloud history is refreshed alongside.
        ChatSync.load(this, threadId, (local, localError) -> {
            if (destroyed || run != generation) return;
            if (!localError.isEmpty()) { status.setText(localError); return; }
            showHistory(local.optJSONArray("threads"));
        });
        if (owner.equals("local")) return;
        ChatSync.history(this, null, (remote, error) -> {
            if (destroyed || run != generation) return; if (!error.isEmpty()) status.setText(error);
        });
    }

    private void showHistory(JSONArray threads) {
        // The one-element array lets button lambdas dismiss a dialog that is created only after
        // they are built.
        LinearLayout box = Ui.column(this); final Dialog[] holder = new Dialog[1];
        if (threads == null || threads.length() == 0) Ui.add(box, Ui.text(this, "还没有保存的会话。", 14, Ui.MUTED), 0);
        else for (int index = 0; index < threads.length(); index++) { JSONObject item = threads.optJSONObject(index); if (item == null) continue;
            Ui.add(box, Ui.button(this, item.optString("title", "新对话") + (item.optBoolean("unread") ? " · 未读" : ""), false, () -> {
                // Switching threads bumps generation and clears draft state before loading.
                // reload(true) bypasses the loading guard, and refreshRemote also pulls the cloud
                // copy.
                saveDraft(); generation += 1;
                threadId = item.optString("id"); current = null; sendingDraft = false; bundleProof = null; evidence = null; renderAttachments(); research = false; researchEvidenceApproved = false; dirty = false; changing = true; composer.setText(""); changing = false; composer.setEnabled(false); clearRichMessages(); historyEnd = -1; visibleLimit = 100; holder[0].dismiss(); reload(true); refreshRemote();
            }), 10); }
        // After a successful cloud refresh the sheet is reopened through history() so it lists the
        // updated threads.
        Ui.add(box, Ui.button(this, "刷新云端会话", true, () -> { holder[0].dismiss(); long run = generation; ChatSync.history(this, null, (result, error) -> {
            if (destroyed || run != generation) return; if (!error.isEmpty()) status.setText(error); else history(); }); }), 18);
        holder[0] = Ui.sheet(this, "历史会话", box); holder[0].show();
    }

    private void more() {
        new AlertDialog.Builder(this).setTitle("这段对话").setItems(new String[]{"查看邮箱", "主动建议", "联网设置：" + researchLabel(),
                "把对话交给 Agent", "查看订阅", "刷新当前会话", "导出本机会话", "删除本机会话", "管理账号连接"}, (dialog, index) -> {
            // Indexes match the item array above; reordering one requires reordering the other.
            if (index == 0) mail(); else if (index == 1) proactive(); else if (index == 2) researchChoice();
            else if (index == 3) prefill("请根据这段对话生成一个可执行的任务方案，并先给我待确认的动作卡。");
            else if (index == 4) SubscriptionActivity.open(this); else if (index == 5) refreshRemote();
            else if (index == 6) export(); else if (index == 7) delete();
            else if (index == 8) startActivity(new Intent(this, MainActivity.class).putExtra("tab", "settings"));
        }).show();
    }

    private void actionCard(JSONObject action) {
        // A proposal superseded by later conversation is shown read-only, with a historical label
        // and no approval affordance.
        boolean recordedProposal = inactiveProposal(action);
        LinearLayout actionBox = Ui.card(this);
        Ui.add(actionBox, Ui.chip(this, recordedProposal
                ? "历史方案 · 已有后续对话" : ChatPolicy.actionLabel(action)), 0);
        Ui.add(actionBox, Ui.editorial(this, action.optString("title", "下一步"), 20), 12);
        JSONObject draft = action.optJSONObject("draft");
        if (draft != null) Ui.add(actionBox, Ui.text(this, "收件人：" + draft.optString("to") + "\n主题：" + draft.optString("subject"), 13, Ui.INK), 10);
        else if (!action.optString("instruction").isEmpty()) Ui.add(actionBox, Ui.text(this, action.optString("instruction"), 13, Ui.INK), 10);
        // The commands map is keyed by action id; a command that has not finished shows its error,
        // or a pending note when it has none.
        JSONObject commandMap = current.optJSONObject("commands");
        JSONObject command = commandMap == null ? null : commandMap.optJSONObject(action.optString("action_id"));
        if (command != null && !"finished".equals(command.optString("state"))) Ui.add(actionBox,
                Ui.text(this, command.optString("error", "批准请求已保存在本机，正在核对结果"), 11, Ui.OLIVE), 10);
        JSONObject receipt = action.optJSONObject("receipt");
        if (receipt != null) Ui.add(actionBox, Ui.text(this, receiptText(action, receipt), 12, Ui.MUTED), 10);
        if (recordedProposal) Ui.add(actionBox, Ui.text(this, "保留原内容供查看；请在最新对话中重新提出要执行的动作。", 11, Ui.MUTED), 10);
        LinearLayout row = Ui.row(this);
        row.addView(Ui.button(this, recordedProposal ? "查看历史草稿" : action.optString("status").equals("proposed") ? "审阅并确认" : "查看真实状态",
                !recordedProposal, () -> review(action)));
        // The string check also filters a JSON null, for which optString returns the text "null".
        if (!action.optString("task_id").isEmpty() && !action.optString("task_id").equals("null"))
            row.addView(Ui.button(this, "任务页", false, () -> { DelegationSync.kick(this); startActivity(new Intent(this, MainActivity.class).putExtra("tab", "tasks")); }));
        if (command != null && SubscriptionAccess.isAccessMessage(command.optString("error")))
            row.addView(Ui.button(this, "查看订阅", false, () -> SubscriptionActivity.open(this)));
        Ui.add(actionBox, row, 14); Ui.add(messages, actionBox, 14);
    }

    /** Show mail receipts as transport receipts, never as inbox delivery proof. */
    private String receiptText(JSONObject action, JSONObject receipt) {
        // Mail receipts get a prefix saying they come from the mail service; an id is appended
        // only when present, e.g. "...sent\n标识 abc".
        String prefix = action.optString("type").equals("email_draft")
                ? "邮件服务实际回执（不代表收件箱已投递）：" : "后端执行回执：";
        String status = receipt.optString("status", receipt.optString("state", ""));
        // The identifier falls back from provider message id to message id to task id, and stays
        // empty when none exists.
        String id = receipt.optString("provider_message_id", receipt.optString("message_id", receipt.optString("task_id", "")));
        return prefix + status + (id.isEmpty() ? "" : "\n标识 " + id);
    }

    /** Latest visible conversation turn, even when its turn record is still pending. */
    private String latestContextTurn() {
        List<String> remoteOrder = new ArrayList<>();
        List<String> localPending = new ArrayList<>();
        Set<String> remoteIds = new HashSet<>();
        JSONArray remote = current == null ? null : current.optJSONArray("remote_messages");
        if (remote != null) for (int i = 0; i < remote.length(); i++) {
            JSONObject message = remote.optJSONObject(i); if (message == null) continue;
            String turn = message.optString("turn_id"); remoteOrder.add(turn); remoteIds.add(turn);
        }
        JSONArray local = current == null ? null : current.optJSONArray("turns");
        if (local != null) for (int i = 0; i < local.length(); i++) {
            JSONObject turn = local.optJSONObject(i); if (turn == null || remoteIds.contains(turn.optString("id"))) continue;
            if (!turn.optString("text").isEmpty()) localPending.add(turn.optString("id"));
        }
        return ChatResultPolicy.latestTurn(remoteOrder, localPending);
    }

    private boolean inactiveProposal(JSONObject action) {
        return ChatResultPolicy.inactiveProposal(action.optString("status"),
                action.optString("turn_id"), latestContextTurn());
    }

    /**
     * Approval also requires that no send is in progress and no turn is active, on top of the
     * policy check on status and turn.
     */
    private boolean canApprove(JSONObject action) {
        return !sendingDraft && active() == null && ChatResultPolicy.canApprove(action.optString("status"),
                action.optString("turn_id"), latestContextTurn());
    }

    /**
     * Refreshes the thread, re-renders, fetches the action fresh, and only then opens the review
     * sheet; after each step it checks generation and thread and drops stale results.
     */
    private void review(JSONObject action) {
        long run = generation;
        String threadNow = threadId;
        status.setText("正在核对最新对话和动作状态…");
        ChatSync.refreshThread(this, threadNow, (refreshedThread, threadError) -> {
            if (destroyed || run != generation || !threadNow.equals(threadId)) return;
            if (!threadError.isEmpty()) { status.setText(threadError); return; }
            current = refreshedThread; render();
            ChatSync.action(this, threadNow, action.optString("turn_id"), action.optString("action_id"), (freshAction, actionError) -> {
                if (destroyed || run != generation || !threadNow.equals(threadId)) return;
                if (!actionError.isEmpty()) { status.setText(actionError); return; }
                reviewFresh(freshAction); reload(false);
            });
        });
    }

    private void reviewFresh(JSONObject action) {
        String actionStatus = action.optString("status"), actionType = action.optString("type");
        // Approvability is computed from the fresh action now and checked again on tap, since the
        // conversation can move on while the sheet is open.
        boolean observedApprovable = canApprove(action);
        boolean clearlyHistorical = inactiveProposal(action);
        long run = generation, epoch = ChatClient.epoch(this);
        String ownerNow = owner, threadNow = threadId;
        JSONObject draft = action.optJSONObject("draft"); String body;
        // Email drafts show sender, recipient, subject and body; when the sender is missing the
        // fallback text depends on whether the mailbox is unconnected.
        if (actionType.equals("email_draft") && draft != null) body = "发件人：" + draft.optString("sender",
                actionStatus.equals("not_connected") ? "尚未连接" : "服务端未提供发件账号") + "\n收件人："
                + draft.optString("to") + "\n主题：" + draft.optString("subject") + "\n\n" + draft.optString("body");
        else body = action.optString("instruction", action.optString("title"));
        // For anything past the proposal stage, the current state and any receipt are shown around
        // the body.
        if (!actionStatus.equals("proposed")) {
            body = "当前状态：" + ChatPolicy.actionLabel(action) + "\n\n" + body;
            JSONObject receipt = action.optJSONObject("receipt");
            if (receipt != null) body += "\n\n" + receiptText(action, receipt);
        }
        LinearLayout review = Ui.column(this);
        TextView content = Ui.text(this, body, 14, Ui.INK);
        content.setTextIsSelectable(true); Ui.add(review, content, 0);
        if (clearlyHistorical) Ui.add(review, Ui.text(this, "这是较早对话中的草稿，当前页面不会批准执行。可复制内容，或在最新对话中重新提出。", 12, Ui.MUTED), 14);
        // The connect link is offered only for a current proposal and only when
        // ChatPolicy.connectUrl accepts the URL.
        if (actionStatus.equals("not_connected") && !clearlyHistorical) {
            String warmedConnectUrl = action.optString("connect_url");
            if (ChatPolicy.connectUrl(warmedConnectUrl)) Ui.add(review, Ui.button(this,
                    "前往现有邮箱连接页 ↗", true, () -> openMail(warmedConnectUrl)), 16);
        }
        Dialog[] holder = new Dialog[1];
        if (observedApprovable) {
            Ui.add(review, Ui.text(this, actionType.equals("email_draft")
                    ? "确认后提交给已连接邮件服务发送。服务接受不保证收件箱投递；状态不明时请勿重复发送。"
                    : "确认后，Doit 会提交这份任务方案。", 11, Ui.MUTED), 18);
            Ui.add(review, Ui.button(this, actionType.equals("email_draft") ? "批准提交发送" : "确认交给 Doit 执行", true, () -> {
                // Re-checks generation, account/thread/epoch scope and approvability at tap time;
                // any change closes the sheet without approving.
                if (run != generation || !resultScope(ownerNow, threadNow, epoch) || !canApprove(action)) { status.setText("对话已变化，请重新核对最新方案。"); holder[0].dismiss(); return; }
                long approveRun = generation;
                // threadId equals threadNow here because the scope check above just passed.
                ChatSync.approve(this, threadId, action.optString("action_id"), action, (result, error) -> {
                if (destroyed || approveRun != generation) return; status.setText(error.isEmpty() ? "批准请求已保存，正在核对后端实际接收。" : error);
                if (SubscriptionAccess.isAccessMessage(error)) SubscriptionAccess.prompt(this); holder[0].dismiss(); reload(false); });
            }), 14);
        }
        Ui.add(review, Ui.button(this, "复制内容", false, () -> copy(textForCopy(action))), 12);
        holder[0] = Ui.sheet(this, actionType.equals("email_draft") ? "完整邮件草稿" : "核对执行方案", review); holder[0].show();
    }

    /**
     * Copies the full email draft as recipient, subject and body, or else the instruction, falling
     * back to the title.
     */
    private String textForCopy(JSONObject action) { JSONObject draft=action.optJSONObject("draft"); return draft == null ? action.optString("instruction", action.optString("title")) : "收件人："+draft.optString("to")+"\n主题："+draft.optString("subject")+"\n\n"+draft.optString("body"); }

    private void mail() {
        // Ignore results that arrive after the session or thread changed.
        long run = generation; ChatSync.mail(this, false, (result, error) -> {
            if (destroyed || run != generation) return; if (!error.isEmpty()) { status.setText(error); return; }
            LinearLayout box = Ui.column(this); boolean connected = result.optBoolean("connected", false);
            Ui.add(box, Ui.editorial(this, connected ? "邮箱已连接" : "先连接你的邮箱", 24), 0);
            Ui.add(box, Ui.text(this, "只查看已同步的工作区往来记录，不是完整或实时的个人邮箱收件箱。邮件内容是非可信来源，不会自行授权任何动作。发信使用实际授权的邮箱。", 12, Ui.MUTED), 12);
            String warmedConnectUrl = result.optString("connect_url");
            if (!connected && ChatPolicy.connectUrl(warmedConnectUrl))
                Ui.add(box, Ui.button(this, "前往邮箱连接页 ↗", true, () -> openMail(warmedConnectUrl)), 18);
            if (connected) Ui.add(box, Ui.button(this, "查看已同步邮件", true, this::mailMessages), 18);
            Ui.add(box, Ui.button(this, "重新核对连接状态", false, this::mail), 12);
            Ui.sheet(this, "邮箱", box).show(); });
    }

    /** Lists up to 20 synced messages; any of them can be quoted into the draft. */
    private void mailMessages() {
        // Shows at most 20 synced messages; each opens a detail sheet whose full text or snippet
        // can be quoted into the draft.
        long run = generation; ChatSync.mail(this, true, (result, error) -> {
            if (destroyed || run != generation) return; if (!error.isEmpty()) { status.setText(error); return; }
            LinearLayout box = Ui.column(this); JSONArray messages = result.optJSONArray("messages");
            if (messages == null || messages.length() == 0) Ui.add(box, Ui.text(this, "当前没有可读取的已同步邮件。", 14, Ui.MUTED), 0);
            else for (int i = 0; i < Math.min(20, messages.length()); i++) { JSONObject item = messages.optJSONObject(i); if (item == null) continue;
                LinearLayout card = Ui.card(this); Ui.add(card, Ui.heading(this, item.optString("subject", "无主题"), 16), 0);
                Ui.add(card, Ui.text(this, item.optString("from") + "\n" + item.optString("received_at"), 11, Ui.MUTED), 8);
                Ui.add(card, Ui.text(this, item.optString("snippet"), 13, Ui.INK), 8);
                Ui.add(card, Ui.button(this, "查看 / 带入草稿", false, () -> { String text=item.optString("text", item.optString("snippet"));
                    LinearLayout detail=Ui.column(this); Ui.add(detail, Ui.text(this, text + (item.optBoolean("truncated") ? "\n\n此邮件仅提供部分同步内容。" : ""), 14, Ui.INK), 0);
                    // The quote is capped at 6000 code points, counted with code point offsets so
                    // surrogate pairs are never split; a 7000-code-point message keeps its first
                    // 6000.
                    Ui.add(detail, Ui.button(this, "引用到对话草稿", true, () -> { quoteMail(item, text.codePointCount(0, text.length()) > 6000
                        ? text.substring(0, text.offsetByCodePoints(0, 6000)) : text); status.setText("已放入草稿，核对后再发送。"); }), 14);
                    Ui.sheet(this, "已同步邮件", detail).show(); }), 12); Ui.add(box, card, 12); }
            Ui.sheet(this, "已同步邮件", box).show(); });
    }

    private void openMail(String connectUrl) {
        // The URL is validated again here, even though callers already checked it, before the
        // confirmation dialog can open it.
        if (!ChatPolicy.connectUrl(connectUrl)) { status.setText("邮箱授权地址无法验证。"); return; }
        new AlertDialog.Builder(this).setTitle("在已有 Doit 网页连接邮箱")
                .setMessage("请在网页核对同一个账号和工作台。网页返回不代表连接成功；回来后会重新查询实际状态。")
                .setNegativeButton("取消", null).setPositiveButton("打开连接页",
                        (dialog, option) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(connectUrl)))).show();
    }

    private void proactive() {
        status.setText("正在核对主动建议设置…");
        // The settings UI receives a callback that reloads the thread when it is done.
        ChatProactiveUi.open(this, () -> reload(false));
    }

    private void export() {
        if (current == null) return; long run = generation;
        ChatSync.export(this, owner, threadId, (result, error) -> {
            if (destroyed || run != generation) return; if (!error.isEmpty()) { status.setText(error); return; }
            // Share the exported file with a temporary read grant carried by the ClipData.
            Uri bundleUri = Uri.parse(result.optString("uri"));
            Intent stream = new Intent(Intent.ACTION_SEND).setType("application/json")
                    .putExtra(Intent.EXTRA_STREAM, bundleUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            stream.setClipData(ClipData.newRawUri("Doit 对话", bundleUri));
            startActivity(Intent.createChooser(stream, "导出此会话"));
        });
    }

    private void delete() { new AlertDialog.Builder(this).setTitle("删除本机会话记录？")
            .setMessage("只删除这台手机的会话副本；不会声称删除服务器或撤回已批准的任务和邮件。尚未结束的消息需要先停止或核对。")
            .setNegativeButton("保留", null).setPositiveButton("删除本机副本", (dialog, option) -> {
                long run = generation;
                // After deleting, the thread id is emptied and reload(true) lets the load decide
                // which thread to show.
                ChatSync.delete(this, owner, threadId, (result, error) -> { if (destroyed || run != generation) return; if (!error.isEmpty()) { status.setText(error); return; }
                    threadId = ""; dirty = false; reload(true); }); })
            .show(); }

    /**
     * Example: status sources_obtained with 3 source URLs and 2 page URLs gives "已检索 3 个公开来源 · 已读取
     * 2 页"; an attempted query without usable sources gives the no-sources note; no research
     * object gives an empty string.
     */
    static String researchReceiptNote(JSONObject value) {
        JSONObject proof = value.optJSONObject("research"); if (proof == null) return "";
        JSONArray urls = proof.optJSONArray("source_urls"); JSONArray pages = proof.optJSONArray("page_urls");
        int urlCount = urls == null ? 0 : urls.length(); int pageCount = pages == null ? 0 : pages.length();
        if ("sources_obtained".equals(proof.optString("status")) && urlCount > 0)
            return "已检索 " + urlCount + " 个公开来源" + (pageCount > 0 ? " · 已读取 " + pageCount + " 页" : " · 仅搜索摘要");
        return proof.optBoolean("query_attempted") ? "本次没有获得可核对的公开来源" : "";
    }

    /**
     * True when at least one text source or image is attached; && binds tighter than ||, so each
     * array is checked on its own.
     */
    private boolean privateEvidence() { return evidence != null && (evidence.optJSONArray("context") != null
            && evidence.optJSONArray("context").length() > 0 || evidence.optJSONArray("images") != null
            && evidence.optJSONArray("images").length() > 0); }
    /**
     * Private attachments force research off unless the user approved searching for the current
     * draft.
     */
    private String effectiveResearchMode() { return privateEvidence() && !researchEvidenceApproved ? "off" : researchMode; }
    private String researchLabel() { String mode = effectiveResearchMode(); return mode.equals("off")
        ? privateEvidence() && !researchEvidenceApproved ? "关闭 · 私有资料" : "关闭" : mode.equals("on") ? "开启" : "自动"; }
    private void updateResearchLabel() { if (researchButton != null) researchButton.setText("联网：" + researchLabel()
        + (effectiveResearchMode().equals("auto") ? " · 公共问题可搜索" : "")); }
    /**
     * Choosing auto or on while private material is attached requires a confirmation, and approval
     * is recorded only through it; choosing off never asks.
     */
    private void researchChoice() {
        new AlertDialog.Builder(this).setTitle("联网设置").setItems(new String[]{"自动 · 公共问题需要时搜索",
                "关闭 · 仅用对话与所选资料", "开启 · 明确允许搜索当前问题"}, (dialog, index) -> {
            String next = index == 0 ? "auto" : index == 1 ? "off" : "on"; boolean explicitPrivateEvidence = privateEvidence();
            if (explicitPrivateEvidence && !next.equals("off")) {
                String approvedMode = next;
                new AlertDialog.Builder(this).setTitle("公开搜索当前问题？")
                    .setMessage("当前附有私人资料。允许后仅搜索你本次问题中的公开主题，不发送邮件、图片或历史正文。请先检查当前问题是否包含敏感内容。")
                    .setNegativeButton("保留关闭", null).setPositiveButton("允许当前问题联网",
                        (confirm, ignored) -> setResearch(approvedMode, true)).show();
            } else setResearch(next, false);
        }).show();
    }
    /**
     * The mode is stored in preferences and so carries over to later sessions. The
     * private-material approval is not stored, and flows that replace or clear the attachments
     * reset it.
     */
    private void setResearch(String mode, boolean approveCurrentPrivateEvidence) {
        researchMode = mode; researchEvidenceApproved = approveCurrentPrivateEvidence;
        Prefs.get(this).edit().putString("chat_research_mode", mode).apply(); updateResearchLabel();
        status.setText(mode.equals("auto") ? "公共问题会在需要时搜索，并显示真实来源。"
                : mode.equals("off") ? "联网已关闭。" : "已允许当前问题联网。私人资料正文不会用于公开搜索。");
    }

    private void quoteMail(JSONObject item, String text) {
        try {
            // Quoting replaces any dictation proof and earlier research approval, because the
            // draft now carries new private material.
            bundleProof = null; researchEvidenceApproved = false;
            // Uses the mail's own source id when present, or else a random one so the context
            // entry still has an identifier.
            String id = item.optString("source_id", "mail:" + java.util.UUID.randomUUID());
            JSONArray context = new JSONArray().put(new JSONObject().put("source_id", id).put("type", "text")
                    .put("label", "已授权同步邮件 · " + item.optString("subject", "邮件")).put("text", text));
            // The quoted mail replaces all earlier attachments, images included, with this single
            // text source.
            evidence = ChatPolicy.evidence(new JSONObject().put("context", context).put("images", new JSONArray()));
            prefill("帮我分析这封邮件。"); renderAttachments(); saveDraft();
        } catch (Exception error) { status.setText("邮件来源暂时未保存，原邮件仍保留。"); }
    }

    /**
     * Voice conversation needs a loaded cloud thread and no reply or send in progress; each
     * refusal explains itself in the status line.
     */
    private void conversation() {
        if (current == null || !composer.isEnabled()) { status.setText("先打开当前账号的聊天，再开始语音会话。"); return; }
        if (owner.equals("local")) { status.setText("先连接 Doit 账号，当前草稿仍留在本机。"); return; }
        if (active() != null || sendingDraft) { status.setText("先等当前回复结束，或停止并核对，再开始语音对话。"); return; }
        saveDraft();
        // An unsent draft stays in this chat; the voice conversation then starts in a new one.
        if (!composer.getText().toString().trim().isEmpty() || evidence != null) {
            new AlertDialog.Builder(this).setTitle("保留这份草稿？")
                    .setMessage("这份文字和附件留在原聊天。语音对话将在新的聊天中开始，不会自动带上未发送的图片。")
                    .setNegativeButton("先留在这里", null)
                    .setPositiveButton("保留草稿，开始语音", (dialog, option) -> {
                        long run = generation;
                        ChatSync.newThread(this, (result, error) -> {
                            if (destroyed || run != generation) return;
                            if (!error.isEmpty()) { status.setText(error); return; }
                            JSONObject newThread = result.optJSONObject("thread");
                            if (newThread == null || !owner.equals(result.optString("owner"))) return;
                            VoiceConversationActivity.open(this, owner, newThread.optString("id"));
                        });
                    }).show();
            return;
        }
        VoiceConversationActivity.open(this, owner, threadId);
    }

    @Override protected void onNewIntent(Intent intent) {
        // A new launch intent replaces the whole context: the draft is saved, generation is
        // bumped, and all thread and draft state is cleared. The bump drops a load in flight
        // before it clears loading, so loading is released here for the reload that follows.
        super.onNewIntent(intent); saveDraft(); generation += 1; loading = false; setIntent(intent); incomingCapture = intent.getStringExtra("capture_id");
        if (incomingCapture == null) incomingCapture = ""; captureProcessed = false; sendingDraft = false; evidence = null; bundleProof = null; current = null; clearRichMessages(); historyEnd = -1;
        dirty = false; threadId = ""; changing = true; composer.setText(""); changing = false; composer.setEnabled(false);
        // Work starts only while resumed; otherwise onResume opens the capture or reloads.
        renderAttachments(); if (resumed) { if (!incomingCapture.isEmpty()) openCapture(); else reload(true); }
    }

    private void openCapture() {
        if (incomingCapture.isEmpty() || captureProcessed || destroyed) return;
        // captureProcessed and loading are set before the request, so onResume or a poll cannot
        // start a second thread for the same capture.
        String captureId = incomingCapture; long run = ++generation; captureProcessed = true; loading = true; composer.setEnabled(false);
        ChatSync.newThread(this, (result, error) -> { if (destroyed || run != generation) return; loading = false;
            if (!error.isEmpty() || result == null) { status.setText(error.isEmpty() ? "截图草稿尚未打开，请返回后重试" : error); return; }
            try {
                // The capture must belong to the account the new thread was opened for.
                String resultOwner = result.getString("owner");
                JSONObject proof = CaptureStore.read(this, captureId);
                // The thrown message becomes the status text in the catch block, and nothing is
                // sent.
                if (!resultOwner.equals(proof.getString("owner"))) throw new java.io.IOException("截图所属账号已变化，未发送给其他账号");
                owner = resultOwner; current = result.getJSONObject("thread");
                // The capture id travels with the attachments so a successful send can mark the
                // capture as consumed.
                threadId = current.getString("id"); evidence = ChatPolicy.evidence(proof).put("capture_id", captureId);
                bundleProof = null; String text = proof.optString("text").trim();
                // Without shared text, a default request is chosen according to whether any images
                // are attached.
                if (text.isEmpty()) text = evidence.getJSONArray("images").length() > 0
                        ? "请根据这次图片中实际可见的内容，直接总结并给出分析。"
                        : "请根据我实际提供的内容，直接总结并给出分析。";
                changing = true; composer.setText(text); composer.setSelection(composer.length());
                changing = false; composer.setEnabled(true); dirty = true;
                subtitle.setText("本次分享 · 文字与图片可直接分析"); status.setText(owner.equals("local")
                        ? "图文草稿留在本机；连接后请明确选择并发送，不会自动跨账号上传。"
                        : "已附本次来源；可修改问题、移除附件，或直接发送。");
                // The thread is rendered and the draft saved before any auto-send, so the draft
                // exists even if the send fails.
                renderAttachments(); render(); saveDraft();
                JSONObject proofToSend = evidence;
                // Auto-send only explicitly confirmed captures of a connected account, and only once.
                if (!owner.equals("local") && proof.optBoolean("explicitConfirmed")
                        && proof.optBoolean("auto_send") && CaptureStore.claimAuto(this, captureId)) mainCaptureSend(run, text, proofToSend);
            } catch (Exception unavailable) {
                status.setText(unavailable.getMessage() == null ? "截图草稿无法验证，未发送" : unavailable.getMessage());
                composer.setEnabled(current != null);
            } });
    }

    /**
     * Sends only if the screen is still resumed, the generation unchanged, nothing is sending, and
     * both attachments (by identity) and text are exactly what the capture prepared; any edit
     * cancels it.
     */
    private void mainCaptureSend(long run, String text, JSONObject proof) {
        // Posted so send() runs after the current callback, and only if nothing changed meanwhile.
        handler.post(() -> {
            if (!resumed || destroyed || run != generation || sendingDraft || evidence != proof
                    || !composer.getText().toString().equals(text) || owner.equals("local")) return;
            send();
        });
    }
    /**
     * Also refreshes the research label and keyboard hint, since both depend on the attachments.
     * Empty image and context arrays clear evidence, so send enablement treats them as absent.
     */
    private void renderAttachments() {
        updateResearchLabel(); updateAttachmentHint(); if (attachmentBox == null) return; attachmentBox.removeAllViews();
        if (evidence == null) return; JSONArray images = evidence.optJSONArray("images");
        JSONArray context = evidence.optJSONArray("context");
        int imageCount = images == null ? 0 : images.length();
        int contextCount = context == null ? 0 : context.length();
        if (imageCount + contextCount == 0) { evidence = null; return; }
        Ui.add(attachmentBox, Ui.chip(this, "本次附带 " + imageCount + " 张图片 · " + contextCount + " 条文字来源"), 2);
        if (images != null) for (int index = 0; index < images.length(); index++) {
            JSONObject image = images.optJSONObject(index); if (image == null) continue;
            LinearLayout row = Ui.row(this);
            Ui.weighted(row, Ui.text(this, "图片 · " + image.optString("label", "截图") + "（发送后由模型识别）", 11, Ui.MUTED), 0);
            // The index is copied into a final local so each close button removes its own image.
            final int removeIndex = index;
            row.addView(Ui.iconButton(this, "close", "移除此图片", () -> removeImage(removeIndex)));
            Ui.add(attachmentBox, row, 3);
        }
        if (context != null && context.length() > 0) {
            TextView groupedText = Ui.text(this, "已带入你分享的文字，可点此核对", 11, Ui.OLIVE);
            groupedText.setPadding(0, Ui.dp(this, 7), 0, Ui.dp(this, 7));
            groupedText.setOnClickListener(view -> {
                StringBuilder contextText = new StringBuilder();
                for (int i = 0; i < context.length(); i++) { JSONObject item = context.optJSONObject(i); if (item != null) contextText.append(item.optString("label")).append("\n").append(item.optString("text")).append("\n\n"); }
                showText("本次文字来源", contextText.toString());
            });
            Ui.add(attachmentBox, groupedText, 1);
        }
        Ui.add(attachmentBox, Ui.button(this, "移除本次全部附件", false, () -> {
            // Removing all attachments marks the draft dirty and saves it at once, so a reload
            // cannot bring them back.
            evidence = null; dirty = true; renderAttachments(); saveDraft();
        }), 3);
    }

    /**
     * Builds a copy without the chosen image, e.g. [a, b, c] with index 1 becomes [a, c]. The copy
     * is a new object, so identity checks in send and the capture auto-send see the change.
     */
    private void removeImage(int index) {
        try {
            if (evidence == null) return;
            JSONArray images = evidence.optJSONArray("images"); JSONArray kept = new JSONArray();
            for (int i = 0; images != null && i < images.length(); i++) if (i != index) kept.put(images.get(i));
            evidence = new JSONObject(evidence.toString()).put("images", kept);
            dirty = true; renderAttachments(); saveDraft();
        } catch (Exception ignored) { status.setText("附件未移除，请重试"); }
    }

    private void showText(String title, String value) {
        LinearLayout box = Ui.column(this); TextView text = Ui.text(this, value, 14, Ui.INK);
        text.setTextIsSelectable(true); Ui.add(box, text, 0); Ui.sheet(this, title, box).show();
    }

    /**
     * Snapshot of the text to save and the account/thread/epoch it belongs to, checked when the
     * file picker returns.
     */
    private static final class PendingResult {
        final String text, owner, thread; final long epoch;
        PendingResult(String text, String owner, String thread, long epoch) {
            this.text = text; this.owner = owner; this.thread = thread; this.epoch = epoch;
        }
    }

    /** True only while account, thread and session epoch still match the given scope. */
    private boolean resultScope(String owner, String thread, long epoch) {
        boolean ok = !destroyed && ChatResultPolicy.sameScope(owner, thread, epoch,
                this.owner, threadId, ChatClient.epoch(this));
        if (!ok) status.setText("账号或会话已变化，请重新打开对应回复。");
        return ok;
    }

    private void shareResult(String text) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, "分享这条回复"));
        } catch (ActivityNotFoundException error) {
            status.setText("当前设备没有可用的分享应用，仍可复制或保存文本。");
        }
    }

    private void saveResult(String text, String messageId) {
        // Only one save may be pending, because the picker result carries no reference to which
        // reply it was for.
        if (pendingResult != null) { status.setText("先完成或取消当前保存，再保存另一条回复。"); return; }
        pendingResult = new PendingResult(text, owner, threadId, ChatClient.epoch(this));
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/plain").putExtra(Intent.EXTRA_TITLE, ChatResultPolicy.fileName(messageId));
            startActivityForResult(intent, SAVE_RESULT);
        } catch (ActivityNotFoundException error) {
            pendingResult = null;
            status.setText("当前设备没有文件保存入口，仍可复制或分享完整回复。");
        }
    }

    private void saveResultReturned(int result, Intent data) {
        // Cleared before the result is checked, so a cancelled picker also frees the slot for the
        // next save.
        PendingResult pending = pendingResult; pendingResult = null;
        if (result != RESULT_OK) return;
        if (pending == null) { status.setText("保存已中断，原回复仍在，请重新选择保存。"); return; }
        if (!resultScope(pending.owner, pending.thread, pending.epoch)) return;
        Uri uri = data == null ? null : data.getData();
        // Only content URIs with an authority are accepted as save targets.
        if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null) {
            status.setText("保存位置无法验证，原回复仍保留。"); return;
        }
        status.setText("正在保存完整回复…");
        // Writing happens off the main thread. The epoch is checked before and after opening the
        // stream, and "wt" truncates an existing file so no old bytes remain after the text.
        new Thread(() -> {
            boolean saved = false;
            try {
                if (ChatClient.epoch(this) != pending.epoch) throw new java.io.IOException();
                try (java.io.OutputStream stream = getContentResolver().openOutputStream(uri, "wt")) {
                    if (stream == null || ChatClient.epoch(this) != pending.epoch) throw new java.io.IOException();
                    stream.write(pending.text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    stream.flush();
                    saved = true;
                }
            } catch (Exception ignored) {}
            boolean resultSaved = saved;
            // The outcome goes back to the main thread and is shown only if the user is still in
            // the same account, thread and epoch.
            handler.post(() -> {
                if (destroyed || !ChatResultPolicy.sameScope(pending.owner, pending.thread, pending.epoch,
                        owner, threadId, ChatClient.epoch(this))) return;
                status.setText(resultSaved ? "完整回复已保存。" : "保存未完成，原回复仍在，可重新选择位置。");
            });
        }, "DoitResultExport").start();
    }

    @Override public Object onRetainNonConfigurationInstance() { return pendingResult; }

    private void copy(String value) { getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Doit", value));
        Toast.makeText(this, "已复制，由你粘贴与发送", Toast.LENGTH_SHORT).show(); }
    /**
     * Cancels the pending debounced save and writes now; used before any context switch.
     */
    private void saveDraft() { handler.removeCallbacks(draftSave); draftSave.run(); }
    @Override protected void onResume() {
        super.onResume(); resumed = true;
        updateReplyLoading();
        // A shared capture waiting to be opened takes priority over an ordinary reload.
        if (!incomingCapture.isEmpty() && !captureProcessed) openCapture(); else reload(false);
        // The poll is removed before being posted, so repeated resumes never run two poll loops.
        ChatSync.kick(this); handler.removeCallbacks(poll); handler.postDelayed(poll, 1800); updateResearchLabel();
    }
    /**
     * Clears proactive visibility, writes the draft and stops polling, so nothing polls while the
     * screen is hidden.
     */
    @Override protected void onPause() { resumed = false; updateReplyLoading(); ChatProactive.visible(this, null, null); saveDraft(); handler.removeCallbacks(poll); super.onPause(); }
    /**
     * Keys match the ones onCreate reads; the proof is stored as a JSON string, or empty when
     * there is none.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putInt("history_end", historyEnd); state.putString("thread", threadId); state.putBoolean("capture_processed", captureProcessed); state.putString("draft", composer.getText().toString()); state.putInt("selection_start", composer.getSelectionStart()); state.putInt("selection_end", composer.getSelectionEnd()); state.putString("owner", owner); state.putString("proof", bundleProof == null ? "" : bundleProof.toString()); }

    /**
     * A chat change only reloads. A session change wipes every piece of account state first, so
     * nothing from the previous account can be shown or sent.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (CloudSession.ACTION_SESSION_CHANGED.equals(intent.getAction())) {
                // Drop every in-memory account state before reloading.
                generation += 1; owner = ""; threadId = ""; current = null; bundleProof = null; evidence = null;
                // The pending capture is marked processed and its extra removed, so it can never
                // open under the new account.
                incomingCapture = ""; captureProcessed = true; getIntent().removeExtra("capture_id");
                renderAttachments(); sendingDraft = false; research = false; researchEvidenceApproved = false; dirty = false;
                composer.setEnabled(false); changing = true; composer.setText(""); changing = false;
                clearRichMessages(); historyEnd = -1; reload(true);
            } else if (ChatClient.ACTION_CHANGED.equals(intent.getAction())) reload(false);
        }
    };
    /**
     * Setting destroyed and bumping generation turn every pending callback into a no-op;
     * unregistering is wrapped in a try, and any exception there is ignored.
     */
    @Override protected void onDestroy() { destroyed = true; generation += 1; clearRichMessages(); handler.removeCallbacksAndMessages(null);
        try { unregisterReceiver(receiver); } catch (Exception ignored) {} super.onDestroy(); }
}
