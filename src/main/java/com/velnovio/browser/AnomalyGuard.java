/*
 * Holds stateless checks around the tracker and firewall features: a script that sets the referrer
 * policy, a suffix test against known tracker domains, a name-prefix prefilter, and a string scan
 * that pulls a CNAME target out of a DNS-over-HTTPS JSON reply. The three DNS helpers fit
 * together: worthCnameCheck picks hosts to look up, parseCnameTarget reads the answer, and
 * isTrackerTarget judges the target it returns. detect groups recent allowed flow events by app
 * and destination and reports evenly spaced contact or large noted byte totals, reading sizes from
 * event notes through notedBytes.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The anomaly guard: turns the firewall's own flow log into a "this app acted
 * oddly" signal. Pure detection logic over FirewallLog events — nothing here
 * blocks a live connection; anomalies reference already-logged events.
 *
 * Signals implemented:
 *  (a) BEACONING-LIKE CADENCE — repeated contacts of the same {app, dest}
 *      spaced suspiciously evenly (low jitter), the shape of a heartbeat.
 *  (b) EXFILTRATION-LIKE BYTES — large byte totals in a 24h window
 *      (read from "bytes=N" in the event notes).
 */
public final class AnomalyGuard {

    /** A detected anomaly — already-logged evidence summarised for display. */
    public static final class Anomaly {
        /**
         * app and dest come from splitting the grouping key at its first '|', and detail is the
         * sentence detect builds for display.
         */
        public final String app;
        public final String dest;
        public final String detail;

        Anomaly(String app, String dest, String detail) {
            this.app = app;
            this.dest = dest;
            this.detail = detail;
        }
    }

    private AnomalyGuard() { }

    // ---------------- Referrer policy ----------------

    /**
     * Sets the document-wide default referrer policy to {@code origin} via a
     * meta tag (creating it if missing), so requests carry only the origin
     * rather than the full page path. Pure JS string, no application logic.
     */
    public static final String REFERRER_SCRIPT =
            "(function(){try{var m=document.querySelector('meta[name=referrer]');"
            + "if(!m){m=document.createElement('meta');m.name='referrer';"
            + "(document.head||document.documentElement).appendChild(m);}"
            + "m.content='origin';}catch(e){}})();";

    // ---------------- CNAME-cloaked tracker check ----------------

    /**
     * Known tracker-host TARGETS. A CNAME only indicts host H if H's
     * canonical name lands on one of these suffixes (subdomain-aware), so
     * hosts whose canonical name is not a tracker are never flagged.
     */
    private static final String[] TRACKER_TARGETS = {
            "omtrdc.net", "demdex.net", "2o7.net", "everesttech.net", "bluekai.com",
            "krxd.net", "adsrvr.org", "adobedtm.com", "branch.io",
            "appsflyer.com", "adjust.com", "kochava.com", "segment.io", "segment.com",
            "amplitude.com", "mixpanel.com", "hotjar.com", "fullstory.com",
            "clarity.ms", "criteo.com", "taboola.com", "outbrain.com",
            "quantserve.com", "scorecardresearch.com", "chartbeat.net",
            "parsely.com", "sailthru.com", "pardot.com", "marketo.com", "eloqua.com",
            "hubspot.com", "hs-scripts.com", "intercom.io", "zendesk.com",
            "optimizely.com", "vwo.com", "abtasty.com", "kameleoon.com",
            "dynatrace.com", "newrelic.com", "nr-data.net", "sentry.io",
            "bugsnag.com", "rollbar.com", "loggly.com", "papertrailapp.com",
            "sumologic.com",
            "atdmt.com", "casalemedia.com", "rubiconproject.com", "pubmatic.com",
            "openx.net", "smartadserver.com", "yieldmo.com", "sharethrough.com",
            "triplelift.com", "indexww.com", "sovrn.com", "lijit.com",
            "bidswitch.net", "contextweb.com", "gumgum.com", "teads.tv",
            "spotxchange.com", "springserve.com", "stickyadstv.com",
            "freewheel.tv", "innovid.com", "flashtalking.com", "sizmek.com",
            "serving-sys.com", "adform.net", "adition.com", "creativecdn.com",
            "rtbhouse.com", "socdm.com", "adroll.com", "perfectaudience.com",
            "retargeter.com", "sitescout.com", "turn.com", "dataxu.com",
            "mediamath.com", "mathtag.com", "bkrtx.com", "bluekai.com",
            "exelator.com", "agkn.com", "rlcdn.com",
            "demdex.net", "everesttech.net", "omtrdc.net", "2o7.net",
            "sc.omtrdc.net", "dpm.demdex.net"
    };

    /**
     * True when {@code host} equals a known tracker target or is a subdomain of
     * one (dot-boundary suffix match — "sc.omtrdc.net" matches "omtrdc.net",
     * but "notomtrdc.net" does NOT).
     */
    public static boolean isTrackerTarget(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.US);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        for (String t : TRACKER_TARGETS) {
            // Input is lower-cased but not trimmed, so surrounding spaces prevent a match; a
            // trailing root dot, as parseCnameTarget can return, is already stripped above.
            if (h.equals(t) || h.endsWith("." + t)) return true;
        }
        return false;
    }

    /**
     * Cheap prefilter for the per-host CNAME lookup: only worth checking when
     * the leading subdomain label is the kind that plausibly masks tracking
     * ("metrics.x.com", "analytics.x.com"), instead of every third-party host.
     */
    private static final String[] CNAME_SUBDOMAIN_HINTS = {
            "metrics.", "analytics.", "tracking.", "track.", "tags.", "tag.", "stats.",
            "data.", "insight.", "insights.", "measure.", "measurement.", "collect.",
            "collector.", "events.", "event.", "telemetry.", "log.", "logs.", "pixel.",
            "beacon.", "audience.", "ads.", "ad.", "click.", "links.", "email.",
            "mail.", "campaign.", "promo.", "go.", "redirect.", "out.",
            "api-metrics.", "smetrics.", "omni.", "webtrends.", "clicktale.", "mouseflow."
    };

    /**
     * Only the leading label is compared, and each prefix includes its dot: "metrics.shop.com"
     * qualifies, while "shop.metrics.com" and "adserver.x.com" do not.
     */
    public static boolean worthCnameCheck(String host) {
        if (host == null) return false;
        String h = host.toLowerCase(Locale.US);
        for (String p : CNAME_SUBDOMAIN_HINTS) {
            if (h.startsWith(p)) return true;
        }
        return false;
    }

    /**
     * Parse the canonical CNAME out of a DNS-over-HTTPS JSON response
     * (application/dns-json). Returns the data of the first type-5 (CNAME)
     * record whose value contains a dot, as written. Returns null when no
     * such record is present. Plain string scan, no JSON dependency.
     */
    public static String parseCnameTarget(String json) {
        if (json == null) return null;
        // Walk to the first Answer object with "type":5.
        int idx = 0;
        while (true) {
            // The compact and the one-space spelling are searched, the compact first; any other
            // spacing around the type field is not recognised.
            int ti = json.indexOf("\"type\":5", idx);
            if (ti < 0) ti = json.indexOf("\"type\": 5", idx);
            if (ti < 0) break;
            // nearest "data" field at/after the type (same answer object)
            int d = json.indexOf("\"data\"", ti);
            if (d < 0) break;
            int q1 = json.indexOf('"', json.indexOf(':', d));
            int q2 = (q1 < 0) ? -1 : json.indexOf('"', q1 + 1);
            if (q1 < 0 || q2 < 0) break;
            // For "data": "cdn.x.com." this takes the text between the two quotes after the colon,
            // giving "cdn.x.com." with its trailing dot kept.
            String target = json.substring(q1 + 1, q2);
            // Require it to look like a hostname (contains a dot).
            if (target.contains(".")) return target;
            // A dotless value moves the search past it to the next type-5 record.
            idx = q2;
        }
        return null;
    }

    // ---------------- detection ----------------

    /**
     * Detect anomalies from the given flow log for the past 24 hours. Pure:
     * {@code nowMs} is injected so tests are deterministic.
     */
    public static List<Anomaly> detect(List<FirewallLog.Event> events, long nowMs) {
        List<Anomaly> out = new ArrayList<>();
        if (events == null) return out;

        // Group by app|dest, only non-blocked flows inside the 24h window.
        Map<String, List<Long>> times = new HashMap<>();
        Map<String, Long> bytes = new HashMap<>();
        Map<String, Long> firstSeen = new HashMap<>(); // not read yet
        // The window is 86,400,000 ms; events at or after its start count, and events stamped
        // later than nowMs are not excluded.
        long windowStart = nowMs - 24L * 60L * 60L * 1000L;

        for (FirewallLog.Event e : events) {
            // Only allowed traffic with a destination feeds either signal.
            if (e == null || e.blocked || e.dest == null) continue;
            if (e.time < windowStart) continue;
            // The split below is limited to two parts, so a '|' inside the destination stays in
            // dest.
            String key = e.app + "|" + e.dest;
            List<Long> ts = times.get(key);
            if (ts == null) { ts = new ArrayList<>(); times.put(key, ts); }
            ts.add(e.time);
            firstSeen.put(key, firstSeen.get(key) == null ? e.time
                    : Math.min(firstSeen.get(key), e.time));
            long b = notedBytes(e.note);
            // Events without a positive bytes=N note add nothing to the total.
            if (b > 0) bytes.put(key, (bytes.get(key) == null ? 0L : bytes.get(key)) + b);
        }

        for (Map.Entry<String, List<Long>> en : times.entrySet()) {
            List<Long> ts = en.getValue();
            // Sorting makes the gaps follow time order whatever order the log was in.
            Collections.sort(ts);
            String[] appDest = en.getKey().split("\\|", 2);
            // (a) beaconing-like cadence: >=6 contacts spaced evenly.
            if (ts.size() >= 6) {
                double mean = 0;
                int gaps = 0;
                for (int i = 0; i < ts.size(); i++) {
                    if (i > 0) {
                        long g = ts.get(i) - ts.get(i - 1);
                        // Any gap under 10 s or over 1 h, including a zero gap from two identical
                        // timestamps, disqualifies the whole series; mean = -1 marks that and
                        // skips the statistics below.
                        if (g < 10_000 || g > 3_600_000) { mean = -1; break; } // not beacon-shaped
                        mean += g; gaps++;
                    }
                }
                // Six or more contacts with no rejected gap always give at least five gaps.
                if (mean > 0 && gaps >= 5) {
                    mean /= gaps;
                    double var = 0;
                    for (int i = 1; i < ts.size(); i++) {
                        double d = (ts.get(i) - ts.get(i - 1)) - mean;
                        var += d * d;
                    }
                    var /= gaps;
                    // Worked example: gaps of 60, 60, 61, 59 and 60 s give mean 60 s, variance 0.4
                    // s², standard deviation about 0.63 s and cv about 0.011, well under 0.15, so
                    // the pair is reported as beaconing.
                    double cv = Math.sqrt(var) / mean; // coefficient of variation
                    if (cv < 0.15) {
                        out.add(new Anomaly(appDest[0], appDest[1],
                                "contacted " + ts.size() + " times at near-identical "
                                        + Math.round(mean / 1000) + "-second intervals in 24 hours"
                                        + " (beaconing pattern)"));
                        // A pair reported as beaconing skips the byte check, so it yields at most
                        // one anomaly.
                        continue;
                    }
                }
            }
            // (b) exfiltration-like bytes: > 5 MB noted in 24h.
            Long b = bytes.get(en.getKey());
            // The threshold is 5,242,880 bytes, and the message rounds down: 5,300,000 bytes reads
            // "about 5 MB".
            if (b != null && b > 5L * 1024L * 1024L) {
                out.add(new Anomaly(appDest[0], appDest[1],
                        "about " + (b / (1024L * 1024L)) + " MB noted in 24 hours to this destination"));
            }
        }
        return out;
    }

    /** Extract a "bytes=N" value from a flow note; 0 when absent/ignorable. */
    static long notedBytes(String note) {
        if (note == null) return 0;
        int i = note.indexOf("bytes=");
        if (i < 0) return 0;
        long v = 0; boolean any = false;
        // Only the digit run straight after the first "bytes=" is read: "bytes=1200 ms=3" gives
        // 1200, while "bytes=" or "bytes=-5" gives 0.
        for (int j = i + 6; j < note.length(); j++) {
            char c = note.charAt(j);
            if (!Character.isDigit(c)) break;
            v = v * 10 + (c - '0'); any = true;
        }
        return any ? v : 0;
    }
}
