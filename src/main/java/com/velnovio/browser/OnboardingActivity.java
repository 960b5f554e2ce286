/*
 * Drives the three-screen walkthrough. The step field holds the current screen, render redraws the
 * texts and buttons for it, and the buttons either advance or finish. On the turn-on screen the
 * primary button asks for VPN consent through VpnService.prepare. The answer comes back in
 * onActivityResult, which starts the firewall or leaves it off and then jumps to the final screen.
 * The step survives recreation through the saved-instance bundle. Reaching the final screen or
 * skipping records onboarding as shown in Stores.
 */
package com.velnovio.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * First-launch walkthrough: what the app does, the opt-in system firewall,
 * and a closing screen. Three screens, skippable at any point; progress is
 * just "shown once" plus the in-progress step (as an instance-state int).
 *
 * <p>The system firewall is a VPN for the whole device, so turning it on here
 * walks the standard consent flow ({@link VpnService#prepare}).
 */
public class OnboardingActivity extends Activity
{
    /**
     * Identifies the VPN consent result in onActivityResult.
     */
    private static final int REQUEST_VPN_CONSENT = 101;

    private TextView stepLabel;
    private TextView titleView;
    private TextView bodyView;
    private Button primaryButton;
    private Button secondaryButton;
    private int step = Onboarding.STEP_WHAT;

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(Appearance.wrapBaseContext(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        stepLabel = findViewById(R.id.onboardingStep);
        titleView = findViewById(R.id.onboardingTitle);
        bodyView = findViewById(R.id.onboardingBody);
        primaryButton = findViewById(R.id.onboardingPrimary);
        secondaryButton = findViewById(R.id.onboardingSecondary);

        // Restores the step after recreation. A saved value that is out of range restarts at the
        // first screen.
        if (savedInstanceState != null)
        {
            step = savedInstanceState.getInt("step", Onboarding.STEP_WHAT);
            if (!Onboarding.isValidStep(step)) step = Onboarding.STEP_WHAT;
        }
        primaryButton.setOnClickListener(v -> onPrimary());
        secondaryButton.setOnClickListener(v -> onSecondary());
        render();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The "step" key must match the one read back in onCreate.
        outState.putInt("step", step);
    }

    @Override
    public void onBackPressed()
    {
        // Back = skip: onboarding is skippable at any point.
        finishOnboarding();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_CONSENT)
        {
            // Only the consent request is handled here. Granted or denied, the walkthrough jumps
            // straight to the final screen.
            if (resultCode == RESULT_OK) startFirewallService();
            else Stores.setFirewallEnabled(this, false); // denied: leave it off, quietly
            step = Onboarding.STEP_DONE;
            render();
        }
    }

    private void render()
    {
        stepLabel.setText(Onboarding.stepLabel(step));
        switch (step)
        {
            case Onboarding.STEP_WHAT:
                titleView.setText(R.string.onboarding_what_title);
                bodyView.setText(R.string.onboarding_what_body);
                primaryButton.setText(R.string.onboarding_next);
                secondaryButton.setText(R.string.onboarding_skip);
                secondaryButton.setVisibility(View.VISIBLE);
                break;
            case Onboarding.STEP_TURN_ON:
                titleView.setText(R.string.onboarding_turn_on_title);
                bodyView.setText(R.string.onboarding_turn_on_body);
                // The button text follows the stored toggle, so if the firewall is already on, the
                // user can simply continue.
                if (Stores.isFirewallEnabled(this))
                    primaryButton.setText(R.string.onboarding_next); // toggle already on
                else primaryButton.setText(R.string.onboarding_turn_on);
                secondaryButton.setText(R.string.onboarding_not_now);
                secondaryButton.setVisibility(View.VISIBLE);
                break;
            default:
                // Reaching the final screen already records onboarding as shown, so leaving the
                // app there without pressing Start still counts as shown.
                Stores.setOnboardingShown(this, true);
                titleView.setText(R.string.onboarding_done_title);
                bodyView.setText(R.string.onboarding_done_body);
                primaryButton.setText(R.string.onboarding_start);
                secondaryButton.setVisibility(View.GONE);
                break;
        }
    }

    private void onPrimary()
    {
        // Intercepts only while the firewall is off. Otherwise the turn-on screen advances like
        // the first screen does.
        if (step == Onboarding.STEP_TURN_ON && !Stores.isFirewallEnabled(this))
        {
            enableFirewall();
            return; // step advances in onActivityResult or enableFirewall
        }
        // On the final screen the primary button finishes instead of advancing, since nextStep
        // would only stay put.
        if (Onboarding.isLastStep(step))
        {
            finishOnboarding();
            return;
        }
        step = Onboarding.nextStep(step);
        render();
    }

    private void onSecondary()
    {
        finishOnboarding();
    }

    /** Asks for VPN consent if needed, otherwise starts the firewall right away. */
    private void enableFirewall()
    {
        // VpnService.prepare returns an intent when the user still has to consent and null when
        // consent is already granted.
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) startActivityForResult(prepare, REQUEST_VPN_CONSENT);
        else
        {
            startFirewallService();
            step = Onboarding.STEP_DONE;
            render();
        }
    }

    private void startFirewallService()
    {
        // The stored flag is set before the service is started, and the request is logged.
        Stores.setFirewallEnabled(this, true);
        AppLog.add("firewall", "toggle on requested");
        startForegroundService(new Intent(this, FirewallService.class));
    }

    private void finishOnboarding()
    {
        // Skip, Back and Start all end here. The shown flag is stored and the caller always
        // receives RESULT_OK.
        Stores.setOnboardingShown(this, true);
        setResult(Activity.RESULT_OK);
        finish();
    }
}
