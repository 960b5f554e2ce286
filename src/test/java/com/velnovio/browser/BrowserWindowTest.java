/*
 * Starts MainActivity under Robolectric with ShadowRendererWebView and checks the window's
 * browsing jobs: the launch and home page, the address bar and its suggestions, tab history, tab
 * lifecycle and session restore, touch gestures, HTTPS-only, link handling and error pages. The
 * static helpers here are shared with BrowserMenuTest: start() brings a window up, type(), menu()
 * and swipe() act as a user would, and page(), renderer(), tabOf(), address() and tabCount() read
 * the state back. Nearly every action is followed by idle(), because work the window posts to the
 * main looper runs only when idle() drains it. Stores settings written before start() decide how
 * the window comes up.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnovio.browser.stubs.ShadowRendererWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** The browser window's jobs, through MainActivity, the WebView engine and the renderer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRendererWebView.class, qualifiers = "w400dp-h800dp")
public class BrowserWindowTest extends SamplePagesFixture {

    /**
     * Runs every task queued on the main looper, so loads, dialogs and layout changes the window
     * posted take effect before the next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The plain intent carries no extras, so the window opens on its home page.
     */
    static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * setup() and visible() take the activity through creation and resume and show its window, so
     * views can be measured and touched; idle() then runs the work those steps posted.
     */
    static MainActivity start(Intent intent) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        idle();
        return a;
    }

    /** The WebView on screen. */
    static WebView page(Activity a) {
        // Child 0 of the web container is taken as the page on screen; renderer() and tabOf() both
        // rely on this.
        FrameLayout container = a.findViewById(R.id.webContainer);
        return (WebView) container.getChildAt(0);
    }

    static ShadowRendererWebView renderer(Activity a) {
        // Shadow.extract gives the ShadowRendererWebView behind the page, which keeps the last
        // load, headers, evaluated script and reload count that the tests read.
        return Shadow.extract(page(a));
    }

    static void type(Activity a, String text) {
        // Focus, text and then the Go editor action mirror a user typing an entry and pressing Go;
        // idle() lets the load it starts run before the caller checks the page.
        EditText bar = a.findViewById(R.id.addressBar);
        bar.requestFocus();
        bar.setText(text);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    /** The row with this text in the open menu sheet, tapped. */
    static void menu(Activity a, int item) {
        // Each call opens a fresh sheet and searches the most recently shown dialog as that sheet;
        // a missing row fails the test with the row's text in the message.
        a.findViewById(R.id.buttonMenu).performClick();
        idle();
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(item));
        assertNotNull("menu row " + a.getString(item), row);
        row.performClick();
        idle();
    }

    static View find(View v, String text) {
        // Depth-first search that returns the first TextView whose whole text equals the string,
        // buttons included since they are TextViews; contentEquals compares with any CharSequence,
        // styled text too. Returns null when nothing matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String address(Activity a) {
        // The address bar's text as shown, which is empty on the home page.
        return ((EditText) a.findViewById(R.id.addressBar)).getText().toString();
    }

    static String tabCount(Activity a) {
        // The tabs button shows the number of open tabs as its text, so counts are compared as
        // strings.
        return ((TextView) a.findViewById(R.id.buttonTabs)).getText().toString();
    }

    @Test public void launchShowsOneTabOnTheHomePageWithShortcuts() {
        Context c = RuntimeEnvironment.getApplication();
        // Saved before start() so the first render of the home page already lists it among the
        // shortcuts.
        Stores.addBookmark(c, "Example", "https://example.com/");
        MainActivity a = start();
        assertEquals("1", tabCount(a));
        assertEquals("file:///android_asset/home.html", page(a).getUrl());
        assertEquals("", address(a));
        // The home page is rendered through loadDataWithBaseURL, so its HTML is read from the
        // renderer's last such call.
        String home = renderer(a).getLastLoadDataWithBaseURL().data;
        assertTrue(home, home.contains("https://example.com/"));
        assertTrue(home, home.contains("What&rsquo;s new in 1.80"));
        // Removing the shortcut hides it on the re-rendered home page.
        a.onInternalLink(tabOf(a), HomeShortcuts.removeUrl("https://example.com/"));
        idle();
        assertFalse(renderer(a).getLastLoadDataWithBaseURL().data.contains("https://example.com/"));
    }

    static BrowserTab tabOf(MainActivity a) {
        // The window's private tabs list is read by reflection; the tab on screen is the one whose
        // WebView is the same object as page(a), and finding none fails the test.
        for (BrowserTab t : org.robolectric.util.ReflectionHelpers.<java.util.List<BrowserTab>>getField(a, "tabs")) {
            if (t.webView == page(a)) return t;
        }
        throw new AssertionError("no tab on screen");
    }

    @Test public void addressBarLoadsAnAddressAndSearchesWords() {
        Context c = RuntimeEnvironment.getApplication();
        // Off so the sample server's http pages load without an upgrade.
        Stores.setHttpsOnlyEnabled(c, false);
        MainActivity a = start();
        // The scheme is dropped before typing; the bar puts it back, so both the page and the bar
        // end up with the full http address.
        type(a, pages.url("index.html").substring("http://".length()));
        assertEquals(pages.url("index.html"), page(a).getUrl());
        assertEquals(pages.url("index.html"), address(a));
        assertEquals("Stub home", tabOf(a).title);
        // The visit is recorded for a normal tab; the request asks not to be tracked.
        assertEquals(pages.url("index.html"), Stores.getHistory(c).get(0).url);
        // The load sends both DNT and Sec-GPC set to "1".
        assertEquals("1", renderer(a).getLastAdditionalHttpHeaders().get("DNT"));
        assertEquals("1", renderer(a).getLastAdditionalHttpHeaders().get("Sec-GPC"));
        // Long-press: copy the address.
        a.findViewById(R.id.addressBar).performLongClick();
        // Item 0 of the long-press dialog copies the address, which the clipboard's first item
        // then holds.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(pages.url("index.html"), a.getSystemService(android.content.ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        type(a, "river walks");
        String template = SearchEnginePicker.currentTemplate(c);
        // Words that are not an address go into the current search template in place of %s, with
        // the space written as +; the terms are also saved as the first recent search.
        assertEquals(template.replace("%s", "river+walks"), renderer(a).getLastLoadedUrl());
        assertEquals("river walks", RecentSearches.Store.decode(Stores.getRecentSearchesRaw(c)).terms().get(0));

        type(a, "!w Lake Geneva");
        // An entry starting with !w takes a different path, where the space comes out as %20.
        assertTrue(renderer(a).getLastLoadedUrl(), renderer(a).getLastLoadedUrl().contains("Lake%20Geneva"));
    }

    @Test public void suggestionsOfferRecentSearchesHistoryAndInstantAnswers() {
        Context c = RuntimeEnvironment.getApplication();
        // Recent searches are stored as newline-ended lines; both the saved search and the history
        // title start with "riv".
        Stores.setRecentSearchesRaw(c, "river walks\n");
        Stores.addHistory(c, "Rivers of Europe", "https://rivers.example/");
        MainActivity a = start();
        EditText bar = a.findViewById(R.id.addressBar);
        bar.requestFocus();
        // No idle() is needed here: the suggestion panel fills as the text changes.
        bar.setText("riv");
        ViewGroup panel = a.findViewById(R.id.suggestionPanel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(find(panel, "river walks"));
        // A history row shows the title and address on two lines of one text view.
        assertNotNull(find(panel, "Rivers of Europe\nhttps://rivers.example/"));
        bar.setText("2+2");
        // An arithmetic entry gets an instant answer row, "= 4" for 2+2.
        assertNotNull(find(panel, "= 4"));
        Stores.setSearchSuggestionsEnabled(c, false);
        // The setting is read again on each edit, so turning suggestions off hides the panel at
        // the next change.
        bar.setText("riv");
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test public void backButtonAndForwardMoveThroughTheTabHistory() {
        Stores.setHttpsOnlyEnabled(RuntimeEnvironment.getApplication(), false);
        MainActivity a = start();
        type(a, pages.url("index.html"));
        type(a, pages.url("article.html"));
        // Back returns to the first page and the bar follows it; forward, taken from the menu,
        // returns to the second.
        a.findViewById(R.id.buttonBack).performClick();
        idle();
        assertEquals(pages.url("index.html"), page(a).getUrl());
        assertEquals(pages.url("index.html"), address(a));
        menu(a, R.string.forward);
        assertEquals(pages.url("article.html"), page(a).getUrl());
    }

    @Test public void idleTabsAreArchivedToTheClosedListUnlessGrouped() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Eight days before now, at 86,400,000 ms a day.
        long old = System.currentTimeMillis() - 8 * 86_400_000L;
        // The old and kept tabs carry that same time under l, only kept has a group under g, and
        // now has no time at all.
        org.json.JSONArray saved = new org.json.JSONArray()
                .put(new org.json.JSONObject().put("u", "https://old.example/").put("t", "Old").put("l", old))
                .put(new org.json.JSONObject().put("u", "https://kept.example/").put("t", "Kept").put("l", old).put("g", "Trip"))
                .put(new org.json.JSONObject().put("u", "https://now.example/").put("t", "Now"));
        // current 2 is the index of the third tab.
        Stores.setSessionJson(c, new org.json.JSONObject().put("current", 2).put("tabs", saved).toString());
        MainActivity a = start();
        // Only two tabs come up: the ungrouped old tab is archived at start while the grouped one,
        // just as old, stays open.
        assertEquals("2", tabCount(a));
        a.findViewById(R.id.buttonMenu).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Recently closed tabs").performClick();
        // Reopening the first entry of Recently closed tabs brings the archived tab back as a
        // third tab; its load of the outside address fails, so errorUrl holds that address.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        idle();
        assertEquals("3", tabCount(a));
        assertEquals("https://old.example/", tabOf(a).errorUrl);
    }

    @Test public void pullToRefreshEdgeSwipeToolbarFlingAndHideOnScroll() {
        Stores.setHttpsOnlyEnabled(RuntimeEnvironment.getApplication(), false);
        MainActivity a = start();
        type(a, pages.url("index.html"));
        type(a, pages.url("article.html"));
        // Window positions of the page area and the toolbar, so each swipe can start at a set
        // offset inside them.
        int[] page = new int[2], bar = new int[2];
        a.findViewById(R.id.webContainer).getLocationInWindow(page);
        a.findViewById(R.id.toolbarBar).getLocationInWindow(bar);
        float density = a.getResources().getDisplayMetrics().density;
        // A downward drag of 200 dp starting near the top of the page pulls to refresh: exactly
        // one reload.
        swipe(a, page[0] + 100, page[1] + 20, page[0] + 100, page[1] + 20 + 200 * density);
        assertEquals(1, renderer(a).getReloadInvocations());
        // A rightward drag starting 2 px inside the page's left edge goes back to the first page.
        swipe(a, page[0] + 2, page[1] + 300, page[0] + 200 * density, page[1] + 300);
        assertEquals(pages.url("index.html"), page(a).getUrl());
        a.findViewById(R.id.buttonTabs).performClick();
        a.findViewById(R.id.buttonNewTab).performClick();
        idle();
        WebView second = page(a);
        // A sideways drag along the toolbar switches away from the new tab.
        swipe(a, bar[0] + 10, bar[1] + 5, bar[0] + 10 + 200 * density, bar[1] + 5);
        assertTrue(page(a) != second);
        // Scrolling the page down hides the toolbar when that setting is on.
        Stores.setHideToolbarOnScrollEnabled(a, true);
        // reduce_motion is set as well so the toolbar's hidden position can be read straight after
        // scrollTo.
        Stores.setBoolSetting(a, "reduce_motion", true);
        page(a).scrollTo(0, 400);
        View toolbar = a.findViewById(R.id.toolbarBar);
        assertTrue(toolbar.getHeight() > 0);
        // Hidden means shifted up by its whole height; the height check above keeps this from
        // passing on a zero-height toolbar.
        assertEquals(-toolbar.getHeight(), toolbar.getTranslationY(), 0.5f);
    }

    /** A finger drawn from one point to another in a tenth of a second, in three steps. */
    static void swipe(Activity a, float x1, float y1, float x2, float y2) {
        // All four events share the down time t; event times of 0, 50, 90 and 100 ms after it set
        // the gesture's speed, and the first move lands at the midpoint.
        long t = android.os.SystemClock.uptimeMillis();
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x1, y1, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 90, android.view.MotionEvent.ACTION_MOVE, x2, y2, 0));
        a.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
        // Runs the work that gesture handlers posted before the caller checks the result.
        idle();
    }

    @Test public void tabsOpenSwitchCloseAndUndo() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.buttonTabs).performClick();
        a.findViewById(R.id.buttonNewTab).performClick();
        idle();
        assertEquals("2", tabCount(a));
        // The new private tab becomes the current tab and the count reaches 3.
        menu(a, R.string.menu_new_private_tab);
        assertEquals("3", tabCount(a));
        assertTrue(tabOf(a).privateTab);
        // Closing a normal tab can be undone; the session keeps no private tab.
        a.onClose(0);
        idle();
        assertEquals("2", tabCount(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.undoBar).getVisibility());
        a.findViewById(R.id.buttonUndoTab).performClick();
        idle();
        assertEquals("3", tabCount(a));
        a.onPause();
        // onPause saves the session with its current index; the private tab is left out, so 2 tabs
        // are stored and a second window started from that session shows 2.
        assertTrue(Stores.getSessionJson(a).contains("\"current\""));
        assertEquals(2, new org.json.JSONObject(Stores.getSessionJson(a)).optJSONArray("tabs").length());
        assertEquals("2", tabCount(start()));
        // Close all asks first.
        menu(a, R.string.menu_close_all_tabs);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming close-all leaves a single tab.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1", tabCount(a));
    }

    @Test public void overviewAsAListWithThumbnailsSwitchesTabsAndEdgeSwipesRunTheirSetAction() {
        Context c = RuntimeEnvironment.getApplication();
        // Both settings are written before start(): a list-style overview and the left-edge
        // gesture set to new_tab.
        Stores.setStringSetting(c, "tab_overview_style", "list");
        Stores.setStringSetting(c, "gesture_left", "new_tab");
        MainActivity a = start();
        WebView first = page(a);
        org.robolectric.util.ReflectionHelpers.setField(first, "mRight", 400);
        org.robolectric.util.ReflectionHelpers.setField(first, "mBottom", 600);
        int[] at = new int[2];
        a.findViewById(R.id.webContainer).getLocationInWindow(at);
        // With the gesture set, the left-edge swipe opens a tab instead of going back.
        swipe(a, at[0] + 2, at[1] + 300, at[0] + 200 * a.getResources().getDisplayMetrics().density, at[1] + 300);
        assertEquals("2", tabCount(a));
        a.findViewById(R.id.buttonTabs).performClick();
        idle();
        android.widget.GridView rows = a.findViewById(R.id.tabRows);
        // The list style shows the overview in one column.
        assertEquals(1, rows.getNumColumns());
        // The row for tab 0 is built from the adapter and clicked as a tap would, which switches
        // to the first tab and closes the overview.
        rows.getAdapter().getView(0, null, rows).performClick();
        idle();
        assertEquals(first, page(a));
        assertEquals(View.GONE, a.findViewById(R.id.tabOverview).getVisibility());
        // The first tab's picture was taken when the new tab covered it. Robolectric's WebView drops
        // setFrame, so the page gets by hand the frame that a laid-out window gives it.
        assertNotNull(tabOf(a).thumbnail);
    }

    @Test public void httpsOnlyWarnsBeforeAFailedUpgradeFallsBackToHttp() {
        MainActivity a = start();
        // HTTPS-only is left at its default here: the typed http address is tried as https first,
        // the failure keeps that https address as errorUrl, and a warning dialog appears.
        type(a, "http://example.com/");
        assertEquals("https://example.com/", tabOf(a).errorUrl);
        AlertDialog warn = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.https_only_title), shadowOf(warn).getTitle().toString());
        // Accepting the warning loads the original http address.
        warn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://example.com/", renderer(a).getLastLoadedUrl());
    }

    @Test public void aLinkInThePageGetsTheAddressChecksButARedirectDoesNot() {
        Stores.setHttpsOnlyEnabled(RuntimeEnvironment.getApplication(), false);
        MainActivity a = start();
        type(a, pages.url("index.html"));
        android.webkit.WebViewClient client = shadowOf(page(a)).getWebViewClient();
        // For a tapped link the client returns true, taking over the load, and opens the address
        // without its utm_source parameter.
        assertTrue(client.shouldOverrideUrlLoading(page(a), link(pages.url("article.html?utm_source=mail"), false)));
        idle();
        assertEquals(pages.url("article.html"), page(a).getUrl());
        // For a redirect it returns false, so the WebView follows the address unchanged.
        assertFalse(client.shouldOverrideUrlLoading(page(a), link(pages.url("index.html?utm_source=mail"), true)));
    }

    /** The renderer's question about a main-frame navigation the page starts. */
    static android.webkit.WebResourceRequest link(String url, boolean redirect) {
        // Every request is a main-frame GET with a gesture and no headers; only the URL and the
        // redirect flag vary.
        return new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    @Test public void anErrorPageKeepsTheFailedAddressForTheBarShareAndUndoClose() {
        MainActivity a = start();
        // The load of this outside address fails, leaving the tab on its error page.
        type(a, "https://example.com/");
        assertTrue(tabOf(a).showingError);
        // The bar keeps the failed address rather than the error page's own, and share below sends
        // that address too.
        assertEquals("https://example.com/", address(a));
        menu(a, R.string.menu_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("https://example.com/", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // Closing and then undoing restores the tab with the same errorUrl.
        a.onClose(0);
        a.findViewById(R.id.buttonUndoTab).performClick();
        idle();
        assertEquals("https://example.com/", tabOf(a).errorUrl);
    }
}
