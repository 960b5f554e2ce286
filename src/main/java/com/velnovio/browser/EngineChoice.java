/*
 * Maps whatever string is stored under the browser-engine preference to one of two canonical
 * values and a display label. normalize is the single rule the other methods build on, so anything
 * but "gecko" after trimming and lower-casing counts as WebView.
 */
package com.velnovio.browser;

import java.util.Locale;

/**
 * Pure, testable meaning for the browser-engine setting: which engine the
 * user has asked for.
 */
public final class EngineChoice {

    /** The SharedPreferences key. */
    public static final String KEY = "browser_engine";

    public static final String WEBVIEW = "webview";
    public static final String GECKO = "gecko";
    public static final String GECKO_MAJOR = "162";
    public static final String GECKO_VERSION = "162.0.20261204170453";

    private EngineChoice() {
    }

    /** Canonical stored value for whatever was asked: gecko or everything else -> webview. */
    public static String normalize(String requested) {
        if (requested == null) {
            return WEBVIEW;
        }
        // For example " Gecko " trims and lower-cases to "gecko" and is kept, while "chromium", an
        // empty string and null all become "webview".
        return GECKO.equals(requested.trim().toLowerCase(Locale.US)) ? GECKO : WEBVIEW;
    }

    /** True only when the user asked for Gecko. */
    public static boolean isGecko(String requested) {
        return GECKO.equals(normalize(requested));
    }

    /** The label shown for a stored/requested value. */
    public static String label(String requested) {
        return isGecko(requested)
                ? "Gecko (Firefox engine, prototype)"
                : "WebView (Chromium, default)";
    }
}
