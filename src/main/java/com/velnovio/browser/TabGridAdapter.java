/*
 * Binds a list of BrowserTab objects to tab-switcher cards and reports taps back by list position.
 * The adapter keeps a reference to the caller's list, not a copy. After adding, closing or
 * reordering tabs, the caller passes the new list and current index to update(), which triggers a
 * rebind. getView then fills each card from one tab and rewires its click handlers to that
 * position. The Listener gets positions rather than tab objects, so they only mean something
 * against the list last given to the adapter.
 */
package com.velnovio.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TabGridAdapter extends BaseAdapter {

    public interface Listener {
        void onSelect(int index);

        void onClose(int index);
    }

    private List<BrowserTab> tabs;
    /**
     * Position of the active tab; the card at this position gets the highlighted background and an
     * accessibility label marking it current.
     */
    private int currentIndex;
    private final Listener listener;

    public TabGridAdapter(List<BrowserTab> tabs, int currentIndex, Listener l) {
        this.tabs = tabs;
        this.currentIndex = currentIndex;
        this.listener = l;
    }

    public void update(List<BrowserTab> tabs, int currentIndex) {
        this.tabs = tabs;
        this.currentIndex = currentIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public BrowserTab getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when a tab before this one is closed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context ctx = parent.getContext();
        // Reuses the recycled card when one is supplied, so every field below is set on each call
        // and nothing from the card's previous tab survives.
        View v = convertView != null ? convertView :
                LayoutInflater.from(ctx).inflate(R.layout.item_tab, parent, false);

        BrowserTab tab = tabs.get(position);
        ImageView thumb = v.findViewById(R.id.tabThumbnail);
        // A recycled bitmap cannot be drawn, so it is treated the same as having no thumbnail.
        if (tab.thumbnail != null && !tab.thumbnail.isRecycled()) {
            thumb.setImageBitmap(tab.thumbnail);
            thumb.setBackground(null);
            thumb.setVisibility(View.VISIBLE);
        } else {
            // No thumbnail yet: clear any image left over from a recycled view.
            thumb.setImageBitmap(null);
            thumb.setVisibility(View.VISIBLE);
        }

        ImageView favicon = v.findViewById(R.id.tabFavicon);
        if (tab.favicon != null && !tab.favicon.isRecycled()) {
            favicon.setImageBitmap(tab.favicon);
            favicon.setVisibility(View.VISIBLE);
        } else {
            // Hide it so a recycled view does not show another tab's favicon.
            favicon.setVisibility(View.GONE);
        }

        TextView title = v.findViewById(R.id.tabTitle);
        TextView url = v.findViewById(R.id.tabUrl);
        View privateStrip = v.findViewById(R.id.tabPrivateStrip);
        TextView privateBadge = v.findViewById(R.id.tabPrivateBadge);
        TextView mutedBadge = v.findViewById(R.id.tabMutedBadge);
        View badges = v.findViewById(R.id.tabBadges);
        ImageButton close = v.findViewById(R.id.tabClose);

        // An empty title shows the new-tab string, and the same fallback feeds both accessibility
        // labels below.
        title.setText(tab.title.isEmpty() ? ctx.getString(R.string.new_tab_title) : tab.title);
        // Subtitle text for the tab's URL comes from InternalPages.
        url.setText(InternalPages.tabSubtitle(tab.url));

        privateStrip.setVisibility(tab.privateTab ? View.VISIBLE : View.GONE);
        privateBadge.setVisibility(tab.privateTab ? View.VISIBLE : View.GONE);
        mutedBadge.setVisibility(tab.muted ? View.VISIBLE : View.GONE);
        // The badge row shows when either badge does; for example, a private tab that is not muted
        // shows the row with only the private badge.
        badges.setVisibility(tab.privateTab || tab.muted ? View.VISIBLE : View.GONE);

        v.setBackgroundResource(position == currentIndex ? R.drawable.tab_card_current_background
                : R.drawable.tab_card_background);

        String label = AccessibilityLabels.tabCardLabel(
                tab.title.isEmpty() ? ctx.getString(R.string.new_tab_title) : tab.title,
                position == currentIndex,
                tab.privateTab,
                tab.muted);
        v.setContentDescription(label);
        close.setContentDescription(AccessibilityLabels.tabCloseLabel(
                tab.title.isEmpty() ? ctx.getString(R.string.new_tab_title) : tab.title));

        // Handlers are replaced on every bind so a reused card reports its current position, not
        // the one it was first built for.
        v.setOnClickListener(view -> listener.onSelect(position));
        close.setOnClickListener(view -> listener.onClose(position));
        return v;
    }
}
