/*
 * Builds a geofence transition from the extras of an intent. It reads the transition code, wraps
 * each geofence id string in a Geofence, and takes the triggering Location. fromIntent returns the
 * event only when the location extra is present, so a caller gets either an event with a location
 * or null. The keys are public so that senders, tests among them, can fill the same extras.
 */
package com.dorbefen.xms.g.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * One geofence transition, read from the intent that the location platform sends.
 */
public class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "transition";
    public static final String EXTRA_GEOFENCE_IDS = "geofence_ids";
    public static final String EXTRA_TRIGGERING_LOCATION = "triggering_location";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        // When the extra is missing the value is -1, which matches none of Geofence's transition
        // codes 1, 2 and 4.
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        List<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        // Without the ids extra the list stays empty rather than null.
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence(id));
            }
        }
        location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
    }

    /** The event in the intent, or null when it holds no triggering location. */
    public static GeofencingEvent fromIntent(Intent intent) {
        GeofencingEvent event = new GeofencingEvent(intent);
        // Only the location decides validity: an event with no transition extra or no ids still
        // comes back as long as the location is set.
        return (event.location == null) ? null : event;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
