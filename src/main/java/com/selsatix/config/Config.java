/*
 * Keeps one EPGBrowserInterface in a static field. The main screen stores the bridge it built and
 * later reads back that same object; the field is null until something sets it.
 */
package com.selsatix.config;

import com.selsatix.vjmedia.js.EPGBrowserInterface;

/**
 * Holds the VJBrowser bridge that the main screen made, for the screen to read back on resume.
 */
public class Config {
    private static EPGBrowserInterface mBrowserInterface = null;

    public static void setBrowserInterface(EPGBrowserInterface bi) {
        mBrowserInterface = bi;
    }

    public static EPGBrowserInterface getBrowserInterface() {
        return mBrowserInterface;
    }
}
