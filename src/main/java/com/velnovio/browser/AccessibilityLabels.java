/*
 * Holds one fixed table of spoken labels for browser controls, keyed by short string ids, and a
 * second set of the keys that must have a label. allLabelsPresent cross-checks the two, so a key
 * that is in the required set but has no label, or has only a blank label, makes it return false.
 * Callers look labels up through label and build per-tab descriptions with tabCardLabel and
 * tabCloseLabel, which use the same blank-title fallback. Both collections are filled once in
 * static initializers and are only read after that.
 */
package com.velnovio.browser;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The single source of truth for every interactive browser-UI control's
 * accessibility (TalkBack) label, keyed by a stable string key.
 *
 * Pure JVM: no android.* imports.
 */
public final class AccessibilityLabels {
    /**
     * Only static members exist, so the class is never instantiated.
     */
    private AccessibilityLabels() {}

    /** key → label, kept in insertion order. */
    public static final Map<String, String> LABELS;
    static {
        // A LinkedHashMap keeps insertion order, so iterating LABELS yields "back" first and
        // "dashboard_settings" last, in the order of the puts below.
        Map<String, String> labels = new LinkedHashMap<>();
        labels.put("back", "Back");
        labels.put("security_indicator",
                "Connection security. Tap for certificate details and trackers blocked on this page.");
        labels.put("address_bar", "Address bar. Type a web address or search.");
        labels.put("shield", "Security dashboard. Tap to see what the firewall has blocked.");
        labels.put("tabs_button", "Tabs. Tap to see open tabs.");
        labels.put("menu", "Menu");
        labels.put("find_previous", "Find previous");
        labels.put("find_next", "Find next");
        labels.put("find_close", "Close find in page");
        labels.put("close_overview", "Close tab overview");
        labels.put("new_tab", "New tab");
        labels.put("new_private_tab", "New private tab");
        labels.put("close_all_tabs", "Close all tabs");
        labels.put("undo_close_tab", "Undo close tab");
        labels.put("dashboard_test_firewall", "Test firewall");
        labels.put("dashboard_blocked_domains", "Blocked domains");
        labels.put("dashboard_blocked_apps", "Blocked apps");
        labels.put("dashboard_per_app_network", "Per-app network");
        labels.put("dashboard_review_queue", "Review queue");
        labels.put("dashboard_firewall_log", "Firewall log");
        labels.put("dashboard_app_debug_log", "App debug log");
        labels.put("dashboard_settings", "Settings");
        // The final field is assigned only after every put, so it is never seen half-filled.
        LABELS = labels;
    }

    /** The required-key set, used by {@link #allLabelsPresent()} to check
     * that every key has a label. */
    public static final Set<String> REQUIRED_KEYS;
    static {
        // Only membership is tested, so order does not matter and a duplicate add has no effect.
        // Each key must match its LABELS key exactly; a misspelling here makes allLabelsPresent
        // return false.
        Set<String> keys = new HashSet<>();
        keys.add("back");
        keys.add("security_indicator");
        keys.add("address_bar");
        keys.add("shield");
        keys.add("tabs_button");
        keys.add("menu");
        keys.add("find_previous");
        keys.add("find_next");
        keys.add("find_close");
        keys.add("close_overview");
        keys.add("new_tab");
        keys.add("new_private_tab");
        keys.add("close_all_tabs");
        keys.add("undo_close_tab");
        keys.add("dashboard_test_firewall");
        keys.add("dashboard_blocked_domains");
        keys.add("dashboard_blocked_apps");
        keys.add("dashboard_per_app_network");
        keys.add("dashboard_review_queue");
        keys.add("dashboard_firewall_log");
        keys.add("dashboard_app_debug_log");
        keys.add("dashboard_settings");
        REQUIRED_KEYS = keys;
    }

    /** The label for {@code key}, or {@code null} when there isn't one. */
    public static String label(String key) {
        // A null key returns null before the map lookup, and a key that is not in the table also
        // gives null.
        if (key == null) return null;
        return LABELS.get(key);
    }

    /** True iff every required key has a non-empty label. */
    public static boolean allLabelsPresent() {
        // Only required keys are checked, so a label that has no matching required key never
        // affects the result.
        for (String k : REQUIRED_KEYS) {
            String s = LABELS.get(k);
            // A whitespace-only label counts as missing: "  " trims to empty and the method
            // returns false.
            if (s == null || s.trim().isEmpty()) return false;
        }
        return true;
    }

    /**
     * Assemble a tab-card contentDescription. Order: title first (or
     * "New tab" when blank), then "current tab", then "private tab", then
     * "muted". Each segment appears only when its flag is set.
     */
    public static String tabCardLabel(String title,
                                       boolean isCurrent,
                                       boolean isPrivate,
                                       boolean isMuted) {
        // Example: title "  Docs  " with isCurrent and isMuted set gives "Docs — current tab —
        // muted". A null or all-space title gives "New tab" as the first segment.
        String safeTitle = (title == null || title.trim().isEmpty())
                ? "New tab" : title.trim();
        StringBuilder sb = new StringBuilder(safeTitle);
        // The appends run in a fixed order, so the states are always spoken in the same sequence,
        // whichever flags are set.
        if (isCurrent) sb.append(" — current tab");
        if (isPrivate) sb.append(" — private tab");
        if (isMuted) sb.append(" — muted");
        return sb.toString();
    }

    /** Label for a tab card's × close affordance. */
    public static String tabCloseLabel(String title) {
        // Uses the same fallback as tabCardLabel, so a null title gives "Close tab: New tab" and "
        // News " gives "Close tab: News".
        String safe = (title == null || title.trim().isEmpty())
                ? "New tab" : title.trim();
        return "Close tab: " + safe;
    }
}
