/*
 * Shows every download DownloadManager knows about as a list and lets the user open, share or
 * delete each one. Rows are read from DownloadManager on a background thread, turned into
 * DownloadsList.Entry objects sorted newest first, and handed back to the UI thread, which stores
 * them in entries and mirrors them into the adapter as title-and-detail items. Row taps and delete
 * buttons come back through the adapter's Listener and are matched to an entry by row, while
 * long-presses use the list position directly. Open, share and delete all reach DownloadManager
 * through the entry's id.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Downloads picker. A list of the downloads DownloadManager knows about,
 * newest first. Tapping one opens it in another app, long-pressing shares it,
 * and the row's delete button removes it.
 */
public class DownloadsActivity extends Activity {

    private ListView entryList;
    private TextView emptyView;
    private View loadingView;
    private EntryListAdapter adapter;
    /**
     * Replaced wholesale on the UI thread after each load, never changed in place; the adapter's
     * items are rebuilt from it in the same order, so a ListView position is also an index into
     * this list.
     */
    private List<DownloadsList.Entry> entries = new ArrayList<>();
    /**
     * Theme and text scale are captured at creation so onResume can tell whether either changed
     * while the screen was away and the activity must be rebuilt.
     */
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Appearance.wrapBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);
        setContentView(R.layout.activity_list);
        setTitle(R.string.downloads);

        entryList = findViewById(R.id.entryList);
        emptyView = findViewById(R.id.emptyView);
        loadingView = findViewById(R.id.loadingView);
        emptyView.setText(R.string.no_downloads);

        // The adapter starts with no rows; they arrive only when a background load finishes and
        // applyEntries runs.
        adapter = new EntryListAdapter(new ArrayList<>(), new EntryListAdapter.Listener() {
            @Override
            public void onOpen(EntryListAdapter.EntryItem item) {
                // Items carry only a title and a detail line, so the entry is found again by the
                // tapped item's row, which also tells apart downloads sharing a title.
                DownloadsList.Entry entry = findByItem(item);
                if (entry != null) {
                    openDownload(entry);
                }
            }

            @Override
            public void onDelete(EntryListAdapter.EntryItem item) {
                DownloadsList.Entry entry = findByItem(item);
                if (entry == null) {
                    return;
                }
                // Removal goes by the entry's DownloadManager id; the toast and reload follow even
                // when the service is unavailable, and the reload then shows whatever
                // DownloadManager still reports.
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm != null) {
                    dm.remove(entry.id);
                }
                Toast.makeText(DownloadsActivity.this, R.string.download_deleted, Toast.LENGTH_SHORT).show();
                refresh();
            }
        });
        entryList.setAdapter(adapter);
        // Tapping a row opens it (via EntryListAdapter's click binding);
        // long-pressing offers to share it to another app.
        entryList.setOnItemLongClickListener((parent, view, position, id) -> {
            // Indexing entries by the ListView position relies on applyEntries building items in
            // entries' order; returning true consumes the long-press so no tap is delivered after
            // it.
            DownloadsList.Entry entry = entries.get(position);
            if (entry != null) {
                shareDownload(entry);
            }
            return true;
        });

        // The loading view stays up until the first background query lands; the cursor query runs
        // on a worker thread, not the UI thread.
        showState(ContentState.State.LOADING);
        new Thread(() -> {
            List<DownloadsList.Entry> loaded = loadDownloads();
            // The worker only produces the new list; entries, the adapter and the views are
            // touched only back on the UI thread.
            runOnUiThread(() -> {
                entries = loaded;
                applyEntries();
                // resolve picks the state from the row count; showState treats anything other than
                // LOADING and EMPTY as showing the list.
                showState(ContentState.resolve(false, entries.size()));
            });
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so a second load starts alongside the first;
        // each sets a fresh list and the later one simply replaces the earlier.
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) {
            // recreate rebuilds the activity so the wrapped base context and layout take the new
            // theme or text scale; the reload then happens in the new instance.
            recreate();
        } else {
            refresh();
        }
    }

    /**
     * The same load as in onCreate but without switching to the loading state, so the current rows
     * stay visible until the new list replaces them.
     */
    private void refresh() {
        new Thread(() -> {
            List<DownloadsList.Entry> loaded = loadDownloads();
            runOnUiThread(() -> {
                entries = loaded;
                applyEntries();
                showState(ContentState.resolve(false, entries.size()));
            });
        }).start();
    }

    private void applyEntries() {
        List<EntryListAdapter.EntryItem> items = new ArrayList<>();
        for (DownloadsList.Entry entry : entries) {
            // The detail line goes in EntryItem's url slot, which the adapter shows as the row's
            // second line.
            items.add(new EntryListAdapter.EntryItem(entry.title, DownloadsList.detailLine(entry)));
        }
        adapter.update(items);
    }

    private DownloadsList.Entry findByItem(EntryListAdapter.EntryItem item) {
        // applyEntries builds the items in entries' order, so the item's row is its entry's index.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == item) {
                return entries.get(i);
            }
        }
        return null;
    }

    /**
     * Query DownloadManager for every download. Runs off the UI thread (a
     * cursor query). Newest first — DownloadsList.sortNewestFirst sorts it.
     */
    private List<DownloadsList.Entry> loadDownloads() {
        List<DownloadsList.Entry> out = new ArrayList<>();
        // With no DownloadManager the list is empty and the screen shows its empty state.
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            return out;
        }
        Cursor cursor = null;
        // The finally block closes the cursor on every path, including the early return and a
        // failure partway through reading.
        try {
            cursor = dm.query(new DownloadManager.Query());
            if (cursor == null) {
                return out;
            }
            // Each index is -1 when the cursor lacks that column; the ternaries below then fall
            // back to defaults, and a missing status becomes STATUS_FAILED so that row can never
            // be opened or shared.
            int idCol = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
            int titleCol = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int uriCol = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            int statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int soFarCol = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalCol = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int timeCol = cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
            while (cursor.moveToNext()) {
                out.add(new DownloadsList.Entry(
                        idCol < 0 ? 0L : cursor.getLong(idCol),
                        titleCol < 0 ? "" : cursor.getString(titleCol),
                        uriCol < 0 ? "" : cursor.getString(uriCol),
                        statusCol < 0 ? DownloadsList.STATUS_FAILED : cursor.getInt(statusCol),
                        soFarCol < 0 ? 0L : cursor.getLong(soFarCol),
                        totalCol < 0 ? 0L : cursor.getLong(totalCol),
                        timeCol < 0 ? 0L : cursor.getLong(timeCol)));
            }
        } catch (Exception ignored) {
            // Keep whatever rows were read before the failure.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Rows kept from a failed read are sorted like a complete list.
        return DownloadsList.sortNewestFirst(out);
    }

    /** Open a finished download in another app, or say why it cannot open yet. */
    private void openDownload(DownloadsList.Entry entry) {
        // Only a successful download opens; pending, running, paused, failed and unknown statuses
        // all get the not-ready toast.
        if (!DownloadsList.isOpenable(entry.status)) {
            Toast.makeText(this, R.string.download_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            return;
        }
        try {
            // A content URI this app can hand to another app.
            Uri uri = dm.getUriForDownloadedFile(entry.id);
            if (uri == null) {
                Toast.makeText(this, R.string.download_not_ready, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType(entry));
            // The read grant lets the receiving app open this content URI without needing access
            // of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException noApp) {
            Toast.makeText(this, R.string.download_no_app, Toast.LENGTH_LONG).show();
        } catch (Exception openFailed) {
            Toast.makeText(this, R.string.download_open_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** Share a finished download to any app (ACTION_SEND). */
    private void shareDownload(DownloadsList.Entry entry) {
        // The same gate as openDownload, but a null URI or any failure later on ends silently
        // instead of showing a toast.
        if (!DownloadsList.isOpenable(entry.status)) {
            Toast.makeText(this, R.string.download_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) {
            return;
        }
        try {
            Uri uri = dm.getUriForDownloadedFile(entry.id);
            if (uri == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType(entry));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // EXTRA_STREAM carries the content URI and the chooser asks the user for a target each
            // time.
            startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
        } catch (Exception shareFailed) {
            // sharing is best-effort; failures are ignored
        }
    }

    /** Best-effort MIME type from the downloaded file's name. */
    private String mimeType(DownloadsList.Entry entry) {
        // Lower-casing with Locale.US keeps the extension check stable under locales with unusual
        // case rules; for example "Report.PDF" becomes "report.pdf" and maps to application/pdf.
        // The type comes from the title, not from the stored file.
        String name = entry.title.toLowerCase(Locale.US);
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".gif")) return "image/gif";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".txt")) return "text/plain";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
        return "*/*"; // unknown: let the chooser offer anything
    }

    private void showState(ContentState.State state) {
        // After each call exactly one of the loading view, the list and the empty text is visible.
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
