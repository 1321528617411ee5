/*
 * Runs Android location tracking as a service. start turns tracking on in the config, parks the
 * caller's callback in a static slot shared by all service instances, and starts the service.
 * onStartCommand then picks the best enabled provider and registers this service as the listener.
 * Each fix becomes a TSLocation that is posted on the EventBus, persisted if the config allows,
 * and handed to the parked callback. The callback fires at most once, because the first location
 * or error empties the slot. In tracking mode 0 the first fix also removes the updates, and
 * onDestroy always removes them.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks the device's location with Android's LocationManager. In tracking mode 1 it follows
 * the location; in mode 0 (geofences only) it takes one location and stops its updates.
 * Each location is posted as a {@link TSLocation} and persisted where the config says.
 */
public class TrackingService extends Service implements LocationListener {
    /** Error codes for the start callback. */
    public static final int ERROR_NO_PROVIDER = 0;
    public static final int ERROR_PERMISSION_DENIED = 1;

    /**
     * These are the minimum time and distance passed to requestLocationUpdates, so fixes come no
     * more than about once a second and only after about 10 metres of movement.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 10;

    /** The start callback, until the first location or an error takes it. */
    private static final AtomicReference<TSLocationCallback> pendingCallback = new AtomicReference<>();

    /**
     * Set only in onStartCommand, so it is null until the service has started once; onDestroy
     * checks for that.
     */
    private LocationManager locationManager;

    /** Turns tracking on; the first location goes to the callback. */
    public static void start(Context context, TSLocationCallback callback) {
        TSConfig.getInstance(context).setEnabled(true);
        // A second start before any fix or error replaces the earlier callback, and that earlier
        // callback then gets nothing.
        pendingCallback.set(callback);
        context.startService(new Intent(context, TrackingService.class));
    }

    /** Restarts tracking in the config's new mode. */
    public static void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        TSLog.logger.info("Tracking mode: " + mode);
        // Stopping first lets onDestroy unregister the old listener before the new start registers
        // a fresh one.
        stop(context);
        start(context, callback);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackingService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Empty Criteria with enabledOnly true gives the best enabled provider, or null when none
        // is enabled.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (provider == null) {
            fail(ERROR_NO_PROVIDER);
            return START_NOT_STICKY;
        }
        try {
            // Updates are delivered on the main looper, so onLocationChanged runs on the main
            // thread.
            locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            fail(ERROR_PERMISSION_DENIED);
        }
        // START_STICKY asks the system to recreate the service if it kills it.
        return START_STICKY;
    }

    private void fail(int errorCode) {
        // getAndSet(null) hands the callback to whichever of fail and onLocationChanged runs
        // first; the other then sees null and skips it.
        TSLocationCallback callback = pendingCallback.getAndSet(null);
        if (callback != null) {
            callback.onError(errorCode);
        }
        // Stopping the service leads to onDestroy, which removes any updates registered so far.
        stopSelf();
    }

    @Override
    public void onLocationChanged(Location location) {
        TSConfig config = TSConfig.getInstance(this);
        // Mode 0 wants a single fix, so the first one unregisters the listener.
        if (config.getTrackingMode() == 0) {
            locationManager.removeUpdates(this);
        }
        TSLocation tsLocation = new TSLocation(this, location, ActivityRecognitionService.getMostProbableActivity(),
                TSLocationManager.getInstance(this).getCurrentLocationProvider());
        // Posting comes before persisting and the callback, so subscribers see every fix,
        // including those that are not stored.
        EventBus.getDefault().post(tsLocation);
        // A fix is stored only when persisting is on globally and the config's shouldPersist also
        // accepts it.
        if (config.getPersist() && config.shouldPersist(tsLocation)) {
            LocationDAO.getInstance(this).persist(tsLocation);
        }
        // Only the first fix after start reaches the callback; later fixes are just posted and
        // stored.
        TSLocationCallback callback = pendingCallback.getAndSet(null);
        if (callback != null) {
            callback.onLocation(tsLocation);
        }
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; it is driven only through the static start and stop
        // methods.
        return null;
    }
}
