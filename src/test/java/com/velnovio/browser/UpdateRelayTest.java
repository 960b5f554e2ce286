package com.velnovio.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velnovio.browser.stubs.StubRelay;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        relay = StubRelay.start(0);
        ctx = RuntimeEnvironment.getApplication();
        AccountStore.setCustomRelayUrl(ctx, relay.url());
        apk = File.createTempFile("published", ".apk");
        byte[] bytes = new byte[300_000];
        new Random(7).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
    }

    @After
    public void tearDown() {
        relay.stop();
        apk.delete();
    }

    /** The Settings "Check for updates" button: a forced check; returns how it ended. */
    private String check() throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        AppUpdate.checkForUpdate(ctx, true, new AppUpdate.Listener() {
            @Override public void onChecked(UpdateCheck.UpdateInfo info, boolean available) {
                if (!available) done.complete("none");
            }
            @Override public void onDownloadProgress(int percent) { }
            @Override public void onDownloadComplete(UpdateCheck.UpdateInfo info) { done.complete("complete"); }
            @Override public void onDownloadFailed(UpdateCheck.UpdateInfo info, String error) { done.complete(error); }
        });
        return done.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void noneNewer() throws Exception {
        relay.publish(apk, 81, "1.80", 0);
        assertEquals("none", check());
        assertEquals(ctx.getString(R.string.update_status_up_to_date, "1.80"), AppUpdate.updateStatusText(ctx));
        assertFalse(AppUpdate.hasMandatoryUpdate(ctx));
    }

    @Test
    public void newerDownloadedInChunksVerifiedAndInstalledThroughTheProvider() throws Exception {
        relay.publish(apk, 82, "1.81", 64 * 1024);
        assertEquals("complete", check());
        File got = AppUpdate.downloadedFile(ctx);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(got.toPath()));
        assertEquals(2, AppUpdate.mandatoryState(ctx));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AppUpdate.installUpdate(activity));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(ApkFileProvider.AUTHORITY, install.getData().getAuthority());
        try (InputStream in = ctx.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Files.readAllBytes(apk.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void corruptedChunkOrWrongSizeRefused() throws Exception {
        relay.publish(apk, 82, "1.81", 64 * 1024);
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) {
            f.seek(70_000);
            f.write(new byte[] {1, 2, 3});
        }
        assertTrue(check().contains("chunk 1 did not match its published hash"));
        assertFalse(AppUpdate.downloadedFile(ctx).exists());
        assertTrue(AppUpdate.isDownloadFailed());
        assertEquals(1, AppUpdate.mandatoryState(ctx));

        relay.publish(apk, 83, "1.82", 0);
        Files.write(apk.toPath(), new byte[10], java.nio.file.StandardOpenOption.APPEND);
        assertTrue(check().contains("larger than published"));
        assertFalse(AppUpdate.downloadedFile(ctx).exists());
    }

    @Test
    public void versionDocumentAndGateRules() {
        String chunk = "\"sha256\":\"" + "ab".repeat(32) + "\"";
        UpdateCheck.UpdateInfo ok = UpdateCheck.parse("{\"format\":2,\"version_code\":82,\"size_bytes\":30,\"chunks\":["
                + "{\"index\":0,\"size_bytes\":10," + chunk + "},{\"index\":1,\"size_bytes\":20," + chunk + "}]}");
        assertTrue(ok.isChunked() && ok.chunksValid());
        assertFalse(UpdateCheck.parse("{\"format\":2,\"version_code\":82,\"size_bytes\":31,\"chunks\":["
                + "{\"index\":0,\"size_bytes\":10," + chunk + "},{\"index\":1,\"size_bytes\":20," + chunk + "}]}").chunksValid());
        assertFalse(UpdateCheck.parse("{\"format\":2,\"version_code\":82,\"chunks\":["
                + "{\"index\":1,\"size_bytes\":10," + chunk + "}]}").chunksValid());
        assertNull(UpdateCheck.parse("{\"version_name\":\"1.81\"}"));
        assertNull(UpdateCheck.parse("not json"));
        assertEquals("https://r.example/app/version?abi=arm64-v8a", UpdateCheck.versionUrl("https://r.example//", "arm64-v8a"));

        long now = 10_000_000_000L;
        assertFalse(MandatoryUpdate.checkDue(now, now - 60_000, now - 60_000, false));
        assertTrue(MandatoryUpdate.checkDue(now, now - 60_000, now - 60_000, true));
        assertTrue(MandatoryUpdate.checkDue(now, now + 86_400_000L, now + 86_400_000L, false)); // clock set back
        assertTrue(MandatoryUpdate.shouldDeferForWifi(50L << 20, false, true, false));
        assertFalse(MandatoryUpdate.shouldDeferForWifi(50L << 20, false, true, true));
        assertFalse(MandatoryUpdate.shouldDeferForWifi(50L << 20, true, false, false));
        assertEquals(0, MandatoryUpdate.state(81, 81, 0, false));
        assertEquals(1, MandatoryUpdate.state(81, 83, 82, true));
        assertEquals(2, MandatoryUpdate.state(81, 82, 82, true));
    }
}
