/*
 * Stores the signed-in session and related account settings in one private preferences file under
 * fixed keys. The core logic works against the small Store interface, while the Context methods
 * either wrap SharedPreferences in a SharedPrefsStore or edit the preferences directly. Being
 * signed in means only that a non-empty token is present. markSessionExpired removes just the
 * token and writes a reason, leaving uid, email and relay in place so expiredEmail can still show
 * who was signed in; saveSession and clearSession remove that reason. relayBaseUrl picks the
 * session's relay first, then the custom one, then a default.
 */
package com.velnovio.browser;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Storage for the account flow: the session token plus the signed-in uid, email
 * and relay base URL, an "expired" marker, and a user-chosen relay URL. Backed by
 * a private SharedPreferences file. Each operation has a {@link Store}-backed
 * form and a {@link Context}-facing form.
 */
public final class AccountStore {
    private AccountStore() {}

    /**
     * Every key lives in this one file, so renaming it would leave any already-stored session
     * unread.
     */
    private static final String PREFS = "velnovio_account";
    private static final String KEY_UID = "account_uid";
    private static final String KEY_EMAIL = "account_email";
    private static final String KEY_TOKEN = "account_token";
    private static final String KEY_RELAY_URL = "account_relay_url";
    // Set when a session is marked expired; holds a user-facing reason string,
    // not the token. Cleared by saveSession and clearSession.
    private static final String KEY_EXPIRED_REASON = "account_expired_reason";

    /** User-chosen relay base URL, kept separately from the relay the session
     * itself came from. */
    private static final String KEY_CUSTOM_RELAY_URL = "account_custom_relay_url";

    /** Minimal get/put/remove key-value store. */
    public interface Store {
        String get(String key);
        void put(String key, String value);
        void remove(String key);
    }

    /**
     * Each put or remove is its own editor applied asynchronously, so a multi-key save through
     * this wrapper becomes several separate writes.
     */
    private static final class SharedPrefsStore implements Store {
        private final SharedPreferences prefs;
        SharedPrefsStore(final Context context) {
            // The application context is used, so the wrapper does not hold on to the context it
            // was given.
            prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
        @Override public String get(final String key) { return prefs.getString(key, null); }
        @Override public void put(final String key, final String value) {
            prefs.edit().putString(key, value).apply();
        }
        @Override public void remove(final String key) { prefs.edit().remove(key).apply(); }
    }

    /**
     * A new wrapper is built on every call; nothing is cached between calls.
     */
    private static Store storeFor(final Context context) {
        return new SharedPrefsStore(context);
    }

    private static SharedPreferences prefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // -------------------------------------------------------------------------
    // Store-backed core
    // -------------------------------------------------------------------------

    /** Save a session (overwrites any previous one) and clear any expired marker. */
    public static void saveSession(final Store store, final Account.Session session) {
        if (store == null) return;
        if (session == null) return;
        // The expired marker is removed first, so a saved session never reads as expired.
        store.remove(KEY_EXPIRED_REASON);
        store.put(KEY_UID, session.uid);
        store.put(KEY_EMAIL, session.email);
        store.put(KEY_TOKEN, session.token);
        // A session with no relay removes any relay left from an earlier session, so the old relay
        // is not reused.
        if (session.relayBaseUrl != null) {
            store.put(KEY_RELAY_URL, session.relayBaseUrl);
        } else {
            store.remove(KEY_RELAY_URL);
        }
    }

    /** Read the stored session, or null if no token is present (signed-out). */
    public static Account.Session loadSession(final Store store) {
        if (store == null) return null;
        String token = store.get(KEY_TOKEN);
        // Only the token decides signed-in state. A missing uid or email reads back as an empty
        // string.
        if (token == null || token.isEmpty()) return null;
        String uid = store.get(KEY_UID);
        String email = store.get(KEY_EMAIL);
        String relayUrl = store.get(KEY_RELAY_URL);
        // The Session constructor normalizes the stored relay again, so a stored value that is not
        // http(s) reads back as null.
        return new Account.Session(uid == null ? "" : uid,
                email == null ? "" : email, token,
                relayUrl);
    }

    /** True when a session token is present. */
    public static boolean isSignedIn(final Store store) {
        return loadSession(store) != null;
    }

    /** Remove every session field, including the expired marker. */
    public static void clearSession(final Store store) {
        if (store == null) return;
        store.remove(KEY_UID);
        store.remove(KEY_EMAIL);
        store.remove(KEY_TOKEN);
        store.remove(KEY_RELAY_URL);
        store.remove(KEY_EXPIRED_REASON);
    }

    /** Drop the token (signing out) but keep the email, and record why. */
    public static void markSessionExpired(final Store store, final String reason) {
        if (store == null) return;
        store.remove(KEY_TOKEN);
        // A null reason is stored as "expired", so expiredReason still sees a marker.
        store.put(KEY_EXPIRED_REASON, reason == null ? "expired" : reason);
    }

    /** The recorded expiry reason while signed out, or null. */
    public static String expiredReason(final Store store) {
        // The reason is reported only while no token is present. A marker left in place while
        // signed in is hidden.
        if (store == null || isSignedIn(store)) return null;
        String reason = store.get(KEY_EXPIRED_REASON);
        return (reason == null || reason.isEmpty()) ? null : reason;
    }

    /** The email of the expired session, or null when there is no expired session. */
    public static String expiredEmail(final Store store) {
        // After clearSession the marker and email are both gone, so this returns null. After
        // markSessionExpired the email is still kept and is returned.
        if (expiredReason(store) == null) return null;
        String email = store.get(KEY_EMAIL);
        return (email == null || email.isEmpty()) ? null : email;
    }

    /** The stored custom relay URL, normalized, or null. */
    public static String getCustomRelayUrl(final Store store) {
        if (store == null) return null;
        // The stored value is normalized again on read, so a value written some other way still
        // comes back either usable or null.
        return Account.normalizeRelayUrl(store.get(KEY_CUSTOM_RELAY_URL));
    }

    /** Store a custom relay URL, or remove it when the input is not a usable URL. */
    public static void setCustomRelayUrl(final Store store, final String url) {
        if (store == null) return;
        // Any input that normalizes to null, such as blank or non-http(s) text, removes the stored
        // custom relay rather than keeping it.
        String normalized = Account.normalizeRelayUrl(url);
        if (normalized == null) {
            store.remove(KEY_CUSTOM_RELAY_URL);
        } else {
            store.put(KEY_CUSTOM_RELAY_URL, normalized);
        }
    }

    /** The custom relay URL to keep for a typed value: null when the typed value
     * is unusable or equals the default. */
    public static String customRelayUrlFromTyped(final String typed, final String defaultUrl) {
        // A typed value equal to the default after normalizing returns null, so trailing slashes
        // or spaces alone never make a custom relay. If the default itself is unusable, any usable
        // typed value is kept.
        String normalized = Account.normalizeRelayUrl(typed);
        if (normalized == null) return null;
        String normalizedDefault = Account.normalizeRelayUrl(defaultUrl);
        if (normalizedDefault != null && normalized.equals(normalizedDefault)) return null;
        return normalized;
    }

    /** The relay to use: the session's own, else the custom one, else the default. */
    public static String relayBaseUrl(final Store store, final String defaultUrl) {
        // loadSession returns null without a token, so an expired session's stored relay is
        // skipped and the custom or default relay is used.
        Account.Session session = loadSession(store);
        if (session != null && session.relayBaseUrl != null) {
            return session.relayBaseUrl;
        }
        String custom = getCustomRelayUrl(store);
        if (custom != null) return custom;
        return Account.normalizeRelayUrl(defaultUrl);
    }

    // -------------------------------------------------------------------------
    // Context-facing entry points
    // -------------------------------------------------------------------------

    /** Save a session (overwrites any previous one). A fresh session supersedes a
     * stale "expired" marker, so the expired reason is cleared too. */
    public static void saveSession(final Context context, final Account.Session session) {
        if (session == null) return;
        // One editor batches every change, so this Context form writes all keys together, unlike
        // the per-key applies of the Store form.
        SharedPreferences.Editor editor = prefs(context).edit()
                .remove(KEY_EXPIRED_REASON)
                .putString(KEY_UID, session.uid)
                .putString(KEY_EMAIL, session.email)
                .putString(KEY_TOKEN, session.token);
        if (session.relayBaseUrl != null) {
            editor.putString(KEY_RELAY_URL, session.relayBaseUrl);
        } else {
            editor.remove(KEY_RELAY_URL);
        }
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        editor.commit();
    }

    /** Drop the token but keep the email, and record why. */
    public static void markSessionExpired(final Context context, final String reason) {
        // Same effect as the Store form, but the token removal and the reason are written in one
        // synchronous commit.
        prefs(context).edit()
                .remove(KEY_TOKEN)
                .putString(KEY_EXPIRED_REASON, reason == null ? "expired" : reason)
                .commit();
    }

    public static String expiredReason(final Context context) {
        return expiredReason(storeFor(context));
    }

    public static String expiredEmail(final Context context) {
        return expiredEmail(storeFor(context));
    }

    /** Replace the token of the stored session; a no-op when signed out or the
     * new token is empty. */
    public static void updateToken(final Context context, final String token) {
        // An empty token is ignored here; otherwise the saved session would have no token and
        // would read as signed out.
        if (token == null || token.isEmpty()) return;
        Account.Session s = loadSession(context);
        if (s == null) return;
        // Routing through saveSession keeps uid, email and relay and also clears any expired
        // marker.
        saveSession(context, new Account.Session(s.uid, s.email, token, s.relayBaseUrl));
    }

    /** Read the stored session, or null if signed out. */
    public static Account.Session loadSession(final Context context) {
        return loadSession(storeFor(context));
    }

    /** True when a session token is present (the simple signed-in/out test). */
    public static boolean isSignedIn(final Context context) {
        return loadSession(context) != null;
    }

    /** The signed-in email, for Settings display, or null when signed out. */
    public static String getSignedInEmail(final Context context) {
        Account.Session s = loadSession(context);
        // email is never null once a Session is built, so only emptiness needs checking.
        return (s == null || s.email.isEmpty()) ? null : s.email;
    }

    /** Clear the session (sign-out): the token and every other session field. */
    public static void clearSession(final Context context) {
        // All five keys are removed in one commit, so a reader never sees a partly cleared
        // session.
        prefs(context).edit()
                .remove(KEY_UID)
                .remove(KEY_EMAIL)
                .remove(KEY_TOKEN)
                .remove(KEY_RELAY_URL)
                .remove(KEY_EXPIRED_REASON)
                .commit();
    }

    public static String getCustomRelayUrl(final Context context) {
        return getCustomRelayUrl(storeFor(context));
    }

    public static void setCustomRelayUrl(final Context context, final String url) {
        setCustomRelayUrl(storeFor(context), url);
    }

    public static String relayBaseUrl(final Context context) {
        // The Context form always falls back to the build's default relay.
        return relayBaseUrl(storeFor(context), BuildConfig.DEFAULT_RELAY_URL);
    }
}
