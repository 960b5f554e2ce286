/*
 * Builds the app's mobile and desktop user-agent strings and the WebView's Chromium version. It
 * draws on the device's default user agent, the WebView package version and the Android release,
 * and leaves the string assembly to BrowserIdentity. Each result is built once per process and
 * cached, and applyClientHints sends matching client-hint metadata to a WebView.
 */
package com.velnovio.browser;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public final class BrowserIdentityAndroid {
	/**
	 * Volatile so the unlocked fast-path read in each getter sees a value fully published by
	 * another thread; all three caches share the class lock.
	 */
	private static volatile String mobileCache;
	private static volatile String desktopCache;
	private static volatile String chromiumCache;

	private BrowserIdentityAndroid() { }

	public static String mobile(Context context) {
		String cached = mobileCache;
		if (cached != null) return cached;
		synchronized (BrowserIdentityAndroid.class) {
			// Re-checked under the lock so two threads racing past the fast path build the string
			// only once. Once non-null, whatever the first caller produced is kept, so a first
			// call with a null context fixes a string built without the default user agent.
			if (mobileCache == null) {
				mobileCache = BrowserIdentity.mobileUserAgent(
						BuildConfig.VERSION_NAME,
						defaultUserAgent(context),
						webViewVersion(),
						android.os.Build.VERSION.RELEASE);
			}
			return mobileCache;
		}
	}

	public static String desktop(Context context) {
		String cached = desktopCache;
		if (cached != null) return cached;
		synchronized (BrowserIdentityAndroid.class) {
			if (desktopCache == null) {
				desktopCache = BrowserIdentity.desktopUserAgent(
						BuildConfig.VERSION_NAME,
						defaultUserAgent(context),
						webViewVersion());
			}
			return desktopCache;
		}
	}

	public static String mobileWithoutContext() {
		// Returns an earlier cached mobile string if there is one, otherwise builds it with no
		// default user agent and caches that.
		return mobile(null);
	}

	/**
	 * Send matching User-Agent Client Hints metadata to the page. Safe no-op on
	 * devices whose WebView does not support it. Never throws.
	 */
	public static void applyClientHints(WebView view, boolean desktop) {
		if (view == null) return;
		try {
			if (!androidx.webkit.WebViewFeature.isFeatureSupported(
					androidx.webkit.WebViewFeature.USER_AGENT_METADATA)) return;
			// Goes through the shared cache, so a first call here may fix the Chromium version for
			// the rest of the process.
			String chromiumVersion = chromiumVersion(view.getContext());
			androidx.webkit.UserAgentMetadata.Builder b =
					new androidx.webkit.UserAgentMetadata.Builder()
					.setBrandVersionList(java.util.Arrays.asList(
							brand("Velnovio Browser", majorVersion(BuildConfig.VERSION_NAME), BuildConfig.VERSION_NAME),
							brand("Chromium", majorVersion(chromiumVersion), chromiumVersion)))
					.setFullVersion(BuildConfig.VERSION_NAME)
					.setModel("");
			// Desktop mode reports a non-mobile, 64-bit x86 Linux platform with an empty version;
			// mobile mode reports Android with the padded release and leaves architecture and
			// bitness unset.
			if (desktop) {
				b.setPlatform("Linux")
				 .setPlatformVersion("")
				 .setArchitecture("x86")
				 .setBitness(64)
				 .setMobile(false);
			} else {
				b.setPlatform("Android")
				 .setPlatformVersion(platformVersion())
				 .setMobile(true);
			}
			androidx.webkit.WebSettingsCompat.setUserAgentMetadata(
					view.getSettings(), b.build());
		} catch (Exception ignored) { }
	}

	private static androidx.webkit.UserAgentMetadata.BrandVersion brand(
			String brand, String major, String full) {
		return new androidx.webkit.UserAgentMetadata.BrandVersion.Builder()
				.setBrand(brand)
				.setMajorVersion(major)
				.setFullVersion(full)
				.build();
	}

	private static String majorVersion(String version) {
		if (version == null || version.isEmpty()) return "unknown";
		int dot = version.indexOf('.');
		// For "124.0.6367.82" the first dot is at index 3, giving "124"; a string with no dot, or
		// one starting with a dot, is returned whole.
		return dot > 0 ? version.substring(0, dot) : version;
	}

	/** The Android release padded to at least three parts, e.g. "14" becomes "14.0.0". */
	private static String platformVersion() {
		String platformVersion = android.os.Build.VERSION.RELEASE;
		if (platformVersion == null || platformVersion.isEmpty()) return "";
		int dots = 0;
		for (int i = 0; i < platformVersion.length(); i++) {
			if (platformVersion.charAt(i) == '.') dots++;
		}
		// "13" has no dots and becomes "13.0.0", "13.1" becomes "13.1.0", and a release with two
		// or more dots is returned unchanged.
		while (dots < 2) {
			platformVersion += ".0";
			dots++;
		}
		return platformVersion;
	}

	/** Chromium version the WebView reports, e.g. "124.0.6367.82". */
	public static String chromiumVersion(Context context) {
		String cached = chromiumCache;
		if (cached != null) return cached;
		synchronized (BrowserIdentityAndroid.class) {
			if (chromiumCache == null) {
				chromiumCache = BrowserIdentity.chromiumVersion(
						defaultUserAgent(context), webViewVersion());
			}
			return chromiumCache;
		}
	}

	private static String defaultUserAgent(Context context) {
		if (context == null) return null;
		try {
			return WebSettings.getDefaultUserAgent(context.getApplicationContext());
		} catch (Exception e) {
			return null;
		}
	}

	private static String webViewVersion() {
		try {
			android.content.pm.PackageInfo info = WebView.getCurrentWebViewPackage();
			return info != null && info.versionName != null ? info.versionName : "";
		} catch (Exception e) {
			return "";
		}
	}
}
