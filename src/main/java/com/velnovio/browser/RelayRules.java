/*
 * Holds block lists for domains, IPs and app packages as one versioned JSON object kept through
 * Stores. load parses that object into a Rules value, and a missing blob or any parse failure
 * gives the empty version-0 set. applyIfNewer writes a replacement only when its version is higher
 * than the stored one, and stringSet normalises entries both on the way in and again on load. The
 * is*Blocked helpers then test a host, IP or package against those sets.
 */
package com.velnovio.browser;

import android.content.Context;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Domain / IP / app block rules, persisted as a JSON blob in
 * {@link Stores#getRelayRulesJson}.
 *
 * Consumers use the set to:
 *  - match destination IPs against {@link Rules#blockIps};
 *  - match hosts against {@link Rules#blockDomains} (incl. subdomains);
 *  - match packages against {@link Rules#blockApps}.
 *
 * A blob that cannot be parsed is treated as empty.
 */
public final class RelayRules {

    private RelayRules() {}

    /** Parsed view of the current blocked set. */
    public static final class Rules {
        /**
         * The empty or never-stored set has version 0, so any positive version counts as newer.
         */
        public final int version;
        public final Set<String> blockDomains; // lowercase
        public final Set<String> blockIps;     // lowercase, IPv6-shaped entries normalised
        public final Set<String> blockApps;    // lowercase package ids
        public Rules(int version, Set<String> blockDomains, Set<String> blockIps, Set<String> blockApps) {
            this.version = version;
            this.blockDomains = blockDomains;
            this.blockIps = blockIps;
            this.blockApps = blockApps;
        }
        /**
         * Returns unmodifiable empty sets, unlike the TreeSets that load builds.
         */
        public static Rules empty() {
            return new Rules(0, Collections.emptySet(), Collections.emptySet(), Collections.emptySet());
        }
    }

    /** Load the current rules from persistence (empty if never stored). */
    public static Rules load(Context ctx) {
        String json = Stores.getRelayRulesJson(ctx);
        if (json == null) return Rules.empty();
        try {
            // The opt* calls turn missing keys into version 0 and empty sets, so only malformed
            // JSON reaches the catch.
            JSONObject o = new JSONObject(json);
            return new Rules(
                    o.optInt("version", 0),
                    stringSet(o.optJSONArray("block_domains")),
                    stringSet(o.optJSONArray("block_ips")),
                    stringSet(o.optJSONArray("block_apps")));
        } catch (Exception ignored) {
            // A corrupt blob is treated as empty.
            return Rules.empty();
        }
    }

    /**
     * Apply an incoming rules payload if its version is strictly newer than
     * what we already hold. Returns true when persisted. Older/equal versions
     * are ignored.
     */
    public static boolean applyIfNewer(Context ctx, JSONObject payload, int version) {
        // The version comes from the argument, not from the payload, and zero or a negative value
        // is rejected outright.
        if (payload == null || version <= 0) return false;
        Rules current = load(ctx);
        // Example: with version 5 stored, versions 5 and 4 are ignored and 6 is written.
        if (version <= current.version) return false;
        Set<String> domains = stringSet(payload.optJSONArray("block_domains"));
        Set<String> ips = stringSet(payload.optJSONArray("block_ips"));
        Set<String> apps = stringSet(payload.optJSONArray("block_apps"));
        try {
            JSONObject stored = new JSONObject();
            stored.put("version", version);
            // TreeSet order writes the arrays sorted and deduplicated.
            stored.put("block_domains", new JSONArray(domains));
            stored.put("block_ips", new JSONArray(ips));
            stored.put("block_apps", new JSONArray(apps));
            Stores.setRelayRulesJson(ctx, stored.toString());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static Set<String> stringSet(JSONArray a) {
        Set<String> out = new TreeSet<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            String v = a.optString(i);
            if (v == null) continue;
            // Trimming and lower-casing make lookups compare in one case, and blank entries are
            // dropped.
            v = v.trim().toLowerCase(Locale.US);
            if (v.isEmpty()) continue;
            // Entries containing ':' are canonicalised via PacketUtils so they
            // compare against normalised IPs in isIpBlocked.
            if (v.contains(":")) {
                // Only entries containing a colon are passed on; IPv4 addresses and domains are
                // stored as trimmed lower-case text.
                v = PacketUtils.normalizeIp(v);
            }
            out.add(v);
        }
        return out;
    }

    /** True if {@code host} (lowercased) or any parent domain is in {@code domains}. */
    public static boolean isDomainBlocked(Set<String> domains, String host) {
        if (host == null || host.isEmpty() || domains == null || domains.isEmpty()) return false;
        String h = host.toLowerCase(Locale.US);
        // One trailing dot is removed so that "example.com." compares like "example.com".
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        // Exact + every parent suffix (so blocking "example.com" also blocks
        // "ads.example.com").
        while (!h.isEmpty()) {
            // Example: for "a.ads.example.com" the loop tests that name, then "ads.example.com",
            // "example.com" and "com", and stops once no dot remains. Labels are dropped whole, so
            // blocking "example.com" does not block "notexample.com".
            if (domains.contains(h)) return true;
            int dot = h.indexOf('.');
            if (dot < 0) break;
            h = h.substring(dot + 1);
        }
        return false;
    }

    public static boolean isIpBlocked(Set<String> ips, String ip) {
        // Exact string match only: the IP must already be in the normalised form that stringSet
        // stored, because no lower-casing or normalising happens here.
        return ip != null && ips != null && ips.contains(ip);
    }

    /**
     * True when {@code pkg} is in {@code apps}. {@code null} or
     * {@code "unknown"} never counts as blocked.
     */
    public static boolean isAppBlocked(Set<String> apps, String pkg) {
        // pkg is lower-cased like the stored ids before the lookup.
        if (pkg == null || pkg.equals("unknown")) return false;
        return apps != null && apps.contains(pkg.toLowerCase(Locale.US));
    }
}
