package com.dorbefen.locationmanager.service;

import com.dorbefen.xms.g.location.DetectedActivity;

/**
 * Knows the activity the device was last detected in. Activity recognition is a device service;
 * while no source reports to it, as on the JVM, the activity is unknown.
 */
public class ActivityRecognitionService {
    /**
     * One immutable instance shared by every caller: type UNKNOWN (4), confidence 100.
     */
    private static final DetectedActivity mostProbableActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    public static DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
