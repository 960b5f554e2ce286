/*
 * Receives the refresh alarm and the boot broadcast: a boot only re-arms the weekly alarm, while
 * any other delivery runs the worker's due check on a new thread. goAsync keeps the broadcast open
 * until that thread finishes, and the worker's week and day gates decide whether a download
 * happens.
 */
package com.velnovio.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Alarm receiver: runs the due-check refresh on a background thread.
 *  BOOT_COMPLETED only re-arms the repeating alarm. goAsync() keeps the
 *  receiver alive while the refresh runs. */
public class BlocklistRefreshReceiver extends BroadcastReceiver {

    /** The alarm's intent action — shared with the scheduler. */
    public static final String ACTION_REFRESH =
            "com.velnovio.browser.BLOCKLIST_REFRESH";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Alarms do not survive a reboot: re-arm only.
            BlocklistRefreshScheduler.schedule(ctx);
            return;
        }
        // Off the main thread: the refresh does network and file I/O.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                BlocklistRefreshWorker.refreshIfDue(ctx);
            } catch (Exception ignored) {
            } finally {
                // In finally so the broadcast is always released, even when the refresh throws.
                pr.finish();
            }
        }, "blocklist-refresh-alarm").start();
    }
}
