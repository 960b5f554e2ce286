/*
 * Converts blocked-request counts into an estimated byte figure and formats it for display. label
 * multiplies the count by the fixed average in bytesSaved, then formatBytes picks a binary unit,
 * and formatOneDecimal trims MB and GB values.
 */
package com.velnovio.browser;

/**
 * "Data saved" estimate: turns blocked-request counts into an approximate,
 * human readable data total.
 *
 * <p>No real body size is measured. The average below is a fixed guess for a
 * blocked ad/analytics asset; only the request count feeding it is real, so
 * callers must present the result as an estimate.
 */
public final class DataSaved {

    /** Rough average bytes saved per blocked request: 50 KiB. Not a measurement. */
    public static final long AVG_BYTES_PER_BLOCKED_REQUEST = 50L * 1024L;

    private DataSaved() {
    }

    /** Estimated bytes saved by {@code blockedRequestCount} blocked requests;
     *  never negative (a non-positive count saves nothing). */
    public static long bytesSaved(int blockedRequestCount) {
        if (blockedRequestCount <= 0) {
            return 0L;
        }
        // Widening to long before multiplying keeps large counts from overflowing int; 100
        // requests give 5120000 bytes, shown as 4.9 MB.
        return (long) blockedRequestCount * AVG_BYTES_PER_BLOCKED_REQUEST;
    }

    /** Human readable B/KB/MB/GB string without a leading "~". Bytes and KB
     *  are whole numbers; MB and GB show at most one decimal place
     *  (e.g. "1.8 GB", "340 KB", "12 B"). */
    public static String formatBytes(long bytes) {
        if (bytes <= 0L) {
            return "0 B";
        }
        if (bytes < 1024L) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            // Integer division truncates, so 1535 bytes show as 1 KB.
            return (bytes / 1024L) + " KB";
        }
        if (bytes < 1024L * 1024L * 1024L) {
            return formatOneDecimal(bytes / (1024.0 * 1024.0)) + " MB";
        }
        return formatOneDecimal(bytes / (1024.0 * 1024.0 * 1024.0)) + " GB";
    }

    /** The approximate label for a blocked-request count, prefixed with "~",
     *  e.g. "~1.8 GB". */
    public static String label(int blockedRequestCount) {
        return "~" + formatBytes(bytesSaved(blockedRequestCount));
    }

    private static String formatOneDecimal(double value) {
        double rounded = Math.round(value * 10.0) / 10.0;
        // Whole values drop the decimal, so 2.0 becomes "2"; values just below 1 GiB can round up
        // to 1024 MB.
        if (rounded == Math.floor(rounded)) {
            return String.valueOf((long) rounded);
        }
        return String.valueOf(rounded);
    }
}
