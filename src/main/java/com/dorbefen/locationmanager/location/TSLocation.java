/*
 * Wraps an Android Location and builds, once in the constructor, the JSON that is stored and
 * synced. Pace and odometer come from TSConfig at that moment. setGeofence may add a geofence
 * object later, which getGeofence and TSConfig.shouldPersist test. toString gives the JSON text
 * that LocationDAO stores and all parses back.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.xms.g.location.DetectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location with what the library knows at the time: pace, odometer, activity, the location's
 * extras and, for a geofence event, the geofence. Its JSON is what is stored and synced.
 */
public class TSLocation {
    private final Location location;
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // No provider, so putOpt below leaves that key out.
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        this.location = location;
        // Pace and odometer are copied now; later config changes do not alter this JSON.
        TSConfig config = TSConfig.getInstance(context);
        try {
            // If any put throws, the error is logged and the JSON keeps only what was put before
            // it; coords is built before anything goes into json, so a failure here leaves json
            // empty.
            JSONObject coords = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("heading", location.getBearing())
                    .put("altitude", location.getAltitude());
            JSONObject extras = new JSONObject();
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // wrap turns each Bundle value into a JSON-friendly form, or null, which put
                    // then drops.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            json.put("timestamp", location.getTime())
                    .put("is_moving", config.getIsMoving())
                    .put("odometer", config.getOdometer())
                    .put("coords", coords)
                    .put("activity", new JSONObject().put("type", activity.getType()).put("confidence", activity.getConfidence()))
                    .put("extras", extras)
                    .putOpt("provider", provider);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    public Location getLocation() {
        return location;
    }

    public JSONObject getGeofence() {
        return json.optJSONObject("geofence");
    }

    /** Marks this location as the one of a geofence event. */
    public void setGeofence(JSONObject geofence) {
        try {
            // A null argument removes the key, so the location reads as not a geofence event
            // again.
            json.put("geofence", geofence);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    public JSONObject toJson() {
        // The live object, not a copy.
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
