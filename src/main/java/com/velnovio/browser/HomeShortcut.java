/*
 * Decides whether a URL may become a home shortcut, derives a stable text id for it, and picks a
 * display label no longer than MAX_LABEL_LENGTH characters; every method is static and they share
 * no state.
 */
package com.velnovio.browser;

/** Small, framework-free policy for adding pages as home shortcuts. */
public final class HomeShortcut {
    public static final int MAX_LABEL_LENGTH = 48;

    private HomeShortcut() {
    }

    public static boolean isShortcuttable(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Stable per-URL id (64-bit FNV-1a hash of the trimmed URL). */
    public static String shortcutId(String url) {
        String value = url == null ? "" : url.trim();
        long hash = 0xcbf29ce484222325L;
        for (int i = 0; i < value.length(); i++) {
            hash ^= value.charAt(i);
            hash *= 0x100000001b3L;
        }
        return "site-" + Long.toHexString(hash);
    }

    /**
     * Fallback order is title, then host from SitePermissions.hostOf, then the trimmed URL; the
     * fixed app name is used only when the URL is null.
     */
    public static String label(String title, String url) {
        String cleanTitle = title == null ? "" : title.trim();
        if (!cleanTitle.isEmpty()) {
            return cap(cleanTitle);
        }
        String host = SitePermissions.hostOf(url);
        if (!host.isEmpty()) {
            return cap(host);
        }
        return cap(url == null ? "Velnovio Browser" : url.trim());
    }

    private static String cap(String s) {
        if (s.length() <= MAX_LABEL_LENGTH) {
            return s;
        }
        // Cutting to 48 characters can leave a trailing space, so the cut result is trimmed again
        // and may be shorter than the cap.
        return s.substring(0, MAX_LABEL_LENGTH).trim();
    }
}
