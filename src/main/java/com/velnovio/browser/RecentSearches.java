/*
 * Keeps a most-recent-first list of up to MAX_RECENT search terms, with case-insensitive dedupe.
 * add and decode both normalise input through clean, but only add filters out URLs and
 * domain-shaped input. encode joins the terms with newlines and decode reads that form back,
 * keeping the first copy of each term and stopping at the cap, so a round trip preserves order.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class RecentSearches {

    public static final int MAX_RECENT = 10;

    private RecentSearches() {
    }

    public static final class Store {
        /**
         * The newest term is at index 0. Only add, clear and decode change the list, and terms()
         * hands out copies.
         */
        private final List<String> terms = new ArrayList<>();

        public List<String> terms() {
            return new ArrayList<>(terms);
        }

        /** Add or promote {@code term} to the head of recents. Case-insensitive dedupe. */
        public void add(String term) {
            // clean trims the term and turns embedded newlines, returns and tabs into spaces,
            // which keeps encode's newline separator unambiguous.
            String clean = clean(term);
            if (clean.isEmpty()) {
                return;
            }
            /* Never store bare URLs or domain-shaped navigations as recents. */
            if (clean.startsWith("http://") || clean.startsWith("https://")) {
                return;
            }
            if (isDomainLike(clean)) {
                return;
            }
            // Iterates over a copy because matching entries are removed from terms during the
            // loop. Example: with "Cats" stored, adding "cats" removes "Cats" and puts "cats"
            // first, so the newest casing wins.
            for (String existing : new ArrayList<>(terms)) {
                if (existing.equalsIgnoreCase(clean)) {
                    terms.remove(existing);
                }
            }
            terms.add(0, clean);
            // Trims from the tail, dropping the oldest terms beyond MAX_RECENT.
            while (terms.size() > MAX_RECENT) {
                terms.remove(terms.size() - 1);
            }
        }

        public void clear() {
            terms.clear();
        }

        public boolean isEmpty() {
            return terms.isEmpty();
        }

        /** Recents whose text contains {@code query} case-insensitively. */
        public List<String> matching(String query) {
            // A blank or null query gives an empty list rather than every recent.
            String needle = query == null ? "" : query.trim().toLowerCase(Locale.US);
            List<String> out = new ArrayList<>();
            if (needle.isEmpty()) {
                return out;
            }
            for (String t : terms) {
                if (t.toLowerCase(Locale.US).contains(needle)) {
                    out.add(t);
                }
            }
            return out;
        }

        public String encode() {
            StringBuilder sb = new StringBuilder();
            for (String t : terms) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(t);
            }
            return sb.toString();
        }

        public static Store decode(String raw) {
            Store store = new Store();
            if (raw == null) {
                return store;
            }
            for (String line : raw.split("\n")) {
                String clean = clean(line);
                if (clean.isEmpty()) {
                    continue;
                }
                // The cap is checked after blank lines are skipped, so lines after the tenth kept
                // term are never read.
                if (store.terms.size() >= MAX_RECENT) {
                    break;
                }
                boolean dup = false;
                Iterator<String> iterator = store.terms.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equalsIgnoreCase(clean)) {
                        dup = true;
                        break;
                    }
                }
                if (!dup) {
                    store.terms.add(clean);
                }
            }
            return store;
        }

        private static String clean(String term) {
            if (term == null) {
                return "";
            }
            return term.trim().replaceAll("[\\n\\r\\t]+", " ");
        }

        /** True for things like "example.com" or "sub.example.com" (no space). They are URLs, not search terms. */
        private static boolean isDomainLike(String term) {
            // Example: "news.example.org" matches (a dot followed by two or more letters at the
            // end) and add drops it. "example.com recipes" fails because the pattern allows no
            // space, and "localhost" fails for lack of a dot.
            if (!term.matches("[A-Za-z0-9][A-Za-z0-9.-]*\\.[A-Za-z]{2,}")) {
                return false;
            }
            return !term.contains(" ");
        }
    }
}
