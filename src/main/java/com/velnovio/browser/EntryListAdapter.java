/*
 * Backs a ListView with rows of a title and a second line of text, each with a delete button, and
 * reports a tap on a row or on its delete button to a Listener together with that row's item.
 * update swaps in a whole new item list and tells the list to redraw; row views are inflated once
 * and then recycled.
 */
package com.velnovio.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

public class EntryListAdapter extends BaseAdapter {

    public static final class EntryItem {
        public final String title;
        /**
         * The downloads screen puts a status detail line here rather than an address.
         */
        public final String url;

        public EntryItem(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    public interface Listener {
        void onOpen(EntryItem item);

        void onDelete(EntryItem item);
    }

    /**
     * Held by reference, not copied; update replaces it with the caller's list.
     */
    private List<EntryItem> entries;
    private final Listener listener;

    public EntryListAdapter(List<EntryItem> entries, Listener listener) {
        this.entries = entries;
        this.listener = listener;
    }

    public void update(List<EntryItem> updated) {
        entries = updated;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public EntryItem getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so it says nothing stable about an item across updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.item_entry, parent, false);
        }

        final EntryItem item = entries.get(position);
        TextView title = row.findViewById(R.id.entryTitle);
        TextView url = row.findViewById(R.id.entryUrl);
        ImageButton delete = row.findViewById(R.id.entryDelete);

        title.setText(item.title);
        url.setText(item.url);

        // Listeners are set on every bind, not only when a row is inflated, because a recycled row
        // would otherwise still report the item it showed before.
        row.setOnClickListener(v -> listener.onOpen(item));
        // A clickable row takes the whole touch, so its long press is handed on to the list's
        // OnItemLongClickListener here.
        row.setOnLongClickListener(v -> parent.showContextMenuForChild(v));
        delete.setOnClickListener(v -> listener.onDelete(item));

        return row;
    }
}
