/*
 * Exercises the block/allow, downloads, proxy and site-permission list screens by starting each
 * real activity, driving its rows, menus, dialogs and document picker, and then reading back what
 * Stores or DownloadManager holds. The helpers share one pattern: act on a view, then idle the
 * main looper so posted work lands before asserting. Rows are found as ListView children, so each
 * needs the list laid out, which start arranges by making the activity visible. Lists that load
 * off the main thread are waited for with waitForRows. Network profiles are checked as a JSON
 * round trip through Stores without a screen.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The list screens' jobs, each through its real activity, layout and Stores. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class ListScreensTest {

    private static void idle() {
        // Runs every task queued on the main looper, so adapter refreshes, dialog results and
        // toasts posted by a click take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type) {
        // visible attaches the window so the list is measured and laid out; without it the list
        // has no child views for row and longPress to find.
        T activity = Robolectric.buildActivity(type).setup().visible().get();
        idle();
        return activity;
    }

    /** The row view the list shows for position {@code i}. */
    private static View row(Activity a, int i) {
        ListView list = a.findViewById(R.id.entryList);
        idle();
        // ListView only keeps child views for visible positions, so the child index is the
        // position minus the first visible one; a row scrolled out of view gives null.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** A finger held on the row past the long-press timeout, through the list's touch handling. */
    private static void longPress(Activity a, int i) {
        ListView list = a.findViewById(R.id.entryList);
        View r = row(a, i);
        // The touch lands 10 px inside the row's left edge at its vertical middle, so it hits the
        // row body and not its delete button.
        float x = r.getLeft() + 10, y = r.getTop() + r.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The main looper clock is advanced 200 ms past the long-press timeout while the finger is
        // still down, so the list's pending long-press check fires.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(
                android.view.ViewConfiguration.getLongPressTimeout() + 200));
        t = android.os.SystemClock.uptimeMillis();
        // The up event closes the gesture the down event opened.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static String rowTitle(Activity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.entryTitle)).getText().toString();
    }

    private static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.entryList)).getAdapter().getCount();
    }

    private static AlertDialog dialog() {
        // Whatever dialog opened most recently, which is the one the previous click raised.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Answers the screen's document picker with {@code file}. */
    private static void pick(Activity a, File file) {
        // Takes the picker intent the screen started for a result and hands back a file URI;
        // throws NullPointerException if the screen started nothing.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    private static File file(String text) throws Exception {
        // Temp files are removed when the JVM exits; text is written as UTF-8 so the screens read
        // it back unchanged.
        File f = File.createTempFile("list", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void blockAllowListsAddRemoveImportExport() throws Exception {
        BlockAllowActivity a = start(BlockAllowActivity.class);
        // ok.example is on the allow list, so the import below must leave it out of the block
        // list.
        Stores.setAllowedDomains(a, new TreeSet<>(Arrays.asList("ok.example")));
        // Menu item 1 opens the add dialog, whose view is a single EditText.
        shadowOf(a).clickMenuItem(1);
        ((EditText) shadowOf(dialog()).getView()).setText("*.Ads.Example.COM.");
        // The entry is normalized before storing: "*.Ads.Example.COM." loses its wildcard prefix,
        // its trailing dot and its capitals to become "ads.example.com".
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(new TreeSet<>(Arrays.asList("ads.example.com")), Stores.getCustomBlockedDomains(a));
        assertEquals("ads.example.com", rowTitle(a, 0));

        // The delete button removes the entry at once, with no confirmation, and the empty view
        // appears when the list runs out.
        row(a, 0).findViewById(R.id.entryDelete).performClick();
        assertTrue(Stores.getCustomBlockedDomains(a).isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());

        shadowOf(a).clickMenuItem(2);
        // The import skips the malformed line and the allowed domain and strips the CR from the
        // CRLF line, leaving exactly a.example and b.example.
        pick(a, file("a.example\r\nnot a domain\nok.example\nb.example\n"));
        assertEquals(new TreeSet<>(Arrays.asList("a.example", "b.example")), Stores.getCustomBlockedDomains(a));
        // The toast is the import-result string formatted with 2 and 2.
        assertEquals(a.getString(R.string.block_allow_import_result, 2, 2), ShadowToast.getTextOfLatestToast());

        File out = file("");
        // Menu item 3 exports the list into the picked file, one domain per line in sorted order
        // with a final newline.
        shadowOf(a).clickMenuItem(3);
        pick(a, out);
        assertEquals("a.example\nb.example\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadsListOpenShareDelete() {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager records each request; the status is set on the request's
        // shadow after enqueueing.
        DownloadManager.Request done = new DownloadManager.Request(Uri.parse("https://files.example/report.pdf"))
                .setTitle("report.pdf");
        long doneId = dm.enqueue(done);
        shadowOf(done).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        DownloadManager.Request busy = new DownloadManager.Request(Uri.parse("https://files.example/big.zip"))
                .setTitle("big.zip");
        dm.enqueue(busy);
        shadowOf(busy).setStatus(DownloadManager.STATUS_RUNNING);

        DownloadsActivity a = start(DownloadsActivity.class);
        // The downloads list loads asynchronously, so the test waits until both rows are present.
        waitForRows(a, 2);
        // Row order is not fixed, so the PDF's position is looked up by title.
        int pdf = rowTitle(a, 0).equals("report.pdf") ? 0 : 1;

        row(a, pdf).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The view intent carries the PDF MIME type and a URI ending in that download's id.
        assertTrue(view.getData().toString().endsWith("/" + doneId));

        row(a, 1 - pdf).performClick();
        // A running download does not open; the tap only shows the not-ready toast.
        assertEquals(a.getString(R.string.download_not_ready), ShadowToast.getTextOfLatestToast());

        // Long-pressing a row shares the file.
        longPress(a, pdf);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        row(a, pdf).findViewById(R.id.entryDelete).performClick();
        // Deleting the finished download reloads the list, leaving only the running one.
        waitForRows(a, 1);
        assertEquals("big.zip", rowTitle(a, 0));
    }

    @Test
    public void downloadsSharingANameOpenAndDeleteTheTappedOne() {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        // Two downloads share the title but differ in URL, so rows must be told apart by id rather
        // than by name.
        for (String year : new String[] {"2025", "2026"}) {
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse("https://files.example/" + year + "/report.pdf"))
                    .setTitle("report.pdf");
            dm.enqueue(r);
            shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        DownloadsActivity a = start(DownloadsActivity.class);
        waitForRows(a, 2);
        row(a, 0).performClick();
        Uri first = shadowOf(a).getNextStartedActivity().getData();
        row(a, 1).performClick();
        // Each row opens its own download, shown by the two different URIs.
        assertNotEquals(first, shadowOf(a).getNextStartedActivity().getData());

        row(a, 1).findViewById(R.id.entryDelete).performClick();
        waitForRows(a, 1);
        row(a, 0).performClick();
        // The remaining row still opens the first URI, so the delete removed the tapped download
        // and not another with the same title.
        assertEquals(first, shadowOf(a).getNextStartedActivity().getData());
    }

    private static void waitForRows(Activity a, int n) {
        // Polls up to 200 times, sleeping 10 ms and idling each time (about 2 s in all), so a
        // background load can post its result to the main looper.
        for (int i = 0; i < 200 && rows(a) != n; i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
        // A second load may still be running; let it land too.
        try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        idle();
        // Fails with the actual count if the list never reached n rows.
        assertEquals(n, rows(a));
    }

    @Test
    public void proxyProfilesSiteRulesAndImport() throws Exception {
        ProxyActivity a = start(ProxyActivity.class);
        LinearLayout header = a.findViewById(R.id.headerContainer);
        // The list starts with the two built-in rows before any saved profile.
        assertEquals(2, rows(a));                                      // Off, Tor

        header.getChildAt(2).performClick();                           // Add
        ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(0)).setText("Home");
        ((EditText) form.getChildAt(3)).setText("proxy.example");
        ((EditText) form.getChildAt(4)).setText("1080");
        // The form leaves the type untouched, so the saved profile takes the default type socks5.
        press(AlertDialog.BUTTON_POSITIVE);
        List<ProxyProfiles.Profile> saved = Stores.getProxyProfiles(a);
        assertEquals(1, saved.size());
        assertEquals("socks5", saved.get(0).type);
        // Saved profiles follow the built-in rows, so the first one is at position 2.
        assertEquals("Home", rowTitle(a, 2));

        row(a, 2).performClick();                                      // Use
        // Tapping a row opens a dialog whose positive button selects the profile and whose neutral
        // button edits it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(saved.get(0).id, Stores.getProxySelection(a));
        // Robolectric's WebView has no proxy override: the choice is kept and the user is told.
        assertEquals(a.getString(R.string.proxy_unsupported), ShadowToast.getTextOfLatestToast());
        // The selected profile's row title gains a check mark prefix.
        assertEquals("\u2713 Home", rowTitle(a, 2));

        row(a, 2).performClick();                                      // Edit
        press(AlertDialog.BUTTON_NEUTRAL);
        form = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(4)).setText("9050");
        press(AlertDialog.BUTTON_POSITIVE);
        // Editing changes the existing profile in place; the port becomes 9050.
        assertEquals(9050, Stores.getProxyProfiles(a).get(0).port);

        row(a, 0).findViewById(R.id.entryDelete).performClick();       // Off cannot be deleted
        assertEquals(a.getString(R.string.proxy_nothing_to_delete), ShadowToast.getTextOfLatestToast());
        row(a, 2).findViewById(R.id.entryDelete).performClick();
        // Deleting a saved profile asks for confirmation first.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Stores.getProxyProfiles(a).isEmpty());
        // Removing the selected profile puts the selection back to "off".
        assertEquals("off", Stores.getProxySelection(a));

        header.getChildAt(4).performClick();                           // Import
        // The comment line and the broken line are skipped; the URL form and the
        // name-type-host-port form each yield one profile.
        pick(a, file("# list\nsocks5://10.0.0.2:1080\nWork http proxy.work.example 3128\nbroken line\n"));
        assertEquals(2, Stores.getProxyProfiles(a).size());
        // Four rows: the two built-ins plus the two imported profiles.
        assertEquals(4, rows(a));

        header.getChildAt(5).performClick();                           // Per-site rule
        ((EditText) shadowOf(dialog()).getView()).setText(" News.Example ");
        // The host is typed with spaces and capitals, yet the stored rule matches "news.example",
        // so it is trimmed and lowercased; item 1 of the dialog chooses tor.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        String rules = Stores.getStringSetting(a, "proxy_site_rules", "");
        assertEquals("tor", BangsAndAnswers.proxyForSite(rules, "news.example"));
    }

    @Test
    public void sitePermissionsChangeAndForget() {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        // Seeds two sites through the Store's own encoding, so the screen reads exactly what
        // SitePermissions writes.
        SitePermissions.Store s = SitePermissions.Store.decode("");
        s.set("cam.example", SitePermissions.CAMERA, "allow");
        s.set("map.example", SitePermissions.LOCATION, "deny");
        Stores.setSitePermissionsRaw(ctx, s.encode());

        SitePermissionsActivity a = start(SitePermissionsActivity.class);
        assertEquals(2, rows(a));
        // The summary lists every permission in order; the microphone, never set for this site,
        // shows as Deny.
        assertEquals("Camera: Allow \u00b7 Microphone: Deny \u00b7 Location: Deny",
                ((TextView) row(a, 0).findViewById(R.id.entryUrl)).getText().toString());

        row(a, 0).performClick();
        shadowOf(dialog()).clickOnItem(1);                            // Allow microphone
        idle();
        SitePermissions.Store now = SitePermissions.Store.decode(Stores.getSitePermissionsRaw(a));
        assertTrue(now.isAllowed("cam.example", SitePermissions.MICROPHONE));

        row(a, 0).performClick();
        // The item after the per-permission entries is Forget, which removes cam.example, so
        // map.example becomes row 0.
        shadowOf(dialog()).clickOnItem(SitePermissions.PERMISSIONS.length); // Forget
        idle();
        // Deleting the remaining site leaves the store with no sites and shows the empty view.
        row(a, 0).findViewById(R.id.entryDelete).performClick();
        assertTrue(SitePermissions.Store.decode(Stores.getSitePermissionsRaw(a)).sites().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void networkProfilesSaveAndLoadTheirJson() {
        Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        List<NetworkProfiles.Profile> list = Arrays.asList(
                new NetworkProfiles.Profile("h", "Home \"5G\"", NetworkProfiles.MATCH_SSID, " Café\\Net ", "strict", true, false),
                new NetworkProfiles.Profile("m", "Mobile", NetworkProfiles.MATCH_MOBILE, null, "balanced", false, true));
        Stores.setNetworkProfilesJson(ctx, NetworkProfiles.encode(list));
        List<NetworkProfiles.Profile> back = NetworkProfiles.decode(Stores.getNetworkProfilesJson(ctx));
        assertEquals(2, back.size());
        assertEquals("Home \"5G\"", back.get(0).name);
        assertEquals("Café\\Net", back.get(0).ssid);
        assertEquals("strict", back.get(0).mode);
        assertTrue(back.get(0).blockDoh);
        assertFalse(back.get(0).failClosed);
        // A null SSID survives the round trip as null rather than as a string.
        assertEquals(null, back.get(1).ssid);
        assertTrue(back.get(1).failClosed);
        // A damaged blob falls back to the defaults instead of an empty list.
        Stores.setNetworkProfilesJson(ctx, "[{\"id\":\"x\",");
        assertEquals(NetworkProfiles.defaults().size(),
                NetworkProfiles.decode(Stores.getNetworkProfilesJson(ctx)).size());
    }
}
