/*
 * Process-wide mutable values: domain status flags written by ActivityTracker and the last known
 * coordinates written by LocationHelper.
 */
package com.calnotix.callkit.unity;

public class GlobalState {
    public static boolean domainPending = true;
    public static boolean domainForced;

    public static double latitude;
    public static double longitude;

    public static String signalToken;
    public static float scaleFactor = 1.1f;
    public static int interval = 12;
}
