/*
 * Works the bookmarks, history and saved pages screens in Robolectric on a 1500 dp tall screen so
 * that their few rows are all laid out as ListView children. Each test seeds data through Stores,
 * then start builds the activity and polls until its background load gives the expected row count.
 * Rows are read and clicked as list children, dialogs through ShadowAlertDialog and menus by item
 * id, and file picks are answered with temporary files. Opening an entry must start MainActivity
 * with an open_url extra and finish the screen.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** Bookmarks, history and saved pages: each screen's jobs through its real activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class BookmarksHistoryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Frames are drawn only as the clock moves, so a screen that redraws itself without end
     *  cannot stall the test. */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
        // With frames paused, each frame waits for the clock to move 16 ms.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    private static void idle() {
        // Moving the clock 40 ms covers two 16 ms frames, so pending layout and drawing happen on
        // every call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
    }

    /** Starts the screen and lets its background load land. */
    private static <T extends Activity> T start(Class<T> type, int rows) {
        T a = Robolectric.buildActivity(type).setup().visible().get();
        ListView list = a.findViewById(R.id.entryList);
        // Up to 200 rounds: the 10 ms sleep gives the background load real time, and the idle
        // delivers its result to the list; the count is then asserted.
        for (int i = 0; i < 200 && list.getAdapter().getCount() != rows; i++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
        return a;
    }

    /**
     * Idles first so the list has laid out the latest data; i is a visible child index, which
     * matches the adapter position only while the list is unscrolled.
     */
    private static View row(Activity a, int i) {
        idle();
        return ((ListView) a.findViewById(R.id.entryList)).getChildAt(i);
    }

    private static String title(Activity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.entryTitle)).getText().toString();
    }

    private static int rows(Activity a) {
        return ((ListView) a.findViewById(R.id.entryList)).getAdapter().getCount();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void item(int which) {
        shadowOf(dialog()).clickOnItem(which);
        idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Opening must start MainActivity with the URL in the "open_url" extra and finish this screen.
     */
    private static void assertOpens(Activity a, String url) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("open_url"));
        assertTrue(a.isFinishing());
    }

    private static void pick(Activity a, File f) {
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    private static File file(String text) throws Exception {
        File f = File.createTempFile("list", ".html");
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * A real long press: DOWN 10 px inside the row's left edge at its vertical centre, then the
     * clock moves past the long-press timeout plus 200 ms so the long click fires before UP
     * arrives.
     */
    private static void longPress(Activity a, int i) {
        ListView list = a.findViewById(R.id.entryList);
        View r = row(a, i);
        float x = r.getLeft() + 10, y = r.getTop() + r.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static Spinner folderSpinner(Activity a) {
        ViewGroup header = a.findViewById(R.id.headerContainer);
        // The header's first child is a group holding the folder spinner at 0 and the folder
        // button at 1.
        return (Spinner) ((ViewGroup) header.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void bookmarksMoveDeleteExportImportAndOpen() throws Exception {
        Stores.addBookmark(ctx, "News", "https://news.example/");
        Stores.addBookmark(ctx, "Docs", "https://docs.example/");
        // decode("") gives an empty folder store; create returns the new folder, whose id is
        // checked later, and the encoded store is saved before the screen starts.
        BookmarkFolders.Store folders = BookmarkFolders.Store.decode("");
        BookmarkFolders.Folder work = folders.create("Work");
        Stores.setBookmarkFoldersRaw(ctx, folders.encode());
        BookmarksActivity a = start(BookmarksActivity.class, 2);
        // Load order is not fixed, so the position of "News" is looked up.
        int news = title(a, 0).equals("News") ? 0 : 1;

        longPress(a, news);                                 // move to "Work"
        item(2);
        assertEquals(work.id, Stores.getBookmarks(a).stream()
                .filter(b -> b.title.equals("News")).findFirst().get().folder);

        // Delete takes effect without a dialog: the store drops to one bookmark at once.
        row(a, 1 - news).findViewById(R.id.entryDelete).performClick();
        assertEquals(1, Stores.getBookmarks(a).size());

        File out = file("");
        // Menu item 1 exports to the picked file as HTML; item 2 later imports that file.
        shadowOf(a).clickMenuItem(1);
        pick(a, out);
        String html = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("https://news.example/"));

        Stores.removeBookmark(a, "https://news.example/");
        shadowOf(a).clickMenuItem(2);
        pick(a, out);
        // Import restores the removed bookmark, and the list refreshes to one row.
        assertEquals(1, Stores.getBookmarks(a).size());
        assertEquals(1, rows(a));

        row(a, 0).performClick();
        assertOpens(a, "https://news.example/");
    }

    @Test
    public void bookmarkFolderSpinnerSettlesAndDeleteShowsAll() {
        BookmarkFolders.Store folders = BookmarkFolders.Store.decode("");
        folders.create("A");
        BookmarkFolders.Folder b = folders.create("B");
        BookmarkFolders.Folder c = folders.create("C");
        Stores.setBookmarkFoldersRaw(ctx, folders.encode());
        Stores.addBookmark(ctx, "In B", "https://b.example/", b.id);
        Stores.addBookmark(ctx, "In C", "https://c.example/", c.id);
        Stores.addBookmark(ctx, "Loose", "https://loose.example/");
        BookmarksActivity a = start(BookmarksActivity.class, 3);

        // Once drawn, the spinner keeps its adapter: no refresh runs while nobody touches it.
        Spinner spinner = folderSpinner(a);
        // Idling twice with no input must leave the same adapter object in place.
        Object adapter = spinner.getAdapter();
        idle();
        idle();
        assertSame(adapter, spinner.getAdapter());

        spinner.setSelection(3);                            // folder B
        idle();
        // Selecting B shows only the bookmark filed there.
        assertEquals(1, rows(a));
        assertEquals("In B", title(a, 0));

        // Deleting the folder being shown falls back to all bookmarks, not to the next folder.
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.headerContainer)).getChildAt(0)).getChildAt(1).performClick();
        item(2);                                            // B
        item(1);                                            // Delete
        press(AlertDialog.BUTTON_POSITIVE);                 // move its bookmarks out
        idle();
        // B's bookmark is moved out rather than deleted, so all three show again and the spinner
        // returns to position 0.
        assertEquals(3, rows(a));
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test
    public void aQueryTypedBeforeTheFirstLoadLandsKeepsItsList() throws Exception {
        Stores.addBookmark(ctx, "News", "https://news.example/");
        Stores.addBookmark(ctx, "Docs", "https://docs.example/");
        // The query is typed after create but before start, so it is in the field before the first
        // load lands.
        ActivityController<BookmarksActivity> screen = Robolectric.buildActivity(BookmarksActivity.class).create();
        BookmarksActivity a = screen.get();
        ((TextView) ((ViewGroup) a.findViewById(R.id.headerContainer)).getChildAt(1)).setText("docs");
        screen.start().resume().visible();
        // Waits while one row shows; if the load replaced the filtered list with both bookmarks,
        // the loop would end and the assertion would fail.
        for (int i = 0; i < 50 && rows(a) == 1; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, rows(a));
    }

    @Test
    public void historySearchDeleteClearImportAndOpen() throws Exception {
        Stores.addHistory(ctx, "Alpha", "https://alpha.example/");
        Stores.addHistory(ctx, "Beta", "https://beta.example/");
        HistoryActivity a = start(HistoryActivity.class, 2);

        ((TextView) ((ViewGroup) a.findViewById(R.id.headerContainer)).getChildAt(0)).setText("alp");
        assertEquals(1, rows(a));
        row(a, 0).findViewById(R.id.entryDelete).performClick();
        assertEquals(1, Stores.getHistory(a).size());
        ((TextView) ((ViewGroup) a.findViewById(R.id.headerContainer)).getChildAt(0)).setText("");

        // Both entries were added during the test, so clearing today empties the history.
        shadowOf(a).clickMenuItem(3);                       // clear today
        assertTrue(Stores.getHistory(a).isEmpty());

        shadowOf(a).clickMenuItem(4);
        press(AlertDialog.BUTTON_POSITIVE);
        // The file lists the same address twice, once under "url" and once under "uri", and
        // exactly one entry must be imported.
        pick(a, file("[{\"url\":\"https://gamma.example/\"},{\"uri\":\"https://gamma.example/\"}]"));
        assertEquals("Imported 1 history entries", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(a));

        row(a, 0).performClick();
        assertOpens(a, "https://gamma.example/");
    }

    @Test
    public void savedPagesSharingATitleDeleteTheTappedOne() throws Exception {
        SavedPages.Store store = SavedPages.Store.decode("");
        File dir = new File(ctx.getFilesDir(), "saved_pages");
        dir.mkdirs();
        for (String id : new String[] {"1", "2"}) {
            // Both pages carry the title "Recipes" and differ only in id and URL, each with its
            // own file under saved_pages.
            store.add(new SavedPages.Page(id, "Recipes", "https://cook.example/" + id, SavedPages.fileNameFor(id), 1L));
            Files.write(new File(dir, SavedPages.fileNameFor(id)).toPath(), "MIME-Version: 1.0".getBytes(StandardCharsets.UTF_8));
        }
        Stores.setSavedPagesRaw(ctx, store.encode());
        SavedPagesActivity a = start(SavedPagesActivity.class, 2);
        // Remembers the tapped row's URL so the check can tell which page was removed.
        String tapped = ((TextView) row(a, 1).findViewById(R.id.entryUrl)).getText().toString();

        row(a, 1).findViewById(R.id.entryDelete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        java.util.List<SavedPages.Page> left = SavedPages.Store.decode(Stores.getSavedPagesRaw(ctx)).pages();
        assertEquals(1, left.size());
        // The page left is the other one, and its file is still on disk.
        assertNotEquals(tapped, left.get(0).url);
        assertTrue(new File(dir, left.get(0).fileName).exists());
    }

    @Test
    public void savedPagesOpenMissingAndDelete() throws Exception {
        SavedPages.Store store = SavedPages.Store.decode("");
        store.add(new SavedPages.Page("1", "Kept", "https://kept.example/", SavedPages.fileNameFor("1"), 1L));
        // Page 2 has an empty title and no file is written for it.
        store.add(new SavedPages.Page("2", "", "https://gone.example/", SavedPages.fileNameFor("2"), 2L));
        Stores.setSavedPagesRaw(ctx, store.encode());
        File dir = new File(ctx.getFilesDir(), "saved_pages");
        dir.mkdirs();
        File kept = new File(dir, SavedPages.fileNameFor("1"));
        Files.write(kept.toPath(), "MIME-Version: 1.0".getBytes(StandardCharsets.UTF_8));
        SavedPagesActivity a = start(SavedPagesActivity.class, 2);
        int k = title(a, 0).equals("Kept") ? 0 : 1;

        // Opening a page whose file is absent shows saved_page_missing instead of opening
        // anything.
        row(a, 1 - k).performClick();
        assertEquals(a.getString(R.string.saved_page_missing), ShadowToast.getTextOfLatestToast());

        row(a, k).findViewById(R.id.entryDelete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting a page also removes its file from disk.
        assertFalse(kept.exists());
        assertEquals(1, rows(a));

        // The page and its file are put back, and a new screen is started so the list loads them
        // again.
        store.add(new SavedPages.Page("1", "Kept", "https://kept.example/", SavedPages.fileNameFor("1"), 1L));
        Stores.setSavedPagesRaw(ctx, store.encode());
        Files.write(kept.toPath(), "MIME-Version: 1.0".getBytes(StandardCharsets.UTF_8));
        a = start(SavedPagesActivity.class, 2);
        row(a, title(a, 0).equals("Kept") ? 0 : 1).performClick();
        assertOpens(a, "file://" + kept.getAbsolutePath());
    }
}
