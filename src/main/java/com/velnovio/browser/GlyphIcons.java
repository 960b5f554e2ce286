/*
 * Returns drawable resource names as strings for settings categories and menu group titles, with
 * FALLBACK for null or unrecognized input. Both lookups are exact, case-sensitive matches, except
 * that any title starting with "Share" maps to the share icon.
 */
package com.velnovio.browser;

/**
 * Maps settings categories and menu groups to drawable icon names.
 */
public final class GlyphIcons {

    public static final int WELL_DP = 40;

    /**
     * Also the icon chosen for the privacy category and the Security group, so those look the same
     * as unmatched input.
     */
    public static final String FALLBACK = "ic_shield";

    private GlyphIcons() {}

    public static String categoryIcon(String category) {
        if (category == null) return FALLBACK;
        switch (category) {
            case "account": return "ic_person";
            case "browsing": return "ic_compass";
            case "network": return "ic_globe";
            case "data": return "ic_folder";
            case "privacy": return "ic_shield";
            case "about": return "ic_info";
            default: return FALLBACK;
        }
    }

    /** Menu group display name → icon. */
    public static String menuGroupIcon(String displayName) {
        if (displayName == null) return FALLBACK;
        if ("Tabs".equals(displayName)) return "ic_tabs";
        if ("This page".equals(displayName)) return "ic_page";
        // A prefix test, so "Share" and longer titles such as "Share page" both get ic_share.
        if (displayName.startsWith("Share")) return "ic_share";
        if ("Library".equals(displayName)) return "ic_book";
        if ("Settings".equals(displayName)) return "ic_settings";
        if ("Security".equals(displayName)) return "ic_shield";
        if ("Media and reading".equals(displayName)) return "ic_media";
        if ("Site tools".equals(displayName)) return "ic_tools";
        if ("Recently used".equals(displayName)) return "ic_history";
        return FALLBACK;
    }
}
