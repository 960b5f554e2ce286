/*
 * Drives BackupActivity and NetworkProfilesActivity in Robolectric, clicking their views by child
 * position. Export and import go through a document picker request that pick answers with a
 * temporary file, while type and press fill and confirm the passphrase and choice dialogs. The
 * backup tests check that the written file is encrypted, that a restore keeps the side chosen on
 * conflicts and still adds what exists only in the backup, that export still encrypts after the
 * activity is recreated mid-flow, and that a file that is not a backup gives the failure toast.
 * The profiles test adds, edits, deletes and toggles auto-switching, reading the stored JSON back
 * through NetworkProfiles.decode.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** Backup and restore, and the network profiles screen. */
@RunWith(RobolectricTestRunner.class)
public class BackupAndProfilesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * The passphrase dialog's whole view is one EditText.
     */
    private static void type(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
    }

    private static void pick(Activity a, File file) {
        // Takes the picker request the activity started and replies with RESULT_OK and the file's
        // URI, as though that file had been chosen.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * Follows the import flow: open the picker, answer it with the file, enter the passphrase,
     * confirm, then press choice on the last dialog, which decides the side that wins.
     */
    private void importWith(Activity a, View importButton, File file, int choice) {
        importButton.performClick();
        pick(a, file);
        type("correct horse");
        press(AlertDialog.BUTTON_POSITIVE);
        press(choice);
    }

    @Test
    public void exportsEncryptedAndImportsWithTheChosenSideWinning() throws Exception {
        Stores.addBookmark(app, "Example", "https://example.com/");
        Stores.setCustomBlockedDomains(app, new TreeSet<>(Arrays.asList("ads.example")));
        BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // The content view is a ScrollView around one LinearLayout whose child 1 exports, child 2
        // imports and child 3 is a status text.
        LinearLayout root = (LinearLayout) ((ScrollView) shadowOf(a).getContentView()).getChildAt(0);

        // Export order: tap, passphrase, OK, and only then the picker for the destination file.
        root.getChildAt(1).performClick();
        type("correct horse");
        press(AlertDialog.BUTTON_POSITIVE);
        File file = File.createTempFile("backup", ".txt");
        file.deleteOnExit();
        pick(a, file);
        String saved = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(BackupCrypto.isEncrypted(saved));
        // The bookmark's URL must not appear in plain text in the saved file.
        assertFalse(saved.contains("example.com"));

        // The same URL now carries a different title and the blocked set is empty, so the import
        // has both a conflict and an entry only the backup holds.
        Stores.removeBookmark(app, "https://example.com/");
        Stores.addBookmark(app, "Mine", "https://example.com/");
        Stores.setCustomBlockedDomains(app, new TreeSet<>());
        importWith(a, root.getChildAt(2), file, AlertDialog.BUTTON_NEGATIVE); // keep mine
        assertEquals("Mine", Stores.getBookmarks(app).get(0).title);
        // Keeping local data still brings in the blocked domain that only the backup had.
        assertTrue(Stores.getCustomBlockedDomains(app).contains("ads.example"));
        importWith(a, root.getChildAt(2), file, AlertDialog.BUTTON_POSITIVE); // use the backup
        assertEquals("Example", Stores.getBookmarks(app).get(0).title);
        // After an import the status text is no longer empty.
        assertTrue(((TextView) root.getChildAt(3)).getText().length() > 0);
    }

    @Test
    public void exportStaysEncryptedWhenTheScreenIsRecreatedAndHashTitlesComeBack() throws Exception {
        Stores.addBookmark(app, "#1 News", "https://news.example/");
        ActivityController<BackupActivity> screen = Robolectric.buildActivity(BackupActivity.class).setup();
        ((LinearLayout) ((ScrollView) shadowOf(screen.get()).getContentView()).getChildAt(0)).getChildAt(1).performClick();
        type("correct horse");
        press(AlertDialog.BUTTON_POSITIVE);
        screen.recreate();                                  // turned while the picker is open
        BackupActivity a = screen.get();
        File file = File.createTempFile("backup", ".txt");
        file.deleteOnExit();
        pick(a, file);
        assertTrue(BackupCrypto.isEncrypted(new String(Files.readAllBytes(file.toPath()), "UTF-8")));

        Stores.removeBookmark(app, "https://news.example/");
        ((LinearLayout) ((ScrollView) shadowOf(a).getContentView()).getChildAt(0)).getChildAt(2).performClick();
        pick(a, file);
        type("correct horse");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("#1 News", Stores.getBookmarks(app).get(0).title);
    }

    @Test
    public void aFileThatIsNotABackupIsReportedUnreadable() throws Exception {
        BackupActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
        LinearLayout root = (LinearLayout) ((ScrollView) shadowOf(a).getContentView()).getChildAt(0);
        File file = File.createTempFile("notes", ".txt");
        file.deleteOnExit();
        // A plain text file with a bracketed line is not a backup; import must fail before any
        // passphrase dialog, show backup_import_failed and leave the status text empty.
        Files.write(file.toPath(), "Shopping list\nmilk\n[recipes]\neggs\n".getBytes("UTF-8"));
        root.getChildAt(2).performClick();
        pick(a, file);
        assertEquals(app.getString(R.string.backup_import_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) root.getChildAt(3)).getText().toString());
    }

    /**
     * Reads the stored JSON rather than the adapter, so the assertions check what was saved.
     */
    private static List<NetworkProfiles.Profile> profiles(Application app) {
        return NetworkProfiles.decode(Stores.getNetworkProfilesJson(app));
    }

    @Test
    public void profilesAreListedAddedEditedDeletedAndSwitchedAutomatically() {
        NetworkProfilesActivity a = Robolectric.buildActivity(NetworkProfilesActivity.class)
                .setup().visible().get();
        idle();
        ListView list = a.findViewById(R.id.entryList);
        // Two profiles are listed before any is added.
        assertEquals(2, list.getAdapter().getCount());
        LinearLayout header = a.findViewById(R.id.headerContainer);

        // In the header, child 2 adds a profile and child 1 is the auto-switch row; in the form,
        // child 0 is the name and the RadioGroup at child 3 chooses the network match.
        header.getChildAt(2).performClick(); // Add
        LinearLayout form = (LinearLayout) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(0)).setText("Office");
        ((RadioButton) ((RadioGroup) form.getChildAt(3)).getChildAt(2)).setChecked(true); // mobile
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("mobile", profiles(app).get(2).match);

        // Tapping the third row opens its details dialog, where the neutral button leads to the
        // edit form; there the RadioGroup at child 5 sets the mode.
        list.getAdapter().getView(2, null, list).performClick(); // open Office, then Edit
        press(AlertDialog.BUTTON_NEUTRAL);
        form = (LinearLayout) shadowOf(dialog()).getView();
        ((RadioButton) ((RadioGroup) form.getChildAt(5)).getChildAt(1)).setChecked(true); // strict
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("strict", profiles(app).get(2).mode);

        // The row's delete button asks for confirmation before the profile is removed.
        list.getAdapter().getView(2, null, list).findViewById(R.id.entryDelete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, profiles(app).size());

        // The switch starts on, so the first click turns auto-switching off and the second turns
        // it back on.
        View auto = SettingsRows.switchInRow((LinearLayout) header.getChildAt(1));
        auto.performClick(); // on by default
        assertFalse(Stores.isProfileAutoSwitchEnabled(app));
        auto.performClick();
        assertTrue(Stores.isProfileAutoSwitchEnabled(app));
        assertNotNull(Stores.getCurrentProfileId(app)); // switching on applied the current network
    }
}
