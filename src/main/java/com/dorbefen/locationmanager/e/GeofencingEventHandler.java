/*
 * Turns one geofencing event into logging, a location event and persisted geofence records, and
 * ends the background task identified by taskId once that work is done. The constructor runs
 * handle at once. handle logs the transition, enriches the triggering location through addExtras
 * and posts it. For each triggering geofence found in GeofenceDAO, it posts a GeofenceEvent and
 * calls persist. Every path ends in stopBackgroundTask, either directly or from the sync
 * callbacks.
 */
package com.dorbefen.locationmanager.e;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginManager;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofencingEventHandler {
    public static String TAG = Application.q("");
    /**
     * Background-task id given by the caller, passed back to BackgroundTaskManager when the work
     * ends.
     */
    final private int taskId;
    final private Context context;

    /**
     * All work happens inside the constructor, so building the object is enough to process the
     * event.
     */
    public GeofencingEventHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handle(event);
    }

    /**
     * Posts the stop onto the main looper after delayMs, so the stop runs on the main thread
     * whichever thread calls this. With several matched geofences, several stops can be scheduled
     * for the same taskId.
     */
    private void stopBackgroundTask(long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.q(""));

                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delayMs);
    }

    /**
     * Adds the odometer, battery and charging values to the location's extras, keeping any extras
     * it already has.
     */
    private void addExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString(Application.q(""), Application.q(""));
        extras.putFloat(Application.q(""), config.getOdometer());
        // registerReceiver with a null receiver registers nothing and returns the current sticky
        // intent matching the filter, or null if none exists.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.q("")));

        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(Application.q(""), -1);
            int scale = batteryIntent.getIntExtra(Application.q(""), -1);
            // Level is divided by scale as floats, so level 50 with scale 100 gives 0.5.
            extras.putFloat(Application.q(""), (float) level / scale);

            int batteryStatus = batteryIntent.getIntExtra(Application.q(""), -1);
            // Both a charging status and a full status count as charging.
            boolean charging = (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.q(""), charging);
        }

        // Needed when a new Bundle was created above, since that bundle is not attached to the
        // location until set.
        location.setExtras(extras);
    }

    /**
     * Each branch either returns after scheduling the stop or falls through to the single stop at
     * the end, so a location that is not handed to sync schedules the stop exactly once here.
     */
    private void persist(final TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(tsLocation)) {
            stopBackgroundTask(Settings.oneSecondMs);
            return;
        }
        // A registered PersistEvent subscriber takes over persistence, and the local database is
        // then bypassed.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PluginManager.getInstance().initialize(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.q("")));
            }
        } else {
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                //  Not persisting.  Stop background-task
                stopBackgroundTask(Settings.oneSecondMs);
                return;
            }
            LocationDAO db = LocationDAO.getInstance(context);
            // Only a successful write can trigger auto-sync. A failed write is logged and falls
            // through to the stop below.
            if (db.persist(tsLocation)) {
                if (config.getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            stopBackgroundTask(Settings.oneSecondMs);
                        }

                        @Override
                        public void onFailure(String error) {
                            stopBackgroundTask(Settings.oneSecondMs);
                        }
                    });
                    // The sync callbacks stop the task on both success and failure, so returning
                    // here avoids stopping it before sync finishes.
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.q("") + tsLocation));
            }
        }
        // Handed off to a PersistEvent subscriber, persisted without sync, or persist failed.  Stop background-task now.
        stopBackgroundTask(Settings.oneSecondMs);
    }

    private void handle(GeofencingEvent event) {
        String transitionEvent = Application.q("");
        String tone;
        int transition = event.getGeofenceTransition();

        // An unrecognised transition leaves the tone empty and keeps the initial label.
        if (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) {
            tone = Application.q("");
            transitionEvent = Application.q("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) {
            tone = Application.q("");
            transitionEvent = Application.q("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_DWELL()) {
            tone = Application.q("");
            transitionEvent = Application.q("");
        } else {
            tone = "";
        }
        TSMediaPlayer.getInstance().debug(context, tone);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TSLog.header(Application.q("") + transitionEvent));

        for (Geofence g : event.getTriggeringGeofences()) {
            stringBuilder.append(TSLog.boxRow(g.getRequestId()));
        }
        stringBuilder.append(Application.q(""));

        TSLog.logger.info(stringBuilder.toString());

        Location triggeringLocation = event.getTriggeringLocation();
        // After this call the location has a non-null extras bundle, which the block below relies
        // on.
        addExtras(triggeringLocation);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO gfDAO = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        {
            Bundle extras = triggeringLocation.getExtras();
            extras.putBoolean(Application.q(""), config.getIsMoving());
            extras.putFloat(Application.q(""), config.getOdometer());
        }
        // This location carries the current provider, unlike the per-geofence locations built in
        // the loop.
        EventBus.getDefault().post(new TSLocation(context, triggeringLocation, ActivityRecognitionService.getMostProbableActivity(), locationManager.getCurrentLocationProvider()));
        boolean persisting = false;
        for (Geofence g : event.getTriggeringGeofences()) {
            // When the record limit is 0, the loop does nothing for every geofence. No
            // GeofenceEvent is posted, and the task is stopped below.
            if (config.getMaxRecordsToPersist() != 0) {
                TSGeofence geofence = gfDAO.find(g.getRequestId());
                if (geofence != null) {
                    persisting = true;
                    TSLocation tsLocation = new TSLocation(context, triggeringLocation, ActivityRecognitionService.getMostProbableActivity());
                    GeofenceEvent gfe = new GeofenceEvent(event, geofence, tsLocation);
                    // Persists the event's location
                    persist(gfe.getLocation());
                    EventBus.getDefault().post(gfe);
                } else {
                    // A geofence id with no stored record is logged and skipped, and does not set
                    // persisting.
                    TSLog.logger.error(Application.q("") + g.getRequestId());
                }
            }
        }
        // If persist ran even once, it has already scheduled the stop itself.
        if (!persisting) {
            // No geofence event is persisted.  Stop background-task
            stopBackgroundTask(Settings.oneSecondMs);
        }
    }
}
