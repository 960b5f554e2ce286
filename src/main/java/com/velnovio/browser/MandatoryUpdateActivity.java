/*
 * Shows a full-screen blocking screen for a mandatory update and drives it from AppUpdate's state.
 * A repeating main-thread Runnable re-runs render every second between onResume and onPause.
 * render reads the current mandatory state, closes the screen once MandatoryUpdate.shouldBlock
 * rejects it, and otherwise picks one of four displays. The single button's click re-reads the
 * state in onPrimary and acts on the same cases render distinguishes, so the label and the action
 * stay in step.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The update screen shown while a mandatory update blocks the app. Back is
 * ignored; the screen closes itself once {@link MandatoryUpdate#shouldBlock}
 * no longer holds.
 *
 * <p>It polls {@link AppUpdate#mandatoryState} once a second while resumed and
 * re-renders the download, Wi-Fi wait, failure or ready-to-install state.
 */
public class MandatoryUpdateActivity extends Activity {

    /**
     * Bound to the main looper so the refresh Runnable runs on the UI thread, where render touches
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            render();
            // Reposts itself, so a single post starts a loop that lasts until removeCallbacks in
            // onPause; when render calls finish, the activity pauses and that ends the loop.
            handler.postDelayed(this, 1000L);
        }
    };

    private TextView titleView;
    private TextView bodyView;
    private ProgressBar progressView;
    private Button primaryButton;
    private TextView noteView;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Appearance.wrapBaseContext is applied here, before any resource lookup, so the layout
        // and strings below are loaded through the context it returns.
        super.attachBaseContext(com.velnovio.browser.Appearance.wrapBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mandatory_update);
        titleView = (TextView) findViewById(R.id.mandatoryUpdateTitle);
        bodyView = (TextView) findViewById(R.id.mandatoryUpdateBody);
        progressView = (ProgressBar) findViewById(R.id.mandatoryUpdateProgress);
        primaryButton = (Button) findViewById(R.id.mandatoryUpdatePrimary);
        noteView = (TextView) findViewById(R.id.mandatoryUpdateNote);

        titleView.setText(R.string.mandatory_update_title);
        noteView.setText(R.string.mandatory_update_note);
        primaryButton.setOnClickListener(v -> onPrimary());
        // Nothing else starts the download after a restart, so the screen starts a check itself.
        if (savedInstanceState == null && !AppUpdate.isDownloadInProgress()) {
            AppUpdate.checkForUpdate(this, true, null);
        }
        // The first render fills the views at once instead of waiting for onResume's post; if
        // blocking has already ended it finishes immediately.
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing any pending post before posting keeps exactly one refresh loop alive across
        // resume cycles.
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }

    @Override
    public void onBackPressed() {
        // No escape hatch: installing the update is the only exit.
    }

    /**
     * Any case other than the three below does nothing; render disables the button while a
     * download is shown as running.
     */
    private void onPrimary() {
        int state = AppUpdate.mandatoryState(this);
        // State 2 is the case render shows as ready to install; without the unknown-sources
        // permission the button requests it instead, matching the update_open_settings label
        // render picks.
        if (state == 2) {
            if (!AppUpdate.canInstallUnknownSources(this)) {
                AppUpdate.requestInstallPermission(this);
                return;
            }
            AppUpdate.installUpdate(this);
        } else if (state == 1
                && AppUpdate.isDownloadDeferredForWifi()) {
            // Start the download now instead of waiting for Wi-Fi.
            AppUpdate.downloadAnyway(this);
            // Re-rendering right away changes the button without waiting up to a second for the
            // next tick.
            render();
        } else if (state == 1
                && AppUpdate.isDownloadFailed()) {
            // A failed download is retried through a fresh update check rather than by restarting
            // the download directly.
            AppUpdate.checkForUpdate(this, true, null);
            render();
        }
    }

    private void render() {
        int state = AppUpdate.mandatoryState(this);
        if (!MandatoryUpdate.shouldBlock(state)) {
            // Once the state no longer blocks, the screen closes itself; the return keeps render
            // from touching views afterwards.
            finish();
            return;
        }
        String version = Stores.getUpdateLatestName(this);
        // A missing name becomes an empty string so the format strings below still get their
        // argument.
        if (version == null || version.isEmpty()) version = "";

        if (state == 2) {
            bodyView.setText(getString(R.string.mandatory_update_ready, version));
            progressView.setVisibility(View.GONE);
            primaryButton.setEnabled(true);
            primaryButton.setText(AppUpdate.canInstallUnknownSources(this)
                    ? R.string.update_install : R.string.update_open_settings);
            return;
        }

        // The Wi-Fi wait and failure displays apply only when no download is running, so an active
        // download always falls through to the progress display at the end.
        if (AppUpdate.isDownloadDeferredForWifi()
                && !AppUpdate.isDownloadInProgress()) {
            bodyView.setText(getString(R.string.mandatory_update_waiting_wifi,
                    version, UpdateCheck.formatSize(
                            Stores.getUpdateLatestSize(this))));
            progressView.setVisibility(View.GONE);
            primaryButton.setEnabled(true);
            primaryButton.setText(R.string.mandatory_update_download_anyway);
            return;
        }

        if (AppUpdate.isDownloadFailed() && !AppUpdate.isDownloadInProgress()) {
            bodyView.setText(getString(R.string.mandatory_update_failed, version));
            progressView.setVisibility(View.GONE);
            primaryButton.setEnabled(true);
            primaryButton.setText(R.string.mandatory_update_retry);
            return;
        }

        // Fallback for every remaining blocking state: progress visible, button disabled.
        bodyView.setText(getString(R.string.mandatory_update_downloading, version));
        progressView.setVisibility(View.VISIBLE);
        primaryButton.setEnabled(false);
        primaryButton.setText(R.string.mandatory_update_downloading_button);
    }
}
