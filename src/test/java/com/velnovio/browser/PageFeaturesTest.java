/*
 * Robolectric tests that drive MainActivity through BrowserWindowTest's helpers and call the
 * WebViewClient and WebChromeClient installed on the shadowed WebView directly, as the renderer
 * would. Each test opens pages from the class's StubPageServer, which SamplePagesFixture starts;
 * that class also passes the first-run gates before each test. The tests then act through typed
 * addresses, menu rows, dialogs and engine callbacks, and check the tab's fields, stored settings
 * and what reached the renderer. idle() runs queued main-looper work between steps, so an
 * assertion made after a posted action sees its result.
 */
package com.velnovio.browser;

import static com.velnovio.browser.BrowserWindowTest.idle;
import static com.velnovio.browser.BrowserWindowTest.menu;
import static com.velnovio.browser.BrowserWindowTest.page;
import static com.velnovio.browser.BrowserWindowTest.renderer;
import static com.velnovio.browser.BrowserWindowTest.start;
import static com.velnovio.browser.BrowserWindowTest.tabCount;
import static com.velnovio.browser.BrowserWindowTest.tabOf;
import static com.velnovio.browser.BrowserWindowTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.velnovio.browser.stubs.ShadowRendererWebView;
import com.velnovio.browser.stubs.StubPageServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** What the window and the engine do with pages: blocking, failures, reader, downloads, prompts, tools. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRendererWebView.class, qualifiers = "w400dp-h800dp")
public class PageFeaturesTest extends SamplePagesFixture {

    /** A tap on a link in the page, as the renderer reports it. */
    static boolean tapLink(WebView view, String url) {
        // Sends a main-frame request that carries a gesture to the engine's
        // shouldOverrideUrlLoading; true means the engine dealt with the address itself instead of
        // letting the view load it.
        return shadow(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, true));
    }

    /**
     * A minimal request: mainFrame also sets hasGesture, so a main-frame request looks like a tap
     * and a subresource has no gesture. It is always a GET, never a redirect, and has no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return mainFrame; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static ShadowRendererWebView shadow(WebView v) {
        return Shadow.extract(v);
    }

    /**
     * Covers the tracker list, the blocked-request notice, the allow-once grant and the rule that
     * keeps public pages out of private addresses.
     */
    @Test public void listedTrackersAreBlockedCountedAndCanBeAllowedOnce() throws Exception {
        // The bundled list (another test may have left a different one loaded).
        AdBlocker.reloadAsync(RuntimeEnvironment.getApplication());
        String tracker = "http://" + StubPageServer.TRACKER_HOST + "/";
        // reloadAsync loads off the test thread, so this polls up to 100 times at 20 ms (about 2
        // s) until the tracker host is blocked. If the list never loads, the loop just ends and
        // the count below fails.
        for (int i = 0; i < 100 && !AdBlocker.isBlocked(tracker); i++) Thread.sleep(20);
        MainActivity a = start();
        // The HTTPS-only warning for a plain-http address: continue.
        type(a, pages.url("index.html"));
        // Typing a plain-http address under HTTPS-only leaves this warning as the newest dialog.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.https_only_title), shadowOf(warning).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // blockedHosts counts blocked requests per host; the sample index page is expected to make
        // three to the tracker host.
        assertEquals(Integer.valueOf(3), tabOf(a).blockedHosts.get(StubPageServer.TRACKER_HOST));
        // After the page loads with blocked requests, a notice dialog appears; its positive button
        // grants the host a one-time allowance.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.blocked_notice_title), shadowOf(notice).getTitle().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Allow-once grants are stored as JSON and checked against a time, here now, so the grant
        // must still be valid. Granting also clears the tab's blocked counts.
        assertTrue(AllowOnce.isAllowed(AllowOnce.decode(Stores.getAllowOnceJson(a)), StubPageServer.TRACKER_HOST,
                System.currentTimeMillis()));
        assertTrue(tabOf(a).blockedHosts.isEmpty());

        // A public page may not reach into the local network.
        WebView view = page(a);
        android.webkit.WebViewClient client = shadow(view).getWebViewClient();
        // onPageStarted with a public https address sets the page origin that the engine checks
        // for later subrequests.
        client.onPageStarted(view, "https://public.example/", null);
        // A non-null response means the engine answered the private-address subrequest itself
        // instead of letting it reach the network.
        assertNotNull(client.shouldInterceptRequest(view, request("http://192.168.1.1/admin", false)));
        idle();
        // Counted once, under the bare IP as its host.
        assertEquals(Integer.valueOf(1), tabOf(a).blockedHosts.get("192.168.1.1"));
    }

    /**
     * Covers the HTTPS upgrade and fallback, the failure page's actions, the one-load firewall
     * bypass and certificate failures.
     */
    @Test public void httpsIsTriedFirstThenTheFailurePageOffersRetryAndTheLog() {
        // With HTTPS-only off no warning dialog appears, yet the https attempt still happens
        // first.
        Stores.setHttpsOnlyEnabled(RuntimeEnvironment.getApplication(), false);
        MainActivity a = start();
        // Recorder forwards to the engine's client, so setting it on the view records each load
        // start without changing behaviour. Later calls through shadow(...).getWebViewClient(),
        // including tapLink, then pass through the Recorder.
        Recorder loads = new Recorder(shadow(page(a)).getWebViewClient());
        page(a).setWebViewClient(loads);
        type(a, "http://unreachable.example/path");
        // The secure address first; when it fails the original loads, and its failure is shown.
        assertEquals(Arrays.asList("https://unreachable.example/path", "http://unreachable.example/path",
                ErrorPages.SCHEME + "://page"), loads.started);
        BrowserTab tab = tabOf(a);
        assertTrue(tab.showingError);
        // errorUrl keeps the address that failed, the plain-http one, not the https attempt or the
        // error page's own address.
        assertEquals("http://unreachable.example/path", tab.errorUrl);
        // The failure page is loaded as data whose base URL uses ErrorPages.SCHEME. Its text holds
        // the escaped DNS-failure title.
        assertEquals(ErrorPages.SCHEME + "://page", renderer(a).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(renderer(a).getLastLoadDataWithBaseURL().data.contains(ErrorPages.escape(ErrorPages.title(ErrorPages.Kind.DNS))));
        // The address bar shows the failed address, not the error page's scheme URL.
        assertEquals("http://unreachable.example/path", address(a));

        // The log action is handled by the engine (true) and starts an activity whose "mode" extra
        // is "log".
        assertTrue(tapLink(page(a), ErrorPages.actionUrl(ErrorPages.ACTION_LOG)));
        assertEquals("log", shadowOf(a).getNextStartedActivity().getStringExtra("mode"));
        // The list is cleared so that index 0 is the first load the retry starts, which is again
        // the https form.
        loads.started.clear();
        tapLink(page(a), ErrorPages.actionUrl(ErrorPages.ACTION_RETRY));
        idle();
        assertEquals("https://unreachable.example/path", loads.started.get(0));

        // "Open with the firewall off": off for this one load, back on once it is over.
        Stores.setFirewallEnabled(a, true);
        // Robolectric's VpnService.prepare returns the value set here; null means no consent
        // screen is needed, so the firewall can be switched directly.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        tapLink(page(a), ErrorPages.actionUrl(ErrorPages.ACTION_FIREWALL_OFF));
        // The bypass is already in effect synchronously, before the load runs.
        assertFalse(Stores.isFirewallEnabled(a));
        idle();
        // Running the queued work finishes the load, and the firewall setting is restored.
        assertTrue(Stores.isFirewallEnabled(a));

        // A certificate error: the page is not loaded and the failure says why.
        WebView view = page(a);
        // Goes through the Recorder to the engine. The error is SSL_UNTRUSTED for a certificate
        // with made-up names, and its URL becomes the tab's errorUrl.
        loads.onReceivedSslError(view, new android.webkit.SslErrorHandler() { }, new android.net.http.SslError(
                android.net.http.SslError.SSL_UNTRUSTED, new android.net.http.SslCertificate("bad", "bad", "", ""), "https://bad.example/"));
        idle();
        assertTrue(tabOf(a).certError);
        assertEquals("https://bad.example/", tabOf(a).errorUrl);
        assertTrue(renderer(a).getLastLoadDataWithBaseURL().data.contains(ErrorPages.escape(ErrorPages.title(ErrorPages.Kind.CERT))));
    }

    /** The engine's client, with the start of every load noted. */
    static class Recorder extends android.webkit.WebViewClient {
        /**
         * The client that was on the view before the Recorder replaced it. Every overridden
         * callback forwards to it.
         */
        final android.webkit.WebViewClient engine;
        /**
         * Load starts in the order the engine began them, including the https attempt and the
         * error page it loads itself.
         */
        final java.util.List<String> started = new ArrayList<>();
        Recorder(android.webkit.WebViewClient engine) { this.engine = engine; }
        /**
         * The URL is noted before forwarding, so a load the engine starts from inside this
         * callback appears after the one that triggered it.
         */
        @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap icon) {
            started.add(url);
            engine.onPageStarted(v, url, icon);
        }
        /**
         * Only these callbacks reach the engine. Any other WebViewClient callback made on a view
         * carrying a Recorder gets the base class default.
         */
        @Override public void onPageFinished(WebView v, String url) { engine.onPageFinished(v, url); }
        @Override public void doUpdateVisitedHistory(WebView v, String url, boolean reload) { engine.doUpdateVisitedHistory(v, url, reload); }
        @Override public void onReceivedError(WebView v, WebResourceRequest r, android.webkit.WebResourceError e) { engine.onReceivedError(v, r, e); }
        @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) { return engine.shouldInterceptRequest(v, r); }
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return engine.shouldOverrideUrlLoading(v, r); }
        @Override public void onReceivedSslError(WebView v, android.webkit.SslErrorHandler h, android.net.http.SslError e) { engine.onReceivedSslError(v, h, e); }
    }

    /**
     * Delegates to BrowserWindowTest's reading of the address bar.
     */
    static String address(MainActivity a) {
        return BrowserWindowTest.address(a);
    }

    /**
     * Covers reader mode on and off, the reading list, read-aloud and page translation.
     */
    @Test public void readerModeShowsTheArticleAndReadAloudSpeaksIt() {
        Stores.setHttpsOnlyEnabled(RuntimeEnvironment.getApplication(), false);
        MainActivity a = start();
        type(a, pages.url("article.html"));
        // The menu row toggles reader mode; idle lets the extracted article load into the
        // renderer.
        menu(a, R.string.menu_reader_mode);
        idle();
        BrowserTab tab = tabOf(a);
        assertTrue(tab.readerMode);
        // The original address is kept so that leaving reader mode can return to it.
        assertEquals(pages.url("article.html"), tab.readerOriginalUrl);
        String reader = renderer(a).getLastLoadDataWithBaseURL().data;
        // The reader HTML is the failure message, so a miss shows what was produced.
        assertTrue(reader, reader.contains("Paragraph 5 of the article"));
        menu(a, R.string.menu_reader_mode);
        assertFalse(tabOf(a).readerMode);
        tool(a, "Save to reading list");
        // The reading list lives in the "reading_list" string setting; readingList parses it into
        // rows, and column 2 of the first row is the saved address.
        assertEquals(pages.url("article.html"), ReadingListAndArchive.readingList(Stores.getStringSetting(a, "reading_list", "")).get(0)[2]);

        tool(a, "Read aloud");
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Speech starts only once the engine reports a successful init, so the test calls the init
        // listener by hand.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Text may be spoken in several chunks; joining them lets the check find the first
        // paragraph wherever the splits fall.
        assertTrue(tts.getLastSpokenText(), String.join(" ", tts.getSpokenTextList()).contains("Paragraph 1 of the article"));

        tool(a, "Translate page");
        // Translation opens in a second tab.
        assertEquals("2", tabCount(a));
        // The new tab's errorUrl holds the translation address built for the default locale's
        // language.
        assertEquals(SpeechAndTranslate.translatePageUrl(pages.url("article.html"), java.util.Locale.getDefault().getLanguage()), tabOf(a).errorUrl);
    }

    /**
     * Covers how the reader treats code blocks and entity-escaped markup.
     */
    @Test public void readerModeKeepsCodeOutOfParagraphsAndShowsEscapedEntitiesLiterally() {
        MainActivity a = start();
        String url = pages.url("tags.html");
        // Repeating the sentence three times makes each paragraph long enough to count as prose;
        // trim drops the trailing space.
        String prose = "This paragraph is long enough to count as prose in the reader view. ".repeat(3).trim();
        // The pre block is code that must not join the first paragraph. The double-escaped
        // &amp;lt;p&amp;gt; shows as the literal text &lt;p&gt;, not as a tag.
        String html = "<html><head><title>Tags</title></head><body><pre>int x = 1;</pre><p>First. " + prose
                + "</p><p>Write &amp;lt;p&amp;gt; to open a paragraph. " + prose + "</p><p>" + prose + "</p></body></html>";
        // Loading data straight into the view skips typing, and with it the HTTPS-only dialog. The
        // base URL makes the page count as tags.html.
        page(a).loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
        idle();
        menu(a, R.string.menu_reader_mode);
        idle();
        String reader = renderer(a).getLastLoadDataWithBaseURL().data;
        // The first paragraph comes through whole, with nothing from the pre block merged into it.
        assertTrue(reader, reader.contains("<p>First. " + prose + "</p>"));
        // The entity text stays escaped as written, so no new paragraph starts inside it.
        assertTrue(reader, reader.contains("<p>Write &amp;lt;p&amp;gt; to open a paragraph. "));
    }

    /** A row of the menu sheet that has no string resource, tapped. */
    static void tool(MainActivity a, String label) {
        // Opens the menu sheet. Each idle lets the dialog appear, and then lets the tapped row's
        // action run.
        a.findViewById(R.id.buttonMenu).performClick();
        idle();
        // The row is found by its visible text inside the newest dialog's views.
        BrowserWindowTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        idle();
    }

    /**
     * Covers downloads, site permissions, the link menu, the file chooser, pop-ups and fullscreen
     * video.
     */
    @Test public void downloadsPermissionsPopupsAndFullscreen() {
        Application app = RuntimeEnvironment.getApplication();
        Stores.setHttpsOnlyEnabled(app, false);
        MainActivity a = start();
        type(a, pages.url("article.html"));
        WebView view = page(a);
        // A download of type application/pdf and length 10 whose Content-Disposition names
        // report.pdf. One DownloadManager request and a toast naming the file should follow.
        shadow(view).getDownloadListener().onDownloadStart(pages.url("report.pdf"), "", "attachment; filename=report.pdf",
                "application/pdf", 10);
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(a.getString(R.string.download_started, "report.pdf"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A camera request: asked once, stored for the site, granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // A one-slot array lets the anonymous request record what it was granted or denied.
        String[] granted = new String[1];
        PermissionRequest request = new PermissionRequest() {
            // The origin is the page server's root.
            @Override public Uri getOrigin() { return Uri.parse(pages.url("")); }
            @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources[0]; }
            @Override public void deny() { granted[0] = "denied"; }
        };
        shadow(view).getWebChromeClient().onPermissionRequest(request);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
        // The choice is stored for the host "localhost", where the page server runs.
        assertTrue(SitePermissions.Store.decode(Stores.getSitePermissionsRaw(a)).isAllowed("localhost", SitePermissions.CAMERA));

        // A long-pressed link opens in a new tab from its menu.
        shadow(view).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, pages.url("index.html")));
        shadow(view).getOnLongClickListener().onLongClick(view);
        AlertDialog links = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.link_menu_title), shadowOf(links).getTitle().toString());
        // Item 0 of the link menu opens the link in a new tab, which becomes the current page.
        shadowOf(links).clickOnItem(0);
        idle();
        assertEquals("2", tabCount(a));
        assertEquals(pages.url("index.html"), page(a).getUrl());
        // Switches back to the first tab; view still refers to its WebView.
        a.onSelect(0);

        // The page's file chooser gets the picked file.
        Uri[] picked = new Uri[1];
        // The callback keeps the first URI it receives.
        shadow(view).getWebChromeClient().onShowFileChooser(view, uris -> picked[0] = uris[0], new android.webkit.WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public android.content.Intent createIntent() { return new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT); }
        });
        android.content.Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // Delivering the chooser's result with a data URI is what passes the file to the page's
        // callback.
        shadowOf(a).receiveResult(chooser, android.app.Activity.RESULT_OK, new android.content.Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), picked[0]);

        // A pop-up without a tap is blocked; one from a tap opens as a tab.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = view.new WebViewTransport();
        // The third argument, isUserGesture, is false: the engine returns false and opens no tab.
        assertFalse(shadow(view).getWebChromeClient().onCreateWindow(view, false, false, msg));
        assertEquals("2", tabCount(a));
        // With a gesture the engine accepts the pop-up, and the tab count goes from 2 to 3.
        assertTrue(shadow(view).getWebChromeClient().onCreateWindow(view, false, true, msg));
        assertEquals("3", tabCount(a));

        boolean[] hidden = {false};
        // Showing a custom view is the fullscreen case: the main column is hidden.
        shadow(page(a)).getWebChromeClient().onShowCustomView(new View(a), () -> hidden[0] = true);
        assertEquals(View.GONE, a.findViewById(R.id.mainColumn).getVisibility());
        // Back while fullscreen calls the view's hide callback instead of leaving the page.
        a.onBackPressed();
        assertTrue(hidden[0]);
    }

    /** The scan keeps the playing video's frame in the global the offset and enlarge steps read. */
    @Test public void pictureInPictureScriptsRecordTheFrameWhereTheyReadIt() {
        for (String script : new String[] {PictureInPicture.PROBE_SCRIPT, PictureInPicture.ENTER_SCRIPT}) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("window\\.(\\w+)=frame;").matcher(script);
            assertTrue(m.find());
            assertTrue(m.group(1), script.contains("if(window." + m.group(1) + ")") || script.contains("frame:window." + m.group(1)));
        }
    }

    /**
     * Covers userscript injection, recovery from a dead renderer and voice commands.
     */
    @Test public void pageScriptsUserscriptsCrashRecoveryAndVoice() {
        Application app = RuntimeEnvironment.getApplication();
        Stores.setHttpsOnlyEnabled(app, false);
        // With the password guard off, the userscript is expected to be the last script evaluated
        // after the load.
        Stores.setBoolSetting(app, "password_guard", false);
        String script = localhostUserscript(app);
        MainActivity a = start();
        type(a, pages.url("article.html"));
        assertEquals(script, renderer(a).getLastEvaluatedJavascript());

        // The renderer dies: a fresh tab with a new WebView takes its place and reloads the page.
        WebView dead = page(a);
        // The renderer-gone callback receives null detail.
        shadow(dead).getWebViewClient().onRenderProcessGone(dead, null);
        idle();
        // Identity comparison: a new WebView instance must have replaced the dead one.
        assertTrue(page(a) != dead);
        assertEquals(pages.url("article.html"), page(a).getUrl());

        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Registers a service for the RecognitionService intent, so a speech recognizer can be
        // resolved in the test.
        android.content.pm.ResolveInfo service = new android.content.pm.ResolveInfo();
        service.serviceInfo = new android.content.pm.ServiceInfo();
        service.serviceInfo.packageName = "com.example.speech";
        service.serviceInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.speech.RecognitionService.SERVICE_INTERFACE), service);
        a.findViewById(R.id.buttonMenu).performClick();
        idle();
        BrowserWindowTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Voice command").performClick();
        // Recognition results arrive as a string list under RESULTS_RECOGNITION. The phrase "new
        // tab" should open a second tab.
        Bundle said = new Bundle();
        said.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("new tab")));
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnResults(said);
        idle();
        assertEquals("2", tabCount(a));
    }
}
