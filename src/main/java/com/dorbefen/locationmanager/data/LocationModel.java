package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * One stored location: its record id and its JSON.
 */
public class LocationModel {
    /**
     * The row id in the locations table; remove deletes by it.
     */
    private final long id;
    private final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public JSONObject getJson() {
        return json;
    }
}
