/*
 * Stateless helpers with no shared data: sameHostLinks scans raw HTML with a regex and returns
 * absolute links on the base URL's host, voiceCommand maps lower-cased speech to an action string
 * by ordered prefix and substring tests, and splitUsable applies an orientation-dependent width
 * threshold.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateless browser helpers: same-host link extraction, voice command
 * parsing and the split-screen width policy.
 */
public final class LinksAndVoice {

    private LinksAndVoice() {}

    // ================= seed-expand candidate selection =================

    /** Extracts http(s) links from html that are on the SAME host as baseUrl.
     *  Deterministic, max limit results, skips non-http(s) relative links. */
    public static List<String> sameHostLinks(String html, String baseUrl, int limit) {
        List<String> out = new ArrayList<>();
        if (html == null || baseUrl == null) return out;
        String host = UrlPrivacy.hostOf(baseUrl);
        // resolution kept simple: href="/path" or absolute http(s)
        Pattern p = Pattern.compile("href\\s*=\\s*[\"']([^\"'#]+)[\"']");
        // The capture stops at a quote or '#' and a quote must follow, so an href containing a
        // fragment fails to match at all, as does an unquoted attribute.
        Matcher m = p.matcher(html);
        while (m.find() && out.size() < limit) {
            String href = m.group(1);
            String abs;
            if (href.startsWith("http://") || href.startsWith("https://")) abs = href;
            // A protocol-relative link ("//host/path") takes the base URL's scheme.
            else if (href.startsWith("//")) abs = baseUrl.substring(0, baseUrl.indexOf(':') + 1) + href;
            else if (href.startsWith("/")) {
                int s = baseUrl.indexOf("://");
                int e = s < 0 ? -1 : baseUrl.indexOf('/', s + 3);
                String origin = e < 0 ? baseUrl : baseUrl.substring(0, e);
                abs = origin + href;
            } else continue; // relative-to-doc paths skipped (can't resolve without base dir)
            if (!host.equals(UrlPrivacy.hostOf(abs))) continue; // same host only
            // Duplicates and the exact base string are skipped, so limit counts only distinct new
            // links, in page order.
            if (out.contains(abs)) continue;
            if (abs.equals(baseUrl)) continue;
            out.add(abs);
        }
        return out;
    }

    // ================= voice assistant intents (browser nav) =================

    /** Maps a spoken utterance to a browser action id.
     *  Returns one of:
     *   "none" | "back" | "forward" | "reload" | "home" | "new_tab" |
     *   "close_tab" | "bookmark" | "read_aloud" | "search:<query>" |
     *   "open:<thing>". */
    public static String voiceCommand(String spoken) {
        // Order matters: 'search for ' precedes 'search ', and prefix commands precede substring
        // ones, so 'open new tab' gives open:new tab and a bare 'search for' gives search:for.
        if (spoken == null) return "none";
        // A fixed locale keeps lower-casing independent of the device language.
        String s = spoken.toLowerCase(java.util.Locale.UK).trim();
        if (s.startsWith("search for ")) return "search:" + s.substring(11).trim();
        if (s.startsWith("search ")) return "search:" + s.substring(7).trim();
        if (s.startsWith("open ")) return "open:" + s.substring(5).trim();
        if (s.contains("new tab")) return "new_tab";
        if (s.contains("close tab")) return "close_tab";
        if (s.equals("back") || s.contains("go back")) return "back";
        if (s.contains("forward")) return "forward";
        if (s.contains("reload") || s.contains("refresh")) return "reload";
        if (s.contains("bookmark")) return "bookmark";
        if (s.contains("read aloud") || s.contains("read this")) return "read_aloud";
        if (s.contains("home")) return "home";
        return "search:" + s; // anything else is a search query
    }

    // ================= split-screen policy =================

    /** Split-screen only when the window is wide enough: min width 480dp,
     *  320dp in landscape. Returns true = split allowed. */
    public static boolean splitUsable(int windowWidthDp, boolean landscape) {
        // Bounds are inclusive: exactly 480 portrait or 320 landscape is allowed.
        return landscape ? windowWidthDp >= 320 : windowWidthDp >= 480;
    }
}
