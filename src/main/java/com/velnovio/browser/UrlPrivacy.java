/*
 * Rewrites URLs for the privacy settings using only string operations. httpsUpgrade turns an http
 * URL into https unless hostOf and isLocalHost judge the host to be local, or the URL names a port
 * other than 80. stripTrackingParams rebuilds the query without any name that isTrackingParam
 * matches. TRACKING_PARAMS is the only shared state and is not written after class load. Null
 * input returns "", null, false or true, as each method documents, rather than throwing.
 */
package com.velnovio.browser;

import java.util.Locale;

/**
 * Pure URL helpers behind the "privacy" settings - upgrading plain http to https
 * and stripping common tracking query parameters.
 *
 * <p>Framework-free (only java.util, no Android anywhere).
 */
public final class UrlPrivacy {

  /**
   * Private constructor, so the all-static class is not instantiated.
   */
  private UrlPrivacy() {}

  /**
   * Best-effort host extraction from an absolute http/https URL, lowercased, userinfo
   * stripped, port removed. Returns "" when there is no scheme separator. The authority
   * ends at the first "/", "?" or "#" after "://"; the host is what follows its last "@",
   * up to a ":".
   */
  public static String hostOf(String url) {
    if (url == null) return "";
    // A fixed locale keeps lowercasing stable under locales with different case rules, and makes
    // the "://" search case-insensitive.
    String u = url.trim().toLowerCase(java.util.Locale.US);
    int s = u.indexOf("://");
    if (s < 0) return "";
    int start = s + 3;
    int end = u.length();
    for (int i = start; i < u.length(); i++) {
      char c = u.charAt(i);
      if (c == '/' || c == '?' || c == '#') {
        end = i;
        break;
      }
    }
    String host = u.substring(start, end);
    int at = host.lastIndexOf('@');
    // Text after the last '@' is kept, so "a@b@host" gives "host".
    if (at >= 0) host = host.substring(at + 1);
    // The port goes after the userinfo, so the colon in "user:pass@" is not taken for it.
    int colon = host.indexOf(':');
    if (colon >= 0) host = host.substring(0, colon);
    return host;
  }

  /**
   * True for hosts that are local/scoped, where https probably does not exist:
   * "localhost", anything under .local/.lan/.home/.internal, loopback,
   * link-local, RFC1918/ULA and CG-NAT addresses, and bare single-label hosts
   * (no dot and no colon). A null or empty host is treated as local. A
   * dotted name that is not a valid four-part IPv4 address is not local.
   */
  public static boolean isLocalHost(String host) {
    // hostOf returns an empty host for a string with no "://", so such URLs count as local and
    // httpsUpgrade leaves them alone.
    if (host == null || host.isEmpty()) return true;
    String h = host.toLowerCase(java.util.Locale.US);
    // Brackets around an IPv6 literal are removed so "[::1]" meets the same checks as "::1".
    if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
    if (h.equals("localhost")
        || h.endsWith(".local")
        || h.endsWith(".lan")
        || h.endsWith(".home")
        || h.endsWith(".internal")) {
      return true;
    }
    // Runs after the suffix checks, so a name like "nas" counts as local; any colon sends the host
    // to the IPv6 branch instead.
    if (h.indexOf('.') < 0 && h.indexOf(':') < 0) return true; // bare single label

    if (h.indexOf(':') >= 0) { // IPv6 literal
      // These are plain prefix tests on the text: "fe80::1" starts with "fe8" and is local, while
      // "fec0::1" matches none and is not.
      return h.equals("::1")
          || h.equals("::")
          || h.startsWith("fe8")
          || h.startsWith("fe9")
          || h.startsWith("fea")
          || h.startsWith("feb") // fe80::/10 link-local
          || h.startsWith("fc")
          || h.startsWith("fd"); // fc00::/7 unique-local
    }
    String[] parts = h.split("\\.");
    if (parts.length != 4) return false; // not an address, not a local label
    int[] o = new int[4];
    for (int i = 0; i < 4; i++) {
      try {
        o[i] = Integer.parseInt(parts[i]);
      } catch (NumberFormatException e) {
        return false;
      }
      if (o[i] < 0 || o[i] > 255) return false;
    }
    int a = o[0], b = o[1];
    if (a == 10 || a == 127 || a == 0) return true; // RFC1918/loopback/unspecified
    if (a == 172 && b >= 16 && b <= 31) return true; // RFC1918
    if (a == 192 && b == 168) return true; // RFC1918
    if (a == 169 && b == 254) return true; // link-local
    if (a == 100 && b >= 64 && b <= 127) return true; // CG-NAT
    return false;
  }

  /**
   * The https form of {@code url} when upgrading it is safe, null when it is not
   * an upgradable http URL. Only plain http to a non-local host upgrades; :80 is
   * meaningless once the scheme is https so it is dropped, while any other explicit
   * port means the URL is not upgraded at all.
   */
  public static String httpsUpgrade(String url) {
    if (url == null) return null;
    String u = url.trim();
    if (!u.toLowerCase(java.util.Locale.US).startsWith("http://")) return null;
    // The host is checked before any port handling, so a local http URL returns null whatever its
    // port.
    if (isLocalHost(hostOf(u))) return null;
    String rest = u.substring(7);
    int pathAt = rest.indexOf('/');
    String authority = pathAt < 0 ? rest : rest.substring(0, pathAt);
    int colon = authority.lastIndexOf(':');
    // A colon before the last '@' belongs to the userinfo, not to a port.
    if (colon > authority.lastIndexOf('@')) {
      String port = authority.substring(colon + 1);
      if (!port.equals("80")) return null; // a real custom port: not ours to rewrite
      rest =
          authority.substring(0, colon) + (pathAt < 0 ? "" : rest.substring(pathAt));
    }
    return "https://" + rest;
  }

  // The exact-name (case-insensitive) tracking params. Plus any "utm_*" prefix, matched below.
  private static final String[] TRACKING_PARAMS = {
    "fbclid", "gclid", "dclid", "gbraid", "wbraid", "msclkid", "mc_cid", "mc_eid",
    "igshid", "yclid", "twclid", "ttclid", "li_fat_id", "_hsenc", "_hsmi", "vero_id",
    "wickedid", "oly_anon_id", "oly_enc_id", "__s", "rb_clickid", "s_cid",
    "mkt_tok", "trk", "trkCampaign", "spm", "scm"
  };

  /** True for a known marketing/tracking query-param name (utm_* prefix or exact list). */
  public static boolean isTrackingParam(String name) {
    if (name == null) return false;
    // The utm_ prefix is tested on the lowercased name, so "UTM_Source" matches; the list uses
    // equalsIgnoreCase, so "FBCLID" matches too.
    String n = name.toLowerCase(java.util.Locale.US);
    if (n.startsWith("utm_")) return true;
    for (String p : TRACKING_PARAMS) {
      if (p.equalsIgnoreCase(name)) return true;
    }
    return false;
  }

  /**
   * Returns {@code url} with known tracking params removed. The scheme/host/path
   * and every kept parameter, in its original order and with duplicate keys, are
   * preserved; empty pairs are dropped when the query is rebuilt. A {@code #fragment}
   * survives as-is. Returns {@code url} unchanged when there is no query or the
   * query is empty.
   */
  public static String stripTrackingParams(String url) {
    if (url == null) return null;
    int q = url.indexOf('?');
    if (q < 0) return url;
    // The '#' search starts at q, so the query runs from just after the first '?' to the next '#'
    // or the end.
    int frag = url.indexOf('#', q);
    String query = frag < 0 ? url.substring(q + 1) : url.substring(q + 1, frag);
    if (query.isEmpty()) return url;
    StringBuilder kept = new StringBuilder();
    // Limit -1 keeps trailing empty strings: "a=1&&b=2&" yields "a=1", "", "b=2", "", and the next
    // line skips the empty ones.
    for (String pair : query.split("&", -1)) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      // A key with no '=' is tested whole, so a bare "gclid" is removed just like "gclid=x".
      String key = eq < 0 ? pair : pair.substring(0, eq);
      if (isTrackingParam(key)) continue;
      if (kept.length() > 0) kept.append('&');
      kept.append(pair);
    }
    String head = url.substring(0, q);
    String tail = frag < 0 ? "" : url.substring(frag);
    return kept.length() == 0 ? head + tail : head + "?" + kept + tail;
  }
}
