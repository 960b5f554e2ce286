/*
 * Remembered camera, microphone and location decisions per site, saved under Stores
 * "site_permissions" as one "site<TAB>permission<TAB>allow|deny" line per decision. A site with
 * no stored decision for a permission is denied it.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Per-site permission decisions. Android-free. */
public final class SitePermissions {

    public static final String CAMERA = "camera";
    public static final String MICROPHONE = "microphone";
    public static final String LOCATION = "location";

    /** Every permission a site can be granted, in display order. */
    public static final String[] PERMISSIONS = {CAMERA, MICROPHONE, LOCATION};

    private SitePermissions() {}

    /** The lower-case word shown for a permission key. */
    public static String displayName(String key) {
        // The keys are already the lower-case words.
        return key == null ? "" : key;
    }

    /** The host of a URL or origin; "" when there is none. */
    public static String hostOf(String url) {
        return UrlPrivacy.hostOf(url);
    }

    /** Decoded decisions you can query and edit; sites keep the order they were first set. */
    public static final class Store {
        private final Map<String, Map<String, String>> sites = new LinkedHashMap<>();

        /** Bad lines are skipped; null or "" gives an empty store. */
        public static Store decode(String raw) {
            Store store = new Store();
            if (raw == null) return store;
            for (String line : raw.split("\n")) {
                String[] parts = line.split("\t");
                if (parts.length == 3) store.set(parts[0], parts[1], parts[2]);
            }
            return store;
        }

        public String encode() {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, Map<String, String>> site : sites.entrySet()) {
                for (Map.Entry<String, String> d : site.getValue().entrySet()) {
                    out.append(site.getKey()).append('\t').append(d.getKey())
                            .append('\t').append(d.getValue()).append('\n');
                }
            }
            return out.toString();
        }

        public List<String> sites() {
            return new ArrayList<>(sites.keySet());
        }

        /** "allow", "deny", or null when nothing is stored. */
        public String decision(String site, String key) {
            Map<String, String> decisions = sites.get(site);
            return decisions == null ? null : decisions.get(key);
        }

        public boolean isAllowed(String site, String key) {
            return "allow".equals(decision(site, key));
        }

        /** Stores "allow" or "deny"; any other value, or an empty site or key, is ignored. */
        public void set(String site, String key, String value) {
            if (site == null || site.isEmpty() || key == null || key.isEmpty()) return;
            if (!"allow".equals(value) && !"deny".equals(value)) return;
            sites.computeIfAbsent(site, s -> new LinkedHashMap<>()).put(key, value);
        }

        /** Forgets every decision for the site; true when it had any. */
        public boolean clearSite(String site) {
            return sites.remove(site) != null;
        }
    }
}
