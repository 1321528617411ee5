/*
 * Labels a location with the geofence transition it belongs to. The constructor turns the platform
 * event's transition into ENTER, EXIT or DWELL and writes identifier, action and the geofence's
 * extras into the given location, which getLocation then hands back.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transition of one geofence. Its location is marked with the geofence and the action.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        int transition = event.getGeofenceTransition();
        String action;
        if (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) {
            action = "ENTER";
        } else if (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) {
            action = "EXIT";
        } else {
            action = "DWELL";
        }
        try {
            // Changes the caller's TSLocation in place; putOpt leaves out extras when the geofence
            // has none.
            location.setGeofence(new JSONObject()
                    .put("identifier", geofence.getIdentifier())
                    .put("action", action)
                    .putOpt("extras", geofence.toJson().optJSONObject("extras")));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
