/*
 * Lets the user view, create, edit, delete and apply network profiles, each pairing a network
 * match rule with firewall settings. Profiles are stored as one JSON string in Stores. Every read
 * goes through loadProfiles and every write through saveProfiles, so the activity keeps no list of
 * its own between calls. refresh rebuilds the rows from storage and marks the one whose id equals
 * the stored current id. A tapped row is mapped back to its profile by the name part of its title.
 * Applying a profile is handed to NetworkProfileWatcher, both on explicit use and when the active
 * profile is edited or deleted.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velnovio.browser.NetworkProfiles.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Network Profiles: lists the stored profiles (a network match rule plus the
 * firewall settings to apply) and lets the user toggle automatic switching.
 */
public class NetworkProfilesActivity extends Activity
{
    private ListView entryList;
    private TextView emptyView;
    private View loadingView;
    private EntryListAdapter adapter;
    /**
     * Captured in onCreate so onResume can tell whether the theme or text scale changed while the
     * screen was away and the activity must be recreated.
     */
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;

    @Override
    protected void attachBaseContext(Context base)
    {
        // Wrapping here, before any view is inflated, makes the whole activity, its layouts
        // included, use the context returned by Appearance.wrapBaseContext.
        super.attachBaseContext(Appearance.wrapBaseContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Taken before setContentView so the snapshot matches the appearance the layout is about
        // to be built with.
        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);
        setContentView(R.layout.activity_list);
        setTitle(R.string.network_profiles_title);

        entryList = findViewById(R.id.entryList);
        emptyView = findViewById(R.id.emptyView);
        loadingView = findViewById(R.id.loadingView);
        buildHeader();

        // The adapter starts empty and refresh fills it. Rows carry only display text, so both
        // callbacks resolve the row back to a profile by its title.
        adapter = new EntryListAdapter(new ArrayList<>(), new EntryListAdapter.Listener()
        {
            @Override
            public void onOpen(EntryListAdapter.EntryItem item)
            {
                // A null lookup, for example when no stored profile has that name any more, makes
                // the tap do nothing.
                Profile p = profileByTitle(item.title);
                if (p != null) showProfileActions(p);
            }

            @Override
            public void onDelete(EntryListAdapter.EntryItem item)
            {
                Profile p = profileByTitle(item.title);
                if (p != null) confirmDelete(p);
            }
        });
        entryList.setAdapter(adapter);

        refresh();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Returns right after recreate so refresh is not run on an instance that is about to be
        // replaced.
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate))
        {
            recreate();
            return;
        }
        // Reloading on every resume picks up changes made to the stored profiles or the current id
        // while this screen was in the background.
        refresh();
    }

    private void buildHeader()
    {
        LinearLayout wrap = findViewById(R.id.headerContainer);
        wrap.setVisibility(View.VISIBLE);
        // Padding is given in raw pixels, not density-independent units.
        wrap.setPadding(30, 30, 30, 0);
        wrap.setOrientation(LinearLayout.VERTICAL);

        TextView note = new TextView(this);
        note.setText(R.string.network_profiles_note);
        wrap.addView(note);

        wrap.addView(SettingsRows.switchRow(this,
                getString(R.string.network_profiles_auto_title),
                getString(R.string.network_profiles_auto_desc),
                Stores.isProfileAutoSwitchEnabled(this),
                (button, checked) ->
                {
                    // The flag is stored before applyCurrentNetwork runs, so the watcher sees
                    // switching enabled. Turning the switch off only stores the flag here. refresh
                    // follows the apply because the current profile id may have changed.
                    Stores.setProfileAutoSwitchEnabled(this, checked);
                    if (checked)
                    {
                        NetworkProfileWatcher.applyCurrentNetwork(this);
                        refresh();
                    }
                }));

        Button add = new Button(this);
        add.setText(R.string.network_profiles_add);
        // A null profile tells showEditDialog to create a new profile rather than edit one.
        add.setOnClickListener(v -> showEditDialog(null));
        wrap.addView(add);
    }

    private List<Profile> loadProfiles()
    {
        // Decoded from storage on every call, so each caller works from the latest saved state.
        return NetworkProfiles.decode(Stores.getNetworkProfilesJson(this));
    }

    private void saveProfiles(List<Profile> profiles)
    {
        // Overwrites the whole stored list with the given one.
        Stores.setNetworkProfilesJson(this, NetworkProfiles.encode(profiles));
    }

    private void refresh()
    {
        // Loading is synchronous here, so the loading view is simply hidden.
        loadingView.setVisibility(View.GONE);
        List<Profile> profiles = loadProfiles();
        String currentId = Stores.getCurrentProfileId(this);
        boolean manual = Stores.isProfileManualHold(this);
        List<EntryListAdapter.EntryItem> items = new ArrayList<>();
        for (Profile p : profiles)
        {
            String title = p.name;
            // Example: a current profile named Home under a manual hold is labelled "Home —
            // Current (Manual)", using the localized strings. profileByTitle cuts that suffix
            // to recover "Home".
            if (p.id.equals(currentId))
            {
                title += " — " + getString(R.string.network_profiles_current);
                if (manual) title += " (" + getString(R.string.network_profiles_manual) + ")";
            }
            String subtitle = NetworkProfiles.matchDescription(p) + " · "
                    + NetworkProfiles.settingsDescription(p);
            items.add(new EntryListAdapter.EntryItem(title, subtitle));
        }
        adapter.update(items);
        // The empty view and the list are toggled together so that exactly one of them is visible.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        entryList.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private Profile profileByTitle(String title)
    {
        if (title == null) return null;
        // The row label may carry a " — Current" / " — Current (Manual)" suffix; only that suffix
        // is cut, since a name may itself contain " — ".
        String current = " — " + getString(R.string.network_profiles_current);
        String manual = current + " (" + getString(R.string.network_profiles_manual) + ")";
        String name = title.endsWith(manual) ? title.substring(0, title.length() - manual.length())
                : title.endsWith(current) ? title.substring(0, title.length() - current.length()) : title;
        // Matching is by exact name. The edit dialog rejects duplicate names, so the first match
        // is the only one.
        for (Profile p : loadProfiles())
        {
            if (p.name.equals(name)) return p;
        }
        return null;
    }

    private void showProfileActions(Profile p)
    {
        new AlertDialog.Builder(this)
                .setTitle(p.name)
                .setMessage(NetworkProfiles.matchDescription(p) + "\n"
                        + NetworkProfiles.settingsDescription(p))
                .setPositiveButton(R.string.network_profiles_use, (d, w) ->
                {
                    // The third argument is true here, while the fallbacks in the delete and edit
                    // paths pass false.
                    NetworkProfileWatcher.applyProfile(this, p, true);
                    Toast.makeText(this,
                            getString(R.string.network_profiles_use_toast, p.name), Toast.LENGTH_SHORT).show();
                    refresh();
                })
                .setNeutralButton(R.string.edit, (d, w) -> showEditDialog(p))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void confirmDelete(Profile p)
    {
        // The count is checked against the stored list at tap time, so at least one profile always
        // remains after a delete and remaining.get(0) below has an element.
        List<Profile> profiles = loadProfiles();
        if (profiles.size() <= 1)
        {
            // Never delete the only remaining profile.
            Toast.makeText(this, R.string.network_profiles_delete_last, Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.network_profiles_delete_title, p.name))
                .setMessage(R.string.network_profiles_delete_body)
                .setPositiveButton(R.string.delete, (d, w) ->
                {
                    // The list is reloaded inside the click handler and filtered by id, not by
                    // name, so the delete acts on what is stored when the user confirms.
                    List<Profile> remaining = new ArrayList<>();
                    for (Profile other : loadProfiles()) if (!other.id.equals(p.id)) remaining.add(other);
                    // The shrunken list is saved before any fallback is applied, so storage no
                    // longer holds the deleted profile by then.
                    saveProfiles(remaining);
                    // If we just deleted the active profile, fall back to the new
                    // first profile so the device never keeps a gone profile's rules.
                    if (p.id.equals(Stores.getCurrentProfileId(this)))
                        NetworkProfileWatcher.applyProfile(this, remaining.get(0), false);
                    Toast.makeText(this,
                            getString(R.string.network_profiles_deleted, p.name), Toast.LENGTH_SHORT).show();
                    refresh();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Create (existing == null) or edit a profile via one dialog. */
    private void showEditDialog(final Profile existing)
    {
        // A null existing profile means create, and every prefill below is skipped.
        final boolean isEdit = existing != null;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 10, 30, 10);

        final EditText nameInput = new EditText(this);
        nameInput.setHint(R.string.network_profiles_name_hint);
        if (isEdit) nameInput.setText(existing.name);
        layout.addView(nameInput);

        final EditText ssidInput = new EditText(this);
        ssidInput.setHint(R.string.network_profiles_ssid_hint);
        if (isEdit && existing.ssid != null) ssidInput.setText(existing.ssid);
        layout.addView(ssidInput);

        TextView matchLabel = new TextView(this);
        matchLabel.setText(R.string.network_profiles_match_label);
        layout.addView(matchLabel);

        final RadioGroup matchGroup = new RadioGroup(this);
        final String[] matchValues = {
                "ssid",
                "any_wifi",
                "mobile",
                "any"
        };
        String[] matchLabels = {
                getString(R.string.network_profiles_match_ssid),
                getString(R.string.network_profiles_match_any_wifi),
                getString(R.string.network_profiles_match_mobile),
                getString(R.string.network_profiles_match_any)
        };
        for (int i = 0; i < matchValues.length; i++)
        {
            RadioButton b = new RadioButton(this);
            b.setText(matchLabels[i]);
            b.setTag(matchValues[i]);
            matchGroup.addView(b);
            // Pre-selects the stored match value. If the stored value is none of the four, no
            // button is checked, and the save handler then treats the match as "any".
            if (isEdit && matchValues[i].equals(existing.match)) b.setChecked(true);
        }
        // This relies on the buttons being added in matchValues order, where index 1 is
        // "any_wifi".
        if (!isEdit) ((RadioButton) matchGroup.getChildAt(1)).setChecked(true); // default: any Wi-Fi
        layout.addView(matchGroup);

        TextView modeLabel = new TextView(this);
        modeLabel.setText(R.string.network_profiles_mode_label);
        layout.addView(modeLabel);

        final RadioGroup modeGroup = new RadioGroup(this);
        RadioButton balanced = new RadioButton(this);
        balanced.setText(R.string.firewall_mode_balanced);
        balanced.setTag("balanced");
        modeGroup.addView(balanced);
        RadioButton strict = new RadioButton(this);
        strict.setText(R.string.firewall_mode_strict);
        strict.setTag("strict");
        modeGroup.addView(strict);
        // A stored mode that FirewallMode.isStrict does not accept shows as balanced, so saving
        // the dialog stores it as "balanced".
        if (isEdit && FirewallMode.isStrict(existing.mode)) strict.setChecked(true);
        else balanced.setChecked(true);
        layout.addView(modeGroup);

        final CheckBox blockDoh = new CheckBox(this);
        blockDoh.setText(R.string.network_profiles_block_doh);
        // New profiles start with both options unchecked.
        blockDoh.setChecked(isEdit && existing.blockDoh);
        layout.addView(blockDoh);

        final CheckBox failClosed = new CheckBox(this);
        failClosed.setText(R.string.network_profiles_fail_closed);
        failClosed.setChecked(isEdit && existing.failClosed);
        layout.addView(failClosed);

        new AlertDialog.Builder(this)
                .setTitle(isEdit ? R.string.network_profiles_edit_title : R.string.network_profiles_add)
                .setView(layout)
                .setPositiveButton(R.string.save, (d, w) ->
                {
                    // The checks run in this order: name, then SSID (only when the match is
                    // "ssid"), then name uniqueness. Each failure shows a toast and returns before
                    // anything is saved.
                    String name = nameInput.getText().toString().trim();
                    if (name.isEmpty())
                    {
                        Toast.makeText(this, R.string.network_profiles_need_name, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    View checked = matchGroup.findViewById(matchGroup.getCheckedRadioButtonId());
                    // Falls back to "any" when no match button is checked, which can happen when
                    // editing a profile whose stored match is not one of the four values.
                    String match = checked == null ? "any" : (String) checked.getTag();
                    // The SSID is read and stored whatever the match is; it is only validated for
                    // the "ssid" match.
                    String ssid = ssidInput.getText().toString().trim();
                    if ("ssid".equals(match) && !NetworkProfiles.isUsableSsid(ssid))
                    {
                        Toast.makeText(this, R.string.network_profiles_need_ssid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    View checkedMode = modeGroup.findViewById(modeGroup.getCheckedRadioButtonId());
                    String mode = checkedMode == null ? "balanced" : (String) checkedMode.getTag();

                    List<Profile> profiles = loadProfiles();
                    // Names must be unique because rows map back to profiles by name. While
                    // editing, the profile's own entry is skipped by id, so keeping the same name
                    // is allowed.
                    for (Profile other : profiles)
                    {
                        if (other.name.equals(name) && (!isEdit || !other.id.equals(existing.id)))
                        {
                            Toast.makeText(this, getString(R.string.network_profiles_name_taken, name),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // Editing keeps the existing id, so the stored current-profile id still points
                    // at this profile after the change.
                    String id = isEdit ? existing.id : null;
                    Profile updated = new Profile(id, name, match, ssid, mode,
                            blockDoh.isChecked(), failClosed.isChecked());
                    if (isEdit)
                    {
                        // Replaced in place, keeping the list order. The active-profile apply
                        // below runs before the list is saved.
                        for (int i = 0; i < profiles.size(); i++)
                            if (profiles.get(i).id.equals(existing.id)) profiles.set(i, updated);
                        // If we edited the active profile, apply the change right away.
                        if (existing.id.equals(Stores.getCurrentProfileId(this)))
                            NetworkProfileWatcher.applyProfile(this, updated, false);
                    }
                    else
                    {
                        // New profiles are appended after the existing ones.
                        profiles.add(updated);
                    }
                    saveProfiles(profiles);
                    refresh();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
