package com.dorbefen.xms.g.utils;

/**
 * Tells which mobile services the app runs with: Google's or Huawei's, each when its client
 * library is present.
 */
public class GlobalEnvSetting {
    public static boolean isGms() {
        return classExists("com.google.android.gms.common.GoogleApiAvailability");
    }

    public static boolean isHms() {
        return classExists("com.huawei.hms.api.HuaweiApiAvailability");
    }

    /**
     * Class.forName also initialises the class when it finds it. The two checks are independent,
     * so both may be true, or both false.
     */
    private static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
