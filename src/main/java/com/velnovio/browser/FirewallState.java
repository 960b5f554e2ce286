/*
 * Maps the requested and actual run state of the firewall service to one of four display states,
 * and derives the switch position and a stale-start check from that state. All methods are pure
 * functions of their arguments; the clock is passed in as now alongside the request time.
 */
package com.velnovio.browser;

/**
 * The firewall's displayed state, kept separate so the decision can be tested.
 */
public final class FirewallState {

    private FirewallState() {}

    public enum Display { OFF, STARTING, ON, STOPPING }

    /**
     * How long a requested start may wait for the service to come up before
     * the display falls back to OFF.
     */
    public static final long STARTING_TIMEOUT_MS = 30000L;

    /**
     * Resolves the display state.
     *
     * @param demanded       whether the firewall has been asked to run.
     * @param running        whether the service is actually up.
     * @param now            current time, for the timeout.
     * @param preparingSince when the start was requested, or 0 when unknown.
     */
    public static Display resolve(boolean demanded, boolean running,
                                  long now, long preparingSince) {
        // When the request and the actual state agree, the result is ON or OFF directly; every
        // later branch handles a mismatch.
        if (demanded && running) return Display.ON;
        if (!demanded && !running) return Display.OFF;
        if (!demanded) {
            // A stop is waiting on the service actually going away.
            return Display.STOPPING;
        }
        // Asked to run but not up for longer than the timeout: the start failed.
        if (preparingSince > 0 && now - preparingSince > STARTING_TIMEOUT_MS) {
            // With preparingSince 1000 and now 32000 the gap is 31000, which is over 30000, so the
            // result is OFF. A preparingSince of 0 skips the timeout and always yields STARTING.
            return Display.OFF;
        }
        return Display.STARTING;
    }

    /** What the switch should be set to for this state; STARTING keeps it on. */
    public static boolean switchChecked(Display d) {
        return d == Display.ON || d == Display.STARTING;
    }

    /** Whether a pending start must stand down because the state is OFF. */
    public static boolean isStaleStart(Display d, boolean start) {
        // True only when a start was requested and the state is OFF, which includes a start that
        // ran past the timeout.
        return start && d == Display.OFF;
    }
}
