/*
 * The app-wide UI text size: three steps (normal, large, extra large) applied as a multiplier on
 * the system font scale through the Configuration an Activity takes its resources from.
 */
package com.velnovio.browser;

import android.content.Context;
import android.content.res.Configuration;

/** UI text size steps, their bounds, and the Context that applies one. */
public final class UiTextSize {

    private UiTextSize() {}

    /** Normal, large and extra large, in label order; a new array on each call. */
    public static float[] choices() {
        return new float[] {1.0f, 1.15f, 1.3f};
    }

    /** Bounds a stored scale to the smallest and largest choice; NaN reads as 1.0. */
    public static float clamp(float scale) {
        if (Float.isNaN(scale)) return 1.0f;
        return Math.max(1.0f, Math.min(1.3f, scale));
    }

    /**
     * A Context whose Configuration multiplies the base font scale by {@code scale}; the rest of
     * the base Configuration (the night override included) is kept.
     */
    public static Context withFontScale(Context base, float scale) {
        Configuration cfg = new Configuration(base.getResources().getConfiguration());
        cfg.fontScale = cfg.fontScale * clamp(scale);
        return base.createConfigurationContext(cfg);
    }
}
