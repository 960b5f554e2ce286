/*
 * Read and rewrite small newline-separated text blobs used for the closed-tab list, per-host tags
 * and custom site shortcuts, and convert bookmark lists to and from Netscape bookmark HTML. Each
 * blob helper takes the stored string, never modifies it in place, and returns a new string or
 * parsed rows for the caller to persist or show. The tab character separates fields and the
 * newline separates rows, so pushClosed replaces both inside titles before writing. Bookmark
 * export escapes HTML and import reverses that escaping, keeping only http and https links.
 */
package com.velnovio.browser;

/**
 * Pure, framework-free helpers for quality-of-life features (reopen closed
 * tab, bookmarks export/import, custom site shortcuts, per-site tags).
 *
 * <ul>
 *   <li><b>closed tabs</b> - newline-separated {@code title\turl}, newest
 *       first, capped to 20 entries.</li>
 *   <li><b>custom shortcuts</b> - newline-separated tab-separated rows whose
 *       first field is the id.</li>
 *   <li><b>site tags</b> - newline-separated {@code host\ttags}.</li>
 * </ul>
 *
 * <p>Bookmark export uses Netscape HTML; import pulls http/https
 * {@code <a href>} targets from any HTML.</p>
 */
public final class StoredLists {

    private StoredLists() {
    }

    /** Push a closed tab onto the front of the list, drop identical entries, cap size. */
    public static String pushClosed(String existing, String title, String url) {
        if (url == null || url.isEmpty()
                || url.startsWith("file:///android_asset")) return existing == null ? "" : existing;
        // Tabs and newlines in the title become spaces so the title cannot break the row or field
        // layout.
        String line = (title == null ? "" : title.replace("\t", " ").replace("\n", " ")) + "\t"
                + url;
        java.util.List<String> kept = new java.util.ArrayList<>();
        kept.add(line);
        if (existing != null) {
            for (String old : existing.split("\n")) {
                if (old.trim().isEmpty()) continue;
                // Only a row identical in both title and URL is removed, so the same URL under a
                // different title stays as a separate entry.
                if (old.equals(line)) continue;
                kept.add(old);
                // The new row already counts, so the result holds at most 20 rows: the new one
                // plus up to 19 older ones.
                if (kept.size() >= 20) break;
            }
        }
        return String.join("\n", kept);
    }

    /** Parsed closed-tab entries, newest first: {@code [title, url]}. */
    public static java.util.List<String[]> closedTabs(String stored) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        if (stored == null) return out;
        for (String line : stored.split("\n")) {
            int tab = line.indexOf('\t');
            // A line with no tab is skipped; a row with an empty title (the tab first) is kept.
            if (tab < 0) continue;
            // Only the first tab splits the row, so any later tabs stay inside the URL part.
            out.add(new String[]{line.substring(0, tab), line.substring(tab + 1)});
        }
        return out;
    }

    /** Netscape bookmark-file HTML for the given entries ({@code title, url}). */
    public static String bookmarksHtml(java.util.List<String[]> entries) {
        StringBuilder out = new StringBuilder();
        out.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n")
                .append("<META HTTP-EQUIV=\"Content-Type\""
                        + " CONTENT=\"text/html; charset=UTF-8\">\n")
                .append("<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n");
        for (String[] e : entries) {
            // Index 1 is the URL and index 0 the title, both escaped so quotes and angle brackets
            // cannot break the attribute or the element.
            out.append("    <DT><A HREF=\"").append(escape(e[1])).append("\">")
                    .append(escape(e[0])).append("</A>\n");
        }
        out.append("</DL><p>\n");
        return out.toString();
    }

    /** Extract {@code title, url} bookmarks from a Netscape HTML export. */
    public static java.util.List<String[]> parseBookmarksHtml(String html) {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        if (html == null) return out;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                "(?is)<a\\s+[^>]*href\\s*=\\s*\"([^\"]+)\"[^>]*>(.*?)</a>").matcher(html);
        while (m.find()) {
            String url = unescape(m.group(1).trim());
            // Inner tags are stripped from the link text before unescaping, so a title containing
            // bold markup keeps only its text.
            String title = unescape(m.group(2).replaceAll("<[^>]+>", "").trim());
            if (!url.startsWith("http://") && !url.startsWith("https://")) continue;
            // An empty title falls back to the URL so every imported row has something to show.
            out.add(new String[]{title.isEmpty() ? url : title, url});
        }
        return out;
    }

    private static String escape(String s) {
        if (s == null) return "";
        // Ampersand is escaped first, otherwise the ampersands added by the later replacements
        // would be escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static String unescape(String s) {
        // Ampersand is restored last, so "&amp;lt;" becomes "&lt;" and not "<", mirroring escape.
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    /** Tags for a host from the {@code host\ttags} blob ("" when none). */
    public static String tagsFor(String stored, String host) {
        if (stored == null) return "";
        for (String line : stored.split("\n")) {
            int tab = line.indexOf('\t');
            // The host must match the key exactly (case included); the first matching row wins.
            if (tab > 0 && line.substring(0, tab).equals(host)) {
                return line.substring(tab + 1);
            }
        }
        return "";
    }

    /**
     * New blob with {@code host}'s tags replaced ("" / null removes the row);
     * rows without a host are dropped.
     */
    public static String withTags(String stored, String host, String tags) {
        StringBuilder out = new StringBuilder();
        if (stored != null) {
            for (String line : stored.split("\n")) {
                int tab = line.indexOf('\t');
                // Every existing row for the host is dropped together with rows that have no tab
                // or an empty key, before the new row is appended.
                if (tab <= 0 || line.substring(0, tab).equals(host)) continue;
                if (out.length() > 0) out.append('\n');
                out.append(line);
            }
        }
        // Blank or null tags leave the host removed; otherwise the trimmed tags are added as the
        // last row.
        if (tags != null && !tags.trim().isEmpty()) {
            if (out.length() > 0) out.append('\n');
            out.append(host).append('\t').append(tags.trim());
        }
        return out.toString();
    }

    /** True when {@code query} matches entry fields (case-insensitive). */
    public static boolean matchesQuery(String title, String url, String tags, String query) {
        // A null or blank query matches everything, so an empty search box lists all entries.
        if (query == null || query.trim().isEmpty()) return true;
        String q = query.trim().toLowerCase(java.util.Locale.US);
        // Plain substring search on the trimmed, lowercased query, so "git" matches a title, URL
        // or tag containing "GitHub".
        return (title != null && title.toLowerCase(java.util.Locale.US).contains(q))
                || (url != null && url.toLowerCase(java.util.Locale.US).contains(q))
                || (tags != null && tags.toLowerCase(java.util.Locale.US).contains(q));
    }

    /** Fixed palette for brand-coloured site shortcuts. */
    public static final String[] SHORTCUT_COLOURS = {
            "#C24E0A", "#1B7A43", "#1756A9", "#6B3FA0",
            "#B00020", "#00695C", "#5D4037", "#37474F",
    };

    /**
     * Day bucket label for a timestamp relative to the start of today:
     * Today / Yesterday / This week / Earlier. {@code now} is not used.
     */
    public static String dayLabel(long ts, long now, long todayStart) {
        if (ts >= todayStart) return "Today";
        // 86400000 ms is one day, so this covers the day before todayStart.
        if (ts >= todayStart - 86400000L) return "Yesterday";
        // 604800000 ms is seven days counted back from todayStart: a timestamp three days before
        // todayStart gives "This week", eight days before gives "Earlier".
        if (ts >= todayStart - 604800000L) return "This week";
        return "Earlier";
    }

    /** Find a custom shortcut row by id (at least three fields), or null. */
    public static String[] shortcutCustom(String stored, String id) {
        if (stored == null) return null;
        for (String line : stored.split("\n")) {
            // The -1 limit keeps trailing empty fields, so a row with empty later fields still
            // counts toward the three-field minimum.
            String[] p = line.split("\t", -1);
            if (p.length >= 3 && p[0].equals(id)) return p;
        }
        return null;
    }
}
