/*
 * Checks how MainActivity puts stored settings into force: per-site proxy rules, the WebRTC
 * allowance, home-page cards, look settings, haptics, data saver, autofill, download options,
 * lookalike hosts, background audio, debug report sending, and platform calls from the menu. Each
 * test writes settings through Stores before start() builds the activity. It then reads the effect
 * from the renderer's recorded scripts and loaded HTML, view state, shadows of platform services,
 * toasts or AppLog entries. setUp turns off HTTPS-only and the password guard for every test, so
 * neither prompt stands between type() and the page. PlatformCalls replaces WebView's archive and
 * print methods only in the test configured with it, and records their arguments in static fields.
 */
package com.velnovio.browser;

import static com.velnovio.browser.BrowserWindowTest.idle;
import static com.velnovio.browser.BrowserWindowTest.menu;
import static com.velnovio.browser.BrowserWindowTest.page;
import static com.velnovio.browser.BrowserWindowTest.renderer;
import static com.velnovio.browser.BrowserWindowTest.start;
import static com.velnovio.browser.BrowserWindowTest.type;
import static com.velnovio.browser.PageFeaturesTest.shadow;
import static com.velnovio.browser.PageFeaturesTest.tool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.view.HapticFeedbackConstants;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.velnovio.browser.stubs.ShadowRendererWebView;
import com.velnovio.browser.stubs.StubRelay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The window's proxy routing, WebRTC allow, home cards, look settings and the platform calls behind the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRendererWebView.class, qualifiers = "w400dp-h800dp")
public class WindowSettingsTest extends SamplePagesFixture {

    @Before public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Stores.setHttpsOnlyEnabled(app, false);
        Stores.setBoolSetting(app, "password_guard", false);
    }

    /**
     * The whole log snapshot is scanned. Tests clear AppLog first so that older entries cannot
     * satisfy the match.
     */
    private static boolean logged(String tag, String text) {
        for (AppLog.Entry e : AppLog.snapshot()) if (tag.equals(e.tag) && e.message.contains(text)) return true;
        return false;
    }

    @Test public void siteProxyRulesHoldOnlyOnTheirSiteAndOnionAddressesSwitchToTor() {
        Application app = RuntimeEnvironment.getApplication();
        // A rule maps a host to a proxy selection. localhost is the host the sample pages load
        // from, so its rule applies to index.html.
        Stores.setStringSetting(app, "proxy_site_rules", "localhost=tor");
        MainActivity a = start();
        AppLog.clear();
        // The site's Tor rule is put in force (this WebView cannot take an override, and says so);
        // the active selection stays direct.
        type(a, pages.url("index.html"));
        // The log line shows the site rule was tried. The stored selection stays off, because a
        // site rule does not change it.
        assertTrue(logged("proxy", "cannot apply"));
        assertEquals(ProxyProfiles.SELECTION_OFF, Stores.getProxySelection(app));

        // A .onion link tapped in the page switches the proxy itself to Tor.
        Stores.setBoolSetting(app, "auto_tor_onion", true);
        assertTrue(PageFeaturesTest.tapLink(page(a), "http://exampleonionsite.onion/"));
        // Unlike a site rule, the .onion tap changes the stored selection itself.
        assertEquals(ProxyProfiles.SELECTION_TOR, Stores.getProxySelection(app));
        // A direct rule for one site, then Tor again on the next site.
        Stores.setStringSetting(app, "proxy_site_rules", "localhost=off");
        AppLog.clear();
        type(a, pages.url("index.html"));
        // With the site's rule set to off, nothing is applied or logged, and the stored Tor
        // selection set by the onion tap stays.
        assertFalse(logged("proxy", "cannot apply"));
        assertEquals(ProxyProfiles.SELECTION_TOR, Stores.getProxySelection(app));
        type(a, "http://other.example/");
        // other.example has no rule, so the stored Tor selection is applied and logged as not
        // applicable.
        assertTrue(logged("proxy", "cannot apply"));
    }

    @Test public void webrtcIsBlockedUnlessTheSiteIsAllowedFromTheSecurityMenu() {
        MainActivity a = start();
        type(a, pages.url("index.html"));
        // Each page load sends the WebRTC blocking script unless the host is allowed.
        assertEquals(NetworkGuard.WEBRTC_SCRIPT, renderer(a).getLastEvaluatedJavascript());
        menu(a, R.string.menu_allow_webrtc);
        // After allowing, the last script is no longer the blocking one, and article.html on the
        // same host stays allowed. The second menu pick withdraws the allowance and the blocking
        // script returns.
        assertFalse(NetworkGuard.WEBRTC_SCRIPT.equals(renderer(a).getLastEvaluatedJavascript()));
        type(a, pages.url("article.html"));
        assertFalse(NetworkGuard.WEBRTC_SCRIPT.equals(renderer(a).getLastEvaluatedJavascript()));
        menu(a, R.string.menu_allow_webrtc);
        assertEquals(NetworkGuard.WEBRTC_SCRIPT, renderer(a).getLastEvaluatedJavascript());
    }

    @Test public void homeCardsAndTheWindowsLookFollowTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The date is three days and an hour ahead, so the card still reads 3 days even if
        // milliseconds pass before rendering.
        long trip = System.currentTimeMillis() + 3 * 86_400_000L + 3_600_000L;
        Stores.setStringSetting(app, "countdown_cards", "Trip\t" + trip);
        Stores.setBoolSetting(app, "widget_clock", true);
        Stores.setStringSetting(app, "home_background", "gradient");
        Stores.setStringSetting(app, "accent_colour", "teal");
        Stores.setStringSetting(app, "ui_font", "serif");
        Stores.setBoolSetting(app, "high_contrast", true);
        MainActivity a = start();
        String home = renderer(a).getLastLoadDataWithBaseURL().data;
        // The countdown card, the gradient background, the security card's firewall status and a
        // tip must all appear in the loaded home HTML.
        for (String card : new String[] {"Trip: 3 days to go", "linear-gradient", a.getString(R.string.firewall_status_off), "Tip:"}) {
            assertTrue(card, home.contains(card));
        }
        // The clock widget renders as a card holding one word, a space and a two-digit time.
        assertTrue(home, home.matches("(?s).*class=\"card\">\\S+ \\d\\d:\\d\\d</div>.*"));
        ProgressBar progress = a.findViewById(R.id.progressBar);
        // Teal tints the progress bar, serif sets the address bar's typeface, and high contrast
        // makes its text black.
        assertEquals(ThemeTokens.accent("teal", false), progress.getProgressTintList().getDefaultColor());
        EditText bar = a.findViewById(R.id.addressBar);
        assertEquals(Typeface.SERIF, bar.getTypeface());
        assertEquals(Color.BLACK, bar.getCurrentTextColor());
        // At most one tip a session.
        menu(a, R.string.menu_new_tab);
        assertFalse(renderer(a).getLastLoadDataWithBaseURL().data.contains("Tip:"));

        Stores.setBoolSetting(app, "hide_home_security_card", true);
        Stores.setBoolSetting(app, "tips_off", true);
        // Each start() builds a new activity, so the changed settings are read again. The security
        // card and tips go, but the what's new card stays.
        home = renderer(start()).getLastLoadDataWithBaseURL().data;
        assertFalse(home.contains(a.getString(R.string.firewall_status_off)) || home.contains("Tip:"));
        assertTrue(home.contains("What&rsquo;s new"));
        // The minimal home style also drops the what's new card and the countdown cards.
        Stores.setStringSetting(app, "home_style", "minimal");
        home = renderer(start()).getLastLoadDataWithBaseURL().data;
        assertFalse(home.contains("What&rsquo;s new") || home.contains("Trip:"));
    }

    @Test public void hapticsDataSaverAutofillDownloadOptionsLookalikeAndBackgroundAudio() {
        Application app = RuntimeEnvironment.getApplication();
        Stores.setBoolSetting(app, "data_saver", true);
        Stores.setBoolSetting(app, "download_options", true);
        Stores.setBoolSetting(app, "background_audio", true);
        Stores.setStringSetting(app, "autofill_profile", "Ann Lee\n1 High St\nAB1 2CD\nann@example.com");
        // A controller is used instead of start() so the activity can be paused at the end.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();
        android.view.View back = a.findViewById(R.id.buttonBack);
        back.performClick();
        // The back button gives virtual-key haptic feedback.
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(back).lastHapticFeedbackPerformed());

        // Data saver: images come back for this page only.
        type(a, pages.url("index.html"));
        tool(a, "Load images on this page");
        assertFalse(page(a).getSettings().getBlockNetworkImage());
        // Exactly one reload brings the images back. The next page blocks them again.
        assertEquals(1, renderer(a).getReloadInvocations());
        type(a, pages.url("article.html"));
        assertTrue(page(a).getSettings().getBlockNetworkImage());

        tool(a, "Fill my address");
        String fill = renderer(a).getLastEvaluatedJavascript();
        // The name, the postcode and the e-mail from the profile must all reach the fill script.
        assertTrue(fill, fill.contains("Ann Lee") && fill.contains("AB1 2CD") && fill.contains("ann@example.com"));

        // Download options each time: another name, Wi-Fi only.
        shadow(page(a)).getDownloadListener().onDownloadStart(pages.url("report.pdf"), "", "attachment; filename=report.pdf",
                "application/pdf", 10);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The form's first child is the file name field and its second is the Wi-Fi only box, in
        // that order.
        ViewGroup form = (ViewGroup) shadowOf(ask).getView();
        ((EditText) form.getChildAt(0)).setText("q3.pdf");
        ((CheckBox) form.getChildAt(1)).setChecked(true);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager.Request request = shadowOf(a.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("q3.pdf", shadowOf(request).getTitle().toString());
        // The new name becomes the request title, and ticking Wi-Fi only rules out metered
        // networks.
        assertFalse(shadowOf(request).getAllowedOverMetered());

        // A name that reads like a bookmarked site is questioned before it opens.
        Stores.addBookmark(app, "Pay", "https://paypal.com/");
        // The host differs from a bookmarked one by a single lookalike character. The warning
        // names the bookmarked host, and the previous page stays until the user confirms.
        type(a, "https://paypa1.com/");
        AlertDialog like = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(like).getMessage().toString().contains("paypal.com"));
        assertEquals(pages.url("article.html"), page(a).getUrl());
        like.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming goes on to the address, which ends up recorded as the tab's error URL.
        assertEquals("https://paypa1.com/", BrowserWindowTest.tabOf(a).errorUrl);

        // Background audio: leaving the window does not pause the page.
        c.pause();
        // With background audio on, pausing the activity does not pause the WebView.
        assertFalse(shadow(page(a)).wasOnPauseCalled());
    }

    @Test public void aPendingDebugReportIsSentAtStartWhenAutoSendIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubRelay relay = StubRelay.start(0);
        try {
            AccountStore.setCustomRelayUrl(app, relay.url());
            Stores.setBoolSetting(app, "debug_auto_send", true);
            File pending = new File(app.getFilesDir(), "pending-crash.txt");
            java.nio.file.Files.write(pending.toPath(), "crash in tab code".getBytes("UTF-8"));
            start();
            // The loop polls up to 250 times at 20 ms, about five seconds, for the pending file to
            // be removed once the report is sent.
            for (int i = 0; i < 250 && pending.exists(); i++) Thread.sleep(20);
            assertFalse(pending.exists());
            // The relay keeps each report as JSON, and its report field must hold the file's text.
            assertTrue(relay.debugReports().get(0).getString("report").contains("crash in tab code"));
        } finally {
            // The relay is stopped even when an assertion fails, so its port does not outlive the
            // test.
            relay.stop();
        }
    }

    /** The platform's page archiver and print adapter, which the renderer stand-in leaves out: each call is noted. */
    @Implements(WebView.class)
    public static class PlatformCalls extends ShadowRendererWebView {
        /**
         * Static, so the test can read them without reaching the shadow instance.
         */
        static String archive, printJob;

        @Implementation protected void saveWebArchive(String path, boolean autoname, ValueCallback<String> done) {
            archive = path;
            // The callback is invoked at once with the path, as if the archive had been written.
            done.onReceiveValue(path);
        }

        @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            printJob = name;
            // The adapter's layout and write do nothing, which is enough for the print call to
            // take a job.
            return new PrintDocumentAdapter() {
                @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal s, LayoutResultCallback cb, android.os.Bundle b) { }
                @Override public void onWrite(PageRange[] p, ParcelFileDescriptor d, CancellationSignal s, WriteResultCallback cb) { }
            };
        }
    }

    @Test @Config(shadows = PlatformCalls.class)
    public void savePagePrintAndPictureInPictureReachThePlatform() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity a = start();
        type(a, pages.url("article.html"));
        String title = BrowserWindowTest.tabOf(a).title;
        menu(a, R.string.menu_save_page);
        // The first saved-pages record must hold the page's URL and the file name that was passed
        // to the archiver.
        SavedPages.Page saved = SavedPages.Store.decode(Stores.getSavedPagesRaw(app)).pages().get(0);
        assertEquals(pages.url("article.html"), saved.url);
        assertEquals(new File(SavedPagesActivity.savedDir(a), saved.fileName).getPath(), PlatformCalls.archive);
        assertEquals(a.getString(R.string.saved_page_saved), ShadowToast.getTextOfLatestToast());

        menu(a, R.string.menu_print);
        // The job name is built from the tab title and URL through PrintPage.jobName.
        assertEquals(PrintPage.jobName(title, pages.url("article.html")), PlatformCalls.printJob);

        // Leaving while a video plays: the probe's answer (the page's script) opens picture-in-picture.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        a.onUserLeaveHint();
        // Answering the probe's callback with the page's reply sends the enter script and puts the
        // activity in picture-in-picture mode.
        renderer(a).getLastEvaluatedJavascriptCallback().onReceiveValue("\"playing,640,360,0,56,400,225\"");
        assertEquals(PictureInPicture.ENTER_SCRIPT, renderer(a).getLastEvaluatedJavascript());
        assertTrue(a.isInPictureInPictureMode());
    }
}
