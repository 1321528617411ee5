package com.dorbefen.locationmanager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.e.GeofencingEventHandler;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.xms.g.location.GeofencingEvent;

/**
 * Receives the geofence transitions that the location platform sends, and hands each to the
 * geofence-event handler within a background task, which that handler stops.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Without an event no task is started, so there is nothing to stop.
        if (event == null) {
            TSLog.logger.warn(TSLog.warn("Geofence intent without an event: " + intent));
            return;
        }
        // The task starts before the handler runs; the handler stops it through taskId.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        // The handler does its work in its constructor; the instance is not kept.
        new GeofencingEventHandler(context, event, taskId);
    }
}
