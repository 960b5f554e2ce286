/*
 * Shows a screen with Export and Import buttons and moves a backup between the device stores and a
 * document the user picks. Export asks for an optional passphrase and holds it across the
 * create-document picker. It then encodes a snapshot from readBackupData and encrypts it when a
 * passphrase was given. Import reads the picked file, asks for a passphrase if the content is
 * encrypted, then parses it and plans it against a fresh readExisting snapshot. On conflicts the
 * user picks which side wins before applyPlan writes. readExisting and applySetting share the
 * setting keys, so a key added to one needs the other.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Export and import of bookmarks, folders, domain, app and IP lists and settings
 * in one file.
 *
 * <p>The import plan comes from {@link BackupRestore}; this activity moves bytes
 * between the document picker and there. When the plan has conflicts, the user
 * chooses between the backup's version and the one on the device.</p>
 *
 * <p>Encryption is optional and handled by {@link BackupCrypto}; {@link BackupRestore}
 * only ever sees plaintext.</p>
 */
public class BackupActivity extends Activity {

    /**
     * These codes tell onActivityResult which picker returned; they only need to differ from each
     * other.
     */
    private static final int REQUEST_EXPORT = 3102;
    private static final int REQUEST_IMPORT = 3101;

    private TextView resultView;
    /**
     * Set in the export dialog and read by exportTo after the create-document picker returns, kept
     * across recreation through the saved state; null or empty means the plain file is written.
     */
    private String pendingPassphrase;
    /**
     * Snapshots taken in onCreate, so onResume can tell whether the stored appearance or text size
     * changed while this screen was away.
     */
    private boolean themeDarkAtCreate;
    private float uiScaleAtCreate;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping must happen here, before onCreate builds any views, so every resource lookup
        // sees the forced night mode and text scale.
        super.attachBaseContext(Appearance.wrapBaseContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);
        // A screen recreated while the create-document picker was open gets its passphrase back.
        if (savedInstanceState != null) {
            pendingPassphrase = savedInstanceState.getString("pendingPassphrase");
        }

        setTitle(R.string.backup_title);

        // The layout is built in code: the ScrollView holds a single vertical LinearLayout, and
        // every control is added to that.
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = SettingsRows.dp(this, 16);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);

        TextView intro = new TextView(this);
        intro.setText(R.string.backup_intro);
        intro.setTextSize(16);
        intro.setTextColor(SettingsRows.text(this));
        root.addView(intro);

        Button export = new Button(this);
        export.setText(R.string.backup_export);
        export.setMinHeight(SettingsRows.dp(this, 48));
        export.setOnClickListener(v -> startExport());
        root.addView(spaced(export));

        Button importBtn = new Button(this);
        importBtn.setText(R.string.backup_import);
        importBtn.setMinHeight(SettingsRows.dp(this, 48));
        importBtn.setOnClickListener(v -> startImport());
        root.addView(spaced(importBtn));

        // Kept as a field because showResult writes the import summary into it after the dialogs
        // close.
        resultView = new TextView(this);
        resultView.setTextSize(16);
        resultView.setTextColor(SettingsRows.secondary(this));
        root.addView(spaced(resultView));

        TextView hint = new TextView(this);
        hint.setText(R.string.backup_note);
        hint.setTextSize(14);
        hint.setTextColor(SettingsRows.secondary(this));
        root.addView(spaced(hint));

        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // recreate runs attachBaseContext again, so a theme or text size changed elsewhere is
        // picked up by rebuilding this screen.
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) recreate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pendingPassphrase", pendingPassphrase);
    }

    /**
     * Gives the view full width and a 12dp top margin, then returns the same view so the call can
     * sit inside addView.
     */
    private View spaced(View v) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = SettingsRows.dp(this, 12);
        v.setLayoutParams(lp);
        return v;
    }

    // ── Export ───────────────────────────────────────────────────────────────

    private void startExport() {
        // Optional: an empty passphrase writes the plain file.
        EditText pass = new EditText(this);
        pass.setHint("Passphrase (leave empty for a plain backup)");
        pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Cancel dismisses without opening a picker, so no file is created and pendingPassphrase
        // keeps its previous value.
        new AlertDialog.Builder(this)
                .setTitle("Encrypt this backup?")
                .setMessage("Set a passphrase to encrypt the backup file (AES-256). "
                        + "You will need it to restore. Leave empty for the plain file as before.")
                .setView(pass)
                .setPositiveButton("Continue", (d, w) -> {
                    // The passphrase is read as a String now, before the picker opens, because the
                    // dialog and its EditText are gone by the time exportTo runs.
                    pendingPassphrase = pass.getText().toString();
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("text/plain");
                    // Only a suggested name; the encrypted and the plain output both use
                    // text/plain, so the same picker type covers both.
                    i.putExtra(Intent.EXTRA_TITLE, BackupRestore.FILE_NAME);
                    startActivityForResult(i, REQUEST_EXPORT);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void startExportPlain() {
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, BackupRestore.FILE_NAME);
        startActivityForResult(i, REQUEST_EXPORT);
    }

    private void startImport() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/plain");
        startActivityForResult(i, REQUEST_IMPORT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a URI ends here silently, with nothing written or
        // read.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == REQUEST_EXPORT) exportTo(uri);
        else if (requestCode == REQUEST_IMPORT) importFrom(uri);
    }

    private void exportTo(Uri uri) {
        // Day, abbreviated month and four-digit year, fixed to Locale.UK so the month name does
        // not follow the device language.
        String date = new SimpleDateFormat("d MMM yyyy", Locale.UK).format(new Date());
        String plain = BackupRestore.encode(readBackupData(), date);
        String out = plain;
        // Encryption runs only for a non-empty passphrase; otherwise the encoded text is written
        // exactly as produced.
        if (pendingPassphrase != null && !pendingPassphrase.isEmpty()) {
            try {
                out = BackupCrypto.encrypt(plain, pendingPassphrase.toCharArray());
            } catch (Exception e) {
                Toast.makeText(this, R.string.backup_export_failed, Toast.LENGTH_LONG).show();
                return;
            }
        }
        pendingPassphrase = null;
        // The try closes the stream also when writing fails; on success it is closed before the
        // toast, so a failed close is reported as a failed export.
        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
            // If the provider gives no stream, the method returns with no file content and no
            // toast.
            if (os == null) return;
            // Written as UTF-8, matching the UTF-8 reader in importFrom, so non-ASCII titles
            // survive a round trip.
            os.write(out.getBytes("UTF-8"));
            os.close();
            Toast.makeText(this, R.string.backup_exported, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.backup_export_failed, Toast.LENGTH_LONG).show();
        }
    }

    // ── Import ───────────────────────────────────────────────────────────────

    private void importFrom(Uri uri) {
        // Lines are re-joined with '\n', so CRLF files come out with LF endings and the last line
        // always ends in a newline.
        StringBuilder sb = new StringBuilder();
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            // A null stream returns quietly; try-with-resources still closes the stream on the
            // other paths, including exceptions.
            if (is == null) return;
            BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
        } catch (Exception e) {
            Toast.makeText(this, R.string.backup_import_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The whole text is checked; encrypted content goes through the passphrase dialog, while
        // anything else is parsed directly.
        if (BackupCrypto.isEncrypted(sb.toString())) {
            EditText pass = new EditText(this);
            pass.setHint("Backup passphrase");
            pass.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Captured in a final local so the dialog's callback can use it after this method has
            // returned.
            String content = sb.toString();
            new AlertDialog.Builder(this)
                    .setTitle("Encrypted backup")
                    .setMessage("Enter the passphrase this backup was encrypted with.")
                    .setView(pass)
                    .setPositiveButton("Decrypt", (d, w) -> {
                        String plain = BackupCrypto.decrypt(content,
                                pass.getText().toString().toCharArray());
                        // decrypt signals a wrong passphrase or damaged data with null, and in
                        // that case nothing reaches importParsed.
                        if (plain == null) {
                            Toast.makeText(this,
                                    "Wrong passphrase, or the file is damaged. Nothing was imported.",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        importParsed(plain);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
            // Stops here so the ciphertext is never parsed; the import continues only from the
            // Decrypt callback.
            return;
        }
        importParsed(sb.toString());
    }

    private void importParsed(String content) {
        BackupRestore.ParseResult parsed = BackupRestore.parse(content);
        BackupRestore.BackupData backup = parsed.data;
        // Nothing in the file could be read: it is not a backup, as an unreadable file is not.
        if (parsed.skipped + parsed.unknownSections > 0 && backup.bookmarks.isEmpty()
                && backup.folders.isEmpty() && backup.blockedDomains.isEmpty() && backup.allowedDomains.isEmpty()
                && backup.blockedApps.isEmpty() && backup.blockedIps.isEmpty() && backup.allowedIps.isEmpty()
                && backup.settings.isEmpty()) {
            Toast.makeText(this, R.string.backup_import_failed, Toast.LENGTH_LONG).show();
            return;
        }

        BackupRestore.Existing current = readExisting();
        // The first plan uses false. "Use backup" replans with true, while "keep mine" and the
        // no-conflict path apply this plan unchanged.
        BackupRestore.ImportPlan plan = BackupRestore.plan(backup, current, false);

        // Without conflicts the plan is applied at once and reported as keeping the device's
        // versions, matching the false flag.
        if (plan.conflicts.isEmpty()) {
            applyPlan(plan);
            showResult(plan, false);
            return;
        }

        StringBuilder detail = new StringBuilder();
        detail.append(getString(R.string.backup_conflict_message,
                plan.addedCount(), plan.skipped, plan.conflicts.size()));
        // At most five conflicts are listed. For example, eight conflicts give five bullet lines
        // and then "…and 3 more".
        int shown = 0;
        for (BackupRestore.Conflict c : plan.conflicts) {
            if (shown >= 5) break;
            detail.append("\n• ").append(c.entry).append(": ").append(c.detail);
            shown++;
        }
        if (plan.conflicts.size() > 5) {
            detail.append("\n• …and ").append(plan.conflicts.size() - 5).append(" more");
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.backup_conflict_title)
                .setMessage(detail.toString())
                .setPositiveButton(R.string.backup_use_backup, (d, w) -> {
                    // Reads the device state again rather than reusing current, so the replan sees
                    // the stores as they are when the button is pressed.
                    BackupRestore.ImportPlan resolved =
                            BackupRestore.plan(backup, readExisting(), true);
                    applyPlan(resolved);
                    showResult(resolved, true);
                })
                .setNegativeButton(R.string.backup_keep_mine, (d, w) -> {
                    applyPlan(plan);
                    showResult(plan, false);
                })
                .show();
    }

    /**
     * The same summary goes into resultView, where it stays, and into a long toast.
     */
    private void showResult(BackupRestore.ImportPlan plan, boolean usedBackup) {
        String text = getString(R.string.backup_import_result,
                plan.addedCount(), plan.skipped, plan.conflicts.size(),
                usedBackup ? getString(R.string.backup_used_backup) : getString(R.string.backup_kept_mine));
        resultView.setText(text);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // ── Reading ──────────────────────────────────────────────────────────────

    private BackupRestore.BackupData readBackupData() {
        // The export is built from the same reader that import compares against, so a setting read
        // here is exported and also checked for conflicts.
        BackupRestore.Existing e = readExisting();
        BackupRestore.BackupData b = new BackupRestore.BackupData();
        b.bookmarks.addAll(e.bookmarks);
        b.folders.addAll(e.folders);
        b.blockedDomains.addAll(e.blockedDomains);
        b.allowedDomains.addAll(e.allowedDomains);
        b.blockedApps.addAll(e.blockedApps);
        b.blockedIps.addAll(e.blockedIps);
        b.allowedIps.addAll(e.allowedIps);
        b.settings.putAll(e.settings);
        return b;
    }

    private BackupRestore.Existing readExisting() {
        BackupRestore.Existing e = new BackupRestore.Existing();
        for (Stores.Bookmark b : Stores.getBookmarks(this)) {
            e.bookmarks.add(new BackupRestore.Bookmark(b.title, b.url, b.folder));
        }
        // Folders are decoded from their stored raw form; only id and name are carried into the
        // backup.
        BookmarkFolders.Store folders = BookmarkFolders.Store.decode(Stores.getBookmarkFoldersRaw(this));
        for (BookmarkFolders.Folder f : folders.folders()) {
            e.folders.add(new BackupRestore.Folder(f.id, f.name));
        }
        e.blockedDomains.addAll(Stores.getCustomBlockedDomains(this));
        e.allowedDomains.addAll(Stores.getAllowedDomains(this));
        e.blockedApps.addAll(Stores.getBlockedApps(this));
        e.blockedIps.addAll(Stores.getBlockedIps(this));
        e.allowedIps.addAll(Stores.getAllowedIps(this));

        // Settings travel as strings: booleans as "true" or "false", which applySetting turns back
        // with Boolean.parseBoolean.
        putBoolean(e, "ad_block", Stores.isAdBlockEnabled(this));
        putBoolean(e, "popup_block", Stores.isPopupBlockEnabled(this));
        putBoolean(e, "do_not_track", Stores.isDntEnabled(this));
        putBoolean(e, "https_only", Stores.isHttpsOnlyEnabled(this));
        putBoolean(e, "block_third_party_cookies", Stores.isThirdPartyCookiesBlocked(this));
        putBoolean(e, "desktop_site_default", Stores.isDesktopSiteDefault(this));
        putBoolean(e, "clear_on_exit", Stores.isClearOnExitEnabled(this));
        putBoolean(e, "hide_toolbar_on_scroll", Stores.isHideToolbarOnScrollEnabled(this));
        putBoolean(e, "search_suggestions", Stores.isSearchSuggestionsEnabled(this));
        putBoolean(e, "force_dark", Stores.isForceDarkEnabled(this));
        putBoolean(e, "picture_in_picture", Stores.isPictureInPictureEnabled(this));
        putBoolean(e, "block_doh", Stores.isBlockDohEnabled(this));
        putBoolean(e, "fail_closed", Stores.isFailClosedEnabled(this));
        putBoolean(e, "weekly_summary", Stores.isWeeklySummaryEnabled(this));
        putBoolean(e, "background_security_checks", Stores.isSecurityChecksEnabled(this));
        // Privacy and security switches: all default on except fingerprint_resistance.
        String[] privacyKeys = {"https_upgrade", "strip_tracking_params", "global_privacy_control",
                "block_sensor_apis", "block_clipboard_read", "block_webrtc", "block_local_network",
                "lookalike_warn", "download_warn", "password_guard", "referrer_trim", "cname_cloaking",
                "anomaly_detection", "fingerprint_resistance"};
        // The default is true for every key except fingerprint_resistance. These keys have no case
        // in applySetting and are restored by its default branch only when listed in
        // BOOLEAN_SETTINGS.
        for (String k : privacyKeys) {
            putBoolean(e, k, Stores.getBoolSetting(this, k, !"fingerprint_resistance".equals(k)));
        }
        putBoolean(e, "profile_auto_switch", Stores.isProfileAutoSwitchEnabled(this));
        putBoolean(e, "crash_reports", Stores.isCrashReportEnabled(this));
        String network = Stores.getNetworkProfilesJson(this);
        // Null values are left out, so a backup can lack network_profiles, current_profile or
        // proxy_profiles entirely.
        if (network != null) e.settings.put("network_profiles", network);
        String currentProfile = Stores.getCurrentProfileId(this);
        if (currentProfile != null) e.settings.put("current_profile", currentProfile);
        e.settings.put("appearance", Stores.getAppearanceMode(this));
        e.settings.put("firewall_mode", Stores.getFirewallMode(this));
        e.settings.put("toolbar_position", Stores.getToolbarPosition(this));
        e.settings.put("search_engine", Stores.getSearchEngineId(this));
        // Numbers are stored as decimal strings; applySetting parses them and skips a value that
        // does not parse.
        e.settings.put("text_zoom", Integer.toString(Stores.getTextZoom(this)));
        e.settings.put("ui_text_size", Float.toString(Stores.getUiTextScale(this)));
        String proxyProfiles = Stores.getProxyProfilesJson(this);
        if (proxyProfiles != null) e.settings.put("proxy_profiles", proxyProfiles);
        e.settings.put("proxy_selection", Stores.getProxySelection(this));
        String custom = Stores.getCustomSearchUrl(this);
        // An empty custom search URL is left out, the same as a null one.
        if (custom != null && !custom.isEmpty()) e.settings.put("custom_search_url", custom);
        return e;
    }

    private void putBoolean(BackupRestore.Existing e, String key, boolean value) {
        e.settings.put(key, Boolean.toString(value));
    }

    // ── Applying ─────────────────────────────────────────────────────────────

    private void applyPlan(BackupRestore.ImportPlan plan) {
        // Folders are decoded once, changed in memory and written back in a single call after
        // every add and rename.
        BookmarkFolders.Store folders =
                BookmarkFolders.Store.decode(Stores.getBookmarkFoldersRaw(this));
        for (BackupRestore.Folder f : plan.foldersToAdd) {
            // restore tries to keep the backup's folder id; when it returns false, a new folder
            // with the same name is created instead.
            if (!folders.restore(f.id, f.name)) folders.create(f.name);
        }
        for (BackupRestore.Folder f : plan.foldersToRename) folders.rename(f.id, f.name);
        Stores.setBookmarkFoldersRaw(this, folders.encode());

        for (BackupRestore.Bookmark b : plan.bookmarksToAdd) {
            Stores.addBookmark(this, b.title, b.url, b.folder);
        }
        // An update removes by URL and adds again, so the URL keys the bookmark and the backup's
        // title and folder replace the device's.
        for (BackupRestore.Bookmark b : plan.bookmarksToUpdate) {
            Stores.removeBookmark(this, b.url);
            Stores.addBookmark(this, b.title, b.url, b.folder);
        }

        // Moves are written first; the lists below are then read again from storage, so their
        // writes keep the moved entries instead of overwriting them.
        applyDomainMoves(plan);

        // Lists are only merged: entries are added, and nothing already on the device is removed
        // here.
        Set<String> blocked = Stores.getCustomBlockedDomains(this);
        blocked.addAll(plan.blockedDomainsToAdd);
        Stores.setCustomBlockedDomains(this, blocked);

        Set<String> allowed = Stores.getAllowedDomains(this);
        allowed.addAll(plan.allowedDomainsToAdd);
        Stores.setAllowedDomains(this, allowed);

        Set<String> apps = Stores.getBlockedApps(this);
        apps.addAll(plan.blockedAppsToAdd);
        Stores.setBlockedApps(this, apps);

        Set<String> ips = Stores.getBlockedIps(this);
        ips.addAll(plan.blockedIpsToAdd);
        Stores.setBlockedIps(this, ips);

        Set<String> exemptIps = Stores.getAllowedIps(this);
        exemptIps.addAll(plan.allowedIpsToAdd);
        Stores.setAllowedIps(this, exemptIps);

        // Each setting goes through applySetting; a key it does not know and that is not in
        // BOOLEAN_SETTINGS is dropped.
        for (Map.Entry<String, String> s : plan.settingsToApply.entrySet()) {
            applySetting(s.getKey(), s.getValue());
        }
        // Storing a restored flag does not start or stop its scheduler, so bring the
        // weekly summary and background security checks in line with the new values.
        Map<String, String> applied = plan.settingsToApply;
        if (applied.containsKey("weekly_summary")) {
            // The stored value is read back rather than the plan's string, so the scheduler
            // follows whatever applySetting actually saved.
            if (Stores.isWeeklySummaryEnabled(this)) {
                WeeklySummaryScheduler.schedule(this);
            } else {
                WeeklySummaryScheduler.cancel(this);
            }
        }
        // Re-apply the restored proxy state so it takes effect now.
        if (applied.containsKey("proxy_profiles") || applied.containsKey("proxy_selection")) {
            ProxyControllerAndroid.apply(this);
        }
        if (applied.containsKey("background_security_checks")) {
            if (Stores.isSecurityChecksEnabled(this)) {
                SecurityCheckScheduler.schedule(this);
            } else {
                SecurityCheckScheduler.cancel(this);
            }
        }
    }

    /** Moves the plan's domains between the block and allow lists. */
    private void applyDomainMoves(BackupRestore.ImportPlan plan) {
        // Nothing to move means no storage reads or writes at all.
        if (plan.blockedDomainsToMove.isEmpty() && plan.allowedDomainsToMove.isEmpty()) return;
        Set<String> blocked = Stores.getCustomBlockedDomains(this);
        Set<String> allowed = Stores.getAllowedDomains(this);
        // Blocked moves run before allowed moves, so a domain listed in both ends up only in the
        // allow list.
        for (String d : plan.blockedDomainsToMove) {
            allowed.remove(d);
            blocked.add(d);
        }
        for (String d : plan.allowedDomainsToMove) {
            blocked.remove(d);
            allowed.add(d);
        }
        Stores.setCustomBlockedDomains(this, blocked);
        Stores.setAllowedDomains(this, allowed);
    }

    /** The applier is a static switch on the same keys the reader writes. */
    private void applySetting(String key, String value) {
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
        // null included, stores false.
        switch (key) {
            case "ad_block":            Stores.setAdBlockEnabled(this, Boolean.parseBoolean(value)); break;
            case "popup_block":         Stores.setPopupBlockEnabled(this, Boolean.parseBoolean(value)); break;
            case "do_not_track":        Stores.setDntEnabled(this, Boolean.parseBoolean(value)); break;
            case "https_only":          Stores.setHttpsOnlyEnabled(this, Boolean.parseBoolean(value)); break;
            case "block_third_party_cookies":
                Stores.setThirdPartyCookiesBlocked(this, Boolean.parseBoolean(value)); break;
            case "desktop_site_default": Stores.setDesktopSiteDefault(this, Boolean.parseBoolean(value)); break;
            case "clear_on_exit":       Stores.setClearOnExitEnabled(this, Boolean.parseBoolean(value)); break;
            case "hide_toolbar_on_scroll":
                Stores.setHideToolbarOnScrollEnabled(this, Boolean.parseBoolean(value)); break;
            case "search_suggestions":  Stores.setSearchSuggestionsEnabled(this, Boolean.parseBoolean(value)); break;
            case "force_dark":          Stores.setForceDarkEnabled(this, Boolean.parseBoolean(value)); break;
            case "picture_in_picture":  Stores.setPictureInPictureEnabled(this, Boolean.parseBoolean(value)); break;
            case "block_doh":           Stores.setBlockDohEnabled(this, Boolean.parseBoolean(value)); break;
            case "fail_closed":         Stores.setFailClosedEnabled(this, Boolean.parseBoolean(value)); break;
            case "weekly_summary":      Stores.setWeeklySummaryEnabled(this, Boolean.parseBoolean(value)); break;
            case "background_security_checks":
                Stores.setSecurityChecksEnabled(this, Boolean.parseBoolean(value)); break;
            case "profile_auto_switch": Stores.setProfileAutoSwitchEnabled(this, Boolean.parseBoolean(value)); break;
            case "crash_reports":       Stores.setCrashReportEnabled(this, Boolean.parseBoolean(value)); break;
            case "network_profiles":    Stores.setNetworkProfilesJson(this, value); break;
            case "current_profile":     Stores.setCurrentProfileId(this, value); break;
            case "appearance":          Stores.setAppearanceMode(this, value); break;
            case "firewall_mode":       Stores.setFirewallMode(this, value); break;
            case "toolbar_position":    Stores.setToolbarPosition(this, value); break;
            case "search_engine":       Stores.setSearchEngineId(this, value); break;
            case "text_zoom":
                // A value that is not a valid number leaves the current setting untouched.
                try { Stores.setTextZoom(this, Integer.parseInt(value)); }
                catch (NumberFormatException ignored) {} break;
            case "ui_text_size":
                try { Stores.setUiTextScale(this, Float.parseFloat(value)); }
                catch (NumberFormatException ignored) {} break;
            case "custom_search_url":   Stores.setCustomSearchUrl(this, value); break;
            case "proxy_profiles":      Stores.setProxyProfilesJson(this, value); break;
            case "proxy_selection":     Stores.setProxySelection(this, value); break;
            default:
                // Generic booleans such as the privacy switches from readExisting are stored only
                // when BOOLEAN_SETTINGS lists their key.
                if (BackupRestore.BOOLEAN_SETTINGS.contains(key)) {
                    Stores.setBoolSetting(this, key, Boolean.parseBoolean(value));
                }
                break;
        }
    }
}
