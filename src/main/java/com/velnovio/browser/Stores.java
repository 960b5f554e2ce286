/*
 * Keeps the browser's persistent settings and lists in one private SharedPreferences file. Every
 * accessor reaches that file through prefs() and reads or writes one key. Lists such as bookmarks,
 * history, IP and domain sets and logs are stored as JSON array strings. Each list operation loads
 * the whole array, rebuilds it in memory and writes it back under the same key, so the stored
 * order is whatever the rebuild produces. Most writes use apply(), which updates the in-memory map
 * at once and saves to disk later; the two legal-acceptance setters use commit() instead. Other
 * values are kept as raw strings whose format belongs to the callers.
 */
package com.velnovio.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small persistence helpers (SharedPreferences + JSON) for browser settings and
 * lists.
 */
public final class Stores {

    /**
     * Name of the single preferences file that every accessor uses through prefs(). Changing it
     * would leave all earlier stored values in the old file, and every getter would fall back to
     * its default.
     */
    private static final String PREFS = "velnovio_browser";
    private static final String KEY_AD_BLOCK = "ad_block";
    private static final String KEY_POPUP_BLOCK = "popup_block";
    private static final String KEY_DNT = "do_not_track";
    private static final String KEY_BOOKMARKS = "bookmarks";
    private static final String KEY_HISTORY = "history";
    /**
     * Upper bound on stored history entries, enforced only by addHistory. New entries are
     * prepended, so trimming to this size drops the oldest ones.
     */
    private static final int MAX_HISTORY = 500;

    /**
     * Holds only static members, so no instance is ever created.
     */
    private Stores() {}

    // ---- Toggles ----

    public static boolean isAdBlockEnabled(Context context) {
        // An absent key reads as true, so ad blocking stays on until setAdBlockEnabled(false) has
        // stored a value. The popup and do-not-track toggles below follow the same pattern.
        return prefs(context).getBoolean(KEY_AD_BLOCK, true);
    }

    public static void setAdBlockEnabled(Context context, boolean enabled) {
        // apply() updates the in-memory preferences at once, so a read right after this call
        // already sees the new value even before it reaches disk.
        prefs(context).edit().putBoolean(KEY_AD_BLOCK, enabled).apply();
    }

    public static boolean isPopupBlockEnabled(Context context) {
        return prefs(context).getBoolean(KEY_POPUP_BLOCK, true);
    }

    public static void setPopupBlockEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_POPUP_BLOCK, enabled).apply();
    }

    public static boolean isDntEnabled(Context context) {
        return prefs(context).getBoolean(KEY_DNT, true);
    }

    public static void setDntEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_DNT, enabled).apply();
    }

    // ---- Bookmarks ----

    public static List<Bookmark> getBookmarks(Context context) {
        // Parses the stored JSON array into Bookmark objects in stored order, which is newest
        // first because addBookmark prepends. The result is never null. A key that was never
        // written gives an empty list, and a parse failure part way through returns the bookmarks
        // read before the failure.
        List<Bookmark> out = new ArrayList<>();
        String json = prefs(context).getString(KEY_BOOKMARKS, null);
        if (json == null) {
            return out;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // optString returns "" for a missing "t" or "u", and the explicit "" fallback for
                // "f" matches how saveBookmarks omits the folder for unfiled entries.
                out.add(new Bookmark(obj.optString("t"), obj.optString("u"), obj.optString("f", "")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Adds an unfiled bookmark; returns false if it already exists. */
    public static boolean addBookmark(Context context, String title, String url) {
        // An empty folder string is how unfiled bookmarks are represented throughout this class.
        return addBookmark(context, title, url, "");
    }

    /** Adds a bookmark in the given folder; returns false if it already exists. */
    public static boolean addBookmark(Context context, String title, String url, String folder) {
        List<Bookmark> bookmarks = getBookmarks(context);
        for (Bookmark b : bookmarks) {
            if (b.url.equals(url)) {
                return false;
            }
        }
        bookmarks.add(0, new Bookmark(title == null || title.isEmpty() ? url : title, url, folder));
        saveBookmarks(context, bookmarks);
        return true;
    }

    /** Moves the bookmark with the given URL into a folder; returns false if not found. */
    public static boolean moveBookmarkToFolder(Context context, String url, String folder) {
        // Rebuilds the list in the same order and swaps each entry with a matching URL for a new
        // Bookmark that has the new folder. Bookmark fields are final, so the entry is replaced
        // rather than changed. Normally only one entry matches, because addBookmark rejects
        // duplicate URLs.
        List<Bookmark> bookmarks = getBookmarks(context);
        List<Bookmark> updated = new ArrayList<>();
        boolean found = false;
        for (Bookmark b : bookmarks) {
            if (b.url.equals(url)) {
                updated.add(new Bookmark(b.title, b.url, folder));
                found = true;
                continue;
            }
            updated.add(b);
        }
        // Returns before writing, so an unknown URL leaves the stored list untouched.
        if (!found) {
            return false;
        }
        saveBookmarks(context, updated);
        return true;
    }

    public static void removeBookmarksInFolder(Context context, String folder) {
        // Every unfiled bookmark has folder "", so without this guard a call with an empty or null
        // folder would delete all unfiled bookmarks.
        if (folder == null || folder.isEmpty()) {
            return;
        }
        List<Bookmark> bookmarks = new ArrayList<>();
        for (Bookmark b : getBookmarks(context)) {
            // b.folder is never null, because the Bookmark constructor maps null to "". This
            // equals call therefore cannot throw on a stored entry.
            if (!b.folder.equals(folder)) {
                bookmarks.add(b);
            }
        }
        // The filtered list is written even when no bookmark was in the folder, which rewrites the
        // same content.
        saveBookmarks(context, bookmarks);
    }

    /** Moves every bookmark of the folder back to unfiled. */
    public static void unfileBookmarksInFolder(Context context, String folder) {
        // An empty folder already means unfiled, so there is nothing to move, and a null folder is
        // also ignored.
        if (folder == null || folder.isEmpty()) {
            return;
        }
        List<Bookmark> bookmarks = new ArrayList<>();
        for (Bookmark b : getBookmarks(context)) {
            if (b.folder.equals(folder)) {
                // Moves the entry back to unfiled with a new object while keeping its position in
                // the list.
                b = new Bookmark(b.title, b.url, "");
            }
            bookmarks.add(b);
        }
        saveBookmarks(context, bookmarks);
    }

    public static void removeBookmark(Context context, String url) {
        // Drops every entry whose URL equals the argument and keeps the order of the rest. It
        // writes even when nothing matched.
        List<Bookmark> bookmarks = new ArrayList<>();
        for (Bookmark b : getBookmarks(context)) {
            if (!b.url.equals(url)) {
                bookmarks.add(b);
            }
        }
        saveBookmarks(context, bookmarks);
    }

    public static boolean isBookmarked(Context context, String url) {
        // Parses the full stored list on every call, so the cost grows with the number of
        // bookmarks.
        for (Bookmark b : getBookmarks(context)) {
            if (b.url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    private static void saveBookmarks(Context context, List<Bookmark> bookmarks) {
        JSONArray array = new JSONArray();
        try {
            for (Bookmark b : bookmarks) {
                JSONObject obj = new JSONObject().put("t", b.title).put("u", b.url);
                if (b.folder != null && !b.folder.isEmpty()) {
                    obj.put("f", b.folder);
                }
                array.put(obj);
            }
        } catch (Exception ignored) {
        }
        // Overwrites the previous array under the same key, so the list passed in replaces the
        // stored one completely.
        prefs(context).edit().putString(KEY_BOOKMARKS, array.toString()).apply();
    }

    // ---- History ----

    public static final class HistoryEntry {
        /**
         * Title as recorded; addHistory substitutes the URL when the title is null or empty.
         */
        public final String title;
        public final String url;
        /**
         * Wall-clock milliseconds from System.currentTimeMillis() at the moment addHistory
         * recorded the visit; entries read without a "ts" value get 0.
         */
        public final long time;

        public HistoryEntry(String title, String url, long time) {
            this.title = title;
            this.url = url;
            this.time = time;
        }

    }

    /**
     * Same parsing scheme as getBookmarks: stored order, newest first, never null. The list is
     * empty when nothing was stored, and it is partial if parsing fails midway. A missing "ts"
     * becomes 0 through optLong.
     */
    public static List<HistoryEntry> getHistory(Context context) {
        List<HistoryEntry> out = new ArrayList<>();
        String json = prefs(context).getString(KEY_HISTORY, null);
        if (json == null) {
            return out;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                out.add(new HistoryEntry(obj.optString("t"), obj.optString("u"), obj.optLong("ts")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void addHistory(Context context, String title, String url) {
        // Only URLs starting with "http" are recorded, which covers http and https pages and skips
        // schemes such as about:, file: or data:.
        if (url == null || !url.startsWith("http")) {
            return;
        }
        List<HistoryEntry> history = getHistory(context);
        // Avoid recording many consecutive duplicate entries.
        if (!history.isEmpty() && history.get(0).url.equals(url)) {
            // Only the newest entry is compared, so A, B, A records three entries, while reloading
            // A twice records it once.
            return;
        }
        // Prepends the visit, which keeps the list newest first for the trimming step below.
        history.add(0, new HistoryEntry(title == null || title.isEmpty() ? url : title, url,
                System.currentTimeMillis()));
        // For example, 500 stored entries plus this one make 501, and subList(0, 500) keeps the
        // newest 500 and drops the oldest. saveHistory only iterates the view, so it is never
        // changed here.
        if (history.size() > MAX_HISTORY) {
            history = history.subList(0, MAX_HISTORY);
        }
        saveHistory(context, history);
    }

    public static void removeHistory(Context context, String url) {
        // Removes every visit to the URL, not just the newest, and keeps the order of the others.
        List<HistoryEntry> history = new ArrayList<>();
        for (HistoryEntry h : getHistory(context)) {
            if (!h.url.equals(url)) {
                history.add(h);
            }
        }
        saveHistory(context, history);
    }

    public static void clearHistory(Context context) {
        // Removing the key makes getHistory return an empty list, the same as a fresh install.
        prefs(context).edit().remove(KEY_HISTORY).apply();
    }

    /** Removes entries recorded at or after the given time. */
    public static void clearHistorySince(Context context, long since) {
        // Keeps only entries strictly older than the cutoff. With since = 1000, an entry at 999
        // stays and one at 1000 is removed. Entries parsed without a timestamp read as 0 and so
        // stay for any positive cutoff.
        List<HistoryEntry> history = new ArrayList<>();
        for (HistoryEntry h : getHistory(context)) {
            if (h.time < since) {
                history.add(h);
            }
        }
        saveHistory(context, history);
    }

    /**
     * Writes each entry as {"t":title,"u":url,"ts":millis}. A failure while building stops the
     * loop, and the entries added before it are still saved.
     */
    private static void saveHistory(Context context, List<HistoryEntry> history) {
        JSONArray array = new JSONArray();
        try {
            for (HistoryEntry h : history) {
                array.put(new JSONObject().put("t", h.title).put("u", h.url).put("ts", h.time));
            }
        } catch (Exception ignored) {
        }
        prefs(context).edit().putString(KEY_HISTORY, array.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context so the call does not hold on to an activity. MODE_PRIVATE
        // keeps the file readable only by this app.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- Relay client state ----

    private static final String KEY_RELAY_RULES = "relay_rules";
    private static final String KEY_RELAY_LAST_SYNC = "relay_last_sync";
    private static final String KEY_RELAY_LAST_RESULT = "relay_last_result";
    private static final String KEY_RELAY_LAST_SENT_SEQ = "relay_last_sent_seq";
    private static final String KEY_RELAY_PENDING = "relay_pending";

    /**
     * Raw JSON of the relay rules, or null when none was stored. Parsing and validation are left
     * to the caller.
     */
    public static String getRelayRulesJson(Context context) {
        return prefs(context).getString(KEY_RELAY_RULES, null);
    }

    public static void setRelayRulesJson(Context context, String json) {
        // Passing null to putString removes the key, so the getter returns null again.
        prefs(context).edit().putString(KEY_RELAY_RULES, json).apply();
    }

    public static long getRelayLastSync(Context context) {
        // 0 means no sync has been recorded.
        return prefs(context).getLong(KEY_RELAY_LAST_SYNC, 0L);
    }

    public static void setRelayLastSync(Context context, long ms) {
        prefs(context).edit().putLong(KEY_RELAY_LAST_SYNC, ms).apply();
    }

    public static String getRelayLastResult(Context context) {
        return prefs(context).getString(KEY_RELAY_LAST_RESULT, null);
    }

    public static void setRelayLastResult(Context context, String result) {
        prefs(context).edit().putString(KEY_RELAY_LAST_RESULT, result).apply();
    }

    public static long getRelayLastSentSeq(Context context) {
        // Defaults to 0 when nothing has been sent yet; the caller decides how the sequence value
        // compares with firewall-log sequence numbers.
        return prefs(context).getLong(KEY_RELAY_LAST_SENT_SEQ, 0L);
    }

    public static void setRelayLastSentSeq(Context context, long seq) {
        prefs(context).edit().putLong(KEY_RELAY_LAST_SENT_SEQ, seq).apply();
    }

    public static int getRelayPending(Context context) {
        // Count stored as given by the caller; it is 0 when unset.
        return prefs(context).getInt(KEY_RELAY_PENDING, 0);
    }

    public static void setRelayPending(Context context, int count) {
        prefs(context).edit().putInt(KEY_RELAY_PENDING, count).apply();
    }

    // ---- Simple accessors (main browser) ----

    private static final String KEY_TEXT_ZOOM = "text_zoom";
    private static final String KEY_APPEARANCE = "appearance";
    private static final String KEY_HTTPS_ONLY = "https_only";
    private static final String KEY_BLOCK_THIRD_PARTY_COOKIES = "block_third_party_cookies";

    /** Generic boolean setting. */
    public static boolean getBoolSetting(Context c, String key, boolean def) {
        // The key is chosen by the caller and shares one namespace with every named key in this
        // file. A key such as "ad_block" would therefore read or overwrite that toggle directly.
        return prefs(c).getBoolean(key, def);
    }

    public static void setBoolSetting(Context c, String key, boolean value) {
        prefs(c).edit().putBoolean(key, value).apply();
    }

    public static boolean hasSetting(Context c, String key) {
        // Tells "never set" apart from "set to the default value", which the typed getters cannot
        // do because they return the default in both cases.
        return prefs(c).contains(key);
    }

    public static boolean isHttpsUpgradeEnabled(Context c) {
        // This flag and the ones below read literal keys with a default of true and have no
        // dedicated setters. Callers turn them off through setBoolSetting with exactly the same
        // key string.
        return getBoolSetting(c, "https_upgrade", true);
    }

    public static boolean isStripTrackingEnabled(Context c) {
        return getBoolSetting(c, "strip_tracking_params", true);
    }

    public static boolean isGpcEnabled(Context c) {
        return getBoolSetting(c, "global_privacy_control", true);
    }

    public static boolean isSensorBlockEnabled(Context c) {
        return getBoolSetting(c, "block_sensor_apis", true);
    }

    public static boolean isClipboardBlockEnabled(Context c) {
        return getBoolSetting(c, "block_clipboard_read", true);
    }

    public static String getStringSetting(Context c, String key, String def) {
        String v = prefs(c).getString(key, def);
        return v != null ? v : def;
    }

    public static void setStringSetting(Context c, String key, String value) {
        // A null value removes the key, so later getStringSetting calls return the caller's
        // default.
        prefs(c).edit().putString(key, value).apply();
    }

    public static boolean isWebrtcBlockEnabled(Context c) {
        return getBoolSetting(c, "block_webrtc", true);
    }

    public static boolean isLocalNetworkBlockEnabled(Context c) {
        return getBoolSetting(c, "block_local_network", true);
    }

    public static boolean isHttpsOnlyEnabled(Context context) {
        // Defaults to true, so HTTPS-only mode is on until a value is stored.
        return prefs(context).getBoolean(KEY_HTTPS_ONLY, true);
    }

    public static void setHttpsOnlyEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_HTTPS_ONLY, enabled).apply();
    }

    public static boolean isThirdPartyCookiesBlocked(Context context) {
        // Defaults to true, so third-party cookies count as blocked until the user stores false.
        return prefs(context).getBoolean(KEY_BLOCK_THIRD_PARTY_COOKIES, true);
    }

    public static void setThirdPartyCookiesBlocked(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_BLOCK_THIRD_PARTY_COOKIES, enabled).apply();
    }

    public static int getTextZoom(Context context) {
        // Both the stored value and the default of 100 pass through TextZoom.clamp on read, and
        // setTextZoom clamps before storing, so callers always get the clamped value.
        return TextZoom.clamp(prefs(context).getInt(KEY_TEXT_ZOOM, 100));
    }

    public static void setTextZoom(Context context, int percent) {
        prefs(context).edit().putInt(KEY_TEXT_ZOOM, TextZoom.clamp(percent)).apply();
    }

    public static String getAppearanceMode(Context context) {
        // Read and write both go through Appearance.parseMode, starting from "system" when unset.
        // A value stored by older code therefore still comes back in the parsed form.
        return Appearance.parseMode(prefs(context).getString(KEY_APPEARANCE, "system"));
    }

    public static void setAppearanceMode(Context context, String mode) {
        prefs(context).edit().putString(KEY_APPEARANCE, Appearance.parseMode(mode)).apply();
    }

    private static final String KEY_UI_TEXT_SIZE = "ui_text_size";
    private static final String KEY_FORCE_DARK = "force_dark";
    private static final String KEY_TOOLBAR_POSITION = "toolbar_position";
    private static final String KEY_HIDE_TOOLBAR_ON_SCROLL = "hide_toolbar_on_scroll";
    private static final String KEY_SEARCH_SUGGESTIONS = "search_suggestions";
    private static final String KEY_PICTURE_IN_PICTURE = "picture_in_picture";
    private static final String KEY_SESSION = "session_tabs";

    public static float getUiTextScale(Context context) {
        // Scale factor with a default of 1.0, clamped by UiTextSize.clamp both when stored and
        // when returned.
        return UiTextSize.clamp(prefs(context).getFloat(KEY_UI_TEXT_SIZE, 1.0F));
    }

    public static void setUiTextScale(Context context, float scale) {
        prefs(context).edit().putFloat(KEY_UI_TEXT_SIZE, UiTextSize.clamp(scale)).apply();
    }

    public static boolean isForceDarkEnabled(Context context) {
        // Off by default; an absent key reads as false.
        return prefs(context).getBoolean(KEY_FORCE_DARK, false);
    }

    public static void setForceDarkEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_FORCE_DARK, enabled).apply();
    }

    public static String getToolbarPosition(Context context) {
        // Stored and returned values both pass through ToolbarPosition.resolve, which starts from
        // "top" when nothing was stored.
        return ToolbarPosition.resolve(prefs(context).getString(KEY_TOOLBAR_POSITION, "top"));
    }

    public static void setToolbarPosition(Context context, String position) {
        prefs(context).edit().putString(KEY_TOOLBAR_POSITION, ToolbarPosition.resolve(position)).apply();
    }

    public static boolean isHideToolbarOnScrollEnabled(Context context) {
        // Off by default, unlike the suggestion and picture-in-picture toggles below, which
        // default to true.
        return prefs(context).getBoolean(KEY_HIDE_TOOLBAR_ON_SCROLL, false);
    }

    public static void setHideToolbarOnScrollEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_HIDE_TOOLBAR_ON_SCROLL, enabled).apply();
    }

    public static boolean isSearchSuggestionsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SEARCH_SUGGESTIONS, true);
    }

    public static void setSearchSuggestionsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SEARCH_SUGGESTIONS, enabled).apply();
    }

    public static boolean isPictureInPictureEnabled(Context context) {
        return prefs(context).getBoolean(KEY_PICTURE_IN_PICTURE, true);
    }

    public static void setPictureInPictureEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_PICTURE_IN_PICTURE, enabled).apply();
    }

    public static String getSessionJson(Context context) {
        // Raw session-tabs JSON written by the caller, or null when none was saved or after a null
        // was written.
        return prefs(context).getString(KEY_SESSION, null);
    }

    public static void setSessionJson(Context context, String json) {
        prefs(context).edit().putString(KEY_SESSION, json).apply();
    }

    private static final String KEY_ONBOARDING_SHOWN = "onboarding_shown";
    private static final String KEY_LEGAL_ACCEPTED_VERSION = "legal_accepted_version";
    private static final String KEY_LEGAL_ACCEPTED_AT = "legal_accepted_at";
    private static final String KEY_REVIEW_DECISIONS = "review_decisions";

    public static boolean isOnboardingShown(Context context) {
        // False until the caller records that onboarding was shown.
        return prefs(context).getBoolean(KEY_ONBOARDING_SHOWN, false);
    }

    public static void setOnboardingShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_ONBOARDING_SHOWN, shown).apply();
    }

    /** Last legal document version accepted (0 = never). */
    public static int getLegalAcceptedVersion(Context context) {
        // Compare with the current document version to decide whether acceptance is needed again;
        // 0 means nothing was ever accepted.
        return prefs(context).getInt(KEY_LEGAL_ACCEPTED_VERSION, 0);
    }

    public static long getLegalAcceptedAt(Context context) {
        // Timestamp written together with the version by setLegalAccepted; 0 when acceptance was
        // never recorded.
        return prefs(context).getLong(KEY_LEGAL_ACCEPTED_AT, 0L);
    }

    /** Records acceptance of the terms for the given document version. */
    @SuppressLint("ApplySharedPref")
    public static void setLegalAccepted(Context context, int version) {
        // Both keys go into one edit, so the version and its timestamp are always stored together.
        // commit() writes synchronously and blocks until the disk write finishes, and the
        // SuppressLint annotation silences the lint warning about that. The boolean result of
        // commit() is ignored.
        prefs(context).edit()
                .putInt(KEY_LEGAL_ACCEPTED_VERSION, version)
                .putLong(KEY_LEGAL_ACCEPTED_AT, System.currentTimeMillis())
                .commit();
    }

    private static final String KEY_LEGAL_SIGNUP_VERSION = "legal_signup_version";
    private static final String KEY_LEGAL_SIGNUP_AT = "legal_signup_at";

    /** Last legal document version accepted at signup (0 = never). */
    public static int getLegalSignUpVersion(Context context) {
        // Signup acceptance is tracked separately from the general legal acceptance above; 0 means
        // none was recorded.
        return prefs(context).getInt(KEY_LEGAL_SIGNUP_VERSION, 0);
    }

    public static long getLegalSignUpAt(Context context) {
        return prefs(context).getLong(KEY_LEGAL_SIGNUP_AT, 0L);
    }

    /** Records signup acceptance for the given document version. */
    @SuppressLint("ApplySharedPref")
    public static void setLegalSignUpAccepted(Context context, int version) {
        // Same single synchronous edit as setLegalAccepted, pairing the signup version with the
        // current time.
        prefs(context).edit()
                .putInt(KEY_LEGAL_SIGNUP_VERSION, version)
                .putLong(KEY_LEGAL_SIGNUP_AT, System.currentTimeMillis())
                .commit();
    }

    /** Persisted review decisions as raw JSON ("{}" when unset). */
    public static String getReviewDecisionsJson(Context context) {
        // Defaults to "{}" so callers get a JSON object string even before anything was saved.
        return prefs(context).getString(KEY_REVIEW_DECISIONS, "{}");
    }

    public static void setReviewDecisionsJson(Context context, String json) {
        // null is stored as "{}" instead of removing the key, which keeps the getter's result
        // consistent with its default.
        prefs(context).edit().putString(KEY_REVIEW_DECISIONS, json == null ? "{}" : json).apply();
    }

    // ---- Per-IP deny / allow lists ----

    private static final String KEY_FIREWALL_BLOCKED_IPS = "firewall_blocked_ips";
    private static final String KEY_FIREWALL_ALLOWED_IPS = "firewall_allowed_ips";

    public static Set<String> getBlockedIps(Context c) {
        // Returns a sorted, duplicate-free set built by ipSet; see there for the normalization
        // applied.
        return ipSet(c, KEY_FIREWALL_BLOCKED_IPS);
    }

    public static void setBlockedIps(Context c, Set<String> ips) {
        setIpSet(c, KEY_FIREWALL_BLOCKED_IPS, ips);
    }

    public static Set<String> getAllowedIps(Context c) {
        return ipSet(c, KEY_FIREWALL_ALLOWED_IPS);
    }

    public static void setAllowedIps(Context c, Set<String> ips) {
        setIpSet(c, KEY_FIREWALL_ALLOWED_IPS, ips);
    }

    private static java.util.Set<String> ipSet(Context c, String key) {
        java.util.Set<String> out = new java.util.TreeSet<>();
        String json = prefs(c).getString(key, null);
        if (json == null) {
            return out;
        }
        try {
            org.json.JSONArray a = new org.json.JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                String ip = a.optString(i).trim().toLowerCase(java.util.Locale.US);
                if (!ip.isEmpty()) {
                    if (ip.contains(":")) {
                        ip = PacketUtils.normalizeIp(ip);
                    }
                    out.add(ip);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Applies the same trim, lowercase and ':'-based normalization as ipSet before writing, so
     * stored values match what the getter returns. A null set writes "[]" instead of removing the
     * key, and null or blank elements are skipped.
     */
    private static void setIpSet(Context c, String key, java.util.Set<String> ips) {
        org.json.JSONArray a = new org.json.JSONArray();
        if (ips != null) {
            for (String ip : ips) {
                String v = ip == null ? "" : ip.trim().toLowerCase(java.util.Locale.US);
                if (v.isEmpty()) {
                    continue;
                }
                if (v.contains(":")) {
                    v = PacketUtils.normalizeIp(v);
                }
                a.put(v);
            }
        }
        prefs(c).edit().putString(key, a.toString()).apply();
    }

    // ---- Allow-once domains ----

    private static final String KEY_ALLOW_ONCE_DOMAINS = "allow_once_domains";

    public static String getAllowOnceJson(Context c) {
        // Raw JSON object of allow-once domains, "{}" when unset; the setter also maps null to
        // "{}".
        return prefs(c).getString(KEY_ALLOW_ONCE_DOMAINS, "{}");
    }

    public static void setAllowOnceJson(Context c, String json) {
        prefs(c).edit().putString(KEY_ALLOW_ONCE_DOMAINS, json == null ? "{}" : json).apply();
    }

    // ---- Firewall settings ----

    private static final String KEY_FIREWALL_ENABLED = "firewall_enabled";
    private static final String KEY_FIREWALL_INTENT_AT = "firewall_intent_at";
    private static final String KEY_FIREWALL_CUSTOM_DOMAINS = "firewall_custom_domains";
    private static final String KEY_FIREWALL_BLOCKED_APPS = "firewall_blocked_apps";
    private static final String KEY_FIREWALL_LOG = "firewall_log";
    private static final String KEY_FIREWALL_MODE = "firewall_mode";
    private static final String KEY_FIREWALL_NEXT_SEQ = "firewall_next_seq";
    private static final String KEY_BLOCK_DOH = "block_doh";
    private static final String KEY_FAIL_CLOSED = "fail_closed";
    private static final String KEY_FIREWALL_ALLOWED_DOMAINS = "firewall_allowed_domains";

    public static boolean isFirewallEnabled(Context context) {
        // Off until setFirewallEnabled(true) is stored.
        return prefs(context).getBoolean(KEY_FIREWALL_ENABLED, false);
    }

    /**
     * Records the firewall intent; enabling stamps the time, disabling clears it.
     */
    public static void setFirewallEnabled(Context context, boolean enabled) {
        // The flag and the timestamp change in one editor, so the in-memory state never shows one
        // without the other.
        SharedPreferences.Editor editor = prefs(context).edit()
                .putBoolean(KEY_FIREWALL_ENABLED, enabled);
        if (enabled) {
            editor.putLong(KEY_FIREWALL_INTENT_AT, System.currentTimeMillis());
        } else {
            // Removing the key makes getFirewallIntentAt return 0 while the firewall is marked
            // off.
            editor.remove(KEY_FIREWALL_INTENT_AT);
        }
        editor.apply();
    }

    /** When the firewall was last enabled, or 0. */
    public static long getFirewallIntentAt(Context context) {
        return prefs(context).getLong(KEY_FIREWALL_INTENT_AT, 0L);
    }

    public static Set<String> getCustomBlockedDomains(Context context) {
        // Domains are trimmed, lowercased with Locale.US, stripped of empties and sorted by the
        // TreeSet. The setter stores the set as given, so a mixed-case entry is stored that way
        // and is only lowercased the next time it is read here.
        Set<String> out = new TreeSet<>();
        String json = prefs(context).getString(KEY_FIREWALL_CUSTOM_DOMAINS, null);
        if (json == null) {
            return out;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                String d = array.optString(i).trim().toLowerCase(Locale.US);
                if (!d.isEmpty()) {
                    out.add(d);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void setCustomBlockedDomains(Context context, Set<String> domains) {
        JSONArray array = new JSONArray();
        // Writes the elements in the set's iteration order without trimming or lowercasing; the
        // getter applies that cleanup on read.
        for (String d : domains) {
            array.put(d);
        }
        prefs(context).edit().putString(KEY_FIREWALL_CUSTOM_DOMAINS, array.toString()).apply();
    }

    public static Set<String> getBlockedApps(Context context) {
        // Package names are trimmed but not lowercased, since Android package names are
        // case-sensitive.
        Set<String> out = new TreeSet<>();
        String json = prefs(context).getString(KEY_FIREWALL_BLOCKED_APPS, null);
        if (json == null) {
            return out;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                String pkg = array.optString(i).trim();
                if (!pkg.isEmpty()) {
                    out.add(pkg);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void setBlockedApps(Context context, Set<String> packages) {
        JSONArray array = new JSONArray();
        for (String p : packages) {
            array.put(p);
        }
        prefs(context).edit().putString(KEY_FIREWALL_BLOCKED_APPS, array.toString()).apply();
    }

    public static String getFirewallMode(Context context) {
        // Stored and returned values both pass through FirewallMode.parseMode, starting from
        // "balanced" when nothing was stored.
        return FirewallMode.parseMode(prefs(context).getString(KEY_FIREWALL_MODE, "balanced"));
    }

    public static void setFirewallMode(Context context, String mode) {
        prefs(context).edit().putString(KEY_FIREWALL_MODE, FirewallMode.parseMode(mode)).apply();
    }

    public static boolean isBlockDohEnabled(Context context) {
        // On by default, as is fail-closed below.
        return prefs(context).getBoolean(KEY_BLOCK_DOH, true);
    }

    public static void setBlockDohEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_BLOCK_DOH, enabled).apply();
    }

    public static boolean isFailClosedEnabled(Context context) {
        return prefs(context).getBoolean(KEY_FAIL_CLOSED, true);
    }

    public static void setFailClosedEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_FAIL_CLOSED, enabled).apply();
    }

    public static Set<String> getAllowedDomains(Context context) {
        // Same read rules as getCustomBlockedDomains: trimmed, lowercased with Locale.US, empties
        // dropped, sorted and deduplicated.
        Set<String> out = new TreeSet<>();
        String json = prefs(context).getString(KEY_FIREWALL_ALLOWED_DOMAINS, null);
        if (json == null) {
            return out;
        }
        try {
            org.json.JSONArray a = new org.json.JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                String d = a.optString(i).trim().toLowerCase(java.util.Locale.US);
                if (!d.isEmpty()) {
                    out.add(d);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void setAllowedDomains(Context context, Set<String> domains) {
        org.json.JSONArray a = new org.json.JSONArray();
        // Stored as given; lowercasing and trimming happen only in getAllowedDomains.
        for (String d : domains) {
            a.put(d);
        }
        prefs(context).edit().putString(KEY_FIREWALL_ALLOWED_DOMAINS, a.toString()).apply();
    }

    // ---- Weekly summary ----

    private static final String KEY_WEEKLY_SUMMARY = "weekly_summary";
    private static final String KEY_WEEKLY_SUMMARY_LAST_SENT = "weekly_summary_last_sent";

    public static boolean isWeeklySummaryEnabled(Context context) {
        // Off by default; the last-sent time below is 0 until a send is recorded.
        return prefs(context).getBoolean(KEY_WEEKLY_SUMMARY, false);
    }

    public static void setWeeklySummaryEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_WEEKLY_SUMMARY, enabled).apply();
    }

    public static long getWeeklySummaryLastSentMs(Context context) {
        return prefs(context).getLong(KEY_WEEKLY_SUMMARY_LAST_SENT, 0L);
    }

    public static void setWeeklySummaryLastSentMs(Context context, long ms) {
        prefs(context).edit().putLong(KEY_WEEKLY_SUMMARY_LAST_SENT, ms).apply();
    }

    // ---- Background security checks ----

    private static final String KEY_SECURITY_CHECKS_ENABLED = "background_security_checks";
    private static final String KEY_SECURITY_LAST_CHECK = "security_last_check_ms";
    private static final String KEY_SECURITY_FINDINGS = "security_findings_json";
    private static final String KEY_SECURITY_LOG = "security_log_json";
    private static final String KEY_SECURITY_DNS_SIGNATURE = "security_dns_signature";
    private static final String KEY_SECURITY_ESCALATED = "security_escalated_keys";
    private static final String KEY_SECURITY_LAST_RESTART = "security_last_firewall_restart_ms";
    private static final String KEY_NETWORK_PROFILES = "network_profiles";
    private static final String KEY_CURRENT_PROFILE = "current_profile_id";
    private static final String KEY_PROFILE_AUTO_SWITCH = "profile_auto_switch";
    private static final String KEY_PROFILE_MANUAL_HOLD = "profile_manual_hold";

    public static boolean isSecurityChecksEnabled(Context context) {
        // On by default; an absent key reads as true.
        return prefs(context).getBoolean(KEY_SECURITY_CHECKS_ENABLED, true);
    }

    public static void setSecurityChecksEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SECURITY_CHECKS_ENABLED, enabled).apply();
    }

    public static long getSecurityLastCheckMs(Context context) {
        return prefs(context).getLong(KEY_SECURITY_LAST_CHECK, 0L);
    }

    public static void setSecurityLastCheckMs(Context context, long ms) {
        prefs(context).edit().putLong(KEY_SECURITY_LAST_CHECK, ms).apply();
    }

    public static String getSecurityFindingsJson(Context context) {
        // Raw findings JSON, null when none was stored; writing null removes the key.
        return prefs(context).getString(KEY_SECURITY_FINDINGS, null);
    }

    public static void setSecurityFindingsJson(Context context, String json) {
        prefs(context).edit().putString(KEY_SECURITY_FINDINGS, json).apply();
    }

    public static String getSecurityLogJson(Context context) {
        // Raw security-log JSON, null when unset.
        return prefs(context).getString(KEY_SECURITY_LOG, null);
    }

    public static void setSecurityLogJson(Context context, String json) {
        prefs(context).edit().putString(KEY_SECURITY_LOG, json).apply();
    }

    public static String getSecurityDnsSignature(Context context) {
        // Stored signature string, null until first recorded.
        return prefs(context).getString(KEY_SECURITY_DNS_SIGNATURE, null);
    }

    public static void setSecurityDnsSignature(Context context, String signature) {
        prefs(context).edit().putString(KEY_SECURITY_DNS_SIGNATURE, signature).apply();
    }

    /** Security finding keys that were already escalated. */
    public static java.util.Set<String> getSecurityEscalatedKeys(Context context) {
        // Returns a HashSet, so iteration order is unspecified. Keys are kept exactly as stored:
        // only empty strings are dropped, with no trimming or case change, unlike the IP and
        // domain sets.
        java.util.Set<String> out = new java.util.HashSet<>();
        String json = prefs(context).getString(KEY_SECURITY_ESCALATED, null);
        if (json == null) {
            return out;
        }
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                String k = a.optString(i);
                if (!k.isEmpty()) {
                    out.add(k);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void setSecurityEscalatedKeys(Context context, java.util.Set<String> keys) {
        JSONArray a = new JSONArray();
        // Written in the set's iteration order; the reader does not depend on order.
        for (String k : keys) {
            a.put(k);
        }
        prefs(context).edit().putString(KEY_SECURITY_ESCALATED, a.toString()).apply();
    }

    public static long getSecurityLastRestartMs(Context context) {
        // 0 when no restart was recorded.
        return prefs(context).getLong(KEY_SECURITY_LAST_RESTART, 0L);
    }

    public static void setSecurityLastRestartMs(Context context, long ms) {
        prefs(context).edit().putLong(KEY_SECURITY_LAST_RESTART, ms).apply();
    }

    // ---- Network profiles ----

    public static String getNetworkProfilesJson(Context context) {
        // Raw profiles JSON, or null when never saved or after a null was written.
        return prefs(context).getString(KEY_NETWORK_PROFILES, null);
    }

    public static void setNetworkProfilesJson(Context context, String json) {
        // null removes the key instead of storing anything, so the getter returns null exactly as
        // on a fresh install.
        if (json == null) {
            prefs(context).edit().remove(KEY_NETWORK_PROFILES).apply();
        } else {
            prefs(context).edit().putString(KEY_NETWORK_PROFILES, json).apply();
        }
    }

    public static String getCurrentProfileId(Context context) {
        // null means no current profile is selected.
        return prefs(context).getString(KEY_CURRENT_PROFILE, null);
    }

    public static void setCurrentProfileId(Context context, String id) {
        // Same null-removes-key rule as setNetworkProfilesJson.
        if (id == null) {
            prefs(context).edit().remove(KEY_CURRENT_PROFILE).apply();
        } else {
            prefs(context).edit().putString(KEY_CURRENT_PROFILE, id).apply();
        }
    }

    public static boolean isProfileAutoSwitchEnabled(Context context) {
        // Auto-switch defaults to on, while the manual hold below defaults to off.
        return prefs(context).getBoolean(KEY_PROFILE_AUTO_SWITCH, true);
    }

    public static void setProfileAutoSwitchEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_PROFILE_AUTO_SWITCH, enabled).apply();
    }

    public static boolean isProfileManualHold(Context context) {
        return prefs(context).getBoolean(KEY_PROFILE_MANUAL_HOLD, false);
    }

    public static void setProfileManualHold(Context context, boolean hold) {
        prefs(context).edit().putBoolean(KEY_PROFILE_MANUAL_HOLD, hold).apply();
    }

    // ---- Crash reporting (off until the user enables it) ----

    private static final String KEY_CRASH_REPORT = "crash_report_enabled";

    public static boolean isCrashReportEnabled(Context context) {
        // Defaults to false, so the stored flag stays off until the user enables it.
        return prefs(context).getBoolean(KEY_CRASH_REPORT, false);
    }

    public static void setCrashReportEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_CRASH_REPORT, enabled).apply();
    }

    // ---- IPv6 (off by default) ----

    private static final String KEY_IPV6_ENABLED = "ipv6_enabled";

    public static boolean isIpv6Enabled(Context context) {
        // Defaults to false when the key is absent.
        return prefs(context).getBoolean(KEY_IPV6_ENABLED, false);
    }

    public static void setIpv6Enabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_IPV6_ENABLED, enabled).apply();
    }

    // ---- Relay certificate pins ----

    private static final String KEY_RELAY_PINS = "relay_pins";

    /** The pinned list, or null if never pinned or no stored pin is valid. */
    public static List<String> getRelayPins(Context context) {
        // Returns only pins that pass RelayPinning.isValidPin. null stands for every "no pins"
        // case: never stored, nothing valid, or unparsable JSON. For example, a stored array of
        // one invalid and one valid pin returns a one-element list.
        String json = prefs(context).getString(KEY_RELAY_PINS, null);
        if (json == null) {
            return null;
        }
        try {
            JSONArray a = new JSONArray(json);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                String p = a.optString(i);
                if (RelayPinning.isValidPin(p)) {
                    out.add(p);
                }
            }
            // An empty result is turned into null so callers check a single condition.
            return out.isEmpty() ? null : out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Stores the valid pins; null/empty clears them. */
    public static void setRelayPins(Context context, List<String> pins) {
        // Clearing removes the key, which the getter reports as null.
        if (pins == null || pins.isEmpty()) {
            prefs(context).edit().remove(KEY_RELAY_PINS).apply();
            return;
        }
        // Invalid pins are filtered before writing. If every pin is invalid, "[]" is stored, and
        // getRelayPins reads that back as null.
        JSONArray a = new JSONArray();
        for (String p : pins) {
            if (RelayPinning.isValidPin(p)) {
                a.put(p);
            }
        }
        prefs(context).edit().putString(KEY_RELAY_PINS, a.toString()).apply();
    }

    // ---- Device identity + blocklist source ----

    private static final String KEY_DEVICE_ID = "relay_device_id";

    /** Stable per-install identifier (created on first use). */
    public static String getOrCreateDeviceId(Context context) {
        // An empty stored value is treated like a missing one, and a new random UUID is generated.
        // Because apply() updates memory at once, later calls in the same process return the same
        // id.
        String id = prefs(context).getString(KEY_DEVICE_ID, null);
        if (id == null || id.isEmpty()) {
            id = java.util.UUID.randomUUID().toString();
            prefs(context).edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    private static final String KEY_BLOCKLIST_SOURCE = "blocklist_source";
    private static final String KEY_BLOCKLIST_UPDATED_MS = "blocklist_updated_ms";
    private static final String KEY_BLOCKLIST_LAST_ATTEMPT_MS = "blocklist_last_attempt_ms";
    private static final String KEY_BLOCKLIST_LAST_RESULT = "blocklist_last_result";

    public static String getBlocklistSource(Context context) {
        // Source string as stored; null when none was chosen.
        return prefs(context).getString(KEY_BLOCKLIST_SOURCE, null);
    }

    public static void setBlocklistSource(Context context, String source) {
        prefs(context).edit().putString(KEY_BLOCKLIST_SOURCE, source).apply();
    }

    /** Last blocklist update (0 = never). */
    public static long getBlocklistUpdatedMs(Context context) {
        // Time of the last successful update; set separately from the attempt time below.
        return prefs(context).getLong(KEY_BLOCKLIST_UPDATED_MS, 0L);
    }

    public static void setBlocklistUpdatedMs(Context context, long ms) {
        prefs(context).edit().putLong(KEY_BLOCKLIST_UPDATED_MS, ms).apply();
    }

    /** Last attempted blocklist update (0 = never). */
    public static long getBlocklistLastAttemptMs(Context context) {
        // Updated per attempt whether or not it succeeded, so comparing it with
        // getBlocklistUpdatedMs shows whether the last try failed.
        return prefs(context).getLong(KEY_BLOCKLIST_LAST_ATTEMPT_MS, 0L);
    }

    public static void setBlocklistLastAttemptMs(Context context, long ms) {
        prefs(context).edit().putLong(KEY_BLOCKLIST_LAST_ATTEMPT_MS, ms).apply();
    }

    /** Result of the last blocklist update attempt. */
    public static String getBlocklistLastResult(Context context) {
        // Free-form result string, null until a first attempt is recorded.
        return prefs(context).getString(KEY_BLOCKLIST_LAST_RESULT, null);
    }

    public static void setBlocklistLastResult(Context context, String result) {
        prefs(context).edit().putString(KEY_BLOCKLIST_LAST_RESULT, result).apply();
    }

    // ---- Firewall audit log ----

    public static java.util.List<com.velnovio.browser.FirewallLog.Event> getFirewallLog(Context context) {
        // Rebuilds FirewallLog.Event objects from compact keys: t time, a app, d dest, p proto,
        // port, b blocked, s seq, n note. A missing "s" becomes 0 and a missing "n" becomes null
        // through the explicit fallbacks. A parse failure returns the events read so far.
        java.util.List<com.velnovio.browser.FirewallLog.Event> out = new java.util.ArrayList<>();
        String json = prefs(context).getString(KEY_FIREWALL_LOG, null);
        if (json == null) {
            return out;
        }
        try {
            org.json.JSONArray a = new org.json.JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONObject o = a.getJSONObject(i);
                out.add(new com.velnovio.browser.FirewallLog.Event(
                        o.optLong("t"), o.optString("a"), o.optString("d"),
                        o.optString("p"), o.optInt("port"), o.optBoolean("b"),
                        o.optLong("s", 0L), o.optString("n", null)));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Persists at most the last 1000 events. */
    public static void setFirewallLog(Context context, java.util.List<com.velnovio.browser.FirewallLog.Event> events) {
        org.json.JSONArray a = new org.json.JSONArray();
        try {
            // Keeps the tail of the list, the last elements appended. For example, with 1200
            // events start is 200, and indices 200 to 1199 are written.
            int start = Math.max(0, events.size() - FirewallLog.MAX_EVENTS);
            for (int i = start; i < events.size(); i++) {
                com.velnovio.browser.FirewallLog.Event e = events.get(i);
                org.json.JSONObject o = new org.json.JSONObject().put("t", e.time).put("a", e.app).put("d", e.dest)
                        .put("p", e.proto).put("port", e.port).put("b", e.blocked).put("s", e.seq);
                // The note key is left out when null, and getFirewallLog's null fallback restores
                // it as null.
                if (e.note != null) {
                    o.put("n", e.note);
                }
                a.put(o);
            }
        } catch (Exception ignored) {
        }
        // Replaces the whole stored log; events that fell outside the last 1000 are gone.
        prefs(context).edit().putString(KEY_FIREWALL_LOG, a.toString()).apply();
    }

    /** Next firewall-log sequence number (0 = first ever). */
    public static long getFirewallNextSeq(Context context) {
        // The caller reads this, uses it and stores the incremented value with setFirewallNextSeq.
        // It is 0 before any event was numbered.
        return prefs(context).getLong(KEY_FIREWALL_NEXT_SEQ, 0L);
    }

    public static void setFirewallNextSeq(Context context, long next) {
        prefs(context).edit().putLong(KEY_FIREWALL_NEXT_SEQ, next).apply();
    }

    // ---- Local debug log ----

    private static final String KEY_APP_DEBUG_LOG = "app_debug_log";

    public static java.util.List<com.velnovio.browser.AppLog.Entry> getAppDebugLog(Context context) {
        java.util.List<com.velnovio.browser.AppLog.Entry> out = new java.util.ArrayList<>();
        String json = prefs(context).getString(KEY_APP_DEBUG_LOG, null);
        if (json == null) {
            return out;
        }
        try {
            org.json.JSONArray a = new org.json.JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                org.json.JSONObject o = a.getJSONObject(i);
                // Each entry is stored as {"t":time,"tag":tag,"m":message}; missing fields become
                // 0 or "".
                out.add(new com.velnovio.browser.AppLog.Entry(o.optLong("t"), o.optString("tag"), o.optString("m")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Persists at most the last 500 entries. */
    public static void setAppDebugLog(Context context, java.util.List<com.velnovio.browser.AppLog.Entry> entries) {
        org.json.JSONArray a = new org.json.JSONArray();
        try {
            // Keeps the last 500 entries. For example, 300 entries give start 0 and all are
            // written, while 650 give start 150.
            int start = Math.max(0, entries.size() - AppLog.MAX_ENTRIES);
            for (int i = start; i < entries.size(); i++) {
                com.velnovio.browser.AppLog.Entry e = entries.get(i);
                a.put(new org.json.JSONObject().put("t", e.time).put("tag", e.tag).put("m", e.message));
            }
        } catch (Exception ignored) {
        }
        prefs(context).edit().putString(KEY_APP_DEBUG_LOG, a.toString()).apply();
    }

    // ---- Bookmark folders & per-site permissions ----

    private static final String KEY_BOOKMARK_FOLDERS = "bookmark_folders";
    private static final String KEY_CLEAR_ON_EXIT = "clear_on_exit";
    private static final String KEY_SITE_PERMISSIONS = "site_permissions";
    private static final String KEY_SITE_TEXT_SIZE = "site_text_size";

    /** Bookmark folders as the raw preference value (never null). */
    public static String getBookmarkFoldersRaw(Context context) {
        // Raw folder list with "" as the default; the setter also maps null to "", so this never
        // returns null.
        return prefs(context).getString(KEY_BOOKMARK_FOLDERS, "");
    }

    public static void setBookmarkFoldersRaw(Context context, String raw) {
        prefs(context).edit().putString(KEY_BOOKMARK_FOLDERS, raw == null ? "" : raw).apply();
    }

    /** A bookmark belongs to a folder ("" = unfiled). */
    public static final class Bookmark {
        /**
         * Title as given; addBookmark replaces a null or empty title with the URL before
         * constructing.
         */
        public final String title;
        /**
         * Identity of a bookmark: add, move, remove and lookup all match on this exact string.
         */
        public final String url;
        /**
         * "" means unfiled; never null, because the constructor maps null to "".
         */
        public final String folder;

        public Bookmark(String title, String url) {
            // Creates an unfiled bookmark.
            this(title, url, "");
        }

        public Bookmark(String title, String url, String folder) {
            this.title = title;
            this.url = url;
            // Normalizing null to "" lets the folder methods call b.folder.equals(...) without a
            // null check.
            this.folder = folder == null ? "" : folder;
        }
    }

    public static boolean isClearOnExitEnabled(Context context) {
        // Off by default.
        return prefs(context).getBoolean(KEY_CLEAR_ON_EXIT, false);
    }

    public static void setClearOnExitEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_CLEAR_ON_EXIT, enabled).apply();
    }

    /** Per-site permission overrides as the raw pref value (never null). */
    public static String getSitePermissionsRaw(Context context) {
        // Raw per-site permission string, "" when unset; its format belongs to the caller.
        return prefs(context).getString(KEY_SITE_PERMISSIONS, "");
    }

    public static void setSitePermissionsRaw(Context context, String raw) {
        prefs(context).edit().putString(KEY_SITE_PERMISSIONS, raw == null ? "" : raw).apply();
    }

    /** Per-site text-size overrides as the raw pref value (never null). */
    public static String getSiteTextSizeRaw(Context context) {
        // Raw per-site text-size string, "" when unset, with null mapped to "" on write.
        return prefs(context).getString(KEY_SITE_TEXT_SIZE, "");
    }

    public static void setSiteTextSizeRaw(Context context, String raw) {
        prefs(context).edit().putString(KEY_SITE_TEXT_SIZE, raw == null ? "" : raw).apply();
    }

    // ---- Saved pages ----

    private static final String KEY_SAVED_PAGES = "saved_pages";

    /** Saved-page records as the raw pref value (never null). */
    public static String getSavedPagesRaw(Context context) {
        // Raw saved-page records, "" when unset, with null mapped to "" on write.
        return prefs(context).getString(KEY_SAVED_PAGES, "");
    }

    public static void setSavedPagesRaw(Context context, String raw) {
        prefs(context).edit().putString(KEY_SAVED_PAGES, raw == null ? "" : raw).apply();
    }

    // ---- Home screen (hidden built-in shortcuts) ----

    private static final String KEY_HOME_HIDDEN_SHORTCUTS = "home_hidden_shortcuts";

    /** Hidden built-in shortcuts as the raw pref value (never null). */
    public static String getHomeHiddenShortcutsRaw(Context context) {
        // Raw list of hidden built-in shortcuts, "" when unset.
        return prefs(context).getString(KEY_HOME_HIDDEN_SHORTCUTS, "");
    }

    public static void setHomeHiddenShortcutsRaw(Context context, String raw) {
        prefs(context).edit().putString(KEY_HOME_HIDDEN_SHORTCUTS, raw == null ? "" : raw).apply();
    }

    // ---- Recent searches ----

    private static final String KEY_RECENT_SEARCHES = "recent_searches";

    /** Recent searches as the raw pref value (never null). */
    public static String getRecentSearchesRaw(Context context) {
        // Raw recent-search string, "" when unset; the setter maps null to "".
        return prefs(context).getString(KEY_RECENT_SEARCHES, "");
    }

    public static void setRecentSearchesRaw(Context context, String raw) {
        prefs(context).edit().putString(KEY_RECENT_SEARCHES, raw == null ? "" : raw).apply();
    }

    // ---- Proxy profiles + selection ----

    private static final String KEY_PROXY_PROFILES = "proxy_profiles";
    private static final String KEY_PROXY_SELECTION = "proxy_selection";

    /** Saved profiles as the raw JSON string (null = never saved). */
    public static String getProxyProfilesJson(Context context) {
        // Unlike the raw getters above, this returns null rather than "" when nothing was saved.
        return prefs(context).getString(KEY_PROXY_PROFILES, null);
    }

    public static void setProxyProfilesJson(Context context, String json) {
        prefs(context).edit().putString(KEY_PROXY_PROFILES, json).apply();
    }

    public static java.util.List<com.velnovio.browser.ProxyProfiles.Profile> getProxyProfiles(Context context) {
        // Passes the raw string, possibly null, straight to ProxyProfiles.decode, which defines
        // how a missing value is handled.
        return com.velnovio.browser.ProxyProfiles.decode(getProxyProfilesJson(context));
    }

    public static void setProxyProfiles(Context context,
            java.util.List<com.velnovio.browser.ProxyProfiles.Profile> profiles) {
        // Encodes through ProxyProfiles.encode and stores the result under the same key that
        // getProxyProfilesJson reads.
        setProxyProfilesJson(context, com.velnovio.browser.ProxyProfiles.encode(profiles));
    }

    /** Persisted selection token (default "off"). */
    public static String getProxySelection(Context context) {
        // Defaults to the token "off" when nothing was stored; writing null removes the key, so
        // the default comes back.
        return prefs(context).getString(KEY_PROXY_SELECTION, "off");
    }

    public static void setProxySelection(Context context, String selection) {
        prefs(context).edit().putString(KEY_PROXY_SELECTION, selection).apply();
    }

    // ---- Search engine ----

    private static final String KEY_SEARCH_ENGINE = "search_engine";
    private static final String KEY_SEARCH_ENGINE_CUSTOM_URL = "search_engine_custom_url";
    private static final String KEY_SEARCH_PICKER_SHOWN = "search_picker_shown";

    /** Selected engine id (default "google"). */
    public static String getSearchEngineId(Context context) {
        // The default engine id is returned when unset.
        return prefs(context).getString(KEY_SEARCH_ENGINE, "google");
    }

    public static void setSearchEngineId(Context context, String id) {
        // A null id is stored as the same default, so this key always holds a value after any
        // write.
        prefs(context).edit().putString(KEY_SEARCH_ENGINE, id == null ? "google" : id).apply();
    }

    public static String getCustomSearchUrl(Context context) {
        // Custom URL template, or null when none was stored.
        return prefs(context).getString(KEY_SEARCH_ENGINE_CUSTOM_URL, null);
    }

    public static void setCustomSearchUrl(Context context, String template) {
        prefs(context).edit().putString(KEY_SEARCH_ENGINE_CUSTOM_URL, template).apply();
    }

    /** Whether the engine picker was shown. */
    public static boolean isSearchPickerShown(Context context) {
        // False until the picker is recorded as shown.
        return prefs(context).getBoolean(KEY_SEARCH_PICKER_SHOWN, false);
    }

    public static void setSearchPickerShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_SEARCH_PICKER_SHOWN, shown).apply();
    }

    // ---- Desktop site by default ----

    private static final String KEY_DESKTOP_DEFAULT = "desktop_site_default";

    public static boolean isDesktopSiteDefault(Context context) {
        // Off by default.
        return prefs(context).getBoolean(KEY_DESKTOP_DEFAULT, false);
    }

    public static void setDesktopSiteDefault(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_DESKTOP_DEFAULT, enabled).apply();
    }

    // ---- Default-browser prompt (one-time) ----

    private static final String KEY_DEFAULT_BROWSER_PROMPT_DONE = "default_browser_prompt_done";

    public static boolean isDefaultBrowserPromptDone(Context context) {
        // False until the one-time prompt is recorded as done.
        return prefs(context).getBoolean(KEY_DEFAULT_BROWSER_PROMPT_DONE, false);
    }

    public static void setDefaultBrowserPromptDone(Context context, boolean done) {
        prefs(context).edit().putBoolean(KEY_DEFAULT_BROWSER_PROMPT_DONE, done).apply();
    }

    // ================= Auto-update =================

    private static final String KEY_UPDATE_LAST_ATTEMPT = "update_last_attempt";
    private static final String KEY_UPDATE_LAST_SUCCESS = "update_last_success";
    private static final String KEY_UPDATE_LATEST_CODE = "update_latest_code";
    private static final String KEY_UPDATE_LATEST_NAME = "update_latest_name";
    private static final String KEY_UPDATE_LATEST_URL = "update_latest_url";
    private static final String KEY_UPDATE_LATEST_SIZE = "update_latest_size";
    private static final String KEY_UPDATE_LATEST_SHA = "update_latest_sha";
    private static final String KEY_UPDATE_DOWNLOADED_CODE = "update_downloaded_code";
    private static final String KEY_UPDATE_DISMISSED_CODE = "update_dismissed_code";
    private static final String KEY_UPDATE_WIFI_APPROVED_CODE = "update_wifi_approved_code";
    private static final String KEY_UPDATE_LAST_RESULT = "update_last_result";

    public static long getUpdateLastAttempt(Context c) {
        // 0 means no update check was attempted; the success time below has the same default.
        return prefs(c).getLong(KEY_UPDATE_LAST_ATTEMPT, 0L);
    }

    public static void setUpdateLastAttempt(Context c, long ms) {
        prefs(c).edit().putLong(KEY_UPDATE_LAST_ATTEMPT, ms).apply();
    }

    public static long getUpdateLastSuccess(Context c) {
        return prefs(c).getLong(KEY_UPDATE_LAST_SUCCESS, 0L);
    }

    public static void setUpdateLastSuccess(Context c, long ms) {
        prefs(c).edit().putLong(KEY_UPDATE_LAST_SUCCESS, ms).apply();
    }

    public static int getUpdateLatestCode(Context c) {
        // 0 when no latest version was recorded; written only through setUpdateLatest.
        return prefs(c).getInt(KEY_UPDATE_LATEST_CODE, 0);
    }

    public static String getUpdateLatestName(Context c) {
        return prefs(c).getString(KEY_UPDATE_LATEST_NAME, null);
    }

    public static String getUpdateLatestUrl(Context c) {
        return prefs(c).getString(KEY_UPDATE_LATEST_URL, null);
    }

    public static long getUpdateLatestSize(Context c) {
        return prefs(c).getLong(KEY_UPDATE_LATEST_SIZE, 0L);
    }

    public static String getUpdateLatestSha(Context c) {
        return prefs(c).getString(KEY_UPDATE_LATEST_SHA, null);
    }

    /** Persists the latest update info in one write. */
    public static void setUpdateLatest(Context c, int code, String name, String url, long size, String sha256) {
        // All five fields go into one editor, so in memory a version code is never paired with a
        // URL, size or hash from an earlier check.
        prefs(c).edit()
                .putInt(KEY_UPDATE_LATEST_CODE, code)
                .putString(KEY_UPDATE_LATEST_NAME, name)
                .putString(KEY_UPDATE_LATEST_URL, url)
                .putLong(KEY_UPDATE_LATEST_SIZE, size)
                .putString(KEY_UPDATE_LATEST_SHA, sha256)
                .apply();
    }

    public static int getUpdateDownloadedCode(Context c) {
        // 0 when no download was recorded; callers can compare this with getUpdateLatestCode.
        return prefs(c).getInt(KEY_UPDATE_DOWNLOADED_CODE, 0);
    }

    public static void setUpdateDownloadedCode(Context c, int code) {
        prefs(c).edit().putInt(KEY_UPDATE_DOWNLOADED_CODE, code).apply();
    }

    public static int getUpdateDismissedCode(Context c) {
        // Version code the user dismissed, 0 when none.
        return prefs(c).getInt(KEY_UPDATE_DISMISSED_CODE, 0);
    }

    public static void setUpdateDismissedCode(Context c, int code) {
        prefs(c).edit().putInt(KEY_UPDATE_DISMISSED_CODE, code).apply();
    }

    public static int getUpdateWifiApprovedCode(Context c) {
        // Version code approved for download over Wi-Fi, 0 when none.
        return prefs(c).getInt(KEY_UPDATE_WIFI_APPROVED_CODE, 0);
    }

    public static void setUpdateWifiApprovedCode(Context c, int code) {
        prefs(c).edit().putInt(KEY_UPDATE_WIFI_APPROVED_CODE, code).apply();
    }

    /** Result of the last update check (null = never checked). */
    public static String getUpdateLastResult(Context c) {
        // Free-form result string; null means no check was ever recorded.
        return prefs(c).getString(KEY_UPDATE_LAST_RESULT, null);
    }

    public static void setUpdateLastResult(Context c, String result) {
        prefs(c).edit().putString(KEY_UPDATE_LAST_RESULT, result).apply();
    }
}
