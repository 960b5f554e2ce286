/*
 * Makes the pure decisions behind the weekly summary notification. summarise counts blocked events
 * since a start time, plus the distinct apps behind them. shouldNotify and format turn that result
 * into a yes or no and a sentence. isDue and nextDueMs apply the seven-day gate to a stored
 * last-sent time. Callers pass in the clock and the event list, so nothing here reads time or
 * keeps state.
 */
package com.velnovio.browser;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The one quiet weekly notification: "This week: N tracker connections blocked
 * from M apps", tappable to the dashboard. This is the pure logic behind it -
 * shouldNotify, the wording, due timing and the summary itself, with no Android;
 * the glue (AlarmManager schedule, the actual NotificationManager post, the
 * settings plumbing) lives in WeeklySummaryReceiver/WeeklySummaryScheduler.
 *
 * <p>A week with zero blocked events does not notify.
 *
 * <p>Everything here is pure over a given timestamp/event list; the receiver
 * supplies System.currentTimeMillis() and the real log. The receiver always
 * calls setWeeklySummaryLastSentMs when the once-a-week gate fires, even if the
 * week was empty, so two notifications can never lap the same week.
 */
public final class WeeklySummary {
  private WeeklySummary() {}

  /** One week's worth of the dashboard's existing numbers. */
  public static final class Summary {
    public final int blocked;
    public final int apps;

    public Summary(int blocked, int apps) {
      this.blocked = blocked;
      this.apps = apps;
    }
  }

  /** One week. */
  public static final long WEEK_MS = 604_800_000L;

  /**
   * Blocked events whose time is at or after sinceMs, and the number of distinct
   * apps they came from. Allowed events are not counted.
   */
  public static Summary summarise(List<FirewallLog.Event> events, long sinceMs) {
    // A set removes duplicate app names, so three blocked events from two apps give Summary(3, 2).
    Set<String> apps = new HashSet<>();
    int blocked = 0;
    if (events != null) {
      for (FirewallLog.Event e : events) {
        // Null entries and allowed events are skipped; the comparison is inclusive, so an event
        // stamped exactly at sinceMs counts.
        if (e == null || !e.blocked || e.time < sinceMs) continue;
        blocked++;
        apps.add(e.app);
      }
    }
    return new Summary(blocked, apps.size());
  }

  /** Post only when something was blocked. */
  public static boolean shouldNotify(Summary s) {
    // A null summary counts as nothing to post.
    return s != null && s.blocked > 0;
  }

  public static String format(Summary s) {
    if (s == null || s.blocked <= 0) return "This week: no tracker connections blocked.";
    // A count of one is spelled out; other counts get US grouping commas, so blocked 1234 and apps
    // 1 read "This week: 1,234 tracker connections blocked from 1 app."
    String calls = s.blocked == 1 ? "1 tracker connection blocked" : String.format(Locale.US, "%,d tracker connections blocked", s.blocked);
    String appWord = s.apps == 1 ? "1 app" : String.format(Locale.US, "%,d apps", s.apps);
    return "This week: " + calls + " from " + appWord + ".";
  }

  /**
   * Once-a-week gate. Zero lastSentMs (first run) is due immediately, then
   * seven days after each send.
   */
  public static boolean isDue(long lastSentMs, long nowMs) {
    // A stamp of 0 or below is due at once; a stamp of 1,000 becomes due at 604,801,000 and stays
    // due after that.
    return lastSentMs <= 0 || nowMs - lastSentMs >= WEEK_MS;
  }

  /**
   * When the summary is next due: now on first run, otherwise one week
   * after the last send.
   */
  public static long nextDueMs(long lastSentMs, long nowMs) {
    // Agrees with isDue: for a positive stamp, isDue turns true exactly at the time returned here.
    return lastSentMs <= 0 ? nowMs : lastSentMs + WEEK_MS;
  }
}
