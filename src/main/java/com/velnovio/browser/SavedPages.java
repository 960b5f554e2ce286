/*
 * Keeps the saved-page index as an ordered list of Page records, converts it to and from a
 * tab-separated string with one line per page, and derives each snapshot's file name from its id.
 * Store.decode builds the list from the stored string, callers change it with add or remove, and
 * encode writes it back, so the list order (newest first through add) is what persists. Values are
 * cleaned of tabs and newlines on encode so each line splits into exactly five fields on decode.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved pages: the metadata index of saved page snapshots and the file
 * names of their MHT files.
 */
public final class SavedPages {

    private SavedPages() {}

    /** Stable per-page file name from the metadata id ("saved-&lt;id&gt;.mht"). */
    public static String fileNameFor(String id) {
        // Strips every character except letters, digits, underscore and hyphen, so the id cannot
        // bring in path separators. Example: "a/b.c" gives "saved-abc.mht", and a null id gives
        // "saved-.mht".
        return "saved-" + (id == null ? "" : id.replaceAll("[^A-Za-z0-9_-]", "")) + ".mht";
    }

    /** One saved page: title, origin URL, file name, save time. */
    public static final class Page {
        public final String id;
        public final String title;
        public final String url;
        public final String fileName;
        public final long savedAt;

        /**
         * Nulls become empty strings, so Store's equals comparisons and encode never see null.
         */
        public Page(String id, String title, String url, String fileName, long savedAt) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
            this.fileName = fileName == null ? "" : fileName;
            this.savedAt = savedAt;
        }
    }

    /**
     * The metadata index as one string: one page per line,
     * tab-separated id / title / url / fileName / savedAt (tabs and
     * newlines inside values are replaced on encode). Newest first.
     */
    public static final class Store {
        private final List<Page> pages = new ArrayList<Page>();

        /**
         * Returns a copy, so callers cannot reorder or change the stored list.
         */
        public List<Page> pages() {
            return new ArrayList<Page>(pages);
        }

        /**
         * Linear scan that returns the first page with exactly this id, or null.
         */
        public Page byId(String id) {
            if (id == null) return null;
            for (Page p : pages) {
                if (p.id.equals(id)) return p;
            }
            return null;
        }

        /** True when the url is already saved (any entry with that exact origin URL). */
        public boolean hasUrl(String url) {
            if (url == null) return false;
            for (Page p : pages) {
                if (p.url.equals(url)) return true;
            }
            return false;
        }

        /**
         * Add a page, newest first. A repeat save of the same id or url
         * replaces the older entry.
         */
        public void add(Page page) {
            // An empty id is ignored: remove works by id, and decode would drop such a line
            // anyway.
            if (page == null || page.id.isEmpty()) return;
            remove(page.id);
            // Loops over a copy because removing while iterating the list itself would throw
            // ConcurrentModificationException.
            for (Page existing : new ArrayList<Page>(pages)) {
                if (existing.url.equals(page.url)) pages.remove(existing);
            }
            // Index 0 keeps the newest first, and decode keeps line order, so this order survives
            // a round trip.
            pages.add(0, page);
        }

        public boolean remove(String id) {
            Page target = byId(id);
            if (target == null) return false;
            pages.remove(target);
            return true;
        }

        public boolean isEmpty() {
            return pages.isEmpty();
        }

        public String encode() {
            StringBuilder sb = new StringBuilder();
            for (Page p : pages) {
                // A newline goes only between lines, so an empty store encodes to "".
                if (sb.length() > 0) sb.append('\n');
                sb.append(clean(p.id)).append('\t')
                        .append(clean(p.title)).append('\t')
                        .append(clean(p.url)).append('\t')
                        .append(clean(p.fileName)).append('\t')
                        .append(p.savedAt);
            }
            return sb.toString();
        }

        public static Store decode(String raw) {
            Store store = new Store();
            if (raw == null) return store;
            for (String line : raw.split("\n")) {
                if (line.trim().isEmpty()) continue;
                // Limit -1 keeps empty trailing fields, so a line with an empty savedAt still has
                // five parts and is then dropped by the number parse.
                String[] parts = line.split("\t", -1);
                if (parts.length != 5) continue;
                long savedAt;
                try {
                    savedAt = Long.parseLong(parts[4].trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                // Lines without an id or url are skipped, like lines without a numeric time.
                if (parts[0].isEmpty() || parts[2].isEmpty()) continue;
                // Appends in line order directly, without add's de-duplication.
                store.pages.add(new Page(parts[0], parts[1], parts[2], parts[3], savedAt));
            }
            return store;
        }

        // Defensive: never let a separator character inside a value
        // corrupt the line-oriented encoding.
        private static String clean(String value) {
            if (value == null) return "";
            // Each run of tabs, newlines or carriage returns collapses to one space; "a\t\tb"
            // becomes "a b".
            return value.replaceAll("[\\t\\n\\r]+", " ");
        }
    }
}
