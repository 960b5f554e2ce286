/*
 * Defines the two firewall mode strings and turns any stored value into one of them.
 */
package com.velnovio.browser;

/** Mode constants + validation. */
public final class FirewallMode {
    public static final String MODE_BALANCED = "balanced";
    public static final String MODE_STRICT = "strict";
    public static final String DEFAULT_MODE = MODE_BALANCED;

    private FirewallMode() { }

    /**
     * Returns a new array on each call, so a caller that changes it cannot alter the modes.
     */
    public static String[] modes() {
        return new String[]{MODE_BALANCED, MODE_STRICT};
    }

    /** Validate a mode string, defaulting invalid/missing to balanced. */
    public static String parseMode(String s) {
        // Only an exact "strict" matches; null, "Strict" or any other text gives balanced.
        return MODE_STRICT.equals(s) ? MODE_STRICT : MODE_BALANCED;
    }

    public static boolean isStrict(String s) {
        return MODE_STRICT.equals(parseMode(s));
    }

}
