/*
 * Formats millisecond times as clock text and parses such text back; the two round-trip at
 * whole-second precision.
 */
package io.vov.vitamio.utils;

import java.util.Locale;

public class StringUtils {

    /**
     * mm:ss, or h:mm:ss from an hour on.
     */
    public static String generateTime(long time) {
        // Example: 3,725,000 ms is 3725 s, giving 5 s, 62 % 60 = 2 min and 1 h, so "1:02:05"; the
        // leftover milliseconds are dropped.
        long totalSeconds = time / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Reads back what generateTime wrote, in ms; 0 for text that is not a time.
     */
    public static long toMills(String time) {
        long seconds = 0;
        try {
            for (String part : time.trim().split(":")) {
                // Each part shifts the total by 60: "1:02:05" gives ((1 × 60) + 2) × 60 + 5 = 3725
                // s. Empty text splits into one empty part, fails the parse and gives 0.
                seconds = seconds * 60 + Long.parseLong(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds * 1000;
    }
}
