/*
 * Runs the actual refresh. refreshIfDue reads the stored last-success and last-attempt times, asks
 * the pure gates in BlocklistRefresh whether both allow a run, and only then calls refreshNow.
 * refreshNow stamps the attempt, fetches every required and optional list through fetchLines, and
 * parses and verifies the combined lines. It then writes the hosts to a temporary file, renames it
 * over the downloaded-list file, records source, success time and status in Stores, and asks
 * AdBlocker to reload. Every failure returns early with a "failed:" status before any success
 * state changes.
 */
package com.velnovio.browser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Downloads the fixed lists in {@link BlocklistRefresh#DOWNLOAD_URLS} (and
 *  the optional {@link BlocklistRefresh#EXTRA_URLS}) and reduces them to a
 *  host set. Fixed URLs, no query, no cookies, mobile identity.
 *
 *  Fail-open: any download/parse/verification/save failure leaves the
 *  active list untouched and records the failure as the last result.
 *  Spacing between attempts is schedule logic in {@link BlocklistRefresh}. */
public final class BlocklistRefreshWorker {

    private BlocklistRefreshWorker() {}

    /**
     * Each connect and each blocking read may wait up to 30 s; the URLs are fetched one after
     * another, so slow sources add up.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    /** Refreshes only when due AND not inside the daily attempt throttle.
     *  Returns true when a new list was stored. */
    public static boolean refreshIfDue(Context ctx) {
        Context app = ctx.getApplicationContext();
        long now = System.currentTimeMillis();
        // Both gates must pass. isDue reads the last success time, so after a failed attempt the
        // refresh stays due and only the day throttle spaces the retries.
        if (!BlocklistRefresh.isDue(Stores.getBlocklistUpdatedMs(app), now)) return false;
        if (!BlocklistRefresh.isAttemptAllowed(Stores.getBlocklistLastAttemptMs(app), now)) {
            return false;
        }
        String last = refreshNow(app, now);
        // Only the success path produces a status starting with "updated"; every failure status
        // starts with "failed:".
        return last != null && last.startsWith("updated");
    }

    /** Downloads, verifies and stores a new list; on any failure the previous
     *  list stays. Does not check the throttle itself, but stamps the attempt
     *  time. Returns the status line that is also stored as the last result. */
    public static String refreshNow(Context ctx, long now) {
        Context app = ctx.getApplicationContext();
        // Stamp the attempt up front so the daily throttle holds even if
        // the download never returns.
        Stores.setBlocklistLastAttemptMs(app, now);
        Set<String> hosts = null;
        String failure = null;
        // A stored "blocklist_base_url" (absent by default) serves every list by its file name
        // from another server, e.g. a stand-in on this machine for runs and tests.
        String base = Stores.getStringSetting(app, "blocklist_base_url", null);
        try {
            List<String> lines = new ArrayList<>();
            for (String url : BlocklistRefresh.DOWNLOAD_URLS) {
                if (base != null) url = base + url.substring(url.lastIndexOf('/'));
                // An exception from any required list jumps to the outer catch and fails the whole
                // refresh, discarding lines already fetched; the mobile identity string is sent as
                // the User-Agent.
                lines.addAll(fetchLines(url, BrowserIdentityAndroid.mobile(app)));
            }
            // Optional sources are best-effort: a failure is logged, not fatal.
            for (String url : BlocklistRefresh.EXTRA_URLS) {
                if (base != null) url = base + url.substring(url.lastIndexOf('/'));
                try {
                    lines.addAll(fetchLines(url, BrowserIdentityAndroid.mobile(app)));
                } catch (Exception skip) {
                    AppLog.add("blocklist", "optional list skipped: " + url);
                }
            }
            hosts = BlocklistRefresh.parseHosts(lines);
            if (!BlocklistRefresh.verifyHosts(hosts)) {
                // The host count goes into the status, e.g. "downloaded list did not verify (412
                // hosts)".
                failure = "downloaded list did not verify (" + hosts.size() + " hosts)";
            }
        } catch (Exception ex) {
            // Only the exception's class name is kept, e.g. "download failed:
            // SocketTimeoutException".
            failure = "download failed: " + ex.getClass().getSimpleName();
        }
        if (failure != null) {
            String result = "failed: " + failure + " — kept the previous list";
            Stores.setBlocklistLastResult(app, result);
            AppLog.add("blocklist", "weekly refresh " + result);
            return result;
        }
        // Persist the downloaded set: one host per line to a temp file,
        // then rename over the active file so a failed write never leaves
        // a half-list behind.
        File out = AdBlocker.downloadedFile(app);
        // The temp file sits beside the target so the rename stays within one directory;
        // FileOutputStream truncates a leftover ".tmp" from an earlier run.
        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            OutputStreamWriter w = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            // TreeSet sorts the hosts so a given set always produces the same file.
            for (String h : new TreeSet<>(hosts)) {
                w.write(h);
                w.write('\n');
            }
            // Closing flushes the writer's buffer; the rename must come after it or the target
            // could receive a partly written list.
            w.close();
            // renameTo signals failure only by returning false, so it is turned into an exception
            // to reach the same cleanup path.
            if (!tmp.renameTo(out)) throw new IOException("rename failed");
        } catch (Exception ex) {
            tmp.delete();
            String reason = "failed: could not save the new list ("
                    + ex.getClass().getSimpleName() + ") — kept the previous list";
            Stores.setBlocklistLastResult(app, reason);
            AppLog.add("blocklist", "weekly refresh " + reason);
            return reason;
        }
        Stores.setBlocklistSource(app, "downloaded");
        // The success time is recorded only after the file is in place, and it is what makes isDue
        // false for the next week.
        Stores.setBlocklistUpdatedMs(app, now);
        String result = "updated " + hosts.size() + " domains";
        Stores.setBlocklistLastResult(app, result);
        AppLog.add("blocklist", "weekly refresh " + result);
        // Rebuild the live engine off the main thread.
        AdBlocker.reloadAsync(app);
        return result;
    }

    /** Reads one list URL into lines, throwing on any HTTP/IO failure so the
     *  caller can fail-open. */
    private static List<String> fetchLines(String url, String userAgent) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setInstanceFollowRedirects(true);
            int code = conn.getResponseCode();
            // Redirects are followed, so this checks the final response; any non-2xx code becomes
            // an IOException that fails a required list or skips an optional one.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            List<String> lines = new ArrayList<>();
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) lines.add(line);
            r.close();
            return lines;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
