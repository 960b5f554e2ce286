/*
 * Builds a JSON payload from bookmarks and four string settings, encrypts it with a passphrase and
 * posts it to the signed-in relay. Pull fetches, decrypts and merges the payload. Each network
 * operation runs on its own new thread and reports through Callback.done from that thread, not the
 * main thread. request adds the session's token and relay base URL and turns HTTP error codes into
 * exceptions, which each operation catches and turns into a failure message.
 */
package com.velnovio.browser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings sync, manual push/pull. Push encrypts the payload with {@link BackupCrypto}
 * so the relay stores opaque ciphertext; pull decrypts locally, adds missing bookmarks
 * and takes over the synced settings.
 */
public final class SyncManager {
    private SyncManager() {
    }

    /** Packs bookmarks, proxy profiles and selection, reading list and search shortcuts into the sync payload. */
    public static String buildPayload(Context ctx) throws Exception {
        // The payload holds a bookmarks array of {title, url}, four setting strings and saved_at
        // in epoch milliseconds; applyPayload never reads saved_at.
        JSONObject root = new JSONObject();
        JSONArray bookmarks = new JSONArray();
        for (Stores.Bookmark b : Stores.getBookmarks(ctx)) {
            JSONObject row = new JSONObject();
            row.put("title", b.title);
            row.put("url", b.url);
            bookmarks.put(row);
        }
        root.put("bookmarks", bookmarks);
        // Defaults fill in unset settings, so every payload carries all four keys; an unset proxy
        // selection goes out as "off".
        root.put("proxy_profiles", Stores.getStringSetting(ctx, "proxy_profiles", ""));
        root.put("proxy_selection", Stores.getStringSetting(ctx, "proxy_selection", "off"));
        root.put("reading_list", Stores.getStringSetting(ctx, "reading_list", ""));
        root.put("search_shortcuts", Stores.getStringSetting(ctx, "search_shortcuts", ""));
        root.put("saved_at", System.currentTimeMillis());
        return root.toString();
    }

    /** Returns how many new bookmarks were added. */
    public static int applyPayload(Context ctx, String json) throws Exception {
        JSONObject root = new JSONObject(json);
        int added = 0;
        JSONArray bookmarks = root.optJSONArray("bookmarks");
        if (bookmarks != null) {
            for (int i = 0; i < bookmarks.length(); i++) {
                JSONObject b = bookmarks.getJSONObject(i);
                // Only bookmarks for which Stores.addBookmark returns true are counted; optString
                // supplies "" for a missing title or url.
                if (Stores.addBookmark(ctx, b.optString("title"), b.optString("url"))) added++;
            }
        }
        // Settings present in the payload replace the local ones; absent keys are left alone.
        if (root.has("proxy_profiles")) {
            Stores.setStringSetting(ctx, "proxy_profiles", root.optString("proxy_profiles"));
        }
        if (root.has("proxy_selection")) {
            Stores.setStringSetting(ctx, "proxy_selection", root.optString("proxy_selection"));
        }
        if (root.has("reading_list")) {
            Stores.setStringSetting(ctx, "reading_list", root.optString("reading_list"));
        }
        if (root.has("search_shortcuts")) {
            Stores.setStringSetting(ctx, "search_shortcuts", root.optString("search_shortcuts"));
        }
        return added;
    }

    private static String request(Context ctx, String method, String path, String body)
            throws Exception {
        Account.Session s = AccountStore.loadSession(ctx);
        // Without a session token this throws, and the caller's catch reports it, for example
        // "Sync failed: Sign in first".
        if (s == null || !s.hasToken()) throw new IllegalStateException("Sign in first");
        // The endpoint is the session's relay base URL with the path appended as plain text, for
        // example base + "/sync".
        HttpURLConnection c = (HttpURLConnection) new URL(s.relayBaseUrl + path).openConnection();
        c.setRequestMethod(method);
        // Connect and read each time out after 15 seconds; a timeout throws and is reported as a
        // failure.
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        c.setRequestProperty("Authorization", "Bearer " + s.token);
        // Only non-null bodies are sent; the GET in pull passes null, so nothing is written for
        // it.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        // An error status with an empty body has no error stream; it reads as an empty body.
        if (in == null) in = new ByteArrayInputStream(new byte[0]);
        StringBuilder sb = new StringBuilder();
        String line;
        // The try closes the reader, and with it the connection's stream, also when a read fails.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            while ((line = r.readLine()) != null) sb.append(line);
        }
        // A 401 response with body "x" throws "Relay said 401: x".
        if (code >= 400) throw new IllegalStateException("Relay said " + code + ": " + sb);
        return sb.toString();
    }

    /** Uploads the encrypted payload and reports the outcome through {@code done}. */
    public static void push(final Context ctx, final String passphrase, final Callback done) {
        new Thread(() -> {
            try {
                // Encryption finishes before any network call, so a payload or encryption failure
                // never reaches the relay.
                String blob = BackupCrypto.encrypt(buildPayload(ctx), passphrase.toCharArray());
                JSONObject body = new JSONObject();
                body.put("blob", blob);
                String response = request(ctx, "POST", "/sync", body.toString());
                // The relay's version number is reported, or 0 when the response has none.
                int version = new JSONObject(response).optInt("version", 0);
                done.done(true, "Synced (version " + version + "). The relay holds only encrypted data.");
            } catch (Exception e) {
                done.done(false, "Sync failed: " + e.getMessage());
            }
        }).start();
    }

    /** Downloads and merges. A wrong passphrase fails before anything is applied. */
    public static void pull(final Context ctx, final String passphrase, final Callback done) {
        new Thread(() -> {
            try {
                String response = request(ctx, "GET", "/sync", null);
                String blob = new JSONObject(response).optString("blob", "");
                // org.json's optString turns a JSON null into the text "null", so both that and a
                // missing blob mean nothing has been synced yet.
                if (blob.isEmpty() || "null".equals(blob)) {
                    done.done(false, "Nothing synced yet from any device");
                    return;
                }
                String plaintext = BackupCrypto.decrypt(blob, passphrase.toCharArray());
                // A null result is reported as a wrong passphrase and returns before applyPayload,
                // so no local data changes.
                if (plaintext == null) {
                    done.done(false, "Wrong passphrase \u2014 nothing changed");
                    return;
                }
                int added = applyPayload(ctx, plaintext);
                done.done(true, "Sync applied: " + added + " new bookmarks, settings merged");
            } catch (Exception e) {
                done.done(false, "Sync failed: " + e.getMessage());
            }
        }).start();
    }

    public static void recoveryCode(final Context ctx, final Callback done) {
        new Thread(() -> {
            try {
                String response = request(ctx, "POST", "/auth/recovery-code", "{}");
                String code = new JSONObject(response).optString("code", "");
                // Success means the response carried a non-empty code, and the message is the code
                // itself rather than a sentence.
                done.done(!code.isEmpty(), code);
            } catch (Exception e) {
                done.done(false, e.getMessage());
            }
        }).start();
    }

    public static void deleteAccount(final Context ctx, final String password, final Callback done) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("password", password);
                request(ctx, "POST", "/auth/delete", body.toString());
                // The local session is cleared only after the relay request succeeded; any failure
                // leaves the user signed in.
                AccountStore.clearSession(ctx);
                done.done(true, "Account and relay data deleted");
            } catch (Exception e) {
                done.done(false, "Deletion failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Implementations are called from the worker thread, so any UI work they do must be posted to
     * the main thread.
     */
    public interface Callback {
        void done(boolean ok, String message);
    }
}
