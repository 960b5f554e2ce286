/*
 * Shows browsing history as a searchable list, with per-entry open and delete, bulk clearing by
 * time range, and import of URLs from a picked file. The list is always built by loadItems, which
 * reads stored history, filters it by the current search text and prefixes day labels. onCreate
 * runs loadItems once on a worker thread. Every later change (typing, deleting, clearing,
 * importing, resuming) calls refresh, which runs it on the main thread. showState picks the
 * loading, empty or list view according to ContentState.resolve.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends Activity {

    private ListView entryList;
    private TextView emptyView;
    private View loadingView;
    /**
     * Current search text, never null, and read by loadItems. It must be set before refresh runs.
     */
    private String query = "";
    /**
     * Theme and text scale captured at creation. onResume compares them with the current values to
     * decide whether to recreate the activity.
     */
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;
    private EntryListAdapter adapter;

    /**
     * Lets Appearance wrap the base context before the activity uses it for anything.
     */
    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Appearance.wrapBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);
        setContentView(R.layout.activity_list);
        setTitle(R.string.history);
        entryList = findViewById(R.id.entryList);
        emptyView = findViewById(R.id.emptyView);
        loadingView = findViewById(R.id.loadingView);
        emptyView.setText(R.string.no_history);

        LinearLayout header = findViewById(R.id.headerContainer);
        header.setVisibility(View.VISIBLE);
        // These paddings are raw pixels, not dp.
        header.setPadding(30, 30, 30, 0);
        EditText search = new EditText(this);
        search.setHint(R.string.history_search_hint);
        search.setSingleLine(true);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Each text change stores the query and rebuilds the list through refresh. A null
                // sequence becomes an empty string, so query stays non-null.
                query = s == null ? "" : s.toString();
                refresh();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        header.addView(search);

        // The adapter starts empty and is filled later by update. Delete passes only the entry's
        // URL to Stores.removeHistory, then rebuilds the list.
        adapter = new EntryListAdapter(new ArrayList<>(), new EntryListAdapter.Listener() {
            @Override public void onOpen(EntryListAdapter.EntryItem e) { openUrl(e.url); }
            @Override public void onDelete(EntryListAdapter.EntryItem e) { Stores.removeHistory(HistoryActivity.this, e.url); refresh(); }
        });
        entryList.setAdapter(adapter);

        // The loading view stays up until the worker thread posts its list.
        showState(ContentState.State.LOADING);
        // Built off the main thread, then shown all at once.
        new Thread(() -> {
            List<EntryListAdapter.EntryItem> built = loadItems();
            runOnUiThread(() -> {
                // A refresh since then (onResume, a query, a delete) has shown a newer list and
                // left the loading state; this older result is dropped.
                if (loadingView.getVisibility() != View.VISIBLE) return;
                adapter.update(built);
                showState(ContentState.resolve(false, built.size()));
            });
        }).start();
    }

    @Override protected void onResume() {
        super.onResume();
        // A changed theme or text scale forces recreate, which reruns onCreate. Otherwise the list
        // is rebuilt so changes made elsewhere show up.
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) recreate();
        else refresh();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 to 4 are the keys onOptionsItemSelected switches on, so the two methods must
        // stay in step.
        menu.add(0, 1, 0, R.string.clear_history).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 2, 0, "Clear last hour").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 3, 0, "Clear today").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 4, 0, "Import from another browser").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 4) {
            new AlertDialog.Builder(this).setTitle("Import from another browser")
                .setMessage("In Chrome or Firefox, export bookmarks/history to a file, save it on this phone, then pick it here. Bookmarks import from the Bookmarks screen; this imports history URLs.")
                .setPositiveButton("Pick file", (di, w) -> {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("*/*");
                    // Request code 61 links this picker to the matching branch in
                    // onActivityResult.
                    startActivityForResult(i, 61);
                }).setNegativeButton("Cancel", null).show();
            return true;
        }
        if (item.getItemId() == 2 || item.getItemId() == 3) {
            // Id 2 clears from one hour ago (3,600,000 ms before now). Id 3 clears from
            // DashboardStats.startOfToday in the device time zone. For example, at 14:30 local
            // time id 2 clears from 13:30 and id 3 from the start of the day.
            long since = item.getItemId() == 2 ? System.currentTimeMillis() - 3_600_000L
                : com.velnovio.browser.DashboardStats.startOfToday(System.currentTimeMillis(), java.util.TimeZone.getDefault());
            Stores.clearHistorySince(this, since);
            refresh();
            return true;
        }
        if (item.getItemId() == 1) {
            // Full clearing asks for confirmation first; the partial clears above act at once.
            new AlertDialog.Builder(this).setTitle(R.string.clear_history_confirm)
                .setPositiveButton(R.string.clear, (d, w) -> { Stores.clearHistory(this); refresh(); })
                .setNegativeButton(R.string.cancel, null).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exactly one of the three views is visible for each state. Any state other than LOADING or
     * EMPTY shows the list.
     */
    private void showState(ContentState.State s) {
        switch (s) {
            case LOADING: loadingView.setVisibility(View.VISIBLE); entryList.setVisibility(View.GONE); emptyView.setVisibility(View.GONE); break;
            case EMPTY: loadingView.setVisibility(View.GONE); entryList.setVisibility(View.GONE); emptyView.setVisibility(View.VISIBLE); break;
            default: loadingView.setVisibility(View.GONE); entryList.setVisibility(View.VISIBLE); emptyView.setVisibility(View.GONE); break;
        }
    }

    /** Reads and filters history; the day label is shown on the first entry of each day. */
    private List<EntryListAdapter.EntryItem> loadItems() {
        long now = System.currentTimeMillis();
        java.util.TimeZone tz = java.util.TimeZone.getDefault();
        // Computed once per load, so every entry is labelled against the same reference time.
        long todayStart = com.velnovio.browser.DashboardStats.startOfToday(now, tz);
        List<EntryListAdapter.EntryItem> items = new ArrayList<>();
        String lastLabel = "";
        for (Stores.HistoryEntry e : Stores.getHistory(this)) {
            // Entries that fail the query are skipped before labelling, so a day's label lands on
            // its first matching entry.
            if (!com.velnovio.browser.StoredLists.matchesQuery(e.title, e.url, "", query)) continue;
            String label = com.velnovio.browser.StoredLists.dayLabel(e.time, now, todayStart);
            // Grouping follows the order of Stores.getHistory: the label is prefixed only when it
            // differs from the previous kept entry. For example, labels L1, L1, L2 give "L1 · A",
            // "B", "L2 · C". Since lastLabel starts empty, the first entry is labelled unless its
            // own label is empty.
            String title = label.equals(lastLabel) ? e.title : label + " · " + e.title;
            lastLabel = label;
            items.add(new EntryListAdapter.EntryItem(title, e.url));
        }
        return items;
    }

    private void refresh() {
        // Runs synchronously on the calling thread, unlike the first load in onCreate.
        List<EntryListAdapter.EntryItem> built = loadItems();
        adapter.update(built);
        showState(ContentState.resolve(false, built.size()));
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == 61 && res == RESULT_OK && data != null && data.getData() != null) {
            // The try closes the stream also when reading fails partway.
            try (java.io.InputStream in = getContentResolver().openInputStream(data.getData())) {
                // The whole file is read into memory and decoded as UTF-8 before parsing.
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                int count = 0;
                // Each parsed entry's first two strings go to Stores.addHistory. count is the
                // number of parsed entries handed to the store.
                for (String[] e : com.velnovio.browser.ReadingListAndArchive.parseHistoryImport(out.toString("UTF-8"))) {
                    Stores.addHistory(this, e[0], e[1]); count++;
                }
                android.widget.Toast.makeText(this, "Imported " + count + " history entries", android.widget.Toast.LENGTH_SHORT).show();
                refresh();
            } catch (Exception e) {
                // A failure in opening, reading, decoding or parsing ends in this one generic
                // toast.
                android.widget.Toast.makeText(this, "Import failed", android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Hands the URL to MainActivity as the open_url extra. CLEAR_TOP with SINGLE_TOP reuses an
     * existing MainActivity in the task and delivers the intent to it instead of stacking a new
     * one. This screen then finishes.
     */
    private void openUrl(String url) {
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("open_url", url);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }
}
