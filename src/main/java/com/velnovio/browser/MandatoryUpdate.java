/*
 * The update rules behind AppUpdate and MandatoryUpdateActivity: when a check is due, when a large
 * download waits for Wi-Fi, and which blocking state the persisted versions give. Pure, so the
 * rules can be unit-tested.
 */
package com.velnovio.browser;

/**
 * States: 0 = nothing newer, 1 = a newer version blocks and is not downloaded yet,
 * 2 = a newer version blocks and is downloaded, ready to install. Every newer published
 * version blocks.
 */
public final class MandatoryUpdate {

    private MandatoryUpdate() {}

    /** Larger downloads wait for Wi-Fi unless approved. */
    public static final long WIFI_ONLY_ABOVE_BYTES = 20L * 1024L * 1024L;

    /**
     * Forced checks always run. Otherwise the last success must be 30 min old and the last attempt
     * 5 min old. A clock set back before either time counts as due, so a date change never holds
     * checks off.
     */
    public static boolean checkDue(long nowMs, long lastSuccessMs, long lastAttemptMs, boolean force) {
        if (force) return true;
        return elapsed(nowMs, lastSuccessMs, AppUpdate.CHECK_INTERVAL_MS)
                && elapsed(nowMs, lastAttemptMs, AppUpdate.RETRY_AFTER_MS);
    }

    private static boolean elapsed(long now, long last, long interval) {
        return last <= 0 || now < last || now - last >= interval;
    }

    public static boolean shouldDeferForWifi(long sizeBytes, boolean onWifi, boolean metered, boolean approved) {
        return !approved && sizeBytes > WIFI_ONLY_ABOVE_BYTES && (!onWifi || metered);
    }

    public static int state(int installedCode, int latestCode, int downloadedCode, boolean downloadedFileExists) {
        if (latestCode <= installedCode) return 0;
        return downloadedFileExists && downloadedCode >= latestCode ? 2 : 1;
    }

    public static boolean shouldBlock(int state) {
        return state == 1 || state == 2;
    }
}
