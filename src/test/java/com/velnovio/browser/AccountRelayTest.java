package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velnovio.browser.stubs.StubRelay;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Account jobs against the stand-in relay, through the calls the sign-in dialog makes. */
@RunWith(RobolectricTestRunner.class)
public class AccountRelayTest {
    private StubRelay relay;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        relay = StubRelay.start(0);
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        relay.stop();
    }

    /** What the dialog does on submit: keep the typed relay, then call the relay it reads back. */
    static Object[] auth(Context ctx, boolean signUp, String email, String password, String typedRelay) throws Exception {
        AccountStore.setCustomRelayUrl(ctx, AccountStore.customRelayUrlFromTyped(typedRelay, BuildConfig.DEFAULT_RELAY_URL));
        CompletableFuture<Object[]> done = new CompletableFuture<>();
        AccountApi.Callback cb = (s, err) -> done.complete(new Object[] {s, err});
        if (signUp) AccountApi.signUp(ctx, email, password, AccountStore.relayBaseUrl(ctx), cb);
        else AccountApi.signIn(ctx, email, password, AccountStore.relayBaseUrl(ctx), cb);
        Object[] r = done.get(20, TimeUnit.SECONDS);
        if (r[0] != null) AccountStore.saveSession(ctx, (Account.Session) r[0]);
        return r;
    }

    static void signOut(Context ctx) throws Exception {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        AccountApi.signOut(ctx, () -> done.complete(true));
        done.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void createSignOutSignIn() throws Exception {
        Object[] r = auth(ctx, true, " ann@example.com", "correct horse", relay.url());
        assertNull(r[1]);
        assertTrue(relay.hasAccount("ann@example.com"));
        assertEquals("ann@example.com", AccountStore.getSignedInEmail(ctx));
        assertEquals(relay.url(), AccountStore.loadSession(ctx).relayBaseUrl);
        signOut(ctx);
        assertFalse(AccountStore.isSignedIn(ctx));
        // The custom relay survives sign-out, so signing in again goes to the same relay.
        assertNull(auth(ctx, false, "ann@example.com", "correct horse", relay.url())[1]);
        assertTrue(AccountStore.isSignedIn(ctx));
    }

    @Test
    public void errorsReported() throws Exception {
        assertEquals("That does not look like an email address (name@example.com).",
                Account.validateSignUp("ann@example", "correct horse", "correct horse"));
        assertEquals("Your password needs at least 8 characters.", Account.validateSignUp("ann@example.com", "short", "short"));
        auth(ctx, true, "ann@example.com", "correct horse", relay.url());
        signOut(ctx);
        assertEquals(Account.errorForStatus(409, true), auth(ctx, true, "ann@example.com", "other pass", relay.url())[1]);
        assertEquals(Account.errorForStatus(401, false), auth(ctx, false, "ann@example.com", "wrong pass", relay.url())[1]);
        String url = relay.url();
        relay.stop();
        assertEquals(Account.errorForStatus(0, false), auth(ctx, false, "ann@example.com", "correct horse", url)[1]);
        assertFalse(AccountStore.isSignedIn(ctx));
    }

    /** The dialog pre-fills BuildConfig's relay and drops it as "the default": the default must be that relay. */
    @Test
    public void defaultRelayIsTheOneTheDialogShows() {
        AccountStore.setCustomRelayUrl(ctx, AccountStore.customRelayUrlFromTyped(BuildConfig.DEFAULT_RELAY_URL, BuildConfig.DEFAULT_RELAY_URL));
        assertEquals(BuildConfig.DEFAULT_RELAY_URL, AccountStore.relayBaseUrl(ctx));
    }
}
