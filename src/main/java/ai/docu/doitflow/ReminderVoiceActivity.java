/*
 * The screen a ringing or posted reminder opens. Answering goes through ReminderDelivery.answer,
 * stops the ring and reads the text aloud; done, snooze 10 minutes and close act on the occurrence
 * the screen was opened for. An account change or a change of the row elsewhere closes it.
 */
package ai.docu.doitflow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class ReminderVoiceActivity extends Activity {
    /**
     * Main-thread handler; every worker result is posted through it so that views, toasts and
     * finish run on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These three fields name the reminder row and the one occurrence this screen acts on, and
     * open replaces all of them on each intent.
     */
    private String id;
    private String owner;
    private String occurrence;
    private String text = "";
    private TextView title;
    private TextView status;
    private ChatVoiceSpeaker speaker;
    /**
     * speakerReady is set only by the speaker's initialized callback, and speakWhenReady records a
     * speak request made before that point so the callback can replay it.
     */
    private boolean speakerReady;
    private boolean speakWhenReady;
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            // A session change ends the screen; any other action reloads without answering, so
            // load rechecks the row's status and occurrence.
            if (CloudSession.ACTION_SESSION_CHANGED.equals(intent.getAction())) finish();
            else load(false);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // These two calls let the screen show over the lock screen and wake the display.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        Ui.window(this);
        LinearLayout root = Ui.column(this);
        root.setBackground(Ui.atmosphere(this));
        root.setPadding(Ui.dp(this, 24), Ui.dp(this, 48), Ui.dp(this, 24), Ui.dp(this, 28));
        Ui.insets(root);
        Ui.add(root, Ui.eyebrow(this, "Doit 语音提醒"), 0);
        title = Ui.editorial(this, "", 26);
        Ui.add(root, title, 16);
        status = Ui.text(this, "", 13, Ui.MUTED);
        Ui.add(root, status, 12);
        Ui.add(root, Ui.button(this, "接听", true, this::answer), 24);
        Ui.add(root, Ui.button(this, "再听一遍", false, this::speak), 10);
        Ui.add(root, Ui.button(this, "完成", false, () -> finishWith("done")), 10);
        Ui.add(root, Ui.button(this, "10 分钟后", false, this::snooze), 10);
        Ui.add(root, Ui.button(this, "关闭", false, () -> finishWith("dismissed")), 10);
        setContentView(root);
        // The speaker is created before open runs, so the speak calls reached from load or answer
        // find it in place. If it reports unavailable, speak keeps deferring and only shows the
        // status text.
        speaker = new ChatVoiceSpeaker(this, new ChatVoiceSpeaker.Listener() {
            @Override public void initialized(boolean available) {
                speakerReady = available;
                if (speakWhenReady) speak();
            }
            @Override public void done() { }
            @Override public void error(String message) { status.setText(message); }
        });
        IntentFilter filter = new IntentFilter(ReminderDelivery.ACTION_CHANGED);
        filter.addAction(CloudSession.ACTION_SESSION_CHANGED);
        // The receiver is not exported, so other apps' broadcasts cannot reach it; onDestroy
        // unregisters it.
        registerReceiver(changes, filter, Context.RECEIVER_NOT_EXPORTED);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent.
        setIntent(intent);
        open(intent);
    }

    private void open(Intent intent) {
        id = intent.getStringExtra("id");
        owner = intent.getStringExtra("owner");
        occurrence = intent.getStringExtra("occurrence");
        // If any identifying extra is missing, nothing is loaded and the screen ends.
        if (id == null || owner == null || occurrence == null) {
            finish();
            return;
        }
        // With the answer extra set, load answers by itself once the row passes its checks.
        load(intent.getBooleanExtra("answer", false));
    }

    /** Reads the row off the main thread; a stale occurrence or a gone row ends the screen. */
    private void load(boolean answer) {
        // Each worker copies the fields into locals, so a later onNewIntent cannot change which
        // row or occurrence an in-flight call touches.
        String rowId = id, rowOwner = owner, rowOccurrence = occurrence;
        work(() -> {
            JSONObject row = ReminderDelivery.get(this, rowId, rowOwner);
            main.post(() -> {
                // A missing row, or a status that ReminderPolicy.canSnooze rejects, counts as a
                // reminder that is no longer active.
                if (row == null || !ReminderPolicy.canSnooze(row.optString("status"))) {
                    close("提醒已结束或账号已断开");
                } else if (!rowOccurrence.equals(row.optString("occurrence"))) {
                    close("提醒已更新");
                } else {
                    text = row.optString("text");
                    title.setText(text);
                    if (answer) answer();
                }
            });
            return null;
        });
    }

    private void answer() {
        String rowId = id, rowOwner = owner, rowOccurrence = occurrence;
        work(() -> {
            JSONObject row = ReminderDelivery.answer(this, rowId, rowOwner, rowOccurrence);
            // This runs only after ReminderDelivery.answer returns. If answer throws, the ring is
            // not stopped here and work closes the screen with the error.
            ReminderVoiceService.stopFor(ReminderDelivery.key(rowId, rowOwner), rowOccurrence);
            main.post(() -> {
                // This keeps the current text when the returned row has no text.
                text = row.optString("text", text);
                title.setText(text);
                status.setText("已接听");
                speak();
            });
            return null;
        });
    }

    private void speak() {
        if (!speakerReady) {
            speakWhenReady = true;
            status.setText("系统中文朗读未就绪，提醒文字已显示");
            return;
        }
        speakWhenReady = false;
        // The spoken line is the fixed prefix followed by the reminder text.
        speaker.speak("Doit 提醒：" + text);
    }

    private void finishWith(String result) {
        String rowId = id, rowOwner = owner, rowOccurrence = occurrence;
        work(() -> {
            // The result is "done" or "dismissed". A null row closes with an updated notice;
            // otherwise close gets null and finishes without a toast.
            JSONObject row = ReminderDelivery.finishOccurrence(this, rowId, rowOwner, result, rowOccurrence);
            main.post(() -> close(row == null ? "提醒已更新" : null));
            return null;
        });
    }

    private void snooze() {
        String rowId = id, rowOwner = owner, rowOccurrence = occurrence;
        work(() -> {
            // Ten is the snooze length in minutes, matching the button label.
            JSONObject row = ReminderDelivery.snoozeOccurrence(this, rowId, rowOwner, 10, rowOccurrence);
            main.post(() -> close(row == null ? "提醒已更新" : "10 分钟后再提醒"));
            return null;
        });
    }

    private interface Work { Object run() throws Exception; }

    /**
     * Each action runs on its own thread and its return value is ignored. Any exception becomes a
     * toast showing its message, or the fallback text when the message is null, and the screen
     * closes.
     */
    private void work(Work work) {
        new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
                String message = e.getMessage() == null ? "提醒操作未完成" : e.getMessage();
                main.post(() -> close(message));
            }
        }, "DoitReminderScreen").start();
    }

    private void close(String message) {
        // A null message finishes silently.
        if (message != null) android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override protected void onDestroy() {
        // The receiver is unregistered and the speaker released before the activity goes away.
        unregisterReceiver(changes);
        if (speaker != null) speaker.close();
        super.onDestroy();
    }
}
