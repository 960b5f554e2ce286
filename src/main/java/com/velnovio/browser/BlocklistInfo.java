/*
 * Answers display questions about the tracker blocklist: when it was last updated, how fresh that
 * is, and whether the active list was downloaded or bundled. Stored download state from Stores
 * takes precedence. The first line of the bundled adblock-updated.txt asset is the fallback for
 * the date and supplies the built-in marker.
 */
package com.velnovio.browser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Read-only status about the tracker blocklist, computed from the APK's own
 *  {@code adblock-updated.txt} asset and the stored download state. */
public final class BlocklistInfo {
    private BlocklistInfo() { }

    /** The first line of the bundled {@code adblock-updated.txt} asset, or null if it is missing or empty. */
    public static String lastUpdated(Context ctx) {
        try {
            // Any failure opening or reading the asset, including its absence, lands in the catch
            // and returns null.
            InputStream in = ctx.getApplicationContext().getAssets().open("adblock-updated.txt");
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = r.readLine();
            r.close();
            if (line == null) return null;
            line = line.trim();
            return line.isEmpty() ? null : line;
        } catch (Exception e) {
            return null;
        }
    }

    public static long lastUpdatedMs(Context ctx) {
        long saved = Stores.getBlocklistUpdatedMs(ctx);
        // A stored time above zero wins; otherwise BlocklistRefresh parses the bundled stamp,
        // receiving null when the asset has no usable line.
        if (saved > 0) return saved;
        return BlocklistRefresh.parseStampDate(lastUpdated(ctx));
    }

    /** Relative freshness of the active list (bundled or downloaded), or null if unknown.
     *  Uses a stored update time when present, otherwise the bundled stamp date. */
    public static String freshnessText(Context ctx) {
        long updatedAt = lastUpdatedMs(ctx);
        // Zero or negative means no time was found, so no freshness text is produced.
        if (updatedAt <= 0) return null;
        return BlocklistRefresh.freshnessText(updatedAt, System.currentTimeMillis());
    }

    /** True when the active list is a downloaded update rather than the bundled one. */
    public static boolean isDownloaded(Context ctx) {
        // Calling equals on the literal means a null source reads as not downloaded.
        return "downloaded".equals(Stores.getBlocklistSource(ctx));
    }

    /** True when the bundled list is in use and its "last updated" line marks it
     *  as the built-in list. */
    public static boolean isBuiltInList(Context ctx) {
        // A downloaded list is never reported as built-in, whatever the asset says.
        if (isDownloaded(ctx)) return false;
        String stamp = lastUpdated(ctx);
        return stamp != null && stamp.contains("(built-in list)");
    }
}
