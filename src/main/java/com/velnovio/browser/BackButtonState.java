/*
 * Maps whether the current tab can go back to a toolbar button mode. That mode then gives the
 * button's label, its icon name and whether a long press opens the history sheet. Callers get the
 * mode first and pass it to the other methods.
 */
package com.velnovio.browser;

/**
 * What the toolbar's back button does, given whether the tab has anywhere to
 * go back to: with history it is a Back button, at an empty history it is a
 * Home button.
 */
public final class BackButtonState {

    public enum Mode { BACK, HOME }

    private BackButtonState() {}

    public static Mode mode(boolean canGoBack) {
        return canGoBack ? Mode.BACK : Mode.HOME;
    }

    public static String label(Mode mode) {
        return mode == Mode.BACK ? "Back" : "Home";
    }

    public static String icon(Mode mode) {
        return mode == Mode.BACK ? "ic_back" : "ic_home";
    }

    /** The history sheet is a long-press on back, and only meaningful there. */
    public static boolean longPressHistory(Mode mode) {
        return mode == Mode.BACK;
    }
}
