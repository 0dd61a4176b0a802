/*
 * Decides what to do with a pending command from the remote_status, remote_stage, remote_result
 * and timestamp fields in its JSON. cancelActive decides whether a command still has something to
 * cancel. resolve uses that check, the page kind and an error code to choose a Resolution. ended
 * marks statuses that count as over.
 */
package ai.docu.doitflow;

import org.json.JSONObject;

final class PendingCommandPolicy {

    enum Resolution { FINISHED, RENEW_CANCEL, REVIEW }

    private PendingCommandPolicy() {
    }

    /**
     * True for queued, running, awaiting_approval and needs_input. A done command counts only at
     * stage reminder_scheduled and only if either its result is a reminder whose state is
     * scheduled, or both hidden_at and remote_verified_at are positive.
     */
    static boolean cancelActive(JSONObject command) {
        String status = command.optString("remote_status");
        if ("queued".equals(status) || "running".equals(status)
                || "awaiting_approval".equals(status) || "needs_input".equals(status)) {
            return true;
        }
        JSONObject result = command.optJSONObject("remote_result");
        JSONObject reminder = result == null ? null : result.optJSONObject("reminder");
        return "done".equals(status)
                && "reminder_scheduled".equals(command.optString("remote_stage"))
                && (result != null
                && "reminder".equals(result.optString("kind"))
                && reminder != null
                && "scheduled".equals(reminder.optString("state"))
                || command.optLong("hidden_at") > 0L && command.optLong("remote_verified_at") > 0L);
    }

    /**
     * On a cancel page, the error code delegation_version_changed gives RENEW_CANCEL, and any
     * other error, including null, gives REVIEW. On other pages, only awaiting_approval leads to
     * REVIEW.
     */
    static Resolution resolve(JSONObject command, JSONObject page,
                              String error) {
        if ("cancel".equals(page.optString("kind"))) {
            if (!cancelActive(command)) return Resolution.FINISHED;
            return "delegation_version_changed".equals(error)
                    ? Resolution.RENEW_CANCEL : Resolution.REVIEW;
        }
        if (!"awaiting_approval".equals(command.optString("remote_status"))) {
            return Resolution.FINISHED;
        }
        return Resolution.REVIEW;
    }

    /**
     * needs_input counts as ended here, although cancelActive still treats it as cancellable.
     */
    static boolean ended(String status) {
        return "done".equals(status)
                || "failed".equals(status)
                || "cancelled".equals(status)
                || "needs_input".equals(status);
    }
}
