/*
 * Keeps the account logic that needs no Android. It checks the typed email and password, builds
 * the JSON bodies for sign-up and sign-in, turns a relay reply into a Session, normalizes relay
 * URLs, forms the bearer header, and maps HTTP statuses to messages for the user. Session
 * normalizes its fields when it is built, so every Session has a non-null uid, email and token,
 * and a relay URL that is either null or already trimmed, stripped of trailing slashes and
 * http(s). The validate methods return the first error string or null, and that string is meant to
 * be shown to the user as is.
 */
package com.velnovio.browser;

import java.util.Map;

/**
 * Pure (Android-free) account logic for the relay account system:
 * email/password validation, the sign-up/sign-in request body, parsing the
 * response into a {@link Session}, relay-URL normalization, the per-request auth
 * header, and user-facing error messages.
 *
 * <p>All I/O lives in {@link AccountApi}; the token storage lives in
 * {@link AccountStore}.</p>
 */
public final class Account {
    private Account() {}

    /** A signed-in session as returned by the relay's sign-up/sign-in. */
    public static final class Session {
        /** Relay user id (the response's {@code uid}). */
        public final String uid;
        /** The signed-in email. May be empty if the response omitted it and the
         * caller hasn't filled it in via {@link #withEmail}. */
        public final String email;
        /** The bearer token for authed requests. */
        public final String token;
        /** The normalized relay base URL the session came from, or null if the
         * response did not include a usable one. */
        public final String relayBaseUrl;

        /**
         * Nulls become empty strings, so readers can call isEmpty without a null check. The relay
         * goes through normalizeRelayUrl, so a value with surrounding spaces or trailing slashes
         * is stored trimmed, and a value that is not http(s) becomes null.
         */
        public Session(String uid, String email, String token, String relayBaseUrl) {
            this.uid = uid == null ? "" : uid;
            this.email = email == null ? "" : email;
            this.token = token == null ? "" : token;
            this.relayBaseUrl = normalizeRelayUrl(relayBaseUrl);
        }

        public boolean hasToken() {
            // token is never null after the constructor, so this is true only for a non-empty
            // token.
            return token != null && !token.isEmpty();
        }
    }

    /** Minimum password length. */
    public static final int MIN_PASSWORD_LENGTH = 8;

    // -------------------------------------------------------------------------
    // Client-side validation
    // -------------------------------------------------------------------------

    /** Lenient email shape check: one "@", a local part, and a dotted domain. */
    public static boolean isValidEmail(String email) {
        // Accepts exactly the inputs for which emailError finds no problem.
        return emailError(email) == null;
    }

    /** Returns null if the email looks valid, otherwise a user-facing reason. */
    public static String emailError(String email) {
        // Null and whitespace-only input get the same message, and all later checks run on the
        // trimmed value.
        if (email == null || email.trim().isEmpty()) {
            return "Enter your email address.";
        }
        String e = email.trim();
        if (e.contains(" ")) return "That email address has a space in it.";
        if (e.length() > 254) return "That email address is too long.";
        int at = e.indexOf('@');
        if (at <= 0 || at != e.lastIndexOf('@') || at == e.length() - 1) {
            return "That does not look like an email address (name@example.com).";
        }
        String domain = e.substring(at + 1);
        if (domain.indexOf('.') <= 0 || domain.endsWith(".")) {
            return "That does not look like an email address (name@example.com).";
        }
        return null;
    }

    /** Returns null if the password passes the client-side length check. */
    public static String passwordError(String password) {
        // The password is not trimmed, so spaces count toward the length.
        if (password == null || password.isEmpty()) {
            return "Enter a password.";
        }
        // length() counts UTF-16 chars, so a 7-char password fails and an 8-char one passes.
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return "Your password needs at least " + MIN_PASSWORD_LENGTH + " characters.";
        }
        return null;
    }

    /** Validate a full sign-up form. Returns null when valid, else the first
     * user-facing error. Order: email, password length, password match. */
    public static String validateSignUp(String email, String password, String passwordConfirm) {
        String err = emailError(email);
        if (err != null) return err;
        err = passwordError(password);
        if (err != null) return err;
        // The confirmation is compared exactly, with no trimming, and a null confirmation counts
        // as a mismatch. This is checked only after email and length pass, so the user sees one
        // error at a time.
        if (passwordConfirm == null || !passwordConfirm.equals(password)) {
            return "The two passwords do not match.";
        }
        return null;
    }

    /** Validate a sign-in form (no password-match, no length bar). */
    public static String validateSignIn(String email, String password) {
        String err = emailError(email);
        if (err != null) return err;
        // Sign-in checks only that the password is not empty and applies no minimum length.
        if (password == null || password.isEmpty()) return "Enter your password.";
        return null;
    }

    // -------------------------------------------------------------------------
    // Request bodies
    // -------------------------------------------------------------------------

    /** The JSON body for POST /auth/signup: {"email":"...","password":"..."}. */
    public static String signupJson(String email, String password) {
        // The email is trimmed but the password is sent byte for byte. Both values go through
        // JsonLite.jsString, and signinJson builds an identical body.
        return "{\"email\":" + JsonLite.jsString(email == null ? "" : email.trim())
                + ",\"password\":" + JsonLite.jsString(password == null ? "" : password)
                + "}";
    }

    /** The JSON body for POST /auth/signin: {"email":"...","password":"..."}. */
    public static String signinJson(String email, String password) {
        return "{\"email\":" + JsonLite.jsString(email == null ? "" : email.trim())
                + ",\"password\":" + JsonLite.jsString(password == null ? "" : password)
                + "}";
    }

    // -------------------------------------------------------------------------
    // Response parsing
    // -------------------------------------------------------------------------

    /**
     * Parse a sign-up/sign-in success response into a {@link Session}, or null if
     * it lacks a non-empty {@code uid} and {@code token}. The optional
     * {@code email} is read as is; the relay URL is taken from
     * {@code relay_base_url}, then {@code relay_url}, then {@code relayUrl},
     * then {@code base_url}.
     */
    public static Session parseAuthResponse(String responseJson) {
        // A null input, or a null result from parseFlatObject, gives null instead of a Session.
        if (responseJson == null) return null;
        Map<String, Object> obj = JsonLite.parseFlatObject(responseJson);
        if (obj == null) return null;
        // stringField treats a value that is not a String as absent, so a numeric uid or token
        // makes the parse return null.
        String uid = stringField(obj, "uid");
        String token = stringField(obj, "token");
        if (uid == null || uid.isEmpty() || token == null || token.isEmpty()) {
            return null;
        }
        String email = stringField(obj, "email");
        String relay = stringField(obj, "relay_base_url");
        if (relay == null) relay = stringField(obj, "relay_url");
        if (relay == null) relay = stringField(obj, "relayUrl");
        if (relay == null) relay = stringField(obj, "base_url");
        return new Session(uid, email, token, relay);
    }

    /** Fill in a session's {@code email} from the typed email when the response
     * left it blank. A no-op if the session already has an email or the typed
     * email is blank. */
    public static Session withEmail(Session s, String typedEmail) {
        // Returns the same instance when there is nothing to change. Otherwise it builds a new
        // Session, because the fields are final.
        if (s == null) return null;
        if (s.email != null && !s.email.isEmpty()) return s;
        String e = typedEmail == null ? "" : typedEmail.trim();
        if (e.isEmpty()) return s;
        return new Session(s.uid, e, s.token, s.relayBaseUrl);
    }

    private static String stringField(Map<String, Object> obj, String key) {
        Object v = obj.get(key);
        return (v instanceof String) ? (String) v : null;
    }

    // -------------------------------------------------------------------------
    // Relay URL + auth header
    // -------------------------------------------------------------------------

    /**
     * Normalize a relay base URL: trim whitespace, strip trailing {@code /}, and
     * return null for a missing/blank input or one that is not http(s).
     */
    public static String normalizeRelayUrl(String url) {
        if (url == null) return null;
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        if (u.isEmpty()) return null;
        if (!(u.startsWith("http://") || u.startsWith("https://"))) return null;
        return u;
    }
    /**
     * Resolve the relay base URL to send an authed request to, given the signed-in
     * session (which may carry its own relay base) and the config default.
     * Returns null if neither is a usable URL.
     */
    public static String resolveRelayUrl(Session session, String configDefault) {
        // A relay carried by the session always takes precedence over the config default, which is
        // used only when the session has none.
        if (session != null && session.relayBaseUrl != null) {
            // Already normalized in the Session constructor.
            return session.relayBaseUrl;
        }
        return normalizeRelayUrl(configDefault);
    }

    /**
     * The per-request auth header value: {@code Bearer <token>}. Returns null for
     * an empty/null token. Never log this value.
     */
    public static String authorizationHeader(String token) {
        // Returns null rather than a bare "Bearer ", so callers can leave the header out.
        if (token == null || token.isEmpty()) return null;
        return "Bearer " + token;
    }

    /**
     * A redacted form of a token for display: a fixed mask plus the last 4
     * chars, just the mask for short tokens, or {@code "(no token)"} when empty.
     */
    public static String maskedToken(String token) {
        if (token == null || token.isEmpty()) return "(no token)";
        // Tokens of 4 chars or fewer are fully masked. Longer ones keep the last 4: "abcdefgh"
        // becomes "***efgh".
        if (token.length() <= 4) return "***";
        return "***" + token.substring(token.length() - 4);
    }

    // -------------------------------------------------------------------------
    // Error mapping (relay status -> user-facing reason)
    // -------------------------------------------------------------------------

    /**
     * Map a relay status to a plain-language reason. {@code signup}
     * distinguishes the 409 "already exists" case; 0 means the relay could not
     * be reached.
     */
    public static String errorForStatus(int status, boolean signup) {
        // 409 gets its own message only during sign-up. During sign-in it falls through to the
        // generic text, as do other codes such as 403 or 404.
        if (status == 409 && signup) {
            return "An account with that email already exists. Try signing in instead.";
        }
        if (status == 401) {
            return "That email or password did not match. Check them and try again.";
        }
        if (status == 400) {
            return "The relay did not accept that. Check the email and password and try again.";
        }
        if (status == 429) {
            return "Too many tries. Wait a little while and try again.";
        }
        if (status >= 500) {
            return "The relay is having trouble right now. Try again later.";
        }
        if (status == 0) {
            return "Could not reach the relay. Check your connection and try again.";
        }
        return "Something went wrong. Try again.";
    }

    /** True when a status means the session is no longer valid (a 401). */
    public static boolean isAuthExpired(int status) {
        // Only 401 counts as expired. A 403 or 5xx leaves the session as it is.
        return status == 401;
    }
}
