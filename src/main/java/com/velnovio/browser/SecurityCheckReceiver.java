/*
 * Handles device boot and the daily security-check alarm. On boot it only re-arms the alarm, and
 * only while background checks are on. On the alarm it moves to a background thread and runs the
 * check, which again does nothing while background checks are off.
 */
package com.velnovio.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The daily security check's alarm target and boot hook. */
public class SecurityCheckReceiver extends BroadcastReceiver {

  /** The action carried by the scheduler's PendingIntent; any non-boot intent runs the check. */
  public static final String ACTION_CHECK = "com.velnovio.browser.SECURITY_CHECK";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      if (Stores.isSecurityChecksEnabled(context)) SecurityCheckScheduler.schedule(context);
      return;
    }
    final PendingResult pr = goAsync();
    new Thread(
            () -> {
              try {
                SecurityCheck.onAlarm(context);
              } catch (Exception ignored) {
                // A failed check is never a user-visible crash.
              } finally {
                pr.finish();
              }
            },
            "security-check-alarm")
        .start();
  }
}
