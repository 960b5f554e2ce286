package com.velnovio.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velnovio.browser.stubs.FakeTun;
import com.velnovio.browser.stubs.ResolverStandIn;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** The firewall service end to end: packets into the tun stand-in, replies out of it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeTun.OwnerShadow.class)
public class FirewallServiceTest {
    static final int CLIENT = PacketUtils.parseIp("10.0.0.2");
    static final int ROUTER = PacketUtils.parseIp("10.0.0.1");
    static ResolverStandIn resolver;
    Application app;
    FakeTun tun;
    ServiceController<FirewallService> service;

    @BeforeClass
    public static void startResolver() throws Exception {
        resolver = ResolverStandIn.start("example.com A 192.0.2.10\nexample.com AAAA 2001:db8::10\n"
                + "tracker.test A 192.0.2.20\nmetrics.shop.test CNAME sc.omtrdc.net\nsc.omtrdc.net A 192.0.2.30");
        System.setProperty("velnovio.dns", resolver.dnsSetting());
        System.setProperty("velnovio.doh", resolver.dohSetting());
    }

    @AfterClass
    public static void stopResolver() {
        resolver.close();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FirewallLog.clear();
        FakeTun.appUid = -1;
        tun = FakeTun.install();
    }

    @After
    public void tearDown() {
        if (service != null && FirewallService.isRunning()) {
            FirewallService.noteUserStop();
            service.destroy();
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue("timed out", done.getAsBoolean());
    }

    void startFirewall() {
        Stores.setFirewallEnabled(app, true);
        service = Robolectric.buildService(FirewallService.class).create().startCommand(0, 1);
        assertTrue(FirewallService.isRunning());
    }

    static byte[] dnsQuery(String name, int qtype) {
        byte[] q = new byte[12 + name.length() + 2 + 4];
        PacketUtils.put16(q, 0, 0x1234);
        PacketUtils.put16(q, 2, 0x0100);
        PacketUtils.put16(q, 4, 1);
        int p = 12;
        for (String label : name.split("\\.")) {
            q[p++] = (byte) label.length();
            for (char c : label.toCharArray()) q[p++] = (byte) c;
        }
        q[p++] = 0;
        PacketUtils.put16(q, p, qtype);
        PacketUtils.put16(q, p + 2, 1);
        return q;
    }

    /** A lookup from an app through the firewall; returns the DNS answer payload. */
    byte[] lookup(String name, int qtype) throws Exception {
        byte[] q = dnsQuery(name, qtype);
        tun.write(PacketUtils.buildUdpPacket(CLIENT, ROUTER, 40000, 53, q, 0, q.length));
        byte[] reply = tun.read(5000);
        assertNotNull("no DNS reply", reply);
        PacketUtils.Ipv4 ip = PacketUtils.parseIpv4(reply, 0, reply.length);
        PacketUtils.Udp u = PacketUtils.parseUdp(reply, 0, ip.ihl, ip.totalLength);
        assertEquals(53, u.srcPort);
        return java.util.Arrays.copyOfRange(reply, u.payloadOff, u.payloadOff + u.payloadLen);
    }

    static String address(byte[] dns) {
        List<PacketUtils.DnsAnswer> answers = PacketUtils.parseDnsAnswers(dns, 0, dns.length);
        return answers.isEmpty() ? "none" : PacketUtils.addrToString(answers.get(0).rdata);
    }

    byte[] syn(int dst, int port) {
        return PacketUtils.buildTcpPacket(CLIENT, dst, 41000, port, 1000, 0, PacketUtils.TCP_SYN, 65535, null, 0, 0, 1460);
    }

    PacketUtils.Tcp tcpReply() throws Exception {
        byte[] r = tun.read(5000);
        assertNotNull("no TCP reply", r);
        PacketUtils.Ipv4 ip = PacketUtils.parseIpv4(r, 0, r.length);
        return PacketUtils.parseTcp(r, 0, ip.ihl, ip.totalLength);
    }

    FirewallLog.Event lastEvent() throws Exception {
        await(() -> FirewallLog.size() > 0);
        List<FirewallLog.Event> events = FirewallLog.snapshot();
        return events.get(events.size() - 1);
    }

    @Test
    public void turnsOnAndOffAsTheUserAsks() {
        Stores.setFirewallEnabled(app, true);
        long now = System.currentTimeMillis();
        assertEquals(FirewallState.Display.STARTING, FirewallState.resolve(true, FirewallService.isRunning(),
                now, Stores.getFirewallIntentAt(app)));
        service = Robolectric.buildService(FirewallService.class).create().startCommand(0, 1);
        assertEquals(FirewallState.Display.ON, FirewallState.resolve(Stores.isFirewallEnabled(app),
                FirewallService.isRunning(), now, Stores.getFirewallIntentAt(app)));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The switch off: setting first, then the user stop, the tunnel, the service.
        Stores.setFirewallEnabled(app, false);
        FirewallService.noteUserStop();
        FirewallService.shutdownTunNow();
        service.destroy();
        assertFalse(FirewallService.isRunning());
        assertFalse(Stores.isFirewallEnabled(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(FirewallState.Display.OFF, FirewallState.resolve(false, false, now, 0));
    }

    @Test
    public void unexpectedStopRestartsWhenFailClosed() {
        startFirewall();
        service.destroy();
        assertTrue(Stores.isFirewallEnabled(app));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(FirewallService.class.getName(), restart.getComponent().getClassName());
        // Without fail-closed the same stop switches the firewall off.
        Stores.setFailClosedEnabled(app, false);
        startFirewall();
        service.destroy();
        assertFalse(Stores.isFirewallEnabled(app));
    }

    @Test
    public void failedStartStagesAReportAndStaysOff() {
        FirewallService.tunOpener = b -> null; // no consent
        Stores.setCrashReportEnabled(app, true);
        Stores.setFirewallEnabled(app, true);
        service = Robolectric.buildService(FirewallService.class).create().startCommand(0, 1);
        assertFalse(FirewallService.isRunning());
        assertEquals(1, CrashReport.stagedCount(app));
        service.destroy();
        assertFalse(Stores.isFirewallEnabled(app));
    }

    @Test
    public void blockedNamesGetZeroAddressesAllowedOnesTheUpstream() throws Exception {
        Stores.setCustomBlockedDomains(app, Collections.singleton("tracker.test"));
        startFirewall();
        assertEquals("0.0.0.0", address(lookup("cdn.tracker.test", 1)));
        assertEquals("::", address(lookup("tracker.test", 28)));
        assertTrue(lastEvent().blocked);
        assertEquals("192.0.2.10", address(lookup("example.com", 1)));
        assertEquals("2001:db8::10", address(lookup("example.com", 28)));
        FirewallLog.Event e = lastEvent();
        assertEquals("example.com", e.dest);
        assertFalse(e.blocked);
        // Encrypted-DNS hosts are blocked by name while that setting is on.
        assertEquals("0.0.0.0", address(lookup("dns.google", 1)));
    }

    @Test
    public void allowedOnceDomainPassesUntilItExpires() throws Exception {
        Stores.setCustomBlockedDomains(app, Collections.singleton("tracker.test"));
        long now = System.currentTimeMillis();
        Stores.setAllowOnceJson(app, AllowOnce.encode(AllowOnce.allow(null, "tracker.test", now)));
        startFirewall();
        assertEquals("192.0.2.20", address(lookup("tracker.test", 1)));
        Stores.setAllowOnceJson(app, AllowOnce.encode(AllowOnce.allow(null, "tracker.test", now - AllowOnce.ALLOW_TTL_MS)));
        assertEquals("0.0.0.0", address(lookup("tracker.test", 1)));
    }

    @Test
    public void blockedAppGetsNoNetwork() throws Exception {
        FakeTun.appUid = 10123;
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.example.chatty");
        Stores.setBlockedApps(app, Collections.singleton("com.example.chatty"));
        startFirewall();
        assertEquals("0.0.0.0", address(lookup("example.com", 1)));
        tun.write(syn(PacketUtils.parseIp("192.0.2.10"), 443));
        PacketUtils.Tcp t = tcpReply();
        assertEquals(PacketUtils.TCP_RST | PacketUtils.TCP_ACK, t.flags);
        assertEquals(1001, t.ack);
        FirewallLog.Event e = lastEvent();
        assertEquals("com.example.chatty", e.app);
        assertTrue(e.blocked);
    }

    @Test
    public void dohAddressesAndDotAreRefused() throws Exception {
        startFirewall();
        tun.write(syn(PacketUtils.parseIp("1.1.1.1"), 443));
        assertEquals(PacketUtils.TCP_RST | PacketUtils.TCP_ACK, tcpReply().flags);
        assertEquals("1.1.1.1", lastEvent().dest);
        tun.write(syn(PacketUtils.parseIp("127.0.0.1"), 853));
        assertEquals(PacketUtils.TCP_RST | PacketUtils.TCP_ACK, tcpReply().flags);
        assertTrue(lastEvent().blocked);
    }

    @Test
    public void tcpIsRelayedBothWaysAndLoggedWithItsBytes() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                    byte[] buf = new byte[4];
                    int n = 0;
                    while (n < 4) n += in.read(buf, n, 4 - n);
                    out.write(("pong " + new String(buf, "US-ASCII")).getBytes("US-ASCII"));
                } catch (Exception ignored) {
                }
            });
            peer.start();
            startFirewall();
            int local = PacketUtils.parseIp("127.0.0.1");
            int port = server.getLocalPort();
            tun.write(syn(local, port));
            PacketUtils.Tcp synAck = tcpReply();
            assertEquals(PacketUtils.TCP_SYN | PacketUtils.TCP_ACK, synAck.flags);
            assertEquals(1001, synAck.ack);
            long seq = synAck.seq + 1;
            byte[] ping = "ping".getBytes("US-ASCII");
            tun.write(PacketUtils.buildTcpPacket(CLIENT, local, 41000, port, 1001, seq,
                    PacketUtils.TCP_ACK | PacketUtils.TCP_PSH, 65535, ping, 0, 4, 0));
            StringBuilder got = new StringBuilder();
            boolean fin = false;
            long ack = 0;
            while (!fin) {
                byte[] r = tun.read(5000);
                assertNotNull(r);
                PacketUtils.Tcp t = PacketUtils.parseTcp(r, 0, 20, r.length);
                got.append(new String(r, t.payloadOff, t.payloadLen, "US-ASCII"));
                fin = (t.flags & PacketUtils.TCP_FIN) != 0;
                ack = t.seq + t.payloadLen + (fin ? 1 : 0);
            }
            assertEquals("pong ping", got.toString());
            tun.write(PacketUtils.buildTcpPacket(CLIENT, local, 41000, port, 1005, ack,
                    PacketUtils.TCP_FIN | PacketUtils.TCP_ACK, 65535, null, 0, 0, 0));
            FirewallLog.Event e = lastEvent();
            assertEquals("127.0.0.1", e.dest);
            assertEquals("bytes=13", e.note);
            assertFalse(e.blocked);
        }
    }

    @Test
    public void icmpv6EchoIsAnswered() throws Exception {
        startFirewall();
        byte[] me = PacketUtils.parseIpv6("fd00::2");
        byte[] peer = PacketUtils.parseIpv6("2001:db8::1");
        byte[] body = {0, 7, 0, 1, 'h', 'i'};
        tun.write(PacketUtils.buildIcmpv6Packet(me, peer, PacketUtils.ICMPV6_ECHO_REQUEST, 0, body, 0, body.length));
        byte[] r = tun.read(5000);
        PacketUtils.Ipv6 ip = PacketUtils.parseIpv6(r, 0, r.length);
        assertEquals(PacketUtils.ICMPV6_ECHO_REPLY, PacketUtils.u8(r, ip.transportOff));
        assertArrayEquals(peer, ip.src);
        assertArrayEquals(me, ip.dst);
        assertEquals(0, PacketUtils.ipv6PseudoChecksum(ip.src, ip.dst, 58, r, 40, r.length - 40));
    }

    @Test
    public void routerSolicitationAdvertisesTheSlash64() throws Exception {
        startFirewall();
        byte[] me = PacketUtils.parseIpv6("fe80::2");
        tun.write(PacketUtils.buildIcmpv6Packet(me, PacketUtils.parseIpv6("ff02::2"),
                PacketUtils.ICMPV6_ROUTER_SOLICIT, 0, new byte[4], 0, 4));
        byte[] ra = tun.read(5000);
        assertEquals(PacketUtils.ICMPV6_ROUTER_ADVERT, PacketUtils.u8(ra, 40));
        assertEquals(64, PacketUtils.u8(ra, 40 + 4 + 20 + 2)); // prefix information: prefix length
    }

    /** An IPv6 fragment of udp[off, off+len) behind a Destination Options header. */
    static byte[] fragmentWithOptions(byte[] src, byte[] dst, byte[] udp, int off, int len, boolean more) {
        byte[] p = new byte[56 + len];
        p[0] = 0x60;
        PacketUtils.put16(p, 4, 16 + len);
        p[6] = (byte) PacketUtils.IPPROTO_DSTOPTS;
        p[7] = 64;
        System.arraycopy(src, 0, p, 8, 16);
        System.arraycopy(dst, 0, p, 24, 16);
        p[40] = (byte) PacketUtils.IPPROTO_FRAGMENT;
        p[42] = 1; // PadN over the rest of the 8 bytes
        p[43] = 4;
        p[48] = (byte) PacketUtils.IPPROTO_UDP;
        PacketUtils.put16(p, 50, (off / 8) << 3 | (more ? 1 : 0));
        PacketUtils.put32(p, 52, 77);
        System.arraycopy(udp, off, p, 56, len);
        return p;
    }

    @Test
    public void fragmentedQueryBehindAnExtensionHeaderIsAnswered() throws Exception {
        startFirewall();
        byte[] me = PacketUtils.parseIpv6("fd00::2");
        byte[] router = PacketUtils.parseIpv6("fd00::1");
        byte[] q = dnsQuery("example.com", 28);
        byte[] whole = PacketUtils.buildUdpPacket6(me, router, 40001, 53, q, 0, q.length);
        byte[] udp = java.util.Arrays.copyOfRange(whole, 40, whole.length);
        tun.write(fragmentWithOptions(me, router, udp, 0, 16, true));
        tun.write(fragmentWithOptions(me, router, udp, 16, udp.length - 16, false));
        byte[] r = tun.read(5000);
        assertNotNull("no answer to the reassembled query", r);
        PacketUtils.Ipv6 ip = PacketUtils.parseIpv6(r, 0, r.length);
        PacketUtils.Udp u = PacketUtils.parseUdpAt(r, 40, 40, r.length);
        assertEquals(40001, u.dstPort);
        assertEquals("2001:db8::10", address(java.util.Arrays.copyOfRange(r, u.payloadOff, r.length)));
        assertArrayEquals(router, ip.src);
    }
}
