package com.velnovio.browser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Firewall log CSV export, per-app counts and search filter, userscript
 * @match parsing and glob matching, and the form snapshot used for restore.
 */
public final class LogExportAndScripts {

    private LogExportAndScripts() {}

    // ===================== CSV export =====================

    public static String eventsToCsv(List<FirewallLog.Event> events) {
        StringBuilder sb = new StringBuilder("time,app,destination,protocol,port,allowed\n");
        if (events == null) return sb.toString();
        for (FirewallLog.Event e : events) {
            sb.append(e.time).append(',').append(csv(e.app)).append(',')
              .append(csv(e.dest)).append(',').append(csv(e.proto)).append(',')
              .append(e.port).append(',').append(!e.blocked).append('\n');
        }
        return sb.toString();
    }

    private static String csv(String s) {
        if (s == null) return "";
        if (s.contains(",") || s.contains("\"")) return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    /** Event count per app ("unknown" when the app is missing), in first-seen order. */
    public static Map<String, Integer> countsByApp(
            List<FirewallLog.Event> events) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (events == null) return counts;
        for (FirewallLog.Event e : events) {
            String k = e.app == null ? "unknown" : e.app;
            counts.put(k, counts.containsKey(k) ? counts.get(k) + 1 : 1);
        }
        return counts;
    }

    // ===================== Log filter =====================

    /**
     * Filter the log. {@code allowed} filters by verdict (true = only allowed,
     * false = only blocked, null = all). The query is matched case-insensitively
     * against the app and destination.
     */
    public static List<FirewallLog.Event> filter(List<FirewallLog.Event> all,
            String query, Boolean allowed) {
        List<FirewallLog.Event> out = new ArrayList<>();
        if (all == null) return out;
        String q = query == null ? "" : query.toLowerCase(Locale.US);
        for (FirewallLog.Event e : all) {
            if (allowed != null && !e.blocked != allowed.booleanValue()) continue;
            String hay = ((e.app == null ? "" : e.app) + " "
                    + (e.dest == null ? "" : e.dest))
                    .toLowerCase(Locale.US);
            if (!q.isEmpty() && !hay.contains(q)) continue;
            out.add(e);
        }
        return out;
    }

    // ===================== Userscripts =====================

    /** The // @match (or // @include) globs from a Greasemonkey/Tampermonkey header. */
    public static List<String> scriptMatches(String source) {
        List<String> out = new ArrayList<>();
        if (source == null) return out;
        for (String l : source.split("\n")) {
            l = l.trim();
            if (l.startsWith("// @match "))
                out.add(l.substring("// @match ".length()).trim());
            else if (l.startsWith("// @include "))
                out.add(l.substring("// @include ".length()).trim());
        }
        return out;
    }

    /** Glob matcher: "*" matches anything and every other character is
     *  literal; false on an invalid pattern. */
    public static boolean matchPattern(String glob, String url) {
        if (glob == null || url == null) return false;
        String re = "^" + java.util.regex.Pattern.quote(glob).replace("*", "\\E.*\\Q") + "$";
        try { return url.matches(re); } catch (Exception e) { return false; }
    }

    // ===================== Form snapshot =====================

    /** JS snapshotting form fields: name and value separated by U+0001, pairs
     *  joined by U+0002. Password/hidden/file inputs excluded. */
    public static String formSnapshotJs() {
        return "(function(){var out=[];"
            + "var els=document.querySelectorAll('input,textarea,select');"
            + "for(var i=0;i<els.length;i++){var e=els[i];"
            + "if(e.type==='password'||e.type==='hidden'||e.type==='file')continue;"
            + "var k=e.name||e.id;if(!k)continue;"
            + "out.push(k+'\\u0001'+e.value);}"
            + "return out.join('\\u0002');})();";
    }

    public static Map<String, String> parseFormSnapshot(String snap) {
        Map<String, String> m = new LinkedHashMap<>();
        if (snap == null || snap.isEmpty()) return m;
        for (String pair : snap.split("\u0002")) {
            int i = pair.indexOf('\u0001');
            if (i > 0) m.put(pair.substring(0, i), pair.substring(i + 1));
        }
        return m;
    }

}
