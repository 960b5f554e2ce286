/*
 * Arms and cancels the repeating alarm that delivers ACTION_SUMMARY to WeeklySummaryReceiver.
 * schedule and cancel both build their PendingIntent through pendingIntent, so cancel matches the
 * very alarm schedule set. Calling schedule again while the alarm is armed keeps it as it is.
 */
package com.velnovio.browser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Arms and cancels {@link WeeklySummaryReceiver}'s weekly alarm.
 *
 * <p>Inexact on purpose: a weekly digest notification does not need minute
 * precision. The first alarm fires one week from now and then repeats weekly;
 * the receiver's gate makes an early firing harmless. Scheduling an armed alarm keeps its trigger.
 */
public final class WeeklySummaryScheduler {
  private WeeklySummaryScheduler() {}

  public static void schedule(Context context) {
    try {
      // The application context is used for the service lookup and the PendingIntent, whatever
      // component called.
      context = context.getApplicationContext();
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      // An armed alarm keeps its first trigger; re-arming would push it a week out.
      if (pendingIntent(context, PendingIntent.FLAG_NO_CREATE) != null) return;
      PendingIntent pi = pendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
      // RTC_WAKEUP uses wall-clock time and may wake the device. The first firing is a full
      // WEEK_MS after now.
      am.setInexactRepeating(
          AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WeeklySummary.WEEK_MS, WeeklySummary.WEEK_MS, pi);
    } catch (Exception ignored) {
      // A failed schedule is never a user-visible crash.
    }
  }

  public static void cancel(Context context) {
    try {
      context = context.getApplicationContext();
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      PendingIntent pi = pendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
      am.cancel(pi);
      // Cancelled too, so the next schedule finds no armed alarm and arms one.
      pi.cancel();
    } catch (Exception ignored) {
      // A failed cancel is never a user-visible crash.
    }
  }

  /**
   * Request code 0 and the same component and action make every call's intent equal, so schedule,
   * cancel and re-arming all refer to one PendingIntent.
   */
  static PendingIntent pendingIntent(Context context, int flag) {
    Intent i = new Intent(context, WeeklySummaryReceiver.class);
    i.setAction(WeeklySummaryReceiver.ACTION_SUMMARY);
    return PendingIntent.getBroadcast(
        context,
        0,
        i,
        PendingIntent.FLAG_IMMUTABLE | flag);
  }
}
