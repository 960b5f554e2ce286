/*
 * The Android-free half of the security check: the finding type, the rules that turn plain facts
 * (firewall chosen and running, the stored and current DNS path, token age, cleared sites, app
 * versions, anomalies) into findings with their wording, the one-line overall status, which
 * decision findings are new since the last run, and the JSON the findings are stored as.
 * SecurityCheck gathers the facts on the device and stores what these rules return.
 */
package com.velnovio.browser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure rules behind the security dashboard, split out of {@link SecurityCheck} so each decision
 * can be checked with fixed values.
 */
public final class SecurityAudit {

    private SecurityAudit() {}

    /** How a finding was handled: fixed already, left to the user, or only reported. */
    public enum Kind { AUTO_FIX, NEEDS_DECISION, INFO }

    /** One result of a check. The key is stable across runs, so escalation can tell repeats. */
    public static final class Finding {
        public final String key;
        public final Kind kind;
        public final String title;
        public final String detail;
        public final String recommendation;

        public Finding(String key, Kind kind, String title, String detail, String recommendation) {
            this.key = key;
            this.kind = kind;
            this.title = title;
            this.detail = detail;
            this.recommendation = recommendation;
        }
    }

    /** Automatic firewall restarts are at least this far apart. */
    public static final long RESTART_SPACING_MS = 60L * 60L * 1000L;

    /** A restart is allowed when none was recorded, or the spacing has passed; never after the
     *  clock moved backwards. */
    public static boolean restartAllowed(long lastRestartMs, long nowMs) {
        if (lastRestartMs <= 0) return true;
        if (nowMs < lastRestartMs) return false;
        return nowMs - lastRestartMs >= RESTART_SPACING_MS;
    }

    /** Firewall chosen on but not running: fixed when it was restarted now, else the user's call.
     *  Null when it is off by choice or running. */
    public static Finding firewall(boolean chosenOn, boolean running, boolean restarted) {
        if (!chosenOn || running) return null;
        if (restarted) {
            return new Finding("firewall_restart", Kind.AUTO_FIX, "Firewall restarted",
                    "It was switched on but had stopped running.", "Nothing to do.");
        }
        return new Finding("firewall_down", Kind.NEEDS_DECISION, "Firewall is not running",
                "It is switched on, but it stopped again after an automatic restart.",
                "Turn it off and on in Settings, and check that no other VPN app took over.");
    }

    /** The DNS path differs from the last one seen. Null for the first signature, no change, or
     *  no network now ("none"). */
    public static Finding dnsPath(String previous, String current) {
        if (previous == null || previous.isEmpty() || previous.equals(current) || "none".equals(current)) {
            return null;
        }
        return new Finding("dns_path", Kind.INFO, "Network/DNS path changed",
                "Was " + previous + ", now " + current + ".",
                "If you did not change networks, check the network you are on.");
    }

    /** Token age and pinning status for a signed-in account. */
    public static Finding account(long tokenAgeDays, boolean pinned, int pinCount) {
        String age = tokenAgeDays < 0 ? "unknown"
                : tokenAgeDays == 1 ? "1 day" : tokenAgeDays + " days";
        return new Finding("account", Kind.INFO, "Sign-in token age: " + age,
                pinned ? "Certificate pinning is on for the relay (" + pinCount + " pins)."
                        : "Certificate pinning does not apply to this relay; the system's certificate checks do.",
                "Sign out and in again for a fresh token.");
    }

    public static Finding autoSignedOut(int days) {
        return new Finding("auto_signout", Kind.AUTO_FIX, "Signed out automatically",
                "The browser was not opened for over " + days + " days.",
                "Sign in again in Settings when you need the relay.");
    }

    /** Sites whose granted permissions were forgotten after going unvisited. */
    public static Finding permissionsExpired(List<String> sites) {
        return new Finding("permissions_expired", Kind.AUTO_FIX, "Site permissions expired",
                "Not visited for 30 days: " + String.join(", ", sites) + ".",
                "They will ask again next time.");
    }

    /** Sites with remembered decisions that were not visited for 90 days. */
    public static Finding staleSiteData(List<String> sites) {
        return new Finding("stale_site_data", Kind.NEEDS_DECISION, "Old site data",
                "Not visited for 90 days: " + String.join(", ", sites) + ".",
                "Forget them in Settings > Site permissions if you no longer use them.");
    }

    /** An app the firewall has seen changed version since its baseline. */
    public static Finding appChanged(String app, String was, String now) {
        return new Finding("app_changed:" + app, Kind.INFO, "App updated: " + app,
                "Version " + was + " is now " + now + ".",
                "Its network use may change; the firewall log shows what it contacts.");
    }

    public static Finding anomaly(String app, String dest, String detail) {
        return new Finding("anomaly:" + app + "|" + dest, Kind.NEEDS_DECISION,
                "Unusual traffic from " + app, dest + " " + detail + ".",
                "Block the domain or the app in the firewall if you do not expect this.");
    }

    /** One status line for the whole list. */
    public static String overallStatus(List<Finding> findings) {
        int fixed = 0, decisions = 0;
        for (Finding f : findings) {
            if (f.kind == Kind.AUTO_FIX) fixed++;
            if (f.kind == Kind.NEEDS_DECISION) decisions++;
        }
        if (decisions > 0) {
            return decisions == 1 ? "1 item needs your decision." : decisions + " items need your decision.";
        }
        if (fixed > 0) {
            return fixed == 1 ? "All clear: 1 issue was fixed automatically."
                    : "All clear: " + fixed + " issues were fixed automatically.";
        }
        return "All clear: nothing needs your attention.";
    }

    /** Decision findings whose key was not escalated before, in list order. */
    public static List<Finding> newlyEscalated(List<Finding> findings, Set<String> escalated) {
        List<Finding> out = new ArrayList<>();
        for (Finding f : findings) {
            if (f.kind == Kind.NEEDS_DECISION && !escalated.contains(f.key)) out.add(f);
        }
        return out;
    }

    /** The keys to keep as escalated: the current decision findings only, so a finding that
     *  goes away and comes back is escalated again. */
    public static Set<String> decisionKeys(List<Finding> findings) {
        Set<String> out = new LinkedHashSet<>();
        for (Finding f : findings) {
            if (f.kind == Kind.NEEDS_DECISION) out.add(f.key);
        }
        return out;
    }

    public static String encode(List<Finding> findings) {
        JSONArray a = new JSONArray();
        try {
            for (Finding f : findings) {
                a.put(new JSONObject().put("key", f.key).put("kind", f.kind.name())
                        .put("title", f.title).put("detail", f.detail)
                        .put("recommendation", f.recommendation));
            }
        } catch (Exception ignored) {
        }
        return a.toString();
    }

    /** Never null; unreadable JSON or an unknown kind ends the read with what came before it. */
    public static List<Finding> decode(String json) {
        List<Finding> out = new ArrayList<>();
        if (json == null) return out;
        try {
            JSONArray a = new JSONArray(json);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new Finding(o.optString("key"), Kind.valueOf(o.optString("kind")),
                        o.optString("title"), o.optString("detail"), o.optString("recommendation")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }
}
