/*
 * Small static rules for the browser chrome: toolbar layout checks from screen and icon widths,
 * focus-mode blocking by domain while a session runs, countdown labels in hours, minutes or days,
 * and parsing of user search-engine lines. Nothing is stored here. Callers pass the saved settings
 * and the current time into each call.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Toolbar width maths, focus mode blocking and countdown, reminder countdown
 * text, gesture actions and custom search engine parsing.
 */
public final class ToolbarAndFocus {

    private ToolbarAndFocus() {}

    // ===================== Toolbar =====================

    /** Toolbar width left for the address bar once {@code items} icons of
     *  {@code iconDp} are placed. */
    public static int addressBarWidthDp(int screenWidthDp, int items, int iconDp) {
        // A 360 dp screen with five 36 dp icons leaves 180 dp, which passes toolbarLayoutOk. A
        // sixth icon leaves 144 dp, which fails.
        return screenWidthDp - items * iconDp;
    }

    /** The usability floor: below this the address bar is hard to tap. */
    public static final int MIN_ADDRESS_BAR_DP = 160;

    /** Does the toolbar leave at least {@link #MIN_ADDRESS_BAR_DP} for the address bar? */
    public static boolean toolbarLayoutOk(int screenWidthDp, int items, int iconDp) {
        return addressBarWidthDp(screenWidthDp, items, iconDp) >= MIN_ADDRESS_BAR_DP;
    }

    /** Toolbar icon width in dp. */
    public static final int ICON_DP = 36;

    // ===================== Focus mode =====================

    /** Is {@code host} inside an active focus window and on the blocklist?
     *  {@code domains} is the stored comma-separated sitelist. */
    public static boolean focusBlocked(String domains, long endsAt, long now, String host) {
        // A session counts as active only while now is before endsAt.
        if (host == null || now >= endsAt) return false;
        if (domains == null) return false;
        for (String d : domains.split(",")) {
            d = d.trim().toLowerCase(Locale.US);
            if (d.isEmpty()) continue;
            // Entries are lowercased, but the host is compared as given, so it must already be
            // lowercase to match. The dot prefix lets "news.test" block "m.news.test" but not
            // "badnews.test".
            if (host.equals(d) || host.endsWith("." + d)) return true;
        }
        return false;
    }

    /** Time left in a focus session: "<h>h <m>m" from an hour up, else "<n> minutes". */
    public static String focusCountdown(long endsAt, long now) {
        // Counts whole minutes, truncated and floored at zero. 90 minutes left gives "1h 30m", and
        // 59.9 minutes gives "59 minutes".
        long minutes = Math.max(0L, (endsAt - now) / 60000L);
        if (minutes >= 60) return minutes / 60 + "h " + minutes % 60 + "m";
        return minutes + " minutes";
    }

    /** "<days> days to go" / "tomorrow" / "today" / "<n> days ago". */
    public static String countdownText(String label, long targetMillis, long now) {
        // Division truncates toward zero. So 36 hours ahead is 1 ("tomorrow"), 12 hours ago is 0
        // ("today"), and 30 hours ago is −1 ("1 days ago").
        long days = (targetMillis - now) / (24L * 3_600_000L);
        if (days > 1) return label + ": " + days + " days to go";
        if (days == 1) return label + ": tomorrow";
        if (days == 0) return label + ": today";
        return label + ": " + (-days) + " days ago";
    }

    // ===================== Gestures =====================

    public static final String[] GESTURE_ACTIONS =
            {"back", "forward", "new_tab", "close_tab", "reload", "bookmarks", "none"};

    // ===================== Custom search engines =====================

    /** Parse lines of "name\turl-with-%s"; each row keeps all its tab-separated fields. */
    public static List<String[]> customEngines(String lines) {
        List<String[]> out = new ArrayList<>();
        if (lines == null) return out;
        for (String line : lines.split("\n")) {
            String[] p = line.split("\t", -1);
            // The -1 limit keeps empty trailing fields. Rows whose second field lacks %s are
            // skipped, and extra fields stay in the row.
            if (p.length < 2 || !p[1].contains("%s")) continue;
            out.add(p);
        }
        return out;
    }
}
