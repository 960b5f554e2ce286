/*
 * Filters history entries by a trimmed, lowercased substring query matched against title and URL,
 * with null inputs handled.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Case-insensitive search over history entries by title or URL.
 */
public final class HistorySearch {

    private HistorySearch() {}

    public static final class Entry {
        public final String title;
        public final String url;

        public Entry(String title, String url) {
            // A null title or URL becomes an empty string, so matches can lowercase both without
            // null checks.
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
        }
    }

    public static boolean matches(Entry e, String query) {
        if (e == null) return false;
        // Lowercasing with Locale.US keeps results the same across device locales. A null or blank
        // query matches every entry; for example, "  " keeps the whole list.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        if (q.isEmpty()) return true;
        return e.title.toLowerCase(Locale.US).contains(q)
            || e.url.toLowerCase(Locale.US).contains(q);
    }

    public static List<Entry> filter(List<Entry> entries, String query) {
        List<Entry> out = new ArrayList<>();
        // A null list yields a new empty list, and null elements are dropped because matches
        // rejects them.
        if (entries == null) return out;
        for (Entry e : entries) {
            if (matches(e, query)) out.add(e);
        }
        return out;
    }
}
