/*
 * Holds the Android-free rules the automatic blocklist refresh runs on. Two clock gates decide
 * whether to run: one needs a week since the last stored list, the other a day since the last
 * network attempt. A parser turns raw filter or hosts-file lines into a lowercase host set, and a
 * size-and-format gate must pass that set before it may replace the active list. Helpers turn a
 * "dd MMM yyyy" stamp into epoch millis, a day count or a short freshness phrase. Every method is
 * static and stateless, so callers pass the current time in and each decision can be checked with
 * fixed numbers.
 */
package com.velnovio.browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure rules behind the weekly automatic ad-block list refresh: when a
 *  refresh is due, daily retry spacing, host parsing, the verification gate
 *  for downloaded lists, and the stamp date format — split out of
 *  {@link BlocklistRefreshWorker} so they can be unit-tested.
 *
 *  The download sources are fixed, well-known list CDNs rather than a
 *  user-entered URL. */
public final class BlocklistRefresh {

    /**
     * The constants below give DAY_MS = 86,400,000 and REFRESH_INTERVAL_MS = 604,800,000; the
     * scheduler reuses the latter as its alarm period, so the alarm and isDue run on the same
     * weekly clock.
     */
    private BlocklistRefresh() {}

    /** One day in milliseconds. */
    public static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Refresh cadence: weekly. */
    public static final long REFRESH_INTERVAL_MS = 7 * DAY_MS;

    /** Minimum spacing between actual network attempts. */
    public static final long ATTEMPT_THROTTLE_MS = DAY_MS;

    /** Below this many parsed hosts a "list" is assumed to be an error page, a
     *  truncated download or garbage — storing it would silently gut every
     *  ad block, so the weekly refresh keeps the previous list instead. */
    public static final int MIN_HOSTS = 1000;

    /** DNS host label check used to reject malformed entries before they
     *  ever reach the blocklist. */
    private static final Pattern HOSTNAME = Pattern.compile(
            "^[a-z0-9]([a-z0-9\\-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9\\-]*[a-z0-9])?)+$");

    /** Host-anchor rule: {@code ||host^}, optionally followed by modifiers
     *  that are ignored (treated as a plain host block). */
    private static final Pattern RULE = Pattern.compile("^\\|\\|([A-Za-z0-9_.\\-]+)\\^");

    /** Fixed EasyList / EasyPrivacy CDN sources; all of them are required. */
    public static final String[] DOWNLOAD_URLS = {
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easylist/easylist_adservers.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easylist/easylist_thirdparty.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easylist/easylist_general_block.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easylist/easylist_specific_block.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easylist_adult/adult_adservers.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easylist_adult/adult_thirdparty.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easyprivacy/easyprivacy_general.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easyprivacy/easyprivacy_thirdparty.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easyprivacy/easyprivacy_trackingservers.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easyprivacy/easyprivacy_trackingservers_general.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easyprivacy/easyprivacy_trackingservers_thirdparty.txt",
            "https://cdn.jsdelivr.net/gh/easylist/easylist@master/easyprivacy/easyprivacy_trackingservers_international.txt",
    };

    /** Optional phishing blocklist sources; a failure to fetch one of them
     *  does not fail the refresh. */
    public static final String[] EXTRA_URLS = {
            "https://phishing.army/download/phishing_army_blocklist.txt",
            "https://phishing.army/download/phishing_army_blocklist_extended.txt",
    };

    /** A refresh is due once {@link #REFRESH_INTERVAL_MS} has passed since the
     *  last success — or always, when there was none. A clock that moved
     *  backwards is never "due". */
    public static boolean isDue(long lastUpdatedAtMs, long nowMs) {
        // A stored stamp of zero or below means no success was ever recorded, so a fresh install
        // refreshes on its first check.
        if (lastUpdatedAtMs <= 0) return true; // never refreshed
        if (nowMs < lastUpdatedAtMs) return false; // clock skew: don't hammer
        // Inclusive at the boundary: with last = 1,000 and now = 604,801,000 the gap equals the
        // interval and the refresh is due, while one millisecond earlier it is not. After a
        // backward clock jump nothing is due until the clock reaches last + 7 days again.
        return nowMs - lastUpdatedAtMs >= REFRESH_INTERVAL_MS;
    }

    /** A network attempt is allowed once the daily throttle has passed since
     *  the last one — or always, when there was none. A clock that moved
     *  backwards never allows an attempt. */
    public static boolean isAttemptAllowed(long lastAttemptAtMs, long nowMs) {
        if (lastAttemptAtMs <= 0) return true;   // never attempted
        if (nowMs < lastAttemptAtMs) return false; // clock skew: don't hammer
        // Same shape as isDue with a one-day gap: an attempt 86,400,000 ms after the previous one
        // is allowed, at 86,399,999 ms it is not. The worker stamps the attempt before
        // downloading, so even a failed attempt starts this wait.
        return nowMs - lastAttemptAtMs >= ATTEMPT_THROTTLE_MS;
    }

    /** Distils raw list lines into the host set the blocker consumes.
     *  Comments ({@code #} / {@code !}), blank lines and exception rules
     *  ({@code @@}) are skipped; {@code ||host^} anchors and plain hosts
     *  file rows ({@code 0.0.0.0 host} / {@code 127.0.0.1 host}) are both
     *  understood. Invalid entries are dropped. */
    public static java.util.Set<String> parseHosts(java.util.List<String> lines) {
        // A HashSet collapses a host listed by several sources into one entry, so the size later
        // compared with MIN_HOSTS counts distinct hosts.
        java.util.Set<String> hosts = new java.util.HashSet<>();
        // Returns before the fixed host is added, so a null list gives an empty set that
        // verifyHosts rejects.
        if (lines == null) return hosts;
        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("@@")) continue; // exception / unblock rule
            if (line.startsWith("#") || line.startsWith("!")) continue; // comment
            String host = null;
            // RULE is anchored at the start and needs only the leading part, so modifiers after
            // the ^ are ignored: "||Ads.Example.com^$script" yields "Ads.Example.com".
            // "||example.com/ads^" does not match, falls through to the hosts-file path and fails
            // the hostname check there.
            Matcher m = RULE.matcher(line);
            if (m.find()) {
                host = m.group(1);
            } else {
                // hosts-file row: "0.0.0.0 host [alias ...]" or "127.0.0.1 host".
                String body = line.toLowerCase(java.util.Locale.US);
                if (body.startsWith("0.0.0.0 ") || body.startsWith("127.0.0.1 ")) {
                    body = body.substring(body.indexOf(' ') + 1).trim();
                }
                int sp = body.indexOf(' ');
                String first = sp >= 0 ? body.substring(0, sp) : body;
                if (isValidHostname(first)) host = first;
            }
            if (host == null) continue;
            // Lowercasing matters for the RULE path, which keeps the case it matched; edge dots
            // are cut so "||.example.com^" stores "example.com".
            String h = host.toLowerCase(java.util.Locale.US).replaceAll("^\\.+|\\.+$", "");
            // A real host has at least one dot and a letter (drops a bare IP fragment), and an
            // anchor rule's host must pass the same hostname check as a hosts-file row.
            if (h.contains(".") && h.matches(".*[a-z].*") && isValidHostname(h)) hosts.add(h);
        }
        // Always keep DoubleClick blocked, whatever the lists contain.
        hosts.add("doubleclick.net");
        // The fixed host is added only on the non-null path, so an empty but non-null line list
        // yields a one-host set that verifyHosts still rejects.
        return hosts;
    }

    /** True only for a well-formed hostname with at least two labels of
     *  alphanumeric/hyphen characters. */
    public static boolean isValidHostname(String host) {
        if (host == null) return false;
        String h = host.trim().toLowerCase(java.util.Locale.US);
        // HOSTNAME wants each label to start and end with a letter or digit, hyphens only inside,
        // and at least one dot, so "localhost", "-ads.example.com" and "a..b" fail. The pattern
        // knows only lowercase, hence the lowercasing, and the trim lets " Ads.Example.com " pass.
        return HOSTNAME.matcher(h).matches();
    }

    /** Verification gate for a freshly-downloaded, parsed host set: it must be
     *  big enough to be a real list (not an error page) AND every host must be
     *  a valid hostname. */
    public static boolean verifyHosts(java.util.Set<String> hosts) {
        // The fixed host parseHosts always adds is part of this count: 999 other distinct hosts
        // plus it make exactly 1,000 and pass, 998 do not.
        if (hosts == null || hosts.size() < MIN_HOSTS) return false;
        for (String h : hosts) {
            // One bad entry rejects the whole set rather than being dropped. parseHosts already
            // drops every entry that fails the hostname rule, so a set it built passes this loop.
            if (!isValidHostname(h)) return false;
        }
        return true;
    }

    /** Parses a stamp date in the form "dd MMM yyyy" (optionally followed by
     *  a " (...)" suffix) into a UTC epoch-millis timestamp; 0 when missing
     *  or unparseable. */
    public static long parseStampDate(String raw) {
        if (raw == null) return 0;
        String s = raw.trim();
        // Strip a trailing relative suffix such as " (3 days ago)".
        int paren = s.indexOf(" (");
        // Only the text before the first " (" is kept, so a stamp followed by " (3 days ago)"
        // parses as the bare date.
        if (paren >= 0) s = s.substring(0, paren).trim();
        if (s.isEmpty()) return 0;
        // A new formatter per call, because SimpleDateFormat carries mutable parse state and is
        // not thread-safe; Locale.US fixes English month abbreviations whatever the device
        // language.
        java.text.SimpleDateFormat fmt =
                new java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.US);
        // UTC makes the result midnight of that day in UTC regardless of the device time zone, so
        // daysAgo counts from that instant.
        fmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Strict parsing rejects impossible values such as day 32 instead of rolling them into the
        // next month.
        fmt.setLenient(false);
        try {
            java.util.Date d = fmt.parse(s);
            // Both the null branch and the catch map to 0, which daysAgo and freshnessText treat
            // as a missing stamp.
            return d != null ? d.getTime() : 0;
        } catch (java.text.ParseException ignored) {
            return 0;
        }
    }

    /** Whole days from {@code tsMs} to {@code nowMs}; 0 for a
     *  missing/future timestamp. */
    public static long daysAgo(long tsMs, long nowMs) {
        if (tsMs <= 0 || nowMs < tsMs) return 0;
        // Integer division floors: 47 hours (169,200,000 ms) gives 1, and 6 days 23 hours gives 6.
        return (nowMs - tsMs) / DAY_MS;
    }

    /** Human freshness: "today" / "yesterday" / "N days ago". */
    public static String freshnessText(long tsMs, long nowMs) {
        long days = daysAgo(tsMs, nowMs);
        // Zero covers a stamp under a day old and also a missing or future one, so an unknown
        // stamp reads "today".
        if (days <= 0) return "today";
        if (days == 1) return "yesterday";
        return days + " days ago";
    }
}
