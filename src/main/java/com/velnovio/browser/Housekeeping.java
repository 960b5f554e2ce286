/*
 * Time-based policies over plain values: decodeTimes and encodeTimes turn "key=millis" text into
 * an insertion-ordered map and back, and expiredKeys, siteDataStale, shouldAutoSignOut and
 * tokenAgeDays compare such timestamps with a caller-supplied now. A separate "package=version"
 * text store is read by baselineFor and rewritten by withBaseline, keeping at most 32 lines.
 * digestText builds one sentence from counts. Nothing is stored between calls.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure policies: time-based cleanup of permissions and per-site data,
 * security digests, baselines, and auto-sign-out.
 *
 * <p>Time maps are encoded as newline-delimited {@code key=millis} text
 * ({@link #encodeTimes} / {@link #decodeTimes}); every input arrives as
 * plain data, including the current time.</p>
 */
public final class Housekeeping {
    public static final long DAY_MS = 24L * 60L * 60L * 1000L;
    /** Site-granted permissions idle this long expire (30 days). */
    public static final long PERMISSION_EXPIRY_MS = 30L * DAY_MS;
    /** Per-site data older than this counts as stale (90 days). */
    public static final long SITE_DATA_EXPIRY_MS = 90L * DAY_MS;

    private Housekeeping() {
    }

    /** Parse newline-delimited {@code key=millis} text; malformed lines skip. */
    public static Map<String, Long> decodeTimes(String encoded) {
        Map<String, Long> out = new LinkedHashMap<>();
        if (encoded == null) {
            return out;
        }
        for (String line : encoded.split("\n")) {
            // The last "=" splits key from value, so "a=b=5" keeps key "a=b"; a line with no "="
            // or an empty key (eq <= 0) is skipped.
            int eq = line.lastIndexOf('=');
            if (eq <= 0) {
                continue;
            }
            try {
                // A repeated key keeps its last value, at the position of its first appearance in
                // the LinkedHashMap.
                out.put(line.substring(0, eq).trim(),
                        Long.parseLong(line.substring(eq + 1).trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    public static String encodeTimes(Map<String, Long> times) {
        StringBuilder out = new StringBuilder();
        // A null map throws here; an empty map gives an empty string.
        for (Map.Entry<String, Long> entry : times.entrySet()) {
            if (out.length() > 0) {
                out.append('\n');
            }
            out.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return out.toString();
    }

    /** Keys whose timestamp is missing or older than {@code windowMs} relative to now. */
    public static List<String> expiredKeys(Map<String, Long> times,
                                           long nowMs, long windowMs) {
        List<String> expired = new ArrayList<>();
        if (times == null) {
            return expired;
        }
        for (Map.Entry<String, Long> entry : times.entrySet()) {
            // Strictly older than the window expires, e.g. with a 30-day window an entry exactly
            // 30 days old is kept and one 30 days plus 1 ms old is returned.
            if (entry.getValue() == null || nowMs - entry.getValue() > windowMs) {
                expired.add(entry.getKey());
            }
        }
        return expired;
    }

    /** Sites never seen (last-visit 0/absent) count as cleanup candidates. */
    public static boolean siteDataStale(long lastVisitMs, long nowMs) {
        // A zero or negative last visit counts as never seen, so such sites are always stale.
        return lastVisitMs <= 0 || nowMs - lastVisitMs > Housekeeping.SITE_DATA_EXPIRY_MS;
    }

    /**
     * Auto sign-out policy: only acts when enabled, the interval is
     * positive, and there is a prior sign-in to expire.
     */
    public static boolean shouldAutoSignOut(boolean enabled, long lastSignInAtMs,
                                            long nowMs, int maxAgeDays) {
        if (!enabled || maxAgeDays <= 0 || lastSignInAtMs <= 0) {
            return false;
        }
        // maxAgeDays is widened to long before multiplying, e.g. 7 days gives 604800000 ms, and
        // the sign-out fires only once strictly more has passed.
        return nowMs - lastSignInAtMs > maxAgeDays * DAY_MS;
    }

    /** Token age in whole days, or -1 when never issued or issued in the future. */
    public static long tokenAgeDays(long issuedAtMs, long nowMs) {
        if (issuedAtMs <= 0 || nowMs < issuedAtMs) {
            return -1;
        }
        // Whole days round down, e.g. 47 hours gives 1.
        return (nowMs - issuedAtMs) / DAY_MS;
    }

    // --- Baselines -----------------------------------------------------

    /** Stored value for a key, or null. */
    public static String baselineFor(String encoded, String packageName) {
        if (encoded == null || packageName == null) {
            return null;
        }
        for (String line : encoded.split("\n")) {
            int eq = line.indexOf('=');
            // The key is cut at the first "=" and must match exactly, case included; the first
            // matching line wins.
            if (eq > 0 && line.substring(0, eq).equals(packageName)) {
                return line.substring(eq + 1);
            }
        }
        return null;
    }

    /** Encoded baselines with one package replaced (others preserved). */
    public static String withBaseline(String encoded, String packageName, String packageVersion) {
        StringBuilder out = new StringBuilder();
        if (encoded != null) {
            for (String line : encoded.split("\n")) {
                int eq = line.indexOf('=');
                // Drops lines with no "=" or an empty key, blank lines, and any older line for
                // this package, so the new pair is appended once at the end.
                if (eq <= 0 || line.substring(0, eq).equals(packageName)
                        || line.trim().isEmpty()) {
                    continue;
                }
                if (out.length() > 0) {
                    out.append('\n');
                }
                out.append(line);
            }
        }
        if (out.length() > 0) {
            out.append('\n');
        }
        out.append(packageName).append('=').append(packageVersion);
        // Keep only the newest 32 lines.
        String result = out.toString();
        // The new pair is always last, so keeping the final 32 lines discards the oldest entries
        // and never the one just written.
        String[] lines = result.split("\n");
        if (lines.length > 32) {
            StringBuilder bounded = new StringBuilder();
            for (int i = lines.length - 32; i < lines.length; i++) {
                if (bounded.length() > 0) {
                    bounded.append('\n');
                }
                bounded.append(lines[i]);
            }
            return bounded.toString();
        }
        return result;
    }

    /** Summary sentence for the security digest. */
    public static String digestText(int blocked, int apps,
                                    int autoFixed, int needsDecision,
                                    String proxyMode) {
        // The sentence begins with WeeklySummary.format for the blocked and app counts; the parts
        // below are appended only for positive counts, in singular or plural.
        StringBuilder out = new StringBuilder(
                WeeklySummary.format(new WeeklySummary.Summary(blocked, apps)));
        if (autoFixed > 0) {
            out.append(' ').append(autoFixed).append(autoFixed == 1
                ? " issue fixed automatically."
                : " issues fixed automatically.");
        }
        if (needsDecision > 0) {
            out.append(' ').append(needsDecision).append(needsDecision == 1
                ? " item needs your decision on the security dashboard."
                : " items need your decision on the security dashboard.");
        }
        // A null, empty, "Off" or "Off (direct)" (the label for no proxy) mode adds nothing.
        if (proxyMode != null && !proxyMode.isEmpty() && !proxyMode.equals("Off")
                && !proxyMode.equals("Off (direct)")) {
            out.append(" Proxy: ").append(proxyMode).append('.');
        }
        return out.toString();
    }
}
