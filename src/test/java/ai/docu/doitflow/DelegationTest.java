/*
 * Each test starts with notification permission and a linked user who is in paidUsers. It queues a
 * delegated task with DelegationSync.enqueue and follows it through the cloud's agent. reach kicks
 * DelegationSync and rereads TaskStore until the stored remote_status matches, so tests move
 * forward only through sync passes. tasksTab reopens MainActivity's tasks tab on one task so its
 * buttons can be tapped. The cases cover the job service, approval, rejection, cancel and hide,
 * the unpaid block and retry, drafts made while unlinked, draft review, and a command sent against
 * a stale version.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import java.lang.reflect.Constructor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.CloudStandIn;

/** Delegated tasks from the queue to their results, through the job, the tasks tab and the stand-in's agent. */
@RunWith(RobolectricTestRunner.class)
public class DelegationTest {
    private CloudStandIn cloud;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity linked in start, reused for every tab the tests open.
     */
    private MainActivity main;

    @Before public void start() throws Exception {
        cloud = Flow.cloud();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        main = CloudAccountTest.link(cloud);
        cloud.paidUsers.add(cloud.userId);
    }

    @After public void stop() { cloud.stop(); }

    /**
     * Reads the task from a new TaskStore on each call, so waits see the latest stored sync.
     */
    private JSONObject task(String id) { return new TaskStore(app).get(id); }

    /** Kicks sync passes until the task reaches the status. */
    private JSONObject reach(String id, String status) throws InterruptedException {
        // Kicking inside the wait loop matters, since a task may need several passes to move
        // through its statuses.
        Flow.until(() -> {
            DelegationSync.kick(app);
            return status.equals(task(id).optString("remote_status"));
        });
        return task(id);
    }

    private MainActivity tasksTab(String id) {
        // Delivers a new intent to the same activity rather than building another, switching it to
        // the task's entry on the tasks tab.
        main.onNewIntent(new Intent().putExtra("tab", "tasks").putExtra("task_id", id));
        return main;
    }

    /**
     * JobParameters is built through its declared constructor with the most parameters, filled
     * with zeros, false and nulls, except that an int at index 2 receives id.
     */
    static JobParameters jobParameters(int id) throws Exception {
        Constructor<?> make = java.util.Arrays.stream(JobParameters.class.getDeclaredConstructors())
                .max(java.util.Comparator.comparingInt(Constructor::getParameterCount)).get();
        Object[] args = new Object[make.getParameterCount()];
        Class<?>[] types = make.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            // For a constructor taking (int, int, int) this yields (0, 0, id); any other int gets
            // 0, a boolean false, and every other type null.
            args[i] = types[i] == int.class ? (Object) (i == 2 ? id : 0) : types[i] == boolean.class ? (Object) false : null;
        }
        // The chosen constructor need not be public, so access is forced before newInstance.
        make.setAccessible(true);
        return (JobParameters) make.newInstance(args);
    }

    @Test public void theJobSubmitsAQueuedTaskAndItsResultComesBackWithANotice() throws Exception {
        // Enqueueing alone schedules the job, which the test checks and then runs by hand with
        // onStartJob.
        String id = DelegationSync.enqueue(app, "总结今天的会议", new JSONArray()).getString("id");
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(DoitJobService.class.getName(), jobs.getPendingJob(DelegationSync.JOB_ID).getService().getClassName());
        DoitJobService service = Robolectric.setupService(DoitJobService.class);
        service.onStartJob(jobParameters(DelegationSync.JOB_ID));
        // A remote_version above zero shows the cloud has recorded the task submitted by the job's
        // pass.
        Flow.until(() -> task(id).optLong("remote_version") > 0);
        JSONObject done = reach(id, "done");
        assertEquals("关于“总结今天的会议”：已根据 0 条来源整理。", done.getJSONObject("remote_result").getString("text"));
        Flow.until(() -> shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "Doit 有新的任务进展".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // The card is the parent of the result's text view, and its background must be drawn in
        // Ui.SOFT.
        android.view.View card = (android.view.View) Flow.find(tasksTab(id).getWindow().getDecorView(), "已根据 0 条来源整理").getParent();
        assertEquals(Ui.SOFT, ((android.graphics.drawable.GradientDrawable) card.getBackground()).getColor().getDefaultColor());
    }

    @Test public void approvingAReminderByVoiceSchedulesItsAlarm() throws Exception {
        String id = DelegationSync.enqueue(app, "批准 30分钟后提醒我喝水", new JSONArray()).getString("id");
        // The task stops at awaiting_approval, and nothing is delivered before the tap.
        reach(id, "awaiting_approval");
        Flow.click(tasksTab(id), "语音批准");
        JSONObject done = reach(id, "done");
        // Approving by voice records voice as the delivery mode, turns voice reminders on and
        // schedules an alarm.
        assertEquals("voice", done.optString("delivery_mode"));
        assertTrue(ReminderDelivery.voiceEnabled(app));
        Flow.until(() -> shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm() != null);
        // The reminder is looked up under the owner that ReminderMirror derives from the finished
        // task, and it keeps only 喝水 from the request.
        assertEquals("喝水", ReminderDelivery.get(app, id, ReminderMirror.owner(done)).optString("text"));
    }

    @Test public void rejectingCancelsTheTask() throws Exception {
        String id = DelegationSync.enqueue(app, "批准 发一封邮件", new JSONArray()).getString("id");
        reach(id, "awaiting_approval");
        Flow.click(tasksTab(id), "拒绝");
        reach(id, "cancelled");
    }

    @Test public void cancelFromTheTabAndTheRefusalOnceFinished() throws Exception {
        String id = DelegationSync.enqueue(app, "请补充细节", new JSONArray()).getString("id");
        reach(id, "needs_input");
        Flow.click(tasksTab(id), "取消");
        reach(id, "cancelled");
        // Once the task is cancelled, a direct cancel throws, and the exception must carry a
        // message.
        Exception refused = assertThrows(Exception.class, () -> DelegationSync.cancel(app, id));
        assertNotNull(refused.getMessage());
    }

    @Test public void hideAndCancelAndHideRemoveTasksFromTheList() throws Exception {
        String kept = DelegationSync.enqueue(app, "调研 新能源", new JSONArray()).getString("id");
        reach(kept, "done");
        // A finished task can be hidden directly.
        Flow.click(tasksTab(kept), "隐藏");
        Flow.until(() -> DelegationSync.tasks(app).stream().noneMatch(t -> kept.equals(t.optString("id"))));
        String open = DelegationSync.enqueue(app, "请补充更多", new JSONArray()).getString("id");
        reach(open, "needs_input");
        // An open task leaves the list at once, while its cancel reaches the cloud only through a
        // later pass, hence the kicks until the cloud logs it.
        Flow.click(tasksTab(open), "取消并隐藏");
        Flow.until(() -> DelegationSync.tasks(app).stream().noneMatch(t -> open.equals(t.optString("id"))));
        Flow.until(() -> {
            DelegationSync.kick(app);
            return cloud.log.contains("POST /api/v1/flow-native/delegations/" + open + "/cancel");
        });
    }

    @Test public void unpaidIsRefusedWithTheSubscriptionTextThenRetrySendsIt() throws Exception {
        // With paidUsers empty the task ends blocked, with an error that SubscriptionAccess
        // recognizes as an access message.
        cloud.paidUsers.clear();
        String id = DelegationSync.enqueue(app, "写一份草稿", new JSONArray()).getString("id");
        JSONObject blocked = reach(id, "blocked");
        assertTrue(SubscriptionAccess.isAccessMessage(blocked.optString("remote_error")));
        cloud.paidUsers.add(cloud.userId);
        // After the user is added back, retry sends the task again and the agent returns a draft.
        Flow.click(tasksTab(id), "重试");
        assertEquals("draft", reach(id, "done").getJSONObject("remote_result").getString("kind"));
    }

    @Test public void aDraftMadeWhileUnlinkedIsSentAfterAuthorize() throws Exception {
        CloudSession.disconnect(app);
        String id = DelegationSync.enqueue(app, "整理周报", new JSONArray()).getString("id");
        // With no account linked, the queued task is stored as needs_connection.
        assertEquals("needs_connection", task(id).optString("remote_status"));
        CloudAccountTest.link(cloud);
        // After relinking, the test taps 发送 and then syncs until the task is done.
        Flow.click(tasksTab(id), "发送");
        reach(id, "done");
    }

    @Test public void aFinishedDraftOpensForReviewInTheInputSheet() throws Exception {
        String id = DelegationSync.enqueue(app, "写草稿 回复客户", new JSONArray()).getString("id");
        reach(id, "done");
        Flow.click(tasksTab(id), "核对并填入");
        // The review tap starts an intent that is built into ResultInputActivity, which in turn
        // must open VoiceActivity with the draft as prefill.
        Intent review = shadowOf(main).getNextStartedActivity();
        ResultInputActivity screen = Robolectric.buildActivity(ResultInputActivity.class, review).setup().get();
        Intent sheet = shadowOf(screen).getNextStartedActivity();
        assertEquals(VoiceActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals("草稿：写草稿 回复客户", sheet.getStringExtra("prefill"));
    }

    @Test public void aCommandOnAStaleVersionIsRefusedWithTheUpdateText() throws Exception {
        String id = DelegationSync.enqueue(app, "请补充地址", new JSONArray()).getString("id");
        long version = reach(id, "needs_input").optLong("remote_version");
        // A one-slot array lets the lambda hand the exception back to this thread.
        Exception[] refused = new Exception[1];
        Thread stale = new Thread(() -> {
            try {
                // version - 1 is one behind the stored version, e.g. 3 when the task is at 4, so
                // the cloud answers 409.
                CloudClient.cancel(app, id, java.util.UUID.randomUUID().toString(), version - 1);
            } catch (Exception e) {
                refused[0] = e;
            }
        });
        stale.start();
        stale.join();
        assertEquals(409, ((CloudClient.CloudException) refused[0]).status);
        assertEquals("任务已有更新，请先同步并核对最新内容，再决定是否继续。", refused[0].getMessage());
        // The refused command changed nothing, so the task still syncs as needs_input.
        assertEquals("needs_input", reach(id, "needs_input").optString("remote_status"));
    }
}
