/*
 * Holds the walkthrough's step numbers and the rules for showing it, advancing it and labelling
 * its steps. It uses no Android types, so it can be tested on the JVM. OnboardingActivity keeps
 * the current step and calls these rules.
 */
package com.velnovio.browser;

/**
 * The pure core of the first-launch walkthrough — three screens. Contains no
 * Android API, so the "only on a fresh install" contract, step clamping and
 * the step label are JVM-testable.
 */
public final class Onboarding
{
    /** The three onboarding screens, in order. */
    public static final int STEP_COUNT = 3;
    public static final int STEP_WHAT = 0;       // what the app does
    public static final int STEP_TURN_ON = 1;    // system firewall / VPN opt-in
    public static final int STEP_DONE = 2;       // finished

    private Onboarding() {}

    /**
     * Whether the walkthrough should auto-launch on this launch. Fresh install
     * only — once shown (finished or skipped), never again.
     */
    public static boolean shouldShow(boolean alreadyShown)
    {
        return !alreadyShown;
    }

    public static boolean isValidStep(int step)
    {
        return step >= 0 && step < STEP_COUNT;
    }

    /** The next step, clamped at the last one. */
    public static int nextStep(int current)
    {
        if (current < 0) return STEP_WHAT;
        // Example: nextStep(1) is 2, nextStep(2) and nextStep(5) both give 2, and any negative
        // input restarts at 0.
        return current >= STEP_DONE ? STEP_DONE : current + 1;
    }

    public static boolean isLastStep(int step)
    {
        return step >= STEP_DONE;
    }

    /** 1-based "Step N of 3" label. */
    public static String stepLabel(int step)
    {
        // Example: step 0 gives "Step 1 of 3". Out-of-range steps are clamped, so 7 gives "Step 3
        // of 3" and -4 gives "Step 1 of 3".
        int shown = step + 1;
        if (shown < 1) shown = 1;
        if (shown > STEP_COUNT) shown = STEP_COUNT;
        return "Step " + shown + " of " + STEP_COUNT;
    }
}
