/*
 * Holds a geofence as a JSON object. The builder checks identifier, coordinates and radius, then
 * writes them with the notify flags, loitering delay and extras into that object. That JSON is
 * what GeofenceDAO stores and reads back into a new TSGeofence, so any key added here reaches
 * storage unchanged.
 */
package com.dorbefen.locationmanager.geofence;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular region, identified by name, to be notified of on entry, exit or dwell.
 */
public class TSGeofence {
    /**
     * The only state; toJson hands out this same object, so changes made through it change the
     * geofence.
     */
    private final JSONObject json;

    /**
     * Shadows java.lang.Exception within this class, so build's throws clause means this type.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    /** A geofence from its JSON, as {@link #toJson} gives it. */
    public TSGeofence(JSONObject json) {
        this.json = json;
    }

    public String getIdentifier() {
        // Empty string when the key is missing.
        return json.optString("identifier");
    }

    public JSONObject toJson() {
        return json;
    }

    public static class Builder {
        private String identifier;
        /**
         * NaN until set, so a builder without coordinates fails the range check in build.
         */
        private double latitude = Double.NaN;
        private double longitude = Double.NaN;
        /**
         * 0 until set, which build rejects.
         */
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public TSGeofence build() throws Exception {
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            // Comparisons with NaN are false, so an unset or NaN coordinate fails here; latitude
            // 91 or longitude -181 fail too, while the bounds themselves pass.
            if (!(latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180)) {
                throw new Exception("Invalid coordinates for geofence " + identifier + ": " + latitude + ", " + longitude);
            }
            // Written as a negation so NaN is rejected as well as 0 and negatives.
            if (!(radius > 0)) {
                throw new Exception("Invalid radius for geofence " + identifier + ": " + radius);
            }
            try {
                // JSONObject rejects non-finite doubles, which the checks above already exclude;
                // putOpt leaves out extras when null.
                return new TSGeofence(new JSONObject()
                        .put("identifier", identifier)
                        .put("latitude", latitude)
                        .put("longitude", longitude)
                        .put("radius", radius)
                        .put("notifyOnEntry", notifyOnEntry)
                        .put("notifyOnExit", notifyOnExit)
                        .put("notifyOnDwell", notifyOnDwell)
                        .put("loiteringDelay", loiteringDelay)
                        .putOpt("extras", extras));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                // Rethrown as this class's Exception so callers handle one type.
                throw new Exception(e.getMessage());
            }
        }
    }
}
