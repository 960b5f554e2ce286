/*
 * Checks DnsEngine, PacketUtils and Ipv6Fragments directly on byte arrays, with no activity
 * involved: DNS blocking, forwarding and the private-address guard, a truncated upstream reply,
 * parsing answers inside a full UDP packet, and a fragment set whose final piece ends too early.
 * DNS queries and IPv6 fragments come from helpers in FirewallServiceTest; answer() here turns a
 * query into a one-record reply.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Rules of the packet path that the firewall's jobs rest on. */
public class FirewallPacketRulesTest {

    /**
     * blockApp refuses every app; any host ending in ads.test is a blocked domain; the upstream
     * gives a copy of the prepared reply on each call, or null for no reply.
     */
    private static DnsEngine engine(boolean blockApp, byte[] upstreamAnswer) {
        return new DnsEngine(new DnsEngine.BlockChecker() {
            @Override public boolean isAppBlocked(String app) { return blockApp; }
            @Override public boolean isDomainBlocked(String host) { return host.endsWith("ads.test"); }
        }, q -> upstreamAnswer == null ? null : upstreamAnswer.clone());
    }

    /** An answer for the query: the question echoed, one A record pointing back at it. */
    private static byte[] answer(byte[] query, String ip) {
        // The 16 added bytes hold one record: name pointer 2, type 2, class 2, TTL 4, data length
        // 2 and an IPv4 address 4.
        byte[] a = Arrays.copyOf(query, query.length + 16);
        // The header's flags word at offset 2 is marked as a reply, and the answer count at offset
        // 6 is set to one.
        PacketUtils.put16(a, 2, 0x8180);
        PacketUtils.put16(a, 6, 1);
        int p = query.length;
        // 0xC00C points back to offset 12, where the question name starts; type 1 and class 1 make
        // it an Internet A record with a 60 s TTL.
        PacketUtils.put16(a, p, 0xC00C);
        PacketUtils.put16(a, p + 2, 1);
        PacketUtils.put16(a, p + 4, 1);
        PacketUtils.put32(a, p + 6, 60);
        PacketUtils.put16(a, p + 10, 4);
        System.arraycopy(PacketUtils.ipToBytes(PacketUtils.parseIp(ip)), 0, a, p + 12, 4);
        return a;
    }

    @Test
    public void dnsEngineBlocksForwardsAndGuards() {
        byte[] q = FirewallServiceTest.dnsQuery("www.example.com", 1);
        DnsEngine.DnsResult r = engine(false, answer(q, "192.0.2.1")).resolve(q, "app");
        assertTrue(r.forwarded);
        assertEquals("192.0.2.1", FirewallServiceTest.address(r.response));
        // A public name answered with a private address is the rebinding guard's block.
        r = engine(false, answer(q, "192.168.1.1")).resolve(q, "app");
        assertTrue(r.blocked);
        assertEquals("0.0.0.0", FirewallServiceTest.address(r.response));
        // A blocked app is refused before its name is looked at; no upstream gives SERVFAIL.
        assertTrue(engine(true, null).resolve(q, "app").blocked);
        r = engine(false, null).resolve(q, "app");
        assertFalse(r.blocked || r.forwarded);
        // The low four bits of the flags word are the response code; 2 is SERVFAIL.
        assertEquals(2, PacketUtils.u16(r.response, 2) & 0xF);
        // An MX query for a blocked domain gets code 3, NXDOMAIN, even with no upstream, so the
        // block is answered without asking upstream.
        byte[] mx = FirewallServiceTest.dnsQuery("x.ads.test", 15);
        assertEquals(3, PacketUtils.u16(engine(false, null).resolve(mx, "app").response, 2) & 0xF);
    }

    @Test
    public void malformedUpstreamAnswerStillGivesAResult() {
        byte[] q = FirewallServiceTest.dnsQuery("www.example.com", 1);
        byte[] truncated = answer(q, "192.0.2.1");
        // Cutting 6 bytes removes the data length and address of the only record, so the record
        // runs past the end of the reply.
        truncated = Arrays.copyOf(truncated, truncated.length - 6);
        DnsEngine.DnsResult r = engine(false, truncated).resolve(q, "app");
        assertNotNull(r);
        // The truncated reply is still passed on as forwarded, not dropped or turned into null.
        assertTrue(r.forwarded);
    }

    @Test
    public void compressedNamesParseInsideALargerBuffer() {
        byte[] q = FirewallServiceTest.dnsQuery("www.example.com", 1);
        byte[] a = answer(q, "192.0.2.1");
        byte[] packet = PacketUtils.buildUdpPacket(1, 2, 53, 40000, a, 0, a.length);
        List<PacketUtils.DnsAnswer> answers = PacketUtils.parseDnsAnswers(packet, 28, a.length);
        assertNotNull(answers);
        assertEquals("www.example.com", answers.get(0).name);
        assertEquals("192.0.2.1", PacketUtils.addrToString(answers.get(0).rdata));
    }

    @Test
    public void finalFragmentEndingBeforeHeldBytesDropsTheDatagram() {
        byte[] me = PacketUtils.parseIpv6("fd00::2");
        byte[] router = PacketUtils.parseIpv6("fd00::1");
        byte[] udp = new byte[32];
        Ipv6Fragments table = new Ipv6Fragments();
        // Bytes 16-31 first, then a final fragment that ends at 16, then the opening piece.
        byte[][] pieces = {FirewallServiceTest.fragmentWithOptions(me, router, udp, 16, 16, true),
                FirewallServiceTest.fragmentWithOptions(me, router, udp, 8, 8, false),
                FirewallServiceTest.fragmentWithOptions(me, router, udp, 0, 8, true)};
        for (byte[] p : pieces) {
            // No piece completes a datagram; the final piece says the datagram ends at 16 while
            // bytes up to 32 are held, so the held bytes are thrown away.
            assertNull(table.addFragment(p, 0, p.length, 0));
        }
        assertEquals(8, table.bufferedBytes()); // only the opening piece, of a new datagram
    }
}
