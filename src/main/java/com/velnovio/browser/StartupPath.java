/*
 * Two fixed lists of step names, one for work that runs before the first frame and one for work
 * that runs after it. Lookups are exact string matches, so callers must spell each step exactly as
 * it is written here. Both lists are built once in the static initializer.
 */
package com.velnovio.browser;

import java.util.ArrayList;
import java.util.List;

/** The startup cost policy: only what the first useful frame
 *  needs runs on the way to it; everything else is deferred.
 *
 *  Classifying every startup step here forces the question
 *  "first useful frame, or can it wait?" */
public final class StartupPath {

    /** Work that MUST complete before the first useful frame can draw. */
    public static final List<String> LAUNCH_CRITICAL;

    /** Work deferred until after the first frame. */
    public static final List<String> DEFERRED;

    static {
        List<String> critical = new ArrayList<>();
        critical.add("inflate layout");
        critical.add("wire toolbar and address bar");
        critical.add("restore session");
        critical.add("create first tab");
        // Each list is filled completely before it is assigned, in the static initializer that
        // runs once before the class is first used.
        LAUNCH_CRITICAL = critical;

        List<String> deferred = new ArrayList<>();
        deferred.add("load firewall log");
        deferred.add("weekly blocklist-refresh check");
        deferred.add("update check");
        deferred.add("weekly-summary due check");
        deferred.add("warm up WebView package");
        DEFERRED = deferred;
    }

    private StartupPath() {}

    /** Whether a named activity step belongs after the first frame. */
    public static boolean isDeferred(String step) {
        // The match is exact and case-sensitive: "Restore session" does not match "restore
        // session"; null gives false.
        return step != null && DEFERRED.contains(step);
    }

    /** Whether a named activity step belongs on the launch-critical path. */
    public static boolean isLaunchCritical(String step) {
        return step != null && LAUNCH_CRITICAL.contains(step);
    }

    /** How many steps are kept off the launch path. */
    public static int deferredCount() {
        return DEFERRED.size();
    }
}
