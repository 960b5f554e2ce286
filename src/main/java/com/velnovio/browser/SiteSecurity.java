/*
 * Sorts a URL plus a certificate-problem flag into one of four states, then maps each state to an
 * icon name, a short label and a one-sentence explanation. resolve is the only classifier; the
 * other methods are pure lookups. For NOT_A_PAGE and for null, iconName gives null and label and
 * detail give an empty string, in line with shouldShow returning false for both.
 */
package com.velnovio.browser;

import java.util.Locale;

/**
 * Plain-words site security, display only. This reads and presents what the
 * page/connection reports; it does not configure anything, transmit anything, or let a page
 * decide what is secure. Android-free.
 */
public final class SiteSecurity {
    private SiteSecurity() {
    }

    public enum State {
        SECURE, INSECURE_HTTP, CERT_PROBLEM, NOT_A_PAGE
    }

    /**
     * {@code https://} without a certificate problem → SECURE; plain {@code http://} → INSECURE_HTTP;
     * a web page the system flags as certificate-bad → CERT_PROBLEM; anything that
     * is not a web page ({@code about:}, {@code file://}, {@code data:}, …) → NOT_A_PAGE.
     */
    public static State resolve(String url, boolean certProblem) {
        if (url == null) return State.NOT_A_PAGE;
        String lower = url.trim().toLowerCase(Locale.US);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return State.NOT_A_PAGE;
        if (certProblem) return State.CERT_PROBLEM;
        if (lower.startsWith("https://")) return State.SECURE;
        return State.INSECURE_HTTP;
    }

    /** Whether the verdict glyph/panel should be shown at all (never over non-page URLs). */
    public static boolean shouldShow(State state) {
        return state != null && state != State.NOT_A_PAGE;
    }

    /** The drawable name for each state — null for NOT_A_PAGE. */
    public static String iconName(State state) {
        if (state == null) return null;
        switch (state) {
            case SECURE:
                return "ic_lock";
            case INSECURE_HTTP:
                return "ic_lock_open";
            case CERT_PROBLEM:
                return "ic_warning";
            // The default branch covers NOT_A_PAGE, so a state that shouldShow rejects also has no
            // icon.
            default:
                return null;
        }
    }

    /** The short, UI-facing verdict line (plain language). */
    public static String label(State state) {
        if (state == null) return "";
        switch (state) {
            case SECURE:
                return "Connection is secure";
            case INSECURE_HTTP:
                return "Connection is not secure";
            case CERT_PROBLEM:
                return "There is a problem with this site's certificate";
            default:
                return "";
        }
    }

    /** One calm plain-words sentence for the panel. */
    public static String detail(State state) {
        if (state == null) return "";
        switch (state) {
            case SECURE:
                return "This page was loaded over an encrypted (HTTPS) connection, and its certificate"
                        + " checked out. What you send and receive cannot be read by others on the network.";
            case INSECURE_HTTP:
                return "This page was loaded over plain HTTP, which is not encrypted. Anything you send"
                        + " — including passwords — could be read by others on the network.";
            case CERT_PROBLEM:
                return "This site's certificate could not be verified, so the connection may not be"
                        + " to the site it claims to be. The page was not loaded.";
            default:
                return "";
        }
    }
}
