/*
 * Defines profile and network records, matches a network to a profile, builds display text and
 * converts profile lists to and from JSON. Profile's constructor normalizes every field, so
 * decoded and hand-built profiles follow the same rules. decode produces the lists that resolve
 * works on, and encode writes them back under the keys decode reads. Matching runs tier by tier
 * from SSID to catch-all, and within a tier the first profile in list order wins.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The pure logic behind <b>network profiles</b>: named firewall postures keyed to
 * the network you are currently on, so home Wi-Fi, public Wi-Fi and mobile data
 * each get their own settings.
 *
 * <p>Everything here is deterministic and contains no Android dependencies. The
 * framework touches — reading the connected network and watching for changes —
 * live in {@link NetworkProfileWatcher}.
 *
 * <h3>Matching</h3>
 * <ul>
 *   <li>{@code ssid} — the connected Wi-Fi name matches exactly (case-sensitive).</li>
 *   <li>{@code any_wifi} — any Wi-Fi network.</li>
 *   <li>{@code mobile} — mobile data.</li>
 *   <li>{@code any} — the catch-all.</li>
 * </ul>
 * Resolution tries them in that order. A specific rule always beats a generic one.
 */
public final class NetworkProfiles {
 private NetworkProfiles() {}

 public static final String MATCH_SSID = "ssid";
 public static final String MATCH_ANY_WIFI = "any_wifi";
 public static final String MATCH_MOBILE = "mobile";
 public static final String MATCH_ANY = "any";

 /**
  * Any unknown or null value falls back to MATCH_ANY, so a bad stored match turns a profile into a
  * catch-all instead of being rejected.
  */
 public static String parseMatch(String value) {
  if (MATCH_SSID.equals(value)) return MATCH_SSID;
  if (MATCH_ANY_WIFI.equals(value)) return MATCH_ANY_WIFI;
  if (MATCH_MOBILE.equals(value)) return MATCH_MOBILE;
  return MATCH_ANY;
 }

 /** A normalized profile. */
 public static final class Profile {
  public final String id;
  public final String name;
  public final String match;
  /** Only set when {@link #match} is {@link #MATCH_SSID}; otherwise {@code null}. */
  public final String ssid;
  public final String mode;
  public final boolean blockDoh;
  public final boolean failClosed;

  public Profile(String id, String name, String match, String ssid, String mode,
                 boolean blockDoh, boolean failClosed) {
   // A null or empty id is replaced with a random UUID.
   this.id = id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
   // A blank name becomes "Profile"; other names are stored trimmed.
   this.name = name == null || name.trim().isEmpty() ? "Profile" : name.trim();
   this.match = parseMatch(match);
   // The SSID is kept, trimmed and empty if null, only for SSID matches; every other match stores
   // null.
   this.ssid = MATCH_SSID.equals(this.match) ? (ssid == null ? "" : ssid.trim()) : null;
   this.mode = FirewallMode.parseMode(mode);
   this.blockDoh = blockDoh;
   this.failClosed = failClosed;
  }
 }

 /**
  * What Android reports about the network the device is on right now. Built by
  * {@link NetworkProfileWatcher} from {@code ConnectivityManager}; kept as plain
  * data here so resolution stays Android-free.
  */
 public static final class Network {
  public static final int TYPE_NONE = 0;
  public static final int TYPE_WIFI = 1;
  public static final int TYPE_MOBILE = 2;
  public static final int TYPE_OTHER = 3;

  public final int type;
  /** Connected Wi-Fi SSID, or {@code null} when unavailable (location off, ...). */
  public final String ssid;

  public Network(int type, String ssid) {
   this.type = type;
   this.ssid = ssid;
  }
 }

 /** Default profiles: balanced on any network, strict on any Wi-Fi. */
 public static List<Profile> defaults() {
  List<Profile> out = new ArrayList<>();
  // Because "home" matches any network, every network type resolves to some default profile.
  out.add(new Profile("home", "Home", MATCH_ANY, null, "balanced", false, false));
  out.add(new Profile("public-wifi", "Public Wi-Fi", MATCH_ANY_WIFI, null, "strict", false, false));
  return out;
 }

 public static Profile byId(List<Profile> profiles, String id) {
  if (profiles == null || id == null) return null;
  // Returns the first profile with that id, skipping null entries.
  for (Profile p : profiles) if (p != null && id.equals(p.id)) return p;
  return null;
 }

 /**
  * The profile that should be active for this network, or {@code null} when the
  * current settings should be kept.
  *
  * <p>Returns {@code null} — "change nothing" — when:
  * <ul>
  *   <li>{@code autoSwitch} is off;</li>
  *   <li>{@code manualHold} is on;</li>
  *   <li>no known network, or no profile matches it;</li>
  *   <li>the matching profile is already active.</li>
  * </ul>
  */
 public static Profile resolve(List<Profile> profiles, Network network, String currentId,
                               boolean autoSwitch, boolean manualHold) {
  // These checks come first, so they suppress a switch even when a better match exists.
  if (!autoSwitch || manualHold) return null;
  if (profiles == null || profiles.isEmpty() || network == null) return null;

  Profile match = null;
  // A specific rule beats a generic one — take the most specific that is present.
  if (network.type == Network.TYPE_WIFI && network.ssid != null && !network.ssid.isEmpty()) {
   for (Profile p : profiles) if (p != null && MATCH_SSID.equals(p.match) && network.ssid.equals(p.ssid)) { match = p; break; }
  }
  if (match == null && network.type == Network.TYPE_WIFI) {
   for (Profile p : profiles) if (p != null && MATCH_ANY_WIFI.equals(p.match)) { match = p; break; }
  }
  if (match == null && network.type == Network.TYPE_MOBILE) {
   for (Profile p : profiles) if (p != null && MATCH_MOBILE.equals(p.match)) { match = p; break; }
  }
  // TYPE_NONE and TYPE_OTHER skip the typed tiers and can only reach the catch-all; with
  // defaults(), mobile data resolves to "home" and any Wi-Fi to "public-wifi".
  if (match == null) {
   for (Profile p : profiles) if (p != null && MATCH_ANY.equals(p.match)) { match = p; break; }
  }
  if (match == null) return null;
  // Returning null for the active profile avoids rewriting the same settings and logging a switch;
  // on Wi-Fi with currentId "public-wifi", the defaults give null.
  if (match.id.equals(currentId)) return null;
  return match;
 }

 /** "On Wi-Fi network “Home”", "On mobile data", "On any Wi-Fi network", "On any network". */
 public static String matchDescription(Profile p) {
  if (p == null) return "";
  switch (p.match) {
   // ssid is never null here, since the constructor sets it for every SSID profile.
   case MATCH_SSID: return "On Wi-Fi network “" + p.ssid + "”";
   case MATCH_ANY_WIFI: return "On any Wi-Fi network";
   case MATCH_MOBILE: return "On mobile data";
   default: return "On any network";
  }
 }

 /**
  * A plain-language summary of what a profile SETS — deliberately not "private"
  * or "secure"; the label describes settings only.
  */
 public static String settingsDescription(Profile p) {
  if (p == null) return "";
  StringBuilder out = new StringBuilder();
  // Any mode that FirewallMode.isStrict rejects is shown as Balanced.
  out.append(FirewallMode.isStrict(p.mode) ? "Strict" : "Balanced");
  if (p.blockDoh) out.append(" · blocks encrypted DNS");
  if (p.failClosed) out.append(" · fail-closed");
  return out.toString();
 }

 /** Full one-line label: name first, then what it sets. */
 public static String label(Profile p) {
  if (p == null) return "No profile";
  return p.name + " — " + settingsDescription(p);
 }

 /**
  * Whether a bare SSID is a usable identity. Android reports several placeholders
  * instead of failing when it withholds the real name, and matching on any of
  * them would attach a profile to "<unknown ssid>", which every locked-down
  * Wi-Fi network shares.
  */
 public static boolean isUsableSsid(String ssid) {
  if (ssid == null) return false;
  String trimmed = ssid.trim();
  // Length is counted after trimming, so names longer than 32 characters are rejected along with
  // blank ones.
  if (trimmed.isEmpty() || trimmed.length() > 32) return false;
  String lower = trimmed.toLowerCase(Locale.US);
  // Comparing the lowercased form also catches variants such as "<Unknown SSID>".
  return !lower.equals("<unknown ssid>") && !lower.equals("unknown ssid") && !lower.equals("0x");
 }

 // ----- persistence --------------------------------------------------------

 public static String encode(List<Profile> profiles) {
  StringBuilder out = new StringBuilder();
  out.append('[');
  if (profiles != null) {
   boolean first = true;
   for (Profile p : profiles) {
    // Null entries are skipped without leaving an extra comma.
    if (p == null) continue;
    if (!first) out.append(',');
    first = false;
    // Strings go through JsonCodec.quote and flags are written as bare true/false; ssid is omitted
    // for non-SSID profiles, and decode then reads it as null.
    out.append("{\"id\":").append(JsonCodec.quote(p.id));
    out.append(",\"name\":").append(JsonCodec.quote(p.name));
    out.append(",\"match\":").append(JsonCodec.quote(p.match));
    if (p.ssid != null) out.append(",\"ssid\":").append(JsonCodec.quote(p.ssid));
    out.append(",\"mode\":").append(JsonCodec.quote(p.mode));
    out.append(",\"block_doh\":").append(p.blockDoh);
    out.append(",\"fail_closed\":").append(p.failClosed);
    out.append('}');
   }
  }
  out.append(']');
  return out.toString();
 }

 /**
  * Parses a stored profile list. Corrupt or empty input yields the defaults
  * rather than an empty list, so there is always something for a network to
  * match. Entries without a name are skipped.
  */
 public static List<Profile> decode(String json) {
  // A null or blank string is treated as nothing stored and yields the defaults.
  if (json == null || json.trim().isEmpty()) return defaults();
  try {
   Object parsed = JsonCodec.parse(json);
   if (!(parsed instanceof JsonCodec.JsonArray)) return defaults();
   JsonCodec.JsonArray array = (JsonCodec.JsonArray) parsed;
   List<Profile> out = new ArrayList<>();
   for (Object value : array.items) {
    if (!(value instanceof JsonCodec.JsonObject)) continue;
    JsonCodec.JsonObject o = (JsonCodec.JsonObject) value;
    String id = o.string("id", "");
    String name = o.string("name", "");
    // Entries without a name are dropped; a missing id stays empty here, and the constructor then
    // generates one.
    if (name.isEmpty()) continue;
    out.add(new Profile(
      id,
      name,
      o.string("match", MATCH_ANY),
      o.string("ssid", null),
      o.string("mode", "balanced"),
      o.bool("block_doh", false),
      o.bool("fail_closed", false)));
   }
   // If every entry was dropped the defaults come back, so callers such as currentProfile can take
   // the first element.
   return out.isEmpty() ? defaults() : out;
  } catch (Exception ignored) {
   // Any parse or construction failure also yields the defaults, discarding the whole stored list.
   return defaults();
  }
 }
}
