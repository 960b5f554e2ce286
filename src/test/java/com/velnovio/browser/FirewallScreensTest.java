/*
 * Robolectric tests that drive FirewallActivity in each of its modes, BlockAllowActivity and
 * DashboardActivity, then check both the screens and what they persist through Stores. Every
 * screen is built through its full lifecycle. The test then idles the main looper until the
 * loading view hides, so rows that worker threads post back are in place before assertions run.
 * List rows are read straight from the adapter, and dialogs are driven through the latest
 * AlertDialog. The static resolver, FirewallLog and AppLog are shared across tests, so the logs
 * are cleared before each one.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velnovio.browser.stubs.FakeTun;
import com.velnovio.browser.stubs.ResolverStandIn;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** FirewallActivity's six modes and the Dashboard's firewall parts. */
@RunWith(RobolectricTestRunner.class)
public class FirewallScreensTest {
    /**
     * Static so one resolver serves the whole class: it is started once in startResolver and
     * closed once in stopResolver.
     */
    static ResolverStandIn resolver;
    Application app;

    @BeforeClass
    public static void startResolver() throws Exception {
        resolver = ResolverStandIn.start("example.com A 192.0.2.10\nen.wikipedia.org A 192.0.2.11\n"
                + "www.bbc.co.uk A 192.0.2.12");
        // Set before any activity or service is built, so every test in the class sees these two
        // properties already pointing at the resolver.
        System.setProperty("velnovio.doh", resolver.dohSetting());
        System.setProperty("velnovio.dns", resolver.dnsSetting());
    }

    @AfterClass
    public static void stopResolver() {
        resolver.close();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both logs are cleared through static calls, so their entries outlive a single test;
        // counts such as one allowed and one blocked rely on starting empty.
        FirewallLog.clear();
        AppLog.clear();
    }

    /**
     * Runs the tasks already queued on the main looper, including anything worker threads have
     * posted to it.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done, letting worker threads post back. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 1200 rounds of 25 ms, about 30 seconds; each round idles first so results posted
        // back to the main thread get delivered before done is checked again.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The mode extra picks the screen's content. Waiting for loadingView to be GONE means the
     * mode's entries have finished loading before any row is read.
     */
    FirewallActivity open(String mode) throws Exception {
        FirewallActivity a = Robolectric.buildActivity(FirewallActivity.class,
                new Intent(app, FirewallActivity.class).putExtra("mode", mode)).setup().get();
        await(() -> a.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        return a;
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.entryList);
    }

    /**
     * EntryItem rows become "title | url", for example "ads.example.com | " plus the custom-domain
     * label; any other item falls back to its toString.
     */
    static String row(Activity a, int i) {
        ListView l = list(a);
        Object item = l.getAdapter().getItem(i);
        return item instanceof EntryListAdapter.EntryItem
                ? ((EntryListAdapter.EntryItem) item).title + " | " + ((EntryListAdapter.EntryItem) item).url
                : item.toString();
    }

    /**
     * A null convertView makes the adapter build a fresh row, so clicks on it reach the row's own
     * listeners with the adapter's current data.
     */
    static View rowView(Activity a, int i) {
        ListView l = list(a);
        return l.getAdapter().getView(i, null, l);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The first child of headerContainer is the TextView that carries the counts line.
     */
    static String header(Activity a) {
        android.widget.LinearLayout h = a.findViewById(R.id.headerContainer);
        return ((TextView) h.getChildAt(0)).getText().toString();
    }

    /**
     * When typed is not null, the latest dialog's view must be an EditText. The looper is idled
     * after the click so the button's effect, such as a toast or a list refresh, is visible to the
     * next assertion.
     */
    static void press(int button, String typed) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (typed != null) ((EditText) shadowOf(d).getView()).setText(typed);
        d.getButton(button).performClick();
        idle();
    }

    @Test
    public void domainsAreListedAddedAndRemoved() throws Exception {
        FirewallActivity a = open("domains");
        // Which empty text shows depends on whether AdBlocker has already loaded in this process,
        // because an earlier test may have loaded it.
        assertEquals(app.getString(AdBlocker.isLoaded() ? R.string.firewall_no_domains
                : R.string.firewall_no_domains_loading), text(a, R.id.emptyView));
        // Menu item 1 opens the add dialog. The invalid name must only raise the bad-domain toast,
        // while the mixed-case one is stored lowercased as "ads.example.com".
        shadowOf(a).clickMenuItem(1);
        press(DialogInterface.BUTTON_POSITIVE, "not a domain!");
        assertEquals(app.getString(R.string.firewall_bad_domain), ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(1);
        press(DialogInterface.BUTTON_POSITIVE, "Ads.Example.COM");
        assertEquals(Collections.singleton("ads.example.com"), Stores.getCustomBlockedDomains(app));
        assertEquals("ads.example.com | " + app.getString(R.string.firewall_custom_domain), row(a, 0));
        // The row's delete button must remove the domain from the store and from the list, leaving
        // zero rows.
        rowView(a, 0).findViewById(R.id.entryDelete).performClick();
        assertTrue(Stores.getCustomBlockedDomains(app).isEmpty());
        assertEquals(0, list(a).getAdapter().getCount());
    }

    @Test
    public void chosenAppsAreBlocked() throws Exception {
        FirewallActivity a = open("apps");
        ListView l = list(a);
        // Stays -1 if no row ends with this app's package name; if several rows match, the last
        // one wins.
        int me = -1;
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            if (l.getAdapter().getItem(i).toString().endsWith(app.getPackageName())) me = i;
        }
        assertTrue("the launchable app is listed", me >= 0);
        // Each item click toggles the app: the first click adds the package to the blocked set,
        // the second removes it again.
        shadowOf(l).performItemClick(me);
        assertEquals(Collections.singleton(app.getPackageName()), Stores.getBlockedApps(app));
        shadowOf(l).performItemClick(me);
        assertTrue(Stores.getBlockedApps(app).isEmpty());
    }

    @Test
    public void perAppDomainsShowTheirSourceAndBlockOrAllowWithATap() throws Exception {
        // The block list must be loaded so that doubleclick.net is labelled as built-in rather
        // than plain.
        AdBlocker.loadAsync(app); // as the browser does at its start
        await(AdBlocker::isLoaded);
        // Four entries are logged, but three rows are expected. The bare-IP TCP entry is not
        // listed; the rows are built-in at 0, plain at 1 and encrypted-DNS host at 2.
        FirewallLog.add("com.example.chatty", "metrics.example.net", "dns", 53, false);
        FirewallLog.add("com.example.chatty", "doubleclick.net", "dns", 53, true);
        FirewallLog.add("com.example.chatty", "192.0.2.9", "tcp", 443, false);
        FirewallLog.add("com.example.quiet", "dns.google", "dns", 53, true);
        FirewallActivity a = open("perapp");
        assertEquals(3, list(a).getAdapter().getCount());
        assertTrue(row(a, 2), row(a, 2).contains(app.getString(R.string.per_app_domain_doh)));
        assertTrue(row(a, 0), row(a, 0).contains(app.getString(R.string.per_app_domain_builtin)));
        // The row subtitle is the package, an em dash, then the domain's source label.
        assertTrue(row(a, 1), row(a, 1).startsWith("metrics.example.net | com.example.chatty \u2014 "
                + app.getString(R.string.per_app_domain_plain)));
        // Tapping a row opens a dialog. Positive on the plain domain adds it to the custom block
        // list, and the row is relabelled as blocked.
        rowView(a, 1).performClick();
        press(DialogInterface.BUTTON_POSITIVE, null);
        assertTrue(Stores.getCustomBlockedDomains(app).contains("metrics.example.net"));
        assertTrue(row(a, 1).contains(app.getString(R.string.per_app_domain_blocked)));
        rowView(a, 0).performClick();
        // Negative on the built-in domain allows it instead: the domain is added to the allowed
        // set, a toast names it and the row shows as allowed.
        press(DialogInterface.BUTTON_NEGATIVE, null);
        assertEquals(app.getString(R.string.per_app_allowed_builtin_toast, "doubleclick.net"),
                ShadowToast.getTextOfLatestToast());
        assertTrue(Stores.getAllowedDomains(app).contains("doubleclick.net"));
        assertTrue(row(a, 0).contains(app.getString(R.string.per_app_domain_allowed)));
    }

    @Test
    public void reviewQueueDecisionsAreRememberedAndTheDashboardCountFollows() throws Exception {
        // A private address on port 8080 puts one item in the review queue, so the dashboard
        // button shows a count of 1.
        FirewallLog.add("com.example.chatty", "192.168.1.50", "tcp", 8080, false);
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        await(() -> d.findViewById(R.id.dashboardLoading).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.review_queue_button_count, 1), text(d, R.id.buttonDashboardReviewQueue));
        FirewallActivity a = open("review");
        assertTrue(row(a, 0), row(a, 0).startsWith("192.168.1.50 | "
                + app.getString(R.string.review_queue_reason_private_ip)));
        // Positive means block: the IP is added to the blocked IPs, a "block" decision is stored
        // in the decisions JSON and the queue shows empty.
        rowView(a, 0).performClick();
        press(DialogInterface.BUTTON_POSITIVE, null);
        assertTrue(Stores.getBlockedIps(app).contains("192.168.1.50"));
        assertEquals("block", ReviewQueue.decodeDecisions(Stores.getReviewDecisionsJson(app)).get("192.168.1.50").action);
        assertEquals(app.getString(R.string.review_queue_empty), text(a, R.id.emptyView));
        // A fresh dashboard recounts the queue; with the decision remembered, the button shows its
        // plain label without a count.
        Activity d2 = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        await(() -> d2.findViewById(R.id.dashboardLoading).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.review_queue_button), text(d2, R.id.buttonDashboardReviewQueue));
    }

    @Test
    public void firewallLogCountsSharesExportsAndClears() throws Exception {
        // One allowed and one blocked entry give header counts of 1 and 1. The blocked entry was
        // added last but is expected at row 0.
        FirewallLog.add("com.example.chatty", "example.com", "dns", 53, false);
        FirewallLog.add("com.example.chatty", "doubleclick.net", "dns", 53, true);
        FirewallActivity a = open("log");
        assertTrue(header(a).startsWith(app.getString(R.string.firewall_log_counts, 1, 1)));
        assertEquals(2, list(a).getAdapter().getCount());
        assertTrue(row(a, 0).contains("doubleclick.net | dns/53 | BLOCKED"));
        // Menu 2 shares through a chooser intent, so the text intent sits in EXTRA_INTENT.
        shadowOf(a).clickMenuItem(2);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Allowed: 1 - Blocked: 1"));
        // Menu 3 asks for a document with ACTION_CREATE_DOCUMENT. The returned Uri is backed by a
        // registered output stream, so the written text can be read back from the byte array.
        shadowOf(a).clickMenuItem(3);
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        Uri uri = Uri.parse("content://docs/firewall-log.txt");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(uri, file);
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(file.toString("UTF-8").contains("example.com | dns/53 | ALLOWED"));
        assertEquals(app.getString(R.string.firewall_log_saved), ShadowToast.getTextOfLatestToast());
        // Menu 4 clears after confirmation, emptying both the in-memory log and the copy kept in
        // Stores.
        shadowOf(a).clickMenuItem(4);
        press(DialogInterface.BUTTON_POSITIVE, null);
        assertEquals(0, FirewallLog.size());
        assertTrue(Stores.getFirewallLog(app).isEmpty());
        assertEquals(app.getString(R.string.firewall_no_log), text(a, R.id.emptyView));
    }

    @Test
    public void debugLogCountsSharesAndClears() throws Exception {
        // A single entry gives a debug count of 1; the row is expected to end with "| tag |
        // message".
        AppLog.add("firewall", "started in 12 ms");
        FirewallActivity a = open("debug");
        assertTrue(header(a).startsWith(app.getString(R.string.firewall_debug_counts, 1)));
        assertTrue(row(a, 0).endsWith("| firewall | started in 12 ms"));
        shadowOf(a).clickMenuItem(2);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("App debug log"));
        shadowOf(a).clickMenuItem(4);
        press(DialogInterface.BUTTON_POSITIVE, null);
        assertEquals(0, AppLog.size());
        assertEquals(app.getString(R.string.firewall_no_debug_log), text(a, R.id.emptyView));
    }

    @Test
    public void blockAllowExportKeepsTheAllowedTabWhenRecreatedDuringThePick() throws Exception {
        // Tab 1 in the header's second child is Allowed. Menu 3 starts an export, and the activity
        // is recreated before the result arrives. The file must still hold the allowed list,
        // "example.org\n", so the chosen tab has to survive recreation.
        Stores.setAllowedDomains(app, Collections.singleton("example.org"));
        ActivityController<BlockAllowActivity> c = Robolectric.buildActivity(BlockAllowActivity.class).setup();
        android.widget.LinearLayout tabs = (android.widget.LinearLayout)
                ((android.widget.LinearLayout) c.get().findViewById(R.id.headerContainer)).getChildAt(1);
        tabs.getChildAt(1).performClick(); // the Allowed tab
        shadowOf(c.get()).clickMenuItem(3);
        Intent create = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.recreate(); // e.g. a rotation while the system picker is open
        Uri uri = Uri.parse("content://docs/allowed.txt");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(c.get().getContentResolver()).registerOutputStream(uri, file);
        shadowOf(c.get()).receiveResult(create, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("example.org\n", file.toString("UTF-8"));
    }

    @Test
    public void dashboardTestShowsTheSelfTestDialog() throws Exception {
        // The firewall is not running here. The report must open with the off line and the
        // IPv6-unfiltered line, and each of the five checks must follow a blank line as "Label: ".
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        assertEquals(app.getString(R.string.dashboard_ipv6_unfiltered), text(d, R.id.textDashboardIpv6));
        d.findViewById(R.id.buttonDashboardTest).performClick();
        assertEquals(app.getString(R.string.firewall_test_running), ShadowToast.getTextOfLatestToast());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(app.getString(R.string.firewall_test_off) + "\n"
                + app.getString(R.string.dashboard_ipv6_unfiltered)));
        for (String label : new String[]{"IPv4 DNS", "IPv4 TCP", "IPv6 DNS", "IPv6 TCP", "Blocked domain"}) {
            assertTrue(label, message.contains("\n\n" + label + ": "));
        }
    }

    @Test
    public void dashboardFakeIpCheckShowsTheReport() throws Exception {
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        d.findViewById(R.id.buttonDashboardFakeIpCheck).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.fake_ip_check), shadowOf(dialog).getTitle().toString());
        String report = shadowOf(dialog).getMessage().toString();
        assertTrue(report, report.contains("192.0.2.10"));
    }

    @Test
    public void dashboardShowsWhatIsInForce() throws Exception {
        // The tun device is installed before the service starts. One blocked lookup then gives
        // today and week counts of 1, and 1 as both data-saved values.
        FakeTun tun = FakeTun.install();
        Stores.setFirewallEnabled(app, true);
        ServiceController<FirewallService> service =
                Robolectric.buildService(FirewallService.class).create().startCommand(0, 1);
        await(AdBlocker::isLoaded);
        byte[] q = FirewallServiceTest.dnsQuery("ad.doubleclick.net", 1);
        tun.write(PacketUtils.buildUdpPacket(FirewallServiceTest.CLIENT, FirewallServiceTest.ROUTER, 40000, 53, q, 0, q.length));
        // Waiting for the DNS reply makes sure the blocked lookup was handled before the dashboard
        // reads its counts.
        assertNotNull(tun.read(10000));
        try {
            DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            await(() -> d.findViewById(R.id.dashboardLoading).getVisibility() == View.GONE);
            assertEquals(app.getString(R.string.firewall_status_on), text(d, R.id.textDashboardFirewall));
            assertEquals(app.getString(R.string.dashboard_blocked_today, 1), text(d, R.id.textDashboardToday));
            assertEquals(app.getString(R.string.dashboard_blocked_week, 1), text(d, R.id.textDashboardWeek));
            assertEquals(app.getString(R.string.dashboard_data_saved, DataSaved.label(1), DataSaved.label(1)),
                    text(d, R.id.textDashboardDataSaved));
            assertEquals(app.getString(R.string.dashboard_ipv6_off), text(d, R.id.textDashboardIpv6));
            assertEquals(app.getString(R.string.relay_status_sign_in), text(d, R.id.textDashboardRelay));
            assertTrue(text(d, R.id.textDashboardBlocklist).contains(String.valueOf(AdBlocker.size())));
            for (int id : new int[]{R.id.textDashboardProfile, R.id.textDashboardProxy, R.id.textDashboardSecurity}) {
                assertFalse(text(d, id).isEmpty());
            }
        } finally {
            // noteUserStop comes before destroy so the stop counts as the user's; an unexpected
            // stop can start the service again when fail-closed is on.
            FirewallService.noteUserStop();
            service.destroy();
        }
        assertFalse(FirewallService.isRunning());
    }
}
