/*
 * Turns the stored appearance mode into a dark-or-light answer, and builds the Context an Activity
 * takes its resources from. An Activity passes its base through wrapBaseContext in
 * attachBaseContext. That method forces the night bits of a copied Configuration unless the mode
 * is System, then applies the stored UI text scale. The Activity records isDarkNow and the text
 * scale at creation. themeChanged later compares those against the current stored values, so the
 * Activity can recreate itself when either differs, including when the scheduled mode crosses its
 * hour boundary.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Calendar;

/**
 * The app's appearance mode (System / Light / Dark / AMOLED, plus a scheduled
 * option that turns dark in the evening).
 *
 * A forced mode is applied by overriding the Activity's Configuration uiMode,
 * which {@link #wrapBaseContext} does before attachBaseContext.
 */
public final class Appearance {

    public static final String MODE_SYSTEM    = "system";
    public static final String MODE_LIGHT     = "light";
    public static final String MODE_DARK      = "dark";

    /** Pure black dark mode. */
    public static final String MODE_AMOLED    = "amoled";

    /** Dark on the "19-7" schedule, light otherwise. */
    public static final String MODE_SCHEDULED = "scheduled";

    public static final String DEFAULT_MODE = MODE_SYSTEM;

    private Appearance() {}

    /** The persisted modes, in display order. */
    public static String[] modes() {
        // Returns a new array on every call, so a caller that edits it cannot change what later
        // callers see.
        return new String[]{MODE_SYSTEM, MODE_LIGHT, MODE_DARK, MODE_AMOLED, MODE_SCHEDULED};
    }

    /** Unknown or missing values mean System. */
    public static String parseMode(String mode) {
        // Matching is exact and case-sensitive, and a null argument falls through to System
        // because equals is called on the constant; for example "Dark" yields System.
        if (MODE_LIGHT.equals(mode)) return MODE_LIGHT;
        if (MODE_DARK.equals(mode)) return MODE_DARK;
        if (MODE_AMOLED.equals(mode)) return MODE_AMOLED;
        if (MODE_SCHEDULED.equals(mode)) return MODE_SCHEDULED;
        return MODE_SYSTEM;
    }

    /**
     * Whether this mode should show dark, given the system's current answer and the
     * current hour. AMOLED counts as dark.
     */
    public static boolean isDark(String mode, boolean systemDark) {
        // parseMode only ever returns one of the five constants, so this switch never receives
        // null.
        switch (parseMode(mode)) {
            case MODE_AMOLED:    return true;
            case MODE_DARK:      return true;
            case MODE_LIGHT:     return false;
            // The hour, 0 to 23, comes from the default time zone, so this answer can change
            // between calls with no setting changed.
            case MODE_SCHEDULED: return ThemeTokens.scheduledDark("19-7",
                                             java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY));
            case MODE_SYSTEM:
            default:             return systemDark;
        }
    }

    /** Whether the system's own night qualifier is on, regardless of our override. */
    public static boolean isSystemNight(Context context) {
        int uiMode = context.getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Whether the stored mode means dark right now. */
    public static boolean isDarkNow(Context context) {
        // In a forced mode systemDark is ignored, so an override already applied to this context
        // never skews the answer; it is read only in System mode, where wrapBaseContext applies no
        // override.
        return isDark(Stores.getAppearanceMode(context), isSystemNight(context));
    }

    /**
     * The context an Activity should build its resources from: the night mode is
     * forced unless the mode is System, and the UI text scale is applied.
     */
    public static Context wrapBaseContext(Context base) {
        String mode = Stores.getAppearanceMode(base);
        Context themed = base;
        if (!MODE_SYSTEM.equals(mode)) {
            boolean dark = isDark(mode, isSystemNight(base));
            Configuration override = new Configuration(base.getResources().getConfiguration());
            // Clears only the night bits and sets the chosen one, so the UI type and other uiMode
            // bits stay as they were in the copy.
            override.uiMode = (override.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
            themed = base.createConfigurationContext(override);
        }
        // The text size rides on the same Configuration.
        float scale = Stores.getUiTextScale(base);
        // The comparison is exact, so only a scale of exactly 1.0 skips the extra wrapping.
        return scale != 1.0f ? UiTextSize.withFontScale(themed, scale) : themed;
    }

    /**
     * Whether this Activity was built with a darkness or text scale that no longer
     * matches the stored settings, so that it can recreate itself.
     */
    public static boolean themeChanged(Activity activity, boolean darkAtCreate,
                                       float scaleAtCreate) {
        return isDarkNow(activity) != darkAtCreate
                || Stores.getUiTextScale(activity) != scaleAtCreate;
    }
}
