/*
 * Turns the stored proxy selection into a WebView proxy override, builds the status text shown on
 * the dashboard, and probes whether the active proxy accepts connections. Everything is read fresh
 * from Stores on each call, so these static methods share no state besides those settings.
 * checkHealthAsync writes "proxy_health" and "proxy_health_at", and statusLabel reads the former
 * to add a not-responding warning.
 */
package com.velnovio.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Android-side proxy route control. Selection is app-wide (applies to every
 * WebView).
 *
 * <p>The active selection may be Tor, a named profile, or Off. {@code apply}
 * clears the override for Off, or installs the override rule for the
 * selection. If the WebView reports PROXY_OVERRIDE as unsupported, {@code apply}
 * FAILS and {@code statusLabel} says so — the browser NEVER silently reverts to
 * a direct connection while claiming a proxy is active.
 */
public final class ProxyControllerAndroid {

    private ProxyControllerAndroid() { }

    public static boolean isSupported() {
        try {
            // Any exception from the feature check counts as unsupported, so callers see a plain
            // false instead of a crash.
            return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * (Re)apply the override for the active selection; clear it for Off. Returns
     * true iff the selection was successfully applied — false if it requires a
     * proxy but the WebView cannot apply one (the caller should tell the user;
     * traffic is NOT silently routed directly).
     */
    public static boolean apply(Context context) {
        List<ProxyProfiles.Profile> profiles = Stores.getProxyProfiles(context);
        String selection = ProxyProfiles.resolveSelection(
                Stores.getProxySelection(context), profiles);
        // A null rule stands for a direct connection (Off); a non-null rule needs the override
        // feature.
        String rule = ProxyProfiles.ruleForSelection(selection, profiles);

        if (!isSupported()) {
            // Fail as unsupported. Never pretend a proxy is in effect.
            if (rule != null) {
                AppLog.add("proxy",
                        "selection stored but this WebView cannot apply a proxy override");
            }
            // With no override support, Off still succeeds because nothing has to be installed,
            // while any proxy selection fails instead of quietly going direct.
            return rule == null; // Off still succeeds (nothing to apply)
        }
        // Completion callbacks are posted to the main looper; both callbacks are empty, so true
        // means only that the call was issued without throwing.
        Executor ui = r -> new Handler(Looper.getMainLooper()).post(r);
        try {
            if (rule == null) {
                ProxyController.getInstance().clearProxyOverride(ui, () -> { });
            } else {
                ProxyConfig config = new ProxyConfig.Builder()
                        .addProxyRule(rule)
                        .bypassSimpleHostnames()
                        .build();
                ProxyController.getInstance().setProxyOverride(config, ui, () -> { });
            }
            AppLog.add("proxy", "applied selection " + ProxyProfiles.selectionLabel(selection, profiles));
            return true;
        } catch (Exception e) {
            // Only the exception type is logged.
            AppLog.add("proxy", "could not apply proxy: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /** The dashboard's "effective proxy mode" value for the active selection. */
    public static String statusLabel(Context context) {
        // The health warning below is added only when the selection is not Off, the override is
        // supported, and the last cached probe result is "bad".
        String label = ProxyProfiles.statusLabel(
                Stores.getProxySelection(context),
                Stores.getProxyProfiles(context),
                isSupported());
        // A proxy host that stopped answering breaks every page tied to it.
        // Declare it loudly.
        String sel = com.velnovio.browser.ProxyProfiles.resolveSelection(
                com.velnovio.browser.Stores.getProxySelection(context),
                com.velnovio.browser.Stores.getProxyProfiles(context));
        if (!sel.equals("off") && isSupported()
                && "bad".equals(com.velnovio.browser.Stores.getStringSetting(context, "proxy_health", ""))) {
            label += " — not responding (pages will not load rather than connect directly)";
        }
        return label;
    }

    /**
     * Probe the active proxy (off the UI thread) and cache ok/bad, so
     * statusLabel can declare a dead proxy instead of silently failing every
     * page tied to it. Forced callers probe immediately; otherwise a 60s
     * freshness window applies.
     */
    public static void checkHealthAsync(Context context, boolean force,
                                        java.util.function.Consumer<String> onDown) {
        List<ProxyProfiles.Profile> profiles = Stores.getProxyProfiles(context);
        String selection = ProxyProfiles.resolveSelection(
                Stores.getProxySelection(context), profiles);
        // There is nothing to probe for Off or when the override cannot be applied.
        if (selection.equals("off") || !isSupported()) return;
        long now = System.currentTimeMillis();
        long last = 0;
        try { last = Long.parseLong(Stores.getStringSetting(context, "proxy_health_at", "0")); }
        catch (NumberFormatException ignored) { /* fresh */ }
        // Without force, probes are limited to one per 60 seconds. For example, last = 10,000 and
        // now = 50,000 gives a gap of 40,000 ms, which is under 60,000, so no probe runs.
        if (!force && now - last < 60_000) return;
        // The timestamp is stored before the probe starts, so another unforced call within the
        // window skips instead of starting a second probe.
        Stores.setStringSetting(context, "proxy_health_at", String.valueOf(now));

        final String host;
        final int port;
        if (selection.equals("tor")) {
            // Tor is probed at this fixed local address and port instead of a stored profile.
            host = ProxyProfiles.TOR_HOST; port = ProxyProfiles.TOR_PORT;
        } else {
            ProxyProfiles.Profile found = null;
            for (ProxyProfiles.Profile p : profiles) if (p.id.equals(selection)) found = p;
            if (found == null) return;
            host = found.host; port = found.port;
        }
        final String label = ProxyProfiles.selectionLabel(selection, profiles);
        // The application context is kept so the background thread holds no reference to the
        // calling activity.
        final android.content.Context app = context.getApplicationContext();
        new Thread(() -> {
            boolean ok;
            try (java.net.Socket s = new java.net.Socket()) {
                // Only a TCP connect is tried, with a 1500 ms timeout; any exception, including
                // name resolution failure, counts as bad.
                s.connect(new java.net.InetSocketAddress(host, port), 1500);
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            Stores.setStringSetting(app, "proxy_health", ok ? "ok" : "bad");
            AppLog.add("proxy", "health check " + label + ": "
                    + (ok ? "responding" : "NOT responding"));
            if (!ok && onDown != null) {
                // The warning callback runs on the main thread, so callers may show UI from it, as
                // the activity's toast does.
                new Handler(Looper.getMainLooper()).post(
                        () -> onDown.accept(NetworkGuard.proxyHealthWarning(label)));
            }
        }, "proxy-health").start();
    }

    /** The human label of the active selection, for messages/the dashboard. */
    public static String selectionLabel(Context context) {
        return ProxyProfiles.selectionLabel(
                Stores.getProxySelection(context), Stores.getProxyProfiles(context));
    }
}
