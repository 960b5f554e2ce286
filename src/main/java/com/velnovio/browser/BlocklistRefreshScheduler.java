/*
 * Arms, when none is armed yet, one inexact, device-waking repeating alarm whose first trigger and period are both the
 * refresh interval, and builds the broadcast PendingIntent that delivers it to the receiver's
 * refresh action.
 */
package com.velnovio.browser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** AlarmManager owner for the weekly automatic ad-block list refresh. */
public final class BlocklistRefreshScheduler {

    private BlocklistRefreshScheduler() {}

    /** Arm the repeating weekly alarm. Inexact on purpose: the weekly
     *  cadence has plenty of slack, and the receiver's due-check decides
     *  whether anything actually runs. */
    public static void schedule(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // An alarm already armed keeps its first trigger; re-arming would push it a week out.
            if (pendingIntent(app, PendingIntent.FLAG_NO_CREATE) != null) return;
            PendingIntent pi = pendingIntent(app, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first trigger is a full week from now; RTC_WAKEUP uses wall-clock time and wakes
            // the device.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + BlocklistRefresh.REFRESH_INTERVAL_MS,
                    BlocklistRefresh.REFRESH_INTERVAL_MS, pi);
        } catch (Exception e) {
            // Never crash startup over a background refresh schedule.
        }
    }

    static PendingIntent pendingIntent(Context ctx, int flag) {
        Intent i = new Intent(ctx, BlocklistRefreshReceiver.class);
        i.setAction(BlocklistRefreshReceiver.ACTION_REFRESH);
        // Same component, action and request code 0 every time, so FLAG_NO_CREATE finds the armed
        // alarm's PendingIntent; FLAG_IMMUTABLE stops holders from changing the intent.
        return PendingIntent.getBroadcast(ctx, 0, i, flag | PendingIntent.FLAG_IMMUTABLE);
    }
}
