/*
 * Turns a stored proxy selection into a proxy rule string, a display label and a status line, and
 * stores user proxy profiles as a JSON array. Every selection-based call first goes through
 * resolveSelection, so off, tor and profile ids with no matching profile collapse to three cases
 * before any rule or label is built. validate is the single gate: ruleFor and decode both reuse
 * it, so bad fields give a null rule and are dropped when loading. No state is kept between calls;
 * everything comes from the profile list the caller passes in.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Proxy profiles: structured name + type + host + port entries, plus the
 * validation and rule-building core that turns a selection into a
 * {@code type://host:port} proxy rule.
 *
 * <p>Selection is an opaque string: {@code "off"} (direct), {@code "tor"} (the
 * local SOCKS5 default), or a profile id. Pure and JVM-testable: no Android imports.
 */
public final class ProxyProfiles {

    private ProxyProfiles() { }

    /**
     * Stored selection values; any other string is treated as a profile id and checked against the
     * caller's list.
     */
    public static final String SELECTION_OFF = "off";
    public static final String SELECTION_TOR = "tor";

    public static final String TYPE_HTTP = "http";
    public static final String TYPE_HTTPS = "https";
    public static final String TYPE_SOCKS5 = "socks5";

    /** Tor default when no profile is used: the local SOCKS5 daemon. */
    public static final String TOR_HOST = "127.0.0.1";
    public static final int TOR_PORT = 9050;

    /**
     * cleanName truncates longer names to this many characters; validate does not reject long
     * names.
     */
    public static final int MAX_NAME_LENGTH = 60;

    /** A user-defined proxy. Immutable once built. */
    public static final class Profile {
        public final String id;
        public final String name;
        public final String type;
        public final String host;
        public final int port;

        public Profile(String id, String name, String type, String host, int port) {
            // A null or blank id gets a fresh random UUID, so two id-less drafts never share an
            // id; a given id is trimmed, and find compares against the trimmed form.
            this.id = id == null || id.trim().isEmpty() ? UUID.randomUUID().toString() : id.trim();
            this.name = cleanName(name);
            // The constructor does not validate, so an unknown type is stored as http here; an
            // unusable host or port shows up only as a null from rule().
            this.type = cleanType(type);
            this.host = host == null ? "" : host.trim();
            // The port is stored as given with no range check.
            this.port = port;
        }

        /** The rule this profile maps to, or null when it is not a usable proxy. */
        public String rule() {
            return ruleFor(type, host, port);
        }

        public String detail() { return type + " " + "\u00b7" + " " + host + ":" + port; }
    }

    /**
     * Build a {@code type://host:port} rule, or null when the inputs are not a
     * usable proxy.
     */
    public static String ruleFor(String type, String host, int port) {
        // A fixed non-empty name is passed so the name check always passes and only type, host and
        // port decide the result.
        String error = validate("x", type, host, port);
        if (error != null) return null;
        return cleanType(type) + "://" + host.trim() + ":" + port;
    }

    /** The Tor rule, built from the central constants. */
    public static String torRule() {
        return TYPE_SOCKS5 + "://" + TOR_HOST + ":" + TOR_PORT;
    }

    /**
     * Validate a profile draft. Returns a human reason, or null when the draft is
     * a usable profile. Rejects a missing name, an unknown type, a host carrying
     * a scheme/credentials/port, and an out-of-range port.
     */
    public static String validate(String name, String type, String host, int port) {
        if (name == null || name.trim().isEmpty()) {
            return "Give the proxy a name.";
        }
        // Locale.US lowercasing keeps "HTTP" matching TYPE_HTTP whatever the device locale; the
        // result is only compared here, and cleanType repeats the same normalisation.
        String cleanType = type == null ? "" : type.trim().toLowerCase(java.util.Locale.US);
        if (!TYPE_HTTP.equals(cleanType) && !TYPE_HTTPS.equals(cleanType)
                && !TYPE_SOCKS5.equals(cleanType)) {
            return "Choose a proxy type: HTTP, HTTPS or SOCKS5.";
        }
        if (host == null || host.trim().isEmpty()) {
            return "Enter the proxy host, for example proxy.example.com.";
        }
        String trimmedHost = host.trim();
        if (trimmedHost.contains("://")) {
            return "Enter just the host, without http:// or socks5:// in front of it.";
        }
        // Rejecting ':' means a host written as host:port is refused (the port has its own field),
        // as is any host literal containing a colon.
        for (int i = 0; i < trimmedHost.length(); i++) {
            char c = trimmedHost.charAt(i);
            if (Character.isWhitespace(c) || c == '/' || c == '@' || c == ':'
                    || c == '?' || c == '#') {
                return "The host cannot contain spaces or / @ : ? # characters."
                        + " Put the port in the port box.";
            }
        }
        // Checked last, so a draft with several problems reports the first failing field in name,
        // type, host, port order.
        if (port < 1 || port > 65535) {
            return "Enter a port between 1 and 65535.";
        }
        return null;
    }

    public static String cleanName(String name) {
        if (name == null) return "";
        // Null becomes "" and the rest is trimmed before the length cap.
        String trimmed = name.trim();
        if (trimmed.length() > MAX_NAME_LENGTH) {
            // Trimming again after the cut removes a space the cut may leave at the end, so the
            // result can be shorter than MAX_NAME_LENGTH.
            trimmed = trimmed.substring(0, MAX_NAME_LENGTH).trim();
        }
        return trimmed;
    }

    public static String cleanType(String type) {
        String value = type == null ? "" : type.trim().toLowerCase(java.util.Locale.US);
        if (TYPE_HTTPS.equals(value)) return TYPE_HTTPS;
        if (TYPE_SOCKS5.equals(value)) return TYPE_SOCKS5;
        // Anything other than https or socks5, including null and "", becomes http.
        return TYPE_HTTP;
    }

    /**
     * Resolve a stored selection to one of {@code off} / {@code tor} / a live
     * profile id. A profile id that no longer exists falls back to off.
     */
    public static String resolveSelection(String selection, List<Profile> profiles) {
        // Tor is checked before the null test; equals on a constant is false for null, so the
        // order is safe for null input.
        if (SELECTION_TOR.equals(selection)) return SELECTION_TOR;
        if (selection == null || SELECTION_OFF.equals(selection)) return SELECTION_OFF;
        Profile hit = find(profiles, selection);
        // A profile id with no matching profile falls back to off, so a deleted profile never
        // leaves the browser pointing at a missing proxy.
        return hit == null ? SELECTION_OFF : selection;
    }

    /** The profile with this id, or null when absent. */
    public static Profile find(List<Profile> profiles, String id) {
        if (profiles == null || id == null) return null;
        for (Profile profile : profiles) {
            // Null entries in the list are skipped, and the first profile with a matching id wins.
            if (profile != null && id.equals(profile.id)) return profile;
        }
        return null;
    }

    /**
     * The rule a selection means, or null for off / a missing profile. Tor maps to
     * the SOCKS5 default; a profile maps to {@link Profile#rule()}.
     */
    public static String ruleForSelection(String selection, List<Profile> profiles) {
        String key = resolveSelection(selection, profiles);
        if (SELECTION_OFF.equals(key)) return null;
        if (SELECTION_TOR.equals(key)) return torRule();
        Profile profile = find(profiles, key);
        // Even for a live profile this can be null, because rule() re-validates the profile's
        // type, host and port.
        return profile == null ? null : profile.rule();
    }

    /** Human label for the current selection. */
    public static String selectionLabel(String selection, List<Profile> profiles) {
        String key = resolveSelection(selection, profiles);
        if (SELECTION_OFF.equals(key)) return "Off (direct)";
        if (SELECTION_TOR.equals(key)) return "Tor via Orbot";
        Profile profile = find(profiles, key);
        // The null branch mirrors the off label, although resolveSelection has already confirmed
        // the profile exists.
        return profile == null ? "Off (direct)" : profile.name;
    }

    /**
     * Status line: if the user picked a proxy but the WebView cannot apply
     * proxies, say so plainly instead of claiming it is on.
     */
    public static String statusLabel(String selection, List<Profile> profiles,
                                     boolean webViewSupportsProxy) {
        String key = resolveSelection(selection, profiles);
        if (SELECTION_OFF.equals(key)) return "Proxy: off (direct connection)";
        // The already-resolved key is passed on, so resolving again inside selectionLabel gives
        // the same answer.
        String label = selectionLabel(key, profiles);
        // Off returns earlier, so this message only ever appears when a proxy was actually chosen.
        if (!webViewSupportsProxy) {
            return "Proxy: " + label + " chosen, but this phone's WebView cannot apply"
                    + " a proxy, so browsing is direct";
        }
        return "Proxy: " + label;
    }

    // ---- Persistence: a tiny JSON array. ----

    public static String encode(List<Profile> profiles) {
        // A null list encodes as "[]"; null entries are skipped, and the first flag keeps commas
        // between written objects only.
        StringBuilder json = new StringBuilder("[");
        boolean first = true;
        if (profiles != null) {
            for (Profile profile : profiles) {
                if (profile == null) continue;
                if (!first) json.append(',');
                first = false;
                // Strings go through JsonCodec.quote, while the port is appended as a bare JSON
                // number.
                json.append("{\"id\":").append(JsonCodec.quote(profile.id))
                        .append(",\"name\":").append(JsonCodec.quote(profile.name))
                        .append(",\"type\":").append(JsonCodec.quote(profile.type))
                        .append(",\"host\":").append(JsonCodec.quote(profile.host))
                        .append(",\"port\":").append(profile.port)
                        .append('}');
            }
        }
        return json.append(']').toString();
    }

    /**
     * Parse the stored array. An invalid or duplicate entry is skipped and a
     * wrong/empty blob yields an empty list.
     */
    public static List<Profile> decode(String json) {
        List<Profile> profiles = new ArrayList<>();
        // A null or blank blob returns the empty list without parsing.
        if (json == null || json.trim().isEmpty()) return profiles;
        Object parsed;
        try {
            parsed = JsonCodec.parse(json);
        } catch (RuntimeException e) {
            return profiles;
        }
        // A top-level value that is not an array, or an array item that is not an object,
        // contributes nothing.
        if (!(parsed instanceof JsonCodec.JsonArray)) return profiles;
        for (Object item : ((JsonCodec.JsonArray) parsed).items) {
            if (!(item instanceof JsonCodec.JsonObject)) continue;
            JsonCodec.JsonObject obj = (JsonCodec.JsonObject) item;
            String id = obj.string("id", null);
            String name = obj.string("name", null);
            String type = obj.string("type", null);
            String host = obj.string("host", null);
            // The fallback 0 passed for the port is outside 1..65535, so validate rejects an entry
            // that yields it.
            int port = obj.number("port", 0);
            // Loaded entries must pass the same checks as a new draft, so an entry with an unknown
            // type is dropped here rather than coerced to http.
            if (validate(name, type, host, port) != null) continue;
            Profile candidate = new Profile(id, name, type, host, port);
            // The check uses candidate.id, after trimming or UUID generation, so for duplicate ids
            // the earliest entry wins and later ones are skipped.
            if (find(profiles, candidate.id) == null) {
                profiles.add(candidate);
            }
        }
        return profiles;
    }
}
