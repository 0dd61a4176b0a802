package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.CloudStandIn;

/** Chat from ChatActivity through ChatSync and ChatClient against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private CloudStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception {
        // Nothing of an earlier test's sync is still under way.
        ChatSync.pause();
        cloud = Flow.cloud();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        CloudAccountTest.link(cloud);
        cloud.paidUsers.add(cloud.userId);
    }

    @After public void stop() {
        ChatSync.pause();
        cloud.stop();
    }

    private String owner() { return cloud.userId + ":" + cloud.workspaceId; }

    /** The replies the store holds, from each turn's cloud copy. */
    private JSONArray messages() {
        JSONArray all = new JSONArray();
        try {
            JSONArray threads = new ChatStore(app, owner()).threads();
            for (int i = 0; i < threads.length(); i++) {
                JSONArray turns = threads.getJSONObject(i).getJSONArray("turns");
                for (int j = 0; j < turns.length(); j++) {
                    JSONObject remote = turns.getJSONObject(j).optJSONObject("remote");
                    if (remote != null && remote.optJSONObject("assistant_message") != null) all.put(remote.get("assistant_message"));
                }
            }
        } catch (Exception ignored) {
        }
        return all;
    }

    private boolean shows(String text) {
        try {
            return new ChatStore(app, owner()).threads().toString().contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    private ActivityController<ChatActivity> screen;

    private ChatActivity type(String text) throws Exception {
        screen = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity chat = screen.get();
        EditText composer = Flow.first(chat.getWindow().getDecorView(), EditText.class);
        try {
            Flow.until(composer::isEnabled);
        } catch (AssertionError e) {
            StringBuilder shown = new StringBuilder();
            OfflineSpeechTest.dump(chat.getWindow().getDecorView(), shown);
            throw new AssertionError(shown.toString(), e);
        }
        composer.setText(text);
        return chat;
    }

    @Test public void aSentMessageGetsItsReply() throws Exception {
        Flow.click(type("你好，Doit"), "发送");
        Flow.until(() -> shows("收到：你好，Doit"));
    }

    @Test public void stoppingARunningReplyCancelsTheTurn() throws Exception {
        ChatActivity chat = type("慢慢写一首长诗");
        Flow.click(chat, "发送");
        Flow.until(() -> cloud.log.stream().anyMatch(line -> line.endsWith("/turns")));
        Flow.click(chat, "停止");
        Flow.until(() -> cloud.log.stream().anyMatch(line -> line.endsWith("/cancel")));
        Flow.until(() -> shows("cancelled"));
    }

    @Test public void unpaidTurnsAreRefusedWithTheSubscriptionPromptAndRetriedOncePaid() throws Exception {
        cloud.paidUsers.clear();
        ChatActivity chat = type("帮我总结");
        Flow.click(chat, "发送");
        Flow.until(() -> Flow.find(chat.getWindow().getDecorView(), "查看订阅") != null);
        // Once paid, retrying the refused message sends it.
        cloud.paidUsers.add(cloud.userId);
        Flow.click(chat, "核对原消息");
        Flow.until(() -> shows("收到：帮我总结"));
    }

    @Test public void aProposedEmailIsApprovedAndSent() throws Exception {
        Flow.click(type("发邮件给 li@example.com 说明天开会"), "发送");
        Flow.until(() -> messages().toString().contains("email_draft"));
        JSONObject action = null;
        String threadId = null;
        JSONArray all = messages();
        for (int i = 0; i < all.length(); i++) {
            JSONArray actions = all.getJSONObject(i).optJSONArray("actions");
            if (actions != null && actions.length() > 0) action = actions.getJSONObject(0);
        }
        assertEquals("li@example.com", action.getJSONObject("draft").getString("to"));
        JSONObject[] reviewed = new JSONObject[1];
        JSONObject proposed = action;
        ChatSync.action(app, proposed.getString("thread_id"), proposed.getString("turn_id"), proposed.getString("action_id"),
                (fresh, failure) -> reviewed[0] = fresh);
        Flow.until(() -> reviewed[0] != null);
        String[] error = new String[1];
        ChatSync.approve(app, proposed.getString("thread_id"), proposed.getString("action_id"), reviewed[0],
                (result, failure) -> error[0] = failure == null ? "" : failure);
        Flow.until(() -> error[0] != null);
        Flow.until(() -> {
            ChatSync.kick(app);
            return shows("provider_message_id");
        });
    }

    @Test public void anExportedThreadIsServedByTheExportProvider() throws Exception {
        Flow.click(type("记录一下"), "发送");
        Flow.until(() -> shows("收到：记录一下"));
        String threadId = new ChatStore(app, owner()).threads().getJSONObject(0).getString("id");
        String[] uri = new String[1];
        ChatSync.export(app, owner(), threadId, (result, error) -> uri[0] = result == null ? error : result.optString("uri"));
        Flow.until(() -> uri[0] != null);
        assertTrue(uri[0].startsWith("content://ai.docu.doitflow.exports/"));
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(ExportProvider.AUTHORITY,
                Robolectric.setupContentProvider(ExportProvider.class, ExportProvider.AUTHORITY));
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(uri[0]))) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("记录一下"));
        }
        assertEquals("application/json", app.getContentResolver().getType(Uri.parse(uri[0])));
    }

    @Test public void theBackgroundJobFinishesAReplyAfterARestart() throws Exception {
        Flow.click(type("后台也要完成"), "发送");
        Flow.until(() -> cloud.log.stream().anyMatch(line -> line.endsWith("/turns")));
        screen.pause().stop().destroy();
        ChatSync.restore(app);
        ChatJobService job = Robolectric.setupService(ChatJobService.class);
        android.app.job.JobParameters run = DelegationTest.jobParameters(ChatSync.JOB_ID);
        // Each start of the job runs one sync pass, as the scheduler would rerun it.
        Flow.until(() -> {
            job.onStartJob(run);
            return shows("收到：后台也要完成");
        });
    }

    @Test public void enabledSuggestionsPostANoticeThatOpensTheirThread() throws Exception {
        Flow.click(type("下周出差"), "发送");
        Flow.until(() -> shows("收到：下周出差"));
        // A suggestion for the thread on screen is not announced, so the chat is closed first.
        screen.pause().stop().destroy();
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
        JSONObject settings = new JSONObject().put("command_id", java.util.UUID.randomUUID().toString())
                .put("expected_version", 1).put("enabled", true).put("paused", false).put("duration_hours", 24)
                .put("scope", "submitted_results").put("include_mail", false).put("daily_limit", 1).put("timezone", "UTC")
                .put("quiet_start", String.format("%02d:00", (now.getHour() + 2) % 24))
                .put("quiet_end", String.format("%02d:00", (now.getHour() + 3) % 24));
        String[] done = new String[1];
        ChatProactive.patch(app, owner(), CloudSession.requireCredential(app).deviceId, settings,
                (result, error) -> done[0] = error == null ? "" : error);
        Flow.until(() -> done[0] != null);
        assertEquals("", done[0]);
        android.app.NotificationManager manager = app.getSystemService(android.app.NotificationManager.class);
        Flow.until(() -> {
            ChatSync.kick(app);
            return shadowOf(manager).getAllNotifications().stream().anyMatch(n -> n.getChannelId().equals("doit_chat_suggestions"));
        });
        android.app.Notification notice = shadowOf(manager).getAllNotifications().stream()
                .filter(n -> n.getChannelId().equals("doit_chat_suggestions")).findFirst().get();
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(new ChatStore(app, owner()).threads().getJSONObject(0).getString("id"), open.getStringExtra("thread_id"));
        assertTrue(shows("还要继续处理“下周出差”吗？"));
    }

    @Test public void withoutAnAccountAMessageStaysALocalDraft() throws Exception {
        CloudSession.disconnect(app);
        ChatActivity chat = type("离线写的话");
        Flow.click(chat, "发送");
        Flow.until(() -> Flow.find(chat.getWindow().getDecorView(), "先连接 Doit 账号") != null
                || org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() != null);
        assertTrue(cloud.log.stream().noneMatch(line -> line.endsWith("/turns")));
    }

    @Test public void historyListsTheCloudThreadAndDeleteRemovesItHere() throws Exception {
        Flow.click(type("旅行计划"), "发送");
        Flow.until(() -> shows("收到：旅行计划"));
        String threadId = new ChatStore(app, owner()).threads().getJSONObject(0).getString("id");
        JSONObject[] page = new JSONObject[1];
        ChatSync.history(app, null, (result, error) -> page[0] = result == null ? new JSONObject() : result);
        Flow.until(() -> page[0] != null);
        assertTrue(page[0].toString().contains(threadId));
        String[] deleted = new String[1];
        ChatSync.delete(app, owner(), threadId, (result, error) -> deleted[0] = error == null ? "" : error);
        Flow.until(() -> deleted[0] != null);
        assertEquals("", deleted[0]);
        assertTrue(!new ChatStore(app, owner()).threads().toString().contains(threadId));
    }

    /** Taps the icon button with that description. */
    private static void tap(View root, String description) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static boolean onScreen(ChatActivity chat, String text) {
        return Flow.find(chat.getWindow().getDecorView(), text) != null;
    }

    @Test public void historySwitchesBackToAnEarlierThread() throws Exception {
        ChatActivity chat = type("旅行计划");
        Flow.click(chat, "发送");
        Flow.until(() -> shows("收到：旅行计划"));
        tap(chat.getWindow().getDecorView(), "新对话");
        EditText composer = Flow.first(chat.getWindow().getDecorView(), EditText.class);
        Flow.until(composer::isEnabled);
        composer.setText("预算表");
        Flow.click(chat, "发送");
        Flow.until(() -> shows("收到：预算表") && onScreen(chat, "预算表 · 连续对话"));
        tap(chat.getWindow().getDecorView(), "历史会话");
        Flow.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View earlier = Flow.exact(sheet, "旅行计划");
        while (!earlier.isClickable()) earlier = (View) earlier.getParent();
        earlier.performClick();
        Flow.until(() -> onScreen(chat, "旅行计划 · 连续对话"));
    }

    /** A reload of the screen's (from a poll or a chat-changed broadcast) waits in ChatSync.load for the store. */
    private static boolean loadWaiting() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(entry -> entry.getKey().getName().equals("DoitChatIO")
                && entry.getKey().getState() == Thread.State.BLOCKED && java.util.Arrays.stream(entry.getValue())
                        .anyMatch(frame -> frame.getClassName().equals(ChatSync.class.getName()) && frame.getMethodName().startsWith("lambda$load")));
    }

    /** Holds ChatStore's lock from another thread until a reload of the screen's waits for it; counting down releases it. */
    private java.util.concurrent.CountDownLatch holdStoreUntilALoadWaits() throws Exception {
        java.lang.reflect.Field field = ChatStore.class.getDeclaredField("LOCK");
        field.setAccessible(true);
        Object lock = field.get(null);
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1), release = new java.util.concurrent.CountDownLatch(1);
        Thread holder = new Thread(() -> {
            synchronized (lock) {
                held.countDown();
                try {
                    release.await(30, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        holder.start();
        held.await();
        Flow.until(() -> {
            app.sendBroadcast(new Intent("ai.docu.doitflow.chat.CHANGED").setPackage(app.getPackageName()));
            return loadWaiting();
        });
        return release;
    }

    /**
     * Sends 旅行计划 and waits for its reply, then runs interrupt while a reload of the screen's
     * is still unanswered (the store is held), releases the store and sends 预算表 once the
     * composer is enabled again.
     */
    private ChatActivity sendAgainAfter(java.util.function.Consumer<ChatActivity> interrupt) throws Exception {
        ChatActivity chat = type("旅行计划");
        Flow.click(chat, "发送");
        Flow.until(() -> shows("收到：旅行计划") && onScreen(chat, "旅行计划 · 连续对话"));
        java.util.concurrent.CountDownLatch release = holdStoreUntilALoadWaits();
        interrupt.accept(chat);
        release.countDown();
        EditText composer = Flow.first(chat.getWindow().getDecorView(), EditText.class);
        Flow.until(composer::isEnabled);
        composer.setText("预算表");
        Flow.click(chat, "发送");
        return chat;
    }

    @Test public void aNewThreadTappedWhileALoadIsInFlightShowsItsOwnReply() throws Exception {
        ChatActivity chat = sendAgainAfter(answered -> tap(answered.getWindow().getDecorView(), "新对话"));
        Flow.until(() -> shows("收到：预算表") && onScreen(chat, "预算表 · 连续对话"));
        JSONArray threads = new ChatStore(app, owner()).threads();
        for (int i = 0; i < threads.length(); i++) {
            String thread = threads.getJSONObject(i).toString();
            if (thread.contains("旅行计划")) {
                assertEquals(1, threads.getJSONObject(i).getJSONArray("turns").length());
                assertTrue(!thread.contains("预算表"));
            }
        }
    }

    /** Whether a reply bubble renders text once its page has loaded (Robolectric's WebView never finishes loading by itself). */
    private static boolean replyShown(View root, String text) {
        if (root instanceof android.webkit.WebView) {
            android.webkit.WebView web = (android.webkit.WebView) root;
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            return String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(text);
        }
        if (root instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) if (replyShown(((android.view.ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    @Test public void aNewLaunchIntentWhileALoadIsInFlightLetsTheScreenLoadAgain() throws Exception {
        ChatActivity chat = sendAgainAfter(answered -> screen.pause().newIntent(new Intent(app, ChatActivity.class)).resume());
        Flow.until(() -> replyShown(chat.getWindow().getDecorView(), "收到：预算表"));
    }

    @Test public void anAccountChangeWipesTheScreen() throws Exception {
        ChatActivity chat = type("给新账号看不到的草稿");
        Flow.click(chat, "发送");
        Flow.until(() -> shows("收到：给新账号看不到的草稿") && onScreen(chat, "给新账号看不到的草稿 · 连续对话"));
        Flow.first(chat.getWindow().getDecorView(), EditText.class).setText("未发送的话");
        CloudSession.disconnect(app);
        Flow.until(() -> onScreen(chat, "本机草稿"));
        assertEquals("", Flow.first(chat.getWindow().getDecorView(), EditText.class).getText().toString());
        assertTrue(!onScreen(chat, "给新账号看不到的草稿"));
    }

    @Test public void aCommandOnAStaleTurnVersionIsRefused() throws Exception {
        Flow.click(type("慢慢想想周末安排"), "发送");
        Flow.until(() -> cloud.log.stream().filter(line -> line.contains("/turns/")).count() >= 2);
        JSONObject thread = new ChatStore(app, owner()).threads().getJSONObject(0);
        String turnId = thread.getJSONArray("turns").getJSONObject(0).getString("id");
        Exception[] refused = new Exception[1];
        Thread stale = new Thread(() -> {
            try {
                ChatClient.Scope scope = ChatClient.acquire(app);
                ChatClient.cancel(app, scope, thread.getString("id"), turnId, new JSONObject()
                        .put("command_id", java.util.UUID.randomUUID().toString()).put("expected_version", 1));
            } catch (Exception e) {
                refused[0] = e;
            }
        });
        stale.start();
        stale.join();
        assertEquals(409, ((ChatClient.Failure) refused[0]).status);
        assertEquals("对话或动作已有更新，请刷新核对最新内容后再继续（turn_version_conflict）", refused[0].getMessage());
    }
}
