/*
 * Holds the mutable state of one tab next to its WebView; every field is public and written
 * directly by callers, with no validation or locking here.
 */
package com.velnovio.browser;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Map;

/** The state of one browser tab. */
public class BrowserTab {
	public String title = "";
	public String url = "";
	/**
	 * Final: a tab is bound to one WebView for its whole life, supplied by the constructor.
	 */
	public final WebView webView;
	// readerMode is true while THIS tab's web view is showing the reader page.
	// It lives on the tab, not on the app, so each tab keeps its own mode.
	public boolean readerMode;
	public boolean desktopMode = false;
	// The mobile and desktop UA strings built for this tab's WebView.
	public String mobileUserAgent = "";
	public String desktopUserAgent = "";
	/** Load progress while this tab fetches a page, -1 when idle. */
	public int loadProgress = -1;
	public boolean privateTab = false;
	public boolean muted = false;
	public String upgradeFallbackUrl = "";
	/** Blocked request counts keyed by host. */
	public Map<String, Integer> blockedHosts = new LinkedHashMap<>();
	public SiteSecurity.State securityState = SiteSecurity.State.NOT_A_PAGE;
	public String readerOriginalUrl = "";
	public String errorUrl = "";
	public boolean showingError;
	/**
	 * Zero until a caller records when a load starts.
	 */
	public long pageLoadStartMs;
	/**
	 * Set to the creation time, so a new tab never has a zero usage time.
	 */
	public long lastUsedMs = System.currentTimeMillis();
	/** Favicon picked for this page, or null. */
	public Bitmap favicon;
	/** The certificate the page presented, or null. */
	public SslCertificate certificate;
	public boolean firewallOffRetry;
	/** True once the blocked notice has shown for this page load. */
	public boolean blockedNoticeShown;
	/** True when the page had a certificate error. */
	public boolean certError;
	public String groupName = "";
	public String groupColour = "";
	/** A page thumbnail for the tab switcher, or null. */
	public Bitmap thumbnail;

	/**
	 * Only the WebView is required; every other field starts at the defaults above, with strings
	 * empty rather than null and the bitmaps and certificate null.
	 */
	public BrowserTab(WebView webView) {
		this.webView = webView;
	}
}
