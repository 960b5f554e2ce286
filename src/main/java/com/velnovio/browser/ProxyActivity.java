/*
 * Lets the user pick one app-wide proxy route (Off, Tor or a saved profile), and add, edit,
 * delete, import and health-test profiles, plus store per-site proxy rules. The profiles and the
 * selection live in Stores, and every change is written there first. After that, refresh rebuilds
 * the list from Stores, and select or the edit and delete paths ask ProxyControllerAndroid to
 * re-apply the WebView override. On the Gecko engine the selection is only saved and takes effect
 * on restart, so the WebView route is never touched there. Rows and rowSelections are kept
 * parallel, so a tapped row maps back to its selection id by position.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages proxy profiles. Lists the selectable routes: Off, Tor and the saved
 * profiles.
 *
 * <p>Selection is a whole-app decision, not per-tab. The active route is applied
 * if the WebView supports PROXY_OVERRIDE; otherwise the user is told it is
 * unsupported.
 */
public class ProxyActivity extends Activity {

    private ListView entryList;
    private TextView emptyView;
    private View loadingView;
    private EntryListAdapter adapter;
    /**
     * Filled by refresh from ProxyControllerAndroid.statusLabel, so it also shows the cached "not
     * responding" health state.
     */
    private TextView statusView;

    // Each adapter row's selection id in display order (off, tor, then profiles).
    private final java.util.List<String> rowSelections = new java.util.ArrayList<>();

    @Override protected void attachBaseContext(android.content.Context base) {
        // The base context is wrapped by Appearance before the activity attaches, so everything
        // this activity inflates or resolves uses the wrapped context.
        super.attachBaseContext(Appearance.wrapBaseContext(base));
    }

    // Recreate on foreground if the scale/theme changed since creation.
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These two values are compared in onResume; a change in theme or text scale made
        // elsewhere triggers recreate.
        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);
        setContentView(R.layout.activity_list);
        setTitle(R.string.proxy_title);

        entryList = findViewById(R.id.entryList);
        emptyView = findViewById(R.id.emptyView);
        loadingView = findViewById(R.id.loadingView);
        // The header must exist before refresh runs, because refresh writes into statusView, which
        // buildHeader creates.
        buildHeader();

        adapter = new EntryListAdapter(new ArrayList<EntryListAdapter.EntryItem>(),
                new EntryListAdapter.Listener() {
                    @Override public void onOpen(EntryListAdapter.EntryItem item) {
                        // Off and Tor are selected directly; a profile row opens its actions.
                        int idx = adapterIndexOf(item);
                        if (idx < 0) return;
                        String sel = rowSelections.get(idx);
                        if ("off".equals(sel) || "tor".equals(sel)) {
                            select(sel);
                        } else {
                            ProxyProfiles.Profile p =
                                    ProxyProfiles.find(Stores.getProxyProfiles(ProxyActivity.this), sel);
                            if (p != null) showProfileActions(p);
                        }
                    }
                    @Override public void onDelete(EntryListAdapter.EntryItem item) {
                        int idx = adapterIndexOf(item);
                        if (idx < 0) return;
                        String sel = rowSelections.get(idx);
                        ProxyProfiles.Profile p =
                                ProxyProfiles.find(Stores.getProxyProfiles(ProxyActivity.this), sel);
                        // No saved profile matches this row's id, so there is nothing to delete.
                        if (p == null) {
                            Toast.makeText(ProxyActivity.this,
                                    R.string.proxy_nothing_to_delete, Toast.LENGTH_SHORT).show();
                        } else {
                            confirmDelete(p);
                        }
                    }
                });
        entryList.setAdapter(adapter);
        refresh();
    }

    private int adapterIndexOf(EntryListAdapter.EntryItem item) {
        // Linear scan by reference; the list holds two fixed rows plus one row per profile, so the
        // cost grows with the profile count.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) return i;
        }
        return -1;
    }

    @Override protected void onResume() {
        super.onResume();
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) {
            // Returning here skips refresh on an instance that is about to be replaced; the new
            // instance refreshes in its own onCreate.
            recreate();
            return;
        }
        refresh();
    }

    // ---------------------------------------------------------------- header

    private void buildHeader() {
        LinearLayout header = findViewById(R.id.headerContainer);
        header.setVisibility(View.VISIBLE);
        header.setPadding(30, 30, 30, 0);
        header.setOrientation(LinearLayout.VERTICAL);

        TextView note = new TextView(this);
        note.setText(R.string.proxy_note);
        header.addView(note);

        statusView = new TextView(this);
        statusView.setPadding(0, 20, 0, 0);
        header.addView(statusView);

        Button add = new Button(this);
        add.setText(R.string.proxy_add);
        add.setOnClickListener(v -> showEditDialog(null));
        header.addView(add);

        Button test = new Button(this);
        test.setText("Test proxy connection");
        // The probe is forced, skipping the 60-second freshness window. A warning toast appears
        // only when the proxy does not answer.
        test.setOnClickListener(v -> {
            com.velnovio.browser.ProxyControllerAndroid.checkHealthAsync(
                    this, true, w -> Toast.makeText(this, w, Toast.LENGTH_LONG).show());
            Toast.makeText(this, "Testing\u2026 result shows on the dashboard proxy line and here in a moment.",
                    Toast.LENGTH_SHORT).show();
            // The 2000 ms delay is longer than the probe's 1500 ms connect timeout, so the status
            // line normally already shows the new ok or bad result when refresh runs.
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(this::refresh, 2000);
        });
        header.addView(test);

        Button imp = new Button(this);
        imp.setText("Import proxy list file");
        imp.setOnClickListener(v -> {
            // The picked document comes back in onActivityResult under request code 51.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, 51);
        });
        header.addView(imp);

        Button siteRule = new Button(this);
        siteRule.setText("Per-site proxy rule");
        siteRule.setOnClickListener(v -> showPerSiteDialog());
        header.addView(siteRule);
    }

    /**
     * Per-site proxy rule: route one host always through a chosen profile or
     * direct, independent of the active selection. Stored as "host=selection"
     * lines in Stores under "proxy_site_rules".
     */
    private void showPerSiteDialog() {
        final android.widget.EditText hostIn = new android.widget.EditText(this);
        hostIn.setHint("Site host, e.g. example.com");
        java.util.List<ProxyProfiles.Profile> profiles = Stores.getProxyProfiles(this);
        // Two fixed entries come first, so a list tap at index which maps to profile which - 2.
        // For example, with profiles [A, B], tapping index 3 picks B.
        String[] labels = new String[profiles.size() + 2];
        labels[0] = "Off (direct)";
        labels[1] = "Tor via Orbot";
        for (int i = 0; i < profiles.size(); i++) labels[i + 2] = profiles.get(i).name;
        new android.app.AlertDialog.Builder(this)
                .setTitle("Always use this proxy for a site")
                .setView(hostIn)
                .setItems(labels, (dlg, which) -> {
                    // Hosts are trimmed and lower-cased with Locale.US so that matching an earlier
                    // rule does not depend on case or the device locale.
                    String host = hostIn.getText().toString().trim().toLowerCase(java.util.Locale.US);
                    if (host.isEmpty()) return;
                    String sel = which == 0 ? "off"
                            : which == 1 ? "tor"
                            : profiles.get(which - 2).id;
                    String rules = com.velnovio.browser.Stores.getStringSetting(this, "proxy_site_rules", "");
                    StringBuilder sb = new StringBuilder();
                    // Rewrites the rule text while dropping empty lines and any line for this
                    // host, then appends the new rule last. For example, with
                    // "a.com=tor\nb.com=off", saving a.com as off gives "b.com=off\na.com=off".
                    for (String line : rules.split("\n")) {
                        // The "=" in the prefix stops "a.com" from removing a rule for "a.com.au",
                        // which shares the same leading text.
                        if (!line.startsWith(host + "=") && !line.isEmpty()) {
                            if (sb.length() > 0) sb.append('\n');
                            sb.append(line);
                        }
                    }
                    if (sb.length() > 0) sb.append('\n');
                    sb.append(host).append('=').append(sel);
                    com.velnovio.browser.Stores.setStringSetting(this, "proxy_site_rules", sb.toString());
                    Toast.makeText(this, "Rule saved for " + host, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // Only reacts to the import request; a cancelled picker or a missing URI leaves the stored
        // profiles untouched.
        if (req == 51 && result == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                in.close();
                java.util.List<ProxyProfiles.Profile> merged =
                        new java.util.ArrayList<>(Stores.getProxyProfiles(this));
                int added = 0;
                for (String[] f : BangsAndAnswers.parseProxyImport(bo.toString("UTF-8"))) {
                    try {
                        // Each parsed entry supplies name, type, host and port in that order. A
                        // null id is passed, as the edit dialog does when adding a new profile.
                        ProxyProfiles.Profile p = new ProxyProfiles.Profile(
                                null, f[0], f[1], f[2], Integer.parseInt(f[3]));
                        // validate returns null for a valid profile, so only entries that pass it
                        // are kept and counted in the toast.
                        if (ProxyProfiles.validate(p.name, p.type, p.host, p.port) == null) {
                            merged.add(p); added++;
                        }
                    } catch (Exception ignored) { /* skip unparseable line */ }
                }
                Stores.setProxyProfiles(this, merged);
                Toast.makeText(this, "Imported " + added + " proxies",
                        Toast.LENGTH_SHORT).show();
                refresh();
            } catch (Exception e) {
                Toast.makeText(this, "Import failed", Toast.LENGTH_LONG).show();
            }
        }
    }
    // ---------------------------------------------------------------- rendering

    private void refresh() {
        // The list is built synchronously from Stores, so the loading placeholder is always hidden
        // and the list always shown, even when there are no profiles.
        loadingView.setVisibility(View.GONE);
        java.util.List<ProxyProfiles.Profile> profiles = Stores.getProxyProfiles(this);
        String selection = Stores.getProxySelection(this);
        // Resolve the effective selection against the saved profiles.
        selection = ProxyProfiles.resolveSelection(selection, profiles);

        statusView.setText(ProxyControllerAndroid.statusLabel(this));

        rowSelections.clear();
        java.util.List<EntryListAdapter.EntryItem> items = new java.util.ArrayList<>();

        // Off and Tor are always the first two rows, ahead of any profile, which is the order the
        // per-site dialog and the tap handlers also assume.
        rowSelections.add("off");
        items.add(new EntryListAdapter.EntryItem(
                tick("off".equals(selection))
                        + getString(R.string.proxy_off_title),
                getString(R.string.proxy_off_desc)));

        rowSelections.add("tor");
        items.add(new EntryListAdapter.EntryItem(
                tick("tor".equals(selection))
                        + getString(R.string.proxy_tor_title),
                getString(R.string.proxy_tor_desc)));

        for (ProxyProfiles.Profile p : profiles) {
            rowSelections.add(p.id);
            items.add(new EntryListAdapter.EntryItem(
                    tick(p.id.equals(selection)) + p.name, p.detail()));
        }

        adapter.update(items);
        emptyView.setVisibility(View.GONE);
        entryList.setVisibility(View.VISIBLE);
    }

    private static String tick(boolean selected) {
        // The prefix is a check mark and a space for the selected row, and nothing for the others.
        return selected ? "\u2713 " : "";
    }

    /** Make a selection the app-wide route, or say honestly it cannot be applied. */
    private void select(String selection) {
        // The choice is saved before any attempt to apply it, so it persists even when the WebView
        // cannot apply a proxy.
        Stores.setProxySelection(this, selection);
        // The engine setting defaults to "webview" when it has never been set.
        if (com.velnovio.browser.EngineChoice.isGecko(
                Stores.getStringSetting(this, "browser_engine", "webview"))) {
            // On GeckoView the proxy applies from the next browser start. Save it,
            // say so, and do not call WebView routing.
            Toast.makeText(this,
                    "Proxy saved. On the Gecko engine it applies when the browser restarts.",
                    Toast.LENGTH_LONG).show();
            refresh();
            return;
        }
        boolean applied = ProxyControllerAndroid.apply(this);
        if (applied) {
            Toast.makeText(this,
                    getString(R.string.proxy_now_using,
                            ProxyControllerAndroid.selectionLabel(this)),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Do NOT pretend success and do NOT route elsewhere.
            Toast.makeText(this, R.string.proxy_unsupported, Toast.LENGTH_LONG).show();
        }
        // Runs on both outcomes so the check marks and the status line follow the newly stored
        // selection.
        refresh();
    }

    private void showProfileActions(ProxyProfiles.Profile profile) {
        new AlertDialog.Builder(this)
                .setTitle(profile.name)
                .setMessage(profile.detail())
                .setPositiveButton(R.string.proxy_use, (d, w) -> select(profile.id))
                .setNeutralButton(R.string.edit, (d, w) -> showEditDialog(profile))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmDelete(ProxyProfiles.Profile profile) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.proxy_delete_title, profile.name))
                .setMessage(R.string.proxy_delete_body)
                .setPositiveButton(R.string.delete, (d, w) -> {
                    java.util.List<ProxyProfiles.Profile> updated = new java.util.ArrayList<>();
                    for (ProxyProfiles.Profile p : Stores.getProxyProfiles(this)) {
                        // The list is rebuilt without every profile whose id matches, so any
                        // duplicate ids are removed together.
                        if (!p.id.equals(profile.id)) updated.add(p);
                    }
                    Stores.setProxyProfiles(this, updated);
                    // Only clear AND re-apply if the deleted profile was the ACTIVE
                    // route; WebView re-apply is skipped on Gecko.
                    if (profile.id.equals(Stores.getProxySelection(this))) {
                        Stores.setProxySelection(this, "off");
                        if (!com.velnovio.browser.EngineChoice.isGecko(
                                Stores.getStringSetting(this, "browser_engine", "webview")))
                            ProxyControllerAndroid.apply(this);
                    }
                    Toast.makeText(this, getString(R.string.proxy_deleted, profile.name),
                            Toast.LENGTH_SHORT).show();
                    refresh();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showEditDialog(final ProxyProfiles.Profile existing) {
        // A null existing means add mode: fields start empty, SOCKS5 is preselected, and a new
        // profile is appended on save.
        final boolean editing = existing != null;

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(30, 10, 30, 10);

        final EditText nameInput = new EditText(this);
        nameInput.setHint(R.string.proxy_name_hint);
        if (editing) nameInput.setText(existing.name);
        form.addView(nameInput);

        TextView typeLabel = new TextView(this);
        typeLabel.setText(R.string.proxy_type_label);
        form.addView(typeLabel);

        final RadioGroup typeGroup = new RadioGroup(this);
        // Values stored in the profile; each radio button carries its value as a tag, and
        // typeLabels must stay in the same order.
        final String[] types = {
                "http", "https", "socks5"
        };
        final int[] typeLabels = {R.string.proxy_type_http, R.string.proxy_type_https,
                R.string.proxy_type_socks5};
        for (int i = 0; i < types.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setText(typeLabels[i]);
            rb.setTag(types[i]);
            typeGroup.addView(rb);
            if (editing && types[i].equals(existing.type)) rb.setChecked(true);
        }
        if (!editing) {
            ((RadioButton) typeGroup.getChildAt(types.length - 1)).setChecked(true);
        }
        form.addView(typeGroup);

        final EditText hostInput = new EditText(this);
        hostInput.setHint(R.string.proxy_host_hint);
        hostInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_URI);
        if (editing) hostInput.setText(existing.host);
        form.addView(hostInput);

        final EditText portInput = new EditText(this);
        portInput.setHint(R.string.proxy_port_hint);
        portInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (editing) portInput.setText(Integer.toString(existing.port));
        form.addView(portInput);

        new AlertDialog.Builder(this)
                .setTitle(editing ? R.string.proxy_edit_title : R.string.proxy_add)
                .setView(form)
                .setPositiveButton(R.string.save, (dlg, which) -> {
                    String name = nameInput.getText().toString();
                    // socks5 is the fallback when no radio button is checked, for example when the
                    // edited profile's type matches none of the three choices.
                    String type = "socks5";
                    View checked = typeGroup.findViewById(typeGroup.getCheckedRadioButtonId());
                    if (checked != null) type = (String) checked.getTag();
                    String host = hostInput.getText().toString();
                    // An empty or non-numeric port stays 0, and validate then reports it, so no
                    // separate error path is needed.
                    int port = 0;
                    try {
                        port = Integer.parseInt(portInput.getText().toString().trim());
                    } catch (NumberFormatException ignored) { /* invalid → validate() */ }

                    String invalid = ProxyProfiles.validate(name, type, host, port);
                    if (invalid != null) {
                        Toast.makeText(this, invalid, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The list read from Stores is changed in place and written back whole.
                    List<ProxyProfiles.Profile> profiles = Stores.getProxyProfiles(this);
                    ProxyProfiles.Profile saved = new ProxyProfiles.Profile(
                            editing ? existing.id : null, name, type, host, port);
                    if (editing) {
                        for (int i = 0; i < profiles.size(); i++) {
                            // Every entry with the edited id is replaced; the loop does not stop
                            // at the first match.
                            if (profiles.get(i).id.equals(existing.id)) profiles.set(i, saved);
                        }
                    } else {
                        profiles.add(saved);
                    }
                    Stores.setProxyProfiles(this, profiles);

                    // Editing the ACTIVE profile must re-apply — but Gecko reads its proxy
                    // only at start, so don't touch the WebView route for it.
                    if (editing && existing.id.equals(Stores.getProxySelection(this))
                            && !com.velnovio.browser.EngineChoice.isGecko(
                                    Stores.getStringSetting(this, "browser_engine", "webview"))) {
                        ProxyControllerAndroid.apply(this);
                    }
                    refresh();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
