/*
 * The settings home: lists the six SettingsCatalog categories with their icons and searches the
 * catalogue as the user types. A blank search shows the categories; otherwise the matching
 * categories come first, then the matching entries, each under its category's title. A tap opens
 * SettingsCategoryActivity on the category, and for an entry also scrolls to that entry's row.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Settings home with search.
 */
public class SettingsActivity extends Activity {

    private LinearLayout list;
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
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings);
        list = findViewById(R.id.settingsList);
        EditText search = findViewById(R.id.searchSettings);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) { show(s.toString()); }
        });
        show("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) recreate();
    }

    /** Rebuilds the list for the query; a blank query lists every category. */
    private void show(String query) {
        list.removeAllViews();
        boolean blank = query.trim().isEmpty();
        List<SettingsCatalog.Category> categories = blank
                ? SettingsCatalog.CATEGORIES : SettingsCatalog.searchCategories(query);
        for (SettingsCatalog.Category category : categories) {
            LinearLayout row = SettingsRows.textRow(this, category.title, category.summary);
            ImageView icon = new ImageView(this);
            icon.setImageResource(getResources().getIdentifier(
                    GlyphIcons.categoryIcon(category.id), "drawable", getPackageName()));
            icon.setBackgroundResource(R.drawable.icon_well);
            int well = SettingsRows.dp(this, GlyphIcons.WELL_DP);
            int pad = SettingsRows.dp(this, 8);
            icon.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(well, well);
            lp.rightMargin = SettingsRows.dp(this, 16);
            row.addView(icon, 0, lp);
            row.setOnClickListener(v -> open(category.id, null));
            SettingsRows.addRow(this, list, row);
        }
        if (blank) return;
        for (SettingsCatalog.Entry entry : SettingsCatalog.searchEntries(query)) {
            SettingsCatalog.Category category = SettingsCatalog.categoryById(entry.categoryId);
            LinearLayout row = SettingsRows.textRow(this, entry.title,
                    category == null ? entry.description : category.title);
            row.setOnClickListener(v -> open(entry.categoryId, entry.id));
            SettingsRows.addRow(this, list, row);
        }
        if (list.getChildCount() == 0) {
            TextView none = new TextView(this);
            none.setText(R.string.settings_no_results);
            none.setTextSize(16);
            none.setTextColor(SettingsRows.secondary(this));
            int pad = SettingsRows.dp(this, 16);
            none.setPadding(pad, pad, pad, pad);
            list.addView(none);
        }
    }

    private void open(String categoryId, String entryId) {
        Intent intent = new Intent(this, SettingsCategoryActivity.class)
                .putExtra(SettingsCategoryActivity.EXTRA_CATEGORY_ID, categoryId);
        if (entryId != null) intent.putExtra(SettingsCategoryActivity.EXTRA_ENTRY_ID, entryId);
        startActivity(intent);
    }
}
