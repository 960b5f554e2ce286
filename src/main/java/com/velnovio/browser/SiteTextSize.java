/*
 * Keeps an insertion-ordered map from host to text zoom percent and saves it as newline-separated
 * text. The host is normalised on every read and write, so "Example.COM." and "example.com" share
 * one entry. Every stored value passes through TextZoom.clamp, decoded rows included, because
 * decode stores each row through set.
 */
package com.velnovio.browser;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Per-site text size: remember a text zoom for a specific site so it applies
 * automatically whenever that site loads. Android-free. Every zoom a host may hold is
 * clamped through {@link TextZoom#clamp}.
 */
public final class SiteTextSize {
    private SiteTextSize() {
    }

    /** Lowercased, trailing-dot-stripped host — the canonical per-site key. */
    private static String normaliseHost(String host) {
        if (host == null) return "";
        String out = host.trim().toLowerCase(Locale.US);
        // Only one trailing dot is removed: "a.com.." becomes "a.com.".
        if (out.endsWith(".")) out = out.substring(0, out.length() - 1);
        return out;
    }

    /** Decoded per-host map you can query and edit without Android. */
    public static final class Store {
        /**
         * Insertion order means encode writes hosts in the order they were first set; setting an
         * existing host again changes its value but keeps its position.
         */
        private final Map<String, Integer> sizes = new LinkedHashMap<>();

        public Integer zoomFor(String host) {
            if (host == null) return null;
            return sizes.get(normaliseHost(host));
        }

        public boolean hasSiteSize(String host) {
            return zoomFor(host) != null;
        }

        /** The zoom to apply on {@code host}: its site size if set, else {@code fallback} clamped. */
        public int effectiveZoom(String host, int fallback) {
            Integer site = zoomFor(host);
            // A stored size is returned as is, since set already clamped it; only the fallback has
            // to be clamped here.
            return site == null ? TextZoom.clamp(fallback) : site;
        }

        public void set(String host, int zoomPercent) {
            String h = normaliseHost(host);
            // Null and blank hosts both normalise to "", so they are ignored instead of being
            // stored under an empty key.
            if (h.isEmpty()) return;
            sizes.put(h, TextZoom.clamp(zoomPercent));
        }

        public void clear(String host) {
            if (host == null) return;
            sizes.remove(normaliseHost(host));
        }

        public void clearAll() {
            sizes.clear();
        }

        public boolean isEmpty() {
            return sizes.isEmpty();
        }

        /** One {@code host=percent} per line. */
        public String encode() {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, Integer> e : sizes.entrySet()) {
                if (out.length() > 0) out.append('\n');
                out.append(e.getKey()).append('=').append(e.getValue());
            }
            return out.toString();
        }

        /** Decode {@link #encode()} output — robust to blank lines, whitespace and bad rows. */
        public static Store decode(String raw) {
            Store store = new Store();
            if (raw == null) return store;
            // Each row is split at its first '='; "a.com = 120" stores a.com at 120, while
            // "x.com=big" and rows with no '=' are skipped. When a host appears twice, the later
            // row wins.
            for (String line : raw.split("\n")) {
                line = line.trim();
                if (line.isEmpty()) continue;
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String host = line.substring(0, eq).trim();
                String percentText = line.substring(eq + 1).trim();
                try {
                    store.set(host, Integer.parseInt(percentText));
                } catch (NumberFormatException ignored) {
                    // Skip a malformed row rather than failing the whole map.
                }
            }
            return store;
        }
    }
}
