/*
 * Tests the link between the app and the cloud that Flow.cloud starts for each test. link taps the
 * connect button on the settings tab and plays the browser's part with Flow.redirect. It then
 * opens NativePairActivity with the returned link, and the other test classes reuse it as their
 * setup. The tests check the stored session and reminder owner, revocation on unlink, the
 * subscription screen and GatewayClient's URL check. They also check the refusal of forged or
 * reused pairing links, and what a revocation made at the cloud does to the session. Background
 * work is awaited with Flow.until, never with fixed sleeps.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.CloudStandIn;

/** Linking the Doit account through the browser, unlinking, and the session's refusals. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    /**
     * A new cloud is started before each test and stopped after it; its log, userId and paidUsers
     * are what the assertions compare against.
     */
    private CloudStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception { cloud = Flow.cloud(); }

    @After public void stop() { cloud.stop(); }

    /** From 我的: connect, the browser's redirect back, then the stored credential. */
    static MainActivity link(CloudStandIn cloud) throws Exception {
        // The tab extra opens the settings tab directly, where the connect button is shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", "settings")).setup().get();
        Flow.click(main, "连接 Doit 账号");
        // Connecting opens a browser with a VIEW intent; the test takes that intent instead of
        // letting a real browser run.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The authorize page is fetched without following redirects, so back is the app-return
        // link, whose query carries the pairing code and state.
        String back = Flow.redirect(browser.getDataString());
        // The return link arrives as a VIEW intent on NativePairActivity, as it would from the
        // browser.
        NativePairActivity pair = Robolectric.buildActivity(NativePairActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(back))).setup().get();
        // Both waits matter: the session is stored in the background, and the pairing screen
        // updates after it, so returning earlier could hand callers an app that is not yet linked.
        Flow.until(() -> CloudSession.connected(main));
        Flow.until(() -> Flow.find(pair.getWindow().getDecorView(), "设备已连接") != null);
        return main;
    }

    @Test public void linkThenUnlinkRevokesTheTokenAtTheCloud() throws Exception {
        MainActivity main = link(cloud);
        // The snapshot holds the cloud's user id, and reminders are owned by user and workspace
        // joined with a colon, e.g. u1:w1 for user u1 in workspace w1.
        assertEquals(cloud.userId, CloudSession.snapshot(app).optString("user_id"));
        assertEquals(cloud.userId + ":" + cloud.workspaceId, ReminderDelivery.currentOwner(app));
        // Reopening settings on the same activity lets the button show its connected label.
        main.onNewIntent(new Intent().putExtra("tab", "settings"));
        Flow.click(main, "已连接 Doit 账号");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirm, ownership falls back to local, while the DELETE at the cloud is
        // awaited on its own because it may still be in flight.
        Flow.until(() -> !CloudSession.connected(app));
        assertEquals("local", ReminderDelivery.currentOwner(app));
        Flow.until(() -> cloud.log.contains("DELETE /api/v1/flow-native/session"));
        // hasRevocations must turn false once the cloud has logged the DELETE, so no revocation is
        // left pending.
        Flow.until(() -> !CloudSession.hasRevocations(app));
    }

    @Test public void subscriptionScreenShowsTheUnpaidStatus() throws Exception {
        link(cloud);
        // The linked user was never added to paidUsers, so the screen must report the unpaid
        // state.
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        Flow.until(() -> Flow.find(screen.getWindow().getDecorView(), "尚未开通") != null);
    }

    /**
     * Only https on the exact host, with no user info and the default port, passes; each false
     * case changes one of these, and null is refused rather than thrown on.
     */
    @Test public void workspaceBrowserTrustsOnlyTheWorkspaceOrigin() {
        assertTrue(GatewayClient.isTrustedUrl("https://workspace.example/zh-CN/chat"));
        assertFalse(GatewayClient.isTrustedUrl("http://workspace.example/zh-CN/chat"));
        assertFalse(GatewayClient.isTrustedUrl("https://evil.workspace.example/"));
        assertFalse(GatewayClient.isTrustedUrl("https://user@workspace.example/"));
        assertFalse(GatewayClient.isTrustedUrl("https://workspace.example:8443/"));
        assertFalse(GatewayClient.isTrustedUrl(null));
    }

    @Test public void pairingRefusesAWrongStateAndAReusedCode() throws Exception {
        CloudSession.connect(app);
        Intent browser = shadowOf(app).getNextStartedActivity();
        String back = Flow.redirect(browser.getDataString());
        // Only the state value is swapped, so the genuine code travels with a state the app never
        // issued.
        String forged = back.replaceAll("state=[^&]*", "state=forged");
        pairShows(forged, "配对链接无效或已过期");
        // The forged return spent the pending pairing, so the genuine link is refused too.
        pairShows(back, "配对链接无效或已过期");
        assertFalse(CloudSession.connected(app));
        // A fresh pairing whose code was already spent at the cloud is refused by the exchange.
        CloudSession.connect(app);
        String second = Flow.redirect(shadowOf(app).getNextStartedActivity().getDataString());
        // The code the cloud issued for this pairing is kept to be replayed later.
        String code = Uri.parse(second).getQueryParameter("code");
        pairShows(second, "设备已连接");
        // A third connect creates a fresh pending state, so the local state check passes and only
        // the cloud's exchange can reject the spent code, shown as status 400 with
        // pairing_code_invalid.
        CloudSession.connect(app);
        String third = Flow.redirect(shadowOf(app).getNextStartedActivity().getDataString());
        pairShows(third.replaceAll("code=[^&]*", "code=" + code), "云端请求未成功（400，pairing_code_invalid）");
    }

    @Test public void aRefusedSessionIsMarkedInvalidAndAnnounced() throws Exception {
        link(cloud);
        java.util.List<Intent> seen = new java.util.ArrayList<>();
        // The receiver is registered before the revoke so no session-changed broadcast is missed;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context c, Intent i) { seen.add(i); }
        }, new android.content.IntentFilter(CloudSession.ACTION_SESSION_CHANGED), android.content.Context.RECEIVER_NOT_EXPORTED);
        // The cloud revokes the token behind the app's back; the next sync pass meets a 401.
        Thread revoke = new Thread(() -> {
            try {
                // The revoke runs on its own thread and is joined, so the token is dead at the
                // cloud before any sync pass starts.
                CloudClient.revoke(CloudSession.requireCredential(app));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        revoke.start();
        revoke.join();
        // Each round kicks a sync pass, and the loop ends once a pass has met the 401 and
        // disconnected.
        Flow.until(() -> {
            DelegationSync.kick(app);
            return !CloudSession.connected(app);
        });
        Flow.until(() -> !seen.isEmpty());
        // A refused session records reason invalid and leaves an empty owner, unlike an unlink by
        // the user, which sets local.
        assertEquals("invalid", CloudSession.snapshot(app).optString("reason"));
        assertEquals("", ReminderDelivery.currentOwner(app));
    }

    /**
     * Opens the pairing screen with the given link and waits for the text, failing once
     * Flow.until's 30 seconds run out.
     */
    private static void pairShows(String link, String text) throws InterruptedException {
        NativePairActivity pair = Robolectric.buildActivity(NativePairActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Flow.until(() -> Flow.find(pair.getWindow().getDecorView(), text) != null);
    }
}
