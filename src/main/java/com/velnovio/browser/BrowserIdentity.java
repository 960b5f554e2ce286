/*
 * Builds User-Agent strings from a few raw inputs, cleaning each one before it is joined into a
 * fixed template. The Chromium forms take their version from the WebView's own UA, falling back to
 * the provider version and then to "unknown"; the Gecko forms take the engine version directly.
 * The helpers cut version text down to its leading digits and dots, or to a limited character set,
 * so odd input never changes the string's shape.
 */
package com.velnovio.browser;

/**
 * Builds the User-Agent strings the browser presents, for WebView (Chromium)
 * and Gecko, in mobile and desktop forms.
 */
public final class BrowserIdentity {

 private BrowserIdentity() {}

 /**
  * Full mobile UA: Android platform token plus a Chrome token.
  *
  * @param appVersionName VelnovioBrowser versionName.
  * @param webViewUserAgent the WebView's own user agent string.
  * @param providerVersion WebView package versionName.
  * @param androidRelease Android release string.
  */
 public static String mobileUserAgent(String appVersionName, String webViewUserAgent,
		 String providerVersion, String androidRelease) {
  // Resolves the Chromium version first, then hands off to formatMobile.
  return formatMobile(appVersionName, chromiumVersion(webViewUserAgent, providerVersion), androidRelease);
 }

 /** Mobile UA formatter with the Chromium version already resolved. */
 public static String formatMobile(String appVersionName, String chromiumVersion, String androidRelease) {
  String android = cleanAndroidRelease(androidRelease);
  StringBuilder sb = new StringBuilder();
  sb.append("Mozilla/5.0 (Linux; ");
  // A blank release leaves just "Android", with no trailing space.
  sb.append(android.isEmpty() ? "Android" : "Android " + android);
  sb.append(") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/");
  sb.append(cleanVersion(chromiumVersion));
  sb.append(" Mobile Safari/537.36 VelnovioBrowser/");
  sb.append(cleanVersion(appVersionName));
  return sb.toString();
 }

 /** Full desktop UA. */
 public static String desktopUserAgent(String appVersionName, String webViewUserAgent, String providerVersion) {
  return formatDesktop(appVersionName, chromiumVersion(webViewUserAgent, providerVersion));
 }

 /** Desktop UA formatter with the Chromium version already resolved. */
 public static String formatDesktop(String appVersionName, String chromiumVersion) {
  StringBuilder sb = new StringBuilder();
  sb.append("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 ");
  sb.append("(KHTML, like Gecko) Chrome/");
  sb.append(cleanVersion(chromiumVersion));
  sb.append(" Safari/537.36 VelnovioBrowser/");
  sb.append(cleanVersion(appVersionName));
  return sb.toString();
 }

 /** Prefers the Chrome/Chromium token of the WebView UA, then the provider version. */
 public static String chromiumVersion(String webViewUserAgent, String providerVersion) {
  // For "... Chrome/120.0.6099.43 Mobile ..." this returns "120.0.6099.43". "Chromium/" is tried
  // only when there is no "Chrome/" token, and the provider version only when both fail.
  String out = tokenVersion(webViewUserAgent, "Chrome/");
  if (out.isEmpty()) out = tokenVersion(webViewUserAgent, "Chromium/");
  if (!out.isEmpty()) return out;
  out = leadingVersion(providerVersion);
  return out.isEmpty() ? "unknown" : out;
 }

 private static String tokenVersion(String userAgent, String marker) {
  if (userAgent == null) return "";
  int at = userAgent.indexOf(marker);
  if (at < 0) return "";
  // Starts right after the marker and keeps only the numeric run that follows it.
  return leadingVersion(userAgent.substring(at + marker.length()));
 }

 /**
  * Keeps the leading run of digits and dots, then trims dots at either end, so " .120.0b" becomes
  * "120.0".
  */
 private static String leadingVersion(String value) {
  if (value == null) return "";
  String s = value.trim();
  int i = 0;
  while (i < s.length()) {
   char c = s.charAt(i);
   if ((c >= '0' && c <= '9') || c == '.') i++;
   else break;
  }
  String out = s.substring(0, i);
  while (out.startsWith(".")) out = out.substring(1);
  while (out.endsWith(".")) out = out.substring(0, out.length() - 1);
  return out;
 }

 private static String cleanAndroidRelease(String value) {
  if (value == null) return "";
  String s = value.trim();
  // "Android 14" becomes "14", and "14 QPR1" becomes "14" because the version stops at the space.
  if (s.startsWith("Android")) s = s.substring("Android".length()).trim();
  return leadingVersion(s);
 }

 /**
  * Drops every character other than letters, digits and . - _ +, so "1.2 (beta)" becomes
  * "1.2beta"; null, or a value with nothing left, becomes "unknown".
  */
 private static String cleanVersion(String value) {
  if (value == null) return "unknown";
  StringBuilder out = new StringBuilder();
  String s = value.trim();
  for (int i = 0; i < s.length(); i++) {
   char c = s.charAt(i);
   boolean ok =
    (c >= 'a' && c <= 'z') ||
    (c >= 'A' && c <= 'Z') ||
    (c >= '0' && c <= '9') ||
    c == '.' || c == '-' || c == '_' || c == '+';
   if (ok) out.append(c);
  }
  return out.length() == 0 ? "unknown" : out.toString();
 }

 /** Full mobile UA for the Gecko engine. */
 public static String geckoMobileUserAgent(String appVersionName, String geckoVersion, String androidRelease) {
  String android = cleanAndroidRelease(androidRelease);
  String platform = android.isEmpty() ? "Android" : "Android " + android;
  // The cleaned version gets ".0" appended in three places, so "121" gives "rv:121.0",
  // "Gecko/121.0" and "Firefox/121.0".
  String version = cleanVersion(geckoVersion);
  return "Mozilla/5.0 (" + platform + "; Mobile; rv:" + version + ".0) Gecko/" +
   version + ".0 Firefox/" + version + ".0 VelnovioBrowser/" + cleanVersion(appVersionName);
 }

 public static String geckoDesktopUserAgent(String appVersionName, String geckoVersion) {
  // Cleans the version the same way as the mobile form, but the platform is a fixed Linux desktop
  // token.
  String version = cleanVersion(geckoVersion);
  return "Mozilla/5.0 (X11; Linux x86_64; rv:" + version + ".0) Gecko/20100101 Firefox/" +
   version + ".0 VelnovioBrowser/" + cleanVersion(appVersionName);
 }
}
