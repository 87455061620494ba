/*
 * Holds process-wide playback state (duration, position and whether the player activity is
 * visible) in static fields that any code can set and read without an instance, with no validation
 * of the values stored.
 */
package com.selsatix.vjmedia.settings;

public class PlayerInfo {
    private static long mlDuration = 0;
    private static long mlPosition = 0;
    private static boolean mbActivityVisible = false;

    public static void setDuration(long lDur)
    {
        mlDuration = lDur;
    }

    public static long getDuration()
    {
        return mlDuration;
    }

    public static void setPosition(long lPos)
    {
        mlPosition = lPos;
    }

    public static long getPosition()
    {
        return mlPosition;
    }

    public static void setActivityVisible(boolean bVisible)
    {
        mbActivityVisible = bVisible;
    }

    public static boolean getActivityVisible()
    {
        return mbActivityVisible;
    }
}
