/*
 * Decides whether and how to answer three kinds of ICMPv6 input on the tunnel, leaving the packet
 * bytes to PacketUtils. Each method checks its inputs and returns null when nothing should be
 * sent, so callers treat null as "no reply".
 */
package com.velnovio.browser;

import java.util.Arrays;

/** Pure ICMPv6 replies for the tun0 IPv6 path.
 *
 * Answers neighbor solicitations, router solicitations and echo requests, using a
 * synthetic MAC as the next hop on the TUN interface. */
public final class NeighborDiscovery {
    /** Locally administered unicast MAC used as a synthetic next-hop for tun0. */
    public static final byte[] FAKE_MAC = new byte[]{2,0,0,0,0,1};
    public static final byte[] ALL_NODES = PacketUtils.parseIpv6("ff02::1");
    /**
     * Sixteen zero bytes, compared against solicitation sources so that requests from that address
     * get no reply.
     */
    public static final byte[] UNSPECIFIED = new byte[16];
    private NeighborDiscovery() {}

    /** Answer a Neighbor Solicitation only for one of our local addresses (ULA/LLA). */
    public static byte[] answerSolicitation(byte[] solicitedSrc, byte[] target,
            byte[] localUla, byte[] localLinkLocal) {
        if (solicitedSrc == null || target == null || localUla == null || localLinkLocal == null) return null;
        // A solicitation from the UNSPECIFIED address gets no advertisement.
        if (Arrays.equals(solicitedSrc, UNSPECIFIED)) return null;
        if (!Arrays.equals(target, localUla) && !Arrays.equals(target, localLinkLocal)) return null;
        // Only our own two addresses are advertised; the target is passed in two argument
        // positions along with FAKE_MAC.
        return PacketUtils.buildNeighborAdvertisement(target, solicitedSrc, target, FAKE_MAC);
    }

    /** Answer Router Solicitation with a /64 prefix when one exists. */
    public static byte[] answerRouterSolicitation(byte[] solicitedSrc, byte[] localLinkLocal,
            byte[] prefix64, int routerLifetimeSeconds) {
        if (solicitedSrc == null || localLinkLocal == null || prefix64 == null) return null;
        if (Arrays.equals(solicitedSrc, UNSPECIFIED)) return null;
        // Unlike answerSolicitation, the requester is not checked against our addresses; a missing
        // prefix alone suppresses the advertisement. The prefix is a /64; the router lifetime is
        // the one PacketUtils writes.
        return PacketUtils.buildRouterAdvertisement(localLinkLocal, solicitedSrc,
                FAKE_MAC, prefix64, 64);
    }

    /** Builds an echo reply (type 129) carrying the request's payload after its 4-byte header. */
    public static byte[] answerEcho(byte[] dst, byte[] src, byte[] echoRequest,
            int echoOffset, int echoLen) {
        // echoLen must be at least 8 and the slice must lie within echoRequest. With offset 40 and
        // length 16, the reply carries 12 bytes starting at 44, dropping the request's type, code
        // and checksum.
        if (dst == null || src == null || echoRequest == null || echoLen < 8
                || echoOffset < 0 || echoOffset + echoLen > echoRequest.length) return null;
        return PacketUtils.buildIcmpv6Packet(src, dst, PacketUtils.ICMPV6_ECHO_REPLY, 0,
                echoRequest, echoOffset + 4, echoLen - 4);
    }
}
