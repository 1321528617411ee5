package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device awake while a piece of background work runs: a wake lock per task id,
 * acquired with a timeout, so that a task that is never stopped still ends.
 */
public class BackgroundTaskManager {
    /**
     * Three minutes, 180,000 ms; the lock then releases itself even if stopBackgroundTask is never
     * called.
     */
    private static final long TIMEOUT_MS = 3 * 60 * 1000;
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    public synchronized int startBackgroundTask(Context context) {
        // Ids start at 1 and are not reused in this process.
        int taskId = ++lastTaskId;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The tag carries the task id, so each task's lock has its own tag.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task" + taskId);
        wakeLock.acquire(TIMEOUT_MS);
        tasks.put(taskId, wakeLock);
        TSLog.logger.debug("Background task started: " + taskId);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // The timeout may already have released the lock, and releasing a lock that is not held
        // throws. An unknown or repeated id only logs.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        TSLog.logger.debug("Background task stopped: " + taskId);
    }
}
