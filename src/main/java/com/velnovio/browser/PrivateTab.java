/*
 * Maps a tab's private flag to its history, session, storage, cache and cookie settings; every
 * rule answers the opposite of isPrivate except clearing cookies on close.
 */
package com.velnovio.browser;

/**
 * Policy for private tabs: what a private tab keeps and what it does not.
 * No Android or WebView types are used here.
 */
public final class PrivateTab {

    private PrivateTab() {}

    /** History is recorded only for non-private tabs. */
    public static boolean shouldRecordHistory(boolean isPrivate) {
        return !isPrivate;
    }

    /** Only non-private tabs are saved in the session. */
    public static boolean shouldPersistInSession(boolean isPrivate) {
        return !isPrivate;
    }

    /** Cookies are cleared when a private tab is closed. */
    public static boolean shouldClearCookiesOnClose(boolean isPrivate) {
        return isPrivate;
    }

    /** DOM storage is off in a private tab. */
    public static boolean useDomStorage(boolean isPrivate) {
        return !isPrivate;
    }

    /** Database storage is off in a private tab. */
    public static boolean useDatabase(boolean isPrivate) {
        return !isPrivate;
    }

    /** The cache is off in a private tab. */
    public static boolean useCache(boolean isPrivate) {
        return !isPrivate;
    }

    /** Third-party cookies are refused in a private tab. */
    public static boolean acceptThirdPartyCookies(boolean isPrivate) {
        // Third-party cookies and clearing on close are separate rules: a non-private tab accepts
        // third-party cookies and keeps its cookies when closed.
        return !isPrivate;
    }
}
