/*
 * Groups pure helpers for tab hibernation, settings flags, a DNS response cache and a Bloom
 * filter. The two static methods decide from their arguments alone. DnsCache and Bloom hold state
 * and do no locking of their own.
 */
package com.velnovio.browser;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

public final class TechCore {

    private TechCore() {}

    /** Pure: may this IDLE tab be hibernated? (never pinned, never an AUDIBLE tab, idle 30min+, over soft cap). */
    public static boolean shouldHibernate(int tabCount, int softCap, boolean pinned,
                                          boolean audible, long lastActiveMs, long nowMs) {
        if (pinned || audible) return false;
        if (tabCount <= softCap) return false;
        // The idle test is strict: with softCap 10 and 11 tabs, a tab idle 31 minutes hibernates,
        // but one idle exactly 30 minutes does not.
        return nowMs - lastActiveMs > 30 * 60_000L;
    }

    /** Pure: is a settings flag enabled? Absent or null input -> true. */
    public static boolean flagEnabled(String json, String flag) {
        if (json == null || flag == null) return true;
        String key = "\"" + flag + "\"";
        int i = json.indexOf(key);
        if (i < 0) return true;
        // Looks only at up to 24 characters after the quoted key, cut at the next comma or closing
        // brace so the next key's value is not read. For example, {"ads":false} gives :false,
        // which contains "false", so the flag reads as off.
        String tail = json.substring(i + key.length(), Math.min(json.length(), i + key.length() + 24))
                .split("[,}]")[0];
        return !tail.contains("false");
    }

    /** Bounded DNS cache; whole map cleared at capacity. */
    public static final class DnsCache {
        private static final class Entry {
            byte[] response;
            long expiresAt;
        }

        private final int cap;
        private final Map<String, Entry> map = new HashMap<>();

        public DnsCache(int cap) {
            this.cap = cap;
        }

        public void put(String qnameLower, byte[] response, long ttlMs, long nowMs) {
            // Reaching capacity empties the whole map before the new entry goes in, so with cap at
            // least 1 the cache never holds more than cap entries.
            if (map.size() >= cap) map.clear();
            Entry e = new Entry();
            e.response = response;
            // A negative TTL counts as zero, so the entry expires at nowMs and a get at that same
            // time returns null and evicts it.
            e.expiresAt = nowMs + Math.max(0L, ttlMs);
            map.put(qnameLower, e);
        }

        /** The cached RESPONSE bytes, or null if absent/expired (stale entry evicted). */
        public byte[] get(String qnameLower, long nowMs) {
            Entry e = map.get(qnameLower);
            if (e == null) return null;
            if (nowMs >= e.expiresAt) { map.remove(qnameLower); return null; }
            return e.response;
        }

        public int size() { return map.size(); }
    }

    /** Simple double-hash Bloom filter; false-positive rate tuned by bits-per-item + hash count. */
    public static final class Bloom {
        private final BitSet bits;
        private final int size;
        private final int hashes;

        public Bloom(int expectedItems, int bitsPerItem, int hashes) {
            // At least 1024 bits are allocated; for example, 1000 items at 10 bits each gives
            // 10000.
            this.size = Math.max(1024, expectedItems * bitsPerItem);
            this.bits = new BitSet(size);
            this.hashes = hashes;
        }

        private int index(String s, int i) {
            int h1 = s.hashCode();
            int h2 = (h1 >>> 16) ^ (h1 * 31 + 0x9E3779B9 * i);
            // floorMod keeps the bit index in 0..size-1 even when the int arithmetic goes
            // negative, and each i shifts the probe by a further multiple of h2.
            return Math.floorMod(h1 + i * h2, size);
        }

        public void add(String s) {
            for (int i = 0; i < hashes; i++) bits.set(index(s, i));
        }

        /** True = "maybe present" (could false-positive); false = definitely absent. */
        public boolean mightContain(String s) {
            // Any unset probe bit proves the string was never added.
            for (int i = 0; i < hashes; i++) if (!bits.get(index(s, i))) return false;
            return true;
        }
    }
}
