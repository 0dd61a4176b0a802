/*
 * Projects a stored task JSON onto a Spec that says whether to schedule an alarm, cancel it, or
 * leave it alone. Local tasks follow their own status and due time. Tasks with a run_id are
 * cloud-backed and schedule only from a verified, completed remote result of kind "reminder".
 * Every path returns a Spec, never null.
 */
package ai.docu.doitflow;

import java.time.OffsetDateTime;

import org.json.JSONObject;

final class ReminderMirror {
  enum Action { SCHEDULE, CANCEL, NONE }

  static final class Spec {
    final Action action;
    final String id;
    final String owner;
    final String text;
    final long due;
    final String mode;
    final long version;

    Spec(Action action, String id, String owner, String text, long due, String mode, long version) {
      this.action = action;
      this.id = id;
      this.owner = owner;
      this.text = text;
      this.due = due;
      this.mode = mode;
      this.version = version;
    }
  }

  private ReminderMirror() {}

  /**
   * Anything other than exactly "voice", including an empty or missing value, becomes
   * "notification".
   */
  static String mode(String raw) {
    return "voice".equals(raw) ? "voice" : "notification";
  }

  /**
   * A cloud owner is "user:workspace" only when both parts are UUIDs; otherwise the empty owner
   * makes project return NONE.
   */
  static String owner(JSONObject task) {
    if (!task.optString("run_id").isEmpty()) {
      String user = task.optString("cloud_user_id");
      String workspace = task.optString("cloud_workspace_id");
      return uuid(user) && uuid(workspace) ? user + ":" + workspace : "";
    }
    return task.optString("reminder_owner", "local");
  }

  static Spec project(JSONObject task) {
    final String id = task.optString("id");
    final String owner = owner(task);
    final String mode = mode(task.optString("delivery_mode"));
    final long version = task.optLong("remote_version");
    // An invalid id or empty owner yields NONE, so no schedule or cancel is issued for it.
    if (!uuid(id) || owner.isEmpty()) {
      return new Spec(Action.NONE, id, owner, "", 0, mode, version);
    }
    final boolean cloud = !task.optString("run_id").isEmpty();
    // Hidden, suppressed or cancel-requested tasks, and a pending cancel or rejected approval,
    // cancel before any local or cloud rule is checked.
    if (task.optLong("hidden_at") > 0 || task.optBoolean("reminder_delivery_suppressed")
        || task.optBoolean("cancel_requested") || stopping(task.optJSONObject("pending_command"))) {
      return new Spec(Action.CANCEL, id, owner, "", 0, mode, version);
    }
    if (!cloud) {
      String status = task.optString("status");
      long due = task.optLong("due");
      // A local task already in status "due" yields NONE but keeps its due time, so it is neither
      // rescheduled nor cancelled.
      if ("due".equals(status)) return new Spec(Action.NONE, id, owner, "", due, mode, 0);
      String text = task.optString("text");
      return "scheduled".equals(status) && due > 0 && !text.trim().isEmpty()
          ? new Spec(Action.SCHEDULE, id, owner, text, due, mode, 0)
          : new Spec(Action.CANCEL, id, owner, "", 0, mode, 0);
    }
    JSONObject result = task.optJSONObject("remote_result");
    JSONObject reminder = result == null ? null : result.optJSONObject("reminder");
    // Every condition must hold, from run_id equal to the task id through a reminder object inside
    // the result; any single failure cancels.
    if (!id.equals(task.optString("run_id")) || version < 1 || task.optLong("remote_verified_at") <= 0
        || !"done".equals(task.optString("remote_status")) || result == null
        || !"reminder".equals(result.optString("kind")) || reminder == null) {
      return new Spec(Action.CANCEL, id, owner, "", 0, mode, version);
    }
    String state = reminder.optString("state");
    String stage = task.optString("remote_stage");
    // State and stage must agree: state "due" with stage "reminder_scheduled" falls through to
    // cancel.
    if (("scheduled".equals(state) && "reminder_scheduled".equals(stage))
        || ("due".equals(state) && "reminder_due".equals(stage))) {
      long at;
      try {
        // A missing or offset-less due_at makes parse throw, which turns into a cancel instead of
        // an exception for the caller.
        at = OffsetDateTime.parse(reminder.optString("due_at")).toInstant().toEpochMilli();
      } catch (RuntimeException ignored) {
        return new Spec(Action.CANCEL, id, owner, "", 0, mode, version);
      }
      String text = reminder.optString("title");
      return at > 0 && !text.trim().isEmpty() && text.length() <= 4000
          ? new Spec(Action.SCHEDULE, id, owner, text, at, mode, version)
          : new Spec(Action.CANCEL, id, owner, "", 0, mode, version);
    }
    return new Spec(Action.CANCEL, id, owner, "", 0, mode, version);
  }

  private static boolean stopping(JSONObject command) {
    return command != null
        && ("cancel".equals(command.optString("kind"))
            || ("approval".equals(command.optString("kind"))
                && "reject".equals(command.optString("decision"))));
  }

  private static boolean uuid(String value) {
    return value != null && value.matches(
        "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
  }
}
