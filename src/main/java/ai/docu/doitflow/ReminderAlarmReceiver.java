/*
 * Handles reminder broadcasts on a background thread. Session and exact-alarm permission changes
 * hand off wholesale to ReminderDelivery. Fire, acknowledge, snooze and dismiss actions must each
 * carry id, owner and occurrence extras. Firing is forwarded directly. The three user responses
 * first reload the task and act only if its stored occurrence still equals the one in the intent,
 * so an old notification cannot change a newer occurrence.
 */
package ai.docu.doitflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class ReminderAlarmReceiver extends BroadcastReceiver {
  public static final String ACTION_FIRE = "ai.docu.doitflow.reminders.FIRE";
  public static final String ACTION_ACK = "ai.docu.doitflow.reminders.ACK";
  public static final String ACTION_SNOOZE = "ai.docu.doitflow.reminders.SNOOZE";
  public static final String ACTION_DISMISS = "ai.docu.doitflow.reminders.DISMISS";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    if (intent == null) return;
    final Context app = ctx.getApplicationContext();
    // goAsync keeps the broadcast alive while the thread runs, so the finally block must call
    // finish on every path, including early returns and swallowed exceptions.
    final PendingResult result = goAsync();
    new Thread(() -> {
      try {
        final String action = intent.getAction();
        if (CloudSession.ACTION_SESSION_CHANGED.equals(action)) {
          ReminderDelivery.scopeChanged(app);
          return;
        }
        if ("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(action)) {
          ReminderDelivery.restore(app);
          return;
        }
        final String id = intent.getStringExtra("id");
        final String owner = intent.getStringExtra("owner");
        final String requestedId = intent.getStringExtra("occurrence");
        if (id == null || owner == null || requestedId == null) return;
        if (ACTION_FIRE.equals(action)) {
          ReminderDelivery.deliver(app, id, owner, requestedId);
          return;
        }

        final JSONObject task = ReminderDelivery.get(app, id, owner);
        // A missing task, or an intent whose occurrence differs from the stored one, drops the
        // action silently.
        if (task == null || !requestedId.equals(task.optString("occurrence"))) return;
        if (ACTION_ACK.equals(action)) {
          ReminderDelivery.finishOccurrence(app, id, owner, "done", requestedId);
        } else if (ACTION_SNOOZE.equals(action)) {
          ReminderDelivery.snoozeOccurrence(app, id, owner, 10, requestedId);
        } else if (ACTION_DISMISS.equals(action)) {
          ReminderDelivery.finishOccurrence(app, id, owner, "dismissed", requestedId);
        }
      } catch (Exception ignored) {
      } finally {
        result.finish();
      }
    }, "DoitReminderDelivery").start();
  }
}
