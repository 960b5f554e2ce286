/*
 * Drives the account settings screen in Robolectric against a StubRelay that is started before
 * each test and stopped after it, checking sign-up, sign-out, sign-in and the toasts each ends
 * with. Static helpers open the account category activity, find a row by its catalog title, tap it
 * and work the AlertDialog that appears; auth chains them to fill in and send the form and returns
 * the final toast. Relay replies post to the main looper from another thread, so waitFor sleeps
 * and idles that looper until its condition holds.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovio.browser.stubs.StubRelay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings › Account against the stand-in relay, through the screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountRelayTest {
    private StubRelay relay;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // A new relay for each test means accounts made in one test are never seen by the next.
        relay = StubRelay.start(0);
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // This also runs after errorsReported, which has already stopped the relay itself.
        relay.stop();
    }

    // ---- the settings screen, as a person uses it (shared with the other relay tests) ----

    static SettingsCategoryActivity open(String category) {
        Context app = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(SettingsCategoryActivity.class, new Intent(app, SettingsCategoryActivity.class)
                .putExtra(SettingsCategoryActivity.EXTRA_CATEGORY_ID, category)).setup().get();
    }

    /**
     * Matches the catalog title of the entry against the first TextView inside the row's first
     * child layout, skipping list children that are not LinearLayouts; it returns null when no row
     * matches, which createSignOutSignIn uses to test that the sign-out row exists.
     */
    static LinearLayout row(Activity a, String entryId) {
        String title = SettingsCatalog.entryById(entryId).title;
        LinearLayout list = a.findViewById(R.id.categoryList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(list.getChildAt(i) instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            if (title.contentEquals(((TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0)).getText())) return row;
        }
        return null;
    }

    static void tap(Activity a, String entryId) {
        // The click goes to the row's second child, not the row itself; idling afterwards lets the
        // dialog open before dialog() reads it.
        row(a, entryId).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void choose(int item) {
        assertTrue(dialog().getListView().isShown()); // a dialog with a message shows no list
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background replies post to it). */
    static void waitFor(BooleanSupplier done) throws Exception {
        // At most 400 rounds of 50 ms, about 20 seconds, and each round idles the looper so posted
        // replies run before the condition is checked again.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Presses a dialog button and returns the next toast's text. */
    static String pressForToast(AlertDialog d, int button) throws Exception {
        int before = ShadowToast.shownToastCount();
        d.getButton(button).performClick();
        // The toast must be newer than the count taken before the click and must not be the
        // interim "signing in" text, so the returned text is the outcome rather than the progress
        // message.
        waitFor(() -> ShadowToast.shownToastCount() > before
                && !ShadowToast.getTextOfLatestToast().equals(RuntimeEnvironment.getApplication().getString(R.string.account_signing_in)));
        return ShadowToast.getTextOfLatestToast();
    }

    static List<View> fields(AlertDialog d) {
        List<View> out = new ArrayList<>();
        // The dialog's custom view is a ViewGroup whose direct children are the form fields in
        // layout order.
        ViewGroup g = (ViewGroup) shadowOf(d).getView();
        for (int i = 0; i < g.getChildCount(); i++) out.add(g.getChildAt(i));
        return out;
    }

    /** The sign-up or sign-in dialog, filled in and sent; returns the toast it ends with. */
    static String auth(boolean signUp, String email, String password, String relayUrl) throws Exception {
        tap(open("account"), signUp ? "account_sign_up" : "account_sign_in");
        AlertDialog d = dialog();
        List<EditText> edits = new ArrayList<>();
        for (View v : fields(d)) {
            // Ticks every CheckBox and keeps EditTexts in order: email, password, the repeated
            // password on sign-up only, and the relay field last.
            if (v instanceof CheckBox) ((CheckBox) v).setChecked(true);
            else if (v instanceof EditText) edits.add((EditText) v);
        }
        edits.get(0).setText(email);
        edits.get(1).setText(password);
        if (signUp) edits.get(2).setText(password);
        // A null relay leaves the field as the dialog filled it, which reuses the relay entered
        // earlier.
        if (relayUrl != null) edits.get(edits.size() - 1).setText(relayUrl);
        return pressForToast(d, AlertDialog.BUTTON_POSITIVE);
    }

    static void signOut() throws Exception {
        tap(open("account"), "account_sign_out");
        pressForToast(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    // ---- the jobs ----

    @Test
    public void createSignOutSignIn() throws Exception {
        assertEquals(ctx.getString(R.string.account_signed_in, "ann@example.com"),
                auth(true, " ann@example.com", "correct horse", relay.url()));
        assertTrue(relay.hasAccount("ann@example.com"));
        assertEquals(relay.url(), AccountStore.loadSession(ctx).relayBaseUrl);
        assertTrue(row(open("account"), "account_sign_out") != null);
        signOut();
        assertFalse(AccountStore.isSignedIn(ctx));
        // The relay field keeps the relay that was typed before.
        tap(open("account"), "account_sign_in");
        List<View> f = fields(dialog());
        // Child 3 of the sign-in dialog is the relay field.
        assertEquals(relay.url(), ((EditText) f.get(3)).getText().toString());
        assertEquals(ctx.getString(R.string.account_signed_in, "ann@example.com"),
                auth(false, "ann@example.com", "correct horse", null));
    }

    @Test
    public void errorsReported() throws Exception {
        assertEquals("That does not look like an email address (name@example.com).",
                auth(true, "ann@example", "correct horse", relay.url()));
        assertEquals("Your password needs at least 8 characters.", auth(true, "ann@example.com", "short", relay.url()));
        auth(true, "ann@example.com", "correct horse", relay.url());
        signOut();
        // Expected texts for the relay's 409 and 401 replies come from Account.errorForStatus, so
        // these checks follow its wording.
        assertEquals(Account.errorForStatus(409, true), auth(true, "ann@example.com", "other pass", null));
        assertEquals(Account.errorForStatus(401, false), auth(false, "ann@example.com", "wrong pass", null));
        // With the relay stopped, sign-in must end with the text for status 0 and leave no session
        // behind.
        relay.stop();
        assertEquals(Account.errorForStatus(0, false), auth(false, "ann@example.com", "correct horse", null));
        assertFalse(AccountStore.isSignedIn(ctx));
    }

    /** The dialog shows a relay and drops it as "the default": the default must be that relay. */
    @Test
    public void defaultRelayIsTheOneTheDialogShows() throws Exception {
        tap(open("account"), "account_sign_in");
        String shown = ((EditText) fields(dialog()).get(3)).getText().toString();
        // The shown URL goes through customRelayUrlFromTyped with the build default and is stored;
        // relayBaseUrl must give back exactly that URL.
        AccountStore.setCustomRelayUrl(ctx, AccountStore.customRelayUrlFromTyped(shown, BuildConfig.DEFAULT_RELAY_URL));
        assertEquals(shown, AccountStore.relayBaseUrl(ctx));
    }
}
