package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** Rules of the storage codecs and look-ups the list screens, backup and dashboard rest on. */
public class StorageRulesTest {

    @Test
    public void jsonQuoteRoundTripsThroughTheProfileCodecs() {
        String odd = "Work \"VPN\" \\ tab\there\nline2 \u0001 \u00e9\u4e2d";
        List<ProxyProfiles.Profile> proxies = ProxyProfiles.decode(ProxyProfiles.encode(Arrays.asList(
                new ProxyProfiles.Profile("p1", odd, "socks5", "proxy.example", 1080))));
        assertEquals(1, proxies.size());
        assertEquals(odd, proxies.get(0).name);
        assertEquals(1080, proxies.get(0).port);
        // A quoted value never spans lines: the backup file holds the JSON on one line.
        assertFalse(JsonCodec.quote(odd).contains("\n"));
    }

    @Test
    public void jsonMalformedThrowsButNonObjectIsNull() {
        for (String bad : new String[] {"{\"a\":", "[1,]", "{\"a\" 1}", "\"open", "{} x", "tru"}) {
            try {
                JsonCodec.parse(bad);
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // CrashReport tells "unreadable" from "no summary" by this throw.
            }
        }
        assertNull(JsonCodec.parseObject("[{\"a\":1}]"));
        assertNull(JsonCodec.parseObject("null"));
        // Malformed proxy JSON gives an empty list, not a crash.
        assertTrue(ProxyProfiles.decode("[{\"id\":").isEmpty());
    }

    @Test
    public void jsonKeepsEpochMillisAndTypesItsValues() {
        JsonCodec.JsonObject o = JsonCodec.parseObject(
                " {\"t\": 1765891234567, \"n\": -2.5e1, \"s\": \"\\u0041\\/\", \"b\": true, \"o\": {\"a\": [ ]}} ");
        assertEquals(1765891234567L, o.longNumber("t", 0));
        assertEquals(-25, o.number("n", 0));
        assertEquals("A/", o.string("s", null));
        assertTrue(o.bool("b", false));
        assertTrue(o.get("o") instanceof JsonCodec.JsonObject);
        // A missing key or a value of another type reads as the default.
        assertEquals("d", o.string("t", "d"));
        assertEquals(7, o.number("s", 7));
        assertFalse(o.bool("missing", false));
        Map<String, Long> allow = AllowOnce.decode("{\"Ads.Example.com\":1765891234567}");
        assertEquals(Long.valueOf(1765891234567L), allow.get("ads.example.com"));
    }

    @Test
    public void jsonLiteGivesStringsOnlyForStringsAndNullOnBadInput() {
        Map<String, Object> m = JsonLite.parseFlatObject("{\"uid\":42,\"token\":\"t\",\"extra\":{\"x\":1}}");
        assertEquals("t", m.get("token"));
        assertFalse(m.get("uid") instanceof String);
        assertNull(JsonLite.parseFlatObject("not json"));
        assertNull(JsonLite.parseFlatObject("[]"));
        assertEquals("\"p\\\"w\\\\\"", JsonLite.jsString("p\"w\\"));
    }

    @Test
    public void sitePermissionsDefaultDenyAndSurviveEncode() {
        SitePermissions.Store s = SitePermissions.Store.decode("");
        assertTrue(s.sites().isEmpty());
        s.set("b.example", SitePermissions.CAMERA, "allow");
        s.set("a.example", SitePermissions.LOCATION, "deny");
        s.set("a.example", SitePermissions.MICROPHONE, "maybe");
        SitePermissions.Store back = SitePermissions.Store.decode(s.encode() + "garbage line\n\tx\ty\n");
        assertEquals(Arrays.asList("b.example", "a.example"), back.sites());
        assertTrue(back.isAllowed("b.example", SitePermissions.CAMERA));
        assertFalse(back.isAllowed("b.example", SitePermissions.MICROPHONE));
        assertEquals("deny", back.decision("a.example", SitePermissions.LOCATION));
        assertNull(back.decision("a.example", SitePermissions.MICROPHONE));
        assertTrue(back.clearSite("a.example"));
        assertEquals(Arrays.asList("b.example"), back.sites());
        assertEquals("", SitePermissions.hostOf(null));
        assertEquals("example.com", SitePermissions.hostOf("https://user@Example.com:8443/a?b"));
    }

    @Test
    public void searchEnginesMatchWhatABackupAccepts() {
        HashSet<String> ids = new HashSet<>();
        for (SearchEngine.Engine e : SearchEngine.BUILT_IN) {
            ids.add(e.id);
            assertTrue(e.id, SearchEngine.isValidTemplate(e.template));
            // A backup drops a search engine id it does not know.
            assertEquals(e.id, BackupRestore.cleanSettingValue("search_engine", e.id));
        }
        assertEquals(7, ids.size());
        assertNull(SearchEngine.findBuiltIn("custom"));
        assertNotNull(SearchEngine.findBuiltIn("google"));
        assertFalse(SearchEngine.isValidTemplate(null));
        assertFalse(SearchEngine.isValidTemplate("ftp://x/?q=%s"));
        assertFalse(SearchEngine.isValidTemplate("https://x/?q="));
        assertTrue(SearchEngine.isValidTemplate(SearchEngine.normaliseTemplate("  https://x/?q=%s \n")));
    }

    @Test
    public void weekStartsMondayMidnightLocal() {
        TimeZone tz = TimeZone.getTimeZone("America/New_York");
        long sunday = 1765750500000L;      // Sun 14 Dec 2025 17:15 New York
        long monday = 1765170000000L;      // Mon 8 Dec 2025 00:00 New York
        assertEquals(monday, DashboardStats.startOfWeek(sunday, tz));
        assertEquals(monday, DashboardStats.startOfWeek(monday, tz));
        assertEquals(monday + 7 * 86_400_000L, DashboardStats.startOfWeek(monday + 7 * 86_400_000L + 1, tz));
        assertEquals(1765688400000L, DashboardStats.startOfToday(sunday, tz)); // Sun 14 Dec 00:00
        // Across the autumn clock change the local week is 169 hours long.
        long nov3 = 1762146000000L;        // Mon 3 Nov 2025 00:00 New York (EST)
        assertEquals(1761537600000L, DashboardStats.startOfWeek(nov3 - 1, tz)); // Mon 27 Oct 00:00 EDT
    }

    @Test
    public void uiTextSizeClampsToItsChoices() {
        float[] c = UiTextSize.choices();
        assertEquals(1.0f, UiTextSize.clamp(0.5f), 0f);
        assertEquals(c[2], UiTextSize.clamp(9f), 0f);
        assertEquals(1.0f, UiTextSize.clamp(Float.NaN), 0f);
        assertEquals(1.15f, UiTextSize.clamp(1.15f), 0f);
        c[0] = 3f;
        assertEquals(1.0f, UiTextSize.choices()[0], 0f);
    }
}
