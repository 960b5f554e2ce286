/*
 * Remembers where the most recently closed tab sat so a reopen can put it back near the same
 * place. record clamps the index into the tabs that remain, undoIndex hands it out once and clears
 * it, and invalidate drops it.
 */
package com.velnovio.browser;

/**
 * Single-slot tab undo journal.
 * Remembers only the index of the last closed tab. A new close overwrites it.
 */
public final class TabUndo {

    private int closedIndex = -1;

    /** Whether an undo is available. */
    public boolean hasUndo() {
        return closedIndex >= 0;
    }

    /** Record the index at which a tab was just closed. Overwrites any prior entry. */
    public void record(int closedTabIndex, int tabCountAfterClose) {
        // With no tabs left there is nothing to reopen beside, so the journal is cleared.
        if (tabCountAfterClose <= 0) {
            closedIndex = -1;
            return;
        }
        // Out-of-range indexes are pulled in: closing index 7 with 5 tabs remaining records 4, and
        // a negative index records 0.
        if (closedTabIndex < 0) {
            closedIndex = 0;
        } else if (closedTabIndex > tabCountAfterClose - 1) {
            closedIndex = tabCountAfterClose - 1;
        } else {
            closedIndex = closedTabIndex;
        }
    }

    /** Return the index to reopen, then clear. -1 if nothing is journalled. */
    public int undoIndex(int tabCount) {
        if (closedIndex < 0) {
            return -1;
        }
        int index = closedIndex;
        // The upper bound is tabCount rather than tabCount minus 1, so the index may point just
        // past the last tab; with 3 tabs a stored 4 becomes 3.
        if (index > tabCount) {
            index = tabCount;
        }
        if (index < 0) {
            index = 0;
        }
        closedIndex = -1;
        return index;
    }

    /** Drop the journal entry. */
    public void invalidate() {
        closedIndex = -1;
    }
}
