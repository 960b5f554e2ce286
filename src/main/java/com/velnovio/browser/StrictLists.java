/*
 * Holds a global strict flag and a host set that is loaded once from a bundled asset on a
 * background thread and published by a single reference swap. isBlockedHost normalises the host,
 * checks it and each parent domain against the current snapshot, and then falls back to
 * SuspiciousDomain. Until a load finishes, or when it fails, only the suspicious-domain rule can
 * block a host. The strict flag is only stored and read through its accessors here; isBlockedHost
 * does not consult it.
 */
package com.velnovio.browser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Strict mode: a safer, slower profile that loads a bundled malicious/tracker
 * host list and blocks likely-malicious domains. OFF by default.
 *
 * In addition to the bundled list, there is a deterministic suspicious-domain detector
 * ({@link SuspiciousDomain}) that catches long vowel-free hosts with embedded digits
 * without needing the list to enumerate every throwaway domain.
 *
 * The host set is published via an {@link AtomicReference}: {@link #loadAsync} builds the
 * new set off to the side and swaps it in with one atomic reference write, so a
 * {@link #isBlockedHost} query racing a load always sees a complete snapshot — never a
 * half-populated set.
 */
public final class StrictLists {
    private StrictLists() {
    }

    private static final String ASSET_PATH = "strict-hosts.txt";

    /** The live host set; null until the first successful load. Always a whole snapshot. */
    private static final AtomicReference<Set<String>> HOSTS = new AtomicReference<>();

    /** The global strict flag. */
    private static volatile boolean strictEnabled = false;

    /** Load the bundled host list off the main thread. */
    public static void loadAsync(final Context context) {
        // Only a finished load stops a new one. Two calls made before the first load finishes each
        // start a thread, each builds its own set, and whichever finishes last is published.
        if (HOSTS.get() != null) return;
        new Thread(() -> {
            try {
                Set<String> fresh = new HashSet<>();
                InputStream in = context.getApplicationContext().getAssets().open(ASSET_PATH);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Entries are trimmed and lowercased the same way isBlockedHost normalises a
                    // query; blank lines and lines starting with # are skipped.
                    String host = line.trim().toLowerCase(Locale.US);
                    if (host.isEmpty() || host.startsWith("#")) continue;
                    fresh.add(host);
                }
                reader.close();
                // Publish the fully-built set at once — never expose a partial one.
                HOSTS.set(fresh);
            } catch (Exception ignored) {
                // If the list failed to load, only the suspicious-domain rule applies.
            }
        }, "strict-loader").start();
    }

    /** Whether the bundled list has been loaded. */
    public static boolean isLoaded() {
        return HOSTS.get() != null;
    }

    /** The number of bundled hosts (0 before load). */
    public static int size() {
        Set<String> hosts = HOSTS.get();
        return hosts == null ? 0 : hosts.size();
    }

    public static void setStrictEnabled(boolean enabled) {
        strictEnabled = enabled;
    }

    public static boolean isStrictEnabled() {
        return strictEnabled;
    }

    /** A copy of the host set. */
    public static Set<String> hostsSnapshot() {
        Set<String> hosts = HOSTS.get();
        // Callers get a copy, so changes they make never reach the live set; they get an empty set
        // before any load.
        return hosts == null ? Collections.<String>emptySet() : new HashSet<>(hosts);
    }

    /** The current host set, or {@code null} when not loaded. */
    static Set<String> hostsForTest() {
        return HOSTS.get();
    }

    /** Install a host set directly, without touching assets. */
    static void loadHostsForTest(Set<String> fresh) {
        HOSTS.set(fresh);
    }

    /**
     * True if {@code host} should be blocked: either an exact match or any parent domain
     * is in the bundled host list, or the host matches the deterministic suspicious-domain
     * shape. Empty/null input → false. Pure except for the one atomic read of the
     * published set, so it is safe to call from any thread.
     */
    public static boolean isBlockedHost(String host) {
        if (host == null) return false;
        host = host.trim().toLowerCase(Locale.US);
        // One trailing dot is removed, so "evil.com." is looked up as "evil.com".
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.isEmpty()) return false;
        // One atomic read: all matching below runs against this single snapshot.
        Set<String> set = HOSTS.get();
        // An empty published set is treated like an unloaded one, and only the suspicious rule
        // runs.
        if (set != null && !set.isEmpty()) {
            String h = host;
            // Each pass drops the leftmost label: "a.b.example.com" checks a.b.example.com,
            // b.example.com, example.com and then com.
            while (!h.isEmpty()) {
                if (set.contains(h)) return true;
                int dot = h.indexOf('.');
                if (dot < 0) break;
                h = h.substring(dot + 1);
            }
        }
        // No list match — fall back to the pure, deterministic suspicious-domain rule.
        return SuspiciousDomain.isSuspicious(host);
    }
}
