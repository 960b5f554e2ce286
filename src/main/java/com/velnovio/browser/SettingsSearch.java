/*
 * Decides whether a settings item's text matches what the user typed in the settings search box.
 * SettingsCatalog builds the text and passes the query on unchanged, so null, blank and
 * mixed-case queries are all handled here.
 */
package com.velnovio.browser;

import java.util.Locale;

/**
 * The single match rule for settings search.
 */
public final class SettingsSearch {

    private SettingsSearch() {}

    /**
     * True when the text contains the trimmed query, ignoring case. A null or blank query matches
     * everything; a null text matches only such a query.
     */
    public static boolean matches(String text, String query) {
        if (query == null || query.trim().isEmpty()) return true;
        if (text == null) return false;
        return text.toLowerCase(Locale.US).contains(query.trim().toLowerCase(Locale.US));
    }
}
