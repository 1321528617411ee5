/*
 * Returns fixed numeric codes for location request priorities, running from 100 for high accuracy
 * to 105 for no power.
 */
package com.dorbefen.xms.g.location;

/**
 * Location request priorities.
 */
public class LocationRequest {
    public static int getPRIORITY_HIGH_ACCURACY() {
        return 100;
    }

    public static int getPRIORITY_BALANCED_POWER_ACCURACY() {
        return 102;
    }

    public static int getPRIORITY_LOW_POWER() {
        return 104;
    }

    public static int getPRIORITY_NO_POWER() {
        return 105;
    }
}
