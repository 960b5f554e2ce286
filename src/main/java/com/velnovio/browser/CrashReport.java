/*
 * Builds, scrubs and stores crash and firewall-failure reports on the device. errorSummary and
 * stackTraceText reduce a throwable, and both end in sanitize. buildReportFor and
 * buildReportForFailure then add settings read from Stores and pass everything to buildReportJson.
 * stage writes that output as one file in a directory under the app's files dir. installHandler
 * wraps the default uncaught-exception handler so a crash is staged before the earlier handler
 * runs, and stageFirewallFailure does the same for failure text. stagedCount, stagedSummaries and
 * clearStaged all read that same directory, and every disk step swallows its exceptions.
 */
package com.velnovio.browser;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Sanitized crash/error reports.
 *
 * <p>Reporting is an explicit, default-off opt-in. When enabled, a report is
 * staged on-device only; nothing is transmitted anywhere.
 *
 * <p>This class is the single source of the fields a crash report may contain:
 * {@link #ALLOWED_FIELDS}. Call {@link #installHandler(Context)} once at
 * startup to stage a report for uncaught exceptions while the opt-in is on,
 * {@link #stageFirewallFailure(Context, String)} to stage a report for a
 * firewall failure, {@link #stagedSummaries(Context)} to preview staged
 * reports and {@link #clearStaged(Context)} to delete them.
 *
 * <p>Use {@link #buildReportJson} to construct a payload. Use
 * {@link #sanitize} to clean any free-text before it goes into a payload.
 */
public final class CrashReport {

    /**
     * No instances are made: every member is static, and the only state is the two handler fields
     * and the staging directory.
     */
    private CrashReport() {
    }

    /** Maximum length of the e-mail/URL-scrubbed error summary. */
    public static final int MAX_ERROR_CHARS = 200;

    /** Maximum length of the sanitized stack trace. */
    public static final int MAX_STACK_CHARS = 4000;

    /** Staging is opt-in, so it is off by default. */
    public static final boolean DEFAULT_ENABLED = false;

    /** Cap on how many staged reports are kept on-device at once. */
    public static final int MAX_STAGED_REPORTS = 10;

    /** The configured staging endpoint. */
    public static final String STAGING_ENDPOINT =
            "https://firewall-relay-staging.example/diagnostics";

    /**
     * The only field names a crash report payload contains;
     * {@link #buildReportJson} emits exactly these keys.
     */
    public static final String[] ALLOWED_FIELDS = {
        "app_version",
        "app_version_code",
        "android_version",
        "timestamp_ms",
        "firewall_on",
        "firewall_mode",
        "ipv6_enabled",
        "error",
        "stack_trace",
    };

    private static final Pattern URL_PATTERN =
            Pattern.compile("https?://\\S+|www\\.\\S+");
    /**
     * Matches a local part, an @, a dotted domain and a letter-only suffix of two or more
     * characters; an @ with no dotted domain after it is left as it is.
     */
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    /**
     * Scrub free-text so a URL or e-mail address can never appear in a
     * report: every URL is replaced with {@code [address]}, every e-mail
     * address with {@code [email]}, and line breaks are replaced by spaces.
     * Returns "" for null input.
     */
    public static String sanitize(String input) {
        if (input == null) {
            return "";
        }
        // URLs are replaced first, so an e-mail address written inside a URL is swallowed by
        // [address] and never turned into [email] on its own.
        String noUrls = URL_PATTERN.matcher(input).replaceAll("[address]");
        // Line breaks become spaces only after both replacements, so a CRLF pair turns into two
        // spaces.
        return EMAIL_PATTERN.matcher(noUrls).replaceAll("[email]").replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Reduce a throwable to a short, sanitized one-line summary: the
     * exception class name plus its first line of message, with URLs and
     * e-mail addresses removed and the result clipped to
     * {@link #MAX_ERROR_CHARS}.
     */
    public static String errorSummary(Throwable t) {
        if (t == null) {
            return "unknown error";
        }
        String msg = t.getMessage();
        // Only the text before the first newline is kept, then trimmed; a null, empty or
        // whitespace-only first line, as in a message of newlines only, leaves first empty.
        String first = msg == null ? "" : msg.split("\n", -1)[0].trim();
        String name = t.getClass().getName();
        // With no usable message the summary is just the class name, for example
        // java.lang.NullPointerException; otherwise it is the name, a colon and the first line.
        String summary = first.isEmpty() ? name : name + ": " + first;
        summary = sanitize(summary);
        // Clipping happens after sanitize, so the 200-character limit counts the scrubbed text,
        // including the [address] and [email] tokens.
        if (summary.length() > MAX_ERROR_CHARS) {
            summary = summary.substring(0, MAX_ERROR_CHARS);
        }
        return summary;
    }

    /**
     * Render a throwable (and up to two of its causes) as a sanitized
     * stack-trace string, clipped to {@link #MAX_STACK_CHARS}. Exception
     * messages can contain URLs or addresses, so the whole text goes
     * through {@link #sanitize}.
     */
    public static String stackTraceText(Throwable t) {
        if (t == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Throwable cur = t;
        int depth = 0;
        // depth counts the throwable itself plus at most two causes, so a chain of five stops
        // after the third, and a cause chain that loops back on itself is still bounded by the
        // same counter.
        while (cur != null && depth < 3) {
            sb.append(cur.getClass().getName());
            if (cur.getMessage() != null) {
                sb.append(": ").append(cur.getMessage());
            }
            sb.append("\n");
            for (StackTraceElement frame : cur.getStackTrace()) {
                sb.append("    at ").append(frame.toString()).append("\n");
                // This break only ends the frames of the current throwable; the next cause's
                // header line is still appended, so the builder can grow past the cap before the
                // final clip.
                if (sb.length() > MAX_STACK_CHARS) {
                    break;
                }
            }
            cur = cur.getCause();
            depth++;
        }
        // sanitize also turns every appended newline into a space, so the returned trace is a
        // single line with frames separated by spaces, and the clip then applies to that scrubbed
        // text.
        String out = sanitize(sb.toString());
        if (out.length() > MAX_STACK_CHARS) {
            out = out.substring(0, MAX_STACK_CHARS);
        }
        return out;
    }

    /**
     * Build the crash-report JSON payload from explicit, pre-gathered values
     * (every field named in {@link #ALLOWED_FIELDS}, nothing else). Pure
     * formatting: it neither reads app state nor sends anything. Callers are
     * responsible for sanitizing free-text arguments.
     */
    public static String buildReportJson(String appVersion, int appVersionCode,
            String androidVersion, boolean firewallOn, String firewallMode,
            boolean ipv6Enabled, String errorSummary, String stackTrace,
            long timestampMs) {
        // Keys are written in the same order as ALLOWED_FIELDS, and null strings become empty JSON
        // strings rather than null literals.
        try {
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            sb.append("\"app_version\":")
                    .append(JsonCodec.quote(appVersion == null ? "" : appVersion));
            sb.append(",\"app_version_code\":").append(appVersionCode);
            sb.append(",\"android_version\":")
                    .append(JsonCodec.quote(androidVersion == null ? "" : androidVersion));
            sb.append(",\"timestamp_ms\":").append(timestampMs);
            sb.append(",\"firewall_on\":").append(firewallOn);
            // The mode goes through FirewallMode.parseMode before quoting, so the payload holds
            // that method's result rather than the raw stored string.
            sb.append(",\"firewall_mode\":")
                    .append(JsonCodec.quote(FirewallMode.parseMode(firewallMode)));
            sb.append(",\"ipv6_enabled\":").append(ipv6Enabled);
            sb.append(",\"error\":")
                    .append(JsonCodec.quote(errorSummary == null ? "" : errorSummary));
            sb.append(",\"stack_trace\":")
                    .append(JsonCodec.quote(stackTrace == null ? "" : stackTrace));
            sb.append('}');
            return sb.toString();
        } catch (Exception e) {
            // Never produce a payload containing a raw exception message
            // (which could embed a URL).
            return "{\"error\":\"report build failed\"}";
        }
    }

    /**
     * Build a sanitized crash-report payload from the current runtime state
     * plus a throwable. The error summary and stack trace are both passed
     * through {@link #sanitize}.
     */
    public static String buildReportFor(Context context, Throwable throwable,
            boolean ipv6Enabled, long timestampMs) {
        // Version name and code come from BuildConfig, the Android release comes from
        // Build.VERSION.RELEASE, and firewall state and mode are read from Stores at the moment of
        // the call.
        return buildReportJson(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
                android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE,
                Stores.isFirewallEnabled(context), Stores.getFirewallMode(context), ipv6Enabled,
                errorSummary(throwable), stackTraceText(throwable), timestampMs);
    }

    /**
     * Build a sanitized crash-report payload for a firewall failure. Same
     * field set as {@link #buildReportFor}; {@code error} is the sanitized
     * failure text and {@code stack_trace} is empty since there is no
     * exception to render.
     */
    public static String buildReportForFailure(Context context, String failureText,
            boolean ipv6Enabled, long timestampMs) {
        // Unlike buildReportFor, the failure text only passes through sanitize and not
        // errorSummary, so it is not clipped to MAX_ERROR_CHARS.
        return buildReportJson(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE,
                android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE,
                Stores.isFirewallEnabled(context), Stores.getFirewallMode(context), ipv6Enabled,
                sanitize(failureText), "", timestampMs);
    }

    /**
     * Plain-language description of what a crash report contains, kept next
     * to the code that builds the payload.
     */
    public static String whatIsSentText() {
        return "A report contains only: the app version, the Android version, "
                + "when it happened, whether the firewall was on and in which "
                + "mode, whether IPv6 filtering was on, and a short error "
                + "summary with a stack trace. It never contains page content, "
                + "message content, browsing history, destinations, connection "
                + "logs, your sign-in token or your email address. Reports are "
                + "staged on this phone only — nothing is sent anywhere yet.";
    }

    /** Whether the user has turned crash reporting on in Settings. */
    public static boolean isEnabled(Context context) {
        // The setting is read on every call, so switching it takes effect for the next crash
        // without reinstalling the handler.
        return Stores.isCrashReportEnabled(context);
    }

    /**
     * Set once by installHandler and never cleared, so the handler is installed at most once per
     * process.
     */
    private static volatile boolean handlerInstalled;
    /**
     * Holds the default handler that was in place before installHandler replaced it; the lambda
     * uses its own captured copy, prev.
     */
    private static volatile Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Install (idempotently) the process-wide uncaught-exception handler.
     * With the opt-in on, a crash is staged via {@link #stage}; either way
     * the previous handler still runs so the crash proceeds normally.
     */
    public static synchronized void installHandler(Context context) {
        // The synchronized method plus this flag turn repeated or concurrent calls into no-ops.
        if (handlerInstalled) {
            return;
        }
        handlerInstalled = true;
        // Only the application context is captured, so the handler does not keep the caller's
        // activity alive for the life of the process.
        final Context app = context.getApplicationContext();
        // Captured before the new handler is set, so the chain ends at whatever handler existed
        // first; if there was none, prev is null and nothing runs after staging.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler prev = previousHandler;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Any Throwable from building, staging or logging is caught here so that the earlier
            // handler still receives the original crash.
            try {
                if (isEnabled(app)) {
                    String report = buildReportFor(app, e,
                            Stores.isIpv6Enabled(app), System.currentTimeMillis());
                    stage(app, report);
                    AppLog.add("diagnostics", "crash report staged");
                }
            } catch (Throwable ignored) {
                // Swallow — must never interfere with crash handling.
            }
            if (prev != null) {
                prev.uncaughtException(t, e);
            }
        });
    }

    /**
     * Persist a report as a local file under the private files dir for later
     * review. Silently no-ops if the report is null or the filesystem is
     * unavailable. Deletes the oldest staged report once
     * {@link #MAX_STAGED_REPORTS} are already present.
     */
    public static void stage(Context context, String report) {
        if (report == null) {
            return;
        }
        try {
            java.io.File dir = new java.io.File(context.getFilesDir(), DIR_NAME);
            // If the directory is missing and cannot be created, the report is dropped without any
            // trace.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            // Prune the oldest staged report at the size cap before adding one.
            java.io.File[] existing = dir.listFiles();
            // Only one file is removed per call: with ten present, one is deleted and the new
            // report brings the count back to ten. Every file in the directory counts toward the
            // cap, whatever its name.
            if (existing != null && existing.length >= MAX_STAGED_REPORTS) {
                java.io.File oldest = null;
                for (java.io.File f : existing) {
                    // The file with the smallest lastModified wins; on a tie the earlier file in
                    // listFiles order is kept as oldest.
                    if (oldest == null || f.lastModified() < oldest.lastModified()) {
                        oldest = f;
                    }
                }
                if (oldest != null) {
                    //noinspection ResultOfMethodCallIgnored
                    oldest.delete();
                }
            }
            // Names come from the current millisecond, so two reports staged in the same
            // millisecond share a name and the second overwrites the first.
            java.io.File out = new java.io.File(dir,
                    "report-" + System.currentTimeMillis() + ".json");
            // Both streams are closed by try-with-resources; a write that fails partway leaves a
            // partial file, and its exception goes to the outer catch.
            try (java.io.FileOutputStream stream = new java.io.FileOutputStream(out);
                    java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(
                            stream, java.nio.charset.StandardCharsets.UTF_8)) {
                w.write(report);
            }
        } catch (Exception ignored) {
            // Staging is best-effort and must never crash the app.
        }
    }

    /**
     * Stage a sanitized report for a firewall failure when the opt-in is on.
     * Best-effort; never throws.
     */
    public static void stageFirewallFailure(Context context, String failureText) {
        try {
            // The opt-in is checked first, so nothing is built, staged or logged while reporting
            // is off.
            if (!isEnabled(context)) {
                return;
            }
            stage(context, buildReportForFailure(context, failureText,
                    Stores.isIpv6Enabled(context), System.currentTimeMillis()));
            // The log line repeats the sanitized failure text without any length clip.
            AppLog.add("diagnostics", "firewall failure report staged: "
                    + sanitize(failureText));
        } catch (Throwable ignored) {
            // Must never interfere with the flow that calls this.
        }
    }

    /** How many reports are currently staged. */
    public static int stagedCount(Context context) {
        try {
            java.io.File[] existing = new java.io.File(context.getFilesDir(), DIR_NAME).listFiles();
            // A missing directory makes listFiles return null, which counts as zero.
            return existing == null ? 0 : existing.length;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * One summary line per staged report, newest first: the time plus the
     * sanitized {@code error} summary, never the full file contents. Stops
     * listing if a report file cannot be read.
     */
    public static List<String> stagedSummaries(Context context) {
        ArrayList<String> out = new ArrayList<>();
        try {
            File[] files = new File(context.getFilesDir(), DIR_NAME).listFiles();
            if (files == null) {
                return out;
            }
            // Newest first.
            java.util.Arrays.sort(files, (a, b) ->
                    Long.compare(b.lastModified(), a.lastModified()));
            // A read failure here is outside the inner try, so it ends the whole listing through
            // the outer catch and the summaries gathered so far are returned.
            for (File f : files) {
                String raw = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8);
                // Only the error field is shown: a report that parses to null shows the default
                // text, and one that fails to parse shows unreadable report.
                try {
                    JsonCodec.JsonObject obj = JsonCodec.parseObject(raw);
                    String error = "no error summary";
                    if (obj != null) {
                        error = obj.string("error", "no error summary");
                    }
                    out.add(FirewallLog.formatTime(f.lastModified()) + " — " + error);
                } catch (Exception e) {
                    out.add(FirewallLog.formatTime(f.lastModified()) + " — unreadable report");
                }
            }
        } catch (Exception ignored) {
            // Review listing is best-effort.
        }
        return out;
    }

    /** Delete every staged report. */
    public static void clearStaged(Context context) {
        try {
            File[] files = new File(context.getFilesDir(), DIR_NAME).listFiles();
            if (files == null) {
                return;
            }
            // Delete results are ignored, so a file that cannot be removed stays and is still
            // counted by stagedCount.
            for (File f : files) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        } catch (Exception ignored) {
            // Best-effort.
        }
    }

    /**
     * Subdirectory of getFilesDir shared by stage, stagedCount, stagedSummaries and clearStaged,
     * all of which treat every file in it as a report.
     */
    private static final String DIR_NAME = "crash-reports";
}
