/*
 * Keeps the bookmark folder list as an in-memory value. Every name passes through cleanName, and
 * Store mints ids of the form "f" plus a counter. create, rename, delete and restore check the
 * name and id rules before changing the list. encode and decode map the store to and from
 * tab-separated lines, and decode rebuilds the counter from the ids it reads so later ids never
 * collide with stored ones.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;

/** Pure bookmark-folder rules: clean names, the folder store codec, and
 *  validated create/rename/delete, kept free of Android so they can be
 *  unit-tested.
 *
 *  Store format: one folder per line as {@code id<TAB>name}; names are
 *  cleaned of tabs/newlines and capped at {@link #MAX_NAME_LENGTH}. */
public final class BookmarkFolders {

    private BookmarkFolders() {}

    /** Hard cap on folder count, enforced in {@link Store#create} and
     *  {@link Store#restore}. */
    public static final int MAX_FOLDERS = 50;

    /** Display name cap. */
    public static final int MAX_NAME_LENGTH = 60;

    /** Deleting a folder: what happens to the bookmarks filed in it. */
    public static final int DELETE_MOVE_OUT = 0;
    public static final int DELETE_DELETE_TOO = 1;

    /** The name rule: trimmed, tabs/newlines squashed to one space, then
     *  capped. Blank after cleaning means "no name". */
    public static String cleanName(String raw) {
        if (raw == null) return "";
        // Trimming runs first, so runs of tabs or line breaks become one space only inside the
        // name: "Work\t\tStuff\n" gives "Work Stuff".
        String clean = raw.trim().replaceAll("[\\t\\n\\r]+", " ");
        // The cut can land right after a space, which the second trim removes; a 65-character name
        // whose 60th character is a space ends up 59 long.
        if (clean.length() > MAX_NAME_LENGTH) clean = clean.substring(0, MAX_NAME_LENGTH).trim();
        return clean;
    }

    /** The whole folder store as a value, so every operation works on the
     *  real codec without Android storage. */
    public static final class Store {
        /**
         * Insertion order is both display order and encode order.
         */
        private final List<Folder> folders = new ArrayList<>();
        /**
         * Only ever increases, so the id of a deleted folder is never minted again.
         */
        private int nextId = 1;

        /**
         * Returns a copy, so callers cannot add or remove folders without going through the
         * checks.
         */
        public List<Folder> folders() { return new ArrayList<>(folders); }

        public Folder byId(String id) {
            if (id == null) return null;
            for (Folder folder : folders) if (folder.id.equals(id)) return folder;
            return null;
        }

        /** Case-insensitive check against the cleaned name. */
        public boolean nameExists(String name) {
            String clean = cleanName(name);
            if (clean.isEmpty()) return false;
            // Compared with equalsIgnoreCase, so "work" counts as a duplicate of "Work"; a blank
            // name never counts as existing.
            for (Folder folder : folders) if (folder.name.equalsIgnoreCase(clean)) return true;
            return false;
        }

        /** Creates a folder and returns it — {@code null} on a bad name
         *  (blank or a caseless duplicate) OR at the folder-count cap
         *  ({@link #MAX_FOLDERS}). Ids come from the monotonic counter. */
        public Folder create(String name) {
            String clean = cleanName(name);
            if (clean.isEmpty() || nameExists(clean)) return null;
            if (folders.size() >= MAX_FOLDERS) return null;
            // With nextId 3 the new folder gets "f3" and the counter moves to 4.
            Folder folder = new Folder("f" + nextId, clean);
            nextId++;
            folders.add(folder);
            return folder;
        }

        public boolean rename(String id, String newName) {
            Folder folder = byId(id);
            if (folder == null) return false;
            String clean = cleanName(newName);
            if (clean.isEmpty()) return false;
            for (Folder other : folders) {
                // The folder being renamed is skipped, so changing only its case, "work" to
                // "Work", is allowed.
                if (!other.id.equals(id) && other.name.equalsIgnoreCase(clean)) return false;
            }
            int index = folders.indexOf(folder);
            // Folder is immutable, so a new one with the same id takes the old one's index and the
            // order is kept.
            folders.set(index, new Folder(folder.id, clean));
            return true;
        }

        public boolean delete(String id) {
            Folder folder = byId(id);
            if (folder == null) return false;
            // Only the folder entry is removed; nextId is left alone and the bookmarks filed in it
            // are not handled here.
            folders.remove(folder);
            return true;
        }

        /** Re-inserts a folder with its original id (e.g. undo of a delete).
         *  Rejects blank ids/names, caseless name duplicates, live id
         *  conflicts, and a full store. Advances the id counter past the
         *  restored id so a fresh folder can never reuse it. */
        public boolean restore(String id, String name) {
            String clean = cleanName(name);
            if (id == null || id.isEmpty() || clean.isEmpty()) return false;
            if (byId(id) != null || nameExists(clean)) return false;
            if (folders.size() >= MAX_FOLDERS) return false;
            // Appended, so a restored folder comes back at the end of the list, not at its earlier
            // position.
            folders.add(new Folder(id, clean));
            // Restoring "f7" while nextId is 3 raises it to 8; an id not of the form "f" plus a
            // number counts as 0 and leaves the counter unchanged.
            nextId = Math.max(nextId, parseIdNumber(id) + 1);
            return true;
        }

        /** The next id number this store would mint. */
        public int nextId() { return nextId; }

        /** Codec: one folder per line as {@code id<TAB>name}. */
        public String encode() {
            StringBuilder sb = new StringBuilder();
            for (Folder folder : folders) {
                if (sb.length() > 0) sb.append('\n');
                // Cleaned names hold no tab or newline, so the first tab on each decoded line is
                // the separator; no newline follows the last line.
                sb.append(folder.id).append('\t').append(folder.name);
            }
            return sb.toString();
        }

        /** Decode never throws: bad lines and duplicate ids are skipped, and
         *  every surviving id bumps the counter so fresh ids never collide. */
        public static Store decode(String raw) {
            Store store = new Store();
            if (raw == null) return store;
            // Splits on "\n" only; the trim below removes a trailing "\r" left by CRLF text.
            for (String line : raw.split("\n")) {
                String trimmed = line.trim();
                if (trimmed.isEmpty()) continue;
                int tab = trimmed.indexOf('\t');
                if (tab < 0) continue;
                String id = trimmed.substring(0, tab).trim();
                // Everything after the first tab is the name, and any later tab becomes a space
                // through cleanName.
                String name = cleanName(trimmed.substring(tab + 1));
                if (id.isEmpty() || name.isEmpty()) continue;
                // Of two lines with the same id, the first one wins.
                if (store.byId(id) != null) continue;
                store.folders.add(new Folder(id, name));
                // Decoding "f2\tA\nf9\tB" leaves nextId at 10.
                store.nextId = Math.max(store.nextId, parseIdNumber(id) + 1);
            }
            return store;
        }

        private static int parseIdNumber(String id) {
            try {
                // "f12" gives 12; "fx", a bare "f" or an id without the "f" prefix give 0, which
                // never raises the counter because it starts at 1.
                if (id.startsWith("f")) return Integer.parseInt(id.substring(1));
            } catch (NumberFormatException ignored) {
            }
            return 0;
        }
    }

    /** One folder: a stable id and a display name. */
    public static final class Folder {
        public final String id;
        public final String name;
        public Folder(String id, String name) {
            // A null id or name becomes an empty string, so the equals and equalsIgnoreCase calls
            // in Store never meet null.
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
        }
    }
}
