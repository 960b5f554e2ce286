/*
 * Keeps temporary domain allowances as a map from domain to expiry time, and every mutator copies
 * its input into a fresh HashMap and returns that, leaving the caller's map untouched. allow
 * stamps a normalised domain with now plus fifteen minutes and prunes expired entries, remove
 * drops one, and isAllowed checks a domain and each parent against the clock the caller passes in.
 * encode and decode round-trip the map through a JSON object for storage, normalising keys on both
 * sides so stored and looked-up forms agree.
 */
package com.velnovio.browser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Temporary per-domain allowances ("allow this domain for N minutes") without
 * permanent whitelisting. {@code Map<domain, expiryEpochMs>}; a domain counts as
 * allowed at time {@code now} while {@code now < expiry} (exclusive at the
 * boundary).
 */
public final class AllowOnce {

    /** How long "allow this domain now" holds. */
    public static final long ALLOW_TTL_MS = 15L * 60L * 1000L;

    private AllowOnce() { }

    /** True when {@code domain} — or any of its parent domains — is in
     *  the map and {@code now < expiry}. */
    public static boolean isAllowed(Map<String, Long> allowed, String domain, long now) {
        if (allowed == null || allowed.isEmpty() || domain == null || domain.isEmpty()) return false;
        String h = domain.trim().toLowerCase(Locale.US);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        while (!h.isEmpty()) {
            Long expiry = allowed.get(h);
            // Example: an entry "example.com" expiring at 1000 allows "cdn.example.com" at now 999
            // but not at 1000; an expired entry for the host itself does not stop the walk, so a
            // live parent entry still allows it.
            if (expiry != null && now < expiry) return true;
            int dot = h.indexOf('.');
            if (dot < 0) break;
            h = h.substring(dot + 1);
        }
        return false;
    }

    /** A new map with {@code domain} allowed until {@code now + ALLOW_TTL_MS}
     *  (expired entries pruned). */
    public static Map<String, Long> allow(Map<String, Long> allowed, String domain, long now) {
        Map<String, Long> out = new HashMap<>();
        if (allowed != null) out.putAll(allowed);
        String d = normaliseDomain(domain);
        // A null or blank domain returns the copy without pruning it.
        if (d.isEmpty()) return out;
        // With ALLOW_TTL_MS of 900,000, allowing at now 1000 stores 901000; allowing the same
        // domain again resets the expiry to now plus the TTL rather than adding to it.
        out.put(d, now + ALLOW_TTL_MS);
        return prune(out, now);
    }

    /** A new map without {@code domain}. */
    public static Map<String, Long> remove(Map<String, Long> allowed, String domain) {
        Map<String, Long> out = new HashMap<>();
        if (allowed != null) out.putAll(allowed);
        // The key is normalised the same way allow stored it, so removing "*.Example.com." deletes
        // "example.com".
        out.remove(normaliseDomain(domain));
        return out;
    }

    /** A new map with expired entries (expiry ≤ now) dropped: live exactly
     *  when {@code now < expiry}. */
    public static Map<String, Long> prune(Map<String, Long> allowed, long now) {
        Map<String, Long> out = new HashMap<>();
        if (allowed == null) return out;
        for (Map.Entry<String, Long> e : allowed.entrySet()) {
            // Entries with a null key or expiry are dropped from the result.
            if (e.getKey() == null || e.getValue() == null) continue;
            if (now < e.getValue()) out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    /** JSON object: domain → epoch-ms expiry. Domains are lowercased/stripped
     *  first; blank domains are skipped. */
    public static String encode(Map<String, Long> allowed) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        if (allowed != null) {
            for (Map.Entry<String, Long> e : allowed.entrySet()) {
                if (e.getKey() == null || e.getValue() == null) continue;
                String d = normaliseDomain(e.getKey());
                if (d.isEmpty()) continue;
                if (!first) sb.append(',');
                sb.append(JsonCodec.quote(d)).append(':').append(e.getValue());
                first = false;
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /** Parse the {@link #encode} format. Blank, malformed or non-object input
     *  yields what was read so far (never throws). Keys are normalised. */
    public static Map<String, Long> decode(String json) {
        Map<String, Long> out = new HashMap<>();
        if (json == null || json.isEmpty()) return out;
        try {
            JsonCodec.JsonObject obj = JsonCodec.parseObject(json);
            if (obj == null) return out;
            for (String key : obj.keys()) {
                String d = normaliseDomain(key);
                if (d.isEmpty()) continue;
                // 0L is passed as the default; an expiry of 0 counts as already expired for any
                // positive now.
                out.put(d, obj.longNumber(key, 0L));
            }
        } catch (Exception ignored) {
            return out;
        }
        return out;
    }

    /**
     * Trims, lower-cases, then strips one leading "*." and one trailing dot, so " *.Example.COM. "
     * becomes "example.com"; null becomes the empty string, which callers treat as nothing to
     * store or encode.
     */
    static String normaliseDomain(String domain) {
        if (domain == null) return "";
        String d = domain.trim().toLowerCase(Locale.US);
        if (d.startsWith("*.")) d = d.substring(2);
        if (d.endsWith(".")) d = d.substring(0, d.length() - 1);
        return d;
    }
}
