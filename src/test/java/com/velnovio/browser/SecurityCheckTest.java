/*
 * Robolectric tests for the security check: a run started by hand, the background triggers (app
 * open, network change, daily alarm, boot), and the SecurityAudit rules that sort findings into
 * kinds. Each test seeds state through Stores, the "velnovio_browser" preferences, AccountStore
 * and FirewallLog, triggers a check, and then reads the findings, the log lines and what was
 * started or scheduled. runNow, onAppOpen and onNetworkChanged are awaited by polling the
 * last-check time rather than read at once, while runChecks is asserted straight after it returns.
 * Findings are compared as "KIND key" strings in list order, so a change in either the
 * classification or the order breaks the assertions.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The security check: run by hand, the background triggers, and the rules it decides by. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCheckTest {
    /**
     * One day in milliseconds, used to backdate the last app open by eight days.
     */
    private static final long DAY = Housekeeping.DAY_MS;
    private Application app;

    @Before
    public void setUp() {
        // FirewallLog is used through static calls, so it is cleared before each test to stop
        // logged events from one test reaching the next test's check.
        app = RuntimeEnvironment.getApplication();
        FirewallLog.clear();
    }

    /**
     * Polls every 50 ms for at most 200 rounds, about ten seconds, then asserts once more so that
     * a condition which turned true during the last sleep still passes.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The scheduled alarm that goes to {@code receiver}, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, Class<?> receiver) {
        // Matches on the class name of the component in each alarm's saved PendingIntent intent
        // and returns the first match, so alarms for other receivers are skipped.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                    .equals(receiver.getName())) return a;
        }
        return null;
    }

    /**
     * Renders each finding as "KIND key", for example "AUTO_FIX firewall_restart", keeping the
     * list order.
     */
    private String kinds(List<SecurityAudit.Finding> findings) {
        List<String> out = new ArrayList<>();
        for (SecurityAudit.Finding f : findings) out.add(f.kind + " " + f.key);
        return out.toString();
    }

    @Test
    public void runNowFixesWhatItCanAndGroupsTheRest() throws Exception {
        long now = System.currentTimeMillis();
        Stores.setSecurityChecksEnabled(app, false); // the button works with background checks off
        // The firewall was chosen on a minute ago and is not running.
        app.getSharedPreferences("velnovio_browser", Context.MODE_PRIVATE).edit()
                .putBoolean("firewall_enabled", true).putLong("firewall_intent_at", now - 60_000).commit();
        // Two allowed camera permissions and one denied location; only old.example is missing from
        // history, so the check expires just that row and keeps the denied one.
        Stores.setSitePermissionsRaw(app, "old.example\tcamera\tallow\nnew.example\tcamera\tallow\n"
                + "deny.example\tlocation\tdeny\n");
        // This visit is what keeps new.example's camera permission.
        Stores.addHistory(app, "New", "https://new.example/page");
        // A recorded baseline of version 0.1 for this package, which the check reports as INFO
        // app_changed.
        Stores.setStringSetting(app, "security_app_baselines", app.getPackageName() + "=0.1");
        // A tcp connection to port 443 with bytes=6000000 in its detail; the check escalates it as
        // an anomaly keyed "package|host".
        FirewallLog.add(app.getPackageName(), "upload.example", "tcp", 443, false, "bytes=6000000");

        // runNow returns before the check ends, so the test waits for a nonzero last-check time.
        SecurityCheck.runNow(app);
        await(() -> Stores.getSecurityLastCheckMs(app) > 0);

        List<SecurityAudit.Finding> findings = SecurityCheck.latestFindings(app);
        // The findings keep the check's own order rather than being grouped by kind: the INFO
        // entry sits between the two decisions.
        assertEquals("[AUTO_FIX firewall_restart, AUTO_FIX permissions_expired, "
                + "NEEDS_DECISION stale_site_data, INFO app_changed:" + app.getPackageName()
                + ", NEEDS_DECISION anomaly:" + app.getPackageName() + "|upload.example]", kinds(findings));
        // The firewall_restart finding is backed by a real start of FirewallService.
        assertEquals(FirewallService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("new.example\tcamera\tallow\ndeny.example\tlocation\tdeny\n",
                Stores.getSitePermissionsRaw(app));
        // The two NEEDS_DECISION findings give the plural message.
        assertEquals("2 items need your decision.", SecurityAudit.overallStatus(findings));
        List<String> recent = SecurityCheck.recentLogLines(app, 5);
        // A limit of five returning four shows the log holds only four lines; they come newest
        // first, so the anomaly decision is first and the firewall restart is last.
        assertEquals(4, recent.size());
        assertTrue(recent.get(0), recent.get(0).endsWith("Needs your decision: Unusual traffic from "
                + app.getPackageName()));
        assertTrue(recent.get(3), recent.get(3).contains("Firewall restarted"));

        // Still down a minute after the restart: no second restart inside the spacing, the
        // firewall is left to the user, and decisions already escalated are not logged again.
        app.getSharedPreferences("velnovio_browser", Context.MODE_PRIVATE).edit()
                .putLong("firewall_intent_at", now - 60_000).commit();
        // runChecks runs on the test thread, so its results are read with no await.
        SecurityCheck.runChecks(app, 0, "test");
        assertEquals("[NEEDS_DECISION firewall_down, NEEDS_DECISION stale_site_data, "
                + "NEEDS_DECISION anomaly:" + app.getPackageName() + "|upload.example]",
                kinds(SecurityCheck.latestFindings(app)));
        // No service start this time, because the earlier restart falls inside the restart
        // spacing.
        assertNull(shadowOf(app).getNextStartedService());
        // substring(20) drops the 20-character time prefix of the log line.
        assertEquals("Needs your decision: Firewall is not running",
                SecurityCheck.recentLogLines(app, 5).get(0).substring(20));
        // Five lines: the four earlier ones plus the new firewall_down line, because
        // stale_site_data and the anomaly were escalated before and are not logged again.
        assertEquals(5, SecurityCheck.recentLogLines(app, 9).size());
    }

    @Test
    public void dashboardRunSecurityCheckNowShowsTheGroupsTimeAndActions() throws Exception {
        // old.example is allowed and never visited, so it expires; the deny row stays.
        Stores.setSitePermissionsRaw(app, "old.example\tcamera\tallow\ndeny.example\tlocation\tdeny\n");
        Stores.setStringSetting(app, "security_app_baselines", app.getPackageName() + "=0.1");
        // A DNS event with true as its fifth argument; the expected status still counts only one
        // decision, the old site data.
        FirewallLog.add(app.getPackageName(), "a.example", "udp", 53, true);
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView text = dash.findViewById(R.id.textDashboardSecurity);
        // Before the first check the dashboard shows this placeholder.
        assertEquals("No security check has run yet.", text.getText().toString());

        dash.findViewById(R.id.buttonDashboardSecurityCheck).performClick();
        await(() -> Stores.getSecurityLastCheckMs(app) > 0);
        // Advancing the main looper by two seconds lets the dashboard's poll redraw the text with
        // the finished check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the dashboard's poll
        String shown = text.getText().toString();
        // The text is built as the last-check time and the overall status, then the groups Fixed
        // automatically, Needs your decision, For information and Recent actions, each item a
        // bullet.
        assertTrue(shown, shown.startsWith("Last check: "
                + FirewallLog.formatTime(Stores.getSecurityLastCheckMs(app)) + "\n1 item needs your decision."
                + "\n\nFixed automatically:\n\u2022 Site permissions expired. Not visited for 30 days: old.example."
                + " They will ask again next time.\n\nNeeds your decision:\n\u2022 Old site data."));
        assertTrue(shown, shown.contains("\n\nFor information:\n\u2022 App updated: " + app.getPackageName()));
        assertTrue(shown, shown.contains("\n\nRecent actions:\n\u2022 "));
    }

    @Test
    public void backgroundChecksRunOnOpenNetworkAndAlarmAndStopWhenOff() throws Exception {
        // An explicit boot broadcast to the receiver, sent later to check that boot re-arms the
        // alarm.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, SecurityCheckReceiver.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long now = System.currentTimeMillis();
        // Auto sign-out after 7 days; the last open was 8 days ago.
        AccountStore.saveSession(app, new Account.Session("u1", "a@b.example", "tok", "https://127.0.0.1:1"));
        Stores.setStringSetting(app, "auto_signout_days", "7");
        // A last open eight days ago against a seven-day limit triggers the sign-out.
        Stores.setStringSetting(app, "security_last_open_ms", String.valueOf(now - 8 * DAY));

        SecurityCheck.onAppOpen(app);
        await(() -> Stores.getSecurityLastCheckMs(app) > 0 && !AccountStore.isSignedIn(app));
        assertEquals("[AUTO_FIX auto_signout]", kinds(SecurityCheck.latestFindings(app)));
        // Opening the app also arms a repeating alarm with a one-day interval.
        assertEquals(AlarmManager.INTERVAL_DAY, alarmFor(alarms, SecurityCheckReceiver.class).interval);

        // Opened again within the day: no new check.
        long first = Stores.getSecurityLastCheckMs(app);
        SecurityCheck.onAppOpen(app);
        // The wait gives a background check time to run, so an unchanged time shows none started.
        Thread.sleep(300);
        assertEquals(first, Stores.getSecurityLastCheckMs(app));

        // A new DNS path triggers a check that reports it.
        Stores.setSecurityLastCheckMs(app, 1);
        Stores.setSecurityDnsSignature(app, "DNS 8.8.8.8");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.setDnsServers(Arrays.asList(InetAddress.getByName("9.9.9.9")));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        SecurityCheck.onNetworkChanged(app);
        await(() -> Stores.getSecurityLastCheckMs(app) > 1);
        // The signature is "DNS " followed by the server and is replaced with the current one.
        assertEquals("DNS 9.9.9.9", Stores.getSecurityDnsSignature(app));
        assertEquals("[INFO dns_path]", kinds(SecurityCheck.latestFindings(app)));

        // The daily alarm runs the check; boot re-arms the alarm.
        Stores.setSecurityLastCheckMs(app, 1);
        alarms.fireAlarm(alarmFor(alarms, SecurityCheckReceiver.class));
        // Idling the main looper delivers the alarm's broadcast to SecurityCheckReceiver.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> Stores.getSecurityLastCheckMs(app) > 1);
        // Cancelling first means a later alarm can only come from the boot broadcast.
        SecurityCheckScheduler.cancel(app);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarmFor(alarms, SecurityCheckReceiver.class));

        // Off: the alarm is cancelled, and neither boot, network nor open checks or re-arms.
        Stores.setSecurityChecksEnabled(app, false);
        // Turning the setting off does not remove the alarm here; the cancel call does.
        SecurityCheckScheduler.cancel(app);
        assertNull(alarmFor(alarms, SecurityCheckReceiver.class));
        Stores.setSecurityLastCheckMs(app, 1);
        // A changed DNS server that would be reported as a new path if checks were still on.
        lp.setDnsServers(Arrays.asList(InetAddress.getByName("1.1.1.1")));
        SecurityCheck.onNetworkChanged(app);
        SecurityCheck.onAppOpen(app);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        // The last-check time is still 1, so none of the three triggers ran a check.
        assertEquals(1, Stores.getSecurityLastCheckMs(app));
        assertNull(alarmFor(alarms, SecurityCheckReceiver.class));
    }

    @Test
    public void firewallRestartIsSpacedAndOnlyForAChosenStoppedFirewall() {
        // Read with the test name, the flags are chosen, running and restart allowed: nothing is
        // reported unless the firewall is chosen and stopped, and then it is an automatic restart
        // only when one is allowed.
        assertNull(SecurityAudit.firewall(false, false, false));
        assertNull(SecurityAudit.firewall(true, true, false));
        assertEquals(SecurityAudit.Kind.AUTO_FIX, SecurityAudit.firewall(true, false, true).kind);
        assertEquals(SecurityAudit.Kind.NEEDS_DECISION, SecurityAudit.firewall(true, false, false).kind);
        // The restart spacing, one hour as the local name says.
        long hour = SecurityAudit.RESTART_SPACING_MS;
        // A last restart of 0 counts as never, so a restart is allowed even at time 5.
        assertTrue(SecurityAudit.restartAllowed(0, 5));
        // One millisecond short of the spacing is refused; exactly the spacing is allowed.
        assertFalse(SecurityAudit.restartAllowed(1000, 1000 + hour - 1));
        assertTrue(SecurityAudit.restartAllowed(1000, 1000 + hour));
        assertFalse(SecurityAudit.restartAllowed(1000, 999)); // clock moved back
    }

    @Test
    public void dnsStatusAndEscalationRules() {
        // dnsPath takes the previous signature and then the current one, and reports only a change
        // between two real paths.
        assertNull(SecurityAudit.dnsPath(null, "DNS 1.1.1.1")); // first signature only recorded
        assertNull(SecurityAudit.dnsPath("DNS 1.1.1.1", "DNS 1.1.1.1"));
        assertNull(SecurityAudit.dnsPath("DNS 1.1.1.1", "none")); // offline is no new path
        // The detail names the old path and then the new one.
        assertEquals("Was DNS 1.1.1.1, now DNS 9.9.9.9.", SecurityAudit.dnsPath("DNS 1.1.1.1", "DNS 9.9.9.9").detail);

        // One finding of each group: an automatic sign-out, two decisions and an INFO account
        // entry.
        SecurityAudit.Finding fixed = SecurityAudit.autoSignedOut(7);
        SecurityAudit.Finding a = SecurityAudit.anomaly("app.a", "x.example", "beacon");
        SecurityAudit.Finding b = SecurityAudit.staleSiteData(Arrays.asList("s.example"));
        SecurityAudit.Finding info = SecurityAudit.account(-1, false, 0);
        // INFO alone gives all clear; an automatic action is counted; any decision overrides both.
        assertEquals("All clear: nothing needs your attention.", SecurityAudit.overallStatus(Arrays.asList(info)));
        assertEquals("All clear: 1 issue was fixed automatically.",
                SecurityAudit.overallStatus(Arrays.asList(fixed, info)));
        assertEquals("1 item needs your decision.", SecurityAudit.overallStatus(Arrays.asList(fixed, a)));
        // Only decisions not escalated before are new; the kept set is the current decisions, so
        // one that went away is escalated again when it returns.
        List<SecurityAudit.Finding> now = Arrays.asList(fixed, a, b, info);
        // newlyEscalated returns the current decisions whose keys are not in the given set; a key
        // such as "gone" with no current finding has no effect.
        assertEquals(Arrays.asList(b), SecurityAudit.newlyEscalated(now, new HashSet<>(Arrays.asList(a.key, "gone"))));
        // decisionKeys keeps only NEEDS_DECISION keys, so the sign-out and INFO keys are left out.
        assertEquals(new HashSet<>(Arrays.asList(a.key, b.key)), SecurityAudit.decisionKeys(now));
        // A token age of -1 shows as unknown.
        assertEquals("Sign-in token age: unknown", info.title);
        // encode and decode keep the kind, the key and the order of every finding.
        assertEquals(kinds(now), kinds(SecurityAudit.decode(SecurityAudit.encode(now))));
        // Input that is not JSON decodes to an empty list instead of throwing.
        assertTrue(SecurityAudit.decode("not json").isEmpty());
    }
}
