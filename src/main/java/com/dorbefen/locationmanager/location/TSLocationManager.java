/*
 * Answers, as a small JSON object, whether the GPS and network providers are on. It holds one
 * system LocationManager for the process, taken through the application context.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the state of the device's location providers.
 */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Whether location is on, and which of GPS and network give it. */
    public JSONObject getCurrentLocationProvider() {
        JSONObject provider = new JSONObject();
        // Reads the system state on each call; nothing is cached.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        try {
            // enabled is true when either provider is on. Example: GPS off and network on give
            // {"enabled":true,"gps":false,"network":true}.
            provider.put("enabled", gps || network).put("gps", gps).put("network", network);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return provider;
    }
}
