/*
 * Holds fixed ARGB color values, accent lookups, WCAG contrast math and corner radii as plain Java
 * constants. accent finds a key's position in ACCENTS and reads the same position from ACCENT_DARK
 * or ACCENT_LIGHT, so the three arrays must keep the same length and order. scheduledDark passes
 * the schedule string and hour straight to SpeechAndTranslate's quiet-hours check.
 */
package com.velnovio.browser;

/**
 * Pure theme tokens: the brand and accent palettes, the scheduled dark-mode
 * decision wrapping {@link com.velnovio.browser.SpeechAndTranslate#inQuietHours}, WCAG
 * contrast math, and corner-radius token values. No android imports.
 */
public final class ThemeTokens {

    private ThemeTokens() {
    }

    // Brand palette.
    public static final int WHITE = 0xFFFFFFFF;
    public static final int SAND = 0xFFF7E9DA;
    public static final int SAND_DARK = 0xFF33241A;
    public static final int ORANGE_DARK = 0xFFF07D2B;
    public static final int ORANGE_GRADIENT_START = 0xFFE0661A;
    public static final int ORANGE_GRADIENT_END = 0xFFA63F06;
    public static final int GREEN = 0xFF1E7A46;
    public static final int AMBER = 0xFF9A6206;
    public static final int RED = 0xFFB3261E;
    public static final int TEAL = 0xFF0E6B6B;
    public static final int CHARCOAL = 0xFF211712;

    public static final int ORANGE_LIGHT = 0xFFC24E0A;
    public static final int DARK_BG = 0xFF17110E;
    public static final int DARK_RAISED = 0xFF251B15;
    public static final int AMOLED_BG = 0xFF000000;

    /** Accent keys, parallel to ACCENT_LIGHT / ACCENT_DARK. */
    public static final String[] ACCENTS = {
            "burnt_orange", "teal", "green",
            "plum", "slate", "dynamic"
    };

    /** Resolve an accent key + dark-mode flag to a concrete color. */
    public static int accent(String key, boolean darkMode) {
        // Linear search; an unknown or null key falls back to the mode's orange accent, the same
        // color "dynamic" maps to.
        for (int i = 0; i < ACCENTS.length; i++) {
            if (ACCENTS[i].equals(key)) {
                return darkMode ? ACCENT_DARK[i] : ACCENT_LIGHT[i];
            }
        }
        return darkMode ? ORANGE_DARK : ORANGE_LIGHT;
    }

    public static final int[] ACCENT_LIGHT = {
            ORANGE_LIGHT, TEAL, GREEN, 0xFF7B2D5B, 0xFF3D4E63, ORANGE_LIGHT
    };

    public static final int[] ACCENT_DARK = {
            ORANGE_DARK, 0xFF4FB3B3, 0xFF5FBF8A, 0xFFD48BB8, 0xFF9DB2CC, ORANGE_DARK
    };

    /**
     * True when the schedule says dark mode should be on at this hour of the day.
     * Delegates window parsing to SpeechAndTranslate's quiet-hours check.
     */
    public static boolean scheduledDark(String darkModeScheduleRaw, int hourOfDay) {
        return SpeechAndTranslate.inQuietHours(darkModeScheduleRaw, hourOfDay);
    }

    /** WCAG 2 linearised value of one sRGB channel (0..255). */
    private static double channel(int c) {
        double s = c / 255.0d;
        // Channels at or below the 0.03928 cutoff scale linearly and brighter ones follow the
        // power curve; 255 gives 1.0 and 0 gives 0.0.
        return s <= 0.03928d ? s / 12.92d : Math.pow((s + 0.055d) / 1.055d, 2.4d);
    }

    public static double luminance(int colorArgb) {
        // Alpha bits are ignored, so only red, green and blue feed the weighted sum.
        double r = channel((colorArgb >> 16) & 0xff);
        double g = channel((colorArgb >> 8) & 0xff);
        double b = channel(colorArgb & 0xff);
        return 0.2126d * r + 0.7152d * g + 0.0722d * b;
    }

    /** WCAG 2 contrast ratio between two colors, 1.0 (identical) .. 21.0 (black vs white). */
    public static double contrast(int colorA, int colorB) {
        double la = luminance(colorA);
        double lb = luminance(colorB);
        double hi = Math.max(la, lb);
        double lo = Math.min(la, lb);
        // Argument order does not matter because the brighter luminance always goes on top; black
        // against white gives 1.05 / 0.05 = 21.
        return (hi + 0.05d) / (lo + 0.05d);
    }

    // Corner-radius token values (dp).
    public static final int RADIUS_WELL_DP = 12;
    public static final int RADIUS_INPUT_DP = 16;
    public static final int RADIUS_TILE_DP = 16;
    public static final int RADIUS_SHEET_DP = 24;
    public static final int RADIUS_CARD_DP = 22;
    public static final int RADIUS_PILL_DP = 999;
}
