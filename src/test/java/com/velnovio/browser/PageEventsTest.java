/*
 * Extends SamplePagesFixture, whose pages.url gives the sample page addresses. It borrows
 * BrowserWindowTest's helpers to start MainActivity, type an address and reach the renderer
 * shadow. With the renderer and device-download shadows installed, each test taps, hit-tests or
 * long-presses page elements. It then checks toasts, dialogs, tab counts, DownloadManager requests
 * and the permission answer handed to the page. Stored answers are also checked by opening
 * DownloadsActivity or SitePermissionsActivity in the same process. HTTPS-only is turned off
 * before each test.
 */
package com.velnovio.browser;

import static com.velnovio.browser.BrowserWindowTest.idle;
import static com.velnovio.browser.BrowserWindowTest.page;
import static com.velnovio.browser.BrowserWindowTest.renderer;
import static com.velnovio.browser.BrowserWindowTest.start;
import static com.velnovio.browser.BrowserWindowTest.tabCount;
import static com.velnovio.browser.BrowserWindowTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.velnovio.browser.stubs.DeviceDownloads;
import com.velnovio.browser.stubs.ShadowRendererWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** What a served page makes the window do through the renderer: downloads, permissions, long-press menus, link taps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRendererWebView.class, DeviceDownloads.class}, qualifiers = "w400dp-h800dp")
public class PageEventsTest extends SamplePagesFixture {

    @Before public void setUp() {
        Stores.setHttpsOnlyEnabled(RuntimeEnvironment.getApplication(), false);
    }

    /** Lets worker threads (the download service, a list load) finish and the main looper run what they post. */
    static void settle() {
        // Twenty rounds of a 25 ms real sleep and a 25 ms looper advance, about 500 ms in all. The
        // sleep lets worker threads progress, and the idle runs what they posted.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(25));
        }
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void tappedAttachmentIsDownloadedAndListedInDownloads() {
        MainActivity a = start();
        type(a, pages.url("links.html"));
        // tap returns true only when the renderer found an element with that text.
        assertTrue(renderer(a).tap("Annual report (PDF)"));
        idle();
        // The attachment is downloaded without leaving the page.
        assertEquals(pages.url("links.html"), page(a).getUrl());
        assertEquals(a.getString(R.string.download_started, "report.pdf"), ShadowToast.getTextOfLatestToast());
        settle();

        // The downloads screen queries the same shadowed DownloadManager, so the file started from
        // the page appears there.
        DownloadsActivity d = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        settle();
        ListView list = d.findViewById(R.id.entryList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("report.pdf", ((EntryListAdapter.EntryItem) list.getAdapter().getItem(0)).title);
        // With no convertView, getView builds a fresh row whose click handler opens the download.
        list.getAdapter().getView(0, null, list).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
    }

    @Test public void cameraAnswerIsStoredListedAndObeyedOnTheNextVisits() {
        Application app = RuntimeEnvironment.getApplication();
        // The app already holds CAMERA, so only the site prompt appears and the phone is not
        // asked.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        MainActivity a = start();
        type(a, pages.url("call.html"));
        AlertDialog ask = dialog();
        assertEquals(a.getString(R.string.site_permission_title), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.webkit.resource.VIDEO_CAPTURE granted", renderer(a).permissionAnswer());
        // An unchanged dialog count on the next visit shows the stored answer was used without
        // asking again.
        int asked = ShadowDialog.getShownDialogs().size();
        type(a, pages.url("call.html"));
        assertEquals(asked, ShadowDialog.getShownDialogs().size());
        assertEquals("android.webkit.resource.VIDEO_CAPTURE granted", renderer(a).permissionAnswer());

        // Listed on the Site permissions screen; blocking the camera there is obeyed without asking.
        SitePermissionsActivity s = Robolectric.buildActivity(SitePermissionsActivity.class).setup().get();
        ListView list = s.findViewById(R.id.entryList);
        EntryListAdapter.EntryItem row = (EntryListAdapter.EntryItem) list.getAdapter().getItem(0);
        // The sample pages are served from localhost, so the site is listed under that host.
        assertEquals("localhost", row.title);
        assertTrue(row.url, row.url.contains("Camera: Allow"));
        list.getAdapter().getView(0, null, list).performClick();
        // Item 0 of the site's dialog is the choice that the next visit then answers as denied.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        asked = ShadowDialog.getShownDialogs().size();
        type(a, pages.url("call.html"));
        assertEquals(asked, ShadowDialog.getShownDialogs().size());
        assertEquals("android.webkit.resource.VIDEO_CAPTURE denied", renderer(a).permissionAnswer());
    }

    /** The phone's permission screen answers the window's request, handed back as the system does. */
    private static void phoneAnswers(MainActivity a, int result) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // The window must ask the system for exactly the CAMERA permission.
        String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertArrayEquals(new String[] {android.Manifest.permission.CAMERA}, names);
        // The answer comes back with the names and results extras the system's permission screen
        // uses.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        idle();
    }

    @Test public void storedCameraAllowStillAsksThePhoneAndFollowsItsAnswer() {
        MainActivity a = start();
        type(a, pages.url("call.html"));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With no app-level grant, accepting the site prompt still goes to the phone, and the
        // phone's denial is what the page receives.
        phoneAnswers(a, PackageManager.PERMISSION_DENIED);
        assertEquals("android.webkit.resource.VIDEO_CAPTURE denied", renderer(a).permissionAnswer());

        // The next visit asks the phone again rather than granting on the stored allow alone.
        int asked = ShadowDialog.getShownDialogs().size();
        type(a, pages.url("call.html"));
        // No new site prompt appears, but the phone is asked again and its grant is passed to the
        // page.
        assertEquals(asked, ShadowDialog.getShownDialogs().size());
        phoneAnswers(a, PackageManager.PERMISSION_GRANTED);
        assertEquals("android.webkit.resource.VIDEO_CAPTURE granted", renderer(a).permissionAnswer());
    }

    @Test public void longPressedLinkOpensStrippedInANewTabAndImageMenuDownloads() {
        MainActivity a = start();
        type(a, pages.url("links.html"));
        // hit sets the renderer's hit-test result to the link, so the long-click builds the link
        // menu.
        assertNotNull(renderer(a).hit("A long read"));
        page(a).performLongClick();
        assertEquals(a.getString(R.string.link_menu_title), shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(0);
        idle();
        // Item 0 opens the link in a new tab; the tab counter reads "2" and the new tab shows the
        // article address.
        assertEquals("2", tabCount(a));
        assertEquals(pages.url("article.html?id=7"), page(a).getUrl());
        // Switching back to the first tab puts the links page in front for the image hit-test.
        a.onSelect(0);
        idle();

        assertNotNull(renderer(a).hit("Photo of a hill"));
        page(a).performLongClick();
        assertEquals(a.getString(R.string.image_menu_title), shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(2);
        // Item 2 of the image menu enqueues a download whose URI is the image's address.
        android.database.Cursor c = a.getSystemService(DownloadManager.class).query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertEquals(pages.url("photo.png"), c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
    }

    @Test public void tappedLinksLoadInTheTabAndABlankTargetOpensANewTab() {
        MainActivity a = start();
        type(a, pages.url("links.html"));
        assertTrue(renderer(a).tap("A long read"));
        idle();
        // startsWith allows anything the loaded address carries after the expected prefix.
        assertTrue(page(a).getUrl(), page(a).getUrl().startsWith(pages.url("article.html?id=7")));
        // Back returns the tab to the links page before the second tap.
        a.onBackPressed();
        idle();
        assertTrue(renderer(a).tap("Sign in (new window)"));
        idle();
        // A blank-target link opens a second tab, which loads the form page.
        assertEquals("2", tabCount(a));
        assertEquals(pages.url("form.html"), page(a).getUrl());
    }

    @Test public void inlineDataImageCannotBeDownloadedAndSaysSo() {
        MainActivity a = start();
        type(a, pages.url("links.html"));
        assertNotNull(renderer(a).hit("Inline dot"));
        page(a).performLongClick();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("This address cannot be downloaded", ShadowToast.getTextOfLatestToast());
        // The data image produces the toast and no request reaches DownloadManager.
        assertEquals(0, shadowOf(a.getSystemService(DownloadManager.class)).getRequestCount());
    }
}
