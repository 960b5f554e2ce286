/*
 * Presents one settings category as a scrolling list of rows and carries out whatever each row's
 * switch, button or dialog asks for. onCreate reads the category id and an optional entry id from
 * the launching intent. buildRows then asks SettingsCatalog for that category's entries and turns
 * each one into a View through buildEntryRow. Rows whose text changes register their value view in
 * valueViews, so that refreshLiveValues can rewrite them by entry id. Most actions read and write
 * settings through Stores and then call refreshLiveValues, or also buildRows when a change alters
 * which rows exist. The firewall switch and the app lock switch keep state across
 * startActivityForResult and onActivityResult for the VPN consent and device credential screens.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewFeature;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Shows the settings rows of one catalog category.
 */
public class SettingsCategoryActivity extends Activity {

    /**
     * Intent extra naming the catalog category to show. It is read once in onCreate and passed to
     * SettingsCatalog both for the title and for the list of entries.
     */
    public static final String EXTRA_CATEGORY_ID = "category_id";
    /**
     * Optional intent extra naming an entry whose row is scrolled into view after the first
     * layout. When it is absent, the list opens at the top.
     */
    public static final String EXTRA_ENTRY_ID = "entry_id";

    /**
     * Request codes that onActivityResult uses to tell the VPN consent result apart from the
     * device credential result. They must also differ from DefaultBrowser.REQUEST_CODE, whose
     * role request returns to this activity too.
     */
    private static final int REQUEST_VPN_CONSENT = 101;
    private static final int REQUEST_APP_LOCK_SETUP = 103;
    /** Relay used when no custom relay has been set. */
    private static final String DEFAULT_RELAY_URL = "https://firewall-relay.example";
    /**
     * The switch that started a device credential check for app lock. It is held until
     * onActivityResult sets it to the outcome and clears it, and it is null when no check is
     * pending.
     */
    private CompoundButton pendingAppLock;

    /**
     * Parent layout that buildRows empties and refills. Every row and section header is added here
     * in catalog order.
     */
    private LinearLayout container;
    private ScrollView scrollView;
    /**
     * Switch inside the firewall_toggle row, or null when this category has none. buildRows resets
     * it before rebuilding, so a switch from a removed row is never updated.
     */
    private Switch firewallSwitch;
    private String categoryId;
    private String scrollToEntryId;
    /**
     * True only while setFirewallSwitch changes the switch from code. The switch listener checks
     * it, so a programmatic change is not mistaken for a user tap that should start or stop the
     * firewall.
     */
    private boolean updatingSwitch;
    /**
     * Theme and text scale this instance was built with. onResume compares them with the current
     * values and recreates the activity when either was changed on another screen.
     */
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;

    /**
     * Interval in milliseconds between live refreshes while the network category is visible; 500
     * ms gives two refreshes a second.
     */
    private static final long POLL_MS = 500;
    /**
     * Maps an entry id to the TextView holding its changing value. setValue looks ids up here, so
     * only rows registered by buildEntryRow or liveTextRow can be updated after they are built.
     */
    private final Map<String, TextView> valueViews = new HashMap<>();
    /**
     * Maps an entry id to its whole row, so onCreate can scroll to a requested entry. It is
     * cleared and refilled on every buildRows.
     */
    private final Map<String, View> rowViews = new HashMap<>();
    /**
     * Bound to the main looper, so the polled refresh runs on the UI thread, where views may be
     * changed.
     */
    private final Handler pollHandler =
            new Handler(Looper.getMainLooper());
    /**
     * Refreshes the values and then reposts itself, so polling continues every POLL_MS until
     * onPause removes the callback. onResume is the only place that starts it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() { refreshLiveValues(); pollHandler.postDelayed(this, POLL_MS); }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before the activity attaches to it, so the appearance chosen
        // through Appearance is already in force when resources and layouts load.
        super.attachBaseContext(Appearance.wrapBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before the layout is inflated, so the values describe the theme and text scale
        // this instance is actually drawn with.
        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);
        setContentView(R.layout.activity_settings_category);

        // Either extra may be missing. A null category id still goes to the catalog lookups, and a
        // null entry id only turns off the scroll below.
        categoryId = getIntent().getStringExtra(EXTRA_CATEGORY_ID);
        scrollToEntryId = getIntent().getStringExtra(EXTRA_ENTRY_ID);
        // categoryById may return null for an unknown or missing id. The title then falls back to
        // the generic settings label, while buildRows still asks the catalog for entries under the
        // same id.
        SettingsCatalog.Category category = SettingsCatalog.categoryById(categoryId);
        TextView title = findViewById(R.id.categoryTitle);
        title.setText(category != null ? category.title : getString(R.string.settings));

        container = findViewById(R.id.categoryList);
        scrollView = findViewById(R.id.categoryScroll);
        // Rows are built first so refreshLiveValues can find their value views. Calling it
        // straight afterwards replaces the build-time texts with the corrected firewall state and
        // the current values.
        buildRows();
        refreshLiveValues();
        if (scrollToEntryId != null) {
            // Posted to the scroll view so it runs after layout; before layout every row's getTop
            // is still zero. Entries hidden by buildEntryRow are absent from rowViews, so asking
            // for them scrolls nothing.
            scrollView.post(() -> {
                View row = rowViews.get(scrollToEntryId);
                if (row != null) scrollView.smoothScrollTo(0, row.getTop());
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the theme or text scale changed while this screen was paused, the activity is
        // recreated instead of refreshed. The early return keeps polling from starting on an
        // instance that is about to be replaced.
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) {
            recreate();
            return;
        }
        // Values can change while another screen is in front, such as the firewall state, the
        // proxy or the account, so every resume rewrites them once.
        refreshLiveValues();
        // Only the network category shows values that change on their own, so polling starts only
        // there. onPause removes the callback, so each resume leaves one pending refresh.
        if ("network".equals(categoryId)) {
            pollHandler.postDelayed(pollRunnable, POLL_MS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling whenever the activity leaves the foreground. removeCallbacks does nothing
        // if nothing is posted, so it also runs harmlessly for categories that never poll.
        pollHandler.removeCallbacks(pollRunnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VPN consent result. Accepting starts the firewall service. Declining stores the firewall
        // as off and unticks the switch through setFirewallSwitch, so the switch listener does not
        // react. Both paths refresh the status text.
        if (requestCode == REQUEST_VPN_CONSENT) {
            if (resultCode == RESULT_OK) startFirewallService();
            else { Stores.setFirewallEnabled(this, false); setFirewallSwitch(false); }
            refreshLiveValues();
        } else if (requestCode == REQUEST_APP_LOCK_SETUP) {
            // The user confirmed device credentials (resultCode OK = they
            // authenticated) or declined (anything else). No more than that —
            // credentials are the device's own check, never read by us.
            boolean confirmed = (resultCode == RESULT_OK);
            // The stored value follows the credential outcome. A declined or failed check leaves
            // app lock off, even though the user had already ticked the switch.
            Stores.setBoolSetting(this, "app_lock", confirmed);
            // The pending switch is set to the outcome and then released, so a later result with
            // the same request code cannot move a switch from an earlier attempt.
            if (pendingAppLock != null) {
                pendingAppLock.setChecked(confirmed);
                pendingAppLock = null;
            }
        } else if (requestCode == DefaultBrowser.REQUEST_CODE) {
            refreshLiveValues();
        }
    }

    /**
     * Rebuilds every row from scratch, so visibility rules that depend on sign-in state,
     * downloaded updates or the firewall mode are checked again. Both maps and firewallSwitch are
     * cleared first, so nothing keeps pointing at a removed view.
     */
    private void buildRows() {
        container.removeAllViews();
        valueViews.clear();
        rowViews.clear();
        firewallSwitch = null;
        for (SettingsCatalog.Entry entry : SettingsCatalog.entriesForCategory(categoryId)) {
            View row = buildEntryRow(entry);
            // A null row means the entry is hidden for now, for example sign-in once signed in.
            // Skipping it before the heading lookup means a hidden entry also adds no section
            // header.
            if (row == null) continue;
            // The catalog returns a heading only for entries that start a group, so the header
            // goes directly above that entry's row.
            String heading = SettingsCatalog.groupHeadingFor(entry.id);
            if (heading != null) SettingsRows.addSectionHeader(this, container, heading);
            // Registered before the row is added. rowViews therefore holds exactly the rows on
            // screen, which the scroll-to-entry step relies on.
            rowViews.put(entry.id, row);
            SettingsRows.addRow(this, container, row);
        }
    }

    /** Updates a row's value text if that row exists on screen. */
    private void setValue(String entryId, String text) {
        // Ids without a registered view are ignored, including ids of other categories. This lets
        // refreshLiveValues set every known id whichever category is shown.
        TextView v = valueViews.get(entryId);
        if (v != null) v.setText(text);
    }

    /** Shortcut customiser: rename, recolour, reorder (bookmark shelf). */
    private void showShortcutCustomiser() {
        // Shortcuts are edited per bookmark, so with no bookmarks the customiser only shows an
        // explanatory toast and returns.
        List<Stores.Bookmark> bm = Stores.getBookmarks(this);
        if (bm.isEmpty()) {
            Toast.makeText(this, "Bookmark a site first; shortcuts come from bookmarks and frequent sites.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String[] titles = new String[bm.size()];
        for (int i = 0; i < bm.size(); i++) {
            // Each list title is the custom name from the stored overlay when one exists and is
            // non-empty, otherwise the bookmark's own title. Index 1 of the returned array is used
            // as the name and index 2 as the colour, here and below.
            String[] custom = StoredLists.shortcutCustom(
                    Stores.getStringSetting(this, "shortcut_custom", ""), bm.get(i).url);
            titles[i] = (custom != null && !custom[1].isEmpty()) ? custom[1] : bm.get(i).title;
        }
        new AlertDialog.Builder(this).setTitle("Customise shortcut")
                .setItems(titles, (dialog, which) -> {
                    // which is an index into both bm and titles, because the titles array was
                    // filled in bookmark order.
                    Stores.Bookmark target = bm.get(which);
                    String[] actions = {"Rename", "Change colour", "Move to front", "Reset"};
                    new AlertDialog.Builder(this).setTitle(target.title)
                            .setItems(actions, (d2, action) -> {
                                // The overlay is read again when an action is chosen instead of
                                // being reused from the list, so edits saved earlier in the
                                // session are seen. With no line for this bookmark, the name is
                                // empty and the colour is the first palette entry.
                                String custom = Stores.getStringSetting(this, "shortcut_custom", "");
                                String[] existing = StoredLists.shortcutCustom(custom, target.url);
                                String name = existing != null ? existing[1] : "";
                                String colour = existing != null ? existing[2] : StoredLists.SHORTCUT_COLOURS[0];
                                // Action indexes follow the actions array: 0 is rename, 1 changes
                                // colour, 2 moves to front and 3 resets.
                                if (action == 3) {
                                    // Reset: drop the overlay line for this bookmark.
                                    StringBuilder kept = new StringBuilder();
                                    // Keeps every non-empty line that does not begin with this
                                    // bookmark's url followed by a tab. The tab stops a url that
                                    // is a prefix of another url from removing that other line.
                                    // Kept lines are joined by single newlines, with none
                                    // trailing.
                                    for (String line : custom.split("\n")) {
                                        if (!line.startsWith(target.url + "\t") && !line.isEmpty()) {
                                            if (kept.length() > 0) kept.append('\n');
                                            kept.append(line);
                                        }
                                    }
                                    Stores.setStringSetting(this, "shortcut_custom", kept.toString());
                                    return;
                                }
                                if (action == 1) {  // colour: cycle the palette
                                    // indexOf returns -1 for a colour not in the palette, so the
                                    // next index becomes 0. Otherwise it moves up by one and
                                    // wraps: in a palette of length n, index n - 1 becomes n % n =
                                    // 0.
                                    int at = Arrays.asList(StoredLists.SHORTCUT_COLOURS).indexOf(colour);
                                    colour = StoredLists.SHORTCUT_COLOURS[(at + 1) % StoredLists.SHORTCUT_COLOURS.length];
                                    saveOverlay(target.url, name, colour, false);
                                } else if (action == 2) {
                                    // Moving to front keeps the current name and colour and only
                                    // changes where the overlay line sits.
                                    saveOverlay(target.url, name, colour, true);
                                } else {
                                    // Copied into an effectively final local because the lambda
                                    // below can only capture such variables, and colour was
                                    // reassignable above.
                                    final String finalColour = colour;
                                    EditText input = new EditText(this);
                                    // An empty custom name is prefilled with the bookmark's own
                                    // title. Saving without editing therefore stores that title as
                                    // the custom name.
                                    input.setText(name.isEmpty() ? target.title : name);
                                    new AlertDialog.Builder(this).setTitle("Rename shortcut")
                                            .setView(input)
                                            .setPositiveButton("Save", (d3, w3) ->
                                                    saveOverlay(target.url, input.getText().toString(),
                                                            finalColour, false))
                                            .setNegativeButton("Cancel", null).show();
                                }
                            }).show();
                }).show();
    }

    /** Writes one overlay line (url TAB name TAB colour), optionally front. */
    private void saveOverlay(String url, String name, String colour, boolean moveToFront) {
        // Removes any existing line for the url and then adds one, so each url keeps at most one
        // overlay line however often it is saved.
        String existing = Stores.getStringSetting(this, "shortcut_custom", "");
        // Remove any line for this bookmark first.
        StringBuilder rest = new StringBuilder();
        for (String line : existing.split("\n")) {
            if (!line.startsWith(url + "\t") && !line.isEmpty()) {
                if (rest.length() > 0) rest.append('\n');
                rest.append(line);
            }
        }
        // Tabs in the name become spaces, so the line always has exactly three tab-separated
        // fields. Example: url u, name "My\tSite", colour c gives "u\tMy Site\tc".
        String mine = url + "\t" + name.replace("\t", " ") + "\t" + colour;
        // Front placement puts the new line first, otherwise it goes last. When no other lines
        // remain, the new line stands alone with no stray newline. Example: rest "a\tA\tx" with
        // moveToFront gives "u\tN\tc\na\tA\tx".
        String updated = moveToFront
                ? (rest.length() > 0 ? mine + "\n" + rest : mine)
                : (rest.length() > 0 ? rest + "\n" + mine : mine);
        Stores.setStringSetting(this, "shortcut_custom", updated);
        Toast.makeText(this, "Shortcut updated", Toast.LENGTH_SHORT).show();
    }

    /** Asks for the sync passphrase before any encryption happens. */
    private void passphrasePrompt(String title, Consumer<String> then) {
        // The typed text is handed only to the then callback; this method does not store it
        // anywhere.
        EditText input = new EditText(this);
        input.setHint("Sync passphrase (never leaves this phone)");
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton("Continue", (d, w) -> {
                    String pass = input.getText().toString();
                    // Passphrases under 8 characters get a toast and the dialog closes without
                    // calling then, so the user starts again from the sync menu.
                    if (pass.length() < 8) {
                        Toast.makeText(this, "Use at least 8 characters", Toast.LENGTH_LONG).show();
                        return;
                    }
                    then.accept(pass);
                })
                .setNegativeButton("Cancel", null).show();
    }

    /** Upload or download the encrypted sync blob. */
    private void showSync() {
        // Sync needs a signed-in account, so signed-out users get a toast and no menu.
        if (!AccountStore.isSignedIn(this)) {
            Toast.makeText(this, "Sign in first (Account settings)", Toast.LENGTH_LONG).show();
            return;
        }
        String[] actions = {"Upload encrypted sync", "Download and apply sync", "Send this tab to sync"};
        new AlertDialog.Builder(this).setTitle("Encrypted sync")
                .setView(SettingsRows.dialogNote(this, "Your bookmarks, proxy profiles, reading list and shortcuts are encrypted with your passphrase before upload. Lose the passphrase and the synced copy cannot be read — by anyone."))
                .setItems(actions, (dialog, which) -> {
                    // The third action only explains the reading-list route. It asks for no
                    // passphrase and calls no sync method.
                    if (which == 2) {
                        Toast.makeText(this,
                                "Open the tab, then Share & save > Save to reading list; it syncs with the rest",
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // which 0 uploads and which 1 downloads. Both go through the passphrase prompt
                    // first, so SyncManager never receives a cancelled or too-short passphrase.
                    passphrasePrompt(actions[which], passphrase -> {
                        // The callback may arrive off the main thread, so its toast is posted with
                        // runOnUiThread.
                        SyncManager.Callback cb = (ok, message) ->
                                runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
                        if (which == 0) SyncManager.push(this, passphrase, cb);
                        else SyncManager.pull(this, passphrase, cb);
                    });
                }).show();
    }

    /** Recovery code, account deletion, and the honest passkeys note. */
    private void showAccountRecovery() {
        String[] actions = {"Generate recovery code", "Delete account and relay data", "About passkeys"};
        new AlertDialog.Builder(this).setTitle("Recovery and deletion")
                .setItems(actions, (dialog, which) -> {
                    // which 0 generates a recovery code, 1 deletes the account after asking for
                    // the password, and any other index shows the passkeys note.
                    if (which == 0) {
                        // On success the dialog shows the returned code with a keep-it-safe note;
                        // on failure the message is shown as the error. Both are posted to the UI
                        // thread because the callback's thread is not known here.
                        SyncManager.recoveryCode(this, (ok, message) ->
                                runOnUiThread(() -> new AlertDialog.Builder(this)
                                        .setTitle(ok ? "Your recovery code" : "Could not generate")
                                        .setMessage(ok ? message + "\n\nWrite it down somewhere safe. It is shown once, works once, and resets your password without email. Generating a new code replaces this one." : message)
                                        .setPositiveButton("Done", null).show()));
                    } else if (which == 1) {
                        EditText password = new EditText(this);
                        password.setHint("Your password");
                        password.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        // Deletion sends the typed password to SyncManager.deleteAccount only when
                        // Delete is tapped. The outcome message is toasted, and after a deletion the
                        // rows are rebuilt in their signed-out form, as after a sign-out.
                        new AlertDialog.Builder(this).setTitle("Delete account?")
                                .setMessage("This permanently deletes your account, synced data, firewall rules and events from the relay. Browsing on this phone is untouched.")
                                .setView(password)
                                .setPositiveButton("Delete", (d, w) ->
                                        SyncManager.deleteAccount(this,
                                                password.getText().toString(), (ok, message) ->
                                                runOnUiThread(() -> {
                                                    if (ok) {
                                                        buildRows();
                                                        refreshLiveValues();
                                                    }
                                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                                })))
                                .setNegativeButton("Cancel", null).show();
                    } else {
                        new AlertDialog.Builder(this).setTitle("Passkeys")
                                .setMessage("WebView does not expose passkey sign-in to apps like this one, so passkeys cannot be offered honestly yet. Password plus recovery code is the route.")
                                .setPositiveButton("OK", null).show();
                    }
                }).show();
    }

    /** Log explorer: counts by app, blocked-only, and CSV export. */
    private void showLogExplorer() {
        // One snapshot feeds the summary, both filters and the CSV export, so every view from this
        // dialog describes the same events even if the log grows meanwhile.
        List<FirewallLog.Event> events = FirewallLog.snapshot();
        StringBuilder summary = new StringBuilder();
        summary.append(events.size()).append(" events. Per app:\n");
        // One line per app with its event count, in whatever order the map from LogExportAndScripts.countsByApp
        // iterates.
        for (Map.Entry<String, Integer> e : LogExportAndScripts.countsByApp(events).entrySet()) {
            summary.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
        }
        String[] actions = {"Blocked only", "Allowed only", "Export CSV",
                "Temporary allow (1 hour)", "Network tools (ping/DNS/whois)"};
        new AlertDialog.Builder(this).setTitle("Firewall log explorer")
                .setView(SettingsRows.dialogNote(this, summary.toString()))
                .setItems(actions, (dialog, which) -> {
                    // Both filters use the same snapshot with an empty second argument. The third
                    // argument is true only for Allowed only.
                    if (which == 0 || which == 1) {
                        List<FirewallLog.Event> filtered =
                                LogExportAndScripts.filter(events, "", which == 1);
                        StringBuilder lines = new StringBuilder();
                        for (FirewallLog.Event e : filtered) {
                            lines.append(FirewallLog.formatTime(e.time)).append(" ")
                                    .append(e.app).append(" ").append(e.dest)
                                    .append(":").append(e.port).append("\n");
                            // Stops adding lines once the text passes 6000 characters, keeping the
                            // message bounded. The line that crossed the limit is kept, and the
                            // title still shows the full filtered count.
                            if (lines.length() > 6000) { break; }
                        }
                        new AlertDialog.Builder(this)
                                .setTitle(actions[which] + " (" + filtered.size() + ")")
                                .setMessage(lines.length() == 0 ? "None" : lines.toString())
                                .setPositiveButton("OK", null).show();
                    } else if (which == 2) {
                        // Exports the whole snapshot, not a filtered list, as CSV text through the
                        // system share chooser; the chosen app decides where it goes.
                        Intent send = new Intent(Intent.ACTION_SEND);
                        send.setType("text/csv");
                        send.putExtra(Intent.EXTRA_TEXT, LogExportAndScripts.eventsToCsv(events));
                        startActivity(Intent.createChooser(send, "Export log"));
                    } else if (which == 3) {
                        EditText input = new EditText(this);
                        input.setHint("Domain to allow for 1 hour");
                        new AlertDialog.Builder(this).setTitle("Temporary allow")
                                .setView(input)
                                .setPositiveButton("Allow", (d, w) -> {
                                    // The trimmed domain goes into the timed AllowOnce store,
                                    // which the firewall reads, with an expiry of now plus
                                    // 3600000 ms, one hour.
                                    String domain = input.getText().toString().trim();
                                    Map<String, Long> once = AllowOnce.decode(Stores.getAllowOnceJson(this));
                                    once.put(AllowOnce.normaliseDomain(domain), System.currentTimeMillis() + 3600000L);
                                    Stores.setAllowOnceJson(this, AllowOnce.encode(once));
                                    Toast.makeText(this, domain + " allowed for 1 hour",
                                            Toast.LENGTH_SHORT).show();
                                }).setNegativeButton("Cancel", null).show();
                    } else {
                        // The last item opens the lookup dialog; the log dialog has already closed
                        // because tapping an item dismisses it.
                        showNetworkTools();
                    }
                }).show();
    }

    /** DNS lookup and reachability check for a domain. */
    private void showNetworkTools() {
        EditText input = new EditText(this);
        input.setHint("Domain, e.g. example.com");
        new AlertDialog.Builder(this).setTitle("Network tools").setView(input)
                .setPositiveButton("Look up", (d, w) -> {
                    String host = input.getText().toString().trim();
                    // The DNS lookup and the reachability probe both block, and Android rejects
                    // network calls on the main thread. The work therefore runs on a new thread,
                    // and only the result dialog is posted back.
                    new Thread(() -> {
                        StringBuilder out = new StringBuilder();
                        try {
                            // getAllByName throws for an unknown host or when there is no network.
                            // The catch turns any exception into a "Lookup failed" line, so the
                            // dialog always appears.
                            InetAddress[] addrs = InetAddress.getAllByName(host);
                            for (InetAddress a : addrs) out.append(a.getHostAddress()).append("\n");
                            long start = System.currentTimeMillis();
                            // Only the first address is probed, with a 2000 ms timeout. The
                            // printed milliseconds measure the probe alone, because start is taken
                            // after the lookup.
                            boolean reachable = addrs.length > 0
                                    && addrs[0].isReachable(2000);
                            out.append("Reachable: ").append(reachable).append(" (")
                                    .append(System.currentTimeMillis() - start).append("ms)");
                        } catch (Exception e) {
                            out.append("Lookup failed: ").append(e.getMessage());
                        }
                        runOnUiThread(() -> new AlertDialog.Builder(this)
                                .setTitle(host).setMessage(out.toString())
                                .setPositiveButton("OK", null).show());
                    }).start();
                }).setNegativeButton("Cancel", null).show();
    }

    /** Site-specific userscripts: source editor and explicit enable list. */
    private void showUserscripts() {
        // The first label shows the opposite of the current state, read when the menu opens, and
        // choosing it writes that opposite.
        boolean on = Stores.getBoolSetting(this, "userscripts_on", false);
        String[] actions = {on ? "Turn userscripts off" : "Turn userscripts on",
                "Edit script", "Enabled sites"};
        new AlertDialog.Builder(this).setTitle("Userscripts")
                .setView(SettingsRows.dialogNote(this, "Warning: a userscript runs with full access to pages it matches and can read what you type there. Only use scripts you have read and trust. Custom CSS: wrap it in a script that adds a style element."))
                .setItems(actions, (dialog, which) -> {
                    if (which == 0) {
                        Stores.setBoolSetting(this, "userscripts_on", !on);
                    } else if (which == 1) {
                        EditText input = new EditText(this);
                        input.setMinLines(8);
                        input.setHint("// @match https://example.com/*\n// your code");
                        // The editor and the site list are prefilled from the stored text and
                        // replaced whole on Save; Cancel leaves them as they were.
                        input.setText(Stores.getStringSetting(this, "userscript_source", ""));
                        new AlertDialog.Builder(this).setTitle("Userscript").setView(input)
                                .setPositiveButton("Save", (d, w) ->
                                        Stores.setStringSetting(this, "userscript_source",
                                                input.getText().toString()))
                                .setNegativeButton("Cancel", null).show();
                    } else {
                        EditText input = new EditText(this);
                        input.setHint("Sites, comma separated");
                        input.setText(Stores.getStringSetting(this, "userscript_sites", ""));
                        new AlertDialog.Builder(this).setTitle("Enabled sites").setView(input)
                                .setPositiveButton("Save", (d, w) ->
                                        Stores.setStringSetting(this, "userscript_sites",
                                                input.getText().toString()))
                                .setNegativeButton("Cancel", null).show();
                    }
                }).show();
    }

    /** Focus mode: block the listed sites for an hour. */
    private void showFocusDialog() {
        EditText input = new EditText(this);
        input.setHint("Sites to block, comma separated");
        input.setText(Stores.getStringSetting(this, "focus_sites", ""));
        new AlertDialog.Builder(this).setTitle("Focus mode")
                .setView(input)
                .setPositiveButton("Block for 1 hour", (d, w) -> {
                    // Saving stores the trimmed site list and an end time of now plus 3600000 ms.
                    // End focus mode writes 0 as the end time and leaves the list untouched.
                    Stores.setStringSetting(this, "focus_sites",
                            input.getText().toString().trim());
                    Stores.setStringSetting(this, "focus_until",
                            String.valueOf(System.currentTimeMillis() + 3600000L));
                }).setNeutralButton("End focus mode", (d, w) ->
                        Stores.setStringSetting(this, "focus_until", "0"))
                .setNegativeButton("Cancel", null).show();
    }

    /** Add a custom search engine (name + %s template). */
    private void showCustomEngines() {
        EditText input = new EditText(this);
        input.setHint("Name\nhttps://example.com/?q=%s");
        input.setMinLines(2);
        new AlertDialog.Builder(this).setTitle("Add search engine")
                .setMessage("One engine per two lines: name, then a URL template containing %s where the search words go.")
                .setView(input)
                .setPositiveButton("Add", (d, w) -> {
                    // Only the first two lines are used, and the second must be a template the
                    // address bar searches with (SearchEngine.isValidTemplate). Example: "Docs" on
                    // one line and "https://x/?q=%s" on the next stores "Docs\thttps://x/?q=%s".
                    String[] parts = input.getText().toString().split("\n");
                    if (parts.length >= 2 && SearchEngine.isValidTemplate(SearchEngine.normaliseTemplate(parts[1]))) {
                        String existing = Stores.getStringSetting(this, "custom_engines", "");
                        // Appends one name-tab-template line, with a newline only when the stored
                        // list is non-empty. It then also selects the new template as the picker's
                        // custom engine, so a later built-in choice still takes effect.
                        Stores.setStringSetting(this, "custom_engines", existing
                                + (existing.isEmpty() ? "" : "\n")
                                + parts[0].trim() + "\t" + parts[1].trim());
                        Stores.setCustomSearchUrl(this, parts[1].trim());
                        Stores.setSearchEngineId(this, "custom");
                        buildRows();
                        refreshLiveValues();
                        Toast.makeText(this, "Search engine added and selected",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.search_engine_custom_invalid,
                                Toast.LENGTH_LONG).show();
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /** Add a countdown card (title + target date timestamp). */
    private void showCountdownAdd() {
        EditText input = new EditText(this);
        input.setHint("Title, days from now (e.g. Fido, 11)");
        new AlertDialog.Builder(this).setTitle("Countdown card")
                .setView(input)
                .setPositiveButton("Add", (d, w) -> {
                    // Expects "title, days". Example: "Trip, 11" gives target = now + 11 ×
                    // 86400000 ms. Input without a comma, or with a non-numeric day count, is
                    // ignored without any message.
                    String[] parts = input.getText().toString().split(",");
                    if (parts.length >= 2) {
                        try {
                            long days = Long.parseLong(parts[1].trim());
                            long target = System.currentTimeMillis() + days * 86400000L;
                            String existing = Stores.getStringSetting(this, "countdown_cards", "");
                            Stores.setStringSetting(this, "countdown_cards", existing
                                    + (existing.isEmpty() ? "" : "\n")
                                    + parts[0].trim() + "\t" + target);
                        } catch (NumberFormatException ignored) {}
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /** Per-origin storage usage; tap an origin to clear it. */
    private void showStorageUsage() {
        // getOrigins answers through a callback, so the list is built inside it. lines holds the
        // display text and rawOrigins the raw origins at the same indexes, so a tap clears the
        // origin that was shown.
        WebStorage.getInstance().getOrigins(origins -> {
            List<String> lines = new ArrayList<>();
            List<String> rawOrigins = new ArrayList<>();
            if (origins != null) {
                for (Object o : origins.keySet()) {
                    String origin = String.valueOf(o);
                    Object usage = origins.get(o);
                    // Usage values that are not Numbers count as zero bytes instead of failing the
                    // whole list.
                    long bytes = usage instanceof Number ? ((Number) usage).longValue() : 0L;
                    lines.add(UrlPrivacy.hostOf(origin) + " · " + SpeechAndTranslate.formatBytes(bytes));
                    rawOrigins.add(origin);
                }
            }
            if (lines.isEmpty()) {
                Toast.makeText(this, "No site data stored", Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(this).setTitle("Storage by site (tap to clear)")
                    .setItems(lines.toArray(new String[0]), (dialog, which) -> {
                        // Deletes web storage for the tapped origin only, using the raw origin
                        // string rather than the host shown.
                        WebStorage.getInstance().deleteOrigin(rawOrigins.get(which));
                        Toast.makeText(this, "Cleared " + lines.get(which),
                                Toast.LENGTH_SHORT).show();
                    }).show();
        });
    }

    /**
     * Builds the row View for one catalog entry, or null when the row should
     * not be shown.
     */
    private View buildEntryRow(SettingsCatalog.Entry entry) {
        // Each case either returns a row or returns null to hide the entry. Ids not listed fall to
        // the default, a plain text row with the catalog description.
        switch (entry.id) {
            case "account_status":
                return liveTextRow(entry);
            case "account_sign_in":
                // Sign-in and sign-up rows exist only while signed out, and sign-out only while
                // signed in. The sign-in and sign-out flows therefore call buildRows when they
                // finish.
                if (AccountStore.isSignedIn(this)) return null;
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.account_sign_in_title),
                        v -> showAuthDialog(false));
            case "account_sign_up":
                if (AccountStore.isSignedIn(this)) return null;
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.account_sign_up_title),
                        v -> showAuthDialog(true));
            case "account_sign_out":
                if (!AccountStore.isSignedIn(this)) return null;
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        "Sign out",
                        v -> confirmSignOut());
            case "account_about":
                return SettingsRows.textRow(this, entry.title, entry.description);
            case "firewall_toggle": {
                // The switch starts from the stored choice. refreshLiveValues then corrects it
                // from the resolved state through setFirewallSwitch.
                LinearLayout row = SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isFirewallEnabled(this),
                        (buttonView, isChecked) -> {
                            // Ignores changes made by setFirewallSwitch. Otherwise every refresh
                            // that moved the switch would start or stop the firewall again.
                            if (updatingSwitch) return;
                            if (isChecked) {
                                // Turning on may need VPN consent first, so the stored setting
                                // only becomes true once startFirewallService runs.
                                enableFirewall();
                            } else {
                                // Turning off stores the choice first, then records the user stop,
                                // tears the tunnel down at once and stops the service, and finally
                                // refreshes the status text.
                                Stores.setFirewallEnabled(SettingsCategoryActivity.this, false);
                                AppLog.add("firewall", "toggle off requested");
                                FirewallService.noteUserStop();  // intent recorded AFTER the setting
                                FirewallService.shutdownTunNow();
                                stopService(new Intent(SettingsCategoryActivity.this, FirewallService.class));
                                refreshLiveValues();
                            }
                        });
                // Kept so refreshLiveValues and the VPN consent result can move the switch without
                // rebuilding the row.
                firewallSwitch = SettingsRows.switchInRow(row);
                return row;
            }
            case "firewall_status":
            case "firewall_blocklist":
            case "relay_status":
                return liveTextRow(entry);
            case "firewall_mode": {
                LinearLayout row = SettingsRows.buttonRow(this, entry.title,
                        getString(R.string.firewall_mode_current,
                                firewallModeLabel(Stores.getFirewallMode(this))),
                        getString(R.string.settings_change), v -> showFirewallModeDialog());
                // Registering the description view lets refreshLiveValues replace the current-mode
                // text after a change. The same pattern repeats for every button row whose value
                // changes.
                TextView valueView = SettingsRows.descInRow(row);
                if (valueView != null) valueViews.put(entry.id, valueView);
                return row;
            }
            case "block_doh":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isBlockDohEnabled(this),
                        (buttonView, isChecked) -> Stores.setBlockDohEnabled(this, isChecked));
            case "fail_closed":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isFailClosedEnabled(this),
                        (buttonView, isChecked) -> Stores.setFailClosedEnabled(this, isChecked));
            case "fail_closed_vpn":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> openVpnSettings());
            case "fail_closed_about":
                return SettingsRows.textRow(this, entry.title, entry.description);
            // Every firewall sub-screen is the same FirewallActivity, opened through
            // openFirewallMode with a different mode name.
            case "firewall_per_app":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> openFirewallMode("perapp"));
            case "review_queue":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> openFirewallMode("review"));
            case "firewall_domains":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> openFirewallMode("domains"));
            case "block_allow_lists":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open),
                        v -> startActivity(new Intent(this, BlockAllowActivity.class)));
            case "firewall_apps":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> openFirewallMode("apps"));
            case "firewall_log":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> openFirewallMode("log"));
            case "firewall_debug_log":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> openFirewallMode("debug"));
            // Stores the choice and schedules or cancels the weekly job in the same tap, so the
            // setting and the schedule agree.
            case "weekly_summary":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isWeeklySummaryEnabled(this),
                        (buttonView, isChecked) -> {
                            Stores.setWeeklySummaryEnabled(this, isChecked);
                            if (isChecked) WeeklySummaryScheduler.schedule(this);
                            else WeeklySummaryScheduler.cancel(this);
                        });
            case "firewall_note":
                return SettingsRows.textRow(this, entry.title, entry.description);
            case "network_profiles":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open),
                        v -> startActivity(new Intent(this, NetworkProfilesActivity.class)));
            case "current_profile":
                return liveTextRow(entry);
            // Turning checks on runs SecurityCheck.onAppOpen straight away; turning them off
            // cancels the scheduler.
            case "background_security_checks":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isSecurityChecksEnabled(this),
                        (buttonView, isChecked) -> {
                            Stores.setSecurityChecksEnabled(this, isChecked);
                            if (isChecked) SecurityCheck.onAppOpen(this);
                            else SecurityCheckScheduler.cancel(this);
                        });
            case "crash_reports":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isCrashReportEnabled(this),
                        (buttonView, isChecked) -> Stores.setCrashReportEnabled(this, isChecked));
            case "crash_reports_about":
                // The description here comes from CrashReport instead of the catalog, so it always
                // matches what crash reporting says it sends.
                return SettingsRows.textRow(this, entry.title, CrashReport.whatIsSentText());
            case "crash_reports_view": {
                LinearLayout row = SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> showStagedReportsDialog());
                TextView valueView = SettingsRows.descInRow(row);
                if (valueView != null) valueViews.put(entry.id, valueView);
                return row;
            }

            case "ad_block":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isAdBlockEnabled(this),
                        (b, on) -> Stores.setAdBlockEnabled(this, on));
            case "popup_block":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isPopupBlockEnabled(this),
                        (b, on) -> Stores.setPopupBlockEnabled(this, on));
            case "dnt":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isDntEnabled(this),
                        (b, on) -> Stores.setDntEnabled(this, on));
            // These ids share one generic switch stored under the entry id itself through
            // getBoolSetting. Adding an id here needs no other storage code, only the right
            // default below.
            case "global_privacy_control":
            case "https_upgrade":
            case "strip_tracking_params":
            case "block_sensor_apis":
            case "block_clipboard_read":
            case "block_webrtc":
            case "block_local_network":
            case "lookalike_warn":
            case "download_warn":
            case "password_guard":
            case "referrer_trim":
            case "cname_cloaking":
            case "anomaly_detection":
            case "fingerprint_resistance":
            case "app_lock":
            case "background_audio":
            case "download_options":
            case "auto_tor_onion":
            case "data_saver":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        // fingerprint_resistance, app_lock, background_audio,
                        // download_options, auto_tor_onion and data_saver default
                        // OFF; everything else here defaults ON.
                        Stores.getBoolSetting(this, entry.id,
                                !"fingerprint_resistance".equals(entry.id)
                                        && !"app_lock".equals(entry.id)
                                        && !"background_audio".equals(entry.id)
                                        && !"download_options".equals(entry.id)
                                        && !"auto_tor_onion".equals(entry.id)
                                        && !"data_saver".equals(entry.id)),
                        (b, on) -> {
                            // App lock is the only id here with special handling, and only when it
                            // is switched on. Switching it off falls through to a plain store
                            // without any credential check.
                            if ("app_lock".equals(entry.id) && on) {
                                // Turning app lock on asks for the device's own
                                // credentials, so the person proves it is theirs
                                // before the setting takes. If the device has no
                                // PIN/pattern/fingerprint at all, there is nothing
                                // to lock with — refuse politely, do not fake it.
                                KeyguardManager km =
                                        (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                                if (km == null || !km.isDeviceSecure()) {
                                    Toast.makeText(this,
                                            "Set a PIN, pattern or fingerprint on the phone first.",
                                            Toast.LENGTH_LONG).show();
                                    // The switch is unticked and nothing is stored, so app lock
                                    // stays off.
                                    b.setChecked(false);
                                    return;
                                }
                                Intent cred = km.createConfirmDeviceCredentialIntent(
                                        "Confirm to turn on app lock", null);
                                if (cred != null) {
                                    // Setting follows the credential confirm below,
                                    // so turning lock off never requires it.
                                    pendingAppLock = b;
                                    // The setting is written in onActivityResult. Until then the
                                    // switch shows on while the stored value is unchanged.
                                    startActivityForResult(cred, REQUEST_APP_LOCK_SETUP);
                                    return;
                                }
                            }
                            // Plain store for every other id in this group, and for app lock when
                            // it is being switched off.
                            Stores.setBoolSetting(this, entry.id, on);
                        });
            case "doh_resolver":
                // The button shows the label of the stored resolver. Choosing one stores its id
                // and also sets TrustedDoh.preferredResolver directly. labels and DnsAndLock.RESOLVERS
                // are matched by index, so both must keep the same order.
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        DnsAndLock.resolverLabel(
                                Stores.getStringSetting(this, "doh_resolver", "cloudflare")),
                        v -> {
                            String[] labels = {"Cloudflare", "Google", "Quad9", "AdGuard"};
                            new AlertDialog.Builder(this).setTitle("DNS-over-HTTPS resolver")
                                    .setItems(labels, (d, which) -> {
                                        Stores.setStringSetting(this, "doh_resolver",
                                                DnsAndLock.RESOLVERS[which]);
                                        TrustedDoh.preferredResolver =
                                                DnsAndLock.RESOLVERS[which];
                                        buildRows();
                                        refreshLiveValues();
                                    }).show();
                        });
            case "category_filter":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        DnsAndLock.categoryLabel(
                                Stores.getStringSetting(this, "category_filter", "off")),
                        v -> {
                            // The label index picks off, malware or family. The id is stored and
                            // also copied into TrustedDoh.categoryFilter, the same way as the
                            // resolver.
                            String[] labels = {"Off",
                                    "Malware and phishing",
                                    "Malware, phishing, gambling and adult"};
                            String[] ids = {"off", "malware", "family"};
                            new AlertDialog.Builder(this).setTitle("Category filtering")
                                    .setItems(labels, (d, which) -> {
                                        Stores.setStringSetting(this, "category_filter", ids[which]);
                                        TrustedDoh.categoryFilter = ids[which];
                                        buildRows();
                                        refreshLiveValues();
                                    }).show();
                        });
            case "auto_signout":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] labels = {"Never", "7 days", "30 days", "90 days"};
                            // The chosen day count is stored as a decimal string, with 0 for
                            // Never; for example "30 days" stores "30".
                            int[] days = {0, 7, 30, 90};
                            new AlertDialog.Builder(this).setTitle("Automatic sign-out")
                                    .setItems(labels, (d, which) -> {
                                        Stores.setStringSetting(this, "auto_signout_days",
                                                String.valueOf(days[which]));
                                        Toast.makeText(this, "Automatic sign-out: " + labels[which],
                                                Toast.LENGTH_SHORT).show();
                                    }).show();
                        });
            case "https_only":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isHttpsOnlyEnabled(this),
                        (b, on) -> Stores.setHttpsOnlyEnabled(this, on));
            case "block_3p_cookies":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isThirdPartyCookiesBlocked(this),
                        (b, on) -> Stores.setThirdPartyCookiesBlocked(this, on));
            case "safe_browsing":
                return SettingsRows.textRow(this, entry.title, entry.description);
            case "proxy": {
                LinearLayout row = SettingsRows.buttonRow(this, entry.title,
                        ProxyControllerAndroid.statusLabel(this), getString(R.string.open),
                        v -> startActivity(new Intent(this, ProxyActivity.class)));
                TextView valueView = SettingsRows.descInRow(row);
                if (valueView != null) valueViews.put(entry.id, valueView);
                return row;
            }
            case "clear_data":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.clear), v -> confirmClearData());
            case "clear_on_exit":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isClearOnExitEnabled(this),
                        (b, on) -> Stores.setClearOnExitEnabled(this, on));
            case "site_permissions":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open),
                        v -> startActivity(new Intent(this, SitePermissionsActivity.class)));
            case "debug_report":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            // The second item's label shows the current auto-send state, and
                            // choosing it stores the opposite.
                            boolean auto = Stores.getBoolSetting(this, "debug_auto_send", false);
                            String[] options = {"Preview and send now",
                                    auto ? "Auto-send crash reports: on" : "Auto-send crash reports: off"};
                            new AlertDialog.Builder(this).setTitle("Debug report")
                                    .setItems(options, (d, which) -> {
                                        if (which == 0) {
                                            String body = DebugReport.build(this, "manual", "");
                                            // The preview shows at most the first 4000 characters,
                                            // but Send passes the full body that was built.
                                            new AlertDialog.Builder(this).setTitle("Preview")
                                                    .setMessage(body.length() > 4000
                                                            ? body.substring(0, 4000) : body)
                                                    .setPositiveButton("Send", (d2, w2) ->
                                                            DebugReport.send(this, body,
                                                                    (ok, m) -> runOnUiThread(() ->
                                                                            Toast.makeText(this, m,
                                                                                    Toast.LENGTH_LONG).show())))
                                                    .setNegativeButton("Cancel", null).show();
                                        } else {
                                            Stores.setBoolSetting(this, "debug_auto_send", !auto);
                                        }
                                    }).show();
                        });
            case "what_leaves_phone":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Account: ").append(AccountStore.isSignedIn(this)
                                    ? "signed in — firewall events and rules sync with the relay"
                                    : "signed out — nothing account-related leaves").append("\n");
                            sb.append("Proxy: ").append(ProxyProfiles.selectionLabel(
                                    Stores.getProxySelection(this),
                                    Stores.getProxyProfiles(this))).append("\n");
                            sb.append("Encrypted sync: only ciphertext, only when you tap sync").append("\n");
                            sb.append("Blocklists: downloaded weekly from the list providers").append("\n");
                            sb.append("Translation: page address only when you use Translate").append("\n");
                            sb.append("No analytics, no ads, no tracking SDKs.");
                            new AlertDialog.Builder(this).setTitle("What leaves this phone")
                                    .setMessage(sb.toString())
                                    .setPositiveButton("OK", null).show();
                        });
            case "help_pages":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] topics = {"Firewall", "Proxy and Tor", "Private tabs",
                                    "Backup and sync", "Gestures"};
                            String[] bodies = {
                                    "The firewall filters connections on this phone using Android's VPN slot. Traffic does not go to a company server. Blocked trackers never connect.",
                                    "Off means direct. Tor needs the Orbot app running and is slower; some sites block Tor. Custom proxies see your connection metadata — only use ones you trust. Never use free open proxies.",
                                    "Private tabs keep no history and are never saved for reopening. Downloads and bookmarks you save still exist.",
                                    "Backup exports bookmarks and settings to a file, optionally passphrase-encrypted. Encrypted sync stores only ciphertext on the relay.",
                                    "Edge swipes go back/forward (assignable in Settings). Long-press the shield to toggle the firewall. Pull down at the top to refresh. Long-press the address bar for paste and clean-link actions."
                            };
                            new AlertDialog.Builder(this).setTitle("Help")
                                    .setItems(topics, (d, which) ->
                                            new AlertDialog.Builder(this).setTitle(topics[which])
                                                    .setMessage(bodies[which])
                                                    .setPositiveButton("OK", null).show())
                                    .show();
                        });
            case "guest_mode":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.getBoolSetting(this, "guest_mode", false),
                        (b, on) -> Stores.setBoolSetting(this, "guest_mode", on));
            // The switch is shown inverted: it is on while tips are enabled. The stored tips_off
            // flag is always the opposite of the switch.
            case "tips_off":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        !Stores.getBoolSetting(this, "tips_off", false),
                        (b, on) -> Stores.setBoolSetting(this, "tips_off", !on));
            case "home_style":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] labels = {"Minimal (search only)", "Standard", "Dashboard"};
                            String[] ids = {"minimal", "standard", "dashboard"};
                            new AlertDialog.Builder(this).setTitle("Home style")
                                    .setItems(labels, (d, which) -> Stores.setStringSetting(this,
                                            "home_style", ids[which])).show();
                        });
            case "usage_insights":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            // Counts blocked events in one pass over a snapshot. Delete log clears
                            // the live log, not just this view.
                            List<FirewallLog.Event> events = FirewallLog.snapshot();
                            long blocked = 0;
                            for (FirewallLog.Event e : events) if (e.blocked) blocked++;
                            new AlertDialog.Builder(this).setTitle("Local usage insights")
                                    .setMessage("Firewall decisions in the log: " + events.size()
                                            + "\nBlocked: " + blocked
                                            + "\nThese numbers never leave this phone.")
                                    .setPositiveButton("OK", null)
                                    .setNeutralButton("Delete log", (d, w) -> {
                                        FirewallLog.clear();
                                        FirewallLog.save(this);
                                        Toast.makeText(this, "Log deleted", Toast.LENGTH_SHORT).show();
                                    }).show();
                        });
            case "feature_matrix":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            StringBuilder sb = new StringBuilder();
                            // Proxy override, picture-in-picture and speech support are checked
                            // when the dialog opens; the passkeys and WebRTC lines are fixed text.
                            sb.append("Proxy override: ")
                                    .append(WebViewFeature.isFeatureSupported(
                                            WebViewFeature.PROXY_OVERRIDE)
                                            ? "yes" : "no").append("\n");
                            sb.append("Picture-in-picture: ")
                                    .append(getPackageManager().hasSystemFeature(
                                            android.content.pm.PackageManager
                                                    .FEATURE_PICTURE_IN_PICTURE)
                                            ? "yes" : "no").append("\n");
                            sb.append("Passkeys in WebView: not exposed to this app")
                                    .append("\n");
                            sb.append("WebRTC controls: via page guards").append("\n");
                            sb.append("On-device speech: ").append(
                                    SpeechRecognizer.isRecognitionAvailable(this)
                                            ? "available" : "not available").append("\n");
                            sb.append("Android: ").append(Build.VERSION.RELEASE);
                            new AlertDialog.Builder(this).setTitle("What this phone supports")
                                    .setMessage(sb.toString())
                                    .setPositiveButton("OK", null).show();
                        });
            case "menu_custom":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] groups = {"Tabs", "This page", "Share & save",
                                    "Library", "Security"};
                            // A group shows as ticked unless its name occurs in the stored comma
                            // list. Saving writes the unticked groups joined by commas; for
                            // example, unticking Library and Security stores "Library,Security".
                            String hidden = Stores.getStringSetting(this, "menu_hidden_groups", "");
                            boolean[] keep = new boolean[5];
                            for (int g = 0; g < 5; g++) keep[g] = !hidden.contains(groups[g]);
                            new AlertDialog.Builder(this).setTitle("Menu groups shown")
                                    .setMultiChoiceItems(groups, keep, (d, which, on) -> keep[which] = on)
                                    .setPositiveButton("Save", (d, w) -> {
                                        StringBuilder out = new StringBuilder();
                                        for (int g = 0; g < 5; g++) {
                                            if (!keep[g]) {
                                                if (out.length() > 0) out.append(",");
                                                out.append(groups[g]);
                                            }
                                        }
                                        Stores.setStringSetting(this, "menu_hidden_groups",
                                                out.toString());
                                    }).setNegativeButton("Cancel", null).show();
                        });
            case "theme_export":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            // The theme code is the literal prefix followed by accent, appearance
                            // mode, density and font, all joined by colons, with defaults for
                            // unset values.
                            String share = "velnovio-theme:"
                                    + Stores.getStringSetting(this, "accent_colour", "burnt_orange") + ":"
                                    + Stores.getAppearanceMode(this) + ":"
                                    + Stores.getStringSetting(this, "density", "comfortable") + ":"
                                    + Stores.getStringSetting(this, "ui_font", "system");
                            EditText input = new EditText(this);
                            input.setText(share);
                            new AlertDialog.Builder(this).setTitle("Theme code")
                                    .setMessage("Copy to share, or paste a code and tap Apply.")
                                    .setView(input)
                                    .setPositiveButton("Apply", (d, w) -> {
                                        // Apply accepts only exactly five colon-separated parts
                                        // that start with the literal prefix; anything else is
                                        // ignored without a message. On success the activity is
                                        // recreated so the new theme is drawn.
                                        String[] parts = input.getText().toString().trim().split(":");
                                        if (parts.length == 5 && parts[0].equals("velnovio-theme")) {
                                            Stores.setStringSetting(this, "accent_colour", parts[1]);
                                            Stores.setAppearanceMode(this, parts[2]);
                                            Stores.setStringSetting(this, "density", parts[3]);
                                            Stores.setStringSetting(this, "ui_font", parts[4]);
                                            recreate();
                                        }
                                    }).setNegativeButton("Close", null).show();
                        });
            case "ui_font":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] labels = {"System", "Serif headings", "Dyslexia-friendly"};
                            String[] ids = {"system", "serif", "dyslexia"};
                            new AlertDialog.Builder(this).setTitle("Interface font")
                                    .setItems(labels, (d, which) -> Stores.setStringSetting(this,
                                            "ui_font", ids[which])).show();
                        });
            case "home_background":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] labels = {"Plain sand", "Accent gradient",
                                    "Hide security card", "Show security card"};
                            new AlertDialog.Builder(this).setTitle("Home background")
                                    .setItems(labels, (d, which) -> {
                                        // Items 0 and 1 choose the background; item 2 hides the
                                        // security card and item 3 shows it.
                                        if (which < 2) Stores.setStringSetting(this, "home_background",
                                                which == 0 ? "plain" : "gradient");
                                        else Stores.setBoolSetting(this, "hide_home_security_card",
                                                which == 2);
                                    }).show();
                        });
            case "browser_engine":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] engines = {"WebView (Chromium, default)",
                                    "Gecko (Firefox engine, prototype)"};
                            new AlertDialog.Builder(this).setTitle("Browser engine")
                                    .setView(SettingsRows.dialogNote(this, "Applies when the browser restarts. Bookmarks, history and settings are kept; on Gecko, sites will need signing in again."))
                                    .setItems(engines, (d, which) -> {
                                        // Item 1 stores "gecko" and any other item "webview"; the
                                        // toast says the change waits for a restart.
                                        Stores.setStringSetting(this, "browser_engine",
                                                which == 1 ? "gecko" : "webview");
                                        Toast.makeText(this, "Engine: " + engines[which]
                                                + " — restart the browser to apply",
                                                Toast.LENGTH_LONG).show();
                                    }).show();
                        });
            case "tab_overview_style":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] labels = {"Grid", "List"};
                            new AlertDialog.Builder(this).setTitle("Tab overview")
                                    .setItems(labels, (d, which) -> Stores.setStringSetting(this,
                                            "tab_overview_style", which == 0 ? "grid" : "list"))
                                    .show();
                        });

            case "accent_colour":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] labels = {"Burnt orange", "Teal", "Green", "Plum",
                                    "Slate", "Material You (dynamic)"};
                            new AlertDialog.Builder(this).setTitle("Accent colour")
                                    .setItems(labels, (d, which) -> {
                                        // labels and ThemeTokens.ACCENTS are matched by index, so
                                        // both must list the accents in the same order.
                                        Stores.setStringSetting(this, "accent_colour",
                                                ThemeTokens.ACCENTS[which]);
                                        Toast.makeText(this, "Accent: " + labels[which],
                                                Toast.LENGTH_SHORT).show();
                                    }).show();
                        });
            case "density":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] labels = {"Comfortable", "Compact"};
                            new AlertDialog.Builder(this).setTitle("List density")
                                    .setItems(labels, (d, which) -> Stores.setStringSetting(this,
                                            "density", which == 0 ? "comfortable" : "compact"))
                                    .show();
                        });
            case "haptics":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.getBoolSetting(this, "haptics", true),
                        (b, on) -> Stores.setBoolSetting(this, "haptics", on));
            case "sync_e2e":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> showSync());
            case "account_recovery":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> showAccountRecovery());
            case "log_explorer":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> showLogExplorer());
            case "userscripts":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> showUserscripts());
            case "autofill_profile":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            EditText input = new EditText(this);
                            input.setMinLines(4);
                            input.setHint("Name\nAddress\nPostcode\nEmail");
                            input.setText(Stores.getStringSetting(this, "autofill_profile", ""));
                            new AlertDialog.Builder(this).setTitle("Address autofill")
                                    .setView(input)
                                    .setPositiveButton("Save", (d, w) ->
                                            Stores.setStringSetting(this, "autofill_profile",
                                                    input.getText().toString()))
                                    .setNegativeButton("Cancel", null).show();
                        });
            case "toolbar_custom":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            // The address bar is never offered for hiding.
                            String[] keys = {"back", "security", "shield", "tabs"};
                            String[] labels = {"Back button", "Security dashboard button",
                                    "Firewall shield", "Tabs button"};
                            String hidden = Stores.getStringSetting(this, "toolbar_hidden", "");
                            boolean[] keep = new boolean[4];
                            // A button shows as ticked unless its key occurs in the stored comma
                            // list.
                            for (int i = 0; i < 4; i++) keep[i] = !hidden.contains(keys[i]);
                            new AlertDialog.Builder(this).setTitle("Toolbar buttons")
                                    .setMultiChoiceItems(labels, keep,
                                            (d, which, on) -> keep[which] = on)
                                    .setPositiveButton("Save", (d, w) -> {
                                        StringBuilder out = new StringBuilder();
                                        // kept counts the visible toolbar parts, including the
                                        // address bar. With nothing hidden kept is 5; hiding back
                                        // and tabs gives kept 3 and stores "back,tabs".
                                        int kept = 1; // the address bar always stays
                                        for (int i = 0; i < 4; i++) {
                                            if (keep[i]) kept++;
                                            else {
                                                if (out.length() > 0) out.append(",");
                                                out.append(keys[i]);
                                            }
                                        }
                                        // Width guardrail: refuse if the address
                                        // bar would drop below its safe minimum.
                                        int width = 360; // conservative floor
                                        // The tap target size goes into the width check: 48 when
                                        // large tap targets are on, otherwise 36. If the check
                                        // fails, nothing is stored and the earlier choice stays.
                                        int touchPx = Stores.getBoolSetting(this,
                                                "large_tap_targets", false) ? 48 : 36;
                                        if (!ToolbarAndFocus.toolbarLayoutOk(width, kept, touchPx)) {
                                            Toast.makeText(this,
                                                    "Refused: that would squeeze the address bar below 160dp on a typical phone",
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        Stores.setStringSetting(this, "toolbar_hidden", out.toString());
                                    }).setNegativeButton("Cancel", null).show();
                        });
            case "gestures":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] sides = {"Left edge swipe", "Right edge swipe"};
                            new AlertDialog.Builder(this).setTitle("Edge swipe actions")
                                    .setItems(sides, (d, side) -> {
                                        String[] actions = {"Back", "Forward", "New tab",
                                                "Close tab", "Reload", "Bookmarks", "Nothing"};
                                        // side 0 stores under gesture_left and side 1 under
                                        // gesture_right. The action labels and
                                        // ToolbarAndFocus.GESTURE_ACTIONS are matched by index.
                                        new AlertDialog.Builder(this).setTitle(sides[side])
                                                .setItems(actions, (d2, which) ->
                                                        Stores.setStringSetting(this,
                                                                side == 0 ? "gesture_left" : "gesture_right",
                                                                ToolbarAndFocus.GESTURE_ACTIONS[which]))
                                                .show();
                                    }).show();
                        });
            case "focus_mode":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> showFocusDialog());
            case "accessibility_pack":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] labels = {"High contrast (dark chrome)", "Larger tap targets",
                                    "Reduce motion", "Greyscale colour filter"};
                            String[] keys = {"high_contrast", "large_tap_targets",
                                    "reduce_motion", "greyscale"};
                            boolean[] on = new boolean[4];
                            // Each option is read from and saved to the boolean setting at the
                            // same index. All four are written on Save, ticked or not.
                            for (int i = 0; i < 4; i++) on[i] = Stores.getBoolSetting(this, keys[i], false);
                            new AlertDialog.Builder(this).setTitle("Accessibility")
                                    .setMultiChoiceItems(labels, on, (d, which, v2) -> on[which] = v2)
                                    .setPositiveButton("Save", (d, w) -> {
                                        for (int i = 0; i < 4; i++) {
                                            Stores.setBoolSetting(this, keys[i], on[i]);
                                        }
                                        // High contrast also forces the dark appearance, redrawn at
                                        // once. Unticking it later does not change the appearance back.
                                        if (on[0]) { Stores.setAppearanceMode(this, "dark"); recreate(); }
                                        Toast.makeText(this,
                                                "Saved — keyboard: Ctrl+T new tab, Ctrl+W close, Ctrl+L address, Ctrl+R reload, Ctrl+D bookmark",
                                                Toast.LENGTH_LONG).show();
                                    })
                                    .setNegativeButton("Cancel", null).show();
                        });

            case "custom_engines":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> showCustomEngines());
            case "home_widgets":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] options = {"Clock card", "Add countdown card",
                                    "Clear countdown cards"};
                            new AlertDialog.Builder(this).setTitle("Home widgets")
                                    .setItems(options, (d, which) -> {
                                        // Clock card flips its stored flag, Clear empties all
                                        // countdown cards, and the middle item opens the add
                                        // dialog.
                                        if (which == 0) {
                                            Stores.setBoolSetting(this, "widget_clock",
                                                    !Stores.getBoolSetting(this, "widget_clock", false));
                                        } else if (which == 2) {
                                            Stores.setStringSetting(this, "countdown_cards", "");
                                        } else {
                                            showCountdownAdd();
                                        }
                                    }).show();
                        });
            case "storage_usage":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> showStorageUsage());
            case "site_notifications":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] labels = {"Off", "22:00-07:00", "23:00-08:00", "21:00-09:00"};
                            // Label and id arrays are matched by index; for example "22:00-07:00"
                            // stores "22-7".
                            String[] ids = {"", "22-7", "23-8", "21-9"};
                            new AlertDialog.Builder(this).setTitle("Quiet hours")
                                    .setView(SettingsRows.dialogNote(this, "Sites cannot send push notifications through WebView in this browser, so there is nothing to revoke. Quiet hours apply to the weekly security digest."))
                                    .setItems(labels, (d, which) -> Stores.setStringSetting(this,
                                            "quiet_hours", ids[which])).show();
                        });
            case "reader_theme":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            String[] labels = {"Follow phone", "Sepia", "Dark",
                                    "Serif font", "Dyslexia-friendly font", "Sans font"};
                            new AlertDialog.Builder(this).setTitle("Reader theme and font")
                                    .setItems(labels, (d, which) -> {
                                        // Items 0 to 2 pick the reader theme; items 3 to 5 pick
                                        // the font at index which - 3, so item 4 stores
                                        // "dyslexia".
                                        if (which < 3) Stores.setStringSetting(this, "reader_theme",
                                                new String[]{"auto", "sepia", "dark"}[which]);
                                        else Stores.setStringSetting(this, "reader_font",
                                                new String[]{"serif", "dyslexia", "sans"}[which - 3]);
                                    }).show();
                        });
            case "search_shortcuts":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> {
                            EditText input = new EditText(this);
                            input.setHint("zz https://example.com/?q=%s");
                            input.setText(Stores.getStringSetting(this, "search_shortcuts", ""));
                            input.setMinLines(4);
                            new AlertDialog.Builder(this).setTitle("Your search shortcuts")
                                    .setMessage("Built in: !w !yt !maps !gh !ddg !g !imdb !amz. Add your own below, one per line.")
                                    .setView(input)
                                    .setPositiveButton("Save", (d, w) ->
                                            Stores.setStringSetting(this, "search_shortcuts",
                                                    input.getText().toString()))
                                    .setNegativeButton("Cancel", null).show();
                        });
            case "home_shortcuts":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> showShortcutCustomiser());
            case "appearance": {
                LinearLayout row = SettingsRows.buttonRow(this, entry.title,
                        getString(R.string.appearance_current,
                                appearanceLabel(Stores.getAppearanceMode(this))),
                        getString(R.string.settings_change), v -> showAppearanceDialog());
                TextView valueView = SettingsRows.descInRow(row);
                if (valueView != null) valueViews.put(entry.id, valueView);
                return row;
            }
            case "ui_text_size": {
                LinearLayout row = SettingsRows.buttonRow(this, entry.title,
                        getString(R.string.ui_text_size_current,
                                uiTextSizeLabel(Stores.getUiTextScale(this))),
                        getString(R.string.settings_change), v -> showUiTextSizeDialog());
                TextView valueView = SettingsRows.descInRow(row);
                if (valueView != null) valueViews.put(entry.id, valueView);
                return row;
            }
            case "force_dark":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isForceDarkEnabled(this),
                        (buttonView, isChecked) -> Stores.setForceDarkEnabled(this, isChecked));
            case "desktop_site":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isDesktopSiteDefault(this),
                        (buttonView, isChecked) -> Stores.setDesktopSiteDefault(this, isChecked));
            case "search_engine": {
                // "Change" opens the engine picker; rows are rebuilt after a choice.
                LinearLayout row = SettingsRows.buttonRow(this, entry.title,
                        "Current: " + SearchEnginePicker.currentName(this),
                        getString(R.string.settings_change),
                        v -> SearchEnginePicker.showPicker(this,
                                () -> { buildRows(); refreshLiveValues(); }, true));
                TextView valueView = SettingsRows.descInRow(row);
                if (valueView != null) valueViews.put(entry.id, valueView);
                return row;
            }
            case "toolbar_position": {
                LinearLayout row = SettingsRows.buttonRow(this, entry.title,
                        getString(R.string.toolbar_position_current,
                                ToolbarPosition.label(Stores.getToolbarPosition(this))),
                        getString(R.string.settings_change), v -> showToolbarPositionDialog());
                TextView valueView = SettingsRows.descInRow(row);
                if (valueView != null) valueViews.put(entry.id, valueView);
                return row;
            }
            case "hide_toolbar":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isHideToolbarOnScrollEnabled(this),
                        (buttonView, isChecked) -> Stores.setHideToolbarOnScrollEnabled(this, isChecked));
            case "search_suggestions":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isSearchSuggestionsEnabled(this),
                        (buttonView, isChecked) -> Stores.setSearchSuggestionsEnabled(this, isChecked));
            case "picture_in_picture":
                return SettingsRows.switchRow(this, entry.title, entry.description,
                        Stores.isPictureInPictureEnabled(this),
                        (buttonView, isChecked) -> Stores.setPictureInPictureEnabled(this, isChecked));
            case "bookmarks":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> startActivity(new Intent(this, BookmarksActivity.class)));
            case "history":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> startActivity(new Intent(this, HistoryActivity.class)));
            case "downloads":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> startActivity(new Intent(this, DownloadsActivity.class)));
            case "saved_pages":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> startActivity(new Intent(this, SavedPagesActivity.class)));
            case "clear_recent_searches":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.clear), v -> confirmClearRecentSearches());
            case "backup_restore":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> startActivity(new Intent(this, BackupActivity.class)));
            case "app_version":
                return SettingsRows.textRow(this, entry.title, "1.80 (81)");
            case "package_name":
                return SettingsRows.textRow(this, entry.title, getPackageName());
            case "build_date":
                return SettingsRows.textRow(this, entry.title, "13 Dec 2026");
            case "update_status":
                return liveTextRow(entry);
            case "check_updates":
                return SettingsRows.buttonRow(this, entry.title, entry.description, getString(R.string.settings_check_now), v -> checkForUpdates());
            case "install_update":
                // The install row appears only once an update has been downloaded. checkForUpdates
                // rebuilds rows so the row shows up when a download finishes.
                if (!AppUpdate.hasDownloadedUpdate(this)) return null;
                return SettingsRows.buttonRow(this, entry.title, entry.description, getString(R.string.settings_install), v -> installUpdate());
            case "default_browser": {
                LinearLayout row = SettingsRows.buttonRow(this, entry.title, defaultBrowserStateText(),
                        getString(R.string.settings_set_default), v -> setAsDefaultBrowser());
                TextView valueView = SettingsRows.descInRow(row);
                if (valueView != null) valueViews.put(entry.id, valueView);
                return row;
            }
            case "whats_new":
                return SettingsRows.buttonRow(this, entry.title, entry.description,
                        getString(R.string.open), v -> openHomePage());
            case "privacy_policy":
                // Both legal rows add the current policy version label to the catalog description.
                return SettingsRows.buttonRow(this, entry.title,
                        entry.description + " (" + LegalDocs.currentVersionLabel() + ")",
                        getString(R.string.open),
                        v -> startActivity(LegalActivity.intent(this, "privacy")));
            case "terms_of_service":
                return SettingsRows.buttonRow(this, entry.title,
                        entry.description + " (" + LegalDocs.currentVersionLabel() + ")",
                        getString(R.string.open),
                        v -> startActivity(LegalActivity.intent(this, "terms")));
            case "browser_identity":
                return SettingsRows.textRow(this, entry.title,
                        BrowserIdentityAndroid.mobile(this));
            case "legal_accepted":
                return SettingsRows.textRow(this, entry.title, legalAcceptedText());
            default:
                return SettingsRows.textRow(this, entry.title, entry.description);
        }
    }

    /**
     * Creates a text row whose description is the live value and registers that description view,
     * so the same text can later be refreshed by entry id.
     */
    private View liveTextRow(SettingsCatalog.Entry entry) {
        LinearLayout row = SettingsRows.textRow(this, entry.title, liveValueText(entry.id));
        TextView valueView = SettingsRows.descInRow(row);
        if (valueView != null) valueViews.put(entry.id, valueView);
        return row;
    }

    /**
     * Gives the first value shown in live rows. refreshLiveValues writes the same texts, except
     * that it also corrects a stale firewall start.
     */
    private String liveValueText(String entryId) {
        switch (entryId) {
            case "account_status":
                return accountStatusText();
            case "firewall_status":
                return firewallStatusText(firewallDisplayState());
            case "firewall_blocklist":
                return firewallBlocklistText();
            case "relay_status":
                return relayStatusText();
            case "current_profile": {
                // The manual marker is added when the profile hold flag is set.
                String name = NetworkProfiles.label(NetworkProfileWatcher.currentProfile(this));
                return Stores.isProfileManualHold(this)
                        ? name + " (" + getString(R.string.network_profiles_manual) + ")" : name;
            }
            case "update_status":
                return AppUpdate.updateStatusText(this);
            default:
                return "";
        }
    }

    /**
     * The single place that rewrites every live value. It runs after most changes, on every resume
     * and from the network poll, and affects only rows present on screen.
     */
    private void refreshLiveValues() {
        boolean chosen = Stores.isFirewallEnabled(this);
        // The display state combines the stored choice, whether the service is running, the
        // current time and when the choice was recorded.
        FirewallState.Display firewallState = FirewallState.resolve(
                chosen, FirewallService.isRunning(), System.currentTimeMillis(),
                Stores.getFirewallIntentAt(this));
        // A stale start (chosen ON but the service never came up) is broken
        // state and gets corrected — reset to off.
        if (FirewallState.isStaleStart(firewallState, chosen)) {
            // The stored choice is turned off, so the next refresh no longer sees a stale start.
            Stores.setFirewallEnabled(this, false);
            firewallState = FirewallState.Display.OFF;
        }
        // Moves the switch to the resolved state without running its listener, since
        // setFirewallSwitch raises updatingSwitch.
        if (firewallSwitch != null) setFirewallSwitch(FirewallState.switchChecked(firewallState));

        setValue("account_status", accountStatusText());
        setValue("appearance",
                getString(R.string.appearance_current,
                        appearanceLabel(Stores.getAppearanceMode(this))));
        setValue("ui_text_size",
                getString(R.string.ui_text_size_current,
                        uiTextSizeLabel(Stores.getUiTextScale(this))));
        setValue("firewall_status", firewallStatusText(firewallState));
        setValue("firewall_mode",
                getString(R.string.firewall_mode_current,
                        firewallModeLabel(Stores.getFirewallMode(this))));
        setValue("current_profile", liveValueText("current_profile"));
        setValue("proxy", ProxyControllerAndroid.statusLabel(this));
        setValue("crash_reports_view",
                getString(R.string.crash_reports_staged, CrashReport.stagedCount(this)));
        setValue("firewall_blocklist", firewallBlocklistText());
        setValue("relay_status", relayStatusText());
        setValue("update_status", AppUpdate.updateStatusText(this));
        setValue("default_browser", defaultBrowserStateText());
        setValue("search_engine", "Current: " + SearchEnginePicker.currentName(this));
        setValue("toolbar_position",
                getString(R.string.toolbar_position_current,
                        ToolbarPosition.label(Stores.getToolbarPosition(this))));
    }

    /** Resolves the firewall display state from live inputs. */
    private FirewallState.Display firewallDisplayState() {
        // Takes the same inputs as refreshLiveValues but skips the stale-start correction, so it
        // only reads state and never writes it.
        return FirewallState.resolve(Stores.isFirewallEnabled(this),
                FirewallService.isRunning(), System.currentTimeMillis(),
                Stores.getFirewallIntentAt(this));
    }

    private String firewallStatusText(FirewallState.Display state) {
        // Any state other than the three named ones falls back to the off text.
        switch (state) {
            case ON:
                return getString(R.string.firewall_status_on);
            case STARTING:
                return getString(R.string.firewall_status_starting);
            case STOPPING:
                return getString(R.string.firewall_status_stopping);
            default:
                return getString(R.string.firewall_status_off);
        }
    }

    private String firewallBlocklistText() {
        // Before the blocklist loads, only a loading text is shown. After that the text gives the
        // list size and the count of custom domains, plus the freshness text when BlocklistInfo
        // returns one.
        if (AdBlocker.isLoaded()) {
            String updated = BlocklistInfo.freshnessText(this);
            if (updated != null) {
                return getString(R.string.firewall_blocked_list_fresh,
                        AdBlocker.size(),
                        Stores.getCustomBlockedDomains(this).size(), updated);
            }
            return getString(R.string.firewall_blocked_list,
                    AdBlocker.size(),
                    Stores.getCustomBlockedDomains(this).size());
        }
        return getString(R.string.firewall_blocked_list_loading);
    }

    private String firewallModeLabel(String mode) {
        // Any mode that isStrict rejects is labelled balanced.
        return FirewallMode.isStrict(mode)
                ? getString(R.string.firewall_mode_strict)
                : getString(R.string.firewall_mode_balanced);
    }

    private void showStagedReportsDialog() {
        // The message always starts with what is sent, then either the none text or one bullet
        // line per staged report. Clear removes every staged report and refreshes the count row.
        List<String> staged = CrashReport.stagedSummaries(this);
        StringBuilder message = new StringBuilder();
        message.append(CrashReport.whatIsSentText()).append("\n\n");
        if (staged.isEmpty()) {
            message.append(getString(R.string.crash_reports_none));
        } else {
            for (String line : staged) {
                message.append("• ").append(line).append("\n");
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.crash_reports_view_title)
                .setMessage(message.toString())
                .setPositiveButton(R.string.clear, (dialog, which) -> {
                    CrashReport.clearStaged(this);
                    Toast.makeText(this, R.string.crash_reports_cleared, Toast.LENGTH_SHORT).show();
                    refreshLiveValues();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showFirewallModeDialog() {
        String[] modes = FirewallMode.modes();
        String[] labels = {
                getString(R.string.firewall_mode_balanced),
                getString(R.string.firewall_mode_strict)
        };
        String current = Stores.getFirewallMode(this);
        // Preselects the stored mode; an unknown stored mode leaves the first item selected.
        // labels must follow the order that FirewallMode.modes returns.
        int checked = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i].equals(current)) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.firewall_mode_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    String mode = modes[which];
                    Stores.setFirewallMode(this, mode);
                    // The StrictLists flag is updated along with the stored mode. Rows are rebuilt
                    // afterwards because the mode text comes from the stored value.
                    StrictLists.setStrictEnabled(FirewallMode.isStrict(mode));
                    dialog.dismiss();
                    if (FirewallMode.isStrict(mode)) {
                        Toast.makeText(this, R.string.firewall_mode_strict_on,
                                Toast.LENGTH_LONG).show();
                    }
                    buildRows();
                    refreshLiveValues();
                })
                .show();
    }

    private void openVpnSettings() {
        // If no activity handles the VPN settings action, startActivity throws and a toast is
        // shown instead.
        try {
            startActivity(new Intent(Settings.ACTION_VPN_SETTINGS));
        } catch (Exception e) {
            Toast.makeText(this, R.string.fail_closed_vpn_open_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String relayStatusText() {
        // Signed-out users see a sign-in prompt, a last-sync time of zero means never synced, and
        // an empty or null stored result is shown as "synced".
        if (!AccountStore.isSignedIn(this)) {
            return getString(R.string.relay_status_sign_in);
        }
        long last = Stores.getRelayLastSync(this);
        if (last == 0) {
            return getString(R.string.relay_status_never);
        }
        String result = Stores.getRelayLastResult(this);
        if (result == null || result.isEmpty()) result = "synced";
        return getString(R.string.relay_status, FirewallLog.formatTime(last),
                result, Stores.getRelayPending(this));
    }

    private String defaultBrowserStateText() {
        return DefaultBrowser.isDefault(this)
                ? getString(R.string.default_browser_already)
                : getString(R.string.default_browser_not_default);
    }

    /**
     * The date is formatted with UK month names, for example "5 March 2024", only when a time is
     * recorded. Otherwise null goes to LegalDocs, which builds the label.
     */
    private String legalAcceptedText() {
        long acceptedAt = Stores.getLegalAcceptedAt(this);
        String acceptedDate = null;
        if (acceptedAt > 0) {
            acceptedDate = new SimpleDateFormat("d MMMM yyyy", Locale.UK).format(new Date(acceptedAt));
        }
        return LegalDocs.acceptedLabel(
                Stores.getLegalAcceptedVersion(this), acceptedAt, acceptedDate);
    }

    /**
     * An expired session names the stored email when known and then adds the stored reason. A
     * signed-in account without an email gets its own string.
     */
    private String accountStatusText() {
        if (!AccountStore.isSignedIn(this)) {
            String expired = AccountStore.expiredReason(this);
            if (expired != null) {
                String email = AccountStore.expiredEmail(this);
                return "Session expired — sign in again"
                        + (email != null ? " as " + email + "." : ".")
                        + " " + expired;
            }
            return getString(R.string.account_status_signed_out);
        }
        String email = AccountStore.getSignedInEmail(this);
        return email == null
                ? getString(R.string.account_status_signed_in_no_email)
                : getString(R.string.account_status_signed_in, email);
    }

    private String appearanceLabel(String mode) {
        // The stored mode is normalised by Appearance.parseMode first; each mode gets the label the
        // appearance dialog shows for it, and anything else follows the system.
        switch (Appearance.parseMode(mode)) {
            case "dark":
                return getString(R.string.appearance_dark);
            case "light":
                return getString(R.string.appearance_light);
            case "amoled":
                return "AMOLED true black";
            case "scheduled":
                return "Scheduled (dark 19:00-07:00)";
            case "system":
            default:
                return getString(R.string.appearance_follow_system);
        }
    }

    private String uiTextSizeLabel(float scale) {
        // The scale is clamped first, then compared exactly: 1.15f reads as large, 1.3f as extra
        // large, and every other value as normal.
        float clamped = UiTextSize.clamp(scale);
        if (clamped == 1.15f) {
            return getString(R.string.ui_text_size_large);
        }
        if (clamped == 1.3f) {
            return getString(R.string.ui_text_size_extra_large);
        }
        return getString(R.string.ui_text_size_normal);
    }

    private void showAppearanceDialog() {
        String[] modes = Appearance.modes();
        // The five labels must follow the order of Appearance.modes. The chosen mode is stored and
        // the activity recreated, so the theme applies at once.
        String[] labels = {
                getString(R.string.appearance_follow_system),
                getString(R.string.appearance_light),
                getString(R.string.appearance_dark),
                "AMOLED true black",
                "Scheduled (dark 19:00-07:00)"
        };
        String current = Stores.getAppearanceMode(this);
        int checked = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i].equals(current)) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.appearance_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    Stores.setAppearanceMode(this, modes[which]);
                    dialog.dismiss();
                    recreate();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showToolbarPositionDialog() {
        String[] positions = {"top", "bottom"};
        String[] labels = {
                getString(R.string.toolbar_position_top),
                getString(R.string.toolbar_position_bottom)
        };
        // Preselects bottom when the stored position is bottom, otherwise top. Choosing stores
        // "top" or "bottom" and refreshes the position text without recreating.
        boolean bottom = ToolbarPosition.isBottom(Stores.getToolbarPosition(this));
        new AlertDialog.Builder(this)
                .setTitle(R.string.toolbar_position_title)
                .setSingleChoiceItems(labels, bottom ? 1 : 0, (dialog, which) -> {
                    Stores.setToolbarPosition(this, positions[which]);
                    dialog.dismiss();
                    refreshLiveValues();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showUiTextSizeDialog() {
        float[] values = UiTextSize.choices();
        String[] labels = {
                getString(R.string.ui_text_size_normal),
                getString(R.string.ui_text_size_large),
                getString(R.string.ui_text_size_extra_large)
        };
        float current = Stores.getUiTextScale(this);
        // Compares float values exactly; a stored value not among the choices leaves the first
        // item selected. Choosing a size recreates the activity so the new scale applies.
        int checked = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) checked = i;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.ui_text_size_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    Stores.setUiTextScale(this, values[which]);
                    dialog.dismiss();
                    recreate();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showAuthDialog(boolean signUp) {
        // Builds the form in code: email, password, a confirmation field on sign-up only, then the
        // relay notice and URL, and on sign-up the acceptance box and policy links.
        LinearLayout fields = new LinearLayout(this);
        fields.setOrientation(LinearLayout.VERTICAL);
        int pad = SettingsRows.dp(this, 16);
        fields.setPadding(pad, pad, pad, pad);

        EditText emailInput = new EditText(this);
        emailInput.setHint(R.string.account_email_hint);
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        fields.addView(emailInput);

        EditText passwordInput = new EditText(this);
        passwordInput.setHint(R.string.account_password_hint);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        fields.addView(passwordInput);

        EditText confirmInput = null;
        if (signUp) {
            confirmInput = new EditText(this);
            confirmInput.setHint(R.string.account_password_confirm_hint);
            confirmInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            fields.addView(confirmInput);
        }

        EditText relayInput = new EditText(this);
        TextView relayNotice = new TextView(this);
        // Decides both the notice wording and, in the click handler below, whether a blank relay
        // field is accepted.
        boolean buildHasDefault = !DEFAULT_RELAY_URL.isEmpty();
        relayNotice.setText(buildHasDefault
                ? R.string.account_relay_default_message
                : R.string.account_relay_message);
        relayNotice.setTextSize(14);
        relayNotice.setTextColor(SettingsRows.secondary(this));
        fields.addView(relayNotice);
        relayInput.setHint(R.string.account_relay_hint);
        relayInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Prefills the relay field with the stored custom relay, or with the normalised default
        // when none is stored. If normalising returns null, the field stays empty.
        String storedUrl = AccountStore.getCustomRelayUrl(this);
        if (storedUrl == null) {
            storedUrl = Account.normalizeRelayUrl(DEFAULT_RELAY_URL);
        }
        if (storedUrl != null) relayInput.setText(storedUrl);
        fields.addView(relayInput);

        // Sign-up only: an unticked acceptance box for the current policy
        // version, plus links to the privacy policy and terms.
        CheckBox acceptCheck = null;
        if (signUp) {
            acceptCheck = new CheckBox(this);
            acceptCheck.setText(getString(R.string.legal_signup_accept,
                    LegalDocs.currentVersionLabel()));
            // Starts unticked, so acceptance always needs a deliberate tap.
            acceptCheck.setChecked(false);
            fields.addView(acceptCheck);
            TextView readPrivacy = new TextView(this);
            readPrivacy.setText(R.string.legal_read_privacy);
            readPrivacy.setTextSize(16);
            readPrivacy.setPadding(pad, pad / 2, pad, 0);
            readPrivacy.setOnClickListener(v -> startActivity(
                    LegalActivity.intent(this, "privacy")));
            fields.addView(readPrivacy);
            TextView readTerms = new TextView(this);
            readTerms.setText(R.string.legal_read_terms);
            readTerms.setTextSize(16);
            readTerms.setPadding(pad, pad / 2, pad, pad / 2);
            readTerms.setOnClickListener(v -> startActivity(
                    LegalActivity.intent(this, "terms")));
            fields.addView(readTerms);
        }

        // The positive button gets a null listener here and its real listener after show().
        // AlertDialog dismisses on any button press, and replacing the button's click listener
        // keeps the dialog open when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(signUp
                        ? R.string.account_sign_up_title : R.string.account_sign_in_title)
                .setView(fields)
                .setPositiveButton(signUp
                        ? R.string.account_sign_up_title : R.string.account_sign_in_title, null)
                .setNegativeButton(R.string.cancel, null)
                .create();

        // getButton returns the button only after show(), so the listener has to be set after this
        // call.
        dialog.show();
        // Copied into final locals so the click lambda can capture fields that were assigned only
        // on sign-up.
        EditText finalConfirm = confirmInput;
        CheckBox finalAcceptCheck = acceptCheck;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Null text is treated as empty. The email is trimmed, but the password is used
            // exactly as typed.
            String email = emailInput.getText() == null ? "" : emailInput.getText().toString().trim();
            String password = passwordInput.getText() == null ? "" : passwordInput.getText().toString();
            String error;
            if (signUp) {
                String confirm = finalConfirm == null || finalConfirm.getText() == null
                        ? "" : finalConfirm.getText().toString();
                error = Account.validateSignUp(email, password, confirm);
                // Legal acceptance is checked here, before any network call, and
                // blocks the attempt outright.
                if (error == null) {
                    error = LegalDocs.signUpAcceptanceError(
                            finalAcceptCheck != null && finalAcceptCheck.isChecked());
                }
            } else {
                error = Account.validateSignIn(email, password);
            }
            // A typed relay URL must be valid; a blank one is only accepted
            // when there is a built-in default relay.
            String typedRelay = null;
            // Relay validation runs only if the account fields passed, so only the first error
            // found is shown.
            if (error == null && relayInput != null) {
                typedRelay = relayInput.getText() == null ? "" : relayInput.getText().toString().trim();
                boolean invalidRelay = !typedRelay.isEmpty()
                        && Account.normalizeRelayUrl(typedRelay) == null;
                boolean blankWithoutDefault = typedRelay.isEmpty()
                        && !buildHasDefault;
                if (invalidRelay || blankWithoutDefault) {
                    error = getString(R.string.account_relay_message);
                }
            }
            if (error != null) {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return;
            }
            if (relayInput != null) {
                // The typed value and the default go to customRelayUrlFromTyped. The base URL is
                // then read back from AccountStore, so the request uses exactly what was stored.
                AccountStore.setCustomRelayUrl(this,
                        AccountStore.customRelayUrlFromTyped(typedRelay,
                                DEFAULT_RELAY_URL));
            }
            String relayBase = AccountStore.relayBaseUrl(this);
            // Disabled while the request is in flight, so repeated taps cannot send a second
            // request; the failure path enables it again.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            Toast.makeText(this, R.string.account_signing_in, Toast.LENGTH_SHORT).show();
            // The callback may arrive off the main thread, so all its work is posted to the UI
            // thread. On success the session is saved, the dialog closed and rows rebuilt, so the
            // account rows switch to their signed-in form.
            AccountApi.Callback callback = (session, errorText) -> runOnUiThread(() -> {
                if (session != null) {
                    if (signUp) {
                        // Acceptance is recorded only once sign-up has succeeded.
                        Stores.setLegalSignUpAccepted(this, LegalDocs.CURRENT_VERSION);
                    }
                    AccountStore.saveSession(this, session);
                    dialog.dismiss();
                    buildRows();
                    refreshLiveValues();
                    Toast.makeText(this,
                            getString(R.string.account_signed_in, session.email),
                            Toast.LENGTH_LONG).show();
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    Toast.makeText(this,
                            errorText != null ? errorText : "Something went wrong. Try again.",
                            Toast.LENGTH_LONG).show();
                }
            });
            if (signUp) {
                AccountApi.signUp(this, email, password, relayBase, callback);
            } else {
                AccountApi.signIn(this, email, password, relayBase, callback);
            }
        });
    }

    private void confirmSignOut() {
        // Sign-out finishes asynchronously, and rows are rebuilt in its completion callback
        // because which account rows appear depends on sign-in state.
        new AlertDialog.Builder(this)
                .setTitle(R.string.account_sign_out_title)
                .setMessage(R.string.account_sign_out_message)
                .setPositiveButton("Sign out", (dialog, which) ->
                        AccountApi.signOut(this, () -> runOnUiThread(() -> {
                            buildRows();
                            refreshLiveValues();
                            Toast.makeText(this, R.string.account_signed_out,
                                    Toast.LENGTH_SHORT).show();
                        })))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Passes the sub-screen name as the mode extra; every firewall button row opens
     * FirewallActivity this way with a different name.
     */
    private void openFirewallMode(String mode) {
        Intent intent = new Intent(this, FirewallActivity.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
    }

    private void enableFirewall() {
        // VpnService.prepare returns an intent while the app is not yet approved as a VPN, and
        // null once approval exists. The consent path continues in onActivityResult.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_VPN_CONSENT);
        } else {
            startFirewallService();
            refreshLiveValues();
        }
    }

    private void startFirewallService() {
        // The choice is stored and logged before the foreground service starts. If the service
        // never comes up, refreshLiveValues sees a stale start and resets the choice to off.
        Stores.setFirewallEnabled(this, true);
        AppLog.add("firewall", "toggle on requested");
        startForegroundService(new Intent(this, FirewallService.class));
    }

    private void setFirewallSwitch(boolean on) {
        // setChecked calls the switch listener synchronously, so raising the flag around it lets
        // the listener skip this change. The flag is cleared straight afterwards.
        updatingSwitch = true;
        if (firewallSwitch != null) firewallSwitch.setChecked(on);
        updatingSwitch = false;
    }

    private void confirmClearData() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.clear_data_title)
                .setMessage(R.string.clear_data_message)
                .setPositiveButton(R.string.clear, (dialog, which) -> {
                    // A throwaway WebView exists only to call clearCache and is destroyed at once.
                    // Cookies are then removed and flushed, all web storage deleted and history
                    // cleared.
                    WebView webView = new WebView(this);
                    webView.clearCache(true);
                    webView.destroy();
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                    WebStorage.getInstance().deleteAllData();
                    Stores.clearHistory(this);
                    Toast.makeText(this, R.string.data_cleared, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmClearRecentSearches() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.clear_recent_searches_title)
                .setMessage(R.string.clear_recent_searches_message)
                .setPositiveButton(R.string.clear, (dialog, which) -> {
                    // Recent searches are cleared by writing an empty raw value.
                    Stores.setRecentSearchesRaw(this, "");
                    Toast.makeText(this, R.string.recent_searches_cleared, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void checkForUpdates() {
        // Shows the checking text at once. Every listener callback posts to the UI thread because
        // the update code may call back from a worker thread.
        setValue("update_status", getString(R.string.update_checking));
        AppUpdate.checkForUpdate(this, true, new AppUpdate.Listener() {
            @Override
            public void onChecked(UpdateCheck.UpdateInfo info, boolean updateAvailable) {
                runOnUiThread(() -> {
                    // Rows are rebuilt rather than only refreshed, because the install row depends
                    // on whether an update has been downloaded.
                    buildRows();
                    refreshLiveValues();
                });
            }

            @Override
            public void onDownloadProgress(int percent) {
                // Progress reuses the checking text with the percentage added, for example the
                // checking text followed by " 40%".
                runOnUiThread(() -> setValue("update_status",
                        getString(R.string.update_checking) + " " + percent + "%"));
            }

            @Override
            public void onDownloadComplete(UpdateCheck.UpdateInfo info) {
                runOnUiThread(() -> {
                    buildRows();
                    refreshLiveValues();
                    Toast.makeText(SettingsCategoryActivity.this,
                            getString(R.string.update_status_ready, info.versionName), Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onDownloadFailed(UpdateCheck.UpdateInfo info, String reason) {
                runOnUiThread(() -> {
                    buildRows();
                    refreshLiveValues();
                });
            }
        });
    }

    private void installUpdate() {
        // Without permission to install from unknown sources, the user is offered the system
        // settings and the install is not attempted.
        if (!AppUpdate.canInstallUnknownSources(this)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_permission_title)
                    .setMessage(R.string.update_permission_message)
                    .setPositiveButton(R.string.update_open_settings,
                            (dialog, which) -> AppUpdate.requestInstallPermission(this))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        AppUpdate.installUpdate(this);
    }

    private void setAsDefaultBrowser() {
        // If the app is already the default, a toast says so. Otherwise the request is made, and a
        // toast appears only if it could not be opened.
        if (DefaultBrowser.isDefault(this)) {
            Toast.makeText(this, R.string.default_browser_already, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!DefaultBrowser.requestDefault(this)) {
            Toast.makeText(this, R.string.default_browser_open_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void openHomePage() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("open_url", getString(R.string.home_url));
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and delivers the
        // intent to it instead of stacking a new instance. The open_url extra carries the home
        // page address.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
