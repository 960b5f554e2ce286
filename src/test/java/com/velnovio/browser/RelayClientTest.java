/*
 * Robolectric tests for RelayClient, which sends firewall-log events to a relay and stores what
 * the relay sends back. Before each test a StubRelay starts on a free port, the log is cleared and
 * the account signs in against that relay; after each test the relay stops. Tests call syncOnce
 * synchronously and then read the events the relay received, the values in Stores and
 * AccountStore, and the relay line on a freshly built dashboard. Two tests also start
 * FirewallServiceTest's firewall under FakeTun.OwnerShadow, to check that relay data reaches the
 * running firewall.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import com.velnovio.browser.stubs.FakeTun;
import com.velnovio.browser.stubs.StubRelay;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Live monitoring: the relay client against the stand-in relay. */
@RunWith(RobolectricTestRunner.class)
public class RelayClientTest {
    /**
     * Pin value the relay hands out with rotated credentials; the test expects it stored as given.
     */
    private static final String PIN = "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=";
    private StubRelay relay;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the relay pick a free port; relay.url() gives the address.
        relay = StubRelay.start(0);
        ctx = RuntimeEnvironment.getApplication();
        FirewallLog.clear();
        // Signs in against this test's relay, so syncOnce talks to it.
        AccountRelayTest.auth(true, "ann@example.com", "correct horse", relay.url());
    }

    @After
    public void tearDown() {
        relay.stop();
    }

    /**
     * Builds and sets up a new dashboard on each call, so the line reflects the current stored
     * state.
     */
    private static String dashboardRelayLine() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        return ((TextView) dashboard.findViewById(R.id.textDashboardRelay)).getText().toString();
    }

    @Test
    public void eventsReachTheRelayAndTheRunIsStored() {
        FirewallLog.add("com.example.app", "tracker.example", "udp", 53, true);
        FirewallLog.add("com.example.app", "192.0.2.44", "tcp", 443, false);
        // syncOnce returns the status text, and the relay receives the events in log order.
        assertEquals("synced", RelayClient.syncOnce(ctx));
        assertEquals(2, relay.events().size());
        assertEquals("tracker.example", relay.events().get(0).optString("dest"));
        // The dashboard line combines the formatted last-sync time, the status and the pending
        // count, here 0.
        assertEquals(ctx.getString(R.string.dashboard_relay, FirewallLog.formatTime(Stores.getRelayLastSync(ctx)), "synced", 0),
                dashboardRelayLine());
        // Only newer events go next time.
        FirewallLog.add("com.example.app", "cdn.example", "tcp", 443, false);
        RelayClient.syncOnce(ctx);
        // One new event brings the total to 3: the two already sent are not sent again.
        assertEquals(3, relay.events().size());
    }

    @Test
    @Config(shadows = FakeTun.OwnerShadow.class)
    public void theRunningFirewallSendsItsEvents() throws Exception {
        FirewallServiceTest fw = new FirewallServiceTest();
        // JUnit does not run this instance's setup here, so the test calls it directly and tears
        // it down in finally.
        fw.setUp();
        FirewallLog.add("com.example.app", "tracker.example", "udp", 53, true);
        fw.startFirewall();
        try {
            // The firewall sends its events off this thread; this waits up to 100 × 50 ms for the
            // first one.
            for (int i = 0; i < 100 && relay.events().isEmpty(); i++) Thread.sleep(50);
            assertEquals("tracker.example", relay.events().get(0).optString("dest"));
        } finally {
            fw.tearDown();
        }
    }

    @Test
    @Config(shadows = FakeTun.OwnerShadow.class)
    public void publishedRulesBlockTheirDomainsIpsAndAppsInTheFirewall() throws Exception {
        // Rules version 4 with mixed-case domain and app entries, and no pins.
        relay.setRules(4, new JSONObject().put("block_domains", new JSONArray(Arrays.asList("Ads.Example")))
                .put("block_ips", new JSONArray(Arrays.asList("203.0.113.9")))
                .put("block_apps", new JSONArray(Arrays.asList("com.Example.Tracker"))), null, false);
        assertEquals("synced", RelayClient.syncOnce(ctx));
        assertEquals(4, RelayRules.load(ctx).version);
        FirewallServiceTest fw = new FirewallServiceTest();
        fw.setUp();
        fw.startFirewall();
        try {
            assertEquals("0.0.0.0", FirewallServiceTest.address(fw.lookup("x.ads.example", 1)));
            fw.tun.write(fw.syn(PacketUtils.parseIp("203.0.113.9"), 443));
            // A SYN to the blocked IP is refused with RST|ACK.
            assertEquals(PacketUtils.TCP_RST | PacketUtils.TCP_ACK, fw.tcpReply().flags);
            // Traffic is now attributed to uid 10123, which maps to the blocked package. Any
            // lookup from it, even for example.com, is refused, and the event names the app.
            FakeTun.appUid = 10123;
            shadowOf(ctx.getPackageManager()).setPackagesForUid(10123, "com.Example.Tracker");
            assertEquals("0.0.0.0", FirewallServiceTest.address(fw.lookup("example.com", 1)));
            assertEquals("com.Example.Tracker", fw.lastEvent().app);
        } finally {
            fw.tearDown();
        }
    }

    @Test
    public void rotatedPinsAndTokenAreStored() throws Exception {
        String oldToken = AccountStore.loadSession(ctx).token;
        relay.setRules(1, new JSONObject(), Arrays.asList(PIN), true);
        assertEquals("synced", RelayClient.syncOnce(ctx));
        assertEquals(Arrays.asList(PIN), Stores.getRelayPins(ctx));
        String token = AccountStore.loadSession(ctx).token;
        assertFalse(token.equals(oldToken));
        assertTrue(RelayPinning.isUsableRotatedToken(token));
        // A second sync succeeds only with the rotated token.
        assertEquals("synced", RelayClient.syncOnce(ctx)); // the rotated token is the one the relay accepts
    }

    @Test
    public void expiredTokenSignsOut() {
        // With the token expired, the sync signs out, remembers the email for signing in again,
        // and keeps the one event pending.
        relay.expireTokens();
        FirewallLog.add("com.example.app", "cdn.example", "tcp", 443, false);
        RelayClient.syncOnce(ctx);
        assertFalse(AccountStore.isSignedIn(ctx));
        assertEquals("ann@example.com", AccountStore.expiredEmail(ctx));
        assertEquals(1, Stores.getRelayPending(ctx));
    }

    @Test
    public void signedOutNothingIsSent() throws Exception {
        AccountRelayTest.signOut();
        FirewallLog.add("com.example.app", "cdn.example", "tcp", 443, false);
        // Signed out, syncOnce returns null, sends nothing and leaves the last-sync time at 0.
        assertNull(RelayClient.syncOnce(ctx));
        assertTrue(relay.events().isEmpty());
        assertEquals(0, Stores.getRelayLastSync(ctx));
        assertEquals(ctx.getString(R.string.relay_status_sign_in), dashboardRelayLine());
    }
}
