/*
 * Lists saved bookmarks, filtered by a folder choice and a search query, and lets the user open,
 * delete, tag, move, export and import them and manage folders. Every change is written through
 * Stores or the encoded BookmarkFolders data and then calls refresh, which rebuilds the spinner
 * from storage and reloads the list with the current shownFolder and query. The first load runs on
 * a background thread and posts its result to the UI thread, which drops it once a reload has come
 * first; later reloads run on the UI thread.
 * Tags for all bookmarks live in one "bookmark_tags" string setting that StoredLists reads and rewrites.
 * Opening a bookmark passes its URL to MainActivity and finishes this screen.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Bookmarks. Opening one hands the URL to the main browser and closes this
 * screen.
 *
 * Bookmarks can be filed into folders (BookmarkFolders): the spinner narrows
 * the list to one folder (or shows only unfiled bookmarks), long-press moves a
 * bookmark between folders, and the folder button manages folders themselves
 * (create/rename/delete).
 */
public class BookmarksActivity extends Activity {
 /**
  * Holds the rows on screen; every reload replaces its contents through update().
  */
 private EntryListAdapter adapter;
 private ListView entryList;
 private TextView emptyView;
 private View loadingView;
 /**
  * themeDarkAtCreate and uiScaleAtCreate record the look at creation so onResume can detect a
  * change.
  */
 private boolean themeDarkAtCreate;
 private float uiScaleAtCreate;
 private Spinner folderSpinner;
 /** Folder list backing the spinner entries after the fixed ones. */
 private java.util.List<BookmarkFolders.Folder> folders = new java.util.ArrayList<>();
 /** Folder filter: "" = all bookmarks, null = unfiled only, else a folder id. */
 private String shownFolder = "";
 /** Current text-search / tag-filter query, empty shows everything in folder. */
 private String query = "";

 /**
  * Passes super the context returned by Appearance.wrapBaseContext, so the activity runs on the
  * wrapped context from the start.
  */
 @Override protected void attachBaseContext(Context base) {
  super.attachBaseContext(Appearance.wrapBaseContext(base));
 }

 @Override protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  // Captured before any UI is built; onResume compares the current values against these.
  themeDarkAtCreate = Appearance.isDarkNow(this);
  uiScaleAtCreate = Stores.getUiTextScale(this);
  setContentView(R.layout.activity_list);
  setTitle(R.string.bookmarks);
  entryList = findViewById(R.id.entryList);
  emptyView = findViewById(R.id.emptyView);
  loadingView = findViewById(R.id.loadingView);
  emptyView.setText(R.string.no_bookmarks);
  // Must run before any refresh, because it creates folderSpinner, which refreshFolderSpinner and
  // every later refresh read.
  buildFolderHeader();
  adapter = new EntryListAdapter(new ArrayList<>(), new EntryListAdapter.Listener() {
   @Override public void onOpen(EntryListAdapter.EntryItem item) { openUrl(item.url); }
   // Deletion is keyed by URL, then the whole list is rebuilt so the folder and query filters are
   // applied again.
   @Override public void onDelete(EntryListAdapter.EntryItem item) {
    Stores.removeBookmark(BookmarksActivity.this, item.url);
    refresh();
   }
  });
  entryList.setAdapter(adapter);

  // Returning true consumes the long press, so it does not also count as a tap that opens the
  // bookmark.
  entryList.setOnItemLongClickListener((parent, view, position, id) -> {
   EntryListAdapter.EntryItem item = adapter.getItem(position);
   if (item != null) showMoveDialog(item);
   return true;
  });
  // The loading view stays up until the background thread posts its items back; the adapter itself
  // is only touched on the UI thread.
  showState(ContentState.State.LOADING);
  new Thread(() -> {
   java.util.List<EntryListAdapter.EntryItem> items = loadItems();
   runOnUiThread(() -> {
    // A refresh since then (onResume, a query, a folder) has shown a newer list and left the
    // loading state; this older result is dropped.
    if (loadingView.getVisibility() != View.VISIBLE) return;
    adapter.update(items);
    showState(ContentState.resolve(false, items.size()));
   });
  }).start();
 }

 @Override protected void onResume() {
  super.onResume();
  // A changed theme or text scale rebuilds the activity, and the return skips a refresh on an
  // instance about to be discarded; otherwise the spinner and list reload so changes saved
  // elsewhere appear.
  if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) { recreate(); return; }
  refresh();
 }

 /** Export/import entry points for bookmarks as an HTML file. */
 @Override public boolean onCreateOptionsMenu(Menu menu) {
  // Item ids 1 and 2 are the ones onOptionsItemSelected checks for.
  menu.add(0, 1, 0, "Export bookmarks (HTML)");
  menu.add(0, 2, 0, "Import bookmarks (HTML)");
  return true;
 }

 /**
  * Request codes that onActivityResult uses to tell an export result from an import result.
  */
 private static final int REQ_EXPORT = 41, REQ_IMPORT = 42;

 @Override public boolean onOptionsItemSelected(MenuItem item) {
  if (item.getItemId() == 1) {
   // Asks the system picker for a new HTML document to write into, suggesting the name
   // bookmarks.html; the chosen URI arrives in onActivityResult.
   android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT);
   i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
   i.setType("text/html");
   i.putExtra(android.content.Intent.EXTRA_TITLE, "bookmarks.html");
   startActivityForResult(i, REQ_EXPORT);
   return true;
  }
  if (item.getItemId() == 2) {
   android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
   i.addCategory(android.content.Intent.CATEGORY_OPENABLE);
   // Any file type may be picked, so files whose reported type is not HTML still appear; the
   // parser decides what it can read.
   i.setType("*/*");
   startActivityForResult(i, REQ_IMPORT);
   return true;
  }
  return super.onOptionsItemSelected(item);
 }

 @Override protected void onActivityResult(int req, int result, android.content.Intent data) {
  super.onActivityResult(req, result, data);
  // A cancelled picker or a result without a URI ends here with no message.
  if (result != RESULT_OK || data == null || data.getData() == null) return;
  try {
   if (req == REQ_EXPORT) {
    java.util.List<String[]> rows = new java.util.ArrayList<>();
    // Exports every stored bookmark, ignoring the current folder and search filters, as title and
    // URL pairs.
    for (Stores.Bookmark b : Stores.getBookmarks(this)) rows.add(new String[]{b.title, b.url});
    java.io.OutputStream out = getContentResolver().openOutputStream(data.getData());
    // The stream is closed also when writing fails.
    try { out.write(StoredLists.bookmarksHtml(rows).getBytes("UTF-8")); } finally { out.close(); }
    Toast.makeText(this, "Bookmarks exported", Toast.LENGTH_SHORT).show();
   } else if (req == REQ_IMPORT) {
    java.io.InputStream in = getContentResolver().openInputStream(data.getData());
    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    // Reads the whole document into memory in 8 KB chunks before parsing, since the parser takes
    // one string.
    byte[] chunk = new byte[8192]; int n;
    try { while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n); } finally { in.close(); }
    int added = 0;
    // Each parsed pair is title then URL. Only adds for which Stores.addBookmark returns true are
    // counted, so the toast reports 3 when 5 entries were parsed and 2 were refused.
    for (String[] b : StoredLists.parseBookmarksHtml(buf.toString("UTF-8")))
     if (Stores.addBookmark(this, b[0], b[1])) added++;
    Toast.makeText(this, "Imported " + added + " bookmarks", Toast.LENGTH_SHORT).show();
    refresh();
   }
  } catch (Exception e) {
   // Any failure in either branch, from opening the stream to parsing, ends in this one generic
   // message.
   Toast.makeText(this, "That did not work", Toast.LENGTH_LONG).show();
  }
 }

 /** Header above the list: folder spinner with the folders button, then the search box. */
 private void buildFolderHeader() {
  LinearLayout header = findViewById(R.id.headerContainer);
  header.setVisibility(View.VISIBLE);
  // Padding is in pixels: 30 on the left, top and right, none at the bottom, so the list sits
  // right under the header.
  header.setPadding(30, 30, 30, 0);
  LinearLayout row = new LinearLayout(this);
  row.setOrientation(LinearLayout.HORIZONTAL);
  folderSpinner = new Spinner(this);
  // Zero width with weight 1 lets the spinner take all the width the folders button leaves free.
  LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		  0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
  folderSpinner.setLayoutParams(lp);
  folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
   @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    String picked;
    if (pos == 0) picked = "";            // All bookmarks
    else if (pos == 1) picked = null;     // Unfiled
    else {
     // Positions after the two fixed entries map to folders with an offset of two, so position 3
     // selects folders.get(1); a null entry falls back to showing everything.
     BookmarkFolders.Folder f = folders.get(pos - 2);
     picked = (f != null) ? f.id : "";
    }
    // The spinner also reports the selection refreshFolderSpinner restores after each adapter
    // swap, one layout later; that names the folder already shown and is ignored, since a refresh
    // here would swap the adapter again, frame after frame.
    if (java.util.Objects.equals(picked, shownFolder)) return;
    shownFolder = picked;
    refresh();
   }
   @Override public void onNothingSelected(AdapterView<?> parent) {}
  });
  Button manage = new Button(this);
  manage.setText(R.string.bookmark_folders);
  manage.setOnClickListener(v -> showManageFoldersDialog());
  row.addView(folderSpinner);
  row.addView(manage);
  header.addView(row);
  // Search/filter box — matches title, URL, and tags.
  android.widget.EditText search = new android.widget.EditText(this);
  search.setHint("Search bookmarks and tags");
  search.setSingleLine(true);
  search.addTextChangedListener(new android.text.TextWatcher() {
   @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
   @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
    // Every keystroke stores the text and reloads, so the list narrows as the user types.
    query = s == null ? "" : s.toString();
    refresh();
   }
   @Override public void afterTextChanged(android.text.Editable s) {}
  });
  header.addView(search);
  // Fills the spinner now that folderSpinner exists.
  refreshFolderSpinner();
 }

 /** Rebuilds the spinner: All bookmarks, Unfiled, then the folders. */
 private void refreshFolderSpinner() {
  // Folders are decoded from the raw stored string each time, so the spinner shows edits saved by
  // any dialog.
  BookmarkFolders.Store map = BookmarkFolders.Store.decode(Stores.getBookmarkFoldersRaw(this));
  folders = map.folders();
  java.util.List<String> labels = new ArrayList<>();
  labels.add(getString(R.string.bookmark_folder_all));
  labels.add(getString(R.string.bookmark_folder_unfiled));
  for (BookmarkFolders.Folder f : folders) labels.add(f.name);
  ArrayAdapter<String> ad = new ArrayAdapter<>(this,
		  android.R.layout.simple_spinner_item, labels);
  ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
  // Selects the entry of the folder being shown (All when it is gone), so the spinner's own
  // callback after the swap names the filter already in force.
  int keep = shownFolder == null ? 1 : 0;
  for (int i = 0; i < folders.size(); i++) if (folders.get(i).id.equals(shownFolder)) keep = i + 2;
  folderSpinner.setAdapter(ad);
  folderSpinner.setSelection(keep);
 }

 /**
  * Exactly one of the loading view, the list and the empty view is visible; any state other than
  * LOADING or EMPTY shows the list.
  */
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
   default:
    loadingView.setVisibility(View.GONE);
    entryList.setVisibility(View.VISIBLE);
    emptyView.setVisibility(View.GONE);
  }
 }

 /**
  * Called from both the background loader and the UI thread; it reads shownFolder and query as
  * they are at call time.
  */
 private java.util.List<EntryListAdapter.EntryItem> loadItems() {
  java.util.List<EntryListAdapter.EntryItem> list = new ArrayList<>();
  for (Stores.Bookmark b : Stores.getBookmarks(this)) {
   // Folder filter: null = unfiled only, "" = everything, else one folder.
   if (shownFolder == null ? !b.folder.isEmpty()
		   : !shownFolder.isEmpty() && !b.folder.equals(shownFolder)) continue;
   // Tags are looked up by URL in the single "bookmark_tags" setting and take part in the query
   // match.
   String tags = StoredLists.tagsFor(
		   Stores.getStringSetting(this,
				   "bookmark_tags", ""), b.url);
   if (!StoredLists.matchesQuery(b.title, b.url, tags, query)) continue;
   // A bookmark titled "News" tagged "work" is listed as "News  [work]", while the row still opens
   // and deletes by its URL.
   String label = tags.isEmpty() ? b.title : b.title + "  [" + tags + "]";
   list.add(new EntryListAdapter.EntryItem(label, b.url));
  }
  return list;
 }

 /**
  * Every change goes through this path: the spinner is rebuilt first so folder names are current,
  * then the filtered list, then the matching empty or list state.
  */
 private void refresh() {
  refreshFolderSpinner();
  java.util.List<EntryListAdapter.EntryItem> items = loadItems();
  adapter.update(items);
  showState(ContentState.resolve(false, items.size()));
 }

 /** Long-press a bookmark: edit its tags or move it to a folder (or "No folder"). */
 private void showMoveDialog(EntryListAdapter.EntryItem item) {
  // labels and ids are parallel lists, so the dialog's index picks the entry in both.
  BookmarkFolders.Store map = BookmarkFolders.Store.decode(Stores.getBookmarkFoldersRaw(this));
  java.util.List<String> labels = new ArrayList<>();
  java.util.List<String> ids = new ArrayList<>();
  labels.add("Edit tags");                  // id "\0tags" marks this action
  // A marker id for the tag editor; the click handler checks for it before any id is passed on as
  // a folder.
  ids.add("\0tags");
  labels.add(getString(R.string.bookmark_no_folder));
  // An empty id moves the bookmark out of every folder, the same value loadItems treats as
  // unfiled.
  ids.add("");
  for (BookmarkFolders.Folder f : map.folders()) {
   labels.add(f.name);
   ids.add(f.id);
  }
  new AlertDialog.Builder(this)
		  .setTitle(R.string.bookmark_move_title)
		  .setItems(labels.toArray(new String[0]), (d, which) -> {
		   String id = ids.get(which);
		   if ("\0tags".equals(id)) {
		    android.widget.EditText tagBox = new android.widget.EditText(this);
		    tagBox.setHint("Tags, separated by commas");
		    // Prefills the box with the bookmark's current tags.
		    tagBox.setText(StoredLists.tagsFor(
				    Stores.getStringSetting(this,
						    "bookmark_tags", ""), item.url));
		    new AlertDialog.Builder(this)
				    .setTitle("Bookmark tags").setView(tagBox)
				    .setPositiveButton("Save", (dd, ww) -> {
				     // Re-reads the setting at save time and writes the whole string back, with
				     // this URL's tags replaced through StoredLists.withTags.
				     Stores.setStringSetting(this, "bookmark_tags",
						     StoredLists.withTags(Stores.getStringSetting(
								     this, "bookmark_tags", ""),
								     item.url,
								     tagBox.getText().toString()));
				     refresh();
				    })
				    .setNegativeButton("Cancel", null).show();
		    // Returns so the tag action never reaches the folder move below.
		    return;
		   }
		   Stores.moveBookmarkToFolder(this, item.url, id);
		   refresh();
		  })
		  .setNegativeButton(R.string.cancel, null)
		  .show();
 }

 /** The folders button: create, rename, or delete folders. */
 private void showManageFoldersDialog() {
  // This decoded copy backs the list indices, and the click handler resolves the choice against
  // the same copy.
  BookmarkFolders.Store map = BookmarkFolders.Store.decode(Stores.getBookmarkFoldersRaw(this));
  java.util.List<String> labels = new ArrayList<>();
  labels.add(getString(R.string.bookmark_folder_new));
  for (BookmarkFolders.Folder f : map.folders()) labels.add(f.name);
  new AlertDialog.Builder(this)
		  .setTitle(R.string.bookmark_folders)
		  .setItems(labels.toArray(new String[0]), (d, which) -> {
		   // Index 0 is the fixed new-folder entry, so folder entries are offset by one.
		   if (which == 0) {
            promptNewFolder();
           } else {
            showFolderActionsDialog(map.folders().get(which - 1));
           }
		  })
		  .setNegativeButton(R.string.cancel, null)
		  .show();
 }

 private void promptNewFolder() {
  final android.widget.EditText input = new android.widget.EditText(this);
  input.setHint(R.string.bookmark_folder_name_hint);
  input.setSingleLine(true);
  new AlertDialog.Builder(this)
		  .setTitle(R.string.bookmark_folder_new)
		  .setView(input)
		  .setPositiveButton(R.string.create, (d, w) -> {
		   // Decodes storage again when the user confirms, so the change is applied to the latest
		   // saved folders.
		   BookmarkFolders.Store map = BookmarkFolders.Store
				   .decode(Stores.getBookmarkFoldersRaw(this));
		   // A null result from create means no folder was made, so nothing is saved and a toast
		   // tells the user.
		   if (map.create(input.getText().toString()) == null) {
            Toast.makeText(this, R.string.bookmark_folder_create_failed,
					Toast.LENGTH_LONG).show();
            return;
           }
		   Stores.setBookmarkFoldersRaw(this, map.encode());
		   refresh();
		  })
		  .setNegativeButton(R.string.cancel, null)
		  .show();
 }

 private void showFolderActionsDialog(final BookmarkFolders.Folder folder) {
  new AlertDialog.Builder(this)
		  .setTitle(folder.name)
		  .setItems(new String[]{getString(R.string.bookmark_folder_rename),
						  getString(R.string.bookmark_folder_delete)},
				  (d, which) -> {
				   if (which == 0) promptRenameFolder(folder);
				   else confirmDeleteFolder(folder);
				  })
		  .setNegativeButton(R.string.cancel, null)
		  .show();
 }

 private void promptRenameFolder(final BookmarkFolders.Folder folder) {
  final android.widget.EditText input = new android.widget.EditText(this);
  input.setText(folder.name);
  input.setSingleLine(true);
  new AlertDialog.Builder(this)
		  .setTitle(R.string.bookmark_folder_rename)
		  .setView(input)
		  .setPositiveButton(R.string.rename, (d, w) -> {
		   BookmarkFolders.Store map = BookmarkFolders.Store
				   .decode(Stores.getBookmarkFoldersRaw(this));
		   // Renames by id; when it returns false, nothing is written.
		   if (!map.rename(folder.id, input.getText().toString())) {
            Toast.makeText(this, R.string.bookmark_folder_rename_failed,
					Toast.LENGTH_LONG).show();
            return;
           }
		   Stores.setBookmarkFoldersRaw(this, map.encode());
		   refresh();
		  })
		  .setNegativeButton(R.string.cancel, null)
		  .show();
 }

 private void confirmDeleteFolder(final BookmarkFolders.Folder folder) {
  new AlertDialog.Builder(this)
		  .setTitle(getString(R.string.bookmark_folder_delete_title, folder.name))
		  .setMessage(R.string.bookmark_folder_delete_message)
		  .setPositiveButton(R.string.bookmark_folder_delete_move_out,
				  (d, w) -> deleteFolder(folder, BookmarkFolders.DELETE_MOVE_OUT))
		  .setNeutralButton(R.string.bookmark_folder_delete_too,
				  (d, w) -> deleteFolder(folder, BookmarkFolders.DELETE_DELETE_TOO))
		  .setNegativeButton(R.string.cancel, null)
		  .show();
 }

 private void deleteFolder(BookmarkFolders.Folder folder, int mode) {
  BookmarkFolders.Store map = BookmarkFolders.Store
		  .decode(Stores.getBookmarkFoldersRaw(this));
  // If the store refuses the delete, nothing changes, including the bookmarks.
  if (!map.delete(folder.id)) return;
  Stores.setBookmarkFoldersRaw(this, map.encode());
  // DELETE_DELETE_TOO deletes the folder's bookmarks; any other mode keeps them as unfiled.
  if (mode == BookmarkFolders.DELETE_DELETE_TOO) Stores.removeBookmarksInFolder(this, folder.id);
  else Stores.unfileBookmarksInFolder(this, folder.id);
  // A filter on the deleted folder would match nothing, so the view falls back to all bookmarks.
  if (folder.id.equals(shownFolder)) shownFolder = "";
  refresh();
 }

 private void openUrl(String url) {
  Intent intent = new Intent(this, MainActivity.class);
  // The URL travels to MainActivity in the "open_url" extra.
  intent.putExtra("open_url", url);
  // Brings an existing MainActivity to the front instead of stacking a new one.
  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  startActivity(intent);
  // Finishing removes this screen from the back stack, so Back from the browser does not return
  // here.
  finish();
 }
}
