/*
 * Arms and cancels the daily repeating alarm that delivers ACTION_CHECK to SecurityCheckReceiver.
 * schedule and cancel both build their PendingIntent through pendingIntent, so cancel matches the
 * very alarm schedule set, and calling schedule again replaces the alarm instead of adding one.
 */
package com.velnovio.browser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Arms and cancels {@link SecurityCheckReceiver}'s daily alarm; inexact, like the others. */
public final class SecurityCheckScheduler {
  private SecurityCheckScheduler() {}

  public static void schedule(Context context) {
    try {
      context = context.getApplicationContext();
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      // The first firing is a full day after now, then daily.
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
          System.currentTimeMillis() + SecurityCheck.CHECK_INTERVAL_MS,
          SecurityCheck.CHECK_INTERVAL_MS, pendingIntent(context));
    } catch (Exception ignored) {
      // A failed schedule is never a user-visible crash.
    }
  }

  public static void cancel(Context context) {
    try {
      context = context.getApplicationContext();
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      am.cancel(pendingIntent(context));
    } catch (Exception ignored) {
      // A failed cancel is never a user-visible crash.
    }
  }

  /** Request code 0 with the same component and action: every call refers to one PendingIntent. */
  static PendingIntent pendingIntent(Context context) {
    Intent i = new Intent(context, SecurityCheckReceiver.class);
    i.setAction(SecurityCheckReceiver.ACTION_CHECK);
    return PendingIntent.getBroadcast(
        context, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
