/*
 * Creates the Gecko-backed BrowserEngine through reflection, so there is no compile-time reference
 * to that class. Callers either check isPresent first or handle a null from create.
 */
package com.velnovio.browser;

import android.app.Activity;

/** Loads GeckoEngine by reflection so builds without it still run. */
public final class GeckoEngineLoader {
    private GeckoEngineLoader() {}

    public static BrowserEngine create(Activity activity, BrowserEngine.Listener listener) {
        try {
            Class<?> cls = Class.forName("com.velnovio.browser.GeckoEngine");
            return (BrowserEngine) cls.getConstructor(Activity.class, BrowserEngine.Listener.class)
                    .newInstance(activity, listener);
        } catch (Throwable e) {
            // Any Throwable ends here: a missing class, a missing constructor, or a failure inside
            // the constructor. It is logged by class name only and turned into null.
            AppLog.add("gecko", "engine unavailable: " + e.getClass().getSimpleName());
            return null;
        }
    }

    public static boolean isPresent() {
        try { Class.forName("com.velnovio.browser.GeckoEngine"); return true; }
        catch (Throwable e) { return false; }
    }
}
