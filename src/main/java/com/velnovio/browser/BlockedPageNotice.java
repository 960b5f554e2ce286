/*
 * Picks at most one blocked domain to name after a page load. topOffender normalises every host,
 * drops the page host itself and anything with no blocks, and keeps domains that are first-party
 * to the page or reach MIN_THIRD_PARTY_BLOCKS. It then sorts them first-party first, then by higher
 * count, then alphabetically. First-party is decided by comparing registrableDomain results, which
 * widen to three labels only for a few known suffix words before a two-letter TLD. shouldShow is
 * just a non-null check on that result.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Decides whether a notice should be shown after a page loads:
 *  "Some content was blocked", naming the main blocked domain.
 *
 *  The decision is made from block counters aggregated by domain. This class
 *  contains only pure logic on host names and counts. */
public final class BlockedPageNotice {
    /** Minimum block count for a domain that is not first-party to the page
     *  to qualify as an offender. */
    public static final int MIN_THIRD_PARTY_BLOCKS = 3;

    // Labels that, in front of a two-letter TLD, form a public suffix (co.uk,
    // com.au, ac.uk ...). Used by registrableDomain(). Not a full Public Suffix
    // List — just a heuristic.
    private static final Set<String> SUFFIX_PARTS = new HashSet<>();
    static {
        SUFFIX_PARTS.add("co");
        SUFFIX_PARTS.add("com");
        SUFFIX_PARTS.add("org");
        SUFFIX_PARTS.add("net");
        SUFFIX_PARTS.add("gov");
        SUFFIX_PARTS.add("ac");
        SUFFIX_PARTS.add("edu");
    }

    private BlockedPageNotice() {
    }

    /** True when the notice should be shown. */
    public static boolean shouldShow(String pageHost, Map<String, Integer> counts) {
        return topOffender(pageHost, counts) != null;
    }

    /** The offender to name in the notice, or null when nothing qualifies.
     *
     *  A domain other than the page host qualifies when it is first-party to the
     *  page host (same registrable domain) or carries at least MIN_THIRD_PARTY_BLOCKS
     *  blocks. First-party wins; otherwise the most-blocked qualifying domain;
     *  ties break alphabetically so the choice is stable. */
    public static String topOffender(String pageHost, Map<String, Integer> counts) {
        // A missing page host or no counts means there is nothing to name.
        if (pageHost == null || pageHost.isEmpty() || counts == null || counts.isEmpty()) return null;
        final String page = normaliseHost(pageHost);
        if (page.isEmpty()) return null;

        List<String> qualifying = new ArrayList<>();
        // Counts by normalised domain, the name the sort below looks them up by.
        final Map<String, Integer> blockedOf = new HashMap<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            String domain = normaliseHost(e.getKey());
            // A null count is treated as zero and so never qualifies.
            int blocked = e.getValue() == null ? 0 : e.getValue();
            if (domain.isEmpty() || blocked <= 0 || domain.equals(page)) continue;
            boolean firstParty = isFirstParty(page, domain);
            if (firstParty || blocked >= MIN_THIRD_PARTY_BLOCKS) qualifying.add(domain);
            blockedOf.put(domain, blocked);
        }
        if (qualifying.isEmpty()) return null;

        Collections.sort(qualifying, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                boolean fa = isFirstParty(page, a);
                boolean fb = isFirstParty(page, b);
                if (fa != fb) return fa ? -1 : 1;
                int ca = blockedOf.get(a);
                int cb = blockedOf.get(b);
                // Higher count first; equal counts fall through to alphabetical order, so the
                // result does not depend on map iteration order.
                if (ca != cb) return cb - ca;
                return a.compareTo(b);
            }
        });
        return qualifying.get(0);
    }

    /** True when two hosts belong to the same site for the notice's purposes:
     *  they share a registrable domain. Heuristic — see registrableDomain(). */
    public static boolean isFirstParty(String pageHost, String host) {
        String page = normaliseHost(pageHost);
        String h = normaliseHost(host);
        // An empty host on either side is never first-party.
        if (page.isEmpty() || h.isEmpty()) return false;
        String pageDomain = registrableDomain(page);
        String hostDomain = registrableDomain(h);
        return !pageDomain.isEmpty() && pageDomain.equals(hostDomain);
    }

    /** Approximate registrable domain (eTLD+1): the last two labels, widened to
     *  the last three when the TLD has two letters and the label before it is a
     *  known suffix word (e.g. co.uk, ac.uk, co.jp). Not a full Public Suffix
     *  List lookup. A host with at most two labels is returned whole. */
    public static String registrableDomain(String host) {
        String h = normaliseHost(host);
        if (h.isEmpty()) return "";
        String[] parts = h.split("\\.");
        // Hosts of one or two labels, including a bare suffix such as co.uk, are returned
        // unchanged.
        if (parts.length <= 2) return h;
        String tld = parts[parts.length - 1];
        // A two-letter TLD preceded by a known suffix word forms a public suffix.
        if (tld.length() == 2 && isSuffixPart(parts[parts.length - 2])) {
            return parts[parts.length - 3] + "." + parts[parts.length - 2] + "." + tld;
        }
        return parts[parts.length - 2] + "." + tld;
    }

    private static boolean isSuffixPart(String label) {
        return SUFFIX_PARTS.contains(label);
    }

    static String normaliseHost(String host) {
        if (host == null) return "";
        String h = host.trim().toLowerCase(Locale.US);
        // Only one trailing dot is removed.
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h;
    }
}
