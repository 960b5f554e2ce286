/*
 * Chooses which WebView dark-mode setter applies from two version numbers, and applies it. On SDK
 * 33 and above only algorithmic darkening is used, and it needs WebView major 33 or later. Below
 * SDK 33 the force-dark setting is used, with WebView 29 or later. Every other combination gets
 * NONE, which applyTo treats as a no-op.
 */
package com.velnovio.browser;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

/**
 * Picks the WebView dark-mode API to use for the given version numbers:
 * algorithmic darkening, the older force-dark setting, or none.
 */
public final class ForceDark {

    public enum Method { NONE, ALGORITHMIC, FORCE_DARK }

    private ForceDark() {}

    public static Method methodFor(int webViewMajor, int sdkInt) {
        // For example, SDK 33 with WebView 110 gives ALGORITHMIC, and SDK 33 with WebView 30 gives
        // NONE rather than falling back to force-dark. SDK 30 with WebView 90 gives FORCE_DARK.
        if (sdkInt >= 33) return webViewMajor >= 33 ? Method.ALGORITHMIC : Method.NONE;
        return webViewMajor >= 29 ? Method.FORCE_DARK : Method.NONE;
    }

    public static boolean isSupported(int webViewMajor, int sdkInt) {
        return methodFor(webViewMajor, sdkInt) != Method.NONE;
    }

    /** Algorithmic darkening needs the app itself in a dark theme. */
    public static boolean needsAppDarkTheme(Method m) {
        return m == Method.ALGORITHMIC;
    }

    /** Applies darkening through the API chosen by methodFor, or does nothing. */
    public static void applyTo(WebSettings s, boolean darkMode,
                               int webViewMajor, int sdkInt) {
        // A null settings object is ignored rather than thrown on.
        if (s == null) return;
        switch (methodFor(webViewMajor, sdkInt)) {
            case ALGORITHMIC:
                s.setAlgorithmicDarkeningAllowed(darkMode);
                break;
            case FORCE_DARK:
                // androidx.webkit reaches the WebView's force-dark below SDK 29 too, where
                // WebSettings has no setForceDark.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK))
                    WebSettingsCompat.setForceDark(s, darkMode
                            ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
                break;
            case NONE:
                break;
        }
    }
}
