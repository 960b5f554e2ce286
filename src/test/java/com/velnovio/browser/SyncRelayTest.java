package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velnovio.browser.stubs.StubRelay;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Encrypted sync, recovery code, account deletion and the debug report against the stand-in relay. */
@RunWith(RobolectricTestRunner.class)
public class SyncRelayTest {
    private StubRelay relay;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        relay = StubRelay.start(0);
        ctx = RuntimeEnvironment.getApplication();
        AccountRelayTest.auth(ctx, true, "ann@example.com", "correct horse", relay.url());
    }

    @After
    public void tearDown() {
        relay.stop();
    }

    private static Object[] call(Consumer<SyncManager.Callback> op) throws Exception {
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        op.accept((ok, message) -> done.complete(new Object[] {ok, message}));
        return done.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void uploadThenDownloadOntoAFreshInstall() throws Exception {
        Stores.addBookmark(ctx, "Docs", "https://docs.example.org/");
        Stores.setStringSetting(ctx, "reading_list", "https://read.example.org/a");
        assertEquals(true, call(cb -> SyncManager.push(ctx, "long passphrase", cb))[0]);
        assertFalse(relay.blob("ann@example.com").contains("docs.example.org"));
        // A fresh install: no data, then the same account signed in again.
        ctx.getSharedPreferences("velnovio_browser", 0).edit().clear().commit();
        ctx.getSharedPreferences("velnovio_account", 0).edit().clear().commit();
        AccountRelayTest.auth(ctx, false, "ann@example.com", "correct horse", relay.url());
        assertEquals("Wrong passphrase \u2014 nothing changed", call(cb -> SyncManager.pull(ctx, "wrong passphrase", cb))[1]);
        assertTrue(Stores.getBookmarks(ctx).isEmpty());
        assertEquals("Sync applied: 1 new bookmarks, settings merged", call(cb -> SyncManager.pull(ctx, "long passphrase", cb))[1]);
        assertEquals("https://docs.example.org/", Stores.getBookmarks(ctx).get(0).url);
        assertEquals("https://read.example.org/a", Stores.getStringSetting(ctx, "reading_list", ""));
    }

    @Test
    public void recoveryCodeThenDeleteAccount() throws Exception {
        Object[] code = call(cb -> SyncManager.recoveryCode(ctx, cb));
        assertEquals(true, code[0]);
        assertNotEquals(code[1], call(cb -> SyncManager.recoveryCode(ctx, cb))[1]);
        assertEquals(false, call(cb -> SyncManager.deleteAccount(ctx, "wrong pass", cb))[0]);
        assertTrue(AccountStore.isSignedIn(ctx));
        assertEquals("Account and relay data deleted", call(cb -> SyncManager.deleteAccount(ctx, "correct horse", cb))[1]);
        assertFalse(AccountStore.isSignedIn(ctx));
        assertFalse(relay.hasAccount("ann@example.com"));
    }

    @Test
    public void debugReportPreviewIsScrubbedThenSent() throws Exception {
        String preview = DebugReport.build(ctx, "manual", "token=abc123 from ann@example.com at https://bank.example/acct?id=7");
        assertFalse(preview.contains("abc123") || preview.contains("ann@example.com") || preview.contains("acct"));
        assertTrue(preview.contains("https://bank.example/[path]"));
        Object[] sent = call(cb -> DebugReport.send(ctx, preview, cb::done));
        assertEquals("Debug report sent. Thank you.", sent[1]);
        assertEquals(preview, relay.debugReports().get(0).getString("report"));
    }

    @Test
    public void crashReportsStagedListedCleared() {
        Stores.setCrashReportEnabled(ctx, true);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        CrashReport.installHandler(ctx);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("tab state lost"));
        assertEquals(1, CrashReport.stagedCount(ctx));
        assertTrue(CrashReport.stagedSummaries(ctx).get(0).contains("IllegalStateException"));
        CrashReport.clearStaged(ctx);
        assertEquals(0, CrashReport.stagedCount(ctx));
    }
}
