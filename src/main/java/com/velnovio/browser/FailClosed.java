/*
 * Decides, without side effects, whether a stopping firewall clears its keep-on setting or keeps
 * it and restarts: a stop the user forced always clears it, and otherwise the stored preference
 * decides.
 */
package com.velnovio.browser;

/**
 * Pure decision behind what a stopping firewall does with its keep-on
 * setting, kept free of Android dependencies so it can be tested on the JVM.
 */
public final class FailClosed {

    /**
     * What the stop has to do about the keep-on setting. There are no side
     * effects here — the caller runs the decided action.
     */
    public enum StopAction {
        /** Clear the keep-on setting. */
        CLEAR_SETTING,
        /** Keep the setting and restart. */
        KEEP_AND_RESTART
    }

    private FailClosed() {
    }

    /**
     * The decision the service acts on when onStop fires: a stop the user
     * asked for clears the setting; otherwise the firewall restarts only when
     * keep-on is set.
     */
    public static StopAction onStop(boolean keepOnPreference, boolean forcedByUser) {
        // The forced-stop check comes before the preference, so (keepOn true, forced true) gives
        // CLEAR_SETTING, (true, false) gives KEEP_AND_RESTART and (false, false) gives
        // CLEAR_SETTING.
        if (forcedByUser) {
            return StopAction.CLEAR_SETTING;
        }
        return keepOnPreference ? StopAction.KEEP_AND_RESTART : StopAction.CLEAR_SETTING;
    }
}
