/*
 * Holds one process-wide deny-list of lower-cased host names in an atomic reference and answers
 * whether a URL or host falls under it. Until loadAsync or reloadAsync has published a set from
 * its background thread, every lookup answers false. The loader keeps the downloaded file when
 * loadDownloaded returns it, otherwise parses the bundled asset, and records which source won
 * through Stores. isBlocked reduces a URL to its host with hostOf, runs the host and its parent
 * domains through isBlockedHostBundled, then consults the strict lists only when they are enabled;
 * emptyResponse is the reply served in place of a blocked request.
 */
package com.velnovio.browser;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Small on-device ad/tracker host blocker.
 *
 * Loads a deny-list (a downloaded one if present and sane, otherwise the
 * bundled assets/adblock-hosts.txt) once, in a background thread, and answers
 * whether a URL's host (or any parent of it) is blocked.
 * Subdomain-aware: "ads.example.com" matches an entry of "example.com".
 *
 * Thread-safe: the host set is built fully before being swapped in atomically
 * and is not modified afterwards; isBlocked is safe to call from whatever
 * thread shouldInterceptRequest runs on.
 */
public final class AdBlocker {

    /** Default shipped list. */
    private static final String ASSET_PATH = "adblock-hosts.txt";
    /** Fresher downloaded list (internal storage). */
    private static final String DOWNLOADED_FILE = "blocklist-downloaded.txt";

    /**
     * Null until the first load publishes a set; each load fills a fresh HashSet completely before
     * a single set call, so readers see either the previous complete set or the new one.
     */
    private static final AtomicReference<Set<String>> HOSTS = new AtomicReference<>();

    private AdBlocker() {}

    /** Kick off a background load. Idempotent — safe to call repeatedly. */
    public static void loadAsync(Context context) { loadAsync(context, false); }

    /**
     * Force a reload from the best available list (used after a blocklist update
     * downloads a fresher file). Re-reads downloaded-over-bundled.
     */
    public static void reloadAsync(Context context) { loadAsync(context, true); }

    private static void loadAsync(Context context, boolean force) {
        // Without force this returns at once when a set is already published; reloadAsync passes
        // force so the current set gets replaced.
        if (!force && HOSTS.get() != null) return; // already loaded
        new Thread(() -> {
            try {
                final Context app = context.getApplicationContext();
                // Prefer a previously downloaded list; fall back to the bundled
                // one if absent/corrupt.
                Set<String> loaded = loadDownloaded(app);
                // On this path the bundled build-date seeding further down is skipped, so only the
                // bundled load touches the updated timestamp.
                if (loaded != null) {
                    HOSTS.set(loaded);
                    Stores.setBlocklistSource(app, "downloaded");
                    return;
                }
                Set<String> set = new HashSet<>();
                InputStream in = app.getAssets().open(ASSET_PATH);
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = r.readLine()) != null) {
                    // Trimming and US-locale lower-casing match the normalisation
                    // isBlockedHostBundled applies to lookups, so a line " Ads.Example.COM " is
                    // stored as "ads.example.com"; blank lines and lines starting with "#" are
                    // skipped.
                    line = line.trim().toLowerCase(Locale.US);
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    set.add(line);
                }
                r.close();
                // Published only after the whole asset has been read, so an exception mid-read
                // leaves the previous value, null on a first load, in place.
                HOSTS.set(set);
                Stores.setBlocklistSource(app, "bundled");
                // Seed the updated timestamp from the shipped list's build date.
                long bundled = BlocklistRefresh.parseStampDate(BlocklistInfo.lastUpdated(app));
                if (bundled > 0) Stores.setBlocklistUpdatedMs(app, bundled);
            } catch (Exception e) {
                // Fail open: with no list loaded, nothing is blocked.
            }
        }, "adblock-loader").start();
    }

    /**
     * Read the downloaded list from internal storage if it exists and is
     * structurally sane; null otherwise (caller falls back to the bundled list).
     */
    private static Set<String> loadDownloaded(Context context) {
        File f = new File(context.getFilesDir(), DOWNLOADED_FILE);
        // A missing file is the normal case before any download and sends the caller straight to
        // the bundled asset.
        if (!f.exists()) return null;
        try {
            Set<String> set = new HashSet<>();
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim().toLowerCase(Locale.US);
                if (line.isEmpty() || line.startsWith("#")) continue;
                set.add(line);
            }
            r.close();
            // Guard against a truncated/garbled download: must look like a list.
            if (!BlocklistRefresh.verifyHosts(set)) return null;
            return set;
        } catch (Exception e) {
            // Any read failure is reported like an absent file, so the loader falls back to the
            // bundled list.
            return null;
        }
    }

    /** Where the downloaded list lives. */
    static File downloadedFile(Context context) {
        // Package-visible so other classes in the package resolve the same path loadDownloaded
        // reads.
        return new File(context.getFilesDir(), DOWNLOADED_FILE);
    }

    /** True once the host list has finished loading. */
    public static boolean isLoaded() { return HOSTS.get() != null; }

    /** Number of hosts currently in the deny-list. */
    public static int size() {
        Set<String> s = HOSTS.get();
        // Returns 0 both before loading and for an empty list; isLoaded tells the two apart.
        return s == null ? 0 : s.size();
    }

    /**
     * True if {@code host} is blocked — by the bundled/downloaded deny-list
     * (always on), OR by an enabled optional strict list. With the optional
     * lists off, the strict consult is skipped entirely.
     */
    public static boolean isBlockedHost(String host) {
        if (isBlockedHostBundled(host)) return true;
        return StrictLists.isStrictEnabled() && StrictLists.isBlockedHost(host);
    }

    /**
     * True if {@code host} matches a domain in the always-on bundled/downloaded
     * deny-list (subdomain-aware: a host matches if it or any of its parent
     * domains is listed). Does NOT consult the optional strict lists.
     */
    public static boolean isBlockedHostBundled(String host) {
        if (host == null) return false;
        Set<String> set = HOSTS.get();
        if (set == null || set.isEmpty()) return false;

        String h = host.trim().toLowerCase(Locale.US);
        // A trailing root dot is removed so "example.com." looks up as "example.com".
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);

        // Walk h, then each parent domain (split at the next dot), checking the
        // deny-list at each level.
        while (h != null && !h.isEmpty()) {
            // Trace for "a.ads.example.com": checks "a.ads.example.com", "ads.example.com",
            // "example.com", then "com", stopping at the first hit; the last bare label is looked
            // up too, so an entry "com" would block every .com host.
            if (set.contains(h)) return true;
            int dot = h.indexOf('.');
            if (dot < 0) break;
            h = h.substring(dot + 1);
        }
        return false;
    }

    /**
     * True if the resource at {@code url} is on the deny-list.
     * Parses the host out of the URL without pulling in android.net.Uri.
     */
    public static boolean isBlocked(String url) {
        if (url == null) return false;
        // hostOf returns null for anything but http and https, so other schemes are never blocked
        // here.
        String host = hostOf(url);
        if (host == null) return false;
        // Same gate as isBlockedHost(): the always-on list first, then the
        // optional strict lists only if enabled.
        if (isBlockedHostBundled(host)) return true;
        return StrictLists.isStrictEnabled() && StrictLists.isBlockedHost(host);
    }

    /** Extract the lower-case host from an http(s) URL without android.net.Uri. */
    static String hostOf(String url) {
        if (url == null) return null;
        // Lower-casing the whole URL first makes the scheme test case-insensitive and leaves the
        // returned host already lower-case.
        String u = url.toLowerCase(Locale.US);
        if (!u.startsWith("http://") && !u.startsWith("https://")) return null;
        int schemeEnd = u.indexOf("://");
        int start = schemeEnd + 3;
        int end = u.length();
        for (int i = start; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c == '/' || c == '?' || c == '#') { end = i; break; }
        }
        String authority = u.substring(start, end);
        int at = authority.lastIndexOf('@');
        // Everything up to the last '@' is user info and is dropped, leaving "ads.x.com:8443",
        // which the colon cut below turns into "ads.x.com".
        if (at >= 0) authority = authority.substring(at + 1);
        // Strip port (everything from the first colon).
        int colon = authority.indexOf(':');
        String host = colon >= 0 ? authority.substring(0, colon) : authority;
        host = host.trim();
        return host.isEmpty() ? null : host;
    }

    /** Snapshot of the loaded hosts. */
    public static Set<String> hostsSnapshot() {
        Set<String> s = HOSTS.get();
        // Callers receive a copy, so changes to it leave the live set untouched.
        return s == null ? Collections.emptySet()
                         : new HashSet<>(s);
    }

    /**
     * An empty response WebView serves in place of a blocked resource,
     * so the request is answered instead of going to the network.
     */
    public static WebResourceResponse emptyResponse() {
        // Each call builds its own zero-length stream, since an input stream can be read through
        // only once.
        return new WebResourceResponse(
                "text/plain", "UTF-8",
                new ByteArrayInputStream(new byte[0]));
    }
}
