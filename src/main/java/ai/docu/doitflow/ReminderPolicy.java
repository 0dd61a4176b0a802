/*
 * Pure rules for reminder owners, state groups, firing eligibility, snooze time, text clipping and
 * recency; valid owners are "local" or two UUIDs joined by a colon.
 */
package ai.docu.doitflow;

final class ReminderPolicy {
  static final long RECENT_MS = 24L * 60L * 60L * 1000L;
  private static final String UUID =
      "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";

  static boolean ownerValid(String owner) {
    return "local".equals(owner) || (owner != null && owner.matches(UUID + ":" + UUID));
  }

  static boolean active(String owner, String activeOwner) {
    return ownerValid(owner) && owner.equals(activeOwner);
  }

  static boolean pending(String state) {
    return "scheduled".equals(state) || "snoozed".equals(state)
        || "paused".equals(state);
  }

  static boolean immutableTerminal(String state) {
    return "done".equals(state) || "cancelled".equals(state);
  }

  static boolean canSnooze(String state) {
    return !immutableTerminal(state) && !"dismissed".equals(state);
  }

  static boolean canAnswer(String state) {
    return "ringing".equals(state) || "missed".equals(state)
        || "notified".equals(state) || "answered".equals(state);
  }

  /**
   * A pending, unsuppressed reminder may fire up to one second before due; a null or empty current
   * owner accepts any owner.
   */
  static boolean canFire(
      String status, boolean suppressed, long due, long now,
      String owner, String currentOwner) {
    return pending(status) && !suppressed && due > 0L && due <= now + 1000L
        && (currentOwner == null || currentOwner.isEmpty() || currentOwner.equals(owner));
  }

  static long snoozedAt(long now, int minutes) {
    if (minutes < 1 || minutes > 24 * 60) {
      throw new IllegalArgumentException("稍后提醒需为 1–1440 分钟");
    }
    // addExact throws on overflow instead of wrapping to a past time.
    return Math.addExact(now, minutes * 60_000L);
  }

  static String clip(String value, int max) {
    if (value == null) return "";
    // Counts code points so surrogate pairs are never split; with max 3, "abcde" becomes "abc…".
    return value.codePointCount(0, value.length()) > max
        ? value.substring(0, value.offsetByCodePoints(0, max)) + "…"
        : value;
  }

  static boolean recent(long past, long now) {
    // Future timestamps are never recent; exactly 24 hours old still counts.
    return past <= now && now - past <= RECENT_MS;
  }
}
