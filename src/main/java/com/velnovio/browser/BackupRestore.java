/*
 * Validates, serialises, parses and merges a device's bookmarks, folders, domain, app and IP
 * lists, and a fixed set of settings. encode writes a BackupData as a commented header followed by
 * bracketed sections. parse reads such text back, passing every entry through the validators here,
 * BlockAllowLists.cleanDomain or ProxyProfiles, and counts what it drops. plan then compares the
 * parsed data with an Existing snapshot, sorts each entry into add, update, rename, move or skip,
 * records conflicts, and lets backupWins keep or discard the overwrites. The setting tables are
 * filled once in the static block and read by cleanSettingValue and isKnownSetting.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Exports and imports your data (Backup Restore), as pure, Android-free logic.
 *
 * <h3>What is backed up</h3>
 * Bookmarks (with their folders), bookmark folders, the blocked and allowed
 * domain lists, blocked apps, blocked and allowed IP addresses, and the ordinary
 * settings. Passwords, sign-in tokens, account details, browsing history and
 * saved pages are never written out.
 *
 * <h3>The file format</h3>
 * Plain text that can be opened, read and hand-edited anywhere. It is headered
 * with the date and a version, grouped into labelled sections, and tab
 * separated within lines. Because a backup is a file that arrives from outside,
 * it is never trusted: every entry is checked and cleaned before it is offered,
 * and anything that does not check out is dropped and counted.
 *
 * <h3>Merging</h3>
 * Importing adds what is new and never silently replaces anything of yours that
 * differs. A bookmark or folder that differs from yours, a setting with a
 * different value, and a domain that already sits on your opposite list are
 * all recorded as conflicts.
 */
public final class BackupRestore {

    /** The default backup file name. */
    public static final String FILE_NAME = "velnovio-browser-backup.txt";

    /** The format version, written into every header. */
    public static final String FORMAT_VERSION = "1.31";

    // ── What is and is not a setting ─────────────────────────────────────

    /**
     * The boolean settings that are backed up, by their preference key.
     * Anything not listed here is never read or written, so a typo or a new
     * internal flag is left behind rather than carried to another device.
     */
    public static final Set<String> BOOLEAN_SETTINGS = new TreeSet<>();
    /** Settings with a closed set of values: key, then its allowed values. */
    public static final java.util.Map<String, Set<String>> ENUM_SETTINGS =
            new java.util.LinkedHashMap<>();
    /** Integer settings: key, then {min, max}. */
    public static final java.util.Map<String, int[]> INT_SETTINGS =
            new java.util.LinkedHashMap<>();

    static {
        // Each key listed here accepts only true or false in cleanSettingValue; the TreeSet makes
        // lookups independent of the order they are listed in.
        for (String key : new String[] {
                "ad_block", "popup_block", "do_not_track",
                "https_only", "block_third_party_cookies",
                "desktop_site_default", "clear_on_exit",
                "hide_toolbar_on_scroll", "search_suggestions",
                "force_dark", "picture_in_picture",
                "block_doh", "fail_closed",
                "weekly_summary", "background_security_checks",
                "https_upgrade", "strip_tracking_params",
                "global_privacy_control", "block_sensor_apis",
                "block_clipboard_read", "block_webrtc",
                "block_local_network", "lookalike_warn",
                "download_warn", "password_guard",
                "referrer_trim", "cname_cloaking",
                "anomaly_detection", "fingerprint_resistance",
                "profile_auto_switch", "crash_reports" }) {
            BOOLEAN_SETTINGS.add(key);
        }

        // Allowed values are stored lowercase and cleanSettingValue lowercases its input before
        // checking, so "Dark" in a file is restored as "dark".
        ENUM_SETTINGS.put("appearance",
                setOf("system", "light", "dark", "amoled", "scheduled"));
        ENUM_SETTINGS.put("firewall_mode",
                setOf("balanced", "strict"));
        ENUM_SETTINGS.put("toolbar_position",
                setOf("top", "bottom"));
        ENUM_SETTINGS.put("search_engine", setOf(
                "google", "bing",
                "duckduckgo", "brave",
                "ecosia", "yahoo",
                "startpage", "custom"));

        // The range is inclusive at both ends: 50 and 200 are accepted, 49 and 201 are dropped.
        INT_SETTINGS.put("text_zoom", new int[]
                { 50, 200 });
    }

    /**
     * Builds the sorted value set used for each ENUM_SETTINGS entry.
     */
    private static Set<String> setOf(String... values) {
        Set<String> out = new TreeSet<>();
        for (String v : values) out.add(v);
        return out;
    }

    private BackupRestore() { }

    // ── Cleaning a single setting value ──────────────────────────────────

    /**
     * Clean a setting value read from a backup, returning the value to write or
     * null to drop the entry. A value is only ever returned in a canonical
     * form, so a hand-edited file cannot write something the app would not have
     * written itself.
     */
    public static String cleanSettingValue(String key, String value) {
        if (key == null || value == null) return null;
        // Surrounding whitespace is removed before any check, so " true " and "true" are treated
        // the same.
        String v = value.trim();

        if (BOOLEAN_SETTINGS.contains(key)) {
            // Matching ignores case but the result is always lowercase: "TRUE" becomes "true",
            // while "yes" or "1" is dropped.
            if ("true".equalsIgnoreCase(v)) return "true";
            if ("false".equalsIgnoreCase(v)) return "false";
            return null;
        }
        Set<String> allowed = ENUM_SETTINGS.get(key);
        if (allowed != null) {
            String lower = v.toLowerCase(java.util.Locale.US);
            return allowed.contains(lower) ? lower : null;
        }
        int[] range = INT_SETTINGS.get(key);
        if (range != null) {
            try {
                // parseInt rejects decimals and text, so "100.5" is dropped rather than rounded;
                // the number is written back with Integer.toString, so "0120" comes out as "120".
                int n = Integer.parseInt(v);
                return (n >= range[0] && n <= range[1]) ? Integer.toString(n) : null;
            } catch (NumberFormatException e) { return null; }
        }
        if ("ui_text_size".equals(key)) {
            // Snap to the nearest of the three supported text sizes.
            try {
                // Picks the step with the smallest distance, keeping the earlier one on a tie
                // because the comparison is strict; 1.2 is 0.2 from 1.0, 0.05 from 1.15 and 0.1
                // from 1.3, so it becomes 1.15, and 5 becomes 1.3. "NaN" parses but every
                // comparison is false, so it stays at 1.0.
                float f = Float.parseFloat(v);
                float[] steps = { 1.0f, 1.15f, 1.3f };
                float best = steps[0];
                for (float s : steps) if (Math.abs(f - s) < Math.abs(f - best)) best = s;
                return Float.toString(best);
            } catch (NumberFormatException e) { return null; }
        }
        if ("custom_search_url".equals(key)) {
            // Both an http or https scheme and a %s placeholder are required; a value that passes
            // is returned as written, case included.
            if ((v.startsWith("http://") || v.startsWith("https://"))
                    && v.contains("%s")) {
                return v;
            }
            return null;
        }
        if ("proxy_profiles".equals(key)) {
            // Re-encode through ProxyProfiles, which does its own cleaning.
            return ProxyProfiles.encode(ProxyProfiles.decode(v));
        }
        if ("network_profiles".equals(key)) {
            // Re-encode through NetworkProfiles, as proxy_profiles does through ProxyProfiles.
            return NetworkProfiles.encode(NetworkProfiles.decode(v));
        }
        if ("current_profile".equals(key)) return v.isEmpty() ? null : v;
        if ("proxy_selection".equals(key)) {
            // Accepts "off", "tor", or a name of 1 to 64 letters, digits, dots, underscores or
            // hyphens, unchanged; spaces or other punctuation cause the entry to be dropped.
            if ("off".equals(v)
                    || "tor".equals(v)
                    || v.matches("[A-Za-z0-9._-]{1,64}")) {
                return v;
            }
            return null;
        }
        // Any key outside the tables and the named cases is dropped, so a non-null result always
        // means isKnownSetting is true for that key.
        return null;
    }

    /** True if this key is a setting this device knows how to restore. */
    public static boolean isKnownSetting(String key) {
        // This list mirrors the branches of cleanSettingValue; a key added to one and not the
        // other would be restorable by one and reported unknown by the other.
        return key != null && (BOOLEAN_SETTINGS.contains(key)
                || ENUM_SETTINGS.containsKey(key)
                || INT_SETTINGS.containsKey(key)
                || "ui_text_size".equals(key)
                || "custom_search_url".equals(key)
                || "proxy_profiles".equals(key)
                || "network_profiles".equals(key)
                || "current_profile".equals(key)
                || "proxy_selection".equals(key));
    }

    // ── Cleaning list entries ────────────────────────────────────────────

    /** A package name: letters, digits, underscores and dots, with at least one dot. */
    public static boolean isValidPackage(String pkg) {
        if (pkg == null) return false;
        String p = pkg.trim();
        // The limit of 255 applies after trimming and at least one dot is required, so "com" fails
        // and "com.example" passes; hyphens and non-ASCII letters fail in the loop.
        if (p.isEmpty() || p.length() > 255 || !p.contains(".")) return false;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '.' || c == '_')) {
                return false;
            }
        }
        return true;
    }

    /**
     * An IPv4 or IPv6 address, by shape: every IPv4 octet in range, IPv6
     * restricted to hex digits, dots and colons.
     */
    public static boolean isValidIp(String ip) {
        if (ip == null) return false;
        String t = ip.trim().toLowerCase(java.util.Locale.US);
        if (t.isEmpty()) return false;
        if (t.contains(":")) {
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                if (!(c == ':' || c == '.' || (c >= '0' && c <= '9')
                        || (c >= 'a' && c <= 'f'))) {
                    return false;
                }
            }
            return true;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
        // rejected instead of being read as four.
        String[] parts = t.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String p : parts) {
            // Leading zeros are allowed, so "010" reads as decimal 10; a value such as "256" fails
            // the range check below.
            if (p.isEmpty() || p.length() > 3) return false;
            int oct;
            try { oct = Integer.parseInt(p); } catch (NumberFormatException e) { return false; }
            if (oct < 0 || oct > 255) return false;
        }
        return true;
    }

    /** Only http, https and the app's own home page may be bookmarked. */
    public static boolean isValidBookmarkUrl(String url) {
        if (url == null) return false;
        String u = url.trim();
        // Only this one bundled page is accepted outside http and https; because it is a prefix
        // match, anything after home.html, such as a query, passes too.
        return u.startsWith("http://") || u.startsWith("https://")
                || u.startsWith("file:///android_asset/home.html");
    }

    // ── Encoding ─────────────────────────────────────────────────────────

    /** What a backup carries, gathered together so the codec has one shape. */
    public static final class BackupData {
        /**
         * Bookmarks and folders are lists and may hold duplicates; the other collections are
         * TreeSets, so they are sorted, duplicate-free, and written in sorted order by encode.
         */
        public final List<Bookmark> bookmarks = new ArrayList<>();
        public final List<Folder> folders = new ArrayList<>();
        public final Set<String> blockedDomains = new TreeSet<>();
        public final Set<String> allowedDomains = new TreeSet<>();
        public final Set<String> blockedApps = new TreeSet<>();
        public final Set<String> blockedIps = new TreeSet<>();
        public final Set<String> allowedIps = new TreeSet<>();
        /**
         * Keeps settings in the order parse met them; a repeated key keeps its first position but
         * takes the last value.
         */
        public final java.util.Map<String, String> settings = new java.util.LinkedHashMap<>();
    }

    /** One bookmark: title, URL and folder id (empty for none). */
    public static final class Bookmark {
        public final String title;
        public final String url;
        public final String folder;
        public Bookmark(String title, String url, String folder) {
            // Null fields become empty strings, so the equals calls in plan never meet null; an
            // empty folder means the top level.
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
            this.folder = folder == null ? "" : folder;
        }
    }

    /** One bookmark folder: its id and its name. */
    public static final class Folder {
        public final String id;
        public final String name;
        public Folder(String id, String name) {
            // Null becomes empty, so plan can compare names with equals without a null check.
            this.id = id == null ? "" : id;
            this.name = name == null ? "" : name;
        }
    }

    /** Encode every backed-up value into the file format. */
    public static String encode(BackupData data, String exportedAt) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Velnovio Browser backup\n");
        sb.append("# Version: ").append(FORMAT_VERSION).append('\n');
        // A null timestamp leaves this line empty; parse skips every line starting with # that
        // holds no tab, so no part of the header, the version included, is read back.
        sb.append("# Exported: ").append(exportedAt == null ? "" : exportedAt).append('\n');
        sb.append("# What this file holds: bookmarks, bookmark folders, blocked\n");
        sb.append("# domains, allowed domains, blocked apps, blocked IPs, allowed\n");
        sb.append("# IPs, and settings.\n");
        sb.append("# What it never holds: passwords, sign-in tokens, account details,\n");
        sb.append("# browsing history, saved pages, or the firewall log.\n");

        // Each bookmark is written as title, URL and folder separated by tabs; parse reads the
        // fields in that order and needs only the first two.
        section(sb, "bookmarks");
        for (Bookmark b : data.bookmarks) {
            sb.append(tabSafe(b.title)).append('\t')
              .append(tabSafe(b.url)).append('\t')
              .append(tabSafe(b.folder)).append('\n');
        }
        section(sb, "bookmark-folders");
        for (Folder f : data.folders) {
            sb.append(tabSafe(f.id)).append('\t').append(tabSafe(f.name)).append('\n');
        }
        section(sb, "blocked-domains");
        // Domains, apps and IPs are written one per line, in each set's sorted order.
        for (String d : data.blockedDomains) sb.append(d).append('\n');
        section(sb, "allowed-domains");
        for (String d : data.allowedDomains) sb.append(d).append('\n');
        section(sb, "blocked-apps");
        for (String p : data.blockedApps) sb.append(p).append('\n');
        section(sb, "blocked-ips");
        for (String ip : data.blockedIps) sb.append(ip).append('\n');
        section(sb, "allowed-ips");
        for (String ip : data.allowedIps) sb.append(ip).append('\n');
        section(sb, "settings");
        for (java.util.Map.Entry<String, String> e : data.settings.entrySet()) {
            // Settings are written as key=value without escaping; parse splits on the first =, so
            // a value that itself holds =, such as a search URL with a query, survives the round
            // trip.
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    private static void section(StringBuilder sb, String name) {
        // Each header is preceded by a blank line, which parse skips.
        sb.append('\n').append('[').append(name).append("]\n");
    }

    /** Tabs and newlines in a field are flattened to spaces so they stay separators. */
    private static String tabSafe(String s) {
        if (s == null) return "";
        // Keeps every record on one line, so both the line split in parse and the tab split inside
        // each line still find the right fields.
        return s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    // ── Parsing ──────────────────────────────────────────────────────────

    /** The outcome of reading a backup file, before it is compared to what you have. */
    public static final class ParseResult {
        public final BackupData data = new BackupData();
        /** Entries that were dropped because they did not check out. */
        public int skipped;
        /** Sections this version does not know, left untouched. */
        public int unknownSections;
    }

    /**
     * Read a backup file into clean {@link BackupData}. Anything malformed is
     * dropped rather than carried over, comment and blank lines are ignored,
     * and unknown sections are skipped so the rest of the file still imports.
     */
    public static ParseResult parse(String text) {
        ParseResult out = new ParseResult();
        // Null input returns an empty result with both counts at zero rather than throwing.
        if (text == null) return out;

        String section = null;
        boolean known = false;
        // Only \n separates lines; a trailing \r from a \r\n file is removed by trimming the line
        // or by trimming each tab-separated part.
        for (String rawLine : text.split("\n")) {
            String line = rawLine.trim();
            // A comment holds no tab: a tab-separated record, such as a bookmark titled "#1 News",
            // is read as data.
            if (line.isEmpty() || (line.startsWith("#") && line.indexOf('\t') < 0)) continue;
            // Section names ignore case and surrounding spaces, so "[ Bookmarks ]" is the
            // bookmarks section; a section that appears twice keeps adding to the same data.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim()
                        .toLowerCase(java.util.Locale.US);
                known = "bookmarks".equals(section)
                        || "bookmark-folders".equals(section)
                        || "blocked-domains".equals(section)
                        || "allowed-domains".equals(section)
                        || "blocked-apps".equals(section)
                        || "blocked-ips".equals(section)
                        || "allowed-ips".equals(section)
                        || "settings".equals(section);
                // The lines under an unknown section are also counted as skipped, so both totals
                // rise.
                if (!known) out.unknownSections++;
                continue;
            }
            // Content outside a known section is counted as skipped.
            if (section == null || !known) { out.skipped++; continue; }

            switch (section) {
                case "bookmarks": {
                    // The untrimmed line is split, so a bookmark with an empty title whose line
                    // begins with a tab still has its URL in parts[1]; -1 keeps empty trailing
                    // fields.
                    String[] parts = rawLine.split("\t", -1);
                    if (parts.length < 2 || !isValidBookmarkUrl(parts[1].trim())) {
                        out.skipped++;
                        break;
                    }
                    // A missing third field means no folder, fields after the third are ignored,
                    // and the title is not checked, so an empty title is kept.
                    String folder = parts.length >= 3 ? parts[2].trim() : "";
                    out.data.bookmarks.add(new Bookmark(parts[0].trim(), parts[1].trim(), folder));
                    break;
                }
                case "bookmark-folders": {
                    String[] parts = rawLine.split("\t", -1);
                    // Both id and name must be non-empty; duplicate ids are not removed here.
                    if (parts.length < 2 || parts[0].trim().isEmpty()
                            || parts[1].trim().isEmpty()) {
                        out.skipped++;
                        break;
                    }
                    out.data.folders.add(new Folder(parts[0].trim(), parts[1].trim()));
                    break;
                }
                case "blocked-domains":
                case "allowed-domains": {
                    // The cleaned form returned by BlockAllowLists.cleanDomain is stored, not the
                    // original text; null means the entry is rejected.
                    String domain = BlockAllowLists.cleanDomain(line);
                    if (domain == null) { out.skipped++; break; }
                    if ("blocked-domains".equals(section)) out.data.blockedDomains.add(domain);
                    else out.data.allowedDomains.add(domain);
                    break;
                }
                case "blocked-apps": {
                    if (!isValidPackage(line)) { out.skipped++; break; }
                    // The package is stored as written, case included, since isValidPackage only
                    // checks it.
                    out.data.blockedApps.add(line);
                    break;
                }
                case "blocked-ips":
                case "allowed-ips": {
                    if (!isValidIp(line)) { out.skipped++; break; }
                    // IPs are lowercased so IPv6 hex digits compare equal whatever their case;
                    // duplicates collapse in the TreeSet without being counted as skipped.
                    if ("blocked-ips".equals(section)) out.data.blockedIps.add(line.toLowerCase(java.util.Locale.US));
                    else out.data.allowedIps.add(line.toLowerCase(java.util.Locale.US));
                    break;
                }
                case "settings": {
                    int eq = line.indexOf('=');
                    // eq <= 0 rejects both a line with no = and one with an empty key, such as
                    // "=true".
                    if (eq <= 0) { out.skipped++; break; }
                    String key = line.substring(0, eq).trim();
                    // The key is not checked on its own: an unknown key reaches cleanSettingValue,
                    // comes back null and is counted as skipped, and a later line with the same
                    // key replaces the earlier value.
                    String cleaned = cleanSettingValue(key, line.substring(eq + 1));
                    if (cleaned == null) { out.skipped++; break; }
                    out.data.settings.put(key, cleaned);
                    break;
                }
                default:
                    out.skipped++;
            }
        }
        return out;
    }

    // ── Merging ──────────────────────────────────────────────────────────

    /** What this device currently holds, read through to be compared to a backup. */
    public static final class Existing {
        /**
         * Filled by the caller from the device's current state; plan only reads it and treats a
         * null Existing as empty.
         */
        public final List<Bookmark> bookmarks = new ArrayList<>();
        public final List<Folder> folders = new ArrayList<>();
        public final Set<String> blockedDomains = new TreeSet<>();
        public final Set<String> allowedDomains = new TreeSet<>();
        public final Set<String> blockedApps = new TreeSet<>();
        public final Set<String> blockedIps = new TreeSet<>();
        public final Set<String> allowedIps = new TreeSet<>();
        public final java.util.Map<String, String> settings = new java.util.LinkedHashMap<>();
    }

    /**
     * One change that is worth asking about rather than making quietly: either
     * something of yours would be overwritten, or a domain would move from one
     * list to the other.
     */
    public static final class Conflict {
        /** "bookmark", "folder", "setting" or "domain". */
        public final String kind;
        /** The folder id, URL, setting key or domain in question. */
        public final String entry;
        /** What you have, or where the entry currently sits. */
        public final String detail;
        /**
         * A null detail becomes an empty string; kind and entry are stored as given.
         */
        public Conflict(String kind, String entry, String detail) {
            this.kind = kind;
            this.entry = entry;
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * The outcome of merging a backup into what this device holds: what would be
     * added outright, what would overwrite something of yours, and the
     * conflicts to show.
     *
     * The overwrites are kept separate from the additions so the caller can
     * choose whether a conflict wins ("your backup wins") or only the plainly
     * new entries are taken ("keep mine"), see
     * {@link BackupRestore#plan(BackupData, Existing, boolean)}.
     */
    public static final class ImportPlan {
        /** Entries whose key is new here, and so cannot conflict. */
        public final List<Bookmark> bookmarksToAdd = new ArrayList<>();
        /** Entries that share a URL with yours but say something different. */
        public final List<Bookmark> bookmarksToUpdate = new ArrayList<>();
        public final List<Folder> foldersToAdd = new ArrayList<>();
        /** Folders that share an id with yours but carry a different name. */
        public final List<Folder> foldersToRename = new ArrayList<>();
        public final Set<String> blockedDomainsToAdd = new TreeSet<>();
        public final Set<String> allowedDomainsToAdd = new TreeSet<>();
        /** Domains that are allowed here but blocked in the backup (or the reverse). */
        public final Set<String> blockedDomainsToMove = new TreeSet<>();
        public final Set<String> allowedDomainsToMove = new TreeSet<>();
        public final Set<String> blockedAppsToAdd = new TreeSet<>();
        public final Set<String> blockedIpsToAdd = new TreeSet<>();
        public final Set<String> allowedIpsToAdd = new TreeSet<>();
        /** Settings that are not set here at all, and can simply be applied. */
        public final java.util.Map<String, String> settingsToApply = new java.util.LinkedHashMap<>();
        /** Settings you have changed, which the backup also sets differently. */
        public final java.util.Map<String, String> settingsInConflict = new java.util.LinkedHashMap<>();
        /** Everything worth asking: the overwrites plus the moves. */
        public final List<Conflict> conflicts = new ArrayList<>();
        /** Entries that were already identical here, and left untouched. */
        public int skipped;
        /** Sections this build does not know. */
        public int unknownSections;

        /** How many entries would be added outright. */
        public int addedCount() {
            // Only outright additions are counted; updates, renames and moves are not, but with
            // backupWins the conflicting settings have already been moved into settingsToApply, so
            // they are counted.
            return bookmarksToAdd.size() + foldersToAdd.size()
                    + blockedDomainsToAdd.size() + allowedDomainsToAdd.size()
                    + blockedAppsToAdd.size() + blockedIpsToAdd.size()
                    + allowedIpsToAdd.size() + settingsToApply.size();
        }
    }

    /**
     * Merge a parsed backup into what this device holds.
     *
     * Nothing that differs from your copy is changed silently. Every conflict
     * is still recorded in {@link ImportPlan#conflicts}. {@code backupWins}
     * decides whether a conflict then overwrites what is yours or is dropped,
     * without touching the entries that are plainly new either way.
     *
     * A bookmark folder is matched by id, and a bookmark by its URL.
     */
    public static ImportPlan plan(BackupData in, Existing mine, boolean backupWins) {
        ImportPlan p = new ImportPlan();
        // A null backup gives an empty plan; a null Existing is replaced by an empty one, so every
        // backup entry counts as new.
        if (in == null) return p;
        if (mine == null) mine = new Existing();

        // Folders first, because bookmarks point at them by id.
        java.util.Set<String> mineFolderIds = new java.util.TreeSet<>();
        java.util.Map<String, String> mineFolderName = new java.util.LinkedHashMap<>();
        // If the device holds two folders with the same id, the later name is the one compared.
        for (Folder f : mine.folders) {
            mineFolderIds.add(f.id);
            mineFolderName.put(f.id, f.name);
        }
        java.util.Set<String> importFolderIds = new java.util.TreeSet<>();
        // A backup folder id that is new here but names a device folder (any case) maps to that
        // folder: a second folder of the same name cannot be made, so its bookmarks go there.
        java.util.Map<String, String> sameName = new java.util.HashMap<>();
        // Each backup folder is skipped when id and name both match, queued for rename when only
        // the id matches, or, when the id is new, mapped as above or added; backup f1 named Work
        // against device f1 named Jobs gives one folder conflict.
        for (Folder f : in.folders) {
            // Every backup folder id is recorded, including the skipped and conflicting ones, so
            // the bookmark check below treats them all as known.
            importFolderIds.add(f.id);
            if (mineFolderIds.contains(f.id)) {
                String name = mineFolderName.get(f.id);
                if (name.equals(f.name)) {
                    p.skipped++;
                    continue;
                }
                p.conflicts.add(new Conflict("folder", f.id,
                        "Already a folder named \"" + name
                                + "\"; the backup calls it \"" + f.name + "\"."));
                p.foldersToRename.add(f);
                continue;
            }
            for (Folder m : mine.folders) {
                if (m.name.equalsIgnoreCase(BookmarkFolders.cleanName(f.name))) sameName.put(f.id, m.id);
            }
            if (sameName.containsKey(f.id)) { p.skipped++; continue; }
            p.foldersToAdd.add(f);
        }

        // Bookmarks are keyed on their URL.
        java.util.Map<String, Bookmark> mineByUrl = new java.util.LinkedHashMap<>();
        // If the device holds two bookmarks with the same URL, the later one is the one compared.
        for (Bookmark b : mine.bookmarks) mineByUrl.put(b.url, b);
        for (Bookmark b : in.bookmarks) {
            // A bookmark that points at a folder neither side knows about is
            // kept, but brought in at the top level.
            String folder = sameName.getOrDefault(b.folder, b.folder);
            // A folder id counts as known if either side has it; a bookmark in f9 with no f9
            // anywhere is brought in with an empty folder.
            if (!folder.isEmpty() && !importFolderIds.contains(folder)
                    && !mineFolderIds.contains(folder)) {
                folder = "";
            }
            Bookmark incoming = new Bookmark(b.title, b.url, folder);
            Bookmark existing = mineByUrl.get(b.url);
            if (existing == null) {
                p.bookmarksToAdd.add(incoming);
                continue;
            }
            if (existing.title.equals(incoming.title)
                    && existing.folder.equals(incoming.folder)) {
                p.skipped++;
                continue;
            }
            p.conflicts.add(new Conflict("bookmark", b.url,
                    "Already bookmarked as \"" + existing.title + "\"."));
            // The update carries the adjusted folder; a URL repeated within the backup can add
            // more than one entry here.
            p.bookmarksToUpdate.add(incoming);
        }

        // Domains: an entry that already sits on the other list is a conflict,
        // because it states a view opposite to your own.
        planDomains(in.blockedDomains, mine.blockedDomains, mine.allowedDomains,
                p.blockedDomainsToAdd, p.blockedDomainsToMove, p, "blocked-domains");
        planDomains(in.allowedDomains, mine.allowedDomains, mine.blockedDomains,
                p.allowedDomainsToAdd, p.allowedDomainsToMove, p, "allowed-domains");

        // Apps and IPs are checked only against the same list, so they never produce a conflict:
        // anything not already present is added.
        planSet(in.blockedApps, mine.blockedApps, p.blockedAppsToAdd, p, "blocked app");
        planSet(in.blockedIps, mine.blockedIps, p.blockedIpsToAdd, p, "blocked IP");
        planSet(in.allowedIps, mine.allowedIps, p.allowedIpsToAdd, p, "allowed IP");

        for (java.util.Map.Entry<String, String> e : in.settings.entrySet()) {
            String current = mine.settings.get(e.getKey());
            // Values are compared as strings, so both sides need the canonical form
            // cleanSettingValue gives; a key missing here is applied whatever its value, and an
            // equal value counts as skipped.
            if (current == null) {
                p.settingsToApply.put(e.getKey(), e.getValue());
            } else if (current.equals(e.getValue())) {
                p.skipped++;
            } else {
                p.conflicts.add(new Conflict("setting", e.getKey(),
                        "Yours is \"" + current + "\"; the backup has \"" + e.getValue() + "\"."));
                p.settingsInConflict.put(e.getKey(), e.getValue());
            }
        }

        // p.conflicts is left as it is in both branches, so the caller can still show every
        // conflict even when keep mine has dropped the changes behind them.
        if (backupWins) {
            // Conflicting settings take the backup's value.
            p.settingsToApply.putAll(p.settingsInConflict);
            p.settingsInConflict.clear();
        } else {
            // Keep mine: drop every overwrite and move; plainly new entries stay.
            p.foldersToRename.clear();
            p.bookmarksToUpdate.clear();
            p.blockedDomainsToMove.clear();
            p.allowedDomainsToMove.clear();
        }
        return p;
    }

    private static void planDomains(Set<String> in, Set<String> mine,
            Set<String> other, Set<String> add, Set<String> move,
            ImportPlan p, String kind) {
        for (String d : in) {
            // The same list is checked before the opposite one, so a domain that is already on
            // both of your lists is skipped rather than moved.
            if (mine.contains(d)) { p.skipped++; continue; }
            if (other.contains(d)) {
                p.conflicts.add(new Conflict("domain", d,
                        "Already on the " + ("blocked-domains".equals(kind) ? "allowed" : "blocked")
                                + " list."));
                move.add(d);
                continue;
            }
            add.add(d);
        }
    }

    private static void planSet(Set<String> in, Set<String> mine, Set<String> add,
            ImportPlan p, String kind) {
        for (String e : in) {
            // An entry already present counts toward p.skipped; all others are added.
            if (mine.contains(e)) { p.skipped++; continue; }
            add.add(e);
        }
    }
}
