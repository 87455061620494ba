/*
 * Switches the box's screen type by writing a vendor system property through the hidden
 * android.os.SystemProperties class, reached by reflection.
 */
package com.selsatix.vjmedia.util;

import java.lang.reflect.Method;

/**
 * Controls of the box that a vendor exposes as system properties.
 */
public class ServiceProvider {
    private static final String PROP_SCREEN_TYPE = "persist.sys.vjmedia.screentype";

    /**
     * Asks the box to switch its video output to the screen type. False where the box has no such
     * control (the property is not there) or the switch did not take.
     */
    public static boolean switchScreenType(int nType) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // An empty value marks a box without the property, so nothing is written.
            if (((String) get.invoke(null, PROP_SCREEN_TYPE)).isEmpty()) {
                return false;
            }
            c.getMethod("set", String.class, String.class).invoke(null, PROP_SCREEN_TYPE, String.valueOf(nType));
            // Reading the value back is how success is known: a box that ignores the write returns
            // false here.
            return String.valueOf(nType).equals(get.invoke(null, PROP_SCREEN_TYPE));
        } catch (Throwable e) {
            return false;
        }
    }
}
