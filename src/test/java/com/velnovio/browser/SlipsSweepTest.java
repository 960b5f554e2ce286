/*
 * Exercises several app paths the way the screens use them: importing a backup through
 * BackupActivity, the Appearance row of a settings category, reader rendering themes and history
 * import parsing. importBackup drives the whole import. It writes the text to a temporary file,
 * clicks the import button, answers the file picker with that file, runs queued main-thread work
 * and accepts the conflict dialog if one appears. Values restored by an import are read back
 * through Stores from this test's application.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Slips found in the notes' other slip sections, one method each, through the calls the app makes. */
@RunWith(RobolectricTestRunner.class)
public class SlipsSweepTest {

    /**
     * Stores reads and writes preferences through this application, so checks see what the
     * activities saved.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Imports a plain backup file through the Backup screen, taking the backup's side on conflicts. */
    private void importBackup(String text) throws Exception {
        // A real file on disk is needed because the picker's answer is a file Uri that the
        // activity opens.
        File file = File.createTempFile("backup", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
        ((LinearLayout) ((ScrollView) shadowOf(a).getContentView()).getChildAt(0)).getChildAt(2).performClick();
        // The click starts a picker for a result; taking its intent lets the answer be matched to
        // that request.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Running the main looper lets the activity read the file and show any conflict dialog
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog conflicts = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button keeps the backup's values; when nothing conflicts no dialog shows
        // and nothing needs clicking.
        if (conflicts != null && conflicts.isShowing()) conflicts.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second idle applies the chosen import before the assertions read the stores.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ── Backup and restore ───────────────────────────────────────────────

    @Test public void backupRestoresTheProfileAndCrashReportSettingsItExports() throws Exception {
        // One profile encoded to JSON; the same string must come back unchanged after the import.
        String profiles = NetworkProfiles.encode(List.of(new NetworkProfiles.Profile(
                "office", "Office", NetworkProfiles.MATCH_MOBILE, null, "strict", true, true)));
        // The four keys as BackupActivity.readExisting writes them.
        importBackup("[settings]\nprofile_auto_switch=false\ncrash_reports=true\nnetwork_profiles="
                + profiles + "\ncurrent_profile=office\n");
        assertFalse(Stores.isProfileAutoSwitchEnabled(app));
        assertTrue(Stores.isCrashReportEnabled(app));
        assertEquals(profiles, Stores.getNetworkProfilesJson(app));
        assertEquals("office", Stores.getCurrentProfileId(app));
    }

    @Test public void restoredBookmarksGoIntoTheFolderOfTheSameNameHere() throws Exception {
        // This device already has folder f1 named "Work".
        Stores.setBookmarkFoldersRaw(app, "f1\tWork");
        // Another device made its own "Work" folder, under another id.
        importBackup("[bookmark-folders]\nf7\twork\n[bookmarks]\nDocs\thttps://docs.example/\tf7\n");
        // The imported bookmark pointed at f7 "work", and it lands in the local f1 because the
        // names match when case is ignored.
        assertEquals("f1", Stores.getBookmarks(app).get(0).folder);
        // No second folder is created for the incoming one.
        assertEquals(1, BookmarkFolders.Store.decode(Stores.getBookmarkFoldersRaw(app)).folders().size());
    }

    // ── Settings ─────────────────────────────────────────────────────────

    @Test public void appearanceRowNamesTheAmoledMode() {
        Stores.setAppearanceMode(app, Appearance.MODE_AMOLED);
        SettingsCategoryActivity a = Robolectric.buildActivity(SettingsCategoryActivity.class,
                new Intent(app, SettingsCategoryActivity.class)
                        .putExtra(SettingsCategoryActivity.EXTRA_CATEGORY_ID, "browsing")).setup().get();
        LinearLayout list = a.findViewById(R.id.categoryList);
        String shown = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children that are not row layouts, such as headers, are skipped.
            if (!(list.getChildAt(i) instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            // A row's title is the first child of the row's first child layout.
            TextView title = (TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0);
            if ("Appearance".contentEquals(title.getText())) shown = SettingsRows.descInRow(row).getText().toString();
        }
        // The description must use the appearance_current text filled with the AMOLED label.
        assertEquals(app.getString(R.string.appearance_current, "AMOLED true black"), shown);
    }

    // ── Page features ────────────────────────────────────────────────────

    @Test public void sepiaReaderPageStaysSepiaOnADarkPhone() {
        ReaderMode.Article article = new ReaderMode.Article("T", List.of("Text"));
        // MainActivity renders with the stored reader_theme; "Sepia" is a choice apart from "Follow phone".
        assertFalse(ReaderMode.render(article, "https://a.example/", "sepia", "sans", 16).contains("prefers-color-scheme"));
        assertTrue(ReaderMode.render(article, "https://a.example/", "auto", "sans", 16).contains("prefers-color-scheme"));
    }

    @Test public void historyImportReadsJsonWithEscapedSlashes() {
        // HistoryActivity hands the picked file's text to parseHistoryImport; valid JSON may escape '/'.
        List<String[]> got = ReadingListAndArchive.parseHistoryImport("[{\"url\":\"https:\\/\\/a.example\\/p\"}]");
        assertEquals(1, got.size());
        // Each parsed item's first element is the URL, with the escaped slashes turned back into
        // plain ones.
        assertEquals("https://a.example/p", got.get(0)[0]);
    }
}
