/*
 * Holds one detected activity type with its 0–100 confidence. The static getters return the
 * numeric type codes, and ActivityRecognitionService reports UNKNOWN (4) with confidence 100.
 */
package com.dorbefen.xms.g.location;

/**
 * An activity the device was detected in, with the confidence (0-100) of that detection.
 */
public class DetectedActivity {
    public static final int UNKNOWN = 4;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public static int getIN_VEHICLE() {
        return 0;
    }

    public static int getON_BICYCLE() {
        return 1;
    }

    public static int getON_FOOT() {
        return 2;
    }

    public static int getWALKING() {
        return 7;
    }

    public static int getRUNNING() {
        return 8;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
