/*
 * Builds the browser-home shortcut grid: select merges ordered bookmarks with history hosts ranked
 * by visit count, skipping hidden and non-web URLs and stopping at eight entries. toHtml renders
 * the chosen shortcuts as escaped HTML, each with a remove link whose sentinel URL is built by
 * removeUrl and read back by parseRemoveUrl. The URLs removed that way become the hidden set,
 * which encodeHidden and decodeHidden store as newline-separated text and which select takes back
 * as input. All methods are static and share no state.
 */
package com.velnovio.browser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Decides which sites appear as shortcuts on the in-app browser-home: real
 * bookmarks first, then the most-visited hosts from recent history that have
 * no bookmark yet, capped at {@link #MAX_SHORTCUTS}. Pure and framework-free.
 */
public final class HomeShortcuts {
    public static final int MAX_SHORTCUTS = 8;

    /** Host scheme for the in-page "remove shortcut" action. */
    public static final String REMOVE_SCHEME = "velnovio-home";

    /** Minimal title+url carrier so this class stays free of the bookmark entity. */
    public static final class Site {
        public final String title;
        public final String url;

        /**
         * Nulls become empty strings so later calls can use title and url without null checks.
         */
        public Site(String title, String url) {
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
        }
    }

    /** One resolved shortcut; {@code bookmarked} tells whether it came from a bookmark. */
    public static final class Shortcut {
        public final String title;
        public final String url;
        public final boolean bookmarked;

        public Shortcut(String title, String url, boolean bookmarked) {
            this.title = title;
            this.url = url;
            this.bookmarked = bookmarked;
        }
    }

    private HomeShortcuts() {
    }

    /**
     * Bookmarks keep their given order; history-derived entries follow,
     * ranked by host visit frequency with the first listed page as
     * representative, and only for hosts that no bookmark already covers.
     * Hidden and non-web URLs are skipped everywhere.
     */
    public static List<Shortcut> select(List<Site> bookmarks,
                                        List<Site> historyNewestFirst,
                                        Set<String> hiddenUrls) {
        // usedUrls and usedHosts carry over from the bookmark pass to the history pass, which is
        // how history skips sites a bookmark already shows.
        List<Shortcut> out = new ArrayList<>();
        Set<String> usedUrls = new HashSet<>();
        Set<String> usedHosts = new HashSet<>();
        Set<String> hidden = hiddenUrls == null ? new HashSet<>() : hiddenUrls;

        if (bookmarks != null) {
            for (Site bookmark : bookmarks) {
                if (out.size() >= MAX_SHORTCUTS) {
                    break;
                }
                // Bookmark duplicates are detected by exact URL only, so two bookmarks on one host
                // both appear.
                if (!isShortcuttable(bookmark.url) || hidden.contains(bookmark.url)
                        || usedUrls.contains(bookmark.url)) {
                    continue;
                }
                usedUrls.add(bookmark.url);
                usedHosts.add(hostOf(bookmark.url));
                out.add(new Shortcut(displayTitle(bookmark), bookmark.url, true));
            }
        }

        if (historyNewestFirst == null) {
            return out;
        }
        Set<String> hiddenHosts = new HashSet<>();
        for (String hiddenUrl : hidden) {
            hiddenHosts.add(hostOf(hiddenUrl));
        }
        Map<String, Integer> counts = new HashMap<>();
        // Because history is newest first, the first entry kept per host is the most recent visit,
        // e.g. [a.example/x, b.example/1, a.example/y] gives counts a=2, b=1 and representative
        // a.example/x.
        Map<String, Site> representative = new LinkedHashMap<>();
        for (Site entry : historyNewestFirst) {
            if (!isShortcuttable(entry.url) || hidden.contains(entry.url)) {
                continue;
            }
            String host = hostOf(entry.url);
            if (host.isEmpty() || hiddenHosts.contains(host)) {
                continue;
            }
            counts.put(host, counts.getOrDefault(host, 0) + 1);
            if (!representative.containsKey(host)) {
                representative.put(host, entry);
            }
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(counts.entrySet());
        // Descending by count; List.sort is stable, so ties keep the HashMap iteration order,
        // which is not the order the hosts were first seen.
        ranked.sort((a, b) -> b.getValue() - a.getValue());
        for (Map.Entry<String, Integer> candidate : ranked) {
            if (out.size() >= MAX_SHORTCUTS) {
                break;
            }
            if (usedHosts.contains(candidate.getKey())) {
                continue; // a bookmark already represents this site
            }
            Site site = representative.get(candidate.getKey());
            // A history page whose exact URL was already taken by a bookmark is skipped, not
            // replaced by another page of that host.
            if (site == null || usedUrls.contains(site.url)) {
                continue;
            }
            usedUrls.add(site.url);
            usedHosts.add(candidate.getKey());
            out.add(new Shortcut(displayTitle(site), site.url, false));
        }
        return out;
    }

    public static boolean isShortcuttable(String url) {
        if (url == null) {
            return false;
        }
        String value = url.trim();
        return (value.startsWith("http://") || value.startsWith("https://"))
            && !value.startsWith("file:///android_asset/");
    }

    public static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        String value = url.trim();
        int scheme = value.indexOf("://");
        if (scheme >= 0) {
            value = value.substring(scheme + 3);
        }
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        int colon = value.indexOf(':');
        if (colon >= 0) {
            value = value.substring(0, colon);
        }
        return value.toLowerCase(Locale.US);
    }

    /** Title when the page had one, otherwise the host, otherwise the URL. */
    public static String displayTitle(Site site) {
        // Falls back to the raw URL only when no host can be cut out of it, e.g. an empty URL
        // yields an empty title.
        String title = site.title == null ? "" : site.title.trim();
        if (!title.isEmpty()) {
            return title;
        }
        String host = hostOf(site.url);
        return host.isEmpty() ? site.url : host;
    }

    /** Letter tile: first character of the trimmed label, upper-cased, or "?". */
    public static String tileLetter(String title) {
        if (title == null) {
            return "?";
        }
        String trimmed = title.trim();
        if (trimmed.isEmpty()) {
            return "?";
        }
        // Only the first UTF-16 char is taken, e.g. " news" gives "N".
        return trimmed.substring(0, 1).toUpperCase(Locale.US);
    }

    /**
     * Render the shortcut grid as one HTML fragment. Empty input yields an
     * empty string. Tiles are links; the remove action is a separate link.
     */
    public static String toHtml(List<Shortcut> shortcuts) {
        return toHtml(shortcuts, null);
    }

    /**
     * Same grid, with an optional per-URL accent color (validated hex only)
     * used as the tile's background.
     */
    public static String toHtml(List<Shortcut> shortcuts, Map<String, String> accentByUrl) {
        // An empty grid returns no markup at all, so the home page shows no empty Shortcuts
        // heading.
        if (shortcuts == null || shortcuts.isEmpty()) {
            return "";
        }
        StringBuilder html = new StringBuilder();
        html.append("<section class=\"shortcuts\"><h2>Shortcuts</h2><div class=\"shortcut-grid\">");
        for (Shortcut shortcut : shortcuts) {
            html.append("<div class=\"shortcut\">");
            html.append("<a class=\"shortcut-link\" href=\"")
                .append(escapeHtml(shortcut.url)).append("\">");
            String accent = accentByUrl == null ? null : accentByUrl.get(shortcut.url);
            html.append("<span class=\"shortcut-tile\"");
            // The accent is appended without escaping, so only an exact "#rrggbb" value
            // (String.matches needs the whole string to match) reaches the style attribute;
            // anything else leaves the tile unstyled.
            if (accent != null && accent.matches("#[0-9A-Fa-f]{6}")) {
                html.append(" style=\"background:").append(accent).append(";color:#fff\"");
            }
            html.append(">")
                .append(escapeHtml(tileLetter(shortcut.title))).append("</span>");
            html.append("<span class=\"shortcut-title\">")
                .append(escapeHtml(shortcut.title)).append("</span>");
            html.append("</a>");
            // The remove link is a sibling of the tile link, not nested inside it, and points at
            // the sentinel from removeUrl.
            html.append("<a class=\"shortcut-remove\" href=\"")
                .append(escapeHtml(removeUrl(shortcut.url)))
                .append("\" aria-label=\"Remove shortcut\">&times;</a>");
            html.append("</div>");
        }
        html.append("</div></section>");
        return html.toString();
    }

    /** Sentinel URL the page navigates to when the user removes a shortcut. */
    public static String removeUrl(String url) {
        try {
            // The target URL is form-encoded so its own "?", "&" and "=" cannot be confused with
            // the sentinel's query.
            return REMOVE_SCHEME + "://remove?url="
                + URLEncoder.encode(url == null ? "" : url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch does not run in practice; it would yield a
            // sentinel that parseRemoveUrl maps to null.
            return REMOVE_SCHEME + "://remove?url=";
        }
    }

    /** Recover the URL from a {@link #removeUrl} sentinel, or {@code null}. */
    public static String parseRemoveUrl(String url) {
        if (url == null) {
            return null;
        }
        String prefix = REMOVE_SCHEME + "://remove?url=";
        if (!url.startsWith(prefix)) {
            return null;
        }
        try {
            // Only text after the exact prefix is decoded; a malformed percent escape throws and
            // is caught below as null.
            String decoded = URLDecoder.decode(url.substring(prefix.length()), "UTF-8");
            // An empty target is reported as null, so a sentinel built from a null URL never names
            // a shortcut to hide.
            return decoded.isEmpty() ? null : decoded;
        } catch (Exception e) {
            return null;
        }
    }

    /** Newline-separated persistence of hidden (removed) shortcut URLs. */
    public static String encodeHidden(Set<String> urls) {
        // Entries are trimmed and blank ones skipped, so decodeHidden of the result gives back the
        // same non-blank set; line order follows the set's iteration order.
        StringBuilder out = new StringBuilder();
        if (urls == null) {
            return "";
        }
        for (String url : urls) {
            if (url == null || url.trim().isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(url.trim());
        }
        return out.toString();
    }

    public static Set<String> decodeHidden(String encoded) {
        Set<String> out = new HashSet<>();
        if (encoded == null) {
            return out;
        }
        // Blank lines and surrounding spaces are ignored, so "a\n\n b " decodes to {"a", "b"}.
        for (String line : encoded.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out;
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        // "&" is replaced first so that the ampersands in the entities added afterwards are not
        // escaped a second time.
        return text.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;");
    }
}
