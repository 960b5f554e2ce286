/*
 * Groups firewall log events by app for the per-app network screen and tells, for one domain,
 * which list decides it: the user's allow list, the user's blocklist, the relay's rules, the
 * built-in list, the strict list, the encrypted-DNS host rule, the cloaked-tracker rule, or none.
 * IP destinations are counted but not listed; the review queue covers them.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class PerAppNetwork {

    /** Which list decides a domain. */
    public enum Source { ALLOWED, BLOCKED, RELAY, BUILTIN, STRICT, DOH, CLOAKED, PLAIN }

    /** One app's traffic: totals and, per domain, {events, blocked}. */
    public static final class AppSummary {
        public final String app;
        public int total;
        public int blocked;
        public final Map<String, int[]> domains = new TreeMap<>();

        AppSummary(String app) {
            this.app = app;
        }
    }

    private PerAppNetwork() {
    }

    /** True for a host name, false for an IPv4 or IPv6 literal. */
    public static boolean isDomainLike(String dest) {
        if (dest == null || dest.isEmpty() || dest.indexOf(':') >= 0) return false;
        return ReviewQueue.parseIpv4(dest) == null;
    }

    /** Apps with their domains, busiest app first. */
    public static List<AppSummary> byApp(List<FirewallLog.Event> events) {
        Map<String, AppSummary> apps = new LinkedHashMap<>();
        for (FirewallLog.Event e : events) {
            AppSummary s = apps.computeIfAbsent(e.app, AppSummary::new);
            s.total++;
            if (e.blocked) s.blocked++;
            if (!isDomainLike(e.dest)) continue;
            int[] counts = s.domains.computeIfAbsent(e.dest, d -> new int[2]);
            counts[0]++;
            if (e.blocked) counts[1]++;
        }
        List<AppSummary> out = new ArrayList<>(apps.values());
        out.sort((a, b) -> Integer.compare(b.total, a.total));
        return out;
    }

    /** The list that decides {@code domain}; the allow list overrides every blocklist. */
    public static Source sourceOf(String domain, Set<String> custom, Set<String> allowed,
            Set<String> relayDomains, boolean blockDoh) {
        if (RelayRules.isDomainBlocked(allowed, domain)) return Source.ALLOWED;
        if (RelayRules.isDomainBlocked(custom, domain)) return Source.BLOCKED;
        if (RelayRules.isDomainBlocked(relayDomains, domain)) return Source.RELAY;
        if (AdBlocker.isBlockedHostBundled(domain)) return Source.BUILTIN;
        if (StrictLists.isStrictEnabled() && StrictLists.isBlockedHost(domain)) return Source.STRICT;
        if (blockDoh && DohEndpoints.isDohHost(domain)) return Source.DOH;
        if (FirewallService.isCloaked(domain)) return Source.CLOAKED;
        return Source.PLAIN;
    }
}
