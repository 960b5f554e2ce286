/*
 * The firewall's list screens, one activity chosen by the "mode" extra: "domains" (the user's
 * blocked domains), "apps" (apps that get no network), "perapp" (what each app contacted, with
 * one-tap block or allow), "review" (unusual IP destinations), "log" (the firewall log) and
 * "debug" (the app's own event log). Each mode fills the shared list layout from Stores and the
 * two logs, and writes the user's choices back to Stores.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One activity shows one list for its whole life: mode is read once in onCreate, and refresh picks
 * the refresh method for it. Every refresh rebuilds the rows from Stores or the logs, so the
 * screen always reflects what is saved. The loading flag stays true until the background load in
 * onCreate finishes, so the first refresh can show the loading view instead of an empty list.
 */
public class FirewallActivity extends Activity {

    /**
     * Request code for the create-document picker; onActivityResult only writes a file when the
     * result carries this code.
     */
    private static final int REQUEST_EXPORT = 1;
    /**
     * Menu item ids, which only need to differ from one another. Only domains, log and debug modes
     * add items.
     */
    private static final int MENU_ADD = 1;
    private static final int MENU_SHARE = 2;
    private static final int MENU_EXPORT = 3;
    private static final int MENU_CLEAR = 4;

    /**
     * Fixed in onCreate; a missing "mode" extra means "log".
     */
    private String mode;
    private ListView entryList;
    private TextView emptyView;
    private View loadingView;
    private TextView headerText;
    /**
     * Rows for the domains, perapp and review modes. The apps, log and debug modes put a plain
     * ArrayAdapter on the list instead, and refresh then hands this adapter an empty list.
     */
    private EntryListAdapter entries;
    /**
     * Set in onCreate before the worker thread starts and cleared on the UI thread when it
     * finishes. It is passed with the row count to ContentState.resolve.
     */
    private boolean loading;
    /** apps mode: the packages shown, in list order. */
    private final List<String> appPackages = new ArrayList<>();
    /**
     * Theme and text scale at creation. onResume compares them with the current values and
     * recreates the activity when either changed.
     */
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;

    /**
     * The context is wrapped before any resources are read, so the layout and strings use the
     * app's appearance settings.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(Appearance.wrapBaseContext(base));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);
        setContentView(R.layout.activity_list);
        mode = getIntent().getStringExtra("mode");
        // The default keeps every later switch and equals call free of null.
        if (mode == null) mode = "log";
        entryList = findViewById(R.id.entryList);
        emptyView = findViewById(R.id.emptyView);
        loadingView = findViewById(R.id.loadingView);
        LinearLayout header = findViewById(R.id.headerContainer);
        header.setVisibility(View.VISIBLE);
        // Padding in raw pixels, with no top padding under the header's bottom edge.
        header.setPadding(30, 30, 30, 0);
        headerText = new TextView(this);
        header.addView(headerText);
        // Row taps go to openEntry and delete gestures go to deleteEntry. Both decide what to do
        // from mode.
        entries = new EntryListAdapter(new ArrayList<>(), new EntryListAdapter.Listener() {
            @Override public void onOpen(EntryListAdapter.EntryItem item) { openEntry(item); }
            @Override public void onDelete(EntryListAdapter.EntryItem item) { deleteEntry(item); }
        });
        switch (mode) {
            case "domains": setTitle(R.string.firewall_domains); break;
            case "apps": setTitle(R.string.firewall_apps); break;
            case "perapp": setTitle(R.string.per_app_title); break;
            case "review": setTitle(R.string.review_queue_title); break;
            case "debug": setTitle(R.string.firewall_debug_log); break;
            default: setTitle(R.string.firewall_log); break;
        }
        // In apps mode the list's own checked state records which apps are blocked. The click
        // listener reads that state after the ListView has toggled it.
        if (mode.equals("apps")) {
            entryList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            entryList.setOnItemClickListener((parent, view, position, id) -> toggleApp(position));
        } else if (!mode.equals("log") && !mode.equals("debug")) {
            // Log and debug lists get a fresh adapter in refreshLog, and the apps list in
            // refreshApps, so neither is set here.
            entryList.setAdapter(entries);
        }
        // The log and the app list are read off the main thread; the service keeps the log in
        // memory while it runs, so the store is read only when it does not.
        loading = true;
        // Reading the stored log and querying the package manager run off the UI thread. The
        // lambda captures the activity as its Context.
        new Thread(() -> {
            if (!FirewallService.isRunning()) FirewallLog.load(this);
            List<String> apps = mode.equals("apps") ? launchableApps() : null;
            // All field changes and view updates go back to the UI thread, and appPackages is only
            // changed there.
            runOnUiThread(() -> {
                loading = false;
                if (apps != null) {
                    appPackages.clear();
                    appPackages.addAll(apps);
                }
                refresh();
            });
        }).start();
        // This runs while loading is still true, so the screen shows its state at once instead of
        // waiting for the thread.
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        // recreate rebuilds the activity, so the refresh below would be wasted work; hence the
        // early return.
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) { recreate(); return; }
        refresh();
    }

    /**
     * Returning true shows the menu even in modes that add no items.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        if (mode.equals("domains")) {
            menu.add(0, MENU_ADD, 0, R.string.firewall_add_domain);
        } else if (mode.equals("log") || mode.equals("debug")) {
            menu.add(0, MENU_SHARE, 0, R.string.firewall_share_log);
            if (mode.equals("log")) menu.add(0, MENU_EXPORT, 0, R.string.firewall_export_log);
            menu.add(0, MENU_CLEAR, 0, R.string.firewall_clear_log);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ADD:
                promptAddDomain();
                return true;
            case MENU_SHARE:
                // The whole export text travels inside the intent as EXTRA_TEXT.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, exportText());
                startActivity(Intent.createChooser(send, getString(R.string.firewall_share_log)));
                return true;
            case MENU_EXPORT:
                // The user picks where to save; the text is written later in onActivityResult.
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                create.addCategory(Intent.CATEGORY_OPENABLE);
                create.setType("text/plain");
                create.putExtra(Intent.EXTRA_TITLE, "velnovio-firewall-log.txt");
                startActivityForResult(create, REQUEST_EXPORT);
                return true;
            case MENU_CLEAR:
                // Clearing asks for confirmation first, and the message depends on which log will
                // be cleared.
                new AlertDialog.Builder(this)
                        .setMessage(mode.equals("log") ? R.string.firewall_clear_log_confirm
                                : R.string.firewall_clear_debug_log_confirm)
                        .setPositiveButton(R.string.clear, (d, w) -> {
                            // Saved at once, so a later load does not bring the old log back.
                            if (mode.equals("log")) { FirewallLog.clear(); FirewallLog.save(this); }
                            else { AppLog.clear(); AppLog.save(this); }
                            refresh();
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * startActivityForResult and this callback are the older result API, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, a different request, or a result with no URI writes nothing.
        if (requestCode != REQUEST_EXPORT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // try-with-resources closes the stream. Any exception from opening or writing shows the
        // failure toast instead of the saved one.
        try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
            out.write(exportText().getBytes("UTF-8"));
            Toast.makeText(this, R.string.firewall_log_saved, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.firewall_log_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Debug mode is the only other mode with a menu that reaches this, so every other mode exports
     * the app event log.
     */
    private String exportText() {
        return mode.equals("log") ? FirewallLog.formatExport(this) : AppLog.formatExport(this);
    }

    /**
     * Each refresh method returns its row count. Only domains, perapp and review fill items; the
     * others set their own adapter and leave items empty.
     */
    private void refresh() {
        List<EntryListAdapter.EntryItem> items = new ArrayList<>();
        int count;
        switch (mode) {
            case "domains": count = refreshDomains(items); break;
            case "apps": count = refreshApps(); break;
            case "perapp": count = refreshPerApp(items); break;
            case "review": count = refreshReview(items); break;
            default: count = refreshLog(); break;
        }
        entries.update(items);
        showState(ContentState.resolve(loading, count));
    }

    // ---------------------------------------------------------------- domains

    private int refreshDomains(List<EntryListAdapter.EntryItem> items) {
        // The saved set is changed and written back through setCustomBlockedDomains, here and in
        // promptAddDomain and deleteEntry.
        Set<String> custom = Stores.getCustomBlockedDomains(this);
        for (String d : custom) items.add(new EntryListAdapter.EntryItem(d, getString(R.string.firewall_custom_domain)));
        // The header counts blocklist entries only after AdBlocker has loaded. The freshness
        // suffix is added only when BlocklistInfo has text.
        if (!AdBlocker.isLoaded()) {
            headerText.setText(R.string.firewall_blocked_list_loading);
        } else {
            String fresh = BlocklistInfo.freshnessText(this);
            headerText.setText(fresh == null
                    ? getString(R.string.firewall_blocked_list, AdBlocker.size(), custom.size())
                    : getString(R.string.firewall_blocked_list_fresh, AdBlocker.size(), custom.size(), fresh));
        }
        emptyView.setText(AdBlocker.isLoaded() ? R.string.firewall_no_domains : R.string.firewall_no_domains_loading);
        return items.size();
    }

    private void promptAddDomain() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.firewall_add_domain)
                .setView(input)
                .setPositiveButton(R.string.add, (dialog, which) -> {
                    // cleanDomain gives null for input it rejects. A toast then says so, and the
                    // dialog still closes.
                    String domain = BlockAllowLists.cleanDomain(input.getText().toString());
                    if (domain == null) {
                        Toast.makeText(this, R.string.firewall_bad_domain, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Set<String> custom = Stores.getCustomBlockedDomains(this);
                    // Adding a domain already on the list leaves the set unchanged.
                    custom.add(domain);
                    Stores.setCustomBlockedDomains(this, custom);
                    refresh();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ---------------------------------------------------------------- apps

    private List<String> launchableApps() {
        // Only packages with a launcher intent are listed. The list is sorted by label without
        // case, and the comparator looks up labels on every comparison; this runs on the worker
        // thread.
        PackageManager pm = getPackageManager();
        List<String> out = new ArrayList<>();
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (pm.getLaunchIntentForPackage(info.packageName) != null) out.add(info.packageName);
        }
        out.sort((a, b) -> appLabel(a).compareToIgnoreCase(appLabel(b)));
        return out;
    }

    /**
     * Falls back to the package name when the label lookup throws, for example for a package that
     * has since been uninstalled.
     */
    private String appLabel(String pkg) {
        try {
            return getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return pkg;
        }
    }

    /**
     * Called again on every refresh, so the checks are reapplied from the saved blocked set. Until
     * the worker fills appPackages the count is zero.
     */
    private int refreshApps() {
        Set<String> blocked = Stores.getBlockedApps(this);
        List<String> labels = new ArrayList<>();
        for (String pkg : appPackages) labels.add(appLabel(pkg) + "\n" + pkg);
        entryList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        // Row i is appPackages.get(i), because labels was built in the same order.
        for (int i = 0; i < appPackages.size(); i++) entryList.setItemChecked(i, blocked.contains(appPackages.get(i)));
        headerText.setText(R.string.firewall_apps);
        emptyView.setText(R.string.firewall_no_apps);
        return appPackages.size();
    }

    /**
     * position indexes appPackages directly, relying on the row order set in refreshApps.
     */
    private void toggleApp(int position) {
        Set<String> blocked = Stores.getBlockedApps(this);
        String pkg = appPackages.get(position);
        if (entryList.isItemChecked(position)) blocked.add(pkg); else blocked.remove(pkg);
        Stores.setBlockedApps(this, blocked);
    }

    // ---------------------------------------------------------------- per app

    private int refreshPerApp(List<EntryListAdapter.EntryItem> items) {
        // One row per domain per app. The title is the domain, and the second line joins the app
        // label, the domain's status and the two counts from its int array.
        List<FirewallLog.Event> events = FirewallLog.snapshot();
        Set<String> custom = Stores.getCustomBlockedDomains(this);
        Set<String> allowed = Stores.getAllowedDomains(this);
        Set<String> relay = RelayRules.load(this).blockDomains;
        boolean doh = Stores.isBlockDohEnabled(this);
        List<PerAppNetwork.AppSummary> apps = PerAppNetwork.byApp(events);
        for (PerAppNetwork.AppSummary s : apps) {
            for (Map.Entry<String, int[]> d : s.domains.entrySet()) {
                // The status is worked out from the current block, allow and relay lists and the
                // DoH setting on every refresh, so it changes as soon as a decision is saved.
                String status = getString(sourceLabel(PerAppNetwork.sourceOf(d.getKey(), custom, allowed, relay, doh)));
                items.add(new EntryListAdapter.EntryItem(d.getKey(), appLabel(s.app) + " \u2014 " + status
                        + " \u2014 " + getString(R.string.per_app_counts, d.getValue()[0], d.getValue()[1])));
            }
        }
        headerText.setText(getString(R.string.per_app_ip_note));
        emptyView.setText(events.isEmpty() ? R.string.per_app_no_events : R.string.per_app_no_domains);
        return items.size();
    }

    /**
     * Maps each source to its label; any source not listed shows as plain.
     */
    private static int sourceLabel(PerAppNetwork.Source source) {
        switch (source) {
            case ALLOWED: return R.string.per_app_domain_allowed;
            case BLOCKED: return R.string.per_app_domain_blocked;
            case RELAY: return R.string.per_app_domain_relay;
            case BUILTIN: return R.string.per_app_domain_builtin;
            case STRICT: return R.string.per_app_domain_strict;
            case DOH: return R.string.per_app_domain_doh;
            case CLOAKED: return R.string.per_app_domain_cloaked;
            default: return R.string.per_app_domain_plain;
        }
    }

    /** Block puts the domain on the user's blocklist, Allow on the allow list, each off the other. */
    private void decideDomain(String domain, boolean block) {
        // The source is read before the lists change. For Allow, a domain that was plain, blocked
        // or allowed gets the ordinary toast; any other source, such as relay, built-in, strict,
        // DoH or cloaked, gets the built-in toast instead.
        Set<String> custom = Stores.getCustomBlockedDomains(this);
        Set<String> allowed = Stores.getAllowedDomains(this);
        PerAppNetwork.Source before = PerAppNetwork.sourceOf(domain, custom, allowed, RelayRules.load(this).blockDomains,
                Stores.isBlockDohEnabled(this));
        if (block) { custom.add(domain); allowed.remove(domain); }
        else { allowed.add(domain); custom.remove(domain); }
        // Both sets are saved every time, so the domain is on exactly one of the two lists.
        Stores.setCustomBlockedDomains(this, custom);
        Stores.setAllowedDomains(this, allowed);
        int toast = block ? R.string.per_app_blocked_toast
                : before == PerAppNetwork.Source.PLAIN || before == PerAppNetwork.Source.BLOCKED
                        || before == PerAppNetwork.Source.ALLOWED
                        ? R.string.per_app_allowed_toast : R.string.per_app_allowed_builtin_toast;
        Toast.makeText(this, getString(toast, domain), Toast.LENGTH_SHORT).show();
        refresh();
    }

    // ---------------------------------------------------------------- review queue

    private int refreshReview(List<EntryListAdapter.EntryItem> items) {
        // Destinations are flagged from the current log together with saved decisions;
        // ReviewQueue.flagged decides which of them to list.
        for (ReviewQueue.Flagged f : ReviewQueue.flagged(FirewallLog.snapshot(),
                ReviewQueue.decodeDecisions(Stores.getReviewDecisionsJson(this)))) {
            items.add(new EntryListAdapter.EntryItem(f.dest, getString(reasonLabel(f.reason)) + " \u2014 "
                    + getString(R.string.review_queue_detail, appLabel(f.app), f.total, f.blocked, f.ports.toString())
                    + " \u2014 " + getString(R.string.review_queue_seen,
                            FirewallLog.formatTime(f.firstSeen), FirewallLog.formatTime(f.lastSeen))));
        }
        headerText.setText(R.string.review_queue_note);
        emptyView.setText(R.string.review_queue_empty);
        return items.size();
    }

    /**
     * Any reason other than the two named ones is shown as an unusual port.
     */
    private static int reasonLabel(String reason) {
        if ("private-ip".equals(reason)) return R.string.review_queue_reason_private_ip;
        if ("persistent-ip".equals(reason)) return R.string.review_queue_reason_persistent_ip;
        return R.string.review_queue_reason_unusual_port;
    }

    /** The decision is remembered, and the address joins the blocked or allowed IPs. */
    private void decideIp(String dest, boolean block) {
        // The decision is saved with the current time before the IP sets change, so the next
        // refresh of the review queue already sees it.
        Stores.setReviewDecisionsJson(this, ReviewQueue.encodeDecisions(ReviewQueue.recordDecision(
                ReviewQueue.decodeDecisions(Stores.getReviewDecisionsJson(this)), dest,
                block ? "block" : "allow", System.currentTimeMillis())));
        Set<String> blocked = Stores.getBlockedIps(this);
        Set<String> allowed = Stores.getAllowedIps(this);
        // The address moves out of the opposite set, so it is never both blocked and allowed by
        // this method.
        if (block) { blocked.add(dest); allowed.remove(dest); }
        else { allowed.add(dest); blocked.remove(dest); }
        Stores.setBlockedIps(this, blocked);
        Stores.setAllowedIps(this, allowed);
        Toast.makeText(this, getString(block ? R.string.review_queue_blocked_toast
                : R.string.review_queue_allowed_toast, dest), Toast.LENGTH_SHORT).show();
        refresh();
    }

    // ---------------------------------------------------------------- logs

    private int refreshLog() {
        // The adapter is rebuilt from a fresh snapshot on every refresh.
        List<String> lines = new ArrayList<>();
        if (mode.equals("log")) {
            for (FirewallLog.Event e : FirewallLog.snapshot()) lines.add(FirewallLog.formatLine(e));
            String counts = getString(R.string.firewall_log_counts, FirewallLog.allowed(), FirewallLog.blocked());
            // When diagnostic logging is on, a note goes below the allowed and blocked counts.
            headerText.setText(FirewallLog.DIAGNOSTIC_LOGGING
                    ? counts + "\n" + getString(R.string.firewall_diag_note) : counts);
            emptyView.setText(R.string.firewall_no_log);
        } else {
            for (AppLog.Entry e : AppLog.snapshot()) lines.add(AppLog.formatLine(e));
            headerText.setText(getString(R.string.firewall_debug_counts, AppLog.size()) + "\n"
                    + getString(R.string.firewall_debug_note));
            emptyView.setText(R.string.firewall_no_debug_log);
        }
        // Newest first.
        java.util.Collections.reverse(lines);
        entryList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        return lines.size();
    }

    // ---------------------------------------------------------------- rows

    private void openEntry(EntryListAdapter.EntryItem item) {
        // Only perapp and review rows open a dialog. item.title holds the domain or IP, and
        // item.url holds the detail line built in refresh.
        if (mode.equals("perapp") || mode.equals("review")) {
            boolean ip = mode.equals("review");
            new AlertDialog.Builder(this)
                    .setTitle(item.title)
                    .setMessage(item.url)
                    .setPositiveButton(ip ? R.string.review_queue_block : R.string.per_app_block,
                            (d, w) -> { if (ip) decideIp(item.title, true); else decideDomain(item.title, true); })
                    .setNegativeButton(ip ? R.string.review_queue_allow : R.string.per_app_allow,
                            (d, w) -> { if (ip) decideIp(item.title, false); else decideDomain(item.title, false); })
                    .show();
        }
    }

    /**
     * In domains mode a delete removes the user's entry. Elsewhere it opens the same block or
     * allow dialog as a tap.
     */
    private void deleteEntry(EntryListAdapter.EntryItem item) {
        if (mode.equals("domains")) {
            Set<String> custom = Stores.getCustomBlockedDomains(this);
            custom.remove(item.title);
            Stores.setCustomBlockedDomains(this, custom);
            refresh();
        } else {
            openEntry(item);
        }
    }

    /**
     * Exactly one of the three views is visible for any state.
     */
    private void showState(ContentState.State state) {
        loadingView.setVisibility(state == ContentState.State.LOADING ? View.VISIBLE : View.GONE);
        entryList.setVisibility(state == ContentState.State.LIST ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == ContentState.State.EMPTY ? View.VISIBLE : View.GONE);
    }
}
