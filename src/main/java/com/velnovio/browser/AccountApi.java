/*
 * Makes the account network calls. signUp and signIn pass a JSON body from Account to postAuth,
 * which starts a thread, normalizes the relay base, makes one pinned HTTPS POST and turns the
 * outcome into either a Session or a message for the user before calling back. signOut loads the
 * stored session, makes a best-effort authed POST, and then always clears AccountStore. Every call
 * starts its own thread and shares no mutable state with other calls.
 */
package com.velnovio.browser;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * The network I/O for the account flow: POSTs sign-up / sign-in / sign-out to
 * the relay over a {@link RelayPinning}-pinned {@link HttpsURLConnection} and
 * parses the {@link Account.Session} out of a successful response. The password
 * and token never go into a {@code Log} call.
 *
 * <p>Runs each call on a background thread and delivers the result via a
 * callback on that same background thread; the caller is responsible for
 * hopping to the UI thread before touching views.</p>
 */
public final class AccountApi {
    private static final String TAG = "VelnovioAccount";
    /**
     * Applied separately to connect and to read, so one call can wait up to 15 s on each phase.
     */
    private static final int TIMEOUT_MS = 15000;

    /** Result callback: a parsed session, or an error message, with exactly one of
     * the two non-null. Invoked on a background thread. */
    public interface Callback {
        /**
         * In postAuth exactly one argument is non-null: postAuthOnce either returns a Session or
         * throws, and every throw sets error.
         */
        void onResult(Account.Session session, String errorMessage);
    }

    /** Completion callback for {@link #signOut}. Background thread. */
    public interface SignOutCallback {
        void onSignedOut();
    }

    private AccountApi() {}

    /** Create an account: POST {@code <relay>/auth/signup}. */
    public static void signUp(final Context context, final String email, final String password,
                              final String relayBaseUrl, final Callback cb) {
        // signup is true here, so a 409 is reported as "already exists" instead of the generic
        // message.
        postAuth(context, "/auth/signup",
                Account.signupJson(email, password), relayBaseUrl, email, true, cb);
    }

    /** Sign in: POST {@code <relay>/auth/signin}. */
    public static void signIn(final Context context, final String email, final String password,
                              final String relayBaseUrl, final Callback cb) {
        postAuth(context, "/auth/signin",
                Account.signinJson(email, password), relayBaseUrl, email, false, cb);
    }

    private static void postAuth(final Context context, final String path, final String body,
                                 final String relayBaseUrl, final String typedEmail,
                                 final boolean signup, final Callback cb) {
        new Thread(() -> {
            // Normalizing on the worker means a blank or non-http(s) base skips the network
            // entirely and goes straight to the no-relay message.
            String base = Account.normalizeRelayUrl(relayBaseUrl);
            Account.Session session = null;
            String error = null;
            if (base == null) {
                error = "There is no relay address to sign in to yet. Enter the relay address and try again.";
            } else {
                try {
                    // AuthStatus carries a relay status into errorForStatus. Any other exception,
                    // including I/O errors, timeouts, pinning failures, the 64 KiB cap in readAll,
                    // or a failed HTTPS cast for an http base, is reported with status 0's "could
                    // not reach" message.
                    session = postAuthOnce(context, base + path, body, signup,
                            Stores.getOrCreateDeviceId(context));
                } catch (AuthStatus as) {
                    error = Account.errorForStatus(as.status, signup);
                } catch (Exception e) {
                    // Only a fixed text and the exception are logged. The body holding the
                    // password is never passed to Log.
                    Log.w(TAG, "auth call failed", e);
                    error = Account.errorForStatus(0, signup);
                }
            }
            if (session != null) {
                // When the reply has no usable relay, the base that answered is stored in the
                // session, so later calls return to the same relay.
                if (session.relayBaseUrl == null) {
                    // The response carried no relay URL — adopt the base we hit.
                    session = new Account.Session(session.uid, session.email, session.token, base);
                }
                // Fill in the email the user typed when the response has none.
                session = Account.withEmail(session, typedEmail);
            }
            // A null callback is allowed; the work still runs and the result is dropped.
            if (cb != null) cb.onResult(session, error);
        }, "account-auth").start();
    }

    /**
     * One POST /auth/signup|signin. Returns a parsed Session on 200/201, throws
     * AuthStatus on any other status or an unparseable body, or another exception
     * on a transport error.
     */
    private static Account.Session postAuthOnce(Context context, String urlStr, String body,
                                                boolean signup, String deviceId) throws Exception {
        // The URL is parsed twice, and the host from the second parse selects the pins. The pinned
        // socket factory is installed before any connect happens.
        HttpsURLConnection conn = (HttpsURLConnection) new URL(urlStr).openConnection();
        conn.setSSLSocketFactory(RelayPinning.socketFactoryForHost(
                new URL(urlStr).getHost(), RelayPinning.BAKED_IN_PINS));
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", BrowserIdentityAndroid.mobile(context));
        if (deviceId != null && !deviceId.isEmpty()) {
            conn.setRequestProperty(RelayPinning.DEVICE_ID_HEADER, deviceId);
        }
        conn.setDoOutput(true);
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode needs the exact byte count, so the UTF-8 byte length is used, not the
        // char count; a non-ASCII password makes the two differ.
        conn.setFixedLengthStreamingMode(payload.length);
        try {
            OutputStream os = conn.getOutputStream();
            os.write(payload);
            os.flush();
            os.close();

            int status = conn.getResponseCode();
            // Non-2xx statuses use the error stream, which can be null; that case reads as an
            // empty body.
            InputStream is = (status >= 200 && status < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            // The body is read before the status check, so an oversized error body throws
            // IOException and is reported as unreachable, not by its status.
            String text = is == null ? "" : readAll(is);

            // A 2xx other than 200 or 201, such as 204, becomes AuthStatus(204) and maps to the
            // generic message.
            if (status != 200 && status != 201) {
                throw new AuthStatus(status);
            }
            Account.Session session = Account.parseAuthResponse(text);
            // A 200 or 201 whose body lacks a string uid or token also becomes AuthStatus, and
            // errorForStatus(200) gives "Something went wrong."
            if (session == null) {
                // A success status whose body lacks uid/token.
                throw new AuthStatus(status);
            }
            return session;
        } finally {
            // disconnect runs on every path, including the AuthStatus throws above.
            conn.disconnect();
        }
    }

    /**
     * Sign out: POST {@code <relay>/auth/signout} with the bearer header, then clear
     * the local session store. The local clear happens unconditionally — a
     * failed/unreachable call must still sign the user out locally. Runs off the UI
     * thread; invokes {@code cb} on the background thread once the local clear is
     * done.
     */
    public static void signOut(final Context context, final SignOutCallback cb) {
        new Thread(() -> {
            // The stored session is read on the worker thread. With no session or no token, no
            // network call is made and only the local clear runs.
            Account.Session session = AccountStore.loadSession(context);
            if (session != null && session.hasToken()) {
                // The build's default is used only when the stored session has no relay of its
                // own.
                String base = Account.resolveRelayUrl(session,
                        BuildConfig.DEFAULT_RELAY_URL);
                if (base != null) {
                    try {
                        HttpsURLConnection conn = (HttpsURLConnection)
                                new URL(base + "/auth/signout").openConnection();
                        conn.setSSLSocketFactory(RelayPinning.socketFactoryForHost(
                                new URL(base).getHost(), RelayPinning.BAKED_IN_PINS));
                        conn.setConnectTimeout(TIMEOUT_MS);
                        conn.setReadTimeout(TIMEOUT_MS);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("User-Agent", BrowserIdentityAndroid.mobile(context));
                        // hasToken was checked above, so authorizationHeader returns a non-null
                        // value here.
                        conn.setRequestProperty("Authorization", Account.authorizationHeader(session.token));
                        conn.setRequestProperty(RelayPinning.DEVICE_ID_HEADER, Stores.getOrCreateDeviceId(context));
                        conn.setDoOutput(true);
                        // Zero-length fixed mode sends an empty POST body; closing the output
                        // stream ends the request.
                        conn.setFixedLengthStreamingMode(0);
                        try {
                            conn.getOutputStream().close();
                            // The status is awaited but ignored, so any reply, even an error,
                            // counts as finished.
                            conn.getResponseCode();   // wait for the relay's answer
                        } finally {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        // Best-effort: log, never block the local sign-out.
                        Log.w(TAG, "sign-out call failed", e);
                    }
                }
            }
            // The clear always runs, whether the remote call was skipped, failed or succeeded, and
            // always before the callback fires.
            AccountStore.clearSession(context);
            if (cb != null) cb.onSignedOut();
        }, "account-signout").start();
    }

    /** A non-2xx auth response (or an unparseable success body) carrying the status
     * so the caller can map it to a user-facing message. */
    private static final class AuthStatus extends Exception {
        /**
         * The raw HTTP status, later mapped by Account.errorForStatus.
         */
        final int status;
        AuthStatus(int status) { super("auth HTTP " + status); this.status = status; }
    }

    /** Read a stream to a String, hard-capped at 64 KiB so a misbehaving relay
     * can't wedge us with an unbounded body. */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // The cap is checked after each write, so up to 65536 bytes are accepted. A read that
        // pushes the total past that throws, which means at most about 64 KiB plus one 4096-byte
        // chunk is ever buffered.
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
            if (out.size() > 65536) {
                throw new IOException("auth response too large");
            }
        }
        // The bytes are decoded as UTF-8 only after the whole body is read, so a multi-byte
        // character split across reads is decoded correctly.
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
