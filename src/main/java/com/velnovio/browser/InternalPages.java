/*
 * Separates app-internal addresses from real web addresses so the address bar stays empty for
 * internal pages, and tab subtitles and titles show fixed labels instead of file or sentinel URLs.
 * isInternal is the shared test that the other three methods build on.
 */
package com.velnovio.browser;

/**
 * Keeps app-internal pages out of user-facing URL/title surfaces. The address
 * bar shows real web addresses only; home, identity, privacy, terms, and other
 * internal pages get branded labels instead.
 */
public final class InternalPages {
    private InternalPages() {
    }

    public static boolean isInternal(String url) {
        if (url == null) {
            // Null and blank URLs count as internal, so addressBarText shows nothing for them.
            return true;
        }
        String value = url.trim().toLowerCase();
        return value.isEmpty()
            || value.startsWith("file:///android_asset/")
            || value.startsWith("file:///android_res/")
            || value.equals("about:blank")
            || value.startsWith("velnovio-home://")
            || value.startsWith("velnovio-error://")
            || value.startsWith("data:");
    }

    public static String addressBarText(String url) {
        return isInternal(url) ? "" : url;
    }

    public static String tabSubtitle(String url) {
        if (url == null) {
            return "";
        }
        // The suffix checks look only at internal addresses, so a web page whose path ends in one
        // of these file names keeps its address.
        String value = isInternal(url) ? url.trim().toLowerCase() : "";
        if (value.endsWith("/home.html")) {
            return "Velnovio Browser home";
        }
        if (value.endsWith("/identity.html")) {
            return "Browser identity";
        }
        if (value.endsWith("/privacy.html")) {
            return "Privacy policy";
        }
        if (value.endsWith("/terms.html")) {
            return "Terms of service";
        }
        if (isInternal(url)) {
            return "Velnovio Browser";
        }
        return url;
    }

    /** Page titles should not replace a branded navigation label. */
    public static String cleanTitle(String rawTitle, String fallbackUrl) {
        if (rawTitle != null) {
            String title = rawTitle.trim();
            // A title that itself looks like an internal address, such as "about:blank", is
            // replaced by the URL's subtitle; a kept title is returned untrimmed.
            if (!title.isEmpty() && !isInternal(title)) {
                return rawTitle;
            }
        }
        return tabSubtitle(fallbackUrl);
    }
}
