/*
 * Stand-in for the Android device: its screen, touch, keyboard and launcher. The app runs inside
 * Robolectric (DeviceSession), and a person uses it from a console. Start it with
 *   mvn -o -q exec:java                      (the manifest's launcher activity)
 *   mvn -o -q exec:java -Dexec.args=DownloadsActivity
 * and type "help" for the commands.
 */
package com.velnovio.browser.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Runs the one-test DeviceSession under JUnit, which hands it to Robolectric. */
public final class Device {
    private Device() { }

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        // The session runs in Robolectric's own class loader, so it reads the activity from here.
        System.setProperty("device.activity", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(DeviceSession.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
