/*
 * Keeps the read-it-later list as newline-separated, tab-delimited text. addReading prepends
 * entries, while readingList, markRead and removeReading parse and rewrite the whole string on
 * each call. The class also decides tab archiving from idle time and pulls URLs out of imported
 * history text. All methods are static and return new strings or lists instead of holding state.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure helpers behind tab group colours, the read-it-later list, archiving
 * old tabs, and history import.
 */
public final class ReadingListAndArchive {

    private ReadingListAndArchive() {}

    /** The preset group colours. */
    public static final String[] GROUP_COLOURS = {
        "#C24E0A", "#1B7A43", "#1756A9", "#6B3FA0", "#B00020", "#00695C", "#37474F", "#AD1457"
    };

    /**
     * Should a tab be archived? Starred and grouped tabs are immune; anything
     * idle for more than {@code maxAgeDays} is eligible.
     */
    public static boolean shouldArchive(long lastActiveAt, long now, int maxAgeDays,
                                        boolean starred, boolean grouped) {
        // A missing timestamp (zero or less) or a non-positive limit disables archiving. The int
        // limit is widened to long before multiplying, so 7 days compares against 604,800,000 ms
        // without overflow.
        if (starred || grouped || maxAgeDays <= 0 || lastActiveAt <= 0) return false;
        return now - lastActiveAt > maxAgeDays * 86_400_000L;
    }

    // ===================== Read-it-later =====================

    /** Line format: flag \t title \t url \t minutes (flag 0 unread / 1 read).
     *  The new entry goes first; older entries with the same url are dropped. */
    public static String addReading(String entries, String title, String url, int minutes) {
        StringBuilder sb = new StringBuilder();
        // The title is cleaned of tabs and newlines so the line keeps exactly four fields. The url
        // is written unchanged.
        sb.append("0\t").append(clean(title)).append('\t').append(url).append('\t').append(minutes);
        if (entries != null) {
            for (String line : entries.split("\n")) {
                if (line.isEmpty()) continue;
                // Matching the url between tabs finds it in the url field, because cleaned titles
                // contain no tabs. Blank lines are dropped.
                if (!line.contains("\t" + url + "\t")) sb.append('\n').append(line); // dedupe
            }
        }
        return sb.toString();
    }

    /** Rows as String[]{flag, title, url, minutes}; lines without 4 fields are skipped. */
    public static List<String[]> readingList(String entries) {
        List<String[]> out = new ArrayList<>();
        if (entries == null) return out;
        for (String line : entries.split("\n")) {
            // The -1 limit keeps trailing empty fields, so a line with an empty minutes field
            // still has four. Lines with extra fields are kept as well.
            String[] p = line.split("\t", -1);
            if (p.length >= 4) out.add(p);
        }
        return out;
    }

    /**
     * Sets the flag on every row with this url and writes back only the first four fields. Lines
     * that readingList skips are dropped from the result.
     */
    public static String markRead(String entries, String url, boolean read) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : readingList(entries)) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(p[2].equals(url) ? (read ? "1" : "0") : p[0])
              .append('\t').append(p[1]).append('\t').append(p[2]).append('\t').append(p[3]);
        }
        return sb.toString();
    }

    /**
     * Unlike markRead, each row is rejoined with all of its fields.
     */
    public static String removeReading(String entries, String url) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : readingList(entries)) {
            if (p[2].equals(url)) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(String.join("\t", p));
        }
        return sb.toString();
    }

    public static int readingMinutes(int wordCount) {
        // Ceiling division by 200: 200 words gives 1, 201 gives 2, and 0 gives 1.
        return Math.max(1, (wordCount + 199) / 200); // ~200 wpm, never 0
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace("\t", " ").replace("\n", " ");
    }

    // ===================== History import =====================

    /** Pull {name, url} pairs out of JSON text by scanning for "url"/"uri"
     *  string fields; duplicates are dropped. */
    public static List<String[]> parseHistoryImport(String text) {
        List<String[]> out = new ArrayList<>();
        if (text == null) return out;
        Matcher m = Pattern
                .compile("\"(?:url|uri)\"\\s*:\\s*\"(https?://[^\"]+)\"").matcher(text.replace("\\/", "/"));
        Set<String> seen = new HashSet<>();
        while (m.find()) {
            // JSON's escaped slashes were undone before matching, so "https:\/\/" is found too; the
            // set drops repeats, and also removes repeats in the line fallback below.
            String url = m.group(1);
            if (!seen.add(url)) continue;
            out.add(new String[]{url, url}); // name unknown from this shape → url
        }
        // fallback: one url per line
        if (out.isEmpty()) for (String l : text.split("\n")) {
            l = l.trim();
            if ((l.startsWith("http://") || l.startsWith("https://")) && seen.add(l))
                out.add(new String[]{l, l});
        }
        return out;
    }
}
