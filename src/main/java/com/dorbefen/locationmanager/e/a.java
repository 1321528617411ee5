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
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class a {
    public static String c = Application.q("");
    final private int b_2;
    final private Context a_3;

    public a(Context context, GeofencingEvent event, int taskId) {
        b_2 = taskId;
        this.a_3 = context;
        a(event);
    }

    private void a(long mLengthMs) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(c + Application.q(""));

                BackgroundTaskManager.getInstance().stopBackgroundTask(a_3, b_2);
            }
        }, mLengthMs);
    }

    private void a(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(a_3);

        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString(Application.q(""), Application.q(""));
        float odometer = config.getOdometer();
        extras.putFloat(Application.q(""), odometer);
        Intent batteryIntent = a_3.registerReceiver(null, new IntentFilter(Application.q("")));

        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(Application.q(""), -1);
            int scale = batteryIntent.getIntExtra(Application.q(""), -1);
            extras.putFloat(Application.q(""), (float) level / scale);

            int batteryStatus = batteryIntent.getIntExtra(Application.q(""), -1);
            boolean charging = (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.q(""), charging);
        }

        location.setExtras(extras);
    }

    private void a(final TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(a_3);
        if (!config.shouldPersist(tsLocation)) {
            a(1000L);
            return;
        }
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PluginManager.getInstance().initialize(a_3)) {
                EventBus.getDefault().post(new PersistEvent(a_3, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.q("")));
            }
        } else {
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                //  Not persisting.  Stop background-task
                a(1000L);
                return;
            }
            LocationDAO db = LocationDAO.getInstance(a_3);
            boolean didPersist = db.persist(tsLocation);
            if (didPersist) {
                if (TSConfig.getInstance(a_3).getAutoSync()) {
                    BackgroundGeolocation.getInstance(a_3).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            a.this.a(1000L);
                        }

                        @Override
                        public void onFailure(String error) {
                            a.this.a(1000L);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.q("") + tsLocation));
            }
        }
        // Handed off to a PersistEvent subscriber, persisted without sync, or persist failed.  Stop background-task now.
        a(1000L);
    }

    private void a(GeofencingEvent event) {
        String tranistionEvent = Application.q("");
        String tone;
        int transition = event.getGeofenceTransition();

        if (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) {
            tone = Application.q("");
            tranistionEvent = Application.q("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) {
            tone = Application.q("");
            tranistionEvent = Application.q("");
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_DWELL()) {
            tone = Application.q("");
            tranistionEvent = Application.q("");
        } else {
            tone = "";
        }
        TSMediaPlayer.getInstance().debug(a_3, tone);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(TSLog.header(Application.q("") + tranistionEvent));

        for (Geofence g : event.getTriggeringGeofences()) {
            stringBuilder.append(TSLog.boxRow(g.getRequestId()));
        }
        stringBuilder.append(Application.q(""));

        TSLog.logger.info(stringBuilder.toString());

        Location triggeringLocation = event.getTriggeringLocation();
        a(triggeringLocation);

        TSConfig config = TSConfig.getInstance(a_3);
        GeofenceDAO gfDAO = GeofenceDAO.getInstance(a_3);
        TSLocationManager locationManager = TSLocationManager.getInstance(a_3);
        {
            Bundle extras = triggeringLocation.getExtras();
            boolean isMoving = config.getIsMoving();
            extras.putBoolean(Application.q(""), isMoving);
            float odometer = config.getOdometer();
            extras.putFloat(Application.q(""), odometer);
        }
        EventBus.getDefault().post(new TSLocation(a_3, triggeringLocation, ActivityRecognitionService.getMostProbableActivity(), locationManager.getCurrentLocationProvider()));
        boolean persisting = false;
        for (Geofence g : event.getTriggeringGeofences()) {
            if (config.getMaxRecordsToPersist() != 0) {
                TSGeofence geofence = gfDAO.find(g.getRequestId());
                if (geofence != null) {
                    persisting = true;
                    TSLocation tsLocation = new TSLocation(a_3, triggeringLocation, ActivityRecognitionService.getMostProbableActivity());
                    GeofenceEvent gfe = new GeofenceEvent(event, geofence, tsLocation);
                    // Persists the event's location (TSLocation overload)
                    a(gfe.getLocation());
                    EventBus.getDefault().post(gfe);
                } else {
                    TSLog.logger.error(Application.q("") + g.getRequestId());
                }
            }
        }
        if (!persisting) {
            // No geofence event is persisted.  Stop background-task
            a(1000L);
        }
    }
}
