/*
 * Assembles a plain-text diagnostic report from device facts, settings read through Stores,
 * ProxyProfiles and AccountStore, and the tail of FirewallLog, and passes every report through
 * scrub and then cap. The crash handler writes such a report to one file in the app's files
 * directory; pendingReport reads it back on a later run and clearPending removes it. send posts a
 * report, scrubbed and capped again, with its signature as JSON to the relay on a new thread and
 * reports the outcome through Callback.
 */
package com.velnovio.browser;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * A debug report (app version, OS, device, settings, the recent firewall log,
 * the error) that is scrubbed locally before it leaves the device. The scrub
 * strips secrets, e-mail addresses and URL paths and queries, keeping only
 * host and structure.
 */
public final class DebugReport {

    /**
     * Upper bound, in chars, on a capped report; pendingReport reuses it as a byte limit when
     * reading the crash file.
     */
    public static final int MAX_CHARS = 120000;

    /**
     * Group 1 is the host, everything up to a slash, whitespace or quote; group 2, the optional
     * path and query, is matched only so that it gets replaced.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "https?://([^/\\s\"']+)(/[^\\s\"']*)?");
    /**
     * Matches a case-insensitive key word, a colon or equals sign, and the rest of that line, so a
     * header's scheme and token or every cookie value go too; group 1 keeps the key word as
     * written.
     */
    private static final Pattern SECRET_PATTERN = Pattern.compile(
            "(?i)(password|passwd|token|cookie|authorization|secret)\\s*[:=]\\s*\\S[^\\r\\n]*");
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    private DebugReport() {
    }

    /**
     * Strip secrets, e-mail addresses and URL paths, keeping only host and
     * structure.
     */
    public static String scrub(String text) {
        if (text == null) {
            return "";
        }
        String out = text;
        // Keep the secret's name, never its value.
        out = SECRET_PATTERN.matcher(out).replaceAll("$1=[redacted]");
        out = EMAIL_PATTERN.matcher(out).replaceAll("[email]");
        // Keep scheme + host, drop the path and query entirely.
        out = URL_PATTERN.matcher(out).replaceAll("https://$1/[path]");
        return out;
    }

    /** The reproduction signature: the first app-frame stack line, else the message head. */
    public static String signature(String text) {
        if (text == null) {
            return "unknown";
        }
        // Example: "at com.velnovio.browser.Tab.load(Tab.java:88)" gives "at
        // com.velnovio.browser.Tab.load"; the greedy pattern removes everything from the first
        // opening to the last closing parenthesis.
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("at com.velnovio")) {
                // Drop file:line noise so two reports of one crash match.
                return trimmed.replaceAll("\\(.*\\)", "");
            }
        }
        // No app frame: fall back to the first line, cut to 120 chars; an empty text yields an
        // empty signature.
        String head = text.split("\n")[0];
        return head.length() > 120 ? head.substring(0, 120) : head;
    }

    public static String cap(String text) {
        if (text == null) {
            return "";
        }
        // The marker is appended after cutting, so a truncated result is MAX_CHARS plus 12 chars
        // long.
        if (text.length() > MAX_CHARS) {
            return text.substring(0, MAX_CHARS) + "\n[truncated]";
        }
        return text;
    }

    /** Build the report text, scrubbed and capped. */
    public static String build(Context ctx, String kind, String detail) {
        StringBuilder sb = new StringBuilder();
        sb.append("Velnovio Browser debug report\n");
        sb.append("Kind: ").append(kind).append('\n');
        // A failed package lookup only drops the version line; the rest of the report is still
        // built.
        try {
            android.content.pm.PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            sb.append("App version: ").append(pi.versionName).append('\n');
        } catch (Exception ignored) {
        }
        sb.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Device: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append('\n');
        sb.append("Firewall: ").append(Stores.isFirewallEnabled(ctx) ? "on" : "off").append('\n');
        sb.append("Proxy: ").append(ProxyProfiles.selectionLabel(
                Stores.getProxySelection(ctx), Stores.getProxyProfiles(ctx))).append('\n');
        sb.append("Signed in: ").append(AccountStore.isSignedIn(ctx)).append('\n');
        sb.append("Accent: ").append(Stores.getStringSetting(ctx, "accent_colour", "burnt_orange")).append('\n');
        sb.append("Appearance: ").append(Stores.getAppearanceMode(ctx)).append('\n');
        Runtime rt = Runtime.getRuntime();
        sb.append("Memory used MB: ").append((rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)).append('\n');
        if (detail != null && !detail.isEmpty()) {
            sb.append("\nDetail:\n").append(detail).append('\n');
        }
        sb.append("\nRecent firewall log (last 50):\n");
        List<FirewallLog.Event> events = FirewallLog.snapshot();
        // Only the newest 50 events are written: with 120 in the snapshot, from is 70 and indices
        // 70 to 119 are written; with 30, from is 0.
        int from = Math.max(0, events.size() - 50);
        for (int i = from; i < events.size(); i++) {
            FirewallLog.Event e = events.get(i);
            sb.append(FirewallLog.formatTime(e.time)).append(' ').append(e.app).append(' ')
                    .append(e.dest).append(':').append(e.port).append(' ')
                    .append(e.blocked ? "blocked" : "allowed").append('\n');
        }
        // Scrub runs over the whole text, so the detail, the settings lines and the log entries
        // are all redacted before capping.
        return cap(scrub(sb.toString()));
    }

    private static File pendingFile(Context ctx) {
        return new File(ctx.getFilesDir(), "pending-crash.txt");
    }

    /** Set by the first installCrashHandler call, so the handler is chained once per process. */
    private static boolean crashHandlerInstalled;

    /** Chain a crash handler that writes the report, then lets the default crash happen. */
    public static synchronized void installCrashHandler(Context ctx) {
        if (crashHandlerInstalled) return;
        crashHandlerInstalled = true;
        final Context app = ctx.getApplicationContext();
        // The handler present at install time is captured and runs after this one.
        final Thread.UncaughtExceptionHandler prior = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String report = build(app, "crash", sw.toString());
                try (FileOutputStream os = new FileOutputStream(pendingFile(app))) {
                    os.write(report.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
            }
            // Failures while building or writing are swallowed above so that this delegation
            // always happens; with no earlier handler, nothing more is done here.
            if (prior != null) {
                prior.uncaughtException(t, e);
            }
        });
    }

    /** A pending crash report from a previous run, or null. */
    public static String pendingReport(Context ctx) {
        File f = pendingFile(ctx);
        if (!f.exists()) {
            return null;
        }
        try {
            // Reads at most MAX_CHARS bytes in a single read call; a longer file is cut at that
            // byte count.
            byte[] buf = new byte[(int) Math.min(f.length(), MAX_CHARS)];
            try (FileInputStream is = new FileInputStream(f)) {
                int read = is.read(buf);
                if (read <= 0) {
                    return null;
                }
                return new String(buf, 0, read, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearPending(Context ctx) {
        // The result of delete is ignored; a file that cannot be removed is offered again on the
        // next run.
        pendingFile(ctx).delete();
    }

    /** Result callback for the relay send. */
    public interface Callback {
        void done(boolean ok, String message);
    }

    /**
     * Send the scrubbed report to the Velnovio relay, tagged with its signature.
     * Runs off the main thread; the callback is invoked on that thread.
     */
    public static void send(Context ctx, String report, Callback callback) {
        new Thread(() -> {
            try {
                String base = AccountStore.relayBaseUrl(ctx);
                HttpURLConnection conn = (HttpURLConnection)
                        new URL(base + "/debug-report").openConnection();
                conn.setRequestMethod("POST");
                // Connect and read each time out after 15 seconds; a timeout lands in the catch
                // and is reported as a failure.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // Attach the signed-in session, if any, so the relay can tie
                // the report to the account.
                Account.Session session = AccountStore.loadSession(ctx);
                if (session != null && session.hasToken()) {
                    conn.setRequestProperty("Authorization", "Bearer " + session.token);
                }
                JSONObject body = new JSONObject();
                // The report is scrubbed and capped again here, while the signature is taken from
                // the text as passed in.
                body.put("report", cap(scrub(report)));
                body.put("signature", signature(report));
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = conn.getResponseCode();
                // Only a 2xx status counts as success; any other is reported with its code, for
                // example "Relay said 500".
                boolean ok = code >= 200 && code < 300;
                callback.done(ok, ok ? "Debug report sent. Thank you." : "Relay said " + code);
            } catch (Exception e) {
                callback.done(false, "Could not send: " + e.getMessage());
            }
        }).start();
    }
}
