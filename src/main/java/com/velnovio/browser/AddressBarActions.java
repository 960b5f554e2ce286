/*
 * Builds the ordered list of long-press menu actions for a page address as integer codes. Copy and
 * share come first for any non-blank URL, and the add-to-home code is appended last only when
 * HomeShortcut accepts the URL, so list order is menu order.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * What sharing actions the long-press menu should offer for the page you're
 * on. Any non-blank address can be copied or shared; only addresses that
 * {@link HomeShortcut#isShortcuttable} accepts can be homescreen-pinned.
 */
public final class AddressBarActions {

    public static final int ACTION_COPY_LINK = 0;
    public static final int ACTION_SHARE = 1;
    public static final int ACTION_ADD_TO_HOME = 2;

    private AddressBarActions() { }

    /**
     * The ordered actions available for this URL. Empty for a null or blank URL.
     */
    public static List<Integer> actionsFor(String url) {
        List<Integer> out = new ArrayList<>();
        // A whitespace-only URL returns the empty list before HomeShortcut is consulted.
        if (url == null || url.trim().isEmpty()) return out;
        out.add(ACTION_COPY_LINK);
        out.add(ACTION_SHARE);
        if (HomeShortcut.isShortcuttable(url)) out.add(ACTION_ADD_TO_HOME);
        return out;
    }
}
