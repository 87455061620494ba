/*
 * Stand-in for the box's system service (a device): answers from this machine, its first network
 * interface's MAC, its language as the box's numbers, and its model. The start registers it for the
 * service intent the app binds.
 */
package com.fonsview.sitv;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

public class SitvService extends ISitvService.Stub {
    private static final String[] LANGUAGES = { "zh_CN", "zh_TW", "ja_JP", "ko_KR", "en_GB" };

    @Override
    public String getBoxMac() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (!ni.isLoopback() && mac != null && mac.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            // no interface to read
        }
        return "";
    }

    /** 1 to 5 for the languages the box knows, 0 for any other. */
    @Override
    public int getBoxLanague() {
        String strLocale = Locale.getDefault().toString();
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(strLocale)) {
                return i + 1;
            }
        }
        return 0;
    }

    @Override
    public String getBoxModel() {
        return System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }
}
