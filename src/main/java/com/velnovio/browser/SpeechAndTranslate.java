/*
 * Prepares text for speech by collapsing whitespace and cutting it into chunks near a length
 * limit. It also builds translation web URLs with percent-encoded input, tests an hour against a
 * from-to quiet-hours window, and formats byte counts. Each method is static and independent. A
 * failed encode returns null, and an unparsable window returns false, instead of throwing.
 */
package com.velnovio.browser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Sentence-boundary chunking for read-aloud, Google Translate URLs, the
 * quiet-hours check and a byte formatter.
 */
public final class SpeechAndTranslate {

    private SpeechAndTranslate() {}

    /**
     * Split page text into speech chunks on sentence boundaries, else on word
     * boundaries, else by a hard cut at {@code maxLen}. Consecutive whitespace
     * collapses to single spaces.
     */
    public static List<String> speechChunks(String text, int maxLen) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        String rest = text.replaceAll("\\s+", " ").trim();
        while (rest.length() > maxLen) {
            // last sentence end inside the window, else last word boundary, else hard cut
            int cut = rest.lastIndexOf(". ", maxLen - 1);
            if (cut < maxLen / 3) cut = rest.lastIndexOf(' ', maxLen);
            // When there is no usable space, or only one at index 0, the text is cut at maxLen.
            if (cut <= 0) cut = Math.max(0, maxLen - 1);
            out.add(rest.substring(0, cut + 1).trim());
            rest = rest.substring(cut + 1).trim();
        }
        if (!rest.isEmpty()) out.add(rest);
        return out;
    }

    /**
     * Google's web-translate viewer over a page URL; returns null if the URL
     * can't be encoded.
     */
    public static String translatePageUrl(String pageUrl, String targetLang) {
        try {
            // Encoding keeps the page URL's own query characters inside the u parameter. A null
            // URL makes encode throw, and the catch turns that into null.
            return "https://translate.google.com/translate?sl=auto&tl=" + targetLang
                    + "&u=" + URLEncoder.encode(pageUrl, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** Google Translate web UI for a piece of text. */
    public static String translateTextUrl(String text, String targetLang) {
        try {
            return "https://translate.google.com/?sl=auto&tl=" + targetLang
                    + "&text=" + URLEncoder.encode(text, "UTF-8") + "&op=translate";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Is the given hour inside a "HH-HH" quiet-hours window? Window bounds
     * are hours of the day, e.g. "23-7" (overnight).
     */
    public static boolean inQuietHours(String window, int hour) {
        if (window == null || window.isEmpty()) return false;
        String[] p = window.split("-");
        if (p.length != 2) return false;
        int from, to;
        try { from = Integer.parseInt(p[0].trim()); to = Integer.parseInt(p[1].trim()); }
        catch (NumberFormatException e) { return false; }
        // "23-7" covers 23:00 through 06:59, and "9-17" covers hours 9 to 16. The end hour is
        // excluded, and equal bounds mean no quiet hours.
        if (from == to) return false;
        return from < to ? (hour >= from && hour < to)   // same-day window
                         : (hour >= from || hour < to); // overnight window
    }

    /** Tiny byte formatter: B, KB or MB. */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Integer division truncates, so 1536 bytes show as "1 KB". Megabytes keep one decimal, so
        // 1572864 shows as "1.5 MB".
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return String.format(Locale.UK, "%.1f MB", bytes / 1048576.0);
    }
}
