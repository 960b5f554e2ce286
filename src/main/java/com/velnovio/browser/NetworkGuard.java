/*
 * Collects pure checks for network privacy features. These cover a script that disables WebRTC
 * peer connections, tests for pages reaching local hosts and for DNS answers that point public
 * names at local addresses, a comma-separated per-host WebRTC allow list, and a proxy health
 * classification with its warning text. Nothing is stored; each method works only on its arguments
 * and UrlPrivacy.isLocalHost.
 */
package com.velnovio.browser;

import java.util.Locale;

public final class NetworkGuard {
 private NetworkGuard() {}

    /** Injected before page scripts run. It replaces the JavaScript WebRTC
        peer connection constructors with one that throws. */
    public static final String WEBRTC_SCRIPT =
            "(function(){var Blocked=function(){throw new Error('WebRTC is blocked by Velnovio Browser');};" +
            "try{Object.defineProperty(window,'RTCPeerConnection',{value:Blocked,configurable:true});}catch(e){}" +
            "try{Object.defineProperty(window,'webkitRTCPeerConnection',{value:Blocked,configurable:true});}catch(e){}" +
            "})();";
    public static boolean shouldBlockLocalRequest(String pageHost, String requestHost) {
        // Only a non-local page requesting a local host is blocked; a page already on a local host
        // may reach others, and a null on either side blocks nothing.
        if (pageHost == null || requestHost == null || UrlPrivacy.isLocalHost(pageHost)) return false;
        return UrlPrivacy.isLocalHost(requestHost);
    }
    public static boolean isLocalName(String host) {
        // Null counts as local, and so does any single-label name because it has no dot: "router"
        // is local, "example.com" is not.
        if (host == null) return true;
        String h = host.toLowerCase(Locale.US);
        return h.equals("localhost") || h.endsWith(".local") || h.endsWith(".lan") || h.endsWith(".home")
                || h.endsWith(".internal") || h.indexOf('.') < 0;
    }
    public static boolean isRebindingAnswer(String host, String resolvedAddress) {
        // Flags a non-local name that resolves to a local address; local names may resolve locally
        // without being flagged.
        return !isLocalName(host) && resolvedAddress != null && UrlPrivacy.isLocalHost(resolvedAddress);
    }
    public static boolean webrtcAllowed(String allowedHosts, String host) {
        if (allowedHosts == null || host == null) return false;
        String needle = host.toLowerCase(Locale.US);
        // The host is lowercased and each comma-separated entry trimmed before an exact
        // comparison.
        for (String item : allowedHosts.split(",")) if (item.trim().equals(needle)) return true;
        return false;
    }
    /**
     * Rebuilds the list without empty entries or the host, then appends the host only when
     * allowing, so repeated toggles never duplicate it. "a.com, b.com" with "B.com" gives
     * "a.com,b.com" when allowing and "a.com" when not.
     */
    public static String webrtcToggle(String allowedHosts, String host, boolean allow) {
        String needle = host == null ? "" : host.toLowerCase(Locale.US);
        StringBuilder out = new StringBuilder();
        if (allowedHosts != null) for (String item : allowedHosts.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty() && !trimmed.equals(needle)) {
                if (out.length() > 0) out.append(',');
                out.append(trimmed);
            }
        }
        if (allow && !needle.isEmpty()) {
            if (out.length() > 0) out.append(',');
            out.append(needle);
        }
        return out.toString();
    }
    public enum ProxyHealth { OFF, OK, UNREACHABLE, UNSUPPORTED }
    public static ProxyHealth proxyHealth(String proxyUrl, boolean supportedByBuild, Boolean reachable) {
        // No URL or the literal "off" means the proxy is disabled, and this is checked before
        // build support.
        if (proxyUrl == null || proxyUrl.equals("off")) return ProxyHealth.OFF;
        if (!supportedByBuild) return ProxyHealth.UNSUPPORTED;
        // Unknown reachability (null) counts as OK; only an explicit false reports UNREACHABLE.
        return reachable == null || reachable ? ProxyHealth.OK : ProxyHealth.UNREACHABLE;
    }
    public static String proxyHealthWarning(String proxyName) {
        return proxyName + " is not responding. Pages will not load rather than connect directly — check the proxy (for Tor, that Orbot is running), or switch the proxy off in the Security menu.";
    }
}
