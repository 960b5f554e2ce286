/*
 * Runs the security check and keeps its results. The triggers are app open (when a day has passed
 * since the last check), a change of the network's DNS path, the daily alarm (SecurityCheckReceiver)
 * and the dashboard's "Run security check now", which works even with background checks off. A run
 * gathers facts on the device, hands them to the rules in SecurityAudit, acts on what may be fixed
 * safely (restart the firewall, auto sign-out, forget expired site permissions) and stores the
 * findings, the check time, the escalated keys and the action log through Stores' security_*
 * accessors. latestFindings and recentLogLines only parse what was stored, since the dashboard
 * calls them on the main thread every two seconds.
 */
package com.velnovio.browser;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import org.json.JSONArray;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The Android glue of the security check; the decisions live in {@link SecurityAudit}. */
public final class SecurityCheck {

    private SecurityCheck() {}

    /** Background checks run about once a day. */
    public static final long CHECK_INTERVAL_MS = Housekeeping.DAY_MS;

    /** The action log keeps this many lines, oldest dropped first. */
    static final int MAX_LOG_LINES = 50;

    /** The check's own state, in the settings store: last app open, the token first seen and
     *  when ("hash=millis"), and the "package=version" app baselines. */
    private static final String KEY_LAST_OPEN = "security_last_open_ms";
    private static final String KEY_TOKEN_SEEN = "security_token_seen";
    private static final String KEY_BASELINES = "security_app_baselines";

    /** Arms the daily alarm and checks when a day has passed since the last check. The open is
     *  recorded first; auto sign-out measures from the open before it. */
    public static void onAppOpen(Context ctx) {
        Context app = ctx.getApplicationContext();
        long now = System.currentTimeMillis();
        long previousOpen = lastOpenMs(app);
        Stores.setStringSetting(app, KEY_LAST_OPEN, String.valueOf(now));
        if (!Stores.isSecurityChecksEnabled(app)) return;
        SecurityCheckScheduler.schedule(app);
        long last = Stores.getSecurityLastCheckMs(app);
        if (last > 0 && now >= last && now - last < CHECK_INTERVAL_MS) return;
        start(app, previousOpen, "app opened");
    }

    /** The dashboard's button: always runs, whatever the background setting. */
    public static void runNow(Context ctx) {
        Context app = ctx.getApplicationContext();
        start(app, lastOpenMs(app), "run by hand");
    }

    /** From the network callback (any thread, context may be null): checks again when the DNS
     *  path differs from the stored one. */
    public static void onNetworkChanged(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        if (!Stores.isSecurityChecksEnabled(app)) return;
        new Thread(() -> {
            String dns = dnsSignature(app);
            if (!"none".equals(dns) && !dns.equals(Stores.getSecurityDnsSignature(app))) {
                runChecks(app, lastOpenMs(app), "network changed");
            }
        }, "security-check").start();
    }

    /** The daily alarm's run, on the receiver's worker thread. */
    static void onAlarm(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (Stores.isSecurityChecksEnabled(app)) runChecks(app, lastOpenMs(app), "daily check");
    }

    public static List<SecurityAudit.Finding> latestFindings(Context ctx) {
        return SecurityAudit.decode(Stores.getSecurityFindingsJson(ctx));
    }

    /** The newest {@code max} action lines, newest first. */
    public static List<String> recentLogLines(Context ctx, int max) {
        List<String> lines = readLog(ctx);
        Collections.reverse(lines);
        return new ArrayList<>(lines.subList(0, Math.min(max, lines.size())));
    }

    private static void start(Context app, long lastOpen, String reason) {
        new Thread(() -> runChecks(app, lastOpen, reason), "security-check").start();
    }

    /** One full check. Synchronized so overlapping triggers run one after the other. */
    static synchronized void runChecks(Context app, long lastOpenMs, String reason) {
        try {
            long now = System.currentTimeMillis();
            List<SecurityAudit.Finding> findings = new ArrayList<>();
            List<String> actions = new ArrayList<>();
            add(findings, checkFirewall(app, now));
            String dns = dnsSignature(app);
            add(findings, SecurityAudit.dnsPath(Stores.getSecurityDnsSignature(app), dns));
            // Offline keeps the last real path, so the next network is compared with it.
            if (!"none".equals(dns)) Stores.setSecurityDnsSignature(app, dns);
            add(findings, checkAccount(app, lastOpenMs, now));
            checkSites(app, now, findings);
            if (FirewallLog.size() == 0) FirewallLog.load(app);
            List<FirewallLog.Event> events = FirewallLog.snapshot();
            checkBaselines(app, events, findings);
            if (Stores.getBoolSetting(app, "anomaly_detection", true)) {
                for (AnomalyGuard.Anomaly a : AnomalyGuard.detect(events, now)) {
                    findings.add(SecurityAudit.anomaly(a.app, a.dest, a.detail));
                }
            }
            for (SecurityAudit.Finding f : findings) {
                if (f.kind == SecurityAudit.Kind.AUTO_FIX) actions.add(f.title + ": " + f.detail);
            }
            for (SecurityAudit.Finding f : SecurityAudit.newlyEscalated(findings,
                    Stores.getSecurityEscalatedKeys(app))) {
                actions.add("Needs your decision: " + f.title);
            }
            Stores.setSecurityEscalatedKeys(app, SecurityAudit.decisionKeys(findings));
            appendLog(app, now, actions);
            Stores.setSecurityFindingsJson(app, SecurityAudit.encode(findings));
            Stores.setSecurityLastCheckMs(app, now);
            AppLog.add("security", "check (" + reason + "): " + SecurityAudit.overallStatus(findings));
        } catch (Exception e) {
            AppLog.add("security", "check failed: " + e.getClass().getSimpleName());
        }
    }

    private static void add(List<SecurityAudit.Finding> findings, SecurityAudit.Finding f) {
        if (f != null) findings.add(f);
    }

    /** Chosen on but not running, and no start under way: restart it, at most once an hour. */
    private static SecurityAudit.Finding checkFirewall(Context app, long now) {
        boolean chosen = Stores.isFirewallEnabled(app);
        boolean running = FirewallService.isRunning();
        long intentAt = Stores.getFirewallIntentAt(app);
        // A start asked for within FirewallState's timeout is still under way.
        if (intentAt > 0 && now >= intentAt && now - intentAt <= FirewallState.STARTING_TIMEOUT_MS) {
            return null;
        }
        boolean restarted = false;
        if (chosen && !running && SecurityAudit.restartAllowed(Stores.getSecurityLastRestartMs(app), now)) {
            Stores.setSecurityLastRestartMs(app, now);
            try {
                // As the Settings switch does it: the choice is stamped before the service starts.
                Stores.setFirewallEnabled(app, true);
                AppLog.add("firewall", "restart requested by the security check");
                app.startForegroundService(new Intent(app, FirewallService.class));
                restarted = true;
            } catch (Exception e) {
                AppLog.add("firewall", "restart failed: " + e.getClass().getSimpleName());
            }
        }
        return SecurityAudit.firewall(chosen, running, restarted);
    }

    /** Auto sign-out after the chosen days without an open; otherwise token age and pinning. */
    private static SecurityAudit.Finding checkAccount(Context app, long lastOpenMs, long now) {
        Account.Session session = AccountStore.loadSession(app);
        if (session == null) return null;
        int days = 0;
        try {
            days = Integer.parseInt(Stores.getStringSetting(app, "auto_signout_days", "0"));
        } catch (NumberFormatException ignored) {
        }
        if (Housekeeping.shouldAutoSignOut(true, lastOpenMs, now, days)) {
            AccountApi.signOut(app, () -> { });
            return SecurityAudit.autoSignedOut(days);
        }
        // Only a hash of the token is kept, with the time this check first saw it.
        String hash = Integer.toHexString(session.token.hashCode());
        Long seen = Housekeeping.decodeTimes(Stores.getStringSetting(app, KEY_TOKEN_SEEN, "")).get(hash);
        if (seen == null) {
            seen = now;
            Map<String, Long> times = new HashMap<>();
            times.put(hash, now);
            Stores.setStringSetting(app, KEY_TOKEN_SEEN, Housekeeping.encodeTimes(times));
        }
        String relay = AccountStore.relayBaseUrl(app);
        return SecurityAudit.account(Housekeeping.tokenAgeDays(seen, now),
                RelayPinning.appliesToUrl(relay), RelayPinning.effectivePins(app).size());
    }

    /** Granted permissions of sites not visited for 30 days are forgotten; sites with only
     *  denials not visited for 90 days are listed for the user. Visits come from history. */
    private static void checkSites(Context app, long now, List<SecurityAudit.Finding> findings) {
        SitePermissions.Store store = SitePermissions.Store.decode(Stores.getSitePermissionsRaw(app));
        if (store.sites().isEmpty()) return;
        Map<String, Long> visits = new HashMap<>();
        for (Stores.HistoryEntry e : Stores.getHistory(app)) {
            String host = SitePermissions.hostOf(e.url);
            Long seen = visits.get(host);
            if (seen == null || e.time > seen) visits.put(host, e.time);
        }
        Map<String, Long> granted = new LinkedHashMap<>();
        List<String> stale = new ArrayList<>();
        for (String site : store.sites()) {
            String host = SitePermissions.hostOf(site).isEmpty() ? site : SitePermissions.hostOf(site);
            boolean allows = false;
            for (String key : SitePermissions.PERMISSIONS) allows |= store.isAllowed(site, key);
            Long visit = visits.get(host);
            if (allows) {
                granted.put(site, visit);
            } else if (Housekeeping.siteDataStale(visit == null ? 0 : visit, now)) {
                stale.add(site);
            }
        }
        List<String> expired = Housekeeping.expiredKeys(granted, now, Housekeeping.PERMISSION_EXPIRY_MS);
        if (!expired.isEmpty()) {
            for (String site : expired) store.clearSite(site);
            Stores.setSitePermissionsRaw(app, store.encode());
            findings.add(SecurityAudit.permissionsExpired(expired));
        }
        if (!stale.isEmpty()) findings.add(SecurityAudit.staleSiteData(stale));
    }

    /** Each app the firewall has seen gets a version baseline; a change is reported once. */
    private static void checkBaselines(Context app, List<FirewallLog.Event> events,
            List<SecurityAudit.Finding> findings) {
        String baselines = Stores.getStringSetting(app, KEY_BASELINES, "");
        Set<String> apps = new LinkedHashSet<>();
        for (FirewallLog.Event e : events) apps.add(e.app);
        for (String pkg : apps) {
            String version;
            try {
                version = String.valueOf(app.getPackageManager().getPackageInfo(pkg, 0).versionName);
            } catch (Exception notInstalled) {
                continue;
            }
            String was = Housekeeping.baselineFor(baselines, pkg);
            if (version.equals(was)) continue;
            if (was != null) findings.add(SecurityAudit.appChanged(pkg, was, version));
            baselines = Housekeeping.withBaseline(baselines, pkg, version);
        }
        Stores.setStringSetting(app, KEY_BASELINES, baselines);
    }

    /** The active network's DNS servers and private-DNS name; "none" without a network. */
    static String dnsSignature(Context app) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = cm == null ? null : cm.getActiveNetwork();
            LinkProperties lp = active == null ? null : cm.getLinkProperties(active);
            if (lp == null) return "none";
            List<String> servers = new ArrayList<>();
            for (InetAddress a : lp.getDnsServers()) servers.add(a.getHostAddress());
            Collections.sort(servers);
            String sig = "DNS " + (servers.isEmpty() ? "none" : String.join(", ", servers));
            if (lp.getPrivateDnsServerName() != null) sig += " (private DNS " + lp.getPrivateDnsServerName() + ")";
            return sig;
        } catch (Exception e) {
            return "none";
        }
    }

    private static long lastOpenMs(Context app) {
        try {
            return Long.parseLong(Stores.getStringSetting(app, KEY_LAST_OPEN, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static List<String> readLog(Context ctx) {
        List<String> out = new ArrayList<>();
        String json = Stores.getSecurityLogJson(ctx);
        if (json == null) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {
        }
        return out;
    }

    private static void appendLog(Context app, long now, List<String> actions) {
        if (actions.isEmpty()) return;
        List<String> lines = readLog(app);
        for (String action : actions) lines.add(FirewallLog.formatTime(now) + " " + action);
        JSONArray a = new JSONArray();
        for (String line : lines.subList(Math.max(0, lines.size() - MAX_LOG_LINES), lines.size())) {
            a.put(line);
        }
        Stores.setSecurityLogJson(app, a.toString());
    }
}
