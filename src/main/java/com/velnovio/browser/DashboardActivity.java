/*
 * Shows a live status screen for the firewall and related features, rebuilt every two seconds
 * while the screen is in the foreground. onCreate wires the buttons, then loads the firewall log
 * on a background thread, and only reveals the content and runs refresh once that load finishes.
 * onResume recreates the activity if theme or text scale changed since onCreate; otherwise it
 * refreshes and starts the poll, which onPause stops. refresh reads Stores, FirewallService,
 * FirewallLog and other helpers each time and derives the counts and labels. As a side effect it
 * may switch off a stale stored firewall intent.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * The app's control center. Shows what is actually in force right now:
 * firewall state, blocked counts, the blocklist, the relay, IPv6 filtering,
 * the network profile, the proxy and the security checks.
 */
public class DashboardActivity extends Activity {

    /**
     * Delay between refreshes while resumed; each refresh reads settings and walks the whole event
     * snapshot on the main thread.
     */
    private static final long POLL_MS = 2000;

    /**
     * Kept as a field, unlike the other buttons, because refresh rewrites its label with the
     * flagged count.
     */
    private Button buttonReviewQueue;
    private TextView textFirewallState;
    private TextView textBlockedToday;
    private TextView textBlockedWeek;
    private TextView textCountsNote;
    /** The estimated "Data saved" row and its note. */
    private TextView textDataSaved;
    private TextView textDataSavedNote;
    private TextView textBlocklist;
    private TextView textRelay;
    private TextView textIpv6;
    private TextView textProfile;
    private TextView textProxy;
    private TextView textSecurity;
    /** The dashboard's real content, shown once {@link FirewallLog#load} has run. */
    private View dashboardScroll;
    /** Loading placeholder shown while {@link FirewallLog#load} runs off the main thread. */
    private View dashboardLoading;

    /** Whether the night palette was active when the dashboard was created;
     *  a theme change recreates the activity. */
    private boolean themeDarkAtCreate;

    /** UI text scale at creation; a scale change recreates the activity. */
    private float uiScaleAtCreate;

    /**
     * Bound to the main looper so the polled refresh touches views on the UI thread.
     */
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each run, giving a steady two-second loop until onPause removes it.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            pollHandler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        // The base context passes through Appearance.wrapBaseContext before the activity uses it.
        super.attachBaseContext(Appearance.wrapBaseContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are recorded here so onResume can compare them with the current settings.
        themeDarkAtCreate = Appearance.isDarkNow(this);
        uiScaleAtCreate = Stores.getUiTextScale(this);
        setContentView(R.layout.activity_dashboard);

        dashboardScroll = findViewById(R.id.dashboardScroll);
        dashboardLoading = findViewById(R.id.dashboardLoading);

        textFirewallState = findViewById(R.id.textDashboardFirewall);
        textBlockedToday = findViewById(R.id.textDashboardToday);
        textBlockedWeek = findViewById(R.id.textDashboardWeek);
        textCountsNote = findViewById(R.id.textDashboardCountsNote);
        textDataSaved = findViewById(R.id.textDashboardDataSaved);
        textDataSavedNote = findViewById(R.id.textDashboardDataSavedNote);
        textBlocklist = findViewById(R.id.textDashboardBlocklist);
        textRelay = findViewById(R.id.textDashboardRelay);
        textIpv6 = findViewById(R.id.textDashboardIpv6);
        textProfile = findViewById(R.id.textDashboardProfile);
        textProxy = findViewById(R.id.textDashboardProxy);
        textSecurity = findViewById(R.id.textDashboardSecurity);

        Button buttonSecurityCheck = findViewById(R.id.buttonDashboardSecurityCheck);
        // This handler only shows a toast and starts the check; the security text is rebuilt later
        // by refresh from Stores and SecurityCheck.latestFindings.
        buttonSecurityCheck.setOnClickListener(v -> {
            Toast.makeText(this, R.string.dashboard_security_running, Toast.LENGTH_SHORT).show();
            SecurityCheck.runNow(this);
        });
        Button testButton = findViewById(R.id.buttonDashboardTest);
        Button domainsButton = findViewById(R.id.buttonDashboardDomains);
        Button appsButton = findViewById(R.id.buttonDashboardApps);
        Button perAppButton = findViewById(R.id.buttonDashboardPerApp);
        buttonReviewQueue = findViewById(R.id.buttonDashboardReviewQueue);
        Button logButton = findViewById(R.id.buttonDashboardLog);
        Button debugButton = findViewById(R.id.buttonDashboardDebugLog);
        Button settingsButton = findViewById(R.id.buttonDashboardSettings);

        // Each firewall button opens FirewallActivity with a different mode extra, and the strings
        // must match what FirewallActivity reads.
        testButton.setOnClickListener(v -> runSelfTest());
        findViewById(R.id.buttonDashboardFakeIpCheck).setOnClickListener(v -> runFakeIpCheck());
        domainsButton.setOnClickListener(v -> openFirewallMode("domains"));
        appsButton.setOnClickListener(v -> openFirewallMode("apps"));
        perAppButton.setOnClickListener(v -> openFirewallMode("perapp"));
        buttonReviewQueue.setOnClickListener(v -> openFirewallMode("review"));
        logButton.setOnClickListener(v -> openFirewallMode("log"));
        debugButton.setOnClickListener(v -> openFirewallMode("debug"));
        settingsButton.setOnClickListener(v ->
                startActivity(new Intent(DashboardActivity.this, SettingsActivity.class)));
        // Both notes are static text set once here; refresh never touches them.
        textCountsNote.setText(R.string.dashboard_counts_note);
        textDataSavedNote.setText(R.string.dashboard_data_saved_note);

        // FirewallLog.load() reads the on-disk log, so it runs off the main
        // thread; the content stays hidden behind the loading view until then.
        new Thread(() -> {
            // Runs on the worker thread; the view changes are posted back with runOnUiThread
            // because views may only be changed on the main thread.
            FirewallLog.load(this);
            runOnUiThread(() -> {
                // Until this runs, refresh calls from onResume or the poll still update the views
                // while they are hidden.
                dashboardLoading.setVisibility(View.GONE);
                dashboardScroll.setVisibility(View.VISIBLE);
                refresh();
            });
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A theme or text-scale change needs a full recreate() to take effect.
        if (Appearance.themeChanged(this, themeDarkAtCreate, uiScaleAtCreate)) {
            recreate();
            return;
        }
        refresh();
        // onPause removes this callback, so each resume leaves at most one pending poll.
        pollHandler.postDelayed(pollRunnable, POLL_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pollHandler.removeCallbacks(pollRunnable);
    }

    private void openFirewallMode(String mode) {
        Intent intent = new Intent(this, FirewallActivity.class);
        intent.putExtra("mode", mode);
        startActivity(intent);
    }

    /** Run the firewall self-test and show its results in {@link SelfTestDialog}. */
    private void runSelfTest() {
        Toast.makeText(this, R.string.firewall_test_running, Toast.LENGTH_SHORT).show();
        // The callback's two flags are handed straight to SelfTestDialog along with the results.
        FirewallSelfTest.run((results, firewallRunning, ipv6) ->
                SelfTestDialog.show(this, results, firewallRunning, ipv6));
    }

    /** Run the fake-IP check and show its result in a dialog. */
    private void runFakeIpCheck() {
        Toast.makeText(this, R.string.fake_ip_check_running, Toast.LENGTH_SHORT).show();
        // The dialog shows whatever detail text FakeIpCheck passes back.
        FakeIpCheck.run(this, detail -> new AlertDialog.Builder(this)
                .setTitle(R.string.fake_ip_check)
                .setMessage(detail)
                .setPositiveButton(R.string.ok, null)
                .show());
    }

    private void refresh() {
        long now = System.currentTimeMillis();
        boolean enabled = Stores.isFirewallEnabled(this);
        // The shown state combines the stored intent, whether the service is running, and the time
        // the intent was recorded compared with now.
        FirewallState.Display displayState = FirewallState.resolve(enabled, FirewallService.isRunning(),
                now, Stores.getFirewallIntentAt(this));
        // Never claim STARTING forever: a stale start turns the stored intent off.
        if (FirewallState.isStaleStart(displayState, enabled)) {
            Stores.setFirewallEnabled(this, false);
            displayState = FirewallState.Display.OFF;
        }
        // Any state not listed, including OFF, shows the off label.
        switch (displayState) {
            case ON:
                textFirewallState.setText(R.string.firewall_status_on);
                break;
            case STARTING:
                textFirewallState.setText(R.string.firewall_status_starting);
                break;
            case STOPPING:
                textFirewallState.setText(R.string.firewall_status_stopping);
                break;
            default:
                textFirewallState.setText(R.string.firewall_status_off);
                break;
        }
        // The IPv6 label comes from the live service, not from Stores: nothing is filtered while
        // it is off.
        textIpv6.setText(!FirewallService.isRunning() ? R.string.dashboard_ipv6_unfiltered
                : FirewallService.isIpv6Enabled() ? R.string.dashboard_ipv6_on : R.string.dashboard_ipv6_off);
        // Network profile (marked when held manually) and proxy status.
        String profile = NetworkProfiles.label(NetworkProfileWatcher.currentProfile(this));
        // A manually held profile gets the localized manual marker appended in parentheses.
        if (Stores.isProfileManualHold(this)) {
            profile += " (" + getString(R.string.network_profiles_manual) + ")";
        }
        textProfile.setText(getString(R.string.dashboard_profile, profile));
        textProxy.setText(getString(R.string.dashboard_proxy,
                ProxyControllerAndroid.statusLabel(this)));
        // One snapshot feeds both the blocked counts and the review queue count, so the two agree
        // within a refresh.
        List<FirewallLog.Event> events = FirewallLog.snapshot();
        // Count blocked events today and this week from the firewall event buffer.
        long monday = DashboardStats.startOfWeek(now, java.util.TimeZone.getDefault());
        long todayStart = DashboardStats.startOfToday(now, java.util.TimeZone.getDefault());
        int blockedWeek = 0;
        int blockedToday = 0;
        // Each blocked event is tested against both boundaries on its own. For example, if now is
        // Wednesday, an event from Monday morning adds to the week count only, and one from this
        // morning adds to both.
        for (FirewallLog.Event event : events) {
            if (!event.blocked) {
                continue;
            }
            if (event.time >= monday) {
                ++blockedWeek;
            }
            if (event.time >= todayStart) {
                ++blockedToday;
            }
        }
        textBlockedToday.setText(getString(R.string.dashboard_blocked_today, blockedToday));
        textBlockedWeek.setText(getString(R.string.dashboard_blocked_week, blockedWeek));
        // An estimate derived from the blocked counts above, not a measured byte total.
        textDataSaved.setText(getString(R.string.dashboard_data_saved,
                DataSaved.label(blockedToday), DataSaved.label(blockedWeek)));
        // Show the live flagged count on the review queue button.
        int flaggedCount = ReviewQueue.flagged(events,
                ReviewQueue.decodeDecisions(Stores.getReviewDecisionsJson(this))).size();
        if (flaggedCount > 0) {
            buttonReviewQueue.setText(getString(R.string.review_queue_button_count, flaggedCount));
        } else {
            buttonReviewQueue.setText(R.string.review_queue_button);
        }
        // A loading label is shown until AdBlocker reports loaded. After that the size is always
        // shown, with freshness text only when BlocklistInfo supplies one, and with different
        // wording for the built-in list.
        if (AdBlocker.isLoaded()) {
            String updatedText = BlocklistInfo.freshnessText(this);
            if (updatedText != null) {
                if (BlocklistInfo.isBuiltInList(this)) {
                    textBlocklist.setText(getString(R.string.dashboard_blocklist_updated_days_builtin,
                            AdBlocker.size(), updatedText));
                } else {
                    textBlocklist.setText(getString(R.string.dashboard_blocklist_updated_days,
                            AdBlocker.size(), updatedText));
                }
            } else {
                textBlocklist.setText(getString(R.string.dashboard_blocklist, AdBlocker.size()));
            }
        } else {
            textBlocklist.setText(R.string.dashboard_blocklist_loading);
        }
        refreshSecurity();

        long lastSync = Stores.getRelayLastSync(this);
        // Sign-in is checked before the sync time, so a signed-out user sees the sign-in prompt
        // even if an older sync time is stored. A stored time of 0 means no sync has ever
        // happened.
        if (!AccountStore.isSignedIn(this)) {
            textRelay.setText(R.string.relay_status_sign_in);
        } else if (lastSync == 0) {
            textRelay.setText(R.string.dashboard_relay_never);
        } else {
            String result = Stores.getRelayLastResult(this);
            // A missing or empty last result is shown as synced.
            if (result == null || result.isEmpty()) {
                result = "synced";
            }
            textRelay.setText(getString(R.string.dashboard_relay,
                    FirewallLog.formatTime(lastSync), result,
                    Stores.getRelayPending(this)));
        }
    }

    private void refreshSecurity() {
        long checkedAt = Stores.getSecurityLastCheckMs(this);
        // A time of zero or below means no check has been recorded; the message then depends on
        // whether background checks are enabled.
        if (checkedAt <= 0L) {
            // With background checks off, say so instead of promising a first check.
            textSecurity.setText(Stores.isSecurityChecksEnabled(this)
                    ? getString(R.string.dashboard_security_never)
                    : "Background security checks are off (Settings > Privacy & security). "
                            + "Use \u201cRun security check now\u201d below to run one by hand.");
            return;
        }
        List<SecurityAudit.Finding> findings = SecurityCheck.latestFindings(this);
        StringBuilder body = new StringBuilder();
        body.append(getString(R.string.dashboard_security_last,
                FirewallLog.formatTime(checkedAt)));
        body.append("\n").append(SecurityAudit.overallStatus(findings));
        // Groups appear in a fixed order: auto-fixed first, then decisions, then information. A
        // group with no findings adds nothing.
        appendFindings(body, findings, SecurityAudit.Kind.AUTO_FIX,
                "Fixed automatically:");
        appendFindings(body, findings, SecurityAudit.Kind.NEEDS_DECISION,
                "Needs your decision:");
        appendFindings(body, findings, SecurityAudit.Kind.INFO,
                "For information:");
        // The five most recent security log lines.
        List<String> recent = SecurityCheck.recentLogLines(this, 5);
        // At most five recent log lines are added, each as a bullet under one heading, which is
        // left out when there are none.
        if (!recent.isEmpty()) {
            body.append("\n\nRecent actions:");
            for (String line : recent) {
                body.append("\n\u2022 ").append(line);
            }
        }
        // The first sentence of the closing paragraph depends on the background-check setting; the
        // sentence about Android limits is always appended.
        body.append(Stores.isSecurityChecksEnabled(this)
                ? "\n\nChecks run about once a day, when the app opens, "
                        + "and when the network changes. "
                : "\n\nBackground security checks are off (Settings > Privacy & security), "
                        + "so the findings above are from the last check that ran. ")
                .append("Android does not let this app see or fix other apps, so "
                        + "findings cover this browser, its firewall and the "
                        + "network/DNS path.");
        textSecurity.setText(body.toString());
    }

    /**
     * Scans the full list once per kind, so findings keep their list order inside each group.
     */
    private void appendFindings(StringBuilder body,
            List<SecurityAudit.Finding> findings,
            SecurityAudit.Kind kind, String header) {
        boolean headed = false;
        for (SecurityAudit.Finding finding : findings) {
            if (finding.kind != kind) {
                continue;
            }
            // The header is written only at the first match, which is what lets an empty group
            // leave no trace.
            if (!headed) {
                body.append("\n\n").append(header);
                headed = true;
            }
            // Each finding becomes one bullet line: the title and a period, then the detail and
            // the recommendation separated by a space.
            body.append("\n\u2022 ").append(finding.title)
                    .append(". ").append(finding.detail)
                    .append(" ").append(finding.recommendation);
        }
    }
}
