/*
 * Gathers a one-time picture of the active network and of how a fixed set of domains resolve, then
 * turns it into a text report. snapshot reads the network type, Wi-Fi name, DNS servers and
 * Private DNS state. probe resolves each FakeIpDns test domain once through the system resolver
 * and once through TrustedDoh. run chains the two on a new worker thread, reads
 * FirewallService.isRunning(), hands everything to FakeIpDns.buildReport and posts the finished
 * string to the main looper. Nothing is cached between runs, so every call does fresh lookups.
 */
package com.velnovio.browser;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * "Check my network for fake-IP DNS".
 *
 * One-shot and on demand. Every blocking step runs on a worker thread and the result is posted
 * back to the main thread.
 *
 * Two halves, combined by {@link FakeIpDns#buildReport}:
 *  1. The system resolver ("this network") — what the OS hands an app.
 *  2. A trusted resolver, queried through {@link TrustedDoh}.
 *
 * The report names the network and DNS path assembled from public system APIs and attributes
 * nothing to an app.
 */
public final class FakeIpCheck {

    /**
     * run delivers the report here through the main looper, so onDone always runs on the main
     * thread.
     */
    public interface Callback { void onDone(String report); }

    private FakeIpCheck() { }

    /**
     * Mutable holder filled by snapshot. A field whose system call fails or returns nothing stays
     * null, or dnsServers stays empty, and buildReport prints those as "not available".
     */
    public static final class NetworkSnapshot {
        public String networkType;          // "Wi-Fi" | "mobile data" | "Ethernet" | "VPN" | "other"
        public String ssid;                 // Wi-Fi only; null when unknown
        public final List<String> dnsServers = new ArrayList<String>();
        public String privateDns;           // null when the platform / link cannot say
    }

    /**
     * Snapshot of the active network and its DNS path via public system APIs (ConnectivityManager
     * link properties, Wi-Fi info). The Wi-Fi SSID is only available when the system releases it
     * to this app — callers must tolerate null.
     */
    public static NetworkSnapshot snapshot(Context ctx) {
        NetworkSnapshot out = new NetworkSnapshot();
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without a ConnectivityManager the snapshot comes back blank, and the Wi-Fi step
            // below is skipped too.
            if (cm == null) return out;
            Network net = cm.getActiveNetwork();
            if (net != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                if (caps != null) {
                    // Transports are tested in this fixed order and the first match wins, so a
                    // network reporting both Wi-Fi and VPN transports is labelled Wi-Fi.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        out.networkType = "Wi-Fi";
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        out.networkType = "mobile data";
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        out.networkType = "VPN";
                    } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        out.networkType = "Ethernet";
                    } else {
                        out.networkType = "other";
                    }
                }
                LinkProperties lp = cm.getLinkProperties(net);
                if (lp != null) {
                    for (InetAddress dns : lp.getDnsServers()) {
                        out.dnsServers.add(dns.getHostAddress());
                    }
                    // getPrivateDnsServerName and isPrivateDnsActive exist only from API 28 (P),
                    // so below that privateDns stays null. When it is active with a server name
                    // the result reads "on (name)", and with no name just "on".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        String name = lp.getPrivateDnsServerName();
                        out.privateDns = lp.isPrivateDnsActive()
                                ? "on" + (name == null ? "" : " (" + name + ")")
                                : "not active on this network";
                    }
                }
            }
            // This step does not depend on the networkType result, so any SSID the system releases
            // is recorded whatever the active network was labelled.
            WifiManager wm =
                    (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                if (info != null) {
                    String ssid = info.getSSID();
                    // Quotes around a named SSID are stripped only when both are present and at
                    // least one character lies between them, so "\"Home\"" becomes Home.
                    if (ssid != null && ssid.length() > 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    // An empty result is also left as null.
                    if (ssid != null && !ssid.isEmpty() && !"<unknown ssid>".equals(ssid)) {
                        out.ssid = ssid;   // "<unknown ssid>" means the system withheld it from us
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Any exception ends the snapshot early, but the fields filled before it are still
        // returned.
        return out;
    }

    /**
     * Probe the system resolver and the trusted resolver for every test domain. Blocking — call off
     * the main thread.
     */
    public static List<FakeIpDns.Probe> probe() {
        List<FakeIpDns.Probe> probes = new ArrayList<FakeIpDns.Probe>();
        // One Probe is built per test domain, in TEST_DOMAINS order. The lookups run one after
        // another, so the total time is the sum of all six lookups.
        for (String domain : FakeIpDns.TEST_DOMAINS) {
            // "This network": the system resolver, v4 addresses only, in the order the OS returns them.
            List<String> systemAddrs = new ArrayList<String>();
            try {
                // A failed system lookup leaves systemAddrs empty rather than failing the probe,
                // and assess then counts that domain as unanswered.
                InetAddress[] resolved = InetAddress.getAllByName(domain);
                for (InetAddress a : resolved) {
                    String s = a.getHostAddress();
                    if (s != null && s.indexOf(':') < 0 && !systemAddrs.contains(s)) {
                        systemAddrs.add(s);
                    }
                }
            } catch (Exception ignored) {
            }
            // Trusted resolver answer for the same name.
            List<String> trusted = new ArrayList<String>();
            // A null answer from TrustedDoh leaves the second list empty, which the report prints
            // as "no answer". The verdict never reads this list.
            FakeIpDns.DohAnswer doh = TrustedDoh.resolveA(domain);
            if (doh != null) {
                for (byte[] ip : doh.addresses) {
                    trusted.add(PacketUtils.addrToString(ip));
                }
            }
            probes.add(new FakeIpDns.Probe(domain, systemAddrs, trusted));
        }
        return probes;
    }

    /** Run the whole check on a worker thread and deliver the report on the main thread. */
    public static void run(Context ctx, final Callback cb) {
        // Only the application context reaches the worker thread, so the caller's own context is
        // not held while the lookups block.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                NetworkSnapshot snap = snapshot(app);
                // Firewall state is read once, on the worker thread, just before the report is
                // built.
                boolean firewallOn = FirewallService.isRunning();
                final String report = FakeIpDns.buildReport(probe(), snap.networkType, snap.ssid,
                        snap.dnsServers, snap.privateDns, firewallOn);
                // The Handler is bound to the main looper, so the callback runs on the main thread
                // whichever thread called run.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override public void run() { cb.onDone(report); }
                });
            }
        }, "fake-ip-check").start();
    }
}
