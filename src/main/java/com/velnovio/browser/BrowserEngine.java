/*
 * Declares what a page-rendering engine must give the browser window: lifecycle hooks, per-tab
 * navigation, showing and hiding a tab's page, find-in-page, thumbnails and per-tab modes, all
 * addressed by BrowserTab. Events come back through Listener, and permission prompts are answered
 * through PermissionAnswer. The window therefore never works with engine internals.
 */
package com.velnovio.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Contract between the UI and the engine that renders pages. The UI speaks
 * only tabs, URLs, and these callbacks.
 */
public interface BrowserEngine {

    void onResume();
    void onPause();

    /** Re-applies the current settings. */
    void applySettings();

    // --- per-tab commands ---
    void load(BrowserTab tab, String url);
    /**
     * Loads the given markup directly, with baseUrl passed along as the page's address.
     */
    void loadHtml(BrowserTab tab, String html, String baseUrl);
    void goBack(BrowserTab tab);
    void goForward(BrowserTab tab);
    void reload(BrowserTab tab);
    /**
     * These let the window tell whether back and forward are available before calling goBack or
     * goForward.
     */
    boolean canGoBack(BrowserTab tab);
    boolean canGoForward(BrowserTab tab);

    /** Puts the tab's page on screen inside the container. */
    void showTab(BrowserTab tab, FrameLayout container);
    /** Takes the tab's page off screen. */
    void hideTab(BrowserTab tab);
    void closeTab(BrowserTab tab);

    // --- find ---
    void find(BrowserTab tab, String query);
    /**
     * Steps through the matches of the last find query in either direction; clearFind ends the
     * search.
     */
    void findNext(BrowserTab tab, boolean forward);
    void clearFind(BrowserTab tab);

    /** Capture a tab's page as a bitmap. */
    void captureThumbnail(BrowserTab tab, Consumer<Bitmap> done);

    void setDesktopMode(BrowserTab tab, boolean enabled);
    void setMuted(BrowserTab tab, boolean muted);
    void exitFullscreen(BrowserTab tab);

    /** Engine-to-window callbacks. */
    interface Listener {
        void onPageStart(BrowserTab tab, String url);
        void onProgress(BrowserTab tab, int percent);
        void onPageStop(BrowserTab tab, boolean ok);
        void onLocationChange(BrowserTab tab, String url);
        void onTitleChange(BrowserTab tab, String title);
        void onFavicon(BrowserTab tab, Bitmap icon);
        /**
         * Reports which match is active out of the total number of matches.
         */
        void onFindResult(BrowserTab tab, int active, int matches);
        void onFullscreen(BrowserTab tab, boolean enabled);
        /**
         * kind is a plain string naming the event.
         */
        void onGuardEvent(BrowserTab tab, String kind);
        void onBlocked(BrowserTab tab, String url, String reason);
        /** A long-press on page content. */
        void onContextMenu(BrowserTab tab, String url, String type);
        /** A download started by the page; the window routes it. */
        void onDownload(BrowserTab tab, String url, String mime, String disposition, long length, InputStream stream);
        void onCrash(BrowserTab tab);
        /**
         * A page wants permissions. The handler shows the prompt and calls
         * answer() with its decisions.
         */
        void onPermissionRequest(BrowserTab tab, String origin, String[] permissions, PermissionAnswer onDecision);
        /** A page opened a new window; the window supplies the tab for it. */
        BrowserTab onNewWindow(BrowserTab parent, String url);
    }

    /** The decisions for a permission request, one per requested permission. */
    interface PermissionAnswer {
        void answer(boolean[] permitted);
    }

    /** The view to place in the layout. */
    View view();
}
