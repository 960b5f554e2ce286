/*
 * Holds the configChanges value and required flags for resizing an activity in place, and checks
 * whether a given configChanges string covers those flags.
 */
package com.velnovio.browser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Small seam for the Android multi-window manifest contract: the
 * {@code configChanges} flags an activity must handle itself to be resized
 * without being recreated.
 */
public final class MultiWindow {
 public static final String CONFIG_CHANGES = "orientation|screenSize|smallestScreenSize|screenLayout|keyboardHidden";
 public static final boolean RESIZEABLE_ACTIVITY = true;
 public static final Set<String> REQUIRED_FLAGS = new HashSet<>(Arrays.asList("orientation","screenSize","smallestScreenSize","screenLayout"));
 private MultiWindow() {}
 /**
  * Splits on '|' and requires every REQUIRED_FLAGS entry while ignoring extras. CONFIG_CHANGES
  * passes despite keyboardHidden, "orientation|screenSize" fails, and null returns false.
  */
 public static boolean handlesResize(String configChanges) { return configChanges == null ? false : new HashSet<>(Arrays.asList(configChanges.split("\\|"))).containsAll(REQUIRED_FLAGS); }
}
