/*
 * Normalises the stored toolbar placement string to "top" or "bottom" and gives its display label.
 */
package com.velnovio.browser;

/**
 * Browser-toolbar placement setting: Top or Bottom. Pure helpers - android-free.
 */
public final class ToolbarPosition {

    public static final String BOTTOM = "bottom";
    public static final String TOP = "top";

    private ToolbarPosition() {}

    /** Normalise a stored value. Unknown or null reads as Top. */
    public static String resolve(String raw) {
        // Only the exact lowercase "bottom" selects bottom; "Bottom" with a capital resolves to
        // top.
        return BOTTOM.equals(raw) ? BOTTOM : TOP;
    }

    public static boolean isBottom(String raw) {
        return BOTTOM.equals(resolve(raw));
    }

    public static String label(String raw) {
        return isBottom(raw) ? "Bottom" : "Top";
    }
}
