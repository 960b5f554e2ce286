/*
 * Turns find-in-page match data into the short status text of the find bar.
 */
package com.velnovio.browser;

/**
 * Find-in-page logic — the "N of M" count label for the find bar.
 */
public final class FindInPage {

    private FindInPage() { }

    /**
     * Label for the current match position (0-based ordinal shown 1-based). With no matches the
     * label is empty, or "No matches" when {@code hasQuery} is set.
     */
    public static String formatCount(int activeMatchOrdinal, int matches, boolean hasQuery) {
        // A zero or negative count gives "" or "No matches". Otherwise the 0-based ordinal is
        // shown 1-based, so (2, 5) gives "3 of 5".
        if (matches <= 0) {
            return hasQuery ? "No matches" : "";
        }
        return (activeMatchOrdinal + 1) + " of " + matches;
    }
}
