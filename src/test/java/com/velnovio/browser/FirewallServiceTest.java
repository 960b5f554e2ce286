/*
 * End-to-end tests of FirewallService. Packets built with PacketUtils are written into FakeTun,
 * and the replies read back from it are parsed and checked. DNS queries to ROUTER port 53 are
 * answered from a class-wide resolver set through system properties. Blocking rules are set
 * through Stores, and results are checked both in the replies and in FirewallLog events. Each test
 * installs a new tun, resets FakeTun.appUid and clears the log, and tearDown stops a still-running
 * service as a user stop. Further tests drive the settings and onboarding screens through the
 * system VPN consent.
 */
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
    /**
     * CLIENT is the source address of every IPv4 packet written into the tun; ROUTER is where DNS
     * queries go.
     */
    static final int CLIENT = PacketUtils.parseIp("10.0.0.2");
    static final int ROUTER = PacketUtils.parseIp("10.0.0.1");
    static ResolverStandIn resolver;
    Application app;
    FakeTun tun;
    ServiceController<FirewallService> service;

    @BeforeClass
    public static void startResolver() throws Exception {
        resolver = ResolverStandIn.start("example.com A 192.0.2.10\nexample.com AAAA 2001:db8::10\n"
                + "tracker.test A 192.0.2.20\nmetrics.shop.test CNAME sc.omtrdc.net\nsc.omtrdc.net A 192.0.2.30\n"
                + "fake.test A 198.18.0.5");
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
        // Undoes the uid 10123 that blockedAppGetsNoNetwork sets, so later tests are not treated
        // as that blocked app.
        FakeTun.appUid = -1;
        tun = FakeTun.install();
    }

    @After
    public void tearDown() {
        // A service that is already stopped is left alone. noteUserStop comes first so that
        // destroy does not look like an unexpected stop and queue a restart.
        if (service != null && FirewallService.isRunning()) {
            FirewallService.noteUserStop();
            service.destroy();
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 polls of 25 ms, about 10 seconds. Unlike the screens test's await, it never
        // idles the main looper; it only polls state written by service threads.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(25);
        assertTrue("timed out", done.getAsBoolean());
    }

    void startFirewall() {
        Stores.setFirewallEnabled(app, true);
        // The firewall flag is stored first; startCommand with flags 0 and startId 1 must leave
        // the service running.
        service = Robolectric.buildService(FirewallService.class).create().startCommand(0, 1);
        assertTrue(FirewallService.isRunning());
    }

    /**
     * Size: a 12-byte header, one length byte per label plus the label bytes plus a root zero
     * (name.length() + 2), then 4 bytes for type and class. For "example.com" that is 12 + 13 + 4
     * = 29 bytes. The header has ID 0x1234, flags 0x0100 (recursion desired) and one question;
     * class 1 is IN. Names must be ASCII with labels under 64 bytes.
     */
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
        // Sent from CLIENT port 40000. The reply must come from port 53, and only its DNS payload
        // is returned.
        byte[] q = dnsQuery(name, qtype);
        tun.write(PacketUtils.buildUdpPacket(CLIENT, ROUTER, 40000, 53, q, 0, q.length));
        byte[] reply = tun.read(10000);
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

    /**
     * A SYN from port 41000 with sequence 1000, so a reply that acknowledges it carries ack 1001.
     */
    byte[] syn(int dst, int port) {
        return PacketUtils.buildTcpPacket(CLIENT, dst, 41000, port, 1000, 0, PacketUtils.TCP_SYN, 65535, null, 0, 0, 1460);
    }

    PacketUtils.Tcp tcpReply() throws Exception {
        // The reply is parsed as IPv4 TCP; a null read fails with "no TCP reply".
        byte[] r = tun.read(10000);
        assertNotNull("no TCP reply", r);
        PacketUtils.Ipv4 ip = PacketUtils.parseIpv4(r, 0, r.length);
        return PacketUtils.parseTcp(r, 0, ip.ihl, ip.totalLength);
    }

    FirewallLog.Event lastEvent() throws Exception {
        // Waits for at least one event, then returns the newest in the snapshot.
        await(() -> FirewallLog.size() > 0);
        List<FirewallLog.Event> events = FirewallLog.snapshot();
        return events.get(events.size() - 1);
    }

    /** The row of a settings entry. */
    static android.widget.LinearLayout settingsRow(android.app.Activity a, String entryId) {
        // The row is found by matching the entry's title against the first child of its
        // description's parent. An AssertionError naming the entry id is thrown if no row matches.
        String title = SettingsCatalog.entryById(entryId).title;
        android.view.ViewGroup list = a.findViewById(R.id.categoryList);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            android.widget.TextView desc = row instanceof android.widget.LinearLayout
                    ? SettingsRows.descInRow((android.widget.LinearLayout) row) : null;
            if (desc != null && title.contentEquals(((android.widget.TextView)
                    ((android.view.ViewGroup) desc.getParent()).getChildAt(0)).getText())) {
                return (android.widget.LinearLayout) row;
            }
        }
        throw new AssertionError(entryId);
    }

    @Test
    public void turnsOnAndOffFromSettings() {
        // The network category holds the firewall status and toggle rows.
        SettingsCategoryActivity a = Robolectric.buildActivity(SettingsCategoryActivity.class,
                new Intent(app, SettingsCategoryActivity.class)
                        .putExtra(SettingsCategoryActivity.EXTRA_CATEGORY_ID, "network")).setup().get();
        android.widget.TextView status = SettingsRows.descInRow(settingsRow(a, "firewall_status"));
        android.widget.Switch toggle = SettingsRows.switchInRow(settingsRow(a, "firewall_toggle"));
        toggle.performClick();
        // The system's VPN consent first; accepting it starts the service.
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(consent);
        // Accepting consent sets the status to starting and queues a start intent. The service is
        // then built from that intent, and after a second of looper time the status reads on.
        shadowOf(a).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.firewall_status_starting), status.getText().toString());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FirewallService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(FirewallService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.firewall_status_on), status.getText().toString());
        // A second click is a user stop: the service stops, a stop intent is recorded and destroy
        // leaves the flag off.
        toggle.performClick();
        assertFalse(FirewallService.isRunning());
        assertEquals(FirewallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(Stores.isFirewallEnabled(app));
        // No restart is queued, which sets this apart from the unexpected stop in
        // unexpectedStopRestartsWhenFailClosed.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.firewall_status_off), status.getText().toString());
    }

    @Test
    public void onboardingTurnsItOnAfterConsent() {
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        a.findViewById(R.id.onboardingPrimary).performClick(); // what it does -> turn on
        // The second click on the turn-on step launches the consent; a RESULT_OK then stores the
        // flag and queues the start intent.
        a.findViewById(R.id.onboardingPrimary).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, null);
        assertTrue(Stores.isFirewallEnabled(app));
        service = Robolectric.buildService(FirewallService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(FirewallService.isRunning());
        assertEquals(app.getString(R.string.onboarding_done_title),
                ((android.widget.TextView) a.findViewById(R.id.onboardingTitle)).getText().toString());
    }

    @Test
    public void unexpectedStopRestartsWhenFailClosed() {
        // Destroy without noteUserStop counts as unexpected. With the stored defaults the firewall
        // stays enabled and a restart intent is queued; once fail-closed is off, the same stop
        // disables it.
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
        // A tunOpener that returns null makes the start fail. One crash report must be staged, the
        // service must not run and the flag must be off after destroy.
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
        // Blocking tracker.test also covers cdn.tracker.test, and for both A (type 1) and AAAA
        // (type 28).
        Stores.setCustomBlockedDomains(app, Collections.singleton("tracker.test"));
        startFirewall();
        assertEquals("0.0.0.0", address(lookup("cdn.tracker.test", 1)));
        assertEquals("::", address(lookup("tracker.test", 28)));
        assertTrue(lastEvent().blocked);
        // Allowed names take the resolver's addresses, and the event records the queried name as
        // dest with blocked false.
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
        // An entry made at now lets the blocked name through. One made ALLOW_TTL_MS earlier counts
        // as expired, so the next lookup is blocked again while the service keeps running.
        Stores.setAllowOnceJson(app, AllowOnce.encode(AllowOnce.allow(null, "tracker.test", now)));
        startFirewall();
        assertEquals("192.0.2.20", address(lookup("tracker.test", 1)));
        Stores.setAllowOnceJson(app, AllowOnce.encode(AllowOnce.allow(null, "tracker.test", now - AllowOnce.ALLOW_TTL_MS)));
        assertEquals("0.0.0.0", address(lookup("tracker.test", 1)));
    }

    @Test
    public void blockedAppGetsNoNetwork() throws Exception {
        // uid 10123 is mapped to the blocked package. Both its DNS answer and its TCP connect are
        // refused, and the event names that package.
        FakeTun.appUid = 10123;
        shadowOf(app.getPackageManager()).setPackagesForUid(10123, "com.example.chatty");
        Stores.setBlockedApps(app, Collections.singleton("com.example.chatty"));
        startFirewall();
        assertEquals("0.0.0.0", address(lookup("example.com", 1)));
        tun.write(syn(PacketUtils.parseIp("192.0.2.10"), 443));
        PacketUtils.Tcp t = tcpReply();
        // The refusal is RST|ACK acknowledging 1001, the SYN's 1000 plus the one sequence number a
        // SYN consumes.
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
    public void blockedIpsAreRefusedUnlessAllowed() throws Exception {
        // One address comes from the user's blocked set and the other from the relay rules'
        // block_ips; both must be refused.
        Stores.setBlockedIps(app, Collections.singleton("192.0.2.50"));
        Stores.setRelayRulesJson(app, "{\"version\":3,\"block_ips\":[\"192.0.2.51\"]}");
        startFirewall();
        for (String ip : new String[]{"192.0.2.50", "192.0.2.51"}) {
            tun.write(syn(PacketUtils.parseIp(ip), 443));
            assertEquals(PacketUtils.TCP_RST | PacketUtils.TCP_ACK, tcpReply().flags);
            assertTrue(lastEvent().blocked);
        }
        // An allowed address is exempt even from the DoT rule; its connect is then tried.
        Stores.setAllowedIps(app, Collections.singleton("127.0.0.1"));
        // An ephemeral loopback listener lets the relayed connect succeed, so the tun answers
        // SYN|ACK instead of RST.
        try (ServerSocket dot = new ServerSocket(0)) {
            tun.write(syn(PacketUtils.parseIp("127.0.0.1"), dot.getLocalPort()));
            assertEquals(PacketUtils.TCP_SYN | PacketUtils.TCP_ACK, tcpReply().flags);
        }
    }

    @Test
    public void udpIsRelayedBothWays() throws Exception {
        // The echo socket listens on an ephemeral loopback port. "hello" must reach it through the
        // service, and its "back" must return through the tun with the ports swapped.
        try (java.net.DatagramSocket echo = new java.net.DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            startFirewall();
            byte[] hi = "hello".getBytes("US-ASCII");
            tun.write(PacketUtils.buildUdpPacket(CLIENT, PacketUtils.parseIp("127.0.0.1"), 42000,
                    echo.getLocalPort(), hi, 0, hi.length));
            java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[100], 100);
            echo.setSoTimeout(10000);
            echo.receive(p);
            assertEquals("hello", new String(p.getData(), 0, p.getLength(), "US-ASCII"));
            echo.send(new java.net.DatagramPacket("back".getBytes("US-ASCII"), 4, p.getSocketAddress()));
            byte[] r = tun.read(10000);
            // Offset 20 assumes an IPv4 header with no options.
            PacketUtils.Udp u = PacketUtils.parseUdp(r, 0, 20, r.length);
            assertEquals(42000, u.dstPort);
            assertEquals(echo.getLocalPort(), u.srcPort);
            assertEquals("back", new String(r, u.payloadOff, u.payloadLen, "US-ASCII"));
        }
    }

    @Test
    public void tcpIsRelayedBothWaysAndLoggedWithItsBytes() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The peer reads exactly 4 bytes, writes "pong " plus them (9 bytes) and closes its
            // socket, which the tun side should see as FIN.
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
            // The ack for the next segment is the server's ISN plus one for its SYN.
            long seq = synAck.seq + 1;
            byte[] ping = "ping".getBytes("US-ASCII");
            // The client's data starts at 1001, right after its SYN's sequence number.
            tun.write(PacketUtils.buildTcpPacket(CLIENT, local, 41000, port, 1001, seq,
                    PacketUtils.TCP_ACK | PacketUtils.TCP_PSH, 65535, ping, 0, 4, 0));
            StringBuilder got = new StringBuilder();
            boolean fin = false;
            long ack = 0;
            // Payloads are collected until FIN; ack ends up at the last seq plus payload length
            // plus 1 for the FIN.
            while (!fin) {
                byte[] r = tun.read(10000);
                assertNotNull(r);
                PacketUtils.Tcp t = PacketUtils.parseTcp(r, 0, 20, r.length);
                got.append(new String(r, t.payloadOff, t.payloadLen, "US-ASCII"));
                fin = (t.flags & PacketUtils.TCP_FIN) != 0;
                ack = t.seq + t.payloadLen + (fin ? 1 : 0);
            }
            assertEquals("pong ping", got.toString());
            // The client's FIN is at 1005, which is 1001 plus the 4 bytes of "ping". The logged
            // note bytes=13 is those 4 bytes plus the 9 bytes received.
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
        // Echo body: identifier 7, sequence 1, then "hi".
        byte[] body = {0, 7, 0, 1, 'h', 'i'};
        tun.write(PacketUtils.buildIcmpv6Packet(me, peer, PacketUtils.ICMPV6_ECHO_REQUEST, 0, body, 0, body.length));
        byte[] r = tun.read(10000);
        PacketUtils.Ipv6 ip = PacketUtils.parseIpv6(r, 0, r.length);
        assertEquals(PacketUtils.ICMPV6_ECHO_REPLY, PacketUtils.u8(r, ip.transportOff));
        assertArrayEquals(peer, ip.src);
        assertArrayEquals(me, ip.dst);
        // Offset 40 is the fixed IPv6 header, and 58 is the ICMPv6 next-header value. A checksum
        // computed over a packet that already carries a correct checksum comes to 0.
        assertEquals(0, PacketUtils.ipv6PseudoChecksum(ip.src, ip.dst, 58, r, 40, r.length - 40));
    }

    @Test
    public void routerSolicitationAdvertisesTheSlash64() throws Exception {
        startFirewall();
        byte[] me = PacketUtils.parseIpv6("fe80::2");
        // The solicitation goes to ff02::2 with a 4-byte reserved body; the advertisement's prefix
        // length byte must be 64.
        tun.write(PacketUtils.buildIcmpv6Packet(me, PacketUtils.parseIpv6("ff02::2"),
                PacketUtils.ICMPV6_ROUTER_SOLICIT, 0, new byte[4], 0, 4));
        byte[] ra = tun.read(10000);
        assertEquals(PacketUtils.ICMPV6_ROUTER_ADVERT, PacketUtils.u8(ra, 40));
        assertEquals(64, PacketUtils.u8(ra, 40 + 4 + 20 + 2)); // prefix information: prefix length
    }

    /** An IPv6 fragment of udp[off, off+len) behind a Destination Options header. */
    static byte[] fragmentWithOptions(byte[] src, byte[] dst, byte[] udp, int off, int len, boolean more) {
        // Layout: a 40-byte IPv6 header, then an 8-byte Destination Options header at 40 that is
        // padded with one PadN, then an 8-byte Fragment header at 48 whose ID is 77, then data at
        // 56. The payload length is 16 + len.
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
        // The offset in 8-byte units sits in the top 13 bits, with the more-fragments flag in bit
        // 0. For off 16 with more set this gives 16 | 1 = 17; off must be a multiple of 8.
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
        // Drops the 40-byte IPv6 header, keeping the UDP header and the query. The split at 16
        // keeps the first fragment 8-byte aligned.
        byte[] udp = java.util.Arrays.copyOfRange(whole, 40, whole.length);
        tun.write(fragmentWithOptions(me, router, udp, 0, 16, true));
        tun.write(fragmentWithOptions(me, router, udp, 16, udp.length - 16, false));
        byte[] r = tun.read(10000);
        assertNotNull("no answer to the reassembled query", r);
        PacketUtils.Ipv6 ip = PacketUtils.parseIpv6(r, 0, r.length);
        // The reply is expected at 40 with no extension headers, from the router address to port
        // 40001.
        PacketUtils.Udp u = PacketUtils.parseUdpAt(r, 40, 40, r.length);
        assertEquals(40001, u.dstPort);
        assertEquals("2001:db8::10", address(java.util.Arrays.copyOfRange(r, u.payloadOff, r.length)));
        assertArrayEquals(router, ip.src);
    }

    @Test
    public void cloakedTrackerIsBlockedAfterItsBackgroundCheck() throws Exception {
        startFirewall();
        assertEquals("192.0.2.30", address(lookup("metrics.shop.test", 1)));
        await(() -> {
            try {
                return "0.0.0.0".equals(address(lookup("metrics.shop.test", 1)));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void fakeIpAnswerIsReplacedByTheTrustedResolversWhileDohIsAllowed() throws Exception {
        try (ResolverStandIn trusted = ResolverStandIn.start("fake.test A 192.0.2.77")) {
            System.setProperty("velnovio.doh", trusted.dohSetting());
            startFirewall();
            assertEquals("198.18.0.5", address(lookup("fake.test", 1))); // block-DoH on: logged only
            assertTrue(lastEvent().note.startsWith("fake-IP DNS answer for fake.test -> 198.18.0.5"));
            Stores.setBlockDohEnabled(app, false);
            assertEquals("192.0.2.77", address(lookup("fake.test", 1)));
        } finally {
            // Restores the class resolver's DoH setting so later tests are not left pointing at
            // the closed resolver.
            System.setProperty("velnovio.doh", resolver.dohSetting());
        }
    }
}
