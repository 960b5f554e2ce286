/*
 * Tracks one touch gesture at a time through IDLE, TRACKING, PULLING and REFRESHING, turning
 * finger travel into a page offset and a reload decision. The caller feeds onDown, onMove and onUp
 * (or onCancel) in touch order and reads offsetPx, progress and isArmed in between; all of these
 * share the down point and pullPx. Threshold checks compare raw finger travel, while the offset is
 * that travel multiplied by DAMPING and capped. A REFRESHING phase survives new DOWNs and cancels
 * and ends only through finishRefresh.
 */
package com.velnovio.browser;

/**
 * Pure pull-to-refresh engine: maps a drag to a damped pull offset and a
 * reload decision. The caller owns the touch dispatch and the animation; it
 * asks this state machine questions, which keeps it JVM-unit-testable with no
 * framework.
 *
 * <p>A DOWN arms a gesture only when the caller says it is eligible. A MOVE
 * that is predominantly downward becomes a "pull"; the reported offset is the
 * finger travel damped by {@link #DAMPING} and capped by the caller's maximum.
 * A pull past the threshold that then RELEASES fires a reload and hands off to
 * {@link Phase#REFRESHING}; anything else springs back to {@link Phase#IDLE}.
 */
public final class PullToRefresh {

    /** Finger travel (dp, pre-damping) needed before releasing reloads. */
    public static final float THRESHOLD_DP = 72f;

    /** Cap on the carried offset (dp). */
    public static final float MAX_OFFSET_DP = 64f;

    /** Rubber-band damping: the page moves this fraction of the finger travel. */
    public static final float DAMPING = 0.5f;

    /** Lifecycle of a pull. Transitions are driven by the touch callbacks. */
    public enum Phase { IDLE, TRACKING, PULLING, REFRESHING }

    private Phase phase = Phase.IDLE;
    private float downX;
    private float downY;
    /**
     * Raw downward finger travel in px since the DOWN, never negative; damping is applied only
     * when reading the offset.
     */
    private float pullPx;

    /** Current lifecycle phase. */
    public Phase phase() { return phase; }

    /** True once a pull is physically in progress. */
    public boolean isPulling() { return phase == Phase.PULLING; }

    /** True while a reload triggered by this gesture is still settling. */
    public boolean isRefreshing() { return phase == Phase.REFRESHING; }

    /** A pull can only reload an http or https page. */
    public static boolean isRefreshableUrl(String url) {
        if (url == null) return false;
        // Only these two prefixes pass, so about:, file: and data: pages cannot be pulled to
        // reload.
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Begin a potential pull at the DOWN. When {@code eligible} is true the
     * state machine starts watching moves, otherwise it stays
     * {@link Phase#IDLE} so the gesture is ignored. A live refresh is left alone.
     */
    public void onDown(float x, float y, boolean eligible) {
        // A DOWN during a refresh keeps the carried offset and phase, so the refresh animation is
        // not reset by a new touch.
        if (phase == Phase.REFRESHING) return;
        phase = eligible ? Phase.TRACKING : Phase.IDLE;
        downX = x;
        downY = y;
        // Each eligible or ineligible DOWN clears the previous pull, so travel never carries over
        // between gestures.
        pullPx = 0f;
    }

    /**
     * Advance the gesture on a MOVE. {@code pointerCount} > 1 (a second finger)
     * cancels a tracked pull. {@code touchSlopPx} gates the pull start.
     * {@code dampingPx} is not used; the fixed {@link #DAMPING} applies.
     * Returns the offset to move the page down by (0 = no pull).
     */
    public float onMove(float x, float y, int pointerCount,
                        float touchSlopPx, float dampingPx, float maxOffsetPx) {
        // IDLE (ineligible or cancelled) and REFRESHING ignore moves and report no offset.
        if (phase != Phase.TRACKING && phase != Phase.PULLING) return 0f;
        if (pointerCount > 1) {
            // A second finger means pinch-zoom - never let a pull swallow it.
            cancelGesture();
            return 0f;
        }
        float dx = x - downX;
        float dy = y - downY;
        if (phase == Phase.TRACKING) {
            // Start only on downward travel past touch slop that dominates
            // sideways travel; mostly horizontal drags drop back to IDLE.
            if (dy <= touchSlopPx) return 0f;
            // Example: dy 20 and dx 25 cancels, since the sideways travel is larger; dy 20 and dx
            // 5 becomes PULLING.
            if (Math.abs(dx) > dy) { cancelGesture(); return 0f; }
            // The direction test runs only once; after PULLING starts, sideways travel is no
            // longer checked.
            phase = Phase.PULLING;
        }
        // Moving back above the DOWN point clamps travel to 0 but keeps the phase PULLING, so the
        // user can pull down again within the same gesture.
        pullPx = Math.max(0f, dy);
        return offsetPx(maxOffsetPx);
    }

    /** Damped, capped offset now (px) to drive the carried page. */
    public float offsetPx(float maxOffsetPx) {
        if (phase != Phase.PULLING && phase != Phase.REFRESHING) return 0f;
        // Example: 100 px of travel with DAMPING 0.5 and a 64 px cap gives min(50, 64) = 50 px;
        // 200 px gives min(100, 64) = 64.
        return Math.min(pullPx * DAMPING, maxOffsetPx);
    }

    /** True when a release right now should fire a reload. */
    public boolean isArmed(float thresholdPx) {
        // Compares undamped travel, so a 144 px threshold is reached when the page has visibly
        // moved only 72 px before the cap.
        return phase == Phase.PULLING && pullPx >= thresholdPx;
    }

    /** 0..1 progress toward the reload threshold (clamped). */
    public float progress(float thresholdPx) {
        if (phase != Phase.PULLING || thresholdPx <= 0f) return 0f;
        // Example: 36 px of travel against a 72 px threshold gives 0.5; any travel at or past 72
        // gives 1.
        return Math.min(1f, pullPx / thresholdPx);
    }

    /**
     * Resolve the gesture on release. If armed, commit to {@link Phase#REFRESHING}
     * (caller reloads) and return true; otherwise unroll to {@link Phase#IDLE} and
     * return false.
     */
    public boolean onUp(float thresholdPx) {
        // Same test as isArmed, so what the caller showed as armed is exactly what fires.
        if (phase == Phase.PULLING && pullPx >= thresholdPx) {
            phase = Phase.REFRESHING;
            return true;
        }
        // A release during a refresh returns false and leaves the refresh and its offset
        // untouched; every other phase resets to IDLE.
        if (phase != Phase.REFRESHING) {
            phase = Phase.IDLE;
            pullPx = 0f;
        }
        return false;
    }

    /** Drop any in-flight gesture. */
    public void onCancel() { cancelGesture(); }

    /** Unroll the pull (snap back), but never clobber a live refresh. */
    public void cancelGesture() {
        if (phase == Phase.REFRESHING) return;
        phase = Phase.IDLE;
        pullPx = 0f;
    }

    /** The load this gesture started has finished; clear the carried state. */
    public void finishRefresh() {
        // Unlike cancelGesture this clears REFRESHING too, so it is the only way out of that
        // phase.
        phase = Phase.IDLE;
        pullPx = 0f;
    }
}
