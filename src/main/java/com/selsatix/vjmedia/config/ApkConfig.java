/*
 * Holds shared static state and fixed strings: slots for the three JavaScript bridge objects, a
 * log tag, and table and key names used when storing settings in the key/value database.
 */
package com.selsatix.vjmedia.config;

import com.selsatix.vjmedia.js.EPGBrowserInterface;
import com.selsatix.vjmedia.js.EPGDBInterface;
import com.selsatix.vjmedia.js.EPGPlayerInterface;

public class ApkConfig {
    public static EPGBrowserInterface epgBrowserInterface;
    public static EPGDBInterface epgdbInterface;
    public static EPGPlayerInterface epgPlayerInterface;

    public static final String TAG = "VJMedia";

    public static final String SHARED_NAME = "DATA";
    public static final String SELF_NAME = "SELF";
    public static final String SELF_MAC = "macaddr";
    /**
     * Serves both as the table name for all saved settings and as the key of the row that holds
     * the saved user.
     */
    public static final String SELF_SAVEDUSER = "FabADDFEECUser";
    public static final String SELF_STARTATBOOT = "CEDDfFACStartAtBoot";
    public static final String SELF_TESTNET = "CEDDfFACTestNet";
    public static final String SELF_EPG = "FACBDfBFCFDEPG";
    public static final String SELF_EPG_NAME = "name";
    public static final String SELF_EPG_FIRST = "first";
    public static final String SELF_EPG_SECOND = "second";
}
