/*
 * Robolectric tests that open SettingsCategoryActivity for a category id, find rows by their
 * catalog title, and tap each row's control. Most taps open an AlertDialog, which the helpers
 * answer by list item or button, always acting on the latest dialog, so chained pickers are
 * answered in the order they appear. Every tap and answer is followed by idling the main looper so
 * posted work runs before the stored values in Stores, TrustedDoh or the started activities are
 * checked. The category id is passed as an Intent extra, the same way the top Settings list passes
 * it.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Every settings category opens, and its rows store, apply, pick, ask and link as written. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCategoryActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds through setup so the rows exist as they would after a normal start.
     */
    private SettingsCategoryActivity open(String category) {
        return Robolectric.buildActivity(SettingsCategoryActivity.class,
                new Intent(app, SettingsCategoryActivity.class)
                        .putExtra(SettingsCategoryActivity.EXTRA_CATEGORY_ID, category)).setup().get();
    }

    /** The row whose title is the entry's title, or null. */
    private static LinearLayout row(Activity a, String entryId) {
        // Skips children that are not LinearLayout rows and compares the catalog title with the
        // first text of the row's first child column.
        String title = SettingsCatalog.entryById(entryId).title;
        LinearLayout list = a.findViewById(R.id.categoryList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(list.getChildAt(i) instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            TextView t = (TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0);
            if (title.contentEquals(t.getText())) return row;
        }
        return null;
    }

    private static String desc(Activity a, String entryId) {
        return SettingsRows.descInRow(row(a, entryId)).getText().toString();
    }

    /** Taps the row's button or switch and lets posted work run. */
    private static void tap(Activity a, String entryId) {
        // Child 1 of a row is its control, the switch or button beside the texts.
        row(a, entryId).getChildAt(1).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(int item) {
        // clickOnItem answers the list; idling runs whatever the choice posts.
        assertTrue(dialog().getListView().isShown()); // a dialog with a message shows no list
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    private static void press(int button, String typed) {
        AlertDialog d = dialog();
        // When text is given, the dialog's custom view is treated as its EditText and filled
        // before the button is pressed.
        if (typed != null) ((EditText) shadowOf(d).getView()).setText(typed);
        d.getButton(button).performClick();
        idle();
    }

    @Test
    public void everyCategoryOpensWithARowForEachShownEntry() {
        // Hidden while signed out / while no update is downloaded.
        List<String> hidden = Arrays.asList("account_sign_out", "install_update");
        for (SettingsCatalog.Category c : SettingsCatalog.CATEGORIES) {
            SettingsCategoryActivity a = open(c.id);
            assertEquals(c.title, ((TextView) a.findViewById(R.id.categoryTitle)).getText().toString());
            for (SettingsCatalog.Entry e : SettingsCatalog.entriesForCategory(c.id)) {
                // Each entry's row is absent exactly when the entry is in the hidden list; the
                // entry id is the failure message.
                assertEquals(e.id, hidden.contains(e.id), row(a, e.id) == null);
            }
        }
    }

    @Test
    public void switchesAreStoredAndAppliedAndBuildingStartsNothing() {
        // The firewall is on before the network screen is built, which makes the no-VPN-consent
        // check meaningful.
        Stores.setFirewallEnabled(app, true);
        Stores.setBoolSetting(app, "app_lock", false);
        SettingsCategoryActivity network = open("network");
        assertNull(shadowOf(network).getNextStartedActivity()); // no VPN consent from building
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Turning the weekly summary on schedules an alarm, and turning it off again leaves no
        // scheduled alarm.
        tap(network, "weekly_summary");
        assertTrue(Stores.isWeeklySummaryEnabled(app));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        tap(network, "weekly_summary");
        assertFalse(Stores.isWeeklySummaryEnabled(app));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        SettingsCategoryActivity privacy = open("privacy");
        // Compared with the value before the tap, so the test holds whatever the default is.
        boolean httpsOnly = Stores.isHttpsOnlyEnabled(app);
        tap(privacy, "https_only");
        assertEquals(!httpsOnly, Stores.isHttpsOnlyEnabled(app));
        tap(privacy, "block_webrtc");
        // Read with true as the default, so false proves a stored off value after one tap.
        assertFalse(Stores.getBoolSetting(app, "block_webrtc", true));
        // App lock needs a device credential; without one it stays off and unstored.
        tap(privacy, "app_lock");
        // Neither the switch nor the stored value changes without a device credential.
        assertFalse(SettingsRows.switchInRow(row(privacy, "app_lock")).isChecked());
        assertFalse(Stores.getBoolSetting(app, "app_lock", false));
    }

    @Test
    public void pickersStoreTheChoice() {
        SettingsCategoryActivity browsing = open("browsing");
        tap(browsing, "ui_text_size");
        choose(1);
        // The stored scale equals the chosen item of UiTextSize.choices() exactly, with zero
        // tolerance.
        assertEquals(UiTextSize.choices()[1], Stores.getUiTextScale(app), 0f);
        browsing = open("browsing");
        tap(browsing, "reader_theme");
        choose(4);
        assertEquals("dyslexia", Stores.getStringSetting(app, "reader_font", ""));
        // Gestures opens two lists in turn: item 1 picks the gesture, stored as gesture_right,
        // then item 2 picks its action from GESTURE_ACTIONS.
        tap(browsing, "gestures");
        choose(1);
        choose(2);
        assertEquals(ToolbarAndFocus.GESTURE_ACTIONS[2], Stores.getStringSetting(app, "gesture_right", ""));
        tap(browsing, "search_engine");
        choose(1);
        // The engine picker stores only after the positive button; the row's description then
        // names the new engine.
        press(AlertDialog.BUTTON_POSITIVE, null);
        assertEquals("duckduckgo", Stores.getSearchEngineId(app));
        assertEquals("Current: DuckDuckGo", desc(browsing, "search_engine"));

        SettingsCategoryActivity privacy = open("privacy");
        tap(privacy, "category_filter");
        choose(2);
        // The filter is stored and also placed on TrustedDoh.categoryFilter, where the resolver
        // reads it.
        assertEquals("family", Stores.getStringSetting(app, "category_filter", ""));
        assertEquals("family", TrustedDoh.categoryFilter);
    }

    @Test
    public void dialogsDoWhatTheirHandlersDo() {
        SettingsCategoryActivity browsing = open("browsing");
        tap(browsing, "focus_mode");
        // The typed site is trimmed before storing, and the focus end time is set in the future.
        press(AlertDialog.BUTTON_POSITIVE, " news.example ");
        assertEquals("news.example", Stores.getStringSetting(app, "focus_sites", ""));
        assertTrue(Long.parseLong(Stores.getStringSetting(app, "focus_until", "0")) > System.currentTimeMillis());
        tap(browsing, "userscripts");
        choose(0);
        assertTrue(Stores.getBoolSetting(app, "userscripts_on", false));

        Stores.addHistory(app, "Example", "https://example.com/");
        SettingsCategoryActivity privacy = open("privacy");
        tap(privacy, "clear_data");
        // Confirming clear_data empties the history added just above.
        press(AlertDialog.BUTTON_POSITIVE, null);
        assertTrue(Stores.getHistory(app).isEmpty());
    }

    @Test
    public void linksOpenTheirScreens() {
        SettingsCategoryActivity network = open("network");
        tap(network, "firewall_log");
        Intent i = shadowOf(network).getNextStartedActivity();
        assertEquals(FirewallActivity.class.getName(), i.getComponent().getClassName());
        // The firewall log link opens FirewallActivity with mode "log".
        assertEquals("log", i.getStringExtra("mode"));
        tap(network, "network_profiles");
        assertEquals(NetworkProfilesActivity.class.getName(),
                shadowOf(network).getNextStartedActivity().getComponent().getClassName());

        SettingsCategoryActivity data = open("data");
        tap(data, "backup_restore");
        assertEquals(BackupActivity.class.getName(),
                shadowOf(data).getNextStartedActivity().getComponent().getClassName());

        SettingsCategoryActivity about = open("about");
        // The about rows show policy version 6 and that the terms are not accepted yet.
        assertTrue(desc(about, "privacy_policy").endsWith("(version 6)"));
        assertEquals("Not accepted yet", desc(about, "legal_accepted"));
        tap(about, "terms_of_service");
        i = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("terms", i.getStringExtra("doc"));
    }

    @Test
    public void aCustomEngineTheAddressBarWouldNotUseIsRefused() {
        tap(open("browsing"), "custom_engines");
        // Name and template are given on two lines; a template with no scheme is refused with a
        // toast, nothing is stored and the engine stays as it was.
        press(AlertDialog.BUTTON_POSITIVE, "Docs\ndocs.example/?q=%s");
        assertEquals(app.getString(R.string.search_engine_custom_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("", Stores.getStringSetting(app, "custom_engines", ""));
        assertFalse("custom".equals(Stores.getSearchEngineId(app)));
    }

    @Test
    public void defaultBrowserResultLeavesAppLockAlone() {
        Stores.setBoolSetting(app, "app_lock", false);
        // Making the browser role available lets the row request it; the result is then delivered
        // as RESULT_OK.
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_BROWSER);
        SettingsCategoryActivity about = open("about");
        tap(about, "default_browser");
        Intent role = shadowOf(about).getNextStartedActivityForResult().intent;
        shadowOf(about).receiveResult(role, Activity.RESULT_OK, null);
        idle();
        assertFalse(Stores.getBoolSetting(app, "app_lock", false));
    }

    @Test
    public void temporaryAllowEndsAfterAnHour() {
        SettingsCategoryActivity privacy = open("privacy");
        tap(privacy, "log_explorer");
        // Item 3 of the log explorer asks for a domain and allows it once.
        choose(3);
        press(AlertDialog.BUTTON_POSITIVE, "ads.example");
        long now = System.currentTimeMillis();
        Map<String, Long> once = AllowOnce.decode(Stores.getAllowOnceJson(app));
        assertTrue(AllowOnce.isAllowed(once, "ads.example", now));
        // Two hours later the one-time allow has ended, and the domain never joins the permanent
        // allowed list.
        assertFalse(AllowOnce.isAllowed(once, "ads.example", now + 2 * 3600_000L));
        assertFalse(Stores.getAllowedDomains(app).contains("ads.example"));
    }

    @Test
    public void deletedLogStaysDeletedAndReloadKeepsUnsavedEvents() {
        // The saved event is deleted through the neutral button; reloading afterwards leaves
        // nothing in memory or in the store.
        FirewallLog.add("app", "a.example", "udp", 53, true);
        FirewallLog.save(app);
        tap(open("privacy"), "usage_insights");
        press(AlertDialog.BUTTON_NEUTRAL, null);
        FirewallLog.load(app); // as the dashboard does when it opens
        assertEquals(0, FirewallLog.size());
        assertTrue(Stores.getFirewallLog(app).isEmpty());

        FirewallLog.add("app", "b.example", "udp", 53, true);
        FirewallLog.save(app);
        // Only b is saved; after load both b and the unsaved c remain, giving 2.
        FirewallLog.add("app", "c.example", "udp", 53, false); // not saved yet
        FirewallLog.load(app);
        assertEquals(2, FirewallLog.size());
    }

    @Test
    public void choicesShowAtOnceAndTakeEffect() {
        SettingsCategoryActivity privacy = open("privacy");
        tap(privacy, "doh_resolver");
        choose(1);
        // Child 1 of the row shows the chosen resolver label at once, without reopening the
        // screen.
        assertEquals(DnsAndLock.resolverLabel("google"),
                ((TextView) row(privacy, "doh_resolver").getChildAt(1)).getText().toString());
        tap(privacy, "category_filter");
        choose(1);
        assertEquals(DnsAndLock.categoryLabel("malware"),
                ((TextView) row(privacy, "category_filter").getChildAt(1)).getText().toString());

        // The controller keeps one instance, so all taps below act on the same screen.
        ActivityController<SettingsCategoryActivity> c = Robolectric.buildActivity(
                SettingsCategoryActivity.class, new Intent(app, SettingsCategoryActivity.class)
                        .putExtra(SettingsCategoryActivity.EXTRA_CATEGORY_ID, "browsing")).setup();
        tap(c.get(), "custom_engines");
        // A template with https is accepted and becomes the current one until an engine is picked.
        press(AlertDialog.BUTTON_POSITIVE, "Docs\nhttps://docs.example/?q=%s");
        assertEquals("https://docs.example/?q=%s", SearchEnginePicker.currentTemplate(app));
        tap(c.get(), "search_engine");
        choose(0);
        press(AlertDialog.BUTTON_POSITIVE, null);
        // Picking item 0 and confirming switches the current template to Google's built-in one.
        assertEquals(SearchEngine.findBuiltIn("google").template, SearchEnginePicker.currentTemplate(app));

        // Item 0 of the accessibility pack, once confirmed, sets the dark appearance, which the
        // appearance row shows.
        tap(c.get(), "accessibility_pack");
        choose(0);
        press(AlertDialog.BUTTON_POSITIVE, null);
        assertEquals(app.getString(R.string.appearance_current, app.getString(R.string.appearance_dark)),
                desc(c.get(), "appearance"));
    }
}
