package com.velnovio.browser;

/**
 * Product identity and the firewall's list server.
 */
public final class BuildConfig {

	private BuildConfig() { }

	public static final String VERSION_NAME = "1.80";
	public static final int VERSION_CODE = 81;
	public static final String BUILD_DATE = "13 Dec 2026";

	/** The firewall's list server. */
	public static final String DEFAULT_RELAY_URL = "https://firewall-relay.example";
}
