/*
 * Shows one of two user domain lists at a time, chosen by the tab field, and routes every read and
 * write through currentList, otherList and saveCurrentList so the same code serves both. Each
 * change (tab press, search keystroke, add, delete, import) saves to Stores where needed and then
 * calls refresh, which rebuilds the whole adapter from the stored set filtered by query. Adding
 * and importing both refuse domains already on the opposite list, so this screen never puts a
 * domain on both. Import and export go through the system document picker and come back through
 * onActivityResult, keyed by request code.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Lets the user manage their own custom block list and allow list — the domains
 *  they've blocked themselves, and the sites they've chosen to allow through — in one
 *  tabbed screen, with import/export as plain text. */
public class BlockAllowActivity extends Activity {
    /**
     * Values of tab; the active one decides which store currentList reads and saveCurrentList
     * writes, and which labels refresh uses.
     */
    private static final int TAB_BLOCKED = 0;
    private static final int TAB_ALLOWED = 1;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell an
     * import pick from an export pick.
     */
    private static final int REQUEST_IMPORT = 2001;
    private static final int REQUEST_EXPORT = 2002;

    // Theme + UI-scale in effect when this screen was created; onResume recreates if
    // either changed via Settings, so the screen follows the app.
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;

    /**
     * Saved in onSaveInstanceState and read back in onCreate, so a recreate (rotation, or a theme
     * change seen in onResume) keeps the list an import or export result acts on.
     */
    private int tab = TAB_BLOCKED;
    /**
     * Raw search text as typed; BlockAllowLists.filter trims and lowercases it, and an empty value
     * shows every entry.
     */
    private String query = "";

    private EditText searchBox;
    private Button blockedTab;
    private Button allowedTab;
    private ListView entryList;
    private TextView emptyView;
    private View loadingView;
    private EntryListAdapter adapter;

    /**
     * Wraps the base context with Appearance before the activity attaches to it, so resources this
     * screen resolves come through that wrapper.
     */
    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(Appearance.wrapBaseContext(base));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured before the layout is inflated so onResume can compare against the values this
        // instance was built with.
        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);
        if (savedInstanceState != null) tab = savedInstanceState.getInt("tab", TAB_BLOCKED);
        setContentView(R.layout.activity_list);
        setTitle(R.string.block_allow_lists);

        entryList = findViewById(R.id.entryList);
        emptyView = findViewById(R.id.emptyView);
        loadingView = findViewById(R.id.loadingView);
        // The header must exist before the first refresh, which enables and disables the tab
        // buttons it creates.
        buildHeader();
        // Rows have nothing to open; deleting a row removes the domain held in the entry's title
        // from the active list.
        adapter = new EntryListAdapter(new ArrayList<>(), new EntryListAdapter.Listener() {
            @Override public void onOpen(EntryListAdapter.EntryItem entry) { /* nothing to open */ }
            @Override public void onDelete(EntryListAdapter.EntryItem entry) { removeDomain(entry.title); }
        });
        entryList.setAdapter(adapter);
        // First fill; onResume runs refresh again straight after, which only rebuilds the same
        // rows from the store.
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebuild when the theme or UI scale changed via Settings.
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) { recreate(); return; }
        // Reloads from Stores in case the lists changed while this screen was in the background.
        refresh();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", tab);
    }

    private void buildHeader() {
        LinearLayout header = findViewById(R.id.headerContainer);
        header.setVisibility(View.VISIBLE);
        // Raw pixel values, since setPadding and margins take pixels rather than dp.
        int pad = 30;
        header.setPadding(pad, pad, pad, 0);

        searchBox = new EditText(this);
        searchBox.setHint(R.string.block_allow_search_hint);
        searchBox.setSingleLine(true);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Every keystroke stores the text and rebuilds the list at once; nothing batches the
            // updates.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                query = s == null ? "" : s.toString();
                refresh();
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        header.addView(searchBox);

        LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabParams.topMargin = 24;
        tabs.setLayoutParams(tabParams);

        blockedTab = new Button(this);
        blockedTab.setText(R.string.block_allow_blocked);
        // Switching tabs keeps the current query, so the same search applies to the other list.
        blockedTab.setOnClickListener(v -> { tab = TAB_BLOCKED; refresh(); });
        allowedTab = new Button(this);
        allowedTab.setText(R.string.block_allow_allowed);
        allowedTab.setOnClickListener(v -> { tab = TAB_ALLOWED; refresh(); });
        // Zero width with weight 1 on both buttons splits the row evenly between them.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        blockedTab.setLayoutParams(half);
        allowedTab.setLayoutParams(half);
        tabs.addView(blockedTab);
        tabs.addView(allowedTab);
        header.addView(tabs);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1, 2 and 3 are the values onOptionsItemSelected checks, so the two must stay in
        // step.
        menu.add(0, 1, 0, R.string.block_allow_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 2, 0, R.string.block_allow_import).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 3, 0, R.string.block_allow_export).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            promptAddDomain();
            return true;
        }
        if (item.getItemId() == 2) {
            // Asks the system picker for a plain-text file to read; the chosen Uri arrives in
            // onActivityResult.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("text/plain");
            startActivityForResult(i, REQUEST_IMPORT);
            return true;
        }
        if (item.getItemId() == 3) {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("text/plain");
            // The suggested file name follows the tab that is active when the menu item is tapped.
            i.putExtra(Intent.EXTRA_TITLE, tab == TAB_BLOCKED
                    ? "velnovio-blocked-domains.txt" : "velnovio-allowed-domains.txt");
            startActivityForResult(i, REQUEST_EXPORT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without a Uri is dropped with no message.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        android.net.Uri uri = data.getData();
        if (requestCode == REQUEST_IMPORT) importFrom(uri);
        else if (requestCode == REQUEST_EXPORT) exportTo(uri);
    }

    /**
     * removeDomain, promptAddDomain and importFrom change the set returned here and hand it back
     * to saveCurrentList to persist.
     */
    private Set<String> currentList() {
        return tab == TAB_BLOCKED ? Stores.getCustomBlockedDomains(this) : Stores.getAllowedDomains(this);
    }

    /**
     * Read only to reject a domain that already sits on the opposite list.
     */
    private Set<String> otherList() {
        return tab == TAB_BLOCKED ? Stores.getAllowedDomains(this) : Stores.getCustomBlockedDomains(this);
    }

    private void saveCurrentList(Set<String> list) {
        if (tab == TAB_BLOCKED) Stores.setCustomBlockedDomains(this, list);
        else Stores.setAllowedDomains(this, list);
    }

    private void refresh() {
        // Sorted, filtered snapshot of the active list; the adapter receives a brand-new item list
        // on every call.
        List<String> domains = BlockAllowLists.filter(currentList(), query);
        List<EntryListAdapter.EntryItem> items = new ArrayList<>();
        for (String d : domains) {
            items.add(new EntryListAdapter.EntryItem(d, tab == TAB_BLOCKED
                    ? getString(R.string.block_allow_blocked_one) : getString(R.string.block_allow_allowed_one)));
        }
        adapter.update(items);
        // Set on each refresh because the empty-list wording depends on the tab.
        emptyView.setText(tab == TAB_BLOCKED ? R.string.block_allow_no_blocked : R.string.block_allow_no_allowed);
        // Loading is passed as false because the lists are read synchronously, so the state
        // depends only on how many rows matched.
        showState(ContentState.resolve(false, items.size()));
        // The shown tab's button is disabled so it reads as selected; the null check covers a
        // refresh before buildHeader has made the buttons.
        if (blockedTab != null) {
            blockedTab.setEnabled(tab != TAB_BLOCKED);
            allowedTab.setEnabled(tab != TAB_ALLOWED);
        }
    }

    /**
     * Read, change, save, refresh: the change only persists through saveCurrentList.
     */
    private void removeDomain(String domain) {
        Set<String> list = currentList();
        list.remove(domain);
        saveCurrentList(list);
        refresh();
    }

    private void promptAddDomain() {
        EditText input = new EditText(this);
        input.setHint(R.string.block_allow_add_hint);
        input.setSingleLine(true);
        new AlertDialog.Builder(this)
                .setTitle(tab == TAB_BLOCKED ? R.string.block_allow_add_blocked : R.string.block_allow_add_allowed)
                .setView(input)
                .setPositiveButton(R.string.add, (dialog, which) -> {
                    // cleanDomain normalises the input, so "*.Ads.Example.COM." is stored as
                    // "ads.example.com"; null means it is not a bare domain.
                    String domain = BlockAllowLists.cleanDomain(input.getText().toString());
                    if (domain == null) {
                        Toast.makeText(this, R.string.block_allow_invalid, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Checks run in order (invalid, already on this list, on the other list), and
                    // each stops with a toast before anything is saved.
                    Set<String> list = currentList();
                    if (list.contains(domain)) {
                        Toast.makeText(this, R.string.block_allow_duplicate, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (otherList().contains(domain)) {
                        Toast.makeText(this, R.string.block_allow_on_other_list, Toast.LENGTH_LONG).show();
                        return;
                    }
                    list.add(domain);
                    saveCurrentList(list);
                    refresh();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void importFrom(android.net.Uri uri) {
        // readLine accepts line feed, carriage return or both as line endings; rejoining with a
        // single line feed gives importInto the one separator it splits on.
        StringBuilder text = new StringBuilder();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) return;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) text.append(line).append('\n');
            r.close();
        } catch (Exception e) {
            Toast.makeText(this, R.string.block_allow_import_failed, Toast.LENGTH_LONG).show();
            return;
        }
        Set<String> list = currentList();
        // importInto adds straight into list, skipping anything invalid, already present or on the
        // other list; the set is saved even when nothing was added.
        BlockAllowLists.ImportResult result = BlockAllowLists.importInto(text.toString(), list, otherList());
        saveCurrentList(list);
        refresh();
        Toast.makeText(this, getString(R.string.block_allow_import_result, result.added, result.skipped),
                Toast.LENGTH_LONG).show();
    }

    private void exportTo(android.net.Uri uri) {
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) return;
            // Writes the whole active list, not the filtered view, as sorted UTF-8 lines.
            out.write(BlockAllowLists.exportText(currentList()).getBytes("UTF-8"));
            out.close();
            Toast.makeText(this, R.string.block_allow_exported, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.block_allow_export_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** Drive list/empty/loading visibility from a [ContentState]. */
    private void showState(ContentState.State state) {
        switch (state) {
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
            // Any state other than LOADING or EMPTY shows the list.
            default:
                loadingView.setVisibility(View.GONE);
                entryList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                break;
        }
    }
}
