/*
 * Robolectric tests for the weekly alarms and the jobs they run: the summary notification and the
 * blocklist refresh. A boot broadcast is sent straight to each receiver to arm its alarm. The test
 * then finds the alarm through SecurityCheckTest.alarmFor, fires it by hand and idles the main
 * looper. SecurityCheckTest.await waits for work that finishes off the main thread. The blocklist
 * tests point the refresh at a StubListServer through the "blocklist_base_url" setting and stop
 * the server in finally.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velnovio.browser.stubs.ShadowRendererWebView;
import com.velnovio.browser.stubs.StubListServer;

import java.io.File;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The weekly alarms: the summary notification and the blocklist refresh, and their boot re-arm. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledJobsTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Clears the log, so the blocked counts come only from the events each test adds.
        FirewallLog.clear();
    }

    /**
     * An explicit-class boot broadcast; idle runs the receiver before this returns.
     */
    private void boot(Class<?> receiver) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weeklySummaryNotifiesBlockedCountAndFindingsOutsideQuietHours() throws Exception {
        boot(WeeklySummaryReceiver.class); // off by default: boot arms nothing
        assertNull(SecurityCheckTest.alarmFor(alarms, WeeklySummaryReceiver.class));
        Stores.setWeeklySummaryEnabled(app, true);
        boot(WeeklySummaryReceiver.class);
        ShadowAlarmManager.ScheduledAlarm weekly = SecurityCheckTest.alarmFor(alarms, WeeklySummaryReceiver.class);
        // The alarm repeats every WeeklySummary.WEEK_MS.
        assertEquals(WeeklySummary.WEEK_MS, weekly.interval);

        // Two blocked events from two apps give "2 tracker connections blocked from 2 apps".
        FirewallLog.add("com.example.a", "ads.example", "udp", 53, true);
        FirewallLog.add("com.example.b", "ads.example", "udp", 53, true);
        // One automatic sign-out and one anomaly give "1 issue fixed automatically" and "1 item
        // needs your decision".
        Stores.setSecurityFindingsJson(app, SecurityAudit.encode(java.util.Arrays.asList(
                SecurityAudit.autoSignedOut(7), SecurityAudit.anomaly("com.example.a", "x.example", "beacon"))));
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // A window from this hour to the next hour, so the current time falls inside it; for
        // example, at hour 23 this gives "23-0".
        Stores.setStringSetting(app, "quiet_hours", hour + "-" + ((hour + 1) % 24));
        WeeklySummaryReceiver.checkAndNotify(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(3101)); // quiet hours: stamped, not posted

        // Resetting the last-sent stamp makes the summary due again, and clearing quiet hours lets
        // it post.
        Stores.setWeeklySummaryLastSentMs(app, 0);
        Stores.setStringSetting(app, "quiet_hours", "");
        alarms.fireAlarm(weekly);
        shadowOf(Looper.getMainLooper()).idle();
        SecurityCheckTest.await(() -> shadowOf(nm).getNotification(3101) != null);
        assertEquals("This week: 2 tracker connections blocked from 2 apps. 1 issue fixed automatically."
                + " 1 item needs your decision on the security dashboard.",
                shadowOf(nm).getNotification(3101).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void digestLeavesOutTheProxyWhenItIsOff() {
        // The label for "no proxy" is "Off (direct)".
        assertEquals("This week: 3 tracker connections blocked from 1 app.",
                Housekeeping.digestText(3, 1, 0, 0, ProxyControllerAndroid.selectionLabel(app)));
    }

    @Test
    public void weeklyBlocklistRefreshDownloadsVerifiesAndReloadsLive() throws Exception {
        boot(BlocklistRefreshReceiver.class);
        ShadowAlarmManager.ScheduledAlarm weekly = SecurityCheckTest.alarmFor(alarms, BlocklistRefreshReceiver.class);
        // The refresh alarm repeats every BlocklistRefresh.REFRESH_INTERVAL_MS.
        assertEquals(BlocklistRefresh.REFRESH_INTERVAL_MS, weekly.interval);
        StubListServer lists = StubListServer.start(0);
        try {
            Stores.setStringSetting(app, "blocklist_base_url", lists.baseUrl());
            // A required list missing: the refresh fails and keeps the previous list.
            File adservers = new File(lists.dir, "easylist_adservers.txt");
            File kept = new File(lists.dir, "kept");
            // Renaming a required list away from the server makes its download fail.
            assertTrue(adservers.renameTo(kept));
            assertFalse(BlocklistRefreshWorker.refreshIfDue(app));
            assertEquals("failed: download failed: IOException — kept the previous list",
                    Stores.getBlocklistLastResult(app));
            // The failed refresh writes no downloaded list.
            assertFalse(AdBlocker.downloadedFile(app).exists());
            // The day throttle holds the retry back; a day later the alarm's refresh succeeds.
            assertFalse(BlocklistRefreshWorker.refreshIfDue(app));
            assertTrue(kept.renameTo(adservers));
            // An anchor rule whose host is no valid hostname is dropped, not fatal to the refresh.
            java.nio.file.Files.write(adservers.toPath(), "||bad_host.example.com^\n".getBytes(),
                    java.nio.file.StandardOpenOption.APPEND);
            // Backdating the last attempt by one DAY_MS clears the day throttle for the alarm's
            // refresh.
            Stores.setBlocklistLastAttemptMs(app, System.currentTimeMillis() - BlocklistRefresh.DAY_MS);
            alarms.fireAlarm(weekly);
            shadowOf(Looper.getMainLooper()).idle();
            // The refresh finishes off the main thread; the test waits until a host from the lists
            // is blocked live.
            SecurityCheckTest.await(() -> AdBlocker.isBlockedHost("ad7.easylist-adservers.test"));
            assertEquals("updated 1401 domains", Stores.getBlocklistLastResult(app));
            // A subdomain of a listed domain is blocked as well.
            assertTrue(AdBlocker.isBlockedHost("x.ad99.phishing-army-blocklist-extended.test"));
            DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            assertEquals("Blocklist: 1401 domains, updated today",
                    ((TextView) dash.findViewById(R.id.textDashboardBlocklist)).getText().toString());
            // Just refreshed, the blocklist is not due again for a week.
            assertFalse(BlocklistRefreshWorker.refreshIfDue(app)); // not due for a week
        } finally {
            lists.stop();
        }
    }

    @Test
    @Config(shadows = ShadowRendererWebView.class)
    public void startRunsTheDueChecksAndKeepsTheArmedAlarmsAndCrashHandlers() throws Exception {
        StubListServer lists = StubListServer.start(0);
        try {
            Stores.setStringSetting(app, "blocklist_base_url", lists.baseUrl());
            // A time one full interval ago, recorded by refreshNow, makes the blocklist due when
            // the window starts.
            long stale = System.currentTimeMillis() - BlocklistRefresh.REFRESH_INTERVAL_MS;
            assertEquals("updated 1401 domains", BlocklistRefreshWorker.refreshNow(app, stale));
            Stores.setWeeklySummaryEnabled(app, true);
            FirewallLog.add("com.example.a", "ads.example", "udp", 53, true);
            BrowserWindowTest.start();
            // The start's refresh stores a newer update time than the stale one.
            SecurityCheckTest.await(() -> Stores.getBlocklistUpdatedMs(app) > stale);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            SecurityCheckTest.await(() -> shadowOf(nm).getNotification(3101) != null);
            long refresh = SecurityCheckTest.alarmFor(alarms, BlocklistRefreshReceiver.class).getTriggerAtMs();
            long summary = SecurityCheckTest.alarmFor(alarms, WeeklySummaryReceiver.class).getTriggerAtMs();
            Thread.UncaughtExceptionHandler crash = Thread.getDefaultUncaughtExceptionHandler();
            // A re-arm after this would get a later trigger time, so unchanged trigger times show
            // the alarms were left alone.
            Thread.sleep(5);
            BrowserWindowTest.start(); // a later start pushes neither alarm back and chains no handler
            assertEquals(refresh, SecurityCheckTest.alarmFor(alarms, BlocklistRefreshReceiver.class).getTriggerAtMs());
            assertEquals(summary, SecurityCheckTest.alarmFor(alarms, WeeklySummaryReceiver.class).getTriggerAtMs());
            assertSame(crash, Thread.getDefaultUncaughtExceptionHandler());
        } finally {
            lists.stop();
        }
    }
}
