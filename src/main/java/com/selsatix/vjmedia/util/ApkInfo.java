/*
 * Reads a package's versionCode from the PackageManager. Any failure, such as the package not
 * being installed, gives -1.
 */
package com.selsatix.vjmedia.util;

import android.content.Context;

public class ApkInfo {

    /**
     * The installed versionCode of the package, -1 when it can't be read.
     */
    public static int getVersionCode(Context ct, String strPackageName) {
        try {
            return ct.getPackageManager().getPackageInfo(strPackageName, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }
}
