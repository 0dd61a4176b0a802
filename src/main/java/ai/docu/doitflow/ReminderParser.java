/*
 * Turns Chinese reminder phrases into an epoch-millisecond time in the given zone. A relative
 * minutes-or-hours phrase returns at once. Otherwise, a day word, month-day or weekday sets the
 * date, with later matches overriding earlier ones. A clock time with an optional period word then
 * sets hour and minute, defaulting to 09:00. An unparseable, out-of-range or non-future result
 * yields null.
 */
package ai.docu.doitflow;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 本地、确定性解析常见相对/绝对提醒时间；无法可靠解析时返回 null。 */
public final class ReminderParser {
  private ReminderParser() {}

  public static final class Result {
    public final long at;
    public final String reason;
    Result(long at, String r) { this.at = at; reason = r; }
  }

  /**
   * Handles ASCII digits or Chinese numerals up to 99. For example, "二十三" gives tens 2 and ones 3,
   * so 23, and "十五" gives 15. "半" means 30. Any other multi-character form without 十 returns -1.
   */
  private static int number(String s) {
    if (s.matches("\\d+")) {
      try {
        return Integer.parseInt(s);
      } catch (NumberFormatException ignored) {
        return -1;
      }
    }
    if (s.equals("半")) return 30;
    if (s.equals("两")) return 2;
    if (s.equals("十")) return 10;
    int idx = s.indexOf('十');
    if (idx >= 0) {
      int tens = idx == 0 ? 1 : "零一二三四五六七八九".indexOf(s.charAt(0));
      int ones = idx == s.length() - 1 ? 0 : "零一二三四五六七八九".indexOf(s.charAt(idx + 1));
      return tens < 0 || ones < 0 ? -1 : tens * 10 + ones;
    }
    return s.length() == 1 ? "零一二三四五六七八九".indexOf(s.charAt(0)) : -1;
  }

  public static Result parse(String text, long nowMs, ZoneId zone) {
    final LocalDateTime now = LocalDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zone);
    Matcher relative = Pattern.compile("([0-9零一二三四五六七八九十两]+)\\s*(分钟|小时)后").matcher(text);
    if (relative.find()) {
      int amount = number(relative.group(1));
      // Amounts above 10080 are not treated as relative times.
      if (amount > 0 && amount <= 10080) {
        LocalDateTime due = now.plusMinutes(amount * (relative.group(2).equals("小时") ? 60L : 1L));
        return new Result(due.atZone(zone).toInstant().toEpochMilli(), "相对时间");
      }
    }
    // "大后天" must be tested first because it contains "后天".
    LocalDate date = text.contains("大后天") ? now.toLocalDate().plusDays(3)
        : text.contains("后天") ? now.toLocalDate().plusDays(2)
        : text.contains("明天") ? now.toLocalDate().plusDays(1)
        : text.contains("今天") ? now.toLocalDate() : null;
    Matcher md = Pattern.compile("(?:(20\\d{2})年)?(\\d{1,2})月(\\d{1,2})[日号]?")
        .matcher(text);
    if (md.find()) {
      try {
        date = LocalDate.of(
            md.group(1) == null ? now.getYear() : Integer.parseInt(md.group(1)),
            Integer.parseInt(md.group(2)), Integer.parseInt(md.group(3)));
        // With no year given, a month-day already past rolls to next year. An impossible date such
        // as 2月30日 makes LocalDate.of throw, and the whole parse returns null.
        if (md.group(1) == null && date.isBefore(now.toLocalDate())) date = date.plusYears(1);
      } catch (Exception ignored) { return null; }
    }
    Matcher wd = Pattern.compile("(下下|下|本|这)?(?:周|星期|礼拜)([一二三四五六日天])").matcher(text);
    if (wd.find()) {
      int wanted = "一二三四五六日天".indexOf(wd.group(2)) + 1; if (wanted == 8) wanted = 7;
      // mon is this week's Monday; on a Wednesday getValue is 3, so two days are subtracted. Only
      // a bare weekday that is already past moves to next week.
      LocalDate mon = now.toLocalDate().minusDays(now.getDayOfWeek().getValue() - 1);
      int add = "下下".equals(wd.group(1)) ? 14 : "下".equals(wd.group(1)) ? 7 : 0;
      date = mon.plusDays(wanted - 1 + add);
      if (add == 0 && wd.group(1) == null && date.isBefore(now.toLocalDate())) date = date.plusWeeks(1);
    }
    // Blanking weekday phrases stops their numeral from joining the clock time, as "周三3点" would
    // otherwise read "三3".
    String rest = text.replaceAll("(?:下下|下|本|这)?(?:周|星期|礼拜)[一二三四五六日天]", " ");
    Matcher tm = Pattern.compile("(上午|早上|早晨|下午|晚上|傍晚|中午)?\\s*([0-9零一二三四五六七八九十两]+)(?:点|时|:|：)(半|[0-9零一二三四五六七八九十两]+)?(?:分)?").matcher(rest);
    int h = 9, min = 0; String reason = "未指定时刻，待确认默认 09:00";
    if (tm.find()) {
      h = number(tm.group(2));
      if (tm.group(3) != null) min = number(tm.group(3));
      String p = tm.group(1);
      // "下午3点" becomes 15:00. "中午" adds 12 only below 11, so "中午12点" stays 12 and "中午1点" becomes
      // 13.
      if (("下午".equals(p) || "晚上".equals(p) || "傍晚".equals(p)) && h < 12) h += 12;
      if ("中午".equals(p) && h < 11) h += 12;
      reason = "按你说的时间";
    }
    if (date == null || h < 0 || h > 23 || min < 0 || min > 59) return null;
    long at = LocalDateTime.of(date, LocalTime.of(h, min)).atZone(zone).toInstant().toEpochMilli();
    if (at <= nowMs) return null;
    return new Result(at, reason);
  }
}
