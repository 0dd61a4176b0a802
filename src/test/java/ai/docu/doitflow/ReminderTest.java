/*
 * Drives voice reminders end to end under Robolectric. A row is added through TaskStore, its
 * AlarmManager alarm is sent, and each test then follows the ring service, the answer screen, a
 * notification action or the tasks tab. After each step the test reads the row back by id. The
 * helpers depend on call order (remind, then fire, then ring or screen) because fire takes the
 * next scheduled alarm and ring takes the next started service from the shadows. The row's status
 * string (ringing, answered, done, snoozed, dismissed, missed) is what the tests assert on.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import java.time.Duration;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

/** Reminders that ring: from the alarm to the ring, the answer screen, the notification and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    /**
     * ShadowToneGenerator keeps its played tones in static state, which getPlayedTones reads. It
     * is reset here so that ring() waits for a tone from this test and not one left by an earlier
     * test.
     */
    @Before public void allowRinging() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-CN"));
        ShadowToneGenerator.reset();
        ReminderDelivery.setVoiceEnabled(app, true);
    }

    /** A voice reminder as VoiceActivity's "创建手机提醒" makes it. */
    private String remind(String text) throws Exception {
        // The reminder is due one second ahead, so fire() only waits about a second for the
        // trigger time. The returned id is the key every other helper uses to read the row.
        return new TaskStore(app).add(text, "", "reminder", System.currentTimeMillis() + 1_000, "voice").getString("id");
    }

    private JSONObject row(String id) {
        try {
            // A missing row becomes an empty object, so optString gives "" and polling conditions
            // come out false instead of throwing. Checked exceptions are rethrown unchecked so
            // that row() can be called inside the condition lambdas.
            JSONObject row = ReminderDelivery.get(app, id, "local");
            return row == null ? new JSONObject() : row;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the alarm go off through AlarmManager and ReminderAlarmReceiver. */
    private void fire(String id) throws Exception {
        // This takes whichever alarm the shadow lists next, so it assumes the reminder just added
        // is the earliest one scheduled.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm goes off once its time has come.
        Flow.until(() -> System.currentTimeMillis() >= scheduled.getTriggerAtMs());
        // The alarm's PendingIntent is sent by hand, as the system would send it at the trigger
        // time.
        scheduled.operation.send();
        Flow.until(() -> !ReminderPolicy.pending(row(id).optString("status")));
        // The row is saved before its notification is posted.
        Flow.until(() -> shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(row(id).optInt("notification_id")) != null);
    }

    /** Starts the ring service as the system does for the startForegroundService call. */
    private ReminderVoiceService ring() throws Exception {
        // A one-slot array lets the lambda hand back the intent it found, since a lambda can only
        // capture effectively final locals. getNextStartedService also removes the intent from the
        // shadow's list, so it must be kept here.
        Intent[] next = new Intent[1];
        Flow.until(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
        Intent started = next[0];
        assertEquals(ReminderVoiceService.ACTION_RING, started.getAction());
        // The service is built from the captured intent and given one start command, with flags 0
        // and start id 1, instead of being started by the framework.
        ReminderVoiceService service = Robolectric.buildService(ReminderVoiceService.class, started).create().startCommand(0, 1).get();
        // The helper returns only after at least one tone has been played, so callers can go on as
        // if the ring is sounding.
        Flow.until(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        return service;
    }

    private ReminderVoiceActivity screen(String id, boolean answer) throws Exception {
        // ReminderDelivery.open returns a PendingIntent, and its saved Intent is the one the
        // screen is launched with. The tests pass true to answer the call and false to get the
        // screen whose buttons they click.
        Intent open = shadowOf(ReminderDelivery.open(app, row(id), answer)).getSavedIntent();
        return Robolectric.buildActivity(ReminderVoiceActivity.class, open).setup().get();
    }

    /** The system's TTS engine reports that it is ready. */
    static void speechReady() {
        android.speech.tts.TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The stored init listener is called with SUCCESS by hand. The main looper is then idled
        // so that work posted in response runs before the caller goes on.
        shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void aVoiceReminderFiresThroughTheAlarmAndRings() throws Exception {
        String id = remind("喝水");
        assertEquals("voice", new TaskStore(app).get(id).optString("delivery_mode"));
        fire(id);
        // The row already reads ringing after fire(), before the ring service has been started.
        assertEquals("ringing", row(id).optString("status"));
        ring();
        assertTrue(ReminderVoiceService.isHandling(ReminderDelivery.key(id, "local"), row(id).optString("occurrence")));
    }

    @Test public void answeringOnTheScreenStopsTheRingAndSpeaksTheText() throws Exception {
        String id = remind("给妈妈打电话");
        fire(id);
        ring();
        // The occurrence is read before answering, so the final check targets the ring that was
        // answered.
        String occurrence = row(id).optString("occurrence");
        screen(id, true);
        speechReady();
        Flow.until(() -> "Doit 提醒：给妈妈打电话".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
        assertEquals("answered", row(id).optString("status"));
        assertFalse(ReminderVoiceService.isHandling(ReminderDelivery.key(id, "local"), occurrence));
    }

    @Test public void doneSnoozeAndCloseFromTheScreenAndTheNotification() throws Exception {
        String done = remind("交水费");
        fire(done);
        Flow.click(screen(done, false), "完成");
        Flow.until(() -> "done".equals(row(done).optString("status")));

        String snoozed = remind("取快递");
        fire(snoozed);
        // Snoozing is expected to give the row a new occurrence, so the first one is kept for
        // comparison.
        String first = row(snoozed).optString("occurrence");
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(row(snoozed).optInt("notification_id"));
        // The action is found by its visible title, and its PendingIntent is sent as a tap on it
        // would send it.
        for (Notification.Action action : posted.actions) if ("10 分钟后".contentEquals(action.title)) action.actionIntent.send();
        Flow.until(() -> "snoozed".equals(row(snoozed).optString("status")));
        assertFalse(first.equals(row(snoozed).optString("occurrence")));

        String closed = remind("浇花");
        fire(closed);
        Flow.click(screen(closed, false), "关闭");
        Flow.until(() -> "dismissed".equals(row(closed).optString("status")));
    }

    @Test public void anUnansweredRingTimesOutToMissed() throws Exception {
        String id = remind("开会");
        fire(id);
        ring();
        // The main looper's clock moves one second past RING_MS, so anything the service scheduled
        // for the end of the ring becomes due without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReminderVoiceService.RING_MS + 1_000));
        Flow.until(() -> "missed".equals(row(id).optString("status")));
    }

    @Test public void aRebootRestoresTheAlarms() throws Exception {
        remind("吃药");
        PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        // Cancelling the alarm clears AlarmManager as a reboot would. The null check confirms that
        // nothing is left before BootReceiver runs.
        alarms.cancel(alarm);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Flow.until(() -> shadowOf(alarms).getNextScheduledAlarm() != null);
    }

    @Test public void refusalsAStaleOccurrenceAnOwnerChangeAndDoNotDisturb() throws Exception {
        String id = remind("倒垃圾");
        fire(id);
        // This intent is captured before the snooze, so it carries the occurrence that snoozing
        // replaces. Opening it afterwards must finish the screen and leave the row snoozed.
        Intent stale = shadowOf(ReminderDelivery.open(app, row(id), true)).getSavedIntent();
        ReminderDelivery.snooze(app, id, "local", 10);
        ReminderVoiceActivity old = Robolectric.buildActivity(ReminderVoiceActivity.class, stale).setup().get();
        Flow.until(old::isFinishing);
        assertEquals("snoozed", row(id).optString("status"));

        // Linking an account changes the active owner away from the local one.
        String other = remind("买菜");
        fire(other);
        standin.CloudStandIn cloud = Flow.cloud();
        try {
            CloudAccountTest.link(cloud);
        } finally {
            cloud.stop();
        }
        Exception refused = null;
        try {
            // The reminder was created under the owner "local", which is no longer the active
            // owner after linking. Answering it must throw the account-disconnected message.
            ReminderDelivery.answer(app, other, "local", row(other).optString("occurrence"));
        } catch (Exception e) {
            refused = e;
        }
        assertEquals("提醒账号已断开", refused.getMessage());
        // Disconnecting lets the last reminder be created and fired without a linked account.
        CloudSession.disconnect(app);

        // The priority-only interruption filter is the do-not-disturb state this last case checks.
        app.getSystemService(NotificationManager.class).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        String quiet = remind("喂猫");
        fire(quiet);
        // The row rings first and is marked missed after its notification is posted.
        Flow.until(() -> "missed".equals(row(quiet).optString("status")));
    }

    @Test public void theTasksTabInboxSnoozesAFiredReminder() throws Exception {
        String id = remind("拿衣服");
        fire(id);
        // The tab extra opens MainActivity on its tasks tab, where the fired reminder is expected
        // to be listed with its ringing label.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", "tasks")).setup().get();
        Flow.until(() -> Flow.find(main.getWindow().getDecorView(), "拿衣服 · 正在响铃") != null);
        Flow.click(main, "10 分钟后");
        Flow.until(() -> "snoozed".equals(row(id).optString("status")));
    }
}
