/*
 * Supplies JavaScript snippets, held as Java strings, for running in web pages. One sets
 * navigator.globalPrivacyControl to true, one stubs the battery API and hides sensor and
 * motion/orientation APIs, and a builder produces one that makes clipboard reads reject. Each
 * snippet is a self-invoking function whose steps sit in try/catch blocks, so one failed step does
 * not throw into the page or stop the remaining steps.
 */
package com.velnovio.browser;

/**
 * Small page scripts that guard privacy: the Global Privacy Control signal,
 * battery and sensor probes, and clipboard reads.
 */
public final class PageGuards
{
    private PageGuards() {}

    /**
     * Global Privacy Control: exposes {@code navigator.globalPrivacyControl = true}
     * to page scripts.
     */
    public static final String GPC_SCRIPT =
            "(function(){try{Object.defineProperty(navigator,'globalPrivacyControl',"
            + "{value:true,configurable:true});}catch(e){}})();";

    /**
     * Denies device sensors to pages: <code>getBattery()</code>, the generic
     * sensor constructors, the <code>devicemotion</code> /
     * <code>deviceorientation</code> / <code>devicelight</code> event listeners,
     * and the motion/orientation permission requests (always "denied").
     */
    public static final String SENSOR_SCRIPT =
            "(function(){"
                    + "try{if(navigator.getBattery)"
                    + "{navigator.getBattery=function()"
                    + "{return Promise.reject(new Error('blocked'));};}}catch(e){}"
                    + "['AmbientLightSensor','Accelerometer','Gyroscope','Magnetometer',"
                    + "'LinearAccelerationSensor','AbsoluteOrientationSensor',"
                    + "'RelativeOrientationSensor','GravitySensor'].forEach(function(n)"
                    + "{try{Object.defineProperty(window,n,"
                    + "{value:undefined,configurable:true});}catch(e){}});"
                    + "try{var add=window.addEventListener;"
                    + "window.addEventListener=function(t,f,o)"
                    + "{if(t==='devicemotion'||t==='deviceorientation'"
                    + "||t==='deviceorientationabsolute'||t==='devicelight')"
                    + "return;"
                    + "return add.call(window,t,f,o);};}catch(e){}"
                    + "try{if(window.DeviceOrientationEvent&&"
                    + "DeviceOrientationEvent.requestPermission)"
                    + "{DeviceOrientationEvent.requestPermission="
                    + "function(){return Promise.resolve('denied');};}}catch(e){}"
                    + "try{if(window.DeviceMotionEvent&&"
                    + "DeviceMotionEvent.requestPermission)"
                    + "{DeviceMotionEvent.requestPermission="
                    + "function(){return Promise.resolve('denied');};}}catch(e){}"
                    + "})();";

    /**
     * Replaces the clipboard read methods with ones that reject; when a bridge
     * name is given, its {@code clipboardReadBlocked()} is notified first.
     */
    public static String clipboardScript(String confirmationBridgeName)
    {
        // A null or empty name means no notification call. Otherwise the name is inserted into the
        // script as-is, so it must be a valid JavaScript identifier.
        boolean bridge = confirmationBridgeName != null && !confirmationBridgeName.isEmpty();
        // The bridge call sits behind existence checks and its own try, so a missing or failing
        // bridge still lets the rejection happen.
        String shellCall = bridge
                ? "try{if(window." + confirmationBridgeName + "&&window."
                + confirmationBridgeName + ".clipboardReadBlocked)window."
                + confirmationBridgeName + ".clipboardReadBlocked();}catch(e){}" : "";
        // Returns early when navigator.clipboard is absent. read and readText are each replaced in
        // their own try, and the write methods are left as they are.
        return "(function(){try{var c=navigator.clipboard;if(!c)return;"
                + "var deny=function(){" + shellCall
                + "return Promise.reject(new Error('blocked'));};"
                + "try{c.read=deny;}catch(e){}"
                + "try{c.readText=deny;}catch(e){}}catch(e){}})();";
    }
}
