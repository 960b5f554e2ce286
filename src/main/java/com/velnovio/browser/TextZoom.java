/*
 * Keeps text zoom percentages within 50 to 200 and moves them in 25-point steps, passing every
 * result through clamp.
 */
package com.velnovio.browser;

/**
 * Per-site text zoom. Values are clamped to the [MIN_ZOOM, MAX_ZOOM] range.
 */
public final class TextZoom {

    private TextZoom() {
    }

    /** Text zoom bounds and step (percent). */
    public static final int MIN_ZOOM = 50;
    public static final int MAX_ZOOM = 200;
    public static final int DEFAULT_ZOOM = 100;
    public static final int STEP = 25;

    /** Clamp an arbitrary stored value into the supported range. */
    public static int clamp(int percent) {
        if (percent < MIN_ZOOM) {
            return MIN_ZOOM;
        }
        if (percent > MAX_ZOOM) {
            return MAX_ZOOM;
        }
        return percent;
    }

    public static int stepUp(int current) {
        // For example, 190 steps up to 215 and clamps to 200. Values off the 25 grid stay off it,
        // so 110 goes to 135.
        return clamp(current + STEP);
    }

    public static int stepDown(int current) {
        return clamp(current - STEP);
    }

    /** Display label, e.g. "125%". */
    public static String label(int percent) {
        // The label is clamped too, so a stored 300 shows as "200%".
        return clamp(percent) + "%";
    }
}
