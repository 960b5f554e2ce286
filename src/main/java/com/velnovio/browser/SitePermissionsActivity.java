/*
 * Lists every site held in the saved site-permission data, each with a one-line allow/deny
 * summary, and lets the user flip a single permission or forget a site. Every change follows the
 * same cycle: decode the store from its saved raw string, change it, encode and save it back, then
 * refresh. Refresh decodes the store again, rebuilds the adapter items and chooses which of the
 * list, the empty text or the loading view is visible. onResume recreates the activity when the
 * appearance changed after onCreate; otherwise it refreshes, so changes saved elsewhere show up on
 * return.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The rights-per-site manager: every remembered site and its rights in one place. */
public class SitePermissionsActivity extends Activity {
    private EntryListAdapter adapter;
    private ListView entryList;
    private TextView emptyView;
    private View loadingView;
    private List<String> sites = new ArrayList<>();

    /**
     * Theme and text scale are captured in onCreate so that onResume can tell whether either
     * changed while the activity was in the background.
     */
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through Appearance.wrapBaseContext before the platform keeps it,
        // so everything later resolved from this activity's context uses the wrapped one.
        super.attachBaseContext(Appearance.wrapBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);

        setContentView(R.layout.activity_list);
        setTitle(R.string.site_permissions);
        entryList = findViewById(R.id.entryList);
        emptyView = findViewById(R.id.emptyView);
        loadingView = findViewById(R.id.loadingView);

        emptyView.setText(R.string.no_site_permissions);

        adapter = new EntryListAdapter(new ArrayList<EntryListAdapter.EntryItem>(),
                new EntryListAdapter.Listener() {
                    @Override public void onOpen(EntryListAdapter.EntryItem sitePermission) {
                        showSiteDialog(sitePermission.title);
                    }
                    @Override public void onDelete(EntryListAdapter.EntryItem sitePermission) {
                        // The store is decoded fresh rather than held in a field, so the removal
                        // is applied to whatever is saved at this moment.
                        SitePermissions.Store store = loadStore();
                        store.clearSite(sitePermission.title);
                        saveStore(store);
                        refresh();
                    }
                });
        entryList.setAdapter(adapter);

        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After recreate the method returns without refreshing, because the new instance's
        // onCreate already calls refresh.
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) {
            recreate();
            return;
        }
        refresh();
    }

    private SitePermissions.Store loadStore() {
        return SitePermissions.Store.decode(Stores.getSitePermissionsRaw(this));
    }

    private void saveStore(SitePermissions.Store store) {
        Stores.setSitePermissionsRaw(this, store.encode());
    }

    private void refresh() {
        SitePermissions.Store store = loadStore();
        // The field keeps the site order that store.sites() returned, and the adapter items are
        // built in that same order.
        sites = store.sites();
        List<EntryListAdapter.EntryItem> items = new ArrayList<>();
        for (String site : sites) {
            items.add(new EntryListAdapter.EntryItem(site, summary(store, site)));
        }
        adapter.update(items);
        // False is passed because the store was read synchronously just above; the item count then
        // picks the state that showState applies.
        showState(ContentState.resolve(false, items.size()));
    }

    /** "Name: Allow · Name: Deny" for every known permission. */
    private String summary(SitePermissions.Store store, String site) {
        StringBuilder builder = new StringBuilder();
        for (String key : SitePermissions.PERMISSIONS) {
            // The separator goes before every entry except the first, so two permissions A and B
            // give "A: Allow · B: Deny".
            if (builder.length() > 0) builder.append(" \u00b7 ");
            builder.append(cap(SitePermissions.displayName(key)))
                    .append(": ")
                    .append("allow".equals(store.decision(site, key)) ? "Allow" : "Deny");
        }
        return builder.toString();
    }

    private String cap(String label) {
        // Null or empty labels come back unchanged, which keeps charAt(0) from running on an empty
        // string.
        if (label == null || label.isEmpty()) return label;
        return Character.toUpperCase(label.charAt(0)) + label.substring(1);
    }

    private void showSiteDialog(final String site) {
        // This snapshot is used only to build the labels; each action decodes the store again, so
        // saving never writes back data read when the dialog opened.
        final SitePermissions.Store store = loadStore();

        final List<String> labels = new ArrayList<>();
        final List<Runnable> actions = new ArrayList<>();
        for (final String key : SitePermissions.PERMISSIONS) {
            final boolean allowed = store.isAllowed(site, key);
            // Each item offers the opposite of the current state; for an allowed permission X the
            // label is "Deny X (now allowed)".
            labels.add((allowed ? "Deny " : "Allow ")
                    + SitePermissions.displayName(key) + " (now " + (allowed ? "allowed" : "denied") + ")");
            actions.add(() -> {
                SitePermissions.Store latest = loadStore();
                // The value written is the opposite of the state read when the dialog was built,
                // not of the state at the moment of the tap.
                latest.set(site, key, allowed ? "deny" : "allow");
                saveStore(latest);
                refresh();
            });
        }
        // The forget item is appended last, so its index equals the number of permissions and the
        // labels and actions lists stay aligned index for index.
        labels.add(getString(R.string.site_permissions_forget));
        actions.add(() -> {
            SitePermissions.Store latest = loadStore();
            latest.clearSite(site);
            saveStore(latest);
            refresh();
        });

        new AlertDialog.Builder(this)
                .setTitle(site)
                .setItems(labels.toArray(new String[0]),
                        (DialogInterface dialog, int which) -> actions.get(which).run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showState(ContentState.State s) {
        // Exactly one of the three views is VISIBLE in each case; the default branch covers every
        // state other than LOADING and EMPTY.
        switch (s) {
            case LOADING:
                loadingView.setVisibility(View.VISIBLE);
                entryList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case EMPTY:
                loadingView.setVisibility(View.GONE);
                entryList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                break;
            default:
                loadingView.setVisibility(View.GONE);
                entryList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                break;
        }
    }
}
