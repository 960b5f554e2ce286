/*
 * Decides from a stream of scroll deltas whether the toolbar should be hidden. onScroll adds
 * downward movement to an accumulator and hides once it reaches 12 pixels. Any upward scroll, a
 * pinned toolbar or an open find bar shows it again through show(), which also zeroes the
 * accumulator. A caller only needs to redraw when a method returns true.
 */
package com.velnovio.browser;

/**
 * Hide-on-scroll state. Pure accumulator: feed it each scroll delta, and it
 * decides whether the toolbar should be hidden, with a threshold so a slow
 * scroll can't flicker it. show() and reset() clear it. android-free.
 */
public final class ToolbarHide {

    /** Scroll distance down the page before the toolbar auto-hides (avoid flicker). */
    public static final int HIDE_THRESHOLD_PX = 12;

    private boolean hidden;
    /**
     * Downward pixels since the last show or reset. The count keeps growing while hidden, and only
     * an upward scroll, show() or reset() zeroes it.
     */
    private int downAccumPx;

    public boolean isHidden() {
        return hidden;
    }

    /**
     * @param scrollDy page scroll delta this tick; positive = scrolling down,
     *        negative = scrolling up.
     * @param pinned {@code true} pins the toolbar (never hides).
     * @param findBarOpen a find query is active (never hide it out from under
     *        the user).
     * @return {@code true} if the hidden state changed this tick.
     */
    public boolean onScroll(int scrollDy, boolean pinned, boolean findBarOpen) {
        if (pinned || findBarOpen) {
            return show();
        }
        if (scrollDy < 0) {
            // Scrolling UP always reveals and resets the down-accumulator -
            // even if already shown, so a later small down-scroll (below
            // threshold) can't carry stale momentum into an instant hide.
            downAccumPx = 0;
            return show();
        }
        if (scrollDy == 0) {
            return false;
        }
        downAccumPx += scrollDy;
        // For example, deltas 5 and 5 leave 10 and the toolbar stays shown. A further 3 reaches
        // 13, hides it and returns true, and later downward ticks return false.
        if (downAccumPx >= HIDE_THRESHOLD_PX && !hidden) {
            hidden = true;
            return true;
        }
        return false;
    }

    /** Force-show; returns whether the hidden state changed. */
    public boolean show() {
        downAccumPx = 0;
        if (hidden) {
            hidden = false;
            return true;
        }
        return false;
    }

    /** Reset to shown with no accumulated scroll. */
    public void reset() {
        // Unlike show(), this reports nothing, so the caller cannot tell from it whether the
        // toolbar was hidden before.
        hidden = false;
        downAccumPx = 0;
    }
}
