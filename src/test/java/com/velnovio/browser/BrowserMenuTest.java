/*
 * Drives MainActivity through its menu sheet, toolbar buttons, keyboard shortcuts and the intents
 * it sends to and takes from other screens. Each test checks the results in the stores, the
 * on-screen WebView, dialogs, toasts and started intents. The window is started with the shared
 * helpers from BrowserWindowTest, which tap menu rows by their text and drain the main looper
 * between steps. Settings written through Stores before start() decide how the window lays itself
 * out, such as toolbar position, hidden buttons, hidden menu groups and text scale.
 */
package com.velnovio.browser;

import static com.velnovio.browser.BrowserWindowTest.address;
import static com.velnovio.browser.BrowserWindowTest.find;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovio.browser.stubs.ShadowRendererWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The menu sheet, the toolbar and the library links of the browser window. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRendererWebView.class, qualifiers = "w400dp-h800dp")
public class BrowserMenuTest extends SamplePagesFixture {

    /**
     * HTTPS-only is turned off before each test so the sample pages, served over http, load as
     * typed instead of being upgraded and met by the HTTPS-only warning dialog.
     */
    @Before public void setUp() {
        Stores.setHttpsOnlyEnabled(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * Returns the short class name of the next activity the window started, or null when none is
     * queued. Robolectric takes the intent off the queue as it returns it, so successive calls
     * walk through the starts in order.
     */
    private static String started(MainActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test public void libraryOpensFromTheMenuAndSendsUrlsBack() {
        MainActivity a = start();
        // Items and screens are paired by index, so both arrays must keep the same length and
        // order; each row tap must start the screen at the same index, which started() then takes
        // off the queue before the next tap.
        int[] items = {R.string.menu_bookmarks, R.string.menu_history, R.string.menu_downloads, R.string.saved_pages,
                R.string.menu_settings, R.string.menu_proxy, R.string.menu_security};
        String[] screens = {".BookmarksActivity", ".HistoryActivity", ".DownloadsActivity", ".SavedPagesActivity",
                ".SettingsActivity", ".ProxyActivity", ".DashboardActivity"};
        for (int i = 0; i < items.length; i++) {
            menu(a, items[i]);
            assertEquals(screens[i], started(a));
        }
        // A screen hands a URL back with open_url (onNewIntent), as History does.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(a, MainActivity.class).putExtra("open_url", pages.url("index.html"))).setup();
        // Lets the load of the open_url address, queued while the fresh window was set up, run
        // before the page is read.
        idle();
        assertEquals(pages.url("index.html"), page(c.get()).getUrl());
        // A second open_url replaces the page in the current tab, so the tab count stays at 1.
        c.newIntent(new Intent(a, MainActivity.class).putExtra("open_url", pages.url("article.html")));
        idle();
        assertEquals(pages.url("article.html"), page(c.get()).getUrl());
        assertEquals("1", tabCount(c.get()));
        // Another app's link opens in a new tab.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(pages.url("index.html"))));
        // The outside link gets its own tab, making 2, and the address bar now shows that link.
        idle();
        assertEquals("2", tabCount(c.get()));
        assertEquals(pages.url("index.html"), address(c.get()));
    }

    @Test public void findDesktopTextSizeAndMute() {
        MainActivity a = start();
        type(a, pages.url("index.html"));
        menu(a, R.string.menu_find_in_page);
        assertEquals(View.VISIBLE, a.findViewById(R.id.findBar).getVisibility());
        // onFindResult is called directly, as the page engine would after a search, here for match
        // 1 of 3; the count label must read exactly what FindInPage.formatCount gives for the same
        // numbers.
        a.onFindResult(tabOf(a), 1, 3);
        assertEquals(FindInPage.formatCount(1, 3, false), ((TextView) a.findViewById(R.id.findCount)).getText().toString());
        a.findViewById(R.id.findClose).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.findBar).getVisibility());

        // Desktop site sets the tab's flag and swaps the page's user agent for the tab's desktop
        // one.
        menu(a, R.string.menu_desktop_site);
        assertTrue(tabOf(a).desktopMode);
        assertEquals(tabOf(a).desktopUserAgent, page(a).getSettings().getUserAgentString());

        menu(a, R.string.menu_text_size);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The spaces are part of the button's text, since find() matches the whole text; the
        // positive button then saves the chosen step as the global size.
        find(sizes.getWindow().getDecorView(), " A+ ").performClick();
        sizes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // One step up from the default lands both in the stored global zoom and in the open page's
        // settings.
        assertEquals(TextZoom.stepUp(TextZoom.DEFAULT_ZOOM), Stores.getTextZoom(a));
        assertEquals(TextZoom.stepUp(TextZoom.DEFAULT_ZOOM), page(a).getSettings().getTextZoom());

        menu(a, R.string.menu_mute_tab);
        assertTrue(tabOf(a).muted);
        // Muting runs the script TabMute gives for true in the page, which the renderer shadow
        // keeps as its last evaluated JavaScript, and confirms with a toast.
        assertEquals(TabMute.scriptFor(true), renderer(a).getLastEvaluatedJavascript());
        assertEquals(a.getString(R.string.tab_muted), ShadowToast.getTextOfLatestToast());
    }

    @Test public void shareQrAddToHomeAndBookmarkStar() {
        MainActivity a = start();
        type(a, pages.url("index.html"));
        menu(a, R.string.menu_share);
        // Share starts a chooser whose EXTRA_INTENT carries the send intent, with the page address
        // as its text.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(pages.url("index.html"), send.getStringExtra(Intent.EXTRA_TEXT));

        menu(a, R.string.menu_qr_code);
        AlertDialog qr = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.qr_title), shadowOf(qr).getTitle().toString());
        // The always-dark module sits in column 8 on row size-8 (8 pixels a module, 4 modules of quiet zone).
        android.graphics.Bitmap code = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) shadowOf(qr).getView()).getDrawable()).getBitmap();
        // Worked example: a 264-pixel-wide bitmap is 33 modules including the quiet zone; taking 4
        // modules off each side leaves size 25, so the checked pixel is (12 × 8, 21 × 8) = (96,
        // 168).
        int size = code.getWidth() / 8 - 8;
        assertEquals(android.graphics.Color.BLACK, code.getPixel((8 + 4) * 8, (size - 8 + 4) * 8));

        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        // Pinned shortcuts are marked supported on the shadow before the tap, since the test then
        // reads the pinned list; the id must equal what HomeShortcut.shortcutId gives for the page
        // address.
        shadowOf(sm).setIsRequestPinShortcutSupported(true);
        menu(a, R.string.menu_add_to_home);
        assertEquals(HomeShortcut.shortcutId(pages.url("index.html")), sm.getPinnedShortcuts().get(0).getId());

        menu(a, R.string.bookmark_this_page);
        AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking the first folder saves the bookmark, with the loaded sample page's title.
        shadowOf(folders).clickOnItem(0);
        idle();
        assertTrue(Stores.isBookmarked(a, pages.url("index.html")));
        assertEquals("Stub home", Stores.getBookmarks(a).get(0).title);
        // Tapping the same row on an already bookmarked page removes the bookmark without any
        // folder choice.
        menu(a, R.string.bookmark_this_page);
        assertFalse(Stores.isBookmarked(a, pages.url("index.html")));
    }

    @Test public void toolbarSecurityBadgeShieldPositionHiddenButtonsAndKeys() {
        Context c = RuntimeEnvironment.getApplication();
        // Both are set before start() so the window builds with the toolbar at the bottom and
        // without the listed buttons; the hidden list is comma-separated button names.
        Stores.setToolbarPosition(c, ToolbarPosition.BOTTOM);
        Stores.setStringSetting(c, "toolbar_hidden", "back,tabs");
        MainActivity a = start();
        ViewGroup column = a.findViewById(R.id.mainColumn);
        // With the toolbar at the bottom it is the last child of the main column.
        assertEquals(a.findViewById(R.id.toolbarBar), column.getChildAt(column.getChildCount() - 1));
        assertEquals(View.GONE, a.findViewById(R.id.buttonBack).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.buttonTabs).getVisibility());

        type(a, pages.url("article.html"));
        View security = a.findViewById(R.id.buttonSecurity);
        assertEquals(View.VISIBLE, security.getVisibility());
        // A plain http page shows the security button and marks the tab INSECURE_HTTP.
        assertEquals(SiteSecurity.State.INSECURE_HTTP, tabOf(a).securityState);
        // The firewall blocked a host for this app and then for another app: only this app's count is added.
        FirewallLog.add(a.getPackageName(), "cdn.example", "tcp", 443, true);
        FirewallLog.add("com.example.other", "cdn.example", "tcp", 443, true);
        // One tracker blocked in the page plus the one firewall block logged for this app's
        // package gives 1 + 1 = 2 on the badge.
        a.onBlocked(tabOf(a), "http://ad.doubleclick.net/pixel.gif", "tracker");
        TextView badge = a.findViewById(R.id.trackerBadge);
        assertEquals(PageBadge.label(2), badge.getText().toString());
        security.performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.security_details_title), shadowOf(details).getTitle().toString());
        // The details dialog names the host of the blocked tracker request.
        assertTrue(shadowOf(details).getMessage().toString().contains("ad.doubleclick.net"));

        // Long-press on the shield: VPN consent first, then the firewall starts.
        a.findViewById(R.id.buttonShield).performLongClick();
        // Consent is asked with a started-for-result intent; once RESULT_OK comes back for it, the
        // firewall setting is on and FirewallService has been started.
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(consent, android.app.Activity.RESULT_OK, null);
        idle();
        assertTrue(Stores.isFirewallEnabled(a));
        assertEquals(".FirewallService", shadowOf(a).getNextStartedService().getComponent().getShortClassName());

        // Ctrl+T opens a tab and Ctrl+W closes the current one; each shortcut is a single
        // ACTION_DOWN event carrying the Ctrl meta state.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T, 0, KeyEvent.META_CTRL_ON));
        idle();
        assertEquals("2", tabCount(a));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 0, KeyEvent.META_CTRL_ON));
        idle();
        assertEquals("1", tabCount(a));
    }

    @Test public void hiddenGroupsSiteTextSizeKeysShieldTapLabelsTextScaleAndClearData() {
        Context c = RuntimeEnvironment.getApplication();
        // Hidden menu groups are a comma-separated list of group names, set like the text scale
        // beside it before start() so the window picks both up as it comes up.
        Stores.setStringSetting(c, "menu_hidden_groups", "Library,Security");
        Stores.setUiTextScale(c, 1.3f);
        MainActivity a = start();
        // The saved UI text scale of 1.3 becomes the window's configuration fontScale, within
        // 0.01.
        assertEquals(1.3f, a.getResources().getConfiguration().fontScale, 0.01f);
        assertEquals(AccessibilityLabels.label("menu"), a.findViewById(R.id.buttonMenu).getContentDescription().toString());
        // A plain tap on the shield opens the dashboard; the long press in the toolbar test asks
        // for VPN consent instead.
        a.findViewById(R.id.buttonShield).performClick();
        assertEquals(".DashboardActivity", started(a));

        type(a, pages.url("index.html"));
        a.findViewById(R.id.buttonMenu).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Neither the Library group label nor the Clear data row appears in the sheet, while
        // Print, outside the hidden groups, still does.
        assertTrue(find(sheet, a.getString(R.string.menu_group_library)) == null && find(sheet, a.getString(R.string.menu_clear_data)) == null);
        assertTrue(find(sheet, a.getString(R.string.menu_print)) != null);
        // Dismissed so this sheet does not stay open behind the one the next menu() call opens.
        ShadowDialog.getLatestDialog().dismiss();

        // A size saved for this site leaves the global size alone.
        menu(a, R.string.menu_text_size);
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        find(sizes.getWindow().getDecorView(), " A+ ").performClick();
        // Choosing the first item instead of the positive button keeps the step for this site
        // only: the global zoom stays at the default while the page still gets one step up.
        shadowOf(sizes).clickOnItem(0);
        idle();
        assertEquals(TextZoom.DEFAULT_ZOOM, Stores.getTextZoom(a));
        // Any path on the sample server gives the same host, so the "x" path only serves to build
        // a URL for hostOf.
        assertTrue(SiteTextSize.Store.decode(Stores.getSiteTextSizeRaw(a)).hasSiteSize(UrlPrivacy.hostOf(pages.url("x"))));
        assertEquals(TextZoom.stepUp(TextZoom.DEFAULT_ZOOM), page(a).getSettings().getTextZoom());

        // Emptying the hidden list makes Clear data appear the next time the sheet opens, with no
        // restart of the window.
        Stores.setStringSetting(c, "menu_hidden_groups", "");
        menu(a, R.string.menu_clear_data);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming empties the history and shows the data_cleared toast.
        assertTrue(Stores.getHistory(c).isEmpty());
        assertEquals(a.getString(R.string.data_cleared), ShadowToast.getTextOfLatestToast());

        // The three shortcuts are pressed back to back and checked together: Ctrl+L focuses the
        // address bar, Ctrl+D opens the bookmark folder dialog and Ctrl+R reloads the page once.
        for (int key : new int[] {KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_R}) {
            a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, KeyEvent.META_CTRL_ON));
        }
        assertTrue(a.findViewById(R.id.addressBar).hasFocus());
        assertEquals(a.getString(R.string.bookmark_choose_folder), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(1, renderer(a).getReloadInvocations());
    }
}
