/*
 * Pure helpers behind the block/allow screen. cleanDomain turns typed or imported text into a
 * lowercase bare host or rejects it, and importInto applies it line by line to merge a file into a
 * set. exportText and filter produce sorted output from a set. Nothing here touches storage:
 * callers pass in the sets and save them afterwards.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Validation, import and export for the user's custom block/allow lists, using a
 *  one-domain-per-line plain-text format. */
public final class BlockAllowLists {
    private BlockAllowLists() { }

    /** A lowercase, fully-qualified domain — two or more labels of letters/digits/hyphens. */
    private static final java.util.regex.Pattern DOMAIN = java.util.regex.Pattern.compile(
            "^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$");

    /** Normalise user input and return a clean domain, or null if it isn't a valid domain. */
    public static String cleanDomain(String raw) {
        if (raw == null) return null;
        String d = raw.trim().toLowerCase(Locale.US);
        if (d.startsWith("*.")) d = d.substring(2); // accept a wildcard prefix, store the bare domain
        // One trailing dot of a fully qualified name is dropped, after any wildcard prefix has
        // been removed.
        if (d.endsWith(".")) d = d.substring(0, d.length() - 1);
        // 253 characters is the longest a textual domain name may be.
        if (d.isEmpty() || d.length() > 253) return null;
        if (d.contains(" ") || d.contains("/") || d.contains(":") || d.contains("?")
                || d.contains("#") || d.contains("@")) return null; // must be a bare host, not a URL
        // Reject a purely-numeric last label (e.g. an IPv4 address).
        int dot = d.lastIndexOf('.');
        if (dot >= 0 && d.substring(dot + 1).matches("\\d+")) return null;
        if (!DOMAIN.matcher(d).matches()) return null;
        return d;
    }

    public static boolean isValidDomain(String raw) {
        return cleanDomain(raw) != null;
    }

    /** Merge valid domains from `text` (one per line) into `target`, skipping invalid,
     *  duplicate, and — when `also` is non-null — domains present in `also`. */
    public static ImportResult importInto(String text, Set<String> target, Set<String> also) {
        List<String> added = new ArrayList<>();
        if (text == null) return new ImportResult(0, 0, added);
        // A null also becomes an empty set so the loop can check it unconditionally.
        if (also == null) also = new java.util.TreeSet<>();
        String[] lines = text.split("\n");
        int skipped = 0;
        // Example with an empty target: the lines "a.com", "A.com", "# note", a blank line and
        // "bad" give added 1 and skipped 2. A.com normalises to a duplicate and "bad" has one
        // label; the comment and blank lines are not counted.
        for (String line : lines) {
            String d = cleanDomain(line);
            if (d == null) {
                // Count only non-empty, non-comment lines as "skipped".
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) skipped++;
                continue;
            }
            // Repeats within the same text are caught here as well, because the first copy is
            // already in target.
            if (target.contains(d) || also.contains(d)) { skipped++; continue; }
            target.add(d);
            added.add(d);
        }
        return new ImportResult(added.size(), skipped, added);
    }

    /** Serialise a set of domains as one-per-line text, sorted for stable output. */
    public static String exportText(Set<String> domains) {
        // An empty or null set yields an empty string, with no trailing newline.
        if (domains == null || domains.isEmpty()) return "";
        List<String> sorted = new ArrayList<>(domains);
        Collections.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (String d : sorted) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(d);
        }
        // Non-empty output always ends with a newline: {b.com, a.com} becomes a.com, newline,
        // b.com, newline.
        return sb.append('\n').toString();
    }

    /** Filter a set of domains by a search query (case-insensitive substring),
     *  returning a sorted list. An empty/null query returns everything. */
    public static List<String> filter(Set<String> domains, String query) {
        List<String> out = new ArrayList<>();
        if (domains == null) return out;
        // Query and each domain are lowercased for the match, so "EXAM" finds example.com.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        for (String d : domains) {
            if (q.isEmpty() || d.toLowerCase(Locale.US).contains(q)) out.add(d);
        }
        Collections.sort(out);
        return out;
    }

    /**
     * When built by importInto, added always equals addedDomains.size().
     */
    public static final class ImportResult {
        public final int added;
        public final int skipped;
        public final List<String> addedDomains;

        public ImportResult(int added, int skipped, List<String> addedDomains) {
            this.added = added;
            this.skipped = skipped;
            this.addedDomains = addedDomains == null ? new ArrayList<>() : addedDomains;
        }
    }
}
