/*
 * Builds the per-host blocked-request counts behind the page badge and turns them into a total, a
 * capped label and a sorted breakdown. mergeCounts seeds a map from precomputed host counts. It
 * then walks the firewall events inside a time window, raising seeded hosts to their all-app count
 * and adding other hosts only for events from the given app. total sums the map, label formats the
 * sum, and sorted orders the entries for display. Every host is compared only after normaliseHost.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The pure counting core of the per-page "blocked" badge: merges per-host
 * blocked-request counts from the firewall log and totals them.
 *
 * <p>Pure: no Android types — safe to unit test.
 */
public final class PageBadge
{
    /** Largest number drawn; more than this renders as "99+". */
    public static final int MAX_BADGE = 99;

    private PageBadge() {}

    /**
     * Counts blocked requests per destination host within {@code since} to
     * {@code now} (epoch millis; events outside this window are ignored).
     *
     * <p>Allowed events are ignored — only blocked requests matter for the
     * badge. The returned map is keyed by the normalised host. Hosts already in
     * {@code pageCounts} are raised to their count across all apps; other hosts
     * are added only for events from {@code appFilter} (none when it is null).
     */
    public static Map<String, Integer> mergeCounts(Map<String, Integer> pageCounts,
                                                   List<FirewallLog.Event> shown,
                                                   String appFilter,
                                                   long since,
                                                   long now)
    {
        // A LinkedHashMap keeps insertion order: seeded hosts come first, then added hosts in the
        // order their first qualifying event appears.
        Map<String, Integer> out = new LinkedHashMap<>();
        // First, the given per-host counts, keeping only positive ones.
        if (pageCounts != null)
        {
            for (Map.Entry<String, Integer> entry : pageCounts.entrySet())
            {
                // Null keys or values, hosts that are empty after normalising, and counts of zero
                // or less are dropped. Two keys that normalise to the same host keep the later
                // value.
                if (entry.getKey() == null || entry.getValue() == null) continue;
                String host = normaliseHost(entry.getKey());
                if (host.isEmpty()) continue;
                int count = entry.getValue();
                if (count <= 0) continue;
                out.put(host, count);
            }
        }
        // Only these seeded hosts are raised to their all-app count below.
        Set<String> seeded = new HashSet<>(out.keySet());
        // Then refine from the event list: count blocked events in the window.
        if (shown != null)
        {
            for (FirewallLog.Event e : shown)
            {
                if (!e.blocked) continue;
                // The window includes both ends, since only times strictly before since or after
                // now are skipped.
                if (e.time < since || e.time > now) continue;
                String host = normaliseHost(e.dest);
                if (host.isEmpty()) continue;
                Integer existing = out.get(host);
                if (existing == null)
                {
                    // An added host already holds its full count for appFilter, so its later
                    // events leave it as it is.
                    if (appFilter != null && appFilter.equals(e.app))
                        out.put(host, countForHost(shown, host, appFilter, since, now));
                }
                else if (seeded.contains(host))
                {
                    // Known host: count across all apps and keep the larger figure.
                    int countAcrossApps = countForHostAnyApp(shown, host, since, now);
                    // Counts are only raised, never lowered. Example: a seed of 2 with three
                    // blocked events for the host in the window becomes 3, while a seed of 5 stays
                    // 5.
                    if (countAcrossApps > existing) out.put(host, countAcrossApps);
                }
            }
        }
        return out;
    }

    /** Blocked-request count for one host across all apps in the window. */
    static int countForHostAnyApp(List<FirewallLog.Event> shown, String host, long since, long now)
    {
        int n = 0;
        for (FirewallLog.Event e : shown)
        {
            if (!e.blocked) continue;
            if (e.time < since || e.time > now) continue;
            if (host.equals(normaliseHost(e.dest))) n++;
        }
        return n;
    }

    /**
     * Counts the blocked events for {@code host} within the window, optionally
     * restricted to one {@code app}.
     */
    static int countForHost(List<FirewallLog.Event> shown, String host,
                            String app, long since, long now)
    {
        int n = 0;
        for (FirewallLog.Event e : shown)
        {
            if (!e.blocked) continue;
            if (e.time < since || e.time > now) continue;
            // A null app counts events from every app.
            if (app != null && !app.equals(e.app)) continue;
            if (host.equals(normaliseHost(e.dest))) n++;
        }
        return n;
    }

    /** The total badge value — sum of the positive per-host counts. */
    public static int total(Map<String, Integer> counts)
    {
        int sum = 0;
        if (counts == null) return 0;
        for (Integer v : counts.values())
        {
            if (v != null && v > 0) sum += v;
        }
        return sum;
    }

    /** The toolbar label for a total: "" if zero, "99+" over 99, else the number. */
    public static String label(int total)
    {
        if (total <= 0) return "";
        // Example: 99 gives "99" and 100 gives "99+". Zero and negative totals give an empty
        // label.
        if (total > MAX_BADGE) return "99+";
        return String.valueOf(total);
    }

    /**
     * Entries for a per-page breakdown, busiest host first (ties broken by host
     * name so the order is stable). Returns an empty list for a null map.
     */
    public static List<Map.Entry<String, Integer>> sorted(Map<String, Integer> counts)
    {
        List<Map.Entry<String, Integer>> out = new ArrayList<>();
        if (counts != null) out.addAll(counts.entrySet());
        Collections.sort(out, new Comparator<Map.Entry<String, Integer>>()
        {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b)
            {
                int av = a.getValue() == null ? 0 : a.getValue();
                int bv = b.getValue() == null ? 0 : b.getValue();
                // Null values sort as 0. Example: {b:2, a:2, c:5} sorts as c, a, b.
                if (av != bv) return bv - av;   // higher count first
                return a.getKey().compareTo(b.getKey());
            }
        });
        return out;
    }

    /** Trims, lower-cases and strips a trailing dot. */
    static String normaliseHost(String host)
    {
        if (host == null) return "";
        // Locale.US keeps lower-casing independent of the device language. Example: "
        // Ads.Example.COM. " becomes "ads.example.com". Only one trailing dot is removed.
        String s = host.trim().toLowerCase(Locale.US);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
