/*
 * Keeps geofences as JSON text in the geofences table of LocationDAO's database, one row per
 * identifier. create serializes a TSGeofence, find rebuilds one from its text, and destroy and
 * destroyAll delete rows. It opens no connection of its own.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored geofences, by identifier, in the library's database.
 */
public class GeofenceDAO {
    private static GeofenceDAO instance;

    private final LocationDAO db;

    private GeofenceDAO(Context context) {
        // Shares LocationDAO's helper, and so its database file and tables.
        db = LocationDAO.getInstance(context);
    }

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context);
        }
        return instance;
    }

    /** Stores the geofence, in place of one with the same identifier. */
    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("data", geofence.toJson().toString());
        // replace is SQLite's INSERT OR REPLACE: the identifier primary key makes a second
        // geofence with the same name overwrite the first row.
        db.getWritableDatabase().replace(LocationDAO.GEOFENCES, null, values);
    }

    public TSGeofence find(String identifier) {
        try (Cursor cursor = db.getReadableDatabase().query(LocationDAO.GEOFENCES, new String[]{"data"}, "identifier = ?", new String[]{identifier}, null, null, null)) {
            // Gives null when no row matches; stored text that does not parse is logged and also
            // gives null.
            return cursor.moveToFirst() ? new TSGeofence(new JSONObject(cursor.getString(0))) : null;
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return null;
        }
    }

    /** Removes the geofence; answers whether there was one. */
    public boolean destroy(String identifier) {
        // delete answers the number of rows removed; the primary key makes it 0 or 1 here.
        return db.getWritableDatabase().delete(LocationDAO.GEOFENCES, "identifier = ?", new String[]{identifier}) > 0;
    }

    public void destroyAll() {
        db.getWritableDatabase().delete(LocationDAO.GEOFENCES, null, null);
    }
}
