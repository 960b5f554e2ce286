/*
 * Starts a stub relay that publishes a 200,000-byte APK as version code 82, named "1.81", and
 * points the account store at it. It then seeds Stores as if an earlier check had already found
 * that version. The first test checks that MandatoryUpdateActivity ignores back presses, reaches
 * state 2 and enables its primary button. The second checks that the block still holds when no
 * relay is reachable and the last success lies a year ahead. The relay is stopped and the APK
 * deleted after each test.
 */
package com.velnovio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import com.velnovio.browser.stubs.StubRelay;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mandatory update gate: a newer published version blocks until it is installed. */
@RunWith(RobolectricTestRunner.class)
public class MandatoryUpdateTest {
    private StubRelay relay;
    private Context ctx;
    private File apk;

    @Before
    public void setUp() throws Exception {
        relay = StubRelay.start(0);
        ctx = RuntimeEnvironment.getApplication();
        AccountStore.setCustomRelayUrl(ctx, relay.url());
        apk = File.createTempFile("published", ".apk");
        Files.write(apk.toPath(), new byte[200_000]);
        // The published file has the same 200,000 bytes as the size stored below, so a finished
        // download matches what the check recorded.
        relay.publish(apk, 82, "1.81", 64 * 1024);
        // A check found 1.81 earlier; the process was then restarted (no download running).
        Stores.setUpdateLatest(ctx, 82, "1.81", null, 200_000, null);
        Stores.setUpdateLastSuccess(ctx, System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        relay.stop();
        apk.delete();
    }

    @Test
    public void backDoesNotLeaveAndTheScreenDownloadsThenOffersInstall() throws Exception {
        assertTrue(AppUpdate.hasMandatoryUpdate(ctx));
        MandatoryUpdateActivity screen = Robolectric.buildActivity(MandatoryUpdateActivity.class).setup().get();
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // Waits up to 100 × 100 ms (10 s) of real time for the state to reach 2. The main looper
        // then runs for 2 s so the screen applies the updates the download posted.
        for (int i = 0; i < 100 && AppUpdate.mandatoryState(ctx) != 2; i++) Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Button primary = screen.findViewById(R.id.mandatoryUpdatePrimary);
        assertEquals(2, AppUpdate.mandatoryState(ctx));
        assertTrue(primary.isEnabled());
        screen.onBackPressed();
        // Back is still ignored after the download completes; only installing clears the gate.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void staysInForceWhateverTheSettingsOrDate() {
        // No relay can be reached and the last check is "in the future": the stored version still blocks.
        AccountStore.setCustomRelayUrl(ctx, "https://localhost:1");
        // 365 × 86,400,000 ms is 31,536,000,000, beyond int range, hence the long literal.
        Stores.setUpdateLastSuccess(ctx, System.currentTimeMillis() + 365L * 86_400_000L);
        MandatoryUpdateActivity screen = Robolectric.buildActivity(MandatoryUpdateActivity.class).setup().get();
        // Five seconds of looper time lets the failing check run out without the screen finishing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertFalse(screen.isFinishing());
        assertTrue(AppUpdate.hasMandatoryUpdate(ctx));
    }
}
