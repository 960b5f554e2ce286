/*
 * Handles device boot and the weekly alarm for the summary notification. On boot it only re-arms
 * the alarm through WeeklySummaryScheduler, and only while the setting is on. On the alarm it
 * moves to a background thread and runs checkAndNotify. That method checks the setting and the
 * seven-day gate, counts blocked FirewallLog events since the start of the local week, stores the
 * send time, and posts if something was blocked and the hour is outside quiet hours. The last-sent
 * time in Stores is the state shared with the gate, and it is written before the checks that can
 * skip posting.
 */
package com.velnovio.browser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The weekly summary's alarm target and boot hook. Two jobs, one class:
 *
 * <ul>
 *   <li>WEEKLY_SUMMARY: post the one quiet notification if the week is due,
 *       counts something, and the quiet-hours window allows it now.
 *   <li>BOOT_COMPLETED: re-arm the recurring alarm; alarms do not survive a
 *       reboot. A disabled feature must not re-arm itself.
 * </ul>
 *
 * <p>Read-only: it reads {@link FirewallLog} and never mutates the browsing path.
 */
public class WeeklySummaryReceiver extends BroadcastReceiver {

  /**
   * The action carried by the scheduler's PendingIntent; onReceive does not compare it, and
   * handles any non-boot intent as the alarm.
   */
  public static final String ACTION_SUMMARY = "com.velnovio.browser.WEEKLY_SUMMARY";

  private static final String CHANNEL_ID = "weekly_summary";
  /**
   * A fixed id means a new week's notification replaces the previous one if it is still showing.
   */
  private static final int NOTIFICATION_ID = 3101;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Boot: re-arm and leave.
    if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      if (Stores.isWeeklySummaryEnabled(context)) WeeklySummaryScheduler.schedule(context);
      return;
    }
    // Weekly alarm: load and summarise off the receiver's main thread.
    final PendingResult pr = goAsync();
    new Thread(
            () -> {
              try {
                checkAndNotify(context);
              } catch (Exception ignored) {
                // A failed summary is never a user-visible crash.
              } finally {
                pr.finish();
              }
            },
            "weekly-summary-alarm")
        .start();
  }

  /**
   * Gate, summarise, update the stamp, then post when worth posting. The stamp
   * updates even when nothing is posted, so an empty week does not immediately
   * make the next alarm fire due.
   */
  public static void checkAndNotify(Context context) {
    try {
      if (!Stores.isWeeklySummaryEnabled(context)) return;
      long now = System.currentTimeMillis();
      // An early or repeated alarm returns here without touching the stored stamp.
      if (!WeeklySummary.isDue(Stores.getWeeklySummaryLastSentMs(context), now)) return;
      FirewallLog.load(context);
      // Count from the start of the current week in the local time zone.
      WeeklySummary.Summary s =
          WeeklySummary.summarise(FirewallLog.snapshot(),
              DashboardStats.startOfWeek(now, java.util.TimeZone.getDefault()));
      // The stamp is written before the shouldNotify and quiet-hours checks. A week with nothing
      // blocked, or a post skipped for quiet hours, still restarts the seven-day gate, and that
      // week's post is not retried.
      Stores.setWeeklySummaryLastSentMs(context, now);
      if (!WeeklySummary.shouldNotify(s)) return;
      // The hour comes from the default Calendar, so quiet hours follow the device's local time
      // zone.
      if (SpeechAndTranslate.inQuietHours(
          Stores.getStringSetting(context, "quiet_hours", ""),
          Calendar.getInstance().get(Calendar.HOUR_OF_DAY))) {
        return;
      }
      postNotification(context, s);
    } catch (Exception ignored) {
      // A failed summary is never a user-visible crash.
    }
  }

  /** The body line: blocked facts plus the latest security findings. */
  private static String digest(Context context, WeeklySummary.Summary s) {
    int autoFixes = 0, decisions = 0;
    // Only AUTO_FIX and NEEDS_DECISION findings are tallied; other kinds add nothing.
    for (SecurityAudit.Finding f : SecurityCheck.latestFindings(context)) {
      if (f.kind == SecurityAudit.Kind.AUTO_FIX) autoFixes++;
      if (f.kind == SecurityAudit.Kind.NEEDS_DECISION) decisions++;
    }
    return Housekeeping.digestText(
        s.blocked,
        s.apps,
        autoFixes,
        decisions,
        ProxyControllerAndroid.selectionLabel(context));
  }

  private static void postNotification(Context context, WeeklySummary.Summary s) {
    try {
      NotificationManager manager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // When the user has turned notifications off, this returns before any channel is created.
      if (manager == null || !manager.areNotificationsEnabled()) return;

      // IMPORTANCE_LOW shows the notification without sound.
      NotificationChannel channel =
          new NotificationChannel(
              CHANNEL_ID,
              "Weekly summary",
              NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("One quiet notification a week, saying what the firewall blocked.");
      // Creating a channel that already exists is allowed, so this runs on every post.
      manager.createNotificationChannel(channel);

      // Tappable to the dashboard.
      Intent open = new Intent(context, DashboardActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // FLAG_IMMUTABLE stops the intent from being filled in by others; FLAG_UPDATE_CURRENT reuses
      // any matching PendingIntent with this intent's extras.
      PendingIntent pi =
          PendingIntent.getActivity(
              context,
              0,
              open,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

      Notification.Builder b = new Notification.Builder(context, CHANNEL_ID);
      // The same digest text is used for the collapsed line and the expanded BigTextStyle;
      // auto-cancel dismisses the notification on tap.
      b.setSmallIcon(android.R.drawable.ic_dialog_info)
          .setContentTitle("Your week with Velnovio Browser")
          .setContentText(digest(context, s))
          .setStyle(new Notification.BigTextStyle().bigText(digest(context, s)))
          .setContentIntent(pi)
          .setAutoCancel(true);
      manager.notify(NOTIFICATION_ID, b.build());
    } catch (Exception ignored) {
      // A failed summary is never a user-visible crash.
    }
  }
}
