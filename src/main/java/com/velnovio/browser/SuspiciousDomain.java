/*
 * Flags a host from its first label alone: the label must be at least 20 characters long, contain
 * none of a, e, i, o, u, and contain at least 2 digits. Nothing is looked up, so the same input
 * always gives the same answer.
 */
package com.velnovio.browser;

import java.util.Locale;

/**
 * Deterministic suspicious-domain detector used by Strict mode: flags a host whose
 * first label is at least {@link #MIN_LABEL_LENGTH} characters long, has no vowels and
 * holds at least {@link #MIN_DIGITS} digits. Android-free, no network dependency.
 */
public final class SuspiciousDomain {
    private SuspiciousDomain() { }

    /** Minimum first-label length before that label can ever be "suspicious". */
    public static final int MIN_LABEL_LENGTH = 20;

    /** Minimum digit count for a long first label to be considered suspicious. */
    public static final int MIN_DIGITS = 2;

    /** True if the host matches the deterministic suspicious-domain shape.
     *  Lowercased, trailing-dot stripped; null/empty → false. Only the first
     *  label is inspected. */
    public static boolean isSuspicious(String host) {
        if (host == null) return false;
        host = host.trim().toLowerCase(Locale.US);
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.isEmpty()) return false;
        int dot = host.indexOf('.');
        // Only the text before the first dot is inspected; for "sub.longlabel.com" that is "sub",
        // which fails the length check.
        String label = dot >= 0 ? host.substring(0, dot) : host;
        if (label.length() < MIN_LABEL_LENGTH) return false;
        int digits = 0;
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            // Only the five letters are vowels; 'y' is not. Uppercase vowels are caught by the
            // lowercasing above. "xkcdqrtz9mnbv7plkjhgf.net" has a 21-character first label with 2
            // digits and no vowels, so it is flagged.
            if (c == 'a' || c == 'e' || c == 'i' || c == 'o' || c == 'u') {
                // Any vowel and the label is not treated as suspicious.
                return false;
            }
            if (c >= '0' && c <= '9') digits++;
        }
        // The same 21-character label with only one digit would give 1 < MIN_DIGITS and return
        // false.
        return digits >= MIN_DIGITS;
    }
}
