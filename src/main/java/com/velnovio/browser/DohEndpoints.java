/*
 * Holds two fixed lists, resolver hostnames and resolver addresses, plus the DoT port, and answers
 * membership questions against them by linear scan. isDohHost normalises a name and tests it and
 * each parent suffix against DOH_HOSTS; isDohIp normalises an address string and compares it
 * exactly against DOH_IPS; isDotPort tests the port alone.
 */
package com.velnovio.browser;

import java.util.Locale;

/**
 * Known DNS-over-HTTPS hosts and the well-known public resolver IPs that serve
 * DoH, for blocking encrypted-DNS bypass by name and by address. Pure data
 * plus matchers.
 */
public final class DohEndpoints {

    private DohEndpoints() {
    }

    /** DoT (DNS-over-TLS) port. */
    public static final int DOT_PORT = 853;

    /** Hostnames that serve DoH/DoT. Matched case-insensitively as a name or a subdomain. */
    public static final String[] DOH_HOSTS = {
        // Google
        "dns.google", "dns.google.com",
        // Cloudflare
        "cloudflare-dns.com", "one.one.one.one",
        // Quad9
        "dns.quad9.net", "dns9.quad9.net", "dns10.quad9.net", "dns11.quad9.net",
        // OpenDNS / Cisco Umbrella
        "doh.opendns.com", "doh.familyshield.opendns.com", "doh.sandbox.opendns.com",
        // AdGuard
        "dns.adguard.com", "doh.adguard.com", "dns.adguard-dns.com", "doh.adguard-dns.com",
        // NextDNS / CleanBrowsing / ControlD
        "dns.nextdns.io", "doh.cleanbrowsing.org",
        "dns.controld.com", "freedns.controld.com",
        // Mullvad
        "doh.mullvad.net", "dns.mullvad.net",
        // LibreDNS / UncensoredDNS
        "doh.libredns.gr",
        "unicast.uncensoreddns.org", "anycast.uncensoreddns.org",
        // AliDNS
        "dns.alidns.com",
        // Tencent / DNSPod
        "doh.pub", "dns.pub",
        // 360, dns.sb, Applied Privacy, PowerDNS, rubyfish, dnswarden, tiar
        "doh.360.cn", "doh.dns.sb", "dns.dns.sb",
        "doh.appliedprivacy.net", "doh.powerdns.org", "dns.rubyfish.cn",
        "doh.dnswarden.com", "doh.tiar.app", "dns.tiarap.org",
        // CIRA Canadian Shield
        "private.canadianshield.cira.ca",
        // Regional and community resolvers
        "doh.dns.restena.lu", "doh.ffmuc.net", "doh.blahdns.com", "doh.decloudus.com",
        "dns.switch.ch"
    };

    /** Public resolver IPs that serve DoH/DoT. IPv6 lowercase, IPv4 dotted. */
    public static final String[] DOH_IPS = {
        "8.8.8.8", "8.8.4.4", "2001:4860:4860::8888", "2001:4860:4860::8844", // Google
        "1.1.1.1", "1.0.0.1", "1.1.1.2", "1.0.0.2", "1.1.1.3", "1.0.0.3",     // Cloudflare
        "2606:4700:4700::1111", "2606:4700:4700::1001",
        "2606:4700:4700::1112", "2606:4700:4700::1002",
        "2606:4700:4700::1113", "2606:4700:4700::1003",
        "9.9.9.9", "149.112.112.112", "9.9.9.10", "149.112.112.10", "9.9.9.11", "149.112.112.11", // Quad9
        "2620:fe::fe", "2620:fe::9", "2620:fe::10", "2620:fe::11",
        "208.67.222.222", "208.67.220.220", "208.67.222.123", "208.67.220.123", // OpenDNS
        "2620:0:ccc::2", "2620:0:ccd::2",
        "94.140.14.14", "94.140.15.15", "2a10:50c0::ad1:ff", "2a10:50c0::ad2:ff", // AdGuard
        "76.76.2.0", "76.76.10.0", "2602:fcbf::ad",     // ControlD
        "185.228.168.9", "185.228.169.9", "2a07:a8c0::", "2a07:a8c1::", // CleanBrowsing
        "194.242.2.2", "194.242.2.3", "194.242.2.4", "194.242.2.5", // Mullvad
        "2a07:e340::2", "2a07:e340::3", "2a07:e340::4", "2a07:e340::5",
        "45.90.28.0", "45.90.30.0",                     // NextDNS
        "77.88.8.8", "77.88.8.1", "77.88.8.2", "77.88.8.3", // Yandex
        "2a02:6b8::feed:0ff", "2a02:6b8::feed:a11",
        "8.26.56.26", "8.20.247.20",                    // Comodo
        "199.85.126.10", "199.85.126.20",               // Norton
        "185.121.177.177", "169.239.202.202",
        "84.200.69.80", "84.200.70.40",                 // DNS.Watch
        "2001:1608:10:25::1c04:b12f", "2001:1608:10:25::9249:d69b",
        "89.233.43.71", "91.239.100.100",               // UncensoredDNS
        "2a01:3a0:53:53::", "2001:67c:28a4::",
        "156.154.70.1", "156.154.71.1",                 // Neustar
        "2610:a1:1018::1", "2610:a1:1019::1",
        "64.6.64.6", "64.6.65.6", "2620:74:1b::1:1", "2620:74:1c::2:2" // Verisign
    };

    /**
     * True if {@code host} is a DoH hostname or a subdomain of one. Case- and
     * trailing-dot-insensitive. Null or empty is false.
     */
    public static boolean isDohHost(String host) {
        // Null and empty return before normalisation; a string of spaces or a lone dot normalises
        // to empty and also yields false.
        if (host == null || host.isEmpty()) {
            return false;
        }
        // Entries are compared with equals after this normalisation, so DOH_HOSTS entries must
        // themselves be lowercase with no trailing dot; only one trailing dot is removed.
        String h = host.trim().toLowerCase(Locale.US);
        if (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        // Walks parent suffixes one label at a time. Example: "a.b.dns.google." is tried as
        // "a.b.dns.google", "b.dns.google", then "dns.google", which matches. Matching stops at
        // label boundaries, so "mydns.google" does not match "dns.google".
        while (!h.isEmpty()) {
            for (String d : DOH_HOSTS) {
                if (d.equals(h)) {
                    return true;
                }
            }
            int dot = h.indexOf('.');
            // The last label, such as "google", has already been tried; a name with no dot left
            // ends the walk with false.
            if (dot < 0) {
                break;
            }
            h = h.substring(dot + 1);
        }
        return false;
    }

    /** True if {@code ip} matches a known DoH resolver address. Case-insensitive. */
    public static boolean isDohIp(String ip) {
        // A blank string trims to empty, which no entry equals, so it also yields false.
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        // Comparison is exact on the lowercased, trimmed text, so an address must be in the same
        // compressed form as the list: "2620:fe::fe" matches but "2620:fe:0:0:0:0:0:fe" does not,
        // and no prefix or range matching is done.
        String addr = ip.trim().toLowerCase(Locale.US);
        for (String known : DOH_IPS) {
            if (known.equals(addr)) {
                return true;
            }
        }
        return false;
    }

    /** True for the DoT port (853). */
    public static boolean isDotPort(int dstPort) {
        // Only the destination port is checked, so traffic to any host on 853 counts.
        return dstPort == DOT_PORT;
    }
}
