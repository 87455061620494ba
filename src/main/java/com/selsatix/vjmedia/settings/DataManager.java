/*
 * Holds two SharedPreferences opened in private mode under two names from ApkConfig: one for
 * values the page stores, one for the app's own. Each stays null until its init method has run
 * with a Context, so getSharedConfig returns null before initSharedConfig.
 */
package com.selsatix.vjmedia.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.selsatix.vjmedia.config.ApkConfig;

/**
 * The app's shared preferences: the page's values (VJBrowser getValue/setValue) and the app's own.
 */
public class DataManager {
    private static SharedPreferences mSharedConfig = null;
    private static SharedPreferences mSelfConfig = null;

    public static void initSharedConfig(Context ct) {
        mSharedConfig = ct.getSharedPreferences(ApkConfig.SHARED_NAME, Context.MODE_PRIVATE);
    }

    public static void initSelfConfig(Context ct) {
        mSelfConfig = ct.getSharedPreferences(ApkConfig.SELF_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getSharedConfig() {
        return mSharedConfig;
    }
}
