/*
 * Checks a relay for a newer build of the app, downloads it into the cache directory, verifies it
 * by SHA-256 and hands it to the system installer. checkForUpdate runs everything on a background
 * thread. shouldCheck gates the timing, fetchVersion reads the version document over a pinned
 * connection, and the result is persisted through Stores before the code decides whether to stop,
 * wait for Wi-Fi or call downloadUpdate. Both download paths write into a temporary file, which
 * becomes the installable APK only after verifyFile passes. Three volatile static flags share live
 * download status with the UI, while persisted version codes drive updateStatusText, the
 * mandatory-update checks and installUpdate.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * The app downloads updates itself for signed-in users.
 *
 * The version document arrives over the pinned relay channel and names a
 * SHA-256. Every chunk is hashed as it arrives, the assembled APK is hashed
 * against the published SHA-256 before it can be installed, and it is capped
 * at 256 MiB.
 */
public final class AppUpdate {

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private AppUpdate() {}

    /**
     * Every callback is invoked on the worker thread started by checkForUpdate, not the main
     * thread, so an implementation that touches views must post to the UI thread itself.
     */
    public interface Listener {
        /** The check finished and the UI can refresh. True = there is an update. */
        void onChecked(UpdateCheck.UpdateInfo info, boolean available);

        /**
         * Receives 0 to 100. downloadToFile reports only when the whole-number percentage changes,
         * and reused chunks can make it jump forward.
         */
        void onDownloadProgress(int percent);

        /**
         * Called only after the file has hashed to the published SHA-256 and been moved to
         * downloadedFile.
         */
        void onDownloadComplete(UpdateCheck.UpdateInfo info);

        /**
         * The error text is String.valueOf of the caught exception, so it includes the exception
         * class name.
         */
        void onDownloadFailed(UpdateCheck.UpdateInfo info, String error);
    }

    /** This build's own version code, read from the installed package. */
    public static int currentVersionCode(Context context) {
        try {
            // Reads the integer versionCode of the running package, with no extra PackageManager
            // flags.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 81; // unreachable for the running app
        }
    }

    /** This build's own version name, read from the installed package. */
    static String currentVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME; // unreachable for the running app
        }
    }

    /** The relay every update request goes over — the same signed in relay as everything else. */
    public static String relayBaseUrl(Context context) {
        // A null result means no relay is configured; shouldCheck then refuses to check and
        // updateStatusText shows the sign-in message.
        return AccountStore.relayBaseUrl(context);
    }

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, and the retry value below is 5 × 60 × 1000 = 300,000 ms.
     */
    public static final long CHECK_INTERVAL_MS = 30L * 60L * 1000L;
    public static final long RETRY_AFTER_MS = 5L * 60L * 1000L;

    /**
     * Should a check run now? Only with a relay address; the timing is decided by
     * {@link MandatoryUpdate#checkDue}.
     */
    public static boolean shouldCheck(Context context, boolean force) {
        // Without a relay address no check runs, even when force is true.
        if (relayBaseUrl(context) == null) return false; // update requests travel over the signed in channel
        // The current time, last success and last attempt are passed through, and checkDue alone
        // decides whether force overrides the timing.
        return MandatoryUpdate.checkDue(
                System.currentTimeMillis(),
                Stores.getUpdateLastSuccess(context),
                Stores.getUpdateLastAttempt(context),
                force);
    }

    // ---- the check --------------------------------------------------------

    public static void checkForUpdate(Context context, boolean force, Listener listener) {
        // Each call starts its own thread, because the version fetch and any download block on
        // network I/O.
        new Thread(() -> {
            if (!shouldCheck(context, force)) {
                // The listener still hears (null, false), so a caller waiting on the result is
                // always answered.
                if (listener != null) listener.onChecked(null, false);
                return;
            }
            long now = System.currentTimeMillis();
            // The attempt is stored before the network call, so a check that fails or hangs still
            // counts toward checkDue's timing.
            Stores.setUpdateLastAttempt(context, now);
            UpdateCheck.UpdateInfo info;
            try {
                info = fetchVersion(context);
            } catch (Exception e) {
                // A thrown exception and an unusable document (null below) both store the same
                // failed status and report no update.
                Stores.setUpdateLastResult(context, context.getString(R.string.update_status_check_failed));
                AppLog.add("update", "check failed: " + e);
                if (listener != null) listener.onChecked(null, false);
                return;
            }
            if (info == null) {
                Stores.setUpdateLastResult(context, context.getString(R.string.update_status_check_failed));
                AppLog.add("update", "version document was not usable");
                if (listener != null) listener.onChecked(null, false);
                return;
            }
            // Success time and the latest published version are stored before the
            // newer-than-installed test, so mandatoryState and updateStatusText see the latest
            // version even when this build is current.
            Stores.setUpdateLastSuccess(context, System.currentTimeMillis());
            Stores.setUpdateLatest(context, info.versionCode, info.versionName,
                    info.apkUrl, info.sizeBytes, info.sha256);

            if (!UpdateCheck.isNewer(currentVersionCode(context), info)) {
                Stores.setUpdateLastResult(context, context.getString(R.string.update_status_up_to_date, currentVersionName(context)));
                if (listener != null) listener.onChecked(info, false);
                return;
            }
            // The downloaded code is written only after a verified file is in place, so a matching
            // code plus an existing file means there is nothing to fetch again.
            if (Stores.getUpdateDownloadedCode(context) == info.versionCode
                    && downloadedFile(context).exists()) {
                // Already downloaded and verified.
                Stores.setUpdateLastResult(context, context.getString(R.string.update_status_ready, info.versionName));
                if (listener != null) listener.onChecked(info, true);
                return;
            }
            // Approval is tied to one version code, so approving a large build does not approve a
            // later one.
            boolean wifiApproved = Stores.getUpdateWifiApprovedCode(context) == info.versionCode;
            // Size, Wi-Fi, metered state and approval go to shouldDeferForWifi; a deferral ends
            // the check here and leaves the download to a later check.
            if (MandatoryUpdate.shouldDeferForWifi(info.sizeBytes, isOnWifi(context), isMetered(context), wifiApproved)) {
                // Deferred, not failed.
                downloadDeferredForWifi = true;
                // A deferral replaces any earlier failure, so the UI shows waiting rather than
                // failed.
                downloadFailed = false;
                Stores.setUpdateLastResult(context,
                        context.getString(R.string.update_status_waiting_wifi, info.versionName, UpdateCheck.formatSize(info.sizeBytes)));
                AppLog.add("update", "version " + info.versionName + " is " + UpdateCheck.formatSize(info.sizeBytes)
                        + "; waiting for Wi-Fi before downloading");
                if (listener != null) listener.onChecked(info, true);
                return;
            }
            // Either the package is small, Wi-Fi is available now, or the person
            // explicitly approved this exact build.
            downloadDeferredForWifi = false;
            if (listener != null) listener.onChecked(info, true);
            // Runs on this same worker thread, so onChecked(info, true) always reaches the
            // listener before the first progress callback.
            downloadUpdate(context, info, listener);
        }).start();
    }

    /** The device's preferred ABI, or "universal" when none is reported. */
    static String primaryAbi() {
        // SUPPORTED_ABIS is ordered by preference, so the first entry is the ABI the version
        // document is requested for.
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : "universal";
    }

    /** Whether a build published for this ABI runs here. No ABI or "universal" always does. */
    static boolean abiSupported(String abi) {
        // A missing, empty or "universal" ABI is accepted on every device.
        if (abi == null || abi.isEmpty() || "universal".equals(abi)) return true;
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null) return false;
        // Exact, case-sensitive match against any ABI the device supports, not only the preferred
        // one.
        for (String supported : abis) {
            if (abi.equals(supported)) return true;
        }
        return false;
    }

    /** True once the active connection is known to be Wi-Fi. Unknown is false. */
    static boolean isOnWifi(Context context) {
        // A missing service, no active network, no capabilities or any exception all count as not
        // on Wi-Fi.
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            android.net.Network network = cm.getActiveNetwork();
            android.net.NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            return false;
        }
    }

    /** Android's metered flag; unknown counts as metered. */
    static boolean isMetered(Context context) {
        // The opposite default from isOnWifi: anything unknown counts as metered, so an unclear
        // connection is treated as the costly case for a large download.
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            android.net.Network network = cm.getActiveNetwork();
            android.net.NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps == null) return true;
            // Metered unless the network reports the NOT_METERED capability.
            return !caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        } catch (Exception e) {
            return true;
        }
    }

    /** Fetches and sanity-checks the version document for this device's ABI. */
    private static UpdateCheck.UpdateInfo fetchVersion(Context context) throws Exception {
        String base = relayBaseUrl(context);
        if (base == null) throw new IOException("no relay address \u2014 sign in first");
        // The URL is built from the relay base and this device's preferred ABI, so the relay can
        // answer with a build for that ABI.
        String url = UpdateCheck.versionUrl(base, primaryAbi());
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Pinning must be set before getResponseCode opens the connection, because a socket
        // factory cannot be changed after connecting.
        pinConnection(context, conn, url);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("User-Agent", BrowserIdentityAndroid.mobile(context));
        conn.setRequestProperty("Accept", "application/json");
        byte[] body;
        try {
            // getResponseCode sends the request, so timeouts and headers must be set before this
            // call.
            int status = conn.getResponseCode();
            if (status != 200) throw new IOException("version check returned HTTP " + status);
            // The body is capped at 256 × 1024 = 262,144 bytes; a larger response throws instead
            // of being parsed.
            body = readFully(conn.getInputStream(), 256 * 1024);
        } finally {
            // Also on a failed status or read, so the connection is always released.
            conn.disconnect();
        }
        // A null parse result is passed back unchanged, and checkForUpdate treats it as a failed
        // check.
        UpdateCheck.UpdateInfo info = UpdateCheck.parse(new String(body, StandardCharsets.UTF_8));
        if (info != null) {
            // A document for an ABI this device cannot run is a hard failure, not just "no
            // update".
            if (!abiSupported(info.abi)) {
                throw new IOException("published build is for ABI " + info.abi + ", not this phone");
            }
            // Only format 2 documents carry chunk lists that need validation; other formats skip
            // this check.
            if (info.format == 2 && !info.chunksValid()) {
                throw new IOException("chunked version document did not validate");
            }
            // A published size over the cap is refused before any download starts.
            if (info.sizeBytes > MAX_APK_BYTES) {
                throw new IOException("published APK is too large (" + info.sizeBytes + " bytes)");
            }
        }
        return info;
    }

    /** True while a download runs. */
    private static volatile boolean downloadInProgress;

    public static boolean isDownloadInProgress() {
        return downloadInProgress;
    }

    /** A download failed and the user should be told instead of left wondering. */
    private static volatile boolean downloadFailed;

    public static boolean isDownloadFailed() {
        return downloadFailed;
    }

    /** A download is deferred until the phone is on Wi-Fi. */
    private static volatile boolean downloadDeferredForWifi;

    public static boolean isDownloadDeferredForWifi() {
        return downloadDeferredForWifi;
    }

    /**
     * Download now even though it is large and the connection is metered.
     * Approving this build records the conscious exception; from then on it
     * downloads like any other update.
     */
    public static void downloadAnyway(Context context) {
        // Approves whatever version code was last stored as latest, then forces a check, which
        // downloads without deferral once the re-fetched version code matches. The listener is
        // null, so the result is seen only through the stored status text and the flags.
        Stores.setUpdateWifiApprovedCode(context, Stores.getUpdateLatestCode(context));
        downloadDeferredForWifi = false;
        checkForUpdate(context, true, null);
    }

    private static void downloadUpdate(Context context, UpdateCheck.UpdateInfo info, Listener listener) {
        // Both files are in the cache directory, and tmp is the only file the download paths write
        // the APK into.
        File tmp = tmpFile(context);
        File dest = downloadedFile(context);
        // One download at a time: a second check while one runs leaves tmp to the running one.
        synchronized (AppUpdate.class) {
            if (downloadInProgress) return;
            downloadInProgress = true;
        }
        // A new attempt clears an earlier failure, so the UI does not show a stale error while
        // this one runs.
        downloadFailed = false;
        try {
            if (listener != null) listener.onDownloadProgress(0);
            // A chunked document rebuilds the APK from separately hashed pieces; otherwise a
            // single file is fetched.
            if (info.isChunked()) {
                downloadChunked(context, info, listener, tmp);
            } else {
                // Legacy publish path: one APK, byte-range resumable.
                downloadLegacy(context, info, listener, tmp);
            }
            // Whatever came down is only kept after the whole package hashes to
            // the published SHA-256.
            if (!verifyFile(tmp, info)) {
                tmp.delete();
                deleteRecursively(chunkDir(context, info));
                throw new IOException("the download did not match the published version");
            }
            // When renameTo fails, the file is copied and tmp removed, so dest holds the verified
            // bytes either way.
            if (!tmp.renameTo(dest)) {
                copyFile(tmp, dest);
                tmp.delete();
            }
            // The chunks are no longer needed once the assembled APK is in place.
            deleteRecursively(chunkDir(context, info));
            // Written only after the verified file exists at dest; hasDownloadedUpdate and
            // checkForUpdate rely on this order.
            Stores.setUpdateDownloadedCode(context, info.versionCode);
            Stores.setUpdateLastResult(context, context.getString(R.string.update_status_ready, info.versionName));
            AppLog.add("update", "downloaded and verified version " + info.versionName);
            notifyUpdateReady(context, info);
            // Cleared before onDownloadComplete, so a listener that reads isDownloadInProgress
            // sees false.
            downloadInProgress = false;
            if (listener != null) listener.onDownloadComplete(info);
        } catch (Exception e) {
            // Partial downloads are kept so the next attempt can resume.
            downloadInProgress = false;
            downloadFailed = true;
            Stores.setUpdateLastResult(context, context.getString(R.string.update_status_download_failed));
            AppLog.add("update", "download failed: " + e);
            if (listener != null) listener.onDownloadFailed(info, String.valueOf(e));
        }
    }

    /**
     * Chunk directories are keyed by the version's hash, so a version bump
     * strands the old directory; downloadChunked evicts those.
     */
    private static File chunkDir(Context context, UpdateCheck.UpdateInfo info) {
        // A null hash shares a single "unknown" directory.
        String key = info.sha256 == null ? "unknown" : info.sha256;
        // Gives filesDir/update-chunks/<sha256>, in files storage rather than the cache directory
        // used for the APK.
        return new File(new File(context.getFilesDir(), CHUNK_DIR), key);
    }

    /**
     * Depth-first delete; results of delete are ignored, so undeletable entries are simply left.
     */
    private static void deleteRecursively(File path) {
        if (path == null || !path.exists()) return;
        File[] children = path.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        path.delete();
    }

    /**
     * Rebuild from fixed-size chunks. These are separate files so that, after
     * failure, progress is a count of verified pieces rather than a byte offset
     * inside one large file.
     */
    private static void downloadChunked(Context context, UpdateCheck.UpdateInfo info,
                                        Listener listener, File tmp) throws Exception {
        String base = relayBaseUrl(context);
        // Evict chunk directories of other versions first. The current set is
        // kept byte-for-byte, this is what makes resume work.
        File keep = chunkDir(context, info);
        // Every sibling of the current set under update-chunks is another version's leftover.
        File parent = keep.getParentFile();
        File[] others = parent == null ? null : parent.listFiles();
        if (others != null) {
            for (File other : others) {
                // Example: with directories for hashes A and B and the current hash B, only A is
                // deleted.
                if (!other.getName().equals(keep.getName())) deleteRecursively(other);
            }
        }
        File dir = keep;
        // An existing directory is reused as it is; failure to create one aborts the download.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("could not create chunk directory");
        }
        // Running byte total across chunks, used so each file's progress is reported as a share of
        // the whole package.
        long doneBytes = 0;
        for (UpdateCheck.Chunk chunk : info.chunks) {
            File chunkFile = new File(dir, chunk.index + ".chunk");
            // A chunk from an earlier attempt is reused only when both its length and its hash
            // match.
            if (chunkFile.exists()
                    && chunkFile.length() == chunk.sizeBytes
                    && chunk.sha256.equals(fileHashHex(chunkFile))) {
                doneBytes += chunk.sizeBytes;
                reportProgress(listener, doneBytes, info.sizeBytes);
                continue;
            }
            // Anything that failed the test above is removed before fetching again.
            chunkFile.delete(); // a partial or corrupt chunk never survives past here
            // Uses the chunk's own URL when present, otherwise the relay base with trailing
            // slashes removed plus /app/chunk/<sha256>/<index>; for example a base ending
            // "/relay//" and chunk 3 give ".../relay/app/chunk/<sha256>/3".
            String url = chunk.url != null && !chunk.url.isEmpty() ? chunk.url
                    : base == null ? "" : base.replaceAll("/+$", "") + "/app/chunk/"
                            + info.sha256 + "/" + chunk.index;
            // Bytes land in a .part file, so a .chunk file exists only after its hash has matched.
            File part = new File(dir, chunk.index + ".part");
            // Two attempts per chunk: a mismatch deletes the part and retries once, and a second
            // mismatch throws.
            for (int attempt = 0; attempt < 2; attempt++) {
                // Passes doneBytes and the package size so percentages cover the whole APK; a
                // leftover .part is resumed by downloadToFile.
                downloadToFile(context, url, part, chunk.sizeBytes, listener, doneBytes, info.sizeBytes);
                // The chunk counts as done only when its length and hash both equal the published
                // values.
                if (part.length() == chunk.sizeBytes && chunk.sha256.equals(fileHashHex(part))) break;
                part.delete();
                if (attempt == 1) {
                    throw new IOException("chunk " + chunk.index + " did not match its published hash");
                }
            }
            if (!part.renameTo(chunkFile)) {
                copyFile(part, chunkFile);
                part.delete();
            }
            // Adds the full chunk size whether the chunk was fetched or reused, so the total grows
            // by whole chunks.
            doneBytes += chunk.sizeBytes;
            reportProgress(listener, doneBytes, info.sizeBytes);
        }
        // Assemble. Every piece is individually hashed and the final file is hashed
        // again against the ROOT hash before it is installable.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
            byte[] buf = new byte[1 << 16];
            // Concatenates in the order of info.chunks, not by file name, so that list order
            // defines the byte layout.
            for (UpdateCheck.Chunk chunk : info.chunks) {
                try (java.io.FileInputStream in = new java.io.FileInputStream(new File(dir, chunk.index + ".chunk"))) {
                    int read;
                    while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
                }
            }
        }
    }

    /** Pre-chunk version documents: one APK, resumable by byte range. */
    private static void downloadLegacy(Context context, UpdateCheck.UpdateInfo info,
                                       Listener listener, File tmp) throws Exception {
        String base = relayBaseUrl(context);
        // Uses the document's APK URL when present, otherwise UpdateCheck's default URL for the
        // relay.
        String url = info.apkUrl != null && !info.apkUrl.isEmpty() ? info.apkUrl
                : base == null ? "" : UpdateCheck.defaultApkUrl(base);
        long total = info.sizeBytes;
        // Refuses a published size over the cap before touching the network.
        if (total > MAX_APK_BYTES) throw new IOException("APK is too large (" + total + " bytes)");
        // A leftover tmp of the full size that already hashes correctly is kept as it is;
        // downloadUpdate verifies it once more.
        if (total > 0 && tmp.exists() && tmp.length() == total && verifyFile(tmp, info)) {
            reportProgress(listener, total, total);
            return;
        }
        // Any other leftover tmp is resumed from its current length by downloadToFile.
        downloadToFile(context, url, tmp, total, listener, 0, total);
    }

    /** One file: resume by verified byte count, cap, percentage from completed bytes. */
    private static void downloadToFile(Context context, String url, File tmp, long expected,
                                       Listener listener, long doneBeforeFile, long total) throws Exception {
        // A file longer than expected cannot be a prefix of the right bytes, so it is discarded
        // before resuming.
        if (expected > 0 && tmp.exists() && tmp.length() > expected) tmp.delete();
        long existing = tmp.exists() ? tmp.length() : 0;
        // A file already of the expected length returns without a request; its contents are
        // checked later by the caller's hash.
        if (expected > 0 && existing == expected) return;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            pinConnection(context, conn, url); // the APK download is pinned exactly like a sync
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("User-Agent", BrowserIdentityAndroid.mobile(context));
            conn.setRequestProperty("Accept",
                    "application/vnd.android.package-archive, application/octet-stream");
            boolean resuming = false;
            if (existing > 0) {
                // Requests the rest of the file from the first missing byte; for example,
                // 1,000,000 bytes on disk sends "bytes=1000000-".
                conn.setRequestProperty("Range", "bytes=" + existing + "-");
                resuming = true;
            }
            int status = conn.getResponseCode();
            // 206 with a partial file appends; 200 means the server sent the whole body, so
            // existing is reset and the file is rewritten from byte 0; any other status throws.
            if (status == 206 && existing > 0) resuming = true;
            else if (status == 200) { resuming = false; existing = 0; }
            else throw new IOException("download returned HTTP " + status);
            // With no expected size, the total is the bytes already on disk plus the reported
            // content length, where an unknown length of -1 counts as 0.
            long contentTotal = expected > 0 ? expected : existing + Math.max(0, conn.getContentLengthLong());
            if (contentTotal > MAX_APK_BYTES) throw new IOException("APK is too large (" + contentTotal + " bytes)");
            long done = existing;
            try (InputStream in = conn.getInputStream();
                 java.io.FileOutputStream out = new java.io.FileOutputStream(tmp, resuming)) {
                byte[] buf = new byte[1 << 16];
                int read;
                int lastPercent = -1;
                while ((read = in.read(buf)) != -1) {
                    done += read;
                    // Checked before writing, so bytes past the cap or the expected size never
                    // reach the file.
                    if (done > MAX_APK_BYTES || (expected > 0 && done > expected)) {
                        throw new IOException("download is larger than published");
                    }
                    out.write(buf, 0, read);
                    if (total > 0 && listener != null) {
                        // Percent of the whole package; for example, 4 MiB from earlier chunks, 1
                        // MiB read and a 10 MiB total give 50.
                        int percent = (int) Math.min(100, (doneBeforeFile + done) * 100 / total);
                        // Reports only when the whole-number percentage changes, which limits
                        // callbacks to about 101 per file.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onDownloadProgress(percent);
                        }
                    }
                }
            }
            // A stream that ends early leaves a short file, which stays on disk for the next
            // resume.
            if (expected > 0 && tmp.length() != expected) {
                throw new IOException("download incomplete: " + tmp.length() + " of " + expected + " bytes");
            }
        } finally {
            // Runs on success and failure alike, so the connection is always released.
            conn.disconnect();
        }
    }

    private static void reportProgress(Listener listener, long doneBytes, long totalBytes) {
        // A zero or unknown total reports nothing, which also avoids dividing by zero.
        if (listener != null && totalBytes > 0) {
            listener.onDownloadProgress((int) Math.min(100, doneBytes * 100 / totalBytes));
        }
    }

    /** Hex SHA-256 of one file — chunks and the assembled APK alike. */
    private static String fileHashHex(File file) throws Exception {
        // Streams the file through the digest in 64 KiB blocks, so large APKs are never held in
        // memory.
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            byte[] buf = new byte[1 << 16];
            int read;
            while ((read = in.read(buf)) != -1) digest.update(buf, 0, read);
        }
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Each byte becomes two lowercase hex digits, for example 0x0A becomes "0a", so
            // published hashes match only when written in lowercase.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16))
               .append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    private static boolean verifyFile(File file, UpdateCheck.UpdateInfo info) throws Exception {
        // Cheap checks come first: the file must exist, stay under the cap and match a known
        // published size before any hashing.
        if (file == null || !file.exists()) return false;
        if (file.length() > MAX_APK_BYTES) return false;
        if (info.sizeBytes > 0 && file.length() != info.sizeBytes) return false;
        // With no published hash the file never verifies, so it can never be installed.
        if (info.sha256 == null || info.sha256.isEmpty()) return false;
        return info.sha256.equals(fileHashHex(file));
    }

    static byte[] readFully(InputStream in, int maxBytes) throws Exception {
        try (java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int total = 0;
            int read;
            // Allows exactly maxBytes and throws as soon as the running total goes past it.
            while ((read = in.read(buf)) != -1) {
                total += read;
                if (total > maxBytes) throw new IOException("response is too large");
                out.write(buf, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static void copyFile(File source, File dest) throws Exception {
        // Opening dest without append overwrites any file already there.
        try (java.io.FileInputStream in = new java.io.FileInputStream(source);
             java.io.FileOutputStream out = new java.io.FileOutputStream(dest)) {
            byte[] buf = new byte[16384];
            int read;
            while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
        }
    }

    private static void pinConnection(Context context, HttpURLConnection conn, String url) throws Exception {
        // Only HTTPS connections get the pinned socket factory, built for the host parsed from the
        // URL with RelayPinning's effective pins.
        if (conn instanceof HttpsURLConnection) {
            java.net.URL parsed = new java.net.URL(url);
            ((HttpsURLConnection) conn).setSSLSocketFactory(
                    RelayPinning.socketFactoryForHost(parsed.getHost(), RelayPinning.effectivePins(context)));
        }
    }

    // ---- download ---------------------------------------------------------

    /** Largest APK the updater accepts: 256 MiB. */
    public static final long MAX_APK_BYTES = 256L * 1024L * 1024L;
    private static final String LEGACY_APK_NAME = "velnovio-browser-update.apk";
    private static final String CHUNK_DIR = "update-chunks";

    /** Where the downloaded APK is kept; the file may not exist yet. */
    public static File downloadedFile(Context context) {
        // Only a path is returned; the file exists after a verified download.
        return new File(context.getCacheDir(), LEGACY_APK_NAME);
    }

    private static File tmpFile(Context context) {
        // The in-progress file sits next to the final APK with a ".tmp" suffix.
        return new File(context.getCacheDir(), LEGACY_APK_NAME + ".tmp");
    }

    // ---- state ------------------------------------------------------------

    /** Is a VERSION FULLY DOWNLOADED? Not "is one available." */
    public static boolean hasDownloadedUpdate(Context context) {
        // Requires a recorded code newer than the installed one plus an existing file, so after
        // that version is installed this turns false even if the file remains.
        int code = Stores.getUpdateDownloadedCode(context);
        return code > 0 && code > currentVersionCode(context)
                && downloadedFile(context).exists();
    }

    /**
     * The mandatory-update state, derived from the installed, latest and
     * downloaded versions.
     */
    public static int mandatoryState(Context context) {
        // Passes the installed, latest and downloaded codes plus whether the file exists, and
        // MandatoryUpdate.state combines them.
        return MandatoryUpdate.state(currentVersionCode(context),
                Stores.getUpdateLatestCode(context),
                Stores.getUpdateDownloadedCode(context),
                downloadedFile(context).exists());
    }

    /** True while a newer mandatory update blocks browsing. */
    public static boolean hasMandatoryUpdate(Context context) {
        return MandatoryUpdate.shouldBlock(mandatoryState(context));
    }

    /** The version code of the downloaded update, or 0. */
    public static int downloadedVersionCode(Context context) {
        // Returns 0 unless hasDownloadedUpdate holds, so an installed or missing download never
        // reports a code.
        return hasDownloadedUpdate(context) ? Stores.getUpdateDownloadedCode(context) : 0;
    }

    /** Should the install dialog be shown right now? Only for a mandatory update. */
    public static boolean shouldPromptInstall(Context context) {
        return hasMandatoryUpdate(context);
    }

    /** A readable status line for the update screen. */
    public static String updateStatusText(Context context) {
        // Checks run in priority order: no relay, downloaded, available, last stored result, up to
        // date, then never checked.
        if (relayBaseUrl(context) == null) {
            return context.getString(R.string.update_status_sign_in);
        }
        int latest = Stores.getUpdateLatestCode(context);
        String latestName = Stores.getUpdateLatestName(context);
        // A ready download outranks everything else that was stored.
        if (hasDownloadedUpdate(context)) {
            return context.getString(R.string.update_status_ready, latestName == null ? "" : latestName);
        }
        // A newer published version that is not yet downloaded shows as available.
        if (latest > 0 && latest > currentVersionCode(context)) {
            // Available but not installed, waiting on the user.
            return context.getString(R.string.update_status_available, latestName == null ? "" : latestName);
        }
        String last = Stores.getUpdateLastResult(context);
        // Otherwise the last stored result, such as a failure or waiting for Wi-Fi, is shown.
        if (last != null && !last.isEmpty()) return last;
        // A latest code with nothing newer means a check succeeded earlier.
        if (latest > 0) {
            return context.getString(R.string.update_status_up_to_date, currentVersionName(context));
        }
        return context.getString(R.string.update_status_not_checked);
    }

    // ---- install ----------------------------------------------------------

    /** Android blocks installs from unknown sources until allowed per-app. */
    public static boolean canInstallUnknownSources(Activity activity) {
        // canRequestPackageInstalls tells whether the user has allowed this app to install
        // packages.
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /** Open the system page that grants "install unknown apps" to OUR package. */
    public static void requestInstallPermission(Activity activity) {
        // The package URI opens the settings page for this app rather than the list of all apps.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * Hand the downloaded APK to the system installer.
     *
     * It opens {@code ACTION_VIEW} over the {@link ApkFileProvider} URI
     * with {@code FLAG_GRANT_READ_URI_PERMISSION} and the
     * {@code application/vnd.android.package-archive} type.
     */
    public static boolean installUpdate(Activity activity) {
        // Installs only a download newer than the running build, so a stale file is never offered.
        if (!hasDownloadedUpdate(activity)) return false;
        File apk = downloadedFile(activity);
        if (!apk.exists()) return false;
        // The file is shared through ApkFileProvider, so the installer reads it through a content
        // URI together with the read grant below.
        Uri uri = ApkFileProvider.getUri(activity, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK lets the installer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        return true;
    }

    /** Tells the user a verified update is downloaded and ready to install. */
    private static final String NOTIFICATION_CHANNEL_ID = "app_update";

    /**
     * A fixed id, so a later ready notice replaces the earlier one instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1001;

    private static void notifyUpdateReady(Context context, UpdateCheck.UpdateInfo info) {
        try {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a notification service the notice is skipped; the update itself is already
            // stored as ready.
            if (manager == null) return;
            // IMPORTANCE_DEFAULT: a sound and a shade entry, never a heads-up.
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Lets you know when a Velnovio Browser update is ready to install.");
            // Creating a channel that already exists does not reset its importance, so any user
            // changes to the channel are kept.
            manager.createNotificationChannel(channel);
            // Tap opens the app.
            Intent open = new Intent(context, MainActivity.class);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Velnovio Browser update ready")
                    .setContentText("Version " + info.versionName + " is downloaded. Tap to install.")
                    .setContentIntent(pending)
                    .setAutoCancel(true);
            // Any exception here is swallowed, so a refused notification never turns a verified
            // download into a failure.
            manager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception ignored) {
            // A notification the OS refused is not a failed update.
        }
    }
}
