/*
 * Pure decisions about chat results. They work out which turn is newest, whether a proposal
 * belongs to the current execution turn and may be approved, whether an owner, device and version
 * match, and what name an exported result file gets.
 */
package ai.docu.doitflow;

import java.util.List;

/** Pure rules for chat result states. */
final class ChatResultPolicy {
    private ChatResultPolicy() {
    }

    /** The last non-empty id, with the second list taking precedence. */
    static String latestTurn(List<String> promptTurnIds,
                             List<String> traceTurnIds) {
        // Later non-empty ids overwrite earlier ones, so any trace id beats every prompt id. For
        // example, prompts [a, b] with traces [c, ""] give c, and all-empty lists give "".
        String latest = "";
        for (String turnId : promptTurnIds) {
            if (turnId != null && !turnId.isEmpty()) latest = turnId;
        }
        for (String turnId : traceTurnIds) {
            if (turnId != null && !turnId.isEmpty()) latest = turnId;
        }
        return latest;
    }

    static boolean currentContext(String proposalTurnId,
                                  String executionTurnId) {
        // A null or empty proposal id never counts as current, even when the execution id is empty
        // too.
        return proposalTurnId != null && !proposalTurnId.isEmpty()
                && proposalTurnId.equals(executionTurnId);
    }

    /** Only a proposed status in the matching execution context can be approved. */
    static boolean canApprove(String status, String proposalTurnId,
                              String executionTurnId) {
        return "proposed".equals(status)
                && currentContext(proposalTurnId, executionTurnId);
    }

    /** A proposed or unconnected proposal outside the current context. */
    static boolean inactiveProposal(String status, String proposalTurnId,
                                    String executionTurnId) {
        return ("proposed".equals(status) || "not_connected".equals(status))
                && !currentContext(proposalTurnId, executionTurnId);
    }

    static boolean sameScope(String owner, String device, long version,
                             String currentOwner, String currentDevice,
                             long currentVersion) {
        // An empty or null owner or device never matches, and the version must be exactly equal.
        return owner != null && !owner.isEmpty() && device != null
                && !device.isEmpty() && owner.equals(currentOwner)
                && device.equals(currentDevice) && version == currentVersion;
    }

    static String fileName(String traceId) {
        // A 36-character hex-and-dash id adds its first 8 characters, so "0123abcd-…" gives
        // "Doit-result-0123abcd.txt". Any other id gives "Doit-result.txt".
        return "Doit-result"
                + (traceId != null && traceId.matches("[a-fA-F0-9-]{36}")
                ? "-" + traceId.substring(0, 8) : "") + ".txt";
    }
}
