package com.velnovio.browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fake-IP (198.18.x.x placeholder DNS).
 *
 * A lookup may return a placeholder address inside 198.18.0.0/15 instead of the real one. The
 * firewall can answer such lookups itself with a real address fetched from a trusted resolver.
 *
 * This class holds the pure, Android-free logic (detection, the substitute policy, DoH JSON parsing,
 * response construction, a user-facing attribution note and the check report); the network I/O
 * lives in TrustedDoh and the wiring in the firewall.
 */
public final class FakeIpDns {

    /** Domains the user-requested "Check my network for fake-IP DNS" run probes. */
    public static final String[] TEST_DOMAINS = { "example.com", "en.wikipedia.org", "www.bbc.co.uk" };

    /** How to treat one intercepted DNS packet. */
    public enum Decision {
        /** Answer locally with a trusted-resolver address. */
        SUBSTITUTE,
        /** Not an A-record query (e.g. AAAA) — log only. */
        LOG_ONLY_NOT_A_QUERY,
        /** DoH blocking is on — log only. */
        LOG_ONLY_BLOCK_DOH_ON,
        /** Substitution is off — forward the query as-is. */
        PASS_THROUGH
    }

    /** Result of a DNS-over-HTTPS JSON answer: real IPv4s found plus their minimum TTL (seconds). */
    public static final class DohAnswer {
        /**
         * Each entry holds the four bytes of a dotted quad in written order, and parseDohJson
         * stores each address once.
         */
        public final List<byte[]> addresses = new ArrayList<byte[]>();   // real (non-fake, non-0.0.0.0)
        /**
         * Defaults to 60 s. parseDohJson sets it to the smallest positive TTL it saw, or to 60
         * when none was positive.
         */
        public long minTtlSeconds = 60;
    }

    // ---- Pure helpers (no Android) --------------------------------------------------------------

    /**
     * The placeholder addresses among the A answers of a DNS response, in the order they appeared,
     * without duplicates.
     */
    public static List<String> fakeAddressesIn(List<PacketUtils.DnsAnswer> answers) {
        // Only type-1 answers with exactly 4 bytes of rdata are tested. A placeholder that repeats
        // keeps only its first position, and a null list gives an empty result.
        List<String> out = new ArrayList<String>();
        if (answers == null) return out;
        for (PacketUtils.DnsAnswer a : answers) {
            if (a.type != 1) continue;   // A record
            if (a.rdata == null || a.rdata.length != 4) continue;
            String ip = PacketUtils.addrToString(a.rdata);
            if (FakeIp.isFakeIp(ip) && !out.contains(ip)) out.add(ip);
        }
        return out;
    }

    /** True if any A answer in the DNS response is a fake-IP (198.18.x.x). */
    public static boolean hasFakeIpAnswer(List<PacketUtils.DnsAnswer> answers) {
        // A null or empty answer list counts as no placeholder.
        return !fakeAddressesIn(answers).isEmpty();
    }

    /**
     * Policy: what to do with a DNS query packet. Nothing is touched while substitution is off;
     * non-A queries and queries while DoH blocking is on are only logged.
     */
    public static Decision decide(int qtype, boolean substituteEnabled, boolean blockDohOn) {
        // The checks run in this order, so an earlier rule wins. decide(28, true, false) is
        // LOG_ONLY_NOT_A_QUERY, decide(1, true, true) is LOG_ONLY_BLOCK_DOH_ON, and decide(1,
        // false, true) is PASS_THROUGH.
        if (!substituteEnabled) return Decision.PASS_THROUGH;
        if (qtype != 1) return Decision.LOG_ONLY_NOT_A_QUERY;
        if (blockDohOn) return Decision.LOG_ONLY_BLOCK_DOH_ON;
        return Decision.SUBSTITUTE;
    }

    /**
     * Build a DNS response to {@code queryPacket} (a full UDP datagram payload: header + question)
     * carrying one A answer per usable entry of {@code realV4s}, with the given TTL capped to [0,300].
     * Fake IPs and 0.0.0.0 are never put in the response. Returns null if no usable address remains
     * or the query is not a parseable A query.
     */
    public static byte[] buildSubstitutedResponse(byte[] queryPacket, List<byte[]> realV4s,
                                                  long ttlSeconds) {
        if (queryPacket == null || realV4s == null) return null;
        PacketUtils.DnsQuery q = PacketUtils.parseDnsQuery(queryPacket, 0, queryPacket.length);
        // Only a parseable query whose question type is 1 (A) gets a response built.
        if (q == null || q.qtype != 1) return null;
        // This first pass counts the usable addresses so the array can be sized exactly. Its three
        // skip rules must stay identical to the writing loop below, or that loop would write past
        // the array or leave zeroed records.
        int answerCount = 0;
        for (byte[] a : realV4s) {
            if (a == null || a.length != 4) continue;
            if (FakeIp.isFakeIp(PacketUtils.addrToString(a))) continue;
            if ("0.0.0.0".equals(PacketUtils.addrToString(a))) continue;
            answerCount++;
        }
        if (answerCount == 0) return null;
        // The TTL is clamped to 0..300 s, so 3600 becomes 300 and -5 becomes 0.
        long ttl = Math.min(Math.max(ttlSeconds, 0), 300);
        int qEnd = 12 + q.questionLength;
        // The size is the 12-byte header, plus the copied question, plus 16 bytes per answer: 2
        // for the name pointer, 2 type, 2 class, 4 TTL, 2 length and 4 address. A 17-byte question
        // with two addresses gives 12 + 17 + 32 = 61 bytes.
        byte[] resp = new byte[qEnd + answerCount * 16];
        // The reply reuses the query ID so the client can match it. The question count is 1, the
        // answer count is the number of usable addresses, and the authority and additional counts
        // are 0.
        PacketUtils.put16(resp, 0, q.id);
        PacketUtils.put16(resp, 2, 0x8180);   // QR=1, RD=1, RA=1, RCODE=0
        PacketUtils.put16(resp, 4, 1);
        PacketUtils.put16(resp, 6, answerCount);
        PacketUtils.put16(resp, 8, 0);
        PacketUtils.put16(resp, 10, 0);
        // Only the question section is copied, so anything after it in the query, such as
        // additional records, is not echoed.
        System.arraycopy(queryPacket, 12, resp, 12, q.questionLength);
        int idx = qEnd;
        for (byte[] addr : realV4s) {
            if (addr == null || addr.length != 4) continue;
            if (FakeIp.isFakeIp(PacketUtils.addrToString(addr))) continue;
            if ("0.0.0.0".equals(PacketUtils.addrToString(addr))) continue;
            // 0xC000 | 12 is a compression pointer to offset 12, where the copied question name
            // starts, so every answer reuses that name.
            PacketUtils.put16(resp, idx, 0xC000 | 12);   // name ptr -> question
            PacketUtils.put16(resp, idx + 2, 1);          // type A
            PacketUtils.put16(resp, idx + 4, 1);          // class IN
            PacketUtils.put32(resp, idx + 6, ttl);
            PacketUtils.put16(resp, idx + 10, 4);
            System.arraycopy(addr, 0, resp, idx + 12, 4);
            idx += 16;
        }
        return resp;
    }

    /**
     * Parse a DNS-over-HTTPS JSON answer (`"Answer":[{"type":1,...,"data":"1.2.3.4","TTL":N}]`).
     * Extracts real IPv4 A answers and the minimum TTL; skips fake-IP, 0.0.0.0 and non-A answers.
     * Returns null if no usable A answer remains.
     */
    public static DohAnswer parseDohJson(String json) {
        // Null or empty input returns null, the same as a body with no usable A answer.
        if (json == null || json.isEmpty()) return null;
        DohAnswer out = new DohAnswer();
        // Long.MAX_VALUE means no positive TTL has been seen yet, and it is replaced by 60 at the
        // end.
        long minTtl = Long.MAX_VALUE;
        int i = 0;
        while (true) {
            // Each pass finds the next "type" key anywhere after i. That includes question
            // objects, which carry no "data" and are skipped below.
            int t = json.indexOf("\"type\"", i);
            if (t < 0) {
                break;
            }
            int colon = json.indexOf(':', t);
            if (colon < 0) {
                break;
            }
            int j = colon + 1;
            while (j < json.length() && Character.isWhitespace(json.charAt(j))) {
                j++;
            }
            int s = j;
            while (j < json.length() && Character.isDigit(json.charAt(j))) {
                j++;
            }
            // A non-numeric value, such as a quoted string, resumes the search just past the
            // whitespace after the colon.
            if (s == j) {
                i = j;
                continue;
            }   // not a numeric type
            int type;
            // A digit run too long for an int throws and is skipped the same way.
            try {
                type = Integer.parseInt(json.substring(s, j));
            } catch (NumberFormatException e) {
                i = j;
                continue;
            }
            // "type" sits inside the answer object; its data/TTL are within this object.
            int objEnd = json.indexOf('}', j);
            if (objEnd < 0) {
                objEnd = json.length();
            }
            if (type == 1) {
                // An A record object may lack "data"; such an object is skipped.
                String dataStr = jsonStringField(json, "data", j, objEnd);
                byte[] ip = parseIpv4(dataStr);
                if (ip != null && !FakeIp.isFakeIp(dataStr) && !"0.0.0.0".equals(dataStr)) {
                    boolean dup = false;
                    // A repeated address is stored once, but its TTL still counts toward the
                    // minimum.
                    for (byte[] e : out.addresses) {
                        if (Arrays.equals(e, ip)) {
                            dup = true;
                            break;
                        }
                    }
                    if (!dup) {
                        out.addresses.add(ip);
                    }
                    long ttl = jsonLongField(json, "TTL", j, objEnd);
                    // Zero TTLs and missing ones (-1) are ignored, so answers with TTLs 300 and
                    // 120 give 120.
                    if (ttl > 0 && ttl < minTtl) {
                        minTtl = ttl;
                    }
                }
            }
            // The scan continues past this object.
            i = objEnd;
        }
        // A non-null result therefore always holds at least one address.
        if (out.addresses.isEmpty()) return null;
        out.minTtlSeconds = (minTtl == Long.MAX_VALUE) ? 60 : minTtl;
        return out;
    }

    /** Parse a dotted-quad IPv4 to 4 bytes, or null. */
    public static byte[] parseIpv4(String s) {
        if (s == null) return null;
        // The -1 limit keeps trailing empty parts, so "192.0.2.1." splits into five parts and is
        // rejected. Without the limit the empty tail would be dropped and the string would pass.
        String[] p = s.trim().split("\\.", -1);
        if (p.length != 4) return null;
        byte[] b = new byte[4];
        for (int k = 0; k < 4; k++) {
            if (p[k].isEmpty() || p[k].length() > 3) return null;
            for (int c = 0; c < p[k].length(); c++) {
                if (!Character.isDigit(p[k].charAt(c))) return null;
            }
            int v = Integer.parseInt(p[k]);
            if (v > 255) return null;
            // Values 128 to 255 become negative bytes, and only the bit pattern matters.
            b[k] = (byte) v;
        }
        return b;
    }

    /** Value of `"name":"value"` within [from,to), or null. Minimal — for the JSON answer fields. */
    private static String jsonStringField(String json, String name, int from, int to) {
        // Finds the quoted name at or after from, then the first colon and an opening quote before
        // to. The value runs to the next quote, with no escape handling.
        int k = json.indexOf("\"" + name + "\"", from);
        if (k < 0 || k >= to) {
            return null;
        }
        int colon = json.indexOf(':', k);
        if (colon < 0 || colon >= to) {
            return null;
        }
        int q1 = json.indexOf('"', colon);
        if (q1 < 0 || q1 >= to) {
            return null;
        }
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0 || q2 > to) {
            return null;
        }
        return json.substring(q1 + 1, q2);
    }

    /** Value of `"name":N` within [from,to), or -1. Minimal — for the JSON TTL field. */
    private static long jsonLongField(String json, String name, int from, int to) {
        // Reads only an unsigned run of digits after optional whitespace, bounded by to, so "TTL":
        // 120 gives 120. A negative, quoted or missing value returns -1, as does one too long for
        // a long.
        int k = json.indexOf("\"" + name + "\"", from);
        if (k < 0 || k >= to) {
            return -1;
        }
        int colon = json.indexOf(':', k);
        if (colon < 0 || colon >= to) {
            return -1;
        }
        int j = colon + 1;
        while (j < to && Character.isWhitespace(json.charAt(j))) {
            j++;
        }
        int s = j;
        while (j < to && Character.isDigit(json.charAt(j))) {
            j++;
        }
        if (s == j) {
            return -1;
        }
        try {
            return Long.parseLong(json.substring(s, j));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- Attribution (user-facing disclosure note) ----------------------------------------------

    /**
     * The one-line note for a fake-IP lookup: the domain, the placeholder addresses, what was done
     * with the answer, and the network and DNS path it came through.
     */
    public static String attributionNote(String domain, List<String> fakeAddresses, String outcome,
                                         String networkType, String ssid, List<String> dnsServers,
                                         String privateDns) {
        StringBuilder sb = new StringBuilder();
        // A null or empty placeholder list prints the generic 198.18.x.x instead of nothing.
        sb.append("fake-IP DNS answer for ").append(domain).append(" -> ")
                .append(fakeAddresses != null && !fakeAddresses.isEmpty()
                        ? join(fakeAddresses, ", ") : "198.18.x.x")
                .append("; ").append(outcome)
                .append("; network=").append(orUnknown(networkType));
        // The wifi field is left out entirely rather than printed as not available.
        if (ssid != null && !ssid.isEmpty()) {
            sb.append("; wifi=").append(ssid);
        }
        sb.append("; dns servers=")
                .append(dnsServers != null && !dnsServers.isEmpty()
                        ? join(dnsServers, ", ") : "not available")
                .append("; private dns=").append(orUnknown(privateDns));
        return sb.toString();
    }

    // ---- Check report (system snapshot + one-shot network/DNS-path report) ----------------------

    /**
     * The complete network/DNS-path report over a probe result and the system snapshot. It
     * identifies the network and its DNS path, not an app.
     */
    public static String buildReport(List<Probe> probes, String networkType, String ssid,
                                     List<String> dnsServers, String privateDns, boolean firewallOn) {
        // The verdict picks the opening paragraph and decides whether guidance is added. Every
        // other section is printed for every verdict.
        Verdict v = assess(probes);
        StringBuilder sb = new StringBuilder();
        switch (v) {
            case FAKE_IP_DETECTED:
                sb.append("Fake-IP answers ARE being handed out on this network right now. ")
                        .append("Something in the DNS path is answering lookups with 198.18.x.x ")
                        .append("placeholder addresses instead of real ones. Whoever runs that setup ")
                        .append("can see the domains looked up and controls where the traffic goes.\n");
                break;
            case NO_FAKE_IP_SEEN:
                sb.append("No fake-IP answers seen in this check. The system resolver returned real ")
                        .append("addresses for the test domains. This can be intermittent or limited ")
                        .append("to certain domains, so a clean check now does not prove it never ")
                        .append("happens \u2014 run the check again on other networks, or if the firewall ")
                        .append("log records a fake-IP answer.\n");
                break;
            default:
                sb.append("The check could not tell: the system resolver returned no addresses for ")
                        .append("the test domains. Check the connection and try again.\n");
                break;
        }
        sb.append("\nWhat each resolver answered:\n");
        // Each probe prints both resolvers' answers, but the placeholder marker reflects only the
        // system list.
        if (probes != null) {
            for (Probe p : probes) {
                sb.append("- ").append(p.domain).append("\n")
                        .append("  this network: ")
                        .append(p.systemAddresses.isEmpty() ? "no answer" : join(p.systemAddresses, ", "))
                        .append(p.systemGaveFakeIp() ? "  <- fake-IP placeholder" : "")
                        .append("\n")
                        .append("  trusted resolver: ")
                        .append(p.trustedAddresses.isEmpty() ? "no answer"
                                : join(p.trustedAddresses, ", "))
                        .append("\n");
            }
        }
        sb.append("\nNetwork and DNS path:\n")
                .append("- network: ").append(orUnknown(networkType)).append("\n");
        // As in attributionNote, a missing SSID drops this line rather than printing not
        // available.
        if (ssid != null && !ssid.isEmpty()) sb.append("- Wi-Fi network: ").append(ssid).append("\n");
        sb.append("- DNS servers: ")
                .append(dnsServers == null || dnsServers.isEmpty()
                        ? "not available" : join(dnsServers, ", "))
                .append("\n")
                .append("- Private DNS: ").append(orUnknown(privateDns)).append("\n")
                .append("- firewall: ")
                .append(firewallOn
                        ? "on (lookups through it are already replaced with trusted answers when "
                        + "a fake-IP answer appears)"
                        : "off")
                .append("\n");
        sb.append("\nAndroid does not let one app see which other app or VPN is responsible, so this ")
                .append("check identifies the network and DNS path, not a culprit app.\n");
        if (v == Verdict.FAKE_IP_DETECTED) {
            sb.append("\n").append(guidance());
        }
        // trim drops the trailing newline left by the last section.
        return sb.toString().trim();
    }

    /**
     * Null and empty both map to "not available", the filler used in both the report and the note.
     */
    private static String orUnknown(String s) {
        return (s == null || s.isEmpty()) ? "not available" : s;
    }

    /**
     * The separator goes only between items, so [a, b] with ", " gives "a, b" and an empty list
     * gives "".
     */
    private static String join(List<String> xs, String sep) {
        StringBuilder b = new StringBuilder();
        for (String x : xs) {
            if (b.length() > 0) b.append(sep);
            b.append(x);
        }
        return b.toString();
    }

    /** Overall verdict over a whole probe set. */
    public static Verdict assess(List<Probe> probes) {
        // Any probe with a placeholder returns FAKE_IP_DETECTED at once, even if other probes were
        // empty. Otherwise a single non-empty system list is enough for NO_FAKE_IP_SEEN, and a
        // null probe list gives INCONCLUSIVE.
        boolean sawAnySystemAnswer = false;
        if (probes != null) {
            for (Probe p : probes) {
                if (p.systemGaveFakeIp()) return Verdict.FAKE_IP_DETECTED;
                if (!p.systemAddresses.isEmpty()) sawAnySystemAnswer = true;
            }
        }
        // A clean run is only meaningful if the system resolver answered at all. All-empty means the
        // check could not tell (no internet, DNS dead) — that must never read as "no fake-IP seen".
        return sawAnySystemAnswer ? Verdict.NO_FAKE_IP_SEEN : Verdict.INCONCLUSIVE;
    }

    /** Troubleshooting guidance shown when a fake-IP placeholder appears. */
    public static String guidance() {
        // buildReport adds this text only for FAKE_IP_DETECTED.
        return "To find where it is coming from:\n"
                + "1. Check Private DNS: Settings > Network & internet > Private DNS. If it names a "
                + "provider you do not recognise, that provider is answering your lookups.\n"
                + "2. Check VPN and filter apps: Settings > Network & internet > VPN. Only one VPN "
                + "can run at a time; if one you do not recognise is connected, disconnect it.\n"
                + "3. Try another network (for example mobile data instead of Wi-Fi) and run this "
                + "check again. If the placeholders only appear on one Wi-Fi network, that "
                + "network's router or provider is handing them out.\n"
                + "4. Keep the firewall on: while it is on, fake-IP answers are replaced with real "
                + "answers from a trusted resolver, so connections bypass the unknown mapping.";
    }

    /** Result of one host's dual probe. */
    public static final class Probe {
        public final String domain;
        public final List<String> systemAddresses;    // what the system resolver returned (this network)
        public final List<String> trustedAddresses;   // what the trusted resolver returned
        public Probe(String domain, List<String> systemAddresses, List<String> trustedAddresses) {
            this.domain = domain;
            // Null lists become empty ones, so the report and verdict code can call isEmpty and
            // iterate without null checks.
            this.systemAddresses = systemAddresses == null ? new ArrayList<String>() : systemAddresses;
            this.trustedAddresses = trustedAddresses == null ? new ArrayList<String>() : trustedAddresses;
        }
        /**
         * Only the system answers are tested, so a placeholder from the second resolver never
         * flags the probe.
         */
        public boolean systemGaveFakeIp() {
            for (String a : systemAddresses) if (FakeIp.isFakeIp(a)) return true;
            return false;
        }
    }

    /** Check verdict over one or more probes. */
    public enum Verdict { FAKE_IP_DETECTED, NO_FAKE_IP_SEEN, INCONCLUSIVE }
}
