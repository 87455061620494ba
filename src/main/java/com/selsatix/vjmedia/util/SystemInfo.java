/*
 * Reports the platform SDK level and a MAC address read straight from the network interfaces.
 */
package com.selsatix.vjmedia.util;

import android.content.Context;
import android.os.Build;

import java.net.NetworkInterface;

public class SystemInfo {

    public static int getPhoneAndroidSDK() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The MAC of the wired interface, else of Wi-Fi, without colons; "" when the device has none.
     */
    public static String getMacAddress(Context ct) {
        // The wired interface is tried first. One that is missing, has no address or throws moves
        // the loop on to wlan0.
        for (String strName : new String[] { "eth0", "wlan0" }) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(strName);
                byte[] mac = (ni == null) ? null : ni.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Each byte becomes two lowercase hex digits; a negative byte such as -1
                        // formats as ff, with no sign.
                        sb.append(String.format("%02x", b));
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
                // try the next interface
            }
        }
        return "";
    }
}
