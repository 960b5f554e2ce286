/*
 * Holds the Android-free logic of the downloads screen: an immutable Entry that normalises a raw
 * row, status checks and labels, a progress calculation, and list sorting and filtering. The
 * activity builds Entries from cursor columns, orders them with sortNewestFirst and renders each
 * with detailLine, which combines statusLabel and progressPercent. filter and the activity both
 * rely on the Entry constructor guaranteeing non-null title and url.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pure logic behind the Downloads picker: turning one raw downloads-provider
 * row into a readable entry, deciding whether it can be opened yet, and
 * sorting/filtering a whole list. No Android dependency;
 * DownloadsActivity reads the rows out of DownloadManager and feeds them here.
 */
public final class DownloadsList {

    // Android DownloadManager status codes (DownloadManager.STATUS_*), kept as
    // plain ints here so this class never needs an Android import.
    public static final int STATUS_PENDING = 1 << 0;
    public static final int STATUS_RUNNING = 1 << 1;
    public static final int STATUS_PAUSED = 1 << 2;
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    /**
     * The activity also uses this value when a row has no status column, so such rows count as
     * finished and not openable.
     */
    public static final int STATUS_FAILED = 1 << 4;

    private DownloadsList() {
    }

    /** One row of the downloads list, flattened off a DownloadManager cursor. */
    public static final class Entry {
        /**
         * The DownloadManager id; open, share and delete all act on it.
         */
        public final long id;
        /** The download's title column. */
        public final String title;
        /** The URL the download came from. */
        public final String url;
        public final int status;
        public final long bytesSoFar;
        public final long bytesTotal;
        /** Last-modified time — used to sort newest first. */
        public final long time;

        public Entry(long id, String title, String url, int status,
                long bytesSoFar, long bytesTotal, long time) {
            this.id = id;
            // Null strings become empty here so callers can use equals and toLowerCase on title
            // and url without null checks.
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
            this.status = status;
            // Negative byte counts are clamped to zero, so an unknown total arrives as 0 and
            // progressPercent reports -1 for it.
            this.bytesSoFar = Math.max(0L, bytesSoFar);
            this.bytesTotal = Math.max(0L, bytesTotal);
            this.time = time;
        }
    }

    /** A successful download: safe to open or share. */
    public static boolean isOpenable(int status) {
        return status == STATUS_SUCCESSFUL;
    }

    /** Finished either way — nothing left moving. */
    public static boolean isFinished(int status) {
        return status == STATUS_SUCCESSFUL || status == STATUS_FAILED;
    }

    /** Short human label for a status code. Unknown / missing -> "Unknown". */
    public static String statusLabel(int status) {
        // Codes are matched exactly, so any other int, including a combination of bits, falls to
        // "Unknown".
        switch (status) {
            case STATUS_SUCCESSFUL:
                return "Downloaded";
            case STATUS_FAILED:
                return "Failed";
            case STATUS_RUNNING:
                return "Downloading";
            case STATUS_PENDING:
                return "Waiting";
            case STATUS_PAUSED:
                return "Paused";
            default:
                return "Unknown";
        }
    }

    /**
     * Progress as a whole percentage (0..100), or -1 when the total size is
     * unknown (total <= 0). Clamped so a races-ahead byte count never reports
     * above 100%.
     */
    public static int progressPercent(long soFar, long total) {
        // Worked cases: soFar 512 of total 2048 gives 51200 / 2048 = 25; soFar 3000 of 2048 gives
        // 100; total 0 gives -1.
        if (total <= 0) {
            return -1;
        }
        if (soFar >= total) {
            return 100;
        }
        if (soFar <= 0) {
            return 0;
        }
        // Integer division truncates, so 999 of 1000 bytes gives 99 and only a complete count
        // reaches 100.
        return (int) ((soFar * 100L) / total);
    }

    /**
     * The short detail line under a row's file name: just "Downloaded" for a
     * finished file, otherwise the status plus a percentage when known.
     */
    public static String detailLine(Entry entry) {
        if (entry == null) {
            return "";
        }
        // Success and failure return fixed labels without a percentage; otherwise RUNNING with 300
        // of 1000 bytes gives "Downloading · 30%", and RUNNING with an unknown total gives just
        // "Downloading".
        int pct = progressPercent(entry.bytesSoFar, entry.bytesTotal);
        if (entry.status == STATUS_SUCCESSFUL) {
            return "Downloaded";
        }
        if (entry.status == STATUS_FAILED) {
            return "Failed";
        }
        if (pct >= 0) {
            return statusLabel(entry.status) + " \u00b7 " + pct + "%";
        }
        return statusLabel(entry.status);
    }

    /** The list sorted newest first (highest time first). */
    public static List<Entry> sortNewestFirst(List<Entry> entries) {
        // Sorts a copy so the caller's list is unchanged; a null list gives an empty result.
        // Collections.sort is stable, so entries with equal times keep their input order.
        List<Entry> out = new ArrayList<>(entries == null ? new ArrayList<Entry>() : entries);
        Collections.sort(out, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                // Arguments are swapped for descending order; Long.compare avoids the overflow a
                // subtraction of two longs could produce.
                return Long.compare(b.time, a.time); // descending
            }
        });
        return out;
    }

    /**
     * Entries whose file name or source URL contains the query (case-insensitive,
     * trimmed). A blank query returns every entry. Results keep the input order.
     */
    public static List<Entry> filter(List<Entry> entries, String query) {
        List<Entry> out = new ArrayList<>();
        if (entries == null) {
            return out;
        }
        // For example the query " PDF " becomes "pdf" and matches the title "Report.pdf"; a null
        // or blank query keeps every entry.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        for (Entry entry : entries) {
            if (q.isEmpty()
                    || entry.title.toLowerCase(Locale.US).contains(q)
                    || entry.url.toLowerCase(Locale.US).contains(q)) {
                out.add(entry);
            }
        }
        return out;
    }
}
