/*
 * Turns one raw DNS query into the response bytes to send back: it parses the query, asks the
 * BlockChecker about the source app and then the name, forwards to Upstream only when neither is
 * blocked, and screens the upstream answer with NetworkGuard. The DnsResult carries the response
 * plus flags and the query name and type for the caller. The static helpers wrap a response in a
 * UDP packet whose source port is 53.
 */
package com.velnovio.browser;

import java.util.List;

/**
 * DNS handling for the VPN loop: parsing a query, deciding block vs forward,
 * forwarding, a block response on block, and the DNS-rebinding guard that
 * drops an answer NetworkGuard flags as rebinding.
 */
public final class DnsEngine {

    /** What the loop asks about an app or a domain. */
    public interface BlockChecker {
        boolean isAppBlocked(String app);
        boolean isDomainBlocked(String host);
    }

    /** The transport to the real resolver. */
    public interface Upstream {
        /**
         * Returns null when no answer was obtained; resolve turns that into SERVFAIL.
         */
        byte[] forward(byte[] query);
    }

    public static final class DnsResult {
        /** The DNS response to write back. */
        public final byte[] response;
        /**
         * True both for a policy block and for a rebinding answer that was replaced.
         */
        public final boolean blocked;
        /** True only when the upstream actually answered. */
        public final boolean forwarded;
        public final String name;
        public final int qtype;

        DnsResult(byte[] response, boolean blocked, boolean forwarded, String name, int qtype) {
            this.response = response;
            this.blocked = blocked;
            this.forwarded = forwarded;
            this.name = name;
            this.qtype = qtype;
        }
    }

    private final BlockChecker checker;
    private final Upstream upstream;

    public DnsEngine(BlockChecker checker, Upstream upstream) {
        this.checker = checker;
        this.upstream = upstream;
    }

    /**
     * Handle one DNS query. Returns null only for an unparseable query.
     * Otherwise blocked queries get a block response, answered queries get
     * the upstream reply, and an upstream failure gets SERVFAIL.
     */
    public DnsResult resolve(byte[] pkt, String sourceApp) {
        PacketUtils.DnsQuery query = PacketUtils.parseDnsQuery(pkt, 0, pkt.length);
        if (query == null) {
            return null;
        }
        // The app check runs first and short-circuits, so the domain check is skipped for a
        // blocked app.
        boolean blocked = checker.isAppBlocked(sourceApp) || checker.isDomainBlocked(query.name);
        if (blocked) {
            return new DnsResult(PacketUtils.buildDnsBlockResponse(query, pkt), true, false,
                    query.name, query.qtype);
        }
        byte[] answer = upstream.forward(pkt);
        // Only a non-null answer is screened; a rebinding verdict on any one A or AAAA record
        // discards the whole answer.
        if (answer != null && isRebinding(query.name, answer)) {
            // A rebinding answer is replaced by a block response.
            return new DnsResult(PacketUtils.buildDnsBlockResponse(query, pkt), true, false,
                    query.name, query.qtype);
        }
        if (answer != null) {
            return new DnsResult(answer, false, true, query.name, query.qtype);
        }
        // RCODE 2 = SERVFAIL.
        byte[] fail = PacketUtils.buildDnsErrorResponse(query, pkt, 2);
        // Neither blocked nor forwarded: these two flags let the caller tell an upstream failure
        // from a block or a real answer.
        return new DnsResult(fail, false, false, query.name, query.qtype);
    }

    private static boolean isRebinding(String name, byte[] answer) {
        // Records of other types, such as CNAME, are skipped; a single flagged address is enough
        // to return true.
        List<PacketUtils.DnsAnswer> answers = PacketUtils.parseDnsAnswers(answer, 0, answer.length);
        // An answer too malformed to parse holds no address to judge.
        if (answers == null) return false;
        for (PacketUtils.DnsAnswer a : answers) {
            // Type 1 = A, 28 = AAAA.
            if (a.type == 1 || a.type == 28) {
                if (NetworkGuard.isRebindingAnswer(name, PacketUtils.addrToString(a.rdata))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Build the IPv4 reply packet: source port 53, addressed to the given
     * destination port.
     */
    public static byte[] buildReplyPacket4(int srcAddr, int dstAddr,
                                           int dstPort, byte[] dnsPayload) {
        // Port 53 is the source so the reply matches the port the query was sent to; dstPort is
        // the querying socket's source port.
        return PacketUtils.buildUdpPacket(srcAddr, dstAddr, 53, dstPort,
                dnsPayload, 0, dnsPayload.length);
    }

    /** IPv6 variant of {@link #buildReplyPacket4}. */
    public static byte[] buildReplyPacket6(byte[] srcAddr, byte[] dstAddr,
                                           int dstPort, byte[] dns) {
        return PacketUtils.buildUdpPacket6(srcAddr, dstAddr, 53, dstPort,
                dns, 0, dns.length);
    }
}
