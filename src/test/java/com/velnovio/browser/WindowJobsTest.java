/*
 * Exercises window features of MainActivity through the helpers of BrowserWindowTest and
 * PageFeaturesTest, against sample pages from the fixture's pages.url. The renderer shadow records
 * evaluated scripts and loaded data. Most tests open a page with type(), pick an item from the
 * tools or the menu, then read the latest dialog, toast, stored setting or last evaluated script.
 * dialog() and items() read whatever dialog was shown last, so each read must come straight after
 * the action that opened it. Tests that load the plain-http sample pages switch HTTPS-only off so
 * its prompt does not get in the way.
 */
package com.velnovio.browser;

import static com.velnovio.browser.BrowserWindowTest.find;
import static com.velnovio.browser.BrowserWindowTest.idle;
import static com.velnovio.browser.BrowserWindowTest.menu;
import static com.velnovio.browser.BrowserWindowTest.page;
import static com.velnovio.browser.BrowserWindowTest.renderer;
import static com.velnovio.browser.BrowserWindowTest.start;
import static com.velnovio.browser.BrowserWindowTest.tabOf;
import static com.velnovio.browser.BrowserWindowTest.type;
import static com.velnovio.browser.PageFeaturesTest.shadow;
import static com.velnovio.browser.PageFeaturesTest.tool;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velnovio.browser.stubs.ShadowRendererWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The window's reading list, media controls, read-aloud text, suggestions and small slips (issue 18). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRendererWebView.class, qualifiers = "w400dp-h800dp")
public class WindowJobsTest extends SamplePagesFixture {

    private static AlertDialog dialog() {
        // A ClassCastException here means the last dialog shown was not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Items are turned into plain strings so whole lists can be compared with assertArrayEquals.
     */
    private static String[] items(AlertDialog d) {
        CharSequence[] items = shadowOf(d).getItems();
        String[] out = new String[items.length];
        for (int i = 0; i < out.length; i++) out[i] = items[i].toString();
        return out;
    }

    @Test public void readingListShowsUnreadFirstOpensAndMarksReadAndRemoves() {
        Application app = RuntimeEnvironment.getApplication();
        Stores.setHttpsOnlyEnabled(app, false);
        MainActivity a = start();
        type(a, pages.url("index.html"));
        tool(a, "Save to reading list");
        type(a, pages.url("article.html"));
        tool(a, "Save to reading list");
        type(a, pages.url("index.html"));
        menu(a, R.string.menu_reading_list);
        // Both entries are still unread and show as title · minutes. The article is listed before
        // the home page.
        assertArrayEquals(new String[] {"A long read · 1 min", "Stub home · 1 min"}, items(dialog()));
        // Clicking item 0 opens the article, which also marks it read.
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals(pages.url("article.html"), page(a).getUrl());
        // Unread first: the article just opened is read now.
        menu(a, R.string.menu_reading_list);
        assertArrayEquals(new String[] {"Stub home · 1 min", "✓ A long read · 1 min"}, items(dialog()));
        ListView list = dialog().getListView();
        // Long-pressing position 1, the read article, removes it. The stored setting then holds
        // one tab-separated record: a leading 0, the title, the URL and 1, the minute count.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals("0\tStub home\t" + pages.url("index.html") + "\t1", Stores.getStringSetting(app, "reading_list", ""));
    }

    @Test public void mediaControlsRunTheVideoScriptAndShowItsAnswer() {
        Stores.setHttpsOnlyEnabled(RuntimeEnvironment.getApplication(), false);
        MainActivity a = start();
        type(a, pages.url("index.html"));
        tool(a, "Media controls");
        shadowOf(dialog()).clickOnItem(0);
        // Item 0 sends the mute script. index.html has no video, so once idle() lets the answer
        // come back, the toast says so.
        assertEquals(BangsAndAnswers.videoScript("mute", 0), renderer(a).getLastEvaluatedJavascript());
        idle();
        assertEquals("No video on this page", ShadowToast.getTextOfLatestToast());

        // call.html does hold a video, so the same item now reports it muted.
        type(a, pages.url("call.html"));
        tool(a, "Media controls");
        shadowOf(dialog()).clickOnItem(0);
        idle();
        assertEquals("Video muted", ShadowToast.getTextOfLatestToast());
        tool(a, "Media controls");
        // Item 2 sends the seek script with 10 as its argument.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(BangsAndAnswers.videoScript("seek", 10), renderer(a).getLastEvaluatedJavascript());
        tool(a, "Media controls");
        // Item 3 opens a second list with one row per SPEEDS entry. Position 5 sends SPEEDS[5],
        // and the answer's toast reads 1.5×.
        shadowOf(dialog()).clickOnItem(3);
        assertEquals(BangsAndAnswers.SPEEDS.length, items(dialog()).length);
        shadowOf(dialog()).clickOnItem(5);
        assertEquals(BangsAndAnswers.videoScript("speed", BangsAndAnswers.SPEEDS[5]), renderer(a).getLastEvaluatedJavascript());
        idle();
        assertEquals("Playback speed 1.5×", ShadowToast.getTextOfLatestToast());
    }

    @Test public void readAloudAndReadingMinutesLeaveOutScriptsAndStyles() {
        MainActivity a = start();
        String url = pages.url("short.html");
        // The inline script holds 300 words and the style holds a rule. Only the title and the
        // paragraph count, so the reading time stays 1 minute and the spoken text leaves both out.
        String html = "<html><head><title>Short</title><style>p{color:red}</style><script>var s='"
                + "word ".repeat(300) + "';</script></head><body><p>Only these words are read.</p></body></html>";
        page(a).loadDataWithBaseURL(url, html, "text/html", "UTF-8", url);
        idle();
        tool(a, "Save to reading list");
        // Field 3 of the first reading-list record is the minute count.
        assertEquals("1", ReadingListAndArchive.readingList(Stores.getStringSetting(a, "reading_list", "")).get(0)[3]);
        tool(a, "Read aloud");
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reporting the engine as ready lets the activity speak. The spoken list then joins the
        // title and the body text.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Short Only these words are read.", String.join(" ", tts.getSpokenTextList()));
    }

    @Test public void suggestionsOfferMatchingBookmarksOncePerAddress() {
        // The same title and URL are stored as both a bookmark and a history entry. The panel must
        // show one row for them, not two.
        Stores.addBookmark(RuntimeEnvironment.getApplication(), "River guide", "https://example.com/rivers");
        Stores.addHistory(RuntimeEnvironment.getApplication(), "River guide", "https://example.com/rivers");
        MainActivity a = start();
        EditText bar = a.findViewById(R.id.addressBar);
        // The bar is focused before the text is set, as it would be when a user types.
        bar.requestFocus();
        bar.setText("river");
        LinearLayout panel = a.findViewById(R.id.suggestionPanel);
        assertNotNull(find(panel, "River guide\nhttps://example.com/rivers"));
        assertEquals(1, panel.getChildCount());
    }

    @Test public void homeWebrtcUndoCloseAndPictureInPictureLabels() {
        Application app = RuntimeEnvironment.getApplication();
        Stores.setHttpsOnlyEnabled(app, false);
        MainActivity a = start();
        // Home on the home page stays put: no second history step.
        a.findViewById(R.id.buttonBack).performClick();
        idle();
        assertFalse(page(a).canGoBack());
        // The home page has no host to allow WebRTC on.
        menu(a, R.string.menu_allow_webrtc);
        String toast = ShadowToast.getTextOfLatestToast();
        // Null passes because showing no toast is fine. Only a WebRTC message would be wrong on
        // the home page.
        assertTrue(toast, toast == null || !toast.startsWith("WebRTC"));

        type(a, pages.url("index.html"));
        menu(a, R.string.menu_new_tab);
        // Closing tab 0 pushes its title and URL onto the closed_tabs setting.
        a.onClose(0);
        assertEquals(1, StoredLists.closedTabs(Stores.getStringSetting(app, "closed_tabs", "")).size());
        // A tab closed before its page gave a title is listed too.
        assertEquals(1, StoredLists.closedTabs(StoredLists.pushClosed("", "", pages.url("index.html"))).size());
        // Undo reopens the closed address and empties the stored list.
        a.findViewById(R.id.buttonUndoTab).performClick();
        idle();
        assertEquals(pages.url("index.html"), page(a).getUrl());
        assertEquals("", Stores.getStringSetting(app, "closed_tabs", ""));

        // pipParams is private, so it is called by reflection with a null video state and true.
        // The first three actions then read rewind, pause and forward.
        PictureInPictureParams params = ReflectionHelpers.callInstanceMethod(a, "pipParams",
                ReflectionHelpers.ClassParameter.from(PictureInPicture.VideoState.class, null),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        String[] labels = new String[3];
        for (int i = 0; i < 3; i++) labels[i] = params.getActions().get(i).getTitle().toString();
        assertArrayEquals(new String[] {a.getString(R.string.pip_rewind), a.getString(R.string.pip_pause),
                a.getString(R.string.pip_forward)}, labels);
    }

    @Test public void readerModeOffReloadsWithoutAskingAndUserscriptsWaitForTheLoadedPage() {
        Application app = RuntimeEnvironment.getApplication();
        // The returned text is what the renderer would record once the userscript runs. It is
        // compared below against the last script.
        String script = localhostUserscript(app);
        MainActivity a = start();
        type(a, pages.url("article.html"));
        // HTTPS-only asks once for the plain-http page.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        WebView view = page(a);
        // Evaluating "0" replaces the last recorded script, so the next check sees only what
        // onPageStarted sends.
        view.evaluateJavascript("0", null);
        shadow(view).getWebViewClient().onPageStarted(view, pages.url("article.html"), null);
        // At page start the userscript must not have run yet.
        assertNotEquals(script, renderer(a).getLastEvaluatedJavascript());

        menu(a, R.string.menu_reader_mode);
        assertTrue(tabOf(a).readerMode);
        // Turning reader mode off must reload at once, with no confirmation dialog.
        menu(a, R.string.menu_reader_mode);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(tabOf(a).readerMode);
        String[] shown = new String[1];
        // The reloaded page's DOM holds the article element again, not the reader view.
        page(a).evaluateJavascript("document.documentElement.outerHTML", html -> shown[0] = html);
        idle();
        assertTrue(shown[0], shown[0].contains("<article>"));
    }
}
