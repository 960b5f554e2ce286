/*
 * Holds small independent checks, each on a call the app makes. They cover the instant answer for
 * a remainder, backup round-trips of two appearance modes, the address bar's home-screen action
 * for an upper-case scheme, changelog parsing for the what's-new view, and the network profile
 * watcher's manual hold. The last test reaches private static members by reflection so it can call
 * the watcher's callback directly.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Plain slips of the first commit (issue 12), one method each, through the calls the app makes. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

    @Test public void instantAnswerComputesRemainder() {
        // The address bar's suggestion (MainActivity.showSuggestions) for "15%4", listed in the javadoc.
        assertEquals("3", BangsAndAnswers.instantAnswer("15%4"));
    }

    @Test public void backupKeepsAmoledAndScheduledAppearance() {
        // Both modes must survive encode followed by parse.
        for (String mode : new String[] {Appearance.MODE_AMOLED, Appearance.MODE_SCHEDULED}) {
            BackupRestore.BackupData data = new BackupRestore.BackupData();
            data.settings.put("appearance", mode);
            BackupRestore.ParseResult back = BackupRestore.parse(BackupRestore.encode(data, "now"));
            assertEquals(mode, back.data.settings.get("appearance"));
            // skipped counts values that parse dropped; zero means both modes are accepted as
            // valid appearance values.
            assertEquals(0, back.skipped);
        }
    }

    @Test public void upperCaseSchemeCanBePinnedToHome() {
        // The address bar's long-press menu (MainActivity) offers "Add to home" from this list.
        assertTrue(AddressBarActions.actionsFor("HTTPS://Example.com/").contains(AddressBarActions.ACTION_ADD_TO_HOME));
        assertFalse(AddressBarActions.actionsFor("FILE:///sdcard/a.html").contains(AddressBarActions.ACTION_ADD_TO_HOME));
    }

    @Test public void changelogParsesVersionsForWhatsNew() {
        // Two version headings, each followed by its list of changes.
        List<Changelog.Version> all = Changelog.parse("# Changes\n## 1.80 (81) - 2026-12-01\n- Faster tabs\n\n## 1.79 (80) - 2026-11-01\n- Fixes\n");
        assertEquals(2, all.size());
        // The version whose code in parentheses is 81 is picked as the current one.
        Changelog.Version now = Changelog.currentFor(81, all);
        assertEquals(List.of("Faster tabs"), now.changes);
        // Each change of the chosen version becomes a list item in the HTML.
        assertTrue(Changelog.toHtml(now, all).contains("<li>Faster tabs</li>"));
    }

    @Test public void manualProfileHoldSurvivesCapabilityChangeButNotNetworkLoss() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkProfileWatcher.register(app);
        // register keeps the first context for the process; point it at this test's application.
        ReflectionHelpers.setStaticField(Class.forName("com.velnovio.browser.NetworkProfileWatcher$AppContextHolder"),
                "context", app);
        // The private callback is read so network events can be fed to it directly.
        ConnectivityManager.NetworkCallback callback = ReflectionHelpers.getStaticField(NetworkProfileWatcher.class, "CALLBACK");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network network = cm.getActiveNetwork();
        Stores.setProfileManualHold(app, true);
        // A change of capabilities on the same network keeps the manual hold.
        callback.onCapabilitiesChanged(network, cm.getNetworkCapabilities(network));
        assertTrue(Stores.isProfileManualHold(app));
        // Losing the network clears the hold.
        callback.onLost(network);
        assertFalse(Stores.isProfileManualHold(app));
    }
}
