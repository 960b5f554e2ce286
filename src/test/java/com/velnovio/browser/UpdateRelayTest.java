/*
 * Runs the update check end to end against a relay started in setUp. Each test publishes a random
 * 300,000-byte APK with a version code, a name and a chunk size. It then taps the About screen's
 * check row through check(), or calls AppUpdate.checkForUpdate directly. Results are read from
 * Stores.getUpdateLastResult, the status row, AppUpdate.downloadedFile and the mandatory state.
 * The published file stays in the temp directory, and tests that change it after publish() expect
 * the download to be refused. The last test checks the parsing and gating rules without the relay.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velnovio.browser.stubs.StubRelay;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings › About › Check for updates against the stand-in relay, and the update rules. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRelayTest {
    private StubRelay relay;
    private Context ctx;
    private File apk;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one. Its URL
        // is then stored as the custom relay, so every update check in the test reaches it.
        relay = StubRelay.start(0);
        ctx = RuntimeEnvironment.getApplication();
        AccountStore.setCustomRelayUrl(ctx, relay.url());
        apk = File.createTempFile("published", ".apk");
        byte[] bytes = new byte[300_000];
        // The seed 7 gives the same bytes on every run. With 64 KiB chunks, 300,000 bytes make
        // five chunks: four of 65,536 bytes and a last one of 37,856.
        new Random(7).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
    }

    @After
    public void tearDown() {
        // Stopping the relay and deleting the file give each test a fresh port and a fresh APK.
        relay.stop();
        apk.delete();
    }

    /** Settings › About › Check for updates; waits until the check ended and the screen caught up. */
    private SettingsCategoryActivity check(String ending) throws Exception {
        SettingsCategoryActivity about = AccountRelayTest.open("about");
        AccountRelayTest.tap(about, "check_updates");
        // Waiting on the stored result alone could return while the row still shows the checking
        // text. The second condition holds the test until the row has been redrawn.
        AccountRelayTest.waitFor(() -> ending.equals(Stores.getUpdateLastResult(ctx))
                && !status(about).startsWith(ctx.getString(R.string.update_checking)));
        return about;
    }

    private static String status(SettingsCategoryActivity about) {
        // This is the description text under the update_status row's title, the line the user
        // reads.
        return SettingsRows.descInRow(AccountRelayTest.row(about, "update_status")).getText().toString();
    }

    @Test
    public void noneNewer() throws Exception {
        // Version code 81 ends the check as up to date, while 82 in the other tests counts as
        // newer. So there is no install row and no mandatory update.
        relay.publish(apk, 81, "1.80", 0);
        SettingsCategoryActivity about = check(ctx.getString(R.string.update_status_up_to_date, "1.80"));
        assertEquals(ctx.getString(R.string.update_status_up_to_date, "1.80"), status(about));
        assertNull(AccountRelayTest.row(about, "install_update"));
        assertFalse(AppUpdate.hasMandatoryUpdate(ctx));
    }

    @Test
    public void newerDownloadedInChunksVerifiedAndInstalledThroughTheProvider() throws Exception {
        // The 64 KiB chunk size splits the file as traced in setUp. The assembled download must
        // match byte for byte, and exactly one notification is posted.
        relay.publish(apk, 82, "1.81", 64 * 1024);
        SettingsCategoryActivity about = check(ctx.getString(R.string.update_status_ready, "1.81"));
        assertEquals(ctx.getString(R.string.update_status_ready, "1.81"), status(about));
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(AppUpdate.downloadedFile(ctx).toPath()));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        // The install permission is granted on the shadow package manager before the tap, so the
        // tap yields the installer intent checked below.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        AccountRelayTest.tap(about, "install_update");
        // The intent must carry the APK MIME type, a read grant and a content URI whose authority
        // is ApkFileProvider's, not a plain file path.
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(ApkFileProvider.AUTHORITY, install.getData().getAuthority());
        // What the installer reads (its stream is closed through the JDK: Robolectric's close needs java.io opened).
        try (InputStream in = new java.io.FileInputStream(
                ctx.getContentResolver().openFileDescriptor(install.getData(), "r").getFileDescriptor())) {
            // Reading through the provider's descriptor must give the published bytes, which ties
            // the URI to the verified download.
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }

    /** Counts a latch down when the download ends and keeps how it ended. */
    private static class Ending implements AppUpdate.Listener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile, because the download thread writes it and the test thread reads it after the
         * latch. It holds "complete" or the error text.
         */
        volatile String outcome;
        @Override public void onChecked(UpdateCheck.UpdateInfo info, boolean available) { }
        @Override public void onDownloadProgress(int percent) { }
        @Override public void onDownloadComplete(UpdateCheck.UpdateInfo info) { outcome = "complete"; done.countDown(); }
        @Override public void onDownloadFailed(UpdateCheck.UpdateInfo info, String error) { outcome = error; done.countDown(); }
    }

    @Test
    public void aSecondCheckWhileDownloadingLeavesTheFileToTheFirst() throws Exception {
        relay.publish(apk, 82, "1.81", 0);
        CountDownLatch writing = new CountDownLatch(1);
        Ending second = new Ending();
        Ending first = new Ending() {
            // The first listener blocks inside its first progress call with a nonzero percent.
            // This holds its download mid-file while the second check starts. Once writing has
            // counted down, later calls return at once.
            @Override public void onDownloadProgress(int percent) {
                // Part of the file is written when the second check (a repeated tap) comes in.
                if (percent == 0 || writing.getCount() == 0) return;
                writing.countDown();
                // The wait on the second listener is capped at three seconds, so the first
                // download resumes even if the second never reports.
                try { second.done.await(3, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
        };
        AppUpdate.checkForUpdate(ctx, true, first);
        assertTrue(writing.await(20, TimeUnit.SECONDS));
        AppUpdate.checkForUpdate(ctx, true, second);
        // Only the first listener's outcome and file are asserted. The rule checked is that the
        // second check does not replace or delete the file the first is writing.
        assertTrue(first.done.await(20, TimeUnit.SECONDS));
        assertEquals("complete", first.outcome);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(AppUpdate.downloadedFile(ctx).toPath()));
    }

    @Test
    public void corruptedChunkRefused() throws Exception {
        relay.publish(apk, 82, "1.81", 64 * 1024);
        // Three bytes are overwritten at offset 70,000 after publishing. With 64 KiB chunks that
        // offset falls in chunk 1 (bytes 65,536 to 131,071), so that chunk's hash no longer
        // matches.
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            f.seek(70_000);
            f.write(new byte[] {1, 2, 3});
        }
        SettingsCategoryActivity about = check(ctx.getString(R.string.update_status_download_failed));
        // After the refusal the row falls back to "available", no file is kept, and mandatoryState
        // reads 1.
        assertEquals(ctx.getString(R.string.update_status_available, "1.81"), status(about));
        assertFalse(AppUpdate.downloadedFile(ctx).exists());
        assertEquals(1, AppUpdate.mandatoryState(ctx));
    }

    @Test
    public void sizeOtherThanPublishedRefused() throws Exception {
        relay.publish(apk, 82, "1.81", 0);
        // Ten bytes are appended after publishing, so 300,010 bytes are served against a published
        // 300,000. With no chunks, the size check alone must refuse them.
        Files.write(apk.toPath(), new byte[10], java.nio.file.StandardOpenOption.APPEND);
        check(ctx.getString(R.string.update_status_download_failed));
        assertFalse(AppUpdate.downloadedFile(ctx).exists());
    }

    @Test
    public void versionDocumentAndGateRules() {
        // The hash is 64 hex characters, the form a SHA-256 field takes. Both chunks share it,
        // since only its shape is checked here.
        String chunk = "\"sha256\":\"" + "ab".repeat(32) + "\"";
        // Chunk sizes 10 and 20 sum to the declared 30, so chunksValid holds. The next document
        // declares 31 and fails.
        UpdateCheck.UpdateInfo ok = UpdateCheck.parse("{\"format\":2,\"version_code\":82,\"size_bytes\":30,\"chunks\":["
                + "{\"index\":0,\"size_bytes\":10," + chunk + "},{\"index\":1,\"size_bytes\":20," + chunk + "}]}");
        assertTrue(ok.isChunked() && ok.chunksValid());
        assertFalse(UpdateCheck.parse("{\"format\":2,\"version_code\":82,\"size_bytes\":31,\"chunks\":["
                + "{\"index\":0,\"size_bytes\":10," + chunk + "},{\"index\":1,\"size_bytes\":20," + chunk + "}]}").chunksValid());
        // A list that starts at index 1 instead of 0, with no total size, is not valid.
        assertFalse(UpdateCheck.parse("{\"format\":2,\"version_code\":82,\"chunks\":["
                + "{\"index\":1,\"size_bytes\":10," + chunk + "}]}").chunksValid());
        // A document with no version_code, and text that is not JSON, both give null instead of
        // throwing.
        assertNull(UpdateCheck.parse("{\"version_name\":\"1.81\"}"));
        assertNull(UpdateCheck.parse("not json"));
        // The double trailing slash on the base is dropped before /app/version and the ABI query
        // are appended.
        assertEquals("https://r.example/app/version?abi=arm64-v8a", UpdateCheck.versionUrl("https://r.example//", "arm64-v8a"));

        long now = 10_000_000_000L;
        // Checks from a minute ago are not due unless the fourth argument is true. Last-check
        // times a day ahead of now count as due anyway.
        assertFalse(MandatoryUpdate.checkDue(now, now - 60_000, now - 60_000, false));
        assertTrue(MandatoryUpdate.checkDue(now, now - 60_000, now - 60_000, true));
        assertTrue(MandatoryUpdate.checkDue(now, now + 86_400_000L, now + 86_400_000L, false)); // clock set back
        // 50L << 20 is 52,428,800 bytes. Only the first flag combination defers to Wi-Fi: setting
        // the last flag, or the second true with the third false, does not.
        assertTrue(MandatoryUpdate.shouldDeferForWifi(50L << 20, false, true, false));
        assertFalse(MandatoryUpdate.shouldDeferForWifi(50L << 20, false, true, true));
        assertFalse(MandatoryUpdate.shouldDeferForWifi(50L << 20, true, false, false));
        // With installed and latest both 81 the state is 0. With the fourth argument true, (81,
        // 83, 82) gives 1 and (81, 82, 82) gives 2, so the result turns on the latest and required
        // codes being equal.
        assertEquals(0, MandatoryUpdate.state(81, 81, 0, false));
        assertEquals(1, MandatoryUpdate.state(81, 83, 82, true));
        assertEquals(2, MandatoryUpdate.state(81, 82, 82, true));
    }
}
