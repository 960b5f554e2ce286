/*
 * Fixed lists of what clear-on-exit wipes and keeps, with lookups and the matching user-facing
 * text.
 */
package com.velnovio.browser;

import java.util.Arrays;
import java.util.List;

/**
 * Which browsing data clear-on-exit wipes, and which it deliberately keeps.
 * Pure logic, no Android dependency.
 */
public final class ClearOnExit {

	public static final boolean DEFAULT_ENABLED = false;

	private ClearOnExit() { }

	/** The browsing data this switch clears when set. */
	public static List<String> cleared() {
		// Returns a new fixed-size list on each call; elements can be set but add or remove
		// throws.
		return Arrays.asList("history", "cookies", "cache");
	}

	/** Data this switch keeps. */
	public static List<String> kept() {
		return Arrays.asList("bookmarks", "settings", "blocked domains",
				"allowed domains", "blocked apps", "site permissions",
				"saved pages", "recent searches");
	}

	/** True if this switch clears `item`. */
	public static boolean isCleared(String item) {
		// Exact, case-sensitive match, so "History" is neither cleared nor kept.
		return item != null && cleared().contains(item);
	}

	/** True if this switch keeps `item` (and so does not touch it). */
	public static boolean isKept(String item) {
		return item != null && kept().contains(item);
	}

	/** The description of what clear-on-exit does. */
	public static String description() {
		// The text restates both lists by hand, so changing either list needs a matching change
		// here.
		return "When on, closing the browser clears history, cookies and cache. Bookmarks, "
			+ "settings, blocked and allowed lists, site permissions, saved pages and "
			+ "recent searches are kept. If the app is killed by the system instead of "
			+ "closed, nothing is cleared that time.";
	}
}
