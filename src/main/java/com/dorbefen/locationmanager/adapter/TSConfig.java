/*
 * Stores the tracking settings in a private SharedPreferences file and reads them back through
 * typed getters. set writes String.valueOf of any value, and get reads the text with its default
 * turned into text the same way, so each getter parses its own type. updateWithJSONObject feeds
 * whole JSON objects through the same path. Params and plugins are stored as JSON text and
 * reparsed on every read.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tracking configuration, one per process, kept in SharedPreferences. Every value is stored
 * as text under the name of its getter.
 */
public class TSConfig {
    /** Persist modes: which locations {@link #shouldPersist} lets through; any other, such as 0, none. */
    public static final int PERSIST_MODE_ALL = 2;
    /**
     * 1 lets through only locations without a geofence mark; -1 lets through only those with one.
     */
    public static final int PERSIST_MODE_LOCATION = 1;
    public static final int PERSIST_MODE_GEOFENCE = -1;

    private static TSConfig instance;

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        // Private mode: the file is readable only by this app.
        prefs = context.getSharedPreferences("TSConfig", Context.MODE_PRIVATE);
    }

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    public void updateWithJSONObject(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            // Values are stored as their text: 5 becomes "5", a nested object its JSON, and JSON
            // null the text "null", which the boolean getters read as false.
            String key = keys.next();
            set(key, json.opt(key));
        }
    }

    private void set(String key, Object value) {
        // apply updates the in-memory copy at once and writes to disk in the background, so a get
        // right after sees the new value.
        prefs.edit().putString(key, String.valueOf(value)).apply();
    }

    private String get(String key, Object defaultValue) {
        // The default is turned into text too, so every getter parses it: false becomes "false", 1
        // becomes "1".
        return prefs.getString(key, String.valueOf(defaultValue));
    }

    public boolean getEnabled() {
        // Boolean.parseBoolean is true only for "true" in any letter case; any other stored text
        // reads as false.
        return Boolean.parseBoolean(get("enabled", false));
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    /** 1: tracking follows the location; 0: geofences only. */
    public int getTrackingMode() {
        // A stored value that is not integer text makes parseInt throw NumberFormatException.
        return Integer.parseInt(get("trackingMode", 1));
    }

    public void setTrackingMode(int mode) {
        set("trackingMode", mode);
    }

    public boolean getIsMoving() {
        return Boolean.parseBoolean(get("isMoving", false));
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public boolean getSchedulerEnabled() {
        return Boolean.parseBoolean(get("schedulerEnabled", false));
    }

    public void setSchedulerEnabled(boolean enabled) {
        set("schedulerEnabled", enabled);
    }

    public float getOdometer() {
        return Float.parseFloat(get("odometer", 0));
    }

    public boolean getDebug() {
        return Boolean.parseBoolean(get("debug", false));
    }

    public String getUrl() {
        // Empty when no url was set.
        return get("url", "");
    }

    public JSONObject getParams() {
        return getJSONObject("params");
    }

    public boolean getAutoSync() {
        return Boolean.parseBoolean(get("autoSync", false));
    }

    public boolean getPersist() {
        return Boolean.parseBoolean(get("persist", true));
    }

    public int getPersistMode() {
        return Integer.parseInt(get("persistMode", PERSIST_MODE_ALL));
    }

    public int getMaxDaysToPersist() {
        return Integer.parseInt(get("maxDaysToPersist", 1));
    }

    public int getMaxRecordsToPersist() {
        // -1 by default; LocationDAO prunes by count only when this is above 0.
        return Integer.parseInt(get("maxRecordsToPersist", -1));
    }

    public boolean shouldPersist(TSLocation location) {
        int mode = getPersistMode();
        if (mode == PERSIST_MODE_ALL) {
            return true;
        }
        // Example: with mode 1, a location whose JSON has a geofence object gives false; with mode
        // -1 it gives true; mode 0 gives false for both.
        boolean isGeofence = location.getGeofence() != null;
        return (mode == PERSIST_MODE_GEOFENCE && isGeofence) || (mode == PERSIST_MODE_LOCATION && !isGeofence);
    }

    /** Plug-ins by name, each with the event that loads it. */
    public void setPluginForEvent(int event, String name) {
        JSONObject plugins = getJSONObject("plugins");
        try {
            // Keyed by plug-in name, so each name holds one event and a later call for the same
            // name replaces it.
            plugins.put(name, event);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        set("plugins", plugins);
    }

    public int getPluginForEvent(String name) {
        // 0 when no plug-in of that name is stored.
        return getJSONObject("plugins").optInt(name, 0);
    }

    private JSONObject getJSONObject(String key) {
        try {
            // A missing key defaults to "{}", an empty object; unparsable text is logged and also
            // gives an empty object.
            return new JSONObject(get(key, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(key + ": " + e.getMessage()), e);
            return new JSONObject();
        }
    }
}
