/*
 * Runs settings flows against a local relay server that is restarted for each test, starting each
 * time with the account signed in. Helpers from AccountRelayTest open settings categories, tap
 * rows, pick dialog items, wait and capture toasts. Two local helpers wrap encrypted sync and
 * recovery code generation. The tests cover an upload then download onto wiped data, recovery
 * codes and account deletion, scrubbing of debug reports, redaction of crash reports and how
 * staged crash reports are listed and cleared.
 */
package com.velnovio.browser;

import static com.velnovio.browser.AccountRelayTest.auth;
import static com.velnovio.browser.AccountRelayTest.choose;
import static com.velnovio.browser.AccountRelayTest.dialog;
import static com.velnovio.browser.AccountRelayTest.open;
import static com.velnovio.browser.AccountRelayTest.pressForToast;
import static com.velnovio.browser.AccountRelayTest.row;
import static com.velnovio.browser.AccountRelayTest.tap;
import static com.velnovio.browser.AccountRelayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.velnovio.browser.stubs.StubRelay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Encrypted sync, recovery code, account deletion and the reports, through Settings, against the stand-in relay. */
@RunWith(RobolectricTestRunner.class)
public class SyncRelayTest {
    private StubRelay relay;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the relay take a free port; its URL is passed to sign-in.
        relay = StubRelay.start(0);
        ctx = RuntimeEnvironment.getApplication();
        auth(true, "ann@example.com", "correct horse", relay.url());
    }

    @After
    public void tearDown() {
        relay.stop();
    }

    /** Settings › Account › Encrypted sync › upload (0) or download (1) with a passphrase. */
    private static String sync(int action, String passphrase) throws Exception {
        tap(open("account"), "sync_e2e");
        choose(action);
        AlertDialog prompt = dialog();
        ((EditText) shadowOf(prompt).getView()).setText(passphrase);
        return pressForToast(prompt, AlertDialog.BUTTON_POSITIVE);
    }

    /** Settings › Account › Recovery › Generate recovery code: the code the dialog shows. */
    private static String recoveryCode() throws Exception {
        tap(open("account"), "account_recovery");
        AlertDialog menu = dialog();
        choose(0);
        // The code arrives in a new dialog after the menu, so this waits until the shown dialog
        // differs from the menu.
        waitFor(() -> dialog() != menu && dialog().isShowing());
        assertEquals("Your recovery code", shadowOf(dialog()).getTitle().toString());
        // The code is the first line of the message.
        return shadowOf(dialog()).getMessage().toString().split("\n")[0];
    }

    @Test
    public void uploadThenDownloadOntoAFreshInstall() throws Exception {
        Stores.addBookmark(ctx, "Docs", "https://docs.example.org/");
        Stores.setStringSetting(ctx, "reading_list", "https://read.example.org/a");
        assertTrue(sync(0, "long passphrase").startsWith("Synced (version 1)"));
        // The stored blob does not hold the bookmark's domain as plain text, so it was encrypted.
        assertFalse(relay.blob("ann@example.com").contains("docs.example.org"));
        // A fresh install: no data, then the same account signed in again.
        ctx.getSharedPreferences("velnovio_browser", 0).edit().clear().commit();
        // Clearing both preference files leaves the app as a fresh install.
        ctx.getSharedPreferences("velnovio_account", 0).edit().clear().commit();
        auth(false, "ann@example.com", "correct horse", relay.url());
        // A wrong passphrase restores nothing.
        assertEquals("Wrong passphrase \u2014 nothing changed", sync(1, "wrong passphrase"));
        assertTrue(Stores.getBookmarks(ctx).isEmpty());
        // The right passphrase restores one bookmark and merges the reading list setting.
        assertEquals("Sync applied: 1 new bookmarks, settings merged", sync(1, "long passphrase"));
        assertEquals("https://docs.example.org/", Stores.getBookmarks(ctx).get(0).url);
        assertEquals("https://read.example.org/a", Stores.getStringSetting(ctx, "reading_list", ""));
    }

    @Test
    public void recoveryCodeThenDeleteAccount() throws Exception {
        String code = recoveryCode();
        assertEquals(19, code.length());
        // Each generation gives a different code.
        assertNotEquals(code, recoveryCode());
        tap(open("account"), "account_recovery");
        choose(1);
        AlertDialog confirm = dialog();
        ((EditText) shadowOf(confirm).getView()).setText("wrong pass");
        // A wrong password is refused by the relay with 403, and the account stays signed in.
        assertTrue(pressForToast(confirm, AlertDialog.BUTTON_POSITIVE).startsWith("Deletion failed: Relay said 403"));
        assertTrue(AccountStore.isSignedIn(ctx));
        SettingsCategoryActivity account = open("account");
        tap(account, "account_recovery");
        choose(1);
        confirm = dialog();
        ((EditText) shadowOf(confirm).getView()).setText("correct horse");
        assertEquals("Account and relay data deleted", pressForToast(confirm, AlertDialog.BUTTON_POSITIVE));
        assertFalse(AccountStore.isSignedIn(ctx));
        // The screen already open refreshes to its signed-out rows.
        assertNull(row(account, "account_sign_out")); // the open screen shows its signed-out rows
        assertFalse(relay.hasAccount("ann@example.com"));
    }

    @Test
    public void debugReportPreviewIsScrubbedThenSent() throws Exception {
        // The log line contains an email address that must be scrubbed.
        FirewallLog.add("com.example.mail", "ann@example.com", "tcp", 443, false);
        tap(open("browsing"), "debug_report");
        choose(0);
        AlertDialog preview = dialog();
        String shown = shadowOf(preview).getMessage().toString();
        assertTrue(shown.contains("[email]") && !shown.contains("ann@example.com"));
        assertEquals("Debug report sent. Thank you.", pressForToast(preview, AlertDialog.BUTTON_POSITIVE));
        String got = relay.debugReports().get(0).getString("report");
        // The sent report begins with the previewed text and still holds no address.
        assertTrue(got.startsWith(shown) && !got.contains("ann@example.com"));
    }

    @Test
    public void crashReportQuotingRequestHeadersIsSentWithoutTheirValues() throws Exception {
        // A no-op default handler keeps the uncaught exception below from ending the test run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        // Resetting the flag lets the handler install again even if an earlier test installed it.
        org.robolectric.util.ReflectionHelpers.setStaticField(DebugReport.class, "crashHandlerInstalled", false);
        DebugReport.installCrashHandler(ctx);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(
                "sync refused\nAuthorization: Bearer qwerty.token\nCookie: sid=abc; theme=nightowl"));
        // What MainActivity does on the next start with auto-send on.
        DebugReport.send(ctx, DebugReport.pendingReport(ctx), (ok, message) -> { });
        waitFor(() -> !relay.debugReports().isEmpty());
        String got = relay.debugReports().get(0).getString("report");
        // The Authorization value is replaced and the cookie values are left out.
        assertTrue(got, got.contains("Authorization=[redacted]") && !got.contains("qwerty") && !got.contains("nightowl"));
    }

    @Test
    public void crashReportsStagedListedCleared() throws Exception {
        // Tapping the row turns crash reports on, as the next line checks.
        tap(open("network"), "crash_reports");
        assertTrue(Stores.isCrashReportEnabled(ctx));
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        // Another test class may have installed it already in this JVM.
        org.robolectric.util.ReflectionHelpers.setStaticField(CrashReport.class, "handlerInstalled", false);
        CrashReport.installHandler(ctx);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("tab state lost"));
        tap(open("network"), "crash_reports_view");
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("IllegalStateException: tab state lost"));
        // The positive button clears the staged reports, leaving none.
        pressForToast(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, CrashReport.stagedCount(ctx));
    }
}
