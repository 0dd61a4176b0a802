/*
 * Handles per-task broadcasts whose action is "reminder." plus the id. On a background thread it
 * reloads the task, reschedules it through TaskStore when ReminderMirror projects SCHEDULE, and
 * delivers at once if that due time has already passed.
 */
package ai.docu.doitflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    String id = intent == null ? null : intent.getStringExtra("id");
    if (id == null || !("reminder." + id).equals(intent.getAction())) return;
    final Context app = context.getApplicationContext();
    final PendingResult result = goAsync();
    new Thread(() -> {
      try {
        TaskStore store = new TaskStore(app);
        JSONObject task = store.get(id);
        if (task == null) return;
        ReminderMirror.Spec spec = ReminderMirror.project(task);
        if (spec.action == ReminderMirror.Action.SCHEDULE) {
          store.schedule(task);
          if (spec.due <= System.currentTimeMillis()) ReminderDelivery.deliver(app, spec.id, spec.owner);
        }
      } catch (Exception ignored) {
        // Failures are only logged; finish still runs so the broadcast always completes.
        Log.e("DoitFlow", "Reminder migration was not delivered");
      } finally {
        result.finish();
      }
    }, "DoitLegacyReminder").start();
  }
}
