/*
 * Checks three plain rules by calling static methods and asserting on their results, with no
 * Android runtime and no shared state between tests. The first test covers settings search: how
 * one title is matched against a query, and how the catalogue applies that match to categories and
 * entries. The second covers when the legal terms must be accepted again and what the acceptance
 * label says. The third reads one boolean flag out of a settings JSON string.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The settings search rule, the legal acceptance rule and the settings flag reader. */
public class SettingsRulesTest {

    @Test
    public void searchMatchesTrimmedQueryIgnoringCaseAndBlankMatchesAll() {
        // The query is trimmed to "FIREwall" and then found inside the title with case ignored.
        assertTrue(SettingsSearch.matches("Firewall status", "  FIREwall "));
        // A query that is blank after trimming matches any title.
        assertTrue(SettingsSearch.matches("anything", " "));
        assertTrue(SettingsSearch.matches(null, null));
        assertFalse(SettingsSearch.matches(null, "x"));
        // The query is matched as one piece, not word by word, so the reversed words do not match.
        assertFalse(SettingsSearch.matches("Firewall status", "status firewall"));
        // Through the catalogue: "vpn" is only a network keyword; a category title reaches every
        // entry of that category.
        assertEquals(1, SettingsCatalog.searchCategories("VPN").size());
        // The single category reached by "VPN" is the network category.
        assertEquals("network", SettingsCatalog.searchCategories("VPN").get(0).id);
        int browsing = 0;
        for (SettingsCatalog.Entry e : SettingsCatalog.ENTRIES) if (e.categoryId.equals("browsing")) browsing++;
        // The result is at least as large as the category's own entries, because other entries may
        // also contain the word.
        assertTrue(SettingsCatalog.searchEntries("browsing").size() >= browsing);
        // An empty query returns the whole catalogue, consistent with the blank-matches-all rule
        // above.
        assertEquals(SettingsCatalog.ENTRIES.size(), SettingsCatalog.searchEntries("").size());
    }

    @Test
    public void acceptanceIsNeededUntilTheCurrentVersionIsAccepted() {
        // Version 0 means nothing was ever accepted.
        assertTrue(LegalDocs.needsAcceptance(0));
        // Any accepted version below the current one asks again.
        assertTrue(LegalDocs.needsAcceptance(LegalDocs.CURRENT_VERSION - 1));
        assertFalse(LegalDocs.needsAcceptance(LegalDocs.CURRENT_VERSION));
        // With nothing accepted, the timestamp and date text are ignored.
        assertEquals("Not accepted yet", LegalDocs.acceptedLabel(0, 0, null));
        assertEquals("Version 6, accepted 5 March 2026",
                LegalDocs.acceptedLabel(6, 1L, "5 March 2026"));
        // An older acceptance names the current version, here 6, as still pending.
        assertTrue(LegalDocs.acceptedLabel(5, 0, null).contains("version 6 not accepted yet"));
        // A ticked box at sign-up gives no error; an unticked one gives a message.
        assertNull(LegalDocs.signUpAcceptanceError(true));
        assertNotNull(LegalDocs.signUpAcceptanceError(false));
    }

    @Test
    public void settingsFlagReadsOnlyItsOwnValue() {
        // The other key's false value does not change the result for "ads".
        assertTrue(TechCore.flagEnabled("{\"ads\":true,\"x\":false}", "ads"));
        assertFalse(TechCore.flagEnabled("{\"ads\":false}", "ads"));
    }
}
