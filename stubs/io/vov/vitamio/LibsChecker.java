/*
 * Stand-in for the Vitamio engine's check that its native decoders are in place. The engine's
 * stand-in (MediaPlayer here) needs none, so they always are.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

    public static boolean checkVitamioLibs(Activity ctx) {
        return true;
    }
}
