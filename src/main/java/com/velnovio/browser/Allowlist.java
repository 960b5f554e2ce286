/*
 * Decides which hosts are exempt from the CNAME-cloaked tracker check: two fixed host sets plus
 * the host of the current top-level page. hostOfUrl reduces a URL or bare host to a lower-case
 * host, and isAllowed walks that host and each parent domain, returning true at the first level
 * that is in a fixed set or equals the page host.
 */
package com.velnovio.browser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Host-based allowlist for the CNAME-cloaked tracker check. Critical safety
 * surface: a wrong match here silently blocks a first-party host the user
 * needs. Subdomain-aware: "a.fonts.gstatic.com" matches the
 * "fonts.gstatic.com" entry.
 */
public final class Allowlist {

    /** Google/Android system infrastructure — never tracking. */
    private static final Set<String> SYSTEM_HOSTS = new HashSet<>(Arrays.asList(
            "androidplayprotect-pa.googleapis.com",
            "content-autofill.googleapis.com"));

    /** Google Fonts — first-party for nearly every site. */
    private static final Set<String> FONT_HOSTS = new HashSet<>(Arrays.asList(
            "fonts.googleapis.com",
            "fonts.gstatic.com"));

    private Allowlist() {}

    /** Extract the bare host from a URL (or host) string, lowercased. */
    public static String hostOfUrl(String url) {
        if (url == null) return "";
        String u = url.trim().toLowerCase(Locale.US);
        int scheme = u.indexOf("://");
        // Any scheme is accepted, and a string without "://" is taken as already starting at the
        // host, so "Example.com:443/x" gives "example.com".
        if (scheme >= 0) u = u.substring(scheme + 3);
        int end = u.length();
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            if (c == '/' || c == '?' || c == '#') { end = i; break; }
        }
        String host = u.substring(0, end).trim();
        int at = host.lastIndexOf('@');
        if (at >= 0) host = host.substring(at + 1);
        int colon = host.indexOf(':');
        if (colon >= 0) host = host.substring(0, colon);
        host = host.trim();
        // Dropping the trailing root dot keeps "fonts.gstatic.com." equal to its set entry.
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host;
    }

    /**
     * True if {@code host} must NEVER be CNAME-cloaked, given the current
     * top-level page host. Checks system/font allowlists, then same-party
     * (first-party dressed up with a CNAME is the exact thing that breaks
     * real sites). Walks the dotted host so a subdomain matches its parent.
     */
    public static boolean isAllowed(String host, String pageHost) {
        if (host == null) return false;
        String h = host.trim().toLowerCase(Locale.US);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        // A null page host becomes empty, which turns the same-party test off and leaves only the
        // fixed sets.
        String page = pageHost == null ? "" : pageHost.trim().toLowerCase(Locale.US);
        if (page.endsWith(".")) page = page.substring(0, page.length() - 1);

        while (!h.isEmpty()) {
            if (SYSTEM_HOSTS.contains(h)) return true;
            if (FONT_HOSTS.contains(h)) return true;
            if (!page.isEmpty() && h.equals(page)) return true;
            int dot = h.indexOf('.');
            if (dot < 0) break;
            h = h.substring(dot + 1);
        }
        return false;
    }
}
