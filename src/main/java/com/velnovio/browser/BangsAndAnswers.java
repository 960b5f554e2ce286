/*
 * Turns search-box text into either a bang redirect URL or a locally computed answer, looks up and
 * imports proxy settings from plain-text lines, and builds JavaScript that seeks, changes speed or
 * toggles mute on a page video. The local answers are arithmetic from a recursive-descent parser,
 * unit and temperature conversion, and day offsets. Every method is static and stateless, and each
 * call re-parses the stored text it is given. For example, bangUrl rebuilds the bang map from
 * userLines on every query. instantAnswer tries calculation first, then conversion, then date
 * maths, and returns the first one that matches.
 */
package com.velnovio.browser;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bangs, local instant answers for calculator, unit and date maths, per-site
 * proxy lookup and proxy list import, and the media speed/seek/mute scripts.
 * Instant answers are strictly local maths (nothing leaves the device).
 */
public final class BangsAndAnswers {

    private BangsAndAnswers() {}

    /** The built-in bangs (!w wiki etc.). */
    public static Map<String, String> defaultBangs() {
        // LinkedHashMap keeps these in insertion order. A new map is built on every call, so a
        // caller may add to it without changing later results.
        Map<String, String> bangs = new LinkedHashMap<>();
        bangs.put("w", "https://en.wikipedia.org/w/index.php?search=%s");
        bangs.put("yt", "https://www.youtube.com/results?search_query=%s");
        bangs.put("maps", "https://www.google.com/maps/search/%s");
        bangs.put("gh", "https://github.com/search?q=%s");
        bangs.put("ddg", "https://duckduckgo.com/?q=%s");
        bangs.put("g", "https://www.google.com/search?q=%s");
        bangs.put("imdb", "https://www.imdb.com/find?q=%s");
        bangs.put("amz", "https://www.amazon.co.uk/s?k=%s");
        return bangs;
    }

    /** The built-in bangs plus the user's lines. Format per user line:
     *  "trigger<whitespace>url-template-with-%s"; user lines override defaults. */
    public static Map<String, String> bangs(String userLines) {
        // Starts from the defaults, so a user line with the same trigger replaces the built-in
        // template through put. A replaced key keeps its original position in the order.
        Map<String, String> bangs = defaultBangs();
        if (userLines != null) {
            for (String line : userLines.split("\n")) {
                String l = line.trim();
                // Splits only on the first whitespace run, so the template may itself contain
                // spaces. A blank or one-word line gives a single element and is skipped, and so
                // is any template without %s. Triggers are lowercased so they match the lookup in
                // bangUrl.
                String[] p = l.split("\\s+", 2);
                if (p.length == 2 && p[1].contains("%s"))
                    bangs.put(p[0].toLowerCase(Locale.US), p[1]);
            }
        }
        return bangs;
    }

    /** Resolve "!w query" to a URL, or null when the query isn't a bang.
     *  Spaces are encoded as %20. */
    public static String bangUrl(String query, String userLines) {
        if (query == null) return null;
        String q = query.trim();
        if (!q.startsWith("!")) return null;
        int space = q.indexOf(' ');
        if (space < 0) return null; // bare "!" or "!w" alone goes to normal search
        // The trigger ends at the first space, so "!gh foo bar" gives trigger "gh" and query "foo
        // bar".
        String trigger = q.substring(1, space).toLowerCase(Locale.US);
        String rest = q.substring(space + 1).trim();
        if (rest.isEmpty()) return null;
        // The map is rebuilt from userLines on every call, so edited lines take effect at once. An
        // unknown trigger returns null, which sends the text to normal search.
        String template = bangs(userLines).get(trigger);
        if (template == null) return null;
        try {
            // URLEncoder uses form encoding, which writes '+' for a space. A literal plus in the
            // query is already encoded as %2B, so the replace only changes spaces: "a+b c" becomes
            // "a%2Bb%20c". Every %s in the template receives the encoded text.
            String enc = URLEncoder.encode(rest, "UTF-8").replace("+", "%20");
            return template.replace("%s", enc);
        } catch (Exception e) { return null; }
    }

    /** Instant answers, entirely local: a calc expression ("2+2", "15%4"),
     *  a unit conversion ("5 miles to km", "72 f to c") or simple date maths.
     *  Null when the query isn't one of those. */
    public static String instantAnswer(String query) {
        if (query == null) return null;
        String q = query.trim().toLowerCase(Locale.US);
        // numeric expression only (digits, operators, parens, %, spaces)
        if (q.matches("[0-9+\\-*/(). %]+") && q.matches(".*[+\\-*/%].*")) {
            try {
                // Malformed input such as "1..2" or "(3" throws from Calc or from
                // Double.parseDouble and is caught below. Division by zero yields Infinity or NaN,
                // which the next check rejects.
                double v = new Calc(q).parse();
                if (Double.isNaN(v) || Double.isInfinite(v)) return null;
                return formatNumber(v);
            } catch (Exception e) { return null; }
        }
        // "<n> <unit> to/in <unit>"
        Matcher m = Pattern
                .compile("^([0-9]*\\.?[0-9]+)\\s*([a-z]+)\\s+(?:to|in)\\s+([a-z]+)$").matcher(q);
        // The number may be written "5", ".5" or "2.5", and the unit may touch it, as in "5km to
        // mi". Units pass to convert exactly as typed. For example, "5 miles to km" gives 5 ×
        // 1609.344 / 1000 = 8.04672, shown as "5 miles = 8.0467 km".
        if (m.matches()) {
            double v = Double.parseDouble(m.group(1));
            Double out = convert(v, m.group(2), m.group(3));
            // convert returns null for an unknown unit or for units from different tables, such as
            // km to kg. The query then falls through to the date check and finally yields null.
            if (out != null) {
                return formatNumber(v) + " " + m.group(2) + " = "
                        + formatNumber(out) + " " + m.group(3);
            }
        }
        // simple date maths: "30 days from today", "30 days ago"
        Matcher d = Pattern
                .compile("^([0-9]+) days? (from today|ago)$").matcher(q);
        if (d.matches()) {
            long days = Long.parseLong(d.group(1));
            long now = System.currentTimeMillis();
            // Offsets use fixed 24-hour days in milliseconds from the current clock, so "2 days
            // ago" subtracts 172,800,000 ms. The result is formatted in UK English as weekday, day
            // number, full month name and year.
            long when = now + (d.group(2).startsWith("from") ? days : -days) * 86_400_000L;
            return new SimpleDateFormat("EEEE d MMMM yyyy", Locale.UK)
                    .format(new Date(when));
        }
        return null;
    }

    /**
     * Converts by scaling through a base unit: metres for lengths and grams for masses. Any pair
     * within one table works, so 1 lb to kg is 453.592 / 1000 = 0.453592. Temperatures need an
     * offset, so they have their own formulas. Cross-table or unknown pairs give null.
     */
    private static Double convert(double v, String from, String to) {
        Map<String, Double> m = new LinkedHashMap<>();
        m.put("mm", 0.001); m.put("cm", 0.01); m.put("m", 1.0); m.put("km", 1000.0);
        m.put("in", 0.0254); m.put("ft", 0.3048); m.put("yd", 0.9144);
        m.put("mi", 1609.344); m.put("miles", 1609.344); m.put("mile", 1609.344);
        if (m.containsKey(from) && m.containsKey(to))
            return v * m.get(from) / m.get(to);

        Map<String, Double> g = new LinkedHashMap<>();
        g.put("g", 1.0); g.put("kg", 1000.0); g.put("oz", 28.3495);
        g.put("lb", 453.592); g.put("lbs", 453.592); g.put("stone", 6350.29);
        if (g.containsKey(from) && g.containsKey(to))
            return v * g.get(from) / g.get(to);

        // temperature
        if ((from.equals("c") || from.equals("celsius")) && (to.equals("f") || to.equals("fahrenheit")))
            return v * 9.0 / 5.0 + 32;
        // For example, "72 f to c" gives (72 − 32) × 5 / 9 = 22.2222…, which formatNumber shows as
        // 22.2222.
        if ((from.equals("f") || from.equals("fahrenheit")) && (to.equals("c") || to.equals("celsius")))
            return (v - 32) * 5.0 / 9.0;
        return null;
    }

    /**
     * Whole values below 1e15 print as grouped integers, so 1234567 becomes "1,234,567", and the
     * limit keeps the long cast well inside long's range. Other values are rounded to four
     * decimals, then trailing zeros and a dangling point are removed: 1.5 becomes "1.5000" and
     * then "1.5".
     */
    static String formatNumber(double v) {
        if (v == Math.floor(v) && Math.abs(v) < 1e15)
            return String.format(Locale.UK, "%,d", (long) v);
        return String.format(Locale.UK, "%,.4f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** Recursive-descent calculator: + - * / % ( ) and unary minus. */
    private static final class Calc {
        /**
         * The expression with all spaces removed. pos is the read index shared by every parsing
         * method, and each method advances it as it consumes characters.
         */
        private final String s;
        private int pos;

        Calc(String expr) { this.s = expr.replace(" ", ""); }

        /**
         * Parses one full expression and rejects anything left over, so "2+2)" throws instead of
         * returning 4.
         */
        double parse() {
            double v = expr();
            if (pos != s.length()) throw new IllegalArgumentException();
            return v;
        }
        /**
         * Lowest precedence, handling left-associative + and -, so "10-4-3" is (10 − 4) − 3 = 3.
         */
        private double expr() {
            double v = term();
            while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                char op = s.charAt(pos++);
                double t = term();
                v = op == '+' ? v + t : v - t;
            }
            return v;
        }
        /**
         * Binds tighter than expr, with left-associative *, / and %. The % is Java's floating
         * remainder, whose sign follows the left operand, so -7%3 gives -1.
         */
        private double term() {
            double v = factor();
            while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/'
                    || s.charAt(pos) == '%')) {
                char op = s.charAt(pos++);
                double f = factor();
                if (op == '*') v *= f; else if (op == '/') v /= f; else v %= f;
            }
            return v;
        }
        /**
         * An opening parenthesis recurses into expr and needs a closing one. Unary minus recurses
         * into factor, so "--2" is 2 and "-2*3" is (−2) × 3. Otherwise it reads a run of digits
         * and dots: an empty run throws, and a run like "1.2.3" throws NumberFormatException.
         */
        private double factor() {
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                double v = expr();
                if (pos >= s.length() || s.charAt(pos) != ')') throw new IllegalArgumentException();
                pos++;
                return v;
            }
            if (pos < s.length() && s.charAt(pos) == '-') { pos++; return -factor(); }
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.'))
                pos++;
            if (start == pos) throw new IllegalArgumentException();
            return Double.parseDouble(s.substring(start, pos));
        }
    }

    /** Playback speeds the toolbar steps through. */
    public static final double[] SPEEDS = {0.25, 0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0};
    /**
     * Suffix check on the host that UrlPrivacy.hostOf returns.
     */
    public static boolean isOnion(String url) {
        return UrlPrivacy.hostOf(url).endsWith(".onion");
    }

    /** Look up the proxy for a host in "host=proxy" lines; null when none. */
    public static String proxyForSite(String prefsLines, String host) {
        // Returns the trimmed value from the first line whose key equals the host, ignoring case.
        // Only exact hosts match, so a line for a parent domain does not cover its subdomains. A
        // line starting with '=' is ignored.
        if (prefsLines == null || host == null) return null;
        for (String line : prefsLines.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equalsIgnoreCase(host))
                return line.substring(eq + 1).trim();
        }
        return null;
    }

    /** Bulk-import lines: "name type host port" (one per line, whitespace-separated);
     *  blank lines and "#" comments are skipped. */
    public static List<String[]> parseProxyImport(String text) {
        List<String[]> out = new ArrayList<>();
        if (text == null) return out;
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // also accept "https://host:port" or "socks5://host:port" (name = host)
            Matcher m = Pattern
                    .compile("^(https?|socks5)://([^:/\\s]+):([0-9]{1,5})$").matcher(line);
            if (m.matches()) { out.add(new String[]{m.group(2), m.group(1), m.group(2), m.group(3)}); continue; }
            String[] p = line.split("\\s+");
            // Any other line must have exactly four whitespace-separated words, which are kept as
            // typed; lines that don't fit are skipped without error.
            if (p.length != 4) continue;
            out.add(p);
        }
        return out;
    }

    /** Clamp a relative seek in seconds to [0, duration] when duration is known. */
    public static double clampSeek(double current, double delta, double duration) {
        // Current 95, delta +10, duration 100 gives 100, and current 10, delta −30 gives 0. A
        // duration of zero or less counts as unknown and leaves the upper end open.
        double to = current + delta;
        if (to < 0) to = 0;
        if (duration > 0 && to > duration) to = duration;
        return to;
    }

    /**
     * JS for the toolbar's media buttons. Acts on the page's first <video>,
     * falling back to a playing one. The script returns a status string
     * ('ok', 'muted', 'unmuted' or 'none').
     */
    public static String videoScript(String action, double value) {
        // Common prefix that binds v to a video element. Its bare return only works inside the
        // function wrappers below, which also pass the status string back as the script's value.
        String pick = "var v=document.querySelector('video');"
                + "if(!v){var vs=document.querySelectorAll('video');for(var i=0;i<vs.length;i++)"
                + "{if(!vs[i].paused){v=vs[i];break;}}if(!v&&vs.length)v=vs[0];}"
                + "if(!v)return 'none';";
        // The script clamps the same way as clampSeek. A falsy duration, such as 0 or NaN before
        // metadata loads, skips the upper bound. value is appended through Java's double-to-string
        // conversion, so it appears as text such as -10.0.
        if ("seek".equals(action))
            return "(function(){" + pick + "var t=v.currentTime+(" + value + ");if(t<0)t=0;"
                    + "if(v.duration&&t>v.duration)t=v.duration;v.currentTime=t;return 'ok';})();";
        if ("speed".equals(action))
            return "(function(){" + pick + "v.playbackRate=" + value + ";return 'ok';})();";
        if ("mute".equals(action))
            return "(function(){" + pick + "v.muted=!v.muted;return v.muted?'muted':'unmuted';})();";
        // An unknown action still returns a script, which yields 'none'.
        return "(function(){return 'none';})();";
    }
}
