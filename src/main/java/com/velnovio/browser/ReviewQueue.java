/*
 * Turns firewall log events into a sorted list of destinations for review, and converts the user's
 * block/allow decisions to and from a JSON string. flagged groups events by normalised destination
 * and drops groups that are decided, domain-like, multicast or the firewall's own addresses. It
 * then asks reasonFor for a single reason and sums each group into a Flagged record with counts,
 * ports, time span and top app. Every address check runs the input through normaliseDest and
 * parseIpv4, so trimming, lowercasing and the trailing-dot rule are the same everywhere. Decision
 * maps move as copies: recordDecision adds to a copy, encodeDecisions writes it, decodeDecisions
 * reads it back, and flagged takes it to skip destinations already decided.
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
import java.util.TreeSet;

/**
 * Builds the review report of destinations worth a human look: private or
 * reserved IP literals, unusual ports, and IPs seen repeatedly. Also holds
 * the encoding of the user's block/allow decisions.
 *
 * <p>This is a pure function over the events handed to it plus an in-memory
 * decision map: it holds no state and has no Android dependencies.
 */
public final class ReviewQueue {
    /** How many events from one destination flag it as persistent. */
    public static final int PERSISTENT_MIN = 3;

    /** Standard/privileged ports treated as "usual". Anything else is unusual. */
    public static final Set<Integer> USUAL_PORTS = new HashSet<Integer>();

    static {
        // 80/443/53/853: web + DNS. 5228/5222/5223: push/messaging.
        // 25/110/143/465/587/993/995: mail. 22/21: ssh/ftp. 123: NTP.
        // 8080/8443: common alt-HTTP(S). 1935: RTMP. 3478/5349: STUN/TURN.
        int[] ports = { 80, 443, 53, 853, 5228, 5222, 5223, 25, 110, 143,
                993, 995, 465, 587, 22, 21, 123, 8080, 8443, 1935, 3478,
                5349 };
        // Filled once when the class loads; isUsualPort reads this set directly.
        for (int p : ports) USUAL_PORTS.add(p);
    }

    private ReviewQueue() {}

    /**
     * Exact membership test: 0 and negative values are never in the set, so callers that use 0 for
     * "no port" must filter it first, as reasonFor does.
     */
    public static boolean isUsualPort(int port) {
        return USUAL_PORTS.contains(port);
    }

    /** One flagged destination and why it landed in the report. */
    public static final class Flagged {
        /**
         * Normalised key (trimmed, lowercased, trailing dot removed), the same form used as keys
         * in the decision map.
         */
        public final String dest;
        /** Most frequent app behind this destination's traffic. */
        public final String app;
        /** "persistent-ip", "private-ip", or "unusual-port". */
        public final String reason;
        /**
         * Number of events grouped under dest; also the primary sort key in flagged.
         */
        public final int total;
        /**
         * How many of those events had their blocked flag set.
         */
        public final int blocked;
        /**
         * Distinct positive ports in ascending order, copied from a TreeSet; empty when every
         * event had port 0 or less.
         */
        public final List<Integer> ports;
        /**
         * Earliest event time, or 0 if the sentinel in flagged was never replaced.
         */
        public final long firstSeen;
        public final long lastSeen;

        /**
         * Package-private, so within this package only flagged builds these records.
         */
        Flagged(String dest, String app, String reason, int total, int blocked,
                List<Integer> ports, long firstSeen, long lastSeen) {
            this.dest = dest;
            this.app = app;
            this.reason = reason;
            this.total = total;
            this.blocked = blocked;
            this.ports = ports;
            this.firstSeen = firstSeen;
            this.lastSeen = lastSeen;
        }

        /**
         * Always false for records built by flagged, because domain-like keys are dropped before
         * grouping.
         */
        public boolean isDomain() {
            return PerAppNetwork.isDomainLike(dest);
        }
    }

    /** One persisted decision. */
    public static final class Decision {
        public final String dest;   // normalised destination key
        public final String action; // "block" or "allow"
        /**
         * Milliseconds value passed to recordDecision or read back from the "t" field.
         */
        public final long time;

        /**
         * Package-private; recordDecision and decodeDecisions create these only after checking
         * that the action is "block" or "allow".
         */
        Decision(String dest, String action, long time) {
            this.dest = dest;
            this.action = action;
            this.time = time;
        }
    }

    /**
     * Build the flagged list, most events first. A destination appears at
     * most once: a private/reserved literal is always reportable; else an
     * unusual port trips it; else repeated events do. Already-decided
     * destinations, domains, multicast and the firewall's own addresses
     * are excluded.
     */
    public static List<Flagged> flagged(List<FirewallLog.Event> events,
                                        Map<String, Decision> decided) {
        // Maps each normalised destination to its events; HashMap order does not matter because
        // the output is sorted at the end.
        Map<String, List<FirewallLog.Event>> byDest =
                new HashMap<String, List<FirewallLog.Event>>();
        if (events != null) {
            for (FirewallLog.Event e : events) {
                String dest = normaliseDest(e.dest);
                // Null or blank destinations normalise to "" and are skipped.
                if (dest.isEmpty()) continue;
                // decided is keyed by normalised destination, as recordDecision and
                // decodeDecisions build it; a null map means nothing has been decided.
                if (decided != null && decided.containsKey(dest)) continue;
                // Domains are left off the report.
                if (PerAppNetwork.isDomainLike(dest)) continue;
                // Multicast discovery isn't a decision-worthy destination.
                if (isMulticastIp(dest)) continue;
                // The firewall's own addresses aren't a destination anyone decides on.
                if (isFirewallOwnAddress(dest)) continue;
                List<FirewallLog.Event> list = byDest.get(dest);
                if (list == null) {
                    list = new ArrayList<FirewallLog.Event>();
                    byDest.put(dest, list);
                }
                list.add(e);
            }
        }

        List<Flagged> out = new ArrayList<Flagged>();
        for (Map.Entry<String, List<FirewallLog.Event>> entry
                : byDest.entrySet()) {
            String dest = entry.getKey();
            List<FirewallLog.Event> evs = entry.getValue();
            // Drops groups with no reason: a public IP, only usual or unknown ports, and fewer
            // than PERSISTENT_MIN events.
            String reason = reasonFor(dest, evs);
            if (reason == null) continue;

            int total = evs.size();
            int blocked = 0;
            // Sentinels; every group has at least one event, so they are replaced unless an event
            // time equals the sentinel itself.
            long first = Long.MAX_VALUE;
            long last = Long.MIN_VALUE;
            Set<Integer> ports = new TreeSet<Integer>();
            Map<String, Integer> appCount = new HashMap<String, Integer>();
            for (FirewallLog.Event e : evs) {
                if (e.blocked) blocked++;
                if (e.time < first) first = e.time;
                if (e.time > last) last = e.time;
                // Port 0 or a negative port means unknown and is not listed.
                if (e.port > 0) ports.add(e.port);
                // A null app is counted as "unknown", the same label used as the default top app.
                String app = e.app != null ? e.app : "unknown";
                Integer c = appCount.get(app);
                appCount.put(app, c == null ? 1 : c + 1);
            }
            // Keeps the app with the highest count. Ties go to whichever app HashMap iteration
            // reaches first, so they have no fixed order. Example: counts {a:2, b:3} give b.
            String topApp = "unknown";
            int topN = -1;
            for (Map.Entry<String, Integer> a : appCount.entrySet()) {
                if (a.getValue() > topN) {
                    topN = a.getValue();
                    topApp = a.getKey();
                }
            }
            out.add(new Flagged(dest, topApp, reason, total, blocked,
                    new ArrayList<Integer>(ports),
                    first == Long.MAX_VALUE ? 0 : first,
                    last == Long.MIN_VALUE ? 0 : last));
        }
        Collections.sort(out, new Comparator<Flagged>() {
            @Override public int compare(Flagged a, Flagged b) {
                if (a.total != b.total) return b.total - a.total;
                return a.dest.compareTo(b.dest);
            }
        });
        return out;
    }

    /** Why a destination is flagged, or null if it isn't worth review. */
    static String reasonFor(String dest, List<FirewallLog.Event> evs) {
        // The order of these checks picks the single reason. A private literal wins even for one
        // event on a usual port, then any unusual port counts, then repetition. Example: a public
        // IP seen four times on 443 is "persistent-ip", and the same IP seen once on 4444 is
        // "unusual-port".
        if (isPrivateOrReservedIp(dest)) return "private-ip";
        for (FirewallLog.Event e : evs) {
            // Port 0 means no known port, not an unusual one.
            if (e.port > 0 && !isUsualPort(e.port)) return "unusual-port";
        }
        // Example: with PERSISTENT_MIN at 3, three events on 443 to a public IP flag it, but two
        // do not.
        if (evs.size() >= PERSISTENT_MIN) return "persistent-ip";
        return null;
    }

    /**
     * True when a single destination/port pair is worth flagging: a
     * private/reserved IP literal or an unusual port. Domains, multicast
     * and the firewall's own addresses never are.
     */
    public static boolean isUnusual(String dest, int port) {
        // Applies flagged's exclusions to a single event. No repetition rule applies here, and any
        // port outside USUAL_PORTS, 0 included, makes a public IP unusual.
        if (dest == null || dest.isEmpty()) return false;
        if (PerAppNetwork.isDomainLike(dest)) return false;
        if (isMulticastIp(dest)) return false;
        if (isFirewallOwnAddress(dest)) return false;
        return isPrivateOrReservedIp(dest) || !isUsualPort(port);
    }

    /**
     * True for any IP literal that is not public unicast: RFC 1918,
     * link-local (169.254/16, fe80::/10 = FE80..FEBF), loopback
     * (127/8, ::1), unique-local (fc00::/7), CGNAT (100.64/10),
     * 0.0.0.0/8, 192.0/16, TEST-NETs 198.51.100/24, 203.0.113/24,
     * 198.18/15 benchmarking, and reserved 240/4.
     *
     * Note: link-local IPv6 is exactly fe80::/10 — that range spans
     * FE80::–FEBF::, so prefixes fe8*, fe9*, fea*, feb* are all covered.
     */
    public static boolean isPrivateOrReservedIp(String ip) {
        if (ip == null) return false;
        // Normalising lets upper-case or padded IPv6 literals, or a trailing dot, still match the
        // tests below.
        String s = normaliseDest(ip);

        // Only a strict dotted quad of four 0–255 parts takes the IPv4 branch; anything else falls
        // through to the IPv6 prefix tests.
        int[] v4 = parseIpv4(s);
        if (v4 != null) {
            // Only the first two octets matter, plus the third for the two TEST-NET ranges.
            int a = v4[0], b = v4[1];
            if (a == 10) return true;                          // 10/8
            if (a == 172 && b >= 16 && b <= 31) return true;   // 172.16/12
            if (a == 192 && b == 168) return true;             // 192.168/16
            if (a == 127) return true;                         // 127/8
            if (a == 169 && b == 254) return true;             // 169.254/16 link-local
            if (a == 100 && b >= 64 && b <= 127) return true;  // 100.64/10 CGNAT
            if (a == 0) return true;                           // 0.0.0.0/8
            if (a == 192 && b == 0) return true;               // 192.0/16, incl. TEST-NET-1
            if (a == 198 && (b == 18 || b == 19)) return true; // 198.18/15 benchmark
            if (a == 198 && b == 51 && v4[2] == 100) return true; // TEST-NET-2
            if (a == 203 && b == 0 && v4[2] == 113) return true;  // TEST-NET-3
            // This also covers 255.255.255.255.
            if (a >= 240) return true;                         // 240/4 reserved
            return false;
        }

        // IPv6 literals (lowercased).
        if (s.equals("::1") || s.equals("::")) return true;            // loopback / unspecified
        // Text prefix tests on the first hex group; "fc" and "fd" together cover fc00::/7.
        if (s.startsWith("fc") || s.startsWith("fd")) return true;     // fc00::/7 unique-local
        if (s.startsWith("fe8") || s.startsWith("fe9")
                || s.startsWith("fea") || s.startsWith("feb")) return true;      // fe80::/10 link-local (FE80..FEBF)
        // 2001:db8::/32 documentation range, matched as text.
        if (s.startsWith("2001:db8")) return true;                     // documentation prefix
        return false;
    }

    /**
     * True for multicast addresses: 224.0.0.0/4 (224–239.x) and ff00::/8.
     * Multicast discovery is never something a human decides on, so it is
     * excluded from review like the firewall's own addresses.
     */
    public static boolean isMulticastIp(String ip) {
        if (ip == null) return false;
        // Trims and lowercases here instead of calling normaliseDest, so a trailing dot is kept;
        // flagged passes keys that are already normalised.
        String s = ip.trim().toLowerCase(Locale.US);
        // Any string starting with "ff" counts as IPv6 multicast.
        if (s.startsWith("ff")) return true;                // ff00::/8 all multicast
        int[] v4 = parseIpv4(s);
        return v4 != null && v4[0] >= 224 && v4[0] <= 239;  // 224.0.0.0/4
    }

    /**
     * True for the firewall's own addresses on each family (10.0.0.1,
     * 10.0.0.2, fd00::1, fd00::2). That traffic isn't an app destination,
     * so it stays off the review report.
     */
    public static boolean isFirewallOwnAddress(String ip) {
        if (ip == null) return false;
        // Compared after normalisation, so case and surrounding whitespace do not matter.
        String s = normaliseDest(ip);
        return s.equals("10.0.0.1") || s.equals("10.0.0.2")
                || s.equals("fd00::1") || s.equals("fd00::2");
    }

    /** Parse a dotted quad into 4 octets, or null if it isn't IPv4. */
    static int[] parseIpv4(String s) {
        if (s == null) return null;
        // Limit -1 keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
        // rejected instead of being read as 1.2.3.4.
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) return null;
        int[] out = new int[4];
        for (int i = 0; i < 4; i++) {
            if (parts[i].isEmpty()) return null;
            int v;
            try {
                // Parts that are not decimal, such as hex or IPv6 fragments, throw here and make
                // the whole string non-IPv4.
                v = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
            if (v < 0 || v > 255) return null;
            out[i] = v;
        }
        return out;
    }

    /** Normalisation: trim, lowercase, strip trailing dot. */
    static String normaliseDest(String dest) {
        // Null becomes "", which every caller treats as "skip".
        if (dest == null) return "";
        String d = dest.trim().toLowerCase(Locale.US);
        // Removes one trailing dot, so the fully qualified "host." keys the same as "host".
        if (d.endsWith(".")) d = d.substring(0, d.length() - 1);
        return d;
    }

    // --- persistence (JSON object keyed by destination) ----------------

    /**
     * Encode decisions as a {@code { "<dest>": {"a": "...", "t": ms} }}
     * object. Empty destinations and invalid actions are dropped.
     */
    public static String encodeDecisions(Map<String, Decision> decisions) {
        // Builds the JSON by hand: keys and actions go through JsonCodec.quote, and the time is
        // written as a bare long.
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        if (decisions != null) {
            for (Map.Entry<String, Decision> e : decisions.entrySet()) {
                // Null keys or values are skipped.
                if (e.getKey() == null || e.getValue() == null) continue;
                // Keys are normalised again on write, matching how flagged and recordDecision look
                // them up.
                String dest = normaliseDest(e.getKey());
                if (dest.isEmpty()) continue;
                String action = e.getValue().action;
                if (!"block".equals(action) && !"allow".equals(action)) continue;
                // A comma goes only between written entries, so skipped entries leave no stray
                // comma.
                if (!first) sb.append(',');
                first = false;
                sb.append(JsonCodec.quote(dest)).append(":{");
                sb.append("\"a\":").append(JsonCodec.quote(action));
                sb.append(",\"t\":").append(e.getValue().time).append('}');
            }
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Decode the decisions object. Malformed input returns what was read
     * so far; entries with unknown actions are dropped.
     */
    public static Map<String, Decision> decodeDecisions(String json) {
        Map<String, Decision> out = new HashMap<String, Decision>();
        // Null or empty input gives an empty, mutable map.
        if (json == null || json.isEmpty()) return out;
        try {
            JsonCodec.JsonObject obj = JsonCodec.parseObject(json);
            // A null parse result is treated as no stored decisions.
            if (obj == null) return out;
            for (String key : obj.keys()) {
                // Stored keys are normalised again, so keys saved with other case or spacing still
                // match flagged's lookups.
                String dest = normaliseDest(key);
                if (dest.isEmpty()) continue;
                Object o = obj.get(key);
                // Entries whose value is not an object are skipped.
                if (!(o instanceof JsonCodec.JsonObject)) continue;
                JsonCodec.JsonObject rec = (JsonCodec.JsonObject) o;
                // A missing "a" reads as "" and is dropped by the check below; a missing "t"
                // becomes 0.
                String action = rec.string("a", "");
                if (!"block".equals(action) && !"allow".equals(action)) continue;
                out.put(dest, new Decision(dest, action,
                        rec.longNumber("t", 0L)));
            }
        } catch (Exception e) {
            // On any exception, returns the entries collected before it.
            return out;
        }
        return out;
    }

    /**
     * Record a decision, returning the updated map (pure — the input is
     * not mutated). An empty destination or unknown action is a no-op.
     */
    public static Map<String, Decision> recordDecision(
            Map<String, Decision> decisions, String dest, String action,
            long timeMs) {
        // Copies first, so the caller's map is never changed; the early returns below hand back an
        // unchanged copy.
        Map<String, Decision> out = new HashMap<String, Decision>();
        if (decisions != null) out.putAll(decisions);
        String d = normaliseDest(dest);
        if (d.isEmpty()) return out;
        if (!"block".equals(action) && !"allow".equals(action)) return out;
        // Replaces any earlier decision for the same normalised key. Example: recording "allow"
        // for "Host." after "block" for "host" leaves one "allow" entry under "host".
        out.put(d, new Decision(d, action, timeMs));
        return out;
    }
}
