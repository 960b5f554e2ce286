/*
 * Drives MainActivity through start-up with a shadowed WebView and a local page server shared by
 * the whole class. The window helpers come from BrowserWindowTest, and Stores flags decide which
 * gate a start meets. The gates run in this order: the legal terms, onboarding, the search engine
 * picker, then the default-browser prompt. Each gate's result goes back through receiveResult on
 * the intent the activity itself started, so consuming or peeking that intent decides what the
 * next check sees. Other tests cover the update offer and mandatory update, app lock, the legal
 * gate holding back links and shortcuts, launcher surfaces and the window's settings.
 */
package com.velnovio.browser;

import static com.velnovio.browser.BrowserWindowTest.idle;
import static com.velnovio.browser.BrowserWindowTest.page;
import static com.velnovio.browser.BrowserWindowTest.start;
import static com.velnovio.browser.BrowserWindowTest.tabCount;
import static com.velnovio.browser.BrowserWindowTest.tabOf;
import static com.velnovio.browser.BrowserWindowTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.velnovio.browser.stubs.ShadowRendererWebView;
import com.velnovio.browser.stubs.StubPageServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start-up, the first-run gates, the update and lock gates, the launcher surfaces and the window's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRendererWebView.class, qualifiers = "w400dp-h800dp")
public class StartupTest {

    /**
     * Started once on a free port before any test and stopped after all of them.
     */
    static StubPageServer pages;

    @BeforeClass public static void startPages() throws Exception {
        pages = StubPageServer.start(0);
    }

    @AfterClass public static void stopPages() {
        pages.stop();
    }

    /**
     * Peeks without consuming, so a later getNextStartedActivityForResult still returns the same
     * intent.
     */
    private static String startedForResult(Activity a) {
        return shadowOf(a).peekNextStartedActivityForResult().intent.getComponent().getShortClassName();
    }

    @Test public void firstRunGatesComeOnceInOrder() {
        Application app = RuntimeEnvironment.getApplication();
        // With no flags stored, the legal screen comes first.
        MainActivity a = start();
        assertEquals(".LegalActivity", startedForResult(a));
        // The store is updated before the result arrives, as the legal screen would, so the next
        // gate check passes.
        Stores.setLegalAccepted(app, LegalDocs.CURRENT_VERSION);
        // Consuming the legal intent exposes the onboarding request to the next peek.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(".OnboardingActivity", startedForResult(a));
        Stores.setOnboardingShown(app, true);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Idling lets the search engine picker dialog show.
        idle();
        // The search engine picker cannot be dismissed; saving it leads to the default-browser prompt.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(picker).isCancelable());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Stores.isSearchPickerShown(app));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.default_browser_title), shadowOf(prompt).getTitle().toString());
        // The prompt counts as done once shown, so it is not asked again.
        assertTrue(Stores.isDefaultBrowserPromptDone(app));

        // The next start asks nothing; declining the terms on a new version closes the browser.
        ShadowDialog.reset();
        MainActivity again = start();
        assertEquals(null, shadowOf(again).peekNextStartedActivityForResult());
        assertEquals(null, ShadowDialog.getLatestDialog());
        // An older accepted version brings the legal gate back.
        Stores.setLegalAccepted(app, LegalDocs.CURRENT_VERSION - 1);
        MainActivity declined = start();
        // Cancelling the terms ends the window.
        shadowOf(declined).receiveResult(shadowOf(declined).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(declined.isFinishing());
    }

    @Test public void startupLoadsListsArmsAlarmsAndTheUpdateGateStaysInForce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // pastGates stores the flags that let start-up skip every first-run gate.
        BrowserWindowTest.pastGates(app);
        Stores.setFirewallMode(app, "strict");
        Stores.setWeeklySummaryEnabled(app, true);
        MainActivity a = start();
        // The handler's class name is compared by prefix, so a nested class of DebugReport also
        // passes.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(DebugReport.class.getName()));
        assertTrue(StrictLists.isStrictEnabled());
        // The block lists load in the background; this waits up to 100 × 20 ms, about two seconds.
        for (int i = 0; i < 100 && !(AdBlocker.isLoaded() && StrictLists.isLoaded()); i++) Thread.sleep(20);
        assertTrue(AdBlocker.isLoaded() && StrictLists.isLoaded());
        // At least two alarms must be set, with the weekly summary enabled among them.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size() >= 2);

        // A downloaded update that is not mandatory: install now, or later for this version.
        java.io.File apk = AppUpdate.downloadedFile(app);
        // The folder may not exist yet.
        apk.getParentFile().mkdirs();
        // A one-byte file is enough for the download to exist.
        java.nio.file.Files.write(apk.toPath(), new byte[] {1});
        // A downloaded code one above the installed one makes the window offer the install.
        Stores.setUpdateDownloadedCode(app, AppUpdate.currentVersionCode(app) + 1);
        MainActivity ready = BrowserWindowTest.start();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.update_ready_title), shadowOf(offer).getTitle().toString());
        // "Later" records the offered code as dismissed, so that version is not offered again.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(AppUpdate.currentVersionCode(app) + 1, Stores.getUpdateDismissedCode(app));
        assertNotNull(ready);

        // A newer mandatory version blocks the window on every resume.
        Stores.setUpdateLatest(app, AppUpdate.currentVersionCode(app) + 1, "9.9", "", 1, "");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The mandatory update screen is a plain start, not a start for a result.
        assertEquals(".MandatoryUpdateActivity", shadowOf(c.get()).getNextStartedActivity().getComponent().getShortClassName());
        c.pause().resume();
        // A pause and resume starts it again.
        assertEquals(".MandatoryUpdateActivity", shadowOf(c.get()).getNextStartedActivity().getComponent().getShortClassName());
        // The strict flag is static, so it is reset for the tests that follow.
        StrictLists.setStrictEnabled(false);
    }

    @Test public void appLockAsksOnLaunchAndAfterTheAppWasLeftAndPrivateTabsBlockScreenshots() {
        Application app = RuntimeEnvironment.getApplication();
        BrowserWindowTest.pastGates(app);
        Stores.setBoolSetting(app, "app_lock", true);
        // The device reports a secure lock alongside the app-lock setting.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        // A launch, here by the Security shortcut, asks first and opens the dashboard once unlocked.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_SECURITY)).setup();
        MainActivity a = c.get();
        // The first request is the device credential prompt.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.getAction());
        // Nothing else is queued yet, so the dashboard waits for the unlock.
        assertEquals(null, shadowOf(a).peekNextStartedActivityForResult());
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(".DashboardActivity", shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getShortClassName());
        // Leaving the app and coming back through the full lifecycle asks again.
        c.userLeaving().pause().stop().restart().start().resume();
        ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, ask.getAction());
        // Cancelling the prompt closes the window.
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());

        MainActivity b = BrowserWindowTest.start(new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_NEW_PRIVATE_TAB));
        // App lock is still on, so the new launch first passes its prompt before the private tab
        // opens.
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(tabOf(b).privateTab);
        // A private tab sets FLAG_SECURE, which blocks screenshots.
        assertTrue((b.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test public void linksAndTheSecurityShortcutWaitForTheLegalGate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrowserWindowTest.pastGates(app);
        // HTTPS-only is off so the local plain-HTTP pages load as typed.
        Stores.setHttpsOnlyEnabled(app, false);
        Stores.setLegalAccepted(app, LegalDocs.CURRENT_VERSION - 1);
        MainActivity a = start(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(pages.url("index.html"))));
        // The linked page has not opened while the gate is up; only one tab exists.
        assertEquals("1", tabCount(a));
        Stores.setLegalAccepted(app, LegalDocs.CURRENT_VERSION);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        // After acceptance the held link loads.
        assertEquals(pages.url("index.html"), page(a).getUrl());

        // The launcher's Security shortcut (xml/shortcuts) opens the dashboard only past the gate too.
        Stores.setLegalAccepted(app, LegalDocs.CURRENT_VERSION - 1);
        android.content.res.XmlResourceParser x = app.getResources().getXml(R.xml.shortcuts);
        String ns = "http://schemas.android.com/apk/res/android";
        Intent security = null;
        // The loop overwrites security on each intent tag, so the last intent in the file is used.
        for (int e = x.next(); e != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; e = x.next()) {
            if (e == org.xmlpull.v1.XmlPullParser.START_TAG && x.getName().equals("intent")) {
                security = new Intent(x.getAttributeValue(ns, "action")).setClassName(app, x.getAttributeValue(ns, "targetClass"));
            }
        }
        MainActivity b = start(security);
        Intent legal = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(".LegalActivity", legal.getComponent().getShortClassName());
        // Only the legal screen is requested; the dashboard waits.
        assertEquals(null, shadowOf(b).peekNextStartedActivityForResult());
        Stores.setLegalAccepted(app, LegalDocs.CURRENT_VERSION);
        shadowOf(b).receiveResult(legal, Activity.RESULT_OK, null);
        assertEquals(".DashboardActivity", startedForResult(b));
    }

    @Test public void launcherShortcutsAndTheSearchWidget() {
        Application app = RuntimeEnvironment.getApplication();
        BrowserWindowTest.pastGates(app);
        MainActivity a = BrowserWindowTest.start(new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_NEW_TAB));
        // The new-tab shortcut leaves two tabs open.
        assertEquals("2", tabCount(a));

        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SearchWidgetProvider.class, R.layout.widget_search);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widgetSearchBox).performClick();
        // Tapping the widget's search box starts an intent through the application.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_SEARCH, tap.getAction());
        MainActivity typing = BrowserWindowTest.start(tap);
        // The search action focuses the address bar.
        assertTrue(typing.findViewById(R.id.addressBar).hasFocus());
    }

    @Test public void windowSettingsGuestModeDataSaverWarningsAndLook() {
        Application app = RuntimeEnvironment.getApplication();
        BrowserWindowTest.pastGates(app);
        Stores.setHttpsOnlyEnabled(app, false);
        Stores.setBoolSetting(app, "guest_mode", true);
        Stores.setBoolSetting(app, "data_saver", true);
        Stores.setBoolSetting(app, "large_tap_targets", true);
        Stores.setBoolSetting(app, "greyscale", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        type(a, pages.url("form.html"));
        // Guest mode records no history.
        assertTrue(Stores.getHistory(app).isEmpty());
        // Data saver blocks network images.
        assertTrue(page(a).getSettings().getBlockNetworkImage());
        // The form page triggers the warning about a password over an insecure connection.
        assertEquals("This page asks for a password over an insecure connection", ShadowToast.getTextOfLatestToast());
        float density = a.getResources().getDisplayMetrics().density;
        // Large tap targets give the menu button 48 dp, converted with the screen density.
        assertEquals((int) (48 * density), a.findViewById(R.id.buttonMenu).getLayoutParams().width);
        // Greyscale puts the root view on a hardware layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, a.findViewById(R.id.rootLayout).getLayerType());

        // Risky downloads ask first; focus mode holds listed sites back.
        a.onDownload(tabOf(a), pages.url("tool.apk"), "application/vnd.android.package-archive", null, 10, null);
        assertEquals("tool.apk", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        Stores.setStringSetting(app, "focus_sites", "localhost");
        // Focus mode lasts one hour from now, 3,600,000 ms.
        Stores.setStringSetting(app, "focus_until", String.valueOf(System.currentTimeMillis() + 3_600_000L));
        type(a, pages.url("article.html"));
        // The listed site is held back, so the page stays on the form.
        assertEquals(pages.url("form.html"), page(a).getUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Focus mode"));

        // Clear on exit wipes history when the window really closes.
        Stores.setBoolSetting(app, "guest_mode", false);
        Stores.setClearOnExitEnabled(app, true);
        Stores.addHistory(app, "Kept until exit", pages.url("index.html"));
        a.finish();
        // Finishing before destroy makes this a real close, which is when clear-on-exit runs.
        c.pause().stop().destroy();
        assertTrue(Stores.getHistory(app).isEmpty());
    }
}
