/*
 * Android screen that lists saved pages. Each refresh reads the index string from Stores, decodes
 * it with SavedPages.Store, and fills an EntryListAdapter whose rows show the title, or the URL
 * when there is no title. A tapped row is mapped back to a Page by its position in the last
 * loaded list. It then either opens the snapshot file in MainActivity or, after confirmation,
 * removes the page from the index and deletes its file. The pages field is the state shared by
 * refresh and those callbacks.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved-pages list: one row per saved page (its title, or the origin
 * URL when untitled). Opening a row loads the snapshot in MainActivity;
 * deleting removes the index entry and its file.
 */
public class SavedPagesActivity extends Activity {

    private TextView emptyView;
    private View loadingView;
    private ListView entryList;
    private EntryListAdapter adapter;
    /**
     * The last list read by refresh; row callbacks search it, so it must match what the adapter
     * shows.
     */
    private List<SavedPages.Page> pages = new ArrayList<SavedPages.Page>();

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context through Appearance before any resources are loaded.
        super.attachBaseContext(Appearance.wrapBaseContext(base));
    }

    /**
     * Theme and text scale captured in onCreate, so onResume can tell whether either changed while
     * the screen was away.
     */
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);
        setContentView(R.layout.activity_list);
        setTitle(R.string.saved_pages);
        entryList = findViewById(R.id.entryList);
        emptyView = findViewById(R.id.emptyView);
        loadingView = findViewById(R.id.loadingView);
        emptyView.setText(R.string.no_saved_pages);

        adapter = new EntryListAdapter(new ArrayList<EntryListAdapter.EntryItem>(),
                new EntryListAdapter.Listener() {
                    @Override
                    public void onOpen(EntryListAdapter.EntryItem item) {
                        // Rows carry only a label and a url, so the page is found again by the
                        // tapped item's row, which also tells apart pages sharing a label.
                        SavedPages.Page page = findByItem(item);
                        if (page != null) openPage(page);
                    }

                    @Override
                    public void onDelete(EntryListAdapter.EntryItem item) {
                        SavedPages.Page page = findByItem(item);
                        if (page != null) deletePage(page);
                    }
                });
        entryList.setAdapter(adapter);
        // Fills the list at once; onResume refreshes it again.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates instead of refreshing when theme or scale changed, so the layout is inflated
        // with the new settings; returning skips work on a screen that is about to be replaced.
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) {
            recreate();
            return;
        }
        // Re-reads the index each time the screen comes back, picking up pages saved elsewhere.
        refresh();
    }

    /** Folder holding the saved page files. */
    public static File savedDir(Activity activity) {
        // Files live in the app's private files directory; openPage and deletePage both resolve
        // page.fileName against this folder.
        return new File(activity.getFilesDir(), "saved_pages");
    }

    private void refresh() {
        // Decoding never throws; bad lines are dropped, so a damaged index just shows fewer rows.
        SavedPages.Store store = SavedPages.Store.decode(Stores.getSavedPagesRaw(this));
        pages = store.pages();
        List<EntryListAdapter.EntryItem> entries = new ArrayList<EntryListAdapter.EntryItem>();
        for (SavedPages.Page page : pages) {
            // The label is the title, or the url when the title is empty; rows follow pages'
            // order, which findByItem relies on when mapping a row back.
            entries.add(new EntryListAdapter.EntryItem(
                    page.title.isEmpty() ? page.url : page.title, page.url));
        }
        adapter.update(entries);
        showState(ContentState.resolve(false, entries.size()));
    }

    private SavedPages.Page findByItem(EntryListAdapter.EntryItem item) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) return pages.get(i);
        }
        return null;
    }

    private void openPage(SavedPages.Page page) {
        File file = new File(savedDir(this), page.fileName);
        if (!file.exists()) {
            // The index lists the page but its file is gone.
            Toast.makeText(this, R.string.saved_page_missing, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // Reuse the existing MainActivity instead of stacking a new one.
        intent.putExtra("open_url", "file://" + file.getAbsolutePath());
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and hands it this
        // intent; finish then closes the list.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void deletePage(final SavedPages.Page page) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.saved_page_delete_title)
                .setMessage(getString(R.string.saved_page_delete_message,
                        page.title.isEmpty() ? page.url : page.title))
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    // Re-reads the stored index instead of using the in-memory list, so the write
                    // below starts from the latest stored string.
                    SavedPages.Store store = SavedPages.Store.decode(Stores.getSavedPagesRaw(this));
                    store.remove(page.id);
                    Stores.setSavedPagesRaw(this, store.encode());
                    File file = new File(savedDir(this), page.fileName);
                    // The index is written first; the file is deleted only if it still exists.
                    if (file.exists()) file.delete();
                    refresh();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showState(ContentState.State state) {
        // Exactly one of the three views is visible in each state.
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
            default:
                loadingView.setVisibility(View.GONE);
                entryList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                break;
        }
    }
}
