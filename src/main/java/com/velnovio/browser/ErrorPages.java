/*
 * Builds the page shown when a page load fails and decodes taps on its buttons. classify sorts a
 * failure's error code and description into a Kind, title and message turn that Kind into text,
 * and html assembles a self-contained page with escaped text and buttons whose links come from
 * actionUrl. When the browser later navigates to one of those links, actionOf maps the URL back to
 * an action name, so actionUrl, actionOf and the action constants must stay in step.
 */
package com.velnovio.browser;

import android.webkit.WebViewClient;

import java.util.Locale;

/**
 * Browsing-mode: what a load failure looks like and what happens when the
 * user taps a button on it.
 *
 * The failure page is an HTML document built here. Its buttons are ordinary
 * links to a scheme of its own, which the caller turns into actions:
 * reloading, switching the firewall off, and pointing at the firewall log.
 */
public final class ErrorPages {

    /** Scheme and actions of the failure page's buttons. */
    public static final String SCHEME = "velnovio-error";

    public static final String ACTION_RETRY = "retry";
    public static final String ACTION_FIREWALL_OFF = "firewall-off";
    public static final String ACTION_LOG = "log";

    /** The page a network failure is classified into. */
    public enum Kind { OFFLINE, DNS, BLOCKED, TIMEOUT, CERT, OTHER }

    private ErrorPages() {}

    /** The URL a button's tap lands on. */
    public static String actionUrl(String action) {
        return SCHEME + "://" + action;
    }

    /**
     * The action a button URL stands for, or null when the URL is not one of
     * this page's buttons.
     */
    public static String actionOf(String url) {
        if (url == null) return null;
        if (!url.startsWith(SCHEME + "://")) return null;
        String rest = url.substring((SCHEME + "://").length());
        int slash = rest.indexOf('/');
        if (slash >= 0) rest = rest.substring(0, slash);
        int query = rest.indexOf('?');
        if (query >= 0) rest = rest.substring(0, query);
        if (ACTION_RETRY.equals(rest)
                || ACTION_FIREWALL_OFF.equals(rest)
                || ACTION_LOG.equals(rest)) {
            return rest;
        }
        return null;
    }

    /**
     * Sort a load failure into one of the kinds the page says something
     * different about, matching on the net error's name as well as its code.
     */
    public static Kind classify(int errorCode, String description) {
        // The description is upper-cased once so every name check is case-insensitive; groups are
        // tried in order and the first match wins, so a description containing
        // "ERR_CONNECTION_TIMED_OUT" ends up as TIMEOUT.
        String d = description == null ? "" : description.toUpperCase(Locale.US);
        if (d.contains("ERR_INTERNET_DISCONNECTED")
                || d.contains("ERR_NETWORK_CHANGED")
                || d.contains("ERR_NETWORK_ACCESS_DENIED")) return Kind.OFFLINE;
        if (d.contains("ERR_NAME_NOT_RESOLVED")
                || d.contains("ERR_NAME_RESOLUTION_FAILED")
                || d.contains("DNS_PROBE")) return Kind.DNS;
        if (d.contains("ERR_BLOCKED_BY_CLIENT")
                || d.contains("ERR_BLOCKED_BY_RESPONSE")
                || d.contains("ERR_BLOCKED_BY_ADMINISTRATOR")) return Kind.BLOCKED;
        if (d.contains("ERR_TIMED_OUT")
                || d.contains("ERR_CONNECTION_TIMED_OUT")) return Kind.TIMEOUT;
        // "SSL" matches anywhere in the description, so any description mentioning it is classed
        // as CERT whatever the code says.
        if (d.contains("ERR_CERT") || d.contains("SSL")) return Kind.CERT;
        // The named-error matches run first; the code is the fallback.
        switch (errorCode) {
            // Reached only when no name matched, for example ERROR_HOST_LOOKUP with an empty
            // description gives DNS, and any unlisted code gives OTHER.
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return Kind.CERT;
            case WebViewClient.ERROR_TIMEOUT:
                return Kind.TIMEOUT;
            case WebViewClient.ERROR_IO:
            case WebViewClient.ERROR_CONNECT:
                return Kind.OFFLINE;
            case WebViewClient.ERROR_HOST_LOOKUP:
                return Kind.DNS;
            default:
                return Kind.OTHER;
        }
    }

    /** The headline the page leads with, per kind of failure. */
    public static String title(Kind kind) {
        // A null kind is treated as OTHER, as in message and html.
        switch (kind == null ? Kind.OTHER : kind) {
            case OFFLINE:
                return "You're offline";
            case DNS:
                return "This site can't be found";
            case BLOCKED:
                return "This page was blocked";
            case TIMEOUT:
                return "This site is taking too long to respond";
            case CERT:
                return "This site's connection isn't private";
            default:
                return "This page couldn't be loaded";
        }
    }

    /** The sentence under the headline: what it means and what to do about it. */
    public static String message(Kind kind) {
        switch (kind == null ? Kind.OTHER : kind) {
            case OFFLINE:
                return "The phone has no connection right now, so the page couldn't be "
                        + "reached. Check Wi-Fi or mobile data, then try again.";
            case DNS:
                return "The address couldn't be looked up \u2014 the site may not exist, "
                        + "the address may be mistyped, or the firewall may have blocked "
                        + "the lookup. Check the address, then try again.";
            case BLOCKED:
                return "Something stopped this page loading \u2014 most likely the "
                        + "firewall or the browser's ad blocking. The firewall log shows "
                        + "what was blocked.";
            case TIMEOUT:
                return "The site didn't answer in time. It may be down or very slow, or "
                        + "the connection may have dropped. Try again in a moment.";
            case CERT:
                return "This site's certificate could not be verified, so the "
                        + "connection may not be to the site it claims to be. The page "
                        + "was not loaded.";
            default:
                return "The page couldn't be loaded. The site may be down, or the "
                        + "connection may have dropped. Try again.";
        }
    }

    /**
     * The whole failure page, as an HTML document.
     *
     * @param addressShown  the address the page would have gone to, escaped
     *                      before it goes in
     * @param firewallOn offer the "open with the firewall off" button and
     *                      its note; never offered for certificate failures
     */
    public static String html(Kind kind, String addressShown, boolean firewallOn) {
        // A null kind or address is replaced so the page can always be built.
        Kind k = kind == null ? Kind.OTHER : kind;
        String address = addressShown == null ? "" : addressShown;
        StringBuilder p = new StringBuilder();
        // Every piece of inserted text passes through escape, while the button links are built
        // from constants; the styles are inline so the page needs nothing else to load, and a
        // prefers-color-scheme media query supplies the dark colours.
        p.append("<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>").append(escape(title(k))).append("</title>")
                .append("<style>")
                .append("body{font-family:sans-serif;font-size:18px;line-height:1.6;")
                .append("color:#211712;background:#ffffff;max-width:640px;margin:0 auto;padding:24px 16px;}")
                .append("h1{font-size:26px;line-height:1.3;margin:0 0 12px;}")
                .append("p{margin:0 0 16px;}")
                .append(".address{font-size:15px;color:#5c4a3d;word-break:break-all;}")
                .append("a.button{display:inline-block;background:#c24e0a;color:#ffffff;")
                .append("text-decoration:none;padding:12px 24px;margin:0 8px 8px 0;")
                .append("font-size:17px;border-radius:999px;}")
                .append("a.secondary{background:#f7e9da;color:#211712;border:1px solid #e3cdb4;}")
                .append(".note{font-size:15px;color:#5c4a3d;}")
                .append("@media (prefers-color-scheme: dark){body{color:#ffffff;background:#211712;}")
                .append(".address,.note{color:#e3cdb4;}")
                .append("a.secondary{background:#211712;color:#ffffff;border-color:#ffffff;}}")
                .append("</style></head><body>")
                .append("<h1>").append(escape(title(k))).append("</h1>")
                .append("<p>").append(escape(message(k))).append("</p>")
                .append("<p class=\"address\">").append(escape(address)).append("</p>")
                .append("<p><a class=\"button\" href=\"").append(actionUrl(ACTION_RETRY))
                .append("\">Retry</a>");
        // The firewall button and its note below share this condition so they always appear
        // together; for CERT neither appears, whatever firewallOn says.
        if (firewallOn && k != Kind.CERT) {
            p.append("<a class=\"button secondary\" href=\"").append(actionUrl(ACTION_FIREWALL_OFF))
                    .append("\">Open with the firewall off</a>");
        }
        // Retry and the firewall-log button are always present.
        p.append("<a class=\"button secondary\" href=\"").append(actionUrl(ACTION_LOG))
                .append("\">Check the firewall log</a></p>");
        if (firewallOn && k != Kind.CERT) {
            p.append("<p class=\"note\">Opening with the firewall off switches the firewall "
                    + "off for this page only \u2014 it comes back on as soon as the page "
                    + "loads. While it is off, other apps are unfiltered too.</p>");
        }
        p.append("</body></html>");
        return p.toString();
    }

    static String escape(String text) {
        if (text == null) return "";
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped again; "<a&b>" becomes "&lt;a&amp;b&gt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
