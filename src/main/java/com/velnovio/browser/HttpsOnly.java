/*
 * Flags a URL as insecure only when, trimmed and lower-cased, it starts with the plain http
 * scheme.
 */
package com.velnovio.browser;

import java.util.Locale;

/** Pure policy for HTTPS-only warnings. */
public final class HttpsOnly {
    private HttpsOnly() {
    }

    public static boolean isInsecureHttp(String url) {
        if (url == null) {
            return false;
        }
        return url.trim().toLowerCase(Locale.US).startsWith("http://");
    }
}
