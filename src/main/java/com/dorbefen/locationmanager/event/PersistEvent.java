package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * A location handed to a persistence plug-in in place of the location store, with the config's
 * params.
 */
public class PersistEvent {
    public final Context context;
    public final TSLocation location;
    public final JSONObject params;

    /**
     * params is the object getParams returned, parsed fresh for this event.
     */
    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }
}
