/*
 * Robolectric test of the top Settings list: six category rows, a tap on one starting
 * SettingsCategoryActivity with that category's id, and a search box that refills the same list as
 * the text changes. A search hit names both its category and its entry id; a query with no match
 * shows a single no-results line; clearing the text brings back the categories.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Opening Settings, searching it, and opening a category or an entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Casts assume each row is a LinearLayout whose last child is a LinearLayout of texts with the
     * title first.
     */
    private static String title(LinearLayout list, int i) {
        // Category rows start with the icon, so the title column is the row's last child.
        LinearLayout row = (LinearLayout) list.getChildAt(i);
        LinearLayout texts = (LinearLayout) row.getChildAt(row.getChildCount() - 1);
        return ((TextView) texts.getChildAt(0)).getText().toString();
    }

    @Test
    public void listsCategoriesSearchesAndOpensTheChosenRow() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        LinearLayout list = a.findViewById(R.id.settingsList);
        assertEquals(6, list.getChildCount());
        assertEquals("Account", title(list, 0));
        // The second row is the network category.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsCategoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("network", open.getStringExtra(SettingsCategoryActivity.EXTRA_CATEGORY_ID));

        EditText search = a.findViewById(R.id.searchSettings);
        // No submit is needed; the list is refilled as soon as the text is set.
        search.setText("Weekly summary");
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        open = shadowOf(a).getNextStartedActivity();
        assertEquals("network", open.getStringExtra(SettingsCategoryActivity.EXTRA_CATEGORY_ID));
        // A search row carries the entry id as well as its category, so the category screen can
        // point at that entry.
        assertEquals("weekly_summary", open.getStringExtra(SettingsCategoryActivity.EXTRA_ENTRY_ID));

        search.setText("qqqzzz");
        // No match still leaves one child, a plain TextView with the no-results string rather than
        // a row.
        assertEquals(1, list.getChildCount());
        assertEquals(a.getString(R.string.settings_no_results),
                ((TextView) list.getChildAt(0)).getText().toString());
        search.setText("");
        assertEquals(6, list.getChildCount());
    }
}
